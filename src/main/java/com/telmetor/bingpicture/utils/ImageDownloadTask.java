/*
 * Runs one download: it reports onStart, names the target file after the url's last path segment,
 * streams the url on Bing's host into that file, then decodes it. onComplete then receives the
 * bitmap, whether it is non-null, the setWallpaper flag given at construction, and the filename.
 * Both callbacks run on whichever thread calls run.
 */
package com.telmetor.bingpicture.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.telmetor.bingpicture.network.BingPicService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads a picture of Bing's host into the cache "bing" directory (fromCache) or the public
 * "bing" directory, decodes it, and reports to the callback on the thread that runs it.
 */
public class ImageDownloadTask implements Runnable {

    public interface Callback {
        void onStart();

        void onComplete(Bitmap bitmap, boolean success, boolean setWallpaper, String filename);
    }

    private final Context context;
    private final String imageUrl;
    private final boolean fromCache;
    private final boolean setWallpaper;
    private final Callback callback;

    public ImageDownloadTask(Context context, String imageUrl, boolean fromCache, boolean setWallpaper, Callback callback) {
        this.context = context;
        this.imageUrl = imageUrl;
        this.fromCache = fromCache;
        this.setWallpaper = setWallpaper;
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.onStart();
        String filename = UrlUtils.getFileName(imageUrl);
        // fromCache picks the app's private cache directory; otherwise the file goes to the shared
        // public bing directory.
        File dir = fromCache ? new File(context.getCacheDir(), "bing")
                : Environment.getExternalStoragePublicDirectory("bing");
        File file = new File(dir, filename);
        Bitmap bitmap = null;
        // The mkdirs result is ignored; if the directory can't be made, opening the output file
        // throws and lands in the IOException branch.
        dir.mkdirs();
        // imageUrl is a path appended to host(), so the same bing.host override applies here as
        // for the picture list.
        try (InputStream in = new URL(BingPicService.host() + imageUrl).openStream()) {
            FileUtils.copy(in, file.getPath());
            bitmap = BitmapFactory.decodeFile(file.getPath());
        } catch (IOException e) {
            Log.e("ImageDownloadTask", "download failed: " + imageUrl, e);
        }
        // Success is judged by the decoded bitmap: both a failed download and a file that
        // BitmapFactory can't decode give null and false.
        callback.onComplete(bitmap, bitmap != null, setWallpaper, filename);
    }
}
