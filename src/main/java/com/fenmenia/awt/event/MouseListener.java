/*
 * Callbacks for mouse clicks, presses, releases, and the pointer entering or exiting, each given a
 * MouseEvent.
 */
package com.fenmenia.awt.event;

public interface MouseListener {

    public abstract void mouseClicked(MouseEvent MouseEvent);

    public abstract void mousePressed(MouseEvent MouseEvent);

    public abstract void mouseReleased(MouseEvent MouseEvent);

    public abstract void mouseEntered(MouseEvent MouseEvent);

    public abstract void mouseExited(MouseEvent MouseEvent);
}
