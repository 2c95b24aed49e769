/*
 * Provides two helpers: one deletes a file or a whole directory tree depth first, and the other
 * reads an input stream to its end into a byte array. readBytes closes the input stream itself on
 * every path it handles, so the caller gets the stream back closed. An IOException is printed and
 * gives a null result instead of being thrown, while any other throwable is rethrown after both
 * streams are closed.
 */
package com.unicom.xiaowo.account.shield;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class IoUtils {
    public static void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory == null || !fileOrDirectory.exists()) {
            return;
        }
        if (fileOrDirectory.isDirectory()) {
            // Children are deleted first because File.delete removes a directory only when it is
            // empty.
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
            }
            // The boolean result of delete is not checked, so the method returns the same way
            // whether or not the deletion succeeded.
            fileOrDirectory.delete();
            return;
        }
        fileOrDirectory.delete();
    }

    public static byte[] readBytes(InputStream inputStream) {
        ByteArrayOutputStream outputStream = null;
        byte[] bytes = null;
        try {
            outputStream = new ByteArrayOutputStream(8192);

            byte[] buff = new byte[8192];
            int len = 0;
            // Each read fills at most 8192 bytes. For example, a 20000-byte stream can arrive as
            // reads of 8192, 8192 and 3616 bytes before read returns -1.
            while ((len = inputStream.read(buff)) != -1) {
                outputStream.write(buff, 0, len);
            }
            outputStream.flush();
            bytes = outputStream.toByteArray();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            // Both I/O branches print the error, close the input and leave bytes null, so the
            // method returns null.
            e.printStackTrace();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
        } catch (Throwable th) {
            // Any other throwable, including unchecked ones, closes both streams and is then
            // rethrown to the caller.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            throw th;
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bytes;
    }
}
