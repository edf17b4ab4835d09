/*
 * Draws the match view of a room: the pitch and its lines, player and ball discs with names,
 * avatars and emoji bubbles, goal ropes, crowd and weather effects, and on top the scoreboard
 * banner and chat. drawMatch and drawBoard both lead into drawField, which picks a zoom mode and
 * camera and then gets the static arena one of two ways: it copies it from a bitmap cached by
 * drawCachedField, or it paints it through drawArenaContent. It then layers the moving bodies over
 * the arena in world coordinates, and restores device space for the HUD. At its start drawField
 * sets grayscaleMode (while the match delay runs) and the weather tint fields, and it clears them
 * before the HUD; colorOf and withAlpha read them for most colours. Banner bitmaps for the three
 * themes come from sceneImage's two-slot cache, keyed by theme and scale, and applySettings copies
 * user choices into fields that the next frame reads.
 */
package com.fenmenia.motor;

import com.fenmenia.awt.AlphaComposite;
import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.Color;
import com.fenmenia.awt.DashedStroke;
import com.fenmenia.awt.LinearGradientPaint;
import com.fenmenia.awt.LinearShader;
import com.fenmenia.awt.RenderingHints;
import com.fenmenia.awt.Shape;
import com.fenmenia.awt.ShapeTransform;
import com.fenmenia.awt.TextFont;
import com.fenmenia.awt.TextMetrics;
import com.fenmenia.awt.TexturePaint;
import com.fenmenia.awt.geom.AffineTransform;
import com.fenmenia.awt.geom.Arc;
import com.fenmenia.awt.geom.Area;
import com.fenmenia.awt.geom.Ellipse;
import com.fenmenia.awt.geom.GeneralPath2;
import com.fenmenia.awt.geom.Line;
import com.fenmenia.awt.geom.Rectangle2D;
import com.fenmenia.awt.geom.RectangularShape;
import com.fenmenia.awt.geom.RoundRect;
import com.fenmenia.awt.image.BitmapImage;
import com.fenmenia.imageio.ImageFiles;

import java.io.InputStream;
import java.util.BitSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The static image fields are loaded lazily and shared by every instance. The instance fields hold
 * the camera, several bitmap caches and the per-frame flags that drawField sets and clears, so
 * calls on one instance depend on the state left by earlier frames.
 */
final class FieldRenderer {

    /**
     * Shrinks the board coordinates of the themed scoreboards to banner units. For example, the
     * board is about 1420 units wide, and 1420 * 0.23 = 326.6, which rounds up to the 327 of
     * GUARANI_WIDTH and TORNEO_WIDTH.
     */
    static final double SCALE_FACTOR = 0.23;
    /**
     * Size of the guarani banner in layout units, before fitScale and the device scale are
     * applied; sceneWidth and sceneHeight return it while that theme is active.
     */
    static final int GUARANI_WIDTH = 327;
    static final int GUARANI_HEIGHT = 94;
    /**
     * sceneHeightOverlap multiplies this by SCALE_FACTOR: 249 * 0.23 = 57.27, which rounds to 57
     * units of overlap for the guarani theme.
     */
    static final int GUARANI_BANNER_SLOT = 249;
    /**
     * Loaded at most once by shield(). The loaded flag is set before the load, so a missing
     * resource leaves this field null and is not looked up again.
     */
    private static BitmapImage shieldImage;
    private static boolean shieldLoaded;
    static final int TORNEO_WIDTH = 327;
    static final int TORNEO_HEIGHT = 92;
    static final int TORNEO_BANNER_SLOT = 242;
    /**
     * Filled lazily by torneoLogo(), following the same once-only rule as shieldImage.
     * renderTorneoBanner falls back to this image when no tournament logo is set.
     */
    private static BitmapImage torneoLogoImage;
    private static boolean torneoLogoLoaded;
    /**
     * These equal the crest size and left/top offsets, in board units, that renderTorneoBanner
     * writes as literals (140, 42, 76).
     */
    static final int CARD_SIZE_LARGE = 140;
    static final int LOGO_X = 42;
    static final int LOGO_Y = 76;
    private static final long RETRY_DELAY_NANOS = 16_000_000L;
    /**
     * coneImage is the decoded cone and tintedConeImage its desaturated copy. Both are filled on
     * the first loadCone call, and coneLoaded then blocks any further decoding attempt, even when
     * the resource was missing.
     */
    private static BitmapImage coneImage;
    private static BitmapImage tintedConeImage;
    private static boolean coneLoaded;
    /**
     * The zoom modes are negative or zero. A positive zoomMode k is a "Full" step whose zoom is 1
     * + (k - 1) * 0.25, so k = 3 gives 1.5x.
     */
    static final int ZOOM_AUTO = -2;
    static final int ZOOM_DYNAMIC = -1;
    static final int ZOOM_RESTRICTED = 0;
    static final int DEFAULT_STEP = 7;
    /**
     * In this mode the zoom comes from fixedZoom, and the camera from savedCameraX and
     * savedCameraY, without smoothing.
     */
    static final int ZOOM_FIXED = -3;
    /**
     * Size in layout units of the default banner that renderDefaultBanner paints. buildStandsPaths
     * uses the same 508 by 86 space.
     */
    static final int MENU_WIDTH = 508;
    static final int MENU_HEIGHT = 86;
    static final int MENU_PAD = 12;
    static final int HEADER_HEIGHT = 36;
    static final int SECTION_WIDTH = 170;
    static final int BANNER_SLOT_HEIGHT = 94;
    static final int BADGE_HEIGHT = 83;
    static final int BUTTON_HEIGHT = 68;
    private static final Color textColor = Color.WHITE_ALIAS;
    private static final Color ballOutline = Color.BLACK_ALIAS;
    private static final Color colorScoreBackground = new Color(1712421);
    private static final Color colorNight = new Color(3028028);
    private static final Color colorSkyBlue = new Color(9674367);
    private static final Color colorGrass = new Color(17810);
    private static final Color colorRedStart = new Color(11927574);
    private static final Color colorRedEnd = new Color(9830423);
    private static final Color colorBlueStart = new Color(14190);
    private static final Color colorBlueEnd = new Color(149396);
    private static final Color colorAmber = new Color(13635628);
    private static final Color colorGuaraniBase = new Color(1579032);
    private static final Color colorGuaraniRed = new Color(10553380);
    private static final Color colorGuaraniBlue = new Color(1650534);
    private static final Color colorLightGray = new Color(1710618);
    private static final Color colorTorneoBase = new Color(6968);
    private static final Color colorTorneoRed = new Color(16656713);
    private static final Color colorTorneoBlue = new Color(162546);
    private static final Color colorSteel = new Color(16167684);
    /**
     * Copies rows from the cached field bitmap straight into pixelBuffer, splitting the work over
     * a number of threads derived from the CPU count.
     */
    static final ParallelCopier SHARED_DATA = new ParallelCopier(ParallelCopier.threadsForCpus());
    /**
     * The cached-bitmap paths switch g to this transform so that a pre-scaled image lands on whole
     * device pixels; each of them restores the saved transform right after.
     */
    private static final AffineTransform IDENTITY_TRANSFORM = new AffineTransform();

    /**
     * Ids of players that get the highlight marker above their disc while showHighlights is on;
     * null means that none do.
     */
    Set<Integer> highlightedIds;
    /**
     * The device's ARGB pixels, with row length bufferWidth. When it is set, the cached field, the
     * rope shadows and the banner can be written into it directly instead of through g.
     */
    int[] pixelBuffer;
    boolean textureDisabled;
    int bufferWidth;
    boolean thinStrokeEnabled;
    int bufferHeight;
    /**
     * Pixel target that the weather layer gets when pixelBuffer is null, with its own width and
     * height fields.
     */
    int[] fallbackPixels;
    PitchRenderer pitchRenderer;
    int fallbackWidth;
    boolean skipHud;
    int fallbackHeight;
    /**
     * specialMask, secondaryMask and hiddenMask are indexed by physics body index. A set bit draws
     * that non-player body as a cone, as a cap icon, or not at all; the masks are checked in the
     * order hidden, special, secondary.
     */
    BitSet specialMask;
    BitSet secondaryMask;
    /**
     * Debounce state for drawCachedField: the last cache key seen that differs from the built one,
     * and the System.nanoTime when it was first seen.
     */
    private Object[] pendingKey;
    BitSet hiddenMask;
    private long pendingKeyTime;
    /**
     * Called with g in world coordinates after the ropes' shadows, and only while a match is shown
     * and motion is not frozen.
     */
    Consumer<CanvasGraphics> frameListener;
    /**
     * Bounds from computeCachedBounds, in world units, as {minX, minY, maxX, maxY}. They are
     * reused while the key holds the same stadium and pitch objects.
     */
    private double[] cachedBounds;
    /**
     * Top offset of the field view from the last drawField, kept so that drawHud can place the
     * scoreboard the same way without redoing the layout.
     */
    private int lastTopOffset;
    private Object[] cachedBoundsKey;
    /**
     * True only while drawCachedField renders into its bitmap. During that time the nested bitmap
     * caches, the weather tint in withAlpha and the segment timing stay off.
     */
    private boolean inCacheRender;
    /**
     * nanoTime when the current overtime began, driving the 0.4 s fade and slide of "OVERTIME!".
     * Zero means that no overtime is running, and each scoreboard variant resets it to zero
     * outside overtime.
     */
    private long overtimeStartNanos;
    /**
     * Counters for how often drawCachedField rebuilt its bitmap and how often it served a frame
     * from it.
     */
    int cacheBuilds;
    /**
     * True while the match delay counts down. withAlpha, grayscaleOf and the pitch image choice
     * then desaturate everything. drawField sets it at its start and clears it before the room
     * overlay and HUD.
     */
    private boolean grayscaleMode;
    int cacheHits;
    /**
     * One-entry cache for drawTexturedShape: the pre-rendered texture bitmap, plus the stadium,
     * source image and scales it was made for.
     */
    private BitmapImage lastScaledImage;
    private BitmapImage lastScaledSource;
    private Stadium lastScaledStadium;
    /**
     * Split from the weather palette: tintLow is mixed into world colours while tintActive is on,
     * and tintHigh into the background bands and the stadium renderer. Each packs a weight of
     * 0..256 in its high 32 bits and an RGB in its low bits (see mixColor).
     */
    private long tintLow;
    private double lastScaleX;
    private long tintHigh;
    private double lastScaleY;
    private boolean tintActive;
    /**
     * One-entry cache of the pitch image resampled to the current device scale. drawPitchImage
     * rebuilds it when the source image or either scale changes.
     */
    private BitmapImage shadowImage;
    /**
     * Camera centre used in ZOOM_FIXED mode, copied into cameraX and cameraY each frame.
     */
    double savedCameraX;
    private BitmapImage shadowSource;
    double savedCameraY;
    private double shadowScaleX;
    private double shadowScaleY;
    /**
     * When set, drawField skips motion and effects: no weather palette, no camera margin, no
     * crowd, no pointers, no names, no bubbles, no weather and no frame listener.
     */
    boolean freezeMotion;
    private double cameraX;
    private double cameraY;
    /**
     * nanoTime of the previous drawField call. Zero means no earlier frame, which gives a frame
     * delta of 0.
     */
    private long lastFrameNanos;
    List<String> chatLines;
    String chatInput;
    /**
     * Side margin in pixels that fitScale subtracts twice from the width. At least 12 pixels are
     * always taken off.
     */
    int hudMargin;
    /**
     * Centred message drawn over the view by drawChatOverlay when it is not null or empty.
     */
    String bannerText;
    Scene scene;
    private int sceneCacheIndex;
    ResourceDownloader resources;
    int sceneBuilds;
    MatchEvents matchEvents;
    /**
     * Pixels that the dynamic and "Full" zoom modes keep free below the field for a menu;
     * drawField clamps negative values to 0.
     */
    int reservedHeight;
    volatile String redName;
    /**
     * With this set and no match state, drawField paints only the sky or scene background, warms
     * the banner cache and draws the chat.
     */
    boolean introMode;
    volatile String blueName;
    RoomOverlay roomOverlay;
    volatile BitmapImage tournamentLogo;
    /**
     * Counts the emoji bubble images drawn, one per bubble per frame.
     */
    int bubblesDrawn;
    volatile BitmapImage redTeamShield;
    EmojiManager emojiManager;
    volatile BitmapImage blueTeamShield;
    BallRenderer ballRenderer;
    private TextFont nameFont;
    private final TextFont smallFont = new TextFont("SansSerif", 0, 13);
    private final TextFont bigFont = new TextFont("Arial Black", 0, 34);
    private final TextFont mediumFont = new TextFont("Arial Black", 0, 20);
    private final TextFont tinyFont = new TextFont("SansSerif", 0, 12);
    private final DashedStroke normalStroke = new DashedStroke(3.0f, 0, 1);
    private final DashedStroke wideStroke = new DashedStroke(2.0f);
    private final DashedStroke dashedStroke = new DashedStroke(3.0f, 0, 1, 10.0f, new float[]{15f, 15f}, 0f);
    /**
     * Scratch shapes reused across calls to avoid allocation. Each use sets the geometry before
     * drawing, so no value carries from one use to the next.
     */
    private final Rectangle2D.DoubleRectangle tmpRect = new Rectangle2D.DoubleRectangle();
    private final Line.DoubleLine tmpLine = new Line.DoubleLine();
    private final Arc.DoubleArc tmpArc = new Arc.DoubleArc();
    private final Ellipse.DoubleEllipse tmpEllipse = new Ellipse.DoubleEllipse();
    String footerText = "";
    /**
     * Id of the player followed by the camera and ringed on screen. A negative value means none is
     * selected.
     */
    int selectedId = -1;
    /**
     * Player id to {emoji index, start time in ms}, used to time the pop-in animation of each
     * bubble.
     */
    private final Map<Integer, long[]> bubbleTimers = new HashMap<>();
    boolean showCrowd = true;
    boolean showNames = true;
    boolean showHighlights = true;
    boolean antialias = true;
    private final DashedStroke thinStroke = new DashedStroke(1.0f, 0, 1);
    /**
     * Desaturated copy of each source image, keyed by object identity. Entries are never removed.
     */
    private final IdentityHashMap<BitmapImage, BitmapImage> grayscaleCache = new IdentityHashMap<>();
    private final RoundRect.RoundRectDouble roundRectShape = new RoundRect.RoundRectDouble();
    private final Ellipse.DoubleEllipse ellipseShape = new Ellipse.DoubleEllipse();
    private final Rectangle2D.DoubleRectangle rectShape = new Rectangle2D.DoubleRectangle();
    /** Below 1 the room's match view is drawn with that share of the pixels (nh_resolucion). */
    double resolution = 1.0;
    /**
     * Reduced-size frame for resolution below 1. It is reused while its size matches the current
     * small width and height.
     */
    private BitmapImage smallFrame;
    /**
     * Zoom used in ZOOM_FIXED mode; a value that is not positive falls back to 1.0.
     */
    double fixedZoom = 1.0;
    int zoomMode = ZOOM_AUTO;
    /**
     * Zoom applied in the last frame, handed to the weather renderer.
     */
    double currentZoom = 1.0;
    final RopeSimulation ropeSimulation = new RopeSimulation();
    final StadiumRenderer stadiumRenderer = new StadiumRenderer();
    final WeatherRenderer weatherRenderer = new WeatherRenderer();
    private final GeneralPath2.DoublePathShape pathShape = new GeneralPath2.DoublePathShape();

    /** Accumulated nanoseconds spent in each render phase. */
    final long[] timings = new long[5];

    boolean useScene = true;
    /**
     * Two-slot banner cache filled round-robin by sceneImage. The same index in cachedScales and
     * cachedThemes gives the scale and theme key of each bitmap.
     */
    private final BitmapImage[] cachedScenes = new BitmapImage[2];
    private final double[] cachedScales = new double[2];
    volatile String themeName = "nanduti";
    private final String[] cachedThemes = new String[2];
    /**
     * One down-scaled copy per ball or avatar image, keyed by identity. It is cleared all at once
     * when it grows past 200 entries.
     */
    private final IdentityHashMap<BitmapImage, BitmapImage> scaledCache = new IdentityHashMap<>();
    /**
     * Cached field bitmaps: index 0 holds the normal view and index 1 the grayscale view.
     * frameArrays holds their pixel arrays and frameKeys the keys they were built with.
     */
    private final BitmapImage[] frameImages = new BitmapImage[2];
    private final int[][] frameArrays = new int[2][];
    private final Object[][] frameKeys = new Object[2][];
    /**
     * The cached field path is off unless pixel access is available.
     */
    boolean cacheDisabled = !RenderFlags.pixelAccess;

    /**
     * Compares two keys element by element. Identical references or equal values match; a null
     * array never matches, so an empty cache slot always counts as changed. Boxed numbers such as
     * the scale compare by value through equals.
     */
    private static boolean sameKeys(Object[] a, Object[] b) {
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            Object x = a[i];
            Object y = b[i];
            if (x != y && (x == null || !x.equals(y))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The flag is set before the load, so a missing logo stays null and is not looked up again.
     */
    static BitmapImage torneoLogo() {
        if (!torneoLogoLoaded) {
            torneoLogoLoaded = true;
            torneoLogoImage = LobbyScreen.loadImage("/img/torneo-logo.png");
        }
        return torneoLogoImage;
    }

    /**
     * Linear blend per channel that drops alpha. For example, blending 0x000000 towards 0xFF0000
     * at t = 0.5 gives red round(127.5) = 128, so the result is 0x800000.
     */
    private static int blendColors(int from, int to, double t) {
        double inverse = 1.0 - t;
        int red = (int) Math.round((from >> 16 & 0xff) * inverse + (to >> 16 & 0xff) * t);
        int green = (int) Math.round((from >> 8 & 0xff) * inverse + (to >> 8 & 0xff) * t);
        return (int) Math.round((from & 0xff) * inverse + (to & 0xff) * t) | (red << 16 | green << 8);
    }

    /**
     * Moves cameraX and cameraY a fraction of the way towards a target, then clamps them to the
     * stadium plus the crowd margin. Body positions are extrapolated by velocity * time so that
     * the camera follows the same interpolated positions that are drawn.
     */
    private void updateCamera(Stadium s, MatchState state, PhysicsBody selected, double time, double viewWidth,
            double viewHeight, double delta) {
        double targetX;
        double targetY;
        if (state != null) {
            // With cameraFollow the camera centres on the selected player alone.
            if (selected != null && s.cameraFollow) {
                targetX = selected.x + selected.vx * time;
                targetY = selected.y + selected.vy * time;
            } else {
                PhysicsBody ball = state.getBall();
                targetX = ball.x + ball.vx * time;
                double ballY = ball.y + ball.vy * time;
                if (selected != null) {
                    double playerX = selected.x + selected.vx * time;
                    double playerY = selected.y + selected.vy * time;
                    double midX = (targetX + playerX) * 0.5;
                    double midY = (ballY + playerY) * 0.5;
                    double halfWidth = viewWidth * 0.5;
                    double halfHeight = viewHeight * 0.5;
                    // The target is limited to a window that keeps the player at least 50 units
                    // inside the view edge. For example, with halfWidth 300, the player at x 0 and
                    // the ball at 800, the midpoint 400 exceeds 250, so targetX becomes 250.
                    double minX = playerX - halfWidth + 50.0;
                    double minY = playerY - halfHeight + 50.0;
                    targetX = playerX + halfWidth - 50.0;
                    targetY = playerY + halfHeight - 50.0;
                    // Keep the selected player inside the view while following the midpoint.
                    if (!(midX > targetX)) {
                        if (midX < minX) {
                            targetX = minX;
                        } else {
                            targetX = midX;
                        }
                    }
                    if (!(midY > targetY)) {
                        if (midY < minY) {
                            targetY = minY;
                        } else {
                            targetY = midY;
                        }
                    }
                } else {
                    targetY = ballY;
                }
            }
        } else {
            // NaN marks "no target". The camera then keeps its position but is still clamped
            // below.
            targetX = Double.NaN;
            targetY = Double.NaN;
        }
        // Smoothing rate per frame: 4% of the gap at 60 fps or slower (step is capped at 1), and
        // 2% at 120 fps, where delta 1/120 gives step 0.5.
        double step = 60.0 * delta;
        if (step > 1.0) {
            step = 1.0;
        }
        if (!Double.isNaN(targetX) && !Double.isNaN(targetY)) {
            double rate = step * 0.04;
            cameraX = cameraX + (targetX - cameraX) * rate;
            cameraY = cameraY + (targetY - cameraY) * rate;
        }
        // Frozen motion leaves no room for the crowd, so the camera is clamped to the bare stadium
        // size.
        double margin;
        if (freezeMotion) {
            margin = 0.0;
        } else {
            margin = stadiumRenderer.cameraMargin();
        }
        double limitX = s.width + margin;
        double limitY = s.height + margin;
        // A view wider than the whole playable span centres on 0. Otherwise the view edge is held
        // at the limit; for example, width 400, margin 0 and viewWidth 600 cap cameraX at 400 -
        // 300 = 100.
        if (viewWidth > limitX * 2.0) {
            cameraX = 0.0;
        } else {
            double halfWidth = viewWidth * 0.5;
            if (cameraX + halfWidth > limitX) {
                cameraX = limitX - halfWidth;
            } else if (cameraX - halfWidth < -limitX) {
                cameraX = -limitX + halfWidth;
            }
        }
        // The vertical clamp follows the same rules as the horizontal one, with early returns once
        // cameraY is set.
        if (viewHeight > 2.0 * limitY) {
            cameraY = 0.0;
            return;
        }
        double halfHeight = 0.5 * viewHeight;
        if (cameraY + halfHeight > limitY) {
            cameraY = limitY - halfHeight;
            return;
        }
        if (cameraY - halfHeight < -limitY) {
            cameraY = -limitY + halfHeight;
        }
    }

    /**
     * Names up to 80 units wide are centred under the disc. Wider names start one unit inside an
     * 80 by 17 clip box, so their right end is cut off.
     */
    private void drawPlayerName(CanvasGraphics g, String name, double x, double y) {
        int width = measureText(g, smallFont, name);
        if (width <= 80) {
            drawText(g, smallFont, name, x - width / 2.0, y + 30.5);
            return;
        }
        Shape savedClip = g.getClip();
        tmpRect.setRect(x - 40.0, y + 16.0, 80.0, 17.0);
        g.clip(tmpRect);
        drawText(g, smallFont, name, x - 39.0, y + 30.5);
        g.setClip(savedClip);
    }

    /**
     * Text shown for a zoom mode. Positive steps use 1 + (mode - 1) * 0.25 and drop the decimal
     * for whole factors: mode 3 gives "Full 1.5x", and mode 5 gives "Full 2x".
     */
    static String zoomModeLabel(int mode) {
        if (mode == -2) {
            return "cancha entera";
        }
        if (mode == -1) {
            return "Dynamic";
        }
        if (mode == 0) {
            return "Restricted 840x410";
        }
        double factor = (mode - 1) * 0.25 + 1.0;
        return "Full " + (factor == Math.rint(factor) ? String.valueOf((int) factor) : String.valueOf(factor)) + "x";
    }

    /** Fills the shape with the texture, reusing a pre-rendered bitmap at the current scale when possible. */
    private boolean drawTexturedShape(CanvasGraphics g, Stadium s, BitmapImage texture, Shape shape) {
        // A null result means that no texture is loaded, and the caller then paints a plain fill.
        BitmapImage usable = grayscaleOf(texture);
        if (usable == null) {
            return false;
        }
        AffineTransform transform = g.getTransform();
        double scaleX = transform.getScaleX();
        double scaleY = transform.getScaleY();
        double halfWidth = s.bgWidth;
        double halfHeight = s.bgHeight;
        // The bitmap covers the whole background at device resolution, because bgWidth and
        // bgHeight are half-extents. For example, bgWidth 420 at scale 1.5 needs ceil(1260) = 1260
        // pixels.
        long pixelWidth = (long) Math.ceil(halfWidth * 2.0 * scaleX);
        long pixelHeight = (long) Math.ceil(halfHeight * 2.0 * scaleY);
        // The bitmap path needs a shear-free transform and at most 12 million pixels. It is
        // skipped inside the field cache render, which already draws at its own scale into a
        // bitmap.
        if (!inCacheRender && transform.getShearX() == 0.0 && transform.getShearY() == 0.0 && pixelWidth >= 1L
                && pixelHeight >= 1L && pixelWidth * pixelHeight <= 12000000L) {
            // The key is the stadium, the source image and both scales; the shape itself is not
            // part of it.
            if (lastScaledImage == null || lastScaledStadium != s || lastScaledSource != usable
                    || lastScaleX != scaleX || lastScaleY != scaleY) {
                BitmapImage prerendered = new BitmapImage((int) pixelWidth,
                        (int) pixelHeight, 2);
                CanvasGraphics prerenderGraphics = prerendered.createRaster();
                prerenderGraphics.scale(scaleX, scaleY);
                prerenderGraphics.translate(halfWidth, halfHeight);
                drawTextureClip(prerenderGraphics, usable, shape);
                prerenderGraphics.dispose();
                lastScaledImage = prerendered;
                lastScaledStadium = s;
                lastScaledSource = usable;
                lastScaleX = scaleX;
                lastScaleY = scaleY;
            }
            // Device position of the world point (-halfWidth, -halfHeight). For example, scale 2,
            // translate 400 and halfWidth 300 give -200.
            double drawX = transform.getScaleX() * -halfWidth + transform.getTranslateX();
            double drawY = transform.getScaleY() * -halfHeight + transform.getTranslateY();
            g.setTransform(IDENTITY_TRANSFORM);
            g.drawImage(lastScaledImage, (int) Math.round(drawX), (int) Math.round(drawY), null);
            g.setTransform(transform);
            return true;
        }
        // Sheared, huge or cache-render cases tile the texture straight through g.
        drawTextureClip(g, usable, shape);
        return true;
    }

    private void drawPitchImage(CanvasGraphics g, PitchRenderer.PitchImage pitch) {
        BitmapImage source;
        // In grayscale mode the pitch's pre-shaded image is used when it has one; otherwise the
        // normal image is used.
        if (!grayscaleMode || (source = pitch.shadedImage) == null) {
            source = pitch.image;
        }
        AffineTransform transform = g.getTransform();
        double scaleX = transform.getScaleX();
        double scaleY = transform.getScaleY();
        // Pixel size of the pitch at the current scale, which also decides whether the
        // resampled-bitmap path is allowed (12 million pixels at most).
        long pixelWidth = (long) Math.ceil(pitch.unitWidth * scaleX);
        long pixelHeight = (long) Math.ceil(pitch.unitHeight * scaleY);
        RenderingHints.RenderingKey interpolation = RenderingHints.KEY_INTERPOLATION;
        Object previousHint = g.getRenderingHint(interpolation);
        if (!inCacheRender && transform.getShearX() == 0.0 && transform.getShearY() == 0.0 && pixelWidth >= 1L
                && pixelHeight >= 1L && pixelWidth * pixelHeight <= 12000000L) {
            // The resampled bitmap is rebuilt only when the source or a scale changes, so panning
            // with a steady zoom reuses it.
            if (shadowImage == null || shadowSource != source || (shadowScaleX != scaleX || shadowScaleY != scaleY)) {
                BitmapImage scaled = new BitmapImage((int) pixelWidth, (int) pixelHeight, 1);
                CanvasGraphics scaledGraphics = scaled.createRaster();
                scaledGraphics.setRenderingHint(interpolation, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                scaledGraphics.drawImage(source, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
                scaledGraphics.dispose();
                shadowImage = scaled;
                shadowSource = source;
                shadowScaleX = scaleX;
                shadowScaleY = scaleY;
            }
            // Top-left of the pitch in device pixels, since the image is centred on the world
            // origin.
            double drawX = scaleX * -pitch.unitWidth / 2.0 + transform.getTranslateX();
            double drawY = scaleY * -pitch.unitHeight / 2.0 + transform.getTranslateY();
            g.setTransform(IDENTITY_TRANSFORM);
            g.drawImage(shadowImage, (int) Math.round(drawX), (int) Math.round(drawY), null);
            g.setTransform(transform);
            return;
        }
        // The direct path sets bilinear filtering for the stretch and restores the previous hint
        // afterwards; the hint is left as set when g had none before.
        g.setRenderingHint(interpolation, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Direct path: the image is centered on the world origin and stretched to pitch.unitWidth
        // by pitch.unitHeight units.
        AffineTransform placement = AffineTransform.createTranslation(-pitch.unitWidth / 2.0, -pitch.unitHeight / 2.0);
        placement.scale(pitch.unitWidth / source.getWidth(), pitch.unitHeight / source.getHeight());
        g.drawImage(source, placement, null);
        if (previousHint != null) {
            g.setRenderingHint(interpolation, previousHint);
        }
    }

    /**
     * Draws a square image centred on (x, y) with the given radius. A uniform, shear-free
     * transform with a 4 to 512 pixel result uses a pre-scaled bitmap; anything else falls back to
     * a transformed draw.
     */
    private void drawBallImage(CanvasGraphics g, BitmapImage image, double x, double y, double radius) {
        BitmapImage source = image;
        AffineTransform transform = g.getTransform();
        double scaleX = transform.getScaleX();
        double scaleY = transform.getScaleY();
        double diameter = radius * 2.0;
        // Size in device pixels, which is also the cache's check that the stored copy still fits:
        // a different width forces a rebuild.
        int size = (int) Math.round(diameter * scaleX);
        if (transform.getShearX() == 0.0 && transform.getShearY() == 0.0 && !(scaleX <= 0.0)
                && !(Math.abs(scaleX - scaleY) > 1e-09) && size >= 4 && size <= 512) {
            BitmapImage scaled = scaledCache.get(image);
            if (scaled == null || scaled.getWidth() != size) {
                // Once the cache holds more than 200 images, all of them are dropped before the
                // new one is added.
                if (scaledCache.size() > 200) {
                    scaledCache.clear();
                }
                // Halve the image step by step (at most six times) before the final resize.
                int step = 0;
                while (true) {
                    if (step <= 6) {
                        // A step is final when halving again would go below the target size, or
                        // after six halvings. For example, with source 512 and size 40, the steps
                        // go 256, 128, 64, and then straight to 40 because 32 < 40.
                        boolean last = step == 6 || !(source.getWidth() / 2 >= size && source.getHeight() / 2 >= size);
                        int targetWidth = last ? size : source.getWidth() / 2;
                        int targetHeight = last ? size : source.getHeight() / 2;
                        scaled = new BitmapImage(targetWidth, targetHeight, 3);
                        CanvasGraphics scaledGraphics = scaled.createRaster();
                        scaledGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                        scaledGraphics.drawImage(source, 0, 0, targetWidth, targetHeight, null);
                        scaledGraphics.dispose();
                        if (!last) {
                            step++;
                            source = scaled;
                            continue;
                        }
                    } else {
                        scaled = source;
                    }
                    scaledCache.put(image, scaled);
                    break;
                }
            }
            // Device position of the ball centre. The bitmap is then drawn with its top-left half
            // its size up and to the left.
            double centerX = scaleX * x + transform.getTranslateX();
            double centerY = scaleY * y + transform.getTranslateY();
            g.setTransform(IDENTITY_TRANSFORM);
            double half = size / 2.0;
            g.drawImage(scaled, (int) Math.round(centerX - half), (int) Math.round(centerY - half), null);
            g.setTransform(transform);
            return;
        }
        // Transformed fallback, which maps the image onto the 2r square around (x, y) with
        // bilinear filtering.
        RenderingHints.RenderingKey interpolation = RenderingHints.KEY_INTERPOLATION;
        Object previousHint = g.getRenderingHint(interpolation);
        g.setRenderingHint(interpolation, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        AffineTransform placement = AffineTransform.createTranslation(x - radius, y - radius);
        placement.scale(diameter / image.getWidth(), diameter / image.getHeight());
        g.drawImage(image, placement, null);
        if (previousHint != null) {
            g.setRenderingHint(interpolation, previousHint);
        }
    }

    /** Draws the static field from a cached bitmap; returns false when the caller must draw it directly. */
    private boolean drawCachedField(CanvasGraphics g, Stadium s, PitchRenderer.PitchImage pitch, int background,
            int clipX, int clipY, int clipWidth, int clipHeight, double originX, double originY, double scale) {
        // With caching disabled the caller always draws the arena itself.
        if (cacheDisabled) {
            return false;
        }
        // Cached pixels are copied 1:1, so g must hold a pure whole-pixel translation; the zoom is
        // passed in separately as scale.
        AffineTransform ctm = g.getTransform();
        if (ctm.getScaleX() == 1.0 && ctm.getScaleY() == 1.0 && ctm.getShearX() == 0.0 && ctm.getShearY() == 0.0
                && ctm.getTranslateX() == Math.rint(ctm.getTranslateX())
                && ctm.getTranslateY() == Math.rint(ctm.getTranslateY())) {
            // Pixel size of the cached bitmap: the padded world bounds times the zoom. It must be
            // at least 8 by 8 pixels and at most 16 million pixels.
            double[] bounds = computeCachedBounds(s, pitch);
            long cw = (long) Math.ceil((bounds[2] - bounds[0]) * scale);
            long ch = (long) Math.ceil((bounds[3] - bounds[1]) * scale);
            if (cw >= 8L && ch >= 8L && cw * ch <= 16000000L) {
                // sx and sy are the device position of the world origin after the camera offset;
                // dx and dy are where the bitmap's top-left corner lands.
                double sx = originX - cameraX * scale;
                double sy = originY - cameraY * scale;
                double drawX = sx + bounds[0] * scale;
                double drawY = sy + bounds[1] * scale;
                int dx = (int) Math.round(drawX);
                int dy = (int) Math.round(drawY);
                int clipRight = clipX + clipWidth;
                int clipBottom = clipY + clipHeight;
                int imageWidth = (int) cw;
                int right = dx + imageWidth;
                int imageHeight = (int) ch;
                int bottom = dy + imageHeight;
                // True when the bitmap covers the whole clip rectangle, so that no background
                // bands need filling.
                boolean full = dx <= clipX && dy <= clipY && right >= clipRight && bottom >= clipBottom;
                int backgroundType = s.bgType;
                // A concrete arena without a pitch image also draws a textured outside area that
                // reaches to the view bounds. When the bitmap does not cover the view, that area
                // could not be reproduced by a plain band fill, so the direct path is used.
                if (backgroundType == 2 && pitch == null && !full) {
                    return false;
                }
                // The textures that will actually be painted, in their grayscale versions when
                // that mode is on. They go into the key, so a newly loaded texture forces a
                // rebuild.
                ResourceDownloader fieldResources = resources;
                BitmapImage fieldTexture = fieldResources == null ? null
                        : grayscaleOf(backgroundType == 1 ? fieldResources.grassImage
                                : backgroundType == 2 ? fieldResources.concreteImage : null);
                ResourceDownloader outsideResources = resources;
                BitmapImage outsideTexture = outsideResources != null && s.bgType == 2
                        ? grayscaleOf(outsideResources.concrete2Image) : null;
                BitmapImage pitchSource;
                if (pitch == null) {
                    pitchSource = null;
                } else if (!grayscaleMode || (pitchSource = pitch.shadedImage) == null) {
                    pitchSource = pitch.image;
                }
                // Every input that changes the cached pixels is in this key: stadium, zoom,
                // grayscale, stroke, antialias, pitch and its chosen image, both textures,
                // background colour and both tint words.
                Object[] key = {s, scale, grayscaleMode, thinStrokeEnabled, antialias, pitch, pitchSource, fieldTexture,
                        outsideTexture, background, tintLow, tintHigh};
                // Normal and grayscale views keep separate slots, so entering or leaving the pause
                // delay does not throw away the other view.
                int cacheIndex = grayscaleMode ? 1 : 0;
                int otherIndex = 1 - cacheIndex;
                if (!sameKeys(key, frameKeys[cacheIndex])) {
                    // A changed key for a slot that already holds a bitmap returns false (direct
                    // drawing) until the same new key has been seen for 120 ms. During a smooth
                    // zoom the scale changes every frame, so the pending key keeps resetting and
                    // no bitmap is built until the zoom settles. An empty slot is built at once.
                    long now = System.nanoTime();
                    // A changed key only rebuilds the cache once it has stayed the same for 120 ms.
                    if (frameImages[cacheIndex] != null && (!sameKeys(key, pendingKey) || now - pendingKeyTime < 120_000_000L)) {
                        if (!sameKeys(key, pendingKey)) {
                            pendingKey = key;
                            pendingKeyTime = now;
                        }
                        return false;
                    }
                    // The other slot is kept only when it was built for the same stadium and
                    // scale; otherwise it is dropped to free its pixels.
                    Object[] otherKey = frameKeys[otherIndex];
                    if (otherKey != null && (otherKey[0] != s || !otherKey[1].equals(scale))) {
                        frameImages[otherIndex] = null;
                        frameArrays[otherIndex] = null;
                        frameKeys[otherIndex] = null;
                    }
                    // Rendering starts from the background colour, then maps the world bounds'
                    // top-left corner to pixel (0, 0) at the cache zoom.
                    BitmapImage img = new BitmapImage(imageWidth, imageHeight, 1);
                    CanvasGraphics ig = img.createRaster();
                    applyRenderingHints(ig);
                    ig.setColor(colorOf(background));
                    ig.fillRect(0, 0, imageWidth, imageHeight);
                    ig.scale(scale, scale);
                    ig.translate(-bounds[0], -bounds[1]);
                    // The flag is cleared in finally, so an exception during the arena drawing
                    // cannot leave withAlpha's tint and the nested caches switched off.
                    inCacheRender = true;
                    try {
                        drawArenaContent(ig, s, pitch, bounds[0], bounds[1], bounds[2], bounds[3]);
                    } finally {
                        inCacheRender = false;
                        ig.dispose();
                    }
                    frameImages[cacheIndex] = img;
                    frameKeys[cacheIndex] = key;
                    pendingKey = null;
                    // The new image's pixels, for the direct copy into pixelBuffer and for the
                    // fog overlay. Nothing draws on the image again, so the borrow ends at once.
                    frameArrays[cacheIndex] = img.getPixels2();
                    // pixelBuffer copies read frameArrays; this call ends the pixel borrow on the
                    // image once the array has been taken.
                    img.releaseArray();
                    cacheBuilds++;
                }
                // When the bitmap does not reach the clip edges, these steps fill the uncovered
                // top and bottom bands across the full clip width, then the left and right bands
                // only between them. The fill uses the background mixed with tintHigh.
                if (!full) {
                    g.setColor(new Color(mixColor(colorOf(background).getRawValue() & 0xffffff, tintHigh)));
                    if (dy > clipY) {
                        g.fillRect(clipX, clipY, clipWidth, Math.min(dy, clipBottom) - clipY);
                    }
                    if (bottom < clipBottom) {
                        g.fillRect(clipX, Math.max(bottom, clipY), clipWidth, clipBottom - Math.max(bottom, clipY));
                    }
                    int overlapTop = Math.max(clipY, dy);
                    int overlapBottom = Math.min(clipBottom, bottom);
                    if (overlapBottom > overlapTop) {
                        if (dx > clipX) {
                            g.fillRect(clipX, overlapTop, Math.min(dx, clipRight) - clipX, overlapBottom - overlapTop);
                        }
                        if (right < clipRight) {
                            g.fillRect(Math.max(right, clipX), overlapTop, clipRight - Math.max(right, clipX),
                                    overlapBottom - overlapTop);
                        }
                    }
                }
                // Part of the bitmap that falls inside the clip, in device coordinates before g's
                // translation.
                int drawLeft = Math.max(clipX, dx);
                int drawTop = Math.max(clipY, dy);
                int drawRight = Math.min(clipRight, right);
                int drawBottom = Math.min(clipBottom, bottom);
                if (drawRight > drawLeft && drawBottom > drawTop) {
                    // pixelBuffer is indexed in device pixels, so g's integer translation is added
                    // back.
                    int bufferX = drawLeft + (int) ctm.getTranslateX();
                    int bufferY = drawTop + (int) ctm.getTranslateY();
                    // Outside grayscale mode the weather renderer may return a fogged copy of the
                    // cached pixels, which is then copied in place of the plain ones.
                    int[] effectsLayer;
                    if (grayscaleMode) {
                        effectsLayer = null;
                    } else {
                        effectsLayer = weatherRenderer.getFogOverlay(frameArrays[cacheIndex],
                                frameImages[cacheIndex].getWidth(), frameImages[cacheIndex].getHeight(), scale);
                    }
                    // The direct copy runs only when the whole target rectangle fits inside
                    // pixelBuffer; otherwise the bitmap is drawn through g.
                    if (pixelBuffer != null && bufferX >= 0 && bufferY >= 0) {
                        int copyWidth = drawRight - drawLeft;
                        if (bufferX + copyWidth <= bufferWidth) {
                            int copyHeight = drawBottom - drawTop;
                            if (bufferY + copyHeight <= bufferHeight) {
                                SHARED_DATA.copy(effectsLayer != null ? effectsLayer : frameArrays[cacheIndex],
                                        frameImages[cacheIndex].getWidth(), drawLeft - dx, drawTop - dy, pixelBuffer,
                                        bufferWidth, bufferX, bufferY, copyWidth, copyHeight);
                                weatherRenderer.fogOnCourt = effectsLayer != null;
                                // On success, g is left in world coordinates (origin at sx, sy,
                                // scaled by the zoom), which drawField uses instead of its own
                                // translate and scale.
                                g.translate(sx, sy);
                                g.scale(scale, scale);
                                cacheHits++;
                                return true;
                            }
                        }
                    }
                    // Fallback path: the same region is drawn through g, without the fog overlay.
                    g.drawImage(frameImages[cacheIndex], drawLeft, drawTop, drawRight, drawBottom, drawLeft - dx,
                            drawTop - dy, drawRight - dx, drawBottom - dy, null);
                }
                g.translate(sx, sy);
                g.scale(scale, scale);
                cacheHits++;
                return true;
            }
        }
        return false;
    }

    /**
     * Builds three outlines in the 508 by 86 default-banner space. The left and right outlines are
     * the red and blue side panels, and the third is the centre board, with a tab that reaches
     * down to y 83 under the clock.
     */
    private static GeneralPath2.DoublePathShape[] buildStandsPaths() {
        GeneralPath2.DoublePathShape[] paths = new GeneralPath2.DoublePathShape[3];
        GeneralPath2.DoublePathShape leftStand = new GeneralPath2.DoublePathShape();
        paths[0] = leftStand;
        leftStand.moveTo(0.0, 48.0);
        leftStand.lineTo(0.0, 25.0);
        addRoundedCorner(leftStand, 0.0, 25.0, 0.0, 12.0, 13.0, 12.0);
        leftStand.lineTo(186.0, 12.0);
        leftStand.lineTo(186.0, 48.0);
        leftStand.closePath();
        GeneralPath2.DoublePathShape rightStand = new GeneralPath2.DoublePathShape();
        rightStand.moveTo(322.0, 12.0);
        rightStand.lineTo(508.0, 12.0);
        rightStand.lineTo(508.0, 35.0);
        addRoundedCorner(rightStand, 508.0, 35.0, 508.0, 48.0, 495.0, 48.0);
        rightStand.lineTo(322.0, 48.0);
        rightStand.closePath();
        paths[1] = rightStand;
        // paths[2] is stored before the outline is finished; the same object receives the rest of
        // the segments.
        GeneralPath2.DoublePathShape centerStand = new GeneralPath2.DoublePathShape();
        centerStand.moveTo(170.0, 12.0);
        centerStand.lineTo(338.0, 12.0);
        centerStand.lineTo(338.0, 34.0);
        addRoundedCorner(centerStand, 338.0, 34.0, 338.0, 48.0, 324.0, 48.0);
        centerStand.lineTo(307.0, 48.0);
        addRoundedCorner(centerStand, 307.0, 48.0, 301.0, 48.0, 301.0, 54.0);
        centerStand.lineTo(301.0, 70.0);
        paths[2] = centerStand;
        addRoundedCorner(centerStand, 301.0, 70.0, 301.0, 83.0, 288.0, 83.0);
        centerStand.lineTo(220.0, 83.0);
        addRoundedCorner(centerStand, 220.0, 83.0, 207.0, 83.0, 207.0, 70.0);
        centerStand.lineTo(207.0, 54.0);
        addRoundedCorner(centerStand, 207.0, 54.0, 207.0, 48.0, 201.0, 48.0);
        centerStand.lineTo(184.0, 48.0);
        addRoundedCorner(centerStand, 184.0, 48.0, 170.0, 48.0, 170.0, 34.0);
        centerStand.closePath();
        return paths;
    }

    /**
     * Draws one frame. It sets up the view for the zoom mode, lays down the arena (cached or
     * direct), then draws the crowd, ropes, joints, edge pointers, names, discs, other bodies,
     * rope fronts and emoji bubbles in world coordinates. After that it restores device space for
     * the weather, match events, room overlay and HUD, adding the time of each phase into timings.
     */
    private void drawField(CanvasGraphics g, int width, int height, Stadium s, MatchState engine, List<Player> items,
            Jersey[] colors, double delta) {
        // During the match delay the extrapolation time is 0, so bodies are drawn at their stored
        // positions.
        double time = effectiveTime(engine, delta);
        applyRenderingHints(g);
        AffineTransform originalTransform = g.getTransform();
        Shape originalClip = g.getClip();
        // frameDelta is wall-clock seconds since the previous frame and is 0 on the first frame.
        // The camera, crowd, ropes and weather animate with it, while time drives the position
        // extrapolation.
        long frameNow = System.nanoTime();
        long previousFrame = lastFrameNanos;
        double frameDelta;
        if (previousFrame == 0L) {
            frameDelta = 0.0;
        } else {
            frameDelta = (frameNow - previousFrame) / 1E09;
        }
        lastFrameNanos = frameNow;
        // With no match, the intro view only paints the background, resets the overtime animation,
        // warms the banner cache and draws the chat.
        if (introMode && engine == null) {
            Scene sc = scene;
            if (sc != null && Scene.modernStyle) {
                sc.drawBackground(g, 0, 0, width, height);
            } else {
                g.setColor(colorSkyBlue);
                g.fillRect(0, 0, width, height);
            }
            overtimeStartNanos = 0L;
            if (!freezeMotion && !skipHud) {
                preloadScene(g, width);
            }
            if (!skipHud) {
                drawChatOverlay(g, width, height, 36);
            }
            return;
        }
        // Grayscale mode is derived fresh each frame from the match delay.
        grayscaleMode = engine != null && engine.delay > 0;
        long[] tint;
        // Frozen motion gets no weather palette, so both tint words are 0 and mixColor leaves
        // colours unchanged.
        if (freezeMotion) {
            tint = null;
        } else {
            tint = weatherRenderer.palette();
        }
        tintLow = tint == null ? 0L : tint[0];
        weatherRenderer.fogOnCourt = false;
        tintHigh = tint == null ? 0L : tint[1];
        tintActive = false;
        // With a tournament running, player outlines take their team colour.
        RoomOverlay ro = roomOverlay;
        boolean flagged = ro != null && ro.tournamentActive;
        PitchRenderer pr = pitchRenderer;
        PitchRenderer.PitchImage pitch;
        if (pr == null) {
            pitch = null;
        } else {
            pitch = pr.requestPitch(s);
        }
        // A pitch image brings its own background colour; otherwise concrete arenas use a fixed
        // colour and all others use the stadium's own.
        int background = pitch != null ? pitch.backgroundColor : s.bgType == 2 ? 5592405 : s.bgColor;
        int mode = zoomMode;
        boolean image;
        int topOffset;
        double viewHeight;
        double viewWidth;
        int fieldWidth;
        int fieldHeight;
        int fieldLeft;
        int fieldTop;
        double centerX;
        double centerY;
        // Auto zoom fits the whole field below a 36 pixel header. For example, with width 1000,
        // height 536 and a 420 by 200 field, the zoom is min(1000/840, 500/400) = 1.19, and the
        // camera is reset to the centre.
        if (mode == ZOOM_AUTO) {
            double boundsX = s.width;
            // A field with no positive size falls back to the background size, but to no less than
            // 420 by 200.
            double bw = !(boundsX > 0.0) ? Math.max(s.bgWidth, 420.0) : boundsX;
            double boundsY = s.height;
            double bh = !(boundsY > 0.0) ? Math.max(s.bgHeight, 200.0) : boundsY;
            double availableHeight = height - 36;
            double widthD = width;
            double zoom = Math.min(widthD / (bw * 2.0), availableHeight / (bh * 2.0));
            centerX = widthD / 2.0;
            centerY = 36 + availableHeight / 2.0;
            cameraX = 0.0;
            cameraY = 0.0;
            viewWidth = widthD / zoom;
            viewHeight = height / zoom;
            currentZoom = zoom;
            image = drawCachedField(g, s, pitch, background, 0, 0, width, height, centerX, centerY, zoom);
            if (!image) {
                g.setColor(colorOf(background));
                g.fillRect(0, 0, width, height);
                g.translate(centerX, centerY);
                g.scale(zoom, zoom);
            }
            topOffset = 0;
            fieldWidth = width;
            fieldHeight = height;
            fieldLeft = 0;
            fieldTop = 0;
        } else {
            fieldWidth = width;
            fieldHeight = height;
            if (mode == ZOOM_FIXED) {
                double zoom = fixedZoom;
                // A zoom that is not positive, or is NaN, is treated as 1.
                if (!(zoom > 0.0)) {
                    zoom = 1.0;
                }
                double widthD = width;
                centerX = widthD / 2.0;
                double heightD = height;
                centerY = heightD / 2.0;
                cameraX = savedCameraX;
                cameraY = savedCameraY;
                viewWidth = widthD / zoom;
                viewHeight = heightD / zoom;
                currentZoom = zoom;
                image = drawCachedField(g, s, pitch, background, 0, 0, width, height, centerX, centerY, zoom);
                if (!image) {
                    g.setColor(colorOf(background));
                    g.fillRect(0, 0, width, height);
                    g.translate(centerX, centerY);
                    g.scale(zoom, zoom);
                    g.translate(-cameraX, -cameraY);
                }
                topOffset = 0;
                fieldLeft = 0;
                fieldTop = 0;
            } else {
                int menuHeight = Math.max(0, reservedHeight);
                int zoomStep = zoomMode;
                int headerSpace;
                int viewLeft;
                int viewTop;
                double appliedZoom;
                // Restricted mode draws an 840 by 410 window below a 35 pixel header and paints
                // the surround. For example, width 1200, height 600 and no menu give fieldWidth
                // 840, availableHeight 565, topOffset (565 - 410) / 2 = 77 and viewTop 112.
                if (zoomStep == ZOOM_RESTRICTED) {
                    fieldWidth = Math.min(840, width);
                    int availableHeight = height - menuHeight - 35;
                    // The window never gets shorter than 60 pixels, even when the available height
                    // is smaller.
                    fieldHeight = Math.max(60, Math.min(410, availableHeight));
                    viewLeft = (width - fieldWidth) / 2;
                    topOffset = Math.max(0, (availableHeight - fieldHeight) / 2);
                    viewTop = topOffset + 35;
                    g.setColor(colorNight);
                    g.fillRect(0, 0, width, viewTop);
                    g.fillRect(0, viewTop + fieldHeight, width, height - viewTop - fieldHeight);
                    g.fillRect(0, viewTop, viewLeft, fieldHeight);
                    g.fillRect(viewLeft + fieldWidth, viewTop, width - viewLeft - fieldWidth, fieldHeight);
                    g.clipRect(viewLeft, viewTop, fieldWidth, fieldHeight);
                    fieldTop = viewTop;
                    fieldLeft = viewLeft;
                    // The restricted window reserves no menu space below the field and no header
                    // inside it, and its zoom is always 1.
                    menuHeight = 0;
                    headerSpace = 0;
                    appliedZoom = 1.0;
                } else {
                    // Dynamic zoom fits the 610 unit field height, plus the crowd margin on both
                    // sides, into the frame height.
                    if (zoomStep == ZOOM_DYNAMIC) {
                        appliedZoom = height / ((freezeMotion ? 0.0 : stadiumRenderer.verticalMargin()) * 2.0 + 610.0);
                    } else {
                        // "Full" steps: mode k gives 1 + (k - 1) * 0.25, so mode 1 is 1x.
                        zoomStep--;
                        appliedZoom = zoomStep * 0.25 + 1.0;
                    }
                    headerSpace = 35;
                    viewLeft = 0;
                    viewTop = 0;
                    fieldLeft = 0;
                    fieldTop = 0;
                    topOffset = 0;
                }
                int usableHeight = fieldHeight - headerSpace;
                // The menu space is kept only when at least 40 pixels of field stay visible. For
                // example, a usable height of 300 and a menu of 280 leave 20, so only 260 pixels
                // are reserved.
                int hudSpace = usableHeight - menuHeight < 40 ? Math.max(0, usableHeight - 40) : menuHeight;
                double fieldWidthD = fieldWidth;
                double visibleWidth = fieldWidthD / appliedZoom;
                // A stadium's maxViewWidth caps how much of its width shows. When the zoom would
                // reveal more, the zoom is raised so that exactly maxViewWidth fits.
                viewWidth = s.maxViewWidth;
                if (viewWidth > 0.0 && visibleWidth > viewWidth) {
                    appliedZoom = fieldWidthD / viewWidth;
                } else {
                    viewWidth = visibleWidth;
                }
                viewHeight = (usableHeight - hudSpace) / appliedZoom;
                currentZoom = appliedZoom;
                updateCamera(s, engine, findSelectedBody(engine, items), time, viewWidth, viewHeight, frameDelta);
                centerX = viewLeft + fieldWidthD / 2.0;
                // The centre shifts down by half the header and up by half the reserved menu
                // space, so the field is centred in what stays visible.
                centerY = viewTop + (fieldHeight + headerSpace - hudSpace) / 2.0;
                // The camera is known by now, so the cache path can place the bitmap; when it
                // declines, the same transform is built by hand below.
                image = drawCachedField(g, s, pitch, background, viewLeft, viewTop, fieldWidth, fieldHeight, centerX,
                        centerY, appliedZoom);
                if (!image) {
                    g.setColor(colorOf(background));
                    g.fillRect(viewLeft, viewTop, fieldWidth, fieldHeight);
                    g.translate(centerX, centerY);
                    g.scale(appliedZoom, appliedZoom);
                    g.translate(-cameraX, -cameraY);
                }
            }
        }
        long afterMorphs = System.nanoTime();
        timings[0] += afterMorphs - frameNow;
        // The direct path draws the arena over bounds that reach a full view width and height from
        // the camera on each side.
        if (!image) {
            double originX = cameraX;
            double originY = cameraY;
            drawArenaContent(g, s, pitch, originX - viewWidth, originY - viewHeight, originX + viewWidth,
                    originY + viewHeight);
        }
        // World colours are mixed with tintLow only when the arena came from the cached bitmap,
        // and the crowd gets tintHigh only then; drawn directly, both stay untinted.
        tintActive = image && tintLow != 0L;
        stadiumRenderer.tint = image ? tintHigh : 0L;
        if (!freezeMotion && stadiumRenderer.isActive()) {
            StadiumRenderer renderer = stadiumRenderer;
            renderer.grayscale = grayscaleMode;
            double halfWidth = viewWidth / 2.0;
            double halfHeight = viewHeight / 2.0;
            // The crowd is drawn over the visible rectangle widened by 40 units on each side and
            // 140 units above and below.
            renderer.draw(g, s, engine, cameraX - halfWidth - 40.0, cameraY - halfHeight - 140.0,
                    40.0 + (cameraX + halfWidth), cameraY + halfHeight + 140.0, frameDelta, pixelBuffer, bufferWidth,
                    bufferHeight);
        }
        if (engine != null) {
            RopeSimulation ropes = ropeSimulation;
            if (ropes.enabled) {
                ropes.grayscale = grayscaleMode;
                // The ropes update against the bodies first and draw their shadows here, under the
                // discs; their front parts are drawn after the bodies.
                ropes.update(s, engine.physics.bodies, time, frameDelta);
                double halfWidth = viewWidth / 2.0;
                double halfHeight = viewHeight / 2.0;
                // The pixel buffer is passed on only when pixel access is available.
                ropeSimulation.drawShadowClipped(g, cameraX - halfWidth, cameraY - halfHeight, cameraX + halfWidth,
                        cameraY + halfHeight, RenderFlags.pixelAccess ? pixelBuffer : null, bufferWidth, bufferHeight);
            }
        }
        Consumer<CanvasGraphics> listener = frameListener;
        if (listener != null && !freezeMotion && engine != null) {
            listener.accept(g);
        }
        // Joint lines are drawn only when there is no pitch image. A negative colour hides a
        // joint, and joints that point past the body list are skipped.
        g.setStroke(thinStrokeEnabled ? thinStroke : normalStroke);
        for (int i = 0; pitch == null && engine != null && i < s.joints.size(); i++) {
            Constraint joint = s.joints.get(i);
            if (joint.color >= 0 && joint.disc0 < engine.physics.bodies.size()
                    && joint.disc1 < engine.physics.bodies.size()) {
                PhysicsBody first = engine.physics.bodies.get(joint.disc0);
                PhysicsBody second = engine.physics.bodies.get(joint.disc1);
                g.setColor(colorOf(joint.color));
                tmpLine.setLine(first.x + first.vx * time, first.y + first.vy * time, second.x + second.vx * time,
                        second.y + second.vy * time);
                g.draw(tmpLine);
            }
        }
        long afterLines = System.nanoTime();
        timings[1] += afterLines - afterMorphs;
        // Edge pointers for the ball and every player that has a body. They are skipped in auto
        // zoom, where the whole field is visible.
        if (zoomMode != ZOOM_AUTO && !freezeMotion && engine != null) {
            PhysicsBody ball = engine.getBall();
            drawPointer(g, ball.x + ball.vx * time, ball.y + ball.vy * time, ball.color, viewWidth, viewHeight);
            for (int i = 0; i < items.size(); i++) {
                Player cp = items.get(i);
                PhysicsBody b = cp.body;
                if (b != null) {
                    drawPointer(g, b.x + b.vx * time, b.y + b.vy * time, cp.team.color, viewWidth, viewHeight);
                }
            }
        }
        g.setColor(colorOf(16777215));
        // Names under discs are skipped for the selected player; the selected player gets a
        // translucent 50 unit ring instead.
        for (int i = 0; engine != null && !freezeMotion && i < items.size(); i++) {
            Player cp = items.get(i);
            PhysicsBody b = cp.body;
            if (b != null) {
                if (showHighlights) {
                    Set<Integer> ids = highlightedIds;
                    if (ids != null && ids.contains(cp.id)) {
                        drawHighlightMarker(g, b.x + b.vx * time, b.y + b.vy * time);
                        // The marker's fallback bubble leaves its dots' colour set; names are white.
                        g.setColor(colorOf(16777215));
                    }
                }
                String name = cp.name;
                if (name != null) {
                    int id = cp.id;
                    int selected = selectedId;
                    if (id != selected || selected < 0) {
                        drawPlayerName(g, name, b.x + b.vx * time, b.y + b.vy * time);
                    }
                }
            }
        }
        PhysicsBody selectedBody = findSelectedBody(engine, items);
        if (selectedBody != null) {
            g.setColor(withAlpha(16777215, 77));
            tmpEllipse.setFrame(selectedBody.x + selectedBody.vx * time - 25.0,
                    selectedBody.y + selectedBody.vy * time - 25.0, 50.0, 50.0);
            g.draw(tmpEllipse);
        }
        long afterMarkers = System.nanoTime();
        timings[2] += afterMarkers - afterLines;
        // Player discs: an avatar image, then a striped jersey, then a flat fill, followed by a
        // label and an outline. A negative radius skips the player.
        g.setStroke(wideStroke);
        for (int i = 0; engine != null && i < items.size(); i++) {
            Player cp = items.get(i);
            PhysicsBody disc = cp.body;
            if (disc != null) {
                double r = disc.radius;
                if (!(r < 0.0)) {
                    double px = disc.x + disc.vx * time;
                    double py = disc.y + disc.vy * time;
                    Jersey jersey;
                    if (colors == null) {
                        jersey = null;
                    } else {
                        jersey = colors[cp.team.id];
                    }
                    tmpEllipse.setFrame(px - r, py - r, r * 2.0, r * 2.0);
                    Shape savedClip = g.getClip();
                    RoomOverlay avatars = roomOverlay;
                    BitmapImage ov;
                    // Avatars come from the room overlay only when faces are enabled and the
                    // player has no override.
                    if (avatars != null && !textureDisabled && cp.avatarOverride == null) {
                        ov = grayscaleOf(avatars.getShadowAvatar(cp.name));
                    } else {
                        ov = null;
                    }
                    if (ov != null) {
                        drawBallImage(g, ov, px, py, disc.radius);
                    } else if (jersey != null && jersey.stripes.length > 1) {
                        AffineTransform originalJersey = g.getTransform();
                        g.clip(tmpEllipse);
                        g.translate(px, py);
                        // The jersey type turns the stripes in steps of pi/128, so type 64 turns
                        // them by 90 degrees.
                        g.rotate(jersey.type * 3.141592653589793 / 128.0);
                        double stripeWidth = disc.radius * 2.0 / jersey.stripes.length;
                        for (int k = 0; k < jersey.stripes.length; k++) {
                            g.setColor(colorOf(jersey.stripes[k]));
                            double radius = disc.radius;
                            // Each stripe is one unit wider than its share, so neighbouring
                            // stripes overlap and leave no seam.
                            tmpRect.setRect(-radius + k * stripeWidth, -radius, stripeWidth + 1.0, radius * 2.0);
                            g.fill(tmpRect);
                        }
                        g.setTransform(originalJersey);
                        g.setClip(savedClip);
                    } else {
                        int[] stripes;
                        int fillColor;
                        // A flat fill uses the first jersey colour when there is one, and the team
                        // colour otherwise.
                        if (jersey != null && (stripes = jersey.stripes).length > 0) {
                            fillColor = stripes[0];
                        } else {
                            fillColor = cp.team.color;
                        }
                        g.setColor(colorOf(fillColor));
                        g.fill(tmpEllipse);
                    }
                    if (ov == null) {
                        String name;
                        if (showNames) {
                            name = cp.displayName();
                        } else {
                            name = null;
                        }
                        // A name that is itself an emoji is not written on the disc, and the slot
                        // number is shown instead, as it is when names are off or empty.
                        if (cp.avatarOverride == null && EmojiManager.indexOf(name) >= 0) {
                            name = null;
                        }
                        if (name == null || name.isEmpty()) {
                            name = String.valueOf(cp.slot);
                        }
                        // The label font grows with the disc, so radius 15 gives a size of 15.94.
                        // The font is re-derived only when that size changes.
                        float fontSize = (float) (disc.radius * 34.0 / 32.0);
                        TextFont currentFont = nameFont;
                        if (currentFont == null || currentFont.getExactSize() != fontSize) {
                            nameFont = bigFont.deriveSize(fontSize);
                        }
                        g.setColor(colorOf(jersey != null ? jersey.color : 16777215));
                        double labelWidth = measureText(g, nameFont, name);
                        // A label wider than the disc minus two units is clipped to the disc.
                        boolean clipLabel = labelWidth > disc.radius * 2.0 - 2.0;
                        if (clipLabel) {
                            g.clip(tmpEllipse);
                        }
                        drawText(g, nameFont, name, px - labelWidth / 2.0, py + disc.radius * 12.0 / 32.0);
                        if (clipLabel) {
                            g.setClip(savedClip);
                        }
                    }
                    Color outline;
                    // A bright outline marks a player who is hitting, with no cooldown and a
                    // non-negative charge; it never shows in grayscale mode.
                    if (!grayscaleMode && cp.hitting && cp.cooldown <= 0 && cp.charge >= 0) {
                        outline = textColor;
                    } else if (flagged) {
                        Team team = cp.team;
                        if (team != Team.ESPECTADOR) {
                            outline = colorOf(team.color);
                        } else {
                            outline = ballOutline;
                        }
                    } else {
                        outline = ballOutline;
                    }
                    g.setColor(outline);
                    g.draw(tmpEllipse);
                }
            }
        }
        // Remaining bodies, such as the ball and extras, by index. The loop stops at the first one
        // with a negative radius, so no body after it is drawn.
        for (int i = 0; engine != null && i < engine.physics.bodies.size(); i++) {
            PhysicsBody disc = engine.physics.bodies.get(i);
            if (!isPlayerBody(items, disc)) {
                if (disc.radius < 0.0) {
                    break;
                }
                BitSet hidden = hiddenMask;
                if (hidden == null || !hidden.get(i)) {
                    double px = disc.x + disc.vx * time;
                    double py = disc.y + disc.vy * time;
                    double r = disc.radius;
                    tmpEllipse.setFrame(px - r, py - r, r * 2.0, r * 2.0);
                    // Body 0 goes to the ball renderer when it is active. When that draw succeeds,
                    // only the plain outline is added.
                    if (i == 0) {
                        BallRenderer ball = ballRenderer;
                        if (ball != null && ball.isActive()) {
                            if (!freezeMotion) {
                                ballRenderer.track(px, py, disc.radius);
                            }
                            if (ballRenderer.draw(g, px, py, disc.radius, grayscaleMode)) {
                                g.setColor(ballOutline);
                                g.draw(tmpEllipse);
                                continue;
                            }
                        }
                    }
                    BitSet special = specialMask;
                    if (special != null && special.get(i)) {
                        drawSpecialPlayer(g, px, py, disc.radius, disc.color);
                    } else {
                        BitSet secondary = secondaryMask;
                        if (secondary != null && secondary.get(i)) {
                            drawCapIcon(g, px, py, disc.radius);
                        } else {
                            int fillColor = disc.color;
                            // A colour of -1 leaves the disc unfilled, showing only its outline.
                            if (fillColor != -1) {
                                g.setColor(colorOf(fillColor));
                                g.fill(tmpEllipse);
                            }
                            g.setColor(ballOutline);
                            g.draw(tmpEllipse);
                        }
                    }
                }
            }
        }
        if (engine != null) {
            RopeSimulation ropes = ropeSimulation;
            if (ropes.enabled) {
                double originX = cameraX;
                double originY = cameraY;
                double halfWidth = viewWidth / 2.0;
                double halfHeight = viewHeight / 2.0;
                ropes.drawClipped(g, originX, originY, originX - halfWidth, originY - halfHeight, originX + halfWidth,
                        originY + halfHeight, RenderFlags.pixelAccess ? pixelBuffer : null, bufferWidth, bufferHeight);
            }
        }
        // Emoji bubbles above players whose bubble text is an emoji. The timer restarts when a
        // player's emoji changes, so each new emoji pops in again.
        if (emojiManager != null && !freezeMotion && engine != null) {
            long now = System.currentTimeMillis();
            boolean anyBubble = false;
            for (int i = 0; i < items.size(); i++) {
                Player cp = items.get(i);
                PhysicsBody b = cp.body;
                int emoji;
                if (cp.avatarOverride == null) {
                    emoji = EmojiManager.indexOf(cp.bubbleText);
                } else {
                    emoji = -1;
                }
                if (emoji >= 0 && b != null && !(b.radius < 0.0)) {
                    long[] timer = bubbleTimers.get(cp.id);
                    if (timer == null || timer[0] != emoji) {
                        timer = new long[]{emoji, now};
                        bubbleTimers.put(cp.id, timer);
                    }
                    BitmapImage bubble = grayscaleOf(emojiManager.imageOf(emoji));
                    if (bubble != null) {
                        double age = (now - timer[1]) / 1000.0;
                        // t runs from -1 to 0 over 0.18 s. The size factor 1 + 2.70158 t^3 +
                        // 1.70158 t^2 is 0 at t = -1 (clamped to 0.05), 1.088 at t = -0.5 (the
                        // overshoot) and 1 at t = 0.
                        double t = Math.min(1.0, age / 0.18) - 1.0;
                        // Ease-out-back pop-in over the first 0.18 s.
                        double size = b.radius * 2.1 * Math.max(0.05, 2.70158 * t * t * t + 1.0 + 1.70158 * t * t);
                        double bx = b.x + b.vx * time;
                        double by = b.y + b.vy * time;
                        double radius = b.radius;
                        // The bubble sits above the disc and bobs 1.5 units up and down on a sine
                        // of 5 * age.
                        double bubbleY = by - radius - radius * 1.25 - 2.0 + Math.sin(5.0 * age) * 1.5;
                        // The image is scaled so that its longer side equals the animated size.
                        double bubbleScale = size / Math.max(bubble.getWidth(), bubble.getHeight());
                        RenderingHints.RenderingKey interpolation = RenderingHints.KEY_INTERPOLATION;
                        Object previousHint = g.getRenderingHint(interpolation);
                        g.setRenderingHint(interpolation, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                        AffineTransform placement = AffineTransform.createTranslation(
                                bx - bubble.getWidth() * bubbleScale / 2.0, bubbleY - bubble.getHeight() * bubbleScale / 2.0);
                        placement.scale(bubbleScale, bubbleScale);
                        g.drawImage(bubble, placement, null);
                        if (previousHint != null) {
                            g.setRenderingHint(interpolation, previousHint);
                        }
                        bubblesDrawn++;
                    }
                    anyBubble = true;
                } else if (!bubbleTimers.isEmpty()) {
                    bubbleTimers.remove(Integer.valueOf(cp.id));
                }
            }
            if (!anyBubble && !bubbleTimers.isEmpty()) {
                bubbleTimers.clear();
            }
        }
        // Weather and the overlays below work in device pixels, so the world transform is dropped
        // here.
        g.setTransform(originalTransform);
        if (!freezeMotion && engine != null) {
            WeatherRenderer weather = weatherRenderer;
            weather.grayscale = grayscaleMode;
            weather.courtWet = tintActive;
            int[] pixels = pixelBuffer;
            // Weather writes into pixelBuffer when there is one, and into the fallback pixels
            // otherwise.
            int[] target = pixels != null ? pixels : fallbackPixels;
            weather.draw(g, fieldLeft, fieldTop, fieldWidth, fieldHeight, cameraX, cameraY, currentZoom, frameDelta,
                    target, pixels != null ? bufferWidth : fallbackWidth, pixels != null ? bufferHeight : fallbackHeight);
        }
        // Cleared before the pause banner and the HUD, so their colours are not tinted.
        tintActive = false;
        long afterRopes = System.nanoTime();
        timings[3] += afterRopes - afterMarkers;
        // During the delay a bar below the centre shrinks with the remaining ticks (60 ticks give
        // 100 units), and the paused banner follows. No bar is drawn at exactly 120 ticks.
        if (grayscaleMode) {
            g.translate(centerX, centerY);
            int ticks = engine.delay;
            if (ticks != 120) {
                double barWidth = ticks / 120.0 * 200.0;
                g.setColor(textColor);
                tmpRect.setRect(barWidth * -0.5, 100.0, barWidth, 20.0);
                g.fill(tmpRect);
            }
            MatchEvents.pausedBanner.drawStatic(g);
            g.setTransform(originalTransform);
        } else if (engine != null && matchEvents != null) {
            g.translate(centerX, centerY);
            matchEvents.draw(g);
            g.setTransform(originalTransform);
        }
        g.setClip(originalClip);
        // Cleared here so the room overlay, scoreboard and chat draw in full colour.
        grayscaleMode = false;
        RoomOverlay flagDraw = roomOverlay;
        if (flagDraw != null && engine != null && !freezeMotion) {
            flagDraw.renderFrame(g, fieldLeft, fieldTop, fieldWidth, fieldHeight, pixelBuffer, bufferWidth, bufferHeight);
        }
        // Saved for drawHud, which redraws the scoreboard at the same top offset.
        int scoreTop = lastTopOffset = topOffset;
        if (skipHud) {
            timings[4] += System.nanoTime() - afterRopes;
            return;
        }
        // The HUD forces antialiasing on, whatever the antialias setting chose for the field.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        drawScoreboard(g, width, engine, scoreTop, zoomMode == ZOOM_RESTRICTED);
        drawChatOverlay(g, width, height, 36);
        timings[4] += System.nanoTime() - afterRopes;
    }

    /**
     * Draws a cone for a body marked in specialMask. A stroked ellipse of the body colour
     * surrounds it, except for one specific colour, and a plain disc is used when the cone image
     * is missing.
     */
    private void drawSpecialPlayer(CanvasGraphics g, double x, double y, double radius, int color) {
        if (color != 16747546) {
            ShapeTransform savedStroke = g.getStroke();
            g.setStroke(new DashedStroke((float) (0.35 * radius)));
            ellipseShape.setFrame(x - 1.45 * radius, y - 0.55 * radius, radius * 2.9, radius * 1.6);
            g.setColor(withAlpha(color, 200));
            g.draw(ellipseShape);
            g.setStroke(savedStroke);
        }
        BitmapImage cone = loadCone(grayscaleMode);
        if (cone == null) {
            double diameter = radius * 2.0;
            ellipseShape.setFrame(x - radius, y - radius, diameter, diameter);
            g.setColor(colorOf(color));
            g.fill(ellipseShape);
            return;
        }
        // The cone is 3.6 radii tall. It is placed so that the point at 101/112 of its height sits
        // 0.7 radii below the body centre.
        double coneHeight = 3.6 * radius;
        double coneWidth = cone.getWidth() * coneHeight / cone.getHeight();
        RenderingHints.RenderingKey interpolation = RenderingHints.KEY_INTERPOLATION;
        Object previousHint = g.getRenderingHint(interpolation);
        g.setRenderingHint(interpolation, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        AffineTransform placement = AffineTransform.createTranslation(x - coneWidth / 2.0,
                y + 0.7 * radius - 101.0 * coneHeight / 112.0);
        placement.scale(coneWidth / cone.getWidth(), coneHeight / cone.getHeight());
        g.drawImage(cone, placement, null);
        if (previousHint != null) {
            g.setRenderingHint(interpolation, previousHint);
        }
    }

    /**
     * Concrete arena: a rounded rectangle of half-extents bgWidth and bgHeight. The parts of the
     * given world bounds outside it get the outside texture or a fixed fill. Then come the border,
     * a dashed centre line, the half kick-off arcs and the goal lines.
     */
    private void drawCornerArena(CanvasGraphics g, Stadium s, double minX, double minY, double maxX, double maxY) {
        double w = s.bgWidth;
        double h = s.bgHeight;
        if (!(w <= 0.0) && !(h <= 0.0)) {
            double top = -h;
            double corner = s.cornerRadius;
            RoundRect.RoundRectDouble rect = new RoundRect.RoundRectDouble(-w, top, w * 2.0, h * 2.0, corner * 2.0,
                    corner * 2.0);
            tmpRect.setRect(minX, minY, maxX - minX, maxY - minY);
            Area outside = new Area(tmpRect);
            outside.subtract(new Area(rect));
            boolean empty = outside.isEmpty();
            // The outside area is filled only when the requested bounds reach past the arena.
            if (!empty) {
                ResourceDownloader outsideResources = resources;
                if (!drawGrayscaleShape(g, outsideResources == null ? null : outsideResources.concrete2Image, outside)) {
                    g.setColor(colorOf(5592405));
                    g.fill(outside);
                }
            }
            ResourceDownloader fieldResources = resources;
            if (!drawTexturedShape(g, s, fieldResources != null ? fieldResources.concreteImage : null, rect)) {
                g.setColor(colorOf(6842472));
                g.fill(rect);
            }
            g.setStroke(normalStroke);
            g.setColor(colorOf(15322222));
            g.draw(rect);
            g.setStroke(dashedStroke);
            tmpLine.setLine(0.0, top, 0.0, h);
            g.draw(tmpLine);
            g.setStroke(normalStroke);
            double goalLine = s.goalLine;
            double half = w - goalLine;
            // Goal lines at plus and minus (w - goalLine) are dropped when the goal line lies
            // inside the corner radius.
            if (goalLine < s.cornerRadius) {
                half = 0.0;
            }
            // Side 1 draws the half arc that opens from -90 degrees and side -1 the one from 90
            // degrees, each with its own colour.
            for (int side = 1; side >= -1; side -= 2) {
                g.setColor(colorOf(side > 0 ? 8760563 : 14780791));
                double kickoff = s.kickOffRadius;
                tmpArc.setArc(-kickoff, -kickoff, kickoff * 2.0, kickoff * 2.0, side > 0 ? -90.0 : 90.0, 180.0, 0);
                g.draw(tmpArc);
                if (half != 0.0) {
                    double lineX = side * half;
                    tmpLine.setLine(lineX, top, lineX, h);
                    g.draw(tmpLine);
                }
            }
        }
    }

    /**
     * Plain scoreboard: a rounded panel with the team badges, the score, an "OVERTIME!" label and
     * a mm:ss clock. The scene banner replaces it when scenes are on.
     */
    private void drawScoreboard(CanvasGraphics g, int width, MatchState engine, int top, boolean restricted) {
        if (useScene && scene != null) {
            // In restricted mode the banner moves down by the header height and up by the theme's
            // overlap. For example, the default theme at top 77 lands at 77 + 35 - 48 = 64.
            renderScene(g, width, engine, restricted ? Math.max(0, top + 35 - sceneHeightOverlap()) : top);
            return;
        }
        int elapsed;
        if (engine == null) {
            elapsed = 0;
        } else {
            elapsed = (int) engine.elapsedSeconds;
        }
        int timeLimitSeconds;
        if (engine == null) {
            timeLimitSeconds = 0;
        } else {
            timeLimitSeconds = engine.timeLimitMinutes * 60;
        }
        boolean styled = Scene.modernStyle && scene != null;
        g.setFont(styled ? scene.hudFont : mediumFont);
        TextMetrics metrics = g.getFontMetrics();
        String redScore = String.valueOf(engine == null ? 0 : engine.redGoals);
        String blueScore = String.valueOf(engine == null ? 0 : engine.blueGoals);
        int dashWidth = metrics.stringWidth("-");
        int colonWidth = metrics.stringWidth(":");
        int overtimeWidth = metrics.stringWidth("OVERTIME!");
        // Panel width from fixed gaps plus the widths of the dash, "OVERTIME!" and the colon, so
        // the layout follows the font.
        int contentWidth = dashWidth + 221 + overtimeWidth + 80 + colonWidth;
        int boxWidth = contentWidth + 5;
        int boxLeft = (width - boxWidth) / 2;
        int baseline = top + 25;
        int boxHeight = styled ? 40 : 35;
        int badgeTop = styled ? top + 9 : top + 6;
        if (styled) {
            baseline = top + (boxHeight - metrics.getHeight()) / 2 + metrics.getAscent();
        }
        // The restricted layout leaves out the panel behind the scoreboard.
        if (!restricted) {
            g.setColor(styled ? Scene.panelColor : colorScoreBackground);
            int panelTop = top - 16;
            int panelHeight = boxHeight + 16;
            int arc = styled ? 28 : 10;
            g.fillRoundRect(boxLeft, panelTop, boxWidth, panelHeight, arc, arc);
            if (styled) {
                g.setColor(Scene.borderColor);
                g.drawRoundRect(boxLeft, panelTop, contentWidth + 4, boxHeight + 15, 28, 28);
            }
        }
        int badgeLeft = boxLeft + 5;
        int badgeArc = styled ? 14 : 10;
        g.setColor(new Color(Team.ROJO.color));
        g.fillRoundRect(badgeLeft, badgeTop, 23, 23, badgeArc, badgeArc);
        Color timerColor = textColor;
        g.setColor(timerColor);
        g.drawString(redScore, boxLeft + 28 + (35 - metrics.stringWidth(redScore)) / 2, baseline);
        int dashX = boxLeft + 63;
        g.drawString("-", dashX, baseline);
        int blueX = dashX + dashWidth;
        g.drawString(blueScore, blueX + (35 - metrics.stringWidth(blueScore)) / 2, baseline);
        g.setColor(new Color(Team.AZUL.color));
        g.fillRoundRect(blueX + 35, badgeTop, 23, 23, badgeArc, badgeArc);
        int overtimeX = blueX + 158;
        long nowNanos = System.nanoTime();
        // In overtime the label fades in and drops 25 pixels into place over 0.4 s, timed from
        // overtimeStartNanos.
        if (timeLimitSeconds != 0 && elapsed > timeLimitSeconds) {
            if (overtimeStartNanos == 0L) {
                overtimeStartNanos = nowNanos;
            }
            double progress = Math.min(1.0, (nowNanos - overtimeStartNanos) / 4E08);
            Color overtimeColor;
            if (styled) {
                overtimeColor = new Color(255, 231, 124, (int) Math.round(progress * 255.0));
            } else {
                overtimeColor = new Color(255, 255, 255, (int) Math.round(progress * 255.0));
            }
            g.setColor(overtimeColor);
            g.drawString("OVERTIME!", overtimeX, (float) (baseline - (1.0 - progress) * 25.0));
        } else {
            overtimeStartNanos = 0L;
        }
        overtimeWidth += 20;
        int cursorX = overtimeX + overtimeWidth;
        // In the last 30 seconds the clock pulses between its normal colour and a reddish one. A
        // triangle wave with a 0.6 s period moves green and blue from 255 down to 128 and back.
        if (elapsed < timeLimitSeconds) {
            timeLimitSeconds -= 30;
            if (elapsed > timeLimitSeconds) {
                double cycle = nowNanos / 1E09 % 0.6 / 0.3;
                double ease = cycle > 1.0 ? 2.0 - cycle : cycle;
                double level = 255.0 - ease * 127.0;
                timerColor = new Color(255, (int) Math.round(level), (int) Math.round(level));
            }
        }
        g.setColor(timerColor);
        String[] segments = new String[5];
        int minutes = elapsed / 60;
        int seconds = elapsed % 60;
        // Minutes show as two digits taken mod 100, so 125 minutes show as "25". Each digit is
        // centred in a 15 pixel cell.
        segments[0] = String.valueOf(minutes / 10 % 10);
        segments[1] = String.valueOf(minutes % 10);
        segments[2] = ":";
        segments[3] = String.valueOf(seconds / 10 % 10);
        segments[4] = String.valueOf(seconds % 10);
        for (int i = 0; i < 5; i++) {
            String segment = segments[i];
            if (segment.equals(":")) {
                g.drawString(segment, cursorX, baseline);
                cursorX += colonWidth;
            } else {
                g.drawString(segment, (15 - metrics.stringWidth(segment)) / 2 + cursorX, baseline);
                cursorX += 15;
            }
        }
    }

    /**
     * Grass background: a textured rounded rectangle, or alternating stripes about 100 units wide
     * when no texture is loaded. Then come the border, the centre line and the kick-off circle.
     */
    private void drawStripedBackground(CanvasGraphics g, Stadium s) {
        double w = s.bgWidth;
        double h = s.bgHeight;
        if (!(w <= 0.0) && !(h <= 0.0)) {
            double fullWidth = w * 2.0;
            double fullHeight = h * 2.0;
            double corner = s.cornerRadius;
            double left = -w;
            double top = -h;
            RoundRect.RoundRectDouble fieldRect = new RoundRect.RoundRectDouble(left, top, fullWidth, fullHeight,
                    corner * 2.0, corner * 2.0);
            ResourceDownloader fieldResources = resources;
            if (!drawTexturedShape(g, s, fieldResources == null ? null : fieldResources.grassImage, fieldRect)) {
                Shape savedClip = g.getClip();
                g.clip(fieldRect);
                // At least two stripes are drawn. For example, bgWidth 420 gives 840 / 100, which
                // rounds to 8 stripes of 105 units.
                int stripeCount = Math.max(2, (int) Math.round(fullWidth / 100.0));
                double stripeWidth = fullWidth / stripeCount;
                for (int i = 0; i < stripeCount; i++) {
                    g.setColor(colorOf(i % 2 == 0 ? 7441498 : 7046741));
                    tmpRect.setRect(i * stripeWidth + left, top, stripeWidth, fullHeight);
                    g.fill(tmpRect);
                }
                g.setClip(savedClip);
            }
            g.setStroke(normalStroke);
            g.setColor(colorOf(13100733));
            g.draw(fieldRect);
            tmpLine.setLine(0.0, top, 0.0, h);
            g.draw(tmpLine);
            double r = s.kickOffRadius;
            if (r > 0.0) {
                tmpEllipse.setFrame(-r, -r, r * 2.0, r * 2.0);
                g.draw(tmpEllipse);
            }
        }
    }

    /**
     * Draws the centred banner, the chat input line, the chat history and the footer. The history
     * runs from the newest line upwards and stops before it reaches 12 pixels below top.
     */
    private void drawChatOverlay(CanvasGraphics g, int width, int height, int top) {
        g.setFont(mediumFont);
        TextMetrics metrics = g.getFontMetrics();
        String banner = bannerText;
        if (banner != null && !banner.isEmpty()) {
            int bannerWidth = metrics.stringWidth(bannerText);
            g.setColor(new Color(0, 0, 0, 150));
            int bannerX = (width - bannerWidth) / 2;
            int bannerY = height / 2;
            g.fillRoundRect(bannerX - 16, bannerY - 24, bannerWidth + 32, 38, 10, 10);
            g.setColor(textColor);
            g.drawString(bannerText, bannerX, bannerY + 2);
        }
        int footerY = height - 10;
        // With a footer the chat starts 18 pixels higher, so the footer keeps the bottom line.
        int lineY = footerY - (footerText.isEmpty() ? 0 : 18);
        g.setFont(tinyFont);
        if (chatInput != null) {
            g.setColor(new Color(0, 0, 0, 170));
            g.fillRect(6, lineY - 14, Math.min(width - 12, 620), 19);
            g.setColor(textColor);
            g.drawString("> " + chatInput + "_", 10, lineY);
            lineY -= 20;
        }
        List<String> lines = chatLines;
        if (lines != null) {
            // Lines step up 16 pixels each, and lines longer than 150 characters are cut with
            // "...". Each line is drawn twice: a dark copy offset by one pixel, then the light
            // text.
            for (int i = lines.size() - 1; i >= 0 && lineY > top + 12; lineY -= 16, i--) {
                String line = lines.get(i);
                if (line.length() > 150) {
                    line = line.substring(0, 150) + "...";
                }
                g.setColor(new Color(0, 0, 0, 140));
                Scene shadowScene = scene;
                if (shadowScene != null) {
                    shadowScene.drawString(g, tinyFont, line, 11, lineY + 1);
                } else {
                    g.drawString(line, 11, lineY + 1);
                }
                g.setColor(new Color(255, 255, 255, 225));
                Scene textScene = scene;
                if (textScene != null) {
                    textScene.drawString(g, tinyFont, line, 10, lineY);
                } else {
                    g.drawString(line, 10, lineY);
                }
            }
        }
        if (!footerText.isEmpty()) {
            g.setFont(tinyFont);
            g.setColor(new Color(255, 255, 255, 170));
            g.drawString(footerText, 10, footerY);
        }
    }

    private void drawGuaraniScoreboard(CanvasGraphics g, MatchState engine, double area) {
        // Everything below is in board units, shrunk by SCALE_FACTOR and the banner fit scale; the
        // caller restores the transform.
        double scale = SCALE_FACTOR * area;
        g.scale(scale, scale);
        int elapsed;
        if (engine == null) {
            elapsed = 0;
        } else {
            elapsed = (int) engine.elapsedSeconds;
        }
        int timeLimitSeconds;
        if (engine == null) {
            timeLimitSeconds = 0;
        } else {
            timeLimitSeconds = engine.timeLimitMinutes * 60;
        }
        TextFont scoreSize = scene.font(4, 137.0);
        g.setColor(textColor);
        scene.drawCentered(g, scoreSize, String.valueOf(engine == null ? 0 : engine.redGoals), 156, 140, 200);
        scene.drawCentered(g, scoreSize, String.valueOf(engine == null ? 0 : engine.blueGoals), 1180, 140, 200);
        long nowNanos = System.nanoTime();
        Color timerColor = colorLightGray;
        // In the last 30 seconds the clock blends towards amber along a triangle wave with a 0.6 s
        // period.
        if (elapsed < timeLimitSeconds && elapsed > timeLimitSeconds - 30) {
            double cycle = nowNanos / 1E09 % 0.6 / 0.3;
            double ease = cycle > 1.0 ? 2.0 - cycle : cycle;
            timerColor = Scene.blend(timerColor, colorAmber, ease);
        }
        g.setColor(timerColor);
        TextFont clockSize = scene.font(4, 101.0);
        // Every digit is centred in a cell as wide as the widest digit, so the clock does not
        // jitter as the digits change; the whole clock is centred on x 710.
        int maxDigitWidth = 0;
        for (int i = 0; i < 10; i++) {
            maxDigitWidth = Math.max(maxDigitWidth, scene.textWidth(g, clockSize, String.valueOf(i)));
        }
        int colonWidth = scene.textWidth(g, clockSize, ":") + 4;
        String[] segments = new String[5];
        int minutes = elapsed / 60;
        int seconds = elapsed % 60;
        int cursorX = 710 - (maxDigitWidth * 4 + colonWidth) / 2;
        segments[0] = String.valueOf(minutes / 10 % 10);
        segments[1] = String.valueOf(minutes % 10);
        segments[2] = ":";
        segments[3] = String.valueOf(seconds / 10 % 10);
        segments[4] = String.valueOf(seconds % 10);
        for (int i = 0; i < 5; i++) {
            String segment = segments[i];
            if (segment.equals(":")) {
                scene.drawString(g, clockSize, segment, cursorX + 4, 380);
                cursorX += colonWidth;
            } else {
                scene.drawCentered(g, clockSize, segment, cursorX, maxDigitWidth, 384);
                cursorX += maxDigitWidth;
            }
        }
        // The overtime pill fades in and slides from y 364 down to 416 over 0.4 s.
        if (timeLimitSeconds != 0 && elapsed > timeLimitSeconds) {
            if (overtimeStartNanos == 0L) {
                overtimeStartNanos = nowNanos;
            }
            double progress = Math.min(1.0, (nowNanos - overtimeStartNanos) / 4E08);
            TextFont overtimeSize = scene.font(4, 50.0);
            int overtimeWidth = scene.textWidth(g, overtimeSize, "OVERTIME!") + 96;
            int slideY = (int) Math.round(416.0 - (1.0 - progress) * 52.0);
            g.setColor(new Color(6, 12, 26, (int) Math.round(235.0 * progress)));
            int overtimeX = 710 - overtimeWidth / 2;
            g.fillRoundRect(overtimeX, slideY, overtimeWidth, 83, 83, 83);
            g.setColor(new Color(255, 231, 124, (int) Math.round(progress * 255.0)));
            scene.drawCentered(g, overtimeSize, "OVERTIME!", overtimeX, overtimeWidth,
                    colorOfHeight(slideY, 83, 50.0));
            return;
        }
        overtimeStartNanos = 0L;
    }

    private void drawTorneoScoreboard(CanvasGraphics g, MatchState engine, double area) {
        // Same board-unit scaling as the guarani scoreboard, with the team names added.
        double scale = SCALE_FACTOR * area;
        g.scale(scale, scale);
        int elapsed;
        if (engine == null) {
            elapsed = 0;
        } else {
            elapsed = (int) engine.elapsedSeconds;
        }
        int timeLimitSeconds;
        if (engine == null) {
            timeLimitSeconds = 0;
        } else {
            timeLimitSeconds = engine.timeLimitMinutes * 60;
        }
        g.setColor(textColor);
        String redTeamName = redName != null && !redName.isEmpty() ? redName : "RED";
        String blueTeamName = blueName != null && !blueName.isEmpty() ? blueName : "BLUE";
        // A team with a shield has its name fitted to 190 units beside the crest; without a shield
        // the name gets 300 units.
        if (redTeamShield != null) {
            scene.drawCentered(g, fitWidth(g, redTeamName, 190), redTeamName, 196, 196, 177);
        } else {
            scene.drawCentered(g, fitWidth(g, redTeamName, 300), redTeamName, 123, 320, 177);
        }
        if (blueTeamShield != null) {
            scene.drawCentered(g, fitWidth(g, blueTeamName, 190), blueTeamName, 1028, 196, 177);
        } else {
            scene.drawCentered(g, fitWidth(g, blueTeamName, 300), blueTeamName, 965, 320, 177);
        }
        String leftScoreText = String.valueOf(engine == null ? 0 : engine.redGoals);
        String rightScoreText = String.valueOf(engine == null ? 0 : engine.blueGoals);
        // Scores of one digit use size 186 and longer scores size 140, so two digits still fit the
        // 180 unit cell.
        scene.drawCentered(g, scene.font(4, leftScoreText.length() > 1 ? 140.0 : 186.0), leftScoreText, 402, 180,
                212);
        scene.drawCentered(g, scene.font(4, rightScoreText.length() <= 1 ? 186.0 : 140.0), rightScoreText, 838, 180,
                212);
        long nowNanos = System.nanoTime();
        Color timerColor = colorSteel;
        if (elapsed < timeLimitSeconds && elapsed > timeLimitSeconds - 30) {
            double cycle = nowNanos / 1E09 % 0.6 / 0.3;
            double ease = cycle > 1.0 ? 2.0 - cycle : cycle;
            timerColor = Scene.blend(timerColor, colorAmber, ease);
        }
        g.setColor(timerColor);
        TextFont clockSize = scene.font(4, 78.0);
        int maxDigitWidth = 0;
        for (int i = 0; i < 10; i++) {
            maxDigitWidth = Math.max(maxDigitWidth, scene.textWidth(g, clockSize, String.valueOf(i)));
        }
        int colonWidth = scene.textWidth(g, clockSize, ":") + 4;
        String[] segments = new String[5];
        int minutes = elapsed / 60;
        int seconds = elapsed % 60;
        int cursorX = 710 - (maxDigitWidth * 4 + colonWidth) / 2;
        segments[0] = String.valueOf(minutes / 10 % 10);
        segments[1] = String.valueOf(minutes % 10);
        segments[2] = ":";
        segments[3] = String.valueOf(seconds / 10 % 10);
        segments[4] = String.valueOf(seconds % 10);
        for (int i = 0; i < 5; i++) {
            String segment = segments[i];
            if (segment.equals(":")) {
                scene.drawString(g, clockSize, segment, cursorX + 4, 368);
                cursorX += colonWidth;
            } else {
                scene.drawCentered(g, clockSize, segment, cursorX, maxDigitWidth, 372);
                cursorX += maxDigitWidth;
            }
        }
        // The overtime pill slides from y 370 down to 422 over 0.4 s.
        if (timeLimitSeconds != 0 && elapsed > timeLimitSeconds) {
            if (overtimeStartNanos == 0L) {
                overtimeStartNanos = nowNanos;
            }
            double progress = Math.min(1.0, (nowNanos - overtimeStartNanos) / 4E08);
            TextFont overtimeSize = scene.font(4, 50.0);
            int overtimeWidth = scene.textWidth(g, overtimeSize, "OVERTIME!") + 96;
            int slideY = (int) Math.round(422.0 - (1.0 - progress) * 52.0);
            g.setColor(new Color(0, 27, 56, (int) Math.round(235.0 * progress)));
            int overtimeX = 710 - overtimeWidth / 2;
            g.fillRoundRect(overtimeX, slideY, overtimeWidth, 83, 83, 83);
            g.setColor(new Color(246, 179, 4, (int) Math.round(progress * 255.0)));
            scene.drawCentered(g, overtimeSize, "OVERTIME!", overtimeX, overtimeWidth,
                    colorOfHeight(slideY, 83, 50.0));
            return;
        }
        overtimeStartNanos = 0L;
    }

    private void drawArenaContent(CanvasGraphics g, Stadium s, PitchRenderer.PitchImage pitch, double minX,
            double minY, double maxX, double maxY) {
        // A pitch image replaces both the background and the stadium lines; without one, bgType 1
        // gets grass, bgType 2 concrete, and other types no background.
        if (pitch != null) {
            drawPitchImage(g, pitch);
        } else {
            int backgroundType = s.bgType;
            if (backgroundType == 1) {
                drawStripedBackground(g, s);
            } else if (backgroundType == 2) {
                drawCornerArena(g, s, minX, minY, maxX, maxY);
            }
        }
        long start = System.nanoTime();
        g.setStroke(thinStrokeEnabled ? thinStroke : normalStroke);
        for (int i = 0; pitch == null && i < s.segments.size(); i++) {
            ArcSegment seg = s.segments.get(i);
            if (seg.vis) {
                g.setColor(colorOf(seg.color));
                // A segment with an infinite cotangent is drawn as a straight line; all others as
                // an arc.
                if (Double.isInfinite(seg.cotHalfAngle)) {
                    Tuning from = seg.start;
                    Tuning to = seg.end;
                    tmpLine.setLine(from.x, from.y, to.x, to.y);
                    g.draw(tmpLine);
                } else {
                    prepareArc(seg);
                    g.draw(tmpArc);
                }
            }
        }
        // Time spent here counts only in live frames, not while the field cache is being built.
        if (!inCacheRender) {
            timings[1] += System.nanoTime() - start;
        }
    }

    /**
     * Draws a cap icon for bodies marked in secondaryMask: a stick, a rounded body with a
     * highlight and an outline, and a coin, each with a translucent shadow. The body and stick
     * heights are fixed in world units, while the widths grow with the radius.
     */
    private void drawCapIcon(CanvasGraphics g, double x, double y, double radius) {
        double size = radius * 1.4;
        double stickX = x + size * 0.35;
        double stickY = y - 14.0;
        double shadowOffset = radius * 0.3;
        double stickWidth = 0.55 * radius;
        rectShape.setRect(stickX + radius * 0.25, stickY + shadowOffset, stickWidth, 28.0);
        g.setColor(withAlpha(0, 60));
        g.fill(rectShape);
        rectShape.setRect(stickX, stickY, stickWidth, 28.0);
        g.setColor(colorOf(4871523));
        g.fill(rectShape);
        double bodyLeft = x - size / 2.0;
        double bodyTop = y - 13.44;
        double arc = size;
        roundRectShape.setRoundRect(bodyLeft + shadowOffset, bodyTop + 0.35 * radius, size, 26.88, size, arc);
        g.setColor(withAlpha(0, 75));
        g.fill(roundRectShape);
        roundRectShape.setRoundRect(bodyLeft, bodyTop, size, 26.88, size, arc);
        g.setColor(colorOf(16761370));
        g.fill(roundRectShape);
        double highlight = size * 0.45;
        roundRectShape.setRoundRect(bodyLeft + size * 0.12, bodyTop + 0.15 * size, highlight, 26.88 - size * 0.3,
                highlight, highlight);
        g.setColor(withAlpha(16770442, 190));
        g.fill(roundRectShape);
        roundRectShape.setRoundRect(bodyLeft, bodyTop, size, 26.88, size, arc);
        g.setColor(colorOf(9069568));
        g.draw(roundRectShape);
        double coinRadius = 0.66 * radius;
        double coinLeft = x - coinRadius - radius * 0.12;
        double coinTop = y - coinRadius;
        double coinSize = coinRadius * 2.0;
        ellipseShape.setFrame(coinLeft, coinTop, coinSize, coinSize);
        g.setColor(colorOf(15247360));
        g.fill(ellipseShape);
        double shine = 0.25 * coinRadius;
        double shineSize = coinRadius * 0.9;
        ellipseShape.setFrame(coinLeft + shine, coinTop + shine, shineSize, shineSize);
        g.setColor(withAlpha(16766282, 200));
        g.fill(ellipseShape);
        ellipseShape.setFrame(coinLeft, coinTop, coinSize, coinSize);
        g.setColor(withAlpha(9069568, 160));
        g.draw(ellipseShape);
    }

    /**
     * Loads tmpArc from a segment. Both angles come from atan2 in the y-down world and are negated
     * on the way to degrees. The sweep is brought into [0, 2pi), so a start at 0 and an end at
     * -pi/2 sweep 3pi/2.
     */
    private void prepareArc(ArcSegment seg) {
        Tuning from = seg.start;
        double start = Math.atan2(from.y - seg.centerY, from.x - seg.centerX);
        Tuning to = seg.end;
        double angle = Math.atan2(to.y - seg.centerY, to.x - seg.centerX) - start;
        while (angle < 0.0) {
            angle += 6.283185307179586;
        }
        double centerX = seg.centerX;
        double radius = seg.radius;
        tmpArc.setArc(centerX - radius, seg.centerY - radius, radius * 2.0, 2.0 * radius, -Math.toDegrees(start),
                -Math.toDegrees(angle), 0);
    }

    private double fitScale(int width) {
        // Banner scale: the width left after the side margins divided by the banner width, clamped
        // to 0.4..1. For example, width 400 with no margin gives 388 / 508 = 0.764.
        return Math.max(0.4, Math.min(1.0, (double) (width - Math.max(12, hudMargin * 2)) / sceneWidth()));
    }

    private void applyRenderingHints(CanvasGraphics g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                antialias ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    }

    /**
     * Builds or finds the banner bitmap at the scale renderScene would use, without drawing it.
     */
    private void preloadScene(CanvasGraphics g, int width) {
        if (useScene && scene != null) {
            AffineTransform ctm = g.getTransform();
            // Only shear-free transforms with a positive scale are handled.
            if (ctm.getShearX() == 0.0 && ctm.getShearY() == 0.0 && !(ctm.getScaleX() <= 0.0)) {
                sceneImage(ctm.getScaleX() * fitScale(width));
            }
        }
    }

    /**
     * Uses the scene's text measurement when a scene exists, so widths match scene.drawString;
     * otherwise uses the plain font metrics.
     */
    private int measureText(CanvasGraphics g, TextFont font, String text) {
        Scene textScene = this.scene;
        if (textScene != null) {
            return textScene.textWidth(g, font, text);
        }
        return g.getFontMetrics(font).stringWidth(text);
    }

    private static void addRoundedCorner(GeneralPath2.DoublePathShape p, double x1, double y1, double cx, double cy,
            double x2, double y2) {
        // Cubic curve from (x1, y1) to (x2, y2). Its control points sit 0.5523 of the way towards
        // the corner (cx, cy), the usual factor for approximating a quarter circle.
        p.curveTo(x1 + (cx - x1) * 0.5523, y1 + (cy - y1) * 0.5523, x2 + (cx - x2) * 0.5523, y2 + (cy - y2) * 0.5523,
                x2, y2);
    }

    private TextFont fitFontSize(CanvasGraphics g, String text, int maxW) {
        // Shrinks the font from 137 in steps of 4 while the text is too wide. The smallest size
        // reached is 89, and text may still overflow there.
        double size = 137.0;
        TextFont f = scene.font(4, size);
        while (size > 90.0 && scene.textWidth(g, f, text) > maxW) {
            size -= 4.0;
            f = scene.font(4, size);
        }
        return f;
    }

    /**
     * World bounds of everything drawn in the cached field: the field, the background, the pitch
     * image and the visible segments. The result is rounded outwards and padded by 4 units, and is
     * cached while the stadium and pitch objects stay the same.
     */
    private double[] computeCachedBounds(Stadium s, PitchRenderer.PitchImage pitch) {
        double[] bounds = cachedBounds;
        if (bounds != null) {
            Object[] key = cachedBoundsKey;
            if (key != null && key[0] == s && key[1] == pitch) {
                return bounds;
            }
        }
        double minX = -Math.max(0.0, s.width);
        double minY = -Math.max(0.0, s.height);
        double maxX = -minX;
        double maxY = -minY;
        if (s.bgType != 0) {
            minX = Math.min(minX, -s.bgWidth);
            maxX = Math.max(maxX, s.bgWidth);
            minY = Math.min(minY, -s.bgHeight);
            maxY = Math.max(maxY, s.bgHeight);
        }
        if (pitch != null) {
            minX = Math.min(minX, -pitch.unitWidth / 2.0);
            maxX = Math.max(maxX, pitch.unitWidth / 2.0);
            minY = Math.min(minY, -pitch.unitHeight / 2.0);
            maxY = Math.max(maxY, pitch.unitHeight / 2.0);
        }
        // Segment boxes count only without a pitch image, because drawArenaContent draws segments
        // only then. Computing them overwrites tmpLine and tmpArc.
        for (int i = 0; pitch == null && i < s.segments.size(); i++) {
            ArcSegment seg = s.segments.get(i);
            if (seg.vis) {
                RectangularShape box;
                if (Double.isInfinite(seg.cotHalfAngle)) {
                    Tuning from = seg.start;
                    Tuning to = seg.end;
                    tmpLine.setLine(from.x, from.y, to.x, to.y);
                    box = tmpLine.getBounds2D();
                } else {
                    prepareArc(seg);
                    box = tmpArc.getBounds2D();
                }
                minX = Math.min(minX, box.getMinX());
                maxX = Math.max(maxX, box.getMaxX());
                minY = Math.min(minY, box.getMinY());
                maxY = Math.max(maxY, box.getMaxY());
            }
        }
        cachedBoundsKey = new Object[]{s, pitch};
        return cachedBounds = new double[]{Math.floor(minX) - 4.0, Math.floor(minY) - 4.0, Math.ceil(maxX) + 4.0,
                Math.ceil(maxY) + 4.0};
    }

    private static int colorOfHeight(int y, int height, double fontSize) {
        // Returns a text baseline: the vertical centre of a box plus 0.35 of the font size. For
        // example, y 12, height 36 and size 32 give 12 + 18 + 11.2, which rounds to 41.
        return (int) Math.round(y + height / 2.0 + fontSize * 0.35);
    }

    private void drawTextureClip(CanvasGraphics g, BitmapImage texture, Shape clip) {
        // Tiles the texture at twice its pixel size with nearest-neighbour sampling, then restores
        // the previous interpolation hint if there was one. The texture paint stays set on g
        // afterwards.
        RenderingHints.RenderingKey interpolation = RenderingHints.KEY_INTERPOLATION;
        Object previousHint = g.getRenderingHint(interpolation);
        g.setRenderingHint(interpolation, RenderingHints.VALUE_INTERPOLATION_NEAREST);
        g.setPaint(new TexturePaint(texture,
                new Rectangle2D.DoubleRectangle(0.0, 0.0, texture.getWidth() * 2, texture.getHeight() * 2)));
        g.fill(clip);
        if (previousHint != null) {
            g.setRenderingHint(interpolation, previousHint);
        }
    }

    private static int lerpChannel(int from, int to, double t) {
        return (int) Math.round(from * (1.0 - t) + to * t);
    }

    /** Recolors the image through colorOf while the grayscale mode is on, caching the result. */
    private BitmapImage grayscaleOf(BitmapImage source) {
        // Each pixel's RGB passes through colorOf and its alpha is kept. Outside grayscale mode,
        // or for a null source, the source is returned unchanged.
        if (source != null && grayscaleMode) {
            BitmapImage gray = grayscaleCache.get(source);
            if (gray == null) {
                gray = new BitmapImage(source.getWidth(), source.getHeight(), 2);
                for (int y = 0; y < source.getHeight(); y++) {
                    for (int x = 0; x < source.getWidth(); x++) {
                        int argb = source.getRGB(x, y);
                        gray.setPixel2(x, y, colorOf(argb).getRawValue() & 0xffffff | ~0xffffff & argb);
                    }
                }
                grayscaleCache.put(source, gray);
            }
            return gray;
        }
        return source;
    }

    private boolean drawGrayscaleShape(CanvasGraphics g, BitmapImage source, Shape clip) {
        // Returns false when no image is loaded, so that the caller can paint a plain colour
        // instead.
        BitmapImage usable = grayscaleOf(source);
        if (usable == null) {
            return false;
        }
        drawTextureClip(g, usable, clip);
        return true;
    }

    private Color colorOf(int rgb) {
        return withAlpha(rgb, 255);
    }

    /** The tint's high 32 bits hold the blend weight out of 256, the low bits the RGB to blend towards. */
    static int mixColor(int color, long tint) {
        // Red and blue are blended in one multiply and green in another; the 8-bit gaps keep the
        // channels apart for weights of 0..256. For example, weight 128 on 0xFF0000 towards
        // 0x0000FF gives 0x7F007F. Alpha is dropped.
        if (tint == 0L) {
            return color;
        }
        int amount = (int) (tint >>> 32);
        int tintColor = (int) tint;
        int keep = 256 - amount;
        return (color & 0xff00) * keep + (tintColor & 0xff00) * amount >>> 8 & 0xff00
                | 0xff00ff & (color & 0xff00ff) * keep + (tintColor & 0xff00ff) * amount >>> 8;
    }

    private Color withAlpha(int rgb, int alpha) {
        int red = rgb >> 16 & 0xff;
        int green = rgb >> 8 & 0xff;
        int blue = rgb & 0xff;
        if (grayscaleMode) {
            double redD = red;
            double greenD = green;
            double blueD = blue;
            // Grayscale keeps 30% of each channel and adds 70% of the luma. For example, pure red
            // 255 becomes 76.5 + 37.95, which rounds to 114, with green and blue 38 each.
            double luma = (0.2126 * redD + 0.7152 * greenD + 0.0722 * blueD) * 0.7;
            red = (int) Math.round(redD * 0.3 + luma);
            green = (int) Math.round(greenD * 0.3 + luma);
            blue = (int) Math.round(blueD * 0.3 + luma);
        }
        // The weather tint applies only while tintActive is on and never inside the field cache
        // render.
        if (tintActive && !inCacheRender) {
            int tinted = mixColor(blue | (red << 16 | green << 8), tintLow);
            red = tinted >> 16 & 0xff;
            green = tinted >> 8 & 0xff;
            blue = tinted & 0xff;
        }
        if (alpha >= 255) {
            return new Color(red, green, blue);
        }
        return new Color(red, green, blue, alpha);
    }

    /**
     * True only for an existing match whose delay has run out.
     */
    static boolean isDelayOver(MatchState engine) {
        return engine != null && engine.delay <= 0;
    }

    /**
     * Same shrink loop as fitFontSize, going from 88 down to a smallest size of 44.
     */
    private TextFont fitWidth(CanvasGraphics g, String text, int maxW) {
        double size = 88.0;
        TextFont f = scene.font(4, size);
        while (size > 44.0 && scene.textWidth(g, f, text) > maxW) {
            size -= 4.0;
            f = scene.font(4, size);
        }
        return f;
    }

    private PhysicsBody findSelectedBody(MatchState st, List<Player> items) {
        // Returns the body of the first player whose id equals selectedId, or null when there is
        // no match, no selection or no such player.
        if (st != null && selectedId >= 0) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).id == selectedId) {
                    return items.get(i).body;
                }
            }
        }
        return null;
    }

    private static BitmapImage loadCone(boolean grayscale) {
        // The image is decoded only once. A missing resource or a decode error leaves both images
        // null, and the cone is then drawn as a disc.
        if (!coneLoaded) {
            coneLoaded = true;
            try (InputStream stream = FieldRenderer.class.getResourceAsStream("/img/cono.png")) {
                if (stream != null) {
                    coneImage = ImageFiles.decodeStream(stream);
                }
            } catch (Exception e) {
                // Without the image the cone is drawn as a plain disc.
            }
            if (coneImage != null) {
                BitmapImage tinted = new BitmapImage(coneImage.getWidth(), coneImage.getHeight(), 2);
                for (int y = 0; y < tinted.getHeight(); y++) {
                    for (int x = 0; x < tinted.getWidth(); x++) {
                        int argb = coneImage.getRGB(x, y);
                        int red = argb >> 16 & 0xff;
                        int green = argb >> 8 & 0xff;
                        int blue = argb & 0xff;
                        // The grayscale copy moves each channel 70% of the way towards the pixel's
                        // luma and keeps its alpha.
                        int luma = (int) Math.round(red * 0.2126 + green * 0.7152 + blue * 0.0722);
                        tinted.setPixel2(x, y, argb & ~0xffffff | lerpChannel(red, luma, 0.7) << 16
                                | lerpChannel(green, luma, 0.7) << 8 | lerpChannel(blue, luma, 0.7));
                    }
                }
                SystemHelper.releaseImage(tinted);
                tintedConeImage = tinted;
            }
        }
        return grayscale ? tintedConeImage : coneImage;
    }

    private BitmapImage renderDefaultBanner(double scale) {
        // The banner is rendered at its final pixel size, at least 1 by 1, and drawn in the 508 by
        // 86 layout space.
        int pixelWidth = Math.max(1, (int) Math.ceil(508.0 * scale));
        int pixelHeight = Math.max(1, (int) Math.ceil(86.0 * scale));
        BitmapImage banner = new BitmapImage(pixelWidth, pixelHeight, 3);
        CanvasGraphics bannerGraphics = banner.createRaster();
        Scene.prepare(bannerGraphics);
        bannerGraphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        bannerGraphics.scale(scale, scale);
        GeneralPath2.DoublePathShape[] stands = buildStandsPaths();
        // The stands' shadow is the same outlines, filled translucent two units lower.
        bannerGraphics.translate(0, 2);
        bannerGraphics.setColor(new Color(0, 0, 0, 70));
        for (GeneralPath2.DoublePathShape stand : stands) {
            bannerGraphics.fill(stand);
        }
        bannerGraphics.translate(0, -2);
        bannerGraphics.setPaint(new LinearGradientPaint(0.0F, 12.0F, colorRedStart, 170.0F, 48.0F, colorRedEnd));
        bannerGraphics.fill(stands[0]);
        bannerGraphics.setPaint(new LinearGradientPaint(338.0F, 12.0F, colorBlueStart, 508.0F, 48.0F, colorBlueEnd));
        bannerGraphics.fill(stands[1]);
        bannerGraphics.setColor(textColor);
        bannerGraphics.fill(stands[2]);
        TextFont labelFont = scene.font(4, 39.0);
        int baseline = colorOfHeight(12, 36, 39.0);
        scene.drawCentered(bannerGraphics, labelFont, "RED", 12, 170, baseline);
        scene.drawCentered(bannerGraphics, labelFont, "BLUE", 329, 170, baseline);
        LobbyScreen.drawLogo(bannerGraphics, 220, -5, 68);
        bannerGraphics.dispose();
        return banner;
    }

    private BitmapImage renderTorneoBanner(double scale, BitmapImage logo, BitmapImage redShield,
            BitmapImage blueShield) {
        // The board is drawn in its own large coordinate space, scaled by 0.23 times the banner
        // scale.
        int pixelWidth = Math.max(1, (int) Math.ceil(327.0 * scale));
        int pixelHeight = Math.max(1, (int) Math.ceil(92.0 * scale));
        BitmapImage banner = new BitmapImage(pixelWidth, pixelHeight, 3);
        CanvasGraphics bannerGraphics = banner.createRaster();
        Scene.prepare(bannerGraphics);
        bannerGraphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        double boardScale = 0.23 * scale;
        bannerGraphics.scale(boardScale, boardScale);
        RoundRect.RoundRectDouble board = new RoundRect.RoundRectDouble(11.5, 54.5, 1397.0, 183.0, 112.0, 112.0);
        RoundRect.RoundRectDouble clockPanel = new RoundRect.RoundRectDouble(545.0, 150.0, 330.0, 243.0, 64.0, 64.0);
        // The shadow is the board and clock panel, moved down 8 units.
        bannerGraphics.translate(0, 8);
        bannerGraphics.setColor(new Color(0, 0, 0, 80));
        bannerGraphics.fill(new RoundRect.RoundRectDouble(7.0, 50.0, 1406.0, 192.0, 120.0, 120.0));
        bannerGraphics.fill(clockPanel);
        bannerGraphics.translate(0, -8);
        Color base = colorTorneoBase;
        bannerGraphics.setColor(base);
        bannerGraphics.fill(board);
        Color red = colorTorneoRed;
        Color redClear = new Color(red.getRed(), red.getGreen(), red.getBlue(), 0);
        Color blue = colorTorneoBlue;
        Color blueClear = new Color(blue.getRed(), blue.getGreen(), blue.getBlue(), 0);
        // The border stroke fades from red at the left end, through transparent across the middle,
        // to blue at the right end.
        float[] fractions = {0.0F, 0.06F, 0.33F, 0.67F, 0.94F, 1.0F};
        Color[] borderColors = {red, red, redClear, blueClear, blue, blue};
        bannerGraphics.setPaint(new LinearShader(0.0F, 0.0F, 1420.0F, 0.0F, fractions, borderColors));
        bannerGraphics.setStroke(new DashedStroke(9.0F));
        bannerGraphics.draw(board);
        bannerGraphics.setColor(base);
        bannerGraphics.fill(clockPanel);
        // A plain rectangle over the clock panel's top part squares off its upper corners where it
        // meets the board.
        bannerGraphics.fill(new Rectangle2D.DoubleRectangle(545.0, 150.0, 330.0, 80.0));
        BitmapImage centerLogo;
        if (logo == null) {
            centerLogo = torneoLogo();
        } else {
            centerLogo = logo;
        }
        if (centerLogo != null) {
            // The logo is fitted into a 224 by 292 box centred at (710, 146). It is drawn with an
            // identity transform, so its size and position are multiplied by boardScale by hand.
            double fit = Math.min(224.0 / centerLogo.getWidth(), 292.0 / centerLogo.getHeight());
            double logoWidth = centerLogo.getWidth() * fit;
            double logoHeight = centerLogo.getHeight() * fit;
            bannerGraphics.setTransform(new AffineTransform());
            bannerGraphics.drawImage(ImageScaler.scale(centerLogo, Math.max(1, (int) Math.round(logoWidth * boardScale)),
                            Math.max(1, (int) Math.round(logoHeight * boardScale))),
                    (int) Math.round((710.0 - logoWidth / 2.0) * boardScale),
                    (int) Math.round((146.0 - logoHeight / 2.0) * boardScale), null);
        }
        bannerGraphics.setTransform(new AffineTransform());
        // Crest size in pixels. For example, banner scale 1 gives boardScale 0.23 and a crest of
        // round(32.2) = 32 pixels.
        int crestSize = Math.max(1, (int) Math.round(140.0 * boardScale));
        if (redShield != null) {
            bannerGraphics.drawImage(renderCrest(redShield, crestSize, red), (int) Math.round(42.0 * boardScale),
                    (int) Math.round(boardScale * 76.0), null);
        }
        if (blueShield != null) {
            bannerGraphics.drawImage(renderCrest(blueShield, crestSize, blue), (int) Math.round(1238.0 * boardScale),
                    (int) Math.round(boardScale * 76.0), null);
        }
        bannerGraphics.dispose();
        return banner;
    }

    private BitmapImage sceneImage(double scale) {
        BitmapImage logo = this.tournamentLogo;
        BitmapImage redShield = this.redTeamShield;
        BitmapImage blueShield = blueTeamShield;
        String cacheKey;
        // Key for the banner cache. For torneo it adds the identity hashes of the logo and both
        // shields, so swapping an image makes a new key.
        if (isGuarani()) {
            cacheKey = "guarani";
        } else {
            cacheKey = isTorneo() ? "torneo@" + System.identityHashCode(logo) + "@" + System.identityHashCode(redShield)
                    + "@" + System.identityHashCode(blueShield) : "nanduti";
        }
        // A slot matches when its theme key is equal and its scale is within 1e-6.
        for (int i = 0; i < cachedScenes.length; i++) {
            if (cachedScenes[i] != null && Math.abs(cachedScales[i] - scale) < 1e-06 && cacheKey.equals(cachedThemes[i])) {
                return cachedScenes[i];
            }
        }
        BitmapImage rendered;
        if (cacheKey.equals("guarani")) {
            rendered = renderGuaraniBanner(scale);
        } else if (isTorneo()) {
            rendered = renderTorneoBanner(scale, logo, redShield, blueShield);
        } else {
            rendered = renderDefaultBanner(scale);
        }
        // A miss replaces the slot after the one used last, so the two newest banners stay cached.
        int slot = (sceneCacheIndex + 1) % cachedScenes.length;
        sceneCacheIndex = slot;
        cachedScenes[slot] = rendered;
        cachedScales[slot] = scale;
        cachedThemes[slot] = cacheKey;
        sceneBuilds++;
        return rendered;
    }

    private BitmapImage renderGuaraniBanner(double scale) {
        int pixelWidth = Math.max(1, (int) Math.ceil(327.0 * scale));
        int pixelHeight = Math.max(1, (int) Math.ceil(94.0 * scale));
        BitmapImage banner = new BitmapImage(pixelWidth, pixelHeight, 3);
        CanvasGraphics bannerGraphics = banner.createRaster();
        Scene.prepare(bannerGraphics);
        bannerGraphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        // The board coordinates are shrunk by 0.23 times the banner scale.
        double boardScale = scale * 0.23;
        bannerGraphics.scale(boardScale, boardScale);
        RoundRect.RoundRectDouble board = new RoundRect.RoundRectDouble(6.0, 59.0, 1408.0, 191.0, 34.0, 34.0);
        RoundRect.RoundRectDouble clockPanel = new RoundRect.RoundRectDouble(549.0, 150.0, 322.0, 245.0, 30.0, 30.0);
        bannerGraphics.translate(0, 8);
        bannerGraphics.setColor(new Color(0, 0, 0, 70));
        bannerGraphics.fill(board);
        bannerGraphics.fill(clockPanel);
        bannerGraphics.translate(0, -8);
        Color white = textColor;
        bannerGraphics.setColor(white);
        // The clock panel is filled before the board, so the board covers its top and only the
        // part below the board shows light.
        bannerGraphics.fill(clockPanel);
        Color base = colorGuaraniBase;
        bannerGraphics.setColor(base);
        bannerGraphics.fill(board);
        // Red fades in from the board colour between x 310 and 580, and blue fades back out
        // between x 860 and 1110, meeting at x 710.
        bannerGraphics.setPaint(new LinearGradientPaint(310.0F, 0.0F, base, 580.0F, 0.0F, colorGuaraniRed));
        bannerGraphics.fill(new Rectangle2D.DoubleRectangle(300.0, 59.0, 410.0, 191.0));
        bannerGraphics.setPaint(new LinearGradientPaint(860.0F, 0.0F, colorGuaraniBlue, 1110.0F, 0.0F, base));
        bannerGraphics.fill(new Rectangle2D.DoubleRectangle(710.0, 59.0, 410.0, 191.0));
        bannerGraphics.setColor(white);
        scene.drawCentered(bannerGraphics, fitFontSize(bannerGraphics, "RED", 262), "RED", 300, 262, 200);
        scene.drawCentered(bannerGraphics, fitFontSize(bannerGraphics, "BLUE", 300), "BLUE", 852, 300, 200);
        BitmapImage crest = shield();
        if (crest != null) {
            bannerGraphics.setTransform(new AffineTransform());
            // The shield is drawn with an identity transform at x 581 board units, scaled to 258
            // by 306 board units.
            bannerGraphics.drawImage(ImageScaler.scale(crest, Math.max(1, (int) Math.round(258.0 * boardScale)),
                            Math.max(1, (int) Math.round(306.0 * boardScale))),
                    (int) Math.round(boardScale * 581.0), 0, null);
        }
        bannerGraphics.dispose();
        return banner;
    }

    private static boolean isPlayerBody(List<Player> items, PhysicsBody body) {
        // Matches by reference against each player's body, so drawField's body loop scans the
        // player list once per body.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).body == body) {
                return true;
            }
        }
        return false;
    }

    private boolean isGuarani() {
        return "guarani".equals(themeName);
    }

    private boolean isTorneo() {
        return "torneo".equals(themeName);
    }

    private void drawText(CanvasGraphics g, TextFont font, String value, double x, double y) {
        // With a scene, the origin moves to (x, y) so the scene draws the text there; the
        // transform is restored afterwards.
        if (scene == null) {
            g.setFont(font);
            g.drawString(value, (float) x, (float) y);
            return;
        }
        AffineTransform original = g.getTransform();
        g.translate(x, y);
        scene.drawString(g, font, value, 0, 0);
        g.setTransform(original);
    }

    private static BitmapImage renderCrest(BitmapImage crestSource, int size, Color ringColor) {
        BitmapImage crest = new BitmapImage(size, size, 3);
        CanvasGraphics crestGraphics = crest.createRaster();
        RenderingHints.RenderingKey antialiasKey = RenderingHints.KEY_ANTIALIASING;
        Object antialiasOn = RenderingHints.VALUE_ANTIALIAS_ON;
        crestGraphics.setRenderingHint(antialiasKey, antialiasOn);
        crestGraphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        double sizeD = size;
        // The ring is 4.5% of the size but at least 1.5 pixels. For example, size 32 gives a ring
        // of 1.5, an inner disc of 29 and a crest box of 24.
        double ring = Math.max(1.5, 0.045 * sizeD);
        double inner = sizeD - ring * 2.0;
        Ellipse.DoubleEllipse disc = new Ellipse.DoubleEllipse(ring, ring, inner, inner);
        crestGraphics.setColor(new Color(731986));
        crestGraphics.fill(disc);
        double fitBox = (int) Math.round(inner * 0.84);
        double fit = Math.min(fitBox / crestSource.getWidth(), fitBox / crestSource.getHeight());
        int crestWidth = Math.max(1, (int) Math.round(crestSource.getWidth() * fit));
        int crestHeight = Math.max(1, (int) Math.round(crestSource.getHeight() * fit));
        BitmapImage scaledCrest = ImageScaler.scale(crestSource, crestWidth, crestHeight);
        BitmapImage masked = new BitmapImage(size, size, 3);
        CanvasGraphics maskGraphics = masked.createRaster();
        maskGraphics.setRenderingHint(antialiasKey, antialiasOn);
        maskGraphics.setColor(Color.WHITE_ALIAS);
        // The crest is painted onto a white disc with SRC_ATOP, so any part outside the disc is
        // dropped.
        maskGraphics.fill(disc);
        // Only paint the crest where the disc was filled.
        maskGraphics.setComposite(AlphaComposite.SRC_ATOP);
        maskGraphics.drawImage(scaledCrest, (size - crestWidth) / 2, (size - crestHeight) / 2, null);
        maskGraphics.dispose();
        crestGraphics.drawImage(masked, 0, 0, null);
        crestGraphics.setColor(ringColor);
        crestGraphics.setStroke(new DashedStroke((float) ring));
        // The ring stroke is centred half its width in from the edge, so its outer rim touches the
        // bitmap border.
        double half = ring / 2.0;
        double ringSize = sizeD - ring;
        crestGraphics.draw(new Ellipse.DoubleEllipse(half, half, ringSize, ringSize));
        crestGraphics.dispose();
        return crest;
    }

    private static BitmapImage shield() {
        // The shield is loaded once; a missing image stays null without a retry.
        if (!shieldLoaded) {
            shieldLoaded = true;
            shieldImage = LobbyScreen.loadImage("/img/escudo-hg.png");
        }
        return shieldImage;
    }

    /** Draws an arrow at the view edge pointing at a target outside the visible area. */
    private void drawPointer(CanvasGraphics g, double x, double y, int color, double viewWidth, double viewHeight) {
        // The anchor is the target clamped to the view shrunk by 25 units. A target within 30
        // units of the anchor (900 = 30 squared) is considered visible and gets no arrow.
        double rangeX = viewWidth * 0.5 - 25.0;
        double rangeY = 0.5 * viewHeight - 25.0;
        double originX = cameraX;
        double offsetX = x - originX;
        double originY = cameraY;
        double offsetY = y - originY;
        double anchorX = originX + (offsetX > rangeX ? rangeX : offsetX < -rangeX ? -rangeX : offsetX);
        double anchorY = originY + (offsetY > rangeY ? rangeY : offsetY < -rangeY ? -rangeY : offsetY);
        double distanceX = x - anchorX;
        double distanceY = y - anchorY;
        if (distanceX * distanceX + distanceY * distanceY <= 900.0) {
            return;
        }
        double angle = Math.atan2(distanceY, distanceX);
        AffineTransform original = g.getTransform();
        // The first pass draws the shadow, the second the arrow itself.
        for (int pass = 0; pass < 2; pass++) {
            g.setTransform(original);
            // The shadow pass is offset by +2 units and the arrow by -2, inside the same rotation.
            // A negative colour draws a light arrow.
            int offset = pass == 0 ? 2 : -2;
            g.translate(offset + anchorX, offset + anchorY);
            g.rotate(angle);
            pathShape.reset();
            pathShape.moveTo(15.0, 0.0);
            pathShape.lineTo(0.0, 7.0);
            pathShape.lineTo(0.0, -7.0);
            pathShape.closePath();
            g.setColor(pass == 0 ? new Color(0, 0, 0, 128) : colorOf(color < 0 ? 16777215 : color));
            g.fill(pathShape);
        }
        g.setTransform(original);
    }

    static double effectiveTime(MatchState state, double time) {
        // Zero while the match delay runs, which freezes extrapolation during the pause.
        if (state != null && state.delay > 0) {
            return 0.0;
        }
        return time;
    }

    private void drawHighlightMarker(CanvasGraphics g, double x, double y) {
        ResourceDownloader markerResources = resources;
        // The marker image is centred above the point with its top 35 units higher. Without the
        // image, a rounded bubble with three dots is drawn instead.
        BitmapImage marker = grayscaleOf(markerResources == null ? null : markerResources.typingImage);
        if (marker != null) {
            g.drawImage(marker, AffineTransform.createTranslation(x - marker.getWidth() * 0.5, y - 35.0), null);
            return;
        }
        RoundRect.RoundRectDouble bubble = new RoundRect.RoundRectDouble(x - 13.0, y - 35.0, 26.0, 14.0, 8.0, 8.0);
        g.setColor(colorOf(16777215));
        g.fill(bubble);
        g.setColor(colorOf(1712421));
        for (int i = -1; i <= 1; i++) {
            tmpEllipse.setFrame(x + i * 7 - 2.0, y - 30.0, 4.0, 4.0);
            g.fill(tmpEllipse);
        }
    }

    /**
     * Takes the match view's choices from the settings (Configuración: La cancha, Clima, Modo
     * estadio, Rendimiento). Called again after each change, so that it shows in the next frame.
     */
    void applySettings(Settings settings) {
        // The pitch choice reaches the pitch renderer only when one is set, so pitchRenderer must
        // be assigned before this call for nh_cancha to apply.
        antialias = settings.getBoolean("nh_suavizado", true);
        thinStrokeEnabled = settings.getBoolean("nh_liviano", false);
        textureDisabled = settings.getBoolean("nh_sin_caras", false);
        useScene = settings.getBoolean("nh_encabezado", true);
        ropeSimulation.enabled = settings.getBoolean("nh_arcos3d", true);
        weatherRenderer.kind = WeatherRenderer.normalizeKind(settings.getString("nh_clima", ""));
        stadiumRenderer.team = StadiumRenderer.findTeam(settings.getString("nh_hinchada", ""));
        stadiumRenderer.movement = settings.getString("nh_hinchada_movimiento", "dinamico");
        resolution = settings.getDouble("nh_resolucion", 1.0);
        PitchRenderer pitches = pitchRenderer;
        if (pitches != null) {
            pitches.requestedKey = settings.getString("nh_cancha", "");
        }
    }

    void drawMatch(CanvasGraphics g, int width, int height, MatchState engine, double time) {
        // Matches are drawn with no jersey colours, so players use team colours or their avatars.
        drawField(g, width, height, engine.arena, engine, engine.players, null, time);
    }

    void drawBoard(CanvasGraphics g, int width, int height, BoardState board, double time) {
        // Jerseys are passed only while showCrowd is on.
        Jersey[] jerseys = showCrowd ? board.colors : null;
        int smallWidth = (int) Math.ceil(width * resolution);
        int smallHeight = (int) Math.ceil(height * resolution);
        // Reduced resolution: for example, width 1000 at 0.5 gives a 500 pixel frame. drawField
        // lays out at full size under a 0.5 scale, and the frame is then stretched back over the
        // full area.
        if (resolution >= 1.0 || smallWidth < 1 || smallHeight < 1) {
            drawField(g, width, height, board.config, board.engine, board.items, jerseys, time);
            return;
        }
        // nh_resolucion: the same view, laid out at full size onto fewer pixels, then stretched
        // back over the same place.
        if (smallFrame == null || smallFrame.getWidth() != smallWidth || smallFrame.getHeight() != smallHeight) {
            smallFrame = new BitmapImage(smallWidth, smallHeight, 1);
        }
        CanvasGraphics small = smallFrame.createRaster();
        small.scale(smallWidth / (double) width, smallHeight / (double) height);
        drawField(small, width, height, board.config, board.engine, board.items, jerseys, time);
        small.dispose();
        g.drawImage(smallFrame, 0, 0, width, height, null);
    }

    void renderScene(CanvasGraphics g, int width, MatchState board, int top) {
        // Draws the banner bitmap first, then the live score and clock on top of it in banner
        // units.
        Scene.prepare(g);
        double scale = fitScale(width);
        int leftX = (int) Math.round((width - sceneWidth() * scale) / 2.0);
        AffineTransform ctm = g.getTransform();
        // A uniform, shear-free device scale lets the banner be rendered at that exact pixel
        // scale.
        boolean uniform = ctm.getShearX() == 0.0 && ctm.getShearY() == 0.0 && ctm.getScaleX() > 0.0
                && Math.abs(ctm.getScaleX() - ctm.getScaleY()) < 1e-09;
        double exactScale = (uniform ? ctm.getScaleX() : 1.0) * scale;
        BitmapImage rendered = sceneImage(exactScale);
        // A direct pixel blit is tried only at an exact scale of 1. Otherwise a uniform transform
        // draws on a copy of g at identity, and a non-uniform one draws the bitmap stretched in
        // banner units.
        if (!uniform || exactScale != 1.0
                || !PixelBlitter.drawBitmapClipped(g, rendered, leftX, top, pixelBuffer, bufferWidth, bufferHeight, 256)) {
            if (uniform) {
                CanvasGraphics copy = (CanvasGraphics) g.create();
                copy.setTransform(new AffineTransform());
                copy.drawImage(rendered, (int) Math.round(ctm.getTranslateX() + leftX * ctm.getScaleX()),
                        (int) Math.round(ctm.getTranslateY() + top * ctm.getScaleY()), null);
                copy.dispose();
            } else {
                g.drawImage(rendered, leftX, top, (int) Math.round(sceneWidth() * scale),
                        (int) Math.round(sceneHeight() * scale), null);
            }
        }
        g.translate(leftX, top);
        if (isGuarani()) {
            drawGuaraniScoreboard(g, board, scale);
            g.setTransform(ctm);
            return;
        }
        if (isTorneo()) {
            drawTorneoScoreboard(g, board, scale);
            g.setTransform(ctm);
            return;
        }
        // Default theme: scores sit in 60 unit cells at x 171 and 277, and the clock is centred on
        // x 254 in cells of the widest digit.
        if (scale != 1.0) {
            g.scale(scale, scale);
        }
        int elapsed;
        if (board == null) {
            elapsed = 0;
        } else {
            elapsed = (int) board.elapsedSeconds;
        }
        int timeLimitSeconds;
        if (board == null) {
            timeLimitSeconds = 0;
        } else {
            timeLimitSeconds = board.timeLimitMinutes * 60;
        }
        TextFont scoreSize = scene.font(4, 32.0);
        int scoreTextY = colorOfHeight(12, 36, 32.0);
        Color timerColor = colorGrass;
        g.setColor(timerColor);
        scene.drawCentered(g, scoreSize, String.valueOf(board == null ? 0 : board.redGoals), 171, 60, scoreTextY);
        scene.drawCentered(g, scoreSize, String.valueOf(board == null ? 0 : board.blueGoals), 277, 60, scoreTextY);
        long nowNanos = System.nanoTime();
        // In the last 30 seconds the clock blends towards amber along a triangle wave with a 0.6 s
        // period.
        if (elapsed < timeLimitSeconds && elapsed > timeLimitSeconds - 30) {
            double cycle = nowNanos / 1E09 % 0.6 / 0.3;
            double t = cycle > 1.0 ? 2.0 - cycle : cycle;
            timerColor = Scene.blend(timerColor, colorAmber, t);
        }
        g.setColor(timerColor);
        TextFont clockSize = scene.font(4, 19.0);
        int maxDigitW = 0;
        for (int i = 0; i < 10; i++) {
            maxDigitW = Math.max(maxDigitW, scene.textWidth(g, clockSize, String.valueOf(i)));
        }
        int colonW = scene.textWidth(g, clockSize, ":") + 1;
        String[] clockCharacters = new String[5];
        int minutes = elapsed / 60;
        int seconds = elapsed % 60;
        int cursorX = 254 - (maxDigitW * 4 + colonW) / 2;
        clockCharacters[0] = String.valueOf(minutes / 10 % 10);
        clockCharacters[1] = String.valueOf(minutes % 10);
        clockCharacters[2] = ":";
        clockCharacters[3] = String.valueOf(seconds / 10 % 10);
        clockCharacters[4] = String.valueOf(seconds % 10);
        for (int i = 0; i < 5; i++) {
            String character = clockCharacters[i];
            if (character.equals(":")) {
                scene.drawString(g, clockSize, character, cursorX + 1, 75);
                cursorX += colonW;
            } else {
                scene.drawCentered(g, clockSize, character, cursorX, maxDigitW, 76);
                cursorX += maxDigitW;
            }
        }
        // The overtime pill slides from y 76 down to 88 over 0.4 s.
        if (timeLimitSeconds != 0 && elapsed > timeLimitSeconds) {
            if (overtimeStartNanos == 0L) {
                overtimeStartNanos = nowNanos;
            }
            double progress = Math.min(1.0, (nowNanos - overtimeStartNanos) / 4E08);
            TextFont overtimeSize = scene.font(4, 11.5);
            int overtimeWidth = scene.textWidth(g, overtimeSize, "OVERTIME!") + 22;
            int slideY = (int) Math.round(88.0 - (1.0 - progress) * 12.0);
            g.setColor(new Color(6, 12, 26, (int) Math.round(235.0 * progress)));
            int overtimeX = 254 - overtimeWidth / 2;
            g.fillRoundRect(overtimeX, slideY, overtimeWidth, 19, 19, 19);
            g.setColor(new Color(255, 231, 124, (int) Math.round(progress * 255.0)));
            scene.drawCentered(g, overtimeSize, "OVERTIME!", overtimeX, overtimeWidth,
                    colorOfHeight(slideY, 19, 11.5));
        } else {
            overtimeStartNanos = 0L;
        }
        g.setTransform(ctm);
    }

    void drawHud(CanvasGraphics g, int width, int height, BoardState board) {
        // Redraws only the HUD, using the top offset saved by the last drawField. The scoreboard
        // is skipped in intro mode without a match.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        if (!introMode || board.engine != null) {
            drawScoreboard(g, width, board.engine, lastTopOffset, zoomMode == ZOOM_RESTRICTED);
        }
        drawChatOverlay(g, width, height, 36);
    }

    int sceneHeight() {
        return isGuarani() ? GUARANI_HEIGHT : isTorneo() ? TORNEO_HEIGHT : MENU_HEIGHT;
    }

    int sceneWidth() {
        return isGuarani() ? GUARANI_WIDTH : isTorneo() ? TORNEO_WIDTH : MENU_WIDTH;
    }

    int sceneHeightOverlap() {
        // Overlap of the banner onto the restricted field: 57 units for guarani, 56 for torneo and
        // 48 for the default theme.
        return isGuarani() ? (int) Math.round(GUARANI_BANNER_SLOT * SCALE_FACTOR)
                : isTorneo() ? (int) Math.round(TORNEO_BANNER_SLOT * SCALE_FACTOR) : 48;
    }
}
