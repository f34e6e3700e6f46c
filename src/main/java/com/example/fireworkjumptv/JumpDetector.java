package com.example.fireworkjumptv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * The detection core. Everything here works on one small (160x90) grayscale
 * frame per call: we keep a slow-moving background image (averaged over time),
 * find whatever differs beyond a threshold, group those pixels into people-
 * shaped blobs, and track those blobs across frames to measure jumps.
 */
public class JumpDetector {

    /**
     * Callbacks run on the thread that calls process while this detector's lock is held, so other
     * threads calling its synchronized methods wait. Per frame, all onJump calls come first with
     * one shared Stats, then onPositions, then onStats.
     */
    public interface Listener {
        void onJump(JumpEvent event, Stats stats);
        void onStats(Stats stats);
        default void onPositions(PlayerBox[] players) { }
    }

    /** A single counted jump forwarded to the listener. */
    public static final class JumpEvent {
        public final int playerId;
        public final float strength;     // peak rise in mask pixels
        public final float nx, ny;       // position 0..1

        JumpEvent(int playerId, float strength, float nx, float ny) {
            this.playerId = playerId;
            this.strength = strength;
            this.nx = nx;
            this.ny = ny;
        }
    }

    /** One tracked player (confirmed or still a candidate), normalized to 0..1. */
    public static final class PlayerBox {
        public final int id;
        public final float cx, cy;       // 0..1
        public final float x1, y1, x2, y2; // 0..1
        public final boolean inAir;
        public final int jumps;
        public final boolean confirmed;
        public final float vx;

        PlayerBox(int id, float cx, float cy, float x1, float y1,
                  float x2, float y2, boolean inAir, int jumps,
                  boolean confirmed, float vx) {
            this.id = id;
            this.cx = cx; this.cy = cy;
            this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2;
            this.inAir = inAir;
            this.jumps = jumps;
            this.confirmed = confirmed;
            this.vx = vx;
        }
    }

    /** Aggregate tracking statistics. */
    public static final class Stats {
        public final int players;
        /** Summed rate over all confirmed players. */
        public final float jumpsPerSecond;
        public final int totalJumps;
        public final int sensitivityLevel;   // 1..5
        public final int threshold;          // raw diff threshold for the mask
        public final PlayerBox[] people;
        public final DebugInfo debug;        // only when debug mode is on

        Stats(int players, float jumpsPerSecond, int totalJumps,
              int sensitivityLevel, int threshold,
              PlayerBox[] people, DebugInfo debug) {
            this.players = players;
            this.jumpsPerSecond = jumpsPerSecond;
            this.totalJumps = totalJumps;
            this.sensitivityLevel = sensitivityLevel;
            this.threshold = threshold;
            this.people = people;
            this.debug = debug;
        }

        public int candidateCount() {
            int n = 0;
            // Counts only listed candidates; buildStats leaves out those that are too new or have
            // been still too long.
            for (PlayerBox p : people) if (!p.confirmed) n++;
            return n;
        }
    }

    public static final class DebugInfo {
        public final int maskW, maskH;
        public final PlayerBox[] boxes;
        public final byte[] mask; // 1 = foreground pixel

        DebugInfo(PlayerBox[] boxes, byte[] mask) {
            this.maskW = W;
            this.maskH = H;
            this.boxes = boxes;
            this.mask = mask;
        }
    }

    // ---- Frame geometry & tuning --------------------------------------
    private static final int W = 160;
    private static final int H = 90;
    private static final int N = W * H;

    private static final int MIN_COMPONENT_AREA = 20;
    private static final int MAX_COMPONENT_AREA = 6000;

    // Tracking / merging
    private static final float ASSOC_DIST_SQ = 30f * 30f;
    private static final long TRACK_TIMEOUT_MS = 1600;
    private static final long CANDIDATE_TIMEOUT_MS = 700;
    private static final float MERGE_DIST_SQ = 24f * 24f;
    private static final float SAME_PERSON_DIST_SQ = 15f * 15f;

    // Jump model
    private static final float JUMP_HEIGHT_RATIO = 0.12f;
    private static final float LIT_ALARM_RATIO = 0.45f;
    private static final long MIN_AIR_MS = 140;
    private static final long MAX_AIR_MS = 1600;
    private static final long MIN_JUMP_GAP_MS = 240;
    /** Shape guards - people-ish only. */
    private static final int MAX_PERSON_AREA = 6000;
    private static final float MIN_PERSON_FILL = 0.12f;
    private static final int MIN_PERSON_W = 6;
    private static final int MIN_PERSON_H = 9;
    /** Ghost: remember confirmed players briefly to re-ID after a merge. */
    private static final long GHOST_TTL_MS = 4000;
    private static final float GHOST_DIST_SQ = 26f * 26f;
    private static final int CONFIRM_HITS = 4;
    private static final int BOX_MIN_HITS = 2;

    private static final int MIN_JUMP_AREA = 20;
    private static final long STILL_LIMIT_MS = 3600;
    private static final long RATE_WINDOW_MS = 3000;
    private static final int JUMP_RISE_STREAK = 2;

    private byte[] background;
    private byte[] mask = new byte[N];
    private byte[] filtered = new byte[N];
    private final int[] labels = new int[N];
    private final int[] stack = new int[N];

    private final List<Track> tracks = new ArrayList<Track>();
    private final List<Ghost> ghosts = new ArrayList<Ghost>();
    private int nextId = 1;
    private int totalJumps = 0;
    private int frameIndex = 0;

    // sensitivity
    private int sensitivityLevel = 3;
    /**
     * Matches the setSensitivityLevel formula for level 3.
     */
    private int threshold = 22;

    private final Listener listener;
    private long lastStatsMs = 0;
    private boolean debugEnabled = false;

    public JumpDetector(Listener listener) {
        this.listener = listener;
    }

    /** Feed one small grayscale frame. Safe to call from a worker thread. */
    public synchronized void process(byte[] gray, long now) {
        // Frames that are null or not exactly 160 * 90 = 14400 bytes are dropped without notifying
        // the listener.
        if (gray == null || gray.length != N) return;

        // The first frame after construction or reset only seeds the background; nothing is
        // detected or reported.
        if (background == null) {
            background = gray.clone();
            return;
        }

        updateBackground(gray);
        buildMask(gray);

        int lit = 0;
        for (int i = 0; i < N; i++) if (mask[i] != 0) lit++;
        // 45% of 14400 is 6480 pixels. This frame skips pruning and association, so tracks keep
        // their state and lastSeen until the next normal frame.
        if (lit > LIT_ALARM_RATIO * N) {
            // sudden global change (flash/exposure) — not a jump, just re-seed
            System.arraycopy(gray, 0, background, 0, N);
            notifyStats(now);
            return;
        }

        List<Detection> blobs = findComponents();
        blobs = merge(blobs);
        mergeVerticalSlices(blobs);
        blobs = filterPersonShaped(blobs);
        // Pruning before association keeps expired tracks from claiming blobs; stats are built
        // after association so each JumpEvent is delivered with stats that already count it.
        pruneTracks(now);
        List<JumpEvent> jumpEvents = associate(blobs, now);
        Stats stats = buildStats(now);
        if (!jumpEvents.isEmpty() && listener != null) {
            for (JumpEvent je : jumpEvents) listener.onJump(je, stats);
        }

        if (listener != null) listener.onPositions(stats.people); // every frame
        notifyStats(now, stats);
    }

    private void notifyStats(long now) {
        notifyStats(now, buildStats(now));
    }

    private void notifyStats(long now, Stats stats) {
        // onStats fires at most once per 180 ms, while onPositions fires every processed frame.
        // lastStatsMs starts at 0, so the first call fires once now reaches 180.
        if (listener != null && now - lastStatsMs >= 180) {
            listener.onStats(stats);
            lastStatsMs = now;
        }
    }

    // slow + gated background
    private void updateBackground(byte[] gray) {
        frameIndex++;
        boolean slowTick = (frameIndex % 6 == 0); // slow drift every sixth frame
        for (int i = 0; i < N; i++) {
            int bg = background[i] & 0xFF;
            int p = gray[i] & 0xFF;
            int diff = p - bg;
            if (Math.abs(diff) < 45) {
                // Math.round rounds halves up, so differences from -10 to 9 blend by 0, and the
                // background can sit up to about 10 levels away from a steady pixel; at exactly 10
                // it moves by 1. The step never overshoots the frame value, so the byte stays
                // within 0..255.
                bg += Math.round(diff * 0.05f); // blend small differences into the background
            } else if (slowTick) {
                bg += diff > 0 ? 1 : -1; // large differences creep toward the frame one step at a time
            }
            background[i] = (byte) bg;
        }
    }

    private void buildMask(byte[] gray) {
        for (int i = 0; i < N; i++) {
            int p = gray[i] & 0xFF;
            int bg = background[i] & 0xFF;
            int d = Math.abs(p - bg);
            mask[i] = (byte) (d > threshold ? 1 : 0);
        }
        // Keep a foreground pixel only if at least 3 of its 8 neighbours are
        // set; this removes isolated camera noise.
        Arrays.fill(filtered, (byte) 0);

        for (int y = 1; y < H - 1; y++) {
            int row = y * W;
            for (int x = 1; x < W - 1; x++) {
                int i = row + x;
                if (mask[i] == 0) continue;
                int n = mask[i - W - 1] + mask[i - W] + mask[i - W + 1]
                      + mask[i - 1] + mask[i + 1]
                      + mask[i + W - 1] + mask[i + W] + mask[i + W + 1];
                if (n >= 3) filtered[i] = 1;
            }
        }
        // Swap rather than copy: mask now holds the filtered result and the old raw buffer becomes
        // scratch for the next frame. Border rows and columns are never written, so they are
        // always 0 after filtering.
        byte[] tmp = mask; mask = filtered; filtered = tmp;
    }

    private List<Detection> findComponents() {
        Arrays.fill(labels, 0);
        List<Detection> out = new ArrayList<Detection>();
        int label = 0;
        for (int start = 0; start < N; start++) {
            if (mask[start] == 0 || labels[start] != 0) continue;
            label++;
            int sp = 0;
            // Each pixel is labelled before it is pushed, so it enters the stack at most once and
            // N slots always suffice.
            stack[sp++] = start;
            labels[start] = label;

            int area = 0, sx = 0, sy = 0;
            int minX = W, minY = H, maxX = 0, maxY = 0;
            while (sp > 0) {
                int p = stack[--sp];
                int x = p % W, y = p / W;
                area++; sx += x; sy += y;
                if (x < minX) minX = x;
                if (x > maxX) maxX = x;
                if (y < minY) minY = y;
                if (y > maxY) maxY = y;

                for (int ny = y - 1; ny <= y + 1; ny++) {
                    if (ny < 0 || ny >= H) continue;
                    int rowBase = ny * W;
                    for (int nx = x - 1; nx <= x + 1; nx++) {
                        if (nx < 0 || nx >= W) continue;
                        int ni = rowBase + nx;
                        if (mask[ni] == 1 && labels[ni] == 0) {
                            labels[ni] = label;
                            stack[sp++] = ni;
                        }
                    }
                }
            }
            // Components outside 20..6000 pixels are dropped before merging, so a fragment under
            // 20 pixels never joins a neighbour.
            if (area >= MIN_COMPONENT_AREA && area <= MAX_COMPONENT_AREA) {
                out.add(new Detection(sx / (float) area, sy / (float) area,
                        minX, minY, maxX, maxY, area));
            }
        }
        return out;
    }

    /** Merge blobs that are close AND overlap vertically, so an arm
     *  stretched above a body joins the person, but two separate people whose
     *  edges are barely touching horizontally don't. */
    private List<Detection> merge(List<Detection> blobs) {
        List<Detection> merged = new ArrayList<Detection>();
        for (Detection b : blobs) {
            Detection best = null;
            float bestDist = Float.MAX_VALUE;
            for (Detection m : merged) {
                float dx = m.cx - b.cx;
                // Vertical offsets are weighted by 1.4, so centres 20 px apart vertically count as
                // 28, beyond the 24 px merge radius.
                float dy = (m.cy - b.cy) * 1.4f;
                float d = dx * dx + dy * dy;

                // vertical overlap fraction
                float oTop = Math.max(m.minY, b.minY), oBot = Math.min(m.maxY, b.maxY);
                float oh = Math.max(0, oBot - oTop);
                float mh = Math.max(1, m.maxY - m.minY), bh = Math.max(1, b.maxY - b.minY);
                // Overlap is relative to the shorter blob: rows 10..20 against rows 17..80 give 3
                // / 10 = 0.3, enough to merge.
                float overlap = oh / Math.min(mh, bh);

                boolean contact = d < MERGE_DIST_SQ && overlap > 0.25f;
                if (contact && d < bestDist) { best = m; bestDist = d; }
            }
            // Blobs join, in scan order, the nearest qualifying merged blob, whose centre and box
            // grow as it absorbs; copy() leaves the input detections unchanged.
            if (best == null) merged.add(b.copy());
            else best.absorb(b);
        }
        return merged;
    }

    /** Fuse blobs that overlap horizontally and are stacked vertically with a
     *  gap of at most 3 pixels; the larger one absorbs the smaller. */
    private void mergeVerticalSlices(List<Detection> blobs) {
        boolean changed = true;
        while (changed) {
            changed = false;
            // After each fusion the scan restarts because the list has shrunk; every fusion
            // removes one blob, so the loop ends.
            for (int i = 0; i < blobs.size() && !changed; i++) {
                for (int j = blobs.size() - 1; j > i; j--) {
                    Detection a = blobs.get(i), b = blobs.get(j);
                    int xOverlap = Math.min(a.maxX, b.maxX)
                            - Math.max(a.minX, b.minX) + 1;
                    // xOverlap counts columns inclusively and must reach 60% of the narrower
                    // width: widths 10 and 30 need at least 6 shared columns.
                    float xNeeded = Math.min(a.w(), b.w()) * 0.60f;
                    // ySep is negative when the boxes already overlap vertically, so those qualify
                    // too. Rows 10..30 and 33..50 give 3 and fuse; 34..50 would not.
                    int ySep = Math.max(a.minY, b.minY) - Math.min(a.maxY, b.maxY);
                    if (xOverlap >= xNeeded && ySep <= 3) {
                        Detection big = a.area >= b.area ? a : b;
                        Detection small = big == a ? b : a;
                        big.absorb(small);
                        blobs.remove(small);
                        changed = true;
                        break;
                    }
                }
            }
        }
    }

    /** Keep only blobs whose size and shape could be a person. */
    private List<Detection> filterPersonShaped(List<Detection> blobs) {
        List<Detection> out = new ArrayList<Detection>();
        for (Detection b : blobs) if (isPersonShaped(b)) out.add(b);
        return out;
    }

    private static boolean isPersonShaped(Detection b) {
        int w = b.w(), h = b.h();
        // Limits: area 55..6000, at least 6 wide and 9 tall, at most 120 px wide (75% of 160), and
        // filling at least 12% of the box; a 20x40 box needs 96 pixels or more.
        if (b.area > MAX_PERSON_AREA || b.area < 55) return false;
        if (w < MIN_PERSON_W || h < MIN_PERSON_H) return false;
        if (w > W * 0.75f) return false;          // too wide for a person
        return !(b.area < w * h * MIN_PERSON_FILL);// hollow/outline
    }

    /** Same size and shape test for a track's latest box, without the fill check. */
    private static boolean isPersonShaped(Track t) {
        int w = t.w(), h = t.h();
        // There is no upper area bound here either.
        if (t.area < 55) return false;
        if (w < MIN_PERSON_W || h < MIN_PERSON_H) return false;
        if (w > W * 0.75f) return false;
        return true;
    }

    // association + jump state machine

    private List<JumpEvent> associate(List<Detection> blobs, long now) {
        List<JumpEvent> events = new ArrayList<JumpEvent>();
        for (Track t : tracks) t.matched = false;

        for (Detection b : blobs) {
            Track best = null;
            float bestDist = ASSOC_DIST_SQ;
            // Greedy: blobs are taken in list order and each claims the nearest unmatched track
            // within 30 px, with vertical offsets weighted by 1.2. Tracks left unmatched are not
            // updated and age out in pruneTracks.
            for (Track t : tracks) {
                if (t.matched) continue;
                float dx = t.x - b.cx;
                float dy = (t.y - b.cy) * 1.2f;
                float d = dx * dx + dy * dy;
                if (d < bestDist) { bestDist = d; best = t; }
            }
            if (best != null) {
                best.matched = true;
                updateTrack(best, b, now, events);
            } else if (canCreate(b)) {
                createTrack(b, now, events);
            }
        }

        // Fold tracks that sit on the same body.
        mergeDuplicateTracks(now);
        return events;
    }

    /** A new blob only becomes a player if it isn't hugging a live one. */
    private boolean canCreate(Detection b) {
        // At most 6 tracks exist at once; a blob whose centre is within 15 px of any track,
        // matched or not, starts nothing.
        if (tracks.size() >= MAX_TRACKS) return false;
        for (Track t : tracks) {
            float dx = t.x - b.cx, dy = t.y - b.cy;
            if (dx * dx + dy * dy < SAME_PERSON_DIST_SQ) return false;
        }
        return true;
    }

    /** Fold tracks whose boxes overlap the same body into one, preferring a
     *  confirmed track; the dropped track is remembered as a ghost. */
    private void mergeDuplicateTracks(long now) {
        for (int i = 0; i < tracks.size(); i++) {
            for (int j = tracks.size() - 1; j > i; j--) {
                Track a = tracks.get(i), b = tracks.get(j);
                float dx = Math.abs(a.x - b.x), dy = Math.abs(a.y - b.y);
                float wA = a.w(), wB = b.w(), hA = a.h(), hB = b.h();
                float wMax = Math.max(wA, wB), hMax = Math.max(hA, hB);
                // Contact means centres within 55% of the wider box horizontally and 50% of the
                // taller box vertically.
                boolean bodyContact = dx <= wMax * 0.55f && dy <= hMax * 0.50f;
                if (!bodyContact) continue;
                // twin folds into its stronger member (confirmed beats candidate)
                Track keep = b.confirmed && !a.confirmed ? b : a;
                Track drop = keep == a ? b : a;
                keep.hits = Math.max(keep.hits, drop.hits);
                keep.lastSeen = Math.max(keep.lastSeen, drop.lastSeen);
                keep.lastMoveAt = Math.max(keep.lastMoveAt, drop.lastMoveAt);
                // The larger groundY is the lower ground line.
                keep.groundY = Math.max(keep.groundY, drop.groundY);
                rememberGhost(drop, now);
                tracks.remove(drop);
                if (drop == a) i--; // re-check index i, which now holds the next track
                break;
            }
        }
    }

    private void createTrack(Detection b, long now, List<JumpEvent> events) {
        Track t = new Track();
        Ghost g = takeGhost(b, now);
        t.id = g != null ? g.id : nextId++;
        t.x = b.cx; t.y = b.cy;
        t.groundY = (g != null) ? g.groundY : b.cy;
        t.area = b.area;
        t.baseArea = b.area;
        t.lastSeen = now;
        t.birthAt = now;
        t.lastMoveAt = now;
        // Back-dating lastJumpAt by the gap lets a new track take off without first waiting 240
        // ms.
        t.lastJumpAt = now - MIN_JUMP_GAP_MS;
        t.minX = b.minX; t.minY = b.minY; t.maxX = b.maxX; t.maxY = b.maxY;

        // A track revived from a ghost starts confirmed; any other blob
        // starts as an unconfirmed candidate.
        t.confirmed = (g != null);
        // A revived track starts at 3 hits and reaches CONFIRM_HITS in the updateTrack call below;
        // a fresh candidate ends at 1.
        t.hits = (g != null) ? CONFIRM_HITS - 1 : 0;

        // The blob that made the track claims it, so a second new blob nearby can't update it.
        t.matched = true;
        tracks.add(t);
        // The track position equals the blob centre here, so this first update moves nothing and
        // leaves vx at 0.
        updateTrack(t, b, now, events);
    }

    private void updateTrack(Track t, Detection b, long now,
                             List<JumpEvent> events) {
        // 72% of the horizontal and 80% of the vertical offset is applied per frame.
        float stepX = (b.cx - t.x) * 0.72f;
        float stepY = (b.cy - t.y) * 0.80f;
        t.x += stepX;
        t.y += stepY;

        // Horizontal speed from the raw blob centre, smoothed and clamped.
        long dtMs = t.lastCxAt == 0 ? 33 : Math.max(8, now - t.lastCxAt);
        if (t.lastRawCx >= 0f) {
            float inst = (b.cx - t.lastRawCx) * 1000f / dtMs; // px/s
            t.vx += (inst - t.vx) * 0.35f;
            // PlayerBox reports this limit as at most 0.75 frame widths per second.
            if (t.vx > 120f) t.vx = 120f;
            if (t.vx < -120f) t.vx = -120f;
        }
        t.lastRawCx = b.cx; t.lastCxAt = now;

        t.area = b.area;
        t.minX = b.minX; t.minY = b.minY;
        t.maxX = b.maxX; t.maxY = b.maxY;
        t.lastSeen = now;
        t.hits++;

        // Only a smoothed step above 1.2 px in total counts as movement; still candidates vanish
        // from stats after 3600 ms without it.
        if (Math.abs(stepX) + Math.abs(stepY) > 1.2f) {
            t.lastMoveAt = now;
        }

        if (!t.inAir) {
            // diff > 0 means the blob centre is below the ground line, so the ground follows
            // downward at 10% but upward at only 6%, and only within max(4, 0.45 * height), e.g.
            // 18 px for a 40-px-tall box. Larger offsets, such as a jump, leave it unchanged.
            float diff = b.cy - t.groundY;
            float near = Math.max(4f, t.h() * 0.45f);
            if (Math.abs(diff) < near) {
                t.groundY += diff * (diff > 0 ? 0.10f : 0.06f);
            }
            // While grounded, baseArea follows area at 5% per frame; it is the reference for the
            // merge and intact checks.
            t.baseArea += (b.area - t.baseArea) * 0.05f;
        }

        // rise = ground above centre
        float rise = t.groundY - t.y;
        int hPx = Math.max(MIN_PERSON_H, t.h());
        // needRise is 12% of the box height but at least 5 px: a 40-px box needs 5 px (4.8 is
        // below the floor), a 60-px box 7.2 px.
        float needRise = Math.max(5f, hPx * JUMP_HEIGHT_RATIO);

        if (!t.inAir) {
            // The rise must grow by more than 0.5 px on each of JUMP_RISE_STREAK consecutive
            // grounded frames.
            if (rise > t.prevDy + 0.5f) t.upStreak++;
            else t.upStreak = 0;

            // A sudden area jump likely means blobs merged; no take-off on it.
            boolean mergeSuspect = b.area > t.baseArea * 1.8f && t.baseArea > 0;
            if (mergeSuspect) {
                t.upStreak = 0;
                t.baseArea += (b.area - t.baseArea) * 0.12f;
            }

            // The blob must keep at least 55% of baseArea and at least 20 pixels, so a partly lost
            // body cannot trigger take-off.
            boolean blobIntact = b.area >= Math.max(MIN_JUMP_AREA, t.baseArea * 0.55f)
                    && !mergeSuspect;

            boolean gateOpen = now - t.lastJumpAt >= MIN_JUMP_GAP_MS
                    && t.hits >= BOX_MIN_HITS
                    && blobIntact
                    && isPersonShaped(t);
            // Take-off needs a sustained rise on an intact, person-shaped blob.
            if (gateOpen && rise > needRise && t.upStreak >= JUMP_RISE_STREAK) {
                t.inAir = true;
                t.airStart = now;
                t.peakDy = rise;
                t.upStreak = 0;
            }
        } else {
            if (rise > t.peakDy) t.peakDy = rise;

            long air = now - t.airStart;
            // Landing is a return to within 4 px of the ground after at least 140 ms, or any
            // flight longer than 1600 ms.
            boolean landed = (rise < 4f && air >= MIN_AIR_MS) || air > MAX_AIR_MS;
            if (landed) {
                // needRise is recomputed from the current box height, so the peak is compared
                // against the height at landing.
                if (air >= MIN_AIR_MS && t.peakDy >= needRise) {
                    // Count for confirmed tracks, or promote an established
                    // candidate while few tracks are confirmed.
                    if (t.confirmed
                            || (t.hits >= CONFIRM_HITS && isPersonShaped(t)
                                    && countConfirmed() < MAX_ACTORS)) {
                        t.confirmed = true;
                        t.jumpTimes.add(now);
                        totalJumps++;
                        events.add(new JumpEvent(t.id, t.peakDy,
                                t.x / W, t.y / H));
                    }
                }
                t.inAir = false;
                t.lastJumpAt = now;
                t.upStreak = 0;
                // The ground is pulled 20% toward the landing position to absorb drift made during
                // flight.
                t.groundY += (t.y - t.groundY) * 0.2f;
            }
        }
        // prevDy is updated every frame, including in flight, so the streak always compares
        // against the previous frame's rise.
        t.prevDy = rise;
    }

    /** A confirmed player died (merge/off-screen): remember it briefly so it
     *  can be re-linked if it reappears nearby. */
    private void rememberGhost(Track t, long now) {
        if (!t.confirmed) return;
        Ghost g = new Ghost();
        g.id = t.id; g.x = t.x; g.y = t.y; g.groundY = t.groundY; g.seenAt = now;
        ghosts.add(g);
        // At most 8 ghosts are kept; the oldest is discarded first.
        if (ghosts.size() > 8) ghosts.remove(0);
    }

    /** Re-ID: take (and consume) the nearest recently-seen ghost. */
    private Ghost takeGhost(Detection b, long now) {
        Ghost best = null; float bestD = GHOST_DIST_SQ;
        for (Ghost g : ghosts) {
            if (now - g.seenAt > GHOST_TTL_MS) continue;
            float dx = g.x - b.cx, dy = g.y - b.cy;
            float d = dx * dx + dy * dy;
            if (d < bestD) { bestD = d; best = g; }
        }
        // A ghost is consumed on re-ID so two new tracks cannot inherit the same id.
        if (best != null) ghosts.remove(best);
        return best;
    }

    /** Number of tracks currently confirmed as players. */
    private int countConfirmed() {
        int n = 0;
        for (Track t : tracks) if (t.confirmed) n++;
        return n;
    }

    private void pruneTracks(long now) {
        for (int i = tracks.size() - 1; i >= 0; i--) {
            Track t = tracks.get(i);
            // Only confirmed tracks leave a ghost when they expire.
            long ttl = t.confirmed ? TRACK_TIMEOUT_MS : CANDIDATE_TIMEOUT_MS;
            if (now - t.lastSeen > ttl) {
                rememberGhost(t, now);
                tracks.remove(i);
            }
        }
        for (int i = ghosts.size() - 1; i >= 0; i--) {
            if (now - ghosts.get(i).seenAt > GHOST_TTL_MS) ghosts.remove(i);
        }
    }

    private Stats buildStats(long now) {
        float jps = 0f;
        int confirmedPlayers = 0;
        List<PlayerBox> boxes = new ArrayList<PlayerBox>();
        for (Track t : tracks) {
            // Trimming runs for every track, including those skipped below.
            while (!t.jumpTimes.isEmpty()
                    && now - t.jumpTimes.getFirst() > RATE_WINDOW_MS) {
                t.jumpTimes.removeFirst();
            }
            if (t.hits < BOX_MIN_HITS) continue;                  // too new
            if (!t.confirmed && now - t.lastMoveAt > STILL_LIMIT_MS) continue;

            if (t.confirmed) {
                // Jumps in the last 3 s divided by 3: six jumps give 2.0 per second.
                jps += t.jumpTimes.size() * 1000f / RATE_WINDOW_MS;
                confirmedPlayers++;
            }
            boxes.add(new PlayerBox(t.id,
                    t.x / W, t.y / H,
                    t.minX / (float) W, t.minY / (float) H,
                    t.maxX / (float) W, t.maxY / (float) H,
                    t.inAir, t.jumpTimes.size(),
                    t.confirmed, t.vx / W));
        }
        PlayerBox[] people = boxes.toArray(new PlayerBox[0]);
        DebugInfo debug = debugEnabled
                ? new DebugInfo(people, mask.clone()) : null;
        return new Stats(confirmedPlayers, jps, totalJumps,
                sensitivityLevel, threshold, people, debug);
    }

    public synchronized void reset() {
        // The next frame re-seeds the background. nextId, sensitivity and debug mode are kept, so
        // ids are not reused after a reset.
        background = null;
        tracks.clear();
        ghosts.clear();
        totalJumps = 0;
        lastStatsMs = 0;
        frameIndex = 0;
    }

    /** Level 1 (least sensitive) .. 5 (most); higher levels lower the mask threshold.
     */
    public synchronized void setSensitivityLevel(int level) {
        sensitivityLevel = Math.max(1, Math.min(5, level));
        // Each level step shifts the threshold by 4: level 1 gives 30, level 3 gives 22, level 5
        // gives 14.
        threshold = 22 + (3 - sensitivityLevel) * 4;
        threshold = Math.max(10, Math.min(44, threshold));
    }

    public synchronized void changeSensitivity(int delta) {
        setSensitivityLevel(sensitivityLevel + delta);
    }

    public synchronized int getSensitivityLevel() {
        return sensitivityLevel;
    }

    /** Debug mode: build and ship the 160x90 mask + boxes with the stats. */
    public synchronized void setDebugEnabled(boolean enabled) {
        this.debugEnabled = enabled;
    }

    // Maximum number of simultaneous tracks.
    private static final int MAX_TRACKS = 6;
    /** Candidates are promoted only while fewer than this many tracks are
     *  confirmed. */
    private static final int MAX_ACTORS = 5;

    private static final class Detection {
        float cx, cy;
        int minX, minY, maxX, maxY, area;
        Detection(float cx, float cy, int minX, int minY, int maxX, int maxY, int area) {
            this.cx = cx; this.cy = cy;
            this.minX = minX; this.minY = minY; this.maxX = maxX; this.maxY = maxY;
            this.area = area;
        }
        Detection copy() { return new Detection(cx, cy, minX, minY, maxX, maxY, area); }

        void absorb(Detection o) {
            int total = area + o.area;
            cx = (cx * area + o.cx * o.area) / total;
            cy = (cy * area + o.cy * o.area) / total;
            minX = Math.min(minX, o.minX); minY = Math.min(minY, o.minY);
            maxX = Math.max(maxX, o.maxX); maxY = Math.max(maxY, o.maxY);
            area = total;
        }

        int w() { return maxX - minX + 1; }
        int h() { return maxY - minY + 1; }
    }

    private static final class Track {
        int id;
        float x, y, groundY, baseArea;
        int area;
        boolean inAir;
        long airStart, lastSeen, birthAt, lastMoveAt, lastJumpAt;
        float peakDy;
        boolean matched;
        int hits;
        int upStreak;
        boolean confirmed;

        int minX, minY, maxX, maxY;
        float vx, lastRawCx = -1f, prevDy;
        long lastCxAt;

        int w() { return Math.max(1, maxX - minX + 1); }
        int h() { return Math.max(1, maxY - minY + 1); }
        final LinkedList<Long> jumpTimes = new LinkedList<Long>();
    }

    /** Memory of a recently-lost confirmed player, for re-ID after a merge. */
    private static final class Ghost {
        int id; float x, y, groundY; long seenAt;
    }
}
