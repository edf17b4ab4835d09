/*
 * Turns a desired motion of the body passed as me into a bitmask. Bit 8 or 4 is set for x and bit
 * 2 or 1 for y, each when the wanted velocity differs from the current one by more than 0.05.
 * chooseCourse and dribbleTowards pick a point behind the ball along a target direction, switch to
 * turnAway when the body is on the wrong side, and pass the point to clampedSide or a velocity to
 * sideOf.
 */
package com.fenmenia.motor;

final class NavSteering {
    static final int FLAG_SPECIAL = 1 << 30;
    static final double MAX_SPEED = 2.4;

    private NavSteering() {
    }

    /**
     * tx and ty act as a target velocity, compared with me's current velocity rather than its
     * position.
     */
    static int sideOf(PhysicsBody me, double tx, double ty) {
        double dx = tx - me.vx;
        double dy = ty - me.vy;
        int keys = 0;
        if (dx > 0.05) {
            keys |= 8;
        } else if (dx < -0.05) {
            keys |= 4;
        }
        if (dy > 0.05) {
            keys |= 2;
        } else if (dy < -0.05) {
            keys |= 1;
        }
        return keys;
    }

    static int chooseCourse(MatchState state, PhysicsBody me, double goalX, double goalY, boolean lastHitter, double goalCenterX, double goalAimY) {
        PhysicsBody ball = state.getBall();
        double bvx = ball.vx;
        double bvy = ball.vy;
        double minDistance = me.radius + ball.radius + 1.2;
        // Squared speed below 0.36 means the ball is slower than 0.6, so its current spot is used
        // instead of a prediction.
        if (bvx * bvx + bvy * bvy < 0.36) {
            double d = Math.max(1.0E-9, Math.hypot(goalX - ball.x, goalY - ball.y));
            double shotX = (goalX - ball.x) / d;
            double shotY = (goalY - ball.y) / d;
            // This is the projection onto the shot direction. Above -minDistance/2, the body is
            // not far enough behind the ball, so it circles round first.
            if ((me.x - ball.x) * shotX + (me.y - ball.y) * shotY > -minDistance * 0.5) {
                return NavSteering.turnAway(me, ball.x, ball.y, shotX, shotY, minDistance);
            }
            // A lastHitter closes in 1.5 inside contact distance so it makes contact; otherwise it
            // waits 9 beyond it.
            double standOff = lastHitter ? minDistance - 1.5 : minDistance + 9.0;
            double approachX = ball.x - shotX * standOff + ball.vx * 5.0;
            double approachY = ball.y - shotY * standOff + ball.vy * 5.0;
            double toFoot = Math.hypot(approachX - me.x, approachY - me.y);
            // Within 12 of the approach point the speed cap drops to 1.4 so the body slows down on
            // arrival.
            int keys = NavSteering.clampedSide(me, approachX, approachY, toFoot < 12.0 ? 1.4 : 2.6);
            if (lastHitter && toFoot < 6.0 && NavSteering.isBlocked(state, me, goalX, goalY, goalCenterX, goalAimY)) {
                return keys | 0x40000000;
            }
            return keys;
        }
        double predX = ball.x;
        double predY = ball.y;
        double pvx = ball.vx;
        double pvy = ball.vy;
        double tToGoal = Math.hypot(ball.x - me.x, ball.y - me.y);
        // The lookahead grows with distance up to 22 steps. Distance 60 with minDistance 26.2
        // gives (60−30.2)/3.5 = 8.5, truncated to 8. The ball is then stepped forward with its
        // damping.
        int horizon = (int)Math.min(22.0, Math.max(0.0, tToGoal - minDistance - 4.0) / 3.5);
        int step = 0;
        while (step < horizon) {
            predX += pvx;
            predY += pvy;
            pvx *= ball.damping;
            pvy *= ball.damping;
            ++step;
        }
        double[] direction = NavSteering.deflectedDirection(state, predX, predY, pvx, pvy, goalX, goalY);
        double outX = direction[0];
        double outY = direction[1];
        if ((me.x - predX) * outX + (me.y - predY) * outY > -minDistance * 0.5 && tToGoal < 70.0) {
            return NavSteering.turnAway(me, predX, predY, outX, outY, minDistance);
        }
        double offset = minDistance + 0.8;
        int keys = NavSteering.clampedSide(me, predX - outX * offset, predY - outY * offset, 2.7);
        if (lastHitter && NavSteering.isBlocked(state, me, goalX, goalY, goalCenterX, goalAimY)) {
            return keys | 0x40000000;
        }
        return keys;
    }

    static int clampedSide(PhysicsBody me, double tx, double ty, double maxSpeed) {
        double maxSpeedCap = -maxSpeed;
        // Desired velocity is 0.14 per unit of distance, clamped per axis. At 20 units away that
        // is 2.8, capped to 2.6. From vx 1.0 the difference of 1.6 sets bit 8.
        double clampedVx = Math.max(maxSpeedCap, Math.min(maxSpeed, (tx - me.x) * 0.14));
        double clampedVy = Math.max(maxSpeedCap, Math.min(maxSpeed, (ty - me.y) * 0.14));
        double dvx = clampedVx - me.vx;
        double dvy = clampedVy - me.vy;
        int keys = 0;
        if (dvx > 0.05) {
            keys |= 8;
        } else if (dvx < -0.05) {
            keys |= 4;
        }
        if (dvy > 0.05) {
            keys |= 2;
        } else if (dvy < -0.05) {
            keys |= 1;
        }
        return keys;
    }

    // Steers so the ball ends up moving towards the target at a bounded speed.
    static int dribbleTowards(MatchState state, PhysicsBody me, double targetX, double targetY, double maxSpeed) {
        PhysicsBody ball = state.getBall();
        double dx = targetX - ball.x;
        double dy = targetY - ball.y;
        double d = Math.max(1.0E-9, Math.hypot(dx, dy));
        double dirX = dx / d;
        double dirY = dy / d;
        // Desired ball speed lies between 0.8 and the lesser of 2.4 and 0.9·maxSpeed; at 50 units
        // it is 1.5.
        double desiredSpeed = Math.min(Math.min(maxSpeed * 0.9, 2.4), Math.max(0.8, d * 0.03));
        double fixX = dirX * desiredSpeed - ball.vx;
        double fixY = desiredSpeed * dirY - ball.vy;
        double fixLen = Math.hypot(fixX, fixY);
        // Within 0.25 of the desired ball velocity, the straight direction is kept; otherwise the
        // body steers along the correction vector so the push cancels drift.
        boolean onCourse = fixLen < 0.25;
        if (!onCourse) {
            dirX = fixX / fixLen;
            dirY = fixY / fixLen;
        }
        double minDistance = ball.radius + me.radius + 1.2;
        if ((me.x - ball.x) * dirX + (me.y - ball.y) * dirY > -minDistance * 0.5) {
            return NavSteering.turnAway(me, ball.x + ball.vx * 4.0, ball.y + ball.vy * 4.0, dirX, dirY, minDistance);
        }
        // More than 12 units sideways of the push line, the body backs off further and adds no
        // push.
        boolean offLine = Math.abs((me.x - ball.x) * -dirY + (me.y - ball.y) * dirX) > 12.0;
        double standOff = offLine ? minDistance + 4.0 : minDistance - 1.5;
        double approachX = ball.x - dirX * standOff + ball.vx * 3.0;
        double approachY = ball.y - dirY * standOff + ball.vy * 3.0;
        // More than 10 units from contact, the body chases the approach point, led by eight more
        // steps of ball motion.
        if (Math.hypot(me.x - ball.x, me.y - ball.y) - minDistance > 10.0) {
            return NavSteering.clampedSide(me, approachX + ball.vx * 8.0, approachY + ball.vy * 8.0, 2.7);
        }
        double push = offLine ? 0.0 : (onCourse ? 0.3 : 0.9);
        // The velocity matches the ball's, adds push along dir and closes 0.18 of the gap to the
        // approach point; it is then scaled to maxSpeed, which is 2.6 when offLine.
        double wantVx = ball.vx + dirX * push + (approachX - me.x) * 0.18;
        double wantVy = ball.vy + dirY * push + (approachY - me.y) * 0.18;
        double wantLen = Math.hypot(wantVx, wantVy);
        if (offLine) {
            maxSpeed = 2.6;
        }
        if (wantLen > maxSpeed) {
            double scale = maxSpeed / wantLen;
            wantVx *= scale;
            wantVy *= scale;
        }
        return NavSteering.sideOf(me, wantVx, wantVy);
    }

    static int turnAway(PhysicsBody me, double ballX, double ballY, double shotX, double shotY, double minDistance) {
        double perpX = -shotY;
        double perpY = shotX;
        // The perpendicular is chosen on the side the body already occupies, so it circles on that
        // side.
        double wingSign = (me.x - ballX) * perpX + (me.y - ballY) * perpY >= 0.0 ? 1.0 : -1.0;
        perpX *= wingSign;
        perpY *= wingSign;
        // If the body is ahead of the ball along the shot, it goes wide: minDistance+26 to the
        // side and 6 back. Otherwise it aims minDistance+16 behind the ball and 12 to the side.
        if ((me.x - ballX) * shotX + (me.y - ballY) * shotY > 0.0) {
            double standOff = minDistance + 26.0;
            return NavSteering.clampedSide(me, ballX + perpX * standOff - shotX * 6.0, ballY + perpY * standOff - shotY * 6.0, 2.6);
        }
        double wing = minDistance + 16.0;
        double sx = ballX - shotX * wing + perpX * 12.0;
        double sy = ballY - shotY * wing + perpY * 12.0;
        return NavSteering.clampedSide(me, sx, sy, 2.6);
    }

    static double[] deflectedDirection(MatchState state, double ballX, double ballY, double ballVx, double ballVy, double goalX, double goalY) {
        PhysicsBody ball = state.getBall();
        // This is the velocity a kick adds to the ball: kick strength times inverse mass.
        double maxSpeed = state.arena.playerPhysics.kickStrength * ball.invMass;
        double dx = goalX - ballX;
        double dy = goalY - ballY;
        double d = Math.max(1.0E-9, Math.hypot(dx, dy));
        double hx = dx / d;
        double hy = dy / d;
        double along = ballVx * hx + ballVy * hy;
        double perpX = ballVx - along * hx;
        double perpY = ballVy - along * hy;
        // Finds a kick k = root·h − perp with root² + |perp|² = maxSpeed², so that velocity plus k
        // lies along h. If perp exceeds maxSpeed, root is 0 and k only cancels perp.
        double root = Math.sqrt(Math.max(0.0, maxSpeed * maxSpeed - perpX * perpX - perpY * perpY));
        double solveX = root * hx - perpX;
        double solveY = root * hy - perpY;
        double solveLen = Math.hypot(solveX, solveY);
        if (solveLen < 1.0E-9) {
            return new double[]{hx, hy};
        }
        return new double[]{solveX / solveLen, solveY / solveLen};
    }

    static boolean isBlocked(MatchState state, PhysicsBody me, double goalX, double goalY, double ghostX, double goalAimY) {
        PhysicsBody ball = state.getBall();
        double dx = ball.x - me.x;
        double dy = ball.y - me.y;
        double d = Math.hypot(dx, dy);
        // The check is made only when the gap between ball and body is under 4, and never when
        // their centres coincide.
        if (d < 1.0E-9 || d - ball.radius - me.radius >= 4.0) {
            return false;
        }
        double pull = state.arena.playerPhysics.kickStrength * ball.invMass;
        double predVx = ball.vx + dx / d * pull;
        double predVy = ball.vy + dy / d * pull;
        double predLen = Math.hypot(predVx, predVy);
        double rgx = goalX - ball.x;
        double rgy = goalY - ball.y;
        if (predVx * rgx + predVy * rgy <= 0.0) {
            return false;
        }
        // With ghostX set and the goal at or beyond it, the predicted path must head toward
        // ghostX's side and cross x = ghostX within goalAimY − 18 of y = 0.
        if (!Double.isNaN(ghostX) && Math.abs(goalX) >= Math.abs(ghostX) - 1.0) {
            if (Math.signum(ghostX) * predVx <= 0.0) {
                return false;
            }
            double cx = ball.x;
            double predY = ball.y + predVy * (ghostX - cx) / predVx;
            return Math.abs(predY) < goalAimY - 18.0;
        }
        double cross = Math.abs(predVx * rgy - predVy * rgx) / predLen;
        double rdist = Math.hypot(rgx, rgy);
        // A moving ball (speed over 0.6) allows rdist/4 clamped to 18..45; a slower ball allows
        // rdist·0.075 clamped to 12..30. At rdist 200 that is 45 or 15.
        double tol = ball.vx * ball.vx + ball.vy * ball.vy > 0.36 ? Math.max(18.0, Math.min(45.0, rdist * 0.25)) : Math.max(12.0, Math.min(30.0, rdist * 0.075));
        return cross <= tol;
    }
}
