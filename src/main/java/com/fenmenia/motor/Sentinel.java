package com.fenmenia.motor;

/**
 * Empty public final class with no fields, methods or state.
 */
public final class Sentinel {
}
