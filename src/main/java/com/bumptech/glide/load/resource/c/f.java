package com.bumptech.glide.load.resource.c;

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
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.gifdecoder.GifDecoder;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Loads one frame at a time while started. It posts each frame at its target time through the
 * handler, shows it via the callback, and then clears the frame it replaces.
 */
class f {
    private f.a g;
    private final Handler c;
    private boolean h;
    private boolean e = false;
    private boolean d = false;
    private final GifDecoder b;
    private final f.b a_3;
    private GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> f_3;

    public f(Context context, f.b callback, GifDecoder decoder, int width, int height) {
        // No handler is passed here, so frames are delivered on the main looper through f.c.
        this(callback, decoder, (Handler)null, a(context, decoder, width, height, Glide.get(context).getBitmapPool()));
    }

    f(f.b callback, GifDecoder decoder, Handler handler, GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> requestBuilder) {
        Handler resolvedHandler = handler;
        if(handler == null) {
            resolvedHandler = new Handler(Looper.getMainLooper(), new f.c());
        }

        this.a_3 = callback;
        this.b = decoder;
        this.c = resolvedHandler;
        this.f_3 = requestBuilder;
    }

    /**
     * Frames skip the disk cache (DiskCacheStrategy.NONE) and are requested at width by height.
     */
    private static GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> a(Context context, GifDecoder decoder, int width, int height, com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool bitmapPool) {
        h frameDecoder = new h(bitmapPool);
        g modelLoader = new g();
        Encoder sourceEncoder = com.bumptech.glide.load.resource.NullEncoder.get();
        return Glide.with(context).using(modelLoader, GifDecoder.class).load(decoder).as(Bitmap.class).sourceEncoder(sourceEncoder).decoder(frameDecoder).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).override(width, height);
    }

    /**
     * At most one load is in flight. d must be set (started) and e unset (not already loading).
     */
    private void e() {
        if(this.d && !this.e) {
            this.e = true;
            this.b.advance();
            // uptimeMillis is the clock base that sendMessageAtTime uses. The frame is posted no
            // earlier than now plus b.b() milliseconds.
            long targetTime = SystemClock.uptimeMillis() + (long)this.b.getNextDelay();
            f.a target = new f.a(this.c, this.b.getCurrentFrameIndex(), targetTime);
            // Each load gets a fresh f.d. It is never equal to an earlier one, because equality is
            // by its random UUID.
            this.f_3.signature(new f.d()).into(target);
        }

    }

    /**
     * Calling this again while started does nothing. It resets h, so frames are shown again after
     * c().
     */
    public void a() {
        if(!this.d) {
            this.d = true;
            this.h = false;
            this.e();
        }

    }

    public void a(com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        if(transformation == null) {
            throw new NullPointerException("Transformation must not be null");
        } else {
            // Replaces the builder, so only loads started after this call use the transformation.
            this.f_3 = this.f_3.transform(new com.bumptech.glide.load.Transformation[]{transformation});
        }
    }

    void a(f.a target) {
        // After c(), a late frame is cleared instead of shown.
        if(this.h) {
            this.c.obtainMessage(2, target).sendToTarget();
        } else {
            // The new frame becomes current before the previous one is cleared, so the shown
            // bitmap is never the one being cleared.
            f.a previous = this.g;
            this.g = target;
            this.a_3.b(target.b);
            if(previous != null) {
                this.c.obtainMessage(2, previous).sendToTarget();
            }

            // The loading flag is reset before e(), otherwise the next frame would never be
            // requested.
            this.e = false;
            this.e();
        }

    }

    /**
     * This only blocks further loads. A load already in flight still arrives and is shown.
     */
    public void b() {
        this.d = false;
    }

    /**
     * Stops loading, clears the current frame, and sets h so frames still in flight are discarded.
     */
    public void c() {
        this.b();
        if(this.g != null) {
            Glide.clear(this.g);
            this.g = null;
        }

        this.h = true;
    }

    public Bitmap d() {
        // Null before the first frame arrives and after c().
        return this.g != null?this.g.a_():null;
    }

    public interface b {
        void b(int index);
    }

    // what 1: a frame is ready to show, what 2: a target is to be cleared
    private class c implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            boolean handled;
            if(message.what == 1) {
                f.a target = (f.a)message.obj;
                f.this.a(target);
                handled = true;
            } else {
                if(message.what == 2) {
                    Glide.clear((f.a)message.obj);
                }
                handled = false;
            }

            return handled;
        }
    }

    static class d implements Key {
        private final UUID a;

        public d() {
            this(UUID.randomUUID());
        }

        d(UUID uuid) {
            this.a = uuid;
        }

        @Override
        public void updateDiskCacheKey(MessageDigest digest) throws UnsupportedEncodingException {
            throw new UnsupportedOperationException("Not implemented");
        }

        @Override
        public boolean equals(Object o) {
            // Two instances are equal only if they share the same UUID.
            return o instanceof f.d ? ((f.d) o).a.equals(this.a) : false;
        }

        @Override
        public int hashCode() {
            return this.a.hashCode();
        }
    }

    static class a extends com.bumptech.glide.request.target.SimpleTarget<Bitmap> {
        private Bitmap d;
        private final Handler a;
        private final int b;
        private final long c;

        public a(Handler handler, int index, long targetTime) {
            this.a = handler;
            this.b = index;
            this.c = targetTime;
        }

        @Override
        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> animation) {
            this.d = resource;
            // This is handled on the handler's looper, the main looper by default, at the
            // scheduled time.
            Message msg = this.a.obtainMessage(1, this);
            this.a.sendMessageAtTime(msg, this.c);
        }

        public Bitmap a_() {
            return this.d;
        }
    }
}
