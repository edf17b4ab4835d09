/*
 * Callbacks for mouse drags and plain moves, each given a MouseEvent.
 */
package com.fenmenia.awt.event;

public interface MouseMotionListener {

    public abstract void mouseDragged(MouseEvent MouseEvent);

    public abstract void mouseMoved(MouseEvent MouseEvent);
}
