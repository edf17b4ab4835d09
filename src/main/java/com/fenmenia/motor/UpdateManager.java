package com.fenmenia.motor;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import com.fenmenia.awt.AppHost;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Keeps the engine itself up to date. Every so often the manager reads where the
 * published engine is (descargas/motor.json), and if that is newer than what is
 * running, it downloads the APK, checks its SHA-256 digest, and hands it to the
 * package installer.
 */
final class UpdateManager {

   /** The version of the engine in this build — the one that is running. */
   private static final String currentVersion = "0.68";

   /** The intent action the installer sends back to its own app. */
   static final String installAction = "com.fenmenia.motor.INSTALACION";

   /** The file (under .fenmenia/motor/actualizacion/) where the running version is written. */
   private static final String recordFileName = "ultima.txt";
   /** The file where the downloaded APK waits to be installed. */
   private static final String apkFileName = "motor.apk";
   /** The file that vouches that the APK there is the published one, sealed with its digest. */
   private static final String readyFileName = "listo.txt";

   /** Where the manager's messages go. */
   static Consumer<String> logger = attempt -> {};

   /** The newest version that is downloaded but not yet installed. */
   static volatile String pendingVersion;
   /** The version being downloaded right now (otherwise null). */
   static volatile String downloadingVersion;
   /** Set to the running version when it is newer than the one recorded before. */
   static volatile String latestVersion;

   private static Thread updaterThread;


   private UpdateManager() {}

   /** The version this build carries. */
   static String currentVersion() {
      return currentVersion;
   }

   /**
    * Looks at the published engine and, if there is a newer one, downloads its APK
    * and checks it against the published digest.
    *
    * @return true if a verified newer APK is waiting to be installed
    */
   static boolean checkForUpdate() throws Exception {
      // The "?t=" query with the current milliseconds makes every request URL distinct, so no
      // cache on the way can return an old description. setUseCaches(false) only covers the
      // connection itself.
      String descriptionJson = fetchText(MotorWebClient.siteUrl() + "/descargas/motor.json?t=" + System.currentTimeMillis());
      if (descriptionJson == null) return false;
      Map<String, Object> description = JsonParser.asMap(JsonParser.parse(descriptionJson));
      if (description == null) return false;
      Map<String, Object> apk = JsonParser.asMap(description.get("apk"));
      if (apk == null) return false;
      String version = JsonParser.asString(apk.get("version"), "");
      String fileName = JsonParser.asString(apk.get("nombre"), "");
      String expectedSha256 = JsonParser.asString(apk.get("sha256"), "");
      // The version may hold only digits and dots, and the file name only letters, digits, '.',
      // '_' and '-', because both go straight into the download URL. 64 characters is the hex
      // length of a SHA-256 digest.
      if (!version.matches("[0-9.]+") || !fileName.matches("[A-Za-z0-9._-]+") || expectedSha256.length() != 64) return false;
      // Equal or older versions stop here, so a description of the running version never causes a
      // download.
      if (!isNewerVersion(version, currentVersion)) return false;

      // Already downloaded and verified: nothing to repeat.
      File apkFile = new File(getUpdateDir(), apkFileName);
      File readyFile = new File(getUpdateDir(), readyFileName);
      // Reuse needs the APK's digest and the ready-file's first line to agree. The trailing "\n"
      // keeps "0.7" from matching a file written for "0.70".
      if (apkFile.isFile() && readyFile.isFile()
            && expectedSha256.equalsIgnoreCase(sha256Hex(apkFile))
            && new String(readFileBytes(readyFile), StandardCharsets.UTF_8).startsWith(version + "\n")) {
         pendingVersion = version;
         return true;
      }

      // This marks a download in progress. The finally block clears it on every exit, exceptions
      // included.
      downloadingVersion = version;
      try {
         // The APK is brought under a temporary name and only becomes "the APK" once
         // its digest is checked: an interrupted download never gets installed.
         File temporaryApk = new File(getUpdateDir(), apkFileName + ".bajando");
         logger.accept("[motor] bajo el APK de la versión " + version);
         downloadFile(MotorWebClient.siteUrl() + "/descargas/" + fileName + "?v=" + version, temporaryApk);
         if (!expectedSha256.equalsIgnoreCase(sha256Hex(temporaryApk))) {
            temporaryApk.delete();
            logger.accept("[motor] el APK bajado no es el publicado: se descarta");
            return false;
         }
         // The APK is swapped first and the ready-file sealing it last: if the process
         // dies in between, the check above fails and forces a fresh download.
         readyFile.delete();
         apkFile.delete();
         // On failure no ready-file exists and the APK is gone, so the next check downloads again.
         if (!temporaryApk.renameTo(apkFile)) return false;
         try (FileOutputStream record = new FileOutputStream(readyFile)) {
            // The ready-file holds the version on its first line and the digest on its second.
            // recordVersion reads only the first line.
            record.write((version + "\n" + expectedSha256 + "\n").getBytes(StandardCharsets.UTF_8));
         }
         pendingVersion = version;
         return true;
      } finally {
         downloadingVersion = null;
      }
   }

   /**
    * Hands the downloaded APK to the package installer on a background thread.
    *
    * @return false if there is no downloaded version or no activity to install from
    */
   static boolean startInstall() {
      Activity activity = AppHost.activity;
      // True only means the install thread was started. Any failure inside it is only logged.
      if (pendingVersion == null || activity == null) return false;
      new Thread(() -> {
         try {
            File apkFile = new File(getUpdateDir(), apkFileName);
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                  PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(activity.getPackageName());
            // The session id is also used as the PendingIntent request code, so each session gets
            // its own PendingIntent. With FLAG_UPDATE_CURRENT, two sessions would otherwise
            // overwrite each other's callback.
            int sessionId = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
               try (FileInputStream apkStream = new FileInputStream(apkFile);
                    OutputStream out = session.openWrite("motor", 0, apkFile.length())) {
                  byte[] buffer = new byte[65536];
                  for (int read; (read = apkStream.read(buffer)) > 0; ) {
                     out.write(buffer, 0, read);
                  }
                  // fsync runs before the stream closes, so the bytes are on disk before commit.
                  session.fsync(out);
               }
               // The installer reports its status back to Actividad.
               Intent callback = new Intent(activity, Actividad.class).setAction(installAction);
               int flags = PendingIntent.FLAG_UPDATE_CURRENT
                     | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
               PendingIntent result = PendingIntent.getActivity(activity, sessionId, callback, flags);
               session.commit(result.getIntentSender());
            } catch (Exception failure) {
               try {
                  installer.abandonSession(sessionId);
               } catch (Exception ignored) {
                  // The session may already be gone; the original failure is what gets logged.
               }
               throw failure;
            }
         } catch (Exception ex) {
            logger.accept("[motor] no se pudo instalar la versión nueva: " + ex);
         }
      }, "motor-instalar").start();
      return true;
   }

   /** Handles the installer's status: asks the user to confirm when needed, reports a failure. */
   static void onInstallStatus(Activity activity, Intent result) {
      // An intent without a status counts as STATUS_FAILURE and is logged.
      int status = result.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
      switch (status) {
         case PackageInstaller.STATUS_SUCCESS:
            return;
         case PackageInstaller.STATUS_PENDING_USER_ACTION:
            Intent confirm = result.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) activity.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
         default:
            logger.accept("[motor] la instalación no se completó (" + status + ")");
      }
   }

   /**
    * True when the engine must be updated by itself. Can be disabled from the
    * environment (MOTOR_ACTUALIZAR=no).
    */
   static boolean isAutoUpdateEnabled() {
      String switchValue = System.getenv("MOTOR_ACTUALIZAR");
      // Unset (null) leaves updates on. Only "no", in any letter case, turns them off.
      return !"no".equalsIgnoreCase(switchValue);
   }

   /**
    * Starts the checker that, in the background and every 20 minutes, looks for a new
    * version. It only runs once. A non-null logger replaces the current one.
    */
   static synchronized void startUpdater(Consumer<String> newLogger) {
      if (newLogger != null) logger = newLogger;
      // A second call only swaps the logger. The thread starts at most once per process.
      if (updaterThread != null || !isAutoUpdateEnabled()) return;
      updaterThread = new Thread(() -> {
         try {
            // The first check waits a few seconds.
            Thread.sleep(4000);
            // This runs once, before the first check, so a leftover download that is not newer
            // than this build is removed first.
            recordVersion();
         } catch (InterruptedException interrupted) {
            return;
         }
         while (true) {
            try {
               // A verified newer version that is waiting goes to the package installer.
               if (checkForUpdate()) startInstall();
            } catch (Exception failure) {
               // A failed check is only reported; the next one comes after the pause.
               logger.accept("[motor] no se pudo mirar si hay una versión nueva: " + failure);
            }
            try {
               // 20 × 60 × 1000 = 1,200,000 ms, which is 20 minutes.
               Thread.sleep(20 * 60 * 1000);
            } catch (InterruptedException interrupted) {
               return;
            }
         }
      }, "motor-actualizador");
      // As a daemon, the checker does not keep the process alive on exit.
      updaterThread.setDaemon(true);
      updaterThread.start();
   }

   /** Where the update files are kept. */
   static File getUpdateDir() {
      File dir = new File(new File(new File(System.getProperty("user.home"), ".fenmenia"), "motor"), "actualizacion");
      // The result of mkdirs is ignored. If the directory cannot be made, the later file
      // operations throw instead.
      dir.mkdirs();
      return dir;
   }

   /**
    * Remembers in the home directory which version is running, and notes when it is
    * newer than the one recorded before.
    */
   private static void recordVersion() {
      try {
         File recordFile = new File(getUpdateDir(), recordFileName);
         String previousVersion = recordFile.isFile()
               ? new String(readFileBytes(recordFile), StandardCharsets.UTF_8).trim()
               : null;
         // This holds only after an upgrade. A first run with no record, or a downgrade, leaves
         // latestVersion null.
         if (previousVersion != null && !previousVersion.equals(currentVersion)
               && UpdateManager.isNewerVersion(currentVersion, previousVersion)) {
            latestVersion = currentVersion;
         }
         try (FileOutputStream record = new FileOutputStream(recordFile)) {
            record.write(currentVersion.getBytes(StandardCharsets.UTF_8));
         }
         // If the download is not newer than this version, it is not pending anymore.
         File readyFile = new File(getUpdateDir(), readyFileName);
         if (readyFile.isFile()) {
            // The first line of the ready-file is the downloaded version.
            String downloadedVersion = new String(readFileBytes(readyFile), StandardCharsets.UTF_8).split("\n")[0].trim();
            if (!isNewerVersion(downloadedVersion, currentVersion)) {
               new File(getUpdateDir(), apkFileName).delete();
               readyFile.delete();
            }
         }
      } catch (Exception ex) {
         // The record is a convenience; without it nothing breaks.
      }
   }

   /**
    * True if {@code other} is a version greater than {@code base}. It compares
    * number part by number part; a part that is not a number counts as 0.
    */
   static boolean isNewerVersion(String other, String base) {
      // Parts are compared as whole numbers, not as decimals. For example, "0.7" vs "0.68"
      // compares 7 with 68 and gives false. "0.68.1" vs "0.68" gives true because the missing
      // third part counts as 0. "1.0" vs "1" gives false. A null argument becomes "null", which
      // counts as 0.
      String[] newParts = String.valueOf(other).split("\\.");
      String[] oldParts = String.valueOf(base).split("\\.");
      int length = Math.max(newParts.length, oldParts.length);
      for (int part = 0; part < length; part++) {
         int newNumber = part < newParts.length ? parseIntOrZero(newParts[part]) : 0;
         int oldNumber = part < oldParts.length ? parseIntOrZero(oldParts[part]) : 0;
         // The first part that differs decides the result.
         if (newNumber != oldNumber) return newNumber > oldNumber;
      }
      return false;
   }

   private static int parseIntOrZero(String text) {
      try {
         return Integer.parseInt(text.trim());
      } catch (Exception ex) {
         return 0;
      }
   }

   static boolean hasUpdateFlag(String[] args) {
      return false;
   }

   private static String fetchText(String url) throws Exception {
      HttpURLConnection connection = openConnection(url);
      try {
         // Any status other than 200 returns null, which the caller treats as "no update".
         if (connection.getResponseCode() != 200) return null;
         try (InputStream in = connection.getInputStream()) {
            return new String(Streams.readBytes(in, 65536), StandardCharsets.UTF_8);
         }
      } finally {
         connection.disconnect();
      }
   }

   private static HttpURLConnection openConnection(String url) throws Exception {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      // The 30 s limit applies to each read, not to the whole download.
      connection.setConnectTimeout(8000);
      connection.setReadTimeout(30000);
      connection.setUseCaches(false);
      connection.setRequestProperty("User-Agent", "MotorFenmeNia/" + currentVersion);
      return connection;
   }

   private static void downloadFile(String url, File destination) throws Exception {
      HttpURLConnection connection = openConnection(url);
      try {
         if (connection.getResponseCode() != 200) {
            throw new IllegalStateException("HTTP " + connection.getResponseCode());
         }
         try (InputStream in = connection.getInputStream();
              OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = in.read(buffer)) > 0; ) {
               out.write(buffer, 0, read);
            }
         }
      } finally {
         connection.disconnect();
      }
   }

   private static byte[] readFileBytes(File file) throws Exception {
      try (InputStream in = new FileInputStream(file)) {
         return Streams.readAll(in);
      }
   }

   private static String sha256Hex(File file) throws Exception {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      try (InputStream in = new FileInputStream(file)) {
         byte[] buffer = new byte[65536];
         for (int read; (read = in.read(buffer)) > 0; ) {
            digest.update(buffer, 0, read);
         }
      }
      StringBuilder hex = new StringBuilder();
      for (byte value : digest.digest()) {
         // Two lowercase hex digits per byte turn 32 bytes into 64 characters. Callers compare
         // case-insensitively, so an upper-case published digest still matches.
         hex.append(String.format("%02x", value));
      }
      return hex.toString();
   }
}
