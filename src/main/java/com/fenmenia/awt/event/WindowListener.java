/*
 * Callbacks for a window being opened, closing, closed, iconified, deiconified, activated and
 * deactivated, each given a WindowEvent.
 */
package com.fenmenia.awt.event;

public interface WindowListener {

    public abstract void windowOpened(WindowEvent WindowEvent);

    public abstract void windowClosing(WindowEvent WindowEvent);

    public abstract void windowClosed(WindowEvent WindowEvent);

    public abstract void windowIconified(WindowEvent WindowEvent);

    public abstract void windowDeiconified(WindowEvent WindowEvent);

    public abstract void windowActivated(WindowEvent WindowEvent);

    public abstract void windowDeactivated(WindowEvent WindowEvent);
}
