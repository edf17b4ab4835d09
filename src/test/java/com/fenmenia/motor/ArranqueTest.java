/*
 * Two Robolectric tests on a 1280x720 landscape screen. The first starts the engine through
 * PantallaDePrueba, waits until 30 frames have been counted, and checks that the last frame has an
 * opaque dark corner and enough other pixels to prove something was drawn. The second reports a
 * crash, shows it on an activity, and checks that the dialog appears exactly once.
 */
package com.fenmenia.motor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;

import com.fenmenia.awt.AppHost;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ArranqueTest {

    @Test
    public void actividadArrancaElMotorQueDibujaLaPresentacion() throws Exception {
        PantallaDePrueba pantalla = new PantallaDePrueba(1280, 720);
        pantalla.arrancar();
        // Polls up to 300 times, so the wait is bounded even when the engine never reaches 30
        // frames; a null frame then fails the assertion below.
        for (int i = 0; i < 300 && pantalla.cuadros < 30; i++) PantallaDePrueba.esperar(20);
        Bitmap cuadro = pantalla.ultimoCuadro();
        // Shuts the host down before any assertion, so a failing check cannot skip the shutdown.
        AppHost.shutdown();
        assertNotNull("the engine posted no frame", cuadro);
        // The intro draws its web over an opaque dark backdrop.
        int esquina = cuadro.getPixel(5, 5);
        // The top byte of an ARGB pixel is alpha, and 0xFF means fully opaque.
        assertEquals(0xFF, esquina >>> 24);
        // The low byte is blue, and it must stay under 0x60.
        assertTrue(Integer.toHexString(esquina), (esquina & 0xFF) < 0x60);
        int distintos = 0;
        // Samples every eighth pixel each way: 160 × 90 = 14400 samples, and more than 500 must
        // differ from the corner.
        for (int y = 0; y < 720; y += 8) {
            for (int x = 0; x < 1280; x += 8) if (cuadro.getPixel(x, y) != esquina) distintos++;
        }
        assertTrue("a blank frame", distintos > 500);
    }

    @Test
    public void unFalloDelMotorSeGuardaYSeMuestraEnElProximoArranque() throws Exception {
        CrashLog.report(null, new IllegalStateException("se rompió el motor"), false);
        CrashLog.showLastError(org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get());
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialogo);
        assertTrue(org.robolectric.Shadows.shadowOf(dialogo).getMessage().toString().contains("se rompió el motor"));
        // Once the error has been shown, its saved file is expected to be gone. That is why the
        // second call below finds nothing to show.
        assertTrue(Files.notExists(Paths.get(System.getProperty("user.home"), ".fenmenia", "motor", "fallo.txt")));
        // Clears the record of the latest dialog, so the null check only sees a dialog raised by
        // the second call.
        ShadowAlertDialog.reset();
        CrashLog.showLastError(org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
