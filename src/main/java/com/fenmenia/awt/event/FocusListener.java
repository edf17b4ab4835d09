/*
 * Callbacks for focus gained and focus lost, both receiving a WindowEvent.
 */
package com.fenmenia.awt.event;

public interface FocusListener {

    public abstract void focusGained(WindowEvent unusedWindowEvent);

    public abstract void focusLost(WindowEvent unusedWindowEvent);
}
