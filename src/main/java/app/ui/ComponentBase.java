/*
 * A Widget that owns one LevelHandler, created with each instance and returned by getState, and
 * defines four state constants numbered 0 to 3.
 */
package app.ui;

import com.fenmenia.awt.Component;
import com.fenmenia.awt.Widget;

public class ComponentBase extends Widget {
    public static final int STATE_IDLE = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_DONE = 3;

    private final LevelHandler state = new LevelHandler();

    public ComponentBase() {}

    public ComponentBase(String name) {
        super(name);
    }

    /**
     * This is only an upcast: the result is this same instance.
     */
    public Component asComponent() {
        return this;
    }

    public LevelHandler getState() {
        return state;
    }

    public void setMode(int mode) {}
}
