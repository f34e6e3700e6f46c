/*
 * Runs MainActivity under Robolectric with CameraStandIn as the camera and checks the app end to
 * end. It reads the status line, the renderer's private fields and the recorded sounds. Each test
 * builds a fresh Room before the activity and plays frames through Room.play, which also advances
 * the main looper's clock. finish tears the activity down. Numbers are read from the status line
 * by label with a regular expression.
 */
package com.example.fireworkjumptv;

import static com.example.fireworkjumptv.FireworksRendererTest.field;
import static com.example.fireworkjumptv.FireworksRendererTest.played;
import static com.example.fireworkjumptv.FireworksRendererTest.plays;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.TextView;

import com.example.fireworkjumptv.stubs.CameraStandIn;
import com.example.fireworkjumptv.stubs.ScreenStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraStandIn.class)
public class MainActivityTest {

    private CameraStandIn.Room room;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void start(boolean cameraGranted) {
        // The Room must exist before setup, because setup runs onResume, which lists the cameras
        // and opens one.
        room = new CameraStandIn.Room();
        if (cameraGranted) {
            // Granting before setup lets onResume open the camera without a permission request.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        room.play(3); // the empty room seeds the background
    }

    @After
    public void finish() {
        // Pausing releases the camera and destroying releases the SoundPool, so the next test
        // starts with no camera previewing.
        controller.pause().stop().destroy();
    }

    /** The number after a label on the status line. */
    private int shown(String label) {
        CharSequence line = ((TextView) activity.findViewById(R.id.status)).getText();
        // Matches a label followed by a space and digits. The whole line is the failure message,
        // so a mismatch shows what was displayed.
        Matcher m = Pattern.compile(label + " (\\d+)").matcher(line);
        assertTrue(line.toString(), m.find());
        return Integer.parseInt(m.group(1));
    }

    /** A figure enters, stands a second and jumps once. */
    private void oneJumpAt(float x) {
        CameraStandIn.Figure a = room.enter(x);
        // 30 frames is about a second at 33 ms each, and the 20 that follow cover the 13-frame
        // flight.
        room.play(30);
        a.jump();
        room.play(20);
    }

    private void press(int keyCode) {
        // Only ACTION_DOWN is sent, and that is what onKeyDown reacts to.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private Object renderer(String name) throws Exception {
        return field(activity.findViewById(R.id.renderer), name);
    }

    @Test
    public void aStandingFigureThatJumpsIsCountedOnceAndSounds() throws Exception {
        start(true);
        CameraStandIn.Figure a = room.enter(0.3f);
        room.play(30);
        // Standing alone gives a candidate but no counted jump.
        assertEquals(0, shown("跳跃"));
        assertEquals(1, shown("候选"));
        a.jump();
        room.play(30);
        assertEquals(1, shown("跳跃"));
        assertEquals(1, shown("玩家"));
        AudioEngine audio = (AudioEngine) field(activity, "audio");
        assertEquals(1, plays(played(audio), activity, "jump").size());
    }

    @Test
    @Config(shadows = ScreenStandIn.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theScreenDrawsAnOpaqueBunnyBesideThePlayerUntilItLeaves() throws Exception {
        start(true);
        oneJumpAt(0.3f);
        // Gives the render thread time to draw and post at least one frame.
        Thread.sleep(300);
        ScreenStandIn screen = ScreenStandIn.last();
        // camera x 0.3 is screen x 896; the white bunny's body sits around y 445
        int body = screen.frame().getPixel(896, 445);
        // 896 is 1280 × (1 − 0.3): the screen is 1280 wide and mirrors the camera.
        assertTrue(Integer.toHexString(body), Color.red(body) > 235 && Color.blue(body) > 225);
        controller.pause();
        Thread.sleep(100);
        // After 100 ms for the render thread to stop, the posted count must not move over the next
        // 200 ms.
        int posted = screen.posted();
        Thread.sleep(200);
        assertEquals(posted, screen.posted());
        // Resumed again so that finish can pause the activity.
        controller.resume();
    }

    @Test
    public void twoFiguresJumpingInTurnBecomeTwoPlayersWithBunnies() throws Exception {
        start(true);
        CameraStandIn.Figure a = room.enter(0.25f);
        CameraStandIn.Figure b = room.enter(0.75f);
        room.play(30);
        // The second figure takes off only after the first has landed, 20 frames later, so the two
        // jumps never overlap.
        a.jump();
        room.play(20);
        b.jump();
        room.play(20);
        assertEquals(2, shown("玩家"));
        assertEquals(2, shown("跳跃"));
        int confirmed = 0;
        for (JumpDetector.PlayerBox p : (JumpDetector.PlayerBox[]) renderer("people")) {
            if (p.confirmed) confirmed++;
        }
        assertEquals(2, confirmed);
    }

    @Test
    public void upAndDownChangeTheLevelWithinOneToFive() {
        start(true);
        for (int i = 0; i < 3; i++) press(KeyEvent.KEYCODE_DPAD_UP);
        // The status line only changes when the detector reports stats while frames are processed,
        // so frames follow every key press.
        room.play(7);
        // Three presses up reach level 5, and five presses down stop at level 1. The checks only
        // pin those two ends, with thresholds 14 and 30.
        assertEquals(5, shown("灵敏度"));
        assertEquals(14, shown("阈值"));
        for (int i = 0; i < 5; i++) press(KeyEvent.KEYCODE_DPAD_DOWN);
        room.play(7);
        assertEquals(1, shown("灵敏度"));
        assertEquals(30, shown("阈值"));
    }

    @Test
    public void centreTurnsDebugOnAndOff() throws Exception {
        start(true);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        room.play(7);
        assertEquals(true, renderer("debugEnabled"));
        JumpDetector.DebugInfo info = (JumpDetector.DebugInfo) renderer("debugInfo");
        assertNotNull(info);
        assertEquals(160 * 90, info.mask.length);
        // ENTER toggles the same flag as DPAD_CENTER.
        press(KeyEvent.KEYCODE_ENTER);
        room.play(7);
        assertEquals(false, renderer("debugEnabled"));
        // With debug off, the renderer holds no debug info.
        assertNull(renderer("debugInfo"));
    }

    @Test
    public void menuResetsTheCount() {
        start(true);
        oneJumpAt(0.5f);
        assertEquals(1, shown("跳跃"));
        press(KeyEvent.KEYCODE_MENU);
        room.play(7);
        assertEquals(0, shown("跳跃"));
        assertEquals(0, shown("玩家"));
    }

    @Test
    public void withoutPermissionItAsksAndOpensNoCameraUntilGranted() throws Exception {
        start(false);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(CameraStandIn.live());
        assertEquals(0.16f, (float) renderer("intensity"), 0f); // ambient fireworks go on
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // requestCode 1 must equal MainActivity's REQUEST_CAMERA, or the grant is ignored.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(CameraStandIn.live());
    }
}
