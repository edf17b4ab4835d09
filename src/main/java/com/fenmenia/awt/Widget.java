/*
 * Acts as the main window: it keeps a text, an active flag and a layer, and dispatches window
 * events to two listener lists according to the event's type code. attachTo registers this object
 * as AppHost's screen and, for a SurfaceGraphics parent, makes that parent the input listener.
 */
package com.fenmenia.awt;

import com.fenmenia.awt.event.FocusListener;
import com.fenmenia.awt.event.WindowEvent;
import com.fenmenia.awt.event.WindowListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Ventana principal con escuchas de eventos de ventana. */
public class Widget extends Component {
	public static final int FLAG_NONE = 0,FLAG_VISIBLE = 1,FLAG_ENABLED = 2,FLAG_FOCUSABLE = 4,FLAG_ALL = 6;
	/**
	 * Copy-on-write lists let listeners be added while an event is being dispatched; each loop
	 * walks a snapshot taken when it starts.
	 */
	private final List<FocusListener> mouseListeners2 = new CopyOnWriteArrayList<FocusListener>(); private final List<WindowListener> changeListeners = new CopyOnWriteArrayList<WindowListener>();
	private String text = ""; private boolean active; private int layer = 0;
	public Widget() { }
	public Widget(String text) { this.text = text; }

	/**
	 * AppHost.screen is set on every call, but the input listener is set only when the parent is a
	 * SurfaceGraphics. The parent is returned unchanged.
	 */
	public Component attachTo(Component parent) { if (parent instanceof SurfaceGraphics) AppHost.inputListener=parent; AppHost.screen=this; return parent; }
	/**
	 * Null listeners are dropped here, so dispatch never meets a null.
	 */
	public void addMouseListener(FocusListener listener) { if (listener != null) mouseListeners2.add(listener); }
	public void addChangeListener(WindowListener listener) { if (listener != null) changeListeners.add(listener); }
	public void queueEvent(WindowEvent event) {
		// Type 207 calls focusGained and then windowActivated, 208 calls focusLost and then
		// windowDeactivated, and 201 calls only windowClosing. Focus listeners run before window
		// listeners, and other types are ignored.
		switch (event.getType()) {
			case 207:
				for (FocusListener listener:mouseListeners2) listener.focusGained(event);
				for (WindowListener listener:changeListeners) listener.windowActivated(event); break;
			case 208:
				for (FocusListener listener:mouseListeners2) listener.focusLost(event);
				for (WindowListener listener:changeListeners) listener.windowDeactivated(event); break;
			case 201:
				for (WindowListener listener:changeListeners) listener.windowClosing(event); break;
		}
	}

	public void onAttach() { }
	public void onDestroy() { }
	public int getLayer() { return layer; }

	public Rectangle getBounds2() { return new Rectangle(0,0,0,0); }
	public String getText() { return text; }
	public boolean isVisible2() { return true; }
	public boolean isEnabled2() { return true; }
	public boolean isActive() { return active; }

	public void handleEvent(Event event) { }

	public void invalidate() { }
	public void setVisible2(boolean visible) { }
	public void setEnabled(boolean enabled) { }
	public void setLayer(int layer) { this.layer=layer; }
	public void setFocusable(boolean focusable) { }
	public void setLayoutManager(DrawableImage dispositivo) { }
	public void setItems(List<? extends DrawableImage> items) { }
	public void setContainer(Component owner) { }
	public void setOpaque(boolean opaque) { }
	public void setText(String text) { this.text = text; }
	public void setActive(boolean active) { this.active = active; }

	public void requestFocus() { }
}
