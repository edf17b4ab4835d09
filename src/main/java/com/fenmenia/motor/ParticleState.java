/*
 * Plain mutable holder whose package-visible fields default to bCoef 1, cMask 63 and cGroup 32.
 */
package com.fenmenia.motor;

final class ParticleState {
    double normalX, normalY, dist;
    double bCoef = 1;
    int cMask = 63, cGroup = 32;
}
