/*
 * Shadows android.hardware.Camera for Robolectric, recording which instance is previewing. It also
 * makes synthetic NV21 frames of a dark room with bright figures.
 */
package com.example.fireworkjumptv.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the camera, a device this machine doesn't have. A Robolectric shadow of
 * android.hardware.Camera that knows which camera is previewing; its Room makes NV21 frames of a
 * plain dark room in which bright person-sized figures stand and jump, for any preview size, and
 * hands them to the app through ShadowCamera.invokePreviewCallback while SystemClock moves on.
 * Use it with {@code @Config(shadows = CameraStandIn.class)}.
 */
@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {

    public static final long FRAME_MS = 33;

    private static CameraStandIn previewing;

    @RealObject
    private Camera camera;

    /** The camera whose preview is running, or null. */
    public static CameraStandIn live() {
        return previewing;
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        previewing = this;
    }

    @Implementation
    @Override
    protected void stopPreview() {
        super.stopPreview();
        if (previewing == this) previewing = null;
    }

    /** A bright upright figure; x is its centre as a fraction of the frame width. */
    public static final class Figure {
        private final float x;
        private float height;
        private int flight, frame = -1;

        Figure(float x) {
            this.x = x;
        }

        /** A normal jump: 15 % of the frame height, 12 frames (400 ms) in the air. */
        public void jump() {
            jump(0.15f, 12);
        }

        /** A parabolic jump, its peak a fraction of the frame height. */
        public void jump(float height, int frames) {
            this.height = height;
            this.flight = frames;
            this.frame = 0;
        }

        /** This frame's lift as a fraction of the frame height. */
        float lift() {
            if (frame < 0) return 0f;
            float p = Math.min(1f, frame / (float) flight);
            return 4f * p * (1f - p) * height;
        }

        void step() {
            if (frame >= 0 && ++frame > flight) frame = -1;
        }
    }

    /** The room the camera looks at. Making one plugs in a single front-facing camera. */
    public static final class Room {
        /** Luma of the whole room; figures are always 220. */
        public int light = 40;
        private final List<Figure> figures = new ArrayList<>();

        public Room() {
            previewing = null;
            ShadowCamera.clearCameraInfo();
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(0, info);
        }

        public Figure enter(float x) {
            Figure f = new Figure(x);
            figures.add(f);
            return f;
        }

        /** The room now as a w*h luma plane followed by neutral NV21 chroma; jumps move on a frame. */
        public byte[] frame(int w, int h) {
            byte[] nv21 = new byte[w * h * 3 / 2];
            Arrays.fill(nv21, 0, w * h, (byte) light);
            Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
            int fw = Math.max(2, Math.round(w * 0.08f)), fh = Math.round(h * 0.45f);
            for (Figure f : figures) {
                int left = Math.round(f.x * w) - fw / 2;
                int feet = Math.round((0.9f - f.lift()) * h);
                for (int y = Math.max(0, feet - fh); y < feet; y++) {
                    Arrays.fill(nv21, y * w + Math.max(0, left), y * w + Math.min(w, left + fw), (byte) 220);
                }
                f.step();
            }
            return nv21;
        }

        /** n frames, 33 ms apart, to the previewing camera (if any) at its preview size. */
        public void play(int n) {
            for (int i = 0; i < n; i++) {
                CameraStandIn cam = previewing;
                if (cam != null) {
                    Camera.Size size = cam.camera.getParameters().getPreviewSize();
                    // A real Camera sends preview frames on its own after startPreview. Here a
                    // frame reaches the callback only when play runs, one per 33 ms step of the
                    // main looper clock.
                    cam.invokePreviewCallback(frame(size.width, size.height));
                } else {
                    for (Figure f : figures) f.step();
                }
                shadowOf(Looper.getMainLooper()).idleFor(FRAME_MS, TimeUnit.MILLISECONDS);
            }
        }
    }
}
