/*
 * Reads up to four gamepads through reflectively held methods and fields and turns each active
 * pad's sticks, d-pad, buttons and triggers into the same input bit mask the match uses. poll()
 * refreshes per-slot arrays for connection, name, mask and flag at most once every 4 ms. The query
 * methods then read those arrays, mostly by ordinal among connected slots rather than by raw slot
 * index. Any throwable during polling drops the device and clears connection and masks.
 */
package com.fenmenia.motor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

final class GamepadPoller {
    static final int SLOT_COUNT = 4;
    /**
     * A stick axis must pass this magnitude before it counts as a direction; the comparison is
     * strict, so exactly 0.35 sets no bit.
     */
    static final double DEAD_ZONE = 0.35;

    /**
     * Status text written by poll; volatile so a write is visible to reads on other threads.
     */
    volatile String status;
    volatile boolean invertY;

    /**
     * Parallel per-slot arrays indexed by raw slot 0 to 3; for a disconnected slot only the mask
     * and flag are reset, and the name keeps its old value.
     */
    private final boolean[] connected = new boolean[SLOT_COUNT];
    private final String[] names = new String[SLOT_COUNT];
    private final int[] masks = new int[SLOT_COUNT];
    private final boolean[] flagged = new boolean[SLOT_COUNT];

    private boolean initialized;
    private long lastPollNanos;

    /**
     * Reflective handle to the gamepad source; while it is null, poll returns right after the
     * throttle and first-call steps.
     */
    private Object device;
    private Method pollMethod;
    private Method getControllerMethod;
    private Field active;
    private Field name;
    private Field axisX;
    private Field axisY;
    private Field leftTrigger;
    private Field rightTrigger;
    private Field buttonA;
    private Field buttonB;
    private Field buttonX;
    private Field buttonY;
    private Field buttonStart;
    private Field buttonBack;
    private Field dpadUp;
    private Field dpadDown;
    private Field dpadLeft;
    private Field dpadRight;
    private Field special;

    // Input bits: 1 up, 2 down, 4 left, 8 right, 0x10 kick.
    static int buildInputMask(
            double horizontalAxis,
            double verticalAxis,
            boolean up,
            boolean down,
            boolean left,
            boolean right,
            boolean kick,
            boolean invertVertical
    ) {
        // Inverting flips the stick only, not the d-pad: y = -0.5 sets bit 1 normally and bit 2
        // when inverted.
        if (invertVertical) verticalAxis = -verticalAxis;
        int mask = 0;
        // Stick and d-pad are OR-ed per direction; the stick alone can't set both opposite bits,
        // since it can't be below -0.35 and above 0.35 at once.
        if (verticalAxis < -DEAD_ZONE || up) mask |= 1;
        if (verticalAxis > DEAD_ZONE || down) mask |= 2;
        if (horizontalAxis < -DEAD_ZONE || left) mask |= 4;
        if (horizontalAxis > DEAD_ZONE || right) mask |= 8;
        if (kick) mask |= 0x10;
        return mask;
    }

    private void showPhoneUnsupported() {
        initialized = true;
        status = "En el teléfono los mandos todavía no andan";
    }

    void poll() {
        long now = System.nanoTime();
        // Returns unless at least 4 ms (4,000,000 ns) have passed since the last accepted call;
        // the subtraction form stays correct across nanoTime wraparound.
        if (now - lastPollNanos < 4_000_000) return;
        lastPollNanos = now;
        // The first call only marks the poller initialized and sets the status message; it does
        // not assign device.
        if (!initialized) showPhoneUnsupported();
        // Reads the field once, so the null check and the invocations below use the same
        // reference.
        Object device = this.device;
        if (device == null) return;
        try {
            // The device is refreshed once, before any slot's controller object is read.
            pollMethod.invoke(device);
            for (int slot = 0; slot < SLOT_COUNT; slot++) {
                Object gamepad = getControllerMethod.invoke(device, slot);
                boolean isActive = active.getBoolean(gamepad);
                connected[slot] = isActive;
                if (!isActive) {
                    masks[slot] = 0;
                    flagged[slot] = false;
                    continue;
                }
                Object pad = name.get(gamepad);
                // A null name falls back to a fixed default label.
                names[slot] = pad == null ? "Mando" : String.valueOf(pad);
                // Any face button, start, back, or a trigger past half travel counts as kick (bit
                // 0x10).
                masks[slot] = buildInputMask(
                        axisX.getFloat(gamepad),
                        axisY.getFloat(gamepad),
                        dpadUp.getBoolean(gamepad),
                        dpadDown.getBoolean(gamepad),
                        dpadLeft.getBoolean(gamepad),
                        dpadRight.getBoolean(gamepad),
                        buttonA.getBoolean(gamepad)
                                || buttonB.getBoolean(gamepad)
                                || buttonX.getBoolean(gamepad)
                                || buttonY.getBoolean(gamepad)
                                || buttonStart.getBoolean(gamepad)
                                || buttonBack.getBoolean(gamepad)
                                || leftTrigger.getFloat(gamepad) > 0.5f
                                || rightTrigger.getFloat(gamepad) > 0.5f,
                        invertY
                );
                flagged[slot] = special.getBoolean(gamepad);
            }
        } catch (Throwable error) {
            // Any throwable, including one raised inside an invoke, ends polling: device becomes
            // null so later calls stop at the null check, and clearing connected and masks makes
            // every query report nothing connected.
            status = "Los mandos dejaron de responder: "
                    + ConnectionErrors.describeError(error);
            this.device = null;
            Arrays.fill(connected, false);
            Arrays.fill(masks, 0);
        }
    }

    int countConnected() {
        int count = 0;
        for (boolean value : connected) if (value) count++;
        return count;
    }

    /**
     * Maps an ordinal among connected slots to a raw slot: with connected {false, true, false,
     * true}, ordinal 0 gives 1 and ordinal 1 gives 3; a negative ordinal or one past the connected
     * count gives -1.
     */
    int slotOf(int ordinal) {
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            if (!connected[slot]) continue;
            if (ordinal-- == 0) return slot;
        }
        return -1;
    }

    /**
     * Unlike the other queries, takes a raw slot index and bounds-checks it.
     */
    boolean isConnected(int slot) {
        return slot >= 0 && slot < SLOT_COUNT && connected[slot];
    }

    /**
     * The argument is an ordinal among connected pads, resolved through slotOf.
     */
    String nameOf(int slot) {
        int index = slotOf(slot);
        return index < 0 ? null : names[index];
    }

    /**
     * A negative argument asks whether any connected pad has its flag set; otherwise it is an
     * ordinal among connected pads.
     */
    boolean hasFlag(int slot) {
        if (slot < 0) {
            for (int index = 0; index < SLOT_COUNT; index++) {
                if (connected[index] && flagged[index]) return true;
            }
            return false;
        }
        int index = slotOf(slot);
        return index >= 0 && flagged[index];
    }

    /**
     * ORs the masks of all connected pads, so several pads together give one combined input.
     */
    int combinedMask() {
        int mask = 0;
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            if (connected[slot]) mask |= masks[slot];
        }
        return mask;
    }

    int maskOf(int ordinal) {
        int slot = slotOf(ordinal);
        return slot < 0 ? 0 : masks[slot];
    }
}
