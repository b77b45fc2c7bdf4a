package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.RepaintManager;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import se.zenmelia.phantom.common.ZendaTecConstants;
import se.zenmelia.phantom.common.Transaction;

/**
 * Base for a panel control. It reads the control's properties from a transaction, wraps one Swing
 * component and listens to that component's tree for mouse, container and document events.
 */
public class PControl implements ContainerListener,MouseListener,MouseMotionListener,DocumentListener,UserEventListener,ZendaTecConstants {
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_INOUT = 2;
	public static final int TYPE_LIST = 3;
	public static final int TYPE_BUTTON = 4;
	public static final int TYPE_CHECK = 5;
	public static final int TYPE_RADIO = 6;
	public static final int TYPE_OUT = 7;
	public static final int TYPE_GROUP = 8;
	public static final int TYPE_RECT = 9;
	public static final int TYPE_FRAME = 10;
	public static final int TYPE_GRAPH = 11;
	public static final int TYPE_USER = 12;
	public static final int TYPE_MLE = 13;
	public static final int TYPE_COMBO = 14;
	public static final int TYPE_SPIN = 15;
	public static final int TYPE_SUB = 16;
	public static final int TYPE_NOTE = 17;
	public static final int TYPE_TREE = 18;
	
	// constants used to bitwise AND against controlFlags
	static final int FLAG_SUBWIN = 0x01;
	static final int FLAG_MOVEX =0x02;
	static final int FLAG_MOVEY = 0x04;
	static final int FLAG_SIZEX = 0x08;
	static final int FLAG_SIZEY = 0x10;
	static final int FLAG_NOSCROLLCALC = 0x20;
	static final int FLAG_NEWGROUP = 0x40;
	static final int FLAG_SKIPTABSTOP = 0x80;
	
	// constants used to bitwise address both updateFlags (from PPanel and user update) and typeFlags
	static final int STATE_ENABLED = 0x40;

	static final int STATE_VISIBLE = 0x80;
	
	// mask out non-UPDATE_STATE bits from various bitmap fields
	static final int STATE_UNMASK = ~0xE0;

	public Bounds bounds = new Bounds();

	// Set in create
	protected PPanel panel;	
	private Container container;
	private Component component;
	private int index;
	private int typeFlags;
	int controlFlags;
	private int fontIndex;
	private int foregroundIndex;
	private int backgroundIndex;
	private int popupMenuIndex;
	private MenuGroup popupMenu;
	private Color standardForeground;
	private Color standardBackground;
	private int eventMask;
	private boolean userChanged;
	boolean isServerUpdate;	// true when in update, just to be able to avoid throwing the userChangedEvent (which would be thrown since its a document listener)
	private boolean userChangeLightEvent;
	private String tooltipText;
	String controlID;
	private TooltipUpdater tooltip;
	int userUpdateFlags;
	
	boolean isMarkingAllowed = true;

	/******************/
	/** CONSTRUCTORS **/
	/******************/

	void create(PPanel panel, int flags, Container container, Transaction trans, int controlIndex) {
		// Type flags carry the type number in the low bits plus bits 0x20, 0x40 and 0x80; getType
		// masks those three out.
		typeFlags = flags;
		// Values below are set via trans, and used from addControl.
		// Read all properties before storing them, since the order has to be exactly right
		if ((flags & 0x20) != 0) {
			// Everything create reads must come in the sender's order. The tooltip string is
			// present only when bit 0x20 of the type flags is set.
			tooltipText = trans.readString();
		}
		foregroundIndex = trans.readByte();
		backgroundIndex = trans.readByte();
		fontIndex = trans.readUShort();
		controlFlags = trans.readByte();	
		bounds.x = trans.readShort();
		bounds.y = trans.readShort();	
		bounds.cx = trans.readShort();
		bounds.cy = trans.readShort();
		popupMenuIndex = trans.readShort();
		eventMask = trans.readByte();
		this.panel = panel;
		// Only sub-window controls go into the passed container; every other control is placed in
		// the panel's own container.
		this.container = isInsideSubWindow() ? container : panel.getContainer();
		this.index = controlIndex;
	}

	void setNimbusStandardInsets() {
		// Setting all to standard margins, the same as controls on panel
		if (Plaf.isNimbusLF()) {
			// Grows the control by 2 pixels on every side: x and y move back 2, while width and
			// height grow by 4.
			bounds.x -= 2;
			bounds.y -= 2;
			bounds.cy += 4;
			bounds.cx += 4;
		}		
	}

	void dispose() {
		if (tooltip != null) {
			tooltip.dispose();
			tooltip = null;
		}
	}

	void createEntryFieldTooltip(JTextField field) {
		createEntryFieldTooltip(field, null);
	}

	/**
	 * Any existing updater is disposed before it is replaced, so only one updater is active at a
	 * time.
	 */
	void createEntryFieldTooltip(JTextField field, PJComboBox combo) {
		if (tooltip != null) {
			tooltip.dispose();
		}
		tooltip = new TooltipUpdater(this, field, combo);
	}

	void setTooltipDisplay(/*NP*/String str) {
		if (tooltip != null) {
			tooltip.setTooltip(str);
		}
	}

	public String getControlID() {
		return controlID;
	}

	/* Called at the end of create from subclasses
	 * Will set font, foregroundIndex, backgroundIndex and x,y,cx,cy.
	 * Stores a reference to the java-comp, so it can be removed later */
	void addControl(Component comp) {	
		// Store standard colors, since they can get overado (JRadioButton)
		storeStandardColors(comp.getForeground(),comp.getBackground());

		if ((typeFlags & STATE_ENABLED) == 0) {
			comp.setEnabled(false);
		}

		if ((typeFlags & STATE_VISIBLE) == 0) {
			comp.setVisible(false);
		}

		// The component's own tooltip is used only when there is no entry-field updater.
		if (tooltipText != null && !tooltipText.isEmpty() && getSessionManager().areTooltipsDisplayed()) {
			// Entry fields have their own tooltip updater
			if (tooltip != null) {
				tooltip.refresh();
			}
			else {
				((JComponent) comp).setToolTipText(tooltipText);
			}
		}

		comp.setFont(fontIndex == 0 ? container.getFont() : FontManager.getInstance().getFont(fontIndex));
		if (foregroundIndex > 0) {
			comp.setForeground(ColorMapper.createColor(foregroundIndex));
		}
		if (backgroundIndex > 0) {
			comp.setBackground(ColorMapper.createColor(backgroundIndex));
		}
		// For all types ?
		bounds.x = panel.dialogToPixelX(bounds.x);
		// Bounds are converted from dialog units to pixels in place, so addControl must run only
		// once per create.
		bounds.y = panel.dialogToPixelY(bounds.y);
		bounds.cx = panel.dialogToPixelX(bounds.cx);
		bounds.cy = panel.dialogToPixelY(bounds.cy);

		component = comp;
		int posIndex = 0;
		// Index 0 puts the component at the front of the container, which is the top of the AWT
		// z-order.
		container.add(comp, posIndex);
		// Mouse listeners are attached only when something needs them: a popup menu, mouse
		// tracking, a notebook page or edit settings.
		if (popupMenuIndex >= 0 || panel.getRuntime().isMouseTrackingEnabled() || panel.isNoteBookPage() || getPhantomApplet().editSettings > 0) {
			if (popupMenuIndex >= 0) {
				popupMenu = panel.getPopupMenu(popupMenuIndex);
			}
			addListenersRecursively(component);
		}

		if(getPhantomApplet().isDragDropEnabled()) {
			enableDragSupport(comp);
		}
	}
	
	private void enableDragSupport(Component comp) {
		// Enabling drag and drop, using reflection since not all
		// components have setDragEnabled.
		try {
			Class<?> cl = comp.getClass();
			// Reflection is used because setDragEnabled exists only on some component classes; a
			// missing method is ignored and the children are still visited.
			Method method = cl.getMethod("setDragEnabled", new Class<?>[] { boolean.class });
			method.invoke(comp, new Object[] { true } );
		} catch (Exception e) {
			// Ignore, the methodes does not exist.
		}

		if (comp instanceof Container) {
			Container cont = (Container) comp;
			Component[] components = cont.getComponents();
			for (Component child : components) {
				enableDragSupport(child);
			}
		}
	}	

	/*****************************************************/
	/** Methods for registering/removing mouse listeners */
	/*****************************************************/

	private void addListenersRecursively(Component comp) {
		// This returns false here. An override that returns true skips the component and its whole
		// subtree.
		if (!isPageContainer(comp)) {
			// On Mac, the Apple tab container gets no mouse listeners
			boolean addListeners = true;
			if (Plaf.isMac) {
				String className = comp.getClass().getName();
				if (className.endsWith("$TabContainer") && className.startsWith("com.apple.")) {
					addListeners = false;
				}
			}
			if (addListeners) {
				comp.addMouseListener(this);
				comp.addMouseMotionListener(this);
			}
			// PJUserWindow gets mouse listeners, but its children are not walked and no container
			// listener is added to it.
			if (comp instanceof Container && !(comp instanceof PJUserWindow)) {
				final Container cont = (Container) comp;
				// The container listener makes componentAdded attach listeners to children added
				// later.
				cont.addContainerListener(this);
				for (Component child : cont.getComponents()) {
					addListenersRecursively(child);
				}
			}
		}
	}

	boolean isPageContainer(Component comp) {
		return false;
	}
	
	private void removeListenersRecursively(Component comp) {
		// This walks every subtree, including ones that addListenersRecursively skipped. Removing
		// a listener that was never added has no effect.
		comp.removeMouseListener(this);
		comp.removeMouseMotionListener(this);
		if (comp instanceof Container) {
			final Container cont = (Container) comp;
			cont.removeContainerListener(this);
			for (Component child : cont.getComponents()) {
				removeListenersRecursively(child);
			}
		}
	}

	@Override
	public void componentAdded(ContainerEvent event) {
		addListenersRecursively(event.getChild());		
	}

	@Override
	public void componentRemoved(ContainerEvent event) {
		removeListenersRecursively(event.getChild());		
	}

	/**************/
	/** PROTOCOL **/
	/**************/

	/** update-method used when the window is visible */
	void update(Transaction trans) {
		updateStandard(trans);
	}
	
	/* Overridden by subclasses to set the text of the control */
	void setControlText(/*NP*/String text) {
	}

	/**
	 * This method is used to do common updates of the control.
	 */
	void updateStandard(Transaction trans) {
		// The update layout is flags, then the tooltip if bit 0x20 is set, then foreground,
		// background and font, then the text if bit 0x01 is set. Bits 0x40 and 0x80 carry the
		// enabled and visible states.
		userUpdateFlags = trans.readByte();     
		// tooltip
		if ((userUpdateFlags & 0x20) != 0) {
			tooltipText = trans.readString();

			// An empty string clears the tooltip, so null reaches setToolTipText.
			if (tooltipText.isEmpty()) {
				tooltipText = null;
			}	
			if (getSessionManager().areTooltipsDisplayed()) {
				// Entry fields have their own tooltip updater
				if (tooltip != null) {
					tooltip.refresh();
				}
				else {
					((JComponent) component).setToolTipText(tooltipText);
				}
			}			
		}
		int newForeground = trans.readByte();
		int newBackground = trans.readByte();
		int newFont = trans.readUShort();

		// control text
		if ((userUpdateFlags & 0x01) != 0) {
			// Marks the text as coming from the server so documentChanged does not flag a user
			// change. The earlier value is restored rather than cleared, in case this call is
			// nested.
			boolean isSU = isServerUpdate;
			isServerUpdate = true;
			setControlText(trans.readString());
			isServerUpdate = isSU;
		}

		// enabled & visible
		boolean isRepaintNeeded = false;

		// Try to avoid calling setXxx when the update has the same value
		// as the control-value.

		// enable
		boolean isEnabled = component instanceof PJComboBox ? ((PJComboBox) component).isReallyEnabled() : component.isEnabled();
		// The stored enabled bit is kept in step with the component, so isEnabled reflects the
		// server's state.
		if (isEnabled != ((userUpdateFlags & STATE_ENABLED) != 0)) {
			// Update the control-property with name enabled.
			setEnabled(!isEnabled);
			component.setEnabled(!isEnabled);
			isRepaintNeeded = true;
		}

		// visible 
		boolean visible = (userUpdateFlags & STATE_VISIBLE) != 0;			
		if (component.isVisible() != visible) {
			component.setVisible(visible);
			isRepaintNeeded = true;
		}

		// The font index is compared rather than the font object. Index 0 means the container's
		// font.
		if (newFont != fontIndex) {
			fontIndex = newFont;
			component.setFont(newFont == 0 ? container.getFont() : FontManager.getInstance().getFont(newFont));
			isRepaintNeeded = true;
		}

		if (newForeground != foregroundIndex) {
			foregroundIndex = newForeground;
			if (newForeground > 0) {
				component.setForeground(ColorMapper.createColor(newForeground));
			}
			else {
				// An index of 0 or less restores the colours captured in addControl before any
				// server colour was applied.
				component.setForeground(getStandardForeground());
			}
			isRepaintNeeded = true;
		}

		if (newBackground != backgroundIndex) {
			backgroundIndex = newBackground;
			if (newBackground > 0) {
				component.setBackground(ColorMapper.createColor(newBackground));
			}
			else {
				component.setBackground(getStandardBackground());
			}
			isRepaintNeeded = true;
		}
		// One dirty-region request covers all of the changes above.
		if (isRepaintNeeded) {
			RepaintManager currentManager = RepaintManager.currentManager((JComponent) component.getParent());
			Rectangle bounds = component.getBounds();
			currentManager.addDirtyRegion((JComponent)component, 0, 0, bounds.width, bounds.height);
		}
	}

	void printComponent() {
	}

	void clipboardComponent(int event) {
	}

	/** 0=copy, 1=cut, 2=paste, 3=delete */
	void clipboardComponent(int event, JTextComponent comp) {
		switch (event) {
		case 0: // copy
			// Copy takes the whole text, and cut selects all first, so neither depends on the
			// user's selection.
			Plaf.setClipboard(comp.getText());
			break;
		case 1: // cut
			comp.selectAll();
			comp.cut();
			break;
		case 2: // paste
			comp.paste();
			break;
		case 3: // delete	
			comp.setText(/*BP*/"");
			// Delete clears the text instead of removing a selection.
			comp.selectAll();
			break;			
		} // switch
	}		

	/***************************/
	/** PUBLIC ACCESS-METHODS **/
	/***************************/

	public Phantom getPhantomApplet() {
		return panel.getPhantomApplet();
	}

	public SessionManager getSessionManager() {
		return panel.getSessionManager();
	}

	public PPanel getPPanel() {
		return panel;
	}

	/** the control/component here is not the same as Swing's use of the word, 
	 * it is more or less what they call the underlying java-component (e.g. JTextArea) */
	public Component getComponent() {
		return component;
	}

	public Container getContainer() {
		return container;
	}

	/** returns the Phantom-client's index value for the font (usually 0-...) */
	public int getFont() {
		return fontIndex;
	}

	public int getForegroundIndex() {
		return foregroundIndex;
	}

	public int getBackgroundIndex() {
		return backgroundIndex;
	}

	public int getType() {
		// For example, type flags 0xC1 (enabled, visible) give 0xC1 & ~0xE0 = 0x01, TYPE_TEXT.
		return typeFlags & STATE_UNMASK;
	}

	/** return true if the container of the control is inside another container */
	boolean isInsideSubWindow() {
		return (controlFlags & FLAG_SUBWIN) != 0;
	}

	public boolean isEnabled() {
		return (typeFlags & STATE_ENABLED) != 0;
	}

	public void setEnabled(boolean isEnabled) {
		// Changes only the stored flag; the component itself is not touched.
		typeFlags &= ~STATE_ENABLED;
		if (isEnabled) {
			typeFlags |= STATE_ENABLED;
		}
	}

	int getFlags() {
		return controlFlags;
	}

	/**
	 * Returns this control's index, used to identify the control
	 */
	public int getIndex() {
		return index;
	}

	boolean isMovableX() {
		return (controlFlags & FLAG_MOVEX) != 0;
	}

	boolean isMovableY() {
		return (controlFlags & FLAG_MOVEY) != 0;
	}

	boolean isSizableX() {
		return (controlFlags & FLAG_SIZEX) != 0;
	}

	boolean isSizableY() {
		return (controlFlags & FLAG_SIZEY) != 0;
	}

	boolean isNoScrollCalc() {
		return (controlFlags & FLAG_NOSCROLLCALC) != 0;
	}

	boolean isNewGroup() {
		return (controlFlags & FLAG_NEWGROUP) != 0;
	}

	boolean isTabSkipped() {
		return (controlFlags & FLAG_SKIPTABSTOP) != 0;
	}

	public void setTabHandled() {
		controlFlags &= ~FLAG_SKIPTABSTOP;
	}

	/****************************************/
	/** METHODS USED FOR EVENT-MANAGEMENT **/
	/****************************************/

	void issueUpdate(Transaction trans,AEvent event) {
	}

	void updateStates() {
	}

	boolean registerUpdateStates(EnabledDocumentListener edl) {
		return false;
	}

	boolean hasActionKey(int key) {
		return false;
	}

	boolean processActionKey(int key) {
		return false;
	}

	// Shows the popup menu on the context menu key; the event is then consumed
	final void processKeyPressed(KeyEvent e) {
		if (Phantom.isContextMenu(e) && showPopupMenu()) {
			e.consume();
		}
	}

	boolean showPopupMenu() {
		// A negative index means no popup menu. Otherwise the menu opens at the centre of the
		// component.
		if (popupMenuIndex < 0) {
			return false;
		}
		Dimension compSize = component.getSize();
		showPopupMenu(popupMenu, component, compSize.width / 2, compSize.height / 2, index, -1);
		return true;
	}

	PControl getConnectedMnemonic(MnemonicKey keyEvent) {
		return null;
	}

	boolean issueMnemonicAction(boolean restoreFocus) {
		return false;
	}

	public MenuGroup getPopupMenu() {
		return popupMenu;
	}	

	/****************************************************/
	/** METHODS USED FOR MOUSE-EVENTS AND CLIPBOARD-TASKS **/
	/****************************************************/

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (!e.isConsumed()) {
			if (Plaf.isContextMenu(e)) {
				if (popupMenu == null) {
					// With no popup menu, the panel gets event id 500, which is
					// MouseEvent.MOUSE_CLICKED, instead of the press.
					panel.onMouse(500,e);
				}
				else {
					// Consumed so that other handlers of this same event see it as already
					// handled.
					e.consume();
					showPopupMenu(popupMenu,e.getComponent(),e.getX(),e.getY(),index,-1);
				}
			}
			// only the first mouse button is down
			else if ((e.getModifiersEx() & 0x1c00) == InputEvent.BUTTON1_DOWN_MASK) {
				// The mask 0x1c00 is 0x400|0x800|0x1000, the three button-down masks, so a press
				// while another button is held is not forwarded.
				panel.onMouse(e.getID(),e);
			}
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		panel.onMouse(e.getID(),e);
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		panel.onMouse(e.getID(),e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		panel.onMouse(e.getID(),e);
	}
	
	/* Added to be able to override the call where needed. */
	protected void showPopupMenu(MenuGroup menu,Component comp, int x, int y, int posX, int posY) {
		menu.showPopup(comp, x, y, posX, posY);
	}
	
	@Override
	public void mouseEntered(MouseEvent m) {
	}

	@Override
	public void mouseExited(MouseEvent m) {
	}

	/********************/
	/** HELPER-METHODS **/
	/********************/

	void storeStandardColors(Color foreground,Color background) {
		standardForeground = foreground;
		standardBackground = background;
	}

	public Color getStandardForeground() {
		return standardForeground;
	}

	public Color getStandardBackground() {
		return standardBackground;
	}

	/** used by subclasses for sending events */
	boolean isEventConnected(int flag) {
		// Event mask bits come from the byte read in create.
		if (!((eventMask & flag) == 0)) {
			return true;
		}
		return false;
	}

	/** used to avoid sending updates unless the control has been modified */
	public boolean isUserChanged() {
		return userChanged;
	}

	/** sets the user changed status of the control */
	public void setUserChanged(boolean isChanged) {
		userChanged = isChanged;
	}

	/** if true the control issues an event that is responsible for telling the UW that the control has been changed */
	public void setUserChangeLightEvent(boolean toSendEvent) {
		userChangeLightEvent = toSendEvent;
	}

	/*************************/
	/** DOCUMENT-LISTENERS  **/
	/*************************/

	@Override
	public void changedUpdate(DocumentEvent e) {
		documentChanged();
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		documentChanged();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		documentChanged();
	}

	/** common routine for document handler, used by those defined here (since all are now implementing Document-listener)
	 *  and e.g. PEntryField */
	void documentChanged() {
		// Server-driven text changes are ignored. In light-event mode the change is reported at
		// once instead of being recorded in userChanged.
		if (!isServerUpdate) {
			if (userChangeLightEvent) {
				AEvent.sendControlEvent(this, 1, 1);
			}
			else {
				userChanged = true;			
			}
		}
	}

	@Override
	public void notifyUserEvent(int mnemonic) {
		switch(mnemonic) {
		// Only code 1 marks the control as changed; every other code is ignored.
		case 1:
			setUserChanged(true);
		default:
			return;
		}
	}

	/*****************************/
	/** EVENT-HELPER METHODS    **/
	/*****************************/

	// used to sending change events of checkbox
	boolean processCheckEvent(KeyEvent e,PControl control) {		
		// Bit 64 of the event mask must be connected. Focus is set before the event is created, so
		// it moves even when creation returns null.
		if (!isEventConnected(64)) {
			return false;
		}
		panel.setFocusTarget(e,control);
		Transaction trans = new Transaction();
		// Byte 2 goes with the event as its check value.
		trans.appendByte(2);

		AEvent event = AEvent.createControlEvent( this,64,8);
		if (event == null) {
			return false;
		}
		event.addTrans = trans;	// for check-values
		event.doLock = true;
		event.issueEvent();
		return true;
	}

	boolean setFocus(KeyEvent e) {
		return false;
	}

	// scrolls the enclosing scroll pane to make the control visible
	void makeControlVisible() {
		// Scrolling happens only when the container's grandparent is a JScrollPane. For example,
		// with a view at x=0, width 100 and a control at x=150, width 30, x becomes 180-100 = 80.
		Component parent = container.getParent();
		if (parent == null) {
			return; // This might happen
		}
		Container borderContainer = parent.getParent();
		if (borderContainer != null && borderContainer instanceof JScrollPane) {
			JScrollPane scroller = (JScrollPane)borderContainer;
			JViewport viewport = scroller.getViewport();
			Rectangle bounds = component.getBounds();
			Rectangle viewBounds = viewport.getViewRect();
			int x = viewBounds.x;
			int y = viewBounds.y;
			if (scroller.getHorizontalScrollBarPolicy() != ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER) {
				// check if control is out of bounds, first right/bottom then left/above
				if (((bounds.x + bounds.width) > (viewBounds.x + viewBounds.width))) {
					x = bounds.x + bounds.width - viewBounds.width;
					if (x < 0) {
						x = 0;
					}
					else if (bounds.x < viewBounds.x) { // control wider than the view
						// For example, with a view at x=100, width 100 and a control at x=50,
						// width 300, x first becomes 250, then 50, so the left edge shows.
						x = bounds.x;
					}
				}
				else if (bounds.x < viewBounds.x) {
					x = bounds.x;
				}
			}
			if (scroller.getVerticalScrollBarPolicy() != ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER) {
				if (((bounds.y + bounds.height) > (viewBounds.y + viewBounds.height))) {
					y = bounds.y + bounds.height - viewBounds.height;
					if (y < 0) {
						y = 0;
					}
					else if (bounds.y < viewBounds.y) { // control higher than the view
						y = bounds.y;
					}
				}
				else if (bounds.y < viewBounds.y) {
					y = bounds.y;
				}
			}
			// The view position is set only when it actually changes.
			if ((x != viewBounds.x) || (y != viewBounds.y)) {
				viewport.setViewPosition(new Point(x,y));
			}
		}
	}

	public void setMarkingAllowed(boolean isAllowed) {
		isMarkingAllowed = isAllowed;
	}

	public /*NP*/String getText(Rectangle marking) {
		return null;
	}

	public /*NP*/String getTooltipText() {
		// Returns null unless the text is non-empty and tooltips are currently displayed.
		return tooltipText != null && !tooltipText.isEmpty() && getSessionManager().areTooltipsDisplayed() ? tooltipText : null;
	}
}
