/*
 * Empty public final class with no fields, methods or state.
 */
package com.fenmenia.motor;

public final class Marker {
}
