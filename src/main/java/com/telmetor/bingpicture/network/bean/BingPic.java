package com.telmetor.bingpicture.network.bean;

/**
 * One picture of the list; url is a path on Bing's host.
 */
public class BingPic {
    private String url;

    public String getUrl() {
        return url;
    }
}
