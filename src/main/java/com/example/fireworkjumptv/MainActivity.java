/*
 * Runs the single game screen. It opens a camera while resumed, shrinks each preview frame's luma
 * plane to a 160×90 grid and hands it to JumpDetector with a timestamp. The detector's listener
 * forwards jumps, player boxes and stats to the renderer view and the status text. The camera is
 * opened in onResume or after the permission is granted, and released in onPause. The renderer
 * starts and stops on the same lifecycle, and AudioEngine lives from onCreate to onDestroy. Remote
 * keys change the detector's sensitivity, toggle debug or reset.
 */
package com.example.fireworkjumptv;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.IOException;

/**
 * The one screen: the camera's preview frames go to the detector, whose callbacks drive the
 * fireworks, the bunnies and the status line. The remote sets sensitivity, debug and reset.
 */
public class MainActivity extends Activity implements Camera.PreviewCallback {

    private static final String TAG = "JumpMain";
    private static final int REQUEST_CAMERA = 1;
    /** The detector's frame size. */
    private static final int W = 160;
    private static final int H = 90;

    private FireworksRenderer renderer;
    private TextView status;
    private AudioEngine audio;
    private JumpDetector detector;
    private boolean debugOn;
    private boolean cameraAsked;

    private Camera camera;
    private SurfaceTexture previewTexture;
    private int previewW, previewH;
    /**
     * One array is refilled on every preview callback, so its contents only hold until the next
     * frame.
     */
    private final byte[] gray = new byte[W * H];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        renderer = findViewById(R.id.renderer);
        status = findViewById(R.id.status);
        audio = new AudioEngine(this);
        renderer.setAudio(audio);
        // ambient fireworks from the start, camera or not
        renderer.setIntensity(0f, 0);
        // Frames arrive on the main thread, so the callbacks may touch the views directly.
        detector = new JumpDetector(new JumpDetector.Listener() {
            @Override
            public void onJump(JumpDetector.JumpEvent event, JumpDetector.Stats stats) {
                renderer.jump(event, stats);
            }

            @Override
            public void onPositions(JumpDetector.PlayerBox[] players) {
                renderer.setPlayers(players);
            }

            @Override
            public void onStats(JumpDetector.Stats stats) {
                renderer.setIntensity(stats.jumpsPerSecond, stats.players);
                // debugOn is read here, so the renderer's debug view follows a key press only at
                // the next stats report.
                renderer.setDebug(debugOn, stats.debug);
                status.setText(getString(R.string.status_line, stats.players,
                        stats.candidateCount(), stats.totalJumps,
                        stats.sensitivityLevel, stats.threshold));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        renderer.startRendering();
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else if (!cameraAsked) {
            // asked once: refused, the app goes on with ambient fireworks only
            cameraAsked = true;
            // The permission dialog pauses and resumes the activity. cameraAsked keeps onResume
            // from asking again after a refusal.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // A cancelled request gives an empty results array and opens nothing. A second openCamera
        // call from the following onResume returns early, because camera is already set.
        if (requestCode == REQUEST_CAMERA && results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        renderer.stopRendering();
        // Releasing here frees the camera while the app is not in front; onResume opens it again.
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        audio.release();
        super.onDestroy();
    }

    /** The front-facing camera if there is one, else camera 0. */
    private void openCamera() {
        if (camera != null || Camera.getNumberOfCameras() == 0) return;
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                id = i;
                break;
            }
        }
        try {
            camera = Camera.open(id);
            Camera.Parameters params = camera.getParameters();
            // NV21 puts the full-size luma plane first, which onPreviewFrame relies on.
            params.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(params);
            // The device's default preview size is kept, and previewW and previewH drive the
            // sampling in onPreviewFrame.
            Camera.Size size = params.getPreviewSize();
            previewW = size.width;
            previewH = size.height;
            // The preview needs a target before it delivers frames. This texture is never drawn,
            // because frames are only read through the callback.
            previewTexture = new SurfaceTexture(0);
            camera.setPreviewTexture(previewTexture);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (RuntimeException | IOException e) {
            // no camera: the ambient fireworks go on
            Log.w(TAG, "camera failed", e);
            // Camera.open throws RuntimeException when the camera is busy or missing.
            // releaseCamera undoes whatever was set up before the failure.
            releaseCamera();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared first, so no frame arrives during or after release.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (previewTexture != null) {
            previewTexture.release();
            previewTexture = null;
        }
    }

    /** The NV21 luma plane sampled down to 160x90, not mirrored: the renderer mirrors. */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Rejects a missing buffer or one shorter than the luma plane.
        if (data == null || data.length < previewW * previewH) return;
        for (int y = 0; y < H; y++) {
            // Nearest-neighbour sampling. For a 640×480 preview, grid row 45 reads source row
            // 45×480/90 = 240, and column 80 reads source column 80×640/160 = 320. A 4:3 preview
            // is therefore squeezed into the 16:9 grid.
            int row = (y * previewH / H) * previewW;
            for (int x = 0; x < W; x++) {
                gray[y * W + x] = data[row + x * previewW / W];
            }
        }
        // uptimeMillis is a millisecond clock that never goes backwards.
        detector.process(gray, SystemClock.uptimeMillis());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                detector.changeSensitivity(+1);
                // Returning true consumes the key, so the system does not also act on it.
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                detector.changeSensitivity(-1);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                debugOn = !debugOn;
                detector.setDebugEnabled(debugOn);
                return true;
            case KeyEvent.KEYCODE_MENU:
                detector.reset();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
