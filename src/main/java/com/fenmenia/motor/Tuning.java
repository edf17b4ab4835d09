package com.fenmenia.motor;

// Mutable tuning values with their defaults.
final class Tuning {

    double x;
    double y;
    double scale = 1.0;
    /**
     * The defaults give a range from 32 up to 63.
     */
    int maxValue = 63;
    int minValue = 32;
}
