/*
 * No-op KeyListener, so a subclass overrides only the key callbacks it needs.
 */
package com.fenmenia.awt.event;

public abstract class KeyAdapter implements KeyListener {
    @Override
    public void keyTyped(KeyEvent2 keyevent) {
    }

    @Override
    public void keyPressed(KeyEvent2 keyevent) {
    }

    @Override
    public void keyReleased(KeyEvent2 keyevent) {
    }
}
