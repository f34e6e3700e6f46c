/*
 * Shadows SurfaceView for Robolectric: it draws into 1280×720 bitmaps and reports attachment as
 * surface creation.
 */
package com.example.fireworkjumptv.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the screen, a device this machine doesn't have. A Robolectric shadow of
 * SurfaceView whose holder has a valid Surface and hands out a Canvas over a 1280x720 Bitmap, and
 * which tells its callbacks the surface is created once the view is attached, so a render thread
 * draws its real frames. The last posted frame can be read or saved as a PNG.
 * Use it with {@code @Config(shadows = ScreenStandIn.class)} and native graphics.
 */
@Implements(SurfaceView.class)
public class ScreenStandIn extends ShadowSurfaceView {

    private static ScreenStandIn last;

    private final Holder holder = new Holder();

    /** The screen made last. */
    public static ScreenStandIn last() {
        return last;
    }

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        last = this;
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        // A real SurfaceView also calls surfaceChanged after surfaceCreated, and surfaceDestroyed
        // when the surface goes. This stub calls only surfaceCreated, once per attach.
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
    }

    /** A copy of the frame posted last. */
    public Bitmap frame() {
        synchronized (holder) {
            return holder.front.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    /** How many frames have been posted. */
    public int posted() {
        synchronized (holder) {
            return holder.posted;
        }
    }

    /** Writes the frame posted last as a PNG. */
    public void save(String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            frame().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Two 1280x720 buffers: one drawn on, one posted. */
    private static final class Holder extends FakeSurfaceHolder {
        /** Valid for as long as the screen exists. */
        private final Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                return true;
            }
        };
        private Bitmap back = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        private Bitmap front = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        private int posted;

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Canvas lockCanvas() {
            return new Canvas(back);
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            Bitmap t = front;
            front = back;
            back = t;
            posted++;
        }
    }
}
