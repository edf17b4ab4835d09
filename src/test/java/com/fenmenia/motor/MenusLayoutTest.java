/*
 * Two checks on the touch layout. LayoutChecker runs in its "acomodar" mode with standard output
 * captured, echoed and searched for its pass line. A 1280x720 frame of the touch controls is drawn
 * so that the scene records their boxes; fingers pressed on those boxes must then change
 * TouchSupport's input mask and taps.
 */
package com.fenmenia.motor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenmenia.awt.image.BitmapImage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The touch layout: LayoutChecker's command-line mode passes, and fingers reach the controls drawn. */
@RunWith(RobolectricTestRunner.class)
public class MenusLayoutTest {

    @Test
    public void layoutCheckerPasses() throws Exception {
        // System.out is swapped for a UTF-8 buffer and restored in finally, even if main throws.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            LayoutChecker.main(new String[]{"acomodar"});
        } finally {
            System.setOut(old);
        }
        String text = out.toString(StandardCharsets.UTF_8);
        // Echoes the captured output, so the checker's report appears in the test log.
        System.out.print(text);
        assertTrue(text, text.contains("ACOMODAR BIEN"));
    }

    @Test
    public void fingersDriveTheControlsOfTheLastFrame() {
        Scene scene = new Scene();
        // The frame is opened and closed around renderScene, and the scene keeps the "tactil:"
        // boxes it drew.
        LayoutSettings.beginFrame();
        new LayoutSettings().renderScene(new BitmapImage(1280, 720, 1).createRaster(), scene, 1280, 720, true, false, false);
        LayoutSettings.endFrame();
        int[] kick = scene.boxes.get("tactil:patear"), stick = scene.boxes.get("tactil:palo"), settings = scene.boxes.get("tactil:ajustes");
        TouchControls fingers = new TouchControls();
        // Each finger id is pressed at the centre of its control, and true means the controls took
        // the finger.
        assertTrue(fingers.apretar(1, kick[0] + kick[2] / 2f, kick[1] + kick[3] / 2f));
        assertTrue(fingers.apretar(2, stick[0] + stick[2] / 2f, stick[1] + stick[3] / 2f));
        // Moves the finger on the stick 60 px right of its centre.
        assertTrue(fingers.mover(2, stick[0] + stick[2] / 2f + 60, stick[1] + stick[3] / 2f));
        // With the kick held and the stick pushed, the mask holds two bits, 0x10 and 8, which sum
        // to 24.
        assertEquals(0x10 | 8, TouchSupport.inputMask());
        assertTrue(fingers.soltar(1));
        assertTrue(fingers.soltar(2));
        assertEquals(0, TouchSupport.inputMask());
        // A point 5 px inside the settings box's corner still counts as a tap on it.
        assertTrue(fingers.apretar(3, settings[0] + 5, settings[1] + 5));
        assertEquals("ajustes", TouchSupport.nextTap());
        // A finger on the bare pitch is the pointer's.
        assertFalse(fingers.apretar(4, 640, 360));
        // Releases every finger, since TouchSupport's mask and taps are read through static
        // methods.
        fingers.soltarTodos();
    }
}
