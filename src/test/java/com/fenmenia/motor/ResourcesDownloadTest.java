/*
 * Runs ResourceDownloader against a local HTTP server started by SitioDeRecursos. Before each run,
 * user.home is switched to a new temporary directory and the motor.recursos property is set to
 * that server's address. A downloader reports its outcome through a listener, which feeds a queue
 * that the test waits on. The first test downloads everything, then stops the server and checks
 * that a second downloader loads flags, images and sounds from disk. The second test removes one
 * file from the server and checks that the status names the failure. Both properties are restored
 * after every test.
 */
package com.fenmenia.motor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fenmenia.awt.image.BitmapImage;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.recursos.SitioDeRecursos;

/** The resource downloader against the local stand-in stubs/recursos. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesDownloadTest {

    /**
     * Captured per test instance so restore can put the real home back.
     */
    private final String home = System.getProperty("user.home");

    @After
    public void restore() {
        System.setProperty("user.home", home);
        // Cleared so no later test keeps pointing at a server that is gone.
        System.clearProperty("motor.recursos");
    }

    /** A fresh home, and the downloader pointed at the stand-in. */
    private static void point(HttpServer site) throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("casa").toString());
        // The server was started on port 0, so the URL uses the port it actually bound.
        System.setProperty("motor.recursos", "http://127.0.0.1:" + site.getAddress().getPort() + "/");
    }

    /** Starts a downloader and returns its one final report. */
    private static String run(ResourceDownloader resources) throws InterruptedException {
        BlockingQueue<String> reports = new LinkedBlockingQueue<>();
        resources.listener = reports::add;
        resources.start(true);
        // Waits at most 30 seconds for the first report; null means none arrived in time.
        String report = reports.poll(30, TimeUnit.SECONDS);
        assertTrue("no report", report != null);
        return report;
    }

    @Test
    public void downloadsValidatesStoresThenWorksWithoutTheNetwork() throws Exception {
        HttpServer site = SitioDeRecursos.start(0);
        point(site);
        ResourceDownloader first = ResourceDownloader.create();
        String report = run(first);
        // The server is stopped before the second downloader exists, so anything that downloader
        // finds must come from disk.
        site.stop(0);
        assertEquals(report, "recién bajados", first.status);
        assertEquals(SitioDeRecursos.PAISES.length, first.flagCount());
        for (String f : new String[]{"flags.png", "flags.txt", "grass.png", "concrete.png", "concrete2.png",
                "typing.png", "tanda.txt", "kick.wav", "goal.wav", "crowd.ogg"}) {
            assertTrue(f, Files.isRegularFile(ResourceDownloader.resourceDirectory().resolve(f)));
        }

        // Next start: the site is gone, everything comes from disk.
        ResourceDownloader second = ResourceDownloader.create();
        // The grass image is already loaded by create, before run is called.
        assertEquals(64, second.grassImage.getWidth());
        run(second);
        assertEquals("de lo guardado", second.status);
        BitmapImage menu = new BitmapImage(20, 20, BitmapImage.TYPE_RGB);
        assertTrue(second.drawFlag(menu.createRaster(), "AR", 2, 2));
        // With the flag drawn at (2, 2), menu pixel (5, 5) matches flag-sheet pixel (3, 3).
        assertEquals(second.flagsImage.getRGB(3, 3), menu.getRGB(5, 5));
        assertNotEquals(0xFF000000, menu.getRGB(5, 5));
        SoundEngine sounds = new SoundEngine(true);
        sounds.loadSounds(ResourceDownloader.resourceDirectory());
        assertTrue(sounds.isLoaded() && sounds.hasTribune());
    }

    @Test
    public void aMissingFileIsNamed() throws Exception {
        HttpServer site = SitioDeRecursos.start(0, "juego/images/flags.png");
        point(site);
        ResourceDownloader resources = ResourceDownloader.create();
        run(resources);
        site.stop(0);
        assertTrue(resources.status, resources.status.contains("404 a flags.png"));
        // With flags.png missing, tanda.txt is not stored either.
        assertTrue(Files.notExists(ResourceDownloader.resourceDirectory().resolve("tanda.txt")));
    }
}
