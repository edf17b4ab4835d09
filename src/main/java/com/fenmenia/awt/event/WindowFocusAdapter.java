/*
 * No-op implementation of both WindowListener and FocusListener, so a subclass overrides only the
 * window or focus callbacks it needs. Every callback here ignores its WindowEvent.
 */
package com.fenmenia.awt.event;

public abstract class WindowFocusAdapter implements WindowListener, FocusListener {
    @Override
    public void windowOpened(WindowEvent unusedWindowEvent) {
    }

    @Override
    public void windowClosing(WindowEvent unusedWindowEvent) {
    }

    @Override
    public void windowClosed(WindowEvent unusedWindowEvent) {
    }

    @Override
    public void windowIconified(WindowEvent unusedWindowEvent) {
    }

    @Override
    public void windowDeiconified(WindowEvent unusedWindowEvent) {
    }

    @Override
    public void windowActivated(WindowEvent unusedWindowEvent) {
    }

    @Override
    public void windowDeactivated(WindowEvent unusedWindowEvent) {
    }

    /**
     * The focus callbacks also take a WindowEvent, as FocusListener declares, which lets one
     * adapter serve both interfaces.
     */
    @Override
    public void focusGained(WindowEvent unusedWindowEvent) {
    }

    @Override
    public void focusLost(WindowEvent unusedWindowEvent) {
    }
}
