package com.fenmenia.motor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import stubs.web.WebLocal;

/**
 * A host and a joiner in one JVM: the joiner finds the room (on the LAN list or by its link),
 * comes in over PeerSession and plays the host's match. WebRTC talks over every address the
 * machine has, so these run only where 127.0.0.1 is the only one (src/test/red-propia/bin/java).
 */
public class JoinRoomTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Closed in the order added by close(), after both sessions are disconnected.
     */
    private final List<AutoCloseable> open = new ArrayList<>();
    private RoomHost host;
    private RoomGuest guest;

    /**
     * Skips each test, rather than failing it, when any interface has an address other than
     * loopback.
     */
    @Before public void onlyLoopback() throws Exception {
        for (NetworkInterface device : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(device.getInetAddresses())) {
                Assume.assumeTrue("red con más direcciones que 127.0.0.1: " + address, address.isLoopbackAddress());
            }
        }
    }

    /**
     * The guest is disconnected before the host, then every opened resource is closed.
     */
    @After public void close() throws Exception {
        if (guest != null) guest.disconnect("fin de la prueba");
        if (host != null) host.disconnect("fin de la prueba");
        for (AutoCloseable c : open) c.close();
    }

    /**
     * Re-checks the condition every 5 ms. It fails with the given description once 20 s pass
     * without it becoming true.
     */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20); !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("no pasó: " + what, System.nanoTime() < end);
        }
    }

    /**
     * Runs the read while holding room.lock, the same lock the test takes around every other
     * access to a session's match.
     */
    private static <T> T locked(RoomSession room, java.util.function.Supplier<T> read) {
        synchronized (room.lock) { return read.get(); }
    }

    private static void does(RoomSession room, GameAction action) {
        synchronized (room.lock) { room.sendRaw(action); }
    }

    /**
     * lines is locked on itself, not on room.lock.
     */
    private static boolean said(RoomSession room, String line) {
        synchronized (room.lines) { return room.lines.contains(line); }
    }

    /** Ana hosts on the LAN (announced to 127.0.0.1); Beto comes in from the LAN room list. */
    private void joinFromTheLanList() throws Exception {
        System.setProperty("motor.lan.destino", "127.0.0.1");
        LanDiscovery listener = LanDiscovery.startListening();
        open.add(listener);
        host = new RoomHost();
        host.roomName = "Sala del barrio";
        host.clientName = "Ana";
        open.add(LanDiscovery.openHost(host));
        host.openRoom();
        // Blocks up to 10 s until the host is in its own room; a timeout throws and fails the
        // test.
        host.joinFuture.get(10, TimeUnit.SECONDS);
        await("se oye la sala", () -> !listener.getPeers().isEmpty());
        // Only the first peer heard is used; the listing must carry the host's room name.
        MotorWebClient.Room listed = RoomScreen.lanRoom(listener.getPeers().get(0));
        assertEquals("Sala del barrio", listed.roomName);
        // Null means no password; the password case appears in the web test.
        guest = new RoomGuest(RoomGuest.clientUrlFor(listed.link), null);
        guest.clientName = "Beto";
        guest.join();
        guest.joinFuture.get(15, TimeUnit.SECONDS);
        int beto = guest.localPlayerId;
        // Beto goes red himself, Ana starts; Beto runs right, kicking, at the empty blue goal.
        does(guest, GameAction.ofTeamChange(beto, Team.ROJO));
        // The team change is sent by the guest, and the wait ends once the host's board shows it.
        await("Beto es rojo", () -> locked(host, () -> host.match.findItem(beto).team == Team.ROJO));
        does(host, GameAction.ofStart());
        // A non-null engine on the guest shows that the host's start reached the joiner.
        await("arranca el partido", () -> locked(guest, () -> guest.match.engine != null));
    }

    private int beto() {
        return guest.localPlayerId;
    }

    /**
     * NaN means the player has no body. At the comparison of samples, Doubles are compared with
     * equals, under which two NaNs match.
     */
    private static double x(RoomSession room, int id) {
        PhysicsBody body = room.match.findItem(id).body;
        return body == null ? Double.NaN : body.x;
    }

    @Test public void aJoinerFromTheLanListPlaysTheSameMatch() throws Exception {
        joinFromTheLanList();
        // 8 | 16 = 24: right plus kick, held from now on.
        does(guest, GameAction.ofRemove(8 | 16));
        does(guest, GameAction.ofMessage("hola"));
        does(host, GameAction.ofMessage("buenas"));
        // Beto's disc, frame by frame on both boards while he runs: the same on both.
        Map<Long, Double> onHost = new HashMap<>(), onGuest = new HashMap<>();
        // Samples for 2 s, keyed by each session's current frame, so a later sample of the same
        // frame replaces an earlier one.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(2); System.nanoTime() < end; Thread.sleep(1)) {
            synchronized (host.lock) { onHost.put(host.currentFrame, x(host, beto())); }
            synchronized (guest.lock) { onGuest.put(guest.currentFrame, x(guest, beto())); }
        }
        // Keeps only frames sampled on both sides, and requires more than 20 of them.
        onGuest.keySet().retainAll(onHost.keySet());
        assertTrue(onGuest.size() > 20);
        for (Map.Entry<Long, Double> frame : onGuest.entrySet()) assertEquals(onHost.get(frame.getKey()), frame.getValue());
        assertTrue(locked(guest, () -> x(guest, beto())) > -250);

        // The kick must end in one red goal on both boards, counted the same way.
        await("gol en los dos", () -> locked(guest, () -> guest.match.engine.redGoals == 1)
                && locked(host, () -> host.match.engine.redGoals == 1));
        assertTrue(said(host, "Beto: hola"));
        assertTrue(said(guest, "Ana: buenas"));
        // The guest's own message also comes back to it in the same "name: text" form.
        assertTrue(said(guest, "Beto: hola"));
    }

    @Test public void aRecordedReplayReadsBackWithMatchStats() throws Exception {
        joinFromTheLanList();
        // Recording starts before the input is sent, so the run and the goal are in the file.
        RoomScreen.startRecording(guest);
        does(guest, GameAction.ofRemove(8 | 16));
        await("gol", () -> locked(guest, () -> guest.match.engine.redGoals == 1));
        Thread.sleep(200);
        Path saved = RoomScreen.stopRecording(guest, tmp.getRoot().toPath());
        assertFalse(guest.recording);

        // The replay, as read here: 8 bytes skipped, an unsigned int frame count, then a zlib
        // body. The body holds a count of (varint, byte) pairs that are skipped, the board, and
        // then repeated records of frames to advance, an actor and an action.
        ByteReader in = new ByteReader(Files.readAllBytes(saved));
        in.readBytes(8);
        long frames = in.readUnsignedInt();
        ByteReader rec = new ByteReader(Zlib.inflate(in.readRemaining()));
        for (int events = rec.readUnsignedShort(); events > 0; events--) {
            rec.readVarInt();
            rec.readUnsignedByte();
        }
        BoardState board = BoardState.read(rec);
        int frame = 0;
        while (rec.remaining() > 0) {
            // Advances the board the given number of frames before the next recorded action. frame
            // keeps the running total.
            for (int i = rec.readVarInt(); i > 0; i--, frame++) board.update();
            int actor = rec.readUnsignedShort();
            GameAction action = GameAction.read(rec);
            action.actorId = actor;
            action.apply(board);
        }
        // Plays out the frames left after the last action, up to the recorded count. The rebuilt
        // board must then show the goal.
        for (; frame < frames; frame++) board.update();
        assertEquals(1, board.engine.redGoals);

        // The static map is cleared so results from earlier runs are not counted.
        MatchStats.statsByCount.clear();
        // System.out is swapped to capture what MatchStats prints, and restored in finally even if
        // main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        System.setOut(new PrintStream(text, true, "UTF-8"));
        try {
            // The temporary folder passed here is where stopRecording saved the replay.
            MatchStats.main(new String[] {"motor", "gente", tmp.getRoot().getPath(), "1"});
        } finally {
            System.setOut(out);
        }
        // Exactly one replay re-played and none failed.
        assertTrue(text.toString("UTF-8"), text.toString("UTF-8").contains(": 1 partidos rejugados, 0 no se pudieron"));
    }

    @Test public void aJoinerComesInFromTheWebRoomListThroughTheRoomServer() throws Exception {
        // The room server of the setting (the program's salas mode), and the web's stand-in listing its rooms.
        HostSession server = Ventana.servidorDeSalas(0);
        open.add(server);
        // The server was opened on port 0, so its real port is read back for both properties.
        System.setProperty("motor.salas", "http://127.0.0.1:" + server.getPort());
        WebLocal site = WebLocal.start("--salas", "http://127.0.0.1:" + server.getPort());
        open.add(site::stop);
        System.setProperty("motor.web", site.base());
        // close() clears this property after the test.
        open.add(() -> System.clearProperty("motor.web"));
        host = new RoomHost();
        host.roomName = "Sala de Ana";
        host.clientName = "Ana";
        host.clientTag = "ar";
        host.openRoom();
        host.joinFuture.get(10, TimeUnit.SECONDS);
        MotorWebClient web = new MotorWebClient(null);
        web.start();
        // Setting active to false in close() stops the web client.
        open.add(() -> web.active = false);
        // The room is looked up by the server's token, once the web's listing shows it.
        await("la sala en la lista de la web", () -> web.findRoomByKey(server.getToken()) != null);
        MotorWebClient.Room room = web.findRoomByKey(server.getToken());
        assertEquals("Sala de Ana", room.roomName);
        assertEquals("ar", room.country);
        assertEquals(1, room.playerCount);
        // The server time reported through the web must be within 5 s of this machine's clock.
        assertTrue(Math.abs(web.serverTimeMs() - System.currentTimeMillis()) < 5000);
        guest = new RoomGuest(RoomGuest.clientUrlFor(room.link), null);
        guest.clientName = "Caro";
        guest.clientTag = "py";
        guest.join();
        guest.joinFuture.get(15, TimeUnit.SECONDS);
        // The joiner's tag "py" must reach the host as the player's label.
        Player caro = locked(host, () -> host.match.findItem(guest.localPlayerId));
        assertNotNull(caro);
        assertEquals("py", caro.label);
        // Ana, as host, is player 0 on the joiner's board.
        assertEquals("Ana", locked(guest, () -> guest.match.findItem(0).name));

        // With a password the link says so, and a wrong one is refused with its reason.
        host.queueSetPassword("clave");
        // The host queues the password; the link ends in "&p=1" once it has been set.
        await("la sala tiene clave", () -> host.getRoomLink().endsWith("&p=1"));
        // Joins with "otra" instead of "clave".
        RoomGuest wrong = new RoomGuest(RoomGuest.clientUrlFor(host.getRoomLink()), "otra");
        wrong.join();
        try {
            wrong.joinFuture.get(15, TimeUnit.SECONDS);
            throw new AssertionError("entró con otra clave");
        } catch (ExecutionException refused) {
            // The join fails with an ExecutionException, and its cause carries the message of
            // refusal 4101.
            assertEquals(RoomGuest.refusal(4101), refused.getCause().getMessage());
        }
    }
}
