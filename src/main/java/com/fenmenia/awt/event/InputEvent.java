package com.fenmenia.awt.event;

import com.fenmenia.awt.Component;
import com.fenmenia.awt.Event;

/**
 * The parent class of all component-level input events.
 * <p>
 * This encapsulates a lot of information common to all input events.
 * <p>
 * Simple usage:
 * <pre>{@code
 * public void mouseMoved(MouseEvent e) {
 *     if (e.isShiftDown()) {
 *         return;  //Ignore shift-mouse-move events.
 *     }
 *     ... //Handle non-shift mouse move.
 * }
 * }</pre>
 *
 * @see KeyEvent2
 * @see MouseEvent
 */

public abstract class InputEvent extends Event {

    /**
     * The {@code SHIFT_DOWN_MASK} represents the <i>Shift</i> key on keyboard.
     * In order to retrieve the status of this modifier key use
     * {@link InputEvent#isShiftDown}.
     */
    public static final int SHIFT_DOWN_MASK  = 1 << 6;
    /**
     * The {@code CTRL_DOWN_MASK} represents the <i>Ctrl</i> key on keyboard.
     * In order to retrieve the status of this modifier key use
     * {@link InputEvent#isControlDown}.
     */
    public static final int CTRL_DOWN_MASK   = 1 << 7;
    /**
     * The {@code META_DOWN_MASK} represents the <i>Meta</i> key on keyboard.
     * In order to retrieve the status of this modifier key use
     * {@link InputEvent#isMetaDown}.
     */
    public static final int META_DOWN_MASK   = 1 << 8;
    /**
     * The {@code ALT_DOWN_MASK} represents the <i>Alt</i> key on keyboard.
     * In order to retrieve the status of this modifier key use
     * {@link InputEvent#isAltDown}.
     */
    public static final int ALT_DOWN_MASK    = 1 << 9;

    /**
     * The {@code BUTTON1_DOWN_MASK} represents the state of the first mouse button.
     */
    public static final int BUTTON1_DOWN_MASK  = 1 << 10;
    /**
     * The {@code BUTTON2_DOWN_MASK} represents the state of the second mouse button.
     */
    public static final int BUTTON2_DOWN_MASK  = 1 << 11;
    /**
     * The {@code BUTTON3_DOWN_MASK} represents the state of the third mouse button.
     */
    public static final int BUTTON3_DOWN_MASK  = 1 << 12;
    /**
     * The {@code ALT_GRAPH_DOWN_MASK} represents the <i>AltGraph</i> key on keyboard.
     * In order to retrieve the status of this modifier key use
     * {@link InputEvent#isAltGraphDown}.
     */
    public static final int ALT_GRAPH_DOWN_MASK = 1 << 13;

    /**
     * The {@code SHIFT_MASK} represents the <i>Shift</i> key in the value
     * returned by {@link #getModifiers}.
     */
    public static final int SHIFT_MASK  = 1;
    /**
     * The {@code CTRL_MASK} represents the <i>Ctrl</i> key in the value
     * returned by {@link #getModifiers}.
     */
    public static final int CTRL_MASK   = 2;
    /**
     * The {@code META_MASK} represents the <i>Meta</i> key in the value
     * returned by {@link #getModifiers}.
     */
    public static final int META_MASK   = 4;
    /**
     * The {@code ALT_MASK} represents the <i>Alt</i> key in the value
     * returned by {@link #getModifiers}.
     */
    public static final int ALT_MASK    = 8;

    /**
     * The timestamp of when this event occurred.
     */
    private final long when;


    /**
     * The modifier flags of this event.
     */
    private final int modifiers;

    /**
     * Initializes the {@code when} time stamp of the event.
     *
     * @param source the {@code Component} object
     *               that originated the event
     * @param id     the integer that identifies the event
     * @param when   a long that gives the time the event occurred
     * @param modifiers     the modifier keys down during event
     */
    protected InputEvent(Component source, int id, long when, int modifiers) {
        // Modifiers are stored unchecked. Every is*Down test reads them as the *_DOWN_MASK bits
        // (bits 6 to 13), so passing the SHIFT_MASK to ALT_MASK values (bits 0 to 3) leaves all of
        // those tests false. The two sets never overlap, so the constructor needs the *_DOWN_MASK
        // form.
        super(source, id);
        this.when      = when;
        this.modifiers = modifiers;
    }

    /**
     * Marks this event as consumed.
     */
    public void consume() {
        // Only sets the flag. Nothing here stops further delivery, so listeners must check
        // isConsumed themselves.
        consumed = true;
    }

    /**
     * Returns the component that fired the event,
     * equivalent to calling {@code (Component)getSource()}
     *
     * @return the component that fired the event
     */
    public Component getComponent() {
        // Throws ClassCastException if source holds anything other than a Component, and returns
        // null for a null source.
        return (Component)source;
    }

    /**
     * Returns the modifier keys down during this event as a combination of
     * {@code SHIFT_MASK}, {@code CTRL_MASK}, {@code META_MASK} and {@code ALT_MASK}.
     *
     * @return modifiers mask for this event
     */
    public int getModifiers() {
        // Maps the *_DOWN_MASK bits onto the older masks. AltGraph and button bits have no
        // counterpart and are dropped. Example: raw 0x40 | 0x80 (Shift and Ctrl, 192) gives 1 | 2
        // = 3.
        return (isShiftDown() ? SHIFT_MASK : 0)
                | (isControlDown() ? CTRL_MASK : 0)
                | (isMetaDown() ? META_MASK : 0)
                | (isAltDown() ? ALT_MASK : 0);
    }

    /** Returns the raw modifier flags this event was created with. */
    public int getRawModifiers() {
        // Unlike getModifiers, this keeps every bit, including button and AltGraph state and any
        // bits outside the declared masks.
        return modifiers;
    }

    /**
     * Returns the timestamp of when this event occurred.
     *
     * @return this event's timestamp
     */
    public long getWhen() {
        // Set once by the constructor; no clock is read here.
        return when;
    }

    /**
     * Returns whether the Alt modifier is down on this event.
     *
     * @return {@code true} if the Alt modifier is down on this
     *     event; {@code false} otherwise
     */
    public boolean isAltDown() {
        // Tests only ALT_DOWN_MASK. AltGraph has its own bit, so an event with AltGraph alone
        // reports false here.
        return (modifiers & ALT_DOWN_MASK) != 0;
    }

    /**
     * Returns whether the AltGraph modifier is down on this event.
     *
     * @return true if the AltGraph modifier is down on this
     *         event; false otherwise
     */
    public boolean isAltGraphDown() {
        return (modifiers & ALT_GRAPH_DOWN_MASK) != 0;
    }

    /**
     * Returns whether or not this event has been consumed.
     *
     * @return {@code true} if this event has been consumed;
     *    {@code false} otherwise
     * @see #consume
     */
    public boolean isConsumed() {
        return consumed;
    }

    /**
     * Returns whether the Control modifier is down on this event.
     *
     * @return {@code true} if the Control modifier is down on this
     *     event; {@code false} otherwise
     */
    public boolean isControlDown() {
        return (modifiers & CTRL_DOWN_MASK) != 0;
    }

    /**
     * Returns whether the Meta modifier is down on this event.
     *
     * @return {@code true} if the Meta modifier is down on this
     *     event; {@code false} otherwise
     */
    public boolean isMetaDown() {
        return (modifiers & META_DOWN_MASK) != 0;
    }

    /**
     * Returns whether the Shift modifier is down on this event.
     *
     * @return {@code true} if the Shift modifier is down on this
     *     event; {@code false} otherwise
     */
    public boolean isShiftDown() {
        return (modifiers & SHIFT_DOWN_MASK) != 0;
    }
}
