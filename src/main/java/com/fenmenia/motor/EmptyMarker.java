/*
 * Declares a final class with no fields, methods or constructors of its own.
 */
package com.fenmenia.motor;

public final class EmptyMarker {
}
