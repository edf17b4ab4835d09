/*
 * Declares MotorConfig as a public final class with no fields or methods.
 */
package com.fenmenia.motor;

public final class MotorConfig {}
