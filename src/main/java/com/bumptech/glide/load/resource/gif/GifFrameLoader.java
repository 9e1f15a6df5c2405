package com.bumptech.glide.load.resource.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.NullEncoder;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Loads one frame at a time while started. It posts each frame at its target time through the
 * handler, shows it via the callback, and then clears the frame it replaces.
 */
class GifFrameLoader {
    private DelayTarget current;
    private final Handler handler;
    private boolean isCleared;
    private boolean isLoadPending = false;
    private boolean isRunning = false;
    private final GifDecoder gifDecoder;
    private final FrameCallback callback;
    private GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> requestBuilder;

    public GifFrameLoader(Context context, FrameCallback callback, GifDecoder decoder, int width, int height) {
        // No handler is passed here, so frames are delivered on the main looper through
        // FrameLoaderCallback.
        this(callback, decoder, null, getRequestBuilder(context, decoder, width, height, Glide.get(context).getBitmapPool()));
    }

    GifFrameLoader(FrameCallback callback, GifDecoder decoder, Handler handler, GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> requestBuilder) {
        if(handler == null) {
            handler = new Handler(Looper.getMainLooper(), new FrameLoaderCallback());
        }

        this.callback = callback;
        this.gifDecoder = decoder;
        this.handler = handler;
        this.requestBuilder = requestBuilder;
    }

    /**
     * Frames skip the disk cache (DiskCacheStrategy.NONE) and are requested at width by height.
     */
    private static GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> getRequestBuilder(Context context, GifDecoder decoder, int width, int height, BitmapPool bitmapPool) {
        GifFrameResourceDecoder frameDecoder = new GifFrameResourceDecoder(bitmapPool);
        GifFrameModelLoader modelLoader = new GifFrameModelLoader();
        Encoder sourceEncoder = NullEncoder.get();
        return Glide.with(context).using(modelLoader, GifDecoder.class).load(decoder).as(Bitmap.class).sourceEncoder(sourceEncoder).decoder(frameDecoder).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).override(width, height);
    }

    /**
     * At most one load is in flight. isRunning must be set and isLoadPending unset.
     */
    private void loadNextFrame() {
        if(this.isRunning && !this.isLoadPending) {
            this.isLoadPending = true;
            this.gifDecoder.advance();
            // uptimeMillis is the clock base that sendMessageAtTime uses. The frame is posted no
            // earlier than now plus the decoder's next delay in milliseconds.
            long targetTime = SystemClock.uptimeMillis() + this.gifDecoder.getNextDelay();
            DelayTarget target = new DelayTarget(this.handler, this.gifDecoder.getCurrentFrameIndex(), targetTime);
            // Each load gets a fresh FrameSignature. It is never equal to an earlier one, because
            // equality is by its random UUID.
            this.requestBuilder.signature(new FrameSignature()).into(target);
        }

    }

    /**
     * Calling this again while started does nothing. It resets isCleared, so frames are shown again
     * after clear().
     */
    public void start() {
        if(!this.isRunning) {
            this.isRunning = true;
            this.isCleared = false;
            this.loadNextFrame();
        }

    }

    public void setFrameTransformation(Transformation<Bitmap> transformation) {
        if(transformation == null) {
            throw new NullPointerException("Transformation must not be null");
        } else {
            // Replaces the builder, so only loads started after this call use the transformation.
            this.requestBuilder = this.requestBuilder.transform(new Transformation[]{transformation});
        }
    }

    void onFrameReady(DelayTarget target) {
        // After clear(), a late frame is cleared instead of shown.
        if(this.isCleared) {
            this.handler.obtainMessage(2, target).sendToTarget();
        } else {
            // The new frame becomes current before the previous one is cleared, so the shown
            // bitmap is never the one being cleared.
            DelayTarget previous = this.current;
            this.current = target;
            this.callback.onFrameReady(target.index);
            if(previous != null) {
                this.handler.obtainMessage(2, previous).sendToTarget();
            }

            // The loading flag is reset before loadNextFrame(), otherwise the next frame would
            // never be requested.
            this.isLoadPending = false;
            this.loadNextFrame();
        }

    }

    /**
     * This only blocks further loads. A load already in flight still arrives and is shown.
     */
    public void stop() {
        this.isRunning = false;
    }

    /**
     * Stops loading, clears the current frame, and sets isCleared so frames still in flight are
     * discarded.
     */
    public void clear() {
        this.stop();
        if(this.current != null) {
            Glide.clear(this.current);
            this.current = null;
        }

        this.isCleared = true;
    }

    public Bitmap getCurrentFrame() {
        // Null before the first frame arrives and after clear().
        return this.current != null?this.current.getResource():null;
    }

    public interface FrameCallback {
        void onFrameReady(int index);
    }

    // what 1: a frame is ready to show, what 2: a target is to be cleared
    private class FrameLoaderCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            if(message.what == 1) {
                DelayTarget target = (DelayTarget)message.obj;
                GifFrameLoader.this.onFrameReady(target);
                return true;
            } else {
                if(message.what == 2) {
                    Glide.clear((DelayTarget)message.obj);
                }
                return false;
            }
        }
    }

    static class FrameSignature implements Key {
        private final UUID uuid;

        public FrameSignature() {
            this(UUID.randomUUID());
        }

        FrameSignature(UUID uuid) {
            this.uuid = uuid;
        }

        @Override
        public void updateDiskCacheKey(MessageDigest digest) throws UnsupportedEncodingException {
            throw new UnsupportedOperationException("Not implemented");
        }

        @Override
        public boolean equals(Object o) {
            // Two instances are equal only if they share the same UUID.
            return o instanceof FrameSignature && ((FrameSignature) o).uuid.equals(this.uuid);
        }

        @Override
        public int hashCode() {
            return this.uuid.hashCode();
        }
    }

    static class DelayTarget extends SimpleTarget<Bitmap> {
        private Bitmap resource;
        private final Handler handler;
        private final int index;
        private final long targetTime;

        public DelayTarget(Handler handler, int index, long targetTime) {
            this.handler = handler;
            this.index = index;
            this.targetTime = targetTime;
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
            this.resource = resource;
            // This is handled on the handler's looper, the main looper by default, at the
            // scheduled time.
            Message msg = this.handler.obtainMessage(1, this);
            this.handler.sendMessageAtTime(msg, this.targetTime);
        }

        public Bitmap getResource() {
            return this.resource;
        }
    }
}
