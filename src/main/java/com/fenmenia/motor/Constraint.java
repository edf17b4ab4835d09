package com.fenmenia.motor;

import java.util.List;

/**
 * Una unión entre dos discos (índices en la lista de cuerpos). Mantiene la distancia entre
 * restLengthX (mínima) y restLengthY (máxima): rígida con fuerza infinita, elástica si no.
 */
final class Constraint {
    int disc0, disc1;
    double restLengthX, restLengthY;
    double strength = Double.POSITIVE_INFINITY;
    /** -1 = transparente (no se dibuja). */
    int color;

    void apply(List<PhysicsBody> bodies) {
        PhysicsBody a = bodies.get(disc0);
        PhysicsBody b = bodies.get(disc1);
        double dx = a.x - b.x;
        double dy = a.y - b.y;
        double distance = Math.sqrt(dx * dx + dy * dy);
        double totalMass = a.invMass + b.invMass;
        // Coincident discs have no direction, and two fixed discs cannot be moved.
        if (!(distance > 0) || totalMass == 0) return;
        double target = Math.max(restLengthX, Math.min(restLengthY, distance));
        if (target == distance) return;
        double normalX = dx / distance;
        double normalY = dy / distance;
        // The correction is split by invMass share, as in PhysicsBody.resolveCollision. A positive
        // error pushes the discs apart, a negative one pulls them together.
        double aShare = a.invMass / totalMass;
        double error = target - distance;
        if (Double.isInfinite(strength)) {
            a.x += normalX * error * aShare;
            a.y += normalY * error * aShare;
            b.x -= normalX * error * (1 - aShare);
            b.y -= normalY * error * (1 - aShare);
            // Rigid: the relative speed along the joint is removed.
            double relative = (a.vx - b.vx) * normalX + (a.vy - b.vy) * normalY;
            a.vx -= relative * aShare * normalX;
            a.vy -= relative * aShare * normalY;
            b.vx += relative * (1 - aShare) * normalX;
            b.vy += relative * (1 - aShare) * normalY;
        } else {
            // Elastic: a push proportional to strength × error, scaled by each invMass.
            double push = error * strength;
            a.vx += normalX * push * a.invMass;
            a.vy += normalY * push * a.invMass;
            b.vx -= normalX * push * b.invMass;
            b.vy -= normalY * push * b.invMass;
        }
    }
}
