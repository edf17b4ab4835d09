/*
 * Holds listener lists plus a size, color, cursor and visibility flag, and dispatchEvent routes
 * each event to the matching listeners by type and id. Width and height come from the host canvas
 * when it reports a positive value, otherwise from the stored size. The on* hooks are empty here
 * and do nothing unless a subclass overrides them.
 */
package com.fenmenia.awt;

import com.fenmenia.awt.event.KeyListener;
import com.fenmenia.awt.event.MouseEvent;
import com.fenmenia.awt.event.MouseListener;
import com.fenmenia.awt.event.MouseMotionListener;
import com.fenmenia.awt.event.MouseWheelEvent;
import com.fenmenia.awt.event.MouseWheelListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Component {
	/**
	 * Copy-on-write lists make dispatch iterate a snapshot, so a listener may add or remove
	 * listeners during a callback without a ConcurrentModificationException.
	 */
	private final List<KeyListener> keyListeners = new CopyOnWriteArrayList<>();
	private final List<MouseListener> mouseListeners = new CopyOnWriteArrayList<>();
	private final List<MouseMotionListener> motionListeners = new CopyOnWriteArrayList<>();
	private final List<MouseWheelListener> wheelListeners = new CopyOnWriteArrayList<>();
	
	/**
	 * Fallback used by getWidth and getHeight only while the host canvas reports no positive size.
	 */
	private IntSize size = new IntSize(1280, 720);
	private Color color = Color.BLACK_ALIAS;
	private Cursor2 cursor = Cursor2.forType(Cursor2.DEFAULT_CURSOR);
	private boolean visible = true;
	
	public Component() {
	}
	
	public boolean canClose() {
		return true;
	}
	
	public void setColor(Color c) {
		this.color = c;
	}
	
	/**
	 * A null cursor, like a null size in setSize, is ignored and the previous value kept; setColor
	 * has no such check.
	 */
	public void setCursor(Cursor2 c) {
		if (c != null) {
			this.cursor = c;
		}
	}
	
	public void setSize(IntSize v) {
		if (v != null) {
			this.size = v;
		}
	}
	
	public void setVisible(boolean v) {
		this.visible = v;
	}
	
	public void onActiveChanged(boolean active) {
	}
	
	public void onInit() {
	}
	
	public void onBounds(int x, int y, int width, int height) {
	}
	
	public void onSizeChanged(IntSize newSize) {
	}
	
	public void onEnabledChanged(boolean enabled) {
	}
	
	public void onClose() {
	}
	
	public void onMove(int x, int y) {
	}
	
	public void onScroll(int deltaX, int deltaY) {
	}
	
	public void onShow() {
	}
	
	public void onVisibilityChanged(boolean visible) {
	}
	
	/**
	 * Null listeners are dropped; a listener added twice is stored twice and called twice per
	 * event.
	 */
	public void addKeyListener(KeyListener l) {
		if (l != null) keyListeners.add(l);
	}
	
	public void addMouseListener(MouseListener l) {
		if (l != null) mouseListeners.add(l);
	}
	
	public void addMouseMotionListener(MouseMotionListener l) {
		if (l != null) motionListeners.add(l);
	}
	
	public void addWheelListener(MouseWheelListener i) {
		if (i != null) wheelListeners.add(i);
	}
	
	/**
	 * Wheel events are tested first and reach only wheel listeners. Mouse and key events are
	 * routed by id as the cases show, e.g. id 506 calls mouseDragged on each motion listener;
	 * unlisted ids and other event types are ignored. Listeners run in the order they were added.
	 */
	public void dispatchEvent(Event evt) {
		if (evt instanceof MouseWheelEvent) {
			for (MouseWheelListener l : this.wheelListeners) {
				l.mouseWheelMoved((MouseWheelEvent)evt);
			}
		} else if (evt instanceof MouseEvent) {
			MouseEvent e = (MouseEvent)evt;
			switch (e.getId()) {
			case 503:
				for (MouseMotionListener l : motionListeners) {
					l.mouseMoved(e);
				}
				break;
				
			case 506:
				for (MouseMotionListener l : motionListeners) {
					l.mouseDragged(e);
				}
				break;
			
			case 501:
				for (MouseListener l : mouseListeners) {
					l.mousePressed(e);
				}
				break;
			
			case 502:
				for (MouseListener l : mouseListeners) {
					l.mouseReleased(e);
				}
				break;
			
			case 500:
				for (MouseListener l : mouseListeners) {
					l.mouseClicked(e);
				}
				break;
				
			case 504:
				for (MouseListener l : mouseListeners) {
					l.mouseEntered(e);
				}
				break;
				
			case 505:
				for (MouseListener l : mouseListeners) {
					l.mouseExited(e);
				}
				break;
			
			}
		} else if (evt instanceof com.fenmenia.awt.event.KeyEvent2) {
			com.fenmenia.awt.event.KeyEvent2 e = (com.fenmenia.awt.event.KeyEvent2)evt;
			switch (e.getId()) {
			case 401:
				for (KeyListener l : keyListeners) {
					l.keyPressed(e);
				}
				break;
				
			case 402:
				for (KeyListener l : keyListeners) {
					l.keyReleased(e);
				}
				break;
			
			case 400:
				for (KeyListener l : keyListeners) {
					l.keyTyped(e);
				}
				break;
			}
		}
	}
	
	public Renderer getDrawTarget() {
		return null;
	}
	
	public Color getColor() {
		return this.color;
	}
	
	public Cursor2 getCursor() {
		return this.cursor;
	}
	
	public ScreenToolkit getStroke() {
		return ScreenToolkit.getInstance();
	}
	
	public ToolkitProvider getPointer() {
		return ToolkitProvider.INSTANCE;
	}
	
	public TextMetrics createOutline(TextFont f) {
		return new TextMetrics(f, true, false);
	}
	
	/**
	 * Always placed at 0,0, matching getX, getY and getLocation.
	 */
	public Rectangle getBounds() {
		return new Rectangle(
			0, 0, getWidth(), getHeight()
		);
	}
	
	public int getWidth() {
		// Example: with a canvas width of 0 this returns the stored 1280; a positive canvas width
		// wins even after setSize.
		int w = AppHost.getCanvasWidth();
		if (w > 0) return w;
		return size.width;
	}
	
	public int getHeight() {
		int h = AppHost.getCanvasHeight();
		if (h > 0) return h;
		return size.height;
	}
	
	public IntSize getDisplaySize() {
		return new IntSize(getWidth(), getHeight());
	}
	
	public IntPoint getLocation() {
		return new IntPoint(0, 0);
	}
	
	/**
	 * Returns the stored size, which can differ from getWidth and getHeight while the host canvas
	 * reports a size.
	 */
	public IntSize getSize() {
		return this.size;
	}
	
	public int getX() {
		return 0;
	}
	
	public int getY() {
		return 0;
	}
	
	public boolean isEnabled() {
		return true;
	}
	
	public boolean isFocusable() {
		return true;
	}
	
	public boolean isOpaque() {
		return true;
	}
	
	public boolean isShowing() {
		return this.visible;
	}
	
	public boolean isVisible() {
		return this.visible;
	}
	
	/**
	 * Removes the first equal entry if present; a listener that was never added is ignored.
	 */
	public void removeKeyListener(KeyListener l) {
		this.keyListeners.remove(l);
	}
}
