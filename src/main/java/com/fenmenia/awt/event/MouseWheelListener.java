/*
 * Single callback that receives each wheel rotation as a MouseWheelEvent.
 */
package com.fenmenia.awt.event;

public interface MouseWheelListener {

    public abstract void mouseWheelMoved(MouseWheelEvent MouseWheelEvent);
}
