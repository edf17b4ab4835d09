/*
 * Starts a LAN listener, opens a LAN host handle for a password-protected room of six, opens that
 * room and adds one bot. It then polls the listener until it reports a room with two players. The
 * announced token, port, name, slots, password flag and source address must match the host handle
 * and the room settings. The room, the handle and the listener are closed in finally, in that
 * order.
 */
package com.fenmenia.motor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** A room hosted on the LAN, announced to 127.0.0.1 only (the setting) and heard by a listener. */
public class RoomsLanTest {

    @Test public void aLanRoomIsAnnouncedAndHeard() throws Exception {
        // Set before the host opens, so its announcements go to loopback.
        System.setProperty("motor.lan.destino", "127.0.0.1");
        LanDiscovery listener = LanDiscovery.startListening();
        RoomHost room = new RoomHost();
        room.roomName = "Sala del barrio";
        room.maxPlayers = 6;
        room.password = "clave";
        LanDiscovery.HostHandle handle = LanDiscovery.openHost(room);
        try {
            room.openRoom();
            room.joinFuture.get(10, TimeUnit.SECONDS);
            assertTrue(room.addBot("Robi", Team.ROJO) > 0);
            LanDiscovery.PeerInfo heard = null;
            for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); heard == null && System.nanoTime() < end; ) {
                Thread.sleep(200);
                List<LanDiscovery.PeerInfo> peers = listener.getPeers();
                // Waits for a count of two, the host plus the bot, because an earlier announcement
                // may still show only the host.
                if (!peers.isEmpty() && peers.get(0).playerCount == 2) heard = peers.get(0);
            }
            assertTrue("no se oyó la sala", heard != null);
            assertEquals(handle.session.getToken(), heard.id);
            assertEquals(handle.session.getPort(), heard.port);
            assertEquals("Sala del barrio", heard.name);
            assertEquals(6, heard.slots);
            assertTrue(heard.hasKey);
            assertEquals("127.0.0.1", heard.address);
        } finally {
            room.disconnect("fin de la prueba");
            handle.close();
            listener.close();
        }
    }
}
