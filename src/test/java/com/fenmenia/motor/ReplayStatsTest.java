/*
 * Records a short match on the Classic stadium with ReplayRecorder and saves it. It then reads the
 * file back by hand, as a header of magic, version and frame count followed by a zlib body of goal
 * events, the starting board and frame-spaced actions. That body is replayed onto a fresh board,
 * which must end with the live board's checksum. It also runs MatchStats' "gente" command over a
 * folder with standard output captured and checks the replay, kick and shot counts it prints. The
 * field live keeps the board of the latest recording, so the second test can check that board's
 * score.
 */
package com.fenmenia.motor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReplayStatsTest {
    /**
     * Each test gets its own directory, which JUnit deletes afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Overwritten by every record call, so it always holds the board of the last recording made.
     */
    private BoardState live;

    /** Records a match on Classic, red (id 1) against blue (id 2): the ball starts at ballX with
     * red just behind it, and at frame at red's input becomes input. */
    private byte[] record(double ballX, int input, int at, int frames) {
        live = new BoardState();
        live.config = Stadium.forIndex(0);
        for (Team team : new Team[] {Team.ROJO, Team.AZUL}) {
            Player p = new Player("p" + team.id, team);
            p.id = team.id;
            live.items.add(p);
        }
        live.ensureEngine();
        live.engine.getBall().x = ballX;
        // Red stands 27 units left of the ball; with ballX 300, red is at x 273.
        live.items.get(0).body.x = ballX - 27;
        live.items.get(1).body.y = 150;
        ReplayRecorder rec = new ReplayRecorder(live, 0);
        // The frame is kept in a one-element array so the goal listener can read the value the
        // loop keeps advancing.
        long[] frame = {0};
        live.setMode(new MatchState.MatchListener() {
            @Override public void onGoal(Team team) { rec.recordEvent(frame[0], team); }
        });
        for (; frame[0] < frames; frame[0]++) {
            // The action is recorded and applied before that frame's update, so the recording
            // places it exactly where the live board saw it.
            if (frame[0] == at) {
                GameAction keys = GameAction.ofRemove(input);
                keys.actorId = 1;
                rec.recordFrame(frame[0], keys);
                keys.apply(live);
            }
            live.update();
        }
        return rec.toBytes(frames);
    }

    private static String gente(File dir) throws Exception {
        // The map is static, so counts from an earlier run would otherwise add to this one.
        MatchStats.statsByCount.clear();
        PrintStream out = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        System.setOut(new PrintStream(text, true, "UTF-8"));
        try {
            MatchStats.main(new String[] {"motor", "gente", dir.getPath(), "1"});
        } finally {
            System.setOut(out);
        }
        return text.toString("UTF-8");
    }

    @Test
    public void recordedMatchReadsBackAndGivesItsStatistics() throws Exception {
        Path saved = ReplayRecorder.saveReplay(record(300, 16, 5, 100), tmp.getRoot().toPath());
        assertTrue(saved.getFileName().toString().matches("HBReplay-.*\\.hbr2"));
        // Read back as MatchStats does, and replayed to the same room.
        ByteReader in = new ByteReader(Files.readAllBytes(saved));
        assertEquals("HBR2", new String(in.readBytes(4), "US-ASCII"));
        assertEquals(ReplayRecorder.VERSION, in.readUnsignedInt());
        assertEquals(100, in.readUnsignedInt());
        ByteReader rec = new ByteReader(Zlib.inflate(in.readRemaining()));
        // The body begins with the event count, then each event's frame as a varint, which is
        // skipped here, and its team byte.
        assertEquals(1, rec.readUnsignedShort());   // one event: red's goal
        rec.readVarInt();
        assertEquals(Team.ROJO.id, rec.readUnsignedByte());
        BoardState board = BoardState.read(rec);
        int frame = 0;
        while (rec.remaining() > 0) {
            // Each record holds the number of frames to advance before its action, then the actor
            // id, then the action itself.
            for (int i = rec.readVarInt(); i > 0; i--, frame++) board.update();
            int actor = rec.readUnsignedShort();
            GameAction action = GameAction.read(rec);
            action.actorId = actor;
            action.apply(board);
        }
        // Runs the remaining frames up to the 100 stored in the header, so both boards have seen
        // the same number of updates.
        for (; frame < 100; frame++) board.update();
        assertEquals(1, board.engine.redGoals);
        assertEquals(live.checksum(), board.checksum());

        String out = gente(tmp.getRoot());
        assertTrue(out, out.contains(": 1 partidos rejugados, 0 no se pudieron"));
        assertTrue(out, out.contains("=== 1 POR EQUIPO \u00b7 1 partidos"));
        assertTrue(out, out.contains("patadas 1 "));
        assertTrue(out, out.contains("tiros 1 (a la boca 100 %, gol 100 %)"));
    }

    @Test
    public void aShotAtTheEndOfOneReplayIsNotCreditedInTheNext() throws Exception {
        File dir = tmp.newFolder();
        // a: red shoots late, and the replay ends before the ball gets there.
        Files.write(new File(dir, "a.hbr2").toPath(), record(200, 16, 300, 305));
        // b: red runs the ball into the goal early, without kicking it.
        Files.write(new File(dir, "b.hbr2").toPath(), record(330, 8, 5, 150));
        // By now live holds replay b's board, so this confirms b really ended in a red goal.
        assertEquals(1, live.engine.redGoals);
        String out = gente(dir);
        assertTrue(out, out.contains(": 2 partidos rejugados, 0 no se pudieron"));
        // One shot on target and no goal credited shows that a's late shot did not pick up b's
        // goal.
        assertTrue(out, out.contains("tiros 1 (a la boca 100 %, gol 0 %)"));
    }
}
