/*
 * Renders a timed splash animation: spokes and woven rings grow outward from a logo center, then
 * the logo, a letter-by-letter title and subtitle, a loading bar with messages, and finally a
 * growing circle that reveals what lies beneath. renderFrame is the entry point; it calls resize,
 * which rebuilds the background, fonts, layout and the time-sorted segment list only when the
 * pixel size changes. It then bakes every finished element into frameBuffer through updateCache,
 * and paintFrame draws that buffer plus whatever is still animating. The baked state (frameBuffer,
 * nextSegment, the drawn flags, lastTime) only moves forward, so a time earlier than the last one
 * triggers reset. Once time passes LOADING_START, a frame painted at LOADING_START is frozen in
 * glowBuffer, and only its part outside the growing circle is drawn or copied.
 */
package com.fenmenia.motor;

import app.text.ShapeState;
import com.fenmenia.awt.AlphaComposite;
import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.Color;
import com.fenmenia.awt.DashedStroke;
import com.fenmenia.awt.LinearGradientPaint;
import com.fenmenia.awt.LinearShader;
import com.fenmenia.awt.Marker;
import com.fenmenia.awt.RenderingHints;
import com.fenmenia.awt.Shape;
import com.fenmenia.awt.TextFont;
import com.fenmenia.awt.geom.AffineTransform;
import com.fenmenia.awt.geom.Area;
import com.fenmenia.awt.geom.Arc;
import com.fenmenia.awt.geom.Ellipse;
import com.fenmenia.awt.geom.Line;
import com.fenmenia.awt.geom.Rectangle2D;
import com.fenmenia.awt.geom.RoundRect;
import com.fenmenia.awt.image.BitmapImage;
import com.fenmenia.awt.image.PixelBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * Dibujo de la pantalla de presentación: radios y espirales de ñandutí que
 * se tejen desde el centro del logo, el título letra por letra, la barra de
 * carga y, al final, un círculo que crece y descubre lo que hay debajo.
 */
final class SplashScreenRenderer {

	/**
	 * Upper bound for every time passed to renderFrame, which clamps to [0, MAX_TIME]; it is also
	 * the fallback for finishTime.
	 */
	static final double  MAX_TIME = 8.0;
	/**
	 * The reveal circle starts here: glowRadius is 0 up to this time, and glowBuffer is painted as
	 * the frame at exactly this time.
	 */
	static final double LOADING_START = 7.25;

	static final double BALL_START = 0.30;
	/**
	 * Spoke i starts growing at RING_START + i * RING_STAGGER and reaches maxRadius RING_DURATION
	 * later. For example, spoke 23 runs from 0.944 to 1.844.
	 */
	private static final double RING_START = 0.30;
	private static final double RING_STAGGER = 0.028;
	private static final double RING_DURATION = 0.90;

	/**
	 * Orbit k starts at SPIRAL_START + k * SPIRAL_STAGGER and takes SPIRAL_DURATION to pass all 24
	 * spoke gaps.
	 */
	private static final double SPIRAL_START = 1.0;
	private static final double SPIRAL_STAGGER = 0.16;
	private static final double SPIRAL_DURATION = 1.25;
	/**
	 * The logo fade runs from 1.75 to 2.40, which matches the 2.4 used by updateCache and
	 * logoDrawTime to bake the logo.
	 */
	private static final double IMAGE_FADE_START = 1.75;
	private static final double IMAGE_FADE_DURATION = 0.65;
	/**
	 * Blue ring that expands from 0.5 to 1.05 logo sizes between 2.06 and 3.01.
	 */
	private static final double RING_FADE_START = 2.06;
	private static final double RING_FADE_DURATION = 0.95;
	private static final double ARC_START = 2.35;
	/**
	 * Seconds per full turn of the arc head; paintArc advances it 360 degrees per ARC_DURATION.
	 */
	private static final double ARC_DURATION = 1.5;
	/**
	 * Letter i animates from 2.75 + 0.05 * i for 0.42 s. With 10 letters the last one ends at
	 * 3.62, which is textEndTime.
	 */
	private static final double TEXT_START = 2.75;
	private static final double TEXT_STAGGER = 0.050;
	private static final double TEXT_DURATION = 0.42;
	/**
	 * Subtitle window 3.60 to 4.15; updateCache bakes the subtitle at 4.15.
	 */
	private static final double TITLE_START = 3.60;
	private static final double TITLE_DURATION = 0.55;
	/**
	 * The bar fades in over 0.35 s from here, which is also the first loading threshold and the
	 * first EASE_CURVE point.
	 */
	private static final double PERCENT_START = 0.45;
	/**
	 * From here the arc completes over 0.32 s; this is also the last EASE_CURVE time, where the
	 * bar reaches 100 %.
	 */
	private static final double FINISH_START = 6.85;
	private static final double CAPTION_START = 1.0;
	/**
	 * Angular step is 2π/24 (15 degrees); spokeAngle offsets every spoke by half a step.
	 */
	private static final int SPOKE_COUNT = 24;

	/**
	 * Drawn one character at a time; characters from ACCENT_START_INDEX on ("Hax") are blue.
	 */
	static final String TITLE = "ÑandutíHax";
	static final String SUBTITLE =
			"Jugá, subí en el ranking y cuidá tu nombre.";
	// Las letras desde este índice se pintan en azul.
	private static final int ACCENT_START_INDEX = 7;

	/**
	 * Indexed by levelIndex, so it must have the same length as LEVEL_THRESHOLDS; the last entry
	 * is drawn white in accentFont.
	 */
	static final String[] LOADING_MESSAGES = {
			"Tejiendo el ñandutí…",
			"Marcando la cancha…",
			"Inflando la pelota…",
			"Calentando el motor…",
			"¡A la cancha!"
	};

	// Momento en que aparece cada mensaje de carga.
	private static final double[] LEVEL_THRESHOLDS = {
		0.45, 3.55, 4.45, 5.45, 6.55
	};

	// Pares (tiempo, progreso) de la barra; entre puntos se interpola suave.
	private static final double[][] EASE_CURVE = {
		{ 0.45, 0.00 },
		{ 3.55, 0.22 },
		{ 4.10, 0.34 },
		{ 4.45, 0.38 },
		{ 5.10, 0.58 },
		{ 5.45, 0.62 },
		{ 6.10, 0.86 },
		{ 6.40, 0.90 },
		{ 6.85, 1.00 }
	};

	/**
	 * BLUE_COLOR has the same components as the tint that addNoiseGlow blends into the background.
	 */
	final static Color BLUE_COLOR = new Color(0x38B6FF);
	final static Color YELLOW_COLOR = new Color(0xFFE77C);
	final static Color PALE_BLUE = new Color(232, 241, 255);
	final static Color MUTED_BLUE = new Color(198, 212, 240);
	private final static Color ORANGE_COLOR = new Color(0xFFD43B);
	private final static Color BROWN_COLOR = new Color(0xB07A00);
	private final static Color DARK_NAVY = new Color(0x0A1226);
	private final static Color SKY_COLOR = new Color(0x9BDCFF);

	/**
	 * Text layout positions, all computed in resize from the current scale and fonts.
	 */
	float subtitleY;
	/**
	 * Time when every title letter has finished; updateCache bakes the title then.
	 */
	private double textEndTime;
	/**
	 * Finish time of the latest segment; sparks stop 0.05 s after it.
	 */
	private double segmentsEndTime;
	/**
	 * First time, on a 0.004 s grid, at which the reveal radius covers 0.76 logo sizes; the logo
	 * overlay fades out over 0.22 s from here.
	 */
	private double finishTime;

	/**
	 * Shared stroke for every baked spoke and orbit chord, max(1, 1.1 * scale) wide.
	 */
	private DashedStroke stroke;
	/**
	 * Index of the first segment not yet baked. Because segments is sorted by time, everything
	 * before it is already in frameBuffer.
	 */
	private int nextSegment;
	/**
	 * Once set, paintFrame stops animating the logo, letters or subtitle, since they are already
	 * baked.
	 */
	private boolean logoDrawn, textDrawn, titleDrawn;
	/**
	 * Incremented by every reset and zeroed after resize, so package code can tell that the baked
	 * frame was rebuilt.
	 */
	int cacheVersion;

	/**
	 * Holds the background plus noise glow; reset copies it into frameBuffer, which then
	 * accumulates finished elements.
	 */
	BitmapImage backgroundImage;
	BitmapImage logoImage;
	private BitmapImage frameBuffer;
	// Fotograma final de la intro, creado la primera vez que crece el brillo.
	private BitmapImage glowBuffer;
	/**
	 * Pixel layout derived in resize: the center sits at half width and 38.5 % of height.
	 */
	int width, height, centerX, centerY, logoSize;
	double scale, logoRadius, maxRadius, barX, barY, barWidth, barThickness;
	TextFont captionFont;
	private TextFont bigFont, mediumFont, smallFont, accentFont;
	/**
	 * letterWidths[i] is the width of the first i title characters, so letter i is drawn at titleX
	 * + letterWidths[i].
	 */
	private float[] letterWidths;
	private float titleX, subtitleX;
	float titleY;
	/**
	 * All spoke pieces, orbit chords and knots, sorted by finish time by buildSegments.
	 */
	private TrailSegment[] segments = new TrailSegment[0];

	/**
	 * Parallel per-orbit arrays filled by buildSegments and read by paintSparks, so sparks follow
	 * the same paths as the baked threads.
	 */
	private double[] spiralRadii = new double[0];
	private double[] spiralStartTimes = new double[0];
	private int[] spiralOffsets = new int[0];
	private int[] spiralDirections = new int[0];
	/**
	 * One precomputed color per alpha 0–255, indexed by TrailSegment.colorIndex, so baking a
	 * segment allocates no Color.
	 */
	private final Color[] glowColors = new Color[256];
	/**
	 * Starts at -1 so that any first time, including 0, is not treated as moving backward.
	 */
	private double lastTime = -1;
	/**
	 * Supplies the background painter and the fonts used in resize.
	 */
	private final Scene fontSource;

	/**
	 * Only fills the glow palette; nothing is sized until resize runs, which renderFrame does
	 * before painting.
	 */
	SplashScreenRenderer(Scene fontSource) {
		this.fontSource = fontSource;
		for (int alpha = 0; alpha < 256; alpha++)
			glowColors[alpha] = new Color(190, 220, 255, alpha);
	}

	/**
	 * Draws one full frame at time t: the baked frameBuffer first, then only the parts still
	 * animating. Letters and the subtitle are skipped once baked, so they are not drawn twice at
	 * different alphas.
	 */
	private void paintFrame(CanvasGraphics g, double t) {
		g.drawImage(frameBuffer, 0, 0, null);
		paintSparks(g, t);

		double ringProgress = progress(t, RING_FADE_START,
			RING_FADE_DURATION);
		paintRing(g, ringProgress, logoSize * 0.5, logoSize * 1.05,
			BLUE_COLOR, 0.55);

		paintLogo(g, t);
		paintArc(g, t);

		// Yellow ring that bursts from logoRadius to 1.45 logoRadius between 6.89 and 7.25
		// (LOADING_START).
		double yellowProgress = progress(t, 6.89, 0.3600000000000004);
		paintRing(g, yellowProgress, logoRadius, 1.45 * logoRadius,
			YELLOW_COLOR, 0.55);

		// Each letter slides up from 18 * scale below its baseline; its alpha reaches 1 at p ≈
		// 0.45 (1/2.2), before the slide ends.
		if (!textDrawn) {
			for (int i = 0; i < TITLE.length(); i++) {
				double p = progress(t, TEXT_START + i * TEXT_STAGGER,
					TEXT_DURATION);
				if (p <= 0) continue;
				paintLetter(g, i, (1 - easeOutCubic(p)) * 18.0 * scale,
					Math.min(1.0, p * 2.2));
			}
		}

		if (!titleDrawn) {
			double subtitleP = progress(t, TITLE_START, TITLE_DURATION);
			if (subtitleP > 0) {
				paintSubtitle(g, (1 - easeOutCubic(subtitleP)) * 10.0 * scale,
					smoothStep(subtitleP));
			}
		}
		paintProgressBar(g, t);
		paintCaption(g, t);
	}

	// Punto de una curva cuadrática entre dos radios vecinos a la misma distancia.
	private void spiralPoint(double radius, int start, int direction,
			double t, double[] out) {
		// Quadratic Bézier from the spoke `start` to its neighbor in `direction`, both at
		// `radius`. The control point sits at the middle angle, at 0.9 of the chord's midpoint
		// distance, so the thread sags toward the center; t = 0 gives the start spoke and t = 1
		// the neighbor.
		double startAngle = spokeAngle(start);
		double endAngle = direction * 2 * Math.PI / SPOKE_COUNT + startAngle;
		double middleAngle = (startAngle + endAngle) / 2;
		double controlRadius = Math.cos(Math.PI / SPOKE_COUNT) * radius * 0.90;
		double x0 = centerX + Math.cos(startAngle) * radius;
		double y0 = centerY + Math.sin(startAngle) * radius;
		double x1 = centerX + Math.cos(endAngle) * radius;
		double y1 = centerY + Math.sin(endAngle) * radius;
		double cx = centerX + Math.cos(middleAngle) * controlRadius;
		double cy = centerY + Math.sin(middleAngle) * controlRadius;
		double u = 1.0 - t;

		out[0] = u * u * x0 + 2 * u * t * cx + t * t * x1;
		out[1] = u * u * y0 + 2 * u * t * cy + t * t * y1;
	}

	/**
	 * Overshoots before settling: 0 maps to 0, 0.8 to about 1.047, and 1 to 1.
	 */
	static double easeOutBack(double value) {
		double c1 = 1.70158;
		double c3 = 2.70158;
		double p = value - 1;
		return 1 + c3 * p * p * p + c1 * p * p;
	}

	/**
	 * Fast start, slow end: 0.5 maps to 0.875.
	 */
	static double easeOutCubic(double value) {
		double p = 1.0 - value;
		return 1.0 - p * p * p;
	}

	/**
	 * Symmetric ease in [0, 1]: 0.25 maps to 0.156 and 0.5 to 0.5.
	 */
	static double smoothStep(double value) {
		return value * value * (3.0 - value * 2.0);
	}

	/**
	 * Fraction of a window elapsed, clamped to [0, 1]. For example, time 2.0 with start 1.75 and
	 * duration 0.65 gives 0.385.
	 */
	static double progress(double time, double start, double duration) {
		return Math.max(0, Math.min(1.0, (time - start) / duration));
	}

	private void paintSpark(CanvasGraphics g, double x, double y,
			double radius) {
		// Sparks more than 8 px outside the canvas are skipped.
		if (x < -8.0 || y < -8.0 || x > width + 8 || y > height + 8) return;

		// sparkAlpha is at most 0.26, so multiplying by 5 brings it near full opacity; the floor
		// keeps outer sparks visible at 0.22.
		double alpha = Math.max(0.22, Math.min(1.0,
			sparkAlpha(radius) * 5.0));
		double pixelScale = Math.max(1.6, scale * 2.1);
		// The halo and the core are both centered on (x, y): halo diameter 4.8 * pixelScale, core
		// diameter 2 * pixelScale.
		double halo = 2.4 * pixelScale;

		g.setColor(withAlpha(YELLOW_COLOR, 0.22 * alpha));
		g.fill(new Ellipse.DoubleEllipse(x - halo, y - halo,
			pixelScale * 4.8, pixelScale * 4.8));
		g.setColor(withAlpha(YELLOW_COLOR, alpha));
		g.fill(new Ellipse.DoubleEllipse(x - pixelScale,
			y - pixelScale, pixelScale * 2, pixelScale * 2));
	}

	/**
	 * Draws a glowing tip at the growing end of every spoke and orbit that is still in motion;
	 * finished or unstarted ones are skipped by the progress checks.
	 */
	private void paintSparks(CanvasGraphics g, double t) {
		if (t < RING_START || t > segmentsEndTime + 0.05) return;

		double[] p = new double[2];
		// Las mismas coordenadas con las que se generaron los trazos, así la
		// chispa siempre queda en la punta del hilo.
		for (int spoke = 0; spoke < SPOKE_COUNT; spoke++) {
			double progress = (t - RING_START - spoke * RING_STAGGER) / RING_DURATION;
			if (progress <= 0 || progress >= 1.0) continue;
			// This easing matches buildSegments: a piece ending at radius `to` finishes when 1 -
			// (1 - p)^3 = to / maxRadius, so the spark sits at the tip of the baked thread.
			double radius = maxRadius * easeOutCubic(progress);
			paintSpark(g, centerX + Math.cos(spokeAngle(spoke)) * radius,
				centerY + Math.sin(spokeAngle(spoke)) * radius, radius);
		}
		for (int orbit = 0; orbit < spiralRadii.length; orbit++) {
			double progress = (t - spiralStartTimes[orbit]) / SPIRAL_DURATION;
			if (progress <= 0 || progress >= 1.0) continue;
			// For example, progress 0.5 gives scaled 12: gap 12 of the orbit, at Bézier parameter
			// 0.
			double scaled = progress * SPOKE_COUNT;
			// The min keeps the gap index at 23 or less.
			int segment = Math.min(SPOKE_COUNT - 1, (int) scaled);
			int spoke = Math.floorMod(spiralOffsets[orbit] +
				spiralDirections[orbit] * segment, SPOKE_COUNT);
			spiralPoint(spiralRadii[orbit], spoke, spiralDirections[orbit],
				scaled - segment, p);
			paintSpark(g, p[0], p[1], spiralRadii[orbit]);
		}
	}

	/**
	 * Maps alpha 0–1 to 0–255, rounded and clamped; for example, 0.55 becomes 140.
	 */
	static Color withAlpha(Color color, double alpha) {
		return new Color(color.getRed(), color.getGreen(), color.getBlue(),
			Math.max(0, Math.min(255, (int) Math.round(alpha * 255))));
	}

	static double textWidth(CanvasGraphics g, TextFont font, String text) {
		return font.getStringBounds(text, g.getFontRenderContext()).getWidth();
	}

	private static double spokeAngle(int index) {
		// Spoke 0 is at 7.5 degrees, with 15-degree steps, so no spoke lies on an axis.
		return index * 2 * Math.PI / SPOKE_COUNT + Math.PI / SPOKE_COUNT;
	}

	/**
	 * Ring at logoRadius around the logo, shown from 2.35 with a 0.45 s fade-in. Until
	 * FINISH_START a 115-degree comet spins, built from 44 pieces that brighten toward its head.
	 * During completion the tail stretches to 360 degrees and evens out to 0.95 opacity. After
	 * completion the full ring is drawn thicker with a white flash that decays from 7.17.
	 */
	private void paintArc(CanvasGraphics g, double t) {
		double envelope = smoothStep(progress(t, ARC_START, 0.45));
		if (envelope <= 0) return;

		double completion = smoothStep(progress(t, FINISH_START, 0.32));
		double diameter = logoRadius * 2.0;
		Ellipse.DoubleEllipse track = new Ellipse.DoubleEllipse(
			centerX - logoRadius, centerY - logoRadius, diameter, diameter);

		// A faint full track is always drawn under the comet.
		g.setColor(withAlpha(Color.WHITE_ALIAS, 0.10 * envelope));
		g.setStroke(new DashedStroke((float) Math.max(1.0, scale * 1.5)));
		g.draw(track);

		float strokeSize = (float) Math.max(2.0, scale * 3.2);
		if (completion >= 1.0) {
			// flash goes from 1 at 7.17 to 0 at 7.62; it blends the ring toward white and widens
			// the stroke by up to 1.6 * scale.
			double flash = 1.0 - progress(t, 7.17, 0.45);
			g.setColor(withAlpha(Scene.blend(BLUE_COLOR,
				Color.WHITE_ALIAS, flash * 0.55), 0.95));
			g.setStroke(new DashedStroke(strokeSize + (float) (scale * 1.6 * flash)));
			g.draw(track);
			return;
		}

		// Head angle in degrees, starting at -90 and advancing 240 degrees per second. For
		// example, t = 3.1 gives 90. The yellow dot uses this same value with screen cos and sin.
		double startAngle = -90 + (t - ARC_START) * 360.0 / ARC_DURATION;
		// Tail length: 115 degrees before completion, growing to 360 degrees at completion 1.
		double extent = 245.0 * completion + 115.0;
		int steps = 44;
		// Sin trazo con degradé: el arco se arma con tramos de opacidad creciente.
		g.setStroke(new DashedStroke(strokeSize, 0, 1));
		Arc.DoubleArc segment = new Arc.DoubleArc();
		for (int i = 0; i < steps; i++) {
			// Piece i covers the slice of the tail ending at `fraction`. Its opacity ramp grows
			// from about 0.04 at the tail to 1 at the head, and each piece spans 0.25 degrees more
			// than its share so neighbors overlap.
			double fraction = (i + 1.0) / steps;
			double ramp = Math.pow(fraction, 1.6) * 0.96 + 0.04;
			// As completion goes to 1, every piece's opacity converges to 0.95, so the ring ends
			// up uniform.
			g.setColor(withAlpha(BLUE_COLOR, envelope * (ramp + (0.95 - ramp) * completion)));
			segment.setArc(centerX - logoRadius, centerY - logoRadius,
				diameter, diameter, -(startAngle - (1.0 - fraction) * extent),
				extent / steps + 0.25, 0);
			g.draw(segment);
		}

		double endAngleRad = Math.toRadians(startAngle);
		double dotX = centerX + Math.cos(endAngleRad) * logoRadius;
		double dotY = centerY + Math.sin(endAngleRad) * logoRadius;
		double dotScale = Math.max(2.4, scale * 3.6);
		// The head dot fades out as the arc completes.
		double fadeOut = envelope * (1.0 - completion);

		if (fadeOut <= 0) return;
		double halo = 2.2 * dotScale;
		g.setColor(withAlpha(YELLOW_COLOR, 0.28 * fadeOut));
		g.fill(new Ellipse.DoubleEllipse(dotX - halo, dotY - halo,
			dotScale * 4.4, dotScale * 4.4));
		g.setColor(withAlpha(YELLOW_COLOR, fadeOut));
		g.fill(new Ellipse.DoubleEllipse(dotX - dotScale, dotY - dotScale,
			dotScale * 2.0, dotScale * 2.0));
	}

	/**
	 * Precomputes every thread piece with the time it finishes, so updateCache can bake them in
	 * order. Spokes are split into pieces about pixelScale long from innerRadius to maxRadius.
	 * Each orbit crosses all 24 gaps, with 4 Bézier chords per gap and a knot dot at each spoke
	 * crossing. The per-orbit arrays are filled here for paintSparks.
	 */
	private void buildSegments() {
		List<TrailSegment> list = new ArrayList<>();
		double pixelScale = Math.max(8.0, scale * 13.0);
		double innerRadius = Math.max(6.0, scale * 10.0);

		// Radios rectos desde el centro hacia afuera.
		for (int spoke = 0; spoke < SPOKE_COUNT; spoke++) {
			double angle = spokeAngle(spoke);
			double dx = Math.cos(angle), dy = Math.sin(angle);
			double time = RING_START + spoke * RING_STAGGER;
			for (double from = innerRadius; from < maxRadius; ) {
				double to = Math.min(maxRadius, from + pixelScale);
				double middle = (from + to) / 2;
				// Inverse of the spark's easeOutCubic motion. For example, a piece ending at half
				// of maxRadius gives cbrt(0.5) ≈ 0.794, so it finishes 0.9 * 0.206 ≈ 0.19 s after
				// the spoke starts.
				double finish = time + RING_DURATION *
						(1.0 - Math.cbrt(1.0 - to / maxRadius));
				list.add(new TrailSegment(finish, false,
					centerX + dx * from, centerY + dy * from,
					centerX + dx * to, centerY + dy * to, sparkAlpha(middle)));
				from = to;
			}
		}

		// Vueltas concéntricas que alternan sentido.
		List<double[]> orbits = new ArrayList<>();
		double orbitStart = logoSize * 0.80;
		// Orbit radii start at 0.8 logo sizes and grow by 1.24 until they reach maxRadius. At
		// 1600×900 (logoSize 224, maxRadius ≈ 992) that gives 8 orbits, from 179 to about 808.
		for (int orbit = 0; orbitStart < maxRadius; orbit++) {
			orbits.add(new double[] { orbitStart,
				SPIRAL_START + orbit * SPIRAL_STAGGER });
			orbitStart *= 1.24;
		}
		spiralRadii = new double[orbits.size()];
		spiralStartTimes = new double[orbits.size()];
		spiralOffsets = new int[orbits.size()];
		spiralDirections = new int[orbits.size()];
		double[] a = new double[2], b = new double[2];
		for (int orbit = 0; orbit < spiralRadii.length; orbit++) {
			double radius = orbits.get(orbit)[0];
			double startTime = orbits.get(orbit)[1];
			spiralRadii[orbit] = radius;
			spiralStartTimes[orbit] = startTime;
			// Each orbit starts 5 spokes further round than the previous one, and directions
			// alternate, so orbits do not all start at the same spoke.
			spiralOffsets[orbit] = orbit * 5 % SPOKE_COUNT;
			spiralDirections[orbit] = orbit % 2 == 0 ? 1 : -1;
			// Outer orbits are fainter, since sparkAlpha falls toward maxRadius.
			double value = sparkAlpha(radius);
			for (int sequence = 0; sequence < SPOKE_COUNT; sequence++) {
				int spoke = Math.floorMod(spiralOffsets[orbit] + spiralDirections[orbit] * sequence, SPOKE_COUNT);
				// Chord `part` of gap `sequence` finishes at startTime + (sequence + (part + 1) /
				// 4) * SPIRAL_DURATION / 24. After the loop, b holds the end of the gap, where the
				// knot goes.
				for (int part = 0; part < 4; part++) {
					int dir = spiralDirections[orbit];
					spiralPoint(radius, spoke, dir, part / 4.0, a);
					spiralPoint(radius, spoke, spiralDirections[orbit], (part + 1) / 4.0, b);
					list.add(new TrailSegment(startTime + (sequence +
						(part + 1.0) / 4) * SPIRAL_DURATION / SPOKE_COUNT, false, a[0], a[1], b[0], b[1], value));
				}
				// Nudo donde la vuelta cruza el radio.
				list.add(new TrailSegment(startTime +
					(sequence + 1.0) * SPIRAL_DURATION / SPOKE_COUNT,
					true, b[0], b[1],
					Math.max(1.2, scale * 1.7),
					0, Math.min(1.0, value * 1.9)));
			}
		}

		// Ascending time lets updateCache stop at the first unfinished segment; List.sort is
		// stable, so ties keep their build order.
		list.sort((first, second) -> Double.compare(first.time, second.time));
		TrailSegment[] result = list.toArray(new TrailSegment[list.size()]);
		segments = result;

		// An empty list means there is nothing to spark, so the end time is 0.
		segmentsEndTime = result.length == 0 ? 0.0 :
			result[result.length - 1].time;
	}

	/**
	 * Piecewise smoothstep between EASE_CURVE points. For example, 4.275 is halfway between 4.10
	 * (0.34) and 4.45 (0.38), which gives 0.36. The result is 0 up to 0.45 and 1 from 6.85 on.
	 */
	static double curveValue(double time) {
		if (time <= EASE_CURVE[0][0]) return 0.0;
		for (int i = 1; i < EASE_CURVE.length; i++) {
			if (time < EASE_CURVE[i][0]) {
				return EASE_CURVE[i - 1][1] +
						(EASE_CURVE[i][1] - EASE_CURVE[i - 1][1]) *
						smoothStep(progress(time, EASE_CURVE[i - 1][0],
							EASE_CURVE[i][0] - EASE_CURVE[i - 1][0]));
			}
		}
		return 1.0;
	}

	static void resetCanvas(CanvasGraphics g) {
		Scene.prepare(g);
		g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
			RenderingHints.VALUE_STROKE_PURE);
	}

	// Copia todo lo que queda fuera del círculo dado.
	static void copyCircularRegion(int[] source, int[] target,
			int width, int height, double centerX, double centerY,
			double radius) {
		// For each row, the circle's half-chord is measured at the pixel center y + 0.5; rows
		// outside the circle are copied whole. Otherwise only [0, left) and [right, width) are
		// copied. For example, with centerX 5 and half 3: left = ceil(1.5) = 2 and right =
		// floor(8.5) = 8, so columns 2–7, whose centers lie inside, keep the target's pixels. Both
		// arrays are row-major with stride width.
		for (int y = 0; y < height; y++) {
			double dy = y + 0.5 - centerY;
			double insideRadius = radius * radius - dy * dy;
			int offset = y * width;
			if (insideRadius <= 0) {
				System.arraycopy(source, offset, target, offset, width);
				continue;
			}
			double half = Math.sqrt(insideRadius);
			int left = Math.max(0, Math.min(width,
				(int) Math.ceil(centerX - half - 0.5)));
			int right = Math.max(0, Math.min(width,
				(int) Math.floor(centerX + half + 0.5)));
			if (left > 0)
				System.arraycopy(source, offset, target, offset, left);
			if (right < width)
				System.arraycopy(source, offset + right, target,
					offset + right, width - right);
		}
	}

	/**
	 * Rewinds all baked state to the bare background and drops glowBuffer so the reveal frame is
	 * rebuilt. It runs at the end of resize and whenever time moves backward.
	 */
	private void reset() {
		CanvasGraphics g = frameBuffer.createRaster();
		g.drawImage(backgroundImage, 0, 0, null);
		g.dispose();
		nextSegment = 0;
		titleDrawn = textDrawn = logoDrawn = false;
		lastTime = -1.0;
		glowBuffer = null;
		cacheVersion++;
	}

	private void paintLogo(CanvasGraphics g, double t) {
		double p = progress(t, IMAGE_FADE_START, IMAGE_FADE_DURATION);
		// Nothing is drawn before the fade starts or once updateCache has baked the logo; a
		// missing logo image is tolerated.
		if (p <= 0 || logoDrawn || logoImage == null) return;

		// Scale eases from 0.55 through a slight overshoot to 1, while opacity reaches 1 after the
		// first 30 % of the fade (about 0.2 s).
		double factor = easeOutBack(p) * 0.45 + 0.55;
		Marker oldComposite = g.getComposite();
		g.setComposite(AlphaComposite.SRC_OVER.derive((float) Math.min(1.0,
			p / 0.30)));
		// Near scale 1 the logo is blitted at its integer position, as when it is baked, instead
		// of being resampled.
		if (Math.abs(factor - 1.0) < 0.002)
			g.drawImage(logoImage, centerX - logoSize / 2,
				centerY - logoSize / 2, null);
		else {
			// Escala alrededor del centro del logo.
			AffineTransform transform = new AffineTransform();
			// This is the logo's center as drawn unscaled. For an odd logoSize such as 225 it is
			// centerX + 0.5, because of the integer halving.
			transform.translate(
				centerX - logoSize / 2 + logoSize / 2.0,
				centerY - logoSize / 2 + logoSize / 2.0);
			transform.scale(factor, factor);
			transform.translate(-logoSize / 2.0, -logoSize / 2.0);
			RenderingHints.RenderingKey interpolation =
				RenderingHints.KEY_INTERPOLATION;
			Object old = g.getRenderingHint(interpolation);
			g.setRenderingHint(interpolation,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(logoImage, transform, null);
			// The previous interpolation hint is restored only when one was set.
			if (old != null) g.setRenderingHint(interpolation, old);
		}
		g.setComposite(oldComposite);
	}

	private void paintCaption(CanvasGraphics g, double t) {
		// Caption fades in to at most 0.42 opacity; both strings share a baseline 20 * scale above
		// the bottom and a 22 * scale side margin.
		double alpha = smoothStep(progress(t, CAPTION_START, 0.6)) * 0.42;
		if (alpha <= 0) return;
		g.setFont(captionFont);
		g.setColor(withAlpha(PALE_BLUE, alpha));
		float y = (float) (height - 20.0 * scale);
		g.drawString("motor 0.68", (float) (scale * 22.0), y);
		String hint = Translator.translate("Esc o un clic: saltar");
		// The hint is right-aligned by subtracting its measured width.
		g.drawString(hint, (float) (width - scale * 22.0 -
			textWidth(g, captionFont, hint)), y);
	}

	/**
	 * Slow-fast-slow curve: 0.25 maps to 0.0625 and 0.75 to 0.9375.
	 */
	static double easeInOutCubic(double value) {
		return value < 0.5 ? 4 * value * value * value :
			1 - Math.pow(-2 * value + 2, 3) / 2;
	}

	// Momento en que el logo queda fijo en la caché.
	static double logoDrawTime() { return 2.4; }

	private void paintLoadingMessage(CanvasGraphics g, int levelIndex,
			double y, double alpha) {
		if (alpha <= 0) return;
		// The final message is emphasized in white with accentFont; the others are muted blue.
		boolean top = levelIndex == LOADING_MESSAGES.length - 1;
		g.setFont(top ? accentFont : smallFont);
		g.setColor(withAlpha(top ? Color.WHITE_ALIAS : MUTED_BLUE, alpha));
		g.drawString(Translator.translate(LOADING_MESSAGES[levelIndex]),
			(float) barX, (float) y);
	}

	/**
	 * Index of the last threshold at or before `time`, and never below 0. For example, 5.0 gives
	 * 2, because 4.45 ≤ 5.0 < 5.45.
	 */
	static int levelIndex(double time) {
		int current = 0;
		while (current + 1 < LEVEL_THRESHOLDS.length &&
				time >= LEVEL_THRESHOLDS[current + 1]) current++;
		return current;
	}

	/**
	 * 0.26 at the center, falling to 0 at maxRadius. For example, half of maxRadius gives 0.5^1.35
	 * * 0.26 ≈ 0.10, or colorIndex 26.
	 */
	private double sparkAlpha(double radius) {
		return Math.pow(Math.max(0, 1.0 - radius / maxRadius), 1.35) * 0.26;
	}

	// Vuelca al buffer fijo todo lo que ya terminó de animarse.
	private void updateCache(double time) {
		// Bakes into frameBuffer everything finished by `time`: segments in sorted order, and the
		// logo, title and subtitle once their animations have ended.
		boolean moreSegments = nextSegment < segments.length &&
			segments[nextSegment].time <= time;
		boolean needsLogo = !logoDrawn && time >= 2.4;
		boolean needsText = !textDrawn && time >= textEndTime;
		boolean needsTitle = !titleDrawn && time >= 4.15;

		// lastTime is recorded even when nothing needs baking, so renderFrame can detect a
		// backward jump on the next call.
		lastTime = time;
		// Returning early skips creating a graphics context when no segment or element is newly
		// finished.
		if (!moreSegments && !needsLogo && !needsText && !needsTitle) return;
		CanvasGraphics g = frameBuffer.createRaster();
		resetCanvas(g);
		g.setStroke(stroke);
		Line.FloatLine line = new Line.FloatLine();
		Ellipse.FloatEllipse dot = new Ellipse.FloatEllipse();
		while (nextSegment < segments.length && segments[nextSegment].time <= time) {
			TrailSegment segment = segments[nextSegment++];
			// Fully transparent pieces still advance nextSegment but are not drawn.
			if (segment.colorIndex <= 0) continue;
			g.setColor(glowColors[segment.colorIndex]);
			if (segment.isDot) {
				// For a knot, x2 holds the radius, so the frame is a circle centered on (x, y).
				dot.setFrame(segment.x - segment.x2,
					segment.y - segment.x2, segment.x2 * 2.0F, segment.x2 * 2.0F);
				g.fill(dot);
			} else {
				line.setLine(segment.x, segment.y, segment.x2, segment.y2);
				g.draw(line);
			}
		}
		if (needsLogo) {
			if (logoImage != null)
				g.drawImage(logoImage, centerX - logoSize / 2,
					centerY - logoSize / 2, null);
			logoDrawn = true;
		}
		if (needsText) {
			for (int i = 0; i < TITLE.length(); i++) paintLetter(g, i, 0, 1.0);
			textDrawn = true;
		}
		if (needsTitle) { paintSubtitle(g, 0, 1.0);
			titleDrawn = true; }
		g.dispose();
	}

	/**
	 * Draws the loading bar in this order: a faint track, a gradient fill to curveValue, a moving
	 * shine, a rolling ball at the fill's end, the cross-fading message, and the right-aligned
	 * percentage.
	 */
	private void paintProgressBar(CanvasGraphics g, double time) {
		double alpha = smoothStep(progress(time, PERCENT_START, 0.35));
		if (alpha <= 0) return;

		double progress = curveValue(time);
		double filled = barWidth * progress;
		g.setColor(withAlpha(Color.WHITE_ALIAS, 0.13 * alpha));
		g.fill(new RoundRect.RoundRectDouble(barX, barY, barWidth,
			barThickness, barThickness, barThickness));

		// Fills under half a pixel are skipped; otherwise the fill is at least barThickness wide,
		// so its rounded ends stay round.
		if (filled > 0.5) {
			RoundRect.RoundRectDouble fill = new RoundRect.RoundRectDouble(
				barX, barY, Math.max(barThickness, filled),
				barThickness, barThickness, barThickness);
			// The gradient spans the whole bar, not just the fill, so the color at a point does
			// not change as the bar fills.
			g.setPaint(new LinearGradientPaint((float) barX, 0,
				withAlpha(BLUE_COLOR, alpha), (float) (barX + barWidth), 0,
				withAlpha(SKY_COLOR, alpha)));
			g.fill(fill);
			// Destello que recorre el relleno.
			double shineWidth = scale * 46.0;
			// (0.75 * time) % 1 repeats every 1.33 s, sweeping the shine center from barX -
			// shineWidth to barX + filled + shineWidth.
			double shineStart = barX - shineWidth + (0.75 * time %
				1.0) * (filled + shineWidth * 2.0);
			// Clipping to the fill keeps the shine inside the rounded filled part; the old clip is
			// restored afterward.
			Shape previousClip = g.getClip();
			g.clip(fill);
			g.setPaint(new LinearShader((float) (shineStart - shineWidth), 0,
				(float) (shineStart + shineWidth), 0,
				new float[] { 0, 0.5f, 1.0f },
				new Color[] { new Color(255, 255, 255, 0),
					withAlpha(Color.WHITE_ALIAS, alpha * 0.70),
					new Color(255, 255, 255, 0) }));
			g.fill(new Rectangle2D.DoubleRectangle(shineStart - shineWidth,
				barY, shineWidth * 2, barThickness));
			g.setClip(previousClip);
		}

		// Pelota que avanza sobre la barra.
		double notchR = Math.max(6, scale * 8.5);
		// The ball's center rides at the fill's end, sitting just above the bar.
		double notchX = barX + filled;
		double notchY = barY - notchR - Math.max(1.0, scale * 1.5);
		Ellipse.DoubleEllipse bullet = new Ellipse.DoubleEllipse(
			notchX - notchR, notchY - notchR, notchR * 2, notchR * 2);
		g.setColor(withAlpha(ORANGE_COLOR, alpha));
		g.fill(bullet);
		g.setColor(withAlpha(BROWN_COLOR, alpha));
		g.setStroke(new DashedStroke((float) Math.max(1.2, scale * 1.6), 1, 1));
		double figureR = notchR * 0.52;
		// The inner arc rotates by filled / notchR radians, the distance traveled over the radius,
		// so the ball appears to roll.
		g.draw(new Arc.DoubleArc(notchX - figureR, notchY - figureR,
			figureR * 2, figureR * 2, -Math.toDegrees(filled / notchR),
			165, 0));
		g.setColor(withAlpha(DARK_NAVY, alpha));
		g.setStroke(new DashedStroke((float) Math.max(1.1, scale * 1.5)));
		g.draw(bullet);
		g.setColor(withAlpha(Color.WHITE_ALIAS, alpha * 0.55));
		g.fill(new Ellipse.DoubleEllipse(notchX - notchR * 0.58,
			notchY - notchR * 0.62, notchR * 0.46, notchR * 0.34));

		// El mensaje anterior sube y se apaga mientras entra el nuevo.
		int activeIndex = levelIndex(time);
		// The first message has no transition. For later ones, over 0.26 s the old message rises 9
		// * scale and is gone by progress ≈ 0.59 (1/1.7), while the new one rises into place from
		// 9 * scale below.
		double activeProgress = activeIndex == 0 ? 1 :
			progress(time, LEVEL_THRESHOLDS[activeIndex], 0.26);
		double textTop = barY + barThickness + scale * 26.0;
		if (activeIndex > 0 && activeProgress < 1.0) {
			double previousProgress = easeOutCubic(activeProgress);
			paintLoadingMessage(g, activeIndex - 1,
				textTop - previousProgress * 9 * scale,
				Math.max(0, 1.0 - 1.7 * activeProgress) * alpha);
		}
		paintLoadingMessage(g, activeIndex, textTop + (1.0 -
				easeOutCubic(activeProgress)) * 9 * scale,
			alpha * smoothStep(activeProgress));

		// For example, progress 0.36 is shown as "36 %".
		String percent = Math.round(progress * 100.0) + " %";
		g.setFont(smallFont);
		g.setColor(withAlpha(MUTED_BLUE, alpha * 0.85));
		g.drawString(percent,
			(float) (barX + barWidth - textWidth(g, smallFont, percent)),
			(float) textTop);
	}

	// Aclara el fondo hacia el centro con un poco de ruido para evitar bandas.
	private void addNoiseGlow() {
		// Writes the background pixels directly, then syncs the image. Only pixels within 0.62 *
		// height of the center are touched. glow = 0.2 * v^2.5, where v = 1 - distance, so
		// distance 0.5 gives about 0.035. Each channel moves toward the blue by glow, plus a
		// random fraction below 1 before truncation, which dithers away banding. The xorshift
		// sequence has a fixed seed, so every resize produces the same noise.
		int[] pixels = ((PixelBuffer) backgroundImage.getWriter().getRaster()).getPixels();

		double breadth = height * 0.62;
		int minimumX = Math.max(0, (int) (centerX - breadth));
		int maximumX = Math.min(width, (int) (centerX + breadth) + 1);
		int minimumY = Math.max(0, (int) (centerY - breadth));
		int maximumY = Math.min(height, (int) (centerY + breadth) + 1);
		int random = 0x9E3779B9;
		for (int y = minimumY; y < maximumY; y++) {
			double dy = y - centerY;
			for (int x = minimumX; x < maximumX; x++) {
				double dx = x - centerX;
				double distance = Math.sqrt(dx * dx + dy * dy) / breadth;
				if (distance >= 1.0) continue;
				double vignette = 1.0 - distance;
				double glow = 0.20 * vignette * vignette * Math.sqrt(vignette);

				int index = y * width + x;
				int color = pixels[index];
				random ^= random << 13;
				random ^= random >>> 17;
				random ^= random << 5;
				double blueR = 0x38, blueG = 0xB6, blueB = 0xFF;
				blueR = Math.min(255, (int) (((color >> 16) & 0xFF) +
					(blueR - ((color >> 16) & 0xFF)) * glow + (random & 0x3FF) / 1024.0));
				blueG = Math.min(255, (int) (((color >> 8) & 0xFF) +
					(blueG - ((color >> 8) & 0xFF)) * glow + ((random >> 10) & 0x3FF) / 1024.0));
				blueB = Math.min(255, (int) ((color & 0xFF) +
					(blueB - (color & 0xFF)) * glow + ((random >> 20) & 0x3FF) / 1024.0));
				pixels[index] = (int) blueR << 16 | (int) blueG << 8 | (int) blueB;
			}
		}
		SystemHelper.syncImage(backgroundImage);
	}

	/**
	 * The animation counts as done when both the title letters and the last thread have finished.
	 */
	double getEndTime() { return Math.max(textEndTime, segmentsEndTime); }

	/**
	 * Draws nothing at progress 0 or 1. In between, the radius eases from start to end, the alpha
	 * falls as (1 - p)^2, and the stroke thins from 2.6 to 1.1 times scale.
	 */
	void paintRing(CanvasGraphics g, double progress, double startRadius,
			double endRadius, Color color, double alpha) {
		if (progress <= 0 || progress >= 1.0) return;
		double radius = startRadius + (endRadius - startRadius) *
			easeOutCubic(progress);
		double visible = 1.0 - progress;
		g.setColor(withAlpha(color, alpha * visible * visible));
		g.setStroke(new DashedStroke((float) Math.max(1.0,
			(2.6 - 1.5 * progress) * scale)));
		g.draw(new Ellipse.DoubleEllipse(centerX - radius, centerY - radius,
			radius * 2, radius * 2));
	}

	/**
	 * Plain rendering without the pixel-copy shortcut.
	 */
	void render(CanvasGraphics g, int width, int height, double time) {
		renderFrame(g, width, height, time, null, 0, 0);
	}

	// Si se recibe el fotograma anterior en píxeles, se copia directamente
	// lo que queda fuera del círculo en lugar de recortar y dibujar.
	void renderFrame(CanvasGraphics g, int width, int height, double time,
			int[] previous, int previousWidth, int previousHeight) {
		// A copy of g is used so transform, clip and composite changes do not leak; it is disposed
		// in finally, even on the early return.
		CanvasGraphics graphics = (CanvasGraphics) g.create();
		try {
			AffineTransform transform = graphics.getTransform();
			// Se dibuja en píxeles reales, sin heredar la escala del destino.
			graphics.setTransform(AffineTransform.createTranslation(
				transform.getTranslateX(), transform.getTranslateY()));
			// Buffers are sized in device pixels (for example, width 800 at x scale 2 becomes
			// 1600), and drawing uses only the translation, so the baked images map 1:1 onto the
			// device.
			resize((int) Math.ceil(width * transform.getScaleX()),
				(int) Math.ceil(height * transform.getScaleY()));
			double clamped = Math.max(0, Math.min(MAX_TIME, time));
			// Baking only moves forward, so an earlier time rebuilds from the bare background.
			if (clamped < lastTime) reset();
			updateCache(clamped);

			resetCanvas(graphics);
			double radius = glowRadius(clamped);
			// Before LOADING_START there is no reveal, just the normal frame.
			if (radius <= 0) { paintFrame(graphics, clamped); return; }
			// The reveal frame is built once per reset and shows the intro as it stood at
			// LOADING_START.
			if (glowBuffer == null) {
				glowBuffer = new BitmapImage(this.width, this.height, 1);
				CanvasGraphics halo = glowBuffer.createRaster();
				resetCanvas(halo);
				paintFrame(halo, LOADING_START);
				halo.dispose();
			}
			// When the caller's previous pixels match the canvas size and no transform is applied,
			// the frozen intro is copied straight into them outside the circle. Inside the circle
			// those pixels keep what they already had.
			if (previous != null && previousWidth == this.width &&
					previousHeight == this.height &&
					previous.length >= this.width * this.height &&
					transform.isIdentity()) {
				int[] haloPixels = ((PixelBuffer)
					glowBuffer.getWriter().getRaster()).getPixels();
				copyCircularRegion(haloPixels, previous,
					this.width, this.height, centerX, centerY, radius);
			} else {
				// Otherwise the frozen intro is drawn clipped to the canvas minus the circle, and
				// the previous clip is restored.
				Shape previousClip = graphics.getClip();
				Area complement = new Area(new Rectangle2D.DoubleRectangle(
					0.0, 0.0, this.width, this.height));
				complement.subtract(new Area(new Ellipse.DoubleEllipse(
					centerX - radius, centerY - radius, radius * 2, radius * 2)));
				graphics.clip(complement);
				graphics.drawImage(glowBuffer, 0, 0, null);
				graphics.setClip(previousClip);
			}

			// The edge lights up over 0.12 s: a wide faint blue stroke with a thinner bright
			// stroke on top.
			double ignite = Math.min(1.0, progress(clamped, LOADING_START, 0.12));
			Ellipse.DoubleEllipse ring = new Ellipse.DoubleEllipse(
				centerX - radius, centerY - radius, radius * 2, radius * 2);
			graphics.setColor(withAlpha(BLUE_COLOR, 0.22 * ignite));
			graphics.setStroke(new DashedStroke((float) (scale * 9.0)));
			graphics.draw(ring);
			graphics.setColor(withAlpha(new Color(0xBFE8FF),
				ignite * 0.95));
			graphics.setStroke(new DashedStroke((float) Math.max(2.4,
				scale * 2.8)));
			graphics.draw(ring);
			// The logo stays over the center until finishTime, then fades out over 0.22 s.
			double fade = 1.0 - progress(clamped, finishTime, 0.22);
			if (fade > 0 && logoImage != null) {
				Marker before = graphics.getComposite();
				graphics.setComposite(AlphaComposite.SRC_OVER.derive((float) fade));
				graphics.drawImage(logoImage, centerX - logoSize / 2,
					centerY - logoSize / 2, null);
				graphics.setComposite(before);
			}
		} finally {
			graphics.dispose();
		}
	}

	void resize(int width, int height) {
		width = Math.max(1, width);
		height = Math.max(1, height);
		// Nothing is rebuilt when the size is unchanged; sizes below 1 are raised to 1.
		if (frameBuffer != null && width == this.width && height == this.height) return;
		this.width = width; this.height = height;
		// Scale is relative to 1600×900, using the tighter axis, with a floor of 0.5. For example,
		// 1280×720 gives 0.8 and logoSize 179.
		scale = Math.max(0.5, Math.min(width / 1600.0, height / 900.0));
		centerX = width / 2;
		centerY = (int) Math.round(height * 0.385);
		logoSize = Math.max(48, (int) Math.round(scale * 224.0));
		logoRadius = logoSize * 0.61;
		// Distance to the farthest corner plus 2 %, so the spokes and the reveal reach every
		// corner.
		maxRadius = Math.hypot(Math.max(centerX, width - centerX),
			Math.max(centerY, height - centerY)) * 1.02;

		CanvasGraphics g = (backgroundImage = new BitmapImage(width, height, 1)).createRaster();
		fontSource.drawBackground(g, 0, 0, width, height);
		g.dispose();
		addNoiseGlow();
		frameBuffer = new BitmapImage(width, height, 1);

		// Falls back to a second image; logoImage may stay null, and every logo draw checks for
		// that.
		BitmapImage logo = LobbyScreen.loadImage("/img/logo.png");
		if (logo == null) logo = LobbyScreen.loadImage("/img/logo-chico.png");
		logoImage = logo == null ? null :
			ImageScaler.scale(logo, logoSize, logoSize);

		ShapeState frc = new ShapeState(null, true, true);
		bigFont = fontSource.font(4, scale * 58.0);
		mediumFont = fontSource.font(1, Math.max(13.0, scale * 17.5));
		smallFont = fontSource.font(1, Math.max(12.0, scale * 14.0));
		accentFont = fontSource.font(2, Math.max(12.0, scale * 14.0));
		captionFont = fontSource.font(0, Math.max(11.0, scale * 11.5));

		// Ancho de cada prefijo del título, para ubicar letra por letra.
		letterWidths = new float[TITLE.length() + 1];
		// Prefix widths place each letter where it would fall if the whole string were drawn at
		// once.
		for (int i = 0; i <= TITLE.length(); i++)
			letterWidths[i] = (float) bigFont.getStringBounds(TITLE.substring(0, i), frc).getWidth();
		double capHeight = bigFont.getLayout(frc, "H").getBounds().getHeight();
		titleX = centerX - letterWidths[TITLE.length()] / 2.0F;
		// Title baseline sits one cap height below a 28 * scale gap under the arc ring.
		titleY = (float) (centerY + logoRadius + scale * 28.0 + capHeight);
		subtitleX = (float) (centerX - mediumFont.getStringBounds(
			Translator.translate(SUBTITLE), frc).getWidth() / 2.0);
		subtitleY = (float) (titleY + 34.0 * scale);
		textEndTime = (TITLE.length() - 1) * TEXT_STAGGER + TEXT_START +
			TEXT_DURATION;

		barWidth = Math.min(width * 0.36, scale * 440.0);
		// Bar thickness is at least 4 px; the bar is centered horizontally at 81.5 % of height.
		barThickness = Math.max(4L, Math.round(scale * 5.0));
		barX = centerX - barWidth / 2.0;
		barY = Math.round(height * 0.815);
		// Primer instante en que el brillo ya cubre el logo.
		finishTime = MAX_TIME;
		// If the radius never reaches 0.76 logo sizes by MAX_TIME, finishTime stays MAX_TIME.
		for (double time = LOADING_START; time <= MAX_TIME; time += 0.004) {
			if (glowRadius(time) >= logoSize * 0.76) {
				finishTime = time;
				break;
			}
		}
		stroke = new DashedStroke((float) Math.max(1.0, scale * 1.1), 0, 1);
		// buildSegments needs the layout computed above, and reset needs the new buffers.
		// cacheVersion is zeroed after reset has incremented it.
		buildSegments();
		reset();
		cacheVersion = 0;
	}

	// Radio del círculo que descubre lo que hay detrás de la intro.
	double glowRadius(double time) {
		// 0 until LOADING_START, then eased over 0.75 s to 14 * scale past maxRadius, which is
		// reached exactly at MAX_TIME (8.0).
		if (time <= LOADING_START) return 0;
		return (maxRadius + scale * 14.0) *
			easeInOutCubic(progress(time, LOADING_START, 0.75));
	}

	// Compara una circunferencia dentro del brillo con el fotograma guardado
	// para saber si el destino ya muestra algo distinto.
	boolean overlapsGlow(int[] pixels, int width, int height, double time) {
		// Samples 96 points on a circle at 60 % of the reveal radius and counts those whose RGB
		// differs from the frozen intro. Reaching 24 (a quarter) returns true. It returns false
		// without a frozen frame, on a size mismatch, or while that circle is under 0.55 logo
		// sizes. Samples that fall off-canvas are skipped.
		if (glowBuffer == null || pixels == null) return false;
		if (width != this.width || height != this.height ||
				pixels.length < width * height) return false;
		double interior = glowRadius(time) * 0.6;
		if (interior < logoSize * 0.55) return false;
		int[] reference = ((PixelBuffer)
			glowBuffer.getWriter().getRaster()).getPixels();
		int samples = 96, changed = 0;
		for (int i = 0; i < samples; i++) {
			double angle = i * 2 * Math.PI / samples;
			int x = (int) (centerX + Math.cos(angle) * interior);
			int y = (int) (centerY + Math.sin(angle) * interior);
			if (x < 0 || y < 0 || x >= this.width || y >= this.height)
				continue;
			int offset = y * this.width + x;
			if ((pixels[offset] & 0x00FFFFFF) !=
					(reference[offset] & 0x00FFFFFF)) changed++;
		}
		return changed >= 24;
	}

	double getFinishTime() {
		return finishTime;
	}

	void paintSubtitle(CanvasGraphics g, double dy, double alpha) {
		g.setFont(mediumFont);
		// dy shifts the baseline for the slide-in; the subtitle never exceeds 0.72 opacity.
		g.setColor(withAlpha(PALE_BLUE, alpha * 0.72));
		g.drawString(Translator.translate(SUBTITLE), subtitleX,
			(float) (subtitleY + dy));
	}

	void paintLetter(CanvasGraphics g, int index, double dy, double alpha) {
		g.setFont(bigFont);
		// Letters before index 7 are white and the rest blue.
		g.setColor(withAlpha(index < ACCENT_START_INDEX ? Color.WHITE_ALIAS : BLUE_COLOR, alpha));
		g.drawString(TITLE.substring(index, index + 1),
			titleX + letterWidths[index], (float) (titleY + dy));
	}

	/**
	 * One baked element: a line from (x, y) to (x2, y2), or a knot dot centered at (x, y).
	 */
	private static final class TrailSegment {
		/**
		 * Finish time; the segment is baked once render time reaches it.
		 */
		final double time;
		final boolean isDot;
		// Para un nudo, x2 es el radio del punto.
		final float x, y, x2, y2;
		/**
		 * Alpha as an index into glowColors, rounded and clamped to 0–255; 0 means the segment is
		 * skipped.
		 */
		final int colorIndex;

		TrailSegment(double time, boolean isDot, double x, double y,
				double x2, double y2, double alpha) {
			this.time = time;
			this.isDot = isDot;
			this.x = (float) x;
			this.y = (float) y;
			this.x2 = (float) x2;
			this.y2 = (float) y2;
			this.colorIndex = Math.max(0, Math.min(255, (int) Math.round(alpha * 255)));
		}
	}
}
