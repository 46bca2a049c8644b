package com.sylatra;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Uploads one file of a shared map, its image or its thumbnail, to the app's server. The request
 * has the form RequestBuilder gives the other map actions, with the file streamed as the body:
 * POST to the server base with action UPLOADMAPFILE and the file's remote path (for example
 * "map123.jpg", as UserMap.getRemoteMapUrl builds it) in the parameter path, Content-Type
 * image/jpeg. The server answers 200 with an XML document, which holds an error element when the
 * upload was refused. The server then serves the file under BASE_URL + "usermaps/" + path, where
 * UserMap.readHeader points the map's url and thumbnail url.
 */
public class MapUploader {

    /**
     * The listener, if any, gets the percentage sent after each chunk. Returning false stops the
     * upload with an IOException.
     */
    public static void upload(String remotePath, String localPath, HttpDownloader.ProgressListener listener)
            throws IOException, XmlPullParserException, ServerException {
        File file = new File(localPath);
        String url = HttpDownloader.toHttps(AppContext.instance.getServerUrl()) + "/?action=UPLOADMAPFILE"
                + "&path=" + URLEncoder.encode(remotePath, "UTF-8");

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(60000);
        conn.setRequestProperty("User-Agent", AppContext.instance.getToken());
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setUseCaches(false);
        conn.setAllowUserInteraction(false);

        InputStream response = null;
        try {
            TracksHttpUtils.postFile(conn, file, "image/jpeg", listener);
            response = conn.getInputStream();
            XmlPullParser xml = XmlPullParserFactory.newInstance().newPullParser();
            xml.setInput(response, null);
            int eventType = xml.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && "error".equals(xml.getName()))
                    throw ServerException.fromXml(xml);
                eventType = xml.next();
            }
            SylatraLog.logInfo("MapUploader", "uploaded " + remotePath + ", " + file.length() + " bytes");
        } finally {
            FileUtils.close(response);
            conn.disconnect();
        }
    }
}
