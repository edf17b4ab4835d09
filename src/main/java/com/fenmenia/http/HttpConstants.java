/*
 * Declares a final class with no members, holding no state or behaviour.
 */
package com.fenmenia.http;

public final class HttpConstants {
}
