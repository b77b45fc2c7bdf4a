package se.zenmelia.phantom.client;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.plaf.PopupMenuUI;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;

/** Subclassed <code>JPopupMenu</code>.
 * <p>
 * Used
 * for edit menus on text components and multi-line labels. Also used to show
 * <code>PMenu</code>s as <code>JPopupMenu</code>.
 * </p>
 * <p>
 * <b>Windows</b>: When Windows look and feel is used, keyboard events are done
 * by instance of <code>PanelKeyRouter</code>, also when menu is a
 * PopupMenu.
 * </p>
 *
@see PanelKeyRouter
*/

public class PJPopupMenu extends JPopupMenu {

	/**
	 * May be null; it is passed to PanelKeyRouter with key presses.
	 */
	private final PPanel  panel;
	
	/** If this is <code>true</code>, the edit menu items are added at the
	end of the menu instead of at the beginning.
	*/
	public static boolean	reverseOrder;
	
	/** The shared menu.
	*/
	private static JPopupMenu	sharedMenu;
	
	/** Construct JPopupMenu
	@param	panel	The PPanel the Menu is in (may be <code>null</code>)
	*/
	PJPopupMenu(PPanel panel) {
		this.panel=panel;
		// Set custom popupmenu when Windows look and feel
		if (Plaf.isWindows() && !Plaf.isNimbusLF()) {
			// The key-handling UI is used on Windows without Nimbus, except in the editor; with no
			// panel it is used as well.
			if (panel==null || !panel.getPhantomApplet().isEditor()) {
				setUI(new PopupKeyHandlerUI(panel,this));
			}
		}
		// Enable key events
		enableEvents(AWTEvent.KEY_EVENT_MASK);
	}
	
	/** Delegate key events to <code>PanelKeyRouter</code>.
	 * <p>
	 * On Windows only <code>KEY_PRESSED</code> events are forwarded,
	 * all other key events are <code>consume</code>d.
	 * </p>
	 * <p>
	 * On other platforms the key event is processed normally.
	 * </p>
	 *
	@param	ke	The key event
	*/
	protected void processKeyEvent(KeyEvent ke)
	{
		if (!Plaf.isWindows())
			super.processKeyEvent(ke);
		 else {
			// Only KEY_PRESSED reaches PanelKeyRouter; other key events are consumed and skip the
			// default handling.
			if (ke.getID()!=KeyEvent.KEY_PRESSED)
				ke.consume();
			 else
				PanelKeyRouter.processMenuKey(panel,ke);
		}
	}
	
	/** Pop up menu on cursor position relative to specified component
		@param	panel	The panel
		@param	cmp	The component
		@param	x	The relative x value
		@param	y	The relative y value
		@return	<code>true</code> if menu was shown
	*/
	static boolean show(PPanel panel,Component cmp,int x,int y) {
	
		//
		//	If popped up over a Swing component, get its focus
		//	owner (if any), and recalculate cooerds relative to
		//	focus owner. That owners menu will then be displayed.
		//
		Component focusOwner=null;
		try {
			// The cast fails for a component that is not a Container. That exception, like any
			// from the lookup, is ignored, and the original component and point are kept.
			focusOwner=Plaf.findFocusOwner((Container)cmp);
		} catch(Exception e2) {}
		
		if (focusOwner!=null && focusOwner!=cmp) {
			Point p1=SwingUtilities.convertPoint(cmp,x,y,focusOwner);
			cmp=focusOwner;
			x=p1.x;
			y=p1.y;
		}
		
		// One menu is created lazily and shared by all calls. showMenu removes the edit items a
		// previous call added.
		if (sharedMenu==null)
			sharedMenu=new JPopupMenu();
		
		return show(panel,sharedMenu,cmp,x,y);
	}

	/** Pop up the menu by specified component
	@param	panel	The PPanel stuff shall relate to
	@param	popup	The JPopupMenu instance
	@param	cmp	The component
	@param	x	The relative x value
	@param	y	The relative y value
	@return	<code>true</code> if menu was shown
	*/
	public static boolean show(PPanel panel,JPopupMenu popup,Component cmp,int x,int y) {
	
		return showMenu(panel,popup,cmp,x,y,true);
	}
	
	/** Pops up a menu
	*/
	private static boolean showMenu(PPanel panel,JPopupMenu popup,Component cmp,int x,int y,boolean findSubCmp) {

		// The panel must not be null here, although the constructor accepts null.
		Phantom p=panel.getPhantomApplet();
	
		// Show the glass pane
		p.getRootPane().getGlassPane().setVisible(true);
		
		// A menu that is already visible is not shown again; the glass pane made visible above
		// stays visible.
		if (popup.isVisible())
			return false;
		
		//
		//	Set PopupMenuUI Own keyevent handler
		//
		PopupMenuUI mui=popup.getUI();
		PopupKeyHandlerUI pui=null;
		
		if ( Plaf.isWindows() && !Plaf.isNimbusLF() )
		{
			if (mui instanceof PopupKeyHandlerUI)
				pui=(PopupKeyHandlerUI)mui;
			else {
				pui=new PopupKeyHandlerUI(panel,popup);
				// Replace PopupMenuUI
				popup.setUI(pui);
			}
		}
		
		// Remove edit items added by a previous call
		while (popup.getComponentCount()>0) {
			// Only MenuAction items at the start, or at the end with reverseOrder, are removed,
			// each with an adjacent separator. The first other item stops the loop, so the
			// caller's items stay. Changing reverseOrder between calls leaves earlier items at the
			// other end.
			int idx=reverseOrder ? popup.getComponentCount()-1 : 0;
			if (!(popup.getComponent(idx) instanceof MenuAction))
				break;
			popup.remove(idx);
			// Also try to remove separator
			idx=reverseOrder ? idx-1 : 0;
			if (popup.getComponentCount()>0 && popup.getComponent(idx) instanceof JSeparator)
				popup.remove(idx);
		}
		
		//
		//	If pop was over a cmp, get ITS focus owner
		//
		if (findSubCmp) {
			Component focusOwner=null;
			try {
				focusOwner=Plaf.findFocusOwner((Container)cmp);
			} catch(Exception e2) {}
			
			if (focusOwner!=null && focusOwner!=cmp) {
				Point p1=SwingUtilities.convertPoint(cmp,x,y,focusOwner);
				cmp=focusOwner;
				x=p1.x;
				y=p1.y;
			}
		}
		
		// Add edit items unless in editor or runtime active; always for panels other than the main panel
		if ((!(p.isEditor() || panel.getRuntime().isActive())) || !panel.isMainPanel) {
		
			// Edit items are added outside the editor while the runtime is inactive, and always
			// for panels other than the main panel. editSettings 1 adds cut, copy, paste, delete
			// and select all; 2 also adds undo and redo when an undo manager exists. Other values
			// add none.
			int	 editSettings=p.editSettings;

			if (editSettings==1 || editSettings==2) {

				// Cache componentcount
				int cnum=popup.getComponentCount();

				// The insert position is the start, or after the existing items with reverseOrder.
				// In normal order it also counts the added items.
				int itemIdx=reverseOrder ? cnum : 0;

				if (cmp instanceof JTextComponent && cmp.isEnabled()) {
					// The text component the edit items act on
					JTextComponent	c=((JTextComponent)cmp);

					boolean selected=c.getSelectedText()!=null;

					boolean editable=c.isEditable() && c.isEnabled();

					Document document=c.getDocument();
				
					UndoManager undoManager=null;

					// Undomanager
					if (c instanceof PJEntryField)
						undoManager=((PJEntryField)c).undoManager;
					else if (c instanceof PJTextArea)
						undoManager=((PJTextArea)c).undoManager;
					else if (c instanceof PJListBox.CellEditor)
						undoManager=((PJListBox.CellEditor)c).undoManager;

					// In reverse order a separator divides the existing items from the appended
					// ones.
					if (reverseOrder && cnum>0)
						popup.add(new JSeparator(),itemIdx++);

					if (undoManager!=null && editSettings==2) {
						JMenuItem mi;
						// The last argument is the action code switched on in actionPerformed: 0
						// undo, 1 redo, 3 cut, 4 copy, 5 paste, 6 delete, 7 select all, 8 copy
						// panel.
						popup.add(mi=new MenuAction(c,LocalizedText.getText(39,"~Undo"),0),itemIdx++);
						((MenuAction)mi).undoManager=undoManager;
						mi.setEnabled(editable && undoManager.canUndo());
						popup.add(mi=new MenuAction(c,LocalizedText.getText(40,"~Redo"),1),itemIdx++);
						((MenuAction)mi).undoManager=undoManager;
						mi.setEnabled(editable && undoManager.canRedo());
						popup.add(new JSeparator(),itemIdx++);
					}

					JMenuItem mi;

				  	popup.add(mi=new MenuAction(c,LocalizedText.getText(41,"Cu~t"),3), itemIdx++);
					mi.setEnabled(selected && editable);
					popup.add(mi=new MenuAction(c,LocalizedText.getText(42,"~Copy"),4), itemIdx++);
					mi.setEnabled(selected);
					popup.add(mi=new MenuAction(c,LocalizedText.getText(43,"~Paste"),5),itemIdx++);
					mi.setEnabled(editable && Plaf.getClipboardString()!=null);
					popup.add(mi=new MenuAction(c,LocalizedText.getText(44,"~Delete"),6),itemIdx++);
					mi.setEnabled(selected);
					popup.add(new JSeparator(),itemIdx++);
					popup.add(mi=new MenuAction(c,LocalizedText.getText(45,"Select ~All"),7),itemIdx++);
					mi.setEnabled(document.getLength()>0 && c.isEnabled());

				// Muline label contains copy action
				} else if (cmp instanceof PJMuLineLabel) {
				
					JMenuItem mi;
					// There is no text component here; the copy action reads the label instead.
					popup.add(mi=new MenuAction(null,LocalizedText.getText(42,"~Copy"),4), itemIdx++);
					((MenuAction)mi).label=(PJMuLineLabel)cmp;
				}
				
				// Add "Copy Panel" unless runtime is active
				if (!panel.getRuntime().isActive()) {
					// Add separator before
					if (itemIdx>0)
						popup.add(new JSeparator(),itemIdx++);
					JMenuItem mi;
					popup.add(mi=new MenuAction(null,LocalizedText.getText(49,"C~opy panel"),8),itemIdx++);
					((MenuAction)mi).panel=panel;
				}

				// In normal order a separator divides the added items from the menu's own items
				// after them.
				if (!reverseOrder && itemIdx>0 && popup.getComponentCount()>itemIdx)
					popup.add(new JSeparator(),itemIdx);
			}
		}
		
		// If no menuitems, don't show the menu
		if (popup.getComponentCount()==0)
			return false;

		// Find the cmp to honor focus
		Component focusTarget=cmp;

		// focusTarget gets focus back after the menu. It is the control itself when it can take focus;
		// otherwise it is its panel's most recent focus owner, using the notebook's panel for a
		// notebook page.
		PControl pc=PFocusManager.getPControl(cmp);
		if (pc!=null) {
			JComponent c=(JComponent)pc.getComponent();

			if (c.isFocusable() && c.isEnabled() && c.isVisible()) {
				// The control itself gets the focus
				focusTarget=c;
			} else {
				// Subform or panel: Set menu on panel with last focus owner
				PPanel	   mp=pc.getPPanel();
				if (mp.isNoteBookPage())
					mp=mp.getNoteBook().getPPanel();
				Component mrfo=mp.getMostRecentFocusOwner();
				if (mrfo!=null)
					focusTarget=mrfo;
			}
		}

		// Place menu in desktop properly
		Point pt=new Point(x,y);
		// Converted to screen coordinates for clamping to the desktop, then back relative to cmp
		// for show.
		SwingUtilities.convertPointToScreen(pt,cmp);

		placeInDesktop(popup,pt,cmp);
		
		// Show the popup
		SwingUtilities.convertPointFromScreen(pt,cmp);
		
		// pui exists only on Windows without Nimbus.
		if (pui != null) {
			pui.setFocusTarget(focusTarget);
			popup.addKeyListener(pui);
			popup.addPopupMenuListener(pui);
		 }
		
		popup.show(cmp,pt.x,pt.y);

		// Force focus to the popup
		Plaf.setFocus(popup);

		// Find the first JMenuItem to give initial focus to
		MenuElement els[]=popup.getSubElements();
		// The first enabled, visible item is selected; a menu without one starts with no
		// selection.
		for (MenuElement el : els) {
			if (el instanceof JMenuItem) {
				JMenuItem mi=(JMenuItem)el;
				if (mi.isEnabled() && mi.isVisible()) {
					MenuElement path[]=new MenuElement[2];
					path[0]=popup;
					path[1]=mi;

					MenuSelectionManager.defaultManager().setSelectedPath(path);
					break;
				}
			}
		}
		
		return true;
	}

	/** Place the menu in desktop.
	@param	menu	The menu
	@param	pt		Original point on screen where menu was to be placed
	@param	cmp	Any component on desktop (used to get desktop bounds)
	*/
	private static void placeInDesktop(JPopupMenu menu,Point pt,Component cmp) {

		// Find parent window or board (applet)
		while (cmp!=null && !(cmp instanceof Window) && !(cmp instanceof Applet))
			cmp=cmp.getParent();

		// Get full desktop bounds
		Rectangle dt=Plaf.getDesktopBounds(cmp);

		// Clamps the menu inside the desktop; when the menu is larger, the left or top edge wins.
		// With a desktop at x 0 and width 1024, pt.x 900 and a menu width of 200, 1100 exceeds
		// 1024, so pt.x becomes 824.
		Dimension d=menu.getPreferredSize();
		int x=pt.x+d.width;
		int y=pt.y+d.height;
		int mx=dt.x+dt.width;
		int my=dt.y+dt.height;

		if (x>mx) {
			pt.x=mx-d.width;
		}

		if (pt.x<dt.x) {
			pt.x=dt.x;
		}

		if (y>my) {
			pt.y=my-d.height;
		}

		if (pt.y<dt.y) {
			pt.y=dt.y;
		}
	}

    /** Menu action
        This action has reference to JTextComponent giving focus
        at time action takes place
    */
    static class MenuAction extends JMenuItem implements ActionListener {

        JTextComponent      textComponent;
        UndoManager		    undoManager;
        /**
         * Set only for the copy panel item.
         */
        PPanel              panel;
        /**
         * Set only for the copy item shown over a PJMuLineLabel.
         */
        PJMuLineLabel       label;
        int                 action;

        MenuAction(JTextComponent c,String text,int action) {
            super();
            Mnemonic m=new Mnemonic(text);
            setText(m.getText());
            m.setMnemonic(this);
            addActionListener(this);
            textComponent=c;
            this.action=action;
        }

        /**
         * Exceptions from every action are swallowed, so a failing command has no visible effect.
         */
        public void actionPerformed(ActionEvent ae) {

		// Ignore failing commands
		try {
			switch(action) {
			case 0:
				undoManager.undo();
				break;
			case 1:
				undoManager.redo();
				break;
			case 3:
				textComponent.cut();
				break;
			case 4:
				// A label takes precedence; the text component is null for label menus.
				if (label!=null)
					label.copy();
				 else
					textComponent.copy();
				break;
			case 5:
				textComponent.paste();
				break;
			case 6:
				textComponent.replaceSelection("");
				break;
			case 7:
				textComponent.selectAll();
				break;
			case 8:
				panel.copyPanel(true);
				break;
			}
		} catch(Exception e) {
		}
        }
    }

}
