/*
 * Runs the app against the local BingServer instead of a phone and Bing, advancing the main looper
 * until the first picture shows and its cached copy matches the source file's size, then prints
 * the screen state and writes a screenshot.
 */
package bing;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.telmetor.bingpicture.MainActivity;
import com.telmetor.bingpicture.R;
import com.telmetor.bingpicture.network.BingPicService;
import com.telmetor.bingpicture.utils.UrlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the app's host, a phone: starts the Bing stand-in on a free local port with the
 * pictures of stubs/pictures, launches MainActivity under Robolectric, waits until the first
 * picture shows and is cached, prints what the screen holds and writes target/screen.png.
 * Not a test: {@code mvn -B test -Dtest=StartApp} runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        File pictures = new File("stubs/pictures");
        BingServer server = new BingServer(pictures);
        System.setProperty("bing.host", server.host());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView bg = (ImageView) activity.findViewById(R.id.bg);
        Field imageUrl = MainActivity.class.getDeclaredField("imageUrl");
        imageUrl.setAccessible(true);
        String name = "";
        // After 500 rounds (over 10 s real time) it stops waiting and reports whatever state was
        // reached.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            name = UrlUtils.getFileName((String) imageUrl.get(activity));
            if (bg.getDrawable() != null && activity.isCached(name)
                    && new File(activity.getCacheDir(), "bing/" + name).length() == new File(pictures, name).length()) {
                break;
            }
            Thread.sleep(20);
        }
        View toolBar = activity.findViewById(R.id.topToolView);
        System.out.println("tool bar: " + (toolBar.getVisibility() == View.VISIBLE ? "VISIBLE" : "INVISIBLE"));
        System.out.println("picture: " + BingPicService.host() + imageUrl.get(activity) + (bg.getDrawable() != null ? " (shown)" : " (not shown)"));
        System.out.println("cached: " + (activity.isCached(name) ? new File(activity.getCacheDir(), "bing/" + name) : "no"));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        server.stop();
    }
}
