/*
 * Records one packed board snapshot per accepted updateTrack call into a 512-slot ring. Once
 * tryStart or tryStartWith accepts a trigger, render replays the recorded window at 60 frames per
 * second in an inset panel at the top right of the target. The recording methods change state
 * under the object's lock; render and isPlaying copy the schedule fields under that lock and then
 * work on the copies. render restores the snapshot for the current playback frame, then smooths
 * and clamps a camera. It draws the board off-screen through drawGhost, bevels and rounds the
 * edges, and blends the panel in with a fade and a slide.
 */
package com.fenmenia.motor;

import com.fenmenia.awt.geom.RoundRect;
import com.fenmenia.awt.AlphaComposite;
import com.fenmenia.awt.Color;
import com.fenmenia.awt.image.PixelBuffer;
import com.fenmenia.awt.Marker;
import com.fenmenia.awt.TextFont;
import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.image.BitmapImage;

import java.util.Arrays;
import java.util.function.LongSupplier;

final class GhostTrail {

    /**
     * Longest look-back of a replay; at the 60 frames per second render plays back, 180 frames
     * last 3 s.
     */
    static final int WINDOW_FRAMES = 180;

    /**
     * Added past the trigger frame to form windowEnd, so playback runs 45 frames (0.75 s) beyond
     * the trigger, showing frames recorded after it and clamping to the newest one.
     */
    static final int HOLD_FRAMES = 45;

    /**
     * Frame n goes to slot n % 512, so only the last 512 frames can be read back; render clamps
     * older indices to frameCounter - 512.
     */
    static final int RING_SIZE = 512;

    private final BoardState.Snapshot[] snapshots = new BoardState.Snapshot[RING_SIZE];
    /**
     * Count of snapshots recorded so far, which is also the frame number the next snapshot gets.
     */
    private long frameCounter;
    /**
     * First frame of the current recording run; a trigger never looks back before it.
     */
    private long startFrame;
    /**
     * Playback frame range fixed by the last accepted trigger.
     */
    private long windowStart, windowEnd;
    private long startNanos;
    /**
     * Bumped by each accepted trigger; render compares it with lastRenderedFrame to spot a new
     * replay, then snaps the camera and reloads the snapshot.
     */
    private int useCount;

    private BitmapImage bufferImage;
    private int[] pixels;
    private int[] innerAlpha, ringAlpha, outerAlpha;

    /**
     * Panel width is 27% of the board width, clamped to 240..460: 1280 gives 345.6, rounded to
     * 346, and 800 gives 216, raised to 240. Callers also cap it at the board width minus 2 *
     * INSET.
     */
    static int scaleWidth(int boardWidth) {
        return Math.max(240, Math.min(460, (int) Math.round(boardWidth * 0.270)));
    }

    private static final int INSET = 12;
    private static final int LABEL_PAD = 35;

    /**
     * Side of the square corner tables in pixels, which is also the corner radius.
     */
    private static final int GRID_SIZE = 10;

    /**
     * Weights out of 256: the outermost edge pixel is darkened by 140 and the pixel inside it is
     * lightened by 62.
     */
    private static final int DARK_ALPHA = 140;
    private static final int LIGHT_ALPHA = 62;

    private static final Color BANNER_BACKGROUND = new Color(6, 12, 26, 205);
    private static final Color TEXT_COLOR = new Color(0xEEF2F8);
    private static final Color OUTLINE_COLOR = new Color(0x38B6FF);
    private static final Color SHADE_COLOR = new Color(0, 0, 0, 95);

    // Supersampled coverage of a rounded corner: the whole disc and the two rings just inside its edge.
    private void buildFalloffTables() {
        innerAlpha = new int[GRID_SIZE * GRID_SIZE];
        ringAlpha = new int[GRID_SIZE * GRID_SIZE];
        outerAlpha = new int[GRID_SIZE * GRID_SIZE];
        final int samplesPerSide = 6;

        for (int row = 0; row < GRID_SIZE; row++) {
            for (int column = 0; column < GRID_SIZE; column++) {
                int insideRadius = 0;
                int nearRadius = 0;
                int farRadius = 0;
                for (int sampleRow = 0; sampleRow < samplesPerSide; sampleRow++) {
                    for (int sampleColumn = 0; sampleColumn < samplesPerSide; sampleColumn++) {
                        double cellX = column + (sampleColumn + 0.5) / samplesPerSide;
                        double cellY = row + (sampleRow + 0.5) / samplesPerSide;
                        // Distances are measured from the point (GRID_SIZE, GRID_SIZE). The centre
                        // of cell (0,0) is about 13.4 away and gets coverage 0, while cell (9,9)
                        // lies wholly inside and gets 256. The two ring tables cover radii 9..10
                        // and 8..9.
                        double distanceX = GRID_SIZE - cellX;
                        double distanceY = GRID_SIZE - cellY;
                        double radius = Math.sqrt(distanceX * distanceX + distanceY * distanceY);
                        if (radius <= GRID_SIZE) {
                            insideRadius++;
                        }
                        if (radius <= GRID_SIZE && radius > GRID_SIZE - 1) {
                            nearRadius++;
                        }
                        if (radius <= GRID_SIZE - 1 && radius > GRID_SIZE - 2) {
                            farRadius++;
                        }
                    }
                }
                int totalSamples = samplesPerSide * samplesPerSide;
                // Sample counts become 0..256 weights; with 36 samples, 18 inside gives 18 * 256 /
                // 36 = 128.
                innerAlpha[row * GRID_SIZE + column] = insideRadius * 256 / totalSamples;
                ringAlpha[row * GRID_SIZE + column] = nearRadius * 256 / totalSamples;
                outerAlpha[row * GRID_SIZE + column] = farRadius * 256 / totalSamples;
            }
        }
    }
    private MatchState currentTrackData;
    private BoardState currentFrame;
    private FieldRenderer renderState;
    private long lastSnapshotIndex = -1L;
    private boolean ready;
    private Team lastSource;
    int trackVersion;

    /**
     * Volatile counter bumped only by tryStartWith.
     */
    volatile int changeCount;
    private Stadium lastTrack;
    private int lastScale;

    private double smoothedX, smoothedY;
    private double lastSampleTime;
    private BitmapImage bannerEngine;

    /**
     * Time source for the replay age; render and isPlaying both read it.
     */
    LongSupplier nanoClock = System::nanoTime;
    /**
     * Volatile so drawFallback can read it without taking the lock.
     */
    private volatile BoardState.Snapshot latestSnapshot;

    /**
     * Frame at which the current replay was triggered, or -1 when no replay is scheduled.
     */
    private long activeFrame = -1L;
    /**
     * Holds the useCount value of the last rendered replay.
     */
    private int lastRenderedFrame = -1;
    volatile boolean enabled = true;

    /**
     * Uses the same end test as render, but never clears activeFrame itself.
     */
    boolean isPlaying() {
        long physicsFrame;
        long startFrameValue;
        long endFrameValue;
        long startNanosValue;
        synchronized (this) {
            physicsFrame = activeFrame;
            startFrameValue = windowStart;
            endFrameValue = windowEnd;
            startNanosValue = startNanos;
        }
        if (physicsFrame < 0 || !enabled) {
            return false;
        }
        // For example, a 145-frame window lasts 2.417 s; adding 0.45 and 0.28 gives 3.147 s before
        // it stops.
        double dashDuration = (nanoClock.getAsLong() - startNanosValue) / 1e9;
        return dashDuration < (endFrameValue - startFrameValue) / 60.0 + HOLD_SECONDS + FADE_OUT_SECONDS;
    }
    /**
     * Runs only when the stadium object (compared by reference) or the panel width changes, and
     * bumps trackVersion each time. It renders into bufferImage only, with the camera on the ball,
     * alpha 0 and an empty progress bar, and draws nothing onto the target.
     */
    private void drawFallback(int currentWidth, int currentHeight, FieldRenderer live, boolean visible) {
        BoardState.Snapshot snapshot = latestSnapshot;
        if (!enabled || !visible || snapshot == null) {
            return;
        }
        // Same layout checks as render: the height is 9/16 of the width, and the panel is skipped
        // when narrower than 160 or taller than targetHeight - 59, where 59 is the top offset 47
        // plus INSET.
        int width = Math.min(scaleWidth(currentWidth), currentWidth - INSET * 2);
        int height = width * 9 / 16;
        if (width < 160 || height > currentHeight - 59) {
            return;
        }
        Stadium track = snapshot.config;
        if (track != lastTrack || width != lastScale) {
            lastTrack = track;
            lastScale = width;
            trackVersion++;
            BoardState state = BoardState.restore(snapshot);
            PhysicsBody ball = state.engine.getBall();
            drawGhost(state, 0, width, height, ball.x, ball.y, height / 360.0, live, 0);
        }
    }

    /**
     * With activeFrame at -1, render takes the fallback path and isPlaying returns false.
     */
    private synchronized void clearSchedule() {
        activeFrame = -1;
    }

    /**
     * The result is cached until the label font changes by equals. The label is measured on a 1x1
     * probe image, and 33 px are added for the icon and padding.
     */
    private BitmapImage buildBanner(Scene scene) {
        TextFont labelFont = scene != null ? scene.font(2, 10.5)
                : new TextFont("SansSerif", 1, 11);
        if (bannerEngine != null && labelFont.equals(bannerFont)) {
            return bannerEngine;
        }
        BitmapImage probeImage = new BitmapImage(1, 1, 3);
        CanvasGraphics probe = probeImage.createRaster();
        Scene.prepare(probe);
        int width = scene != null ? scene.textWidth(probe, labelFont, "TU GOL")
                : probe.getFontMetrics(labelFont).stringWidth("TU GOL");
        probe.dispose();
        width += 11 * 3;
        BitmapImage result = new BitmapImage(width, 20, 3);
        CanvasGraphics graphics = result.createRaster();
        Scene.prepare(graphics);
        graphics.setColor(BANNER_BACKGROUND);
        // A 20-pixel arc on a 20-pixel height makes both ends semicircular.
        graphics.fill(new RoundRect.RoundRectDouble(0, 0, width, 20, 20, 20));
        graphics.setColor(OUTLINE_COLOR);
        ToolbarIcons.paintIcon(graphics, 0, 8.0, 4.5, 11);
        graphics.setColor(TEXT_COLOR);
        if (scene != null) {
            scene.drawString(graphics, labelFont, "TU GOL", 8 + 16, 14);
        } else {
            graphics.setFont(labelFont);
            graphics.drawString("TU GOL", 8 + 16, 14);
        }
        graphics.dispose();
        bannerEngine = result;
        bannerFont = labelFont;
        return result;
    }
    private TextFont bannerFont;

    private void drawGhost(BoardState state, double alpha, int width, int height,
                           double cameraX, double cameraY, double scale, FieldRenderer live, double progress) {
        // The buffer is reallocated only when the panel size changes.
        if (bufferImage == null || bufferImage.getWidth() != width || bufferImage.getHeight() != height) {
            bufferImage = new BitmapImage(width, height, 3);
            pixels = ((PixelBuffer) bufferImage.getWriter().getRaster()).getPixels();
        }
        // The renderer is created once, with a fixed zoom, caching off and the HUD off.
        if (renderState == null) {
            renderState = new FieldRenderer();
            renderState.zoomMode = FieldRenderer.ZOOM_FIXED;
            renderState.cacheDisabled = true;
            renderState.skipHud = true;
        }
        // The live view settings are copied on every call so the preview looks like the live view.
        // The preview's own camera and scale go into savedCameraX, savedCameraY and fixedZoom.
        renderState.scene = live.scene;
        renderState.resources = live.resources;
        renderState.pitchRenderer = live.pitchRenderer;
        renderState.roomOverlay = live.roomOverlay;
        renderState.emojiManager = live.emojiManager;
        renderState.ballRenderer = live.ballRenderer;
        renderState.antialias = live.antialias;
        renderState.thinStrokeEnabled = live.thinStrokeEnabled;
        renderState.textureDisabled = live.textureDisabled;
        renderState.showNames = live.showNames;
        renderState.showCrowd = live.showCrowd;
        renderState.ropeSimulation.enabled = live.ropeSimulation.enabled;
        renderState.savedCameraX = cameraX;
        renderState.savedCameraY = cameraY;
        renderState.fixedZoom = scale;
        CanvasGraphics graphics = bufferImage.createRaster();
        try {
            // The board is drawn first, then a 3-px progress bar 5 px above the bottom: shade
            // across the full width, then the outline colour over the progress fraction (width 346
            // at progress 0.5 gives 173 px). The banner is drawn at (8,8) last, so it sits on top.
            renderState.drawBoard(graphics, width, height, state, alpha);
            graphics.setColor(SHADE_COLOR);
            graphics.fillRect(0, height - 5, width, 3);
            graphics.setColor(OUTLINE_COLOR);
            graphics.fillRect(0, height - 5, (int) Math.round(width * progress), 3);
            graphics.drawImage(buildBanner(live.scene), 8, 8, null);
        } finally {
            graphics.dispose();
        }
        // The pixel array is fetched after drawing, so drawBorder edits the array backing
        // bufferImage; syncImage follows those direct pixel edits.
        pixels = ((PixelBuffer) bufferImage.getWriter().getRaster()).getPixels();
        drawBorder(width, height);
        SystemHelper.syncImage(bufferImage);
    }
    // Moves each colour channel toward the target channel value by weight/256, keeping alpha.
    private static int blendColor(int source, int target, int weight) {
        // Each channel moves by (target - c) * weight >> 8, and the arithmetic shift rounds down.
        // For example, 200 toward 0 at weight 140 gives 200 + (-28000 >> 8) = 200 - 110 = 90.
        // Weight 256 reaches the target, and weight 0 leaves the channel unchanged.
        int sourceRed = source >> 16 & 0xFF, sourceGreen = source >> 8 & 0xFF, sourceBlue = source & 0xFF;
        return (source & 0xFF000000)
            | (sourceRed + ((target - sourceRed) * weight >> 8)) << 16
            | (sourceGreen + ((target - sourceGreen) * weight >> 8)) << 8
            | (sourceBlue + ((target - sourceBlue) * weight >> 8));
    }

    // Bevels the edges of the preview and cuts anti-aliased rounded corners.
    private void drawBorder(int width, int height) {
        // The tables are built on the first border pass.
        if (innerAlpha == null) {
            buildFalloffTables();
        }
        int[] framePixels = pixels;

        // The straight edges skip GRID_SIZE pixels at each end, which the corner pass covers. This
        // needs width and height of at least 2 * GRID_SIZE, which the 160-pixel minimum width
        // (height 90) gives.
        for (int x = GRID_SIZE; x < width - GRID_SIZE; x++) {
            framePixels[x] = blendColor(framePixels[x], 0, DARK_ALPHA);
            framePixels[width + x] = blendColor(framePixels[width + x], 255, LIGHT_ALPHA);
            framePixels[(height - 1) * width + x] = blendColor(framePixels[(height - 1) * width + x], 0, DARK_ALPHA);
            framePixels[(height - 2) * width + x] = blendColor(framePixels[(height - 2) * width + x], 255, LIGHT_ALPHA);
        }
        for (int y = GRID_SIZE; y < height - GRID_SIZE; y++) {
            framePixels[y * width] = blendColor(framePixels[y * width], 0, DARK_ALPHA);
            framePixels[y * width + 1] = blendColor(framePixels[y * width + 1], 255, LIGHT_ALPHA);
            framePixels[y * width + width - 1] = blendColor(framePixels[y * width + width - 1], 0, DARK_ALPHA);
            framePixels[y * width + width - 2] = blendColor(framePixels[y * width + width - 2], 255, LIGHT_ALPHA);
        }
        for (int row = 0; row < GRID_SIZE; row++) {
            for (int column = 0; column < GRID_SIZE; column++) {
                int index = row * GRID_SIZE + column;
                int innerAlphaValue = innerAlpha[index];
                // Ring weights are scaled by the edge weights so the arc shades like the straight
                // edges; a fully covered ring pixel gets 256 * 140 >> 8 = 140.
                int nearAlpha = ringAlpha[index] * DARK_ALPHA >> 8;
                int farAlpha = outerAlpha[index] * LIGHT_ALPHA >> 8;
                for (int corner = 0; corner < 4; corner++) {
                    // Bit 1 mirrors the column and bit 2 mirrors the row, so one table serves all
                    // four corners with its centre point placed inside each corner.
                    int cornerRow = (corner & 2) == 0 ? row : height - 1 - row;
                    int cornerColumn = (corner & 1) == 0 ? column : width - 1 - column;
                    int pixel = cornerRow * width + cornerColumn;
                    // Pixels wholly outside the disc become fully transparent.
                    if (innerAlphaValue == 0) {
                        framePixels[pixel] = 0;
                        continue;
                    }
                    int blended = blendColor(blendColor(framePixels[pixel], 0, nearAlpha), 255, farAlpha);
                    if (innerAlphaValue < 256) {
                        // Partially covered pixel: premultiply by the coverage.
                        blended = blended & 0xFF000000
                                | ((blended >> 16 & 0xFF) * innerAlphaValue >> 8) << 16
                                | ((blended >> 8 & 0xFF) * innerAlphaValue >> 8) << 8
                                | ((blended & 0xFF) * innerAlphaValue >> 8);
                        // The alpha is replaced by the coverage: coverage 128 gives alpha 127,
                        // with the channels already halved.
                        blended = innerAlphaValue * 255 >> 8 << 24 | (blended & 0x00FFFFFF);
                    }
                    framePixels[pixel] = blended;
                }
            }
        }
    }

    /**
     * Last phase seen from the engine; -1 means none yet.
     */
    private int lastTrackIndex = -1;

    /**
     * Player index that tryStartWith accepts; -1 means none.
     */
    private int expectedIndex = -1;

    /**
     * A trigger is refused unless the run holds at least 30 frames (0.5 s).
     */
    static final int MIN_GAP_FRAMES = 30;

    /**
     * Empties the ring and stops playback; useCount and the window fields are left as they are.
     */
    synchronized void reset() {
        Arrays.fill(snapshots, null);
        frameCounter = 0;
        startFrame = 0;
        currentTrackData = null;
        lastTrackIndex = -1;
        ready = false;
        expectedIndex = -1;
        lastSource = null;
        activeFrame = -1;
        latestSnapshot = null;
    }

    /**
     * Records the player index and team that tryStartWith will accept; null is ignored.
     */
    synchronized void setTrackSample(Player sample) {
        if (sample == null) {
            return;
        }
        expectedIndex = sample.index;
        lastSource = sample.team;
    }

    synchronized void updateTrack(BoardState state, int sampleIndex) {
        MatchState track = state == null ? null : state.engine;

        // A different engine object drops all per-track matching state.
        if (track != currentTrackData) {

            currentTrackData = track;
            expectedIndex = -1;
            lastSource = null;
            lastTrackIndex = -1;
            ready = false;
        }
        if (track == null || !enabled) {
            ready = false;
            return;
        }

        // While the delay is positive, recording pauses but ready keeps its value.
        if (track.delay > 0) {
            return;
        }
        Player sample = state.findItem(sampleIndex);
        if (sample == null || sample.body == null) {
            ready = false;
            return;
        }

        // The run restarts when recording resumes after not being ready, or when the phase returns
        // to 0 from another phase: going from phase 2 to 0 restarts it, staying at 0 does not.
        if (!ready || (track.phase == 0 && lastTrackIndex != 0)) {
            startFrame = frameCounter;
        }
        ready = true;
        lastTrackIndex = track.phase;
        BoardState.Snapshot snapshot = state.pack();
        // For example, frameCounter 1000 writes slot 1000 % 512 = 488, overwriting frame 488.
        snapshots[(int) (frameCounter % RING_SIZE)] = snapshot;
        latestSnapshot = snapshot;
        frameCounter++;
    }

    /**
     * For example, with frameCounter 1000 and startFrame 900, earliest = max(900, 820) = 900; 100
     * frames is at least 30, so the window becomes 900..1045. With startFrame 990, only 10 frames
     * are available and it returns false.
     */
    synchronized boolean tryStart() {
        if (!enabled || !ready) {
            return false;
        }
        long earliest = Math.max(startFrame, frameCounter - WINDOW_FRAMES);
        if (frameCounter - earliest < MIN_GAP_FRAMES) {
            return false;
        }

        activeFrame = frameCounter;

        windowStart = earliest;
        windowEnd = frameCounter + HOLD_FRAMES;
        startNanos = nanoClock.getAsLong();
        useCount++;
        return true;
    }

    /**
     * Uses the same window rules as tryStart, but the sample index and the team (by reference)
     * must match the last setTrackSample call.
     */
    synchronized boolean tryStartWith(Team scratchReal, int sampleIndex) {
        if (!enabled || sampleIndex < 0
                || expectedIndex != sampleIndex || lastSource != scratchReal || !ready) {
            return false;
        }
        long earliest = Math.max(startFrame, frameCounter - WINDOW_FRAMES);
        if (frameCounter - earliest < MIN_GAP_FRAMES) {
            return false;
        }

        activeFrame = frameCounter;

        windowStart = earliest;
        windowEnd = frameCounter + HOLD_FRAMES;
        startNanos = nanoClock.getAsLong();
        useCount++;
        changeCount++;
        return true;
    }

    /**
     * render overwrites these on every call with the panel x, y, width and height and the camera
     * x, y and scale.
     */
    final int[] scratchInts = new int[4];

    final double[] scratchDoubles = new double[3];

    /**
     * Timeline: the panel fades in over the first 0.18 s, holds 0.45 s past the window, then fades
     * out over 0.28 s.
     */
    static final double FADE_IN_SECONDS = 0.18;
    static final double HOLD_SECONDS = 0.45;
    static final double FADE_OUT_SECONDS = 0.28;

    static final double FULL_CIRCLE_DEGREES = 360.0;

    void render(CanvasGraphics target, int targetWidth, int targetHeight, FieldRenderer live, boolean visible) {
        long physicsFrame;
        long startFrameValue;
        long endFrameValue;
        long startNanosValue;
        int useCountValue;
        long frameCounterValue;

        synchronized (this) {
            physicsFrame = activeFrame;
            startFrameValue = windowStart;
            endFrameValue = windowEnd;
            startNanosValue = startNanos;
            useCountValue = useCount;
            frameCounterValue = frameCounter;
        }
        // With no replay, the fallback runs; a replay that is disabled or hidden is cancelled.
        if (physicsFrame < 0) {
            drawFallback(targetWidth, targetHeight, live, visible);
            return;
        }
        if (!enabled || !visible) {
            clearSchedule();
            return;
        }

        double age = (nanoClock.getAsLong() - startNanosValue) / 1e9;
        double durationFrames = endFrameValue - startFrameValue;
        double dashDuration = durationFrames / 60.0;
        // Clamped in case the clock reads earlier than the trigger time.
        if (age < 0) {
            age = 0;
        }
        if (age >= dashDuration + HOLD_SECONDS + FADE_OUT_SECONDS) {
            clearSchedule();
            return;
        }

        int width = Math.min(scaleWidth(targetWidth), targetWidth - INSET * 2);
        int height = width * 9 / 16;
        if (width < 160 || height > targetHeight - 59) {
            return;
        }

        // For example, age 1.01 s gives playback frame 60.6, so frameIndex is windowStart + 60 and
        // alpha is 0.6.
        double physicsPlaybackFrame = Math.min(durationFrames, age * 60.0);
        long frameIndex = startFrameValue + (long) physicsPlaybackFrame;
        double alpha = physicsPlaybackFrame - (long) physicsPlaybackFrame;

        // Frames not recorded yet fall back to the newest one, shown without interpolation.
        if (frameIndex > frameCounterValue - 1) {
            frameIndex = frameCounterValue - 1;
            alpha = 0;
        }

        // Frames already overwritten in the ring fall back to the oldest one still held.
        if (frameIndex < frameCounterValue - RING_SIZE) {
            alpha = 0;
            frameIndex = frameCounterValue - RING_SIZE;
        }
        // This is negative only when nothing is recorded (frameCounter 0 gives -1).
        if (frameIndex < 0) {
            return;
        }

        // The snapshot is restored only on a new trigger, a new frame index or an empty cache, so
        // redraws within one frame reuse the state. The ring is read under the lock because
        // updateTrack writes it.
        if (useCountValue != lastRenderedFrame
                || frameIndex != lastSnapshotIndex || currentFrame == null) {
            BoardState.Snapshot snapshot;
            synchronized (this) {
                snapshot = snapshots[(int) (frameIndex % RING_SIZE)];
            }
            // An emptied slot, for example after reset, skips drawing.
            if (snapshot == null) {
                return;
            }
            currentFrame = BoardState.restore(snapshot);
            lastSnapshotIndex = frameIndex;
        }
        BoardState state = currentFrame;
        Stadium track = state.config;
        PhysicsBody ball = state.engine.getBall();
        // 360 world units fit the panel height; height 194 gives a scale of about 0.539.
        double scale = height / 360.0;
        // Extrapolates the ball by the fraction of a frame's velocity, matching the alpha passed
        // to drawBoard.
        double targetX = ball.x + ball.vx * alpha;
        double targetY = ball.y + ball.vy * alpha;
        // A new replay snaps the camera to the ball. Otherwise the camera eases by 1 - 0.88^k for
        // k playback frames elapsed: one frame gives 0.12, two give 0.2256, and zero leaves it in
        // place.
        if (useCountValue != lastRenderedFrame) {
            smoothedX = targetX;
            smoothedY = targetY;
        } else {
            double blend = 1 - Math.pow(0.88, Math.max(0,
                    startFrameValue + physicsPlaybackFrame - lastSampleTime));
            smoothedX += (targetX - smoothedX) * blend;
            smoothedY += (targetY - smoothedY) * blend;
        }
        lastRenderedFrame = useCountValue;
        lastSampleTime = startFrameValue + physicsPlaybackFrame;
        // Half the visible extent in world units; for example, 346 px at scale 0.539 gives about
        // 321.
        double halfVisibleWidth = width * 0.5 / scale;
        double halfVisibleHeight = height * 0.5 / scale;
        // A non-positive extent falls back to the field's, with a floor of 420 (200 for the
        // vertical axis), as the live view's whole-stadium zoom does.
        double maxX = track.width > 0 ? track.width : Math.max(track.bgWidth, 420);
        double maxY = track.height > 0 ? track.height : Math.max(track.bgHeight, 200);
        // The camera is clamped so the view stays within ±max, and is centred at 0 when the view
        // is wider than the field. For example, maxX 420 with half-width 321 keeps x within [-99,
        // 99].
        smoothedX = halfVisibleWidth >= maxX
                ? 0 : Math.max(-maxX + halfVisibleWidth, Math.min(maxX - halfVisibleWidth, smoothedX));
        smoothedY = halfVisibleHeight >= maxY
                ? 0 : Math.max(-maxY + halfVisibleHeight, Math.min(maxY - halfVisibleHeight, smoothedY));
        double cameraX = smoothedX;
        double cameraY = smoothedY;
        double[] doubles = scratchDoubles;
        doubles[0] = cameraX;
        doubles[1] = cameraY;
        doubles[2] = scale;
        // Fraction of the window played, held at 1 during the hold and fade-out.
        double progress = Math.min(1, age / dashDuration);
        drawGhost(state, alpha, width, height, cameraX, cameraY, scale, live, progress);

        double fadeIn = Math.min(1, age / FADE_IN_SECONDS);
        double fadeOut = age <= dashDuration + HOLD_SECONDS ? 1
                : Math.max(0, 1 - (age - dashDuration - HOLD_SECONDS) / FADE_OUT_SECONDS);
        double alphaRemaining = 1 - fadeIn;
        // The panel slides in by (1 - fadeIn)^2 * 14 px. At age 0.09, fadeIn is 0.5, so the slide
        // is round(3.5) = 4 px and the opacity is 128.
        int slideOffset = (int) Math.round(alphaRemaining * alphaRemaining * (GRID_SIZE + 4));
        int opacity = (int) Math.round(fadeIn * 256 * fadeOut);
        int x = targetWidth - INSET - width + slideOffset;
        int y = 47;
        int[] placement = scratchInts;
        placement[0] = x;
        placement[1] = y;
        placement[2] = width;
        placement[3] = height;
        // The direct blit is tried first; when it returns false, the panel is drawn through a
        // composite scaled to opacity / 256, and the composite is restored afterwards. Opacity 0
        // skips both.
        if (opacity > 0 && !PixelBlitter.drawBitmapClipped(target, bufferImage, x, y,
                live.pixelBuffer, live.bufferWidth, live.bufferHeight, opacity)) {
            Marker graphicsState = target.getComposite();
            if (opacity < 256) {
                target.setComposite(AlphaComposite.SRC_OVER.derive(opacity / 256f));
            }
            target.drawImage(bufferImage, x, y, null);
            target.setComposite(graphicsState);
        }
    }

    /**
     * Returns five values read together under the lock, in the order windowStart, activeFrame,
     * windowEnd, frameCounter, startFrame.
     */
    synchronized long[] snapshotState() {
        return new long[] {windowStart, activeFrame, windowEnd, frameCounter, startFrame};
    }
}
