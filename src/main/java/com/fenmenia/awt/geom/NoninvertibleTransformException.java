/*
 * Checked exception that createInverse throws when the determinant is effectively zero.
 */
package com.fenmenia.awt.geom;

public class NoninvertibleTransformException extends Exception {
    public NoninvertibleTransformException(String str) {
        super(str);
    }
}
