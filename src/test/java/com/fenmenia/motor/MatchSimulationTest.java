/*
 * Drives MatchState directly, without a room or network. start adds the players and a listener
 * that logs each event as a string, then restarts on a stadium. kickInto places the ball and
 * kicker and steps until a goal, while run steps until a count or the end of the match. The tests
 * check goal counting and kick-offs, the score and time limits, contact events, gravity and
 * kickback, and fixed overlapping discs.
 */
package com.fenmenia.motor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MatchSimulationTest {

    private final List<String> events = new ArrayList<>();
    /**
     * The two players are reused for every stadium in the first test; restart repositions them
     * each time.
     */
    private final Player red = new Player("rojo", Team.ROJO), blue = new Player("azul", Team.AZUL);

    private MatchState start(Stadium stadium, Player... players) {
        MatchState m = new MatchState();
        for (Player p : players) m.players.add(p);
        m.listener = new MatchState.MatchListener() {
            @Override public void onGoal(Team team) { events.add("goal " + team.id); }
            @Override public void onTimeout() { events.add("timeout"); }
            @Override public void onMatchWon(Team winner) { events.add("won " + winner.id); }
            @Override public void onHit(Player p) { events.add("hit " + p.name); }
            @Override public void onTouch(Player p) { events.add("touch " + p.name); }
            @Override public void onContact(Contact c) { events.add("contact " + c.player.name); }
            @Override public void onRelease(Contact c) { events.add("release " + c.player.name); }
            @Override public void onReset() { events.add("reset"); }
        };
        // The restart comes after the players and listener are set. It fires onReset, which
        // contactsGravityAndKickbackOfPlayers checks for.
        m.restart(stadium);
        return m;
    }

    /** Puts the ball 70 short of the goal that team defends, the kicker just behind it, and kicks. */
    private static void kickInto(MatchState m, Player kicker, Team team) {
        // Takes the x of the goal owned by the given team. For example, a goal at x = 300 puts the
        // ball at 230, and one at -300 puts it at -230.
        double goalX = m.arena.goals.get(0).team == team ? m.arena.goals.get(0).x : m.arena.goals.get(1).x;
        PhysicsBody ball = m.getBall();
        ball.x = goalX - 70 * Math.signum(goalX);
        ball.y = ball.vx = ball.vy = 0;
        // Places the kicker on the far side of the ball from the goal, 2 units clear of touching
        // it.
        kicker.body.x = ball.x - Math.signum(goalX) * (ball.radius + kicker.body.radius + 2);
        kicker.body.y = kicker.body.vx = kicker.body.vy = 0;
        for (Player other : m.players) {
            // Every other player is moved to half the goal's x on the opposite side, 150 down.
            if (other != kicker) { other.body.x = -goalX / 2; other.body.y = 150; }   // out of the way
        }
        // Flag 16 is kick, held for up to 200 ticks or until the goal.
        kicker.setFlags(16);
        for (int tick = 0; tick < 200 && m.phase != MatchState.STAGE_GOAL; tick++) m.step();
        kicker.setFlags(0);
        // Fails if no goal came within 200 ticks.
        assertEquals(MatchState.STAGE_GOAL, m.phase);
        // The goal counts once the centre is past the line, not before.
        assertTrue(Math.abs(ball.x) >= Math.abs(goalX));
    }

    private static void run(MatchState m, int ticks) {
        // Stops early once the match is finished, so extra ticks after the end are harmless.
        for (int i = 0; i < ticks && !m.isFinished(); i++) m.step();
    }

    @Test
    public void kicksIntoEachGoalCountForTheRightTeamThenEndsOnTheScoreLimit() throws Exception {
        for (Stadium stadium : new Stadium[] {Stadium.forIndex(0),
                Stadium.fromJson(StadiumJsonTest.json("nanduti-futsal-x3")),
                Stadium.fromJson(StadiumJsonTest.json("nanduti-futsal-x7"))}) {
            events.clear();
            MatchState m = start(stadium, red, blue);
            // With a limit of 2, the third kick below, making it 2-1 for red, ends the match.
            m.goalLimit = 2;
            // Kick-off: red at -x, blue at +x, and the ball stays until it is touched.
            assertTrue(red.body.x < 0 && blue.body.x > 0);
            // Ten ticks without a touch must leave the phase at STAGE_READY.
            run(m, 10);
            assertEquals(MatchState.STAGE_READY, m.phase);

            kickInto(m, red, Team.AZUL);
            // The score reads blue-red, so red's kick into blue's goal gives 0-1. The events also
            // record "goal 1", which makes 1 red's team id as printed.
            assertEquals("0-1", m.blueGoals + "-" + m.redGoals);
            assertTrue(events.contains("hit rojo") && events.contains("touch rojo") && events.contains("goal 1"));
            // After the pause the ball and players go back for blue's kick-off.
            run(m, 150);
            assertEquals(MatchState.STAGE_READY, m.phase);
            assertEquals(0, m.getBall().x, 0);
            // The team that conceded, blue, takes the next kick-off.
            assertEquals(Team.AZUL, m.serveTeam);

            kickInto(m, blue, Team.ROJO);
            assertEquals("1-1", m.blueGoals + "-" + m.redGoals);
            run(m, 150);
            kickInto(m, red, Team.AZUL);
            // 150 ticks for the goal pause, plus 300 more to reach the finish; "won 1" names red.
            run(m, 150 + 300);
            assertTrue(m.isFinished() && events.contains("goal 2") && events.contains("won 1"));
        }
    }

    @Test
    public void endsOnTheTimeLimitOnlyWhenNotDrawn() {
        MatchState draw = start(Stadium.forIndex(0), red, blue);
        draw.timeLimitMinutes = 1;
        // A tiny ball speed counts as the kick-off being taken, so the clock runs.
        draw.getBall().vx = 0.01;   // kick-off taken
        // 3610 ticks: one minute at 60 ticks a second, plus 10. At 0-0 the match is expected to
        // play on.
        run(draw, 60 * 60 + 10);
        assertEquals(MatchState.STAGE_PLAY, draw.phase);   // 0-0 plays on

        MatchState m = start(Stadium.forIndex(0), red, blue);
        m.timeLimitMinutes = 1;
        kickInto(m, red, Team.AZUL);
        run(m, 150);
        m.getBall().vx = 0.01;
        // After red's goal the match ends on time, with the elapsed time within 0.02 s of 60.
        run(m, 60 * 60 + 300);
        assertTrue(m.isFinished());
        assertEquals(60, m.elapsedSeconds, 0.02);
        assertTrue(events.contains("timeout") && events.contains("won 1"));
    }

    @Test
    public void contactsGravityAndKickbackOfPlayers() {
        Stadium s = Stadium.fromJson("{\"playerPhysics\":{\"gravity\":[0.05,0],\"kickback\":2}}");
        MatchState m = start(s, red);
        assertTrue(events.contains("reset"));
        // The stadium's player gravity is applied as a constant force on the body.
        assertEquals("0.05 0.0", red.body.fx + " " + red.body.fy);
        PhysicsBody ball = m.getBall();
        // Red starts exactly touching the ball, so the first step reports contact. Moving the ball
        // 100 away makes the next step report release.
        red.body.x = ball.x - ball.radius - red.body.radius;
        m.step();
        ball.x += 100;
        m.step();
        assertTrue(events.contains("contact rojo") && events.contains("release rojo"));

        ball.x = ball.y = ball.vx = ball.vy = 0;
        red.body.x = -ball.radius - red.body.radius - 2;
        red.body.y = red.body.vx = red.body.vy = 0;
        // With kickback 2 and an inverse mass of 0.5, one kick step gives vx = (-1 + 0.05) × 0.96
        // = -0.912.
        red.setFlags(16);
        m.step();
        // Recoil of kickback × invMass (0.5), then gravity and damping.
        assertEquals((-2 * 0.5 + 0.05) * 0.96, red.body.vx, 1e-12);
    }

    @Test
    public void twoFixedPostsThatOverlapStayWhereTheyAre() {
        // Two immovable discs, 5 units apart. The test expects bodies 1 and 2 to stay at 100 and
        // 105 after a step, even though they overlap.
        Stadium s = Stadium.fromJson("{\"discs\":[{\"pos\":[100,0],\"invMass\":0},{\"pos\":[105,0],\"invMass\":0}]}");
        MatchState m = start(s, red);
        m.step();
        assertEquals("100.0 105.0", m.physics.bodies.get(1).x + " " + m.physics.bodies.get(2).x);
    }
}
