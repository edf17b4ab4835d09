/*
 * Receives typed, pressed and released key events as KeyEvent2 objects.
 */
package com.fenmenia.awt.event;

public interface KeyListener {

    public abstract void keyTyped(KeyEvent2 keyevent);

    public abstract void keyPressed(KeyEvent2 keyevent);

    public abstract void keyReleased(KeyEvent2 keyevent);
}
