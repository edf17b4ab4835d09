package com.fenmenia.motor;

/**
 * Mutable holder; every field is package-private, unsynchronised and unchecked.
 */
final class PhysicsParams {
    double maxSpeed = 15;
    double friction = 0.5;
    double bounce = 0.5;
    double damping = 0.96;
    double minSpeed = 0.1;
    double drag = 0.07;
    double decay = 0.96;
    double maxDistance = 5;
    double velocityX = 0, velocityY = 0, velocityZ = 0;
    int state = 0;
}
