/*
 * Routes Swing key events and focus traversal for the client's panels. processKeyEvent passes each
 * event through these stages in turn: queueing while the session is locked, panel dispose and lock
 * checks, menu or popup activation by a lone ALT or the context-menu key, clipboard, undo and
 * keypad shortcuts, and then arrow and Tab movement between a panel's controls, before falling
 * back to the default processing. Focus traversal follows each panel's control index order, via
 * findNextControl, findPreviousControl and focusControl. Shared state includes the ALT arming flag
 * and its window listener, the deferred keypad focus move run through run(), the type-ahead queue
 * drained by a play-back thread, and re-entrancy guards on the traversal getters.
 */
package se.zenmelia.phantom.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

import javax.swing.DefaultFocusManager;
import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JRootPane;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import se.zenmelia.phantom.common.TerminalWindow;

/**
 * Listens only to the window in which ALT was last armed. Runnable lets a focus move be posted
 * with EventQueue.invokeLater, so it runs after the current key event has finished.
 */
public class PFocusManager extends DefaultFocusManager implements WindowListener, Runnable {

	/**
	 * Source of the session manager, the trace hook, the TYPEAH parameter and the session lock
	 * state.
	 */
	private Phantom phantom;
    /**
     * True from an ALT press with no menu open until that ALT is released. Any other key, ALT with
     * Ctrl, or the window being deactivated, iconified or closed clears it, so ALT+TAB or an ALT
     * chord never opens the menu.
     */
    private boolean altMenuArmed;
    /**
     * The '+' or '-' whose KEY_TYPED follow-up must be swallowed; '\0' means nothing is pending.
     */
    private char pendingKeyChar;
    /**
     * Component from which run() advances the focus after keypad + or -.
     */
    private Component pendingFocusComponent;

    /**
     * Registers itself in the session manager's focusManager field, but only when a session
     * manager already exists.
     */
    public PFocusManager(Phantom p) {
    	phantom = p;
    	SessionManager sm = phantom.getSessionManager();
    	if (sm != null)
    		sm.focusManager = this;
    }

    /**
     * Single window currently carrying this listener. It is swapped on an armed ALT press, so the
     * listener is never added to more than one window at a time.
     */
    private Window trackedWindow;

    /**
     * Goes through the overridden focusNextComponent, so the move follows the panel's control
     * order. The pending component is cleared afterwards.
     */
    @Override
    public void run() {
    	focusNextComponent(pendingFocusComponent);
    	pendingFocusComponent = null;    	
    }
    
    /**
     * Losing activation (for example ALT+TAB) disarms ALT, so its later release does not open a
     * menu.
     */
    @Override
    public void windowDeactivated(WindowEvent e) {
    	altMenuArmed = false;
    }

    @Override
    public void windowIconified(WindowEvent e) {
    	altMenuArmed = false;
    }

    @Override
    public void windowClosed(WindowEvent e) {
    	altMenuArmed = false;
    }

    /**
     * Activation and opening carry no ALT state and are ignored.
     */
    @Override
    public void windowOpened(WindowEvent e) {}
    @Override
    public void windowActivated(WindowEvent e) {}
    @Override
    public void windowDeiconified(WindowEvent e) {}
    @Override
    public void windowClosing(WindowEvent e) {}

    /**
     * Routes the key event to the current FocusManager, if any.
     */
    public static void processKeyEvent2(Component c, KeyEvent e) {
        // The current manager may be a different FocusManager; when none is installed, the event
        // is dropped.
        FocusManager fm = FocusManager.getCurrentManager();

        if (fm != null)
            fm.processKeyEvent(c, e);
    }

    /**
     * Gives access to the default key processing of the super class.
     */
    public void super_processKeyEvent(Component c, KeyEvent e) {
        // Skips all of this class's routing: type-ahead, locks, menus and group navigation.
        super.processKeyEvent(c, e);
    }       

    /**
     * Handles all key processing.
     */
    @Override
    public void processKeyEvent(Component c, KeyEvent e) {
        // Consumed events are ignored, so an event handled earlier in the chain is never processed
        // twice.
        if (c == null)
            return;

        if (e.isConsumed())
            return;

        // The trace hook sees every unconsumed event, including ones that are then queued for
        // type-ahead.
        TraceInterface tr = phantom.getTraceInterface();
        if (tr != null)
        	tr.onProcessKeyEvent(c, e);

        int keyCode = e.getKeyCode();
        int id = e.getID();
        boolean ctrl = e.isControlDown();
        boolean shift = e.isShiftDown();
        boolean alt = e.isAltDown();
        boolean pressed = (id == KeyEvent.KEY_PRESSED);
        // Set when an armed ALT is released. It later triggers the menu bar, or a popup when SHIFT
        // is down.
        boolean groupActivated = false;

        // Swallows the KEY_TYPED that follows a keypad + or - already handled on KEY_PRESSED.
        // Example: VK_ADD pressed sets '+', then a KEY_TYPED '+' is consumed here and the slot
        // reset. A different typed character leaves the slot pending.
        if (pendingKeyChar != 0 && id == KeyEvent.KEY_TYPED && pendingKeyChar == e.getKeyChar()) {
        	e.consume();
        	pendingKeyChar = '\0';
        	return;
        }
        
        // Control + <SPACE>
        if (ctrl && !alt && pressed) {
            if (keyCode == KeyEvent.VK_SPACE) {
            	Plaf.togglePrintDialog();
            }
        }
        
        // Panel (wrapped Container derived classes)
        PPanel p = PPanel.getPanelFromComponent(c);

        // Exact class match, so subclasses of TerminalWindow do not count.
        boolean isTerminalWindow = c.getClass().equals(TerminalWindow.class) && p != null
                && p.multipleTerminalWindow != null;

        // SHIFT events leave the ALT state untouched. ALT, SHIFT, then releasing ALT still
        // activates, and the SHIFT state then asks for a popup.
        if (keyCode != KeyEvent.VK_SHIFT) {
            // "ALT" key track. Make sure not to handle menu activation if ALT
            // was pressed together with some other key
            if (keyCode == KeyEvent.VK_ALT && !ctrl) {
                if (pressed) {
                    // ALT is not armed while a menu path is already selected, so pressing ALT
                    // inside an open menu does not re-open it.
                    altMenuArmed = !hasSelectedMenuPath();
                    if (altMenuArmed) {
                        // For tracking ALT+TAB. If we see a change in focused window the
                        // menu activation state will be reset
                        Window window = SwingUtilities.windowForComponent(c);
                        if (window != trackedWindow) {
                            if (trackedWindow != null)
                                trackedWindow.removeWindowListener(this);
                            trackedWindow = window;
                            if (trackedWindow != null)
                                trackedWindow.addWindowListener(this);
                        }
                    }
                } else if (id == KeyEvent.KEY_RELEASED && altMenuArmed) {
                    // Release of an armed ALT becomes a group activation; disarming stops it from
                    // firing twice.
                    groupActivated = true;
                    altMenuArmed = false;
                }

            } else {
                // Any other key, including KEY_TYPED events whose key code is undefined, disarms
                // ALT.
                altMenuArmed = false;
            }
        }

        // Type-ahead...
        if (handleTypeAhead(p, c, e))
            return;

        // ALT tracking runs before the type-ahead hook, so queued keys still update the ALT state.
        // While the panel is being disposed, only default processing applies, and a locked panel
        // swallows every event, typed ones included.
        if (p != null) {
            if (p.isDisposeInProgress()) {
                if (!e.isConsumed())
                    super.processKeyEvent(c, e);
                return;
            }

            // Intercept keys for locked panels
            if (p.isPanelLocked()) {
                e.consume();
                return;
            }
        }

        // Null when c is not inside a control of a PJPanel; the control-specific stages below are
        // then skipped.
        PControl thisCtrl = getPControl(c);
        
        // Intercept menu "accelerators" and dispatch menu / group processing
        if (pressed) {
            // While a menu path is selected, presses go to the menu key router first. Combo
            // controls are exempt and keep their keys.
            if ((thisCtrl == null || thisCtrl.getType() != PControl.TYPE_COMBO) && hasSelectedMenuPath()) {
                PanelKeyRouter.processMenuKey(p, e);
                if (e.isConsumed())
                    return;
            }
        }

        // Menu/popups
        if (p != null) {
            // Terminal windows get the raw event through their own handler and always return here,
            // so a lone ALT never opens a menu from them. ALT itself is consumed to keep it from
            // the default processing.
            if (p.multipleTerminalWindow != null && isTerminalWindow) {
                TerminalWindow tw = (TerminalWindow) c;
                tw.processKeyEvent0(e);
                if (keyCode == KeyEvent.VK_ALT)
                    e.consume();
                else if (!e.isConsumed())
                    super.processKeyEvent(c, e);
                return;

            } else {
                // A group activation or a context-menu key press opens a popup when SHIFT is down
                // or the context key was used; otherwise it opens the menu bar. If showMenuOrPopup
                // returns false, the event continues.
                boolean contextMenu = Phantom.isContextMenu(e);
                if ((groupActivated || (pressed && contextMenu))
                        && showMenuOrPopup(p, thisCtrl, shift || contextMenu)) {
                    e.consume();
                    return;
                }
            }
        }

        if (thisCtrl != null) {
            // Intercept CR inside multi-line control
            if (pressed && thisCtrl instanceof CMLE && keyCode == KeyEvent.VK_ENTER) {
                super.processKeyEvent(c, e);
                return;
            }

            // Numeric keypad + and - in fields with numLock handling
            if (thisCtrl instanceof TextFieldControl && ((TextFieldControl) thisCtrl).numLock) {
                if (keyCode == KeyEvent.VK_ADD) {
                    e.consume();
                    if (pressed) {
                    	pendingKeyChar = '+';
                    	pendingFocusComponent = c;
                    	EventQueue.invokeLater(this);
                    }
                	return;
                } else if (keyCode == KeyEvent.VK_SUBTRACT) {
                	e.consume();
   	                if (pressed) {
	    				JTextComponent tc = (JTextComponent) c;
						Document d = tc.getDocument();
						try {
							// A failed insert is ignored; the focus still moves on.
							d.insertString(d.getLength(), "-", null);
                		} catch (Exception ex) {}
                		pendingKeyChar = '-';
                		pendingFocusComponent = c;
                		EventQueue.invokeLater(this);
                    }
                    return;
                }
            }

            // Shortcuts act only on KEY_PRESSED. Released and typed events go straight to the
            // navigation stage.
            if (pressed) {
                // Native CUT/COPY/PASTE/UNDO/REDO
                if (c instanceof JTextComponent) {
                    JTextComponent tc = (JTextComponent) c;

                    if (!alt) {
                        // Ctrl+Insert copies without consuming, so the panel still sees the key
                        // afterwards.
                        if (ctrl && !shift && (keyCode == KeyEvent.VK_INSERT)) {
                            tc.copy();

                        } else if (ctrl && !shift && (keyCode == KeyEvent.VK_INSERT)) {
                            tc.paste();

                        } else if (!ctrl && shift && (keyCode == KeyEvent.VK_DELETE)) {
                            // Shift+Delete cuts, again without consuming.
                            tc.cut();

                        } else if (ctrl && !shift) {
                            // Only entry fields, text areas and list box cell editors carry an
                            // undo manager here. For other text components Ctrl+Z and Ctrl+Y fall
                            // through.
                            UndoManager undoManager = null;

                            if (tc instanceof PJEntryField) {
                                PJEntryField entryField = (PJEntryField) tc;
                                undoManager = entryField.undoManager;

                            } else if (tc instanceof PJTextArea) {
                                PJTextArea utc = (PJTextArea) tc;
                                undoManager = utc.undoManager;

                            } else if (tc instanceof PJListBox.CellEditor) {
                                PJListBox.CellEditor listBoxCellEditor = (PJListBox.CellEditor) tc;
                                undoManager = listBoxCellEditor.undoManager;
                            }

                            if (undoManager != null) {
                                // Ctrl+Z undoes and Ctrl+Y redoes. An empty history is ignored,
                                // but the key is consumed either way.
                                if (keyCode == KeyEvent.VK_Z) {
                                    try {
                                        undoManager.undo();
                                    } catch (CannotUndoException e2) {
                                    }

                                    e.consume();
                                    return;

                                } else if (keyCode == KeyEvent.VK_Y) {
                                    try {
                                        undoManager.redo();
                                    } catch (CannotRedoException e2) {
                                    }

                                    e.consume();
                                    return;
                                }
                            }
                        }
                    }
                }

                // Multi-line labels copy on Ctrl+Insert or Ctrl+C and consume the key.
                if (c instanceof PJMuLineLabel) {
                    PJMuLineLabel mll = (PJMuLineLabel) c;

                    if (((keyCode == KeyEvent.VK_INSERT) || (keyCode == KeyEvent.VK_C)) && ctrl && !shift && !alt) {
                        mll.copy();
                        e.consume();
                        return;
                    }
                }

                // If a combo box is expanded ESC and ENTER will close it
                
                if (thisCtrl instanceof ComboBoxControl) {
                    // Escape or Enter only closes an expanded combo popup. With the popup hidden,
                    // they fall through to the panel handler below.
                    if (keyCode == KeyEvent.VK_ESCAPE || keyCode == KeyEvent.VK_ENTER) {
						PJComboBox comboBox = (PJComboBox)thisCtrl.getComponent();
						if (comboBox.isPopupVisible()) {
							comboBox.hidePopup();
							e.consume();
							return;
						}
                    }
                }

                // Give panel a chance to handle events
                thisCtrl.getPPanel().processKeyPressed(e, thisCtrl, true);
                if (e.isConsumed())
                    return;
            }

            // Tab is also recognised by its '\t' key char, so the KEY_TYPED of a Tab is caught as
            // well.
            boolean isUpkey = keyCode == KeyEvent.VK_UP;
            boolean isDownKey = keyCode == KeyEvent.VK_DOWN;
            boolean isLeftKey = keyCode == KeyEvent.VK_LEFT;
            boolean isRightKey = keyCode == KeyEvent.VK_RIGHT;
            boolean isTabKey = (keyCode == KeyEvent.VK_TAB) || (e.getKeyChar() == '\t');

            // Group control processing
            if (isUpkey || isDownKey || isLeftKey || isRightKey || isTabKey) {
                // Tab is always consumed (press, release, typed), so default traversal never sees
                // Tab inside a control. Ctrl+Tab and Alt+Tab are consumed without moving the
                // focus.
                boolean eat = false;

                if (isTabKey) {
                    eat = true;
                    
                    if (pressed && !ctrl && !alt) {
                        if (shift)
                            focusPreviousControl(c, e);
                        else
                            focusNextControl(c, e);
                    }

                } else if (isRightKey || isLeftKey) {
                    // Left and Right act only on buttons, check boxes and radio buttons.
                    eat = handleHorizontalKey(thisCtrl, e, isRightKey, pressed);

                } else {
                    // Up and Down also move through input fields.
                    eat = handleVerticalKey(thisCtrl, e, isDownKey, pressed);
                }

                if (eat)
                    e.consume();

                // Arrow keys return here even when not consumed, so they never reach the default
                // processing for a control.
                return;

            } // Group control
        	
        } else if ((c instanceof JRootPane) && pressed) {
        	// Dispatch keyboard events for the panel at the top of the RootPanes
            JRootPane rp = (JRootPane) c;
            // The first child of the content pane is taken as the panel. p is reset so that a
            // panel found from c earlier is not reused.
            Container cp = rp.getContentPane();
            if (cp.getComponentCount() > 0) {
            	Container top = (Container) cp.getComponent(0);
            	p = null;
            	if (top instanceof PJPanel)
            		p = ((PJPanel) top).getPPanel();
            	else if (top instanceof PJScrollPane)
            		p = ((PJScrollPane) top).getPPanel();
                if (p != null && !p.isDisposeInProgress()) {
                    // Must check for menu activation here as well...
                    if (groupActivated && showMenuOrPopup(p, null, shift)) {
                        e.consume();
                        return;
                    }

                    // The panel handles the key with no control attached.
                    p.processKeyPressed(e, null, true);
                    if (e.isConsumed())
                        return;
                }
            }
        }

        // Tab outside a control clears any menu selection.
        if (keyCode == KeyEvent.VK_TAB || e.getKeyChar() == '\t')
            clearSelectedMenuPath();

        // Walks up from c to the first PJFrame, or SessionDesktop, that yields a panel. A desktop
        // without its own panel falls back to the session's application panel.
        if (pressed || groupActivated) {
	        // Only the first panel found up the component hierarchy gets the key
            Component cont = c;

            while (cont != null) {
                p = null;
            	if (cont instanceof PJFrame) {
            		p = ((PJFrame) cont).getPPanel();
            	} else if (cont instanceof SessionDesktop) {
            		p = ((SessionDesktop) cont).getPanel();
            		if (p == null) {
            			SessionManager sm = ((SessionDesktop) cont).getSessionManager();
            			if (sm != null)
            				p = sm.getApplicationPanel();
            		}
            	}
            	
                if (p != null) {
                    // Only a usable application panel handles the key. Any other panel found, or
                    // one that is disposing, locked or behind a message box, just ends the walk.
                    if (p.isApplicationPanel() && !p.isDisposeInProgress() && !p.isPanelLocked() && !p.getPhantomApplet().isMessageBoxDisplayed()) {
                        // Menu/popups, must also check for menu activation here
                        // as well...
                        if (groupActivated) {
                            if (showMenuOrPopup(p, null, shift))
                                e.consume();

                        } else {
                            // Let the application panel process the key
                            p.processKeyPressed(e, null, true);
                        }

                        if (e.isConsumed())
                            return;
                    }

                    break; // Bail out on first available panel
                }
            	
                cont = cont.getParent();
            }
        }

        // Whatever no stage consumed falls back to DefaultFocusManager.
        if (!e.isConsumed())
            super.processKeyEvent(c, e);
    }

    /**
     * For a popup request the order is: the control's own popup, then the panel menu if it is
     * flagged as a popup, then the owning notebook panel's popup menu, then PJPopupMenu.show. A
     * popup is centred on its parent; a 400x300 parent gives (200,150). Otherwise the menu bar of
     * the application panel is used first, else that of the notebook or plain panel, but only when
     * that menu is not popup-only. Returns whether something was shown.
     */
    private static boolean showMenuOrPopup(PPanel p, PControl ctrl, boolean popupRequest) {
        PMenu menu = null;
        
        // Popup
    	if (popupRequest) {
            // Control gets first choice
    		if (ctrl != null && ctrl.showPopupMenu())
    			return true;

    		// Panel (or notebook)
            Component popupParent = p.getContainer();
            // With a control, the popup is centred on the control rather than on the panel
            // container.
            if (ctrl != null)
            	popupParent = ctrl.getComponent();

            menu = p.getMenu();
            Dimension sz = popupParent.getSize();

            if (menu != null && menu.isMenuAsPopupMenu()) {
            	menu.showPopupMenu(popupParent, sz.width / 2, sz.height / 2);
                return true;
            }
            
            if (p.isNoteBookPage()) {
                menu = p.getNoteBook().getPPanel().getMenu();
                if (menu != null && menu.isMenuAsPopupMenu()) {
                	menu.showPopupMenu(popupParent, sz.width / 2, sz.height / 2);
                    return true;
                }
            }

            return PJPopupMenu.show(p, popupParent, sz.width / 2, sz.height / 2);
        }

    	// Top menu    	
        // Layer order: 1. Application panel, 2. Notebook panel, 3. Plain panel
        PPanel nonModalContext = p.getSessionManager().getApplicationPanel();
        if (nonModalContext != null) {
        	menu = nonModalContext.getMenu();
        } else {
	        // Outside an application context, a notebook page defers to the panel that holds the
	        // notebook.
	        NotebookControl nc = p.getNoteBook();
	        if (nc != null)
	        	p = nc.getPPanel();
        	menu = p.getMenu();
        }

        if (menu != null && !menu.isMenuAsPopupMenu()) {
            menu.activateBar();
            return true;
        }

        return false;
    }

    // Left/Right moves the focus within the control's group
    private boolean handleHorizontalKey(PControl thisCtrl, KeyEvent e, boolean right, boolean pressed) {
        switch (thisCtrl.getType()) {
            case PControl.TYPE_BUTTON:
            case PControl.TYPE_CHECK:
            case PControl.TYPE_RADIO:
                if (pressed)
                    cycleFocusInGroup(thisCtrl, e, right);
                return true;

            default:
                return false;
        }
    }

    /**
     * Any failure while clearing the menu selection is ignored.
     */
    public static void clearSelectedMenuPath() {
        try {
            MenuSelectionManager.defaultManager().clearSelectedPath();
        } catch (Throwable t) {
        }
    }

    /**
     * True while any menu or popup has a selected path.
     */
    static boolean hasSelectedMenuPath() {
        MenuElement[] p = MenuSelectionManager.defaultManager().getSelectedPath();
        return p.length > 0;
    }
 
    // Up/Down moves the focus within the control's group
    private boolean handleVerticalKey(PControl thisCtrl, KeyEvent e, boolean down, boolean pressed) {
        switch (thisCtrl.getType()) {
        case PControl.TYPE_INOUT:
        case PControl.TYPE_BUTTON:
        case PControl.TYPE_CHECK:
        case PControl.TYPE_RADIO:
            if (pressed)
                cycleFocusInGroup(thisCtrl, e, down);
            return true;

        default:
            return false;
        }
    }

    /**
     * A group runs from a control flagged isNewGroup up to the control before the next such flag.
     * Down scans forward and stops at the next group start, so there is no wrap. Up does nothing
     * at a group start; otherwise it scans back and may land on the start itself. Tab-skipped
     * controls are passed over, and a focused radio button is clicked so selection follows focus.
     * Example: group 3..5, next group at 6; Down from 5 does nothing, Up from 4 focuses 3.
     */
    private void cycleFocusInGroup(PControl thisCtrl, KeyEvent ke, boolean down) {
        PControl oldControl = thisCtrl;
        PPanel p = thisCtrl.getPPanel();

        if (down) { // Down/Right
            int size = p.getControlCount();

            for (int i = thisCtrl.getIndex() + 1; i < size; i++) {
                PControl ctrl = p.getControl(i);

                if (ctrl.isNewGroup()) // "Last is first"
                    break;

                if (focusControl(ctrl, ke, oldControl, true, true)) {
                    if (ctrl instanceof RadioButtonControl)
                    	((RadioButtonControl) ctrl).click();
                    break;
                }
            }

        } else { // Up/Left
            if (thisCtrl.isNewGroup())
                return;

            int i = thisCtrl.getIndex();

            while (--i >= 0) {
                PControl ctrl = p.getControl(i);

                if (focusControl(ctrl, ke, oldControl, true, true)) {
                    if (ctrl instanceof RadioButtonControl)
                        ((RadioButtonControl) ctrl).click();

                    break;
                }

                if (ctrl.isNewGroup()) // "Last is first"
                    break;
            }
        }
    }

    /**
     * Walks up the parents from c. The first PJPanel with a PPanel is asked for the control of its
     * direct child on that path. The walk returns null on reaching a Window, a JInternalFrame or
     * the top of the hierarchy; a PJPanel without a PPanel is passed over.
     */
    public static PControl getPControl(Component c) {
        if (c == null)
            return null;

        while (true) {
            Component parent = c.getParent();
            
            if (parent == null)
                return null;

            if (parent instanceof Window)
                return null;

            if (parent instanceof JInternalFrame)
                return null;
            
            if (parent instanceof PJPanel) {
                PPanel pp = ((PJPanel) parent).getPPanel();

                if (pp != null)
                    return pp.getControl(c);
            }

            c = parent;
        }
    }

    /**
     * Moves the focus to the next component, using the panel's control order
     * when this focus manager is installed.
     */
    public static boolean focusNextComponent2(Component c) {
        // Returns false only when no manager is installed. For this manager, a synthetic Tab press
        // is built so defocus checks see a Tab.
        FocusManager fm = FocusManager.getCurrentManager();

        if (fm == null)
            return false;

        if (fm instanceof PFocusManager) {
            KeyEvent ke = new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_TAB, '\t');
            ((PFocusManager) fm).focusNextControl(c, ke);

        } else {
        	fm.focusNextComponent(c);
        }

        return true;
    }

    /**
     * Gives access to the default forward focus traversal of the super class.
     */
    public void super_focusNextComponent(Component c) {
    	super.focusNextComponent(c);
    }

    /**
     * Advance focus in active panel
     */
    @Override
    public void focusNextComponent(Component c) {
        // Routed through the control order, with no key event.
        focusNextControl(c, null);
    }
    
    /**
     * Without a control, the default traversal is used. A notebook control hands the focus to the
     * first focusable control of its selected page. On a page, the search runs forward without
     * wrapping; once exhausted, it continues after the notebook in the outer panel with wrapping,
     * or to the notebook itself if nothing follows. Plain panels wrap around. If nothing is found,
     * only a list box defocus is attempted.
     */
    private void focusNextControl(Component c, KeyEvent ke) {
        PControl ctrl = getPControl(c);

        if (ctrl == null) {
            super.focusNextComponent(c);
            return;
        }

        PPanel p; // New panel
        PControl oldControl = ctrl;
        PControl nextCtrl = null;

        // Is this a notebook, then find first field in the selected page
        if (ctrl instanceof NotebookControl) {
            PPanel tabPanel = ((NotebookControl) ctrl).getSelectedPanel();
            nextCtrl = findNextControl(null, tabPanel, ke, false);

            if (nextCtrl != null) {
                focusControl(nextCtrl, ke, oldControl, true, true);
                return;
            }
        }

        p = ctrl.getPPanel();

        if (!p.isNoteBookPage()) // No tabs
            nextCtrl = findNextControl(ctrl, p, ke, true);

        else {
            // Is this the last control in tab
            nextCtrl = findNextControl(ctrl, p, ke, false);

            if (nextCtrl == null) {
                // When nothing follows the notebook in its panel, the notebook control itself
                // takes the focus.
                nextCtrl = p.getNoteBook();
                PControl afterNotebook = findNextControl(nextCtrl, nextCtrl.getPPanel(), ke, true);

                if (afterNotebook != null)
                    nextCtrl = afterNotebook;
            }
        }

        if (nextCtrl != null) {
            focusControl(nextCtrl, ke, oldControl, true, true);
        } else
            deFocusListBox(ke, oldControl);
    }

    /**
     * From a sorted list inside a panel, find first instance which accepts focus
     *
     * @param ctrl       Starting control, or null to start at the top
     * @param p          Panel to search
     * @param cycle      Will search ctrl --> end --> start
     */
    private static PControl findNextControl(PControl ctrl, PPanel p, KeyEvent e, boolean cycle) {
        // Search only: focusControl is called with focus false, so nothing moves here. With ctrl
        // null, the search starts at index 0 and never wraps. Example: size 5, current 2, cycle
        // true tries 3, 4, 0, 1 and stops at 2; without cycle it tries 3 and 4, wraps to 0, sees 0
        // <= 2 and returns null.
        int size = p.getControlCount();
        int oldIndex = -1, newIndex = -1;

        if (ctrl == null) { // Start at top
            cycle = false;
        } else {
            oldIndex = newIndex = ctrl.getIndex();
        }

        // From a radio button, the rest of its group is skipped. With group 4..6 and a new group
        // at 7, newIndex becomes 6, so the search starts at 7.
        if (ctrl != null && ctrl instanceof RadioButtonControl) {
            // Skip all components in a button radio group
            for (int i = oldIndex + 1; i < size; i++) {
                ctrl = p.getControl(i);

                if (ctrl.isNewGroup()) {
                    newIndex = i - 1;
                    break;
                }
            }
        }

        if (size == 0)
            return null;
        else if ((size == 1) && (ctrl instanceof FieldCheck) && !p.isNoteBookPage()) {
            return ctrl;

        } else {
            for (int i = (newIndex + 1) % size; i != oldIndex; i++) {
                if (i == size) { // Cycle...
                    if (oldIndex == -1)
                        return null;
                    i = 0;
                }

                if (!cycle && i <= oldIndex)
                    break;

                ctrl = p.getControl(i);

                // The found control is swapped for the selected radio button of its group when one
                // is usable.
                if (focusControl(ctrl, e, true, false)) {
                    ctrl = findNavigableControl(ctrl, +1);

                    return ctrl;
                }
            }
        }

        return null;
    }

    /**
     * Gives access to the default backward focus traversal of the super class.
     */
    public void super_focusPreviousComponent(Component c) {
    	super.focusPreviousComponent(c);
    }

    /**
     * Move focus back
     */
    @Override
    public void focusPreviousComponent(Component c) {
        // Routed through the control order, with no key event.
        focusPreviousControl(c, null);
    }

    /**
     * On a notebook page, the search runs backwards without wrapping and falls back to the
     * notebook control. In a plain panel it wraps. When it lands on a notebook, the focus goes to
     * the last focusable control of the selected page, if there is one. If nothing is found, only
     * a list box defocus is attempted.
     */
    private void focusPreviousControl(Component c, KeyEvent ke) {
        PControl ctrl = getPControl(c);

        if (ctrl == null) {
            super.focusPreviousComponent(c);
            return;
        }

        PControl oldControl = ctrl;
        PPanel p = ctrl.getPPanel();
        PControl nextCtrl;

        if (p.isNoteBookPage()) { // Tabbed panel page
            nextCtrl = findPreviousControl(ctrl, p, ke, false);
            if (nextCtrl == null) {
                nextCtrl = p.getNoteBook();
            }

        } else {
            nextCtrl = findPreviousControl(ctrl, p, ke, true);

            if (nextCtrl instanceof NotebookControl) {
                PPanel tabPanel = ((NotebookControl) nextCtrl).getSelectedPanel();
                PControl lastOnPage = findPreviousControl(null, tabPanel, ke, false);

                if (lastOnPage != null)
                    nextCtrl = lastOnPage;
            }
        }

        if (nextCtrl != null) {
            focusControl(nextCtrl, ke, oldControl, true, true);
        } else
            deFocusListBox(ke, oldControl);
    }

    /**
     * Leave list box (listboxes typically steals the focus)
     * @param ke      Should be tab
     * @param ctrl    Old control, must be listbox
     */
    private static void deFocusListBox(KeyEvent ke, PControl ctrl) {
        // Acts only for a list box leaving on a Tab that the list box allows, and passes that Tab
        // to the list box's setFocus.
        if (ctrl instanceof CListBox) {
            if (ke != null && (ke.getKeyCode() == KeyEvent.VK_TAB)) {
                if ((((CListBox) ctrl).isDeFocusAllowed(ke, ctrl)))
                    ctrl.setFocus(ke);
            }
        }
    }

    /**
     * From a sorted list inside a panel, find first instance which accepts focus,
     * searching backwards.
     * Pass ctrl==null to search from end inside panel.
     */
    private static PControl findPreviousControl(PControl ctrl, PPanel p, KeyEvent e, boolean cycle) {
        // With ctrl null, the search starts past the end (oldIndex = size), so it never hits
        // oldIndex and ends with null below index 0. Example: size 5, current 1 with cycle tries
        // 0, wraps to 4, then 3 and 2, and stops at 1.
        int size = p.getControlCount();
        int oldIndex, newIndex;

        if (ctrl == null) { // All the way down
            oldIndex = size;
            newIndex = size;
            cycle = false;

        } else {
            oldIndex = ctrl.getIndex();
            newIndex = oldIndex;
        }

        // From a radio button inside a group, the search restarts before the group's first member.
        // With group 4..6 and the current control at 6, newIndex becomes 4 and the search begins
        // at 3.
        if (ctrl != null && ctrl instanceof RadioButtonControl) {
            if (!ctrl.isNewGroup()) {
                for (int i = oldIndex; --i >= 0;) {
                    ctrl = p.getControl(i);
                    if (ctrl.isNewGroup()) {
                        newIndex = i;
                        break;
                    }
                }
            }
        }

        if (size == 0)
            return null;
        else {
            for (int i = newIndex - 1; i != oldIndex; i--) {
                if (i < 0) { // Cycle
                    if (cycle)
                        i = size - 1;
                    else
                        return null;
                }

                // After a wrap, the index may equal the starting control directly, for example
                // when it is the last one, so this stops the search.
                if (i == oldIndex)
                    return null;

                ctrl = p.getControl(i);

                if (focusControl(ctrl, e, true, false)) {
                    ctrl = findNavigableControl(ctrl, -1);

                    return ctrl;
                }
            }
        }

        return null;
    }

    // Within a radio button group, prefer the selected and usable radio button
    // in the given direction; otherwise the control itself is returned
    private static PControl findNavigableControl(PControl ctrl, int dir) {
        // Forward: it looks after ctrl, up to the next group start, and returns the first
        // selected, visible and enabled radio button, skipping tab-skipped ones. Example: landing
        // on 7, the start of group 7..9, with 9 selected returns 9. Backward: it looks before
        // ctrl, including the group start. When nothing qualifies, ctrl itself is returned.
        if (ctrl instanceof RadioButtonControl) {
            PPanel p = ctrl.getPPanel();
            int size = ctrl.getPPanel().getControlCount();
            int index = ctrl.getIndex();

            if (dir > 0) {
                for (int j = index + 1; j < size; j++) {
                    PControl nextCtrl = p.getControl(j);

                    if (nextCtrl.isNewGroup()) // Empty group
                        break;

                    if (nextCtrl.isTabSkipped())
                        continue;

                    if ((nextCtrl instanceof RadioButtonControl)) {
                        if (((RadioButtonControl)nextCtrl).isSelected()) {
                            Component c = nextCtrl.getComponent();

                            if (c.isVisible() && c.isEnabled()) {
                                return nextCtrl;
                            }
                        }
                    }
                }

                return ctrl;

            } else { // 'up'
                for (int i = index; --i >= 0;) {
                    PControl prevCtrl = p.getControl(i);

                    if ((prevCtrl instanceof RadioButtonControl)
                        && (((RadioButtonControl)prevCtrl).isSelected())) {

                        Component c = prevCtrl.getComponent();

                        if (c.isVisible() && c.isEnabled()) {
                            return prevCtrl;
                        }
                    }

                    if (prevCtrl.isNewGroup()) // Empty group
                        break;
                }
            }
        }

        return ctrl;
    }

    /*****
    ** API
    *****/

    /**
     * Focus control
     */
    public static boolean focusControl(PControl pCtrl) {
        // Moves the focus with no key event and no tab filtering.
        return focusControl(pCtrl, null, null, false, true);
    }

    /**
     * Focus control
     */
    public static boolean focusControl(PControl pCtrl, KeyEvent keyEvent) {
        return focusControl(pCtrl, keyEvent, null, false, true);
    }

    /**
     * See next
     */
    public static boolean focusControl(PControl pCtrl, KeyEvent keyEvent, boolean tabOnly, boolean focus) {
        return focusControl(pCtrl, keyEvent, null, tabOnly, focus);
    }

    /**
     * A help method to get all focus handling of a JComponent in order.
     *
     * @param pCtrl        Control to set focus
     * @param keyEvent     Key event that caused the focus change, may be null
     * @param oldControl   Used when focus is criticized by a FieldCheck in case a deFocus attempt was made
     * @param tabOnly      Fail if control skips tab
     * @param focus        Really move the focus; otherwise only check that the control can take it
     */
    public static boolean focusControl(PControl pCtrl, KeyEvent keyEvent, PControl oldControl, boolean tabOnly, boolean focus) {
        // Do not try to grab the focus twice
        if (pCtrl == oldControl && !(oldControl instanceof FieldCheck))
            return true;

        if (tabOnly && pCtrl.isTabSkipped())
            return false;

        // Component checks below apply whether focus is true or false.
        Component c = pCtrl.getComponent();

        // Non-editable text components do not take the focus
        if (c instanceof JTextComponent) {
            JTextComponent tc = (JTextComponent) c;
            // Non-editable text components are refused even during a search.
            if (!tc.isEditable())
                return false;
        }

        // Point at inner component when set by container
        if (c instanceof JComponent && c.isVisible() && c.isEnabled()) {
            JComponent jc = (JComponent) c;
            if (jc.isFocusTraversable()) {
                // A next-focusable component is used only when it lies inside jc, so that inner
                // component takes the focus instead.
                Component inner = jc.getNextFocusableComponent();

                if (inner != null) {
                    if (inner instanceof JComponent) {
                        if (SwingUtilities.isDescendingFrom(inner, jc))
                            jc = (JComponent) inner;
                    }
                }

                if (focus) {
                    // The old control may refuse to give up the focus
                    if (oldControl != null && oldControl instanceof FieldCheck
                            && !((FieldCheck)oldControl).isDeFocusAllowed(keyEvent, pCtrl))
                        return true;

                    pCtrl.makeControlVisible();

                    PPanel p = pCtrl.getPPanel();
                    // The panel records the component before the focus request.
                    p.setFocusComponent(jc);
                    
                    // The control's own setFocus is tried first. When it returns false, the
                    // generic Plaf focus request is used.
                    if (!pCtrl.setFocus(keyEvent))
                        setFocus(jc);
                }

                return true;
            }
        }

        return false;
    }
    
    public static void setFocus(JComponent jc) {
        Plaf.setFocus(jc);
    }

    // Type-ahead: while the session is locked (or a play-back is running) key events
    // are queued. When the session is released a play-back thread reposts them to the
    // current focus owner once the system event queue has settled.

    private int typeAheadMode = -1;
    
    /**
     * True from the start of play-back until the queue drains or is dropped. New keys are queued
     * meanwhile, so typing order is kept.
     */
    private boolean playingBack;
    /**
     * Shared by the event thread and the play-back thread; every compound access is inside a
     * synchronized block on it.
     */
    private final Vector<KeyEvent> typeAheadQueue = new Vector<KeyEvent>();
    /**
     * Set only when type-ahead is enabled.
     */
    private EventQueue systemEventQueue;
    /**
     * Written on the event thread by the probe and read by the play-back thread.
     */
    private boolean queuedEventPending;
    /**
     * Selects the probe's mode: true checks for waiting events, false snapshots the focus owner.
     */
    private boolean checkingQueue;
    private Component focusOwnerSnapshot;
    /**
     * Always run through invokeAndWait, so the event queue and the focus owner are read on the
     * event thread.
     */
    private final Runnable focusOwnerProbe = new Runnable() {
        @Override
        public void run() {
    		if (checkingQueue)
    			queuedEventPending = systemEventQueue.peekEvent() != null;
    		else
    			focusOwnerSnapshot = Plaf.plaf.getFocusOwner();
        }
    };

    /**
     * A running play-back thread then finds the queue empty and exits. An event it has already
     * taken may still be posted.
     */
    void cancelPlayBack() {
        playingBack = false;
        typeAheadQueue.removeAllElements();
    }

    /**
     * Reads the TYPEAH parameter once; -1 means not read yet. Only a value of 1 enables
     * type-ahead, and any failure while reading disables it.
     */
    private void initTypeAhead() {
    	if (typeAheadMode < 0) {
	    	try {
	    		typeAheadMode = phantom.getValueParameter("TYPEAH") == 1 ? 1 : 0;
		        if (typeAheadMode == 1) {
		        	systemEventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
		            System.out.println("Type-ahead enabled");
		        }
		    } catch (Throwable t) {
		        typeAheadMode = 0;
		    }
    	}
    }
    
    /**
     * While play-back runs or the session is locked, the event is queued and consumed, and
     * processKeyEvent stops there. PKeyEvent instances are never queued.
     */
    private boolean handleTypeAhead(PPanel p, Component c, KeyEvent event) {
    	initTypeAhead();
    	if (typeAheadMode == 0)
    		return false;
    	if (event instanceof PKeyEvent)
    		return false;
    	synchronized (typeAheadQueue) {
    		if (playingBack || phantom.sessionManager.isSessionLocked()) {
    			typeAheadQueue.addElement(event);
    			event.consume();
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Releases a backlog of queued key events in a separate play-back thread.
     */
    void onSessionLock(boolean open) {
    	// Play-back starts only on a call with open false. At most one play-back thread runs, and
    	// none starts for an empty queue.
    	initTypeAhead();
    	if (typeAheadMode == 0)
    		return;
		if (open)
			return;
        synchronized (typeAheadQueue) {
        	if (playingBack || typeAheadQueue.size() == 0)
        		return;
        	playingBack = true;
        }
        Runnable playBack = new Runnable() {
            @Override
            public void run() {
            	// The first 16 passes only probe and yield before any event is posted, so pending
            	// work on the event thread settles first.
            	int timeoutWait = 16;
		        while (true) {
            		synchronized (typeAheadQueue) {
		        		if (typeAheadQueue.size() == 0) {
		                	playingBack = false;
		        			break;
		        		}
                	}
            		
            		// Allow Swing queue events
            		checkingQueue = true;
            		try {
            			// If the system event queue has events waiting, the thread yields and
            			// retries. Focus changes are then processed before the next key is posted.
            			EventQueue.invokeAndWait(focusOwnerProbe);
            		} catch (Exception ex) {}
            		checkingQueue = false;
                	if (timeoutWait-- > 0) {
                		Thread.yield();
                    	continue;
                	}
        			if (queuedEventPending) {
        				// yield for events on the system event queue,
        				// i.e. allow Swing to process focus change
        				Thread.yield();
        				continue;
                	}
                	
                	KeyEvent nextEvent;
                	synchronized (typeAheadQueue) {
                		if (typeAheadQueue.size() == 0)
                			continue;
                		// Takes the oldest event first, so keys replay in typing order.
                		nextEvent = typeAheadQueue.firstElement();
                		typeAheadQueue.removeElementAt(0);
                	}
                	// The focus owner is probed up to 11 times, at tries 0 to 10. If none appears,
                	// the rest of the queue is dropped and play-back ends.
                	int tries = 0;
                	
                	// Wait for a focus owner to post the event to
                	while (true) {
                		try {
                			EventQueue.invokeAndWait(focusOwnerProbe);
                		} catch (Exception ex) {}
                    	if (focusOwnerSnapshot != null) {
                    		Component c = focusOwnerSnapshot;
                    		focusOwnerSnapshot = null;
                    		// A copy aimed at the current focus owner is posted to the system
                    		// queue, so it goes through normal dispatch again.
                    		systemEventQueue.postEvent(Plaf.copyKeyEvent(c, nextEvent));
                    		break;
                    	}
                		if (tries == 10) {
                			// Give up and drop the queue
                			synchronized (typeAheadQueue) {
                				typeAheadQueue.removeAllElements();
                				playingBack = false;
                			}
                			return;
                		}
                    	Thread.yield();
                    	++tries;
                	}
                }
            }
        };
        // Runs on its own thread so the waits and yields never block the event thread.
        new Thread(playBack, "PlayBack").start();
    }
    
    @Override
    public boolean compareTabOrder(Component c1, Component c2) {
        // Two controls in the same panel compare by control index. Any other pair uses the default
        // order, and an exception there counts as true.
        PControl control1 = getPControl(c1);

        if (control1 != null) {
            PControl control2 = getPControl(c2);

            if ((control2 != null) && (control1.getPPanel() == control2.getPPanel()))
                return control1.getIndex() < control2.getIndex();
        }

        try {
            return super.compareTabOrder(c1, c2);
        }
        catch (Exception x) {
        	if (Phantom.isVerbose)
        		x.printStackTrace(System.err);
            return true;
        }
    }

    // Guards against re-entrant traversal calls for the same container/component
    private Container firstTraversalContainer;
    private Container lastTraversalContainer;
    private Container afterTraversalContainer;
    /**
     * Paired with the container, so the guard matches a repeated call for the same component only.
     */
    private Component afterTraversalComponent;
    private Container beforeTraversalContainer;
    private Component beforeTraversalComponent;
    
    /**
     * Prevent super implementation from throwing exception. 
     */
    @Override
	public Component getFirstComponent(Container aContainer) {
        // The outermost call owns the guard and clears it in finally. A nested call for the same
        // container returns null instead of recursing, while a nested call for another container
        // proceeds without owning the guard. Inside a panel, the first focusable control by index
        // is returned, or null if there is none.
        boolean localContainer = false;
        
        if (firstTraversalContainer == null) {
            firstTraversalContainer = aContainer;
            localContainer = true;

        } else if (firstTraversalContainer == aContainer) {
			return null;
        }

        try {
        	PPanel panel = PPanel.getPanelFromComponent(aContainer);
        	
        	if (panel == null)
        		return super.getFirstComponent(aContainer);
        	
    		PControl p = findNextControl(null, panel, null, false);
        	
            if (p == null)
                return null;
            
            return p.getComponent();
            
    	} catch (Exception x) {
    		if (Phantom.isVerbose)
    			x.printStackTrace(System.err);
    		return null;
    	} finally {
            if (localContainer)
            	firstTraversalContainer = null;
    	}
    }

    /**
     * Prevent Swing from throwing exception if invoked at an unsuitable time (i.e. when
     * the panel container is empty).
     */
    @Override
    public Component getLastComponent(Container aContainer) {
        // Same guard scheme as getFirstComponent. Inside a panel, the search runs backwards from
        // the end to the last focusable control.
        boolean localContainer = false;
        
        if (lastTraversalContainer == null) {
            lastTraversalContainer = aContainer;
            localContainer = true;

        } else if (lastTraversalContainer == aContainer) {
			return null;
        }

        try {
        	PPanel panel = PPanel.getPanelFromComponent(aContainer);
        	
        	if (panel == null)
        		return super.getLastComponent(aContainer);
        	
    		PControl p = findPreviousControl(null, panel, null, false);
    	        	
            if (p == null)
                return null;
            
            return p.getComponent();
            
    	} catch (Exception x) {
    		if (Phantom.isVerbose)
    			x.printStackTrace(System.err);
    		return null;
    	} finally {
            if (localContainer)
            	lastTraversalContainer = null;
    	}
	}

    @Override
    public Component getComponentAfter(Container aContainer, Component aComponent) {
        // The panel is found from the component, not from the container. The search does not wrap,
        // so the last control yields null. If the component has no control, the search starts at
        // the top and returns the panel's first focusable control.
        boolean localContainer = false;
        
        if (afterTraversalContainer == null) {
        	afterTraversalContainer = aContainer;
        	afterTraversalComponent = aComponent; 
            localContainer = true;

        } else if (afterTraversalContainer == aContainer && afterTraversalComponent == aComponent) {
			return null;
        }

        try {
        	PPanel panel = PPanel.getPanelFromComponent(aComponent);
        	
        	if (panel == null)
        		return super.getComponentAfter(aContainer, aComponent);
        	
    		PControl p = findNextControl(getPControl(aComponent), panel, null, false);
    	        	
            if (p == null)
                return null;
            
            return p.getComponent();
            
    	} catch (Exception x) {
    		if (Phantom.isVerbose)
    			x.printStackTrace(System.err);
    		return null;
    	} finally {
            if (localContainer) {
            	afterTraversalContainer = null;
            	afterTraversalComponent = null;
            }
    	}
	}
    
    @Override
    public Component getComponentBefore(Container aContainer, Component aComponent) {
        // Same guard scheme as getComponentAfter, searching backwards without wrapping. The first
        // control yields null.
        boolean localContainer = false;
        
        if (beforeTraversalContainer == null) {
        	beforeTraversalContainer = aContainer;
        	beforeTraversalComponent = aComponent; 
            localContainer = true;

        } else if (beforeTraversalContainer == aContainer && beforeTraversalComponent == aComponent) {
			return null;
        }

        try {
        	PPanel panel = PPanel.getPanelFromComponent(aComponent);
        	
        	if (panel == null)
        		return super.getComponentBefore(aContainer, aComponent);
        	
    		PControl p = findPreviousControl(getPControl(aComponent), panel, null, false);
    	        	
            if (p == null)
                return null;
            
            return p.getComponent();
            
    	} catch (Exception x) {
    		if (Phantom.isVerbose)
    			x.printStackTrace(System.err);
    		return null;
    	} finally {
            if (localContainer) {
            	beforeTraversalContainer = null;
            	beforeTraversalComponent = null;
            }
    	}
    }
}
