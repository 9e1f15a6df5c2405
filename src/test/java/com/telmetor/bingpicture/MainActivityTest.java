/*
 * Runs MainActivity end to end against a local BingServer built over a pictures folder, with
 * server.folder switched per test. Helpers launch the activity, run the main looper until a
 * condition holds, and sample pixels of drawn views. The tests cover showing and caching the first
 * picture, the error toast when no list can be had, toggling the tool bar, setting the wallpaper
 * and saving from the cache or by download, the permission flow for saving, and the more menu.
 */
package com.telmetor.bingpicture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import bing.BingServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * FIRST is the picture the tests expect to be shown first; its length tells a finished copy
     * from one still being written.
     */
    private static final File PICTURES = new File("stubs/pictures");
    private static final File FIRST = new File(PICTURES, "Blue_160x90.jpg");
    private static BingServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new BingServer(PICTURES);
        // BingPicService.host() reads this property, and the singleton fixes its base url when
        // first built, so it is set before any activity is launched.
        System.setProperty("bing.host", server.host());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static MainActivity launch(File pictures) {
        // The server lives for the whole class, so its folder is swapped on the shared instance
        // before each launch.
        server.folder = pictures;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper, its clock going on, until the condition holds (10 s at most). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 rounds of 20 ms bound the wait; the real sleep gives background downloads time to
        // finish.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a timeout fails the test instead of passing on
        // silently.
        assertTrue(condition.call());
    }

    private static int centerPixel(View view) {
        // Draws the view into an ARGB_8888 bitmap of its laid-out size; a view of zero width or
        // height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /** Launches against the two pictures and waits until the first is shown and cached. */
    private static MainActivity launchAndShow() throws Exception {
        MainActivity activity = launch(PICTURES);
        // Comparing lengths waits for the cached copy to be complete, not just created.
        waitFor(() -> activity.bg.getDrawable() != null
                && cached(activity).length() == FIRST.length());
        return activity;
    }

    private static File cached(MainActivity activity) {
        // Mirrors the fromCache path of ImageDownloadTask: the cache dir, then bing, then a file
        // name expected to match FIRST's name.
        return new File(activity.getCacheDir(), "bing/" + FIRST.getName());
    }

    private static File saved() {
        // Mirrors the public bing directory that ImageDownloadTask writes to when not using the
        // cache.
        return new File(Environment.getExternalStoragePublicDirectory("bing"), FIRST.getName());
    }

    private static boolean isBlue(int pixel) {
        // Tolerant thresholds, because the picture is a JPEG and its pixel values need not be
        // exact: strong blue with weak green counts as blue.
        return Color.blue(pixel) > 150 && Color.green(pixel) < 120;
    }

    @Test
    public void launchShowsFirstPictureAndCachesIt() throws Exception {
        MainActivity activity = launchAndShow();
        assertTrue(isBlue(centerPixel(activity.bg)));
    }

    @Test
    public void fetchFailureShowsErrorData() throws Exception {
        String errorData = RuntimeEnvironment.getApplication().getString(R.string.error_data);
        // Two failing cases follow, the stubs/none folder and then a fresh empty temp directory;
        // each is expected to end in the error_data toast.
        launch(new File("stubs/none"));
        waitFor(() -> errorData.equals(ShadowToast.getTextOfLatestToast()));
        // Reset between the cases so the second wait cannot pass on the first toast.
        ShadowToast.reset();
        launch(Files.createTempDirectory("empty").toFile());
        waitFor(() -> errorData.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void tapOnBackgroundTogglesToolBar() throws Exception {
        MainActivity activity = launchAndShow();
        // Each click on the background is expected to flip the tool bar between invisible and
        // visible.
        activity.bg.performClick();
        assertEquals(View.INVISIBLE, activity.topToolView.getVisibility());
        activity.bg.performClick();
        assertEquals(View.VISIBLE, activity.topToolView.getVisibility());
    }

    @Test
    public void setWallpaperFromCacheElseDownloads() throws Exception {
        MainActivity activity = launchAndShow();
        ShadowWallpaperManager wallpaper = shadowOf(WallpaperManager.getInstance(activity));
        // With the picture cached, the wallpaper and the success toast are checked right after the
        // click, with no wait.
        activity.findViewById(R.id.setWallpaper).performClick();
        assertTrue(isBlue(wallpaper.getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(0, 0)));
        assertEquals(activity.strSetWallpaperSuccess, ShadowToast.getTextOfLatestToast());

        // Deleting the cached copy forces the download path; shownToastCount > 1 tells the new
        // success toast from the first, and the saved file shows the download went to the public
        // directory.
        assertTrue(cached(activity).delete());
        activity.findViewById(R.id.setWallpaper).performClick();
        waitFor(() -> activity.strSetWallpaperSuccess.equals(ShadowToast.getTextOfLatestToast())
                && ShadowToast.shownToastCount() > 1 && saved().exists());

        // With the server pointed at stubs/none, the download is expected to fail and end in
        // exactly one failed toast.
        server.folder = new File("stubs/none");
        ShadowToast.reset();
        activity.findViewById(R.id.setWallpaper).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(activity.strSetWallpaperFailed, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveCopiesCacheElseDownloadsIntoPublicFolder() throws Exception {
        MainActivity activity = launchAndShow();
        // Granted up front so the save goes straight through; from the cache, the toast naming the
        // saved path is checked with no wait.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.save).performClick();
        assertEquals("保存在: " + saved().getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertEquals(cached(activity).length(), saved().length());

        // With both copies gone, save has to download again, and the wait checks that the full
        // length arrives.
        assertTrue(cached(activity).delete() && saved().delete());
        activity.findViewById(R.id.save).performClick();
        waitFor(() -> saved().length() == FIRST.length());
    }

    @Test
    public void saveAsksForPermissionFirst() throws Exception {
        MainActivity activity = launchAndShow();
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // With a rationale due, the click is expected to show a dialog and request nothing until
        // its positive button is pressed.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        activity.findViewById(R.id.save).performClick();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper work before the last requested permission is read back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 100 with a denied result is expected to show error_permission and save
        // nothing.
        activity.onRequestPermissionsResult(100, new String[]{permission}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.error_permission), ShadowToast.getTextOfLatestToast());
        assertFalse(saved().exists());

        ShadowDialog.reset();
        // Without a rationale no dialog appears, and a granted result for code 100 is then
        // expected to save the file.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
        activity.findViewById(R.id.save).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(activity.getApplication()).grantPermissions(permission);
        activity.onRequestPermissionsResult(100, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(saved().exists());
    }

    @Test
    public void moreOpensMenuWhoseAboutShowsToast() throws Exception {
        MainActivity activity = launchAndShow();
        // The more button is expected to open a popup whose first list item is the about entry;
        // clicking that item shows a toast.
        activity.findViewById(R.id.more).performClick();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView menu = (ListView) popup.getContentView();
        assertEquals(R.id.about, ((MenuItem) menu.getAdapter().getItem(0)).getItemId());
        menu.performItemClick(null, 0, 0);
        assertEquals("by example-author", ShadowToast.getTextOfLatestToast());
    }
}
