/*
 * Exercises MotorWebClient against a local web server started by WebLocal, without Robolectric.
 * Each client keeps its own properties file in a temporary directory, so two clients made with the
 * same name share a saved session. answer() turns a callback call into a blocking one with a
 * 10-second limit, and await() polls a condition for state filled by the client's background
 * requests.
 */
package com.fenmenia.motor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.web.WebLocal;

/** The web client against the local stand-in of the project's web (stubs/web), one job per test. */
public class MotorWebClientWebTest {

    private WebLocal web;
    private Path dir;

    @Before
    public void startWeb() throws Exception {
        // beto's extra fields give him the barro pitch, which the last test reads back.
        web = WebLocal.start("--cuenta", "ana:clave1", "--cuenta", "beto:clave2:300:barro");
        System.setProperty("motor.web", web.base());
        dir = Files.createTempDirectory("web");
    }

    @After
    public void stopWeb() {
        System.clearProperty("motor.web");
        web.stop();
    }

    /**
     * The name picks the properties file, so clients built with the same name share settings and
     * session.
     */
    private MotorWebClient client(String name) {
        return new MotorWebClient(new Settings(dir.resolve(name + ".properties")));
    }

    private MotorWebClient loggedIn(String nick, String password) throws Exception {
        MotorWebClient c = client(nick);
        // A null answer means success, and a string is the error shown to the player.
        assertNull(this.<String>answer(cb -> c.login(nick, password, cb)));
        return c;
    }

    /**
     * The callback completes a future that get() waits on for up to 10 seconds; a later completion
     * is ignored, and a timeout throws and fails the test.
     */
    private <T> T answer(Consumer<Consumer<T>> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        call.accept(result::complete);
        return result.get(10, TimeUnit.SECONDS);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("no llegó a tiempo", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void logsInAndRefusesAWrongPassword() throws Exception {
        MotorWebClient c = client("ana");
        // A wrong password is answered with this message, and no session is kept.
        assertEquals("El nombre o la contraseña no son correctos.", this.<String>answer(cb -> c.login("ana", "otra", cb)));
        assertFalse(c.isLoggedIn());
        // "ANA" logs into the account "ana", and accountName reports it in lowercase.
        assertNull(this.<String>answer(cb -> c.login("ANA", "clave1", cb)));
        assertEquals("ana", c.accountName());
        // Just after login, at least 71 hours of the session are left.
        assertTrue(c.sessionHoursLeft() >= 71);
        // The session is kept: a client started later is still signed in.
        assertEquals("ana", client("ana").accountName());
    }

    @Test
    public void refusesATakenGuestNameAndAcceptsAFreeOne() throws Exception {
        MotorWebClient c = client("invitado");
        // "Beto" counts as taken even though the account is "beto".
        assertTrue(this.<Boolean>answer(cb -> c.checkNameTaken("Beto", cb)));
        assertFalse(this.<Boolean>answer(cb -> c.checkNameTaken("Zulma", cb)));
        c.setEntryMode("invitado", "Zulma");
        assertEquals("Zulma", c.guestName());
    }

    @Test
    public void asksForTheRoomListEvery4SecondsOrEvery15WithTheDataSaver() throws Exception {
        // Two clients, one with the data saver set in its settings, poll the room list side by
        // side.
        MotorWebClient plain = client("cada4");
        Settings saving = new Settings(dir.resolve("cada15.properties"));
        saving.put("nh_ahorro", true);
        MotorWebClient saver = new MotorWebClient(saving);
        plain.start();
        saver.start();
        await(() -> plain.latestRoomData() != null && saver.latestRoomData() != null);
        long start = System.nanoTime();
        Map<String, Object> first = plain.latestRoomData(), firstSaved = saver.latestRoomData();
        // Each answer is a new map: a new one is a new request.
        await(() -> plain.latestRoomData() != first);
        double seconds = (System.nanoTime() - start) / 1e9;
        // The plain client's next answer must come between 3 and 6 seconds after the first was
        // read, around 4.
        assertTrue(seconds + " s", seconds > 3 && seconds < 6);
        // Sleeps until about 7 seconds after the first read: if 4.1 s have passed, it sleeps 2900
        // ms. The saver's map must still be its first.
        Thread.sleep(7000 - (long) (seconds * 1000));
        assertTrue(saver.latestRoomData() == firstSaved);
    }

    @Test
    public void equipsAnItem() throws Exception {
        MotorWebClient c = loggedIn("ana", "clave1");
        // Slots are indexed by category, so the slot is looked up instead of hard-coded.
        int slot = MotorWebClient.indexOfCategory("marcador");
        assertNull(this.<String>answer(cb -> c.equipItem(slot, "marcador-guarani", cb)));
        assertEquals("marcador-guarani", c.inventory.slots[slot].equippedId);
        // The equipped scoreboard is read back from the web, and its style is "guarani".
        assertEquals("guarani", JsonParser.asMap(c.fetchCachedJson("/api/marcadores/puesto").get("marcador")).get("estilo"));
        // What isn't owned is refused.
        assertTrue(this.<String>answer(cb -> c.equipItem(slot, "marcador-torneo", cb)).endsWith("No tenés eso."));
    }

    @Test
    public void sendsAndAcceptsAFriendRequest() throws Exception {
        MotorWebClient ana = loggedIn("ana", "clave1");
        MotorWebClient beto = loggedIn("beto", "clave2");
        ana.start();
        beto.start();
        ana.sendFriendRequest("beto");
        // The sent request first shows as outgoing on ana's side.
        await(() -> ana.friends != null && ana.friends.outgoing.contains("beto"));
        beto.requestRefresh();
        await(() -> beto.friends != null && !beto.friends.incoming.isEmpty());
        // beto accepts by the name on his first incoming request.
        beto.answerFriendRequest(beto.friends.incoming.get(0).name, true);
        await(() -> beto.friends.friends.size() == 1);
        ana.requestRefresh();
        // Once accepted, ana has one friend and no outgoing request left.
        await(() -> ana.friends.friends.size() == 1 && ana.friends.outgoing.isEmpty());
        assertEquals("beto", ana.friends.friends.get(0).name);
        assertTrue(ana.friends.friends.get(0).online);
    }

    @Test
    public void readsTheNews() throws Exception {
        MotorWebClient c = client("novedades");
        c.requestNews();
        await(() -> c.news != null);
        assertEquals("Canchas nuevas", c.news.get(0).title);
        // News image addresses come back absolute, under the server's base address.
        assertTrue(c.news.get(0).imageUrl.startsWith(web.base() + "/"));
        assertEquals(2, c.news.size());
    }

    @Test
    public void uploadsAnAvatar() throws Exception {
        MotorWebClient c = loggedIn("ana", "clave1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // An 8x8 PNG is uploaded; downloading the avatar path from the site must give the same
        // bytes.
        assertNull(this.<String>answer(cb -> c.uploadAvatar(png.toByteArray(), "image/png", cb)));
        assertArrayEquals(png.toByteArray(), c.download(MotorWebClient.siteUrl() + c.profile.avatarPath));
        // The profile also reports ana's balance as 250.
        assertEquals(250.0, c.profile.coins, 0.0);
        // Twenty zero bytes are refused even though they are labelled image/png.
        assertEquals("Eso no es una imagen PNG, JPEG o WebP.", this.<String>answer(cb -> c.uploadAvatar(new byte[20], "image/png", cb)));
    }

    @Test
    public void readsTheEmojisAndAnOwnedPitch() throws Exception {
        MotorWebClient c = loggedIn("beto", "clave2");
        // All 8 emojis are listed, while beto's own wheel holds 5.
        List<Object> emojis = JsonParser.asList(c.requestJson("GET", "/api/emojis/todos", null, null, false).get("emojis"));
        assertEquals(8, emojis.size());
        assertEquals(5, JsonParser.asList(c.fetchCachedJson("/api/emojis/mias").get("rueda")).size());
        Map<String, Object> pitches = c.fetchCachedJson("/api/canchas/mias");
        // The first pitch beto owns is barro, as set when the server started.
        assertEquals("barro", JsonParser.asMap(JsonParser.asList(pitches.get("canchas")).get(0)).get("clave"));
    }
}
