package com.telmetor.bingpicture.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    /**
     * Copies src to dst. False when either file can't be opened or the copy fails.
     */
    public static boolean copyFile(String src, String dst) {
        try (InputStream in = new FileInputStream(src)) {
            copy(in, dst);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes everything that in gives into the file dst.
     */
    public static void copy(InputStream in, String dst) throws IOException {
        try (OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
