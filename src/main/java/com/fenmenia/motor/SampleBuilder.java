/*
 * Builds weighted training samples for a network from scripted plays, trains and scores the
 * network, and prepares per-court starting states for test matches. selectFrame chooses which red
 * and blue players of a play fill the reference slots of a court size, ranking assignments with
 * bestSubset over starting positions cached by cachedFeatures. collectSamples replays each play,
 * records snapshots, and hands laps that end in a goal to addSamples, which turns them into
 * inputs, targets, masks and weights in a SampleSet that train, evaluate and copy consume.
 * buildTeams turns the same selections into scaled PlaySetup states for playGames, and
 * buildPattern/allPatterns derive action sequences; formation features, team setups and patterns
 * are each cached in a static field behind synchronized methods.
 */
package com.fenmenia.motor;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

/**
 * Genera muestras de entrenamiento a partir de partidos simulados que arrancan
 * desde las jugadas del juego base (modo JUGADA), extrayendo varios toques por
 * partido.
 */
final class SampleBuilder {

  // Ajustes por variables de entorno.
  static boolean soloBall = System.getenv("IMITAR_SOLO_PELOTA") != null;
  /**
   * Read once at class load; when set, negative samples leave output 0 out of their mask, so only
   * the position outputs are trained for them.
   */
  static boolean noNova = System.getenv("IMITAR_SIN_NOVA") != null;
  /**
   * Weight given to negative samples in addSamples; a malformed value makes parseDouble throw
   * during class initialization.
   */
  static double weight = System.getenv("IMITAR_PESO") != null
      ? Double.parseDouble(System.getenv("IMITAR_PESO")) : 1.0;

  private SampleBuilder() {
  }

  /**
   * Estado inicial de una jugada escalado a la cancha.
   */
  static final class PlaySetup {
    final int id;
    final String name;
    final double[][] redStart;
    final double[][] blueStart;
    final double[] ballStart;
    /**
     * Each pair holds row indices into the red start arrays, not formation indices.
     */
    final int[][] passes;
    /**
     * Formation index of the red player in each row, copied from the selection.
     */
    final int[] slots;

    PlaySetup(int id, String name, double[][] redStart, double[][] blueStart,
        double[] ballStart, int[][] passes, int[] slots) {
      this.id = id;
      this.name = name;
      this.redStart = redStart;
      this.blueStart = blueStart;
      this.ballStart = ballStart;
      this.passes = passes;
      this.slots = slots;
    }
  }

  /**
   * Secuencia de acciones de una jugada restringida a un subconjunto de actores.
   */
  static final class PlayPattern {
    final com.fenmenia.motor.Formation formation;
    final int length;
    /**
     * One starting point per subset actor, in subset order, cloned from the formation's points.
     */
    final double[][] anchors;
    final int[] indices;
    /** 1 = pase; 2 cierra la secuencia. */
    final int[] kinds;
    final int[] fromIdx;
    /**
     * Subset position of the pass receiver, or -1 for any action that is not a pass.
     */
    final int[] toIdx;
    /**
     * scores and costs hold the x and y of each action; the closing action added by buildPattern
     * has (1200, 0).
     */
    final double[] scores;
    final double[] costs;
    /**
     * Per action, rows of {subset index, value, value}; targets whose actor is outside the subset
     * are dropped.
     */
    final double[][][] targets;

    /**
     * ops, pos and targets are parallel lists; ops rows are {kind, from, to} and pos rows are {x,
     * y}, and pos and targets need at least as many entries as ops.
     */
    PlayPattern(com.fenmenia.motor.Formation formation, int length, double[][] anchors,
        int[] indices, java.util.List<int[]> ops, java.util.List<double[]> pos,
        java.util.List<double[][]> targets) {
      this.formation = formation;
      this.length = length;
      this.anchors = anchors;
      this.indices = indices;
      int n = ops.size();
      kinds = new int[n];
      fromIdx = new int[n];
      toIdx = new int[n];
      scores = new double[n];
      costs = new double[n];
      this.targets = new double[n][][];
      for (int i = 0; i < n; i++) {
        kinds[i] = ops.get(i)[0];
        fromIdx[i] = ops.get(i)[1];
        toIdx[i] = ops.get(i)[2];
        scores[i] = pos.get(i)[0];
        costs[i] = pos.get(i)[1];
        this.targets[i] = targets.get(i);
      }
    }

    /**
     * Largest of the x of every non-closing action, the second column of every target and the x of
     * every anchor; with nothing to compare it returns the -1e9 seed. Example: scores {300, 1200}
     * with kinds {1, 2}, no targets, anchors x {100, 450} gives 450.
     */
    double maxValue() {
      double v = -1e9;
      for (int i = 0; i < scores.length; i++) {
        if (kinds[i] != 2) {
          v = Math.max(v, scores[i]);
        }
      }
      for (double[][] destinos : targets) {
        for (double[] d : destinos) {
          v = Math.max(v, d[1]);
        }
      }
      for (double[] anchor : anchors) {
        v = Math.max(v, anchor[0]);
      }
      return v;
    }

    int countPasses() {
      int n = 0;
      for (int kind : kinds) {
        if (kind == 1) {
          n++;
        }
      }
      return n;
    }

    int actionCount() {
      return kinds.length;
    }
  }

  /**
   * Patrón de los últimos n actores de la jugada, desde su primera acción;
   * null si no contiene ningún pase.
   */
  static PlayPattern buildPattern(com.fenmenia.motor.Formation f, int n) {
    // Actors in order of first appearance; index 0 never appears here.
    java.util.List<Integer> actores = distinctIndices(f);
    // Fewer than two actors or more than the play has yields no pattern, so rows 0 and 1 of
    // allPatterns stay empty.
    if (n < 2 || n > actores.size()) {
      return null;
    }
    // The last n actors to appear. Example: actors [3, 5, 2, 6] with n = 2 gives subset [2, 6].
    java.util.List<Integer> subset = actores.subList(actores.size() - n, actores.size());
    int start = 0;
    // start becomes the first action performed by a subset actor; if none exists the play has no
    // pattern for this n.
    for (; start < f.actions.size(); start++) {
      if (subset.contains(f.actions.get(start).from)) {
        break;
      }
    }
    if (start >= f.actions.size()) {
      return null;
    }
    java.util.List<int[]> ops = new java.util.ArrayList<>();
    java.util.List<double[]> pos = new java.util.ArrayList<>();
    java.util.List<double[][]> targets = new java.util.ArrayList<>();
    int lastIdx = -1;
    // Stops at the first action whose actor, or pass receiver, is outside the subset, so the
    // pattern covers only a continuous stretch; indices are rewritten as positions in the subset.
    for (int i = start; i < f.actions.size(); i++) {
      com.fenmenia.motor.Formation.PlayAction a = f.actions.get(i);
      int fi = subset.indexOf(a.from);
      int ti = a.kind == 1 ? subset.indexOf(a.to) : -1;
      if (fi < 0 || (a.kind == 1 && ti < 0)) {
        break;
      }
      ops.add(new int[]{a.kind, fi, ti});
      pos.add(new double[]{a.x, a.y});
      java.util.List<double[]> remapped = new java.util.ArrayList<>();
      for (double[] target : a.targets) {
        int idx = subset.indexOf((int) target[0]);
        if (idx >= 0) {
          remapped.add(new double[]{idx, target[1], target[2]});
        }
      }
      targets.add(remapped.toArray(new double[0][]));
      // Tracks who has the ball after each action: the receiver for a pass, otherwise the actor;
      // -2 marks a sequence already closed by kind 2, and -1 means no action was kept.
      lastIdx = a.kind == 1 ? ti : fi;
      if (a.kind == 2) {
        lastIdx = -2;
        break;
      }
    }
    // Si la secuencia no terminó en una acción de tipo 2, la cierra el último
    // actor con una de tipo 2 hacia (1200, 0).
    if (lastIdx >= 0) {
      int prev = lastIdx;
      ops.add(new int[]{2, prev, -1});
      pos.add(new double[]{1200, 0});
      targets.add(new double[0][]);
    }
    // A pattern with no pass is rejected even if it has actions.
    boolean haySubida = false;
    for (int[] o : ops) {
      haySubida |= o[0] == 1;
    }
    if (!haySubida) {
      return null;
    }
    double[][] anchors = new double[n][];
    int[] indices = new int[n];
    for (int i = 0; i < n; i++) {
      indices[i] = subset.get(i);
      anchors[i] = f.points[subset.get(i)].clone();
    }
    return new PlayPattern(f, n, anchors, indices, ops, pos, targets);
  }

  /** Patrón de la jugada de la que sale el estado inicial dado. */
  static PlayPattern patternFor(PlaySetup setup) {
    // No break: if several formations share the id, the last one wins; the actor count is capped
    // by the number of red starting positions.
    Formation play = null;
    for (Formation candidate : Formation.ALL) {
      if (candidate.id == setup.id) {
        play = candidate;
      }
    }
    if (play == null) {
      return null;
    }
    return buildPattern(play, Math.min(setup.redStart.length, distinctIndices(play).size()));
  }

  /** Patrones de todas las jugadas, por número de actores (0 a 7). */
  static synchronized PlayPattern[][] allPatterns() {
    // Built once on first call and then shared; callers receive the same arrays each time.
    if (cache != null) {
      return cache;
    }
    PlayPattern[][] built = new PlayPattern[8][];
    for (int n = 0; n < 8; n++) {
      List<PlayPattern> patterns = new ArrayList<>();
      for (Formation play : Formation.ALL) {
        PlayPattern pattern = buildPattern(play, n);
        if (pattern != null) {
          patterns.add(pattern);
        }
      }
      built[n] = patterns.toArray(new PlayPattern[0]);
    }
    cache = built;
    return built;
  }

  /**
   * Collects action actors and pass receivers in first-appearance order without duplicates;
   * indices 0 and below are skipped, unlike the actor list built in selectFrame.
   */
  private static java.util.List<Integer> distinctIndices(com.fenmenia.motor.Formation f) {
    java.util.List<Integer> out = new java.util.ArrayList<>();
    for (com.fenmenia.motor.Formation.PlayAction a : f.actions) {
      if (a.from > 0 && !out.contains(a.from)) {
        out.add(a.from);
      }
      if (a.kind == 1 && a.to > 0 && !out.contains(a.to)) {
        out.add(a.to);
      }
    }
    return out;
  }

  /**
   * Muestras con su objetivo, la máscara de salidas válidas y su peso.
   */
  static final class SampleSet {
    /**
     * The four lists are parallel: entry i of each describes the same sample.
     */
    final java.util.List<double[]> inputs = new java.util.ArrayList<>();
    final java.util.List<double[]> targets = new java.util.ArrayList<>();
    final java.util.List<boolean[]> masks = new java.util.ArrayList<>();
    final java.util.List<Double> weights = new java.util.ArrayList<>();
    /**
     * Number of laps that ended in a goal and produced samples; positiveCount counts samples whose
     * output 0 target is positive.
     */
    int goalCount;
    int positiveCount;

    int size() {
      return inputs.size();
    }
  }

  /**
   * Estado de un cuadro: posiciones del equipo rojo, bola, jugador más cercano
   * a la bola, toques del cuadro y entradas de la red por fila.
   */
  private static final class Snapshot {
    /**
     * Indexed by the formation index of each of the seven red players, not by selection row.
     */
    final double[] xs = new double[7];
    final double[] ys = new double[7];
    double ballX;
    double ballY;
    /**
     * Bit k is set when red player k touched the ball during this tick; nearest is -1 when no red
     * player is within reach of the ball.
     */
    int touchMask;
    int nearest = -1;
    int holder = -1;
    /**
     * One input row per selection row; null on snapshots not sampled and for inactive slots.
     */
    double[][] features;
  }

  /**
   * Juega cada jugada desde su estado inicial y agrega las muestras de las
   * vueltas que terminan en gol.
   */
  static SampleSet collectSamples(int court, int laps, long seed, PrintStream log) {
    // Each play runs once per call: the match is seeded from seed and the play id, and it runs in
    // JUGADA mode.
    SampleSet out = new SampleSet();
    // The match always runs on the seven-player stadium; court only decides which players are
    // selected.
    Stadium stadium = MatchSimulator.EvolutionTrainer.courtFor(7);
    for (Formation play : Formation.ALL) {
      FrameSelection seleccion = selectFrame(play, court);
      Match match = new Match(null, null, seed + play.id * 101L);
      match.formationId = play.id;
      match.quickMode = true;
      match.setMode(Match.Mode.JUGADA, stadium);
      Formation.PlayState playState = match.playState;
      Player[] red = new Player[seleccion.count];
      Player[] blue = new Player[seleccion.count];
      for (int k = 0; k < seleccion.count; k++) {
        red[k] = playState.redPlayers[seleccion.redIdx[k]];
        blue[k] = playState.bluePlayers[seleccion.blueIdx[k]];
      }
      // The engine is built on the selected players and is used only for fillInputs; the match
      // itself advances through match.tick.
      MatchSimulator.MatchEngine engine = new MatchSimulator.MatchEngine(
          match.state, red, blue, new HashSet<>(), null, null);
      // Bits de los jugadores rojos que tocaron la bola en el cuadro actual.
      int[] touched = {0};
      MatchState game = match.state;
      // Every overridden callback forwards to the listener already installed; onTouch also marks
      // which red player touched the ball.
      MatchState.Listener previous = game.listener;
      game.listener = new MatchState.Listener() {
        @Override
        public void onContact(Contact contact) {
          if (previous != null) {
            previous.onContact(contact);
          }
        }

        @Override
        public void onTouch(Player player) {
          if (previous != null) {
            previous.onTouch(player);
          }
          for (int k = 0; k < 7; k++) {
            if (playState.redPlayers[k] == player) {
              touched[0] |= 1 << k;
            }
          }
        }

        @Override
        public void onReset() {
          if (previous != null) {
            previous.onReset();
          }
        }

        @Override
        public void onRelease(Contact contact) {
          if (previous != null) {
            previous.onRelease(contact);
          }
        }
      };
      List<Snapshot> snaps = new ArrayList<>();
      // Si la secuencia no empieza en la primera acción, se graba desde que un
      // jugador seleccionado queda junto a la bola.
      boolean recording = seleccion.startIdx == 0;
      int goals = 0;
      // Runs until laps goals or laps * 2400 ticks; for laps = 3 that is at most 7200 ticks.
      for (int tick = 0; tick < laps * 2400 && goals < laps; tick++) {
        touched[0] = 0;
        match.tick(0);
        // A non-null outcome ends the lap: goal laps become samples, and any lap with snapshots
        // clears them and resets recording.
        if (match.outcome != null) {
          if (!snaps.isEmpty()) {
            if (match.outcome == Match.Outcome.GOL) {
              addSamples(out, snaps, seleccion, court, true);
              goals++;
              out.goalCount++;
            }
            snaps.clear();
            recording = seleccion.startIdx == 0;
          }
        } else {
          Snapshot snap = new Snapshot();
          PhysicsBody ball = match.state.getBall();
          snap.ballX = ball.x;
          snap.ballY = ball.y;
          // nearest is the red player with the smallest squared distance among those within ball
          // radius + body radius + 3; squared values are compared, so no square root is needed.
          double closest = 1E18;
          for (int k = 0; k < 7; k++) {
            PhysicsBody body = playState.redPlayers[k].body;
            double x = snap.xs[k] = body.x;
            double y = snap.ys[k] = body.y;
            double reach = ball.radius + body.radius + 3.0;
            double bx = ball.x;
            double by = ball.y;
            double dist = (x - bx) * (x - bx) + (y - by) * (y - by);
            if (dist < reach * reach && dist < closest) {
              snap.nearest = k;
              closest = dist;
            }
          }
          snap.touchMask = touched[0];
          Formation.PlayAction action = playState.currentAction();
          // holder keeps the formation index acting in the current scripted action while it is in
          // progress, otherwise -1.
          if (playState.progress != 0 && action != null) {
            snap.holder = action.from;
          }
          // Recording starts once a selected player is nearest to the ball and then stays on until
          // the lap ends.
          if (!recording) {
            int near = snap.nearest;
            if (near >= 0 && seleccion.indexOf(near) >= 0) {
              recording = true;
            }
          }
          // Entradas de la red cada 3 cuadros grabados.
          if (recording && snaps.size() % 3 == 0) {
            snap.features = new double[seleccion.count][];
            for (int row = 0; row < seleccion.count; row++) {
              if (MatchSimulator.ACTIVE_SLOTS[seleccion.count][row] != 0) {
                double[] features = new double[70];
                engine.fillInputs(red, blue, row, 1.0, features);
                snap.features[row] = features;
              }
            }
          }
          if (recording) {
            snaps.add(snap);
          }
        }
      }
      if (log != null) {
        log.printf("  jugada %d (%s): %d vueltas con gol%n", play.id, play.name, goals);
      }
    }
    return out;
  }

  /**
   * Convierte los cuadros de una vuelta en muestras para cada fila con entradas.
   */
  private static void addSamples(SampleSet out, List<Snapshot> snaps, FrameSelection seleccion,
      int court, boolean conGol) {
    // Builds up to one sample per selection row from every snapshot that carries inputs.
    final int N = seleccion.count;
    int fin = snaps.size() - 1;
    int[] siguienteT = new int[snaps.size()];
    int[] siguienteIdx = new int[snaps.size()];
    int nextT = Integer.MAX_VALUE;
    int nextId = -1;
    // Próximo jugador junto a la bola y el cuadro en que lo está.
    for (int i = fin; i >= 0; i--) {
      if (snaps.get(i).nearest >= 0) {
        nextId = snaps.get(i).nearest;
        nextT = i;
      }
      siguienteT[i] = nextId;
      siguienteIdx[i] = nextT;
    }
    for (int i = 0; i <= fin; i++) {
      Snapshot s = snaps.get(i);
      if (s.features == null) {
        continue;
      }
      for (int row = 0; row < N; row++) {
        if (s.features[row] == null) {
          continue;
        }
        // Formation index of this row's player; snapshot positions and masks are indexed by it.
        int rolen = seleccion.redIdx[row];
        double[] t = new double[7];
        boolean[] m = new boolean[7];
        double peso;
        int siguiente = siguienteT[i];
        // Positive when this player is the next one near the ball within 75 frames. Example: i =
        // 10 with the player next near at frame 80 is positive; at frame 90 it is negative.
        if (siguiente == rolen && (siguienteIdx[i] - i) <= 75) {
          t[0] = 1;
          // Primer cuadro, dentro de 40, en que el jugador toca la bola sin que
          // antes quede otro jugador junto a ella.
          int receptor = -1;
          // Scans at most 41 frames and gives up as soon as another player is near the ball.
          for (int j = i; j <= Math.min(fin, i + 40); j++) {
            Snapshot fj = snaps.get(j);
            if (fj.nearest >= 0 && fj.nearest != rolen) {
              break;
            }
            if ((fj.touchMask & (1 << rolen)) != 0) {
              receptor = j;
              break;
            }
          }
          double tx;
          double ty;
          if (receptor >= 0) {
            t[3] = 1;
            // Destino: la bola cuando otro jugador queda junto a ella.
            int libre = -1;
            // The destination search starts three frames after the touch and covers at most 150
            // frames.
            for (int j = receptor + 3; j <= Math.min(fin, receptor + 150); j++) {
              if (snaps.get(j).nearest >= 0 && snaps.get(j).nearest != rolen) {
                libre = j;
                break;
              }
            }
            if (libre >= 0) {
              tx = snaps.get(libre).ballX;
              ty = snaps.get(libre).ballY;
            } else if (conGol && (fin - receptor) < 150) {
              // El gol llega pronto: el destino es la meta rival.
              tx = 1208.75;
              ty = 0;
            } else {
              // Otherwise the ball position 40 frames after the touch, or at the last frame if the
              // lap ends sooner.
              int j2 = Math.min(fin, receptor + 40);
              tx = snaps.get(j2).ballX;
              ty = snaps.get(j2).ballY;
            }
          } else {
            // Sin toque: destino extrapolado al doble del desplazamiento propio.
            t[3] = -1;
            // Example: x = 100 now and 130 forty frames later gives tx = 160.
            int d0 = Math.min(fin, i + 40);
            tx = s.xs[rolen] + (snaps.get(d0).xs[rolen] - s.xs[rolen]) * 2;
            ty = s.ys[rolen] + (snaps.get(d0).ys[rolen] - s.ys[rolen]) * 2;
          }
          // Outputs 0 to 4 are trained; outputs 5 and 6 stay 0 and masked off.
          t[1] = tx / 1208.75;
          t[2] = ty / 600.0;
          t[4] = s.holder == rolen ? 1 : -1;
          m[4] = true;
          m[3] = true;
          m[2] = true;
          m[1] = true;
          m[0] = true;
          out.positiveCount++;
          peso = 3.0;
        } else {
          // With IMITAR_SOLO_PELOTA set, only positive samples are kept.
          if (soloBall) {
            continue;
          }
          t[0] = -1;
          // Objetivo: desplazamiento 45 cuadros después respecto de una
          // posición base que mezcla la zona del rol con la bola.
          int pmas = Math.min(fin, i + 45);
          double[] anchor = MatchSimulator.FORMATIONS[N][row];
          double homeX = anchor[0] * 1208.75 * .8
              + s.ballX * .45;
          double homeY = anchor[1] * 600.0 * .75
              + s.ballY * .25;
          t[1] = (snaps.get(pmas).xs[rolen] - homeX) / 423.0625;
          t[2] = (snaps.get(pmas).ys[rolen] - homeY) / 210;
          // Only outputs 0 to 2 can be trained here; outputs 3 to 6 stay masked off.
          m[0] = !noNova;
          m[2] = true;
          m[1] = true;
          peso = weight;
        }
        // All seven targets are clamped to [-0.97, 0.97], so a positive output 0 trains toward
        // 0.97 rather than 1.
        for (int q = 0; q < t.length; q++) {
          t[q] = Math.max(-.97, Math.min(.97, t[q]));
        }
        // The input array is stored by reference and shared with the snapshot.
        out.inputs.add(s.features[row]);
        out.targets.add(t);
        out.masks.add(m);
        out.weights.add(peso);
      }
    }
  }

  /**
   * Generates every ordering of a by swapping in place and swapping back; sink receives the same
   * array each time, so it must copy what it keeps. Seven elements produce 5040 calls.
   */
  private static void permute(int[] a, int k, java.util.function.Consumer<int[]> sink) {
    if (k == a.length) {
      sink.accept(a);
      return;
    }
    for (int i = k; i < a.length; i++) {
      int tmp = a[k];
      a[k] = a[i];
      a[i] = tmp;
      permute(a, k + 1, sink);
      tmp = a[k];
      a[k] = a[i];
      a[i] = tmp;
    }
  }

  /**
   * Elige los n jugadores de la jugada que se usan en una cancha de n y los
   * empareja con los roles de la formación de referencia. Con n >= 7 usa
   * todos; si no, los últimos actores de la secuencia, completados con los
   * más cercanos al primero.
   */
  static FrameSelection selectFrame(com.fenmenia.motor.Formation f, int n) {
    // feats[0] holds red starting positions, feats[1] blue ones and feats[2] the ball.
    double[][][] feats = cachedFeatures(f);
    java.util.ArrayList<Integer> pool = new java.util.ArrayList<>();
    int startIdx = 0;
    // At seven or more every player 0 to 6 is used and startIdx stays 0.
    if (n >= 7) {
      for (int s = 0; s < 7; s++) {
        pool.add(s);
      }
    } else {
      // Unlike distinctIndices, this list also includes actor index 0.
      java.util.List<Integer> actores = new java.util.ArrayList<>();
      for (com.fenmenia.motor.Formation.PlayAction a : f.actions) {
        if (!actores.contains(a.from)) {
          actores.add(a.from);
        }
        if (a.kind == 1 && !actores.contains(a.to)) {
          actores.add(a.to);
        }
      }
      for (int i = Math.max(0, actores.size() - n); i < actores.size(); i++) {
        pool.add(actores.get(i));
      }
      // Completa con los jugadores que arrancan más cerca del primero.
      while (pool.size() < n) {
        double[] ancla = feats[0][pool.get(0)];
        int pick = -1;
        double mejor = 1e18;
        for (int s = 1; s < 7; s++) {
          if (pool.contains(s)) {
            continue;
          }
          double[] fs = feats[0][s];
          double d = Math.hypot(fs[0] - ancla[0], fs[1] - ancla[1]);
          if (d < mejor) {
            mejor = d;
            pick = s;
          }
        }
        if (pick < 0) {
          break;
        }
        pool.add(pick);
      }
      // startIdx is the first action performed by a pooled player, which also sets where the ball
      // starts in buildTeams.
      for (int i = 0; i < f.actions.size(); i++) {
        if (pool.contains(f.actions.get(i).from)) {
          startIdx = i;
          break;
        }
      }
    }
    // red lists the pooled formation indices reordered to fit the reference slots; blue reuses the
    // same indices against blue positions with x mirrored.
    int[] red = bestSubset(pool, feats[0], n, 1);
    int[] blue = new int[red.length];
    java.util.List<Integer> bluePool = new java.util.ArrayList<>();
    for (Integer s : pool) {
      bluePool.add(s);
    }
    int[] bb = bestSubset(bluePool, feats[1], n, -1); // espejo: x invertida
    System.arraycopy(bb, 0, blue, 0, bb.length);
    return new FrameSelection(red.length, red, blue, startIdx);
  }

  static final class FrameSelection {
    /**
     * Number of rows; redIdx[row] and blueIdx[row] are formation indices.
     */
    final int count;
    final int[] redIdx;
    final int[] blueIdx;
    /** Primer indice de la secuencia que actua sobre los seleccionados. */
    final int startIdx;

    FrameSelection(int count, int[] redIdx, int[] blueIdx, int startIdx) {
      this.count = count;
      this.redIdx = redIdx;
      this.blueIdx = blueIdx;
      this.startIdx = startIdx;
    }

    /**
     * Maps a formation index to its row, or -1 when the player is not selected.
     */
    int indexOf(int actor) {
      for (int i = 0; i < redIdx.length; i++) {
        if (redIdx[i] == actor) {
          return i;
        }
      }
      return -1;
    }
  }

  /**
   * Error cuadrático ponderado y aciertos del signo de la salida 0 en
   * muestras positivas y negativas.
   */
  static double[] evaluate(NeuralNet net, SampleSet samples) {
    // Returns {weighted squared error over masked outputs divided by total weight, share of
    // positives with output 0 above 0, share of negatives with output 0 at or below 0}; a class
    // with no samples scores 0.
    double[] h = new double[net.hidden], out = new double[net.outputs];
    double error = 0, peso = 0;
    int positivos = 0, positivosAciertos = 0;
    int negativos = 0, negativosAciertos = 0;
    for (int t = 0; t < samples.size(); t++) {
      net.forward(samples.inputs.get(t), h, out);
      double[] target = samples.targets.get(t);
      boolean[] valid = samples.masks.get(t);
      double w = samples.weights.get(t);
      for (int i = 0; i < target.length; i++) {
        if (valid[i]) {
          double e = out[i] - target[i];
          error += w * e * e;
        }
      }
      peso += w;
      // A sample counts as positive only when its output 0 target is above 0.
      if (target[0] > 0) {
        positivos++;
        if (out[0] > 0) {
          positivosAciertos++;
        }
      } else {
        negativos++;
        if (out[0] <= 0) {
          negativosAciertos++;
        }
      }
    }
    return new double[]{error / Math.max(1, peso),
        positivos == 0 ? 0 : positivosAciertos / (double) positivos,
        negativos == 0 ? 0 : negativosAciertos / (double) negativos};
  }

  /**
   * Entrena una copia de la red con descenso estocástico; la tasa baja
   * linealmente de 0.01 a 0.002.
   */
  static NeuralNet train(NeuralNet net, SampleSet samples, int epochs, long seed,
      PrintStream log) {
    // Works on the network returned by copy() and returns it, so the caller keeps the network it
    // passed in.
    NeuralNet trained = net.copy();
    int total = samples.size();
    ArrayList<Integer> order = new ArrayList<>();
    for (int i = 0; i < total; i++) {
      order.add(i);
    }
    Random random = new Random(seed);
    int hidden = trained.hidden;
    double[] h = new double[hidden];
    double[] out = new double[trained.outputs];
    double[] scratch = new double[hidden];
    for (int epoch = 0; epoch < epochs; epoch++) {
      Collections.shuffle(order, random);
      // Example: with 5 epochs the rate is 0.01, 0.008, 0.006, 0.004, 0.002; with one epoch it
      // stays 0.01.
      double rate = (1.0 - epoch * 0.8 / Math.max(1.0, epochs - 1)) * 0.01;
      double weightSum = 0.0;
      double error = 0.0;
      for (int index : order) {
        double w = samples.weights.get(index);
        // Each sample's error from train is scaled by its weight, and the logged figure is divided
        // by the weight sum.
        error += trained.train(samples.inputs.get(index), samples.targets.get(index),
            samples.masks.get(index), w, rate, h, out, scratch) * w;
        weightSum += w;
      }
      if (log != null) {
        log.printf("  \u00e9poca %d: error %.4f%n", epoch + 1,
            error / Math.max(1.0, weightSum));
      }
    }
    return trained;
  }

  /**
   * New lists, but the arrays in them are shared with the source.
   */
  static SampleSet copy(SampleSet source) {
    SampleSet copy = new SampleSet();
    copy.inputs.addAll(source.inputs);
    copy.targets.addAll(source.targets);
    copy.masks.addAll(source.masks);
    copy.weights.addAll(source.weights);
    copy.goalCount = source.goalCount;
    copy.positiveCount = source.positiveCount;
    return copy;
  }

  static int[] playGames(NeuralNet net, int court, int rounds, long seed) {
    return playGames(net, court, rounds, seed, false);
  }

  /**
   * Juega cada estado inicial de la cancha y acumula: pases completados,
   * pases posibles, acciones completadas, partidos, goles a favor y en contra.
   */
  static int[] playGames(NeuralNet net, int court, int rounds, long seed, boolean alternate) {
    // totals holds completed passes, scripted passes, completed actions, matches, red goals and
    // blue goals; if buildTeams failed the setups are empty and all totals stay 0.
    PlaySetup[] setups = buildTeams(court);
    Stadium stadium = MatchSimulator.EvolutionTrainer.courtFor(court);
    boolean smallCourt = court != 7;
    int[] totals = new int[6];
    for (int round = 0; round < rounds; round++) {
      for (PlaySetup setup : setups) {
        // The seed changes by 977 per round plus the play id, so repeated rounds play different
        // matches.
        MatchSimulator.MatchResult result = MatchSimulator.play(stadium, net, null,
            seed + round * 977L + setup.id, 0.25, court, smallCourt, setup, alternate);
        totals[0] += result.passesCompleted;
        totals[1] += setup.passes.length;
        totals[2] += result.actionsCompleted;
        totals[3]++;
        totals[4] += result.scoreRed;
        totals[5] += result.scoreBlue;
      }
    }
    return totals;
  }

  /**
   * Juega partidos de la red y etiqueta cada jugador con la propia salida de
   * la red; devuelve cuántas muestras se agregaron.
   */
  static int selfPlaySamples(SampleSet out, NeuralNet net, int court, int games,
      double sampleWeight, long seed) {
    Stadium stadium = MatchSimulator.EvolutionTrainer.courtFor(court);
    boolean smallCourt = court != 7;
    double[] hidden = new double[net.hidden];
    int before = out.size();
    for (int game = 0; game < games; game++) {
      // Los partidos impares no tienen red rival y solo aportan muestras rojas.
      boolean oddGame = game % 2 == 1;
      MatchSimulator.MatchEngine engine = new MatchSimulator.MatchEngine(stadium, net,
          oddGame ? null : net, seed + game * 7919L, null, court);
      // Odd games on courts other than 7 also set the engine's flipped flag.
      if (oddGame && smallCourt) {
        engine.flipped = true;
      }
      // Replaces the match listener; only touches and releases are passed to the engine.
      engine.match.listener = new MatchState.Listener() {
        @Override
        public void onTouch(Player player) {
          engine.handlePlayerTouch(player);
        }

        @Override
        public void onRelease(Contact contact) {
          engine.release(contact);
        }
      };
      for (int tick = 0; tick < 3000; tick++) {
        engine.step();
        MatchState state = engine.match;
        int phase = state.phase;
        // While phase is 2 the countdown is kept at most 1, so that phase is left quickly.
        if (phase == 2 && state.countdown > 1) {
          state.countdown = 1;
        }
        // Samples every sixth tick, only during phase 1 and only for players with a body in an
        // active slot.
        if (tick % 6 == 0 && phase == 1) {
          for (int side = 0; side < (oddGame ? 1 : 2); side++) {
            Player[] team = side == 0 ? engine.redPlayers : engine.bluePlayers;
            Player[] rivals = side == 0 ? engine.bluePlayers : engine.redPlayers;
            for (int row = 0; row < team.length; row++) {
              if (team[row].body != null && MatchSimulator.ACTIVE_SLOTS[team.length][row] != 0) {
                double[] features = new double[70];
                double[] target = new double[7];
                engine.fillInputs(team, rivals, row, side == 0 ? 1.0 : -1.0, features);
                // The target is the network's own output, clamped to [-0.97, 0.97] and with every
                // output in the mask.
                net.forward(features, hidden, target);
                boolean[] mask = new boolean[7];
                Arrays.fill(mask, true);
                for (int k = 0; k < 7; k++) {
                  target[k] = Math.max(-0.97, Math.min(0.97, target[k]));
                }
                out.inputs.add(features);
                out.targets.add(target);
                out.masks.add(mask);
                out.weights.add(sampleWeight);
              }
            }
          }
        }
      }
    }
    // Counts only the samples this call added, so earlier contents of out do not affect the
    // result.
    return out.size() - before;
  }

  /**
   * Keyed by formation id and accessed only inside synchronized cachedFeatures.
   */
  private static final java.util.Map<Integer, double[][][]> featureCache = new java.util.HashMap<>();

  private static synchronized double[][][] cachedFeatures(com.fenmenia.motor.Formation f) {
    double[][][] c = featureCache.get(f.id);
    if (c == null) {
      c = buildFeatures(f);
      featureCache.put(f.id, c);
    }
    return c;
  }

  /** Posiciones iniciales de ambos equipos y de la bola en la jugada. */
  private static double[][][] buildFeatures(com.fenmenia.motor.Formation f) {
    // Always built on the seven-player stadium with a seed fixed per play, so positions are the
    // same on every call; the result holds seven red and seven blue (x, y) pairs and one ball
    // pair.
    int court = 7;
    Stadium st = MatchSimulator.EvolutionTrainer.courtFor(court);
    Match m = new Match(null, null, 1234L + f.id);
    m.formationId = f.id;
    m.quickMode = true;
    m.setMode(Match.Mode.JUGADA, st);
    com.fenmenia.motor.Formation.PlayState play = m.playState;
    double[][] red = new double[7][2];
    double[][] blue = new double[7][2];
    for (int s = 0; s < 7; s++) {
      red[s] = new double[]{play.redPlayers[s].body.x, play.redPlayers[s].body.y};
      blue[s] = new double[]{play.bluePlayers[s].body.x, play.bluePlayers[s].body.y};
    }
    PhysicsBody b = m.state.getBall();
    return new double[][][]{red, blue, {{b.x, b.y}}};
  }

  /**
   * Empareja jugadores del frame con los slots de referencia con el menor
   * costo de forma relativa al centro propio (el desplazamiento entre ambos
   * conjuntos se ignora).
   */
  private static int[] bestSubset(java.util.List<Integer> pool, double[][] feats, int n,
      double dir) {
    // Only the first total pool entries are placed; both point sets are centered on their own
    // mean, so a shift between them adds no cost.
    int total = Math.min(n, pool.size());
    double[][] slots = MatchSimulator.FORMATIONS[total];
    double sumMx = 0, sumMy = 0, sumRx = 0, sumRy = 0;
    for (int i = 0; i < total; i++) {
      sumMx += feats[pool.get(i)][0] * dir / 1208.75;
      sumMy += feats[pool.get(i)][1] / 600.0;
      sumRx += slots[i][0];
      sumRy += slots[i][1];
    }
    double mx = sumMx / total;
    double my = sumMy / total;
    double rx = sumRx / total;
    double ry = sumRy / total;
    int[] perm = new int[total];
    int[] best = new int[total];
    final double[] bestCost = {1e18};
    for (int i = 0; i < total; i++) {
      perm[i] = i;
    }
    // Tries every ordering of the pool against the slots; with equal costs the first ordering
    // found is kept. Three players mean six orderings.
    permute(perm, 0, p -> {
      double c = 0;
      for (int i = 0; i < total; i++) {
        double[] f = feats[pool.get(p[i])];
        double ex = (f[0] * dir / 1208.75 - mx)
            - (slots[i][0] - rx);
        double ey = (f[1] / 600.0 - my) - (slots[i][1] - ry);
        // Example: ex = 0.2 and ey = 0.1 cost 0.02 + 0.01 = 0.03.
        c += .5 * ex * ex + ey * ey;   // el eje x pesa la mitad
      }
      if (c < bestCost[0]) {
        bestCost[0] = c;
        System.arraycopy(p, 0, best, 0, total);
      }
    });
    // Maps the winning ordering back to formation indices, one per reference slot.
    int[] outRoles = new int[total];
    for (int i = 0; i < total; i++) {
      outRoles[i] = pool.get(best[i]);
    }
    return outRoles;
  }

  /** Estados iniciales de todas las jugadas para una cancha; vacío si falla. */
  static synchronized PlaySetup[] buildTeams(int court) {
    // Results are cached per court, including the empty array from a failure, so a failing court
    // is not retried.
    PlaySetup[] cached = teamCache.get(court);
    if (cached != null) {
      return cached;
    }
    try {
      double[] scale = MatchSimulator.MatchEngine.fieldScale(
          MatchSimulator.EvolutionTrainer.courtFor(court));
      // Factors that rescale positions taken from the seven-player stadium to this court's field.
      double sx = scale[0] / 1208.75,
          sy = scale[1] / 600.0;
      java.util.List<PlaySetup> teams = new java.util.ArrayList<>();
      for (com.fenmenia.motor.Formation f : com.fenmenia.motor.Formation.ALL) {
        FrameSelection seleccion = selectFrame(f, court);
        double[][][] feats = cachedFeatures(f);
        double[][] red = new double[seleccion.count][2];
        double[][] blue = new double[seleccion.count][2];
        for (int i = 0; i < seleccion.count; i++) {
          red[i] = new double[]{feats[0][seleccion.redIdx[i]][0] * sx,
              feats[0][seleccion.redIdx[i]][1] * sy};
          blue[i] = new double[]{feats[1][seleccion.blueIdx[i]][0] * sx,
              feats[1][seleccion.blueIdx[i]][1] * sy};
        }
        double[] ballStart;
        // When the sequence starts at the first action the ball keeps its scaled starting
        // position; otherwise it is placed 16 units in x from the first acting player.
        if (seleccion.startIdx == 0) {
          ballStart = new double[]{feats[2][0][0] * sx, feats[2][0][1] * sy};
        } else {
          // La bola arranca junto al primer actor de la secuencia.
          double[] head = feats[0][f.actions.get(seleccion.startIdx).from];
          ballStart = new double[]{head[0] * sx + 16, head[1] * sy};
        }
        // Pases entre jugadores seleccionados.
        java.util.List<int[]> passes = new java.util.ArrayList<>();
        // Only passes from startIdx on whose passer and receiver are both selected are kept, as
        // row indices.
        for (int i = seleccion.startIdx; i < f.actions.size(); i++) {
          com.fenmenia.motor.Formation.PlayAction a = f.actions.get(i);
          if (a.kind != 1) {
            continue;
          }
          int from = seleccion.indexOf(a.from);
          int to = seleccion.indexOf(a.to);
          if (from >= 0 && to >= 0) {
            passes.add(new int[]{from, to});
          }
        }
        teams.add(new PlaySetup(f.id, f.name, red, blue, ballStart,
            passes.toArray(new int[0][]), seleccion.redIdx.clone()));
      }
      PlaySetup[] built = teams.toArray(new PlaySetup[0]);
      teamCache.put(court, built);
      return built;
    } catch (RuntimeException | Error e) {
      PlaySetup[] empty = new PlaySetup[0];
      teamCache.put(court, empty);
      return empty;
    }
  }

  /**
   * Per-court setups, read and written only inside synchronized buildTeams.
   */
  private static final java.util.Map<Integer, PlaySetup[]> teamCache = new java.util.HashMap<>();

  /**
   * Patterns by actor count, filled once by allPatterns.
   */
  private static PlayPattern[][] cache;

}
