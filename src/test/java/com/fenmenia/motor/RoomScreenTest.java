package com.fenmenia.motor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.event.KeyEvent2;
import com.fenmenia.awt.image.BitmapImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The room screen over a room that only keeps what it is asked to send: keys, chat, menu, leaving. */
@RunWith(RobolectricTestRunner.class)
public class RoomScreenTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final int W = 1280, H = 720;
    private final List<GameAction> sent = new ArrayList<>();
    private final Scene scene = new Scene();
    private final BitmapImage image = new BitmapImage(W, H, 1);
    private RoomScreen screen;
    private final SoundEngine sound = new SoundEngine(false);
    private Settings settings;

    private final RoomSession room = new RoomSession() {
        @Override void sendRaw(GameAction action) { sent.add(action); }
        @Override double estimateFrame() { return currentFrame; }
    };

    private void frame() {
        scene.beginDraw();
        CanvasGraphics g = image.createRaster();
        screen.dibujar(g, 0, 0, W, H);
        g.dispose();
    }

    private GameAction last() {
        return sent.get(sent.size() - 1);
    }

    private Player beto;

    @Before public void enterTheRoom() throws Exception {
        settings = new Settings(tmp.newFile("ajustes.properties").toPath());
        screen = new RoomScreen(scene, settings, new MotorWebClient(settings), sound, null, null);
        BoardState board = new BoardState();
        board.config = Stadium.forIndex(0);
        Player ana = new Player("Ana", Team.ESPECTADOR);
        ana.admin = true;
        beto = new Player("Beto", Team.ROJO);
        beto.id = 1;
        board.items.add(ana);
        board.items.add(beto);
        board.ensureEngine();
        room.match = board;
        room.localPlayerId = 1;
        room.setState(RoomState.ADENTRO);
        screen.mostrar(room, "ws://127.0.0.1:9/?c=lanabc", null);
        assertEquals("lanabc", screen.salaActual());
    }

    @Test public void ownGoalGetsItsBannerAndItsReplay() throws Exception {
        frame();
        PhysicsBody ball = room.match.engine.getBall();
        // Far enough from the goal for the frames a replay needs.
        ball.x = 100;
        beto.body.x = 73;
        beto.body.y = 0;
        beto.setFlags(16);
        for (int i = 0; i < 240 && room.match.engine.redGoals == 0; i++) {
            synchronized (room.lock) { room.advanceFrames(1); }
            frame();
        }
        assertEquals(1, room.match.engine.redGoals);
        assertEquals("Red Scores!", screen.banners.currentText());
        assertTrue(screen.replay.isPlaying());
    }

    @Test public void theChatKeyIsNotTypedIntoTheChatItOpens() {
        Map<String, String> keys = settings.getKeys(1);
        keys.put("KeyT", "Chat");
        settings.saveKeys(1, keys);
        // The key's press comes first, then the character it types.
        screen.tecla(KeyEvent2.VK_T, true);
        for (char c : "thola".toCharArray()) assertTrue(screen.caracter(c));
        screen.tecla(KeyEvent2.VK_ENTER, true);
        assertEquals("hola", last().text);
    }

    @Test public void twoOnOneScreenInTheOwnRoom() throws Exception {
        settings.put("nh_dos", true);
        settings.put("nh_nick_j2", "Caro");
        HostSession server = HostSession.start(0);
        RoomHost host = new RoomHost();
        host.listingEnabled = false;
        host.serverUrl = server.hostUrl();
        host.clientName = "Ana";
        try {
            host.openRoom();
            host.joinFuture.get(10, TimeUnit.SECONDS);
            screen.mostrar(host, null, null);
            frame();
            // Player 2 is one more member, and the second half's camera follows him.
            Player caro = host.match.items.get(1);
            assertEquals("Caro", caro.name);
            assertEquals(2, host.match.items.size());
            assertEquals(0, screen.renderer.selectedId);
            assertEquals(caro.id, screen.renderer2.selectedId);
            // Each half's menu puts its own player on a team: Ana red (left half), Caro blue.
            int[] red = scene.boxes.get("Red"), blue = scene.boxes.get("Blue");
            assertTrue(red[0] >= W / 2);
            scene.touch(red[0] - W / 2 + 5, red[1] + 5, false);
            frame();
            scene.touch(blue[0] + 5, blue[1] + 5, false);
            frame();
            // Player 1's keys (the arrows) and player 2's (A, D) each move his own player.
            screen.tecla(KeyEvent2.VK_RIGHT, true);
            screen.tecla(KeyEvent2.VK_A, true);
            Player ana = host.match.findItem(0);
            for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5); System.nanoTime() < end
                    && (ana.flags != 8 || caro.flags != 4); ) {
                frame();
                Thread.sleep(20);
            }
            assertEquals(Team.ROJO, ana.team);
            assertEquals(Team.AZUL, caro.team);
            assertEquals(8, ana.flags);
            assertEquals(4, caro.flags);
        } finally {
            screen.salir();
            server.close();
        }
    }

    @Test public void theClubsCrowdAndTheStormSoundWithTheMatchAndCheerTheOwnGoalUnderTheirVolumes() throws Exception {
        // A club and a storm chosen, every volume at 0: the own goal and a thunder come, and nothing is heard.
        AtomicLong[] line = SoundEngineTest.listen();
        settings.put("nh_clima", "tormenta");
        sound.crowdVolume = sound.chantVolume = sound.weatherVolume = 0;
        sound.setClub(true);
        sound.setWeather("tormenta");
        screen.renderer.weatherRenderer.flashTimeLeft = 0;
        room.match.engine.getBall().x = 100;
        beto.body.x = 73;
        beto.body.y = 0;
        beto.setFlags(16);
        // The thunder comes 0.45 to 2.25 s after the flash, in drawing time.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); System.nanoTime() < end
                && (room.match.engine.redGoals == 0 || screen.renderer.weatherRenderer.thunderCount == 0); ) {
            if (room.match.engine.redGoals == 0) synchronized (room.lock) { room.advanceFrames(1); }
            frame();
        }
        assertEquals(1, sound.centerPlays);
        assertEquals(1, sound.chantCount);
        assertTrue(screen.renderer.weatherRenderer.thunderCount > 0);
        long sent = line[1].get();
        SoundEngineTest.waitFor(() -> line[1].get() > sent + 600_000);
        assertEquals("at volume 0 nothing is heard", 0, line[0].get());
        SoundEngineTest.waitFor(sound::hasWeather);
        // The crowd, then the storm, each at its volume while the match is on screen.
        for (double[] volumes : new double[][]{{0.35, 0}, {0, 0.5}}) {
            sound.crowdVolume = sound.chantVolume = volumes[0];
            sound.weatherVolume = volumes[1];
            line[0].set(0);
            for (int i = 0; i < 100 && line[0].get() < 20_000; i++) frame();
            assertTrue(line[0].get() >= 20_000);
        }
        sound.stop();
    }

    @Test public void keysChatMenuAndLeaving() throws Exception {

        // The player-1 keys of the settings: the arrows run, X kicks.
        screen.tecla(KeyEvent2.VK_RIGHT, true);
        screen.tecla(KeyEvent2.VK_X, true);
        frame();
        assertEquals(GameAction.TYPE_TEAM_REMOVE, last().actionType);
        assertEquals(8 | 16, last().index);
        screen.tecla(KeyEvent2.VK_X, false);
        frame();
        assertEquals(8, last().index);
        // During a match the room menu waits behind its button.
        assertNotNull(scene.boxes.get("Menu"));
        assertNull(scene.boxes.get("Leave"));

        // Enter opens the chat, which lets the keys go; what is typed goes out as chat.
        screen.tecla(KeyEvent2.VK_ENTER, true);
        frame();
        assertEquals(0, last().index);
        for (char c : "hola".toCharArray()) assertTrue(screen.caracter(c));
        screen.tecla(KeyEvent2.VK_ENTER, true);
        assertEquals(GameAction.TYPE_TEAM_MOVE, last().actionType);
        assertEquals("hola", last().text);

        // The room's lines reach the chat; an emoji goes above the disc instead.
        room.log("Ana: buenas");
        room.log("Ana: " + EmojiManager.encodeCode(3));
        room.log("* Entró Caro");
        frame();
        assertEquals(2, screen.chat.visibleCount);

        // Esc opens the menu; Leave leaves the room.
        screen.tecla(KeyEvent2.VK_ESCAPE, true);
        frame();
        int[] leave = scene.boxes.get("Leave");
        assertNotNull(leave);
        scene.touch(leave[0] + 5, leave[1] + 5, false);
        frame();
        assertFalse(screen.enSala());
        assertEquals(RoomState.AFUERA, room.state);
    }

    @Test public void pPausesAndAdminLinesGoOutAsActions() throws Exception {
        screen.tecla(KeyEvent2.VK_P, true);
        assertEquals(GameAction.TYPE_ON_SWAP, last().actionType);
        assertTrue(last().flag);
        last().apply(room.match);
        screen.tecla(KeyEvent2.VK_P, true);
        assertFalse(last().flag);

        // A line that is an order goes out as its action; a mistyped one sends nothing and says how.
        screen.tecla(KeyEvent2.VK_ENTER, true);
        for (char c : "/goles 1".toCharArray()) screen.caracter(c);
        screen.tecla(KeyEvent2.VK_ENTER, true);
        assertEquals(GameAction.TYPE_ON_ORDER, last().actionType);
        assertEquals(0, last().index);
        assertEquals(1, last().secondValue);
        int before = sent.size();
        assertTrue(room.command("/camiseta verde 0 FFFFFF 00FF00"));
        assertEquals(before, sent.size());
        assertTrue(room.lines.get(room.lines.size() - 1).startsWith("* No se entiende"));
        assertTrue(room.command("/trabar quizas"));
        assertEquals(before, sent.size());
        assertTrue(room.command("/estadio nanduti-futsal-x3"));
        assertEquals(GameAction.TYPE_ON_PAYLOAD, last().actionType);
    }
}
