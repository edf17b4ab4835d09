/*
 * Runs one match on a PhysicsSolver that shares the arena's geometry lists. Each advance applies
 * player movement and kicks, steps the physics, tracks player-to-disc contacts, and moves the
 * phase from ready to play, then to a goal pause and back to ready or on to over. Goals are found
 * by testing each scoring body's motion during the step against every goal line. Listener receives
 * contact, kick and reset events, and a MatchListener also receives goals, timeouts, wins and
 * hits. serialize and deserialize handle the physics bodies and score fields in one fixed order,
 * so the two must change together.
 */
package com.fenmenia.motor;

import java.util.ArrayList;
import java.util.List;

final class MatchState {
    /**
     * Step counts: 150 steps of pause after a goal, and 300 after the match ends before isFinished
     * turns true.
     */
    private static final int GOAL_PAUSE_TICKS = 150;
    private static final int RESET_PAUSE_TICKS = 300;

    static final int STAGE_READY = 0;
    static final int STAGE_PLAY = 1;
    static final int STAGE_GOAL = 2;
    static final int STAGE_OVER = 3;

    /**
     * For the simulators: a player's disc starting (onContact) and ending (onRelease) contact with
     * a disc it can kick, a player kicking (onTouch), and the kick-off placement (onReset).
     */
    interface Listener {
        default void onContact(Contact contact) {}

        default void onTouch(Player player) {}

        default void onRelease(Contact contact) {}

        default void onReset() {}
    }

    /** The match events, for rooms and screens; it also hears the Listener events. */
    interface MatchListener extends Listener {
        default void onGoal(Team team) {}

        default void onTimeout() {}

        default void onMatchWon(Team winner) {}

        default void onHit(Player player) {}
    }

    final PhysicsSolver physics = new PhysicsSolver();
    List<Player> players = new ArrayList<>();
    Stadium arena;

    /**
     * Kick tuning: steps of cooldown after a kick, charge drained per kick, and the cap that
     * charge refills toward each step.
     */
    int hitCooldown = 2;
    int hitDrain = 0;
    int maxHitCharge = 1;
    int phase = STAGE_READY;
    int blueGoals;
    int redGoals;
    /**
     * countdown drives the goal and end pauses; a positive delay freezes advance.
     */
    int countdown;
    int delay;

    int timeLimitMinutes = 3;
    int goalLimit = 3;
    double elapsedSeconds;

    Team lastWinner;
    Player lastTouch;
    Team serveTeam = Team.ROJO;
    Listener listener;
    long tickCount;

    /**
     * Scratch buffers for the pre-step positions of scoring bodies; only the first 256 such bodies
     * are tracked.
     */
    private final int[] touchIndices = new int[256];
    private final double[] touchX = new double[256];
    private final double[] touchY = new double[256];

    /** Player-to-kickable-disc contacts as of the last step; not serialized. */
    private final List<Contact> contacts = new ArrayList<>();

    // Returns the team of the goal line that the segment (x0, y0)-(x1, y1) crosses.
    private Team teamCrossing(double x0, double y0, double x1, double y1) {
        // Returns the first goal whose line properly crosses the motion: for a goal line from
        // (-10, -5) to (-10, 5) and motion from (-9, 0) to (-11, 0), both sign tests differ and
        // that goal's team is returned.
        for (int index = 0; index < arena.goals.size(); index++) {
            PlayerState zone = arena.goals.get(index);
            double dx = x1 - x0;
            double dy = y1 - y0;
            // The goal line runs from (x, y) to (velocityX, velocityY). This first test needs
            // those two endpoints on opposite sides of the motion segment. A point exactly on the
            // line counts as outside.
            boolean insideStart = dx * (zone.y - y0) - dy * (zone.x - x0) < 0;
            boolean insideEnd = dx * (zone.velocityY - y0) - dy * (zone.velocityX - x0) < 0;
            if (insideStart == insideEnd) continue;
            // Second test: the motion endpoints must lie on opposite sides of the goal line;
            // together with the first test, this means the two segments intersect.
            double zoneX = zone.velocityX - zone.x;
            double zoneY = zone.velocityY - zone.y;
            boolean side0 = zoneX * (y0 - zone.y) - zoneY * (x0 - zone.x) < 0;
            boolean side1 = zoneX * (y1 - zone.y) - zoneY * (x1 - zone.x) < 0;
            if (side0 != side1) return zone.team;
        }
        // ESPECTADOR means no goal line was crossed.
        return Team.ESPECTADOR;
    }

    /**
     * The solver is given the arena's own list references, so it uses the same circles, planes,
     * segments and joints as the arena.
     */
    private void attachArena(Stadium arena) {
        this.arena = arena;
        physics.circles = arena.vertexes;
        physics.planes = arena.planes;
        physics.segments = arena.segments;
        physics.constraints = arena.joints;
    }

    /**
     * Reads fields in exactly the order serialize writes them; players, listener, contacts, limits
     * and kick tuning are not read and keep their defaults.
     */
    static MatchState deserialize(ByteReader reader, Stadium arena) {
        MatchState match = new MatchState();
        match.attachArena(arena);
        int count = reader.readUnsignedByte();
        for (int index = 0; index < count; index++) {
            match.physics.bodies.add(PhysicsBody.read(reader));
        }
        match.countdown = reader.readInt();
        match.phase = reader.readInt();
        match.redGoals = reader.readInt();
        match.blueGoals = reader.readInt();
        match.elapsedSeconds = reader.readDouble();
        match.delay = reader.readInt();
        match.serveTeam = Team.fromId(reader.readByte());
        if (match.phase == STAGE_OVER) {
            // lastWinner isn't stored, so it is derived from the score; a tie would give AZUL.
            match.lastWinner = match.redGoals > match.blueGoals ? Team.ROJO : Team.AZUL;
        }
        return match;
    }

    private void finishMatch() {
        countdown = RESET_PAUSE_TICKS;
        phase = STAGE_OVER;
        // Derived from the score, so a tie would give AZUL; the listener hears onMatchWon after
        // phase and winner are set.
        lastWinner = redGoals > blueGoals ? Team.ROJO : Team.AZUL;
        if (listener instanceof MatchListener m) m.onMatchWon(lastWinner);
    }

    void placePlayers() {
        phase = STAGE_READY;
        // Without kickOffReset, only body 0 (the one getBall returns) is put back. Arena discs are
        // copied onto the first bodies by index, which relies on the discs holding those
        // positions, as restart arranges.
        int discCount = arena.kickOffReset ? arena.discs.size() : 1;
        for (int disc = 0; disc < discCount; disc++) {
            arena.discs.get(disc).copyTo(physics.bodies.get(disc));
        }
        // Per-team counter indexed by team id, giving each player's order within its team.
        int[] rank = new int[3];
        for (Player player : players) {
            // placeForTeam resets the body and sets a fallback position first; the code below then
            // overrides the position.
            placeForTeam(player);
            if (player.team == Team.ESPECTADOR) continue;
            int index = rank[player.team.id];
            List<double[]> points = player.team == Team.ROJO
                    ? arena.redSpawnPoints
                    : arena.blueSpawnPoints;
            double targetX;
            double targetY;
            if (points.isEmpty()) {
                // Alternate players above and below the centre line.
                int slot = (index + 1) >> 1;
                if ((index & 1) == 0) slot = -slot;
                targetX = arena.spawnDistance * player.team.direction;
                targetY = slot * 55;
            } else {
                // Players beyond the number of spawn points all share the last point.
                index = Math.min(index, points.size() - 1);
                targetX = points.get(index)[0];
                targetY = points.get(index)[1];
            }
            PhysicsBody body = player.body;
            body.x = targetX;
            body.y = targetY;
            // slot is the 1-based order within the team.
            player.slot = ++rank[player.team.id];
        }
        if (listener != null) listener.onReset();
    }

    void restart(Stadium next) {
        attachArena(next);
        // Clearing bodies and nulling every player's body before placePlayers lets the arena discs
        // take the first indexes and gives each team player a new body appended after them.
        physics.bodies.clear();
        for (PhysicsBody disc : next.discs) physics.bodies.add(disc.copy());
        for (Player player : players) {
            player.body = null;
            player.slot = 0;
        }
        blueGoals = redGoals = countdown = delay = 0;
        phase = STAGE_READY;
        elapsedSeconds = 0;
        lastWinner = null;
        serveTeam = Team.ROJO;
        placePlayers();
    }

    void addPlayer(Player player) {
        players.add(player);
        // With no arena attached the player gets no body yet; restart gives it one.
        if (arena == null) return;
        placeForTeam(player);
    }

    void serialize(ByteWriter writer) {
        writer.writeByte(physics.bodies.size());
        for (PhysicsBody body : physics.bodies) body.write(writer);
        writer.writeInt(countdown).writeInt(phase).writeInt(redGoals).writeInt(blueGoals)
                .writeDouble(elapsedSeconds).writeInt(delay)
                .writeByte(serveTeam.id);
    }

    void step() {
        advance(1);
    }

    void advance(double dt) {
        // A positive delay freezes the match, and it only counts down while below 120, so a delay
        // of 120 or more holds until something else changes it.
        if (delay > 0) {
            if (120 > delay) delay--;
            return;
        }
        tickCount++;
        for (int playerIndex = 0; playerIndex < players.size(); playerIndex++) {
            Player player = players.get(playerIndex);
            if (player.body == null) continue;
            // Bit 0x10 is the kick input; while it isn't held, any pending kick is cancelled.
            if ((player.flags & 16) == 0) player.hitting = false;
            PhysicsParams rules = arena.playerPhysics;
            if (player.cooldown > 0) player.cooldown--;
            // Charge refills by one per step up to maxHitCharge, and a kick needs it non-negative,
            // so a hitDrain larger than the cap pushes it below zero and delays the next kick.
            if (player.charge < maxHitCharge) player.charge++;
            if (player.hitting && player.cooldown <= 0 && player.charge >= 0) {
                boolean hit = false;
                for (int index = 0; index < physics.bodies.size(); index++) {
                    PhysicsBody target = physics.bodies.get(index);
                    // Only bodies with the kick group bit can be kicked, and never the kicker's own
                    // body.
                    if ((target.cGroup & MaskUtil.KICK_LAYER) == 0
                            || target == player.body) continue;
                    double distX = target.x - player.body.x;
                    double distY = target.y - player.body.y;
                    double distance = Math.sqrt(distX * distX + distY * distY);
                    double radiusSum = distance - target.radius
                            - player.body.radius;
                    // Reach requires a gap between surfaces under 4 units: centres 24 apart with
                    // radii 10 and 10 leave a gap of exactly 4, which is out of reach.
                    if (!(4.0 > radiusSum)) continue;
                    double unitX = distX / distance;
                    double unitY = distY / distance;
                    // The target is pushed away from the kicker by kickStrength scaled by its
                    // inverse mass, and the kicker recoils by kickback the other way; every body
                    // in reach is kicked in the same step.
                    target.vx += unitX * rules.kickStrength * target.invMass;
                    target.vy += unitY * rules.kickStrength * target.invMass;
                    player.body.vx += unitX * -rules.kickback * player.body.invMass;
                    player.body.vy += unitY * -rules.kickback * player.body.invMass;
                    hit = true;
                }
                // Fires one kick event per step however many bodies were hit; the kick is then
                // spent, and the cooldown and drain are applied.
                if (hit) {
                    if (listener instanceof MatchListener m) m.onHit(player);
                    if (listener != null) listener.onTouch(player);
                    lastTouch = player;
                    player.hitting = false;
                    player.cooldown = hitCooldown;
                    player.charge -= hitDrain;
                }
            }
            // Input bits: 1 up, 2 down, 4 left, 8 right.
            double moveX = 0, moveY = 0;
            if ((player.flags & 1) != 0) moveY -= 1;
            if ((player.flags & 2) != 0) moveY += 1;
            if ((player.flags & 4) != 0) moveX -= 1;
            if ((player.flags & 8) != 0) moveX += 1;
            // Diagonal input is normalised, so (1, 1) becomes about (0.707, 0.707) and moves no
            // faster than a straight one; opposite keys cancel to zero.
            if (moveX != 0 && moveY != 0) {
                double length = Math.sqrt(moveX * moveX + moveY * moveY);
                moveX /= length;
                moveY /= length;
            }
            double speed = player.hitting ? rules.kickingAcceleration : rules.acceleration;
            player.body.vx += moveX * speed;
            player.body.vy += moveY * speed;
            // Damping is set on every step, so releasing kick restores normal damping at once.
            player.body.damping = player.hitting ? rules.kickingDamping : rules.damping;
        }
        // Remember positions of scoring bodies before the physics step.
        int touchCount = 0;
        // Only bodies with the score group bit can score.
        for (int index = 0;
             index < physics.bodies.size() && touchCount < touchIndices.length;
             index++) {
            PhysicsBody admin = physics.bodies.get(index);
            if ((admin.cGroup & MaskUtil.SCORE_LAYER) == 0) continue;
            touchIndices[touchCount] = index;
            touchX[touchCount] = admin.x;
            touchY[touchCount] = admin.y;
            touchCount++;
        }
        // Steps the solver first, so contact events below reflect the new positions.
        physics.step(dt);
        updateContacts();

        if (phase == STAGE_READY) {
            for (Player p : players) {
                // During kick-off each player's mask also includes the serving team's kickMask
                // bits; in play it goes back to the default.
                if (p.body != null) p.body.cMask = serveTeam.kickMask | MaskUtil.DEFAULT_MASK;
            }
            PhysicsBody disc = getBall();
            // Play begins as soon as the ball has any speed after the step.
            if (0 < disc.vx * disc.vx + disc.vy * disc.vy) phase = STAGE_PLAY;
        } else if (phase == STAGE_PLAY) {
            // Match time grows by 1/60 s per call whatever dt is; a 3-minute limit is 180 s, or
            // 10,800 calls.
            elapsedSeconds += 1.0 / 60;
            for (Player p : players) {
                if (p.body != null) p.body.cMask = MaskUtil.DEFAULT_MASK;
            }
            Team conceding = Team.ESPECTADOR;
            for (int index = 0; index < touchCount; index++) {
                PhysicsBody disc = physics.bodies.get(touchIndices[index]);
                // Each scoring body is tested from its new position back to its old one, and the
                // first crossing found is used.
                conceding = teamCrossing(disc.x, disc.y, touchX[index], touchY[index]);
                if (conceding != Team.ESPECTADOR) break;
            }
            if (conceding != Team.ESPECTADOR) {
                phase = STAGE_GOAL;
                countdown = GOAL_PAUSE_TICKS;
                // teamCrossing gives the team whose goal was entered; that team serves next, and
                // the opposite team scores and is passed to onGoal.
                serveTeam = conceding;
                if (conceding == Team.ROJO) blueGoals++;
                else redGoals++;
                if (listener instanceof MatchListener m) m.onGoal(conceding.opposite());
            } else if (timeLimitMinutes > 0
                    && (elapsedSeconds >= timeLimitMinutes * 60)
                    && redGoals != blueGoals) {
                if (listener instanceof MatchListener m) m.onTimeout();
                finishMatch();
            }
        } else if (phase == STAGE_GOAL) {
            countdown--;
            if (countdown <= 0) {
                // After the goal pause, the match ends if either limit is met, where a limit of 0
                // disables its check; otherwise players go back to kick-off.
                boolean goalsHit = goalLimit > 0
                        && (redGoals >= goalLimit || blueGoals >= goalLimit);
                boolean timeUp = timeLimitMinutes > 0
                        && (elapsedSeconds >= timeLimitMinutes * 60)
                        && redGoals != blueGoals;
                if (goalsHit || timeUp) {
                    finishMatch();
                } else {
                    placePlayers();
                }
            }
        } else if (phase == STAGE_OVER) {
            // Counts down the post-match pause that isFinished waits for.
            countdown--;
        }
    }

    // Surfaces closer than this count as touching: a collision leaves the two discs exactly
    // touching, give or take rounding.
    private static boolean touching(PhysicsBody a, PhysicsBody b) {
        double dx = a.x - b.x, dy = a.y - b.y;
        return Math.sqrt(dx * dx + dy * dy) - a.radius - b.radius < 0.01;
    }

    private void updateContacts() {
        // Walks backwards so removals skip no entry; a contact survives only while its player is
        // still in the match, both bodies are still simulated and they still touch.
        for (int i = contacts.size() - 1; i >= 0; i--) {
            Contact c = contacts.get(i);
            PhysicsBody own = c.player.body;
            if (own != null && players.contains(c.player) && physics.bodies.contains(own)
                    && physics.bodies.contains(c.body) && touching(own, c.body)) continue;
            contacts.remove(i);
            if (listener != null) listener.onRelease(c);
        }
        // Adds each touching player-disc pair once; hasContact stops a pair that stays in touch
        // from firing onContact on every step.
        for (Player player : players) {
            if (player.body == null) continue;
            for (PhysicsBody target : physics.bodies) {
                // The same discs a kick can reach: the kick group bit and not the player's own.
                if ((target.cGroup & MaskUtil.KICK_LAYER) == 0 || target == player.body
                        || !touching(player.body, target) || hasContact(player, target)) continue;
                Contact c = new Contact(player, target);
                contacts.add(c);
                if (listener != null) listener.onContact(c);
            }
        }
    }

    private boolean hasContact(Player player, PhysicsBody target) {
        for (Contact c : contacts) if (c.player == player && c.body == target) return true;
        return false;
    }

    PhysicsBody getBall() {
        // Body 0 is the first arena disc, because restart adds the discs before any player body.
        return physics.bodies.get(0);
    }

    /**
     * A spectator loses its body reference; a team player keeps its body or gets a new one
     * appended to the solver, and is reset to the arena's player physics with zero velocity and
     * the arena gravity as its force.
     */
    void placeForTeam(Player player) {
        if (player.team == Team.ESPECTADOR) {
            player.body = null;
            return;
        }
        player.flags = 0;
        PhysicsBody body = player.body;
        if (body == null) {
            player.body = body = new PhysicsBody();
            physics.bodies.add(body);
        }
        PhysicsParams rules = arena.playerPhysics;
        body.color = 0;
        body.radius = rules.radius;
        body.invMass = rules.invMass;
        body.damping = rules.damping;
        body.bounce = rules.bCoef;
        body.cMask = MaskUtil.DEFAULT_MASK;
        // The collision group combines the team's flag with the arena's player group.
        body.cGroup = player.team.teamFlag | rules.cGroup;
        List<double[]> points = player.team == Team.ROJO
                ? arena.redSpawnPoints
                : arena.blueSpawnPoints;
        // Fallback spawn: with no spawn points, the arena width along the team's direction on the
        // centre line; otherwise the last listed point.
        if (points.isEmpty()) {
            body.x = player.team.direction * arena.width;
            body.y = 0;
        } else {
            double[] point = points.get(points.size() - 1);
            body.x = point[0];
            body.y = point[1];
        }
        body.vx = 0;
        body.vy = 0;
        body.fx = rules.gravityX;
        body.fy = rules.gravityY;
    }

    void removePlayer(Player player) {
        players.remove(player);
        if (player.body != null) {
            physics.bodies.remove(player.body);
            player.body = null;
        }
    }

    boolean isFinished() {
        // True only once the match is over and its 300-step pause has run out.
        return phase == STAGE_OVER && countdown <= 0;
    }
}
