package com.fenmenia.motor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.fenmenia.awt.AppHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.web.WebLocal;

/** An update published on the local stand-in of the web is found, downloaded, checked and installed. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerWebTest {

    @Test
    public void findsDownloadsChecksAndInstallsAnUpdate() throws Exception {
        WebLocal web = WebLocal.start("--version", "0.69");
        String home = System.getProperty("user.home");
        System.setProperty("motor.web", web.base());
        System.setProperty("user.home", Files.createTempDirectory("casa").toString());
        try {
            assertTrue(UpdateManager.checkForUpdate());
            assertEquals("0.69", UpdateManager.pendingVersion);
            assertTrue(new File(UpdateManager.getUpdateDir(), "motor.apk").isFile());

            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            AppHost.activity = activity;
            assertTrue(UpdateManager.startInstall());
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().equals("motor-instalar")) t.join(10_000);
            }
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            int session = installer.getAllSessions().get(0).getSessionId();
            // The installer answers; its answer goes to Actividad, which hands it back to the manager.
            shadowOf(installer).setSessionSucceeds(session);
            Intent status = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(UpdateManager.installAction, status.getAction());
            assertEquals(Actividad.class.getName(), status.getComponent().getClassName());
        } finally {
            AppHost.activity = null;
            System.setProperty("user.home", home);
            System.clearProperty("motor.web");
            web.stop();
        }
    }
}
