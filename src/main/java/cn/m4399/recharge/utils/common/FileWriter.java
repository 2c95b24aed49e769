package cn.m4399.recharge.utils.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Whole-file text reads and writes in UTF-8.
 */
public class FileWriter {

    /**
     * Returns the file's text, or null when it can't be read.
     */
    public static String readText(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            // Decoded only after the whole file is read, so a multi-byte character split across
            // reads stays whole.
            return out.toString("UTF-8");
        } catch (IOException e) {
            Logger.debug("readText failed: %s", e.getMessage());
            return null;
        } finally {
            // Runs after a failed read too; errors from close are ignored.
            close(in);
        }
    }

    /**
     * Replaces the file's content with the text; false when it can't be written.
     */
    public static boolean write(File file, String text) {
        OutputStream out = null;
        try {
            // Opening truncates any existing content before the write.
            out = new FileOutputStream(file);
            // A null text is written as the four characters "null".
            out.write(String.valueOf(text).getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            Logger.debug("write failed: %s", e.getMessage());
            return false;
        } finally {
            close(out);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
