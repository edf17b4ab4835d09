/*
 * Round-trips GameActions through ByteWriter and ByteReader with send, then applies the read copy
 * to one BoardState. Each handler callback is recorded as a line in heard, and the final assertion
 * checks their order and count. checksumTellsBoardsApart writes and copies a board after 30
 * updates. The checksum must survive both and must change when the ball moves or a player's flags
 * change.
 */
package com.fenmenia.motor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class GameActionModelTest {

    private final BoardState board = new BoardState();
    private final List<String> heard = new ArrayList<>();
    /**
     * Each callback becomes one line in heard, so a callback fired twice or out of order breaks
     * the last assertion of everyKindTravelsAndApplies.
     */
    private final GameAction.ActionHandler handler = new GameAction.ActionHandler() {
        @Override public void onJoin(Player p) { heard.add("join " + p.name); }
        @Override public void onChat(Player by, String m) { heard.add(by.name + ": " + m); }
        @Override public void onLock(boolean ok) { heard.add("sum " + ok); }
        @Override public void onPlace(Player p, boolean lock) { heard.add("place " + p.name + " " + lock); }
        @Override public void onRemove(Player p, String why, boolean ban, Player by) { heard.add("out " + p.name + " " + why); }
    };

    /** Writes the action, reads it back and applies the copy, as RoomHost and the replays do. */
    private void send(int actor, GameAction action) {
        ByteWriter w = new ByteWriter();
        action.write(w);
        ByteReader r = new ByteReader(w.toByteArray());
        GameAction back = GameAction.read(r);
        // Zero bytes left proves that read consumed exactly what write produced.
        assertEquals(0, r.remaining());
        // The actor is set on the read copy just before applying, so each call picks who performs
        // the action.
        back.actorId = actor;
        back.applyTo(board, handler);
    }

    /**
     * Every action built here gets label "py" and tag "A" + index. So ana, sent with index 1,
     * displays as "A1 py".
     */
    private static GameAction of(int type, int index, String text, boolean flag, int... order) {
        GameAction a = new GameAction();
        a.actionType = type;
        a.index = index;
        a.text = text;
        a.label = "py";
        a.tag = "A" + index;
        a.flag = flag;
        a.order = order;
        return a;
    }

    @Test
    public void everyKindTravelsAndApplies() {
        board.config = Stadium.forIndex(0);
        Player host = new Player("host", Team.ESPECTADOR);
        host.admin = true;
        board.items.add(host);
        for (String name : new String[] {"ana", "beto", "caro"}) {
            // The index is the board's size at each send, so the three joiners get ids 1, 2 and 3
            // after the host's 0.
            send(0, of(GameAction.TYPE_TEAM_INFO, board.items.size(), name, false));
        }
        Player ana = board.findItem(1), caro = board.findItem(3);
        assertEquals("A1 py", ana.displayName() + " " + ana.label);

        send(0, GameAction.ofTeamChange(1, Team.ROJO));
        // Beto (actor 2) moves himself to blue, and this is accepted. Caro (actor 3) tries to move
        // ana on the next line, and that is refused.
        send(2, GameAction.ofTeamChange(2, Team.AZUL));   // a player may pick his own team
        send(3, GameAction.ofTeamChange(1, Team.AZUL));   // but not move another one
        assertEquals(Team.ROJO, ana.team);
        // Before the shuffle, red holds ana and blue holds beto, while host and caro are watching.
        // The shuffle puts host on red and caro on blue.
        send(0, GameAction.ofShuffle());                  // even teams: the first two watchers
        assertEquals(Team.ROJO, host.team);
        assertEquals(Team.AZUL, caro.team);
        send(0, GameAction.ofTeamChange(0, Team.ESPECTADOR));

        send(0, GameAction.ofPair(0, 5));
        send(0, GameAction.ofPair(1, 200));
        send(0, GameAction.ofPayload(Stadium.forIndex(2)));
        send(0, GameAction.ofLock(true));
        send(0, GameAction.ofTogglePlayer(1, true));
        send(1, of(GameAction.TYPE_ON_LOCK, 0, null, true));
        send(1, GameAction.ofName("ZZZ"));
        send(0, GameAction.ofModifier(Team.ROJO, Jersey.solid(Team.AZUL)));
        send(0, GameAction.ofColor(3, 4, 5));
        send(1, GameAction.ofMessage("hola"));
        send(2, GameAction.ofInverted(true));
        send(0, of(GameAction.TYPE_ON_COLOR, 0, null, false, 40, 80));
        // Width 5 comes from the first pair; the 200 sent for the second pair reads back as height
        // 99. The name Small comes from the payload of stadium 2, and active comes from
        // ofLock(true).
        assertEquals("5 99 Small true", board.width + " " + board.height + " " + board.config.name + " " + board.active);
        assertTrue(ana.admin && ana.detached);
        // The name "ZZZ" sent by ana leaves her tag as "ZZ".
        assertEquals("ZZ", ana.tag);
        assertEquals(Team.AZUL.color, board.colors[1].stripes[0]);
        assertEquals("3 4 20", board.brightness + " " + board.opacity + " " + board.glow);
        // The TYPE_ON_COLOR action with order 40, 80 leaves the item at position 1 with index 80.
        assertEquals(80, board.items.get(1).index);

        send(1, GameAction.ofStart());
        // The engine is captured once, so the delay readings below come from the same MatchState.
        MatchState m = board.engine;
        send(1, GameAction.ofRemove(8));                  // input: right
        assertEquals(8, ana.flags);
        send(1, GameAction.ofHold(true));
        int paused = m.delay;
        send(1, GameAction.ofHold(false));
        assertEquals("120 119", paused + " " + m.delay);   // paused, then the resume countdown
        GameAction sum = of(GameAction.TYPE_TEAM_SET, 0, null, false);
        // The first send carries the board's own checksum, and the second carries it plus one. The
        // handler hears "sum true", then "sum false".
        for (int delta = 0; delta < 2; delta++) {
            sum.data = new ByteWriter().writeInt(board.checksum() + delta).toByteArray();
            send(0, sum);
        }
        // The body is kept before the removal so the test can check that it left the physics list.
        PhysicsBody caroBody = caro.body;
        send(1, GameAction.ofNamedToggle(3, "chau", true));
        assertNull(board.findItem(3));
        assertFalse(m.physics.bodies.contains(caroBody));
        // A pause drops the engine: board.engine is null afterwards.
        send(1, GameAction.ofPause());
        assertNull(board.engine);
        assertEquals("[join ana, join beto, join caro, ana: hola, place beto true, sum true, sum false, out caro chau]",
                heard.toString());
    }

    @Test
    public void checksumTellsBoardsApart() throws Exception {
        board.config = Stadium.fromJson(StadiumJsonTest.json("nanduti-futsal-x3"));
        for (Team team : new Team[] {Team.ROJO, Team.AZUL}) board.items.add(new Player("p" + team.id, team));
        // The engine must exist before update can advance the match 30 times.
        board.ensureEngine();
        for (int i = 0; i < 30; i++) board.update();
        // The whole room travels and reads back the same.
        ByteWriter w = new ByteWriter();
        board.write(w);
        BoardState read = BoardState.read(new ByteReader(w.toByteArray()));
        assertEquals(board.checksum(), read.checksum());
        BoardState copy = board.copy();
        assertEquals(board.checksum(), copy.checksum());
        // Moving the ball by one unit in the copy must change its checksum.
        copy.engine.getBall().x += 1;
        assertNotEquals(board.checksum(), copy.checksum());
        // Changing only player 1's flags in the read board must change its checksum as well.
        read.items.get(1).flags = 4;
        assertNotEquals(board.checksum(), read.checksum());
    }
}
