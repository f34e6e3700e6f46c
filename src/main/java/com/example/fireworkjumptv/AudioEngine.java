/*
 * Builds four short sounds in code when constructed, writes each one as a WAV file into the cache
 * directory and loads it into one SoundPool. The play methods then pick a sound, a volume pair and
 * a playback rate for the bunny slot. synth makes the samples, and load wraps them in a 44-byte
 * header and registers the file.
 */
package com.example.fireworkjumptv;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

/**
 * The four game sounds, made in code once at start: each is written as a
 * 16-bit mono PCM WAV into the cache dir and loaded into a SoundPool.
 */
public class AudioEngine {

    private static final String TAG = "JumpAudio";
    /**
     * Used for synth's sample count and time step and for the WAV header, so the samples and the
     * header always agree.
     */
    private static final int SAMPLE_RATE = 22050;

    /** Playback rate per bunny slot, so every player has its own pitch. */
    private static final float[] STYLE_RATE = {1.00f, 0.84f, 1.19f, 0.71f, 1.41f};

    private final SoundPool pool;
    private final int jumpId, launchId, whistleId, boomId;

    public AudioEngine(Context context) {
        pool = new SoundPool.Builder()
                .setMaxStreams(10)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        File dir = context.getCacheDir();
        // bouncy blip: a quick upward chirp
        jumpId = load(dir, "jump", synth(0.14f, 420f, 980f, 0f, 16f));
        // launch thump: a low falling tone with a little hiss
        launchId = load(dir, "launch", synth(0.22f, 150f, 45f, 0.3f, 12f));
        // whistle: a long rising tone that fades slowly
        whistleId = load(dir, "whistle", synth(0.75f, 900f, 2300f, 0.06f, 1.2f));
        // boom: mostly rumbling noise with a long decaying tail
        boomId = load(dir, "boom", synth(1.4f, 70f, 30f, 0.75f, 3.2f));
    }

    /** pan: -1 (left) .. +1 (right). */
    public void playJump(int style, float pan) {
        float p = Math.max(-1f, Math.min(1f, pan));
        // The left volume is 1−p and the right is 1+p, each capped at 1. Pan −0.5 gives left 1 and
        // right 0.5, and pan 0 gives 1 on both sides.
        pool.play(jumpId, Math.min(1f, 1f - p), Math.min(1f, 1f + p), 1, 0, rate(style));
    }

    public void playLaunch(int style) {
        pool.play(launchId, 0.8f, 0.8f, 1, 0, rate(style));
    }

    public void playWhistle(int style) {
        pool.play(whistleId, 0.45f, 0.45f, 1, 0, rate(style));
    }

    public void playBoom() {
        // Priority 2 is above the other sounds' 1, so SoundPool keeps a boom over them when all
        // ten streams are busy. The rate is fixed at 1, so every slot hears the same boom.
        pool.play(boomId, 1f, 1f, 2, 0, 1f);
    }

    public void release() {
        pool.release();
    }

    /** style is the bunny slot 0..4. */
    private static float rate(int style) {
        // A style outside 0..4 throws ArrayIndexOutOfBoundsException.
        return STYLE_RATE[style];
    }

    /** A tone gliding from f0 to f1 Hz, mixed with low-passed noise, under an exponential decay. */
    private static short[] synth(float seconds, float f0, float f1, float noise, float decay) {
        // For example, the jump's 0.14 s × 22050 gives 3087 samples.
        int n = (int) (seconds * SAMPLE_RATE);
        short[] out = new short[n];
        // Seeding with n makes each sound come out identical on every run.
        Random random = new Random(n);
        double phase = 0;
        float lowNoise = 0f;
        for (int i = 0; i < n; i++) {
            float t = i / (float) SAMPLE_RATE;
            // The frequency moves linearly from f0 at the first sample toward f1 at the last.
            // Accumulating phase, rather than computing it from t, keeps the glide continuous.
            phase += 2 * Math.PI * (f0 + (f1 - f0) * i / n) / SAMPLE_RATE;
            // A one-pole low-pass: each step moves 20 % of the way toward a new uniform value in
            // −1..1.
            lowNoise += (random.nextFloat() * 2f - 1f - lowNoise) * 0.2f;
            // With noise 0, as for the jump, the result is a pure sine.
            float s = (1f - noise) * (float) Math.sin(phase) + noise * lowNoise * 2.5f;
            // 5 ms attack and 10 ms release keep the ends from clicking
            float edge = Math.min(1f, Math.min(t / 0.005f, (n - i) / (0.010f * SAMPLE_RATE)));
            // The decay brings the boom down to exp(−3.2 × 1.4) ≈ 0.011 by its last sample, and
            // 0.9 keeps peaks below full scale.
            float v = s * edge * (float) Math.exp(-decay * t) * 0.9f;
            // Clamping to −1..1 before scaling keeps the cast to short from wrapping.
            out[i] = (short) (Math.max(-1f, Math.min(1f, v)) * Short.MAX_VALUE);
        }
        return out;
    }

    private int load(File dir, String name, short[] pcm) {
        File file = new File(dir, name + ".wav");
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + pcm.length * 2).put("WAVE".getBytes());
        // The fmt fields in order are chunk size 16, PCM format 1, one channel, sample rate, byte
        // rate (rate × 2), block align 2 and 16 bits per sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(pcm.length * 2);
        for (short s : pcm) b.putShort(s);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        } catch (IOException e) {
            // without the file the sound is simply silent
            Log.e(TAG, "could not write " + file, e);
        }
        // The path is loaded even if writing failed. The returned id is what the play methods pass
        // to SoundPool.
        return pool.load(file.getPath(), 1);
    }
}
