/*
 * Draws weather over a rectangular view once per frame through draw(), and also builds the looping
 * ambient sound for each weather kind. Each frame either writes straight into the caller's int[]
 * through PixelCanvas, when the graphics transform is a plain uniform scale plus translation, or
 * else falls back to CanvasGraphics calls. Particle positions live in parallel arrays that
 * initScene rebuilds when the kind changes or the view size jumps. The per-frame draw methods then
 * move and draw those particles. Fog and night backdrops, and the animated fog overlay, are built
 * on daemon threads and handed back through volatile fields, with a key or job token so that stale
 * results are dropped. Static helpers build the tint palettes, tint whole frames and synthesize
 * interleaved stereo audio buffers.
 */
package com.fenmenia.motor;

import com.fenmenia.awt.AlphaComposite;
import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.Color;
import com.fenmenia.awt.DashedStroke;
import com.fenmenia.awt.GradientShader;
import com.fenmenia.awt.Marker;
import com.fenmenia.awt.RadialShader;
import com.fenmenia.awt.RenderingHints;
import com.fenmenia.awt.geom.AffineTransform;
import com.fenmenia.awt.geom.Ellipse;
import com.fenmenia.awt.geom.GeneralPath2;
import com.fenmenia.awt.geom.Point2D;
import com.fenmenia.awt.image.BitmapImage;
import com.fenmenia.awt.image.PixelBuffer;

import java.util.Arrays;
import java.util.Random;

/** Tiempo visual (no simula fisica): particulas, velos de fondo y los sonidos ambiente en bucle.
 *
 * Cada elemento se dibuja con la mejor via segun el entorno:
 *   a mano: cuando hay un int[] del cuadro y el transform es solo escala y traslado, todo pasa por PixelCanvas;
 *   con Java: con los graficos de siempre en cualquier otro caso. */
final class WeatherRenderer {

    /** Pixeles maximos del cuadro para animar el velo de niebla en segundo plano. */
    private static final long FOG_VELO_MAX_PIX = 6_000_000L;

    /** Salpicaduras que se reutilizan en anillo. */
    private static final int SPLASH_POOL_SIZE = 160;

    /** Largo en segundos de los sonidos en bucle. */
    private static final double WAVE_SECS = 9.0;

    /** Segundos de fundido al cerrar el bucle de sonido. */
    private static final double CROSSFADE_SECS = 1.0;

    /**
     * Audio buffers are interleaved stereo: the sample for frame i and channel c sits at index i *
     * 2 + c. Every generator here uses this layout, and crossfadeLoop measures its overlap in
     * interleaved samples, not frames.
     */
    private static final int SOURCE_CHANNELS = 2;

    /** Los tipos de tiempo conocidos. */
    static final String[] KINDS = { "", "lluvia", "tormenta", "nieve", "niebla", "otono", "noche" };

    /** Rotulos en castellano para los tipos. */
    static final String[] LABELS = { "Despejado", "Lluvia", "Tormenta", "Nieve", "Niebla", "Oto\u00f1o", "Noche" };

    /** "si" en la variable MOTOR_CLIMA_TRAZA imprime cada tanto si los tipos se atendieron a mano o con la ayuda de Java. */
    private static final boolean TRACE_ENABLED =
            "si".equals(System.getenv("MOTOR_CLIMA_TRAZA"));

    /**
     * Leaf RGB values; initScene picks one at random for each autumn particle and stores it in
     * dropColor.
     */
    private static final int[] LEAF_COLORS = {
            0xE07A1F, 0xC4471B, 0xE3A82A, 0x8A5222, 0xD2601E, 0xB5311C
    };

    /**
     * Unit leaf outline spanning x from -1 to 1, filled once in the static block below; on the
     * graphics path drawLeaves scales it by each leaf's radius and thickness.
     */
    private static final GeneralPath2.DoublePathShape LEAF_SHAPE = new GeneralPath2.DoublePathShape();

    /** Tope de particulas por escena. */
    private static final int PARTICLE_CAP = 3000;

    /** Paso de cuantizado del alfa de los velos. */
    private static final int ALPHA_STEP = 6;

    /** Marca de rayo sin usar. */
    private static final double INACTIVE = -1;

    /**
     * Bolt brightness rises linearly to 1 over the first 0.04 s, then decays with a 0.13 s time
     * constant. For example, at t = 0.17 it is exp(-1), about 0.37.
     */
    private static final double FLASH_PEAK_AT = 0.04;
    private static final double FLASH_DECAY = 0.13;

    static {
        // Two mirrored cubic curves make a pointed lens that closes at (-1, 0) and (1, 0). Its
        // half-thickness at the middle is about 0.46, from 0.375 * 0.62 + 0.375 * 0.6.
        LEAF_SHAPE.moveTo(-1.0, 0.0);
        LEAF_SHAPE.curveTo(-0.5, -0.62, 0.45, -0.6, 1.0, 0.0);
        LEAF_SHAPE.curveTo(0.45, 0.6, -0.5, 0.62, -1.0, 0.0);
        LEAF_SHAPE.closePath();
    }

    /**
     * The counter only grows; taking it modulo the pool size gives the next ring slot, so a new
     * splash overwrites the oldest slot whatever its age.
     */
    private int splashHead;
    /**
     * Fractional splash count carried from frame to frame, so that spawn rates below one per frame
     * still produce splashes over time.
     */
    private double splashSpawnAccum;
    /**
     * The color backdrop image and its grayscale copy. buildBackdrop publishes them from its
     * thread while holding the lock, and drawBackdrop reads them without the lock; volatile makes
     * the new references visible.
     */
    private volatile BitmapImage nightBackdrop;
    private volatile BitmapImage nightMask;

    /**
     * Run-length alpha of the backdrop, used by the pixel path. backdropKey names the kind and
     * size of the current build, so that an older build finishing late is discarded.
     */
    private volatile ScanlineRuns backdropData;
    private volatile int backdropColor;
    private volatile int backdropWidth;
    private volatile int backdropHeight;
    private volatile String backdropKey;
    /**
     * Horizontal fog scroll in pixels; it grows with time and with horizontal view movement, and
     * drawBackdrop wraps it to the tile width.
     */
    private double fogPhase;

    /**
     * When set, dt is forced to zero so that all animation freezes, view-motion parallax is
     * ignored, flash timers stop, and colors pass through grayscaleColor.
     */
    boolean grayscale;

    /**
     * When true, draw skips the full-view tint and the night backdrop, while particles are still
     * moved and drawn.
     */
    boolean courtWet;

    /**
     * When true, the fog case of draw returns without drawing anything.
     */
    boolean fogOnCourt;

    /**
     * Latest fog frame from the background loop; it points alternately at one of two buffers that
     * the loop owns.
     */
    private volatile int[] fogPixels;

    /**
     * Identity token of the running fog job: an Object[] whose first element is the source frame
     * array. A loop whose token is no longer current stops and publishes nothing more.
     */
    private volatile Object fogJob;

    /** Se llama cuando suena un trueno. */
    Runnable onThunder;

    /**
     * Copy of particleCount after the last initScene.
     */
    int particleTotal;

    /**
     * Number of live splashes seen in the last rain frame, including those the graphics path did
     * not draw.
     */
    int activeSplashes;

    int flashCount;

    int thunderCount;

    /**
     * Frames drawn on the pixel path and on the graphics path; their sum decides when the trace
     * line prints.
     */
    int fastPathFrames;

    int softwareFrames;

    /**
     * Summed flash brightness from the last storm frame, from 0 to 1.
     */
    double lightLevel;

    /**
     * Null means no active scene, so the next non-empty frame runs initScene; isBackdropReady also
     * reads it.
     */
    private String lastKind;
    private int lastWidth;
    private int lastHeight;
    /**
     * Simulated seconds, built from the clamped per-frame dt; the sine waves for wind, slant and
     * gusts are driven by it.
     */
    private double elapsed;
    private double resumeAt;
    /**
     * Number of live particles; the arrays can be longer after a shrink, and entries past this
     * count are ignored.
     */
    private int particleCount;

    /**
     * Can be changed from another thread; draw reads it once into a local so one frame sees a
     * single kind.
     */
    volatile String kind = "";

    /**
     * When zero or more, this count replaces flashIn as the timer for the next flash; -1 means
     * flashIn is in charge.
     */
    double flashTimeLeft = -1;

    /**
     * Fixed seed, so particle layouts and flash timings repeat the same way from run to run.
     */
    private final Random rng = new Random(20_261_015L);

    /**
     * NaN marks "no previous view", so the first frame gets no parallax shift.
     */
    private double lastViewX = Double.NaN;

    private double lastViewY = Double.NaN;

    /**
     * Parallel per-particle arrays whose meaning depends on the kind. For rain, dropRadius is the
     * streak length and dropColor is an alpha. For snow they are the flake radius and alpha. For
     * leaves they are the half-length and an RGB value.
     */
    private float[] dropX = new float[0], dropY = new float[0];
    private float[] dropSize = new float[0], dropSpeed = new float[0];
    private float[] dropRadius = new float[0], dropSpin = new float[0];
    private float[] dropAngle = new float[0];
    private int[] dropColor = new int[0];

    /**
     * Splash ring. An age of 0.24 s or more marks a slot idle, and initScene fills ages with 9 to
     * idle the whole ring.
     */
    private final float[] splashX = new float[SPLASH_POOL_SIZE];
    private final float[] splashY = new float[SPLASH_POOL_SIZE];
    private final float[] splashAge = new float[SPLASH_POOL_SIZE];

    /**
     * Seconds until the next flash. thunderIn is the seconds until the pending thunder, or
     * INACTIVE when none is pending.
     */
    private double flashIn = 5.0;
    private double thunderIn = INACTIVE;
    /**
     * Up to four flash timers: a negative value is a delayed start, a positive value is seconds
     * since the flash lit, and INACTIVE is a free slot.
     */
    private final double[] bolt = new double[4];

    /**
     * A single PixelCanvas that draw rebinds to the caller's buffer through setClip on each
     * pixel-path frame.
     */
    private final PixelCanvas canvasHolder = new PixelCanvas();

    /** Colores de fondo de un tipo: alfa y RGB empaquetados, el primero al centro y el segundo hacia los bordes. */
    static long[] paletteFor(String kind) {
        // Unknown or null kinds normalize to "" and get two zeros. Only niebla and noche return
        // different inner and outer colors, which makes tintFrame take its radial branch.
        switch (normalizeKind(kind)) {
        case "otono":
            return new long[] { packColorAlpha(0xFFA45A, 0.07), packColorAlpha(0xFFA45A, 0.07) };
        case "lluvia":
            return new long[] { packColorAlpha(0x1C2733, 0.16), packColorAlpha(0x1C2733, 0.16) };
        case "tormenta":
            return new long[] { packColorAlpha(0x10161F, 0.30), packColorAlpha(0x10161F, 0.30) };
        case "nieve":
            return new long[] { packColorAlpha(0xEEF4FF, 0.14), packColorAlpha(0xEEF4FF, 0.14) };
        case "niebla":
            return new long[] { 0L, packColorAlpha(0xDDE3EA, 0.32) };
        case "noche":
            return new long[] { packColorAlpha(0x050A1C, 0.30), packColorAlpha(0x03061A, 0.64) };
        default:
            return new long[] { 0L, 0L };
        }
    }

    /** Devuelve el tipo conocido igual a {@code kind}, o "" si no hay. */
    static String normalizeKind(String kind) {
        // Compares with equals and returns the shared constant from KINDS, so callers may compare
        // the result by value; null gives "".
        if (kind != null) {
            for (String known : KINDS) {
                if (known.equals(kind)) {
                    return known;
                }
            }
        }
        return "";
    }

    /** Alfa (0..256) en los 32 bits altos, RGB en los bajos. */
    private static long packColorAlpha(int rgb, double alpha) {
        // Alpha is rounded to 0..256 and shifted above the RGB. For example, 0.16 gives
        // round(40.96) = 41, so the result is 41 << 32 | 0x1C2733, and tintFrame can use 256 - 41
        // as the weight it keeps.
        return Math.round(alpha * 256.0) << 32 | rgb & 0xFFFFFFL;
    }

    long[] palette() {
        return paletteFor(kind);
    }

    /**
     * True when there is no scene, when the scene needs no backdrop, or once the color backdrop
     * image has been published.
     */
    boolean isBackdropReady() {
        String last = lastKind;
        return last == null || !last.equals("niebla") && !last.equals("noche") || nightBackdrop != null;
    }

    boolean isNotFoggy() {
        return !"niebla".equals(kind);
    }

    /**
     * px, py, gw and gh give the view rectangle in user space, s is the view-to-screen scale and
     * dt is the frame time in seconds. destPixels, surfW and surfH describe an optional direct
     * pixel buffer.
     */
    void draw(CanvasGraphics g, int px, int py, int gw, int gh,
              double viewX, double viewY, double s, double dt,
              int[] destPixels, int surfW, int surfH) {
        String k = kind;
        // An empty kind or an empty view clears lastKind, so the next real frame rebuilds the
        // scene from scratch.
        if (k == null || k.isEmpty() || gw <= 0 || gh <= 0) {
            lastKind = null;
            return;
        }

        AffineTransform at = g.getTransform();
        double sx = at.getScaleX();
        // The pixel path is used only when the RenderFlags switch allows it, a buffer is given,
        // the scale is positive and equal on both axes, and there is no shear; the transform is
        // then just x * sx + translation.
        boolean fast = RenderFlags.pixelAccess && destPixels != null && sx > 0
                && at.getScaleY() == sx && at.getShearX() == 0 && at.getShearY() == 0;
        PixelCanvas canvas = null;
        if (fast) {
            // Converts the view into device pixels; for example px = 10, sx = 2 and a translation
            // of 5 give 25, and gw = 100 gives 200. s is scaled too, so the parallax offsets come
            // out in device pixels.
            px = (int) Math.round(px * sx + at.getTranslateX());
            py = (int) Math.round(py * sx + at.getTranslateY());
            gw = (int) Math.round(gw * sx);
            gh = (int) Math.round(gh * sx);
            s *= sx;
            // The clip is clamped to the surface, so PixelCanvas bounds checks discard anything
            // drawn outside the buffer.
            canvas = canvasHolder.setClip(destPixels, surfW, Math.max(0, px), Math.max(0, py),
                    Math.min(surfW, px + gw), Math.min(surfH, py + gh));
            // Zero offset because every caller already adds px and py to its coordinates.
            canvas.setOffset(0, 0);
            fastPathFrames++;
        } else {
            softwareFrames++;
        }

        // Rebuild on a kind change, or when either side changes by more than 40 pixels; smaller
        // resizes keep the particles. For example, a height of 1080 kept as 1110 keeps them, while
        // 1130 rebuilds.
        if (!k.equals(lastKind) || Math.abs(gw - lastWidth) > 40 || Math.abs(gh - lastHeight) > 40) {
            initScene(k, gw, gh);
        }
        // dt is clamped to 0..0.1 s, so after a 2 s stall particles move only 0.1 s worth;
        // grayscale freezes everything.
        double dts = grayscale ? 0 : Math.max(0, Math.min(0.1, dt));
        elapsed += dts;

        // The counters were already incremented above, so the trace prints on every frame whose
        // combined count is a multiple of 240.
        if (TRACE_ENABLED && (fastPathFrames + softwareFrames) % 240 == 0) {
            System.out.println("[clima] " + k + " \u00b7 a mano " + fastPathFrames
                    + " \u00b7 con Java " + softwareFrames
                    + " \u00b7 cancha ya te\u00f1ida " + courtWet + " \u00b7 niebla en la cancha " + fogOnCourt
                    + " \u00b7 " + gw + "x" + gh);
        }

        // Screen shift caused by view movement, (old - new) * s. For example, the view moving 3
        // units right at s = 2 gives gdx = -6, and each particle then shifts by -6 times its size.
        double gdx = 0, gdy = 0;
        if (!Double.isNaN(lastViewX) && !grayscale) {
            gdx = (lastViewX - viewX) * s;
            gdy = (lastViewY - viewY) * s;
        }
        // Jumps larger than half the view are treated as cuts and cause no shift.
        if (Math.abs(gdx) > gw / 2.0 || Math.abs(gdy) > gh / 2.0) {
            gdx = 0;
            gdy = 0;
        }
        lastViewX = viewX;
        lastViewY = viewY;

        // Speeds and sizes are tuned for a view 1080 pixels tall; a 540-pixel view halves them.
        double lengthScale = gh / 1080.0;

        switch (k) {
        case "noche":
            // Night draws only the backdrop, with no scroll and no particles.
            if (!courtWet) {
                drawBackdrop(g, canvas, px, py, gw, gh, 0);
            }
            return;

        case "niebla":
            if (fogOnCourt) {
                return;
            }
            // The flat fog tint is applied only on the graphics path; the pixel path draws just
            // the scrolling backdrop.
            if (canvas == null) {
                drawTint(g, canvas, px, py, gw, gh, 0xB9C2CC, 0.10);
            }
            // The fog scrolls at 22 pixels per second at 1080 height, plus 35% of the horizontal
            // view shift; for example, dt 0.016 at 1080 adds about 0.35 pixels.
            fogPhase += dts * 22 * lengthScale + gdx * 0.35;
            drawBackdrop(g, canvas, px, py, gw, gh, fogPhase);
            return;

        case "nieve":
            if (!courtWet) {
                drawTint(g, canvas, px, py, gw, gh, 0xEEF4FF, 0.14);
            }
            drawSnow(g, canvas, px, py, gw, gh, dts, gdx, gdy, lengthScale);
            return;

        case "otono":
            if (!courtWet) {
                drawTint(g, canvas, px, py, gw, gh, 0xFFA45A, 0.07);
            }
            drawLeaves(g, canvas, px, py, gw, gh, dts, gdx, gdy, lengthScale);
            return;

        case "tormenta", "lluvia":
            boolean storm = k.equals("tormenta");
            if (!courtWet) {
                drawTint(g, canvas, px, py, gw, gh,
                        storm ? 0x10161F : 0x1C2733, storm ? 0.30 : 0.16);
            }
            // Slant is horizontal pixels per vertical pixel: a base value plus two sine wobbles. A
            // storm ranges over 0.34 ± 0.18, that is 0.16..0.52, and rain over 0.13 ± 0.06, that
            // is 0.07..0.19.
            double slant = (storm ? 0.34 : 0.13)
                    + (storm ? 0.12 : 0.04) * Math.sin(elapsed * 0.37)
                    + (storm ? 0.06 : 0.02) * Math.sin(elapsed * 1.3);
            drawRain(g, canvas, px, py, gw, gh, dts, slant, gdx, gdy, lengthScale, storm);
            if (storm) {
                // The flash tint is drawn after the rain, so it also brightens the streaks just
                // drawn.
                drawFlash(g, canvas, px, py, gw, gh, dts);
            }
            return;

        default:
            return;
        }
    }

    /**
     * Event timers and splashes are reset only when the kind changes; a resize regenerates only
     * the particles.
     */
    private void initScene(String kind, int gw, int gh) {
        boolean seasonChanged = !kind.equals(lastKind);
        lastKind = kind;
        lastWidth = gw;
        lastHeight = gh;

        if (seasonChanged) {
            resumeAt = elapsed;
            activeSplashes = 0;
            Arrays.fill(splashAge, 9f);
            // The first flash comes 3 to 7 seconds after entering the kind.
            flashIn = rng.nextDouble() * 4 + 3;
            thunderIn = INACTIVE;
            Arrays.fill(bolt, INACTIVE);
        }

        // Density per million pixels. For 1920x1080, an area of 2.07, this gives 746 rain drops,
        // 1078 storm drops, 622 flakes, or 62 + 14 = 76 leaves; the cap of 3000 applies above
        // roughly 8.3 million pixels for rain.
        double areaM2 = gw * (double) gh / 1e6;
        switch (kind) {
        case "lluvia":
            particleCount = (int) (areaM2 * 360);
            break;
        case "tormenta":
            particleCount = (int) (areaM2 * 520);
            break;
        case "nieve":
            particleCount = (int) (areaM2 * 300);
            break;
        case "otono":
            particleCount = (int) (areaM2 * 30) + 14;
            break;
        default:
            particleCount = 0;
            break;
        }
        particleCount = Math.min(particleCount, PARTICLE_CAP);
        // The arrays only grow; after a shrink the tail past particleCount keeps stale values that
        // no loop reads.
        if (dropX.length < particleCount) {
            dropX = new float[particleCount];
            dropY = new float[particleCount];
            dropSize = new float[particleCount];
            dropSpeed = new float[particleCount];
            dropRadius = new float[particleCount];
            dropSpin = new float[particleCount];
            dropAngle = new float[particleCount];
            dropColor = new int[particleCount];
        }
        double scaleRef = gh / 1080.0;
        for (int i = 0; i < particleCount; i++) {
            dropX[i] = (float) (rng.nextDouble() * gw);
            dropY[i] = (float) (rng.nextDouble() * gh);
            // Size runs from 0.55 to 1.45 and acts as depth: it scales speed, length and the
            // parallax shift.
            dropSize[i] = (float) (rng.nextDouble() * 0.9 + 0.55);
            dropSpin[i] = (float) (rng.nextDouble() * Math.PI * 2);
            // Angle offset from -3 to 3 radians, used only as the leaf rotation offset.
            dropAngle[i] = (float) ((rng.nextDouble() - 0.5) * 6);
            if (kind.equals("lluvia") || kind.equals("tormenta")) {
                // Rain falls at 850..1300 pixels per second, times size and height scale; the
                // radius is the streak length, 12..26 times the same factors. dropColor holds an
                // alpha of 80 or 90 plus up to 80 at the largest size.
                dropSpeed[i] = (float) ((rng.nextDouble() * 450 + 850) * dropSize[i] * scaleRef);
                dropRadius[i] = (float) ((rng.nextDouble() * 14 + 12) * dropSize[i] * scaleRef);
                double base = kind.equals("tormenta") ? 90 : 80;
                dropColor[i] = (int) (base + rng.nextDouble() * 80 * dropSize[i] / 1.45);
            } else if (kind.equals("nieve")) {
                dropSpeed[i] = (float) ((rng.nextDouble() * 46 + 38) * dropSize[i] * scaleRef);
                // Snow radius uses a scale of at least 0.6, so flakes keep a minimum size on small
                // views; alpha is 140..240.
                dropRadius[i] = (float) ((rng.nextDouble() * 1.9 + 1.1) * dropSize[i] * Math.max(0.6, scaleRef));
                dropColor[i] = (int) (rng.nextDouble() * 100 + 140);
            } else if (kind.equals("otono")) {
                dropSpeed[i] = (float) ((rng.nextDouble() * 40 + 30) * dropSize[i] * scaleRef);
                dropRadius[i] = (float) ((rng.nextDouble() * 6 + 7) * dropSize[i] * Math.max(0.6, scaleRef));
                dropColor[i] = LEAF_COLORS[rng.nextInt(LEAF_COLORS.length)];
            }
        }
        particleTotal = particleCount;

        // Fog and night need a backdrop built in the background; the other kinds drop the old
        // references and the key, so a later fog or night scene rebuilds.
        if (kind.equals("niebla") || kind.equals("noche")) {
            startBackdropBuild(kind, gw, gh);
        } else {
            nightBackdrop = null;
            nightMask = null;
            backdropData = null;
            backdropKey = null;
        }
    }

    private void startBackdropBuild(String kind, int w, int h) {
        // The key joins the kind and size, for example "noche1920x1080"; a matching key means that
        // build is already done or running.
        String key = kind + w + "x" + h;
        // The lock pairs this key change with the key check in buildBackdrop, so only the latest
        // request can publish.
        synchronized (this) {
            if (key.equals(backdropKey)) {
                return;
            }
            backdropKey = key;
            // Clearing the images makes drawBackdrop draw nothing until the new build publishes.
            nightBackdrop = null;
            nightMask = null;
            // Built off the render thread; as a daemon thread it does not keep the JVM alive.
            Thread thread = new Thread(() -> buildBackdrop(kind, w, h, key), "clima-velo");
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void buildBackdrop(String kind, int w, int h, String key) {
        // Index 0 is the color image and index 1 its grayscale copy.
        BitmapImage[] images = kind.equals("noche") ? makeNightSky(w, h) : makeCloudImages(w, h);
        int[] c = ((PixelBuffer) images[0].getWriter().getRaster()).getPixels();
        int[] a = new int[c.length];
        for (int i = 0; i < c.length; i++) {
            // Maps 8-bit alpha to the 0..256 scale: 255 becomes 256, 128 becomes 129, and 0 stays
            // 0.
            a[i] = (c[i] >>> 24) * 257 + 128 >> 8;
        }

        SystemHelper.releaseImage(images[0]);
        if (kind.equals("niebla")) {
            for (int i = 0; i < a.length; i++) {
                int v = a[i];
                // Fog moves every alpha 26/256 of the way toward opaque, so even clear sky is
                // slightly veiled; for example, 0 becomes 26 and 100 becomes 115.
                a[i] = v + (256 - v) * 26 / 256;
            }
        }

        // Quantizing alpha to steps of 6 lets neighbouring pixels merge into longer runs.
        ScanlineRuns runs = new ScanlineRuns(a, w, h, ALPHA_STEP);
        synchronized (this) {
            // Publishes only if no newer request has replaced the key; otherwise this result is
            // dropped.
            if (key.equals(backdropKey)) {
                backdropColor = kind.equals("noche") ? 0x050A1C : 0xDDE3EA;
                backdropWidth = w;
                backdropHeight = h;
                backdropData = runs;
                nightBackdrop = images[0];
                nightMask = images[1];
            }
        }
    }

    /**
     * Builds fog coverage once, then about ten times a second copies the current frame, tiles the
     * scrolled fog over it, softens the edges and publishes it. Two buffers alternate, so the
     * array just published is not the one being rewritten next. The loop ends when its job is
     * replaced or the kind leaves niebla, and any exception, including interruption, ends it
     * silently.
     */
    private void blurFogAsync(Object[] job, int[] frame, int w, int h, double speed) {
        try {
            BitmapImage[] images = makeCloudImages(w, h);
            int[] c = ((PixelBuffer) images[0].getWriter().getRaster()).getPixels();
            int length = c.length;
            int[] m = new int[length];
            for (int i = 0; i < c.length; i++) {
                m[i] = (c[i] >>> 24) * 257 + 128 >> 8;
            }
            SystemHelper.releaseImage(images[0]);
            for (int i = 0; i < length; i++) {
                int v = m[i];
                m[i] = v + (256 - v) * 26 / 256;
            }
            ScanlineRuns cover = new ScanlineRuns(m, w, h, ALPHA_STEP);

            int[][] halves = new int[2][];
            int size = w * h;
            halves[0] = new int[size];
            halves[1] = new int[size];
            PixelCanvas canvas = new PixelCanvas();
            long t0 = System.nanoTime();
            int phase = 0;
            while (fogJob == job && "niebla".equals(kind)) {
                int[] out = halves[phase & 1];
                System.arraycopy(frame, 0, out, 0, size);
                // Scroll in pixels is seconds times 18 times speed, modulo the width; for example,
                // 10 s at speed 1 on a 1920-wide frame gives 180.
                int scroll = (int) Math.floor((System.nanoTime() - t0) / 1e9 * 18.0 * speed % w);
                canvas.setClip(out, w, 0, 0, w, h);
                canvas.drawTiled(cover, scroll, 0xDDE3EA);
                fadeEdges(out, frame, w, h);
                // Checked again before publishing, so a job that was replaced mid-iteration cannot
                // overwrite the newer job's pixels.
                if (fogJob != job) {
                    return;
                }
                fogPixels = out;
                Thread.sleep(100L);
                phase++;
            }
        } catch (Throwable ignored) {
        }
    }

    /** Cerca de los bordes mezcla el velo con el cuadro tenido, para que la niebla no corte de golpe. */
    private static void fadeEdges(int[] fog, int[] frame, int w, int h) {
        // The edge color is the outer fog palette entry. The band is at least 8 pixels, or 14% of
        // the shorter side; for example, 151 pixels at 1920x1080.
        long tint = paletteFor("niebla")[1];
        int band = Math.max(8, (int) (Math.min(w, h) * 0.14));
        for (int y = 0; y < h; y++) {
            int my = Math.min(y, h - 1 - y);
            boolean edgeRow = my < band;
            for (int x = 0; x < w; x++) {
                int right = w - 1;
                // Distance to the nearest edge. Inside the band, the weight k goes from 256 at the
                // edge to 0 at the band's inner limit.
                int dist = Math.min(my, Math.min(x, right - x));
                if (dist >= band) {
                    if (!edgeRow) {
                        // salta el interior de la fila hasta la banda derecha
                        x = Math.max(x, right - band);
                    }
                } else {
                    // For example, dist = band / 2 gives smoothstep 0.5, so k = 128 and fog and
                    // tinted frame mix half and half.
                    int k = (int) ((1.0 - smoothstep((double) dist / band)) * 256.0);
                    int keep = 256 - k;
                    int i = y * w + x;
                    int p0 = fog[i];
                    int p1 = FieldRenderer.mixColor(frame[i], tint);
                    // Red and blue are blended together and green separately, with weights summing
                    // to 256; the alpha byte of the result is zero.
                    fog[i] = (p0 & 0xFF00FF) * keep + (p1 & 0xFF00FF) * k >>> 8 & 0xFF00FF
                            | (p0 & 0xFF00) * keep + (p1 & 0xFF00) * k >>> 8 & 0xFF00;
                }
            }
        }
    }

    /**
     * Returns the latest fog frame for this frame array, or null when fog does not apply, when the
     * frame exceeds 6 million pixels, or while a new job has produced nothing yet. The job is
     * matched by array identity: a different array starts a new job, and the old loop stops at its
     * next check.
     */
    int[] getFogOverlay(int[] frame, int w, int h, double speed) {
        if (!"niebla".equals(kind) || frame == null || (long) w * h > FOG_VELO_MAX_PIX) {
            return null;
        }

        Object current = fogJob;
        Object[] running = current instanceof Object[] ? (Object[]) current : null;
        if (running != null && running[0] == frame) {
            return fogPixels;
        }
        Object[] job = { frame, w, h, speed };
        fogJob = job;
        // Cleared so the previous job's overlay is never returned for the new frame.
        fogPixels = null;
        Thread t = new Thread(() -> runFogBlur(job, frame, w, h, speed), "clima-niebla");
        t.setDaemon(true);
        // The fog thread is a daemon and runs one step below normal priority.
        t.setPriority(Thread.NORM_PRIORITY - 1);
        t.start();
        return null;
    }

    private void runFogBlur(Object[] job, int[] frame, int w, int h, double speed) {
        blurFogAsync(job, frame, w, h, speed);
    }

    private void drawTint(CanvasGraphics g, PixelCanvas canvas, int px, int py, int gw, int gh, int rgb,
                          double amount) {
        // The amount is clamped to 0..1 and mapped to an alpha of 0..256. The pixel path blends
        // the whole clip; the graphics path caps alpha at 255 for Color and restores the previous
        // composite.
        if (grayscale) {
            rgb = grayscaleColor(rgb);
        }
        int alpha = (int) Math.round(Math.max(0.0, Math.min(1.0, amount)) * 256.0);
        if (alpha <= 0) {
            return;
        }
        if (canvas != null) {
            canvas.fillAlpha(rgb, alpha);
            return;
        }
        Marker previous = g.getComposite();
        g.setComposite(AlphaComposite.SRC_OVER);
        g.setColor(new Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, Math.min(255, alpha)));
        g.fillRect(px, py, gw, gh);
        g.setComposite(previous);
    }

    private void drawFlash(CanvasGraphics g, PixelCanvas canvas, int px, int py, int gw, int gh, double dt) {
        if (!grayscale) {
            double timeLeft = flashTimeLeft;
            // Uses flashTimeLeft when it is set, otherwise flashIn; for example, flashIn = 0.01
            // with dt = 0.016 gives start = -0.006, so a flash fires.
            double start = (timeLeft >= 0 ? timeLeft : flashIn) - dt;
            if (timeLeft >= 0) {
                flashTimeLeft = Math.max(0, start);
            } else {
                flashIn = start;
            }
            if (start <= 0) {
                flashCount++;
                // Slot 0 restarts at 0 and becomes positive in the loop below this same frame.
                bolt[0] = 0;
                // a veces un segundo destello poco despues
                bolt[1] = rng.nextDouble() < 0.6
                        ? -(rng.nextDouble() * 0.1 + 0.09) : INACTIVE;
                // Thunder follows 0.45..2.25 s after the flash, and the next flash comes 6..17 s
                // later.
                thunderIn = rng.nextDouble() * 1.8 + 0.45;
                flashIn = rng.nextDouble() * 11 + 6;
                flashTimeLeft = -1;
            }
            for (int b = 0; b < bolt.length; b++) {
                double t = bolt[b];
                if (t == INACTIVE) {
                    continue;
                } else if (t < 0) {
                    // A delayed timer counts up toward zero; once it arrives it is set to 0.0001
                    // so it counts as lit rather than stalling at exactly zero.
                    bolt[b] = t + dt;
                    if (bolt[b] >= 0) {
                        bolt[b] = 0.0001;
                    }
                } else {
                    bolt[b] = t + dt;
                    // A bolt is retired 1.2 s after lighting, when its exponential tail is
                    // negligible.
                    if (bolt[b] > 1.2) {
                        bolt[b] = INACTIVE;
                    }
                }
            }
            if (thunderIn >= 0) {
                thunderIn -= dt;
                if (thunderIn < 0) {
                    thunderCount++;
                    // The hook is read once into a local, then null-checked and run on the render
                    // thread.
                    Runnable hook = onThunder;
                    if (hook != null) {
                        hook.run();
                    }
                }
            }
        }
        double light = 0;
        // Sums brightness over the lit bolts and caps it at 1; for example, t = 0.02 gives 0.5,
        // and two overlapping bolts can saturate. In grayscale the timers stay frozen, but the
        // light is still computed from their current values.
        for (double t : bolt) {
            if (t > 0) {
                light += t < FLASH_PEAK_AT ? t / FLASH_PEAK_AT
                        : Math.exp(-(t - FLASH_PEAK_AT) / FLASH_DECAY);
            }
        }
        light = Math.min(1.0, light);
        lightLevel = light;
        if (light > 0.01) {
            // The tint is at most 55% of a pale blue-white.
            drawTint(g, canvas, px, py, gw, gh, 0xF4F7FF, light * 0.55);
        }
    }

    /**
     * Every drop is moved each frame, but the graphics path draws at most 260 streaks; the pixel
     * path draws them all.
     */
    private void drawRain(CanvasGraphics g, PixelCanvas canvas, int px, int py, int gw, int gh, double dt,
                          double slant, double gdx, double gdy, double lengthScale, boolean storm) {

        int glassRgb = grayscale ? 0xE2E2E2 : 0xD9E6F5;
        if (canvas == null) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g.setStroke(new DashedStroke((float) Math.max(1.0, lengthScale)));
        }
        int recalc = particleCount;
        if (canvas == null) {
            recalc = Math.min(recalc, 260);
        }
        for (int i = 0; i < particleCount; i++) {
            double speed = dropSpeed[i];
            // Drops fall at their speed, drift sideways at speed times slant, and shift with the
            // view in proportion to their size.
            dropY[i] += (float) (speed * dt + dropSize[i] * gdy);
            dropX[i] += (float) (speed * slant * dt + dropSize[i] * gdx);
            float y = dropY[i];
            float bottom = gh;
            float len = dropRadius[i];
            // A drop past the bottom plus its length restarts near the top with a random x,
            // keeping its overshoot; for example, gh 1080, length 20 and y 1105 give y 5. A drop
            // above -length moves down by the same span.
            if (y > bottom + len) {
                dropY[i] = y - (bottom + len);
                dropX[i] = (float) (gw * rng.nextDouble());
            } else if (y < -len) {
                dropY[i] = y + (bottom + len);
            }
            // A single wrap by the width is enough because dt is capped at 0.1 s.
            if (dropX[i] < 0) {
                dropX[i] += gw;
            } else if (dropX[i] >= gw) {
                dropX[i] -= gw;
            }

            if (i < recalc) {
                double streak = dropRadius[i];
                // The streak runs up and back against the slant from the drop. On the pixel path
                // drawLine fades alpha along it, so the head at the drop is brightest.
                double ex = -slant * streak;
                if (canvas != null) {
                    canvas.drawLine(px + dropX[i], py + dropY[i],
                            px + dropX[i] + ex, py + dropY[i] - streak, glassRgb, dropColor[i]);
                } else {
                    g.setColor(new Color((glassRgb >> 16) & 0xFF, (glassRgb >> 8) & 0xFF, glassRgb & 0xFF,
                            Math.min(255, dropColor[i] + 30)));
                    g.drawLine((int) (px + dropX[i]), (int) (py + dropY[i]),
                            (int) (px + dropX[i] + ex), (int) (py + dropY[i] - streak));
                }
            }
        }

        // Splashes spawn at the particle count times 0.40 per second, or 0.55 in a storm; for
        // example, 746 rain drops give about 298 per second, around 5 per frame at 60 fps.
        splashSpawnAccum += particleCount * dt * (storm ? 0.55 : 0.40);
        while (splashSpawnAccum >= 1) {
            splashSpawnAccum -= 1;
            int slot = splashHead++ % SPLASH_POOL_SIZE;
            splashX[slot] = (float) (rng.nextDouble() * gw);
            splashY[slot] = (float) (rng.nextDouble() * gh);
            splashAge[slot] = 0;
        }
        if (canvas == null) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }
        int drawn = 0;
        for (int i = 0; i < SPLASH_POOL_SIZE; i++) {
            float age = splashAge[i];
            // Splashes live 0.24 s; older slots are skipped and not aged further.
            if (age >= 0.24f) {
                continue;
            }
            splashAge[i] = age + (float) dt;
            splashX[i] += (float) gdx;
            splashY[i] += (float) gdy;
            // With t running from 0 to 1 over the life, the radius grows from 1.5 to 8.5 times the
            // scale (at least 0.6), alpha falls from 110 to 0, and the ring is squashed to 0.55
            // height.
            double t = Math.min(1.0, splashAge[i] / 0.24);
            double r = (7 * t + 1.5) * Math.max(0.6, lengthScale);
            int alpha = (int) ((1 - t) * 110);
            if (alpha <= 0) {
                continue;
            }
            drawn++;
            if (canvas != null) {
                canvas.drawRing(px + splashX[i], py + splashY[i], r, r * 0.55, glassRgb, alpha);
            } else if (drawn < 40) {
                g.setColor(new Color((glassRgb >> 16) & 0xFF, (glassRgb >> 8) & 0xFF, glassRgb & 0xFF, alpha));
                g.drawOval((int) (px + splashX[i] - r), (int) (py + splashY[i] - r * 0.55),
                        (int) (2.0 * r), (int) (r * 1.1));
            }
        }
        activeSplashes = drawn;
    }

    private void drawLeaves(CanvasGraphics g, PixelCanvas canvas, int px, int py, int gw, int gh, double dt,
                            double gdx, double gdy, double lengthScale) {
        // Antialiasing is switched on for both paths and restored afterwards only if a previous
        // hint was set.
        Object prevAa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        AffineTransform saved = g.getTransform();
        // Gust factor between 1.0 and 1.8: the product of two sines, each clamped at zero, so calm
        // stretches alternate with bursts.
        double gust = Math.max(0, Math.sin(elapsed * 0.45)) * 0.8 * Math.max(0, Math.sin(elapsed * 1.7)) + 1.0;
        for (int i = 0; i < particleCount; i++) {
            // Spin advances at size + 2.2 radians per second and drives the sideways sway, the
            // vertical bob and the flip.
            float spin = dropSpin[i] += (float) ((dropSize[i] + 2.2) * dt);
            // Leaves drift right at 70 pixels per second times size and gust, plus a 25-pixel sine
            // sway, all scaled to view height, plus parallax.
            dropX[i] += (float) ((70.0 * lengthScale * dropSize[i] * gust + 25.0 * lengthScale * Math.sin(spin * 0.7))
                    * dt + dropSize[i] * gdx);
            dropY[i] += (float) ((dropSpeed[i] + 20.0 * lengthScale * Math.cos(dropSpin[i] * 0.5)) * dt
                    + dropSize[i] * gdy);
            // Leaves wrap with a 20-pixel margin, moving by the size plus 40; leaving on the right
            // also picks a new random height.
            if (dropX[i] > gw + 20) {
                dropX[i] -= gw + 40;
                dropY[i] = (float) (rng.nextDouble() * gh);
            } else if (dropX[i] < -20) {
                dropX[i] += gw + 40;
            }
            if (dropY[i] > gh + 20) {
                dropY[i] -= gh + 40;
            } else if (dropY[i] < -20) {
                dropY[i] += gh + 40;
            }
            float phase = dropSpin[i];
            // u is the on-screen rotation. q, from 0.15 to 1, thins the leaf as it turns edge-on,
            // following |cos(phase)|.
            double u = phase * 0.9 + dropAngle[i];
            double q = Math.abs(Math.cos(phase)) * 0.85 + 0.15;
            int rgb = grayscale ? grayscaleColor(dropColor[i]) : dropColor[i];
            if (canvas != null) {
                float r = dropRadius[i];
                // The pixel path draws a lens 0.62 of the radius thick, times q, at alpha 225.
                canvas.fillEllipse(px + dropX[i], py + dropY[i], r,
                        r * 0.62 * q, u, rgb, 225);
            } else {
                // Each leaf starts again from the saved transform, so translations, rotations and
                // scales never pile up between leaves.
                g.setTransform(saved);
                g.translate(px + dropX[i], py + dropY[i]);
                g.rotate(u);
                float r = dropRadius[i];
                g.scale(r, r * q);
                g.setColor(new Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, 225));
                g.fill(LEAF_SHAPE);
            }
        }
        g.setTransform(saved);
        if (prevAa != null) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, prevAa);
        }
    }

    private void drawSnow(CanvasGraphics g, PixelCanvas canvas, int px, int py, int gw, int gh, double dt,
                          double gdx, double gdy, double lengthScale) {
        if (canvas == null) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }
        // Wind ranges from -8 to 28 pixels per second at 1080 height, so flakes sometimes drift
        // back left.
        double wind = 18.0 * lengthScale * Math.sin(elapsed * 0.21) + 10.0 * lengthScale;
        int count = particleCount;
        if (canvas == null) {
            count = Math.min(count, 220);
        }
        // Every flake moves each frame; only the first count flakes are drawn, which is 220 at
        // most on the graphics path.
        for (int i = 0; i < particleCount; i++) {
            dropSpin[i] += (float) ((dropSize[i] * 0.4 + 0.8) * dt);
            dropY[i] += (float) (dropSpeed[i] * dt + dropSize[i] * gdy);
            double drift = dropSize[i] * wind;
            double sway = 22.0 * lengthScale * Math.sin(dropSpin[i]);
            float size = dropSize[i];
            dropX[i] += (float) ((drift + sway * size) * dt + size * gdx);
            // Flakes wrap with a 6-pixel margin, moving by the height or width plus 12; falling
            // out of the bottom also picks a new random x.
            if (dropY[i] > gh + 6) {
                dropY[i] -= gh + 12;
                dropX[i] = (float) (rng.nextDouble() * gw);
            } else if (dropY[i] < -6) {
                dropY[i] += gh + 12;
            }
            if (dropX[i] < -6) {
                dropX[i] += gw + 12;
            } else if (dropX[i] > gw + 6) {
                dropX[i] -= gw + 12;
            }
            if (i >= count) {
                continue;
            }
            if (canvas != null) {
                // The round mask is taken from the cache by radius, and dropColor acts as the
                // flake's alpha.
                canvas.stampKernel(px + dropX[i], py + dropY[i], dropRadius[i], 0xFFFFFF, dropColor[i]);
            } else {
                g.setColor(new Color(255, 255, 255, dropColor[i]));
                double r = dropRadius[i];
                double diameter = r * 2.0;
                g.fill(new Ellipse.DoubleEllipse(px + dropX[i] - r, py + dropY[i] - r,
                        diameter, diameter));
            }
        }
    }

    /**
     * Builds a 96-column grid of smooth value noise from three layers, 4, 8 and 16 cells across,
     * weighted 0.55, 0.30 and 0.15, from a fixed seed so the clouds are the same every time. Noise
     * is turned into fog alpha, the grid is scaled up bicubically into a w x h image, and a
     * grayscale copy is added as the second image.
     */
    static BitmapImage[] makeCloudImages(int w, int h) {
        int cols = 96;
        // Rows follow the view's aspect ratio, with at least 24; for example, 1920x1080 gives 54.
        int rows = Math.max(24, (int) Math.round(h * 96.0 / w));
        float[] acc = new float[rows * cols];
        Random random = new Random(77L);
        int[] cycle = { 4, 8, 16 };
        double[] amp = { 0.55, 0.30, 0.15 };
        for (int o = 0; o < cycle.length; o++) {
            int n = cycle[o];
            // Lattice rows are proportional to the grid rows, with a minimum of 2, so
            // interpolation always has two rows.
            int yn = Math.max(2, (int) Math.round(rows * (double) n / cols));
            float[] lat = new float[n * yn];
            for (int i = 0; i < lat.length; i++) {
                lat[i] = random.nextFloat();
            }
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < cols; x++) {
                    double u = x * (double) n / cols;
                    double v = (double) (yn - 1) * y / Math.max(1, rows - 1);
                    int x0 = (int) u;
                    int y0 = (int) v;
                    double fx = smoothstep(u - x0);
                    double fy = smoothstep(v - y0);
                    // Columns wrap modulo n, so the last cells blend back into the first and the
                    // noise tiles seamlessly horizontally; rows clamp instead.
                    int x1 = (x0 + 1) % n;
                    int y1 = Math.min(yn - 1, y0 + 1);
                    double top = lat[y0 * n + x0 % n] * (1 - fx) + lat[y0 * n + x1] * fx;
                    double bot = lat[y1 * n + x0 % n] * (1 - fx) + lat[y1 * n + x1] * fx;
                    acc[y * cols + x] += (float) ((top * (1 - fy) + bot * fy) * amp[o]);
                }
            }
        }
        // The grid has one extra column copying column 0. Scaling to w * 97 / 96 (1940 for w =
        // 1920) pushes that column past the right edge, so the edge blends toward the wrapped
        // column.
        BitmapImage white = new BitmapImage(cols + 1, rows, 2);
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x <= cols; x++) {
                int mx = x % cols;
                double v = acc[y * cols + mx];

                // The noise sum is at most 1.0, so coverage tops out at 0.85 and alpha at 134;
                // values under 0.32 are clear.
                double cov = Math.max(0, Math.min(1, (v - 0.32) * 1.25));
                int a = (int) (cov * 0.62 * 255);
                white.setPixel2(x, y, a << 24 | 0xDDE3EA);
            }
        }

        BitmapImage[] images = new BitmapImage[2];
        BitmapImage image = new BitmapImage(w, h, 3);
        images[0] = image;
        CanvasGraphics g = image.createRaster();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(white, 0, 0, (int) Math.round(w * (cols + 1.0) / cols), h, null);
        g.dispose();
        images[1] = desaturateImage(image);
        return images;
    }

    static BitmapImage[] makeNightSky(int w, int h) {
        BitmapImage[] images = new BitmapImage[2];
        BitmapImage image = new BitmapImage(w, h, 3);
        images[0] = image;
        CanvasGraphics g = image.createRaster();
        // The radius is half the diagonal, so only the corners reach the last stop; alpha rises
        // from 70 at the center to 120 at 45% and 205 at the rim.
        float r = (float) (Math.hypot(w, h) / 2.0);
        g.setPaint(
                new RadialShader(new Point2D.DoublePoint(w / 2.0, h / 2.0), r, new float[] { 0f, 0.45f, 1f },
                        new Color[] { new Color(0x06, 0x0C, 0x22, 70), new Color(0x06, 0x0C, 0x22, 120),
                                new Color(0x03, 0x06, 0x14, 205) },
                        GradientShader.CycleMode.NO_CYCLE));
        g.fillRect(0, 0, w, h);
        g.dispose();
        images[1] = desaturateImage(image);
        return images;
    }

    /** Copia en grises de la imagen, conservando el alfa. */
    private static BitmapImage desaturateImage(BitmapImage source) {
        // Each pixel's RGB goes through grayscaleColor, while the mask ~0xFFFFFF keeps its alpha
        // byte.
        BitmapImage desaturated = new BitmapImage(source.getWidth(), source.getHeight(), 3);
        int[] from = ((PixelBuffer) source.getWriter().getRaster()).getPixels();
        int[] to = ((PixelBuffer) desaturated.getWriter().getRaster()).getPixels();
        for (int i = 0; i < from.length; i++) {
            int c = from[i];
            to[i] = grayscaleColor(c & 0xFFFFFF) | ~0xFFFFFF & c;
        }

        SystemHelper.releaseImage(source);
        SystemHelper.syncImage(desaturated);
        return desaturated;
    }

    private static int grayscaleColor(int rgb) {
        double r = rgb >> 16 & 0xFF;
        double gr = rgb >> 8 & 0xFF;
        double b = rgb & 0xFF;
        // Each channel keeps 30% of itself plus 0.7 times the luma, truncated; white stays 255.
        // Pure red gives luma 54, times 0.7 is 37.8, so red becomes 114 and green and blue 37.
        double luma = (int) (0.2126 * r + 0.7152 * gr + 0.0722 * b) * 0.7;
        return (int) (r * 0.3 + luma) << 16 | (int) (gr * 0.3 + luma) << 8 | (int) (b * 0.3 + luma);
    }

    private void drawBackdrop(CanvasGraphics g, PixelCanvas canvas, int px, int py, int gw, int gh, double offset) {
        // Draws nothing until both the image and its runs are published. The scroll is wrapped
        // into 0..tile; for example, offset -30 with tile 1920 gives 1890.
        BitmapImage image = grayscale ? nightMask : nightBackdrop;
        ScanlineRuns coverage = backdropData;
        if (image == null || coverage == null) {
            return;
        }
        int tile = image.getWidth();
        double tileD = tile;
        int scroll = (int) Math.floor((offset % tileD + tileD) % tileD);
        if (canvas != null) {
            int color = grayscale ? grayscaleColor(backdropColor) : backdropColor;
            canvas.drawTiled(coverage, scroll, color);
            return;
        }
        // Copies start up to one tile left of px and step by the tile width until the view is
        // covered; scroll 1890 starts at px - 30.
        for (int x = px - (tile - scroll); x < px + gw; x += tile) {
            g.drawImage(image, x, py, null);
        }
    }

    /** Tine el cuadro con la paleta; con dos colores distintos el segundo gana hacia los bordes. */
    static void tintFrame(int[] pixels, int w, int h, double viewX, double viewY, double scale, double dt,
                          long inner, long outer) {
        // With equal colors the whole frame gets one blend. For lluvia, alpha 41 keeps 215/256 of
        // each channel, and the color products are computed once outside the loop. The alpha byte
        // of the output is zero.
        if (inner == outer) {
            int alpha = (int) (inner >>> 32);
            int keep = 256 - alpha;
            int rgb = (int) inner;
            int rb = (rgb & 0xFF00FF) * alpha;
            int gg = (rgb & 0xFF00) * alpha;
            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i];
                pixels[i] = (p & 0xFF00) * keep + gg >>> 8 & 0xFF00 | (p & 0xFF00FF) * keep + rb >>> 8 & 0xFF00FF;
            }
        } else {
            // Distance is a fourth-power norm of the normalized offsets: 1 at the middle of each
            // edge and about 1.19 in the corners. Mix is 0 inside 0.62, 1 beyond 0.98, and follows
            // smoothstep between. For noche, alpha goes from 77 at the center to 164 at the rim.
            int alphaIn = (int) (inner >>> 32);
            int alphaOut = (int) (outer >>> 32);
            int rgbIn = (int) inner;
            int rgbOut = (int) outer;
            double halfW = w / 2.0;
            double halfH = h / 2.0;
            int[] rowScratch = new int[w];
            for (int y = 0; y < h; y++) {
                double dy = Math.abs(y + 0.5 - halfH) / halfH;
                double dy4 = dy * dy * dy * dy;
                for (int x = 0; x < w; x++) {
                    double dx = Math.abs(x + 0.5 - halfW) / halfW;
                    double dist = Math.sqrt(Math.sqrt(dx * dx * dx * dx + dy4));
                    double mix;
                    if (dist <= 0.62) {
                        mix = 0.0;
                    } else if (dist >= 0.98) {
                        mix = 1.0;
                    } else {
                        mix = smoothstep((dist - 0.62) / 0.36);
                    }
                    // Alpha and each channel are interpolated separately by mix, then blended into
                    // the pixel with 256-based weights.
                    int alpha = (int) Math.round(alphaIn + (alphaOut - alphaIn) * mix);
                    double rest = 1.0 - mix;
                    int keep = 256 - alpha;
                    int r = (int) Math.round((rgbIn >> 16 & 0xFF) * rest + (rgbOut >> 16 & 0xFF) * mix);
                    int gr = (int) Math.round((rgbIn >> 8 & 0xFF) * rest + (rgbOut >> 8 & 0xFF) * mix);
                    int b = (int) Math.round((rgbIn & 0xFF) * rest + (rgbOut & 0xFF) * mix);
                    int i = y * w + x;
                    int p = pixels[i];
                    pixels[i] = (p & 0xFF) * keep + b * alpha >> 8 | ((p >> 16 & 0xFF) * keep + r * alpha >> 8 << 16
                            | (p >> 8 & 0xFF) * keep + gr * alpha >> 8 << 8);
                }
            }
        }
    }

    private static double smoothstep(double x) {
        // Smoothstep 3x² - 2x³ for x in 0..1: 0.5 maps to 0.5 and 0.25 to 0.15625.
        return x * x * (3.0 - x * 2.0);
    }

    /** Capas de sonido ambiente del tipo, o null si no tiene. */
    static float[][] ambientSound(String kind, int rate) {
        // rate is the sample rate; the third crossfadeLoop argument is the target RMS level. Only
        // the first layer of each kind is a seamless loop. Storm adds two gust one-shots that are
        // peak-normalized instead.
        switch (normalizeKind(kind)) {
        case "lluvia":
            return new float[][] { crossfadeLoop(makeRainLayer(rate, 1L, false), rate, 0.05) };
        case "niebla":
            return new float[][] { crossfadeLoop(makeWaveLayer(rate, 6L, 180.0, 0.0, false), rate, 0.02) };
        case "tormenta":
            return new float[][] { crossfadeLoop(makeRainLayer(rate, 2L, true), rate, 0.065),
                    makeGustNoise(rate, 3L), makeGustNoise(rate, 4L) };
        case "nieve":
            return new float[][] { crossfadeLoop(makeWaveLayer(rate, 5L, 260.0, 0.0, false), rate, 0.028) };
        case "noche":
            return new float[][] { crossfadeLoop(makeWaveLayer(rate, 8L, 160.0, 0.0, true), rate, 0.03) };
        case "otono":
            return new float[][] { crossfadeLoop(makeWaveLayer(rate, 7L, 520.0, 1.4, false), rate, 0.04) };
        default:
            return null;
        }
    }

    private static float[] makeWaveLayer(int rate, long seed, double colorHz, double splashRate, boolean chirps) {
        // Nine seconds of stereo: Gaussian noise is low-passed twice with a coefficient that grows
        // with colorHz, then a leaky differencer removes slow drift. The result is multiplied by a
        // swell of two sines whose cycle counts are rounded to whole numbers over 9 s, so the
        // swell itself loops.
        double fs = rate;
        int frames = (int) (fs * WAVE_SECS);
        float[] layer = new float[frames * SOURCE_CHANNELS];
        Random r = new Random(seed);

        double shape = 1.0 - Math.exp(-6.283185307179586 * colorHz / fs);
        double tilt = Math.exp(-376.99111843077515 / fs);

        double f1 = r.nextDouble() * 0.05 + 0.11;
        double f2 = r.nextDouble() * 0.1 + 0.29;
        double phase = r.nextDouble() * 6.0;
        for (int channel = 0; channel < SOURCE_CHANNELS; channel++) {
            double h1 = 0, h2 = 0, high = 0, prev = 0;
            for (int i = 0; i < frames; i++) {
                double t = i / fs;
                h1 += (r.nextGaussian() - h1) * shape;
                h2 += (h1 - h2) * shape;
                high = (high + h2 - prev) * tilt;
                // The first swell makes exactly 1 cycle per 9 s, the second 3 or 4. The swell
                // stays between 0.1 and 1.0, and the channel number offsets the phase so left and
                // right differ.
                double sea = Math.sin(Math.round(f1 * WAVE_SECS) * 6.283185307179586 / WAVE_SECS * t + phase + channel)
                        * 0.3 + 0.55
                        + Math.sin(Math.round(f2 * WAVE_SECS) * 6.283185307179586 / WAVE_SECS * t + channel * 2) * 0.15;
                layer[i * SOURCE_CHANNELS + channel] = (float) (sea * (8.0 * high));
                prev = h2;
            }
            // Only the otono call passes a splash rate: 1.4 per second gives 12 bursts per
            // channel, each 0.08..0.28 s under a half-sine envelope, cut at the layer end.
            if (splashRate > 0) {
                int splashes = (int) (splashRate * WAVE_SECS);
                double s2 = 1.0 - Math.exp(-28274.33388230814 / fs);
                double sTilt = Math.exp(-11309.733552923255 / fs);
                for (int s = 0; s < splashes; s++) {
                    int at = r.nextInt(frames);
                    int len = (int) ((r.nextDouble() * 0.2 + 0.08) * fs);
                    double amp = r.nextDouble() * 0.35 + 0.25;
                    double noise = 0, splashHigh = 0, splashPrev = 0;
                    for (int k = 0; k < len; k++) {
                        int idx = at + k;
                        if (idx >= frames) {
                            break;
                        }
                        noise += (r.nextGaussian() - noise) * s2;
                        splashHigh = (splashHigh + noise - splashPrev) * sTilt;
                        double env = Math.sin(k * 3.141592653589793 / len);
                        // A random 30% of splash samples are boosted by 1.6.
                        layer[idx * SOURCE_CHANNELS + channel] += (float) ((r.nextDouble() < 0.3 ? 1.6 : 1.0)
                                * (splashHigh * amp * env));
                        splashPrev = noise;
                    }
                }
            }

            // Only noche passes chirps: groups of three 16 ms tone pulses, 34 ms apart. The left
            // channel repeats them every 0.78 s from 0.1 s, the right every 0.93 s from 0.47 s,
            // until 8.8 s.
            if (chirps) {
                double chirpHz = channel == 0 ? 4600.0 : 4950.0;
                double gap = channel == 0 ? 0.78 : 0.93;
                for (double p = channel == 0 ? 0.1 : 0.47; p < 8.8; p += gap) {
                    for (int pulse = 0; pulse < 3; pulse++) {
                        int start = (int) ((p + pulse * 0.034) * fs);
                        int per = (int) (fs * 0.016);
                        for (int k = 0; k < per; k++) {
                            int idx = start + k;
                            if (idx >= frames) {
                                break;
                            }
                            double dk = k;
                            double tone = Math.sin(chirpHz * 6.283185307179586 * dk / fs) * 0.09;
                            layer[idx * SOURCE_CHANNELS + channel] += (float) (Math.sin(dk * 3.141592653589793 / per)
                                    * tone);
                        }
                    }
                }
            }
        }
        return layer;
    }

    /** Normaliza el volumen y funde la cola sobre el comienzo para que el bucle no salte. */
    static float[] crossfadeLoop(float[] raw, int rate, double nivel) {
        // The gain brings the RMS over all samples to nivel; the 1e-9 floor keeps silence from
        // dividing by zero. The input must be longer than one second of stereo.
        double quadratic = 0;
        for (float sample : raw) {
            double v = sample;
            quadratic += v * v;
        }
        float gain = (float) (nivel / Math.max(1e-9, Math.sqrt(quadratic / raw.length)));
        int overlap = (int) (rate * CROSSFADE_SECS) * SOURCE_CHANNELS;
        // The loop is the input minus its last second. For example, at 44100 Hz, 9 s is 793800
        // samples, the overlap is 88200, and the loop is 705600, or 8 s.
        float[] loop = new float[raw.length - overlap];
        for (int i = 0; i < loop.length; i++) {
            float sample = raw[i];
            double s = sample;
            if (i < overlap) {
                // p is the frame position within the overlap, so both channels of a frame share a
                // weight. At i = 0 the output is raw[loop.length], the sample that follows the
                // loop's last one, so playback wraps without a jump; the sqrt weights keep power
                // roughly even.
                double p = i / SOURCE_CHANNELS / (overlap / (double) SOURCE_CHANNELS);
                s = sample * Math.sqrt(p) + raw[loop.length + i] * Math.sqrt(1 - p);
            }
            loop[i] = (float) (s * gain);
        }
        return loop;
    }

    /**
     * A hiss made from high-passed filtered noise, plus, for a storm, a twice low-passed rumble at
     * six times the weight. Short decaying sine drops (1800..6300 Hz, decay 1.5..5.5 ms, lasting
     * six decay times) are then added at random times. There are 1530 per channel for rain and
     * 2340 for a storm, and 10% are 2.2 times louder.
     */
    private static float[] makeRainLayer(int rate, long seed, boolean storm) {
        double fs = rate;
        int frames = (int) (fs * WAVE_SECS);
        float[] layer = new float[frames * SOURCE_CHANNELS];
        Random r = new Random(seed);
        for (int channel = 0; channel < SOURCE_CHANNELS; channel++) {
            double soft = 1.0 - Math.exp(-43982.2971502571 / fs);
            double w = Math.exp(-3769.9111843077517 / fs);
            double d = 1.0 - Math.exp(-691.1503837897545 / fs);
            double q = 0, high = 0, prev = 0, h1 = 0, rumble = 0;
            for (int i = 0; i < frames; i++) {
                q += (r.nextGaussian() - q) * soft;
                high = (high + q - prev) * w;
                double x = 0.5 * high;
                if (storm) {
                    h1 += (r.nextGaussian() - h1) * d;
                    rumble += (h1 - rumble) * d;
                    x += 6.0 * rumble;
                }
                layer[i * SOURCE_CHANNELS + channel] = (float) x;
                prev = q;
            }
            int drops = (int) ((storm ? 260 : 170) * WAVE_SECS);
            for (int n = 0; n < drops; n++) {
                int at = r.nextInt(frames);
                double pitch = r.nextDouble() * 4500.0 + 1800.0;
                double fall = (r.nextDouble() * 0.004 + 0.0015) * fs;
                double amp = (r.nextDouble() * 0.45 + 0.15) * (r.nextDouble() < 0.1 ? 2.2 : 1.0);
                for (int k = 0; k < fall * 6.0 && at + k < frames; k++) {
                    layer[(at + k) * SOURCE_CHANNELS + channel] += (float) (Math.sin(6.283185307179586 * pitch * k / fs)
                            * amp * Math.exp(-k / fall));
                }
            }
        }
        return layer;
    }

    private static float[] makeGustNoise(int rate, long seed) {
        Random r = new Random(seed);
        // A one-shot of 4.5 to 5.5 seconds: a bright crack decaying over the first 0.35 s, and a
        // low-passed body that ramps in over 0.18 s and dies away with a 1.5 s time constant,
        // shaded by a slow random envelope.
        double seconds = r.nextDouble() + 4.5;
        double fs = rate;
        int frames = (int) (seconds * fs);
        int total = frames * SOURCE_CHANNELS;
        float[] gust = new float[total];
        double softA = 1.0 - Math.exp(-596.9026041820607 / fs);
        double softB = 1.0 - Math.exp(-15707.963267948966 / fs);
        double slow = 1.0 - Math.exp(-37.69911184307752 / fs);
        double peak = 0;
        for (int channel = 0; channel < SOURCE_CHANNELS; channel++) {
            double h1 = 0, h2 = 0, crack = 0, envelope = 0;
            for (int i = 0; i < frames; i++) {
                double t = i / fs;
                h1 += (r.nextGaussian() - h1) * softA;
                h2 += (h1 - h2) * softA;
                crack += (r.nextGaussian() - crack) * softB;
                envelope += (Math.abs(r.nextGaussian()) - envelope) * slow;
                double attack;
                if (t < 0.35) {
                    attack = Math.exp(-t / 0.06) * crack * 1.1;
                } else {
                    attack = 0.0;
                }
                double x = attack + 14.0 * h2 * Math.min(1.0, t / 0.18) * Math.exp(-t / 1.5) * (0.8 * envelope + 0.6);
                gust[i * SOURCE_CHANNELS + channel] = (float) x;
                peak = Math.max(peak, Math.abs(x));
            }
        }
        // Scaled so the loudest sample across both channels reaches 0.85; the floor avoids
        // dividing by zero.
        float gain = (float) (0.85 / Math.max(1e-6, peak));
        for (int i = 0; i < total; i++) {
            gust[i] *= gain;
        }

        return gust;
    }

    /** Dibujo directo sobre un int[] RGB, recortado a un rectangulo. */
    private static final class PixelCanvas {
        /**
         * One in 16.16 fixed point, used by drawLine.
         */
        private static final int FIXED_ONE = 65536;

        /**
         * Full blend weight: an alpha of 256 replaces the pixel, 0 leaves it unchanged.
         */
        private static final int LEVEL_COMPONENTS = 256;

        /** Mascaras redondas por radio en cuartos de pixel; el primer valor es el lado. */
        private static final int[][] KERNEL_CACHE = new int[64][];

        private int[] pixels;
        private int stride;
        private int cx0, cy0, cx1, cy1;
        private double ox, oy;

        /**
         * Pixels outside the clip, or with no alpha, are skipped. Red and blue are blended in one
         * multiply and green in another; the written pixel's alpha byte is zero. For example,
         * alpha 128 averages the two colors.
         */
        private void blendPixel(int px, int py, int color, int alpha) {
            if (px < cx0 || px >= cx1 || py < cy0 || py >= cy1 || alpha <= 0) {
                return;
            }
            int i = py * stride + px;
            int bp = pixels[i];
            int ia = LEVEL_COMPONENTS - alpha;
            pixels[i] = 0xFF00 & (bp & 0xFF00) * ia + (color & 0xFF00) * alpha >>> 8
                    | 0xFF00FF & (bp & 0xFF00FF) * ia + (color & 0xFF00FF) * alpha >>> 8;
        }

        private static int[] kernelFor(double rs) {
            // The radius is rounded to quarter pixels; for example, 2.1 becomes step 8, radius
            // 2.0, side ceil(3) * 2 + 1 = 7. Slot 0 stores the side, and the mask follows it row
            // by row.
            int steps = Math.max(1, Math.min(63, (int) Math.round(rs * 4)));
            int[] cached = KERNEL_CACHE[steps];
            if (cached != null) {
                return cached;
            }

            double radius = steps / 4.0;
            int side = (int) Math.ceil(radius + 1) * 2 + 1;
            int[] kernel = new int[side * side + 1];
            kernel[0] = side;
            double centre = side / 2.0;
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    // Coverage is the radius plus half a pixel minus the distance to the pixel
                    // center, clamped to 0..1, giving a one-pixel soft edge.
                    double coverage = radius + 0.5 - Math.hypot(x + 0.5 - centre, y + 0.5 - centre);
                    kernel[y * side + 1 + x] = coverage <= 0 ? 0
                            : (int) (Math.min(1.0, coverage) * 256);
                }
            }
            KERNEL_CACHE[steps] = kernel;
            return kernel;
        }

        /**
         * ar and ag are the color's channels already multiplied by its alpha, and ia is 256 minus
         * that alpha; this writes pixels i up to to - 1.
         */
        private static void blendRun(int[] pixels, int i, int to, int ia, int ar, int ag) {
            for (; i < to; i++) {
                int bp = pixels[i];
                pixels[i] = 0xFF00 & (bp & 0xFF00) * ia + ag >>> 8
                        | 0xFF00FF & (bp & 0xFF00FF) * ia + ar >>> 8;
            }
        }

        private void blendSpan(ScanlineRuns d, int row, int sx, int w, int destRow, int ar, int ag) {
            // Runs of row are rowStart[row]..rowStart[row + 1] - 1, and each row's first run
            // starts at x 0.
            int lo = d.rowStart[row];
            int last = d.rowStart[row + 1] - 1;
            int hi = last;
            // ultima corrida que empieza en sx o antes
            while (lo < hi) {
                // Rounding mid up lets lo advance. The search ends on the last run whose start is
                // at or before sx, the run that contains sx.
                int mid = lo + hi + 1 >>> 1;
                if (d.runX[mid] <= sx) {
                    lo = mid;
                } else {
                    hi = mid - 1;
                }
            }
            int end = sx + w;
            int next;
            for (int i = lo, x = sx; i <= last && x < end; i++, x = next) {
                // Each run ends where the next starts, or at the width; the segment is clipped to
                // the span's end. For example, runs at 0, 40 and 90 in width 100 with sx 50 and w
                // 30 blend columns 50..79 from the run at 40.
                next = Math.min(end, i < last ? d.runX[i + 1] : d.width);
                int value = d.runValue[i];
                if (value > 0 && next > x) {
                    blendRun(pixels, destRow + (x - sx), destRow + (next - sx), 256 - value, ar * value, ag * value);
                }
            }
        }

        void drawRing(double cx, double cy, double rx, double ry, int color, int alpha) {
            // Plots at least 8 points, about three per pixel of horizontal radius, as separate
            // dots around the ellipse.
            int n = (int) Math.max(8.0, 3.0 * rx);
            for (int i = 0; i < n; i++) {
                double ang = i * 2 * Math.PI / n;
                blendPixel((int) (Math.cos(ang) * rx + cx + ox), (int) (Math.sin(ang) * ry + cy + oy), color, alpha);
            }
        }

        /**
         * Returns this for chaining and leaves the offset unchanged. The clip must lie inside the
         * buffer, because fillAlpha and drawTiled write without per-pixel checks.
         */
        PixelCanvas setClip(int[] pixels, int stride, int cx0, int cy0, int cx1, int cy1) {
            this.pixels = pixels;
            this.stride = stride;
            this.cx0 = cx0;
            this.cy0 = cy0;
            this.cx1 = cx1;
            this.cy1 = cy1;
            return this;
        }

        /** Hoja: cubre donde |v| < (1 - u^2) * grosor, con borde suavizado de medio pixel. */
        void fillEllipse(double cx, double cy, double rx, double ry, double rotation,
                         int color, int alpha) {
            // Each pixel center is rotated into the leaf's axes: u runs along the length,
            // normalized by rx, and v runs across it in pixels. The half-width at u is (1 - u²)
            // times the thickness, which makes pointed tips; for example, u 0.5 with thickness 4
            // gives 3. Coverage plus 0.5, clamped, softens a one-pixel edge.
            double c = Math.cos(rotation);
            double s = Math.sin(rotation);
            double x = cx + ox;
            double y = cy + oy;
            double thick = Math.max(0.35, ry);
            // The box is the rotated extent of length and thickness plus one pixel, so the soft
            // edge fits inside.
            double extX = Math.abs(rx * c) + Math.abs(thick * s) + 1;
            double extY = Math.abs(rx * s) + Math.abs(thick * c) + 1;
            int startX = (int) Math.floor(x - extX);
            int endX = (int) Math.ceil(extX + x);
            int startY = (int) Math.floor(y - extY);
            int endY = (int) Math.ceil(extY + y);

            for (int py = startY; py <= endY; py++) {
                double vy = py + 0.5 - y;
                for (int px = startX; px <= endX; px++) {
                    double vx = px + 0.5 - x;
                    double u = (vx * c + vy * s) / rx;
                    double v = -vx * s + vy * c;
                    if (u <= -1 || u >= 1) {
                        continue;
                    }
                    double coverage = (1 - u * u) * thick - Math.abs(v);
                    if (coverage <= -0.5) {
                        continue;
                    }
                    blendPixel(px, py, color, (int) (Math.min(1.0, coverage + 0.5) * alpha));
                }
            }
        }

        void setOffset(double ox, double oy) {
            this.ox = ox;
            this.oy = oy;
        }

        void stampKernel(double cx, double cy, double rs, int color, int alpha) {
            // The center is rounded to a whole pixel, and each mask value scales the alpha: 256
            // keeps it, 128 halves it.
            int[] kernel = kernelFor(rs);
            int side = kernel[0];
            int centreX = (int) Math.round(cx + ox);
            int half = side / 2;
            int x0 = centreX - half;
            int y0 = (int) Math.round(cy + oy) - half;
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    int k = kernel[y * side + 1 + x];
                    if (k != 0) {
                        blendPixel(x0 + x, y0 + y, color, k * alpha >> 8);
                    }
                }
            }
        }

        /** Linea en punto fijo 16.16 que se desvanece hacia el final. */
        void drawLine(double x1, double y1, double x2, double y2, int color, int alpha) {
            // Steps one pixel along the longer axis in 16.16 fixed point, truncating to whole
            // pixels. Alpha is kept in fixed point and lowered by the same amount each step, so
            // the line starts at full alpha and fades toward (x2, y2).
            double dx = x2 - x1;
            double dy = y2 - y1;
            int n = (int) Math.max(1.0, Math.max(Math.abs(dx), Math.abs(dy)));
            int fx = (int) ((x1 + ox) * FIXED_ONE);
            int fy = (int) ((y1 + oy) * FIXED_ONE);
            double steps = n;
            int sx = (int) (dx * FIXED_ONE / steps);
            int sy = (int) (dy * FIXED_ONE / steps);
            int a = alpha << 16;
            int da = (int) (alpha * 52429L / n);
            int ar = color & 0xFF00FF;
            int ag = color & 0xFF00;
            for (int i = 0; i <= n; i++) {
                int px = fx >> 16, py = fy >> 16;
                if (px >= cx0 && px < cx1 && py >= cy0 && py < cy1) {
                    int k = py * stride + px;
                    int bp = pixels[k];
                    int al = a >> 16;
                    int ia = LEVEL_COMPONENTS - al;
                    pixels[k] = 0xFF00FF & (bp & 0xFF00FF) * ia + ar * al >>> 8
                            | 0xFF00 & (bp & 0xFF00) * ia + al * ag >>> 8;
                }
                fx += sx;
                fy += sy;
                a -= da;
            }
        }

        void fillAlpha(int color, int alpha) {
            // Blends every clip row from cx0 up to cx1 - 1, computing the color products once.
            int ia = LEVEL_COMPONENTS - alpha;
            int ar = (0xFF00FF & color) * alpha;
            int ag = (color & 0xFF00) * alpha;
            for (int y = cy0; y < cy1; y++) {
                blendRun(pixels, y * stride + cx0, cx1 + stride * y, ia, ar, ag);
            }
        }

        /** Repite las corridas horizontalmente a partir de srcX, fila por fila. */
        void drawTiled(ScanlineRuns d, int srcX, int color) {
            int dw = d.width;
            int dh = d.height;
            int ar = color & 0xFF00FF;
            int ag = color & 0xFF00;
            // firstX is the source column drawn at cx0; for example, srcX 30 with width 1920 gives
            // 1890, so the pattern appears shifted right by 30, and a larger srcX moves it further
            // right.
            int firstX = ((dw - srcX) % dw + dw) % dw;
            int width = cx1 - cx0;
            for (int py = cy0; py < cy1; py++) {
                // Source rows repeat modulo the height, counted from the clip's top row.
                int row = (py - cy0) % dh;
                int destRow = stride * py + cx0;
                int firstW = Math.min(width, dw - firstX);
                blendSpan(d, row, firstX, firstW, destRow, ar, ag);
                for (int x = firstW; x < width; x += dw) {
                    blendSpan(d, row, 0, Math.min(dw, width - x), destRow + x, ar, ag);
                }
            }
        }
    }

    /** Alfa por fila en corridas de igual valor, cuantizado de a {@code step}. */
    static final class ScanlineRuns {
        /**
         * The runs of row y are indexes rowStart[y]..rowStart[y + 1] - 1; runX is each run's first
         * column, and runValue its quantized alpha from 0 to 256.
         */
        final int width;
        final int height;
        final int[] rowStart;
        final int[] runX;
        final int[] runValue;

        ScanlineRuns(int[] alpha, int width, int height, int step) {
            this.width = width;
            this.height = height;
            int[] starts = new int[height + 1];
            // Capacity starts at four runs per column in total and doubles when full.
            int[] xs = new int[width * 4];
            int[] vs = new int[width * 4];
            int n = 0;
            for (int y = 0; y < height; y++) {
                starts[y] = n;
                int x = 0;
                while (x < width) {
                    int rowOffset = y * width;
                    float stepF = step;
                    // Values are rounded to the nearest multiple of step and capped at 256; with
                    // step 6, 100 becomes 102, and 256 would become 258 without the cap.
                    int value = Math.min(256, Math.round(alpha[rowOffset + x] / stepF) * step);
                    int start = x++;

                    while (x < width
                            && Math.min(256, Math.round(alpha[rowOffset + x] / stepF) * step) == value) {
                        x++;
                    }
                    if (n == xs.length) {
                        xs = Arrays.copyOf(xs, n * 2);
                        vs = Arrays.copyOf(vs, n * 2);
                    }
                    xs[n] = start;
                    vs[n] = value;
                    n++;
                }
            }
            starts[height] = n;
            rowStart = starts;
            runX = Arrays.copyOf(xs, n);
            runValue = Arrays.copyOf(vs, n);
        }

        int runCount() {
            // Total number of runs across all rows.
            return runX.length;
        }
    }
}
