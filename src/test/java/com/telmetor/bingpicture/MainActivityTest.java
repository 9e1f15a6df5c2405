package com.telmetor.bingpicture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import bing.BingServer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private static final File PICTURES = new File("stubs/pictures");
    private static BingServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new BingServer(PICTURES);
        System.setProperty("bing.host", server.host());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static MainActivity launch(File pictures) {
        server.folder = pictures;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper, its clock going on, until the condition holds (10 s at most). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    private static int centerPixel(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    @Test
    public void launchShowsFirstPictureAndCachesIt() throws Exception {
        MainActivity activity = launch(PICTURES);
        File cached = new File(activity.getCacheDir(), "bing/Blue_160x90.jpg");
        waitFor(() -> activity.bg.getDrawable() != null && cached.length() == new File(PICTURES, "Blue_160x90.jpg").length());
        System.out.println("drawable " + activity.bg.getDrawable() + " size " + activity.bg.getWidth());
        centerPixel(activity.bg);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int pixel = centerPixel(activity.bg);
        System.out.println(Integer.toHexString(pixel));
        assertTrue(Color.blue(pixel) > 150 && Color.green(pixel) < 120);
    }
}
