package com.fenmenia.motor;

/**
 * Empty final class with no members; it only has the implicit public constructor.
 */
public final class Placeholder {
}
