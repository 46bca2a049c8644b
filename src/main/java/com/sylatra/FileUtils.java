/*
 * Static helpers for streams and files: reading text or bytes, copying, MD5 hashing, recursive
 * deletion and file-name parsing. The reading and copying helpers work in fixed-size chunks until
 * read returns -1. md5Hex and md5HexOrEmpty build on computeMd5, and removeExtension builds on
 * extensionIndex, which relies on lastSeparatorIndex. Some helpers report no failure at all:
 * close, writeText and md5HexOrEmpty swallow errors, and deleteFile and deletePath drop
 * File.delete's result.
 */
package com.sylatra;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class FileUtils {
    /**
     * Null is skipped and any Throwable from close is swallowed, so this can be called from
     * finally blocks without masking the original exception.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable t) {
                // Just ignore
            }
        }
    }

    /**
     * Decodes the whole stream as UTF-8 and closes it even when reading throws; a null stream
     * gives an empty string.
     */
    public static String readToString(InputStream in) throws IOException {
        String text = "";
        if (in != null) {
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(in, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            text = writer.toString();
        }
        return text;
    }

    public static void copyFile(File source, File target) throws IOException {
        try (
                InputStream in = new FileInputStream(source);
                OutputStream out = new FileOutputStream(target)
        ) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
        }
    }

    /**
     * Returns the number of bytes copied; neither stream is closed or flushed here, so the caller
     * still owns both.
     */
    public static int copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int count = 0;
        int n;
        while ((n = input.read(buffer, 0, buffer.length)) != -1) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * Reads 1 KB at a time and updates the digest only when n > 0, because a read may return 0;
     * the loop ends only when read returns -1.
     */
    public static byte[] computeMd5(File file) throws IOException, NoSuchAlgorithmException {
        byte[] buffer = new byte[1024];
        int n;
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            do {
                n = in.read(buffer);
                if (n > 0) {
                    digest.update(buffer, 0, n);
                }
            } while (n != -1);
            return digest.digest();
        }
    }

    /**
     * Deletes children depth first and returns false at the first failure, with the earlier
     * deletions already done. With contentOnly the directory itself is kept and the result is true
     * once every child is gone. A missing directory gives true for contentOnly and otherwise
     * dir.delete's false.
     */
    public static boolean deleteRecursively(File dir, boolean contentOnly) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        if (!deleteRecursively(file, false)) {
                            return false;
                        }
                    } else {
                        if (!file.delete()) {
                            return false;
                        }
                    }
                }
            }
        }
        return contentOnly || dir.delete();
    }
    /**
     * Best effort: the result of delete is dropped, so a failed deletion goes unnoticed.
     */
    public static void deleteFile(File file) {
        if (file != null) {
            file.delete();
        }
    }

    public static void deletePath(String path) {
        if (path != null) {
            deleteFile(new File(path));
        }
    }

    /**
     * Each byte becomes exactly two lowercase hex digits. Adding 0x100 forces a three-digit value
     * and substring(1) drops its leading 1, so 0x0a becomes "10a" and then "0a", and byte -1
     * becomes 0x1ff and then "ff".
     */
    public static String md5Hex(File file) throws IOException, NoSuchAlgorithmException {
        byte[] bytes = computeMd5(file);
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }
        return builder.toString();
    }

    /**
     * Any read or algorithm failure yields the empty string instead of an exception.
     */
    public static String md5HexOrEmpty(File file) {
        try {
            return md5Hex(file);
        } catch (NoSuchAlgorithmException | IOException e) {
            return "";
        }
    }

    /**
     * getBytes uses the platform default charset, so the hash of non-ASCII text depends on that
     * charset. The hex encoding matches md5Hex.
     */
    public static String md5HexOfString(String string) throws NoSuchAlgorithmException {
        byte[] bytes = string.getBytes();
        MessageDigest digest = MessageDigest.getInstance("MD5");
        for (byte b : bytes) {
            digest.update(b);
        }
        bytes = digest.digest();
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }
        return builder.toString();
    }

    /**
     * Gives the index of the last dot only if that dot is not inside a directory part. For example
     * "dir.v1/file" has its dot at 3 and a separator at 6, so the result is -1, while "a/b.txt"
     * gives 3.
     */
    public static int extensionIndex(String fileName) {
        if (fileName == null) {
            return -1;
        } else {
            int extensionPos = fileName.lastIndexOf('.');
            return lastSeparatorIndex(fileName) <= extensionPos ? extensionPos : -1;
        }
    }

    /**
     * Both '/' and '\\' count as separators, and the later one wins; the result is -1 when neither
     * occurs.
     */
    public static int lastSeparatorIndex(String filePath) {
        if (filePath == null) {
            return -1;
        } else {
            int forwardPos = filePath.lastIndexOf('/');
            int backwardPos = filePath.lastIndexOf('\\');
            return Math.max(forwardPos, backwardPos);
        }
    }

    /**
     * Allocates the file's length, cast to int, up front. If the stream ends early, the remaining
     * bytes stay zero.
     */
    public static byte[] readBytes(File file) throws IOException {
        try (InputStream inStream = new FileInputStream(file)) {
            byte[] bytes = new byte[(int)file.length()];
            int offset = 0;
            int n;
            while (offset < bytes.length
                    && (n = inStream.read(bytes, offset, bytes.length - offset)) != -1) {
                offset += n;
            }
            return bytes;
        }
    }

    /**
     * Uses the platform default charset, unlike readToString's UTF-8. Closing the reader also
     * closes the given stream.
     */
    public static String readAll(InputStream in) throws IOException {
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[8 * 1024];
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            int n;
            do {
                n = reader.read(buffer, 0, buffer.length);
                if (n > 0) {
                    builder.append(buffer, 0, n);
                }
            } while (n >= 0);
        }
        return builder.toString();
    }

    /**
     * Cuts at the index from extensionIndex, so "a/b.txt" becomes "a/b"; a name without an
     * extension comes back unchanged.
     */
    public static String removeExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        int i = extensionIndex(fileName);
        if (i == -1) {
            return fileName;
        }
        return fileName.substring(0, i);
    }

    /**
     * Overwrites the file using the default charset. Any IOException is swallowed, so the caller
     * is not told when the write fails.
     */
    public static void writeText(String fileName, String text) {
        try (Writer writer = new BufferedWriter(new FileWriter(fileName))) {
            writer.write(text);
        } catch (IOException e) {
            // Do nothing
        }
    }
}
