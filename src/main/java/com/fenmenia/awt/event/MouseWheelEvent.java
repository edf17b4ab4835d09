package com.fenmenia.awt.event;

import com.fenmenia.awt.Component;

/**
 * An event which indicates that the mouse wheel was rotated in a component.
 */
public class MouseWheelEvent extends MouseEvent {
    /**
     * The only scroll type getScrollType reports.
     */
    public static final int WHEEL_UNIT_SCROLL = 0;
    /**
     * Indicates that the wheel scroll amount is in pages.
     */
    public static final int WHEEL_BLOCK_SCROLL = 1;

    /**
     * The number of notches the mouse wheel was rotated.
     */
    private final double preciseWheelRotation;

    public MouseWheelEvent(Component source, long when, int modifiers,
                           int x, int y, double preciseWheelRotation) {
        // Wheel events always have id MOUSE_WHEEL, click count 0, no popup trigger and button
        // NOBUTTON.
        super(source, MouseEvent.MOUSE_WHEEL, when, modifiers,
                x, y, 0, false);
        this.preciseWheelRotation = preciseWheelRotation;
    }

    /**
     * Returns the precise wheel rotation.
     * A negative value indicates
     * that the wheel was rotated up or away from the user,
     * while a positive value indicates that the wheel was
     * rotated down or toward the user.
     *
     * @return the precise number of "clicks" the wheel was rotated, as a double
     * @see #getUnitsToScroll
     */
    public double getPreciseWheelRotation() {
        return preciseWheelRotation;
    }

    /**
     * Returns the number of units to scroll: the integer wheel rotation
     * times three units per notch.
     *
     * @return units to scroll, as calculated for unit scrolling
     */
    public int getUnitsToScroll() {
        // The cast binds before the multiply, so the rotation is truncated toward zero first. 0.9
        // gives 0, 2.5 gives 6 and -1.7 gives -3, so rotations under one notch scroll nothing.
        return (int) preciseWheelRotation * 3;
    }

    public int getScrollAmountFactor() {
        // getUnitsToScroll uses its own literal 3 rather than this method, so the two values must
        // be changed together.
        return 3;
    }

    /**
     * Returns whether wheel scrolling should scroll by unit increments or
     * block increments.
     * @return always WHEEL_UNIT_SCROLL
     */
    public int getScrollType() {
        return WHEEL_UNIT_SCROLL;
    }


    /**
     * Returns the number of clicks the mouse wheel was rotated,
     * as an integer. If the value is negative the mouse wheel was rotated up or
     * away from the user, while a positive value indicates the mouse wheel was
     * rotated down or toward the user.
     *
     * @return the integer number of "clicks" the wheel was rotated
     * @see #getPreciseWheelRotation
     */
    public int getWheelRotation() {
        // Truncates toward zero: 2.6 gives 2 and -0.5 gives 0.
        return (int) preciseWheelRotation;
    }
}
