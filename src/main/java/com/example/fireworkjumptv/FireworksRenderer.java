/*
 * Runs its own render thread that draws a fixed 1280×720 scene: a pre-baked night sky, rockets
 * that rise and burst into fading particles with bloom flashes, and a row of bunny sprites placed
 * under the players that JumpDetector reports. Other threads feed it through setPlayers,
 * setIntensity, setDebug and jump. Both jump and the ambient spawner in drawFrame launch rockets
 * through spawnRocket. drawFrame then advances every piece of simulation state by the measured
 * frame time before drawing it. startRendering must be called for anything to happen, and frames
 * are only drawn while the surface callbacks mark the surface ready. Player coordinates arrive
 * normalized to 0..1 in camera space and are mirrored through sx.
 */
package com.example.fireworkjumptv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class FireworksRenderer extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    /** We draw a fixed 1280×720 logical frame and let Android stretch that surface. */
    private static final int RW = 1280;
    /**
     * Every hard-coded position below assumes exactly this size, including the clamps, grass,
     * bunny baseline and mask offset.
     */
    private static final int RH = 720;

    private static final String TAG = "JumpRender";

    /** Bunny sprite and hue per player slot. */
    private static final BunnyStyle[] BUNNY_STYLES = {
            new BunnyStyle(R.drawable.bunny_white, 342),
            new BunnyStyle(R.drawable.bunny_grey, 205),
            new BunnyStyle(R.drawable.bunny_cream, 42),
            new BunnyStyle(R.drawable.bunny_dark, 278),
            new BunnyStyle(R.drawable.bunny_pink, 132)
    };
    /** Burst particle speed multiplier per bunny style. */
    private static final float[] BURST_SPEED = {1.00f, 1.18f, 0.82f, 1.30f, 0.95f};
    /** Little size personality: some burst widely, some cough up tiny pom-poms. */
    private static final float[] BURST_SIZE = {1.00f, 0.82f, 1.35f, 0.92f, 0.68f};

    /**
     * Seconds of the player's horizontal velocity that drawBunnies adds to a bunny's target,
     * clamped there to ±70 px.
     */
    private static final float LEAD_SECONDS = 0.08f;
    /**
     * Spring time constant: stepSpring uses omega = 2 / FOLLOW_TIME ≈ 18.2 per second.
     */
    private static final float FOLLOW_TIME = 0.11f;

    /**
     * Pairs a drawable resource with an HSV hue in degrees. Its array position is the style index
     * shared by bunnySprites, BURST_SPEED, BURST_SIZE and the audio calls.
     */
    private static final class BunnyStyle {
        final int drawable;
        final int hue;
        BunnyStyle(int drawable, int hue) {
            this.drawable = drawable;
            this.hue = hue;
        }
    }

    // ---------------- simulation data ----------------

    private static final class Rocket {
        /**
         * Positions are in logical pixels and vy is negative (upward) in px/s; the rocket explodes
         * once y reaches targetY. power scales the flash radius, particle count and burst speed,
         * and ownerId selects the style through styleIndex.
         */
        float x, y, vy, targetY, power; int hue; int ownerId;
        Rocket(float x, float y, float vy, float targetY, float power, int hue, int ownerId) {
            this.x = x; this.y = y; this.vy = vy; this.targetY = targetY;
            this.power = power; this.hue = hue; this.ownerId = ownerId;
        }
    }

    /**
     * Velocities are in px/s and life counts down in seconds. life/maxLife is the alpha fraction,
     * and size is the radius in px.
     */
    private static final class Particle {
        float x, y, vx, vy, life, maxLife, size; int rgb;
        Particle(float x, float y, float vx, float vy, float life, int rgb, float size) {
            this.x = x; this.y = y; this.vx = vx; this.vy = vy;
            this.life = life; this.maxLife = life; this.rgb = rgb; this.size = size;
        }
    }

    /**
     * Shared by spawnRocket and explode; spawnRocket is reached both from jump's caller and from
     * the render thread.
     */
    private final Random random = new Random();
    // jump() adds rockets on the camera thread while the render thread removes them.
    private final List<Rocket> rockets = Collections.synchronizedList(new ArrayList<>());
    /**
     * Touched only by explode and drawFrame, both of which run on the render thread.
     */
    private final List<Particle> particles = new ArrayList<>();

    // ---------------- paints (reused, never allocated per frame) ----------------

    private final Paint particlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rocketPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint maskPaint = new Paint();
    private final Paint bunnyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pinkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint eyePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sparkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Its stroke width, color and dash are reconfigured for every box in drawPlayerFrames, so each
     * draw there sets what it needs first.
     */
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint chipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint chipTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Reset and refilled for each player box instead of allocating a new path.
     */
    private final Path framePath = new Path();
    /**
     * 14 px dashes with 10 px gaps, used only for unconfirmed candidate frames.
     */
    private final DashPathEffect candidateDash = new DashPathEffect(new float[]{14f, 10f}, 0f);
    /** Pre-rendered, pre-scaled bunny color variants. */
    private final Bitmap[] bunnySprites = new Bitmap[BUNNY_STYLES.length];

    /**
     * Opaque frame-sized bitmap from buildBackground; if it is null, drawFrame clears to black
     * instead.
     */
    private Bitmap background;
    /**
     * Wall-clock ms of the previous frame, with 0 meaning there is none yet. Only the render
     * thread reads or writes it.
     */
    private long lastTickMs;

    /**
     * Ambient rockets per second, set by setIntensity. At 0.16, one rocket launches about every
     * 6.25 s.
     */
    private volatile float intensity;  // auto rockets per second
    private volatile int players;
    /**
     * Replaced as a whole by setDebug and read into a local once per drawDebug call.
     */
    private volatile JumpDetector.DebugInfo debugInfo;
    private volatile boolean debugEnabled;
    private volatile boolean running;
    private volatile boolean surfaceReady;

    /**
     * Counts ambient rockets. The style is picked with autoIndex % 5, and the pre-incremented
     * value becomes the ownerId, which styleIndex maps back to the same style. For example,
     * autoIndex 0 uses style 0 and ownerId 1, and styleIndex(1) = 0.
     */
    private int autoIndex;
    /**
     * Fractional rockets owed to the ambient spawner; reset to 0 whenever intensity is 0.
     */
    private float spawnAccumulator;
    /**
     * Alpha fraction of the warm full-screen overlay. explode caps it at 0.1 and drawFrame decays
     * it exponentially.
     */
    private float screenFlash;

    /** Mirror front-camera space so bunnies stand beside their owner like in a selfie. */
    private static float sx(float nx) {
        // nx 0 maps to x 1280 and nx 1 maps to 0; for example, nx 0.25 gives 960. Because of this
        // flip, a box's left screen edge comes from its x2.
        return (1f - nx) * RW;
    }

    /**
     * Ids count from 1, so id 1 gets style 0. The double modulo keeps the result in 0..4 for zero
     * or negative ids: id 0 gives ((-1 % 5) + 5) % 5 = 4, and id 7 gives 1.
     */
    private static int styleIndex(int id) {
        return (((id - 1) % BUNNY_STYLES.length) + BUNNY_STYLES.length) % BUNNY_STYLES.length;
    }

    private static BunnyStyle styleFor(int id) {
        return BUNNY_STYLES[styleIndex(id)];
    }

    /**
     * Replaced whole by setPlayers and never null. Readers copy it into a local once per frame, so
     * a concurrent update cannot swap the array mid-loop.
     */
    private volatile JumpDetector.PlayerBox[] people = new JumpDetector.PlayerBox[0];

    /**
     * Extra lift in pixels per player id. jump sets it to 56 for ids 0..5 and drawFrame multiplies
     * it by 0.9 every frame. Ids 6 and above never get a boost.
     */
    private final float[] hopBoost = new float[6];
    /**
     * Spring state keyed by player id. Entries unseen for more than 800 ms are dropped, so a
     * returning player restarts at their raw position.
     */
    private final HashMap<Integer, Motion> motions = new HashMap<>();
    /**
     * May stay null; every call site checks it before playing a sound.
     */
    private AudioEngine audio;

    /**
     * Holds at most 5 flashes, because explode drops the oldest. Each flash lives Flash.DUR
     * seconds.
     */
    private final List<Flash> flashes = new ArrayList<>();
    private final Paint flashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Spring-smoothed horizontal position of a player's bunny. */
    private static final class Motion {
        /**
         * x is the drawn position, target is the spring goal and v is the velocity in px/s.
         * lastSeen is the wall-clock ms of the last frame that updated the motion.
         */
        float x, target, v;
        long lastSeen;
        Motion(float x0) { x = x0; target = x0; v = 0f; }
    }

    /**
     * Bloom at a burst point; drawFrame adds dt to its age until it reaches DUR (0.48 s) and then
     * removes it.
     */
    private static final class Flash {
        float x, y, age, radius;
        int hue;
        Shader shader;
        static final float DUR = 0.48f;
        Flash(float x, float y, float radius, int hue) {
            this.x = x; this.y = y; this.radius = radius; this.hue = hue;
            // Built once per flash: white at the center, the hue at 42% of the radius with alpha
            // 170, and transparent at the rim. drawFrame animates it by scaling the canvas rather
            // than rebuilding the shader.
            shader = new RadialGradient(x, y, radius,
                    new int[]{0xFFFFFFFF, Color.HSVToColor(170, new float[]{hue, 0.55f, 1f}), 0x00FFFFFF},
                    new float[]{0f, 0.42f, 1f}, Shader.TileMode.CLAMP);
        }
    }

    private final Paint grassDark = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint grassLight = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Guarded by startRendering being synchronized, so two calls cannot both start a thread.
     */
    private Thread thread;
    private final SurfaceHolder holder;

    /**
     * Both constructors do the same setup: register for surface callbacks, configure paints, build
     * the background and bake the sprites.
     */
    public FireworksRenderer(Context context) {
        super(context);
        holder = getHolder();
        holder.addCallback(this);
        initPaints();
        loadSprites();
    }

    public FireworksRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        holder = getHolder();
        holder.addCallback(this);
        initPaints();
        loadSprites();
    }

    /** Bake all colored bunnies onto transparent 260² sprites once. The source bitmap keeps the
     *  image's own soft edges. */
    private void loadSprites() {
        // The sprites are square; drawBunny later draws them into a 236 px square (half = 118).
        final int size = 260;
        for (int i = 0; i < BUNNY_STYLES.length; i++) {
            Bitmap src = BitmapFactory.decodeResource(getResources(), BUNNY_STYLES[i].drawable);
            // A resource that fails to decode leaves its slot null, and drawBunny then skips every
            // bunny of that style.
            if (src == null) continue;
            // Uniform fit: the longer side becomes 260 and the translation centers the shorter
            // side. For example, a 520×400 source scales by 0.5 to 260×200 and is shifted down 30
            // px.
            float scale = Math.min(size / (float) src.getWidth(), size / (float) src.getHeight());
            Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(out);
            Matrix m = new Matrix();
            m.setScale(scale, scale);
            m.postTranslate((size - src.getWidth() * scale) / 2f, (size - src.getHeight() * scale) / 2f);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            c.drawBitmap(src, m, p);
            bunnySprites[i] = out;
            // Once it has been drawn into out, the decoded source is no longer needed.
            if (src != out) src.recycle();
        }
    }

    /**
     * Runs before loadSprites in both constructors and also builds the background.
     */
    private void initPaints() {
        rocketPaint.setStrokeWidth(4f);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(3f);
        textPaint.setTextSize(22f);
        textPaint.setColor(Color.WHITE);
        maskPaint.setColor(Color.rgb(120, 255, 180));
        bunnyPaint.setColor(Color.rgb(255, 252, 246));
        pinkPaint.setColor(Color.rgb(255, 158, 182));
        eyePaint.setColor(Color.rgb(46, 42, 54));
        sparkPaint.setStrokeWidth(4f);
        grassDark.setColor(Color.argb(235, 30, 104, 56));
        grassLight.setColor(Color.argb(235, 66, 168, 92));
        framePaint.setStyle(Paint.Style.STROKE);
        chipPaint.setStyle(Paint.Style.FILL);
        chipTextPaint.setTextSize(20f);
        chipTextPaint.setFakeBoldText(true);
        background = buildBackground();
    }

    /** Night backdrop computed once (no per-frame cost), with two soft glows and a sparse
     *  starfield. */
    private Bitmap buildBackground() {
        // RGB_565 has no alpha channel and uses 2 bytes per pixel; the sky is fully opaque, so
        // nothing is lost.
        Bitmap bg = Bitmap.createBitmap(RW, RH, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(bg);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // With null positions, the four colors are spaced evenly from the top edge to the bottom
        // edge.
        LinearGradient sky = new LinearGradient(0, 0, 0, RH, new int[]{
                0xFF2A2340, 0xFF342744, 0xFF4A3045, 0xFF6B443F
        }, null, Shader.TileMode.CLAMP);
        p.setShader(sky);
        c.drawRect(0, 0, RW, RH, p);

        // A warm glow centered low in the middle (y ≈ 619, radius 504) and a cool one near the
        // top-left corner (radius 396). Each is drawn over the whole frame and is transparent
        // beyond its radius.
        p.setShader(new RadialGradient(RW / 2f, RH * 0.86f, 504f,
                new int[]{0x66FFB37A, 0x22FF9E7A, 0x00000000}, null, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, RW, RH, p);
        p.setShader(new RadialGradient(RW * 0.12f, RH * 0.10f, 396f,
                new int[]{0x338FA7FF, 0x00000000}, null, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, RW, RH, p);
        p.setShader(null);

        // A fixed seed makes the starfield identical every time the background is built.
        Random r = new Random(20261117L);
        for (int i = 0; i < 42; i++) {
            float x = r.nextFloat() * RW;
            // Stars land only in the top 70% of the frame, above y = 504, with radii from 1.2 to
            // 3.0 px and alpha from 90 to 179.
            float y = r.nextFloat() * RH * 0.7f;
            float rad = 1.2f + r.nextFloat() * 1.8f;
            p.setColor(Color.argb(90 + r.nextInt(90), 255, 240, 220));
            c.drawCircle(x, y, rad, p);
        }
        return bg;
    }

    public void setAudio(AudioEngine engine) {
        audio = engine;
    }

    public void setPlayers(JumpDetector.PlayerBox[] detected) {
        // A null array becomes empty, so readers never need a null check.
        people = detected == null ? new JumpDetector.PlayerBox[0] : detected;
    }

    // ---------------- SurfaceHolder.Callback ----------------

    @Override
    public void surfaceCreated(SurfaceHolder h) {
        // Pins the buffer to RW×RH. The system scales it to the view, so all drawing stays in
        // logical pixels whatever the screen size.
        holder.setFixedSize(RW, RH);
        surfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
        // Re-applied on every change so the buffer never follows the view's real size.
        holder.setFixedSize(RW, RH);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder h) {
        // run() checks this flag before locking a canvas. The loop keeps ticking but draws
        // nothing, and the simulation inside drawFrame pauses.
        surfaceReady = false;
    }

    // ---------------- lifecycle ----------------

    public synchronized void startRendering() {
        // Setting running first means that a thread still inside its final iteration keeps
        // looping, instead of a second thread being started.
        running = true;
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(this, "FireworkRenderThread");
            thread.start();
        }
    }

    public void stopRendering() {
        // The loop exits after its current frame and sleep; the thread is not joined.
        running = false;
    }

    /**
     * Only playerCount decides the rate: 0.16 ambient rockets per second when it is 0 or less, and
     * none otherwise.
     */
    public void setIntensity(float jumpsPerSecond, int playerCount) {
        players = playerCount;
        if (playerCount <= 0) {
            // ambient fireworks only while nobody is playing
            intensity = 0.16f;
        } else {
            intensity = 0f;
        }
    }

    public void setDebug(boolean enabled, JumpDetector.DebugInfo info) {
        debugEnabled = enabled;
        debugInfo = info;
    }

    /** A real jump was detected: launch a rocket, stronger jumps getting more power. */
    public void jump(JumpDetector.JumpEvent event, JumpDetector.Stats stats) {
        // Mirrored to screen space and clamped to 20..1260 so the rocket never starts at the very
        // edge.
        float x = Math.max(20f, Math.min(RW - 20f, sx(event.nx)));
        // Burst a little above the player's position.
        float targetY = Math.max(60f, Math.min(RH * 0.65f, event.ny * RH - 140f));
        // Power ranges from 1.1 to 2.7 and reaches its maximum at strength 13.33 or more. For
        // example, strength 5 gives 1.7.
        float power = 1.1f + Math.min(1.6f, event.strength * 0.12f);
        // A negative playerId falls back to id 1, which is style 0.
        int ownerId = event.playerId >= 0 ? event.playerId : 1;
        int idx = styleIndex(ownerId);
        // Stereo pan runs from −1 at the left edge to +1 at the right edge.
        if (audio != null) audio.playJump(idx, (x / RW) * 2f - 1f);
        spawnRocket(x, targetY, power, styleFor(ownerId).hue, ownerId);
        // Only ids 0..5 fit in hopBoost.
        if (event.playerId >= 0 && event.playerId < hopBoost.length) hopBoost[event.playerId] = 56f;
        // Refreshing the rate here switches off ambient rockets as soon as the stats report
        // players.
        setIntensity(stats.jumpsPerSecond, stats.players);
    }

    /**
     * While 8 rockets are in flight, further launches are dropped silently, including their
     * sounds.
     */
    private static final int MAX_ROCKETS = 8;
    /**
     * Cap in px/s on how fast drawBunnies pushes a bunny aside to open the minimum gap.
     */
    private static final float MAX_SEPARATE_SPEED = 760f;

    private void spawnRocket(float x, float targetY, float power, int hue, int ownerId) {
        if (rockets.size() >= MAX_ROCKETS) return;
        // Starts 10 px below the bottom edge and rises at 480..699 px/s with no gravity. For
        // example, at 600 px/s it reaches y 436 in about 0.49 s.
        rockets.add(new Rocket(x, RH + 10f, -(480f + random.nextInt(220)), targetY, power, hue, ownerId));
        if (audio != null) {
            int idx = styleIndex(ownerId);
            audio.playLaunch(idx);
            audio.playWhistle(idx);
        }
    }

    /**
     * Called from drawFrame on the render thread once a rocket reaches its target height.
     */
    private void explode(Rocket r) {
        if (audio != null) audio.playBoom();
        int idx = styleIndex(r.ownerId);
        // For example, power 1.7 gives a flash radius of 95 + 93.5 = 188.5 px.
        flashes.add(new Flash(r.x, r.y, 95f + 55f * r.power, r.hue));
        if (flashes.size() > 5) flashes.remove(0);
        // For example, power 1.7 adds 0.074. Repeated bursts saturate at 0.1, which is 25 of 255
        // in the overlay's alpha.
        screenFlash = Math.min(0.1f, screenFlash + 0.04f + 0.02f * r.power);
        // stronger shells get more particles
        int count = (int) Math.min(88f, (40f + r.power * 14f + random.nextInt(12)) * (idx == 1 ? 1.15f : 1f));
        int baseHue = r.hue;
        // Keep at most 620 particles by dropping the oldest ones to make room for this burst.
        int room = 620 - particles.size();
        if (room < count) {
            // For example, with 600 particles and count 68, room is 20 and 48 of the oldest are
            // removed. The core particles added afterwards are not counted, so the list then holds
            // 633.
            int remove = Math.min(particles.size(), count - Math.max(0, room));
            particles.subList(0, remove).clear();
        }
        for (int i = 0; i < count; i++) {
            // Angles are evenly spaced with up to ±0.09 rad of jitter, so the ring stays round
            // without looking gridded.
            float angle = (float) (2 * Math.PI * i / count) + (random.nextFloat() - 0.5f) * 0.18f;
            // For example, power 1.7 gives a factor of 1.275, so speeds run from 147 to 421 px/s
            // before the per-style multiplier.
            float speed = (115f + random.nextFloat() * 215f) * (0.85f + r.power * 0.25f)
                    * BURST_SPEED[idx];
            if (idx == 1 && (i % 2 == 0)) speed *= 0.52f;   // grey: short technicolor puffs
            // Keep the burst in one hue family (small ±10° jitter + soft S) so neighbors read
            // unified rather than a rainbow blow-up.
            int hue = ((baseHue - 10 + (int) (random.nextFloat() * 20f) + 360) % 360);
            float s = 0.78f + random.nextFloat() * 0.22f;
            float v = 0.86f + random.nextFloat() * 0.14f;
            int rgb = Color.HSVToColor(new float[]{hue, s, v});
            // Ring particles live 0.80..1.75 s; their size is 3.0..6.2 px times BURST_SIZE, and
            // those over 3.4 px get a halo in drawFrame.
            float life = 0.80f + random.nextFloat() * 0.95f;
            particles.add(new Particle(r.x, r.y,
                    (float) Math.cos(angle) * speed,
                    (float) Math.sin(angle) * speed,
                    life, rgb, (3.0f + random.nextFloat() * 3.2f) * BURST_SIZE[idx]));
        }
        // For example, count 68 gives 13 core particles. They are near-white (saturation 0.12),
        // live 0.26..0.46 s and measure 2..3.8 px, so none of them gets a halo.
        int core = Math.max(8, count / 5);   // bright white core for clarity
        for (int i = 0; i < core; i++) {
            float angle = random.nextFloat() * (float) (2 * Math.PI);
            float speed = (50f + random.nextFloat() * 130f) * (0.85f + r.power * 0.25f);
            int rgb = Color.HSVToColor(new float[]{r.hue, 0.12f, 1f});
            particles.add(new Particle(r.x, r.y,
                    (float) Math.cos(angle) * speed,
                    (float) Math.sin(angle) * speed,
                    0.26f + random.nextFloat() * 0.20f, rgb, 2.0f + random.nextFloat() * 1.8f));
        }
    }

    // ---------------- render thread ----------------

    @Override
    public void run() {
        try {
            // If raising the priority fails, the exception is ignored and the loop runs at the
            // default priority.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        } catch (SecurityException | IllegalArgumentException ignored) {
        }
        while (running) {
            long now = System.currentTimeMillis();
            // dt is in seconds, with 16 ms assumed for the first frame. A 300 ms stall still
            // advances physics by only 0.05 s, so nothing teleports.
            float dt = lastTickMs == 0 ? 0.016f : Math.min(0.05f, (now - lastTickMs) / 1000f);
            lastTickMs = now;

            Canvas canvas = null;
            try {
                // Draws only when the surface is marked ready and valid. lastTickMs still
                // advances, so resuming does not produce a large dt.
                if (surfaceReady && holder.getSurface() != null && holder.getSurface().isValid()) {
                    canvas = holder.lockCanvas();
                    if (canvas != null) {
                        drawFrame(canvas, dt);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "render failed", e);
            } finally {
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }

            try {
                // An interrupt ends the loop even though running is still true.
                Thread.sleep(16); // cap ~60 fps
            } catch (InterruptedException ignored) {
                break;
            }
        }
        lastTickMs = 0;   // reset so a restart doesn't inherit a stale (large) dt
    }

    /**
     * Simulation and drawing happen together, back to front: background, flashes, rockets,
     * particles, screen flash, bunnies, then the debug overlays.
     */
    private void drawFrame(Canvas canvas, float dt) {
        if (background != null) {
            canvas.drawBitmap(background, 0, 0, null);
        } else {
            canvas.drawColor(Color.BLACK);
        }

        // subtle ambient bursts while nobody is playing
        float rate = intensity;
        if (rate > 0f) {
            // For example, intensity 0.16 with dt 0.016 adds 0.00256 per frame, so one rocket
            // launches about every 390 frames.
            spawnAccumulator += rate * dt;
            while (spawnAccumulator >= 1f) {
                spawnAccumulator -= 1f;
                BunnyStyle st = BUNNY_STYLES[autoIndex % BUNNY_STYLES.length];
                // Ambient bursts use x 80..1199, target height 60..384 and power 0.8..1.3.
                spawnRocket(80f + random.nextInt((int) (RW * 0.875f)),
                        60f + random.nextFloat() * 324f,
                        0.8f + random.nextFloat() * 0.5f, st.hue, ++autoIndex);
            }
        } else {
            spawnAccumulator = 0f;
        }

        // soft bloom flashes under particle layer
        for (int fi = flashes.size() - 1; fi >= 0; fi--) {
            Flash f = flashes.get(fi);
            f.age += dt;
            if (f.age >= Flash.DUR) {
                flashes.remove(fi);
                continue;
            }
            float t = f.age / Flash.DUR;
            // Scale grows from 0.45 to 1.4 around the burst center while alpha falls quadratically
            // from 245; for example, at t = 0.5 alpha is 61.
            float s = 0.45f + 0.95f * t;
            canvas.save();
            canvas.translate(f.x, f.y);
            canvas.scale(s, s);
            canvas.translate(-f.x, -f.y);
            flashPaint.setShader(f.shader);
            flashPaint.setAlpha((int) (245f * (1f - t) * (1f - t)));
            canvas.drawCircle(f.x, f.y, f.radius, flashPaint);
            canvas.restore();
            // The ring's radius grows from 24 to 24 + 1.85·radius while its stroke thins from 11
            // to 2 px.
            float rr = f.radius * 1.85f * t + 24f;
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(9f * (1f - t) + 2f);
            ringPaint.setColor(Color.HSVToColor(
                    (int) (210f * (1f - t) * (1f - t)), new float[]{f.hue, 0.5f, 1f}));
            ringPaint.setShader(null);
            canvas.drawCircle(f.x, f.y, rr, ringPaint);
        }

        // rockets rise and burst
        for (int i = rockets.size() - 1; i >= 0; i--) {
            Rocket r = rockets.get(i);
            // Moving before the test makes the rocket burst on the first frame it reaches targetY.
            // The trail is drawn 18 px below the head.
            r.y += r.vy * dt;
            rocketPaint.setColor(Color.HSVToColor(220, new float[]{r.hue, 0.9f, 0.98f}));
            canvas.drawLine(r.x, r.y + 18f, r.x, r.y, rocketPaint);
            if (r.y <= r.targetY) {
                // explode's new particles are appended, and this frame's particle loop starts from
                // the end, so they are drawn at once. The new flash first appears next frame.
                explode(r);
                rockets.remove(i);
            }
        }

        // particles fall with gravity, drift, and fade
        for (int i = particles.size() - 1; i >= 0; i--) {
            Particle p = particles.get(i);
            p.x += p.vx * dt;
            p.y += p.vy * dt;
            // Gravity is 180 px/s². The 0.986 horizontal drag is applied per frame, so its
            // strength depends on the frame rate.
            p.vy += 180f * dt;
            p.vx *= 0.986f;
            p.life -= dt;
            if (p.life <= 0) {
                particles.remove(i);
                continue;
            }
            // Alpha falls linearly with the remaining life.
            float a = (p.life / p.maxLife) * 255f;
            int rr = Color.red(p.rgb), gg = Color.green(p.rgb), bb = Color.blue(p.rgb);
            if (p.size > 3.4f) {   // soft bloom for the big hero shells
                particlePaint.setColor(Color.argb((int) (a * 0.26f), rr, gg, bb));
                canvas.drawCircle(p.x, p.y, p.size * 2.1f, particlePaint);
            }
            particlePaint.setColor(Color.argb((int) a, rr, gg, bb));
            canvas.drawCircle(p.x, p.y, p.size, particlePaint);
        }

        if (screenFlash > 0.004f) {
            particlePaint.setColor(Color.argb((int) (255f * screenFlash), 255, 246, 226));
            canvas.drawRect(0, 0, RW, RH, particlePaint);
        }
        // At dt 0.016 the factor is about 0.866 per frame, so a 0.1 flash falls below the 0.004
        // threshold in about 22 frames.
        screenFlash *= (float) Math.exp(-9f * dt);

        // decay per-player hop highlight
        long nowMs = System.currentTimeMillis();
        // The decay is per frame: 56 drops to about 19.5 after 10 frames.
        for (int i = 0; i < hopBoost.length; i++) {
            hopBoost[i] *= 0.90f;
        }
        drawBunnies(canvas, nowMs, dt);

        // Debug frames and the overlay are drawn last, on top of the bunnies.
        if (debugEnabled) {
            drawPlayerFrames(canvas);
            drawDebug(canvas);
        }
    }

    /** Every detected player gets a light rectangle. Confirmed players use their bunny color;
     *  candidates get a dashed white frame with an invite. */
    private void drawPlayerFrames(Canvas canvas) {
        JumpDetector.PlayerBox[] list = people;
        if (list.length == 0) return;
        boolean candidateLabelUsed = false;
        long nowMs = System.currentTimeMillis();
        for (JumpDetector.PlayerBox b : list) {
            // padding keeps faces/hands from touching the frame edge
            float pad = 12f;
            // Mirroring swaps the sides, so the box's x2 becomes the left screen edge and x1 the
            // right.
            float l = sx(b.x2) - pad;
            float t = b.y1 * RH - pad;
            float r = sx(b.x1) + pad;
            float bb = b.y2 * RH + pad;
            float w = r - l;
            float h = bb - t;
            if (w < 28f || h < 34f) continue; // ignore background fragments, not a real player frame
            // The corner radius is 24% of the shorter side, capped at 30 px.
            float rad = Math.min(30f, Math.min(w, h) * 0.24f);

            int color;
            String label;
            if (b.confirmed) {
                BunnyStyle st = styleFor(b.id);
                color = Color.HSVToColor(210, new float[]{st.hue, 0.62f, 1f});
                label = "P" + b.id + (b.inAir ? " 跳起来啦" : " 已就位");
            } else {
                color = Color.argb(165, 255, 255, 255);
                // Show the invite only once so several candidate boxes don't repeat it.
                label = candidateLabelUsed ? "" : "站好啦，跳一下召唤小兔";
                candidateLabelUsed = true;
            }

            framePath.reset();
            framePath.addRoundRect(new RectF(l, t, r, bb), rad, rad, Path.Direction.CW);
            framePaint.setPathEffect(null);
            framePaint.setStrokeWidth(9f);
            // The first pass is a wide, faint 9 px stroke that acts as a glow; the sharp stroke is
            // drawn over it.
            framePaint.setColor(Color.argb(b.confirmed ? 40 : 26, Color.red(color), Color.green(color), Color.blue(color)));
            canvas.drawPath(framePath, framePaint);
            framePaint.setStrokeWidth(b.confirmed ? 4f : 3f);
            framePaint.setColor(color);
            framePaint.setPathEffect(b.confirmed ? null : candidateDash);
            canvas.drawPath(framePath, framePaint);
            framePaint.setPathEffect(null);

            if (b.confirmed) {
                // Corner brackets at the top-left and bottom-right start just past the rounded
                // corner and run to 22% of the shorter side.
                float arm = Math.min(w, h) * 0.22f;
                framePaint.setStrokeWidth(7f);
                canvas.drawLine(l, t + arm, l, t + rad + 2f, framePaint);
                canvas.drawLine(l + rad + 2f, t, l + arm, t, framePaint);
                canvas.drawLine(r, bb - arm, r, bb - rad - 2f, framePaint);
                canvas.drawLine(r - rad - 2f, bb, r - arm, bb, framePaint);
            }

            if (label.isEmpty()) continue;
            // Label chip above the frame; candidates pulse.
            float pulse = b.confirmed ? 1f : (0.72f + 0.28f * (float) Math.sin(nowMs / 220.0));
            chipPaint.setColor(Color.argb((int) (185 * pulse), Color.red(color), Color.green(color), Color.blue(color)));
            float tw = chipTextPaint.measureText(label);
            float cw = 26f + tw;
            float ch = 32f;
            // The chip is kept 8 px inside the left and right edges and sits 8 px above the frame,
            // but never above y = 8.
            float cx = Math.max(8f, Math.min(RW - cw - 8f, l));
            float cy = Math.max(8f, t - ch - 8f);
            canvas.drawRoundRect(new RectF(cx, cy, cx + cw, cy + ch), ch / 2f, ch / 2f, chipPaint);
            chipTextPaint.setColor(Color.argb(240, 30, 26, 40));
            // The baseline sits 7 px below the chip's middle so the 20 px text looks vertically
            // centered.
            canvas.drawText(label, cx + 13f, cy + ch * 0.5f + 7f, chipTextPaint);
        }
    }

    /** Critically-damped spring toward the target, integrated in small fixed sub-steps. */
    private static void stepSpring(Motion m, float dt) {
        // The acceleration ω²(target − x) − 2ωv is the critically damped form. Sub-steps of at
        // most 8 ms keep explicit Euler stable at ω ≈ 18.2; for example, dt 0.02 runs steps of 8,
        // 8 and 4 ms.
        final float omega = 2f / FOLLOW_TIME;
        while (dt > 0f) {
            float h = Math.min(0.008f, dt);
            float a = omega * omega * (m.target - m.x) - 2f * omega * m.v;
            m.v += a * h;
            m.x += m.v * h;
            dt -= h;
        }
    }

    /** Keep bunnies at least one "slot" apart on a shared strip — packing them until sprites
     *  overlap makes adjacent heads look like one merged bunny. Two people in nearly the same
     *  spot still read as two bunnies. */
    private void drawBunnies(Canvas canvas, long nowMs, float dt) {
        JumpDetector.PlayerBox[] list = people;
        if (list.length == 0) return;
        List<JumpDetector.PlayerBox> confirmedOnly = new ArrayList<>(list.length);
        // Only confirmed players get a bunny; candidates only get frames in debug mode.
        for (JumpDetector.PlayerBox p : list) if (p.confirmed) confirmedOnly.add(p);
        if (confirmedOnly.isEmpty()) return;
        // Spatial order so left→right matches the photo. Ordering uses mirrored screen x, so
        // index 0 is the leftmost bunny on screen.
        Collections.sort(confirmedOnly, new Comparator<JumpDetector.PlayerBox>() {
            @Override
            public int compare(JumpDetector.PlayerBox a, JumpDetector.PlayerBox b) {
                return Float.compare(sx(a.cx), sx(b.cx));
            }
        });
        // Boxes that nearly coincide are merged, keeping the larger one.
        List<JumpDetector.PlayerBox> merged = new ArrayList<>();
        for (JumpDetector.PlayerBox p : confirmedOnly) {
            if (!merged.isEmpty()) {
                JumpDetector.PlayerBox last = merged.get(merged.size() - 1);
                // 0.07 in normalized x is about 90 px on screen. Each box is compared only with
                // the last kept box, so for example cx 0.40 and 0.45 merge and the larger area
                // wins.
                if (Math.abs(p.cx - last.cx) < 0.07f) {
                    float ap = (p.x2 - p.x1) * (p.y2 - p.y1);
                    float al = (last.x2 - last.x1) * (last.y2 - last.y1);
                    if (ap > al) merged.set(merged.size() - 1, p);
                    continue;
                }
            }
            merged.add(p);
        }
        // Bunny centers stay 128 px from each edge and 271.4 px apart. Four bunnies fit, at 128,
        // 399.4, 670.8 and 942.2; a fifth would be clamped to 1152.
        float minGap = 271.4f;
        float lo = 128f;
        float hi = RW - 128f;
        // The spring and separation step is dt clamped to 1..50 ms.
        float step = Math.min(0.05f, Math.max(0.001f, dt));

        int n = merged.size();
        float[] xs = new float[n];
        for (int i = 0; i < n; i++) {
            JumpDetector.PlayerBox b = merged.get(i);
            float raw = Math.max(lo, Math.min(hi, sx(b.cx)));
            // The sign flips because of the mirroring, and normalized units per second become
            // px/s. For example, vx 0.5 gives −640 px/s and a lead of −51.2 px.
            float screenVx = -b.vx * RW;
            float lead = Math.max(-70f, Math.min(70f, screenVx * LEAD_SECONDS));
            float target = Math.max(lo, Math.min(hi, raw + lead));
            Motion m = motions.get(b.id);
            if (m == null) {
                // New players start at their raw, unleaded position with zero velocity.
                m = new Motion(raw);
                motions.put(b.id, m);
            }
            m.target = target;
            m.lastSeen = nowMs;
            stepSpring(m, step);
            xs[i] = m.x;
        }
        float prevX = Float.NEGATIVE_INFINITY;
        // Single left-to-right pass: a bunny closer than minGap to its left neighbor is pushed
        // right by at most MAX_SEPARATE_SPEED·step (12.16 px at 16 ms). The push changes only this
        // frame's drawn xs, not the stored Motion.
        for (int i = 0; i < n; i++) {
            float want = prevX + minGap;
            if (xs[i] < want) {
                xs[i] += Math.min(want - xs[i], MAX_SEPARATE_SPEED * step);
                if (xs[i] > hi) xs[i] = hi;
            }
            prevX = xs[i];
        }
        // Drops spring state for ids that no frame has refreshed in the last 800 ms.
        Iterator<Map.Entry<Integer, Motion>> it = motions.entrySet().iterator();
        while (it.hasNext()) {
            if (nowMs - it.next().getValue().lastSeen > 800) it.remove();
        }
        for (int i = 0; i < n; i++) {
            JumpDetector.PlayerBox b = merged.get(i);
            // Idle bob of ±8 px, phase-shifted per id so bunnies do not bounce in unison.
            float idle = (float) Math.sin(nowMs / 210.0 + b.id * 1.7) * 8f;
            float boost = b.id < hopBoost.length ? hopBoost[b.id] : 0f;
            // y is the sprite center; the hop boost lifts it above the baseline of 435.
            float y = 435f - idle - boost;
            drawBunny(canvas, xs[i], y, b.id, b.inAir, nowMs);
        }
    }

    private void drawBunny(Canvas canvas, float x, float y, int id, boolean inAir, long nowMs) {
        BunnyStyle st = styleFor(id);
        int idx = styleIndex(id);
        Bitmap sprite = bunnySprites[idx];
        if (sprite == null) return;

        // a little grass tuft sells "little creature on a meadow"
        float groundFeet = 553f;
        // The grass and shadow stay at groundFeet = 553 whatever y is, so a hopping bunny rises
        // away from them.
        canvas.drawOval(x - 104f, groundFeet - 26f, x + 104f, groundFeet + 18f, grassDark);
        canvas.drawOval(x - 92f, groundFeet - 24f, x + 92f, groundFeet + 8f, grassLight);

        // drop shadow, tight under the feet while airborne
        bunnyPaint.setColor(Color.argb(inAir ? 44 : 80, 0, 0, 0));
        // While airborne the shadow is narrower and lighter, alpha 44 instead of 80.
        float shadowW = inAir ? 34f : 48f;
        canvas.drawOval(x - shadowW, groundFeet - 10f, x + shadowW, groundFeet + 9f, bunnyPaint);

        float half = 118f;
        bunnyPaint.setAlpha(255); // the shadow's alpha is for the oval only, the sprite is opaque
        // The 260 px sprite is scaled into a 236 px square centered on (x, y).
        canvas.drawBitmap(sprite, null, new RectF(x - half, y - half, x + half, y + half), bunnyPaint);

        // tiny flickering sparkle beside the bunny
        float flicker = 0.65f + 0.35f * (float) Math.sin(nowMs / 90.0 + id * 2.0);
        float gx = x - 62f, gy = y - 30f;
        sparkPaint.setColor(Color.HSVToColor((int) (150 * flicker), new float[]{st.hue, 0.9f, 0.85f}));
        canvas.drawCircle(gx, gy, 9f * flicker, sparkPaint);
        sparkPaint.setColor(Color.argb((int) (200 * flicker), 255, 255, 255));
        canvas.drawCircle(gx, gy, 3f, sparkPaint);
    }

    private void drawDebug(Canvas canvas) {
        JumpDetector.DebugInfo info = debugInfo;
        if (info == null) return;

        for (JumpDetector.PlayerBox b : info.boxes) {
            boxPaint.setColor(b.inAir ? Color.YELLOW : Color.GREEN);
            // Raw detector boxes, mirrored like the frames but without padding.
            Rect r = new Rect((int) sx(b.x2), (int) (b.y1 * RH), (int) sx(b.x1), (int) (b.y2 * RH));
            canvas.drawRect(r, boxPaint);
            textPaint.setColor(b.inAir ? Color.YELLOW : Color.GREEN);
            // The label's baseline is kept at y 24 or lower so the text is not clipped at the top.
            canvas.drawText("P" + b.id + " x" + b.jumps, r.left, Math.max(24, r.top - 6), textPaint);
        }

        if (info.mask != null) {
            // 160×90 motion mask drawn at 2× in the top-right corner
            int scale = 2;
            // The mask is read as maskW×maskH row-major (index y·maskW + x). Drawn at 2×, the
            // detector's 160-wide mask has its left edge at x = 940.
            int ox = RW - scale * info.maskW - 20;
            int oy = 90;
            canvas.drawRect(ox - 4, oy - 4, ox + scale * info.maskW + 4,
                    oy + scale * info.maskH + 4, boxPaint);
            for (int y = 0; y < info.maskH; y++) {
                for (int x = 0; x < info.maskW; x++) {
                    // Each nonzero cell becomes one 2×2 rectangle; mask must hold at least
                    // maskW·maskH entries.
                    if (info.mask[y * info.maskW + x] != 0) {
                        canvas.drawRect(ox + x * scale, oy + y * scale,
                                ox + (x + 1) * scale, oy + (y + 1) * scale, maskPaint);
                    }
                }
            }
        }
    }
}
