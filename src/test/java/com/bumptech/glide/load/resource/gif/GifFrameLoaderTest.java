/*
 * Drives GifFrameLoader with a real GifDecoder over an in-memory two-frame GIF, the default
 * main-looper handler and Robolectric's native graphics. The callback records each frame index and
 * the top-left pixel of getCurrentFrame at the moment that frame is shown, so the tests can check
 * order, looping, content and the effect of a frame transformation. Frames are delivered only
 * while the main looper is run, which runUntil does.
 */
package com.bumptech.glide.load.resource.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifFrameLoaderTest {
    /** A 2x1 GIF of two frames, 100 ms each: the first red, the second blue. */
    private static final byte[] GIF = {
            'G', 'I', 'F', '8', '9', 'a', 2, 0, 1, 0, (byte) 0x80, 0, 0,
            (byte) 0xFF, 0, 0, 0, 0, (byte) 0xFF,
            0x21, (byte) 0xF9, 4, 0, 10, 0, 0, 0, 0x2C, 0, 0, 0, 0, 2, 0, 1, 0, 0, 2, 2, 0x04, 0x0A, 0,
            0x21, (byte) 0xF9, 4, 0, 10, 0, 0, 0, 0x2C, 0, 0, 0, 0, 2, 0, 1, 0, 0, 2, 2, 0x4C, 0x0A, 0,
            0x3B};

    private GifFrameLoader loader;
    private final List<Integer> indices = new ArrayList<>();
    private final List<Integer> pixels = new ArrayList<>();

    @Before
    public void createLoader() {
        // The provider allocates a fresh bitmap on each obtain and release does nothing, so no
        // pool is involved in the decoder's own frames.
        GifDecoder decoder = new GifDecoder(new GifDecoder.BitmapProvider() {
            @Override
            public Bitmap obtain(int width, int height, Bitmap.Config config) {
                return Bitmap.createBitmap(width, height, config);
            }

            @Override
            public void release(Bitmap bitmap) {
            }
        });
        // The header is parsed from the same bytes first, so the decoder knows the frame count and
        // delays before any advance.
        decoder.setData(new GifHeaderParser().setData(GIF).parseHeader(), GIF);
        // The 2 by 1 size becomes the request's override size. The lambda reads loader, which is
        // already assigned by the time a frame can arrive, because frames only come after start.
        loader = new GifFrameLoader(RuntimeEnvironment.getApplication(), index -> {
            indices.add(index);
            // getCurrentFrame already returns the new frame here, since onFrameReady sets current
            // before calling back.
            pixels.add(loader.getCurrentFrame().getPixel(0, 0));
        }, decoder, 2, 1);
    }

    /** Runs the main looper, its clock going on, until the callback has had that many frames. */
    private void runUntil(int frames) throws InterruptedException {
        // At most 100 rounds of 20 ms, about 2 s of looper time; the real sleep gives Glide's
        // background loads time to finish and post back.
        for (int i = 0; i < 100 && indices.size() < frames; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    @Test
    public void deliversFramesInOrderUntilStoppedAndClears() throws Exception {
        loader.start();
        runUntil(3);
        // After frame 1 the decoder wraps to 0, so three deliveries show the loop.
        assertEquals(Arrays.asList(0, 1, 0), indices.subList(0, 3));
        assertEquals(Arrays.asList(Color.RED, Color.BLUE, Color.RED), pixels.subList(0, 3));
        // stop only blocks new loads; a load already in flight may still land, so at most one more
        // frame is allowed below.
        loader.stop();
        int shown = indices.size();
        runUntil(shown + 2);
        assertTrue(indices.size() <= shown + 1);
        assertNotNull(loader.getCurrentFrame());
        loader.clear();
        // clear drops the current frame, so getCurrentFrame is null again.
        assertNull(loader.getCurrentFrame());
    }

    @Test
    public void transformationAppliesToEachFrame() throws Exception {
        // A null transformation is rejected before the request builder is touched.
        assertThrows(NullPointerException.class, () -> loader.setFrameTransformation(null));
        loader.setFrameTransformation(new Transformation<Bitmap>() {
            @Override
            public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
                // Paints the frame green in place and returns it, so every shown pixel is green
                // whatever the source colors.
                resource.get().eraseColor(Color.GREEN);
                return resource;
            }

            @Override
            public String getId() {
                return "green";
            }
        });
        // start comes after setFrameTransformation, because only loads started after that call use
        // the new builder.
        loader.start();
        runUntil(2);
        assertEquals(Arrays.asList(Color.GREEN, Color.GREEN), pixels.subList(0, 2));
    }
}
