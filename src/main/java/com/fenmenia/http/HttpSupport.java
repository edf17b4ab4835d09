package com.fenmenia.http;

/**
 * Has no members; final, so it cannot be subclassed.
 */
public final class HttpSupport {
}
