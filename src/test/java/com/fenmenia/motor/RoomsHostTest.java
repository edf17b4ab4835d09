/*
 * Starts a local room server and a RoomHost registered on it. It then drives joiners that send a
 * binary join request to the server over a WebSocket and afterwards exchange data with the room
 * over PeerSession channels. The server's port is published through the motor.salas property
 * before the room opens, and setup waits for the room's join future before any test runs. Each
 * Joiner queues its incoming channel messages, and next and nextEvent scan that queue by message
 * type. Room state is only read or changed while holding room.lock.
 */
package com.fenmenia.motor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fenmenia.http.HttpClient;
import com.fenmenia.http.WebSocket;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * A room hosted through HostSession, and joiners the test drives over PeerSession. WebRTC talks
 * over every address the machine has, so these run only where 127.0.0.1 is the only one
 * (src/test/red-propia/bin/java gives the JVM such a network namespace).
 */
public class RoomsHostTest {

    /**
     * Room server started on a free port for each test; its port and token form the joiners'
     * WebSocket URI.
     */
    private HostSession server;
    private RoomHost room;
    /**
     * Every PeerSession a Joiner creates, kept so closeRoom can close them even when a test fails
     * partway through.
     */
    private final List<PeerSession> peers = new ArrayList<>();

    /**
     * Assume marks the test as skipped, not failed, as soon as any interface has a non-loopback
     * address.
     */
    @Before public void openRoom() throws Exception {
        for (NetworkInterface device : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(device.getInetAddresses())) {
                Assume.assumeTrue("red con más direcciones que 127.0.0.1: " + address, address.isLoopbackAddress());
            }
        }
        // The room server of the setting (the stand-in: a HostSession), not one given to the room.
        server = HostSession.start(0);
        // Port 0 above means the real port is only known after start, so the property is set from
        // getPort before the room opens.
        System.setProperty("motor.salas", "http://127.0.0.1:" + server.getPort());
        room = new RoomHost();
        room.listingEnabled = false;
        room.clientName = "Ana";
        room.clientTag = "ar";
        room.openRoom();
        // Blocks up to 10 s for the room to become joinable; a timeout fails setup with a
        // TimeoutException.
        room.joinFuture.get(10, TimeUnit.SECONDS);
    }

    /**
     * Runs even when openRoom stopped early, which is why room and server are checked for null.
     */
    @After public void closeRoom() {
        for (PeerSession peer : peers) peer.close();
        if (room != null) room.disconnect("fin de la prueba");
        if (server != null) server.close();
    }

    /** Un jugador de prueba: pide entrar por el servidor de salas y después habla por PeerSession. */
    private final class Joiner {
        final PeerSession peer = new PeerSession();
        /**
         * Raw channel messages in arrival order; the first byte of each is the message type that
         * next filters on.
         */
        final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        /**
         * Completed with the close code whenever the server closes the signaling socket; refusals
         * are read from it, and tests that join never look at it.
         */
        final CompletableFuture<Integer> refused = new CompletableFuture<>();
        /**
         * open counts down when the peer's channels open, closed when they close.
         */
        final CountDownLatch open = new CountDownLatch(1), closed = new CountDownLatch(1);
        /**
         * Player number read from the first snapshot in join; stays -1 until then.
         */
        int id = -1;

        /**
         * Wires the peer callbacks before the offer is made, then connects the signaling WebSocket
         * and sends the join request carrying the room version and the optional password.
         */
        Joiner(int roomVersion, String password) throws Exception {
            peers.add(peer);
            peer.onData = received::add;
            peer.onOpen = open::countDown;
            peer.onClose = closed::countDown;
            String offer = peer.offer(1000);
            WebSocket ws = HttpClient.create().newWebSocketBuilder().buildAsync(
                URI.create("ws://127.0.0.1:" + server.getPort() + "/client?id=" + server.getToken()),
                new WebSocket.Listener() {
                    // Frames of type 1 carry the room's answer and its candidates, and frames of
                    // type 4 carry one extra candidate; other types are ignored.
                    @Override public CompletionStage<?> onBinary(WebSocket socket, ByteBuffer data, boolean last) {
                        byte[] frame = new byte[data.remaining()];
                        data.get(frame);
                        ByteReader in = new ByteReader(frame, 1, frame.length);
                        try {
                            if (frame[0] == 1) peer.setAnswer(in.readVarString(), RoomConnection.readCandidates(in));
                            else if (frame[0] == 4) peer.addRemoteCandidate(RoomConnection.readCandidate(in));
                        } catch (Exception error) {
                            // Wrapped because onBinary cannot throw a checked exception.
                            throw new IllegalStateException(error);
                        }
                        socket.request(1);
                        return null;
                    }
                    @Override public CompletionStage<?> onClose(WebSocket socket, int code, String reason) {
                        refused.complete(code);
                        return null;
                    }
                }).get(5, TimeUnit.SECONDS);
            // Request layout: type 1, a zero byte, the offer text, then the local candidates, the
            // room version as a short and the password or null.
            ByteWriter request = new ByteWriter(offer.length() + 256).writeByte(1).writeByte(0).writeString(offer);
            RoomConnection.writeCandidates(request, new ArrayList<>(peer.copyCandidates()));
            ws.sendBinary(ByteBuffer.wrap(request.writeShort(roomVersion).writeNullableString(password).toByteArray()), true);
        }

        Joiner join(String name) throws Exception {
            return join(name, null);
        }

        /** Entra del todo: abre los canales, firma el desafío (sin llave: token vacío) y se queda con su número. */
        Joiner join(String name, KeyPair key) throws Exception {
            // Both channels must be open before the room's first type-0 message, the challenge,
            // can be read.
            assertTrue("no abrieron los canales", open.await(10, TimeUnit.SECONDS));
            ByteReader challenge = new ByteReader(next(0));
            // Skips the type byte; the challenge follows as a varint length and that many bytes.
            challenge.readUnsignedByte();
            byte[] token = new byte[0];
            if (key != null) {
                // Signs the raw challenge bytes; the token is the encoded public key, prefixed by
                // its length, followed directly by the signature.
                Signature signer = Signature.getInstance("SHA256withECDSA");
                signer.initSign(key.getPrivate());
                signer.update(challenge.readBytes(challenge.readVarInt()));
                byte[] publicKey = key.getPublic().getEncoded();
                token = new ByteWriter(256).writeVarint(publicKey.length).writeBytes(publicKey).writeBytes(signer.sign()).toByteArray();
            }
            byte[] identity = new ByteWriter(32).writeString(name).writeString("py").writeNullableString(null).toByteArray();
            // Message type 0: the token and the identity, each prefixed by its varint length, sent
            // on channel 0.
            peer.sendData(0, new ByteWriter(512).writeByte(0).writeVarint(token.length).writeBytes(token)
                .writeVarint(identity.length).writeBytes(identity).toByteArray());
            // The first type-1 message is a zlib-compressed snapshot, and the first short after
            // the type byte is taken as this joiner's player number.
            byte[] snapshot = next(1);
            id = new ByteReader(Zlib.inflate(Arrays.copyOfRange(snapshot, 1, snapshot.length))).readUnsignedShort();
            return this;
        }

        /** El próximo mensaje de ese tipo; los de otros tipos se saltean. */
        byte[] next(int type) throws InterruptedException {
            // A single 15 s deadline covers the whole search, so a stream of other message types
            // cannot stretch the wait.
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
            // poll returns null once the remaining time has run out, which ends the loop; a wait
            // of zero or less returns at once.
            for (byte[] message; (message = received.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) {
                // Skipped messages are removed from the queue, so a later next call never sees
                // them.
                if (message[0] == type) return message;
            }
            throw new AssertionError("no llegó un mensaje " + type);
        }

        /** El próximo evento con una acción de ese tipo. */
        GameAction nextEvent(int actionType) throws InterruptedException {
            while (true) {
                ByteReader in = new ByteReader(next(2));
                // Skips the type byte, a 32-bit field and a varint to reach the actor's number,
                // then another 32-bit field before the action itself.
                in.readUnsignedByte();
                in.readUnsignedInt();
                in.readVarInt();
                int actor = in.readUnsignedShort();
                in.readUnsignedInt();
                GameAction action = GameAction.read(in);
                // The actor travels outside the action's own bytes, so it is copied in for the
                // caller.
                action.actorId = actor;
                if (action.actionType == actionType) return action;
            }
        }

        void sendAction(GameAction action) {
            // Type byte 1 and two 32-bit fields, 0 and 1, precede the action; the message goes out
            // on channel 1.
            ByteWriter out = new ByteWriter(64).writeByte(1).writeUnsignedInt(0).writeUnsignedInt(1);
            action.write(out);
            peer.sendData(1, out.toByteArray());
        }
    }

    /**
     * Host actions go through sendRaw under the same lock the assertions hold while they read
     * room.match.
     */
    private void hostDoes(GameAction action) {
        synchronized (room.lock) { room.sendRaw(action); }
    }

    /**
     * A fresh 256-bit EC key signs the challenge, so the room should list the joiner with ping 0
     * and marked as having a key.
     */
    @Test public void aJoinerIsAdmittedAndItsActionsReachTheBoard() throws Exception {
        KeyPairGenerator keys = KeyPairGenerator.getInstance("EC");
        keys.initialize(256);
        Joiner joiner = new Joiner(9, null).join("Beto", keys.generateKeyPair());
        Player player;
        synchronized (room.lock) { player = room.match.findItem(joiner.id); }
        assertNotNull(player);
        assertEquals("Beto", player.name);
        assertEquals("py", player.label);
        assertTrue(room.describePlayers(), room.describePlayers().contains("Beto ping 0 con-llave"));

        joiner.sendAction(GameAction.ofTeamChange(joiner.id, Team.ROJO));
        // The room echoes the team change back as a TYPE_ON_TEAM_PAIR event whose actor is the
        // joiner.
        GameAction echoed = joiner.nextEvent(GameAction.TYPE_ON_TEAM_PAIR);
        assertEquals(joiner.id, echoed.actorId);
        synchronized (room.lock) { assertEquals(Team.ROJO, room.match.findItem(joiner.id).team); }
    }

    @Test public void theHostPlaysWithABot() throws Exception {
        hostDoes(GameAction.ofTeamChange(0, Team.ROJO));
        int bot = room.addBot("Robi", Team.AZUL);
        hostDoes(GameAction.ofStart());
        // Gives the match time to start before the starting positions are read.
        Thread.sleep(100);
        double startX, botX;
        synchronized (room.lock) {
            assertEquals(Team.AZUL, room.match.findItem(bot).team);
            // The host's flag is a flag, not its avatar.
            assertEquals("ar", room.match.findItem(0).label);
            assertEquals(null, room.match.findItem(0).tag);
            startX = room.match.findItem(0).body.x;
            botX = room.match.findItem(bot).body.x;
        }
        // After this action, the host's body is expected to move more than 10 units toward
        // positive x within 500 ms, and the bot to move by more than 10 in either direction.
        hostDoes(GameAction.ofRemove(8));
        Thread.sleep(500);
        synchronized (room.lock) {
            assertTrue(room.match.findItem(0).body.x > startX + 10);
            // The bot plays too: it leaves its place.
            assertTrue(Math.abs(room.match.findItem(bot).body.x - botX) > 10);
        }
    }

    @Test public void joinersAreRefusedForPasswordFullRoomBanAndVersion() throws Exception {
        // The host's operations, as typed in the room's chat.
        assertTrue(room.command("/clave clave"));
        // Gives the command time to take effect before the next joiners connect.
        Thread.sleep(100);
        // A wrong password is expected to close with 4101; room version 8 instead of 9 closes with
        // 4103 even with the right password.
        assertEquals(4101, (int) new Joiner(9, "otra").refused.get(10, TimeUnit.SECONDS));
        assertEquals(4103, (int) new Joiner(8, "clave").refused.get(10, TimeUnit.SECONDS));

        // Ceci is admitted and then banned by number; her channels must close before the next
        // joiner is expected to be refused with 4102.
        Joiner banned = new Joiner(9, "clave").join("Ceci");
        assertTrue(room.command("/banear #" + banned.id + " no"));
        assertTrue(banned.closed.await(10, TimeUnit.SECONDS));
        assertEquals(4102, (int) new Joiner(9, "clave").refused.get(10, TimeUnit.SECONDS));
        // Lifts the ban so that the last refusal can come only from the full room.
        assertTrue(room.command("/desbanear"));

        // The host and a bot fill a room of two.
        room.maxPlayers = 2;
        assertTrue(room.command("/bot Robi azul"));
        // The chat command must have placed exactly one bot on AZUL, which together with the host
        // fills the two places.
        assertEquals(1, room.countBotsInTeam(Team.AZUL));
        assertEquals(4100, (int) new Joiner(9, "clave").refused.get(10, TimeUnit.SECONDS));
    }

    @Test public void aKickClosesTheJoiner() throws Exception {
        Joiner joiner = new Joiner(9, null).join("Dani");
        // Sending this toggle for the joiner with a reason and false is expected to remove it; the
        // joiner gets a type-5 message holding a zero byte, the reason and the host's name.
        hostDoes(GameAction.ofNamedToggle(joiner.id, "por lento", false));
        ByteReader removed = new ByteReader(joiner.next(5));
        removed.readUnsignedByte();
        assertEquals(0, removed.readUnsignedByte());
        assertEquals("por lento", removed.readVarString());
        assertEquals("Ana", removed.readVarString());
        assertTrue("no se cerró", joiner.closed.await(10, TimeUnit.SECONDS));
        // Once the joiner's channels close, its player must be gone from the match.
        synchronized (room.lock) { assertEquals(null, room.match.findItem(joiner.id)); }
    }

    @Test public void theHostSendsTimePingAndChecksum() throws Exception {
        Joiner joiner = new Joiner(9, null).join("Eli");
        // A type-2 message on channel 2 carrying a client time of 1234.5 and a varint of 40.
        joiner.peer.sendData(2, new ByteWriter(16).writeByte(2).writeDouble(1234.5).writeVarint(40).toByteArray());
        // The type-4 reply carries a positive host time and then echoes the client's 1234.5
        // unchanged.
        ByteReader pong = new ByteReader(joiner.next(4));
        pong.readUnsignedByte();
        assertTrue(pong.readDouble() > 0);
        assertEquals(1234.5, pong.readDouble(), 0);
        // A type-3 message is expected to carry a positive 32-bit time.
        ByteReader time = new ByteReader(joiner.next(3));
        time.readUnsignedByte();
        assertTrue(time.readUnsignedInt() > 0);
        // The ping roster goes out every 3 s, the checksum every 600 frames (10 s).
        assertTrue(joiner.nextEvent(GameAction.TYPE_ON_COLOR).order.length >= 2);
        GameAction checksum = joiner.nextEvent(GameAction.TYPE_TEAM_SET);
        // Events of this type are expected from actor 0 with exactly four data bytes.
        assertEquals(0, checksum.actorId);
        assertEquals(4, checksum.data.length);
    }

    @Test public void aScoreLimitOfOneEndsTheMatchAtTheFirstGoal() throws Exception {
        assertTrue(room.command("/goles 1"));
        hostDoes(GameAction.ofTeamChange(0, Team.ROJO));
        hostDoes(GameAction.ofStart());
        synchronized (room.lock) {
            PhysicsBody ball = room.match.engine.getBall();
            // The ball is placed at x 300 with velocity 20 along x, so the goal comes without any
            // player touching it.
            ball.x = 300;
            ball.vx = 20;
        }
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(6);
        int phase = 0;
        // Polls every 50 ms for up to 6 s; a null engine is also read as the match having ended.
        while (System.nanoTime() < end && phase != MatchState.STAGE_OVER) {
            Thread.sleep(50);
            synchronized (room.lock) { phase = room.match.engine == null ? MatchState.STAGE_OVER : room.match.engine.phase; }
        }
        assertEquals(MatchState.STAGE_OVER, phase);
    }
}
