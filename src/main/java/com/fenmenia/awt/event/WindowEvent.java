package com.fenmenia.awt.event;

import com.fenmenia.awt.Component;
import com.fenmenia.awt.Event;

/**
 * Window event: 201 closing, 207 focus gained, 208 focus lost.
 */
public class WindowEvent extends Event {
	public WindowEvent(Component source, int id) {
		super(source, id);
	}

	public int getType() {
		return getId();
	}
}
