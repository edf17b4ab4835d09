/*
 * Advances the bodies by one time step. Each body moves by its velocity, then gets its new
 * velocity from force and damping. Contacts are then resolved against the other bodies, planes,
 * segments and circles, and finally every constraint is applied twice. An interaction happens only
 * when masks and groups match both ways, and a body with zero invMass skips the plane, segment and
 * circle tests.
 */
package com.fenmenia.motor;

import java.util.ArrayList;
import java.util.List;

final class PhysicsSolver {
  final List<PhysicsBody> bodies = new ArrayList<>();

  List<Tuning> circles = new ArrayList<>();

  List<ArcSegment> segments = new ArrayList<>();

  List<ParticleState> planes = new ArrayList<>();

  List<Constraint> constraints = new ArrayList<>();

  void step(double dt) {
    for (int index = 0; index < bodies.size(); index++) {
      PhysicsBody body = bodies.get(index);
      // Position advances with the old velocity; the force is added to the velocity without
      // scaling by dt.
      body.x += body.vx * dt; body.y += body.vy * dt;
      body.vx = (body.vx + body.fx) * body.damping;
      body.vy = (body.vy + body.fy) * body.damping;
    }
    int size = bodies.size();
    for (int i = 0; i < size; i++) {
      PhysicsBody b = bodies.get(i);

      for (int j = i + 1; j < size; j++) {
        PhysicsBody o = bodies.get(j);
        // Each side's mask must share a bit with the other side's group.
        if ((o.cMask & b.cGroup) == 0 || (o.cGroup & b.cMask) == 0) {
          continue;
        }
        b.resolveCollision(o);
      }

      if (b.invMass == 0) {
        continue;
      }
      for (int k = 0; k < planes.size(); k++) {
        ParticleState plane = planes.get(k);
        if ((plane.cMask & b.cGroup) == 0 || (plane.cGroup & b.cMask) == 0) {
          continue;
        }
        // The push-out assumes (normalX, normalY) is unit length; the negated test also skips NaN.
        double distance = plane.dist - (plane.normalX * b.x + plane.normalY * b.y) + b.radius;
        if (!(0 < distance)) {
          continue;
        }
        // For example, with normal (0,1), dist 0, radius 10 and y = -5, distance is 15, so y
        // becomes 10, where distance is 0.
        b.x += distance * plane.normalX;
        b.y += distance * plane.normalY;
        double along = b.vx * plane.normalX + b.vy * plane.normalY;
        // Only velocity into the surface is reflected, with restitution bounce * bCoef.
        if (0 > along) {
          double impulse = along * (1 + b.bounce * plane.bCoef);
          b.vx -= impulse * plane.normalX;
          b.vy -= impulse * plane.normalY;
        }
      }
      for (int k = 0; k < segments.size(); k++) {
        ArcSegment segment = segments.get(k);
        if ((segment.cMask & b.cGroup) == 0 || (segment.cGroup & b.cMask) == 0) {
          continue;
        }
        b.resolveContact(segment);
      }
      for (int k = 0; k < circles.size(); k++) {
        Tuning c = circles.get(k);
        if ((c.cMask & b.cGroup) == 0 || (c.cGroup & b.cMask) == 0) {
          continue;
        }
        double dx = b.x - c.x, dy = b.y - c.y, D = dx * dx + dy * dy;
        // Zero distance gives no normal and is skipped; only the body's radius sets the contact
        // range.
        if (!(0 < D) || !(D <= b.radius * b.radius)) {
          continue;
        }
        double d = Math.sqrt(D);
        double nx = dx / d, ny = dy / d;
        double pen = b.radius - d;
        b.x += nx * pen;
        b.y += ny * pen;
        double vn = b.vx * nx + b.vy * ny;
        if (0 > vn) {
          double impulse = vn * (1 + b.bounce * c.bCoef);
          b.vx -= nx * impulse;
          b.vy -= ny * impulse;
        }
      }
    }

    // Constraints run after all contacts, with two passes over the list.
    for (int sweep = 0; sweep < 2; sweep++) {
      for (int i = 0; i < constraints.size(); i++) {
        constraints.get(i).apply(bodies);
      }
    }
  }
}
