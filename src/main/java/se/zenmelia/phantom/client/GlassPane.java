/*
 * A transparent overlay that blocks mouse input with a wait cursor while a panel is locked, and
 * draws and exports a rubber-band selection rectangle. Locking goes through setLock, which shows
 * or hides the overlay and copies the cursor onto the top-level window. Marking is driven from
 * outside by markInitiate, markExtended and markEnded. startPoint and endPoint hold the corners in
 * this component's coordinates, and marking turns true once the drag passes 20 pixels, which also
 * makes the overlay visible. A finished selection is captured as an image and text, then copied
 * through the popup menu in actionPerformed or dragged out through a TransferHandler.
 */
package se.zenmelia.phantom.client;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

public class GlassPane extends JComponent implements ActionListener {
	public static final Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	public static final Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	private PPanel panel;
	private Point startPoint, endPoint;
	private boolean marking;
	private final static Color selectionFill = new Color(179 - 1, 210 - 1, 240 - 1, 64);
	private final static Color selectionBorder = new Color(72 - 1, 162 - 1, 252 - 1, 225);
	/**
	 * Snapshot of the selected area and of the panel text inside it; captureSelectionImage fills
	 * both and clearSelection drops them.
	 */
	private Image image;
	private String text;
	/**
	 * Built on the first context click and reused afterwards.
	 */
	private PopupMenu popupMenu;

	public GlassPane(PPanel panel, boolean doublebuffered) {
		this.panel = panel;
		setVisible(false);
		// Starts hidden; enabling these events makes processEvent receive mouse input even with no
		// listeners registered.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
	}

	public void setPPanel(PPanel panel) {
		this.panel = panel;
	}

	/**
	 * value is the caller's request, but a locked panel forces locked to true. If the overlay's
	 * visibility already matches, cursors are refreshed only when the panel is not locked or is an
	 * application panel; otherwise visibility flips and any selection is dropped. Example: value
	 * false on a locked, visible, non-application panel changes nothing.
	 */
	void setLock(boolean value) {
		boolean locked = value, isLocked;
		PPanel p = panel;
		if (isLocked = (p != null && p.isPanelLocked()))
			locked = true;
		if (locked == isVisible()) {
			if (isLocked != locked || p != null && p.isApplicationPanel()) {
				setCursor(value ? waitCursor : defaultCursor);
				setWaitCursor(getTopLevelAncestor(), value);
			}
		} else {
			if (locked) {
				setVisible(true);
				setCursor(GlassPane.waitCursor);
			} else {
				setCursor(GlassPane.defaultCursor);
				setVisible(false);
			}
			clearSelection();
			setWaitCursor(getTopLevelAncestor(), locked);
		}
	}

	/**
	 * While visible, every mouse event except an exit is swallowed with a wait cursor if the
	 * session is locked, or, for a non-application panel, if this panel's frame is not the
	 * topmost. Otherwise only events without the left button held are swallowed, so left drags
	 * still reach the base handler.
	 */
	protected void processEvent(AWTEvent event) {
		boolean forBase = true;
		if (event instanceof MouseEvent && isVisible()) {
			MouseEvent mevent = (MouseEvent)event;
			int id = event.getID();
			PPanel p = panel;
			if (id != MouseEvent.MOUSE_EXITED) {
				boolean doConsume = true;
				if (p != null) {
					SessionManager owner = p.getSessionManager();
					doConsume = owner.isSessionLocked();
					if (!doConsume && !p.isApplicationPanel)
						doConsume = p.getFrame() != owner.getTopMostPanel();
				}
				if (doConsume || (mevent.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) == 0) {
					setCursor(doConsume ? waitCursor : defaultCursor);
					((MouseEvent)event).consume();
					forBase = false;
				}
			}
			// A press brings this panel's session forward, then either acts on the current
			// selection or cancels it.
			if (id == MouseEvent.MOUSE_PRESSED) {
				if (p != null) {
					// Activate the topmost window of this panel's session
					SessionManager.Session current = p.getSessionManager().getCurrentSession();
					if (current != null) {
						SessionManager.Session session = p.getSession();
						if (session != null && current != session) {
							int index = session.getPanelCount();
							if (index >= 0) {
								// Selecting the frame of the session's last panel makes it active;
								// any exception from setSelected is ignored.
								PPanel last = session.getPanel(index - 1);
								if (last != null) {
									Container c = last.getFrame();
									if (c instanceof JInternalFrame) {
										try {
											((JInternalFrame)c).setSelected(true);
										} catch (Exception e) {}
									}
								}
							}
						}
					}
					// A press inside a finished selection is handled entirely here. A context
					// click opens the copy menu, any other press starts a copy drag, and the base
					// handler never sees the event.
					if (startPoint != null && marking && selectionBounds().contains(mevent.getPoint())) {
						mevent.consume();
						if (Plaf.isContextMenu(mevent))
							showPopupMenu(mevent.getX(), mevent.getY());
						else {
							TransferHandler th = createDragHandler();
							th.exportAsDrag(this, mevent, TransferHandler.COPY);
						}
						return;
					}
				}
				// Any other press ends a pending or finished mark and unlocks.
				if (startPoint != null)
					cancelRectangleMarking();
			}
		}
		if (forBase)
			super.processEvent(event);
	}

	public static void setWaitCursor(Component c, boolean value) {
		if (c == null)
			return;
		c.setCursor(value ? waitCursor : defaultCursor);
	}

	void markInitiate(MouseEvent mevent) {
		// Marking starts only when the overlay is hidden, no mark exists, and the masked modifier
		// bits equal exactly BUTTON1_DOWN_MASK. The start point is converted from the event's
		// component and clamped into bounds.
		if (!isVisible() && startPoint == null && (mevent.getModifiersEx() & 0x1fc0) == MouseEvent.BUTTON1_DOWN_MASK) {
			// initiate rectangle marking
			marking = false; // flag to say if it extended beyond threshold
			startPoint = SwingUtilities.convertPoint(mevent.getComponent(), mevent.getPoint(), this);
			clampPoint(startPoint);
			endPoint = startPoint;
			mevent.consume();
			return;
		}
		// Any other call discards a mark and unlocks.
		clearSelection();
		setLock(false);
	}

	private Rectangle selectionBounds() {
		// Normalizes the corners: start (30,40) and end (10,50) give x 10, y 40, width 20, height
		// 10.
		int x1 = Math.min(startPoint.x, endPoint.x), y1 = Math.min(startPoint.y, endPoint.y);
		int x2 = Math.max(startPoint.x, endPoint.x), y2 = Math.max(startPoint.y, endPoint.y);
		return new Rectangle(x1, y1, x2 - x1, y2 - y1);
	}

	private void extendSelection(Point endPoint) {
		Rectangle oldRect = selectionBounds();
		this.endPoint = endPoint;
		Rectangle newRect = oldRect.union(selectionBounds());
		// Grows the dirty area by one pixel on each side, so the border (drawRect paints out to
		// x+width) is erased and redrawn too.
		newRect.x--;
		newRect.y--;
		newRect.width += 2;
		newRect.height += 2;
		repaint(newRect);
	}

	public void paint(Graphics g) {
		// Nothing is drawn until the drag has passed the threshold.
		if (startPoint == null || !marking)
			return;
		Rectangle r = selectionBounds();
		int x = r.x, y = r.y, w = r.width, h = r.height;
		g.setColor(selectionFill);
		// The fill stays inside the border, which covers width+1 by height+1 pixels.
		g.fillRect(x + 1, y + 1, w - 1, h - 1);
		g.setColor(selectionBorder);
		g.drawRect(x, y, w, h);
	}

	/**
	 * Keeps the point inside 0..width-1 and 0..height-1.
	 */
	private void clampPoint(Point p) {
		if (p.x < 0)
			p.x = 0;
		int w = getWidth();
		if (p.x >= w)
			p.x = w - 1;
		if (p.y < 0)
			p.y = 0;
		int h = getHeight();
		if (p.y >= h)
			p.y = h - 1;
	}

	void markExtended(MouseEvent mevent) {
		if (startPoint == null)
			return;
		Point p = SwingUtilities.convertPoint(mevent.getComponent(), mevent.getPoint(), this);
		clampPoint(p);
		if (!marking) {
			// Euclidean distance: a drag from (0,0) to (12,16) is exactly 20, which starts marking
			// and shows the overlay.
			double distance = p.distance(startPoint);
			if (distance >= 20) {
				marking = true;
				setVisible(true);
			}
		}
		if (!p.equals(endPoint))
			extendSelection(p);
		// Below the threshold the event passes on, so small drags still reach the underlying
		// component.
		if (marking)
			mevent.consume();
	}

	private TransferHandler createDragHandler() {
		// The handler only exports. All imports are refused, the action is always COPY, and the
		// end of the drag cancels the mark and unlocks the overlay.
		TransferHandler th = new TransferHandler() {
			private InputEvent dragEvent;

			public boolean canImport(JComponent comp, DataFlavor transferFlavors[]) {
				return false;
			}

			public boolean canImport(TransferSupport support) {
				return false;
			}

			public boolean importData(JComponent comp, Transferable t) {
				return false;
			}

			public boolean importData(TransferSupport support) {
				return false;
			}

			protected Transferable createTransferable(JComponent c) {
				return Plaf.createTransferable(dragEvent.isControlDown() ? null : text, image); // with Control down only the image is copied
			}

			public void exportAsDrag(JComponent comp, InputEvent e, int action) {
				// Keeps the triggering event so createTransferable can test the Control key.
				this.dragEvent = e;
				super.exportAsDrag(comp, e, action);
			}

			protected void exportDone(JComponent source, Transferable data, int action) {
				cancelRectangleMarking();
			}

			public int getSourceActions(JComponent c) {
				return COPY;
			}
		};
		// Installed on this component because exportAsDrag is called with this component as the
		// source.
		setTransferHandler(th);
		return th;
	}

	void markEnded(MouseEvent mevent) {
		if (startPoint == null)
			return;
		// The release point counts as the final extension before the threshold test.
		markExtended(mevent);
		if (!marking) { // did it extend beyond threshold?
			clearSelection();
			return;
		}
		mevent.consume();
		// On success the mark stays visible for copying or dragging.
		if (!captureSelectionImage())
			clearSelection();
	}

	private void clearSelection() {
		if (startPoint == null)
			return;
		image = null;
		text = null;
		marking = false;
		startPoint = null;
		// Repaints the parent so the erased rectangle disappears.
		getParent().repaint();
	}

	void cancelRectangleMarking() {
		clearSelection();
		setLock(false);
	}

	private void showPopupMenu(int x, int y) {
		if (popupMenu == null) {
			popupMenu = new PopupMenu();
			popupMenu.setFont(FontManager.getInstance().DEFAULT);
			Mnemonic mnemtext = new Mnemonic(LocalizedText.getText(42, "~Copy"));
			MenuItem menuItem = new MenuItem(mnemtext.getText());
			mnemtext.setMnemonic(menuItem);
			menuItem.addActionListener(this);
			popupMenu.add(menuItem);
			popupMenu.addSeparator();
			mnemtext = new Mnemonic(LocalizedText.getText(48, "~Append"));
			menuItem = new MenuItem(mnemtext.getText());
			mnemtext.setMnemonic(menuItem);
			menuItem.addActionListener(this);
			popupMenu.add(menuItem);
			getParent().add(popupMenu);
		}
		// Index 2 is the second item, because the separator takes index 1; it is enabled only when
		// the clipboard holds a string.
		MenuItem append = popupMenu.getItem(2);
		boolean hasClipboardString = hasClipboardText();
		append.setEnabled(hasClipboardString);
		popupMenu.show(getParent(), x, y);
	}

	private boolean hasClipboardText() {
		String s = Plaf.getClipboardString();
		return s != null;
	}

	private boolean captureSelectionImage() {
		image = null;
		text = null;
		boolean captured = false;
		// Only a mark that passed the threshold is captured.
		if (startPoint != null && marking) {
			boolean wasMarking = marking;
			// With marking false, paint draws no rectangle while the frame is rendered; the flag
			// is restored afterwards.
			marking = false;
			Container c = panel.getFrame();
			Rectangle r = selectionBounds();
			// r0 is the selection in the frame's coordinates; it chooses both the pixels cropped
			// from the print image and the text that is read.
			Rectangle r0 = SwingUtilities.convertRectangle(getParent(), r, c);
			Image printImage = ComponentPrinter2D.createPrintImage(c, new Dimension());
			int w = r.width, h = r.height;
			// If no print image is produced, image stays null, but the text is still read and the
			// capture still counts as a success.
			if (printImage != null) {
				image = c.createImage(w, h);
				Graphics g = image.getGraphics();
				g.drawImage(printImage, 0, 0, w, h, r0.x, r0.y, r0.x + w, r0.y + h, c);
				g.dispose();
			}
			marking = wasMarking;
			text = panel.getText(r0);
			captured = true;
		}
		return captured;
	}

	public void actionPerformed(ActionEvent aevent) {
		if (startPoint == null)
			return;
		// The clipboard changes only when both image and text exist. Whenever a mark exists, the
		// selection is then dropped and the overlay unlocked.
		if (image != null)
		{
			if (text != null) {
				String newtext = text;
				String command = aevent.getActionCommand();
				if (command.equals("A")) // Append
				{
					// Example: clipboard text "abc" becomes "abc\r\n" followed by the selected
					// text.
					String currentText = Plaf.getClipboardString();
					if (currentText != null) {
						if (!currentText.endsWith("\n"))
							currentText += "\r\n"; // append CRLF if not already there
						newtext = currentText + newtext;
					}
				}
				Plaf.setClipboard(newtext, image);
			}
		}
		clearSelection();
		setLock(false);
	}
}
