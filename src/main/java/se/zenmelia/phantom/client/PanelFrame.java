/*
 * Hosts a PPanel in an internal frame and routes close, select and iconify requests according to
 * the panel's session. The frame listens to its own vetoable changes: a "closed" change is vetoed
 * unless the panel is being disposed, and instead restores the icon, selects the frame or calls
 * the close listener, with a flag cleared on the next event-queue pass to block re-entry.
 * Selecting a frame of a session that isn't current is redirected to that session's top panel.
 * setPanel swaps the panel, close listener and glass pane's panel together, and
 * addNotify/removeNotify keep the panel's isJifRemoved flag in step.
 */
package se.zenmelia.phantom.client;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

import javax.swing.JInternalFrame;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * The JInternalFrame. It can be disconnected from its PPanel without being
 * closed.
 */

class PanelFrame extends JInternalFrame implements VetoableChangeListener, Runnable {

	private PPanel panel;
	private GlassPane glassPane;
	private CloseWindow closeListener;
	/**
	 * Set while a close request is handled and cleared by run() on the event queue, so repeated
	 * "closed" changes in one event pass act only once.
	 */
	private boolean closeInProgress;
	/**
	 * When set, getMostRecentFocusOwner starts from this component instead of the panel's choice.
	 */
	Component preferredFocusOwner;

	PanelFrame(PPanel panel, String name, boolean resizable, boolean closable,
			   boolean maximizable, boolean iconifiable, CloseWindow closeListener) {

		super(name, resizable, closable, maximizable, iconifiable);
		this.panel = panel;
		this.closeListener = closeListener;
		if (Plaf.javaVersion.compareTo("1.3") < 0) {
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		}
		addVetoableChangeListener(this);
		glassPane = new GlassPane(panel, true); // new empty glass pane
		setGlassPane(glassPane);
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
	}

	@Override
	public void dispose() {
		removeAll();
		super.dispose();
	}

	PPanel getPanel() {
		return panel;
	}

	/**
	 * Sets the panel and returns the old one.
	 */

	PPanel setPanel(PPanel panel) {
		PPanel oldPanel = this.panel;
		this.panel = panel;
		// The new panel also becomes the close listener, replacing the listener given to the
		// constructor.
		closeListener = panel;
		glassPane.setPPanel(panel);
		return oldPanel;
	}

	@Override
	protected JRootPane createRootPane() {
		return new FrameRootPane();
	}

	public void vetoableChange(PropertyChangeEvent event)
	throws PropertyVetoException {

		// While the panel is being disposed every change passes without a veto, so the frame can
		// really close.
		if (panel != null && panel.isDisposeInProgress()) {
			return;
		}
		String propertyName = event.getPropertyName();
		// Only a "closed" change or a change to selected=true goes on; anything else is allowed by
		// the return below.
		if (!propertyName.equals("closed")) {
			if (propertyName.equals("selected") &&
				((Boolean) event.getNewValue()).booleanValue()) {
				if (!isIcon()) {
					if (panel == null) {
						return; // frame closed?
					}
					// For a session that isn't current, only the top panel may be selected; with 3
					// panels index 2 returns, while index 0 is vetoed and panel 2 is selected
					// instead. If multiple terminals are enabled and the session is locked, the
					// selection is vetoed outright.
					if (panel.getSession() != panel.getSessionManager().getCurrentSession()) {
						if (!panel.getPhantomApplet().isMultipleTerminalEnabled ||
							!panel.getSessionManager().isSessionLocked()) {
							int maxPanel = panel.getSession().getPanelCount() - 1;
							if (panel.getPanelIndex() >= maxPanel) {
								return;
							}
							// select the top frame of the panel's session instead
							try {
								JInternalFrame lastFrame = (JInternalFrame)
									panel.getSession().getPanel(maxPanel).getFrame();
								lastFrame.setSelected(true);
							}
							catch (PropertyVetoException e) {
							}
						}
					}
					else {
						// In the current session a selection is allowed when the panel isn't
						// locked or is the top one; a locked lower panel is vetoed.
						if (!panel.isPanelLocked() ||
							panel.getPanelIndex() >= panel.getSession().getPanelCount() - 1) {
							return;
						}
					}
				}
			}
			else {
				return;
			}
		}
		else if (!closeInProgress) {
			// Only one of these steps runs per request, and none of them closes the frame itself.
			if (isIcon()) {	// restore first
				setIcon(false);
			}
			else if (panel != null && panel.getSession() !=
					 panel.getSessionManager().getCurrentSession() &&
					 panel.getSessionManager().getCurrentSession() != null) {
				setSelected(true);
			}
			else if (closeListener != null) {
				closeListener.onCloseWindow();
			}
			closeInProgress = true; // reset later on the event queue
			EventQueue.invokeLater(this);
		}
		// Every path reaching here vetoes the change, so the frame stays open after a close
		// request.
		throw new PropertyVetoException("", null);
	}

	public void run() {
		closeInProgress = false;
	}

	@Override
	public void setIcon(boolean b) throws PropertyVetoException {
		// Iconifying an unselected frame of a session that isn't current selects that session's
		// top frame and leaves this frame as it is.
		if (b && !isSelected() && panel != null) {
			SessionManager.Session from, to;
			SessionManager sm = panel.getSessionManager();
			to = sm.getCurrentSession();
			from = panel.getSession();
			if (from != to) {
				// select the top frame of the panel's session instead
				int panelCount = from.getPanelCount();
				if (panelCount >= 0) {
					PPanel p = from.getPanel(panelCount - 1);
					Container c = p.getFrame();
					if (c instanceof JInternalFrame) {
						getDesktopPane().grabFocus();
						try {
							((JInternalFrame) c).setSelected(true);
						}
						catch (Exception e) {
						}
					}
				}
				return;
			}
		}
		super.setIcon(b);
	}

	@Override
	public void setClosed(boolean b) throws PropertyVetoException {
		// A close request first restores an icon or selects an unselected frame and returns; only
		// a selected, non-iconified frame reaches super.setClosed, which still fires the vetoable
		// "closed" change.
		if (b) {
			if (isIcon()) {
				setIcon(false); // restore first
				return;
			}
			else if (!isSelected()) {
				setSelected(true);
				return;
			}
		}
		super.setClosed(b);
	}

	@Override
	public Component getMostRecentFocusOwner() {
		// Candidates in order: preferredFocusOwner, the panel's owner, then Swing's; Swing's owner
		// wins whenever it lies inside the chosen candidate.
		Component owner = null;
		if (preferredFocusOwner != null) {
			owner = preferredFocusOwner;
		}
		else if (panel != null) {
			owner = panel.getMostRecentFocusOwner();
		}
		Component swingOwner = super.getMostRecentFocusOwner();
		if (owner == null) {
			owner = swingOwner;
		}
		if (swingOwner != null && owner != null && SwingUtilities.isDescendingFrom(swingOwner, owner)){
			owner = swingOwner; // prefer the descendant
		}
		return owner;
	}

	@Override
	public void removeNotify() {
		if (panel != null) {
			panel.isJifRemoved = true;
		}
		super.removeNotify();
	}

	@Override
	public void addNotify() {
		if (panel != null) {
			panel.isJifRemoved = false;
		}
		super.addNotify();
	}
}
