package com.telmetor.bingpicture.network.bean;

import java.util.List;

/**
 * The JSON answer of HPImageArchive.aspx: {"images": [...]}.
 */
public class BingPicList {
    private List<BingPic> images;

    public List<BingPic> getImages() {
        return images;
    }
}
