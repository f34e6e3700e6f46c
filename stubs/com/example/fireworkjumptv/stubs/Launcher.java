/*
 * Runs the whole app in real time for ten seconds on the camera and screen shadows, printing the
 * status line every second and saving the last drawn frame as a PNG.
 */
package com.example.fireworkjumptv.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.KeyEvent;
import android.widget.TextView;

import com.example.fireworkjumptv.MainActivity;
import com.example.fireworkjumptv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Runs the app here, on the camera and screen stand-ins: MainActivity with CAMERA granted, fed
 * about ten seconds of frames at 30 frames/s in real time while two figures stand and jump in
 * turns; half-way D-pad centre turns the debug overlay on. Prints the status line once a second
 * and saves the last drawn frame as target/screen.png.
 * Start it with {@code mvn test -Dtest=Launcher}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.class, ScreenStandIn.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    private static final int SECONDS = 10;

    @Test
    public void run() throws Exception {
        CameraStandIn.Room room = new CameraStandIn.Room();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TextView status = activity.findViewById(R.id.status);
        CameraStandIn.Figure[] figures = null;

        int frames = SECONDS * 30;
        for (int i = 0; i < frames; i++) {
            if (i == 3) figures = new CameraStandIn.Figure[]{room.enter(0.3f), room.enter(0.7f)};
            // after a second of standing, one figure jumps every 44 frames, in turns; the last
            // jump's burst is in the air when the run ends
            if (i >= 35 && (i - 35) % 44 == 0) figures[(i - 35) / 44 % 2].jump();
            if (i == frames / 2) activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            long start = System.currentTimeMillis();
            room.play(1);
            if (i % 30 == 29) System.out.println((i + 1) / 30 + "s  " + status.getText());
            Thread.sleep(Math.max(0, CameraStandIn.FRAME_MS - (System.currentTimeMillis() - start)));
        }

        File png = new File("target/screen.png");
        ScreenStandIn.last().save(png.getPath());
        controller.pause().stop().destroy();
        System.out.println("screen: " + png.getAbsolutePath());
    }
}
