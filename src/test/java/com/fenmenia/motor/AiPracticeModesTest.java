/*
 * Runs headless matches, with input 0 on each tick, in the JUGADA, CIRCUITO and TIRADOR modes, and
 * checks that each one reaches an outcome within a tick limit.
 */
package com.fenmenia.motor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The practice modes, headless: a set play, a circuit, the shooter and the shootout each end a lap. */
public class AiPracticeModesTest {

    /**
     * Stops at the first outcome and returns null if the ticks run out before one comes.
     */
    private static Match.Outcome run(Match m, int ticks) {
        for (int t = 0; t < ticks && m.outcome == null; t++) m.tick(0);
        return m.outcome;
    }

    @Test
    public void everyModeRunsToItsOutcome() throws Exception {
        Match play = new Match(null, null, 3);
        play.formationId = 2;
        play.setMode(Match.Mode.JUGADA, MatchSimulator.EvolutionTrainer.courtFor(7));
        assertEquals("the scripted play scores", Match.Outcome.GOL, run(play, 2400));

        Circuit circuit = Circuit.get(2);
        assertTrue(circuit.validate().isEmpty());
        Match lap = new Match(null, null, 3);
        lap.circuitIndex = 2;
        lap.setMode(Match.Mode.CIRCUITO, Stadium.fromJson(circuit.toJson()));
        // The limit leaves ten ticks past timeLimit × 60, so a lap that runs out of time still
        // ends.
        assertNotNull("a circuit ends with the goal or the clock", run(lap, circuit.timeLimit * 60 + 10));

        // Levels 0 and 1.
        for (int level = 0; level < 2; level++) {
            Match shots = new Match(null, null, 3);
            shots.shooterLevel = level;
            shots.setMode(Match.Mode.TIRADOR, MatchSimulator.EvolutionTrainer.courtFor(3));
            assertNotNull(run(shots, 700));
            // The outcome lasts one tick; the next one starts another attempt.
            shots.tick(0);
            assertEquals(null, shots.outcome);
            // The first attempt has been counted once its outcome clears.
            assertEquals(1, shots.shooter.attempts);
        }
    }
}
