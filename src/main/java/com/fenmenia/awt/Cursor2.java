/*
 * Wraps an integer cursor type; forType and defaultCursor build a new instance on every call, and
 * with no equals override two cursors of the same type are distinct objects.
 */
package com.fenmenia.awt;

public class Cursor2 {
	public static final int DEFAULT_CURSOR = 0;
	public static final int CROSSHAIR_CURSOR = 1;
	public static final int TEXT_CURSOR = 2;
	public static final int WAIT_CURSOR = 3;
	public static final int HAND_CURSOR = 12;
	public static final int MOVE_CURSOR = 13;
	
	private final int type;
	
	public Cursor2(int type) {
		this.type = type;
	}
	
	public static Cursor2 defaultCursor() {
		return new Cursor2(DEFAULT_CURSOR);
	}
	
	public static Cursor2 forType(int type) {
		return new Cursor2(type);
	}
	
	public int getType() {
		return this.type;
	}
}
