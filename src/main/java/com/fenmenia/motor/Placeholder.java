/*
 * An empty public final class with no declared members.
 */
package com.fenmenia.motor;

public final class Placeholder {}
