/*
 * Renders match frames through RenderFieldTest's helpers and checks pixels for three effects. Each
 * weather kind is chosen in the settings, drawn on a fresh renderer, and compared with clear
 * weather by the mean colour of a stretch of grass. The goal replay is driven by stepping a board
 * into a goal under a fake clock, then its box is drawn over the live frame. The frame meter is
 * drawn on a grey strip, once after reset and once stalled, and its pill, text and warning are
 * checked.
 */
package com.fenmenia.motor;

import static com.fenmenia.motor.RenderFieldTest.H;
import static com.fenmenia.motor.RenderFieldTest.W;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.Color;
import com.fenmenia.awt.image.BitmapImage;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Weather, the goal replay box and the frame meter over a match frame. */
@RunWith(RobolectricTestRunner.class)
public class RenderEffectsTest {

    /** Mean red, green and blue over a stretch of grass below the centre circle. */
    static int[] mean(BitmapImage img) {
        // The area is 200 x 100 = 20000 pixels, hence the divisor; a channel sums to at most 255 *
        // 20000, which fits in an int.
        int[] sum = new int[3];
        for (int y = 500; y < 600; y++) {
            for (int x = 400; x < 600; x++) {
                int c = img.getRGB(x, y);
                sum[0] += c >> 16 & 255;
                sum[1] += c >> 8 & 255;
                sum[2] += c & 255;
            }
        }
        return new int[] {sum[0] / 20000, sum[1] / 20000, sum[2] / 20000};
    }

    static int brightness(int[] rgb) {
        // Sums the three channels, from 0 to 765.
        return rgb[0] + rgb[1] + rgb[2];
    }

    @Test
    public void eachWeatherChosenInTheSettingsShowsOverThePitch() throws Exception {
        BoardState b = RenderFieldTest.match();
        Settings settings = new Settings(Files.createTempFile("ajustes", ".properties"));
        // seen is kept in KINDS order, and the checks below expect clear first, then lluvia,
        // tormenta, nieve, niebla, otono and noche.
        int[][] seen = new int[WeatherRenderer.KINDS.length][];
        for (int k = 0; k < WeatherRenderer.KINDS.length; k++) {
            String kind = WeatherRenderer.KINDS[k];
            // The empty kind is stored as null and read back as "".
            settings.put("nh_clima", kind.isEmpty() ? null : kind);
            FieldRenderer fr = RenderFieldTest.renderer();
            fr.applySettings(settings);
            assertEquals(kind, fr.weatherRenderer.kind);
            // The first draw starts the weather; only the second, drawn once the backdrop is ready
            // or after 100 waits of 50 ms, is measured.
            RenderFieldTest.draw(fr, b);
            // Fog and night build their veil on a thread first.
            for (int i = 0; i < 100 && !fr.weatherRenderer.isBackdropReady(); i++) Thread.sleep(50);
            seen[k] = mean(RenderFieldTest.draw(fr, b));
        }
        // If clear weather sums to 300, rain must be below 280 and storm 20 below rain.
        int clear = brightness(seen[0]);
        assertTrue("lluvia", brightness(seen[1]) < clear - 20);
        assertTrue("tormenta", brightness(seen[2]) < brightness(seen[1]) - 20);
        assertTrue("nieve", brightness(seen[3]) > clear + 20);
        assertTrue("niebla", brightness(seen[4]) > clear + 20);
        // Autumn widens the gap between red and blue by more than 4 compared with clear weather.
        assertTrue("otono", seen[5][0] - seen[5][2] > seen[0][0] - seen[0][2] + 4);
        assertTrue("noche", brightness(seen[6]) < clear - 60);
    }

    @Test
    public void theReplayBoxComesUpAfterAGoal() throws Exception {
        BoardState b = RenderFieldTest.match();
        FieldRenderer live = RenderFieldTest.renderer();
        GhostTrail replay = new GhostTrail();
        long[] now = {0};
        // The replay reads time from this array, so the test decides when a second has passed.
        replay.nanoClock = () -> now[0];
        PhysicsBody ball = b.engine.getBall();
        ball.x = 300;   // far enough for the 30 recorded frames a replay needs
        ball.y = 0;
        ball.vx = 6;
        // Steps the board for at most 120 updates, until the goal phase, recording each step into
        // the replay track.
        for (int i = 0; i < 120 && b.engine.phase != MatchState.STAGE_GOAL; i++) {
            b.update();
            replay.updateTrack(b, 1);
        }
        assertEquals(MatchState.STAGE_GOAL, b.engine.phase);
        assertTrue(replay.tryStart());
        // One second after the start, the replay box is up and playing.
        now[0] = 1_000_000_000L;
        BitmapImage img = new BitmapImage(W, H, 1);
        CanvasGraphics g = img.createRaster();
        live.drawBoard(g, W, H, b, 0);
        // A pixel outside the box is sampled before the replay draws, and must be unchanged
        // afterwards.
        int outside = img.getRGB(900, 150);
        replay.render(g, W, H, live, true);
        g.dispose();
        assertTrue(replay.isPlaying());
        // The box is 346 x 194 at the top right, 12 px in and 47 down; its progress bar runs
        // along the bottom in blue and its "TU GOL" banner sits dark at the top left.
        int x0 = W - 12 - 346, y0 = 47;
        // The progress bar colour must be within 40 of 0x38B6FF.
        assertTrue(RenderFieldTest.near(img.getRGB(x0 + 20, y0 + 194 - 4), 0x38B6FF, 40));
        assertTrue((img.getRGB(x0 + 14, y0 + 18) & 255) < 60);
        assertEquals(outside, img.getRGB(900, 150));
    }

    @Test
    public void theFrameMeterShowsFramesAndPingThenAStall() throws Exception {
        Scene scene = new Scene();
        FrameMeter meter = new FrameMeter();
        BitmapImage img = new BitmapImage(300, 40, 1);
        CanvasGraphics g = img.createRaster();
        // A grey ground lets the dark pill and the light text both stand out from it.
        g.setColor(new Color(0x808080));
        g.fillRect(0, 0, 300, 40);
        meter.reset();
        // With 16 as its second value, the meter gives no warning.
        meter.draw(g, scene, 60, 16, 42);
        assertTrue((img.getRGB(10, 17) >> 16 & 255) < 70);   // the dark pill from x 8
        assertTrue(RenderFieldTest.countLight(img, 8, 6, 150, 29) > 20);   // "60 cuadros · ping 42"
        assertEquals("", meter.warningText);
        FrameMeter stalled = new FrameMeter();   // no reset: more than 3 s since it
        // With 150 instead, the warning names 150 ms.
        stalled.draw(g, scene, 60, 150, 42);
        g.dispose();
        assertTrue(stalled.warningText.contains("150 ms"));
        int yellow = 0;
        // Counts yellowish pixels along row 18 (red over 200, green over 150, blue under 140) to
        // find the drawn warning.
        for (int x = 8; x < 290; x++) {
            int c = img.getRGB(x, 18);
            if ((c >> 16 & 255) > 200 && (c >> 8 & 255) > 150 && (c & 255) < 140) yellow++;
        }
        assertTrue(yellow > 3);
    }
}
