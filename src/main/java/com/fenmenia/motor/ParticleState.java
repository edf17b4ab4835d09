package com.fenmenia.motor;

/**
 * Mutable holder; package-private fields with no synchronisation or validation.
 */
final class ParticleState {
    double offsetX, offsetY, offsetZ;
    double scale = 1;
    int mask = 63, shift = 32;
}
