/*
 * Drives JumpDetector straight from CameraStandIn.Room frames, without an activity or camera. It
 * checks when the detector reports nothing, reseeds, confirms a candidate or rejects a jump. A
 * local clock advances 33 ms per frame.
 */
package com.example.fireworkjumptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.fireworkjumptv.stubs.CameraStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The detector's rules, fed 160x90 frames of the camera stand-in's room directly. */
@RunWith(RobolectricTestRunner.class)
public class JumpDetectorTest {

    private final List<JumpDetector.JumpEvent> jumps = new ArrayList<>();
    private final List<JumpDetector.PlayerBox[]> positions = new ArrayList<>();
    private JumpDetector.Stats stats;
    private final JumpDetector detector = new JumpDetector(new JumpDetector.Listener() {
        @Override
        public void onJump(JumpDetector.JumpEvent event, JumpDetector.Stats s) {
            jumps.add(event);
        }

        @Override
        public void onStats(JumpDetector.Stats s) {
            stats = s;
        }

        @Override
        public void onPositions(JumpDetector.PlayerBox[] players) {
            positions.add(players);
        }
    });
    private final CameraStandIn.Room room = new CameraStandIn.Room();
    private long now = 1000;

    private void play(int frames) {
        for (int i = 0; i < frames; i++) {
            now += CameraStandIn.FRAME_MS;
            // Room.frame returns 160×90×3/2 = 21600 NV21 bytes, and copyOf keeps the first 14400,
            // the luma plane. Each call also steps every figure's jump.
            detector.process(Arrays.copyOf(room.frame(160, 90), 160 * 90), now);
        }
    }

    private int lit(byte[] mask) {
        int n = 0;
        // Sums the mask bytes; the test only needs the sum to be zero.
        for (byte b : mask) n += b;
        return n;
    }

    @Test
    public void aWrongSizeOrTheFirstFrameReportsNothing() {
        room.enter(0.5f);
        // null and a 160×120 frame are ignored. The first valid frame only seeds, so positions and
        // stats appear only from the second.
        detector.process(null, 100);
        detector.process(new byte[160 * 120], 200);
        detector.process(Arrays.copyOf(room.frame(160, 90), 160 * 90), 300);
        assertTrue(positions.isEmpty());
        assertEquals(null, stats);
        play(1);
        assertEquals(1, positions.size());
    }

    @Test
    public void aGlobalLightChangeReseedsInsteadOfCounting() {
        detector.setDebugEnabled(true);
        play(10);
        // Raising the room's luma from 40 to 120 changes every pixel at once.
        room.light = 120;
        play(12);
        assertTrue(jumps.isEmpty());
        assertEquals(0, stats.people.length);
        assertEquals(0, lit(stats.debug.mask));
    }

    @Test
    public void aCandidatesFirstRealJumpConfirmsIt() {
        play(3);
        CameraStandIn.Figure a = room.enter(0.4f);
        // About a second of standing makes the figure a candidate, not yet a player.
        play(30);
        assertEquals(0, stats.players);
        assertEquals(1, stats.candidateCount());
        int id = stats.people[0].id;
        a.jump();
        play(20);
        assertEquals(1, jumps.size());
        assertEquals(id, jumps.get(0).playerId);
        assertEquals(1, stats.players);
        assertEquals(0, stats.candidateCount());
    }

    @Test
    public void aTooSmallRiseOrATakeOffTooSoonAfterLandingIsNoJump() {
        play(3);
        CameraStandIn.Figure a = room.enter(0.6f);
        play(30);
        // A 0.04 peak lifts the feet from row 81 to row 77 (0.86×90 rounded), 4 pixels. A normal
        // jump's 0.15 peak lifts them to row 68, 13 pixels.
        a.jump(0.04f, 12);
        play(20);
        assertTrue(jumps.isEmpty());
        a.jump();
        play(13); // lands on the last of these frames
        assertEquals(1, jumps.size());
        a.jump(); // rises within 240 ms of that landing
        play(20);
        assertEquals(1, jumps.size());
    }
}
