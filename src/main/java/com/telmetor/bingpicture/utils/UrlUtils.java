package com.telmetor.bingpicture.utils;

public class UrlUtils {
    /**
     * The last path segment of the url, "" for an empty url.
     */
    public static String getFileName(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
