/*
 * Declares an empty final class with no members of its own.
 */
package com.fenmenia.motor;

public final class ReservedHolder {
}
