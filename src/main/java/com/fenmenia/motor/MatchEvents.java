/*
 * Queues the big match messages and shows only the one at the head, each played out over time.
 * advance adds elapsed seconds and drops the head once its duration has passed, while draw reads
 * the head and the elapsed time under the lock and then renders outside it. Each Banner renders
 * one image per line on first use. Every frame it samples two Hermite curves, at a time staggered
 * per line, to get that line's opacity and sideways slide. Reads and writes of the queue and the
 * elapsed time go through this object's lock.
 */
package com.fenmenia.motor;

import com.fenmenia.awt.AlphaComposite;
import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.Color;
import com.fenmenia.awt.Marker;
import com.fenmenia.awt.RenderingHints;
import com.fenmenia.awt.TextFont;
import com.fenmenia.awt.geom.AffineTransform;
import com.fenmenia.awt.image.BitmapImage;
import app.text.ShapeState;
import app.text.Spacing;

import java.util.ArrayDeque;

/**
 * La cola de mensajes grandes del partido. Cada mensaje que se pasa a
 * {@link com.fenmenia.motor.MatchEvents#enqueue(com.fenmenia.motor.MatchEvents.Banner)} se pone en una
 * fila y se presenta completo antes del siguiente.
 *
 * Hay dos cosas adentro: {@link com.fenmenia.motor.MatchEvents.Banner} (un mensaje en renglones, con sus
 * imagenes cacheadas y su duracion) y dos curvas por tramos de Hermite que
 * dan la opacidad y el desplazamiento de cada renglon en el tiempo.
 */
final class MatchEvents {
    /**
     * Opacity in normalized time: it rises from 0 to 1 over [0, 0.35], holds at 1 until 0.7 and
     * falls back to 0 at 1.0. Outside [0, 1] it stays at 0.
     */
    private static final Curve easeInCurve = new Curve(
        0.0, 0.0, 2.0, 1.0, 0.0,
        0.35, 1.0, 0.0, 1.0, 0.0,
        0.7, 1.0, 0.0, 0.0, 0.0,
        1.0);
    /**
     * Slide factor: it climbs from -1 to 0 by 0.35, holds at 0 until 0.65, then goes out to 1 at
     * 1.0, and stays at -1 before and 1 after. drawFrame scales it by 180 pixels, so a line enters
     * from one side and leaves on the other.
     */
    private static final Curve easeOutCurve = new Curve(
        0.0, -1.0, 3.0, 0.0, 0.0,
        0.35, 0.0, 0.0, 0.0, 0.0,
        0.65, 0.0, 0.0, 1.0, 3.0,
        1.0);
    private static final TextFont bannerFont = new TextFont("Arial Black", 0, 70);
    static final Banner timeUpBanner = new Banner(0xFFFFFF, "Time is", "Up!");
    static final Banner redWinBanner = new Banner(0xE56E56, "Red is", "Victorious!");
    static final Banner redScoreBanner = new Banner(0xE56E56, "Red", "Scores!");
    static final Banner blueWinBanner = new Banner(0x98BC3, "Blue is", "Victorious!");
    static final Banner blueScoreBanner = new Banner(0x98BC3, "Blue", "Scores!");
    static final Banner pausedBanner = new Banner(0xFFFFFF, "Game", "Paused");
    private final ArrayDeque<Banner> banners = new ArrayDeque<>();
    /**
     * Seconds since the head banner started. It is zero whenever the queue is empty, because
     * advance adds time only while a banner is queued and resets it on removal, so each newly
     * queued banner starts from zero.
     */
    private double elapsed;

    static Curve getEaseOutCurve() {
        return easeOutCurve;
    }

    static TextFont getBannerFont() {
        return bannerFont;
    }
    static Curve getEaseInCurve() {
        return easeInCurve;
    }

    /**
     * Returns the opacity and the slide factor at one normalized time, in that order.
     */
    static double[] sampleCurves(double time) {
        return new double[] { easeInCurve.valueAt(time), easeOutCurve.valueAt(time) };
    }

    /**
     * Removes at most one banner per call, and time past the duration is dropped rather than
     * carried over. Example: a two-line banner lasts 2.4255 s, so the step that pushes elapsed
     * past that removes it, and the next banner starts at 0.
     */
    synchronized void advance(double step) {
        if (banners.isEmpty()) {
            return;
        }
        elapsed += step;
        if (elapsed > banners.peekFirst().duration()) {
            elapsed = 0;
            banners.removeFirst();
        }
    }

    synchronized String currentText() {
        return banners.isEmpty() ? null : banners.peekFirst().text();
    }

    synchronized int size() {
        return banners.size();
    }


    /**
     * Any team other than ROJO gets the blue banner.
     */
    void showVictory(Team team) {
        enqueue(team == Team.ROJO ? redWinBanner : blueWinBanner);
    }

    void showScore(Team team) {
        enqueue(team == Team.ROJO ? redScoreBanner : blueScoreBanner);
    }


    void draw(CanvasGraphics g) {
        Banner banner;
        double t;
        // Copies the head and the time under the lock, so rendering, which may build the line
        // images, runs without holding it.
        synchronized (this) {
            banner = banners.peekFirst();
            t = elapsed;
        }
        if (banner != null) {
            banner.drawFrame(g, t);
        }
    }

    synchronized void enqueue(Banner banner) {
        banners.addLast(banner);
    }

    void showTimeUp() {
        enqueue(timeUpBanner);
    }

    synchronized void clear() {
        banners.clear();
        elapsed = 0;
    }

    /**
     * Piecewise cubic Hermite curve over a flat array: segments of five values (start x, y0,
     * slope0, y1, slope1), then one final x.
     */
    static final class Curve {
        private final double[] samples;

        Curve(double... samples) {
            this.samples = samples.clone();
        }

        // Tramos de 5 valores (x, y0, pendiente0, y1, pendiente1) y un x final.
        double valueAt(double time) {
            double[] values = samples;
            int last = values.length - 1;
            // Before the first knot it returns the first segment's start value. At or past the
            // final x it returns the last segment's end value, which sits at length - 3.
            if (time <= values[0]) {
                return values[1];
            }
            if (time >= values[last]) {
                return values[values.length - 3];
            }
            // Binary search over segment starts at indices 0, 5, 10 and so on, ending with high at
            // the last segment whose start is below time. '+' binds tighter than '>>>', so the
            // midpoint is (low + high) >>> 1.
            int low = 0;
            int high = last / 5;
            int current;
            do {
                current = low + high >>> 1;
                if (time > values[current * 5]) {
                    low = current + 1;
                } else {
                    high = current - 1;
                }
            } while (low <= high);
            // Hermite blend on t in [0, 1]. Example: easeIn at time 0.175 gives t = 0.5 in the
            // first segment, so 0*0.5 + 2*0.125 + 1*0.5 + 0*(-0.125) = 0.75.
            int index = high * 5;
            double start = values[index];
            double length = values[index + 5] - start;
            double t = (time - start) / length;
            double t2 = t * t;
            double t3 = t2 * t;
            return values[index + 1] * (2 * t3 - 3 * t2 + 1)
                + values[index + 2] * (t3 - 2 * t2 + t)
                + values[index + 3] * (-2 * t3 + 3 * t2)
                + values[index + 4] * (t3 - t2);
        }

    }

    /**
     * One message: a color, its text lines and the per-line images, which are built once and
     * reused for every frame.
     */
    static final class Banner {
        final int color;
        final String[] lines;
        private BitmapImage[] frames;
        Banner(int color, String... lines) {
            this.color = color;
            this.lines = lines;
        }
        /**
         * The images are built on the first call and kept in frames, so later calls return the
         * same array.
         */
        private BitmapImage[] buildFrames() {
            if (frames != null) {
                return frames;
            }
            int count = lines.length;
            BitmapImage[] built = new BitmapImage[count];
            ShapeState style = new ShapeState(null, true, true);
            for (int i = 0; i < count; i++) {
                String line = lines[i];
                Spacing metrics = getBannerFont().getMetrics(line, style);
                double offset = (metrics.getStart() - metrics.getMiddle()) / 2.0;
                // The width adds 7 pixels for the shadow drawn 7 to the right and never goes below
                // 8. The height is fixed at 90.
                int width = (int) Math.ceil(getBannerFont().getStringBounds(line, style).getWidth()) + 7;
                BitmapImage image = new BitmapImage(Math.max(8, width), 90, 2);
                CanvasGraphics g = image.createRaster();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                g.setFont(getBannerFont());
                g.setColor(Color.BLACK_ALIAS);
                // A black copy sits 7 pixels right and down as a drop shadow. The colored text is
                // drawn after it so it lands on top, with the color masked to its low 24 bits.
                g.drawString(line, 7.0F, (float) (52.0 + offset));
                g.setColor(new Color(color & 0xFFFFFF));
                g.drawString(line, 0.0F, (float) (45.0 + offset));
                g.dispose();
                built[i] = image;
            }
            frames = built;
            return built;
        }
        /**
         * The extra 0.1155 s per line equals the 0.05 per-line stagger times 2.31, so the last
         * line's curves also reach their end. Two lines last 2.31 + 0.1155 = 2.4255 s.
         */
        double duration() {
            return 2.31 + (lines.length - 1) * 0.1155;
        }
        void drawFrame(CanvasGraphics g, double elapsed) {
            BitmapImage[] built = buildFrames();
            // Normalizes elapsed seconds so that 2.31 s maps to curve time 1.0.
            double t = elapsed / 2.31;
            Marker previousComposite = g.getComposite();
            Object previousInterpolation = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            for (int i = 0; i < built.length; i++) {
                // Line i starts 0.05 later in curve time. Before its start its opacity is 0, and
                // the alpha check skips it.
                double current = t - i * 0.05;
                double alpha = getEaseInCurve().valueAt(current);
                // Lines are 70 pixels apart and centered on the origin, so two lines sit at -35
                // and 35.
                double y = -(built.length - 1) * 35 + i * 70;
                double offsetX = getEaseOutCurve().valueAt(current) * 180.0;
                if (alpha > 0.0) {
                    g.setComposite(AlphaComposite.SRC_OVER.derive((float) Math.min(1.0, alpha)));
                    BitmapImage image = built[i];
                    // Odd lines slide in the opposite direction. Each image is centered on its
                    // position both ways.
                    AffineTransform draw = AffineTransform.createTranslation(
                        offsetX * ((i & 1) != 0 ? -1 : 1) - image.getWidth() * 0.5,
                        y - built[i].getHeight() * 0.5);
                    g.drawImage(image, draw, null);
                }
            }
            // Puts back the caller's composite, and its interpolation hint only if one was set.
            g.setComposite(previousComposite);
            if (previousInterpolation != null) {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, previousInterpolation);
            }
        }
        /**
         * Draws every line at its rest position, with no fade or slide.
         */
        void drawStatic(CanvasGraphics g) {
            BitmapImage[] built = buildFrames();
            for (int i = 0; i < built.length; i++) {
                BitmapImage image = built[i];
                g.drawImage(image, AffineTransform.createTranslation(image.getWidth() * -0.5,
                    -(built.length - 1) * 35 + i * 70 - built[i].getHeight() * 0.5), null);
            }
        }
        /**
         * For example, timeUpBanner gives "Time is Up!".
         */
        String text() {
            return String.join(" ", lines);
        }
    }

}
