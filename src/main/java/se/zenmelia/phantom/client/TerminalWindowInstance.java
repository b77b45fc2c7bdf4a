/*
 * Manages one terminal display for a session, hosted either in its own pop-up frame, an internal
 * frame on a desktop, or embedded in the panel's existing frame; each constructor builds the
 * display, loads the initial screen from a Transaction, then positions and shows it. Host commands
 * arrive through updateWindow, which edits the character and attribute buffers shared with the
 * TerminalWindow, then checkHostState may replay queued type-ahead. User keys, characters, cursor
 * moves and clipboard actions are handled by the optional local field editor, queued, or encoded
 * into Transactions sent through phantom; these senders first flush pending field-editor input.
 * Synchronizing on the instance guards the buffers, field editor and type-ahead queue, and moves,
 * resizes and disposal write window bounds back into the terminal for the next window.
 */
package se.zenmelia.phantom.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JMenuBar;
import javax.swing.WindowConstants;

import se.zenmelia.phantom.common.HotSpot;
import se.zenmelia.phantom.common.TerminalWindow;
import se.zenmelia.phantom.common.TerminalWindowListener;
import se.zenmelia.phantom.common.Transaction;
import se.zenmelia.phantom.common.Utilities;

/**
 * The instance registers itself as component, window, vetoable-change and terminal-window listener
 * on whichever frame it hosts; the raw-type suppression covers the generic array of hotspot lists
 * and the raw Vector and List use.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class TerminalWindowInstance implements ComponentListener,
		WindowListener, VetoableChangeListener, CloseWindow,
		TerminalWindowListener {

	// Copied from terminal.phantom by every constructor; used to create the display, send
	// transactions and reach the session manager.
	private final Phantom phantom;

	// Shared with later instances: it supplies the setup, hotspot and type-ahead flags, and this
	// class writes maximize state and bounds back into it.
	final Terminal terminal;

	/**
	 * Non-null for pop-up windows.
	 */
	JFrame frame;

	/**
	 * Non-null for internal windows.
	 */
	PanelFrame iframe;

	// May be null for the pop-up and internal constructors, which check it before use; the
	// embedded constructor dereferences it directly.
	PPanel panel;

	// First popup menu group of the panel, chosen in initState; stays null when there is no panel
	// or no popup menus.
	private MenuGroup popupMenu;

	/**
	 * Width of the screen in characters.
	 */
	int cxScreen;

	/**
	 * Height of the screen in characters.
	 */
	int cyScreen;

	/**
	 * X location of real cursor in character coordinates.
	 */
	int xCursor;

	/**
	 * Y location of real cursor in character coordinates.
	 */
	int yCursor;

	/**
	 * Screen character data.
	 */
	char[] charData = new char[2000];

	/**
	 * Screen attribute data.
	 */
	int[] attrData = new int[2000];

	/**
	 * The actual terminal window where the display is done.
	 */
	TerminalWindow terminalWindow;

	/**
	 * If Client local field editing active.
	 */
	private KeyHandler fieldEditor;

	/**
	 * In PC mode: Screen is in insert mode.
	 */
	boolean inInsertMode;

	/**
	 * Keyboard locked up until host begins next transaction.
	 */
	private boolean locked;

	/**
	 * An error has occurred on the host. User input will be disabled
	 * until the host will send new data.
	 */
	private boolean hostError;

	/**
	 * Typeahead has been enabled by the host, this queue will hold all the
	 * keypresses until the host disables it again.
	 */
	private Vector<Object> typeAheadQueue;

	/**
	 * Prevents recursive typeahead processing.
	 */
	private boolean processingTypeAhead;

	// Panel menu, consulted by checkPrintWindow for action keys; null when the panel has none.
	private PMenu menu;

	// One list per screen row, indexed by row number in updateHotSpots; initState fills every slot
	// with an empty list before any access.
	private final List<HotSpot>[] hotSpots = new List[64];

	// Set only by the embedded constructor; it stops moves from being saved, forces the reported
	// frame position to 0,0, and changes how dispose releases listeners.
	private boolean embedded;

	/**
	 * Constructor for pop-up frame terminal windows.
	 *
	 * @param terminal    the terminal associated with this instance.
	 * @param panel       the panel it belongs to.
	 * @param initialScreen	 the initial screen data.
	 * @param name        the title.
	 */
	TerminalWindowInstance(Terminal terminal, PPanel panel, Transaction initialScreen,
	                       String name, boolean lockPanels, boolean isFacebook) {

		this.terminal = terminal;
		this.panel = panel;

		phantom = terminal.phantom;

		// Must follow the terminal and panel assignments, because it reads the type-ahead flag and
		// the panel's popup menus.
		initState();

		frame = new PJFrame(null, false);
		frame.setTitle(name);
		// Closing is routed through windowClosing to onCloseWindow, which asks the host instead of
		// disposing the frame.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(this);

		// Place the menu bar.
		JMenuBar jbar = null;
		Container main = frame.getContentPane();
		// Content stays hidden while the display, screen and bars are assembled, and is shown
		// again only after the connect window is removed.
		main.setVisible(false);
		// Must run before readScreenState, which resizes and updates the TerminalWindow created
		// here.
		createTerminalWindow(frame, main);
		readScreenState(initialScreen);

		if (panel != null) {
			Container panelFrame = panel.getFrame();
			JFrame jframe = null;
			if (panelFrame instanceof JFrame) {
				jframe = (JFrame)panelFrame;
				frame.setIconImage(jframe.getIconImage());
			}
			// The panel's menu bar is moved from the panel's own frame to this frame, so the panel
			// frame is left without one.
			menu = panel.getMenu();
			if (menu != null) {
				frame.setTitle(panel.panelTitle);
				jbar = menu.getJMenuBar(false);
				if (jbar != null) {
					if (jframe != null) {
						jframe.setJMenuBar(null);
					}
					jbar.setVisible(false);
					frame.setJMenuBar(jbar);

					if (!isFacebook) {
						// Grows only initialBounds, so the terminal area is not shrunk by the bar;
						// it has no effect when previousBounds exist, because those win below.
						terminal.initialBounds.height += jbar.getPreferredSize().height;
					}
				}
			}
			attachMenuBar(main, jbar, isFacebook);
		}

		// previousBounds, written by saveWindowBounds on moves and resizes, take precedence over
		// the initial bounds.
		Rectangle bounds = terminal.previousBounds != null
						   ? terminal.previousBounds
						   : terminal.initialBounds;
		frame.setBounds(bounds);

		/*
		 * Do not show the connect window while opening.
		 */
		phantom.removeConnectWindow();
		if (jbar != null) {
			jbar.setVisible(true);
		}
		main.setVisible(true);

		// With lockPanels the session's other panels are hidden while this terminal is open.
		if (lockPanels && panel != null) {
			panel.getSessionManager().setPanelsVisible(false);
		}

		// In editor mode the frame is built and sized but never shown or focused.
		if (!phantom.isEditor()) {
			frame.show();
			frame.toFront();

			// saveWindowBounds only writes 1 or 0, so a negative wasMaximized means no move or
			// resize was recorded, and the maximize state saved by dispose decides.
			if (terminal.wasMaximized == 1 || (terminal.isMaximized && terminal.wasMaximized < 0)) {
				Plaf.maximize(frame);
			}
			PFocusManager.setFocus(terminalWindow);
			frame.repaint();
		}
		// From here on, moves and resizes of the frame are recorded into terminal through
		// saveWindowBounds.
		frame.addComponentListener(this);

		// The trace hook is told about the display only after it has been shown.
		TraceInterface trace = phantom.getTraceInterface();
		if (trace != null) {
			trace.onTerminalDisplayed(terminalWindow);
		}
	}

	/**
	 * Constructor for internal frame terminal windows.
	 *
	 * @param terminal the terminal associated with this instance.
	 * @param panel the panel it belongs to.
	 * @param desktop the desktop it will be placed on.
	 * @param initialScreen initial screen data.
	 * @param name The panel title.
	 * @param isFacebook true to leave the initial height unchanged when adding bars
	 */
	TerminalWindowInstance(final Terminal terminal, PPanel panel,
	                       JDesktopPane desktop, Transaction initialScreen, String name,
	                       boolean isFacebook) {

		this.terminal = terminal;
		this.panel = panel;

		phantom = terminal.phantom;

		initState();

		iframe = new PanelFrame(null, name, true, true, true, true, this);

		// Place the menu bar.
		JMenuBar jbar = null;
		Container main = iframe.getContentPane();
		main.setVisible(false);

		createTerminalWindow(iframe, main);
		// Lets the internal frame hand focus to the terminal display when it is activated.
		iframe.preferredFocusOwner = terminalWindow;
		readScreenState(initialScreen);

		if (panel != null) {
			// Session gets this frame's property changes, and vetoableChange can refuse selection
			// while the panel is not topmost in its session.
			iframe.addPropertyChangeListener(panel.getSession());
			iframe.addVetoableChangeListener(this);
			// In this mode the panel's frame is expected to be a JInternalFrame; its icon and menu
			// bar are taken over.
			JInternalFrame jbase = (JInternalFrame) panel.getFrame();
			final Icon jicon = jbase.getFrameIcon();
			if (jicon != null) {
				iframe.setFrameIcon(jicon);
			}
			menu = panel.getMenu();
			if (menu != null) {
				iframe.setTitle(panel.panelTitle);
				jbar = menu.getJMenuBar(false);
				if (jbar != null) {
					jbase.setJMenuBar(null);
					jbar.setVisible(false);
					iframe.setJMenuBar(jbar);
					if (!isFacebook) {
						terminal.initialBounds.height += jbar.getPreferredSize().height;
					}
				}
			}
			attachMenuBar(main, jbar, isFacebook);
		}

		Rectangle bounds = terminal.previousBounds != null
						   ? terminal.previousBounds
						   : terminal.initialBounds;

		iframe.setBounds(bounds);
		desktop.add(iframe, JLayeredPane.DEFAULT_LAYER);

		if (terminal.wasMaximized == 1 || (terminal.isMaximized && terminal.wasMaximized < 0)) {
			// A veto leaves the frame at normal size; nothing else is done.
			try {
				iframe.setMaximum(true);
			} catch (PropertyVetoException ex) {
			}
		}

		/*
		 * Do not show the connect window while opening.
		 */
		phantom.removeConnectWindow();
		if (jbar != null) {
			jbar.setVisible(true);
		}
		main.setVisible(true);

		iframe.show();
		iframe.validate();
		iframe.moveToFront();
		try {
			// Selection may be vetoed by vetoableChange when the panel is not topmost; the veto is
			// swallowed and the frame stays unselected.
			iframe.setSelected(true);
		} catch (PropertyVetoException ex) {
		}
		desktop.getDesktopManager().activateFrame(iframe);
		PFocusManager.setFocus(terminalWindow);
		iframe.repaint();
		iframe.addComponentListener(this);

		TraceInterface trace = phantom.getTraceInterface();
		if (trace != null) {
			trace.onTerminalDisplayed(terminalWindow);
		}
	}

	/**
	 * Constructor for embedded terminal windows.  
	 *
	 * @param terminal the terminal associated with this instance.
	 * @param panel    the panel it belongs to.
	 * @param initialScreen the initial screen data.
	 * @param name     the title.
	 */
	TerminalWindowInstance(final Terminal terminal, PPanel panel, Transaction initialScreen, String name) {

		this.terminal = terminal;
		this.panel = panel;

		phantom = terminal.phantom;

		// Set before any other setup so that every later method sees the embedded mode.
		embedded = true;

		initState();

		PanelFrame jframe = (PanelFrame)panel.getFrame();
		Container jbase = panel.getBarContainer();

		PJPanel terminalDisplay = new PJPanel(panel, new BorderLayout());

		// Replaces the first child of the bar container with the terminal display, so the
		// container must already have at least one component.
		jbase.remove(0);
		jbase.add(terminalDisplay, BorderLayout.CENTER);

		createTerminalWindow(jframe, terminalDisplay);
		jframe.preferredFocusOwner = terminalWindow;
		readScreenState(initialScreen);

		menu = panel.getMenu();

		int x, y, cx, cy;

		// In embedded mode only the width and height of the saved bounds are used; the position
		// starts from the panel frame's current location.
		Rectangle bounds = terminal.previousBounds != null
						   ? terminal.previousBounds
						   : terminal.initialBounds;

		/*
		 * Position the terminal panel the first time being shown,
		 * somewhere visible.
		 */
		x = jframe.getX();
		y = jframe.getY();
		cx = bounds.width;
		cy = bounds.height;

		Container parent = jframe.getParent();
		int maxx = parent.getWidth() - 1;
		int maxy = parent.getHeight() - 1;

		// Clamps the frame inside its parent: with parent width 801, maxx is 800, so x 600 and
		// width 300 give 900 > 800 and x becomes 500; a frame wider than the parent ends at x 0
		// and overflows to the right.
		if (x + cx > maxx) {
			x = maxx - cx;
		}
		if (y + cy > maxy) {
			y = maxy - cy;
		}
		if (x < 0) {
			x = 0;
		}
		if (y < 0) {
			y = 0;
		}
		jframe.setBounds(x, y, cx, cy);
		jframe.show();
		PFocusManager.setFocus(terminalWindow);
		jframe.repaint();
		// The listener is on the panel's frame and is removed again in dispose.
		jframe.addComponentListener(this);

		TraceInterface trace = phantom.getTraceInterface();
		if (trace != null) {
			trace.onTerminalDisplayed(terminalWindow);
		}
	}

	// Moves the first bar component found in the panel's bar container to the top of this window's
	// content; when a menu bar is present it also grows the initial height by the bar's preferred
	// height plus 2, unless the caller asked to keep the height, and turns on the menu bar's
	// border.
	private void attachMenuBar(Container main, JMenuBar jbar, boolean isFacebook) {
		Container jbase = panel.getBarContainer();
		Component mbar;
		int i, n;
		for (i = 0, n = jbase.getComponentCount(); i < n; i++) {
			mbar = jbase.getComponent(i);
			if (mbar instanceof PJBarVisualComponent) {
				// Removing shifts later indices and leaves n stale, so the loop stops at the first
				// match.
				jbase.remove(i);
				main.add(BorderLayout.NORTH, mbar);
				if (jbar != null) {
					if (!isFacebook) {
						terminal.initialBounds.height += mbar.getPreferredSize().height + 2;
					}
					((BorderedMenuBar)jbar).setBorderPainted(true);
				}
				break;
			}
		}
	}

	// Resets the type-ahead queue to match the terminal's flag, gives every hotspot slot a fresh
	// empty list, and picks the panel's first popup menu.
	private void initState() {
		/*
		 * Typeahead
		 */
		clearTypeAhead();

		/*
		 * Hotspots
		 */
		for (int i = 0; i < 64; i++) {
			hotSpots[i] = new ArrayList();
		}

		/*
		 * Popup
		 */
		if (panel != null) {
			MenuGroup[] menus = panel.popupMenus;
			if (menus != null) {
				popupMenu = menus[0];
			}
		}
	}

	/**
	 * Dispose window.
	 */
	void dispose() {
		// Display is released first, then listeners are removed and, for still visible frames, the
		// maximize state and bounds are saved into initialBounds for the next window.
		terminalWindow.dispose();
		if (embedded && panel != null) {
			panel.getFrame().removeComponentListener(this);
		}
		if (iframe != null) {
			if (embedded) {
				iframe.removeComponentListener(this);
			} else if (iframe.isShowing() && iframe.isVisible()) {
				// Saved only while the frame is still showing; a maximized frame stores its normal
				// bounds so the next window does not open full size.
				terminal.isMaximized = iframe.isMaximum();
				terminal.initialBounds = terminal.isMaximized
										 ? Plaf.getNormalBounds(iframe)
										 : iframe.getBounds();
			}
			Utilities.disposeInternalFrame(iframe);
			iframe = null;
		} else if (frame != null) {
			if (frame.isVisible()) {
				terminal.isMaximized = Plaf.isMaximized(frame);
				// A maximized pop-up frame keeps the earlier initialBounds, because its current
				// bounds are the maximized ones.
				if (!terminal.isMaximized) {
					terminal.initialBounds = frame.getBounds();
				}
			}
			frame.setVisible(false);
			frame.dispose();
			frame = null;
		}
	}

	/**
	 * Update the window's setup.
	 *
	 * @param setup the new setup.
	 */
	void update(TerminalWindow.SetUp setup) {
		// After applying the new setup every row's hotspots are rebuilt, e.g. an 80 by 24 screen
		// covers offsets 0 to 1919; the size check avoids dividing by a zero width in
		// updateHotSpots before any screen is known.
		terminalWindow.setup(setup);
		clearHotspots();
		if (cxScreen != 0 && cyScreen != 0) {
			updateHotSpots(0, cxScreen * cyScreen - 1);
		}
	}

	void clearHotspots() {
		for (int point = 0; point < 64; point++) {
			hotSpots[point].clear();
		}
	}

	/**
	 * Set the window title.
	 *
	 * @param title the title.
	 */
	void setTitle(String title) {
		if (frame != null) {
			frame.setTitle(title);
		} else if (iframe != null) {
			iframe.setTitle(title);
		}
	}

	// With fallback, the popup menu opens at the cursor's pixel position; without it, the panel's
	// menu bar is activated. Returns whether anything was shown.
	public boolean onActivateMenu(boolean fallback) {
		if (fallback) {
			if (popupMenu != null) {
				Point p = terminalWindow.getCursorPoint();
				popupMenu.show(terminalWindow, p.x, p.y);
				return true;
			}
		} else if (panel != null) {
			panel.getMenu().activateBar();
			return true;
		}
		return false;
	}

	public boolean onActivateMenu(char mnemonic) {
		if (panel != null) {
			panel.getMenu().processKeyMnemonic(null, mnemonic, 0);
			return true;
		}
		return false;
	}

	public boolean onPopup(MouseEvent ev) {
		if (popupMenu != null) {
			// The popup opens only when the panel is topmost in its session, and the mouse event
			// is consumed so it is not handled again.
			if (panel != null && panel.isTopmostInSession()) {
				ev.consume();
				popupMenu.show(ev.getComponent(), ev.getX(), ev.getY());
				return true;
			}
		}
		return false;
	}

	// From VetoableChangeListener - vetoes selection while the panel is not topmost
	public void vetoableChange(PropertyChangeEvent ev)
					throws PropertyVetoException {
		// Only a change to selected is checked; deselection always passes.
		if (ev.getPropertyName().equals(JInternalFrame.IS_SELECTED_PROPERTY)) {
			Boolean enable = (Boolean)ev.getNewValue();
			if (enable.booleanValue() && panel != null) {
				if (!panel.isTopmostInSession()) {
					throw new PropertyVetoException("", null);
				}
			}
		}
	}

	// Creates the display over the shared buffers, using the current screen size, which is zero on
	// first use, and several localized texts; the hotspot lists are handed over only when key or
	// link hotspots are enabled, and the screen is then blanked.
	private void createTerminalWindow(Container frame, Container main) {
		terminalWindow = phantom.createTerminalWindow(frame, main,
		                               terminal.cgaColors,
		                               LocalizedText.getText(23),
		                               LocalizedText.getText(22),
		                               LocalizedText.getText(21),
		                               LocalizedText.getText(46),
		                               LocalizedText.getText(47),
					       cxScreen, cyScreen, 0, 0, charData,
					       attrData, this);
		terminalWindow.setup(terminal.windowSetup);
		
		if (terminal.isKeyHotSpotEnabled || terminal.isLinkHotSpotEnabled) {
			terminalWindow.setup(hotSpots);
		}
		clearScreen();
	}

	void updateWindow(int operation, Transaction t) {
		handleCommand(operation, t);
		// Mirrors the display's lock state before checkHostState decides whether queued type-ahead
		// may be replayed.
		locked = terminalWindow.isLocked();
		checkHostState();
	}

	public void windowActivated(WindowEvent ev) {
		if (terminalWindow != null) {
			PFocusManager.setFocus(terminalWindow);
		}
	}

	public void windowClosing(WindowEvent ev) {
		if (frame != null) {
			// Only pop-up frames use this window listener path; internal frames close through
			// their own frame class.
			onCloseWindow();
		}
	}

	public void windowOpened(WindowEvent ev) {
	}

	public void windowIconified(WindowEvent ev) {
	}

	public void windowDeiconified(WindowEvent ev) {
	}

	public void windowDeactivated(WindowEvent ev) {
	}

	public void windowClosed(WindowEvent ev) {
	}

	public void onCloseWindow() {
		// The session is locked and a close request is sent to the host; the window itself stays
		// open until the host acts.
		phantom.getSessionManager().setLock();

		Transaction rsp = new Transaction();
		rsp.appendByte(7);
		phantom.sendTransaction(rsp);
	}

	private void clearScreen() {
		for (int i = charData.length - 1; i >= 0; i--) {
			// Blanks every cell to a space with attribute 2 and clears all hotspots before
			// repainting.
			charData[i] = ' ';
			attrData[i] = 2;
		}
		for (int point = 0; point < 64; point++) {
			hotSpots[point].clear();
		}
		terminalWindow.repaint();
	}

	void clearTypeAhead() {
		// A null queue means keys are never queued; an enabled flag gives a fresh, empty queue,
		// dropping anything still waiting.
		typeAheadQueue = terminal.isTypeAheadEnabled 
						 ? new Vector()
						 : null;
	}

	void flushHScreen(Transaction t) {
		// The field editor resyncs from the transaction and local editing then ends.
		if (fieldEditor != null) {
			fieldEditor.handleResync(t);
			fieldEditor = null;
		}
	}

	void clearInsertMode() {
		// Insert mode is switched off only when the PC insert-mode setting is disabled; the field
		// editor is told so its state matches the display.
		if (!terminal.isPCInsertModeEnabled && inInsertMode) {
			if (fieldEditor != null) {
				fieldEditor.insertModeChanged = true;
			}
			inInsertMode = false;
			terminalWindow.setInsertMode(false);
		}
	}

	public void sendKey(KeyEvent e, boolean check) {
		int code;
		boolean clrtypeahead = false;

		// Queueing and local handling are decided under the lock; the actual send happens after it
		// is released.
		synchronized (this) {
			if (e == null) {
				// A null event gets code 12 and follows the same path as a mapped code 12 below,
				// ending in the subcode-2 send.
				code = 12;
			} else {
				code = e.getKeyCode();

				boolean control = e.isControlDown();

				// With check set, the Control key itself is mapped as code 4113 with control
				// forced on; right-Control Enter gets bit 0x1000 before mapping.
				if (check && code == KeyEvent.VK_CONTROL) {
					code = 4113;
					control = true;
				} else if (code == KeyEvent.VK_ENTER && Plaf.isRightCtrl(e)) {
					code |= 0x1000;
				}
				code = terminal.mapKey(code, e.isShiftDown(), control, e.isAltDown());
			}

			if (fieldEditor != null) {
				// A mapped code of -1 is rejected with the alarm while the field editor is active.
				if (code == -1) {
					terminal.soundAlarm();
					return;
				}

				if (code == 12) {
					e = null;
				} else if (!hostError) {
					Vector queue = typeAheadQueue;
					// Keys are queued when input is locked or earlier keys are still waiting, so
					// queued input keeps its order.
					if (queue != null && (!isKeyboardInputAllowed()
					                      || queue.size() > 0)) {
						queue.addElement(code);
						return;
					}
					// The editor gets the linear cursor offset; cursor (5,2) on an 80-wide screen
					// gives 165. A true result means the key was handled locally.
					if (fieldEditor.handleKey(code, xCursor + (yCursor * cxScreen))) {
						return;
					}
				} else if (terminal.doKeyboardAutoReset) {
					clrtypeahead = true;
				} else {
					// After a host error without auto-reset, only codes 63 and 57 get through; any
					// other key sounds the alarm.
					switch (code) {
						case 63:
						case 57:
							break;
						default:
							terminal.soundAlarm();
							return;
					}
				}

			} else if (terminal.isClientLocalFieldEditingActive) {
				Vector queue = typeAheadQueue;
				if (queue != null
					&& (queue.size() > 0 || !isKeyboardInputAllowed())) {
					// Without the field editor the queue is still used; negative codes sound the
					// alarm, and code 12 is not queued but turned into the null-event send.
					if (code < 0) {
						terminal.soundAlarm();
						return;
					} else if (code != 12) {
						queue.addElement(code);
						return;
					} else {
						e = null;
					}
				}
			}
		}

		/*
		 * Enter key, or keyboard auto-reset after a host error.
		 */
		if (e == null || clrtypeahead) {
			clearTypeAhead();
			if (fieldEditor != null) {
				clearInsertMode();
			}
		}

		// Pending field-editor edits go first so the host sees them before this key.
		sendClientInput();

		Transaction rsp = new Transaction();
		rsp.appendByte(5);

		if (e == null) {
			rsp.appendByte(2);
		} else {
			rsp.appendByte(0);

			// The raw AWT key code is sent, not the mapped one, with modifier bits added: Shift+F1
			// is 0x70 with 0x2000, giving 0x2070; the Control key itself always carries 0x4000,
			// plus 0x1000 when check is set.
			code = e.getKeyCode();
			/*
			 * Set extended modifiers.
			 */
			if (code == KeyEvent.VK_CONTROL) {
				code |= 0x4000;
				if (check) {
					code |= 0x1000;
				}
			} else if (code == KeyEvent.VK_ENTER && Plaf.isRightCtrl(e)) {
				code |= 0x1000;
			}
			if (e.isShiftDown()) {
				code |= 0x2000;
			}
			if (e.isControlDown()) {
				code |= 0x4000;
			}
			if (e.isAltDown()) {
				code |= 0x8000;
			}
			rsp.appendUShort(code);

			if (clrtypeahead) {
				// The wrapper carries bytes 5 and 2 followed by the whole key transaction, so the
				// reset is applied before the key.
				Transaction cmd = new Transaction();
				cmd.appendByte(5);
				cmd.appendByte(2);
				cmd.append(rsp);
				rsp = cmd;
			}
		}
		phantom.sendTransaction(rsp);
	}

	public void sendHostKey(int key) {
		// Code 12 drops any waiting type-ahead before it is sent.
		if (key == 12) {
			clearTypeAhead();
		}

		/*
		 * If this key will freeze the screen set lock now.
		 */
		if ((key >= 20 && key <= 43)
			|| key == 3 || key == 1
			|| key == 48 || key == 49
			|| key == 50 || key == 51
			|| key == 52 || key == 53
			|| key == 57 || key == 63
			|| key == 5 || key == 92) {
			// The keyboard is locked at once, before the host replies, so further input is queued
			// instead of reaching the field editor.
			locked = true;
			terminalWindow.setLocked(true);
		}

		sendClientInput();

		Transaction rsp = new Transaction();
		rsp.appendByte(5);
		rsp.appendByte(5);
		// Sent as bytes 5, 5 and then the key code.
		rsp.appendByte(key);
		phantom.sendTransaction(rsp);
	}

	public void sendCharacter(char ch) {
		boolean clrtypeahead = false;

		synchronized (this) {
			if (fieldEditor != null) {
				if (!hostError) {
					Vector queue = typeAheadQueue;
					if (queue != null && (queue.size() > 0
					                      || !isKeyboardInputAllowed())) {
						// Characters are queued as Character and keys as Integer in the same
						// queue; checkHostState tells them apart by type.
						queue.addElement(ch);
						return;
					} else if (fieldEditor.typeKey(ch, xCursor + (yCursor * cxScreen))) {
						return;
					}
				} else if (terminal.doKeyboardAutoReset) {
					clrtypeahead = true;
				}
			} else if (terminal.isClientLocalFieldEditingActive) {
				Vector queue = typeAheadQueue;
				if (queue != null
					&& (queue.size() > 0 || !isKeyboardInputAllowed())) {
					queue.addElement(ch);
					return;
				}
			}
		}

		sendTypedChar(ch, clrtypeahead);
	}

	private void sendTypedChar(char ch, boolean clrtypeahead) {
		sendClientInput();

		// With local field editing active, subcode 7 also carries the insert-mode flag; otherwise
		// subcode 1 carries just the character.
		boolean autoInsert = terminal.isClientLocalFieldEditingActive;
		Transaction rsp = new Transaction();
		rsp.appendByte(5);
		rsp.appendByte(autoInsert ? 7 : 1);
		rsp.appendString(String.valueOf(ch));
		if (autoInsert) {
			rsp.appendBoolean(inInsertMode);
		}

		// Same wrapping as in sendKey: the reset command is sent first and the queue is cleared.
		if (clrtypeahead) {
			Transaction cmd = new Transaction();
			cmd.appendByte(5);
			cmd.appendByte(2);
			cmd.append(rsp);
			rsp = cmd;
			clearTypeAhead();
		}
		phantom.sendTransaction(rsp);
	}

	private void sendCursorPosition(int x, int y) {
		sendClientInput();

		Transaction rsp = new Transaction();
		rsp.appendByte(5);
		rsp.appendByte(3);
		// Both coordinates are written as single bytes.
		rsp.appendByte(x);
		rsp.appendByte(y);
		phantom.sendTransaction(rsp);
	}

	public synchronized boolean setCursor(int x, int y) {
		if (fieldEditor != null) {
			// A result of 0 means the editor moved the cursor locally and a positive one means it
			// refused the move; a negative one falls through to send the position to the host.
			int type = fieldEditor.moveCursor(x, y);
			if (type == 0) {
				return true;
			}
			if (type > 0) {
				return false;
			}
		}
		sendCursorPosition(x, y);
		return true;
	}

	private void resizeScreen(int cx, int cy) {
		// Buffers are reallocated only when the size changes, e.g. 80 by 24 gives 1920 cells, and
		// blanked under the lock; the display gets the new arrays outside it.
		if (cx != cxScreen || cy != cyScreen) {
			synchronized (this) {
				cxScreen = cx;
				cyScreen = cy;
				cx *= cy;
				charData = new char[cx];
				attrData = new int[cx];
				clearScreen();
			}
			terminalWindow.setScreenSize(cxScreen, cyScreen, charData, attrData);
		}
	}

	private void readScreenState(Transaction t) {
		int cx, cy;
		String text;

		// Layout read here: width and height bytes, cursor x and y bytes, a string of the cells'
		// characters, then one attribute byte per cell.
		cx = t.readByte();
		cy = t.readByte();
		int n = cx * cy;
		synchronized (this) {
			if (fieldEditor != null) {
				// A field editor built for a different cell count no longer fits and is dropped,
				// with normal painting restored.
				if (fieldEditor.screenSize != n) {
					terminalWindow.setNormalPainting(true);
					fieldEditor = null;
				}
			}
		}

		xCursor = t.readByte();
		yCursor = t.readByte();

		resizeScreen(cx, cy);

		text = t.readString();
		// The string must hold at least width times height characters.
		text.getChars(0, n, charData, 0);

		synchronized (this) {
			byte[] bytes = t.readBytes(n);
			int b;
			for (int i = 0; i < n; i++) {
				b = bytes[i];
				// The low 7 bits are kept as the attribute, and the byte shifted three places is
				// masked with ATTR_UNDERLINE to set that flag.
				attrData[i] = (b & 0x7f) | ((b << 3) & TerminalWindow.ATTR_UNDERLINE);
			}
			if (fieldEditor != null) {
				fieldEditor.resetState();
			}
		}

		// Update hotspots
		for (int point = 0; point < 64; point++) {
			hotSpots[point].clear();
		}
		// Hotspots are cleared first so every row is rebuilt against empty lists and repainted if
		// it has any.
		updateHotSpots(0, n - 1);

		terminalWindow.setCursor(xCursor, yCursor);
		terminalWindow.repaintStatusLine();
	}

	/**
	 * Update of dialog based on the operation code.
	 *
	 * @param operation the operation command to be executed.
	 * @param t        the transaction containing the data to be used during update.
	 */
	private void handleCommand(int operation, Transaction t) {
		// Normal painting is on while the command changes the screen and is switched off again at
		// the end only if a field editor remains.
		TerminalWindow tw = terminalWindow;
		if (tw != null) {
			tw.setNormalPainting(true);
		}

		switch (operation) {
			case 0:
				synchronized (this) {
					fieldEditor = null;
					clearScreen();
				}
				break;
			case 1:
				synchronized (this) {
					fieldEditor = null;
				}
				// The field editor is dropped before resizing because its state refers to the old
				// layout.
				resizeScreen(t.readByte(), t.readByte());
				break;
			case 2:
				xCursor = t.readByte();
				yCursor = t.readByte();
				synchronized (this) {
					if (fieldEditor != null) {
						fieldEditor.clearMoved();
					}
				}
				terminalWindow.setCursor(xCursor, yCursor);
				break;
			case 3:
				// One attribute for a run of text at a linear offset: offset 160 with "ABC" fills
				// cells 160 to 162, and only those rows' hotspots are rebuilt and repainted.
				int i0, i = t.readUShort();
				i0 = i;

				int attr = t.readUShort();
				String s = t.readString();
				int j, n;
				synchronized (this) {
					for (j = 0, n = s.length(); j < n; j++, i++) {
						charData[i] = s.charAt(j);
						attrData[i] = attr;
					}
					if (fieldEditor != null) {
						fieldEditor.updateFromScreen(i0, i - 1);
					}
				}

				updateHotSpots(i0, i - 1);
				terminalWindow.repaintText(i0, i - 1);
				break;
			case 4:
				i = t.readUShort();
				i0 = i;
				s = t.readString();
				n = s.length();
				synchronized (this) {
					for (j = 0; j < n; j++, i++) {
						charData[i] = s.charAt(j);
						// Here each character's attribute byte follows the string in the
						// transaction and is converted as in readScreenState.
						int color = t.readByte();
						attrData[i] = (color & 0x7f) | ((color << 3) & TerminalWindow.ATTR_UNDERLINE);
					}
					if (fieldEditor != null) {
						fieldEditor.updateFromScreen(i0, i - 1);
					}
				}
				updateHotSpots(i0, i - 1);
				terminalWindow.setup(hotSpots);
				terminalWindow.repaintText(i0, i - 1);
				break;
			case 5:
				switch (t.readByte()) {
					case 0:
						terminalWindow.removeMark();
						break;
					case 1:
						terminalWindow.selectAll();
						break;
					case 2: {
						// Reply type 3 wrapping a sub-transaction that starts with 5, then the
						// mark or zero fields when there is none, then the frame bounds.
						Transaction cb = new Transaction();
						cb.appendByte(3);
						Transaction ct = new Transaction();
						ct.appendByte(5);

						/*
						 * Append a "mark".
						 */
						Rectangle mark = terminalWindow.getMark();
						if (mark == null) {
							ct.appendLong(0);
							ct.appendUShort(0);
						} else {
							ct.appendByte(mark.x);
							ct.appendByte(mark.y);
							ct.appendShort(mark.width);
							ct.appendShort(mark.height);
						}

						/*
						 * Append the frame bounds.
						 * Negate height if to be maximized
						 */
						Rectangle frameBounds = new Rectangle(terminal.previousBounds != null
										 ? terminal.previousBounds
										 : terminal.initialBounds);
						if (terminal.wasMaximized == 1 || (terminal.wasMaximized < 0 && terminal.isMaximized)) {
							frameBounds.height = -frameBounds.height;
						}
						/*
						 * Always place embedded sessions at 0,0
						 */
						if (embedded) {
							frameBounds.y = 0;
							frameBounds.x = 0;
						}
						ct.appendShort(frameBounds.x);
						ct.appendShort(frameBounds.y);
						ct.appendShort(frameBounds.width);
						ct.appendShort(frameBounds.height);

						cb.appendSubTransaction(ct);
						phantom.sendTransaction(cb);
						break;
					}
				}
				break;
			case 11:
				terminal.isClientLocalFieldEditingActive = true;
				// The KeyHandler reads its setup from the rest of this transaction.
				fieldEditor = new KeyHandler(this, t);
				break;
			case 17:
				terminal.isClientLocalFieldEditingActive = false;
				clearTypeAhead();
				break;
			case 13:
				if (fieldEditor == null) {
					// Without a field editor the acknowledgement is skipped so no bytes are left
					// unread.
					t.skipBytes(t.getRemainingReadSize());
				} else {
					fieldEditor.applyAck(t);
				}
				break;
			case 16:
				clearTypeAhead();
				break;
			case 15:
				// A host error locks input and drops queued keys; checkHostState clears the error
				// once the lock is lifted.
				locked = true;
				hostError = true;
				terminalWindow.setLocked(true);
				clearTypeAhead();
				break;
			default:
				break;
		}

		tw = terminalWindow;
		if (fieldEditor != null && tw != null) {
			tw.setNormalPainting(false);
		}
	}

	boolean hasError() {
		return hostError;
	}

	boolean isLocked() {
		// Also true when only the display reports a lock, while isKeyboardInputAllowed looks at
		// this instance's flag alone.
		return locked || terminalWindow.isLocked();
	}

	boolean isKeyboardInputAllowed() {
		return !locked;
	}

	void setLocked() {
		locked = true;
		terminalWindow.setLocked(true);
	}

	public void onClipboard(int type, Rectangle area) {
		sendClientInput();

		Transaction rsp = new Transaction();
		rsp.appendByte(5);
		rsp.appendByte(4);
		rsp.appendByte(type);

		// Type 9 sends only the type; types 4, 5 and 6 add the clipboard text, other types an
		// empty string, together with the area.
		if (type != 9) {
			String data = "";
			if (type == 4
				|| type == 5
				|| type == 6) {
				data = Plaf.getClipboardString();
				if (data == null) {
					data = "";
				}
			}
			rsp.appendByte(area.x);
			rsp.appendByte(area.y);
			rsp.appendShort(area.width);
			rsp.appendShort(area.height);
			rsp.appendString(data);
		}
		phantom.sendTransaction(rsp);
	}

	public boolean checkPrintWindow(KeyEvent e) {
		// The print shortcut is consumed and prints; otherwise key presses are encoded and offered
		// to the menu's action keys, and codes of 0 or less are not offered.
		if (phantom.getSessionManager().isPrintWindow(e)) {
			e.consume();
			printWindow();
			return true;
		}

		if (menu != null && e.getID() == KeyEvent.KEY_PRESSED) {
			int key = KeyMapping.encodeKey(e);
			if (key > 0 && menu.processActionKey(key)) {
				e.consume();
				return true;
			}
		}
		return false;
	}

	void printWindow() {
		// Prefers the pop-up frame, else the internal frame; an embedded window has neither, so
		// nothing is printed.
		Container frame = this.frame != null ? this.frame : iframe;
		if (frame != null) {
			Plaf.printWindow(phantom, frame, Phantom.doShowPrintDialogOnce());
			/* 
			 * Make sure that terminal regains focus.
			 */
			PFocusManager.setFocus(terminalWindow);
		}		
	}

	void moveCursor(int x, int y) {
		synchronized (this) {
			// The display is updated only when the position actually changes.
			if (x != xCursor || y != yCursor) {
				xCursor = x;
				yCursor = y;
				terminalWindow.setCursor(xCursor, yCursor);
			}
		}
	}

	/**
	 * Send any pending user input held by the field editor.
	 */
	void sendClientInput() {
		// Read once into a local so a concurrent reset of the field does not change it between
		// check and call.
		KeyHandler fe = fieldEditor;
		if (fe != null) {
			fe.sendUpdate();
		}
	}

	/**
	 * Check if we can send the next line of type ahead data...
	 */
	void checkHostState() {
		// Lifting the lock ends a host error; while the error remains, queued keys are discarded.
		if (!locked) {
			hostError = false;
		}
		if (hostError) {
			clearTypeAhead();
		}

		synchronized (this) {
			// Replay runs only when it is not already running, type-ahead is enabled, input is
			// unlocked, keys are waiting and a field editor is active.
			if (processingTypeAhead || !terminal.isTypeAheadEnabled || locked) {
				return;
			}
			Vector queue = typeAheadQueue;
			if (queue == null || queue.size() <= 0 || fieldEditor == null) {
				return;
			}

			// The flag blocks re-entry while keys are replayed; sends below may lock input or set
			// an error, which stops the loop.
			processingTypeAhead = true;
			while (!hostError && !locked) {
				queue = typeAheadQueue;
				if (queue == null || queue.size() == 0) {
					break;
				}
				Object key = queue.firstElement();
				queue.removeElementAt(0);

				int data;
				if (key instanceof Character) {
					char ch = ((Character)key).charValue();
					// A character the editor refuses is sent to the host and replay stops, since
					// the host must answer before the next key.
					if (!fieldEditor.typeKey(ch, xCursor + (yCursor * cxScreen))) {
						sendTypedChar(ch, false);
						break;
					}
				} else {
					data = ((Integer)key).intValue();
					boolean processed;
					switch (data) {
						// Codes 11 and 87 are dropped as already handled; any other key the editor
						// does not handle is sent as a host key, which may lock input.
						case 11:
						case 87:
							processed = true;
							break;
						default:
							processed = fieldEditor.handleKey(data, xCursor + (yCursor * cxScreen));
					}
					if (!processed) {
						sendHostKey(data);
					}
				}
				if (queue.size() <= 0) {
					break;
				}
			}
			processingTypeAhead = false;
		}
	}

	public Color getBackground(Color def, int x, int y) {
		return terminalWindow.getBackground(def, x, y);
	}

	public TerminalWindow getTerminalWindow() {
		return terminalWindow;
	}

	public Container getFrame() {
		return iframe != null ? iframe : frame;
	}

	public PPanel getPanel() {
		return panel;
	}

	public String getToolTipText(MouseEvent ev) {
		return null;
	}

	private void updateHotSpots(int start, int stop) {
		// Offsets are turned into rows: on an 80-wide screen, 165 to 250 cover rows 2 and 3.
		int row1 = start / cxScreen;
		int row2 = stop / cxScreen;

		for (int i = row1; i <= row2; i++) {
			char[] text = new char[cxScreen];

			int pos = (i * cxScreen);
			System.arraycopy(charData, pos, text, 0, cxScreen);

			for (int j = 0; j < cxScreen; j++) {
				int attr = attrData[pos++];
				// A cell whose low nibble equals the next nibble is blanked in the copy, so text
				// drawn in its background color produces no hotspot.
				if ((attr & 0xF) == ((attr >> 4) & 0xF)) text[j] = 0;
			}

			List container = new ArrayList();

			if (terminal.isKeyHotSpotEnabled || terminal.isLinkHotSpotEnabled) {
				for (Iterator it = terminal.hotSpotCreators.iterator(); it.hasNext();) {
					HotSpot hotSpot = (HotSpot)it.next();
					// Each creator parses the row and gets the row's previous hotspots; the
					// results of all creators are joined in order.
					List hotSpots2 = hotSpot.parse(text, hotSpots[i]);
					container.addAll(hotSpots2);
				}
			}

			// Compare hotspots here, if there are any differences we must 
			// update the entire row of text that it belongs to!
			int numHotspots = container.size();
			boolean invalid = false;

			// Lists are compared pairwise in order; a different count or any unequal entry
			// replaces the row's list and repaints the whole row, while unchanged rows are not
			// repainted.
			if (container.size() == hotSpots[i].size()) {
				for (int j = 0; j < numHotspots; j++) {
					if (!((HotSpot) container.get(j)).equals(hotSpots[i].get(j))) {
						invalid = true;
					}
				}
			} else {
				invalid = true;
			}

			if (invalid) {
				hotSpots[i] = container;
				terminalWindow.repaintText(i * cxScreen, ((i + 1) * cxScreen) - 1);
			}
		}
	}

	// From ComponentListener
	public void componentMoved(ComponentEvent e) {
		// Moves of an embedded window are not saved, since the host is always given 0,0 for it;
		// resizes still are.
		if (!embedded) {
			saveWindowBounds(e);
		}
	}

	// From ComponentListener
	public void componentResized(ComponentEvent e) {
		saveWindowBounds(e);
	}

	// From ComponentListener
	public void componentShown(ComponentEvent e) {
	}

	// From ComponentListener
	public void componentHidden(ComponentEvent e) {
	}

	private void saveWindowBounds(ComponentEvent ev) {
		if (iframe != null) {
			// The maximize flag becomes 1 or 0; bounds are kept only while not iconified, and a
			// maximized frame stores its normal bounds.
			terminal.wasMaximized = iframe.isMaximum() ? 1 : 0;
			if (!iframe.isIcon()) {
				terminal.previousBounds = terminal.wasMaximized == 0
										  ? iframe.getBounds()
										  : iframe.getNormalBounds();
			}
		} else if (frame != null) {
			terminal.wasMaximized = Plaf.isMaximized(frame) ? 1 : 0;
			// A maximized pop-up frame keeps the previous bounds, because its current ones are the
			// maximized size.
			if (terminal.wasMaximized == 0) {
				terminal.previousBounds = frame.getBounds();
			}
		} else if (embedded) {
			// Embedded windows have no frame field of their own, so the event's component, the
			// panel's frame, is read instead.
			Component component = ev.getComponent();
			if (component instanceof JInternalFrame) {
				JInternalFrame iframe = (JInternalFrame)component;
				terminal.wasMaximized = iframe.isMaximum() ? 1 : 0;
				if (!iframe.isIcon()) {
					terminal.previousBounds = terminal.wasMaximized == 0
											  ? iframe.getBounds()
											  : iframe.getNormalBounds();
				}
			}
		}
	}
}
