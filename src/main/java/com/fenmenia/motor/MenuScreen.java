/*
 * Draws the title menu in three phases chosen from the splash clock time `now`: while an avatar
 * frame is set, a closing circle reveals it; once a press is registered and TRIGGER_GAP has
 * passed, the press animation runs; otherwise the intro and idle menu is shown. `renderFrame`
 * picks the phase on each call and first calls `resize`, which rebuilds the fonts, the title
 * layout and the cached idle frame only when the size changes. The press state (`pressTime`,
 * `released`) is set once by `startPress` and read by `isReady`, `isAnimating`, `isHeldLong` and
 * `getSlideOffset`. The button row is drawn by `drawLoginArea` through `drawMenuButton`, which
 * registers tap areas with `helper` and reports which button was tapped as a `MenuAction`.
 */
package com.fenmenia.motor;

import app.text.FontAttribute;
import app.text.ShapeState;
import com.fenmenia.awt.AlphaComposite;
import com.fenmenia.awt.Color;
import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.DashedStroke;
import com.fenmenia.awt.LinearGradientPaint;
import com.fenmenia.awt.Marker;
import com.fenmenia.awt.RenderingHints;
import com.fenmenia.awt.Shape;
import com.fenmenia.awt.TextFont;
import com.fenmenia.awt.TextMetrics;
import com.fenmenia.awt.geom.AffineTransform;
import com.fenmenia.awt.geom.Arc;
import com.fenmenia.awt.geom.Area;
import com.fenmenia.awt.geom.Ellipse;
import com.fenmenia.awt.geom.Rectangle2D;
import com.fenmenia.awt.geom.RoundRect;
import com.fenmenia.awt.image.BitmapImage;
import com.fenmenia.awt.image.PixelBuffer;

import java.util.Collections;

/**
 * Title menu drawn on top of {@link SplashScreenRenderer}: avatar reveal, logo intro,
 * the "press any button" prompt and the login/quit buttons.
 */
final class MenuScreen
{
	/** Animation timings in seconds. */
	static final double TOP_INSET         = 0.55;
	static final double PULSE_SCALE       = 1.20;
	/**
	 * Seconds after the press before isAnimating turns true and the press halo starts.
	 */
	static final double TRIGGER_GAP       = 0.62;
	/**
	 * Extra seconds added to readiness for a press not flagged as released; also the time the
	 * background hole takes to open in getSlideOffset.
	 */
	static final double HOLD_GAP          = 0.70;
	/**
	 * Seconds after the top inset before isPrimed lets the buttons register tap areas.
	 */
	static final double PRIMED_GAP        = 0.30;

	/** Menu content. */
	static final String ANY_BUTTON_PROMPT = "TOCÁ CUALQUIER BOTÓN";
	static final String SCREEN_TAP_PROMPT = "tocá la pantalla";
	static final String LOGIN_LABEL       = "Iniciar sesión";
	static final String LOGOUT_LABEL      = "Cerrar sesión";
	static final String QUIT_LABEL        = "Cerrar la aplicación";

	private static final double SHADOW_RATIO       = 0.15;
	/**
	 * Period in seconds of smoothPulse, which drives the prompt's breathing alpha.
	 */
	private static final double PULSE_PERIOD       = 2.2;
	/**
	 * Seconds for the spinner head to make one full turn; at menuTime 3.5 the head is at -90 + 180
	 * = 90 degrees.
	 */
	private static final double FULL_TURN_SPAN     = 7.0;
	/**
	 * Number of particles, each with its own hashed lane, speed and phase.
	 */
	private static final int    PARTICLE_COUNT     = 18;

	/** Colors shared with the parent renderer. */
	private static final Color ACCENT_COLOR    = SplashScreenRenderer.BLUE_COLOR;
	private static final Color HIGHLIGHT_COLOR = SplashScreenRenderer.YELLOW_COLOR;
	private static final Color TEXT_COLOR      = SplashScreenRenderer.PALE_BLUE;
	private static final Color DIM_COLOR       = new Color (0xA9B6D3);
	/**
	 * Stroke color for buttons drawn with primary = true; drawLoginArea passes true only for the
	 * quit button.
	 */
	private static final Color GREEN_COLOR     = new Color (0xFF8E8E);
	private static final Color DARK_NAVY       = new Color (0x04121F);

	/** Provides fonts and tap-area tracking. */
	private final Scene helper;
	/** Parent renderer. */
	final SplashScreenRenderer context;

	/** Frame shown during the avatar reveal, or null. */
	BitmapImage avatar;
	/** Title width rounded up, in px. */
	int buttonWidth;
	/**
	 * Title font size × 1.10, rounded up; used to place subtitleY above the title baseline.
	 */
	int lineHeight;
	/**
	 * The greeting is drawn only when this is non-null and non-empty.
	 */
	String userName;
	/**
	 * Picks the greeting prefix, logout versus login label, and whether userAvatar is drawn.
	 */
	boolean loggedIn;
	/**
	 * Drawn beside the greeting only when loggedIn is true.
	 */
	BitmapImage userAvatar;

	/** Idle menu frame (background plus logo layers), rebuilt on resize. */
	private BitmapImage cachedFrame;

	// ── Cached frame metrics ────────────────────────────────────────────────────────
	private int    frameWidth, frameHeight;      // screen size in px
	/**
	 * resize returns early while these match the parent size and cachedFrame exists.
	 */
	private int    cachedWidth, cachedHeight;    // size the caches were built for
	/**
	 * All layout sizes in this class are multiples of this value, so it must be refreshed together
	 * with the fonts.
	 */
	private double scale;                        // UI scale cached at last resize
	/**
	 * Set by resize; null until the first resize call.
	 */
	private TextFont titleFont, versionFont, buttonFont, labelFont, nameFont;
	int titleLeft;                // X origin for title baseline
	/**
	 * Left edge, baseline and width of the "any button" prompt; drawSidePanel anchors its guide
	 * bars to these.
	 */
	private float titleX;
	private float titleY;
	private float titleWidth;
	int subtitleY;

	/** Time on the splash clock of the first press (-1 = none yet). */
	double pressTime = -1.0;
	/** Flag given with the press to startPress. */
	boolean released = true;
	/** Whether the login/logout button is shown. */
	boolean pressedOnce = true;

	/** Version shown after "motor " in the corner. */
	String versionText = "";

	/**
	 * Layout fields stay unset until resize runs; both render entry points call resize before
	 * drawing.
	 */
	MenuScreen (final Scene helper, final SplashScreenRenderer context)
	{
		this.helper  = helper;
		this.context = context;
	}

	/** Paints the background everywhere except a circle of the given radius around the center. */
	private void drawClippedImage (final CanvasGraphics g, final double radius)
	{
		// The caller's clip is saved so it can be restored after the temporary clip below.
		final Shape old = g.getClip ();
		// The clip is the whole frame minus a disc, so the background covers everything except the
		// circle, leaving what was drawn there before visible.
		final Area clip = new Area (new Rectangle2D.DoubleRectangle (0, 0, frameWidth, frameHeight));
		clip.subtract (new Area (new Ellipse.DoubleEllipse (
			context.centerX - radius,
			context.centerY - radius,
			radius * 2.0, radius * 2.0)));
		// clip intersects with the current clip rather than replacing it.
		g.clip (clip);
		g.drawImage (context.backgroundImage, 0, 0, null);
		g.setClip (old);
	}

	/**
	 * Draws one pill button and, when registerAreas is set, hit-tests it; returns true only for a
	 * completed tap inside the button.
	 */
	private boolean drawMenuButton (final CanvasGraphics g, final String text, final double buttonLeft, final int top,
		final double width, final int height, final boolean primary,
		final boolean registerAreas, final double sx, final double sy)
	{
		// Pixel bounds are turned into helper cells by dividing by the transform scale: floor for
		// the origin and ceil for the size, so the cell box covers the whole button; e.g.
		// buttonLeft 101, sx 2 gives cellX 50, width 99 gives cellW 50.
		final int cellX = (int)Math.floor (buttonLeft / sx);
		final int cellY = (int)Math.floor (top / sy);
		final int cellW = (int)Math.ceil (width / sx);
		final int cellH = (int)Math.ceil (height / sy);
		// Hover and press are never tested while the areas are not registered, so a fading row
		// stays inert.
		final boolean hovered = registerAreas && helper.isHovered (cellX, cellY, cellW, cellH);
		final boolean pressed = registerAreas && helper.isPressed (cellX, cellY, cellW, cellH);
		// A pressed button is drawn one pixel lower.
		final int pressOffset = pressed ? 1: 0;

		// Hover progress is keyed by "portada:" plus the label, so each button animates
		// independently; reveal blends the fill, stroke and text colors.
		final double reveal = helper.hoverProgress ("portada:" + text, hovered);
		// Corner arcs equal to the height give fully round ends.
		final RoundRect.RoundRectDouble bg = new RoundRect.RoundRectDouble (buttonLeft, top + pressOffset, width, height, height, height);
		g.setColor (SplashScreenRenderer.withAlpha (pressed ? ACCENT_COLOR : Color.WHITE_ALIAS,
			pressed ? 0.24 : (0.06 + reveal * 0.09)));
		g.fill (bg);

		g.setColor (Scene.blend (
			SplashScreenRenderer.withAlpha (Color.WHITE_ALIAS, 0.22),
			SplashScreenRenderer.withAlpha (primary ? GREEN_COLOR : ACCENT_COLOR, 0.95), pressed ? 1.0 : reveal));
		g.setStroke (new DashedStroke ((float)Math.max (1.0, scale * 1.2)));
		// The outline is inset half a pixel and one pixel smaller so the stroke stays inside the
		// filled shape.
		g.draw (new RoundRect.RoundRectDouble (buttonLeft + 0.5, top + pressOffset + 0.5, width - 1.0, height - 1.0, height - 1.0, height - 1.0));

		g.setColor (Scene.blend (TEXT_COLOR, Color.WHITE_ALIAS, reveal));
		final String label = Translator.translate (text);
		final double labelWidth = SplashScreenRenderer.textWidth (g, buttonFont, label);
		final double iconSize = Math.max (13.0, scale * 15.0);
		// Centers icon plus label: 23 × scale is reserved for the icon column; e.g. width 200,
		// labelWidth 100, scale 1 gives contentLeft = buttonLeft + 38.5.
		final double contentLeft = buttonLeft + (width - labelWidth - scale * 23.0) / 2.0;
		ToolbarIcons.paintIcon (g, ToolbarIcons.idForLabel (text), contentLeft, top + pressOffset + (height - iconSize) / 2.0, iconSize);

		g.setFont (buttonFont);
		final TextMetrics fm = g.getFontMetrics (buttonFont);
		// The baseline is top + (height − font height) / 2 + ascent, which centers the text line
		// vertically.
		g.drawString (label, (float)(contentLeft + scale * 23.0), (float)(top + pressOffset + (height - fm.getHeight ()) / 2.0 + fm.getAscent ()));

		// Without registration no label area is recorded and no tap can be reported.
		if (!registerAreas)
		{
			return false;
		}
		helper.label (text, cellX, cellY, cellW, cellH);
		// A tap needs both a release inside the cells and a click in them.
		return helper.isReleasedIn (cellX, cellY, cellW, cellH) && helper.clicked (cellX, cellY, cellW, cellH);
	}

	/**
	 * Draws a rotating comet: 32 short arcs form a 96-degree tail that brightens toward the head,
	 * followed by a two-layer dot at the head.
	 */
	private void drawSpinner (final CanvasGraphics g, final double t, final double visibility, final double radius)
	{
		if (visibility <= 0.0 || radius < 2.0)
		{
			return;
		}
		final int x = context.centerX;
		final int y = context.centerY;
		// Starts at the top (-90 degrees) and advances 360 degrees every FULL_TURN_SPAN seconds of
		// t.
		final double rotation = -90.0 + 360.0 * t / FULL_TURN_SPAN;
		final int segments = 32;
		final float band = (float)Math.max (1.6, scale * 2.6);
		g.setStroke (new DashedStroke (band, 0, 1));
		final Arc.DoubleArc arc = new Arc.DoubleArc ();
		for (int i = 0; i < segments; i++)
		{
			// p runs from 1/32 to 1; alpha grows as p^1.7, from about 0.03 at the far end of the
			// tail to 0.85 at the head.
			final double p = (i + 1.0) / segments;
			final double fade = 0.03 + 0.82 * Math.pow (p, 1.7);
			g.setColor (SplashScreenRenderer.withAlpha (ACCENT_COLOR, fade * visibility));
			// Each segment starts 96 × (1 − p) degrees behind the head and spans 3 degrees plus
			// 0.25 of overlap so neighboring arcs leave no gap.
			arc.setArc (x - radius, y - radius, radius * 2, radius * 2,
				-(rotation - 96.0 * (1.0 - p)), (96.0 / segments) + 0.25, 0);
			g.draw (arc);
		}

		// The head dot sits at the rotation angle on the circle: a faint disc 2.2 × size in radius
		// under a solid one.
		final double head = Math.toRadians (rotation);
		final double hx = x + Math.cos (head) * radius;
		final double hy = y + Math.sin (head) * radius;
		final double size = Math.max (2.2, scale * 3.3);
		g.setColor (SplashScreenRenderer.withAlpha (HIGHLIGHT_COLOR, 0.26 * visibility));
		g.fill (new Ellipse.DoubleEllipse (hx - size * 2.2, hy - size * 2.2, size * 4.4, size * 4.4));
		g.setColor (SplashScreenRenderer.withAlpha (HIGHLIGHT_COLOR, visibility));
		g.fill (new Ellipse.DoubleEllipse (hx - size, hy - size, size * 2, size * 2));
	}

	/**
	 * gp is seconds since the press: a flash grows in the window starting at 0.28 s and fades in
	 * the one starting at 0.48 s, and a ring is drawn from 0.42 s.
	 */
	private void drawGlow (final CanvasGraphics g, final double gp)
	{
		final int cx = context.centerX;
		final int cy = context.centerY;
		// The flash is drawn only while both its zoom and its alpha are above zero.
		final double zoom = SplashScreenRenderer.smoothStep (SplashScreenRenderer.progress (gp, 0.28, 0.16));
		final double alpha = 1.0 - SplashScreenRenderer.progress (gp, 0.48, 0.12);
		if (zoom > 0.0 && alpha > 0.0)
		{
			final double r = Math.max (2.5, scale * 5.0) * zoom;
			g.setColor (SplashScreenRenderer.withAlpha (HIGHLIGHT_COLOR, 0.20 * alpha));
			g.fill (new Ellipse.DoubleEllipse (cx - r * 3.4, cy - r * 3.4, r * 6.8, r * 6.8));
			g.setColor (SplashScreenRenderer.withAlpha (Color.WHITE_ALIAS, 0.95 * alpha));
			g.fill (new Ellipse.DoubleEllipse (cx - r, cy - r, r * 2, r * 2));
		}
		final double ringA = SplashScreenRenderer.progress (gp, 0.42, 0.20);
		// The ring runs between 0.08 and 0.86 of the logo size.
		context.paintRing (g, ringA, context.logoSize * 0.08, context.logoSize * 0.86, HIGHLIGHT_COLOR, 0.75);
	}

	/**
	 * Skipped until the parent has a caption font; drawn at the bottom left, 22 × scale in and 20
	 * × scale above the bottom.
	 */
	private void drawVersionLabel (final CanvasGraphics g, final double alpha)
	{
		if (context.captionFont == null)
		{
			return;
		}
		g.setFont (context.captionFont);
		g.setColor (SplashScreenRenderer.withAlpha (TEXT_COLOR, 0.42 * alpha));
		final String label = "motor " + versionText;
		final float baseline = (float)(frameHeight - 20 * scale);
		g.drawString (label, (float)(22 * scale), baseline);
	}

	/**
	 * Draws the "any button" prompt with a gradient bar on each side and the tap hint below;
	 * sincePress is negative before any press.
	 */
	private void drawSidePanel (final CanvasGraphics g, final double menuTime,
		final double sincePress, final double alpha)
	{
		if (alpha <= 0.0)
		{
			return;
		}
		// Before a press the content breathes through smoothPulse, starting 1.2 s into the menu;
		// after a press the pulse stays at 1.
		final boolean hold = sincePress >= 0.0;
		final double pulse = hold ? 1.0 : smoothPulse (menuTime - 1.2);
		final double contentAlpha = alpha * pulse;
		final double min = scale * 58.0;
		final double len = scale * 20.0;
		// Bar length follows the pulse: pulse 1.0 gives min × 1.0, pulse 0.58 gives min × 0.72;
		// after a press it grows to min × 3.6 over 0.26 s.
		final double growth = hold
			? min * (2.6 * SplashScreenRenderer.easeOutCubic (SplashScreenRenderer.progress (sincePress, 0.0, 0.26)) + 1.0)
			: min * (0.72 + ((pulse - 0.58) * 0.28) / 0.42);
		// The bars sit 0.34 × font size above the baseline, near the middle of the capitals.
		final float ly = (float)(titleY - titleFont.getExactSize () * 0.34);
		final float stroke = (float)Math.max (1.2, scale * 1.6);
		final float tx = titleX;
		// side -1 is the left bar and +1 the right; each starts len away from the title edge and
		// fades to transparent outward.
		for (int side = -1; side <= 1; side += 2)
		{
			final double start = side < 0 ? tx - len : tx + titleWidth + len;
			final double end = start + side * growth;
			g.setPaint (new LinearGradientPaint ((float)start, 0, SplashScreenRenderer.withAlpha (ACCENT_COLOR, contentAlpha * 0.85),
				(float)end, 0, SplashScreenRenderer.withAlpha (ACCENT_COLOR, 0.0)));
			// Math.min is needed because the left bar's end lies left of its start.
			g.fill (new Rectangle2D.DoubleRectangle (Math.min (start, end), ly - stroke / 2, growth, stroke));
		}
		g.setFont (titleFont);
		g.setColor (SplashScreenRenderer.withAlpha (Color.WHITE_ALIAS, contentAlpha));
		g.drawString (Translator.translate (ANY_BUTTON_PROMPT), titleX, titleY);
		g.setFont (versionFont);
		// The hint fades out over 0.12 s after a press.
		g.setColor (SplashScreenRenderer.withAlpha (DIM_COLOR, 0.80 * alpha * (!hold ? 1.0 : (1.0 - SplashScreenRenderer.progress (sincePress, 0, 0.12)))));
		final String hint = Translator.translate (SCREEN_TAP_PROMPT);
		g.drawString (hint, (float)(context.centerX - SplashScreenRenderer.textWidth (g, versionFont, hint) / 2.0), (float)(titleY + scale * 29.0));
	}

	/**
	 * Draws a circle twice: a wide faint stroke under a thinner bright one.
	 */
	private void drawHalo (final CanvasGraphics g, final double radius, final double alpha)
	{
		if (radius <= 0 || alpha <= 0)
		{
			return;
		}
		final Ellipse.DoubleEllipse e = new Ellipse.DoubleEllipse (
			context.centerX - radius, context.centerY - radius,
			2 * radius, 2 * radius);
		g.setColor (SplashScreenRenderer.withAlpha (ACCENT_COLOR, 0.22 * alpha));
		g.setStroke (new DashedStroke ((float)(scale * 9.0)));
		g.draw (e);
		g.setColor (SplashScreenRenderer.withAlpha (new Color (0xBFE8FF), alpha * 0.95));
		g.setStroke (new DashedStroke ((float)Math.max (2.4, scale * 2.8)));
		g.draw (e);
	}

	/** Returns which auth-action button the user tapped, or NADA. */
	enum MenuAction { NADA, SESION, CERRAR }

	/**
	 * Paints the greeting, the login/logout and quit buttons and the version label.
	 * Registers the tap areas when asked. Returns the action whose button was tapped.
	 */
	private MenuAction drawLoginArea (final CanvasGraphics g, final double alpha,
		final boolean registerAreas, final double sx, final double sy)
	{
		// The composite is restored in the finally block so the fade alpha never leaks into later
		// drawing.
		final Marker old = g.getComposite ();
		if (alpha < 1.0)
		{
			g.setComposite (AlphaComposite.SRC_OVER.derive ((float)alpha));
		}
		try
		{
			// Button height is at least 32 px, and the row sits 40 × scale above the bottom edge.
			final int hh = (int)Math.round (Math.max (32.0, scale * 40.0));
			final int y  = (int)Math.round (frameHeight - scale * 40.0 - hh);

			// ── Greeting with the player's name ────────────────────────────────
			if (userName != null && !userName.isEmpty ())
			{
				// The untranslated prefix is also used in the greeting's tap-area key.
				final String rawPrefix = loggedIn ? "Entrás como " : "Jugás sin cuenta como ";
				final String prefix = Translator.translate (rawPrefix);
				final double prefixWidth = SplashScreenRenderer.textWidth (g, labelFont, prefix);
				final double nameWidth   = SplashScreenRenderer.textWidth (g, nameFont, userName);
				// The avatar takes room only when logged in with an image; otherwise avatarSize
				// and gap are zero.
				final int avatarSize = (loggedIn && userAvatar != null)
					? (int)Math.round (Math.max (20.0, scale * 26.0)) : 0;
				final double gap     = avatarSize > 0 ? (int)Math.round (scale * 9.0) : 0;
				// The avatar, gap, prefix and name are centered as one group on centerX.
				final double totalW  = avatarSize + gap + prefixWidth + nameWidth;
				final double startX  = context.centerX - totalW / 2.0;
				final float  tby     = (float)(y - scale * 18.0);
				if (avatarSize > 0)
				{
					// The avatar top sits 0.72 × its size above the text baseline.
					ImageScaler.drawScaled (g, userAvatar, (int)Math.round (startX),
						(int)Math.round (tby - avatarSize * 0.72), avatarSize);
				}
				final double textX = startX + avatarSize + gap;
				g.setFont (labelFont);
				g.setColor (DIM_COLOR);
				g.drawString (prefix, (float)textX, tby);
				g.setFont (nameFont);
				g.setColor (Color.WHITE_ALIAS);
				g.drawString (userName, (float)(textX + prefixWidth), tby);
				if (registerAreas)
				{
					// The greeting area starts 18 × scale above the baseline, is 26 × scale tall,
					// and is converted to cells like the buttons.
					helper.label ("quien:" + rawPrefix + userName,
						(int)((context.centerX - totalW / 2.0) / sx),
						(int)((tby - scale * 18.0) / sy),
						(int)Math.ceil (totalW / sx),
						(int)Math.ceil (scale * 26.0 / sy));
				}
			}

			// ── Two pills: login (or logout) + quit ────────────────────────────
			final String primary = pressedOnce ? (loggedIn ? LOGOUT_LABEL : LOGIN_LABEL) : null;
			final double iconSize = 23.0 * scale;
			final double padX     = 18.0 * scale;
			final double gap      = 14.0 * scale;
			final double primaryW = primary != null
				? SplashScreenRenderer.textWidth (g, buttonFont, Translator.translate (primary)) + iconSize + padX * 2 : 0.0;
			final double quitW    = SplashScreenRenderer.textWidth (g, buttonFont, Translator.translate (QUIT_LABEL)) + iconSize + padX * 2;
			// Centers the row: with primaryW 150, gap 14, quitW 200 and centerX 400, bx = 400 −
			// 364 / 2 = 218.
			double bx = context.centerX - (((primary != null) ? gap: 0.0) + primaryW + quitW) / 2.0;

			MenuAction result = MenuAction.NADA;
			if (primary != null)
			{
				// The gap is added only when the first button exists.
				if (drawMenuButton (g, primary, bx, y, primaryW, hh, false, registerAreas, sx, sy))
				{
					result = MenuAction.SESION;
				}
				bx += primaryW + gap;
			}
			// Checked after the first button, so CERRAR wins if both report a tap.
			if (drawMenuButton (g, QUIT_LABEL, bx, y, quitW, hh, true, registerAreas, sx, sy))
			{
				result = MenuAction.CERRAR;
			}
			// Drawn under the same composite, so the version label fades with the buttons.
			drawVersionLabel (g, 1.0);
			return result;
		}
		finally
		{
			g.setComposite (old);
		}
	}

	/**
	 * Draws the logo ring, the logo image scaled by zoom, the ten letters offset by spin and the
	 * subtitle; each layer is skipped when its alpha is zero.
	 */
	private void drawLayers (final CanvasGraphics g, final double iA, final double lA,
		final double tA, final double spin, final double zoom,
		final double ringA)
	{
		final int cx = context.centerX;
		final int cy = context.centerY;
		final int size = context.logoSize;

		// The ring and image are skipped at zoom 0.02 or below, where they would be almost
		// invisible.
		if (ringA > 0 && zoom > 0.02)
		{
			final double r = context.logoRadius * zoom;
			g.setColor (SplashScreenRenderer.withAlpha (Color.WHITE_ALIAS, 0.11 * ringA));
			g.setStroke (new DashedStroke ((float)Math.max (1.0, scale * 1.5)));
			g.draw (new Ellipse.DoubleEllipse (cx - r, cy - r, r * 2, r * 2));
		}

		if (iA > 0 && zoom > 0.02 && context.logoImage != null)
		{
			final Marker saved = g.getComposite ();
			if (iA < 1.0)
			{
				g.setComposite (AlphaComposite.SRC_OVER.derive ((float)iA));
			}
			// Near zoom 1 the logo is drawn unscaled, avoiding resampling.
			if (Math.abs (zoom - 1.0) < 0.002)
			{
				g.drawImage (context.logoImage, cx - size / 2, cy - size / 2, null);
			}
			else
			{
				final AffineTransform at = new AffineTransform ();
				// Moves to the logo center (the integer top-left plus half the size), scales
				// there, then moves back, so the logo grows and shrinks around its own center.
				at.translate (cx - size / 2 + size / 2.0, cy - size / 2 + size / 2.0);
				at.scale (zoom, zoom);
				at.translate (-size / 2.0, -size / 2.0);
				// Smooth bilinear scaling during the zoom.
				final RenderingHints.RenderingKey k = RenderingHints.KEY_INTERPOLATION;
				final Object old = g.getRenderingHint (k);
				g.setRenderingHint (k, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage (context.logoImage, at, null);
				// The previous hint is put back only when one was set.
				if (old != null)
				{
					g.setRenderingHint (k, old);
				}
			}
			g.setComposite (saved);
		}

		if (lA > 0)
		{
			// Letters 0 to 9 are painted by the parent one at a time.
			for (int i = 0; i < 10; i++)
			{
				context.paintLetter (g, i, spin, lA);
			}
		}
		if (tA > 0)
		{
			context.paintSubtitle (g, spin * 0.6, tA);
		}
	}

	/**
	 * Each particle rises at its own speed and wraps around, sways sideways, twinkles, and fades
	 * near the top and bottom edges.
	 */
	private void drawParticles (final CanvasGraphics g, final double t, final double visibility)
	{
		if (visibility <= 0)
		{
			return;
		}
		// One wrap covers the frame height plus 80 × scale, so particles start 40 × scale below
		// the bottom and leave above the top.
		final double rise = frameHeight + 80.0 * scale;
		final Ellipse.DoubleEllipse e = new Ellipse.DoubleEllipse ();
		for (int i = 0; i < PARTICLE_COUNT; i++)
		{
			// Even particles use the left band (0.03 to 0.33 of the width), odd ones the right
			// band (0.67 to 0.97), keeping the center free.
			final double laneBase = (i % 2 == 0) ? (0.03 + 0.30 * hashNoise (i, 1))
				: (0.67 + 0.30 * hashNoise (i, 1));
			final double speed = 9.0 + 15.0 * hashNoise (i, 2);
			// The modulo makes the rise repeat; the hashed offset spreads the particles along the
			// path.
			final double yy = frameHeight + 40.0 * scale - (speed * scale * t + rise * hashNoise (i, 3)) % rise;
			final double xx = laneBase * frameWidth + Math.sin (t * (0.30 + 0.45 * hashNoise (i, 4)) + 6.283 * hashNoise (i, 5)) * (10.0 + 24.0 * hashNoise (i, 6)) * scale;
			final double r = Math.max (1.2, scale * (1.3 + 1.6 * hashNoise (i, 7)));
			final double fade = 0.3 + 0.7 * (0.5 + 0.5 * Math.sin (t * (0.9 + 1.5 * hashNoise (i, 8)) + 6.283 * hashNoise (i, 9)));
			// Alpha ramps in within 110 × scale of the top and 70 × scale of the bottom; particles
			// at 0.01 or below are skipped.
			final double alpha = fade * visibility * SplashScreenRenderer.smoothStep (SplashScreenRenderer.progress (yy, 0, scale * 110.0)) * SplashScreenRenderer.smoothStep (SplashScreenRenderer.progress (frameHeight - yy, 0, scale * 70.0));
			if (alpha <= 0.01)
			{
				continue;
			}
			// Every fifth particle (i % 5 == 4) uses the accent color, the rest the highlight.
			final Color color = (i % 5 == 4) ? ACCENT_COLOR : HIGHLIGHT_COLOR;
			g.setColor (SplashScreenRenderer.withAlpha (color, 0.15 * alpha));
			e.setFrame (xx - r * 3.2, yy - r * 3.2, r * 6.4, r * 6.4);
			g.fill (e);
			g.setColor (SplashScreenRenderer.withAlpha (color, 0.85 * alpha));
			e.setFrame (xx - r, yy - r, r * 2, r * 2);
			g.fill (e);
		}
	}

	/**
	 * Eased cosine pulse between 1.0 and 0.58 with a period of PULSE_PERIOD seconds;
	 * 1.0 up to time 0.
	 */
	static double smoothPulse (final double t)
	{
		if (t <= 0)
		{
			return (1.0);
		}
		// Example: t = 1.1 gives phase π, curve 0 and the minimum 0.58; t = 2.2 gives back 1.0.
		final double phase = (t * 6.283185307179586) / PULSE_PERIOD;
		final double curve = 0.5 + 0.5 * Math.cos (phase);
		return (0.58 + 0.42 * curve);
	}

	/** Deterministic pseudo-random value in [0, 1) for a particle index and channel. */
	private static double hashNoise (final int a, final int b)
	{
		// The int multiplications wrap around; the low 24 bits of the mixed value, divided by
		// 2^24, give a value in [0, 1).
		int h = (a * 73856093) ^ (b * 19349663) ^ 0x5BD1E995;
		h = (h ^ (h >>> 13)) * 1540483477;
		return (((h ^ (h >>> 15)) & 0xFFFFFF) / 16777216.0);
	}

	/**
	 * True once the press animation has finished: TRIGGER_GAP seconds after the press,
	 * plus HOLD_GAP when the press was not flagged as released.
	 */
	boolean isReady (final double now)
	{
		// Example: pressTime 5.0 with released false is ready at 5.0 + 0.62 + 0.70 = 6.32.
		final boolean ready = pressTime >= 0 && now >= pressTime + TRIGGER_GAP
			+ (released ? 0: HOLD_GAP);
		return (ready);
	}

	/** True once the press animation has started for a press not flagged as released. */
	boolean isHeldLong (final double now)
	{
		// The long-press path is the only one where getSlideOffset opens a hole.
		return (isAnimating (now) && !released);
	}

	/**
	 * True when at least 24 of 96 samples on a circle of 0.6 × radius around the center
	 * differ from the background in the given pixels.
	 */
	boolean circleDiffersFromBackground (final int[] pixels, final int width, final int height, final double radius)
	{
		// Returns false with no buffer, a size other than the frame, or a radius below half the
		// logo size, so the check only runs on matching full frames.
		if (pixels == null)
		{
			return false;
		}
		final BitmapImage background = context.backgroundImage;
		if (background == null || width != frameWidth || height != frameHeight
			|| pixels.length < frameWidth * frameHeight || radius < context.logoSize * 0.5)
		{
			return false;
		}
		// Reads the background's backing pixels straight from its raster for a per-pixel
		// comparison.
		final int[] backgroundPixels = ((PixelBuffer)background.getWriter ().getRaster ()).getPixels ();
		int changed = 0;
		for (int i = 0; i < 96; i++)
		{
			final double angle = i * 2 * 3.141592653589793 / 96.0;
			final double r = 0.6 * radius;
			// Sample coordinates are truncated to ints; samples outside the frame are not counted.
			final int x = (int)(context.centerX + Math.cos (angle) * r);
			final int y = (int)(context.centerY + r * Math.sin (angle));
			// Only the RGB bits are compared, so alpha differences are ignored.
			if (x >= 0 && y >= 0 && x < frameWidth && y < frameHeight
				&& (pixels[y * frameWidth + x] & 0xFFFFFF) != (backgroundPixels[y * frameWidth + x] & 0xFFFFFF))
			{
				changed++;
			}
		}
		// 24 of 96 is a quarter of the circle.
		return changed >= 24;
	}

	/** True before any press, PRIMED_GAP seconds after the reveal; enables the button areas. */
	boolean isPrimed (final double now)
	{
		// With an avatar this is true from 0.55 + 0.30 = 0.85 s; without one from 0.30 s.
		return pressTime < 0 && now >= getTopInset () + PRIMED_GAP;
	}

	/** True before any press, 1.2 s after the reveal. */
	boolean isPrimedLong (final double now)
	{
		// With an avatar this is true from 1.75 s; without one from 1.20 s.
		return pressTime < 0 && now >= getTopInset () + 1.20;
	}

	/** Registers a press. Returns false if a press has already been received. */
	boolean startPress (final double now, final boolean quick)
	{
		// Only the first press counts; its time and quick flag stay fixed afterward.
		if (pressTime >= 0)
		{
			return (false);
		}
		pressTime = now;
		released  = quick;
		return (true);
	}

	/** Length of the avatar reveal, or 0 without an avatar. */
	double getTopInset ()
	{
		// All menu timings are measured from this offset (menuTime = now − inset).
		return (avatar != null ? TOP_INSET : 0.0);
	}

	/** True while the avatar reveal runs. */
	boolean isTracking (final double now)
	{
		// Uses TOP_INSET directly, matching getTopInset whenever avatar is set.
		return (avatar != null && now < TOP_INSET);
	}

	/** Paints the full menu frame. Returns the auth-row action the user triggered (if any). */
	MenuAction render (final CanvasGraphics g, final int width, final int height, final double now)
	{
		// No pixel buffer is passed, so every layer is drawn through the graphics object.
		return renderFrame (g, width, height, now, null, 0, 0);
	}

	/**
	 * Paints the full menu frame. Returns the auth-row action the user triggered.
	 *
	 * @param current pixel buffer of the target, or null; when it matches the frame size and the
	 *                transform is identity, the reveal is written into it directly.
	 */
	MenuAction renderFrame (final CanvasGraphics g0, final int width, final int height,
		final double now, final int[] current, final int currentWidth, final int currentHeight)
	{
		// Works on a copy of the graphics so the transform and rendering changes stay local; the
		// copy is disposed in finally.
		final CanvasGraphics g = (CanvasGraphics)g0.create ();
		try
		{
			final AffineTransform oldTransform = g.getTransform ();
			// A zero scale falls back to 1 so the sizes below never collapse to zero.
			final double scaleX = (oldTransform.getScaleX () == 0.0) ? 1.0: oldTransform.getScaleX ();
			final double scaleY = (oldTransform.getScaleY () == 0.0) ? 1.0: oldTransform.getScaleY ();
			// The scale is dropped and only the translation kept, so drawing happens in device
			// pixels; e.g. width 400 with scaleX 2 resizes the layout to 800.
			g.setTransform (AffineTransform.createTranslation (oldTransform.getTranslateX (), oldTransform.getTranslateY ()));
			resize ((int)Math.ceil (width * scaleX), (int)Math.ceil (height * scaleY));
			SplashScreenRenderer.resetCanvas (g);
			// The pixel-buffer path is taken only when the buffer matches the frame and the
			// transform is identity.
			final boolean scaled = current != null && currentWidth == frameWidth && currentHeight == frameHeight
				&& current.length >= frameWidth * frameHeight && oldTransform.isIdentity ();
			final int[] backgroundPixels = scaled ? ((PixelBuffer)context.backgroundImage.getWriter ().getRaster ()).getPixels (): null;
			final int cx = context.centerX;
			final int cy = context.centerY;
			// Phase 1: the avatar reveal; nothing else is drawn and no action is returned.
			final boolean hasHud = isTracking (now);
			if (hasHud)
			{
				// Radius of the circle closing over the avatar frame.
				final double zoom = getPanelHeight (now);
				// Avatar reveal: the avatar frame inside a closing circle over the background.
				final boolean avatarMatches = avatar
					.getWidth () == frameWidth && avatar.getHeight () == frameHeight;
				if (!avatarMatches)
				{
					g.drawImage (context.backgroundImage, 0, 0, null);
				}
				else if (scaled)
				{
					System.arraycopy (((PixelBuffer)avatar.getWriter ().getRaster ()).getPixels (), 0, current, 0, frameWidth * frameHeight);
					SplashScreenRenderer.copyCircularRegion (backgroundPixels, current, frameWidth, frameHeight, cx, cy, zoom);
				}
				else
				{
					g.drawImage (avatar, 0, 0, null);
					drawClippedImage (g, zoom);
				}
				if (avatarMatches)
				{
					// The halo fades in over the first 0.10 s and out over the last 0.10 s of the
					// reveal.
					final double ringA = Math.min (1.0, SplashScreenRenderer.progress (now, 0.0, 0.10)) * (1.0 - SplashScreenRenderer.progress (now, TOP_INSET - 0.10, 0.10));
					drawHalo (g, zoom, ringA);
				}
				return (MenuAction.NADA);
			}
			// Phase 2: from TRIGGER_GAP after a press onward, the menu is no longer drawn.
			if (isAnimating (now))
			{
				// A press flagged as released shows just the background.
				if (released)
				{
					g.drawImage (context.backgroundImage, 0, 0, null);
					return (MenuAction.NADA);
				}
				final double slide = getSlideOffset (now);
				if (scaled)
				{
					SplashScreenRenderer.copyCircularRegion (backgroundPixels, current, frameWidth, frameHeight, cx, cy, slide);
				}
				else
				{
					drawClippedImage (g, slide);
				}
				// The halo fades in over 0.12 s once the hole starts opening.
				final double ringA = Math.min (1.0, SplashScreenRenderer.progress (now, TRIGGER_GAP + pressTime, 0.12));
				drawHalo (g, slide, ringA);
				return (MenuAction.NADA);
			}
			// Phase 3: the intro and idle menu, timed from the end of the reveal; within is -1
			// before any press.
			final double menuTime = now - getTopInset ();
			final double within = pressTime < 0.0 ? -1.0 : now - pressTime;
			final boolean pressed = within >= 0.0;
			// From 1.2 s all intro fades are complete, so the cached idle frame can stand in for
			// the layers.
			final boolean held = menuTime >= 1.20;
			// Each layer fades in over its own staggered window, from the ring at 0.05 s to the
			// buttons at 0.85 s.
			double open = SplashScreenRenderer.smoothStep (SplashScreenRenderer.progress (menuTime, 0.05, 0.45));
			final double logo = SplashScreenRenderer.smoothStep (SplashScreenRenderer.progress (menuTime, 0.30, 0.45));
			double text = SplashScreenRenderer.smoothStep (SplashScreenRenderer.progress (menuTime, 0.50, 0.45));
			// Side-guide panels (fade to the left and right of the intro text).
			double sidePanel = SplashScreenRenderer.smoothStep (SplashScreenRenderer.progress (menuTime, 0.75, 0.40));
			// Login and quit buttons.
			double photoHUD = SplashScreenRenderer.smoothStep (SplashScreenRenderer.progress (menuTime, 0.85, 0.30));
			double popInE = SplashScreenRenderer.smoothStep (SplashScreenRenderer.progress (menuTime, 0.50, 0.50));
			double snow = SplashScreenRenderer.smoothStep (SplashScreenRenderer.progress (menuTime, 0.0, 1.0));
			// Letter offset shrinks from 10 × scale to 0 while the logo settles.
			final double spin = (1.0 - SplashScreenRenderer.easeOutCubic (SplashScreenRenderer.progress (menuTime, 0.30, 0.45))) * 10.0 * scale;
			double zoom = 1.0;
			// On a press the logo pops up to 1.06 in the first quarter of a 0.38 s window starting
			// at 0.08 s, then shrinks to 0; e.g. blast 0.625 gives 1.06 × (1 − 0.5^2.4) ≈ 0.86.
			if (pressed)
			{
				final double blast = SplashScreenRenderer.progress (within, 0.08, 0.38);
				if (blast > 0 && blast < 0.25)
				{
					zoom = 1.0 + 0.06 * SplashScreenRenderer.smoothStep (blast / 0.25);
				}
				else if (blast >= 0.25)
				{
					zoom = 1.06 * (1.0 - Math.pow ((blast - 0.25) / 0.75, 2.4));
				}
				// Each layer also fades out on its own short window after the press.
				open *= (1.0 - SplashScreenRenderer.progress (blast, 0.80, 0.20));
				text *= (1.0 - SplashScreenRenderer.progress (within, 0.02, 0.18));
				sidePanel *= (1.0 - SplashScreenRenderer.progress (within, 0.06, 0.22));
				photoHUD *= (1.0 - SplashScreenRenderer.progress (within, 0.0, 0.16));
				popInE *= (1.0 - SplashScreenRenderer.progress (within, 0.0, 0.22));
				snow *= (1.0 - SplashScreenRenderer.progress (within, 0.05, 0.45));
			}
			// The cached frame equals drawLayers with full alphas, spin 0 and zoom 1, so it is
			// used only when nothing is animating.
			if (held && !pressed)
			{
				g.drawImage (cachedFrame, 0, 0, null);
			}
			else
			{
				g.drawImage (context.backgroundImage, 0, 0, null);
				if (!pressed)
				{
					drawLayers (g, open, logo, text, spin, 1.0, open);
				}
				else
				{
					// After a press the letters are left out of drawLayers and drawn below one by
					// one, drifting and fading.
					drawLayers (g, open,
						0.0, text,
						0.0, zoom,
						popInE);
					for (int i = 0; i < 10; i++)
					{
						// Each letter starts 0.012 s after the previous one; letters whose fade is
						// complete are skipped.
						final double p = SplashScreenRenderer.progress (within, 0.04 + i * 0.012, 0.20);
						if (p >= 1.0)
						{
							continue;
						}
						final double drift = SplashScreenRenderer.smoothStep (p) * 16.0 * scale;
						context.paintLetter (g, i, drift, (1.0 - p) * logo);
					}
				}
			}
			drawParticles (g, now, snow);
			// The spinner radius follows the logo zoom, so it shrinks with the logo after a press.
			drawSpinner (g, menuTime, popInE,
				context.logoRadius * zoom);
			if (pressed)
			{
				drawGlow (g, within);
			}
			drawSidePanel (g, menuTime, within, sidePanel);
			MenuAction action = MenuAction.NADA;
			if (photoHUD > 0)
			{
				// Tap areas are registered only once primed and the row is almost fully opaque;
				// before that the buttons are drawn but inert.
				final boolean regionReady = isPrimed (now) && photoHUD > 0.98;
				// The transform scales convert pixel bounds to helper cells.
				action = drawLoginArea (g, photoHUD, regionReady, scaleX, scaleY);
			}
			return (action);
		}
		finally
		{
			g.dispose ();
		}
	}

	/** Paints the background with the particle field and the version label. */
	void renderCaptured (final CanvasGraphics g0, final int width, final int height, final double now)
	{
		// Uses the same copy, translation-only transform and resize as renderFrame, then draws
		// only background, particles and version.
		final CanvasGraphics g = (CanvasGraphics)g0.create ();
		try
		{
			final AffineTransform oldTransform = g.getTransform ();
			g.setTransform (AffineTransform.createTranslation (oldTransform.getTranslateX (), oldTransform.getTranslateY ()));
			resize ((int)Math.ceil (width * (oldTransform.getScaleX () == 0.0 ? 1.0: oldTransform.getScaleX ())), (int)Math.ceil (height * (oldTransform.getScaleY () == 0.0 ? 1.0: oldTransform.getScaleY ())));
			SplashScreenRenderer.resetCanvas (g);
			g.drawImage (context.backgroundImage, 0, 0, null);
			drawParticles (g, now, 1.0);
			drawVersionLabel (g, 1.0);
		}
		finally
		{
			g.dispose ();
		}
	}

	/**
	 * Resizes the parent renderer and, when the size changed, rebuilds the fonts,
	 * the title layout and the cached idle frame.
	 */
	void resize (final int w, final int h)
	{
		// The parent is resized first because the early-return check compares against its updated
		// size.
		context.resize (w, h);
		if (cachedFrame != null && cachedWidth == context.width && cachedHeight == context.height)
		{
			return;
		}

		frameWidth  = cachedWidth = context.width;
		frameHeight = cachedHeight = context.height;
		scale       = context.scale;

		final ShapeState frc = new ShapeState (null, true, true);

		// Every font has a minimum size so text stays readable at small scales.
		titleFont = helper.font (2, Math.max (16.0, scale * 28.0))
			.deriveFontFromAttributes (Collections.singletonMap (FontAttribute.TRACKING, 0.15F));
		versionFont   = helper.font (0, Math.max (11.5, scale * 13.5));
		buttonFont = helper.font (2, Math.max (12.5, scale * 14.0));
		labelFont      = helper.font (0, Math.max (12.0, scale * 14.0));
		nameFont = helper.font (2, Math.max (12.0, scale * 14.0));

		// Subtracts 0.15 × font size, matching the tracking set on titleFont, from the measured
		// width before centering.
		final double tw = titleFont.getStringBounds (Translator.translate (ANY_BUTTON_PROMPT), frc)
			.getWidth () - titleFont.getExactSize () * 0.15;
		titleWidth = (float)tw;
		titleX = context.centerX - titleWidth / 2f;
		// The title sits at least 60 × scale below the parent's subtitle and at least 75.2% down
		// the frame.
		titleY = Math.round (Math.max (context.subtitleY + scale * 60.0, frameHeight * 0.752));
		titleLeft = (int)titleX;
		buttonWidth = (int)Math.ceil (titleWidth);
		lineHeight = (int)Math.ceil (titleFont.getExactSize () * 1.10);
		subtitleY = (int)(titleY - lineHeight * 0.86);

		cachedFrame = new BitmapImage (frameWidth, frameHeight, 1);
		final CanvasGraphics g = cachedFrame.createRaster ();
		g.drawImage (context.backgroundImage, 0, 0, null);
		SplashScreenRenderer.resetCanvas (g);
		// Draws every layer at full alpha, spin 0 and zoom 1: the state the intro settles into.
		drawLayers (g, 1.0, 1.0, 1.0, 0.0, 1.0, 1.0);
		g.dispose ();
	}

	// ── Shape helpers ──────────────────────────────────────────────────────────────

	/** Radius of the avatar circle during the reveal; closes over TOP_INSET seconds. */
	double getPanelHeight (final double now)
	{
		// Starts at maxRadius + 14 × scale and eases to 0 over TOP_INSET seconds.
		return ((context.maxRadius + context.scale * 14.0) * (1.0 - SplashScreenRenderer.easeInOutCubic (SplashScreenRenderer.progress (now, 0.0, TOP_INSET))));
	}

	/** Radius of the background hole that opens after a press not flagged as released. */
	double getSlideOffset (final double now)
	{
		// Zero unless the press is held long; then grows from 0 to maxRadius + 14 × scale over
		// HOLD_GAP seconds after the trigger.
		if (!isHeldLong (now))
		{
			return (0);
		}
		final double p = SplashScreenRenderer.progress (now, pressTime + TRIGGER_GAP, HOLD_GAP);
		return ((context.maxRadius + context.scale * 14.0) * SplashScreenRenderer.easeInOutCubic (p));
	}

	/**
	 * Once true, this stays true; the menu never returns to the idle phase after a press.
	 */
	boolean isAnimating (final double now)
	{
		return (pressTime >= 0 && now >= pressTime + TRIGGER_GAP);
	}
}
