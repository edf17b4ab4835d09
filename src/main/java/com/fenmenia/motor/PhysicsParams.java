/*
 * Plain mutable set of package-visible values with defaults, such as radius 15 and damping 0.96,
 * read and changed directly.
 */
package com.fenmenia.motor;

final class PhysicsParams {
    double radius = 15;
    double bCoef = 0.5;
    double invMass = 0.5;
    double damping = 0.96;
    double acceleration = 0.1;
    double kickingAcceleration = 0.07;
    double kickingDamping = 0.96;
    double kickStrength = 5;
    double gravityX = 0, gravityY = 0, kickback = 0;
    int cGroup = 0;
}
