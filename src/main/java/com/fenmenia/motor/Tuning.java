package com.fenmenia.motor;

// Mutable tuning values with their defaults.
final class Tuning {

    double x;
    double y;
    double bCoef = 1.0;
    int cMask = 63;
    int cGroup = 32;
}
