package com.fenmenia.motor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.image.BitmapImage;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The match view drawn into a 1280x720 bitmap, checked by pixels where things must be. */
@RunWith(RobolectricTestRunner.class)
public class RenderFieldTest {
    static final int W = 1280, H = 720;
    /** The whole-stadium zoom for futsal x3 (590 x 280 under a 36 px header) and its origin. */
    static final double Z = Math.min(W / 1180.0, (H - 36) / 560.0), OX = W / 2.0, OY = 36 + (H - 36) / 2.0;

    /** Two per team on futsal x3, the ball off the kick-off spot, 1:15 played, red 2 - blue 1. */
    static BoardState match() throws Exception {
        BoardState b = new BoardState();
        b.config = Stadium.fromJson(StadiumJsonTest.json("nanduti-futsal-x3"));
        String[] names = {"Ana", "Beto", "Caro", "Dani"};
        for (int i = 0; i < 4; i++) {
            Player p = new Player(names[i], i % 2 == 0 ? Team.ROJO : Team.AZUL);
            p.id = i + 1;
            b.items.add(p);
        }
        b.ensureEngine();
        b.engine.getBall().x = 60;
        b.engine.getBall().y = -30;
        b.engine.redGoals = 2;
        b.engine.blueGoals = 1;
        b.engine.elapsedSeconds = 75;
        b.engine.phase = MatchState.STAGE_PLAY;
        return b;
    }

    static FieldRenderer renderer() {
        FieldRenderer fr = new FieldRenderer();
        fr.scene = new Scene();
        return fr;
    }

    static BitmapImage draw(FieldRenderer fr, BoardState b) {
        BitmapImage img = new BitmapImage(W, H, 1);
        CanvasGraphics g = img.createRaster();
        fr.drawBoard(g, W, H, b, 0);
        g.dispose();
        return img;
    }

    static int px(BitmapImage img, double x, double y) {
        return img.getRGB((int) Math.round(OX + x * Z), (int) Math.round(OY + y * Z)) & 0xFFFFFF;
    }

    static boolean near(int rgb, int expected, int tolerance) {
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs((rgb >> shift & 255) - (expected >> shift & 255)) > tolerance) return false;
        }
        return true;
    }

    /** Pixels whose every channel is above min. */
    static int countLight(BitmapImage img, int x0, int y0, int x1, int y1, int min) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int c = img.getRGB(x, y);
                if ((c >> 16 & 255) > min && (c >> 8 & 255) > min && (c & 255) > min) n++;
            }
        }
        return n;
    }

    static int countLight(BitmapImage img, int x0, int y0, int x1, int y1) {
        return countLight(img, x0, y0, x1, y1, 200);
    }

    /** The box around the pixels of the top 100 rows that differ between two frames. */
    static int[] changed(BitmapImage a, BitmapImage b) {
        int[] box = {W, H, -1, -1};
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < W; x++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.min(box[1], y);
                    box[2] = Math.max(box[2], x);
                    box[3] = Math.max(box[3], y);
                }
            }
        }
        return box;
    }

    @Test
    public void aFrameShowsPitchGoalsPlayersBallAndTheHeaderInEveryTheme() throws Exception {
        BoardState b = match();
        for (String theme : new String[] {"nanduti", "guarani", "torneo", ""}) {
            FieldRenderer fr = renderer();
            fr.themeName = theme;
            fr.useScene = !theme.isEmpty();   // "" is the plain box header
            BitmapImage img = draw(fr, b);
            int grass = px(img, -300, -200);
            assertTrue(theme, near(grass, 0x718C5A, 12) || near(grass, 0x6B8655, 12));
            // The left goal: its white post bar stands at the goal line and its net strands,
            // lighter than the grass, fill the space behind it.
            int top = (int) (OY - 60 * Z), bottom = (int) (OY + 60 * Z);
            assertTrue(theme, countLight(img, 20, top, 40, bottom) > 400);
            assertTrue(theme, countLight(img, 2, top, 20, bottom, 105) > 10);
            for (Player p : b.items) {
                double x = p.body.x, y = p.body.y, r = p.body.radius;
                assertTrue(theme + p.name, near(px(img, x - r * 0.6, y), p.team.color, 30));
                int cx = (int) Math.round(OX + x * Z), cy = (int) Math.round(OY + y * Z), rz = (int) (r * Z);
                assertTrue("number of " + p.name, countLight(img, cx - rz / 2, cy - rz / 2, cx + rz / 2, cy + rz / 2) > 3);
                assertTrue("name of " + p.name, countLight(img, cx - 25, cy + rz + 4, cx + 25, cy + rz + 20) > 5);
            }
            assertTrue(theme, near(px(img, 60, -30), 0xFFFFFF, 20));
            // The header sits over the pitch at the top middle, and its timer runs.
            assertTrue(theme, !near(img.getRGB(500, 30) & 0xFFFFFF, grass, 40));
            b.engine.elapsedSeconds = 135;
            int[] timer = changed(img, draw(fr, b));
            b.engine.elapsedSeconds = 75;
            assertTrue(theme, timer[2] >= 0 && timer[3] < 100 && timer[0] > 400 && timer[2] < 880);
        }
    }

    @Test
    public void theHeaderShowsEachTeamsOwnGoalsOnItsSide() throws Exception {
        BoardState b = match();
        for (String theme : new String[] {"nanduti", "guarani", "torneo", ""}) {
            FieldRenderer fr = renderer();
            fr.themeName = theme;
            fr.useScene = !theme.isEmpty();
            BitmapImage before = draw(fr, b);
            b.engine.redGoals++;   // red scores
            int[] red = changed(before, draw(fr, b));
            b.engine.redGoals--;
            b.engine.blueGoals++;    // blue scores
            int[] blue = changed(before, draw(fr, b));
            b.engine.blueGoals--;
            // Red's score is left of blue's in every header.
            assertTrue(theme, red[2] >= 0 && blue[2] >= 0 && red[2] < blue[0]);
        }
    }

    /** Distance from the centre line to the kick-off circle (radius 80) along the given row. */
    static int circleRadius(BitmapImage img, int centerX, int row) {
        for (int x = centerX + 4; x < W; x++) {
            int c = img.getRGB(x, row);
            if ((c >> 16 & 255) > 150 && (c >> 8 & 255) > 200) return x - centerX;
        }
        return -1;
    }

    @Test
    public void zoomModesShowTheFieldAtTheirScale() throws Exception {
        BoardState b = match();
        FieldRenderer fr = renderer();
        // The circle's 3-unit line starts 1.5 units inside radius 80.
        assertEquals(78.5 * Z, circleRadius(draw(fr, b), W / 2, (int) OY), 2);
        fr = renderer();
        fr.zoomMode = FieldRenderer.ZOOM_RESTRICTED;
        BitmapImage restricted = draw(fr, b);
        assertEquals(78.5, circleRadius(restricted, W / 2, 377), 2);
        assertTrue(near(restricted.getRGB(5, 360), 0x2E343C, 4));   // outside the 840x410 box
        fr = renderer();
        fr.zoomMode = 5;   // "Full 2x"
        assertEquals(157, circleRadius(draw(fr, b), W / 2, 377), 2);
        fr = renderer();
        fr.zoomMode = FieldRenderer.ZOOM_FIXED;
        fr.fixedZoom = 3;
        fr.savedCameraX = -40;
        assertEquals(235.5, circleRadius(draw(fr, b), W / 2 + 120, H / 2), 2);   // centre 40 * 3 right
    }

    @Test
    public void aPitchSkinReplacesTheGrassOnTheFutsalLayout() throws Exception {
        BoardState b = match();
        PitchRenderer pitches = new PitchRenderer();
        assertNotNull(pitches.prepare("futsal-verde", b.config));
        pitches.requestedKey = "futsal-verde";
        FieldRenderer fr = renderer();
        fr.pitchRenderer = pitches;
        BitmapImage img = draw(fr, b);
        assertTrue(near(px(img, -300, -200), 0x2E8B3A, 16) || near(px(img, -300, -200), 0x35A043, 16));
        assertTrue(near(img.getRGB(W / 2, H - 5), 0x1F5E28, 8));   // the skin's own surround
        assertEquals("ok:futsal-verde", pitches.status);
    }

    @Test
    public void aLowerResolutionDrawsTheSameViewWithFewerPixels() throws Exception {
        Settings settings = new Settings(Files.createTempFile("ajustes", ".properties"));
        BoardState b = match();
        int[] split = new int[2];
        for (int i = 0; i < 2; i++) {
            settings.put("nh_resolucion", i == 0 ? 1.0 : 0.5);
            FieldRenderer fr = renderer();
            fr.applySettings(settings);
            BitmapImage img = draw(fr, b);
            // Still as big: the kick-off circle keeps its radius on screen.
            assertEquals(78.5 * Z, circleRadius(img, W / 2, (int) OY), 3);
            // Pixels 2k and 2k+1 of the rows through the players differ only at full resolution.
            for (int y = (int) OY - 60; y < OY + 60; y++) {
                for (int x = 0; x < W; x += 2) split[i] += img.getRGB(x, y) != img.getRGB(x + 1, y) ? 1 : 0;
            }
        }
        assertTrue(split[0] > 500);
        assertEquals(0, split[1]);
    }

    /** Whether the fans in a box of the frame moved between two frames 0.1 s apart. */
    static boolean moves(FieldRenderer fr, BoardState b, int x0, int y0, int x1, int y1) throws Exception {
        draw(fr, b);
        Thread.sleep(100);
        BitmapImage before = draw(fr, b);
        Thread.sleep(100);
        BitmapImage after = draw(fr, b);
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) if (before.getRGB(x, y) != after.getRGB(x, y)) return true;
        }
        return false;
    }

    @Test
    public void theFansInTheStandsMoveAsTheSettingSays() throws Exception {
        Settings settings = new Settings(Files.createTempFile("ajustes", ".properties"));
        settings.put("nh_hinchada", "boca");
        BoardState b = match();
        // The dynamic zoom shows all of futsal x3 and its stands: the one above the field at the
        // top, the popular one behind the right goal at the right.
        String[] modes = {"todo", "populares", "nada", "dinamico", "dinamico"};
        String seen = "";
        for (int i = 0; i < modes.length; i++) {
            settings.put("nh_hinchada_movimiento", modes[i]);
            FieldRenderer fr = renderer();
            fr.applySettings(settings);
            fr.zoomMode = i < 4 ? FieldRenderer.ZOOM_DYNAMIC : FieldRenderer.ZOOM_FIXED;
            // The last one close: 2x on the top stand (y -400 to -280).
            fr.fixedZoom = 2;
            fr.savedCameraY = -340;
            int top = i < 4 ? 50 : 300;
            seen += (moves(fr, b, 300, top, 1000, top + 70) ? "A" : "-") + (i < 4 && moves(fr, b, 1150, 200, 1235, 550) ? "P " : "- ");
        }
        assertEquals("AP -P -- -P A- ", seen);
    }

    @Test
    public void theCachedFieldIsCopiedStraightIntoThePixelBuffer() throws Exception {
        FieldRenderer fr = renderer();
        fr.cacheDisabled = false;
        fr.pixelBuffer = new int[W * H];
        fr.bufferWidth = W;
        fr.bufferHeight = H;
        draw(fr, match());
        int grass = fr.pixelBuffer[(int) Math.round(OY - 200 * Z) * W + (int) Math.round(OX - 300 * Z)];
        assertTrue(near(grass, 0x718C5A, 12) || near(grass, 0x6B8655, 12));
        assertEquals(1, fr.cacheBuilds);
    }
}
