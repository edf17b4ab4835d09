package com.fenmenia.motor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.fenmenia.awt.AppHost;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import stubs.web.WebLocal;

/**
 * An update published on the local stand-in of the web is found, downloaded, checked and handed to
 * the installer by the updater the program starts; one whose digest is wrong reaches no installer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateManagerWebTest.SesionQueGuarda.class)
public class UpdateManagerWebTest {

    /** Robolectric's installer session, keeping the bytes written to it (its own throws them away). */
    @Implements(PackageInstaller.Session.class)
    public static class SesionQueGuarda extends ShadowPackageInstaller.ShadowSession {
        static final ByteArrayOutputStream escrito = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            return new FilterOutputStream(super.openWrite(name, offset, length)) {
                @Override
                public void write(int b) {
                    escrito.write(b);
                }
            };
        }
    }

    @Test
    public void theUpdaterHandsAVerifiedUpdateToTheInstaller() throws Exception {
        WebLocal web = WebLocal.start("--version", "0.69");
        try {
            Activity activity = unaVueltaDelActualizador(web);
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            assertEquals(1, installer.getAllSessions().size());
            assertEquals(activity.getPackageName(), installer.getAllSessions().get(0).getAppPackageName());
            try (InputStream publicado = new URL(web.base() + "/descargas/motor-0.69.apk").openStream()) {
                assertArrayEquals(publicado.readAllBytes(), SesionQueGuarda.escrito.toByteArray());
            }
            // The committed session's answer goes to Actividad, which hands it back to the manager.
            Intent status = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(UpdateManager.installAction, status.getAction());
            assertEquals(Actividad.class.getName(), status.getComponent().getClassName());
        } finally {
            web.stop();
        }
    }

    @Test
    public void aWrongDigestReachesNoInstaller() throws Exception {
        WebLocal web = WebLocal.start("--version", "0.69", "--sha256", "0".repeat(64));
        try {
            Activity activity = unaVueltaDelActualizador(web);
            assertTrue(activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        } finally {
            web.stop();
        }
    }

    /** Starts the updater as Ventana does, against the stand-in, and waits for its first check. */
    private static Activity unaVueltaDelActualizador(WebLocal web) throws Exception {
        // The updater starts once a process: the one another test (or the program) left is stopped.
        Field hilo = UpdateManager.class.getDeclaredField("updaterThread");
        hilo.setAccessible(true);
        if (hilo.get(null) != null) ((Thread) hilo.get(null)).interrupt();
        hilo.set(null, null);
        SesionQueGuarda.escrito.reset();
        String home = System.getProperty("user.home");
        System.setProperty("motor.web", web.base());
        System.setProperty("user.home", Files.createTempDirectory("casa").toString());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppHost.activity = activity;
        List<String> lineas = new CopyOnWriteArrayList<>();
        try {
            UpdateManager.startUpdater(lineas::add);
            Thread actualizador = (Thread) hilo.get(null);
            // After the check the updater sleeps for 20 minutes; the 4 s wait before it is a sleep too.
            long limite = System.currentTimeMillis() + 30_000;
            while (System.currentTimeMillis() < limite
                    && (lineas.isEmpty() || actualizador.getState() != Thread.State.TIMED_WAITING)) {
                Thread.sleep(50);
            }
            assertTrue(lineas.toString(), lineas.get(0).contains("bajo el APK de la versión 0.69"));
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().equals("motor-instalar")) t.join(10_000);
            }
            shadowOf(Looper.getMainLooper()).idle();
            actualizador.interrupt();
            return activity;
        } finally {
            AppHost.activity = null;
            System.setProperty("user.home", home);
            System.clearProperty("motor.web");
        }
    }
}
