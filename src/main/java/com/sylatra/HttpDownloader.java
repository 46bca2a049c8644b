/*
 * Downloads a URL over HTTPS into a local file, sending no-cache headers and using 30-second
 * timeouts. It can report percent progress to a listener that is able to stop the read loop. Any
 * non-200 status or I/O error becomes a ServerException with ACCESS_FAILED. The finally block
 * closes the input stream and the file and disconnects before the method returns or throws.
 */
package com.sylatra;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import errors.ServerErrors;

public abstract class HttpDownloader {
    /**
     * Rewrites every "http:" in the string to "https:"; a null string passes through as null.
     */
    public static String toHttps(String url) {
        return url != null ? url.replace("http:", "https:") : null;
    }

    protected interface ProgressListener {
        /**
         * Takes a percentage from 0 to 100; the download loop stops reading when this returns
         * false.
         */
        boolean onProgress(int percent);
    }

    public static void download(String url, String fileName) throws ServerException {
        downloadWithProgress(url, fileName, null);
    }

    /**
     * With a null listener no progress is reported at all, which is how download calls it.
     */
    public static void downloadWithProgress(String url, String fileName,
                                            ProgressListener progressListener) throws ServerException {
        HttpURLConnection connection = null;
        BufferedOutputStream out = null;      // close in finally
        InputStream in = null;                // close in finally

        try {
            // open the connection
            connection = (HttpURLConnection) new URL(toHttps(url)).openConnection();

            // The app token is sent as the User-Agent header.
            connection.setRequestProperty("User-Agent", AppContext.instance.getToken());

            // cache control
            connection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");  // HTTP 1.1
            connection.setRequestProperty("Pragma", "no-cache"); // HTTP 1.0
            connection.setRequestProperty("Expires", "0"); // Proxies

            connection.setAllowUserInteraction(false);

            // 30s timeout
            connection.setConnectTimeout(30000); // ms
            connection.setReadTimeout(30000); // ms

            // request file
            connection.connect();
            // Any status other than 200 fails here, and the status code is attached to the
            // exception.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new ServerException(ServerErrors.ACCESS_FAILED,
                        connection.getResponseCode());
            }

            // open file
            in = connection.getInputStream();
            // getContentLength gives -1 when the server sends no length.
            int length = connection.getContentLength();
            out = new BufferedOutputStream(new FileOutputStream(fileName));
            int total = 0;
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                // progress; the listener may cancel the download
                total += n;
                // A zero length skips reporting entirely, and an unknown (negative) length reports
                // 0 after each chunk. The long cast keeps total * 100 from overflowing int once
                // about 21 MB has been read. For example, 512 of 2048 bytes gives 25.
                if (progressListener != null && length != 0) {
                    int progress = length > 0 ? (int) ((long) total * 100 / length) : 0;
                    if (!progressListener.onProgress(progress)) {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            SylatraLog.logWarningWithThrowable("HttpUtils", "Download " + url + " failed", e);
            throw new ServerException(ServerErrors.ACCESS_FAILED, e);
        } finally {
            // cleanup
            FileUtils.close(in);
            FileUtils.close(out);
            if (connection != null) {
                connection.disconnect();
            }
        }

        SylatraLog.logInfo("HttpUtils", "Download " + url + " finished");
        // The final 100 is reported after the streams are closed, and its return value is ignored.
        if (progressListener != null) {
            progressListener.onProgress(100);
        }
    }
}
