package com.fenmenia.motor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.event.KeyEvent2;
import com.fenmenia.awt.image.BitmapImage;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** The training screen: the AI tab opens the house AI's match, and a person plays in it. */
@RunWith(RobolectricTestRunner.class)
// Instrumented so that Match's System.nanoTime is the sandbox's clock, which draw() advances.
@Config(instrumentedPackages = "com.fenmenia.motor")
public class AiTrainingScreenTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Scene scene = new Scene();
    private final Match match = new Match(scene, null, 1L);
    private final BitmapImage frame = new BitmapImage(1280, 720, 1);

    private Match.ScreenResult draw() {
        // The sandbox's clock only moves when told: a frame every 17 ms.
        ShadowSystemClock.advanceBy(Duration.ofMillis(17));
        scene.beginDraw();
        CanvasGraphics g = frame.createRaster();
        Match.ScreenResult r = match.draw(g, 1280, 720);
        g.dispose();
        return r;
    }

    private void click(String id) {
        int[] box = scene.boxes.get(id);
        assertNotNull(id + " on screen: " + scene.boxes.keySet(), box);
        scene.touch(box[0] + box[2] / 2, box[1] + box[3] / 2, false);
        draw();
    }

    @Test
    public void theTiradorTabTakesATapInItsMiddleUnderTheTouchControls() {
        draw();
        // The touch controls as the menus draw them over the screen; a finger goes to them first.
        LayoutSettings.beginFrame();
        new LayoutSettings().renderScene(frame.createRaster(), scene, 1280, 720, true, false, false);
        LayoutSettings.endFrame();
        int[] tab = scene.boxes.get("entrenamiento:pestana:tirador");
        assertFalse(TouchSupport.isPointInside(0, tab[0] + tab[2] / 2, tab[1] + tab[3] / 2));
        click("entrenamiento:pestana:tirador");
        assertTrue(scene.boxes.containsKey("entrenamiento:carta:tirador:0"));
    }

    @Test
    public void theAiMatchShowsAndAPersonPlaysInIt() {
        draw();
        click("ia:jugar");
        draw();
        assertTrue(scene.boxes.keySet().toString(), scene.boxes.containsKey("ia:marcador:0:0"));
        Player me = match.hudPlayer;
        assertEquals(Team.ROJO, me.team);
        double startX = me.body.x;
        // It starts stopped; the first key starts it, and holding right runs right.
        match.key(KeyEvent2.VK_RIGHT, true);
        for (int i = 0; i < 40; i++) draw();
        assertEquals(8, me.flags & 8);
        assertTrue(me.body.x > startX + 20);
        match.key(KeyEvent2.VK_RIGHT, false);
        // Esc leaves the match, back to the cards.
        match.key(KeyEvent2.VK_ESCAPE, true);
        draw();
        draw();
        assertTrue(scene.boxes.containsKey("ia:mirar"));
    }

    @Test
    public void theMenusStormRainsOnTheAiMatchWithLightningAndThunder() throws Exception {
        Settings settings = new Settings(tmp.newFile("ajustes.properties").toPath());
        settings.put("nh_clima", "tormenta");
        match.settings = settings;
        draw();
        click("ia:jugar");
        draw();
        // The first flash comes within 7 s of the storm, its thunder up to 2.25 s later: 0.1 s a frame.
        WeatherRenderer weather = match.renderer.weatherRenderer;
        for (int i = 0; i < 120 && weather.thunderCount == 0; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(83));
            draw();
        }
        assertEquals(1, weather.flashCount);
        assertEquals(1, weather.thunderCount);
    }

    @Test
    public void trainingAskedForAgainWhileTheStopIsSavingGoesOn() throws Exception {
        AiScreen.AiTrainer trainer = new AiScreen.AiTrainer(null, 1L, 3, 1, null);
        trainer.startWorker();
        trainer.requestStop();
        // A task queued with the stop runs after the loop, before the final save, and holds the
        // worker there while the screen asks for training again.
        CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
        trainer.runOnWorker(() -> {
            held.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(held.await(60, TimeUnit.SECONDS));
        trainer.startWorker();
        release.countDown();
        Thread.sleep(500);
        assertTrue(trainer.running);
        trainer.requestStop();
    }
}
