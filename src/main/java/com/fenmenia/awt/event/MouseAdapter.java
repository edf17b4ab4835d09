/*
 * Empty implementation of the button, motion and wheel listener interfaces. One subclass can
 * override just the callbacks it uses and still be registered as any of the three listener types.
 */
package com.fenmenia.awt.event;

public abstract class MouseAdapter
        implements MouseListener, MouseMotionListener, MouseWheelListener {

    @Override
    public void mouseClicked(MouseEvent MouseEvent) {
    }

    @Override
    public void mousePressed(MouseEvent MouseEvent) {
    }

    @Override
    public void mouseReleased(MouseEvent MouseEvent) {
    }

    @Override
    public void mouseEntered(MouseEvent MouseEvent) {
    }

    @Override
    public void mouseExited(MouseEvent MouseEvent) {
    }

    @Override
    public void mouseDragged(MouseEvent MouseEvent) {
    }

    @Override
    public void mouseMoved(MouseEvent MouseEvent) {
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent MouseWheelEvent) {
    }
}
