/*
 * Provides a desktop pane for internal frames that can sit in its own panel with two scrollbars,
 * laid out by the inner DesktopLayout. Scrolling moves every frame and desktop icon by the
 * scrollbars' values, after which updateScrollBars recomputes the union of frame bounds and resets
 * both bars to value 0 around it. Container and component listeners on the frames, plus a listener
 * on the top-level window hooked at first paint, trigger that recalculation. It also paints a
 * background image or color and an optional drag icon in the bottom-right corner, and maps
 * Ctrl+F9/F10/F4/F6 and F10 keys to actions on the front frame.
 */
package se.zenmelia.phantom.client;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyVetoException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.plaf.DesktopPaneUI;
import javax.swing.plaf.basic.BasicDesktopPaneUI;

/**
 * This is a JDesktopPane with (optional) scrollbars.
 */

class SessionDesktop extends JDesktopPane
					 implements  ActionListener, AdjustmentListener, ComponentListener,
					 ContainerListener, MouseWheelListener, Runnable {

	/**
	 * Shared by all desktops and loaded once, so the first desktop that meets the conditions in
	 * setSessionManager sets it for all.
	 */
	private static ImageIcon dragIcon;
	private static int dragIconWidth, dragIconHeight;
	/**
	 * Where the drag icon was last painted, or null if it wasn't; processEvent uses it for the
	 * tooltip hit test.
	 */
	private Rectangle dragIconBounds;
	private JScrollBar horizontalScrollBar;
	private JScrollBar verticalScrollBar;
	private JPanel scrollPanel;
	private JDesktopPane desktopView; // the registered desktop
	private SessionManager sessionManager;
	private PPanel panel;
	/**
	 * Set by layoutScrollBars; DesktopLayout reserves room for a bar only when its flag is true.
	 */
	private boolean horizontalScrollNeeded,
					verticalScrollNeeded;
	/**
	 * Paint tries to hook the window once; removeNotify resets this so a later addition hooks
	 * again.
	 */
	private boolean topLevelHooked;
	private Component topLevelAncestor;
	private Image backgroundImage;
	private boolean backgroundEnabled,
					backgroundStretched;
	/**
	 * Digit taken from the second character of the desktop.image value.
	 */
	private int backgroundMode;
	private Color backgroundColor;
	private KeyStroke iconifyKey = Plaf.getKeyStroke(KeyEvent.VK_F9, KeyEvent.CTRL_DOWN_MASK);
	private KeyStroke maximizeKey = Plaf.getKeyStroke(KeyEvent.VK_F10, KeyEvent.CTRL_DOWN_MASK);
	private KeyStroke closeKey = Plaf.getKeyStroke(KeyEvent.VK_F4, KeyEvent.CTRL_DOWN_MASK);
	private KeyStroke nextFrameKey = Plaf.getKeyStroke(KeyEvent.VK_F6, KeyEvent.CTRL_DOWN_MASK);
	private KeyStroke menuKey = Plaf.getKeyStroke(KeyEvent.VK_F10, 0);
	private KeyStroke shiftMenuKey = Plaf.getKeyStroke(KeyEvent.VK_F10, KeyEvent.SHIFT_DOWN_MASK);
	/**
	 * Having a mouse listener makes the scroll panel take mouse events itself rather than leave
	 * them to its parent; it is removed in removeNotify.
	 */
	private MouseAdapter mouseSink;
	private String defaultToolTip;
	/**
	 * Nesting count of paint calls, so only the outermost paint invalidates after an exception.
	 */
	private int paintDepth;
	/**
	 * Last all-iconified state seen by getFramesBounds; focus is grabbed only when it turns true.
	 */
	private boolean allFramesIconified;

	SessionDesktop(SessionManager sm) {
		this(sm, null, true);
	}

	SessionDesktop(SessionManager sm, PPanel p, boolean scrollable) {
		super();
		desktopView = this;
		panel = p;
		setSessionManager(sm);
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
		// When scrollable the desktop becomes a child of scrollPanel, so getScrollPanel returns
		// the outer container; otherwise it returns null.
		if (scrollable) {
			scrollPanel = new JPanel(new DesktopLayout());
			scrollPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
			mouseSink = new MouseAdapter() {};
			scrollPanel.addMouseListener(mouseSink);
			horizontalScrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
			horizontalScrollBar.setUnitIncrement(16);
			horizontalScrollBar.addAdjustmentListener(this);
			scrollPanel.add(horizontalScrollBar);
			verticalScrollBar = new JScrollBar(JScrollBar.VERTICAL);
			verticalScrollBar.setUnitIncrement(16);
			verticalScrollBar.addAdjustmentListener(this);
			scrollPanel.add(verticalScrollBar);
			scrollPanel.add(this);
			addContainerListener(this);
			addMouseWheelListener(this);
		}
		if (sm != null) { // load desktop background image and/or color
			applyDesktopProperty("desktop.image", sm.getProperty("desktop.image"));
			applyDesktopProperty("desktop.color", sm.getProperty("desktop.color"));
			// The applet's background color is used only when desktop.color gave none.
			if (backgroundColor == null) {
				backgroundColor = sm.getPhantomApplet().appBgColor;
			}
		}
		// The one-letter commands are decoded by actionPerformed.
		registerKeyboardAction(this, "n", iconifyKey, WHEN_IN_FOCUSED_WINDOW);
		registerKeyboardAction(this, "x", maximizeKey, WHEN_IN_FOCUSED_WINDOW);
		registerKeyboardAction(this, "c", closeKey, WHEN_IN_FOCUSED_WINDOW);
		registerKeyboardAction(this, "t", nextFrameKey, WHEN_IN_FOCUSED_WINDOW);
		if (!Phantom.noF10) {
			registerKeyboardAction(this, "m", menuKey, WHEN_IN_FOCUSED_WINDOW);
		}
		if (!Phantom.noShiftF10) {
			registerKeyboardAction(this, "M", shiftMenuKey, WHEN_IN_FOCUSED_WINDOW);
		}
	}

	@Override
	public void removeNotify() {
		if (mouseSink != null) {	// remove JScrollPanel MouseListener
			scrollPanel.removeMouseListener(mouseSink);
		}
		if (topLevelAncestor != null) {
			topLevelAncestor.removeComponentListener(this);
			topLevelAncestor = null;
		}
		topLevelHooked = false;
		super.removeNotify();
	}

	void applyDesktopProperty(String key, String value) {
		// The value's first character '0' disables the image and '1' stretches it, the second is
		// the mode digit, the rest names the image; "12bg.png" gives enabled, stretched, mode 2,
		// image "bg.png". Values of three characters or fewer only clear the image.
		if (key.equalsIgnoreCase("desktop.image")) {
			backgroundImage = null;
			if (value != null && value.length() > 3) {
				backgroundEnabled = (value.charAt(0) != '0');
				backgroundStretched = (value.charAt(0) == '1');
				backgroundMode = value.charAt(1) - '0';
				ImageIcon image = sessionManager.getPhantomApplet().getImageManager().getImage(value.substring(2), false);
				if (image != null && image.getIconWidth() > 0){
					backgroundImage = image.getImage();
				}
			}
			repaint();
		}
		else if (key.equalsIgnoreCase("desktop.color")) {
			backgroundColor = null;
			if (value != null) {
				try {
					// First tried as the name of a system property, then parsed as a number such
					// as "#336699"; an unparsable value leaves the color null.
					backgroundColor = Color.getColor(value);
					if (backgroundColor == null) {
						backgroundColor = Color.decode(value);
					}
				}
				catch (NumberFormatException e) {
				}
			}
			repaint();
		}
	}

	@Override
	public void setUI (DesktopPaneUI d) {

		// except for Nimbus, install a UI without the default keyboard actions

		if (Plaf.isNimbusLF()) {
			super.setUI(d);
		}
		else {
			super.setUI(new BasicDesktopPaneUI() {
				@Override
				protected void installKeyboardActions() {
				}

				@Override
				protected void uninstallKeyboardActions() {
				}
			});
		}
	}

	public void actionPerformed(ActionEvent evt) {
		JInternalFrame frame;

		try {
			// Index 0 is the front child; if there is none or it isn't an internal frame, the cast
			// fails and the command is ignored.
			frame = (JInternalFrame) getComponent(0);
		}
		catch (Exception e) {
			return;
		}
		String commandString = evt.getActionCommand();
		if (commandString.length() != 1) {
			return;
		}
		switch (commandString.charAt(0)) {
		case 'n':
			try {
				if (frame.isIconifiable()) {
					frame.setIcon(true);
				}
			}
			catch (PropertyVetoException e) {
			}
			break;
		case 'c':
			try {
				if (frame.isClosable()) {
					frame.setClosed(true);
				}
			}
			catch (PropertyVetoException e) {
			}
			break;
		case 'x':
			try {
				if (!frame.isIcon() && frame.isMaximizable()) {
					frame.setMaximum(true);
				}
			}
			catch (PropertyVetoException e) {
			}
			break;
		case 't':
			// Searches from the back down to index 1, skipping the front frame at index 0; with 3
			// frames index 2 is tried first. The first visible, non-iconified frame ends the
			// search, even when its selection is vetoed.
			JInternalFrame[] jifs = getAllFrames();
			for (int i = jifs.length - 1; i > 0; i--) {
				frame = jifs[i];
				if (frame.isVisible() && !frame.isIcon()) {
					try {
						frame.setSelected(true);
						break;
					}
					catch (PropertyVetoException e) {
						break;
					}
				}
			}
			break;
		}
	}

	/**
	 * @return the PPanel or null if not a panel.
	 */

	PPanel getPanel() {
		return panel;
	}

	@Override
	protected void processEvent(AWTEvent e) {
		if (e instanceof MouseEvent && sessionManager != null) {
			int id = e.getID();
			// Mouse presses count as activity; every mouse event except exit resets the cursor
			// according to the session lock.
			if (id == MouseEvent.MOUSE_PRESSED) {
				sessionManager.getPhantomApplet().checkInactivity();
			}
			if (id != MouseEvent.MOUSE_EXITED) {
				updateCursor(sessionManager.isSessionLocked());
			}
			if (dragIcon != null) {
				String toolTip = null;
				// The tooltip shows only while the mouse moves over the drag icon; any other mouse
				// event clears it. Its text is fetched once the applet has started and then kept.
				if (id == MouseEvent.MOUSE_MOVED && dragIconBounds != null &&
					dragIconBounds.contains(((MouseEvent) e).getPoint())) {
					if (defaultToolTip == null && sessionManager.getPhantomApplet().isReallyStarted) {
						defaultToolTip = LocalizedText.getText(50);
					}
					toolTip = defaultToolTip;
				}
				setToolTipText(toolTip);
			}
		}
		super.processEvent(e);
	}

	void updateCursor(boolean lock) {
		setCursor((lock) ? GlassPane.waitCursor : GlassPane.defaultCursor);
	}

	@Override
	public void paint(Graphics g) {
		paintDepth++;
		// An ArrayIndexOutOfBoundsException from painting is swallowed; only the outermost paint
		// invalidates so the next layout can repair it.
		try {
			super.paint(g);
		}
		catch (ArrayIndexOutOfBoundsException e) {
			if (paintDepth == 1) {
				invalidate();
			}
		}
		paintDepth--;
		// The ancestor is looked up on the first paint, once the desktop is in a window. This is
		// tried only once per addition to a window, so a null ancestor at that point is not hooked.
		if (!topLevelHooked) { // hook this component to top level ancestor
			topLevelHooked = true;
			topLevelAncestor = getTopLevelAncestor();
			if (topLevelAncestor != null) {
				topLevelAncestor.addComponentListener(this);
			}
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (backgroundImage != null || backgroundColor != null) {
			// When scrollable, the background is sized to the scroll panel rather than the
			// desktop.
			JComponent comp = (scrollPanel != null) ? scrollPanel : this;
			PJExternalImage.paint(this, g, backgroundImage, backgroundEnabled, backgroundStretched,
								  backgroundMode, backgroundColor,	comp.getWidth(), comp.getHeight());
		}
		else {
			super.paintComponent(g);
		}
		// Cleared on each paint, so the tooltip follows the last painted icon and stays off while
		// the applet is dragged.
		dragIconBounds = null;
		if (sessionManager != null && dragIcon != null &&
			!sessionManager.getPhantomApplet().isDragged()) {
			dragIconWidth = dragIcon.getIconWidth();
			dragIconHeight = dragIcon.getIconHeight();
			if (dragIconHeight > 0) {
				// Placed 5 px from the bottom-right corner; a 600x400 desktop and a 32x32 icon
				// give (563, 363, 32, 32).
				dragIconBounds = new Rectangle(getWidth() - dragIconWidth - 5,
											   getHeight() - dragIconHeight - 5,
											   dragIconWidth, dragIconHeight);
				g.drawImage(dragIcon.getImage(), dragIconBounds.x, dragIconBounds.y, this);
			}
		}
	}
	

	Container getScrollPanel() {
		return scrollPanel;
	}

	SessionManager getSessionManager() {
		return sessionManager;
	}

	void setSessionManager(SessionManager sm) {
		sessionManager = sm;
		if (sm != null) {
			int dragMode = sm.getPhantomApplet().getDragMode();
			// Drag modes 1 and 2 map to the desktop pane's modes 0 (live) and 1 (outline); other
			// values keep the default.
			if (dragMode == 1 || dragMode == 2) {
				setDragMode(dragMode - 1);
			}
			Phantom applet = sm.getPhantomApplet();
			if (Phantom.isApplet && applet != null && Phantom.useDraggableIcon && dragIcon == null) {
				URL url = getClass().getClassLoader().getResource("drag.png");
				if (url != null) {
					dragIcon = new ImageIcon(url);
				}
			}
		}
	}

	/**
	 * Unions the frame bounds, using the desktop icon's bounds for an iconified frame and skipping
	 * empty ones. An exception ends the scan with the bounds gathered so far. An empty desktop
	 * counts as all iconified.
	 */
	private Rectangle getFramesBounds() {
		JInternalFrame[] jifs;
		boolean allIconified = true;
		Rectangle newBounds = new Rectangle();
		Rectangle bounds;	// the raw (non-union'ed) bounds
		try {
			jifs = getAllFrames();
			for (JInternalFrame frame : jifs) {
				if (frame.isIcon()) {
					bounds = frame.getDesktopIcon().getBounds();
				}
				else {
					allIconified = false;
					bounds = frame.getBounds();
				}
				if (bounds.width != 0 && bounds.height != 0) {
					// empty bounds are left out of the union
					newBounds = newBounds.union(bounds);
				}
			}
		}
		catch (Throwable e) {
		}
		if (allIconified != allFramesIconified) {
			allFramesIconified = allIconified;
			if (allIconified) {
				// all frames are iconified: let the desktop grab the focus later
				EventQueue.invokeLater(this);
			}
		}
		return newBounds;
	}

	// Gives the desktop the keyboard focus.

	public void run() {
		grabFocus();
	}

	/**
	 * A move of the window clears the selected menu path; the window's other events are ignored,
	 * while a frame's events update the scrollbars.
	 */
	public void componentMoved(ComponentEvent e) {
		if (e.getSource() == topLevelAncestor) {
			PFocusManager.clearSelectedMenuPath();
		}
		else {
			updateScrollBars();
		}
	}

	public void componentResized(ComponentEvent e) {
		if (e.getSource() != topLevelAncestor) {
			updateScrollBars();
		}
	}

	public void componentShown(ComponentEvent e) {
		if (e.getSource() != topLevelAncestor) {
			updateScrollBars();
		}
	}

	public void componentHidden(ComponentEvent e) {
		if (e.getSource() != topLevelAncestor) {
			updateScrollBars();
		}
	}

	private void updateScrollBars() {
		boolean oldVerticalScrollNeeded = verticalScrollNeeded;
		boolean oldHorizontalScrollNeeded = horizontalScrollNeeded;
		// The viewport is the scroll panel's area inside its insets; the panel is revalidated only
		// when a bar appears or disappears.
		Insets insets = scrollPanel.getInsets();
		Dimension size = scrollPanel.getSize();
		int width = size.width - insets.right - insets.left;
		int height = size.height - insets.bottom - insets.top;

		layoutScrollBars(getFramesBounds(), width, height);
		if (oldVerticalScrollNeeded != verticalScrollNeeded ||
			oldHorizontalScrollNeeded != horizontalScrollNeeded) {
			scrollPanel.validate();
		}
	}

	// bounds - frames bounds
	// width, height - component dimensions

	private void layoutScrollBars(Rectangle bounds, int width, int height) {
		// Two passes: the first finds which dimension the frames overflow and shrinks the other by
		// that bar's size, the second rechecks, since one bar can force the other. With a 500x400
		// view, 16 px bars and frames at (0, 0, 600, 395), the horizontal overflow leaves a height
		// of 384, so both bars are shown.
		int vsbW = verticalScrollBar.getPreferredSize().width;
		int hsbH = horizontalScrollBar.getPreferredSize().height;
		int tw = width;
		int th = height;
		int brx = bounds.x + bounds.width;
		int bry = bounds.y + bounds.height;
		boolean insideHorizontal = (bounds.x >= 0 && brx <= width);
		boolean insideVertical = (bounds.y >= 0 && bry <= height);

		if (!insideVertical) {
			tw -= vsbW;
		}
		if (!insideHorizontal) {
			th -= hsbH;
		}
		insideHorizontal = (bounds.x >= 0 && brx <= tw);
		insideVertical = (bounds.y >= 0 && bry <= th);
		if (!insideVertical) {
			width -= vsbW;
		}
		if (!insideHorizontal) {
			height -= hsbH;
		}
		horizontalScrollNeeded = !insideHorizontal;
		verticalScrollNeeded = !insideVertical;
		horizontalScrollBar.setVisible(horizontalScrollNeeded);
		verticalScrollBar.setVisible(verticalScrollNeeded);

		Rectangle visBounds = SwingUtilities.computeIntersection(0, 0, width, height,
				new Rectangle(bounds));
		int visibleWidth = Math.max(visBounds.width, width);
		int visibleHeight = Math.max(visBounds.height, height);

		bounds = SwingUtilities.computeUnion(0, 0, width, height, new Rectangle(bounds));
		int minX = Math.min(bounds.x, 0);
		int maxX = Math.max(brx, 0);
		int minY = Math.min(bounds.y, 0);
		int maxY = Math.max(bry, 0);

		// The value is 0 and the range runs from the leftmost of the frames and origin to the
		// furthest right edge; frames from x = -100 to 600 in a 500 px view give min -100, max
		// 600, extent 500.
		horizontalScrollBar.setValues(0, visibleWidth, minX, maxX);
		verticalScrollBar.setValues(0, visibleHeight, minY, maxY);
	}

	public void mouseWheelMoved(MouseWheelEvent e) {
		// Shift selects the horizontal bar; only unit scrolls move it, and block scrolls pass on
		// unconsumed.
		JScrollBar scrollBar = (e.isShiftDown()) ? horizontalScrollBar : verticalScrollBar;
		if (!scrollBar.isVisible()) {
			return;
		}
		if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
			int clicks = e.getUnitsToScroll();
			if (clicks == 0) {
				// A zero unit count scrolls 3 units; at the unit increment of 16 this gives 48 px,
				// as 3 units do. The horizontal direction is inverted.
				clicks = 3;
			}
			clicks *= scrollBar.getUnitIncrement();
			if (scrollBar.getOrientation() == SwingConstants.HORIZONTAL) {
				clicks = -clicks;
			}
			scrollBar.setValue(scrollBar.getValue() + clicks);
			e.consume();
		}
	}

	public void adjustmentValueChanged(AdjustmentEvent e) {
		// Since every recompute resets both bars to 0, a value is an offset from the current view;
		// frames move by minus that value. The zero check ends the event fired by setValues(0,
		// ...) in the recompute.
		int deltaX = horizontalScrollBar.getValue();
		int deltaY = verticalScrollBar.getValue();
		if (deltaX == 0 && deltaY == 0) {
			return;
		}
		try {
			for (JInternalFrame frame : getAllFrames()) {
				Point p = frame.getLocation();
				frame.setLocation(p.x - deltaX, p.y - deltaY);
				// An iconified frame's icon is moved as well, so frame and icon stay in step.
				if (frame.isIcon()) {
					JInternalFrame.JDesktopIcon icon = frame.getDesktopIcon();
					p = icon.getLocation();
					icon.setLocation(p.x - deltaX, p.y - deltaY);
				}
			}
		}
		catch (Throwable ignore) {
		}
		updateScrollBars();
	}

	public void componentAdded(ContainerEvent e) {
		Component child = e.getChild();
		// Each child is listened to so that moving or resizing a frame updates the scrollbars.
		child.addComponentListener(this);
		updateScrollBars();
	}

	public void componentRemoved(ContainerEvent e) {
		Component child = e.getChild();
		child.removeComponentListener(this);
		updateScrollBars();
	}

	// The content pane of an internal frame is hidden while its layer changes.

	@Override
	public void setLayer (Component c, int layer) {
		boolean isJif = (c instanceof JInternalFrame);
		if (isJif) {
			(((JInternalFrame) c).getContentPane()).setVisible(false);
		}
		super.setLayer(c, layer);
		if (isJif) {
			(((JInternalFrame) c).getContentPane()).setVisible(true);
		}
	}

	/**
	 * Fills the scroll panel: the desktop takes the inset area minus the bars layoutScrollBars
	 * found needed, with the horizontal bar below and the vertical bar to the right. The preferred
	 * size is 0x0, so the size comes from the parent.
	 */
	private class DesktopLayout implements LayoutManager {

		public void addLayoutComponent(String n, Component c) {
		}

		public void removeLayoutComponent(Component c) {
		}

		public Dimension preferredLayoutSize(Container parent) {
			return new Dimension(0, 0);
		}

		public Dimension minimumLayoutSize(Container parent) {
			return preferredLayoutSize(parent);
		}

		public void layoutContainer(Container parent) {
			Insets insets = parent.getInsets();
			Dimension size = parent.getSize();

			int vsbW = verticalScrollBar.getPreferredSize().width;
			int hsbH = horizontalScrollBar.getPreferredSize().height;
			int x = insets.left;
			int y = insets.top;
			int availableWidth = size.width - insets.right - x;
			int availableHeight = size.height - insets.bottom - y;

			Rectangle r = getFramesBounds();
			layoutScrollBars(r, availableWidth, availableHeight);
			if (horizontalScrollNeeded) {
				availableHeight -= hsbH;
			}
			if (verticalScrollNeeded) {
				availableWidth -= vsbW;
			}
			desktopView.setBounds(x, y, availableWidth, availableHeight);
			// Bars get bounds even when hidden; layoutScrollBars has already set their visibility.
			horizontalScrollBar.setBounds(x, y + availableHeight, availableWidth, hsbH);
			verticalScrollBar.setBounds(x + availableWidth, y, vsbW, availableHeight);
		}
	}
}
