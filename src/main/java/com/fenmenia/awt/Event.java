package com.fenmenia.awt;

/**
 * Base of every event: the object it comes from and its numeric type.
 */
public class Event {
	protected Object source;
	protected boolean consumed;
	private final int id;

	public Event(Object source, int id) {
		this.source = source;
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public Object getSource() {
		return source;
	}
}
