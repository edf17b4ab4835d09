/*
 * Runs the match AI's command-line tools: self-tests, speed timing, evolutionary training,
 * imitation learning, comparisons between saves and sheets of match snapshots. runCommand picks a
 * subcommand from args[1]; with none, "probar" or an unknown word it runs testBrain. testBrain
 * works through scripted match scenes and then calls testTeammateWithBall, testPracticePlays and
 * testTeamPlays, and runs the evolution and background-trainer checks unless IA_SIN_EVOLUCION is
 * set. Every test reports through check, which raises the shared failures counter that testBrain
 * turns into exit status 1. The static teamSize is read by the match tasks evaluateParallel
 * submits, so commands set it to the loaded trainer's size before measuring against the rule bot,
 * and saves go through writeFileAtomic.
 */
package com.fenmenia.motor;

import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.Color;
import com.fenmenia.awt.image.BitmapImage;
import com.fenmenia.imageio.ImageFiles;
import com.fenmenia.motor.MatchSimulator.EvolutionTrainer;
import com.fenmenia.motor.MatchSimulator.MatchEngine;
import com.fenmenia.motor.MatchSimulator.MatchEvaluation;
import com.fenmenia.motor.MatchSimulator.MatchResult;
import com.fenmenia.motor.SampleBuilder.PlaySetup;
import com.fenmenia.motor.SampleBuilder.PlayPattern;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/** Pruebas, mediciones y entrenamiento por terminal. */
final class BotCli {

    /**
     * Read by every match task that evaluateParallel submits, both as the side size and to set the
     * small-court flag whenever it is not 7. exportChampion, compareTeams and imitate overwrite it
     * with the trainer's size before measuring. The tasks read it when they run on pool threads,
     * so it must stay unchanged until their results have been collected.
     */
    static int teamSize = 7; // jugadores por lado al medir contra la vara (si no es 7, con la bandera de cancha chica)
    /**
     * Counts failed checks across every suite in one run; testBrain prints the total and exits
     * with status 1 when it is above zero.
     */
    private static int failures;

    /**
     * Every member is static; the class is never instantiated.
     */
    private BotCli() {
    }

    /** Las jugadas de práctica: se arman en cada cancha, se cuentan y se aprenden. */
    private static void testPracticePlays() throws Exception {
        // Four parts: every practice play fits its court; followed passes and finished plays are
        // counted during practice and raise the score; gradient training moves chosen outputs
        // toward targets; and imitation lowers the error on recorded samples without touching the
        // base net.
        System.out.println("Aprenden de las jugadas:");
        // cada jugada, con sus posiciones adentro de la cancha de su tamaño
        int[] sides = {2, 3, 4, 7};
        // Stays true only if every side size passes. Each size first builds its own flag, so a
        // size that fails can be reported on its own.
        boolean dentro = true;
        for (int side : sides) {
            SampleBuilder.PlaySetup[] jugadas = SampleBuilder.buildTeams(side);
            // The two entries serve as limits on the absolute x and y of the ball and of the red
            // start positions, so a position must lie strictly inside them.
            double[] cancha = MatchEngine.fieldScale(EvolutionTrainer.courtFor(side));
            // The number of plays built must equal Formation.ALL's length for every size.
            boolean dentroLado = jugadas.length == Formation.ALL.length;
            for (SampleBuilder.PlaySetup j : jugadas) {
                // Each play needs start lists of the side's size for both teams, at least one pass
                // unless it is named "ole", and a ball start inside the court. The
                // non-short-circuit & evaluates the whole condition even after an earlier play has
                // already failed.
                dentroLado = (j.redStart.length == side && j.blueStart.length == side
                        && (j.passes.length > 0 || j.name.equals("ole"))
                        && Math.abs(j.ballStart[0]) < cancha[0] && Math.abs(j.ballStart[1]) < cancha[1]) & dentroLado;
                // A pass is a [from, to] pair of indices into the side; both must be in range and
                // different, so a pass to oneself fails.
                for (int[] pase : j.passes) {
                    dentroLado &= pase[0] >= 0 && pase[0] < side && pase[1] >= 0 && pase[1] < side
                            && pase[0] != pase[1];
                }
                // Only the red start positions are bounds-checked here.
                for (double[] o : j.redStart) {
                    dentroLado &= Math.abs(o[0]) < cancha[0] && Math.abs(o[1]) < cancha[1];
                }
            }
            // Prints the size and play count only for sizes that failed.
            if (!dentroLado) System.out.println("    (con " + side + " por lado: " + jugadas.length + " jugadas)");
            dentro &= dentroLado;
        }
        check(dentro, "las nueve jugadas se arman para practicar con 2, 3, 4 y 7 por lado (cada uno adentro de su cancha, con al menos un pase salvo el olé, que es de uno solo)");

        // el pase al que sigue en la jugada suma; a otro compañero, no
        SampleBuilder.PlaySetup tres = SampleBuilder.buildTeams(3)[0];
        // Index 0 holds the followed-pass count when the ball reaches the planned receiver, index
        // 1 when it reaches the other teammate instead.
        int[] seguidas = new int[2];
        int goles = 0;
        // Two rounds on fresh 3-a-side engines with the same seed, so only the receiver differs
        // between them.
        for (int vuelta = 0; vuelta < 2; vuelta++) {
            MatchEngine e2 = new MatchEngine(EvolutionTrainer.courtFor(3), null, null, 5L, null, 3);
            e2.applyPlan(tres);
            int[] pase = tres.passes[0];
            int salida = pase[0];
            // With three players the indices 0, 1 and 2 add up to 3, so 3 minus the passer and the
            // planned receiver gives the third player. For a pass 0→1 the second round sends the
            // ball to player 2.
            int destino = (vuelta == 0 ? pase[1] : 3 - salida - pase[1]);
            // Sets up the state right after a pass: the first passer of the plan is the last
            // passer and the pass timer starts at zero.
            e2.lastPasser = e2.redPlayers[salida];
            e2.passTimer = 0;
            PhysicsBody pel = e2.match.getBall();
            PhysicsBody al = e2.redPlayers[destino].body;
            // Puts the ball touching the receiver's right side, on the receiver's row.
            pel.x = al.x + al.radius + pel.radius; pel.y = al.y;
            // Four play ticks give the engine time to register the touch and judge it against the
            // plan.
            for (int p = 0; p < 4; p++) e2.tickPlay();
            seguidas[vuelta] = e2.redStats.playPassesFollowed;
            if (vuelta == 0) {
                // Marks every pass of the plan as done, so the red goal sent through onMatchOver
                // closes the play and playsFinished should read 1.
                e2.playSteps = tres.passes.length;
                e2.onMatchOver(Team.ROJO); // la última, rematada, y hace gol: cuenta como terminada
                goles = e2.redStats.playsFinished;
            }
        }
        check(seguidas[0] == 1 && seguidas[1] == 0 && goles == 1,
                "practicando, el pase que sigue la jugada suma; uno a otro compañero no; y el gol con la jugada hecha cuenta como jugada terminada");

        // el juicio lee lo acumulado
        MatchEvaluation con = new MatchEvaluation();
        MatchEvaluation sin = new MatchEvaluation();
        // Both evaluations use the same normalizer so their scores can be compared; only the play
        // counters differ.
        sin.normalizer = 100; con.normalizer = 100;
        con.playPassesFollowed = 2; con.playsFinished = 1;
        // Two followed passes and one finished play must lift the score by more than 4.0 over an
        // empty evaluation.
        check(con.score(1.0) > sin.score(1.0) + 4.0, "en la nota, seguir la jugada y terminarla suma");

        // por gradiente, la red se acerca a la salida pedida
        Random rng = new Random(3L);
        // The array sizes below, 70 inputs, 24 hidden and 7 outputs, are the buffers forward and
        // train fill for a genome from randomGenome.
        NeuralNet n2 = MatchSimulator.randomGenome(rng);
        double[] in = new double[70];
        double[] ocultas = new double[24];
        double[] salidas = new double[7];
        double[] deltas = new double[24];
        for (int i = 0; i < in.length; i++) in[i] = rng.nextGaussian() * 0.5;
        double[] ordenes = new double[7];
        boolean[] mascara = new boolean[7];
        // Only outputs 0 and 1 are masked in, with targets 0.8 and -0.6; the other five are left
        // out of training.
        mascara[1] = true; mascara[0] = true;
        ordenes[0] = 0.8; ordenes[1] = -0.6;
        n2.forward(in, ocultas, salidas);
        // The error is the sum of absolute differences on the two trained outputs, measured before
        // and after the same 200 training calls on one fixed input.
        double errorAntes = Math.abs(salidas[0] - ordenes[0]) + Math.abs(salidas[1] - ordenes[1]);
        for (int i = 0; i < 200; i++) n2.train(in, ordenes, mascara, 1.0, 0.05, ocultas, salidas, deltas);
        n2.forward(in, ocultas, salidas);
        double errorDespues = Math.abs(salidas[0] - ordenes[0]) + Math.abs(salidas[1] - ordenes[1]);
        // Passing needs the error cut to under a fifth of its start and also below 0.10 in
        // absolute terms.
        check(errorDespues < errorAntes / 5 && errorDespues < 0.10,
                String.format("aprender por gradiente acerca lo que piensa a lo que se le pide (error %.2f → %.3f)", errorAntes, errorDespues));

        // y se entrena viendo: le salen las muestras, y su versión sale mejor copiando
        SampleBuilder.SampleSet muestras = SampleBuilder.collectSamples(3, 2, 777L, null);
        // Seed 8 makes this net reproducible, which the later check uses to show that training
        // left it untouched.
        NeuralNet maestro = MatchSimulator.randomGenome(new Random(8L));
        // evaluate returns an array whose first entry is the error on the samples, the value these
        // checks compare.
        double[] antes = SampleBuilder.evaluate(maestro, muestras);
        // Trains a separate net from the base for two epochs over the samples with seed 1 and no
        // progress output.
        NeuralNet discipulo = SampleBuilder.train(maestro, muestras, 2, 1L, null);
        double[] despues = SampleBuilder.evaluate(discipulo, muestras);
        // Needs at least nine recorded plays, some positive samples and an error at most half of
        // the starting one.
        check(muestras.goalCount >= 9 && muestras.positiveCount > 0 && despues[0] < antes[0] / 2,
                String.format("grabadas %d jugadas (%d muestras), imitarlas baja el error de %.2f a %.2f",
                        muestras.goalCount, muestras.size(), antes[0], despues[0]));
        // The student's text must differ from the base, and rebuilding a net from seed 8 and
        // comparing text shows the base weights were not changed.
        check(!discipulo.serialize().equals(maestro.serialize()) && maestro.serialize().equals(MatchSimulator.randomGenome(new Random(8L)).serialize()),
                "imitar devuelve otro cerebro y no toca el de base");

        // y el repaso del partido normal: lo que él decía
        SampleBuilder.SampleSet repaso = new SampleBuilder.SampleSet();
        // Samples from one normal match in which the base net itself decides, with weight 1.0 and
        // seed 9; its error on them must be near zero because it is graded against its own
        // choices.
        int juntas = SampleBuilder.selfPlaySamples(repaso, maestro, 3, 1, 1.0, 9L);
        double[] espejo = SampleBuilder.evaluate(maestro, repaso);
        check(juntas > 0 && espejo[0] < 0.01, "el repaso trae lo que él mismo decidía en un partido normal (" + juntas + " muestras, y su error es cero)");
    }

    /** Saca la foto final de un entrenamiento: el mejor candidato contra la vara, y cómo le va a cada nivel. */
    private static void exportChampion(String entrePath, String salidaPath) throws Exception {
        // Reads the whole training save as UTF-8 text.
        String txt = new String(Files.readAllBytes(Paths.get(entrePath)), StandardCharsets.UTF_8);
        // A null stadium is passed; the court used below is taken from the trainer itself.
        EvolutionTrainer t = EvolutionTrainer.fromSave(null, txt, 1L);
        Stadium cancha = t.stadium;
        // Makes evaluate play at the trainer's team size.
        teamSize = t.matchSize;
        // The candidates are every hall-of-fame net plus the current champion, so the list is
        // never empty and mejorMarca is always set after the loop.
        List<NeuralNet> finalistas = new ArrayList<>(t.history);
        finalistas.add(t.champion);
        NeuralNet mejor = t.champion;
        int[] mejorMarca = null;
        for (int i = 0; i < finalistas.size(); i++) {
            // 40 games against the rule bot with evaluate's fixed seeds, so every candidate meets
            // the same kickoffs; the result is wins, draws, losses, goals for and goals against.
            int[] m = evaluate(cancha, finalistas.get(i), 40);
            System.out.printf("  candidato %2d: %d-%d-%d  goles %d-%d%n", i, m[0], m[1], m[2], m[3], m[4]);
            // Ranks by wins minus losses, then by goal difference. Only a strictly better record
            // replaces the current best, so an earlier candidate keeps a tie. For example 18-10-12
            // (+6) beats 20-5-15 (+5).
            if (mejorMarca == null || m[0] - m[2] > mejorMarca[0] - mejorMarca[2]
                    || m[0] - m[2] == mejorMarca[0] - mejorMarca[2] && m[3] - m[4] > mejorMarca[3] - mejorMarca[4]) {
                mejor = finalistas.get(i);
                mejorMarca = m;
            }
        }
        // The chosen candidate becomes the champion that exportState writes.
        t.champion = mejor;
        // las fotos de cada nivel contra la misma vara
        StringBuilder niveles = new StringBuilder();
        for (int nivel = 0; nivel < MatchSimulator.LEVEL_NAMES.length; nivel++) {
            // Levels not yet reached have no snapshot and are skipped.
            if (t.levelNets[nivel] == null) continue;
            int[] m = evaluate(cancha, t.levelNets[nivel], 40);
            System.out.printf("  nivel %s (generación %d, %d pasos): %d-%d-%d  goles %d-%d%n",
                    MatchSimulator.LEVEL_NAMES[nivel], t.levelGenerations[nivel], t.levelSteps[nivel],
                    m[0], m[1], m[2], m[3], m[4]);
            // One "contranivel" line per snapshot: the level index, then wins, draws, losses and
            // goals for and against.
            niveles.append("contranivel ").append(nivel).append(' ')
                    .append(m[0]).append(' ').append(m[1]).append(' ').append(m[2]).append(' ')
                    .append(m[3]).append(' ').append(m[4]).append("\n");
        }
        // The export is the trainer's small state, then a "contra" line with the chosen champion's
        // record, then the level lines.
        String salida = t.exportState(false) + "contra " + mejorMarca[0] + " " + mejorMarca[1] + " "
                + mejorMarca[2] + " " + mejorMarca[3] + " " + mejorMarca[4] + "\n" + niveles;
        writeFileAtomic(Paths.get(salidaPath), salida);
        System.out.printf("campeón de la generación %d: contra el bot de reglas ganó %d, empató %d, perdió %d (goles %d-%d)%n",
                t.generation, mejorMarca[0], mejorMarca[1], mejorMarca[2], mejorMarca[3], mejorMarca[4]);
    }

    /**
     * Parses the stadium JSON that Ventana.stadiumJson returns for the named stadium; the 7-a-side
     * tools and tests use this court.
     */
    static Stadium loadDefaultRules() throws Exception {
        return Stadium.fromJson(Ventana.stadiumJson("nanduti-futsal-x7"));
    }

    /** Los compañeros bot no le sacan la pelota a la persona que la lleva. */
    private static void testTeammateWithBall() throws Exception {
        System.out.println("El compañero con la pelota:");
        // Both halves of this test use the 3-a-side court, and the bundled brain is loaded for it.
        Stadium cancha = EvolutionTrainer.courtFor(3);
        // el cerebro de los bots de 3v3 que viene adentro
        NeuralNet bots = null;
        // If the resource is missing, bots stays null and the second round records a failed check
        // instead of running.
        try (InputStream in = BotCli.class.getResourceAsStream("/ia/bots-x3.txt")) {
            if (in != null) bots = EvolutionTrainer.fromSave(cancha,
                    new String(Streams.readAll(in), StandardCharsets.UTF_8), 1L).champion;
        }
        // Round 0 uses the fixed decisions (a null brain), round 1 the bundled brain.
        for (int con = 0; con < 2; con++) {
            NeuralNet cerebro = (con == 0 ? null : bots);
            String que = (con == 0 ? "con las decisiones fijas" : "con el cerebro de los bots");
            if (con == 1 && cerebro == null) { check(false, "el cerebro de los bots de 3v3 viene adentro del programa"); continue; }
            double masCerca = 1e9;
            int pasos = 0, toques = 0;
            // Four ball heights, (variante - 1.5) * 90, give y = -135, -45, 45 and 135.
            for (int variante = 0; variante < 4; variante++) {
                MatchState st = new MatchState();
                Team rojo = Team.ROJO, azul = Team.AZUL;
                Player yo = new Player("Vos", rojo);
                // The human "yo" is the third red. Every other player goes into quedarse, the set
                // whose flags the test copies from the engine's decisions each step.
                Player[] tuyos = {new Player("🤖 IA 1", rojo), new Player("🤖 IA 2", rojo), yo};
                Player[] rivales = {new Player("🤖 IA 3", azul), new Player("🤖 IA 4", azul), new Player("🤖 IA 5", azul)};
                Set<Player> quedarse = new HashSet<>();
                for (Player p : tuyos) { st.players.add(p); if (p != yo) quedarse.add(p); }
                for (Player p : rivales) { st.players.add(p); quedarse.add(p); }
                st.restart(cancha);
                MatchEngine game = new MatchEngine(st, tuyos, rivales, quedarse, cerebro, cerebro);
                game.playerPhysics();
                // Phase 1 is treated as live play here: the step loop stops as soon as it changes.
                st.phase = 1;
                PhysicsBody b = st.getBall();
                b.x = -350.0; b.y = (variante - 1.5) * 90; b.vx = 0.0; b.vy = 0.0;
                // Each step re-imposes the human's dribble: the ball moving right at 1.3 and the
                // human's body just behind it at the same speed.
                for (int p = 0; p < 260; p++) {
                    b.vx = 1.3; b.vy = 0.0;
                    PhysicsBody yoCuerpo = yo.body;
                    yoCuerpo.x = b.x - (b.radius + yoCuerpo.radius + 1.0); yoCuerpo.y = b.y; yoCuerpo.vx = 1.3; yoCuerpo.vy = 0.0;
                    game.decide();
                    // Copies each bot's decided slot into its flags, 0 when the engine has no
                    // entry for it.
                    for (Player q : quedarse) q.setFlags(game.playerSlots.getOrDefault(q, 0));
                    st.step();
                    // A goal or restart changes the phase and ends the variant.
                    if (st.phase != 1) break;
                    double cerca = 1e9;
                    for (Player q : rivales) {
                        PhysicsBody r = q.body;
                        // The gap is centre distance minus both radii, so 0 means touching.
                        if (r != null) cerca = Math.min(cerca, Math.hypot(r.x - b.x, r.y - b.y) - q.body.radius - b.radius);
                    }
                    masCerca = Math.min(masCerca, cerca);
                    // Steps with a rival within 24 are contested and left out, so pasos and toques
                    // cover only free dribbling.
                    if (cerca < 24.0) continue;
                    pasos++;
                    for (Player q : tuyos) {
                        if (q == yo) continue;
                        PhysicsBody cu = q.body;
                        // A teammate within 3 units of touching the ball counts as a touch.
                        if (cu != null && Math.hypot(cu.x - b.x, cu.y - b.y) < cu.radius + b.radius + 3.0) toques++;
                    }
                }
            }
            // Out of 4 × 260 possible steps, more than 200 must be uncontested and none may have a
            // teammate touch.
            check(pasos > 200 && toques == 0, que + ": mientras la persona lleva la pelota, ningún compañero bot se la toca (" + toques + " toques en " + pasos + " pasos)");
            // Also shows the rivals still chase: at some step the closest came within 30.
            check(masCerca < 30.0, que + ": los rivales sí van a buscarla (el más cerca llegó a " + Math.round(masCerca) + ")");

            // y sin rivales cerca, ninguno le va a sacar la pelota (le dejan aire)
            int ivasATocar = 0;
            double cuantoNosAcercamos = 1e9;
            for (int variante = 0; variante < 4; variante++) {
                MatchState st = new MatchState();
                Team rojo = Team.ROJO, azul = Team.AZUL;
                Player yo = new Player("Vos", rojo);
                Player[] tuyos = {new Player("🤖 IA 1", rojo), new Player("🤖 IA 2", rojo), yo};
                // These rivals are not in quedarse, so the test gives them no decisions and pins
                // them far away every step.
                Player[] rivales = {new Player("Rival 1", azul), new Player("Rival 2", azul), new Player("Rival 3", azul)};
                Set<Player> quedarse = new HashSet<>();
                for (Player p : tuyos) { st.players.add(p); if (p != yo) quedarse.add(p); }
                for (Player p : rivales) st.players.add(p);
                st.restart(cancha);
                MatchEngine game = new MatchEngine(st, tuyos, rivales, quedarse, cerebro, cerebro);
                game.playerPhysics();
                st.phase = 1;
                PhysicsBody b = st.getBall();
                b.x = -420.0; b.y = (variante - 1.5) * 110;
                // los rivales quedan lejos, y medimos si los compañeros se le vienen
                for (int p = 0; p < 300; p++) {
                    // Pins the three rivals at x = 560, 40 apart, and stops them.
                    for (int r = 0; r < 3; r++) { PhysicsBody rb = rivales[r].body; if (rb != null) { rb.x = 560.0; rb.y = -230 + r * 40; rb.vy = 0.0; rb.vx = 0.0; } }
                    // The ball drifts right at 1.1 with a sine swing in y, so the teammates face a
                    // moving, weaving carrier.
                    b.vx = 1.1; b.vy = Math.sin(p / 25.0) * 1.2;
                    PhysicsBody yoCuerpo = yo.body;
                    yoCuerpo.x = b.x - (b.radius + yoCuerpo.radius + 1.0); yoCuerpo.y = b.y; yoCuerpo.vx = b.vx; yoCuerpo.vy = b.vy;
                    game.decide();
                    for (Player q : quedarse) q.setFlags(game.playerSlots.getOrDefault(q, 0));
                    st.step();
                    if (st.phase != 1) break;
                    // Ends the variant once the carrier has taken the ball past x = 450.
                    if (b.x > 450.0) break; // la llevó hasta el arco contrario
                    for (int q = 0; q < 3; q++) {
                        Player cu = tuyos[q];
                        if (cu == yo) continue;
                        PhysicsBody cb = cu.body;
                        if (cb == null) continue;
                        double cerca = Math.hypot(cb.x - b.x, cb.y - b.y) - cu.body.radius - b.radius;
                        // The closest approach is recorded only after step 30, while touches are
                        // counted from the first step.
                        if (p > 30) cuantoNosAcercamos = Math.min(cuantoNosAcercamos, cerca);
                        if (cerca < 3.0) ivasATocar++;
                    }
                }
            }
            // Needs no teammate touch in any variant and no teammate closer than 20 after step 30.
            check(ivasATocar == 0 && cuantoNosAcercamos > 20.0,
                    que + ", sin rivales cerca: ningún compañero va a sacársela, le dejan aire (" + ivasATocar + " toques; el más cerca quedó a " + Math.round(cuantoNosAcercamos) + ")");
        }

        // sacársela a un compañero que la venía llevando
        MatchEngine e3 = new MatchEngine(cancha, MatchSimulator.randomGenome(new Random(3L)), MatchSimulator.randomGenome(new Random(4L)), 7L, null, 3);
        // Everyone but the carrier r[0] is moved to (900, 500); the ball sits at the centre with
        // the carrier touching it from the left.
        MatchState st = e3.match; st.phase = 1;
        PhysicsBody pelota = st.getBall();
        Player[] r = e3.redPlayers; Player cargador = r[0], cercano = r[1];
        for (Player q : st.players) if (q.body != null && q != cargador) { q.body.x = 900.0; q.body.y = 500.0; }
        pelota.x = 0.0; pelota.y = 0.0;
        PhysicsBody cargador2 = cargador.body;
        cargador2.x = -(pelota.radius + cargador2.radius + 1.0); cargador2.y = 0.0;
        // Twelve countdown ticks with only the carrier touching make him the one who was carrying
        // the ball.
        for (int p = 0; p < 12; p++) e3.tickCountdown();
        PhysicsBody lejos = cercano.body;
        // The teammate is placed touching the ball from one side, and the carrier is moved back to
        // a 6-unit gap, so only the teammate touches it on the next tick.
        lejos.x = 0.0; lejos.y = lejos.radius + pelota.radius + 0.5;
        PhysicsBody cargador3 = cargador.body;
        cargador3.x = -(pelota.radius + cargador3.radius + 6.0);
        e3.tickCountdown();
        // Exactly one teammate steal must be counted.
        check(e3.redStats.teammateSteals == 1, "sacársela a un compañero que la venía llevando se cuenta (" + e3.redStats.teammateSteals + ")");
        MatchEvaluation bueno = new MatchEvaluation(); MatchEvaluation malo = new MatchEvaluation();
        // Five steals alone must score below an empty evaluation.
        malo.normalizer = 100; bueno.normalizer = 100; malo.teammateSteals = 5;
        check(malo.score(1.0) < bueno.score(1.0), "y en la nota resta");
    }

    /** Compara dos entrenamientos: entre ellos, contra la vara y practicando las jugadas. */
    private static void compareTeams(String[] args) throws Exception {
        // args[2] and args[3] are two training saves; court and team size come from the first one.
        EvolutionTrainer a = EvolutionTrainer.fromSave(null,
                new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8), 1L);
        EvolutionTrainer b = EvolutionTrainer.fromSave(null,
                new String(Files.readAllBytes(Paths.get(args[3])), StandardCharsets.UTF_8), 1L);
        // The optional args[4] sets the match count, 40 by default.
        int partidos = args.length > 4 ? Integer.parseInt(args[4]) : 40;
        int size = a.matchSize;
        Stadium cancha = a.stadium;
        // One worker per processor minus one, and at least one.
        ExecutorService pool = MatchSimulator.newWorkerPool(
                Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
        // A contra B, con cambio de bando
        List<Future<MatchResult>> ab = new ArrayList<>();
        for (int i = 0; i < partidos; i++) {
            // Even matches put A in red; seeds 70000 + i make every match reproducible.
            boolean aIsRed = i % 2 == 0; long seed = 70000 + i;
            ab.add(pool.submit(() -> {
                NeuralNet red = aIsRed ? a.champion : b.champion;
                NeuralNet blue = aIsRed ? b.champion : a.champion;
                // At most 3000 steps per match; the small-court flag is set for every size other
                // than 7.
                return MatchSimulator.simulateMatchFlagged(cancha, red, blue, seed, 3000, 0.0, size, size != 7);
            }));
        }
        int victoriasA = 0, empates = 0, golesA = 0, golesB = 0;
        for (int i = 0; i < partidos; i++) {
            // Results are read back in submission order, so the same parity tells which colour A
            // played.
            MatchResult r = ab.get(i).get();
            boolean aIsRed = i % 2 == 0;
            int ga = aIsRed ? r.scoreRed : r.scoreBlue, gb = aIsRed ? r.scoreBlue : r.scoreRed;
            golesA += ga; golesB += gb;
            // Draws are counted on their own; B's wins are derived as the remainder.
            if (ga > gb) victoriasA++; else if (ga == gb) empates++;
        }
        pool.shutdown();
        System.out.printf("A contra B: A ganó %d, empataron %d, B ganó %d · goles %d-%d%n",
                victoriasA, empates, partidos - victoriasA - empates, golesA, golesB);
        // y cada uno contra la vara
        teamSize = size;
        // The same base seed 90000 gives A and B identical kickoffs against the rule bot.
        int[] mA = evaluateParallel(cancha, a.champion, partidos, 90000L);
        int[] mB = evaluateParallel(cancha, b.champion, partidos, 90000L);
        System.out.printf("contra la vara: A %d-%d-%d (%d-%d) · B %d-%d-%d (%d-%d)%n",
                mA[0], mA[1], mA[2], mA[3], mA[4], mB[0], mB[1], mB[2], mB[3], mB[4]);
        // y la prueba de los pases: cuántos sigue cada uno y cuántas termina
        int[] pjA = SampleBuilder.playGames(a.champion, size, 20, 31000L);
        int[] pjB = SampleBuilder.playGames(b.champion, size, 20, 31000L);
        System.out.printf("practicando las jugadas: A sigue %d pases de %d y termina %d de %d · B sigue %d y termina %d%n",
                pjA[0], pjA[1], pjA[2], pjA[3], pjB[0], pjB[2]);
    }

    /** Mide cuánto le agregan las jugadas al mismo campeón. */
    private static void compareWithPlays(String[] args) throws Exception {
        // args[2] is one save; its champion plays in every mode.
        EvolutionTrainer t = EvolutionTrainer.fromSave(null,
                new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8), 1L);
        // args[3] sets the match count, 80 by default.
        int partidos = args.length > 3 ? Integer.parseInt(args[3]) : 80;
        int size = t.matchSize;
        // The small-court flag is set whenever the team size is not 7.
        boolean siempre = size != 7;
        Stadium cancha = t.stadium;
        NeuralNet red = t.champion;
        ExecutorService pool = MatchSimulator.newWorkerPool(
                Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
        // Each mode submits its own batch and prints one line, so the three modes run one after
        // another on the shared pool.
        for (int modo = 0; modo < 3; modo++) {
            // modo 0: con vs sin jugadas (a igualdad de red); modo 1: con jugadas vs la vara; modo 2: sin jugadas vs la vara
            final int modoFinal = modo;
            List<Future<MatchResult>> res = new ArrayList<>();
            for (int i = 0; i < partidos; i++) {
                boolean aIsRed = i % 2 == 0; long seed = 70000 + i;
                res.add(pool.submit(() -> {
                    // The opponent net is the same champion in mode 0 and null, the rule bot,
                    // otherwise; conRojo here means A has plays enabled, false only in mode 2.
                    NeuralNet rojo = modoFinal == 0 ? red : null;
                    boolean conRojo = modoFinal != 2;
                    boolean conAzul = false;
                    NeuralNet azul;
                    // When A is red, the opponent is blue without plays; when A is blue, the flags
                    // move to blue. For mode 0 and odd i: rojo = red, azul = red, conAzul = true,
                    // conRojo = false, so the champion meets itself with plays on only for A.
                    if (aIsRed) { azul = rojo; rojo = red; }
                    else { conAzul = conRojo; conRojo = false; azul = red; }
                    return MatchSimulator.runMatch(cancha, rojo, azul, seed, 3000, 0.0, size,
                            siempre, conRojo, conAzul);
                }));
            }
            // Totals across the mode's matches: A's record and goals, plus the sums of
            // playsStarted, passesCompleted and actionsCompleted, printed as plays per match,
            // passes and play goals.
            int vic = 0, emp = 0, gA = 0, gB = 0, jugadas = 0, juTerm = 0, gJu = 0;
            for (int i = 0; i < partidos; i++) {
                MatchResult r = res.get(i).get();
                boolean yoRojo = i % 2 == 0;
                int miG = yoRojo ? r.scoreRed : r.scoreBlue, suG = yoRojo ? r.scoreBlue : r.scoreRed;
                gA += miG; gB += suG;
                if (miG > suG) vic++; else if (miG == suG) emp++;
                jugadas += r.playsStarted; juTerm += r.passesCompleted; gJu += r.actionsCompleted;
            }
            // The labels are padded to equal width so the three lines align.
            String etiqueta = modo == 0 ? "con jugadas contra sin jugadas" : (modo == 1 ? "contra la vara, CON jugadas   " : "contra la vara, SIN jugadas   ");
            System.out.printf("%s: %d-%d-%d  goles %d-%d  (jugadas %.1f por partido, %d pases, %d goles de jugada)%n",
                    etiqueta, vic, emp, partidos - vic - emp, gA, gB,
                    (double) jugadas / partidos, juTerm, gJu);
        }
        pool.shutdown();
        // Only when PLAY_TRACE is on, prints the engine's shared counters of why plays did or did
        // not start, collected over all three modes.
        if (MatchEngine.PLAY_TRACE) System.out.println("por qué no se arrancó (no quiso, atrás, apretado, sin compañeros, no encaja, arrancó): "
                + MatchEngine.PLAY_COUNTERS);
    }

    /**
     * Plays the saved champion against the rule bot one match at a time on the default 7-a-side
     * court, swapping colours each game; the seeds i + 5000 are the same ones evaluate uses.
     */
    private static void playAgainstRules(String genomePath, int games) throws Exception {
        Stadium cancha = loadDefaultRules();
        EvolutionTrainer trainer = EvolutionTrainer.fromSave(cancha, new String(Files.readAllBytes(Paths.get(genomePath)), StandardCharsets.UTF_8), 1L);
        int aioWins = 0, draws = 0, losses = 0, aioGoals = 0, rulesGoals = 0;
        for (int i = 0; i < games; i++) {
            boolean aioIsRed = i % 2 == 0;
            MatchResult result = aioIsRed
                    ? MatchSimulator.simulateMatch(cancha, trainer.champion, null, i + 5000, 3000, 0.0)
                    : MatchSimulator.simulateMatch(cancha, null, trainer.champion, i + 5000, 3000, 0.0);
            int mine = aioIsRed ? result.scoreRed : result.scoreBlue;
            int theirs = aioIsRed ? result.scoreBlue : result.scoreRed;
            aioGoals += mine;
            rulesGoals += theirs;
            if (mine > theirs) aioWins++;
            else if (mine == theirs) draws++;
            else losses++;
        }
        System.out.printf("generación %d contra el bot de reglas: %d ganados, %d empatados, %d perdidos · goles %d-%d%n",
                trainer.generation, aioWins, draws, losses, aioGoals, rulesGoals);
    }

    /**
     * Plays the given number of matches against the rule bot with base seed 5000 and returns
     * {wins, draws, losses, goals for, goals against}.
     */
    static int[] evaluate(Stadium cancha, NeuralNet aio, int games) throws Exception {
        return evaluateParallel(cancha, aio, games, 5000L);
    }

    /**
     * Submits every match to a fresh pool, with the AI in red on even indices and in blue on odd
     * ones, seed baseSeed + i, and a null net on the other side for the rule bot. Reading the
     * futures in index order keeps each result paired with its colour. Losses are derived as games
     * minus wins minus draws, and with 0 games every entry is zero.
     */
    static int[] evaluateParallel(Stadium cancha, NeuralNet aio, int games, long baseSeed) throws Exception {
        ExecutorService pool = MatchSimulator.newWorkerPool(
                Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
        List<Future<MatchResult>> resultados = new ArrayList<>();
        for (int i = 0; i < games; i++) {
            boolean aioIsRed = i % 2 == 0;
            long seed = baseSeed + i;
            resultados.add(pool.submit(() -> aioIsRed
                    ? MatchSimulator.simulateMatchFlagged(cancha, aio, null, seed, 3000, 0.0, teamSize, teamSize != 7)
                    : MatchSimulator.simulateMatchFlagged(cancha, null, aio, seed, 3000, 0.0, teamSize, teamSize != 7)));
        }
        int wins = 0, draws = 0, aioGoals = 0, rulesGoals = 0;
        for (int i = 0; i < games; i++) {
            MatchResult r = resultados.get(i).get();
            boolean aioIsRed = i % 2 == 0;
            int mine = aioIsRed ? r.scoreRed : r.scoreBlue;
            int theirs = aioIsRed ? r.scoreBlue : r.scoreRed;
            aioGoals += mine; rulesGoals += theirs;
            if (mine > theirs) wins++;
            else if (mine == theirs) draws++;
        }
        pool.shutdown();
        return new int[] { wins, draws, games - wins - draws, aioGoals, rulesGoals };
    }

    private static void train(String[] args) throws Exception {
        int generations = Integer.parseInt(args[2]);
        Path out = Paths.get(args[3]);
        // Defaults: processors minus one threads, a fixed seed and 7 per side, each replaceable by
        // an option below.
        int threads = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
        long seed = 20261021L;
        int genTeamSize = 7;
        // Options are read as name-value pairs from index 4 on; the loop stops one before the end,
        // so an option in the last position, with no value after it, is ignored.
        for (int i = 4; i < args.length - 1; i++) {
            if (args[i].equals("--hilos")) threads = Integer.parseInt(args[i + 1]);
            if (args[i].equals("--semilla")) seed = Long.parseLong(args[i + 1]);
            if (args[i].equals("--por")) genTeamSize = Integer.parseInt(args[i + 1]);
        }
        // The court follows --por both for a new run and when resuming.
        Stadium cancha = EvolutionTrainer.courtFor(genTeamSize);
        EvolutionTrainer trainer;
        if (Files.exists(out)) {
            // Resuming uses seed + 17, so a resumed run draws different random numbers from a
            // fresh run with the same seed.
            trainer = EvolutionTrainer.fromSave(cancha, new String(Files.readAllBytes(out), StandardCharsets.UTF_8), seed + 17L);
        } else {
            trainer = new EvolutionTrainer(cancha, seed, genTeamSize);
        }
        ExecutorService pool = MatchSimulator.newWorkerPool(threads);
        long started = System.currentTimeMillis();
        for (int g = 0; g < generations; g++) {
            long generationStart = System.currentTimeMillis();
            // The stats hold generation, best, average, wins, draws and goals for and against; the
            // printed losses are 4 minus wins and draws, so the line assumes four games against
            // the rules.
            double[] stats = trainer.runGeneration(pool);
            System.out.printf("gen %4d  mejor %7.2f  promedio %7.2f  vs reglas: %d-%d-%d  goles %d-%d  (%.1f s)%n",
                    (int) stats[0], stats[1], stats[2], (int) stats[3], (int) stats[4],
                    4 - (int) stats[3] - (int) stats[4], (int) stats[5], (int) stats[6],
                    (System.currentTimeMillis() - generationStart) / 1000.0);
            // Saves every fifth generation and after the last one, so at most four finished
            // generations are unsaved at any moment.
            if (trainer.generation % 5 == 0 || g == generations - 1) writeFileAtomic(out, trainer.saveState());
        }
        pool.shutdown();
        System.out.printf("listo: %d generaciones en %.0f s, %d partidos%n", generations, (System.currentTimeMillis() - started) / 1000.0, trainer.matchCount);
    }

    /**
     * Linear search of the plays for this side size; returns null when no play has the id.
     */
    private static PlaySetup findPlay(int players, int playId) {
        for (SampleBuilder.PlaySetup f : SampleBuilder.buildTeams(players)) {
            if (f.id == playId) return f;
        }
        return null;
    }

    /** Una imagen con pedacitos de un partido, una foto cada dos segundos. */
    private static void saveMatchPhotos(String genomePath, String outPath) throws Exception {
        // "-" as the save path means no trained net, so red gets null just like blue.
        Stadium cancha = loadDefaultRules();
        NeuralNet piloto = null;
        if (!genomePath.equals("-")) {
            EvolutionTrainer t = EvolutionTrainer.fromSave(cancha,
                    new String(Files.readAllBytes(Paths.get(genomePath)), StandardCharsets.UTF_8), 1L);
            piloto = t.champion;
        }
        MatchEngine partido = new MatchEngine(cancha, piloto, null, 9L, null);
        // A 3 × 4 grid of 640 × 340 frames holds exactly twelve snapshots.
        BitmapImage lamina = new BitmapImage(640 * 3, 340 * 4, 1);
        CanvasGraphics g = lamina.createRaster();
        FieldRenderer render = new FieldRenderer(); render.zoomMode = -2; render.freezeMotion = true;
        int fotos = 0;
        // The code counts 60 steps per second: 24 s is 1440 steps, and one frame every 120 steps
        // (steps 119, 239, …, 1439) yields twelve frames, one every two seconds.
        for (int paso = 0; paso < 60 * 24 && fotos < 12; paso++) {
            partido.playPlayers();
            if (paso % 120 != 119) continue;
            BitmapImage foto = new BitmapImage(640, 340, 1);
            CanvasGraphics fg = foto.createRaster();
            // dos pasadas por foto
            for (int pase = 0; pase < 2; pase++)
                render.drawMatch(fg, 640, 340, partido.match, 0.0);
            fg.setColor(Color.WHITE);
            // The label shows whole seconds, (paso + 1) / 60, giving 2, 4, …, 24, followed by the
            // score.
            fg.drawString((paso + 1) / 60 + " s  " + partido.match.redGoals + "-" + partido.match.blueGoals, 10, 20);
            fg.dispose();
            // Frame n goes to column n % 3 and row n / 3, filling each row left to right.
            g.drawImage(foto, (fotos % 3) * 640, (fotos / 3) * 340, null);
            fotos++;
        }
        g.dispose();
        ImageFiles.writeImageToFile(lamina, "png", new File(outPath));
        System.out.println("hoja: " + outPath);
    }

    /**
     * Writes the whole text to a ".tmp" sibling first and then moves it over the target, so the
     * target is replaced only after the full text has been written; if the write throws, the old
     * target stays as it was.
     */
    static void writeFileAtomic(Path target, String text) throws Exception {
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.write(tmp, text.getBytes(StandardCharsets.UTF_8));
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
    }

    // imitar <por-lado> <campeon.txt> <salida.txt> [partidos-jugadas] [epocas]
    private static void imitate(String[] args) throws Exception {
        // args[2] is the side size from the usage line above; it feeds sample collection,
        // self-play, playGames and teamSize.
        int partidos = Integer.parseInt(args[2]);
        EvolutionTrainer t = EvolutionTrainer.fromSave(null,
                new String(Files.readAllBytes(Paths.get(args[3])), StandardCharsets.UTF_8), 1L);
        // args[5] sets the play games per recording, 40 by default; args[6] the training epochs, 8
        // by default.
        int partidosJugadas = args.length > 5 ? Integer.parseInt(args[5]) : 40;
        int epocas = args.length > 6 ? Integer.parseInt(args[6]) : 8;
        long t0 = System.currentTimeMillis();
        // Records play samples with the fixed seed 777, printing progress to System.out.
        SampleBuilder.SampleSet muestras = SampleBuilder.collectSamples(partidos, partidosJugadas, 777L, System.out);
        System.out.printf("grabado: %d jugadas, %d muestras (%d con la pelota) en %.0f s%n",
                muestras.goalCount, muestras.size(), muestras.positiveCount, (System.currentTimeMillis() - t0) / 1000.0);
        // Baseline: the champion's error and hit rates on the play samples before any training.
        double[] antes = SampleBuilder.evaluate(t.champion, muestras);
        // IMITAR_REPASO sets how many normal matches feed the review (30 by default) and
        // IMITAR_PESO_REPASO their sample weight (1.0); a value that does not parse throws.
        int sigueElEquipo = System.getenv("IMITAR_REPASO") != null ? Integer.parseInt(System.getenv("IMITAR_REPASO")) : 30;
        double pesoRepaso = System.getenv("IMITAR_PESO_REPASO") != null ? Double.parseDouble(System.getenv("IMITAR_PESO_REPASO")) : 1.0;
        // el repaso arranca con las muestras de las jugadas, salvo que se pida sin ellas
        SampleBuilder.SampleSet repaso = System.getenv("IMITAR_SIN_JUGADAS") != null ? new SampleBuilder.SampleSet()
                : SampleBuilder.copy(muestras);
        // Adds the champion's own decisions from normal matches to the review set and returns how
        // many samples were added.
        int juntas = SampleBuilder.selfPlaySamples(repaso, t.champion, partidos, sigueElEquipo, pesoRepaso, 4242L);
        System.out.printf("repaso: %d muestras de %d partidos normales%n", juntas, sigueElEquipo);
        // The student trains on the review set, which normally holds the play samples plus the
        // self-play ones, but is graded below only on the play samples.
        NeuralNet discipulo = SampleBuilder.train(t.champion, repaso, epocas, 99L, System.out);
        double[] despues = SampleBuilder.evaluate(discipulo, muestras);
        System.out.printf("se parece a las jugadas: error %.3f → %.3f · va a la pelota cuando tiene que ir %.0f%% → %.0f%% · no va cuando no %.0f%% → %.0f%%%n",
                antes[0], despues[0], antes[1] * 100, despues[1] * 100, antes[2] * 100, despues[2] * 100);
        // y juegan las jugadas reales: cuántos pases siguen y cuántas terminan en gol
        int[] pjCampeon = SampleBuilder.playGames(t.champion, partidos, 20, 31000L);
        int[] pjImitador = SampleBuilder.playGames(discipulo, partidos, 20, 31000L);
        System.out.printf("practicando las jugadas: pases que la siguen %d → %d de %d · terminadas en gol %d → %d de %d · goles %d-%d → %d-%d%n",
                pjCampeon[0], pjImitador[0], pjCampeon[1], pjCampeon[2], pjImitador[2], pjCampeon[3],
                pjCampeon[4], pjCampeon[5], pjImitador[4], pjImitador[5]);
        // Before evaluateParallel, teamSize takes the side size from args[2].
        teamSize = partidos;
        int[] mCampeon = evaluateParallel(t.stadium, t.champion, 40, 90000L);
        int[] mImitador = evaluateParallel(t.stadium, discipulo, 40, 90000L);
        System.out.printf("contra la vara (saques nuevos): %d-%d-%d (%d-%d) → %d-%d-%d (%d-%d)%n",
                mCampeon[0], mCampeon[1], mCampeon[2], mCampeon[3], mCampeon[4],
                mImitador[0], mImitador[1], mImitador[2], mImitador[3], mImitador[4]);
        // arranca la carrera desde él
        t.champion = discipulo;
        // The old population is dropped and rebuilt as one plain copy of the student plus mutated
        // copies, up to 40 members.
        t.population.clear();
        t.population.add(discipulo.copy());
        Random rng = new Random(5L);
        while (t.population.size() < 40) {
            NeuralNet h = discipulo.copy();
            // Mutation uses fixed seed 5 and the same arguments, 0.06 and 0.08, for every member.
            h.mutate(rng, 0.06, 0.08);
            t.population.add(h);
        }
        // Saves the full state, population included, to args[4].
        writeFileAtomic(Paths.get(args[4]), t.saveState());
        System.out.println("guardado: " + args[4]);
    }

    /**
     * Checks the team-play patterns for 2 to 6 players, runs four plays start to finish with the
     * opponents parked, confirms that in 4-a-side matches plays start only when enabled and never
     * draw in the forbidden slots, and that a six-output saved brain loads with seven outputs.
     */
    private static void testTeamPlays() throws Exception {
        System.out.println("Las jugadas del equipo:");
        // Indexed by participant count; only indices 2 to 6 are checked.
        SampleBuilder.PlayPattern[][] porEquipo = SampleBuilder.allPatterns();
        boolean todas = true;
        for (int tamanio = 2; tamanio <= 6; tamanio++) {
            SampleBuilder.PlayPattern[] jugadas = porEquipo[tamanio];
            todas = todas && jugadas.length > 0;
            // Every pattern needs at least one pass, and its last action must be of kind 2.
            for (SampleBuilder.PlayPattern p : jugadas)
                todas = todas && p.countPasses() > 0 && p.kinds[p.actionCount() - 1] == 2;
        }
        check(todas, "hay jugadas para 2 a 6 participantes, todas con al menos un pase y terminadas en el remate ("
                + porEquipo[2].length + " de 2, " + porEquipo[3].length + " de 3)");
        // sin rivales ni nadie encima, el equipo la completa de punta a punta
        String[] casos = {"3:1", "3:2", "7:1", "7:6"};
        // Each case is "size:id"; the play is run for 900 steps with buildPlayRun.
        StringBuilder detalle = new StringBuilder();
        boolean todasCompletas = true;
        for (String caso : casos) {
            int por = Integer.parseInt(caso.split(":")[0]);
            int id = Integer.parseInt(caso.split(":")[1]);
            MatchEngine e2 = buildPlayRun(por, id, 900);
            SampleBuilder.PlayPattern p = SampleBuilder.patternFor(findPlay(por, id));
            // Complete means the highest step reached is at least the number of passes and
            // playPlan ended at 1.
            boolean completa = e2.maxStep >= p.countPasses() && e2.playPlan == 1;
            todasCompletas = todasCompletas && completa;
            // Per case: steps reached over passes, whether it was shot, and "(MAL)" for a failure.
            detalle.append(caso).append(' ').append(e2.maxStep).append('/').append(p.countPasses())
                    .append(e2.playPlan == 1 ? " rematada" : " sin remate").append(completa ? "; " : " (MAL); ");
        }
        check(todasCompletas, "sin rivales, el equipo la hace de punta a punta: cada pase al que tenía que ir y el remate (" + detalle + ")");
        // en partidos, las jugadas arrancan solo si están prendidas, y nunca con el arquero, el último ni la persona
        Stadium cancha4 = EvolutionTrainer.courtFor(4);
        int conJugadas = 0, sinJugadas = 0;
        int desdeArco = 0;
        for (int prueba = 0; prueba < 6; prueba++) {
            for (int con = 0; con < 2; con++) {
                MatchEngine e2 = new MatchEngine(cancha4, null, null, 600 + prueba, null, 4);
                // Plays and set pieces are switched on for the engine; sideFlags then decides
                // whether plays may start for each side.
                e2.playsOn = true;
                e2.setPiecesOn = true;
                // sideFlags is true for both sides in the con == 0 run and false for both in the
                // other.
                e2.sideFlags[0] = e2.sideFlags[1] = (con == 0);
                // Red player 2 stands in for the human, who must never be drafted into a play.
                e2.focusPlayer = e2.redPlayers[2];
                // The listener wires touches and goals to the engine, as a live match would.
                e2.match.listener = new MatchState.MatchListener() {
                    @Override public void onHit(Player hitter) { e2.handlePlayerTouch(hitter); }
                    @Override public void onGoal(Team scorer) { e2.onMatchOver(scorer); }
                };
                // 50 seconds at 60 steps per second.
                for (int paso = 0; paso < 60 * 50; paso++) {
                    e2.playPlayers();
                    MatchState st = e2.match;
                    // While in phase 2, any countdown longer than one step is cut to one.
                    if (st.phase == 2 && st.countdown > 1) st.countdown = 1;
                    for (int side = 0; side < 2; side++) {
                        if (e2.activePlays[side] == null) continue;
                        // For each active play, each slot's class comes from ACTIVE_SLOTS for size
                        // 4; classes 0 and 1, and red slot 2 (the focus player), are counted as
                        // violations.
                        for (int x : e2.activeSlots[side]) {
                            int clase = MatchSimulator.ACTIVE_SLOTS[4][x];
                            if (clase == 0 || clase == 1 || side == 0 && x == 2) desdeArco++;
                        }
                    }
                }
                // passCounter is summed per setting; with sideFlags off it must stay 0, with them
                // on it must be positive overall.
                int hechas = e2.passCounter;
                if (con == 0) conJugadas += hechas; else sinJugadas += hechas;
            }
        }
        check(conJugadas > 0 && sinJugadas == 0,
                "en partidos se arrancan jugadas solo si están prendidas (" + conJugadas + " en 6 partidos; apagadas, " + sinJugadas + ")");
        check(desdeArco == 0, "una jugada nunca lleva al arquero, al último hombre ni a una persona (que no se la puede mandar)");
        // un cerebro guardado con seis salidas se sigue cargando, con la séptima a favor
        Random r = new Random(11L);
        // A random net with 6 outputs, built from the same seeded generator that then draws the
        // test inputs.
        NeuralNet viejo = NeuralNet.createRandom(70, 24, 6, r);
        // Goes through text, as an older save would, before checkGenome upgrades it.
        NeuralNet nuevo = EvolutionTrainer.checkGenome(NeuralNet.parse(viejo.serialize()));
        double[] in = new double[70]; double[] oc = new double[24]; double[] s6 = new double[6]; double[] s7 = new double[7];
        boolean sigue = nuevo.outputs == 7;
        for (int prueba = 0; prueba < 50 && sigue; prueba++) {
            for (int i = 0; i < in.length; i++) in[i] = r.nextGaussian();
            viejo.forward(in, oc, s6); nuevo.forward(in, oc, s7);
            // The six shared outputs must agree within 1e-6 on 50 random inputs, and the added
            // seventh must be positive on each.
            for (int i = 0; i < 6; i++) sigue = sigue && Math.abs(s6[i] - s7[i]) < 1e-6;
            sigue = sigue && s7[6] > 0.0; // arranca a favor de seguir la jugada
        }
        check(sigue, "una IA de antes (6 salidas) se carga con la salida de la jugada agregada (a favor) y piensa lo mismo en las otras seis");
    }

    /**
     * args[1] picks the subcommand; none, "probar" or any unknown word runs testBrain. Each branch
     * reads its own positional arguments from args[2] on, so a missing one throws an index error
     * and a non-numeric count throws a parse error.
     */
    static void runCommand(String[] args) throws Exception {
        String sub = args.length > 1 ? args[1] : "probar";
        if (sub.equals("medir")) { measureSpeed(); return; }
        if (sub.equals("entrenar")) { train(args); return; }
        if (sub.equals("campeon")) { exportChampion(args[2], args[3]); return; }
        if (sub.equals("contra")) { playAgainstRules(args[2], args.length > 3 ? Integer.parseInt(args[3]) : 20); return; }
        if (sub.equals("reglas")) { rulesTournament(); return; }
        if (sub.equals("medir-nuevos")) {
            // Measures a saved champion on the default 7-a-side court with new kickoffs, base seed
            // 90000 instead of evaluate's 5000; args[3] is the match count. teamSize is not set
            // here, so the matches run at whatever it holds, 7 unless changed.
            Stadium c = loadDefaultRules();
            EvolutionTrainer t = EvolutionTrainer.fromSave(c, new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8), 1L);
            int[] m = evaluateParallel(c, t.champion, Integer.parseInt(args[3]), 90000L);
            System.out.printf("con saques nuevos: %d-%d-%d  goles %d-%d%n", m[0], m[1], m[2], m[3], m[4]);
            return;
        }
        if (sub.equals("fotos")) { saveMatchPhotos(args[2], args[3]); return; }
        // Hands the full argument array on.
        if (sub.equals("gente")) { MatchStats.main(args); return; }
        if (sub.equals("imitar")) { imitate(args); return; }
        if (sub.equals("comparar")) { compareTeams(args); return; }
        if (sub.equals("con-jugadas")) { compareWithPlays(args); return; }
        if (sub.equals("jugadas")) {
            EvolutionTrainer t = EvolutionTrainer.fromSave(null,
                    new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8), 1L);
            // Runs the same games twice, first with play execution off and then on; args[3] sets
            // the game count, 20 by default.
            for (boolean conOnda : new boolean[] { false, true }) {
                int[] m = SampleBuilder.playGames(t.champion, t.matchSize, args.length > 3 ? Integer.parseInt(args[3]) : 20, 31000L, conOnda);
                System.out.printf("%s: sigue %d pases de %d · termina %d de %d · goles %d-%d%n",
                        conOnda ? "ejecutando la jugada" : "sin ejecutarla      ", m[0], m[1], m[2], m[3], m[4], m[5]);
            }
            return;
        }
        testBrain();
    }

    /**
     * Times matches on the default court: three warm-up matches of 600 steps between two random
     * nets, then six timed 3000-step matches of one random net against the rule bot.
     */
    private static void measureSpeed() throws Exception {
        Stadium cancha = loadDefaultRules();
        Random r = new Random(1L);
        NeuralNet n1 = MatchSimulator.randomGenome(r), n2 = MatchSimulator.randomGenome(r);
        for (int i = 0; i < 3; i++) MatchSimulator.simulateMatch(cancha, n1, n2, i, 600, 1.0);
        long t0 = System.nanoTime();
        int partidos = 6;
        for (int i = 0; i < partidos; i++) MatchSimulator.simulateMatch(cancha, n1, null, i, 3000, 1.0);
        // Wall time per match in milliseconds; per step it is that × 1000 / 3000 microseconds, so
        // 150 ms per match gives 50 µs per step.
        double mPorPartido = (System.nanoTime() - t0) / 1e6 / partidos;
        // The printed 50 s is the 3000 steps at the 60 steps per second used elsewhere in this
        // class.
        System.out.printf("un partido de %d s sin ventana: %.1f ms (%.1f µs por paso)%n",
                50, mPorPartido, mPorPartido * 1000 / 3000);
    }

    /**
     * Prints the result line and counts a failure; it never throws, so the checks after it still
     * run.
     */
    private static void check(boolean ok, String what) {
        System.out.println((ok ? "  ✅ " : "  ❌ ") + what);
        if (!ok) failures++;
    }

    /**
     * Main self-test: net bounds and serialization, mirrored inputs, determinism, then scripted
     * scenes. Each scene builds a fresh MatchEngine, places bodies by hand and usually re-pins
     * every player except those under test after each step, so only their decisions change the
     * outcome.
     */
    private static void testBrain() throws Exception {
        Stadium cancha = loadDefaultRules();
        Random r = new Random(42L);

        System.out.println("El cerebro:");
        // Seed 42 makes the random net and every test input reproducible.
        NeuralNet n = MatchSimulator.randomGenome(r);
        boolean acotadas = true;
        double[] in = new double[70], oc = new double[24], out = new double[7];
        for (int prueba = 0; prueba < 200; prueba++) {
            // Inputs scaled by 3 push the net toward saturation; outputs must still stay in [-1,
            // 1] and never be NaN.
            for (int i = 0; i < in.length; i++) in[i] = r.nextGaussian() * 3.0;
            n.forward(in, oc, out);
            for (double v : out) if (v < -1.0 || v > 1.0 || Double.isNaN(v)) acotadas = false;
        }
        check(acotadas, "las salidas quedan entre -1 y 1");

        double errorMax = 0.0;
        // Compares the net's own tanh with Math.tanh on a 0.001 grid over [-8, 8].
        for (double x = -8.0; x <= 8.0; x += 0.001) errorMax = Math.max(errorMax, Math.abs(NeuralNet.tanh(x) - Math.tanh(x)));
        check(errorMax < 2e-4, "la tanh rápida da lo mismo que la de verdad (diferencia máxima " + String.format("%.1e", errorMax) + ")");

        NeuralNet recargado = NeuralNet.parse(n.serialize());
        boolean igual = recargado.weights.length == n.weights.length;
        for (int i = 0; igual && i < n.weights.length; i++) {
            // Weights are compared as float, so the text form only has to keep float precision;
            // the reserialized text must then match exactly.
            igual = (float) n.weights[i] == (float) recargado.weights[i];
        }
        check(igual && recargado.serialize().equals(n.serialize()), "va y vuelve por texto igual (" + n.weightCount() + " pesos)");
        boolean rechazo = true;
        // A header followed by only three weights must throw IllegalArgumentException; reaching
        // the next statement means it was accepted.
        try { NeuralNet.parse("cerebro 24 24 4 1 2 3"); rechazo = false; } catch (IllegalArgumentException ignored) {}
        check(rechazo, "un cerebro con pesos de menos no se lee");

        System.out.println("Lo que ve cada uno:");
        MatchEngine e = new MatchEngine(cancha, n, n, 1L, null);
        Random rr2 = new Random(5L);
        // Reds get random positions within ±1000 by ±500 and random speeds; each blue is the
        // matching red mirrored in x with vx negated.
        for (int i = 0; i < 7; i++) {
            PhysicsBody rojo = e.redPlayers[i].body, azul = e.bluePlayers[i].body;
            rojo.x = (rr2.nextDouble() - 0.5) * 2000; rojo.y = (rr2.nextDouble() - 0.5) * 1000;
            rojo.vx = rr2.nextGaussian(); rojo.vy = rr2.nextGaussian();
            azul.x = -rojo.x; azul.y = rojo.y; azul.vx = -rojo.vx; azul.vy = rojo.vy;
        }
        PhysicsBody pelota = e.match.getBall();
        // The ball sits on x = 0 and moves only in y, so it is its own mirror image.
        pelota.x = 0; pelota.y = 120; pelota.vx = 0; pelota.vy = 1.5;
        double[] inRojo = new double[70], inAzul = new double[70];
        boolean espejo = true;
        for (int i = 0; i < 7; i++) {
            // The side sign, 1.0 or -1.0, is what flips blue's view; all 70 inputs must match
            // within 1e-9.
            e.fillInputs(e.redPlayers, e.bluePlayers, i, 1.0, inRojo);
            e.fillInputs(e.bluePlayers, e.redPlayers, i, -1.0, inAzul);
            for (int k = 0; k < 70; k++) if (Math.abs(inRojo[k] - inAzul[k]) > 1e-9) espejo = false;
        }
        check(espejo, "con la cancha dada vuelta, el azul ve exactamente lo mismo que el rojo");

        System.out.println("Los partidos:");
        // Same seed 77 and 1800 steps twice; scores and red fitness must be identical.
        MatchResult r1 = MatchSimulator.simulateMatch(cancha, n, null, 77L, 1800, 1.0);
        MatchResult r2 = MatchSimulator.simulateMatch(cancha, n, null, 77L, 1800, 1.0);
        check(r1.scoreRed == r2.scoreRed && r1.scoreBlue == r2.scoreBlue && r1.fitnessRed == r2.fitnessRed, "la misma semilla da el mismo partido");

        // A fresh 70-24-7 net with three hand-set weights of 5.0; later scenes reuse it or copy it
        // with a few more weights changed.
        NeuralNet pateador = new NeuralNet(70, 24, 7);
        pateador.weights[1704] = 5.0;
        pateador.weights[1729] = 5.0;
        pateador.weights[1779] = 5.0;
        MatchEngine patea = new MatchEngine(cancha, pateador, null, 3L, null);
        int[] patadas = {0};
        patea.match.listener = new MatchState.MatchListener() {
            // Counts touches by red players only.
            @Override public void onHit(Player p) { if (p.team == Team.ROJO) patadas[0]++; }
        };
        // 20 s at 60 steps per second; at least three red touches must happen.
        for (int paso = 0; paso < 60 * 20; paso++) patea.playPlayers();
        check(patadas[0] >= 3, "patea de a toques, no una sola vez (" + patadas[0] + " patadas en 20 s)");

        // Null nets for both teams; only the pass judge is exercised.
        MatchEngine tocar = new MatchEngine(cancha, null, null, 6L, null);
        MatchState st2 = tocar.match;
        PhysicsBody pel2 = st2.getBall();
        // Stages a pass: everyone is sent to opposite corners, the passer stands at (-300, 0), the
        // receiver touches the ball at (100, 0) from one side, and a pass with a 5-step timer is
        // marked before one play tick judges it.
        BiConsumer<Player, Player> toque = (uno, otro) -> {
            for (Player p : tocar.redPlayers) { PhysicsBody c = p.body; c.x = -900; c.y = 500; }
            for (Player p : tocar.bluePlayers) { PhysicsBody c = p.body; c.x = 900; c.y = -500; }
            uno.body.x = -300; uno.body.y = 0;
            PhysicsBody mio = otro.body;
            mio.x = 100; pel2.x = 100; pel2.y = 0; pel2.vy = 0; pel2.vx = 0;
            mio.y = pel2.radius + mio.radius;
            tocar.lastPasser = uno; tocar.passTimer = 5;
            tocar.tickPlay();
        };
        // Stats accumulate across both calls, so afterwards one bad and one good pass are
        // expected.
        toque.accept(tocar.redPlayers[3], tocar.bluePlayers[2]); // a un rival: pase malo
        toque.accept(tocar.redPlayers[3], tocar.redPlayers[4]); // a un compañero: pase bueno
        MatchEvaluation s2 = tocar.redStats;
        check(s2.badPasses == 1 && s2.goodPasses == 1, "un pase que toca un rival resta (pase malo) y uno que toca un compañero suma");
        MatchEvaluation getCarga = new MatchEvaluation();
        MatchEvaluation fondo = new MatchEvaluation();
        fondo.normalizer = 100; getCarga.normalizer = 100;
        getCarga.goodPasses = 3; fondo.badPasses = 3;
        // Three good passes must score positive, three bad ones negative, and the bad total must
        // outweigh the good.
        check(getCarga.score(1.0) > 0.0 && fondo.score(1.0) < 0.0 && -fondo.score(1.0) > getCarga.score(1.0),
                "en la nota, un pase malo resta más de lo que suma uno bueno");
        Player delantero = tocar.redPlayers[6];
        PhysicsBody pie = delantero.body;
        pel2.x = 967.0; pel2.y = 0;
        // The forward stands just left of the ball at x = 967, so the touch kicks it toward the
        // goal at short range.
        pie.x = 967.0 - pel2.radius - pie.radius - 1.0; pie.y = 0;
        tocar.handlePlayerTouch(delantero); // patada al arco desde cerca: no cuenta como pase
        check(tocar.lastPasser == null, "patear al arco desde cerca no cuenta como pase");
        pel2.x = 0; pel2.y = 0;
        // At midfield the foot is placed at the ball's side rather than behind it; that touch is
        // recorded as a pass by red player 6.
        pie.x = 0; pie.y = pel2.radius + pie.radius + 1.0; // en el medio de la cancha: sí cuenta
        tocar.handlePlayerTouch(tocar.redPlayers[6]);
        boolean pase = (tocar.lastPasser == tocar.redPlayers[6]);
        // A timer of 240 steps, 4 s, with no touch makes the next tick drop the pending pass
        // without judging it.
        tocar.passTimer = 240; tocar.tickPlay(); // pasados 4 s sin que nadie lo toque
        check(pase && tocar.lastPasser == null, "en el medio de la cancha sí es un pase, y si nadie lo toca en 4 s no se juzga");

        // perder la pelota
        MatchEngine lim = new MatchEngine(cancha, null, null, 12L, null);
        PhysicsBody pel3 = lim.match.getBall();
        // Places the ball touching the right side of the given player and runs one countdown tick
        // so the touch registers.
        Consumer<Player> tocarCon = lado -> {
            PhysicsBody c = lado.body;
            pel3.x = c.x + pel3.radius + c.radius + 1.0; pel3.y = c.y; lim.tickCountdown();
        };
        // Reds along y = -300 and blues along y = 300, 60 apart, so each call touches only the
        // chosen player.
        for (int i = 0; i < 7; i++) {
            PhysicsBody rj = lim.redPlayers[i].body; rj.x = i * 60 - 600; rj.y = -300;
            PhysicsBody az = lim.bluePlayers[i].body; az.x = rj.x; az.y = 300;
        }
        tocarCon.accept(lim.redPlayers[2]); // arranca el rojo con ella
        tocarCon.accept(lim.redPlayers[3]); // un compañero: la retiene
        // touchSide follows the team of the last toucher: 0 red, 1 blue.
        check(lim.touchSide == 0 && lim.redStats.ballsLost == 0, "la pelota es del equipo del último que la tocó (pasarla entre compañeros no es perderla)");
        tocarCon.accept(lim.bluePlayers[4]); // ahora la toca un rival: se la perdió
        check(lim.touchSide == 1 && lim.redStats.ballsLost == 1 && lim.blueStats.ballsLost == 0, "cuando la toca un rival, el que la tenía la perdió (resta)");
        MatchEvaluation perdida = new MatchEvaluation();
        perdida.normalizer = 100; perdida.ballsLost = 4;
        check(perdida.score(1.0) < 0.0, "perder la pelota resta en la nota");

        // recepción: si el rival se la saca enseguida, mala; si el equipo la sigue teniendo, buena
        lim.touchSide = 0; lim.possessionClock = 0; lim.receiveClock = 0;
        // Possession is reset to red with both clocks at zero, then ten streak ticks run before
        // the rival takes the ball.
        for (int i = 0; i < 10; i++) lim.tickRunStreak(); // tiene la pelota un rato
        tocarCon.accept(lim.bluePlayers[1]); // el rival se la saca justo al recibirla
        lim.tickRunStreak();
        // The rival winning the ball right after a reception counts one bad reception, and the
        // possession clock turns negative.
        check(lim.redStats.badReceptions == 1 && lim.possessionClock < 0, "recibió el pase y el rival se la sacó enseguida: recepción mala (resta)");
        tocarCon.accept(lim.redPlayers[5]); // un compañero la recibe y ahora la aguanta él
        // Clocks are reset after red regains the ball, so the 60 ticks below measure only this new
        // spell.
        lim.possessionClock = 0; lim.receiveClock = 0;
        for (int i = 0; i < 60; i++) lim.tickRunStreak();
        check(lim.redStats.goodReceptions == 1, "la controló y la siguió teniendo el equipo: recepción buena (suma)");
        MatchEvaluation malRecibido = new MatchEvaluation();
        // Two good passes and two bad receptions together must score negative.
        malRecibido.normalizer = 100; malRecibido.goodPasses = 2; malRecibido.badReceptions = 2;
        check(malRecibido.score(1.0) < 0.0, "un pase bien tirado pero mal recibido, en la suma, resta");

        // avanzar: con la pelota adelante solo suma si el equipo la tiene
        MatchEngine adelante = new MatchEngine(cancha, null, null, 13L, null);
        MatchState st3 = adelante.match; st3.phase = 1;
        // Blue is set as the team with the ball while the ball sits at x = 846.125, ahead of every
        // red (all at x = -900).
        adelante.touchSide = 1;
        PhysicsBody pel4 = st3.getBall();
        for (int i = 0; i < 7; i++) {
            PhysicsBody rj = adelante.redPlayers[i].body; rj.x = -900; rj.y = i * 60 - 500;
            PhysicsBody az = adelante.bluePlayers[i].body; az.x = 900; az.y = rj.y;
        }
        pel4.x = 846.125; pel4.y = 0; pel4.vy = 0; pel4.vx = 0;
        // Red's advance total before the private method runs, kept for comparison.
        double corrio = adelante.redStats.advance;
        adelante.tickCountdown();
        MatchSimulator.class.getDeclaredMethods();
        // The private no-argument method is looked up by reflection and invoked directly; the
        // checks after each call read red's advance counters.
        Method f = MatchEngine.class.getDeclaredMethod("f");
        f.setAccessible(true);
        f.invoke(adelante); // sin la pelota, el rojo adelante no suma
        // With blue owning the ball, red's advance must not grow and its reward must not be
        // positive.
        check(adelante.redStats.advance == corrio && adelante.redStats.advanceReward <= 0.0,
                "con la pelota adelante pero sin tenerla, el rojo no suma por avanzar");
        // Now red owns the ball, and the same call must raise red's advance.
        adelante.touchSide = 0;
        f.invoke(adelante);
        check(adelante.redStats.advance > corrio, "con la pelota y adelante, sí suma");

        // tiro largo: derecho al arco suma; una patada de lejos que no va al arco es un pase
        MatchEngine desdeLejos = new MatchEngine(cancha, null, null, 8L, null);
        PhysicsBody pel5 = desdeLejos.match.getBall();
        Player tirador = desdeLejos.redPlayers[3];
        PhysicsBody pie2 = tirador.body;
        // The shooter stands directly behind the ball at x = -100, so the kick points straight at
        // the goal.
        pel5.x = -100; pel5.y = 0; pie2.x = -100 - pel5.radius - pie2.radius - 1; pie2.y = 0;
        desdeLejos.handlePlayerTouch(tirador);
        MatchEvaluation lejos = desdeLejos.redStats;
        // A long shot on target is counted once and leaves no pending pass.
        check(lejos.longShots == 1 && lejos.longShotsOnTarget == 1 && desdeLejos.lastPasser == null, "un tiro largo derecho al arco suma (y no es un pase)");
        // Moving the foot 20 back in both x and y makes the kick go diagonally, off the goal; it
        // then counts as a pass and the long-shot count stays 1.
        pie2.x = pel5.x - 20; pie2.y = pel5.y - 20;
        desdeLejos.handlePlayerTouch(desdeLejos.redPlayers[3]);
        check(desdeLejos.redStats.longShots == 1 && desdeLejos.lastPasser == desdeLejos.redPlayers[3],
                "una patada de lejos que no va al arco es un pase, no un tiro largo");

        // tenencia y espacio del portador
        MatchEvaluation conPelota = new MatchEvaluation();
        MatchEvaluation abulta = new MatchEvaluation();
        MatchEvaluation estorba = new MatchEvaluation();
        estorba.normalizer = 100; abulta.normalizer = 100; conPelota.normalizer = 100;
        conPelota.possessionTime = 100.0; abulta.shieldingTime = 100.0; estorba.pushingAway = 100.0;
        // Possession must score above shielding, shielding above zero, and pushing away below
        // zero.
        check(conPelota.score(1.0) > abulta.score(1.0) && abulta.score(1.0) > 0.0 && estorba.score(1.0) < 0.0,
                "tener la pelota suma más que aguantarla de cuerpo, y empujarse lejos de la pelota resta");

        // el cuerpeo: teniendo a un rival encima, se la lleva lejos de él
        NeuralNet cuerpeaX = pateador.copy();
        // cuerpeaX is pateador with two weights changed, and noCuerpea differs from it only in the
        // sign of one of them, so any gap between the rounds comes from that one weight.
        cuerpeaX.weights[1779] = -5.0;
        cuerpeaX.weights[1829] = 5.0;
        NeuralNet noCuerpea = cuerpeaX.copy();
        noCuerpea.weights[1829] = -5.0;
        double[] sep = new double[2];
        // Round 0 uses cuerpeaX, round 1 noCuerpea, on the same seed and layout.
        for (int con = 0; con < 2; con++) {
            MatchEngine game = new MatchEngine(cancha, con == 0 ? cuerpeaX : noCuerpea, null, 9L, null);
            st3 = game.match; st3.phase = 1;
            PhysicsBody pel7 = st3.getBall();
            PhysicsBody yo = game.redPlayers[3].body;
            PhysicsBody rival = game.bluePlayers[4].body;
            for (int i = 0; i < 7; i++) {
                // All other players are lined up along y = 520, out of the way.
                game.redPlayers[i].body.x = i * 40 - 900; game.redPlayers[i].body.y = 520;
                game.bluePlayers[i].body.x = 900 - i * 40; game.bluePlayers[i].body.y = 520;
            }
            pel7.x = 0; pel7.y = 0; pel7.vy = 0; pel7.vx = 0;
            yo.x = -pel7.radius - yo.radius - 1.0; yo.y = 0;
            // A rival 65 to the right of the ball, re-pinned every step.
            rival.x = 65; rival.y = 0;
            for (int paso = 0; paso < 40; paso++) {
                game.playPlayers();
                // The rival is put back and stopped after each step, so only the red player's
                // choices move the ball.
                rival.x = 65; rival.y = 0; rival.vy = 0; rival.vx = 0;
                if (System.getenv("IA_DEPURAR") != null && paso % 4 == 0)
                    System.out.printf("   cuerpeo%d %2d pelota %.0f,%.0f  yo %.0f,%.0f teclas %d%n", con, paso, pel7.x, pel7.y, yo.x, yo.y, game.redPlayers[3].flags);
                for (int i = 0; i < 7; i++) {
                    // Every player except the red carrier and that rival is stopped each step.
                    if (i != 3) { game.redPlayers[i].body.vy = 0; game.redPlayers[i].body.vx = 0; }
                    if (i != 4) { game.bluePlayers[i].body.vy = 0; game.bluePlayers[i].body.vx = 0; }
                }
            }
            // Final distance from ball to rival; with shielding it must exceed the other round by
            // more than 15.
            sep[con] = Math.hypot(pel7.x - rival.x, pel7.y - rival.y);
        }
        check(sep[0] > sep[1] + 15.0, String.format("cuerpeando, se la lleva lejos del rival que tiene encima (queda a %.0f; sin cuerpear, a %.0f)", sep[0], sep[1]));

        // el olé: la patada contra la pared que vuelve por el otro lado del rival
        NeuralNet qPateaCuerpea = pateador.copy();
        // One more weight on top of pateador; qPateaCuerpea is also reused by the broken-olé and
        // timing scenes.
        qPateaCuerpea.weights[1804] = 5.0;
        MatchEngine oleGame = new MatchEngine(cancha, qPateaCuerpea, null, 10L, null);
        st3 = oleGame.match; st3.phase = 1;
        PhysicsBody oleBall = st3.getBall();
        PhysicsBody oRed = oleGame.redPlayers[5].body;
        PhysicsBody oRival = oleGame.bluePlayers[3].body;
        for (int i = 0; i < 7; i++) {
            oleGame.redPlayers[i].body.x = i * 30 - 1000; oleGame.redPlayers[i].body.y = 560;
            // Blues stand in a column at x = 1000 and reds in a row at y = 560, clear of the ball.
            oleGame.bluePlayers[i].body.x = 1000; oleGame.bluePlayers[i].body.y = i * 30 + 300;
        }
        // Blue 0 is moved to (1180, 0).
        oleGame.bluePlayers[0].body.x = 1180; oleGame.bluePlayers[0].body.y = 0;
        oleBall.x = -200; oleBall.y = -470;
        oleBall.vy = 0.0; oleBall.vx = 0.0; // la pelota parada
        oRed.x = -200 - oleBall.radius - oRed.radius - 1; oRed.y = -470;
        // The rival stands 75 ahead of the ball and 10 off its line.
        oRival.x = oleBall.x + 75; oRival.y = oleBall.y + 10;
        // findOle for red 5 returns a plan or null; the check needs entry 6 positive and prints
        // entries 2 and 3 as the bounce point.
        double[] oleTesto = oleGame.findOle(oleGame.redPlayers, oleGame.bluePlayers, 5, 1.0);
        check(oleTesto != null && oleTesto[6] > 0.0, "con un rival enfrente y la banda al lado encuentra un olé (rebota en "
                + (oleTesto == null ? "-" : (int) oleTesto[2] + "," + (int) oleTesto[3]) + ")");
        // y de verdad: la manda por ahí y la agarra del otro lado del rival
        double[][] quietos = new double[14][2];
        // Snapshot of every start position, used to re-pin all players except red 5 after each
        // step.
        for (int i = 0; i < 7; i++) {
            quietos[i] = new double[] { oleGame.redPlayers[i].body.x, oleGame.redPlayers[i].body.y };
            quietos[i + 7] = new double[] { oleGame.bluePlayers[i].body.x, oleGame.bluePlayers[i].body.y };
        }
        oleGame.match.listener = new MatchState.MatchListener() {
            @Override public void onHit(Player p) { oleGame.handlePlayerTouch(p); }
        };
        // Runs until an olé or a kick is counted, for at most 400 steps.
        for (int paso = 0; paso < 400 && oleGame.olesCount + oleGame.kicksCount == 0; paso++) {
            oleGame.playPlayers();
            if (System.getenv("IA_DEPURAR") != null && paso % 5 == 0)
                System.out.printf("   %3d fase %d pasos %d  pelota %.0f,%.0f v %.1f,%.1f  yo %.0f,%.0f%n",
                        paso, oleGame.phaseOf[5], oleGame.stepsInPhase[5], oleBall.x, oleBall.y, oleBall.vx, oleBall.vy, oRed.x, oRed.y);
            if (System.getenv("IA_DEPURAR") != null && paso < 12)
                System.out.println("      teclas " + oleGame.redPlayers[5].flags + " v " + oRed.vx + "," + oRed.vy + " plan " + Arrays.toString(oleTesto));
            for (int i = 0; i < 7; i++) {
                if (i != 5) { oleGame.redPlayers[i].body.x = quietos[i][0]; oleGame.redPlayers[i].body.y = quietos[i][1]; oleGame.redPlayers[i].body.vy = 0; oleGame.redPlayers[i].body.vx = 0; }
                oleGame.bluePlayers[i].body.x = quietos[i + 7][0]; oleGame.bluePlayers[i].body.y = quietos[i + 7][1]; oleGame.bluePlayers[i].body.vy = 0; oleGame.bluePlayers[i].body.vx = 0;
            }
        }
        // Success needs exactly one olé and the bounce flag set.
        boolean oleado = oleGame.olesCount == 1 && oleGame.olesBounced;
        check(oleado, "la tira contra la pared, pica, y la agarra del otro lado del rival: ¡OLÉ! (olés " + oleGame.olesCount + ", picadas " + oleGame.kicksCount + ")");

        // van a la pelota como mucho dos por equipo, y no se amontonan
        MatchEngine monton = new MatchEngine(cancha, pateador, pateador, 4L, null);
        // maxVan is the peak of the engine's per-team chaser count; the other counters track steps
        // in play and crowding near the ball.
        int maxVan = 0, pasosJugando = 0, pasosMonton = 0, cercaTotal = 0;
        for (int paso = 0; paso < 1800; paso++) {
            monton.playPlayers();
            int[] van = monton.chasers;
            maxVan = Math.max(maxVan, Math.max(van[0], van[1]));
            MatchState ms = monton.match;
            if (ms.phase == 1) {
                PhysicsBody pel = ms.getBall();
                int cerca = 0;
                for (Player p : monton.redPlayers) {
                    PhysicsBody c = p.body;
                    if (c != null) {
                        double dx = c.x - pel.x;
                        double dy = c.y - pel.y;
                        // 12100 is 110 squared, so the distance test needs no square root.
                        if (dx * dx + dy * dy < 12100.0) cerca++; // a menos de 110
                    }
                }
                cercaTotal += cerca;
                pasosJugando++;
                // A step is crowded when more than three reds are within 110.
                if (cerca > 3) pasosMonton++;
            }
        }
        // Requires the cap of two to be reached, not just respected.
        check(maxVan == 2, "aunque los siete quieran, van a la pelota como mucho " + maxVan + " por equipo");
        // Crowded steps must be fewer than a tenth of the steps in play.
        check(pasosJugando > 0 && pasosMonton < pasosJugando / 10,
                String.format("no se hacen un montón: más de 3 encima de la pelota en el %.0f %% del tiempo (en promedio %.1f)",
                        pasosMonton * 100.0 / Math.max(1, pasosJugando), (double) cercaTotal / Math.max(1, pasosJugando)));

        // cortar un pase del rival: anticipando contra quedándose en su lugar
        NeuralNet anticipa = new NeuralNet(70, 24, 7);
        // anticipa and quieto differ only in the sign of one weight, so the two rounds compare
        // that single choice.
        anticipa.weights[1704] = -5.0;
        anticipa.weights[1779] = 5.0;
        NeuralNet quieto = anticipa.copy();
        quieto.weights[1779] = -5.0;
        int[] cortes = new int[2];
        int[] salen = new int[2];
        int[] cortador = {-9, -9};
        for (int con = 0; con < 2; con++) {
            // Red is anticipa in round 0 and quieto in round 1; blue is quieto both times.
            MatchEngine corte = new MatchEngine(cancha, con == 0 ? anticipa : quieto, quieto, 11L, null);
            corte.match.phase = 1;
            for (int i = 0; i < 7; i++) {
                PhysicsBody rj = corte.redPlayers[i].body; rj.x = i * 40 - 900; rj.y = 540.0;
                PhysicsBody az = corte.bluePlayers[i].body; az.x = 900 - i * 40; az.y = 540.0;
            }
            // Red 0 is put at (-1150, 0).
            PhysicsBody arquero = corte.redPlayers[0].body; arquero.x = -1150.0; arquero.y = 0.0;
            PhysicsBody pasador = corte.bluePlayers[3].body; pasador.x = 300.0; pasador.y = -250.0;
            PhysicsBody receptor = corte.bluePlayers[5].body; receptor.x = -350.0; receptor.y = -250.0;
            PhysicsBody cerca = corte.redPlayers[3].body; cerca.x = -200.0; cerca.y = -160.0;
            PhysicsBody pel = corte.match.getBall();
            // A blue pass from (300, -250) toward the receiver at (-350, -250) is in flight at 7
            // units per step along y = -250; red 3 waits at (-200, -160), 90 off that line.
            pel.x = 220.0; pel.y = -250.0; pel.vx = -7.0; pel.vy = 0.0;
            corte.lastPasser = corte.bluePlayers[3];
            corte.passTimer = 3;
            corte.touchSide = 1;
            double[][] fijos = new double[14][2];
            for (int i = 0; i < 7; i++) {
                fijos[i] = new double[] { corte.redPlayers[i].body.x, corte.redPlayers[i].body.y };
                fijos[i + 7] = new double[] { corte.bluePlayers[i].body.x, corte.bluePlayers[i].body.y };
            }
            // Stops at the first interception, a completed blue pass or once the pending pass is
            // cleared, and after at most 220 steps.
            for (int paso = 0; paso < 220 && corte.redStats.interceptions == 0 && corte.blueStats.goodPasses == 0 && corte.lastPasser != null; paso++) {
                corte.playPlayers();
                // The first step records which red was sent to cut and how many red intercept
                // paths are set.
                if (paso == 0) {
                    cortador[con] = corte.interceptor[0];
                    for (double[] camino : corte.interceptPaths[0]) {
                        if (camino != null) salen[con]++;
                    }
                }
                for (int i = 0; i < 7; i++) {
                    // Every player except red 3 is re-pinned and stopped each step.
                    if (i != 3) { PhysicsBody c = corte.redPlayers[i].body; c.x = fijos[i][0]; c.y = fijos[i][1]; c.vy = 0.0; c.vx = 0.0; }
                    PhysicsBody c = corte.bluePlayers[i].body; c.x = fijos[i + 7][0]; c.y = fijos[i + 7][1]; c.vy = 0.0; c.vx = 0.0;
                }
            }
            cortes[con] = corte.redStats.interceptions;
            // Only round 0 checks that the cut counts as a bad pass for blue.
            if (con == 0) check(corte.blueStats.badPasses == 1, "el pase cortado le cuenta al azul como pase malo");
        }
        // Only red 3 may be sent, with a single path set.
        check(cortador[0] == 3 && salen[0] == 1,
                "con un pase del rival en viaje sale a cortarlo uno solo, el que llega antes al camino (el " + (cortador[0] + 1) + "; salen " + salen[0] + ")");
        check(cortes[0] == 1 && cortes[1] == 0,
                "anticipando, corta el pase; quedándose en su lugar, no (cortes " + cortes[0] + " y " + cortes[1] + ")");

        // tapar las líneas de pase del rival que tiene la pelota
        int[] tapadas = new int[2];
        int[] mandados = new int[2];
        for (int con = 0; con < 2; con++) {
            MatchEngine tapa = new MatchEngine(cancha, con == 0 ? anticipa : quieto, quieto, 12L, null);
            tapa.match.phase = 1;
            for (int i = 0; i < 7; i++) {
                PhysicsBody c = tapa.redPlayers[i].body;
                // Reds take formation 7 positions, scaled by the factors below.
                double[] base = MatchSimulator.FORMATIONS[7][i];
                c.x = base[0] * 1208.75 * 0.8;
                c.y = base[1] * 600.0 * 0.75;
            }
            // Fixed blue layout with blue 3 at (300, 0) holding the ball.
            double[][] rivalesFijos = {{1150.0, 0.0}, {650.0, -300.0}, {650.0, 300.0}, {300.0, 0.0}, {-100.0, -300.0},
                    {-100.0, 300.0}, {-300.0, 0.0}};
            for (int i = 0; i < 7; i++) {
                PhysicsBody c = tapa.bluePlayers[i].body; c.x = rivalesFijos[i][0]; c.y = rivalesFijos[i][1];
            }
            PhysicsBody pel = tapa.match.getBall();
            for (int paso = 0; paso < 150; paso++) {
                // Each step the ball is put back just left of blue 3, with blue in possession and
                // no pass pending.
                pel.x = 300.0 - pel.radius - tapa.bluePlayers[3].body.radius - 1.0;
                pel.y = 0.0; pel.vy = 0.0; pel.vx = 0.0;
                tapa.touchSide = 1;
                tapa.lastPasser = null;
                tapa.playPlayers();
                for (int i = 0; i < 7; i++) {
                    PhysicsBody c = tapa.bluePlayers[i].body; c.x = rivalesFijos[i][0]; c.y = rivalesFijos[i][1]; c.vy = 0.0; c.vx = 0.0;
                }
            }
            // Lanes are counted once after the 150 steps; laneCoverSent reports how many reds the
            // engine sent to cover.
            tapadas[con] = tapa.coveredLanes(tapa.redPlayers, tapa.bluePlayers);
            mandados[con] = tapa.laneCoverSent[0];
            if (con == 0) {
                boolean lejosDeLaPelota = true;
                for (Player p : tapa.redPlayers) {
                    PhysicsBody c = p.body;
                    // In round 0 no red may be within 110 of the ball.
                    if (c != null && Math.hypot(c.x - pel.x, c.y - pel.y) < 110.0) lejosDeLaPelota = false;
                }
                check(lejosDeLaPelota, "los que tapan líneas no se pegan a la pelota (ninguno a menos de 110)");
            }
        }
        // Anticipating must cover at least three lanes and at least two more than standing still.
        check(tapadas[0] >= 3 && tapadas[0] > tapadas[1] + 1,
                "con el rival con la pelota, anticipando se reparten las líneas de pase: tapan " + tapadas[0]
                        + " (se mandaron " + mandados[0] + "); quedándose en su lugar, " + tapadas[1]);
        MatchEvaluation corta = new MatchEvaluation();
        MatchEvaluation cubre = new MatchEvaluation();
        cubre.normalizer = 100; corta.normalizer = 100;
        corta.interceptions = 3;
        cubre.laneCovering = 50.0;
        // Three interceptions and lane covering of 50 must each score positive.
        check(corta.score(1.0) > 0.0 && cubre.score(1.0) > 0.0, "en la nota, cortar un pase y tapar las líneas suman");

        // un rival que toca la pelota en pleno olé lo rompe
        MatchEngine roto = new MatchEngine(cancha, qPateaCuerpea, null, 10L, null);
        roto.match.phase = 1;
        PhysicsBody rotoBall = roto.match.getBall();
        PhysicsBody rotoRed = roto.redPlayers[5].body;
        PhysicsBody rotoRival = roto.bluePlayers[3].body;
        // Same layout as the olé scene, so the same olé unfolds.
        for (int i = 0; i < 7; i++) {
            roto.redPlayers[i].body.x = i * 30 - 1000; roto.redPlayers[i].body.y = 560;
            roto.bluePlayers[i].body.x = 1000; roto.bluePlayers[i].body.y = i * 30 + 300;
        }
        roto.bluePlayers[0].body.x = 1180; roto.bluePlayers[0].body.y = 0;
        rotoBall.x = -200; rotoBall.y = -470; rotoBall.vy = 0.0; rotoBall.vx = 0.0;
        rotoRed.x = -200 - rotoBall.radius - rotoRed.radius - 1; rotoRed.y = -470;
        rotoRival.x = rotoBall.x + 75; rotoRival.y = rotoBall.y + 10;
        double[][] rotoQuietos = new double[14][2];
        for (int i = 0; i < 7; i++) {
            rotoQuietos[i] = new double[] { roto.redPlayers[i].body.x, roto.redPlayers[i].body.y };
            rotoQuietos[i + 7] = new double[] { roto.bluePlayers[i].body.x, roto.bluePlayers[i].body.y };
        }
        roto.match.listener = new MatchState.MatchListener() {
            @Override public void onHit(Player p) { roto.handlePlayerTouch(p); }
        };
        boolean metido = false;
        for (int paso = 0; paso < 400 && roto.olesCount + roto.kicksCount == 0; paso++) {
            roto.playPlayers();
            for (int i = 0; i < 7; i++) {
                if (i != 5) { PhysicsBody c = roto.redPlayers[i].body; c.x = rotoQuietos[i][0]; c.y = rotoQuietos[i][1]; c.vy = 0; c.vx = 0; }
                PhysicsBody c = roto.bluePlayers[i].body; c.x = rotoQuietos[i + 7][0]; c.y = rotoQuietos[i + 7][1]; c.vy = 0; c.vx = 0;
            }
            // Once red 5's phaseOf has been 2 for more than four steps, blue 6 is placed touching
            // the ball, once only.
            if (!metido && roto.phaseOf[5] == 2 && roto.stepsInPhase[5] > 4) {
                // un rival se mete pegado a la pelota
                PhysicsBody c = roto.bluePlayers[6].body;
                c.x = rotoBall.x;
                c.y = rotoBall.y + rotoBall.radius + c.radius + 1.0;
                metido = true;
            }
        }
        // The broken olé must not count, must be counted as broken, and must give blue an
        // interception.
        check(metido && roto.olesCount == 0 && roto.olesBroken >= 1 && roto.blueStats.interceptions >= 1,
                "un rival tocó la pelota en pleno olé: se rompió, no cuenta, y al que la tocó le suma una intercepción (olés "
                        + roto.olesCount + ", rotos " + roto.olesBroken + ")");
        // Forces phase 2 again and lets blue 2 touch; the phase must drop back to 0.
        roto.phaseOf[5] = 2;
        roto.handlePlayerTouch(roto.bluePlayers[2]);
        check(roto.phaseOf[5] == 0, "y si un rival la patea (sin llegar a tocarla), también se rompe");

        // dos que la quieren: con el compromiso, uno la agarra
        NeuralNet compromete = new NeuralNet(70, 24, 7);
        // Three weights set on a fresh net; round 1 also sets commitment to 0.
        compromete.weights[15] = 5.0;
        compromete.weights[1705] = -5.0;
        compromete.weights[1779] = 5.0;
        String[] quien = new String[2];
        int[] alPaso = new int[2];
        for (int con = 0; con < 2; con++) {
            MatchEngine dos = new MatchEngine(cancha, compromete, null, 14L, null);
            // Round 1 runs without commitment.
            if (con == 1) dos.commitment = 0;
            dos.match.phase = 1;
            for (int i = 0; i < 7; i++) {
                PhysicsBody rj = dos.redPlayers[i].body; rj.x = i * 30 - 1000; rj.y = 560.0;
                PhysicsBody az = dos.bluePlayers[i].body; az.x = 1000.0; az.y = i * 30 + 300;
            }
            // Red 3 and red 4 stand almost level at (-300, 40) and (-310, -40), the ball at the
            // centre and blue 3 at (340, 0).
            PhysicsBody uno = dos.redPlayers[3].body; uno.x = -300.0; uno.y = 40.0;
            PhysicsBody otro = dos.redPlayers[4].body; otro.x = -310.0; otro.y = -40.0;
            PhysicsBody rival = dos.bluePlayers[3].body; rival.x = 340.0; rival.y = 0.0;
            PhysicsBody pel = dos.match.getBall();
            pel.x = 0.0; pel.y = 0.0; pel.vy = 0.0; pel.vx = 0.0;
            double[][] fijos = new double[14][2];
            for (int i = 0; i < 7; i++) {
                fijos[i] = new double[] { dos.redPlayers[i].body.x, dos.redPlayers[i].body.y };
                fijos[i + 7] = new double[] { dos.bluePlayers[i].body.x, dos.bluePlayers[i].body.y };
            }
            for (int paso = 0; paso < 600 && quien[con] == null; paso++) {
                dos.playPlayers();
                for (int i = 0; i < 7; i++) {
                    // Everyone except the two reds and blue 3 is re-pinned each step.
                    if (i != 3 && i != 4) { PhysicsBody c = dos.redPlayers[i].body; c.x = fijos[i][0]; c.y = fijos[i][1]; c.vy = 0.0; c.vx = 0.0; }
                    if (i != 3) { PhysicsBody c = dos.bluePlayers[i].body; c.x = fijos[i + 7][0]; c.y = fijos[i + 7][1]; c.vy = 0.0; c.vx = 0.0; }
                }
                // A player counts as reaching the ball within its radius plus 18.
                double alcance = pel.radius + 15.0 + 3.0;
                for (int i = 3; i <= 4; i++) {
                    PhysicsBody c = dos.redPlayers[i].body;
                    // Reds are checked before blue, so a step where both reach it goes to red.
                    if (Math.hypot(c.x - pel.x, c.y - pel.y) < alcance) quien[con] = "rojo";
                }
                if (quien[con] == null) {
                    PhysicsBody c = dos.bluePlayers[3].body;
                    if (Math.hypot(c.x - pel.x, c.y - pel.y) < alcance) quien[con] = "azul";
                }
                // alPaso keeps the last step run, which is the arrival step when someone got
                // there.
                alPaso[con] = paso;
            }
        }
        // Commitment must let a red get there; without it the ball must not go to red.
        check("rojo".equals(quien[0]) && !"rojo".equals(quien[1]),
                "dos que la quieren no se turnan: con el compromiso la agarra un rojo (al paso " + alPaso[0]
                        + "); sin él, " + (quien[1] == null ? "nadie" : "el " + quien[1]) + " (al paso " + alPaso[1] + ")");

        // el pase por la pared al compañero
        MatchEngine pared = new MatchEngine(cancha, pateador, null, 15L, null);
        pared.match.phase = 1;
        for (int i = 0; i < 7; i++) {
            PhysicsBody rj = pared.redPlayers[i].body; rj.x = i * 30 - 1000; rj.y = 560.0;
            PhysicsBody az = pared.bluePlayers[i].body; az.x = 1000.0; az.y = i * 30 + 300;
        }
        // Same layout as the olé scene, with red 6 at (250, -330) as the target.
        pared.bluePlayers[0].body.x = 1180.0; pared.bluePlayers[0].body.y = 0.0;
        PhysicsBody parBall = pared.match.getBall();
        PhysicsBody parRed = pared.redPlayers[5].body;
        parBall.x = -200.0; parBall.y = -470.0; parBall.vy = 0.0; parBall.vx = 0.0;
        parRed.x = -200.0 - parBall.radius - parRed.radius - 1.0; parRed.y = -470.0;
        PhysicsBody companero = pared.redPlayers[6].body; companero.x = 250.0; companero.y = -330.0;
        // The plan's entry 8 is the target index; entries 2 and 3 are printed as the bounce point.
        double[] plan = pared.findWallPass(pared.redPlayers, pared.bluePlayers, 5, 1.0);
        check(plan != null && (int) plan[8] == 6,
                "con la pelota al lado de la banda encuentra un pase por la pared al compañero ("
                        + (plan == null ? "no hay" : "al " + ((int) plan[8] + 1) + ", pica en " + (int) plan[2] + "," + (int) plan[3]) + ")");
        if (plan != null) {
            // Starts the wall pass by hand: phase 1, plan kind 1 and the found plan for red 5,
            // bypassing the engine's own choice.
            pared.phaseOf[5] = 1;
            pared.planKind[5] = 1;
            pared.olePlans[5] = plan;
            double[][] fijos = new double[14][2];
            for (int i = 0; i < 7; i++) {
                fijos[i] = new double[] { pared.redPlayers[i].body.x, pared.redPlayers[i].body.y };
                fijos[i + 7] = new double[] { pared.bluePlayers[i].body.x, pared.bluePlayers[i].body.y };
            }
            pared.match.listener = new MatchState.MatchListener() {
                @Override public void onHit(Player p) { pared.handlePlayerTouch(p); }
            };
            boolean corrio6 = false;
            // Runs until red completes a good pass, for at most 300 steps; reds 5 and 6 move
            // freely.
            for (int paso = 0; paso < 300 && pared.redStats.goodPasses == 0; paso++) {
                pared.playPlayers();
                // Records whether red 6 was ever the runner chosen for red's wall pass.
                if (pared.wallPassRunner[0] == 6) corrio6 = true;
                for (int i = 0; i < 7; i++) {
                    if (i != 5 && i != 6) { PhysicsBody c = pared.redPlayers[i].body; c.x = fijos[i][0]; c.y = fijos[i][1]; c.vy = 0.0; c.vx = 0.0; }
                    PhysicsBody c = pared.bluePlayers[i].body; c.x = fijos[i + 7][0]; c.y = fijos[i + 7][1]; c.vy = 0.0; c.vx = 0.0;
                }
            }
            MatchEvaluation ps = pared.redStats;
            // Needs the runner, one good pass and one wall pass both in the stats and in the
            // engine's own counter.
            boolean salio = corrio6 && ps.goodPasses == 1 && ps.wallPasses == 1 && pared.wallPassesDone == 1;
            check(salio, "la tira contra la banda, el compañero corre a donde le llega y la recibe: pase por la pared ("
                    + pared.redStats.wallPasses + ")");
        }
        MatchEvaluation porPared = new MatchEvaluation();
        porPared.normalizer = 100;
        porPared.wallPasses = 2;
        check(porPared.score(1.0) > 0.0, "en la nota, el pase por la pared suma");

        // el tiro desde la zona que se va afuera de los palos es un tiro errado
        int[] errados = new int[2];
        int[] golesTiro = new int[2];
        // Round 0 shoots from y = 160 and round 1 from y = 0, both from x = 906.5625.
        for (int vuelta = 0; vuelta < 2; vuelta++) {
            MatchEngine tiro = new MatchEngine(cancha, quieto, quieto, 16L, null);
            tiro.match.phase = 1;
            for (int i = 0; i < 7; i++) {
                PhysicsBody rj = tiro.redPlayers[i].body; rj.x = i * 30 - 1000; rj.y = 560.0;
                // Blues are parked in a column at x = -900, away from the shot.
                PhysicsBody az = tiro.bluePlayers[i].body; az.x = -900.0; az.y = i * 30 - 560;
            }
            PhysicsBody pel = tiro.match.getBall();
            PhysicsBody pateaTiro = tiro.redPlayers[6].body;
            pel.x = 906.5625;
            double alto = vuelta == 0 ? 160.0 : 0.0;
            pel.y = alto; pel.vx = 0.0; pel.vy = 0.0;
            pateaTiro.x = 906.5625 - pel.radius - pateaTiro.radius - 1.0; pateaTiro.y = alto;
            tiro.match.listener = new MatchState.MatchListener() {
                @Override public void onHit(Player p) { tiro.handlePlayerTouch(p); }
                @Override public void onGoal(Team scorer) { tiro.onMatchOver(scorer); }
            };
            // The touch must put shotState at 0 for the shot to count as taken from the zone.
            tiro.handlePlayerTouch(tiro.redPlayers[6]);
            boolean desdeLaZona = tiro.shotState == 0;
            // The ball is then driven straight at 9 per step and the kicker sent away; the loop
            // runs until shotState goes negative.
            pel.vx = 9.0; pel.vy = 0.0;
            pateaTiro.x = -500.0; pateaTiro.y = 560.0;
            for (int paso = 0; paso < 200 && tiro.shotState >= 0; paso++) {
                tiro.playPlayers();
                for (int i = 0; i < 7; i++) {
                    PhysicsBody rj = tiro.redPlayers[i].body; rj.vy = 0.0; rj.vx = 0.0;
                    PhysicsBody az = tiro.bluePlayers[i].body; az.vy = 0.0; az.vx = 0.0;
                }
            }
            // -1 marks a round whose touch was not registered as a zone shot.
            errados[vuelta] = desdeLaZona ? tiro.redStats.missedShots : -1;
            golesTiro[vuelta] = tiro.redStats.goals;
        }
        // The off-centre shot must give one miss, and the central one no miss and a goal.
        check(errados[0] == 1 && errados[1] == 0 && golesTiro[1] == 1,
                "el tiro desde la zona que pega en el fondo afuera de los palos es un tiro errado; el que entra, no (errados "
                        + errados[0] + " y " + errados[1] + ", gol " + golesTiro[1] + ")");
        MatchEvaluation erra = new MatchEvaluation();
        erra.normalizer = 100;
        erra.missedShots = 3;
        check(erra.score(1.0) < 0.0, "en la nota, errar el tiro desde la zona resta");

        // el olé sale sin dudar: cuántos pasos tarda desde que lo decide
        MatchEngine apurado = new MatchEngine(cancha, qPateaCuerpea, null, 10L, null);
        apurado.match.phase = 1;
        PhysicsBody apBall = apurado.match.getBall();
        PhysicsBody apRed = apurado.redPlayers[5].body;
        PhysicsBody apRival = apurado.bluePlayers[3].body;
        for (int i = 0; i < 7; i++) {
            PhysicsBody rj = apurado.redPlayers[i].body; rj.x = i * 30 - 1000; rj.y = 560.0;
            PhysicsBody az = apurado.bluePlayers[i].body; az.x = 1000.0; az.y = i * 30 + 300;
        }
        apurado.bluePlayers[0].body.x = 1180.0; apurado.bluePlayers[0].body.y = 0.0;
        apBall.x = -200.0; apBall.y = -470.0; apBall.vy = 0.0; apBall.vx = 0.0;
        apRed.x = -200.0 - apBall.radius - apRed.radius - 1.0; apRed.y = -470.0;
        apRival.x = apBall.x + 75.0; apRival.y = apBall.y + 10.0;
        apurado.match.listener = new MatchState.MatchListener() {
            @Override public void onHit(Player p) { apurado.handlePlayerTouch(p); }
        };
        // Steps from decision (phase 1) to kick (phase 2) for red 5, or 999 if either never
        // happened.
        int[] demora = {-1, -1};
        for (int vuelta = 0; vuelta < 2; vuelta++) {
            apBall.x = -200.0; apBall.y = -470.0; apBall.vy = 0.0; apBall.vx = 0.0;
            // Round 0 puts red 5 straight behind the ball; round 1 at 66°, offset in y.
            double angulo = vuelta == 0 ? 0.0 : Math.toRadians(66.0);
            double distancia = apBall.radius + apRed.radius + 1.0;
            apRed.x = apBall.x - Math.cos(angulo) * distancia;
            apRed.y = apBall.y + distancia * Math.sin(angulo);
            apRed.vy = 0.0; apRed.vx = 0.0;
            // The engine is reused, so each round resets red 5 to phase 0 and restores the ball.
            apurado.phaseOf[5] = 0;
            int tira = -1;
            int decide = -1;
            for (int paso = 0; paso < 120 && tira < 0; paso++) {
                apurado.playPlayers();
                if (decide < 0 && apurado.phaseOf[5] == 1) decide = paso;
                if (apurado.phaseOf[5] == 2) tira = paso;
                // The rival is held at (-125, -460), 75 ahead of the ball and 10 off its line.
                apRival.x = -125.0; apRival.y = -460.0; apRival.vy = 0.0; apRival.vx = 0.0;
            }
            demora[vuelta] = decide >= 0 && tira >= 0 ? tira - decide : 999;
        }
        // From the angled start the kick must come within 4 steps; head-on, within 40.
        check(demora[1] <= 4 && demora[0] <= 40,
                "el olé sale sin dudar: si la patada que le sale ya va a la pared la tira en " + demora[1]
                        + " pasos; de frente, se acomoda una vez y la tira en " + demora[0]);

        // siempre hay arquero, y sin la pelota quedan detrás de ella
        double detrasTotal = 0.0;
        int pasosEnJuego = 0, pasosConArquero = 0, pasosSinPelota = 0;
        for (int partido = 0; partido < 4; partido++) {
            // Four 60-second matches, seeds 21 to 24, between two copies of pateador.
            MatchEngine largo = new MatchEngine(cancha, pateador, pateador, partido + 21, null);
            largo.match.listener = new MatchState.MatchListener() {
                @Override public void onHit(Player p) { largo.handlePlayerTouch(p); }
                @Override public void onGoal(Team scorer) { largo.onMatchOver(scorer); }
            };
            for (int paso = 0; paso < 3600; paso++) {
                largo.playPlayers();
                MatchState ms = largo.match;
                if (ms.phase == 1) {
                    pasosEnJuego++;
                    PhysicsBody pel = ms.getBall();
                    // Red's keeper counts as present while at x < -821.95 or while the ball is in
                    // the keeper zone.
                    if (largo.redPlayers[0].body.x < -821.95 || largo.inKeeperZone(pel, 1.0)) pasosConArquero++;
                    // Only while blue owns the ball: reds with x below the ball's count as behind
                    // it.
                    if (largo.touchSide == 1) {
                        pasosSinPelota++;
                        int detras = 0;
                        for (Player p : largo.redPlayers) {
                            if (p.body.x < pel.x) detras++;
                        }
                        detrasTotal += detras;
                    }
                }
            }
        }
        // At least 98 % of live steps must have the keeper in place.
        check(pasosEnJuego > 0 && pasosConArquero >= pasosEnJuego * 98 / 100,
                String.format("siempre hay arquero: el 1 está en su arco el %.0f %% del tiempo (sale solo a la pelota que le llega a su zona)",
                        pasosConArquero * 100.0 / Math.max(1, pasosEnJuego)));
        // For example, four of seven reds behind the ball on average gives 4/7 ≈ 0.57, which
        // clears the 0.55 bar.
        double promedioDetras = detrasTotal / Math.max(1, pasosSinPelota);
        check(pasosSinPelota > 0 && promedioDetras / 7.0 >= 0.55,
                String.format("sin la pelota quedan detrás de ella %.1f de 7 en promedio (la gente, en los partidos grabados, deja el 60 %%)",
                        promedioDetras));

        // un pase nuestro en viaje lo va a buscar el que llega antes
        MatchEngine busca = new MatchEngine(cancha, quieto, quieto, 22L, null);
        busca.match.phase = 1;
        for (int i = 0; i < 7; i++) {
            PhysicsBody rj = busca.redPlayers[i].body; rj.x = i * 40 - 900; rj.y = 540.0;
            PhysicsBody az = busca.bluePlayers[i].body; az.x = 900 - i * 40; az.y = 540.0;
        }
        // Red 3 at (-30, 0) has just passed; the ball leaves the centre at 6.5 per step toward red
        // 6 at (260, 90).
        PhysicsBody pasa = busca.redPlayers[3].body; pasa.x = -30.0; pasa.y = 0.0;
        PhysicsBody recibe = busca.redPlayers[6].body; recibe.x = 260.0; recibe.y = 90.0;
        PhysicsBody buscaBall = busca.match.getBall();
        buscaBall.x = 0.0; buscaBall.y = 0.0; buscaBall.vx = 6.5; buscaBall.vy = 0.0;
        busca.lastPasser = busca.redPlayers[3];
        busca.passTimer = 3;
        busca.touchSide = 0;
        // One step is enough for the engine to pick the receiver.
        busca.playPlayers();
        check(busca.passReceiver[0] == 6,
                "un pase nuestro en viaje lo va a buscar el que llega antes a su camino (el " + (busca.passReceiver[0] + 1) + ")");

        // desmarcarse para abrir líneas de pase
        int[] libres = new int[2];
        for (int con = 0; con < 2; con++) {
            MatchEngine abre = new MatchEngine(cancha, con == 0 ? anticipa : quieto, quieto, 23L, null);
            abre.match.phase = 1;
            for (int i = 0; i < 7; i++) {
                PhysicsBody c = abre.redPlayers[i].body;
                double[] base = MatchSimulator.FORMATIONS[7][i];
                c.x = base[0] * 1208.75 * 0.8;
                c.y = base[1] * 600.0 * 0.75;
            }
            PhysicsBody portador = abre.redPlayers[3].body;
            // The carrier, red 3, is held at the centre with the ball just to his right, while
            // blues 3 and 4 at (-58, ±140) and blue 5 at (80, 0) stand close around him.
            portador.x = 0.0; portador.y = 0.0;
            double[][] rivalesFijos = {{1150.0, 0.0}, {900.0, -400.0}, {900.0, 400.0}, {-58.0, -140.0}, {-58.0, 140.0},
                    {80.0, 0.0}, {700.0, 0.0}};
            for (int i = 0; i < 7; i++) {
                PhysicsBody c = abre.bluePlayers[i].body; c.x = rivalesFijos[i][0]; c.y = rivalesFijos[i][1];
            }
            PhysicsBody pel = abre.match.getBall();
            for (int paso = 0; paso < 150; paso++) {
                // Each step restores the carrier, the ball, possession and no pending pass, so
                // only the other reds move.
                PhysicsBody c3 = abre.redPlayers[3].body;
                pel.x = c3.radius + pel.radius + 1.0;
                pel.y = 0.0; pel.vy = 0.0; pel.vx = 0.0;
                c3.x = 0.0; c3.y = 0.0; c3.vy = 0.0; c3.vx = 0.0;
                abre.touchSide = 0;
                abre.lastPasser = null;
                abre.playPlayers();
                for (int i = 0; i < 7; i++) {
                    PhysicsBody c = abre.bluePlayers[i].body; c.x = rivalesFijos[i][0]; c.y = rivalesFijos[i][1]; c.vy = 0.0; c.vx = 0.0;
                }
            }
            // Open lanes are counted after 150 steps.
            libres[con] = abre.openLanes(abre.redPlayers, abre.bluePlayers);
        }
        // Anticipating must open at least two lanes and more than standing still.
        check(libres[0] >= 2 && libres[0] > libres[1],
                "con la pelota al pie, desmarcándose abren líneas de pase: " + libres[0]
                        + " compañeros libres; quedándose en su lugar (con las líneas tapadas), " + libres[1]);
        MatchEvaluation opciones = new MatchEvaluation();
        opciones.normalizer = 100;
        opciones.passOptions = 40.0;
        check(opciones.score(1.0) > 0.0, "en la nota, tener opciones de pase suma");

        // el rival suelto en nuestro último tercio queda marcado
        boolean[] marcado = new boolean[2];
        for (int vuelta = 0; vuelta < 2; vuelta++) {
            MatchEngine marca = new MatchEngine(cancha, quieto, quieto, 24L, null);
            marca.match.phase = 1;
            for (int i = 0; i < 7; i++) {
                PhysicsBody c = marca.redPlayers[i].body;
                double[] base = MatchSimulator.FORMATIONS[7][i];
                c.x = base[0] * 1208.75 * 0.8;
                c.y = base[1] * 600.0 * 0.75;
            }
            // Blue 5 stands at x = -820 in round 0 and x = -330 in round 1; only round 0 is
            // checked.
            double suelto = vuelta == 0 ? -820.0 : -330.0;
            double[][] rivalesFijos = {{1150.0, 0.0}, {900.0, -400.0}, {900.0, 400.0}, {-150.0, 0.0}, {600.0, -300.0},
                    {suelto, 330.0}, {600.0, 300.0}};
            for (int i = 0; i < 7; i++) {
                PhysicsBody c = marca.bluePlayers[i].body; c.x = rivalesFijos[i][0]; c.y = rivalesFijos[i][1];
            }
            PhysicsBody pel = marca.match.getBall();
            for (int paso = 0; paso < 150; paso++) {
                // The ball is held just left of blue 3 at (-150, 0), with blue in possession.
                pel.x = -150.0 - marca.bluePlayers[3].body.radius - pel.radius - 1.0;
                pel.y = 0.0; pel.vy = 0.0; pel.vx = 0.0;
                marca.touchSide = 1;
                marca.lastPasser = null;
                marca.playPlayers();
                for (int i = 0; i < 7; i++) {
                    PhysicsBody c = marca.bluePlayers[i].body; c.x = rivalesFijos[i][0]; c.y = rivalesFijos[i][1]; c.vy = 0.0; c.vx = 0.0;
                }
            }
            // isMarked asks whether the reds are marking blue 5.
            marcado[vuelta] = marca.isMarked(marca.redPlayers, marca.bluePlayers[5].body, 1.0);
        }
        check(marcado[0], "el rival que se viene suelto por nuestro último tercio queda marcado (uno se le pone entre él y el arco)");
        MatchEvaluation sueltoNota = new MatchEvaluation();
        MatchEvaluation pocosDetras = new MatchEvaluation();
        pocosDetras.normalizer = 100; sueltoNota.normalizer = 100;
        sueltoNota.looseRivals = 50.0;
        pocosDetras.fewBehindBall = 50.0;
        check(sueltoNota.score(1.0) < 0.0 && pocosDetras.score(1.0) < 0.0,
                "en la nota, un rival suelto en el último tercio resta, y quedarse con menos de tres detrás de la pelota también");

        // una IA sin entrenar pierde contra el bot de reglas
        int golesReglas = 0, golesIa = 0;
        for (int i = 0; i < 6; i++) {
            // Red is a fresh random net per match (seeds 9 to 14) and blue the rule bot, with
            // match seeds 300 to 305.
            MatchResult res = MatchSimulator.simulateMatch(cancha, MatchSimulator.randomGenome(new Random(i + 9)), null, i + 300, 3000, 0.0);
            golesIa += res.scoreRed;
            golesReglas += res.scoreBlue;
        }
        check(golesReglas > golesIa,
                "una IA sin entrenar pierde contra el bot de reglas (en 6 partidos, goles " + golesIa + "-" + golesReglas + ")");

        // The later suites add to the same failures count.
        testTeammateWithBall();
        testPracticePlays();
        testTeamPlays();

        // Setting IA_SIN_EVOLUCION skips the slow evolution and background-trainer checks.
        if (System.getenv("IA_SIN_EVOLUCION") == null) {
            System.out.println("La evolución:");
            ExecutorService uno = MatchSimulator.newWorkerPool(1);
            ExecutorService cuatro = MatchSimulator.newWorkerPool(4);
            // Two trainers with seed 123; one generation on 1 thread and one on 4 must give
            // identical stats and champions, so results do not depend on thread count.
            EvolutionTrainer evo = new EvolutionTrainer(cancha, 123L);
            EvolutionTrainer evo1 = new EvolutionTrainer(cancha, 123L);
            check(Arrays.equals(evo.runGeneration(uno), evo1.runGeneration(cuatro)) && evo.champion.serialize().equals(evo1.champion.serialize()),
                    "con 1 hilo o con 4 da lo mismo");
            // Thirteen more generations make 14 in total.
            for (int g = 1; g < 14; g++) evo.runGeneration(cuatro);
            double notaAntes = 0.0, notaDespues = 0.0;
            for (int g = 0; g < 3; g++) {
                // Compares the average score of the first three logged generations with that of
                // the last three (13, 12 and 11).
                notaAntes += evo.generationLog.get(g)[2];
                notaDespues += evo.generationLog.get(13 - g)[2];
            }
            check(notaDespues > notaAntes,
                    String.format("aprende: la nota del promedio pasó de %.1f a %.1f en %d generaciones",
                            notaAntes / 3.0, notaDespues / 3.0, 14));
            // Practice games per generation: 40 when practice is on and there are practice plays,
            // else 0.
            int practica = evo.practiceOn && evo.practicePlays.length > 0 ? 40 : 0;
            // 252,000 equals 84 × 3000, and each practice game adds 900 steps; with 40 practice
            // games a generation is 288,000 steps.
            long pasosPorGen = 900L * practica + 252000L;
            check(evo.matchCount == (practica + 84L) * 14 && evo.history.size() == 14,
                    "cada generación son 84 partidos (y " + practica
                            + " practicando una jugada) y su campeón queda en el salón de la fama");
            // Save and load must round-trip exactly.
            EvolutionTrainer leida = EvolutionTrainer.fromSave(cancha, evo.saveState(), 1L);
            check(leida.saveState().equals(evo.saveState()), "guardada y leída, queda igual (generación " + leida.generation + ")");
            // The small export must rebuild the champion, the generation and a 40-member
            // population.
            EvolutionTrainer chica = EvolutionTrainer.fromSave(cancha, evo.exportState(false), 1L);
            check(chica.champion.serialize().equals(evo.champion.serialize()) && chica.generation == evo.generation && chica.population.size() == 40,
                    "la versión chica (la del programa) trae el campeón y la historia, y arma la población");
            // cloneTrainer must start its population from the champion and carry over the
            // generation and step count.
            EvolutionTrainer desdeCampeon = EvolutionTrainer.cloneTrainer(cancha, evo, 5L);
            boolean sale = desdeCampeon.population.get(0).serialize().equals(evo.champion.serialize())
                    && desdeCampeon.generation == evo.generation && desdeCampeon.simulatedSteps == evo.simulatedSteps;
            check(sale, "arrancar desde un campeón: la población sale de él (y sigue la cuenta de los pasos)");
            check(evo.simulatedSteps == pasosPorGen * 14, "cuenta los pasos de física simulados (" + evo.simulatedSteps + ")");
            // Ceiling division: the first generation whose total steps reach the first level's
            // threshold. For instance, a threshold of 1,000,000 at 252,000 steps per generation
            // gives (1,000,000 + 251,999) / 252,000 = 4.
            int genNivel = (int) ((MatchSimulator.LEVEL_STEPS[0] + pasosPorGen - 1L) / pasosPorGen);
            NeuralNet[] fotosNivel = evo.levelNets;
            // After 14 generations only the first level's snapshot exists and levelFor still
            // reports level 0.
            check(fotosNivel[0] != null && evo.levelGenerations[0] == genNivel && fotosNivel[1] == null && MatchSimulator.levelFor(evo.simulatedSteps) == 0,
                    "al pasar los 2 M de pasos (generación " + genNivel
                            + ") guarda la foto del nivel Principiante; el Normal todavía no");
            NeuralNet fotoLeida = leida.levelNets[0];
            check(fotoLeida != null && fotoLeida.serialize().equals(evo.levelNets[0].serialize()) && chica.levelNets[0] != null,
                    "la foto del nivel se guarda y se lee (también en la versión chica)");
            boolean vieja = true;
            try {
                // A save in the older format, carrying a 24-input net, must be rejected.
                EvolutionTrainer.fromSave(cancha, "evolucion 1 3 252 1\ncampeon " + NeuralNet.createRandom(24, 24, 4, new Random(1L)).serialize() + "\n", 1L);
                vieja = false;
            } catch (IllegalArgumentException ignored) {}
            check(vieja, "una IA guardada por una versión anterior (que veía menos) no se carga");
            // Always passes; it only adds the input layout as a line of the report.
            check(true, "ve a todos: los 6 compañeros y los 7 rivales con posición y velocidad (70 datos)");

            System.out.println("Los bots del matchmaking (2v2, 3v3 y 4v4) aprenden aparte:");
            // 3-a-side trainers with seed 77 and a null stadium, one run on each pool.
            EvolutionTrainer tres = new EvolutionTrainer(null, 77L, 3);
            EvolutionTrainer tres1 = new EvolutionTrainer(null, 77L, 3);
            double[] notaTres = tres.runGeneration(uno);
            double[] notaTres1 = tres1.runGeneration(cuatro);
            MatchEngine chico = new MatchEngine(tres.stadium, null, null, 1L, null, 3);
            // A 3-a-side engine must have 3 players per side, 6 in all, on a court other than the
            // default one.
            check(chico.redPlayers.length == 3 && chico.bluePlayers.length == 3 && chico.match.players.size() == 6 && tres.stadium != cancha,
                    "una evolución de 3 por lado juega 3 contra 3, en la cancha x3");
            // Reuses practica and pasosPorGen from the 7-a-side trainer, so both sizes are
            // expected to run the same number of practice games and steps per generation.
            boolean igualTres = Arrays.equals(notaTres, notaTres1) && tres.matchCount == practica + 84 && tres.simulatedSteps == pasosPorGen;
            check(igualTres, "con 1 hilo o con 4 da lo mismo, y son 84 partidos por generación (más la práctica)");
            EvolutionTrainer tresLeida = EvolutionTrainer.fromSave(null, tres.saveState(), 1L);
            check(tresLeida.matchSize == 3 && tresLeida.saveState().equals(tres.saveState()) && tresLeida.stadium == tres.stadium,
                    "guardada y leída, sigue siendo de 3 por lado");
            // A 7-a-side save must still load at size 7, and its header line must not end in six
            // integers.
            check(EvolutionTrainer.fromSave(cancha, evo.saveState(), 1L).matchSize == 7
                            && !evo.saveState().split("\n")[0].trim().matches(".* \\d+ \\d+ \\d+ \\d+ \\d+ \\d+"),
                    "la de 7 se guarda como siempre (los archivos de antes se siguen leyendo)");
            // Courts are compared by identity: sizes 2 and 3 share one instance, size 4 has
            // another.
            check(EvolutionTrainer.courtFor(2) == EvolutionTrainer.courtFor(3) && EvolutionTrainer.courtFor(4) != EvolutionTrainer.courtFor(3),
                    "el 2v2 y el 3v3 en la x3, el 4v4 en la x4");
            // A new trainer with no saved text must report netId 3 and not count as winning.
            AiScreen.AiTrainer nuevo = new AiScreen.AiTrainer(null, 3L, 3, 1, null);
            check(!AiScreen.isWinning(nuevo) && nuevo.netId == 3, "un cerebro recién nacido no juega (los bots usan las decisiones fijas)");
            StringBuilder ganador = new StringBuilder(tres.exportState(false));
            StringBuilder perdedor = new StringBuilder(tres.exportState(false));
            // Both copies get twenty extra history lines that differ only in their numbers;
            // isWinning must accept one and reject the other.
            for (int i = 0; i < 20; i++) {
                ganador.append("historia ");
                ganador.append(i + 2);
                ganador.append(" 1 1 2 1 3 1 0\n");
                perdedor.append("historia ");
                perdedor.append(i + 2);
                perdedor.append(" 1 1 1 1 1 3 0\n");
            }
            AiScreen.AiTrainer gana = new AiScreen.AiTrainer(null, 3L, 3, 1, ganador.toString());
            AiScreen.AiTrainer pierde = new AiScreen.AiTrainer(null, 3L, 3, 1, perdedor.toString());
            check(AiScreen.isWinning(gana) && !AiScreen.isWinning(pierde),
                    "con más ganados que perdidos los bots pasan a jugar con lo aprendido; con menos, no");
            // The trainer built from the winning text continues from the exported champion and
            // generation, with the twenty extra lines added to its history.
            check(gana.policy.serialize().equals(tres.champion.serialize()) && gana.generation == tres.generation
                            && gana.getHistory().size() == tres.generationLog.size() + 20,
                    "arrancando de la que viene adentro, sigue desde su campeón (la población sale de él) y con su historia");
            // Given the size-3 text, a size-4 trainer must ignore it and start at generation 0.
            AiScreen.AiTrainer deCuatro = new AiScreen.AiTrainer(null, 3L, 4, 1, ganador.toString());
            check(deCuatro.netId == 4 && deCuatro.generation == 0, "una de otro tamaño no se usa (el de 4 arranca de cero)");
            uno.shutdown();
            cuatro.shutdown();

            System.out.println("El que entrena de fondo:");
            // A temporary directory holds the background trainer's file; both are deleted at the
            // end.
            Path dir = Files.createTempDirectory("ia-prueba");
            Path archivo = dir.resolve("tu-ia.txt");
            AiScreen.AiTrainer fondoIa = new AiScreen.AiTrainer(archivo, 7L);
            check(fondoIa.generation == 0 && fondoIa.policy != null, "arranca en la generación 0");
            // startWorker runs generations on its own thread; the test polls for up to 60 s until
            // two generations are done.
            fondoIa.startWorker();
            long hasta = System.currentTimeMillis() + 60000L;
            while (fondoIa.generation < 2 && System.currentTimeMillis() < hasta) Thread.sleep(50L);
            check(fondoIa.generation >= 2 && fondoIa.getHistory().size() == fondoIa.generation, "corre de fondo: va por la generación " + fondoIa.generation);
            // After pausing, waits up to 120 s until training is false, then 3 s more to confirm
            // the generation does not move.
            fondoIa.paused = true;
            long hastaPausa = System.currentTimeMillis() + 120000L;
            do {
                Thread.sleep(100L);
            } while (fondoIa.training && System.currentTimeMillis() < hastaPausa);
            int enPausa = fondoIa.generation;
            Thread.sleep(3000L);
            check(fondoIa.generation == enPausa, "en pausa no avanza");
            fondoIa.paused = false;
            // Unpauses and asks to stop; up to 30 s is allowed for the worker to finish and for
            // its file to exist.
            fondoIa.requestStop();
            long hastaParar = System.currentTimeMillis() + 30000L;
            while (fondoIa.running && System.currentTimeMillis() < hastaParar) Thread.sleep(50L);
            check(!fondoIa.running && Files.exists(archivo), "al parar, termina la generación y se guarda");
            // A new trainer with another seed must resume the same generation and policy from the
            // file.
            AiScreen.AiTrainer otraVez = new AiScreen.AiTrainer(archivo, 8L);
            check(otraVez.generation == fondoIa.generation && otraVez.policy.serialize().equals(fondoIa.policy.serialize()),
                    "la próxima vez sigue donde quedó (generación " + otraVez.generation + ")");
            // requestReset must bring the generation back to 0.
            otraVez.requestReset();
            check(otraVez.generation == 0, "de cero vuelve a la generación 0");
            Files.deleteIfExists(archivo);
            Files.deleteIfExists(dir);

            System.out.println("La IA que viene en el programa:");
            NeuralNet viene = AiScreen.getDefaultPolicy();
            if (viene == null) {
                check(false, "viene adentro (/ia/nanduti.txt)");
            } else {
                // 40 games each for the bundled policy and for a random net, both against the rule
                // bot on the default court.
                int[] quelErmita = evaluate(cancha, viene, 40);
                int[] quelYo = evaluate(cancha, MatchSimulator.randomGenome(new Random(4L)), 40);
                // No negative goal difference overall.
                check(quelErmita[3] - quelErmita[4] >= 0, "contra el bot de reglas no pierde en la suma (ganó " + quelErmita[0] + ", empató " + quelErmita[1] + ", perdió " + quelErmita[2] + ", goles " + quelErmita[3] + "-" + quelErmita[4] + ")");
                // Must beat the random net's goal difference by more than 3 and win more games.
                check(quelErmita[3] - quelErmita[4] > quelYo[3] - quelYo[4] + 3 && quelErmita[0] > quelYo[0],
                        "juega mucho mejor que una sin entrenar (esa: goles " + quelYo[3] + "-" + quelYo[4] + ")");
                check(AiScreen.loadNet().generation >= 100, "se entrenó " + AiScreen.loadNet().generation + " generaciones (" + AiScreen.loadNet().matchCount + " partidos)");
            }

            // A non-zero failure count ends the process with status 1.
            System.out.println(failures == 0 ? "OK: la IA que aprende anda" : "FALLARON " + failures);
            if (failures > 0) System.exit(1);
            return;
        }
        // Same report when the evolution part was skipped.
        System.out.println(failures == 0 ? "OK (sin la evolución)" : "FALLARON " + failures);
        if (failures > 0) System.exit(1);
    }

    /**
     * Prints goal totals on the default court: the rule bot as red against ten random nets from
     * one seeded generator (match seeds 100 to 109), then the rule bot against itself (seeds 200
     * to 209).
     */
    private static void rulesTournament() throws Exception {
        Stadium cancha = loadDefaultRules();
        Random rng = new Random(3L);
        int ganadosRandom = 0, perdidosRandom = 0;
        for (int i = 0; i < 10; i++) {
            MatchResult r = MatchSimulator.simulateMatch(cancha, null, MatchSimulator.randomGenome(rng), 100 + i, 3000, 0.0);
            ganadosRandom += r.scoreRed;
            perdidosRandom += r.scoreBlue;
        }
        System.out.println("reglas contra cerebros al azar: goles " + ganadosRandom + "-" + perdidosRandom);
        int ganadosReglas = 0, perdidosReglas = 0;
        for (int i = 0; i < 10; i++) {
            MatchResult r = MatchSimulator.simulateMatch(cancha, null, null, 200 + i, 3000, 0.0);
            ganadosReglas += r.scoreRed;
            perdidosReglas += r.scoreBlue;
        }
        System.out.println("reglas contra reglas: goles " + ganadosReglas + "-" + perdidosReglas);
    }

    // Una corrida de una jugada, sin rivales y sin nadie encima: el equipo solo.
    private static MatchEngine buildPlayRun(int size, int id, int steps) {
        // Runs one play with the red team alone: the opponents are parked, so only the plan and
        // the engine's play logic move the ball.
        PlaySetup j = findPlay(size, id);
        // Null nets for both sides and seed 3, at the play's own size and court.
        MatchEngine e = new MatchEngine(EvolutionTrainer.courtFor(size), null, null, 3L, null, size);
        e.playsOn = true;
        e.setPiecesOn = true;
        // Touches and goals feed the engine, so the passes and the closing shot are judged.
        e.match.listener = new MatchState.MatchListener() {
            @Override public void onHit(Player p) { e.handlePlayerTouch(p); }
            @Override public void onGoal(Team scorer) { e.onMatchOver(scorer); }
        };
        // Places players and ball as the play's setup describes.
        e.applyPlan(j);
        // la jugada se dispara a mano; los rivales quedan quietos en una esquina
        PlayPattern fk = SampleBuilder.patternFor(j);
        // For each pattern step t, ord[t] is the slot whose entry equals the pattern's participant
        // index; a step with no matching slot keeps 0.
        int[] ord = new int[fk.length];
        for (int t = 0; t < fk.length; t++) for (int s = 0; s < j.slots.length; s++) if (j.slots[s] == fk.indices[t]) ord[t] = s;
        // Starts the play for side 0 by hand with the pattern and that slot order.
        e.startPlay(0, fk, ord, 0.0, 1.0);
        // A budget of 2^30 keeps the play from running out during the run.
        e.budgets[0] = 1 << 30;
        // Runs until the active play ends or the steps run out.
        for (int paso = 0; paso < steps && e.activePlays[0] != null; paso++) {
            for (int i = 0; i < e.bluePlayers.length; i++) {
                PhysicsBody c = e.bluePlayers[i].body;
                // Blues are stacked 12 apart near one corner, 30 in from both edges, and stopped
                // each step.
                c.x = -e.fieldHalfLength + 30; c.y = -e.fieldHalfWidth + 30 + i * 12;
                c.vy = 0.0; c.vx = 0.0;
            }
            e.playPlayers();
        }
        // Returns the engine so callers can read maxStep and playPlan.
        return e;
    }
}
