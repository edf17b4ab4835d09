package com.fenmenia.awt.event;

import com.fenmenia.awt.Component;

/**
 * An event which indicates that a keystroke occurred in a component.
 *
 * @see KeyAdapter
 * @see KeyListener
 * @see InputEvent
 */

public class KeyEvent2 extends InputEvent {

    /**
     * This event occurs when a key press is followed by a key release.
     */
    public static final int KEY_TYPED = 400;

    /**
     * This event occurs when a key is pressed.
     */
    public static final int KEY_PRESSED = 401;

    /**
     * This event occurs when a key is released.
     */
    public static final int KEY_RELEASED = 402;

    // Virtual key codes.

    /**
     * General purpose constant to indicate that
     * the keyCode is unknown.
     */
    public static final int VK_UNDEFINED = 0x00;

    /**
     * Declaration order here does not follow the numeric values. The range checks in getKeyText
     * and isActionKey depend only on the values.
     */
    public static final int VK_CANCEL    = 0x03;
    public static final int VK_BACK_SPACE = 0x08;
    public static final int VK_TAB       = 0x09;
    public static final int VK_ENTER     = 0x0A;
    public static final int VK_CLEAR     = 0x0C;
    public static final int VK_SHIFT     = 0x10;
    public static final int VK_CONTROL   = 0x11;
    public static final int VK_ALT       = 0x12;
    public static final int VK_PAUSE     = 0x13;

    public static final int VK_CAPS_LOCK = 0x14;
    public static final int VK_ESCAPE    = 0x1B;
    public static final int VK_SPACE     = 0x20;
    public static final int VK_PAGE_UP   = 0x21;
    public static final int VK_PAGE_DOWN = 0x22;
    /**
     * VK_NUMPAD0 to VK_NUMPAD9 run contiguously from 0x60 to 0x69, even though they are declared
     * among other keys.
     */
    public static final int VK_NUMPAD0   = 0x60;
    /**
     * VK_PAGE_UP to VK_DOWN must stay contiguous (0x21 to 0x28), because isActionKey tests them as
     * one range.
     */
    public static final int VK_END       = 0x23;
    public static final int VK_HOME      = 0x24;
    public static final int VK_LEFT      = 0x25;
    public static final int VK_UP        = 0x26;
    public static final int VK_RIGHT     = 0x27;
    public static final int VK_DOWN      = 0x28;

    public static final int VK_COMMA     = 0x2C;

    public static final int VK_MINUS     = 0x2D;
    public static final int VK_PERIOD    = 0x2E;
    public static final int VK_SLASH     = 0x2F;
    /**
     * VK_0 to VK_9 (0x30 to 0x39) and VK_A to VK_Z (0x41 to 0x5A) equal the character codes of '0'
     * to '9' and 'A' to 'Z'. getKeyText relies on this when it casts the code to char.
     */
    public static final int VK_0         = 0x30;
    public static final int VK_1         = 0x31;
    public static final int VK_2         = 0x32;
    public static final int VK_3         = 0x33;
    public static final int VK_4         = 0x34;
    public static final int VK_5         = 0x35;
    public static final int VK_6         = 0x36;
    public static final int VK_7         = 0x37;
    public static final int VK_8         = 0x38;
    public static final int VK_9         = 0x39;
    public static final int VK_NUMPAD1   = 0x61;
    public static final int VK_NUMPAD2   = 0x62;
    public static final int VK_NUMPAD3   = 0x63;
    public static final int VK_SEMICOLON = 0x3B;
    public static final int VK_NUMPAD4   = 0x64;
    public static final int VK_NUMPAD5   = 0x65;
    public static final int VK_EQUALS    = 0x3D;
    public static final int VK_NUMPAD6   = 0x66;
    public static final int VK_NUMPAD7   = 0x67;
    public static final int VK_A         = 0x41;
    public static final int VK_NUMPAD8   = 0x68;
    public static final int VK_B         = 0x42;
    public static final int VK_NUMPAD9   = 0x69;
    public static final int VK_C         = 0x43;
    public static final int VK_MULTIPLY  = 0x6A;
    public static final int VK_D         = 0x44;
    public static final int VK_ADD       = 0x6B;
    public static final int VK_E         = 0x45;
    public static final int VK_SEPARATOR = 0x6C;
    public static final int VK_F         = 0x46;
    public static final int VK_SUBTRACT  = 0x6D;
    /**
     * VK_G2 and VK_H2 lie inside the VK_A to VK_Z range, so getKeyText returns "G" and "H" for
     * them.
     */
    public static final int VK_G2        = 0x47;
    public static final int VK_DECIMAL   = 0x6E;
    public static final int VK_H2        = 0x48;
    public static final int VK_DIVIDE    = 0x6F;
    public static final int VK_I         = 0x49;
    /**
     * VK_F1 to VK_F12 must stay contiguous (0x70 to 0x7B). getKeyText numbers them by their offset
     * from VK_F1, and isActionKey tests them as one range.
     */
    public static final int VK_F1        = 0x70;
    public static final int VK_J         = 0x4A;
    public static final int VK_F2        = 0x71;
    public static final int VK_K         = 0x4B;
    public static final int VK_F3        = 0x72;
    public static final int VK_L         = 0x4C;
    public static final int VK_F4        = 0x73;

    public static final int VK_M         = 0x4D;
    public static final int VK_F5        = 0x74;

    public static final int VK_N         = 0x4E;
    public static final int VK_F6        = 0x75;

    public static final int VK_O         = 0x4F;
    public static final int VK_F7        = 0x76;

    public static final int VK_P         = 0x50;
    public static final int VK_F8        = 0x77;

    public static final int VK_Q         = 0x51;
    public static final int VK_F9        = 0x78;

    public static final int VK_R         = 0x52;
    public static final int VK_F10       = 0x79;

    public static final int VK_S         = 0x53;
    public static final int VK_F11       = 0x7A;

    public static final int VK_T         = 0x54;
    public static final int VK_F12       = 0x7B;


    public static final int VK_U         = 0x55;
    public static final int VK_DELETE    = 0x7F;



    public static final int VK_V         = 0x56;
    public static final int VK_NUM_LOCK  = 0x90;

    public static final int VK_W         = 0x57;
    public static final int VK_SCROLL_LOCK = 0x91;


    public static final int VK_X         = 0x58;

    public static final int VK_Y         = 0x59;

    public static final int VK_Z         = 0x5A;
    public static final int VK_OPEN_BRACKET = 0x5B;

    public static final int VK_BACK_SLASH = 0x5C;
    public static final int VK_CLOSE_BRACKET = 0x5D;



    /**
     * getKeyText has no name for the VK_CODE_ constants, so for example VK_CODE_524 gives "Unknown
     * keyCode: 0x20c".
     */
    public static final int VK_CODE_524 = 0x20c;
    public static final int VK_CODE_525 = 0x20d;

    public static final int VK_CODE_521 = 0x209;

    public static final int VK_CODE_65406 = 0xff7e;



    /**
     * VK_CONTEXT_MENU and VK_INSERT fall outside the action-key ranges, so isActionKey lists them
     * one by one.
     */
    public static final int VK_CONTEXT_MENU =0x9a;

    public static final int VK_CODE_161 = 0xa1;
    public static final int VK_CODE_160 = 0xa0;
    public static final int VK_CODE_162 = 0xa2;



    public static final int VK_CODE_153 = 0x99;
    public static final int VK_INSERT = 0x9b;

    public static final int VK_CODE_227 = 0xe3;

    public static final int VK_BACK_QUOTE = 0xc0;

    /**
     * isAltGraphDown does not use this key code; it reads the ALT_GRAPH_DOWN_MASK modifier bit.
     */
    public static final int VK_ALT_GRAPH      = 0xe1;


    public static final int VK_CODE_226 = 0xe2;
    public static final int VK_HELP = 0x9c;
    public static final int VK_META = 0x9d;

    public static final int VK_CODE_224 = 0xe0;


    /**
     * Constant for the apostrophe key "'".
     */
    public static final int VK_QUOTE = 0xde;



    /**
     * Constant for the dead char '&#180;'.
     */
    public static final int VK_DEAD_ACUTE   = 0x81;

    /**
     * Constant for the dead char '`'.
     */
    public static final int VK_DEAD_GRAVE = 0x80;

    /**
     * Constant for the dead char '^'.
     */
    public static final int VK_DEAD_CIRCUMFLEX    = 0x82;

    /**
     * Constant for the dead char '~'.
     */
    public static final int VK_DEAD_TILDE    = 0x83;

    /**
     * Constant for the dead char '&#175;'.
     */
    public static final int VK_DEAD_MACRON    = 0x87;


    /**
     * A constant indicating that the keyLocation is indeterminate
     * or not relevant.
     */
    public static final int KEY_LOCATION_UNKNOWN = 0;

    /**
     * A constant indicating that the key pressed or released
     * is not distinguished as the left or right version of a key,
     * and did not originate on the numeric keypad (if applicable).
     */
    public static final int KEY_LOCATION_STANDARD = 1;

    /**
     *  A constant indicating that the key event originated on the
     *  left side of the keyboard.
     */
    public static final int KEY_LOCATION_LEFT = 2;

    /**
     * A constant indicating that the key event originated on the
     * right side of the keyboard.
     */
    public static final int KEY_LOCATION_RIGHT = 3;

    /**
     * A constant indicating that the key event originated on the
     * numeric keypad or with a virtual key corresponding to the numeric
     * keypad.
     */
    public static final int KEY_LOCATION_NUMPAD = 4;

    /**
     * This value is used to indicate that the keyChar is undefined
     * for the event; this is the case for non-Unicode key events.
     */
    public static final char CHAR_UNDEFINED = '\uFFFF';


    /**
     * The unicode character defined for this key typed event.
     */
    private final char keyChar;

    /**
     * The integer code for this key pressed or released event.
     */
    private final int keyCode;

    /**
     * Holds one of the KEY_LOCATION_ values. It is never checked against them.
     */
    private final int keyLocation;

    /**
     * Constructs a KeyEvent object.
     *
     * @param source the <code>Component</code> object that originated
     *                          the event
     * @param id the integer that identifies the event type
     * @param when the time the event occurred on the original source component
     * @param modifiers the modifier keys down during event (e.g. shift, ctrl,
     * alt, meta).
     * @param keyCode the integer code for an actual key, or VK_UNDEFINED (for a
     * key-typed event)
     * @param keyChar the Unicode character generated by this event, or
     * CHAR_UNDEFINED (for key-pressed and key-released events which do not
     * map to a valid Unicode character)
     * @param keyLocation the location of the key on the keyboard
     *                    (eg. <code>KeyEvent2.KEY_LOCATION_LEFT</code>)
     */
    public KeyEvent2(Component source, int id, long when, int modifiers,
                     int keyCode, char keyChar, int keyLocation) {
        // Nothing is validated. id, keyCode, keyChar and keyLocation are stored as given, even if
        // they do not agree with each other.
        super(source, id, when, modifiers);
        this.keyCode = keyCode;
        this.keyChar = keyChar;
        this.keyLocation = keyLocation;
    }

    /* KEY_TYPED events get KEY_LOCATION_UNKNOWN, all others KEY_LOCATION_STANDARD. */
    public KeyEvent2(Component source, int id, long when, int modifiers,
                     int keyCode, char keyChar) {
        // The location is chosen from id alone, so a KEY_PRESSED for a numpad key still gets
        // KEY_LOCATION_STANDARD.
        this(source, id, when, modifiers, keyCode, keyChar,
                id == KEY_TYPED ? KEY_LOCATION_UNKNOWN : KEY_LOCATION_STANDARD);
    }



    /**
     * Returns a <code>String</code> describing the keyCode, such as "Enter",
     * "F1" or "A".
     * @see #getKeyCode
     */
    public static String getKeyText(int keyCode) {
        // Digits and letters come back as the single upper-case character of the code, e.g. VK_A
        // (0x41) gives "A".
        if ((keyCode >= VK_0 && keyCode <= VK_9) ||
                (keyCode >= VK_A && keyCode <= VK_Z)) {
            return String.valueOf((char)keyCode);
        }

        // Function keys
        if (keyCode >= VK_F1 && keyCode <= VK_F12) {
            // Example: VK_F10 (0x79) gives "F" + (0x79 - 0x70 + 1) = "F10".
            return "F" + (keyCode - VK_F1 + 1);
        }

        // Only the keys listed below have names. VK_PAGE_UP, VK_HOME, numpad keys and the rest
        // fall to the default.
        switch (keyCode) {

            case VK_ENTER: return "Enter";
            case VK_BACK_SPACE: return "Backspace";
            case VK_TAB: return "Tab";
            case VK_SHIFT: return "Shift";
            case VK_CONTROL: return "Ctrl";
            case VK_ALT: return "Alt";
            case VK_ESCAPE: return "Escape";
            case VK_SPACE: return "Space";
            case VK_DELETE: return "Delete";

            case VK_UP: return "Up";
            case VK_DOWN: return "Down";
            case VK_LEFT: return "Left";
            case VK_RIGHT: return "Right";

            default:
                // Lower-case hex without padding or prefix zeros: VK_CANCEL gives "Unknown
                // keyCode: 0x3", and -1 gives "Unknown keyCode: 0x-1".
                return "Unknown keyCode: 0x" + Integer.toString(keyCode, 16);

        }
    }


    /**
     * Returns the integer keyCode associated with the key in this event.
     *
     * @return the integer code for an actual key on the keyboard.
     */
    public int getKeyCode() {
        return keyCode;
    }

    /**
     * Returns the character associated with the key in this event.
     *
     * @return the Unicode character defined for this key event.
     *         If no valid Unicode character exists for this key event,
     *         {@link #CHAR_UNDEFINED} is returned.
     */
    public char getKeyChar() {
        return keyChar;
    }

    /**
     * Returns the key code of this event, the same value as {@link #getKeyCode()}.
     */
    public int getExtendedKeyCode() {
        // No separate extended code is kept.
        return keyCode;
    }

    /**
     * Returns the location of the key that originated this key event.
     *
     * @return the location of the key that originated this key event.
     */
    public int getKeyLocation() {
        // Whatever the constructor was given. The six-argument constructor supplies only UNKNOWN
        // or STANDARD.
        return keyLocation;
    }




    /**
     * Returns {@code true} if this {@code KeyEvent2} is an "action"
     * key.
     * The action keys are the following:
     * <UL>
     * <LI>{@link #VK_PAGE_UP VK_PAGE_UP}
     * <LI>{@link #VK_PAGE_DOWN VK_PAGE_DOWN}
     * <LI>{@link #VK_END VK_END}
     * <LI>{@link #VK_HOME VK_HOME}
     * <LI>{@link #VK_LEFT VK_LEFT}
     * <LI>{@link #VK_UP VK_UP}
     * <LI>{@link #VK_RIGHT VK_RIGHT}
     * <LI>{@link #VK_DOWN VK_DOWN}
     * <LI>{@link #VK_F1 VK_F1} to {@link #VK_F12 VK_F12}
     * <LI>{@link #VK_INSERT VK_INSERT}
     * <LI>{@link #VK_CAPS_LOCK VK_CAPS_LOCK}
     * <LI>{@link #VK_NUM_LOCK VK_NUM_LOCK}
     * <LI>{@link #VK_CONTEXT_MENU VK_CONTEXT_MENU}
     * </UL>
     * @return {@code true} if this {@code KeyEvent2} is
     * an "action" key; {@code false} otherwise
     */

    public boolean isActionKey() {
        // Decided by keyCode alone. The first range covers PAGE_UP, PAGE_DOWN, END, HOME, LEFT,
        // UP, RIGHT and DOWN. A key-typed event built with VK_UNDEFINED returns false, and
        // VK_PAUSE, VK_SCROLL_LOCK and VK_DELETE are not action keys here.
        return ((keyCode >= VK_PAGE_UP && keyCode <= VK_DOWN)
                || (keyCode >= VK_F1 && keyCode <= VK_F12)
                || keyCode == VK_INSERT
                || keyCode == VK_CAPS_LOCK
                || keyCode == VK_NUM_LOCK
                || keyCode == VK_CONTEXT_MENU);
    }

}
