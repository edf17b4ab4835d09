package com.fenmenia.motor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Replays HaxBall .hbr2 recordings headlessly and collects positional, passing and shooting
 * statistics, grouped by the number of players per team.
 */
final class MatchStats {

  static final class TeamStats {
    // players behind the ball, with and without possession
    double nearBallWithBallSum, nearBallWithoutBallSum;
    long withBallSamples, withoutBallSamples;
    // own players within 110 of the ball
    double nearOpponentsSum;
    long crowdedFrames;           // samples with more than 2 of them
    // rivals in our half while defending, and how many of them are marked goal-side
    long markSamples, goalSideMarked;
    long goodPasses;
    // distance from the receiver to where the ball was caught, and whether it was already heading there
    double receiveDistSum, receiveCosSum;
    long receiveSamples, receiveTowardCount;
    double interceptDistSum, interceptCosSum;
    long interceptSamples, interceptTowardCount;
    long wallGoodPasses;   // good passes after a wall bounce
    long selfPasses, selfPassWall, selfPassBlocked;   // self-passes: plain, off the wall, past a rival
    // deepest player's distance to its own goal, in half lengths
    double nearestGoalDepthSum;
    long nearestSamples;
    // completed passes per possession
    double touchesSinceSwitchSum;
    long possessionSwitches;
    // team length and width, with and without the ball
    double lengthWithBallSum, widthWithBallSum, lengthWithoutBallSum, widthWithoutBallSum;
    double lastDepthSum;          // last defender depth, without the ball
    long lastDepthSamples;
    long matchCount;
    double minutesPlayed;
    long kicks, shots, shotsOnTarget, goals;
    long passes, interceptedPasses;
    long keeperFrames, keeperChanges, keeperSamples;
    long frames;   // samples taken, one per team
  }

  /**
   * A TreeMap, so printStats runs in ascending players-per-team order.
   */
  static final Map<Integer, TeamStats> statsByCount = new TreeMap<>();
  static int lastPossessor = -1;       // 0 = team rojo, 1 = team azul
  static int possessionRun = 0;        // completed passes in the current possession
  static BoardState game;
  static Player pendingKick;
  static long lastEventFrame = -1;
  static double[] lastState;           // ball position at the last kick
  static boolean pressing;
  static int lastPlayerCount;
  static List<double[]> prevPositions;
  static List<Player> prevPlayers;
  static long frameCount;
  static Player lastRedNearest, lastBlueNearest;
  static Team lastKickTeam;            // team of the last shot
  static long lastKickFrame;
  static double prevDy, prevDx;        // ball velocity on the previous frame, to detect wall bounces

  private MatchStats() {}

  /** Distance to its own goal, as a fraction of the half length, within which a player counts as keeper. */
  static final double KEEPER_BAND = 0.18;

  /**
   * Compares squared distances, so no square root is needed. With radii 15 and 10 and extra 12,
   * the bodies count as near when their centres are less than 37 apart.
   */
  static boolean isNear(PhysicsBody a, PhysicsBody b, double extra) {
    double r = a.radius + b.radius + extra;
    double dx = a.x - b.x, dy = a.y - b.y;
    return dx * dx + dy * dy < r * r;
  }

  /**
   * File layout: 4 bytes skipped, one unsigned int ignored, the total frame count, then a zlib
   * stream holding the initial state and the actions.
   */
  static void processReplay(File file) throws Exception {
    byte[] bytes = Files.readAllBytes(file.toPath());
    ByteReader in = new ByteReader(bytes);
    in.readBytes(4);
    in.readUnsignedInt();
    long totalFrames = in.readUnsignedInt();
    ByteReader rec = new ByteReader(Zlib.inflate(in.readRemaining()));

    int inputCount = rec.readUnsignedShort();
    for (int i = 0; i < inputCount; i++) {
      rec.readVarInt();
      rec.readUnsignedByte();
    }

    game = BoardState.read(rec);
    // These fields are static, so they must be reset here or the previous replay's kick and
    // possession would leak into this one.
    lastPossessor = -1;
    pendingKick = null;
    frameCount = 0;
    possessionRun = 0;
    maxAbsY = 0;
    lastKickTeam = null;
    lastRedNearest = lastBlueNearest = null;
    pressing = false;
    prevDx = prevDy = 0;
    Player[] lastHit = new Player[1];
    game.setMode(new MatchState.MatchListener() {
      @Override public void onHit(Player p) { lastHit[0] = p; }
      @Override public void onGoal(Team t) {
        // credits the goal to a recent shot and drops any pending kick
        clearPendingKick(t);
      }
    });

    GameAction.ActionHandler noop = new GameAction.ActionHandler() { };
    new HashSet<>();
    int maxPlayerCount = 0;
    long matchFrames = 0;   // frames with the ball in play

    // The stream holds a run length followed by one action. Once the stream is empty, the
    // remaining frames up to totalFrames are simulated with no further actions.
    while (rec.remaining() > 0 || frameCount < totalFrames) {
      int runLength = rec.remaining() > 0 ? rec.readVarInt() : (int) (totalFrames - frameCount);
      for (int i = 0; i < runLength; i++) {
        // Cleared before each update so that a hit is credited only to the frame in which it
        // happened.
        lastHit[0] = null;
        game.update();
        frameCount++;
        MatchState st = game.engine;
        // Frames outside phase 1 are simulated but not counted or sampled.
        if (st == null || st.phase != 1) continue;
        matchFrames++;
        if (lastHit[0] != null) recordKick(lastHit[0]);
        trackFrame();
        // Formation is sampled once every 6 frames; kicks and touches are tracked on every frame.
        if (frameCount % 6 != 0) continue;
        int n = sampleFormation();
        if (n > 0) {
          maxPlayerCount = Math.max(maxPlayerCount, n);
        }
      }
      if (rec.remaining() <= 0) break;
      int playerId = rec.readUnsignedShort();
      GameAction action = GameAction.read(rec);
      action.actorId = playerId;
      action.applyTo(game, noop);
    }
    if (maxPlayerCount > 0) {
      TeamStats ts = statsFor(maxPlayerCount);
      ts.matchCount++;
      // matchFrames / 60 is added here, and printStats divides by 60 again. For example, 7200
      // frames add 120 and print as 2 min.
      ts.minutesPlayed += matchFrames / 60.0;
    }
  }

  static void main(String[] parameters) throws Exception {
    // from index 2 on, pairs of <folder> <step>: every step-th replay of the folder is replayed
    for (int a = 2; a + 1 < parameters.length; a += 2) {
      File[] files = new File(parameters[a]).listFiles((dirEntry, nameEntry) -> nameEntry.endsWith(".hbr2"));
      Arrays.sort(files);
      int sample = Integer.parseInt(parameters[a + 1]);
      int done = 0, skipped = 0;
      for (int i = 0; i < files.length; i += sample) {
        try {
          processReplay(files[i]);
          done++;
        } catch (Throwable e) {
          // Any failure counts the replay as skipped. Counts already added before the throw stay
          // in the totals.
          skipped++;
        }
      }
      System.out.println(parameters[a] + ": " + done + " partidos rejugados, " + skipped + " no se pudieron");
    }
    for (Map.Entry<Integer, TeamStats> e : statsByCount.entrySet()) printStats(e.getKey(), e.getValue());
  }

  static void clearPendingKick(Team t) {
    Team kickTeam = lastKickTeam;
    // A goal is credited only when the last shot came from the same team as the goal's team and
    // was at most 239 frames earlier.
    if (kickTeam != null && frameCount - lastKickFrame < 240 && kickTeam == t) {
      statsFor(teamSize()).goals++;
    }
    lastKickTeam = null;
    pendingKick = null;
  }

  static void recordKick(Player kicker) { 
    PhysicsBody ball_ = game.engine.getBall();
    TeamStats ts = statsFor(teamSize());
    ts.kicks++;
    double dir_ = attackDirection(kicker.team), halfLength = pitchHalfLength();
    double depth_ = ball_.x * dir_;                       // positive in the rival's half
    double toward = dir_ * ball_.vx;                       // speed towards the rival goal line
    // a shot: kicked from well into the rival half, moving towards its goal line,
    // and crossing that line not too far from the goal
    if (depth_ > 0.3 * halfLength && toward > 0.5) {
      // y where the ball reaches the goal line
      double tt = (halfLength - depth_) / toward;
      double crossY = ball_.y + ball_.vy * tt;
      // A ball crossing within 1.6 half-widths counts as a shot. It is on target only within one
      // half-width.
      if (Math.abs(crossY) < pitchHalfWidth() * 1.6) {
        ts.shots++;
        if (Math.abs(crossY) < pitchHalfWidth()) ts.shotsOnTarget++;
        lastKickTeam = kicker.team;
        lastKickFrame = frameCount;
        kicker = null;   // a shot does not count as a pass
      }
    }
    pendingKick = kicker;
    lastEventFrame = frameCount;
    // Positions are snapshotted at the kick. trackFrame later compares the receiver's and rivals'
    // positions at that moment with where the ball is caught.
    lastState = new double[]{ball_.x, ball_.y};
    prevPositions = new ArrayList<>();
    prevPlayers = new ArrayList<>();
    // Cleared at every kick, so pressing records a bounce since the last kick only.
    pressing = false;
    for (Player m : game.items) {
      if (m.body == null || m.team == null) continue;
      prevPlayers.add(m);
      prevPositions.add(new double[]{m.body.x, m.body.y, m.body.vx, m.body.vy});
    }
  }

  /** Whether (px, py) lies within blockR of the middle part of the segment from (ax, ay) to (bx, by). */
  static boolean isBlockingPass(double px, double py, double ax, double ay,
      double bx, double by, double blockR) {
    double dx = bx - ax, dy = by - ay;
    double vv = dx * dx + dy * dy;
    // Below length 1 the projection would divide by almost zero, so such a segment never blocks.
    if (vv < 1.0) return false;
    // t is the projection of p onto the segment, from 0 at a to 1 at b. With a=(0,0), b=(100,0),
    // p=(50,40) and blockR 60: t is 0.5, the offset is 40, and the pass is blocked.
    double t = ((px - ax) * dx + (py - ay) * dy) / vv;
    if (t < 0.05 || t > 0.95) return false;       // ignore the ends of the segment
    double ox = px - ax - t * dx, oy = py - ay - t * dy;
    return ox * ox + oy * oy < blockR * blockR;
  }

  static double maxAbsY = 0;                               // largest |y| the ball reached

  static void trackFrame() {
    PhysicsBody ball_ = game.engine.getBall();
    boolean anyoneNear = false;
    for (Player m : game.items) {
      if (m.body == null || m.team == null) continue;
      if (isNear(m.body, ball_, 12.0)) anyoneNear = true;
    }
    maxAbsY = Math.max(maxAbsY, Math.abs(ball_.y));
    // The floor of 150 stops central positions from counting as near the side line early on, while
    // maxAbsY is still small. With maxAbsY 200, the threshold is |y| > 170.
    boolean wallHit = Math.abs(ball_.y) > Math.max(150, maxAbsY) * 0.85;
    // a velocity reversal near a side or end line with nobody on the ball is a wall bounce
    if (!anyoneNear && ((ball_.vy * prevDy < 0 && Math.abs(prevDy) > 0.4 && wallHit)
        || (ball_.vx * prevDx < 0 && Math.abs(prevDx) > 0.4 && Math.abs(ball_.x) > pitchHalfLength() - 30))) {
      pressing = true;
    }
    prevDy = ball_.vy;
    prevDx = ball_.vx;

    // nearest player touching the ball
    Player nearest = null;
    double best = 1e18;
    for (Player m : game.items) {
      // Spectators are skipped, so only ROJO and AZUL can take possession.
      if (m.body == null || m.team == null || m.team == Team.ESPECTADOR) continue;
      if (!isNear(m.body, ball_, 3)) continue;
      double d2 = (m.body.x - ball_.x) * (m.body.x - ball_.x) + (m.body.y - ball_.y) * (m.body.y - ball_.y);
      if (d2 < best) {
        best = d2;
        nearest = m;
      }
    }

    if (nearest == null) {
      // nobody on the ball: a kick nobody picked up is dropped after 300 frames
      if (pendingKick != null && frameCount - lastEventFrame > 300) pendingKick = null;
      return;
    }
    int side = nearest.team == Team.ROJO ? 0 : 1;
    // A change of team closes the current possession and adds its completed passes to the average.
    if (lastPossessor >= 0 && side != lastPossessor) {
      TeamStats ts = statsFor(teamSize());
      ts.touchesSinceSwitchSum += possessionRun;
      ts.possessionSwitches++;
      possessionRun = 0;
    }
    lastPossessor = side;
    // a touch some frames after a shot ends its chance of becoming a goal
    if (lastKickTeam != null && frameCount - lastKickFrame > 3) lastKickTeam = null;
    // resolve the pending kick once the ball is touched at least 4 frames later
    if (pendingKick == null || frameCount - lastEventFrame < 4) return;
    TeamStats ts = statsFor(teamSize());
    Player kicker = pendingKick;
    pendingKick = null;
    if (nearest == kicker) {
      if (!pressing) { ts.selfPasses++; }
      else {
        ts.selfPassWall++;
        // did a rival stand near the straight path from the kick to here?
        double ax = lastState[0], ay = lastState[1], bx = ball_.x, by = ball_.y;
        boolean blocked = false;
        for (int i = 0; i < prevPlayers.size(); i++) {
          if (prevPlayers.get(i).team == kicker.team) continue;
          double[] P = prevPositions.get(i);
          // Rivals are tested at their positions at the kick, within 60 of the middle of the
          // kick-to-catch path.
          if (isBlockingPass(P[0], P[1], ax, ay, bx, by, 60)) blocked = true;
        }
        if (blocked) ts.selfPassBlocked++;
      }
      return;
    }
    ts.passes++;
    // receiver's position and velocity at the time of the kick
    int ri = prevPlayers.indexOf(nearest);
    double[] recv = ri >= 0 ? prevPositions.get(ri) : null;
    if (nearest.team == kicker.team) {
      ts.goodPasses++; possessionRun++;
      if (pressing) ts.wallGoodPasses++;
      // was the receiver already moving towards where it got the ball?
      if (recv != null) {
        double dx = ball_.x - recv[0], dy = ball_.y - recv[1];
        double dist = Math.hypot(dx, dy), spd = Math.hypot(recv[2], recv[3]);
        ts.receiveDistSum += dist; 
        ts.receiveSamples++;
        // These guards avoid dividing by a near-zero speed or distance. A cos above 0.5 means the
        // receiver was heading within 60 degrees of the catch point.
        if (spd > 0.3 && dist > 20) {
          double cos = (dx * recv[2] + dy * recv[3]) / (dist * spd);
          ts.receiveCosSum += cos;
          if (cos > 0.5) {
            ts.receiveTowardCount++;
          }
        }
      }
    } else {
      ts.interceptedPasses++;
      if (recv != null) {
        double dx = ball_.x - recv[0], dy = ball_.y - recv[1];
        double dist = Math.hypot(dx, dy), spd = Math.hypot(recv[2], recv[3]);
        ts.interceptDistSum += dist;
        ts.interceptSamples++;
        if (spd > 0.3 && dist > 20) {
          double cos = (dx * recv[2] + dy * recv[3]) / (dist * spd);
          ts.interceptCosSum += cos;
          if (cos > 0.5) {
            ts.interceptTowardCount++;
          }
        }
      }
    }
  }

  static TeamStats statsFor(int count) {
    return statsByCount.computeIfAbsent(count, key -> new TeamStats());
  }

  static int sampleFormation() {
    List<Player> redPlayers = playersOf(Team.ROJO), bluePlayers = playersOf(Team.AZUL);
    // The smaller team sets the bucket. A sample with an empty team is dropped and returns 0.
    int count = Math.min(redPlayers.size(), bluePlayers.size());
    if (count < 1) return 0;
    Math.max(redPlayers.size(), bluePlayers.size());
    TeamStats ts = statsFor(count);
    PhysicsBody ball_ = game.engine.getBall();
    double goal = pitchHalfLength();
    for (int side = 0; side < 2; side++) {
      List<Player> own = side == 0 ? redPlayers : bluePlayers;
      List<Player> opp = side == 0 ? bluePlayers : redPlayers;
      double dir = attackDirection(side == 0 ? Team.ROJO : Team.AZUL);
      double ballDepth = ball_.x * dir;
      // This is incremented once per side, so each sample adds 2 to frames.
      ts.frames++;
      int behindBall = 0, crowd = 0;
      double minx = 1e18, maxx = -1e18, miny = 1e18, maxy = -1e18;
      Player nearestOwn = null;
      double ng = 1e18;
      for (Player p : own) {
        PhysicsBody b = p.body;
        double d = b.x * dir;          // positive = towards the rival goal
        // The own goal is at d = -goal in attack coordinates, so this is the distance to its
        // centre. With goal 400, the keeper band is 72.
        double dgoal = Math.hypot(d + goal, b.y);
        if (dgoal < ng) {
          ng = dgoal;
          nearestOwn = p;
        }
        if (d < ballDepth) behindBall++;
        if (Math.hypot(b.x - ball_.x, b.y - ball_.y) < 110) crowd++;
        minx = Math.min(minx, d);
        maxx = Math.max(maxx, d);
        miny = Math.min(miny, b.y);
        maxy = Math.max(maxy, b.y);
      }
      if (ng < KEEPER_BAND * goal) ts.keeperFrames++;
      // is the player nearest to the own goal the same as at the previous sample?
      Player prevKeeper = side == 0 ? lastRedNearest : lastBlueNearest;
      if (prevKeeper != null) {
        ts.keeperSamples++;
        // This counts samples where the deepest player is the same as at the previous sample; the
        // output labels it that way.
        if (prevKeeper == nearestOwn) ts.keeperChanges++;
      }
      if (side == 0) {
        lastRedNearest = nearestOwn;
      } else {
        lastBlueNearest = nearestOwn;
      }
      if (nearestOwn != null) {
        // Depth is measured in half lengths from the own goal line. With goal 400 and d = -340, it
        // adds 0.15.
        ts.nearestGoalDepthSum += (nearestOwn.body.x * dir + goal) / goal; ts.nearestSamples++;
      }
      ts.nearOpponentsSum += crowd;
      if (crowd > 2) ts.crowdedFrames++;
      // Before any touch (lastPossessor -1), neither the with-ball nor the without-ball sums are
      // updated.
      if (lastPossessor == side) {
        ts.nearBallWithBallSum += behindBall; ts.withBallSamples++;
        ts.widthWithBallSum += maxy - miny;
        ts.lengthWithBallSum += maxx - minx;
      } else if (lastPossessor >= 0) {
        ts.nearBallWithoutBallSum += behindBall; ts.withoutBallSamples++;
        ts.widthWithoutBallSum += maxy - miny;
        ts.lengthWithoutBallSum += maxx - minx;
        ts.lastDepthSum += (minx + goal) / goal;
        ts.lastDepthSamples++;
        // ball in our half: are the rivals in our half, apart from the one nearest the ball, marked?
        if (ballDepth < 0) {
          Player rivalKeeper = null;
          double kd = 1e18;
          for (Player o : opp) {
            double d2 = (o.body.x - ball_.x) * (o.body.x - ball_.x) + (o.body.y - ball_.y) * (o.body.y - ball_.y);
            if (d2 < kd) {
              kd = d2;
              rivalKeeper = o;
            }
          }
          for (Player o : opp) {
            // The rival nearest the ball is left out, so only rivals off the ball are checked for
            // marking.
            if (o == rivalKeeper) continue;
            double oDepth = o.body.x * dir;
            if (oDepth > 0) continue;   // rival outside our half
            ts.markSamples++;
            boolean marked = false;
            for (Player m : own) {
              // goal-side of the rival (or nearly) and within 110 of it
              if (m.body.x * dir < oDepth + 10
                  && Math.hypot(m.body.x - o.body.x, m.body.y - o.body.y) < 110) {
                marked = true;
                break;
              }
            }
            if (marked) ts.goalSideMarked++;
          }
        }
      }
    }
    return count;
  }

  /** Half the pitch length: distance from a goal line to the centre. */
  static double pitchHalfLength() {
    // Uses the first wall only, and 400 when there are none.
    for (PlayerState w : game.config.goals) {
      PlayerState v = w;
      return Math.abs(v.x);
    }
    return 400;
  }

  /** Direction a team attacks along x: +1 if its own goal is at negative x, else -1. */
  static double attackDirection(Team t) {
    for (PlayerState w : game.config.goals) {
      PlayerState v = w;
      if (v.team == t) return v.x < 0 ? 1 : -1;
    }
    return t == Team.ROJO ? 1 : -1;   // no goal found: rojo attacks towards positive x
  }

  static double pitchHalfWidth() {
    for (PlayerState w : game.config.goals) {
      PlayerState v = w;                       // half the span of the first goal along y
      return Math.abs(v.velocityY - v.y) / 2;
    }
    return 70;
  }

  static List<Player> playersOf(Team t) {
    List<Player> r = new ArrayList<>();
    for (Player p : game.items) {
      if (p.team == t && p.body != null) r.add(p);
    }
    return r;
  }

  /** Players per team currently on the pitch, counting the smaller team. */
  static int teamSize() {
    return Math.min(playersOf(Team.ROJO).size(), playersOf(Team.AZUL).size());
  }

  static void printStats(int players, TeamStats s) {
    // A bucket with no finished match and fewer than 100 samples is not printed.
    if (s.matchCount == 0 && s.frames < 100) return;
    System.out.println();
    System.out.println("=== " + players + " POR EQUIPO \u00b7 " + s.matchCount + " partidos \u00b7 "
        + String.format(Locale.ROOT, "%.0f", s.minutesPlayed / 60) + " min jugados ===");
    System.out.println("  alguien de arquero (a menos del 18% del largo de su arco): "
        + percent(s.keeperFrames, s.frames) + " del tiempo; el que est\u00e1 m\u00e1s atr\u00e1s es el mismo de hace 0,1 s: "
        + percent(s.keeperChanges, s.keeperSamples) + "; el m\u00e1s atr\u00e1s est\u00e1 en promedio a "
        + ratio(s.nearestGoalDepthSum, s.nearestSamples) + " L de su arco");
    System.out.println("  detr\u00e1s de la pelota: con la pelota " + ratio(s.nearBallWithBallSum, s.withBallSamples)
        + " \u00b7 sin la pelota " + ratio(s.nearBallWithoutBallSum, s.withoutBallSamples) + " (de " + players + ")");
    System.out.println("  a menos de 110 de la pelota: " + ratio(s.nearOpponentsSum, s.frames)
        + " en promedio; m\u00e1s de 2 del mismo equipo: " + percent(s.crowdedFrames, s.frames));
    System.out.println("  el equipo ocupa (largo x ancho): con la pelota " + ratio(s.lengthWithBallSum, s.withBallSamples)
        + " x " + ratio(s.widthWithBallSum, s.withBallSamples) + " \u00b7 sin "
        + ratio(s.lengthWithoutBallSum, s.withoutBallSamples) + " x " + ratio(s.widthWithoutBallSum, s.withoutBallSamples)
        + "; sin la pelota el \u00faltimo est\u00e1 a " + ratio(s.lastDepthSum, s.lastDepthSamples) + " L de su arco");
    System.out.println("  marca: rivales sin la pelota en mi campo con alguien encima (goal-side, <110): "
        + percent(s.goalSideMarked, s.markSamples));
    System.out.println("  patadas " + s.kicks + " \u00b7 pases " + s.passes + " (buenos "
        + percent(s.goodPasses, s.passes) + ", cortados " + percent(s.interceptedPasses, s.passes)
        + ", por la pared " + percent(s.wallGoodPasses, s.goodPasses) + " de los buenos)"
        + " \u00b7 pases por posesi\u00f3n " + ratio(s.touchesSinceSwitchSum, s.possessionSwitches));
    System.out.println("  autopases " + s.selfPasses + " \u00b7 autopases contra la pared " + s.selfPassWall
        + " (ol\u00e9s con un rival en el medio: " + s.selfPassBlocked + ")");
    System.out.println("  tiros " + s.shots + " (a la boca " + percent(s.shotsOnTarget, s.shots)
        + ", gol " + percent(s.goals, s.shots) + ")");
    System.out.println("  el que recibe: estaba a " + ratio(s.receiveDistSum, s.receiveSamples)
        + " de donde la recibi\u00f3; ya iba para ah\u00ed al patear: " + percent(s.receiveTowardCount, s.receiveSamples)
        + " (cos medio " + ratio(s.receiveCosSum, s.receiveSamples) + ")");
    System.out.println("  el que corta: estaba a " + ratio(s.interceptDistSum, s.interceptSamples)
        + "; ya iba para ah\u00ed: " + percent(s.interceptTowardCount, s.interceptSamples)
        + " (cos medio " + ratio(s.interceptCosSum, s.interceptSamples) + ")");
  }

  static String percent(double a, double b) {
    // Prints "-" when the denominator is zero, instead of dividing by zero.
    return b == 0 ? "-" : String.format(Locale.ROOT, "%.0f %%", 100 * a / b);
  }

  static String ratio(double a, double b) {
    return b == 0 ? "-" : String.format(Locale.ROOT, "%.2f", a / b);
  }
}
