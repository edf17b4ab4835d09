package com.fenmenia.awt.event;

import com.fenmenia.awt.Component;
import com.fenmenia.awt.IntPoint;

/**
 * An event which indicates that a mouse action occurred in a component.
 */

public class MouseEvent extends InputEvent {

    /**
     * The "mouse clicked" event. This {@code MouseEvent}
     * occurs when a mouse button is pressed and released.
     */
    public static final int MOUSE_CLICKED       = 500;

    /**
     * The "mouse pressed" event. This {@code MouseEvent}
     * occurs when a mouse button is pushed down.
     */
    public static final int MOUSE_PRESSED       = 501;

    /**
     * The "mouse released" event. This {@code MouseEvent}
     * occurs when a mouse button is let go of.
     */
    public static final int MOUSE_RELEASED      = 502;

    /**
     * The "mouse moved" event. This {@code MouseEvent}
     * occurs when the mouse position changes.
     */
    public static final int MOUSE_MOVED         = 503;

    /**
     * The "mouse entered" event. This {@code MouseEvent}
     * occurs when the mouse cursor enters the component.
     */
    public static final int MOUSE_ENTERED       = 504;

    /**
     * The "mouse exited" event. This {@code MouseEvent}
     * occurs when the mouse cursor exits the component.
     */
    public static final int MOUSE_EXITED        = 505;

    /**
     * The "mouse dragged" event. This {@code MouseEvent}
     * occurs when the mouse position changes while a mouse button is pressed.
     *
     */
    public static final int MOUSE_DRAGGED       = 506;

    /**
     * The "mouse wheel" event. This is the only {@code MouseWheelEvent}.
     * It occurs when a mouse equipped with a wheel has its wheel rotated.
     *
     */
    public static final int MOUSE_WHEEL         = 507;

    /**
     * Indicates no mouse buttons have changed state.
     */
    public static final int NOBUTTON = 0;
    /**
     * Indicates mouse button #1; used by convention to mean the left mouse button.
     *
     */
    public static final int BUTTON1 = 1;
    /**
     * Indicates mouse button #2; used by convention to mean the middle mouse button.
     *
     */
    public static final int BUTTON2 = 2;
    /**
     * Indicates mouse button #3; used by convention to mean the right mouse button.
     *
     */
    public static final int BUTTON3 = 3;

    /**
     * The {@code x} coordinate of the event.
     */
    private final int x;

    /**
     * The {@code y} coordinate of the event.
     */
    private final int y;

    /**
     * Indicates the number of quick consecutive clicks of a mouse button.
     */
    private final int clickCount;

    /**
     * Indicates whether or not this event is the
     * popup menu trigger event.
     */
    private final boolean popupTrigger;

    /**
     * Indicates which, if any, of the mouse buttons has changed state.
     */
    private final int button;


    /**
     * button is always NOBUTTON here, so getButton cannot tell which button changed for events
     * built this way.
     */
    public MouseEvent(Component source, int id, long when, int modifiers,
                      int x, int y, int clickCount, boolean popupTrigger) {
        this(source, id, when, modifiers, x, y, clickCount, popupTrigger, NOBUTTON);
    }

    /**
     * Public constructor
     *
     * @param source the Component that originated the event
     * @param id     the integer that identifies the event
     * @param when   a long int that gives the time the event occurred
     * @param modifiers the modifier keys down during event (e.g. shift, ctrl,
     *                           alt, meta)
     * @param x the horizontal x coordinate for the mouse location
     * @param y the vertical y coordinate for the mouse location
     * @param clickCount the number of mouse clicks associated with event
     * @param popupTrigger a boolean, true if this event is a trigger for a
     *                     popup menu
     * @param button which of the mouse buttons has changed state.
     *      <code>NOBUTTON</code>,
     *      <code>BUTTON1</code>,
     *      <code>BUTTON2</code> or
     *      <code>BUTTON3</code>.
     *
     */
    public MouseEvent(Component source, int id, long when, int modifiers,
                      int x, int y, int clickCount, boolean popupTrigger,
                      int button) {
        // Nothing is validated. id is not checked against the MOUSE_ values, button is not checked
        // against NOBUTTON to BUTTON3, and clickCount may be zero or negative.
        super(source, id, when, modifiers);
        this.x = x;
        this.y = y;
        this.clickCount = clickCount;
        this.popupTrigger = popupTrigger;
        this.button = button;
    }

    /**
     * Returns which, if any, of the mouse buttons has changed state.
     *
     * @return one of the values
     *          {@code NOBUTTON}, {@code BUTTON1},
     *          {@code BUTTON2} or {@code BUTTON3}.
     */
    public int getButton() {
        // This is set independently of the BUTTON*_DOWN_MASK bits in the raw modifiers, which tell
        // which buttons are held. The constructor's caller keeps the two consistent.
        return button;
    }

    /**
     * Returns the number of mouse clicks associated with this event.
     *
     * @return integer value for the number of clicks
     */
    public int getClickCount() {
        // Stored as given. MouseWheelEvent always passes 0.
        return clickCount;
    }

    /**
     * Returns the x,y position of the event relative to the source component.
     *
     * @return a {@code IntPoint} object containing the x,y position,
     *          relative to the source component
     *
     */
    public IntPoint getPoint() {
        // A new IntPoint on every call, built from final fields, so changing the returned point
        // never moves this event.
        return new IntPoint(x, y);
    }

    /**
     * Returns the horizontal x position of the event relative to the
     * source component.
     *
     * @return x an integer indicating horizontal position
     *                   relative to the component
     */
    public int getX() {
        return x;
    }

    /**
     * Returns the horizontal x position of the event; the same value as {@link #getX()}.
     * @return x an integer indicating the horizontal position
     */
    public int getXOnScreen() {
        // No screen offset is applied, so this equals getX even for a component away from the
        // origin.
        return x;
    }

    /**
     * Returns the vertical y position of the event relative to the
     * source component.
     *
     * @return y an integer indicating vertical position
     *                   relative to the component
     */
    public int getY() {
        return y;
    }

    /**
     * Returns the vertical y position of the event; the same value as {@link #getY()}.
     * @return y an integer indicating the vertical position
     */
    public int getYOnScreen() {
        // Equals getY for the same reason getXOnScreen equals getX.
        return y;
    }

    /**
     * Returns whether or not this mouse event is the
     * popup menu trigger event.
     *
     * @return boolean, true if this event is the
     *   popup menu trigger for the event
     */
    public boolean isPopupTrigger() {
        // Fixed at construction. MouseWheelEvent always passes false.
        return popupTrigger;
    }


}
