/*
 * Checks that FireworksRenderer plays the jump, launch and whistle sounds with mirrored panning
 * and a per-player pitch, and that all five bunny images decode. Sounds are read back from
 * Robolectric's ShadowSoundPool by file path.
 */
package com.example.fireworkjumptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.SoundPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FireworksRendererTest {

    /** A private field's value, to look at what the code keeps to itself. */
    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass throws NoSuchFieldException. Renaming a field breaks these tests at run time,
        // not at compile time.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The SoundPool the engine plays through, for Robolectric's record of what was played. */
    static ShadowSoundPool played(AudioEngine audio) throws Exception {
        return shadowOf((SoundPool) field(audio, "pool"));
    }

    static List<ShadowSoundPool.Playback> plays(ShadowSoundPool pool, Context c, String sound) {
        // The path must match the one AudioEngine.load gives SoundPool: the cache directory plus
        // the name and .wav.
        return pool.getPathPlaybacks(new File(c.getCacheDir(), sound + ".wav").getPath());
    }

    @Test
    public void jumpPlaysMirroredPannedJumpLaunchAndWhistle() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        FireworksRenderer renderer = new FireworksRenderer(c);
        AudioEngine audio = new AudioEngine(c);
        renderer.setAudio(audio);
        ShadowSoundPool pool = played(audio);
        JumpDetector.Stats stats = new JumpDetector.Stats(2, 0.6f, 2, 3, 22,
                new JumpDetector.PlayerBox[0], null);

        renderer.jump(new JumpDetector.JumpEvent(1, 9f, 0.15f, 0.6f), stats); // camera left
        renderer.jump(new JumpDetector.JumpEvent(2, 9f, 0.85f, 0.6f), stats); // camera right

        List<ShadowSoundPool.Playback> jumps = plays(pool, c, "jump");
        assertEquals(2, jumps.size());
        // the screen mirrors the camera: camera left sounds on the right
        assertTrue(jumps.get(0).rightVolume > jumps.get(0).leftVolume);
        assertTrue(jumps.get(1).leftVolume > jumps.get(1).rightVolume);
        // players 1 and 2 have different bunny styles, so different pitches
        assertNotEquals(jumps.get(0).rate, jumps.get(1).rate, 0.01f);
        // Each jump plays one launch and one whistle, so two jumps give two of each.
        assertEquals(2, plays(pool, c, "launch").size());
        assertEquals(2, plays(pool, c, "whistle").size());
    }

    @Test
    public void everyBunnyDrawableDecodes() {
        int[] ids = {R.drawable.bunny_white, R.drawable.bunny_grey, R.drawable.bunny_cream,
                R.drawable.bunny_dark, R.drawable.bunny_pink};
        for (int id : ids) {
            Bitmap b = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), id);
            assertNotNull(b);
            // Only the width is checked, not the height.
            assertEquals(64, b.getWidth());
        }
    }
}
