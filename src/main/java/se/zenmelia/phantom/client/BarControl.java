package se.zenmelia.phantom.client;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingConstants;

import se.zenmelia.phantom.common.ThinBorder;
import se.zenmelia.phantom.common.Transaction;

/**
 * Superclass of controls in a Business Bar.
 *
 * <p>A {@linkplain #dispose dispose()} method must be added by subclasses
 * if they allocate resources during creation.
 *
 * <p>If the <code>bindComponent</code> method has been called with an id that is
 * greater than or equal to 1000 (menu item identity), the bound component follows
 * the menu item's enabled state, text and selected state. Smaller ids refer to a
 * control of the panel.
 */
class BarControl
    implements java.awt.event.ItemListener, java.beans.PropertyChangeListener {

    /** Bar that owns this control. */
    PJBar owner;

    /** Type of this control. */
    int type;

    /** Width of the control. */
    int width;

    /** PJBar corresponding flags. */
    int flags;

    /**
     * Label, or null if the control has no label.
     */
    PJLabel label;

    /** Component bound to a menu item or control. */
    private Component component;

    /** Menu item or control component that the bound component follows. */
    private Component target;

    /** True if text has changed for menu data item. */
    boolean textChanged;

    /** Id of the menu item or control that the bound component follows. */
    private int controlId;

    /**
     * Initializes the superclass.
     */
    BarControl(PJBar aOwner, Transaction aXact, boolean isLabel) {

        // Header fields are read in this fixed order (type, width, flags) before any subclass
        // data. Width may be -1 (autosize) or -2 (see getWidth).
        owner = aOwner;
        type = aXact.readUShort();
        width = aXact.readShort();
        flags = aXact.readLong();

        // Controls without a label stop here, so label stays null. Every later use of label checks
        // for null or only runs in label subclasses.
        if(isLabel == false) {
            return;
        }

        label = new PJLabel(owner.fontManager);
        // The bar's font is only the default; setFont may replace it later.
        label.setFont(owner.getFont()); // default

        int align = SwingConstants.LEFT;

        // Flag bits 0x4 and 0x8 select alignment: 4 gives center, 8 gives right. 0 and 0xc both
        // give left.
        int mask = 0xc;
        if((flags&mask) == 4) {
            align = SwingConstants.CENTER;
        } else if((flags&mask) == 8) {
            align = SwingConstants.RIGHT;
        }
        label.setHorizontalAlignment(align);

        applyBorder(label);
    }

    /**
     * Adds the label, if any, to the given parent.
     */
    void addTo(PJBarVisualComponent parent) {
        if(label != null) {
            parent.add(label);
        }
    }

    /**
     * Sets the border based on the flags attribute.
     */
    void applyBorder(JComponent aComp) {
        javax.swing.border.Border border;
        // The low two flag bits pick the border: 0 gives ThinBorder(1), 1 gives ThinBorder(0), 2
        // gives ThinBorder(2), and 3 gives an empty border.
        switch(flags&3) {
        case 0:
            border = new ThinBorder(1);
            break;
        case 1:
            border = new ThinBorder(0);
            break;
        case 2:
            border = new ThinBorder(2);
            break;
        default: // none
            border = javax.swing.BorderFactory.createEmptyBorder();
            break;
        }
        aComp.setBorder(border);
    }

    /**
     * Helper method that strips a leading '!' or '%', keeps the text up to the
     * digits that follow the first '.', replaces '.' by '_' and returns it in upper case.
     */
    static String toConstantName(String aValue) {
        // Example: "!abc.12x" gives "abc.12x", then i becomes 4 and stops at 6, so the result is
        // "ABC_12". Without a '.', i starts at 0 and only leading digits are kept ("abc" gives
        // ""). A null value throws.
        String temp = aValue;
        if(temp.isEmpty()) {
            // do nothing
        } else {
            char c = temp.charAt(0);
            if(c == '!' || c == '%') {
                temp = temp.substring(1);
            }
        }
        char[] chars = temp.toCharArray();
        int i = temp.indexOf('.') + 1;
        for(int len=chars.length; i<len; i++) {
            char c = chars[i];
            if(c < '0' || c > '9') {
                break;
            }
        }
        temp = temp.substring(0, i).replace('.', '_');
        return temp.toUpperCase();
    }

    /**
     * Reads control state. Does nothing by default; subclasses read their
     * state attributes.
     */
    void readState(Transaction aXact) {
    }

    /**
     * Applies an enable, disable, hide or show action.
     */
    void applyAction(int aAct) {
        // Codes: 1 enables, 2 disables, 3 hides, 4 shows. Any other code is ignored.
        switch(aAct) {
        case 1:
            setEnabled(true);
            break;
        case 2:
            setEnabled(false);
            break;
        case 3:
            setVisible(false);
            break;
        case 4:
            setVisible(true);
            break;
        }
    }

    /**
     * Sets whether component is enabled or not.
     */
    void setEnabled(boolean aOn) {
    }

    /**
     * Sets whether component is visible or not.
     */
    void setVisible(boolean aOn) {
        if(label != null) {
            label.setVisible(aOn);
        }
    }

    /**
     * Sets the text of the label, if present.
     */
    void setText(String aText) {
        if(label != null) {
            label.setText(aText);
        }
    }

    /**
     * Cleans up resources. Called before removing from the toolbar.
     * May be overridden by subclasses.
     */
    void dispose() {
    }

    /**
     * Finds and returns font height of component.
     */
    int getFontHeight() {
        return owner.getFontHeight();
    }

    /**
     * Returns width of control in pixels, or -1.
     */
    int getWidth() {

        // check special values first
        if(width == -2) {
            // -2 means no width, whether or not there is a label.
            return -1;
        }

        int w = width;

        if(label == null) {
            // Without a label the width is in pixels scaled by X, and any negative width gives -1.
            return w < 0 ? -1 : (int)(width*owner.imageManager.getScaleX());
        }

        // With a label the width counts characters. Example: width 10 with a char width of 7 gives
        // 70.
        int charWidth = owner.getFontWidth();
        if(w == -1) { // autosize
            w = label.getText().length();
            // An empty autosized label reserves 4 characters scaled by X. Example: scale 1.5 gives
            // 6 characters. Non-empty text uses its length unscaled.
            if(w == 0) {
                w = 4;
                w = (int)(w*owner.imageManager.getScaleX());
            }
        }
        return charWidth*w;
    }

    /**
     * Sets the bounds of the label. Unless flag 0x2000 is set, the label gets a
     * small vertical margin within the given total height.
     */
    void setBounds(final int aX, final int aY, int aW, int aH, int aTotalHeight) {
        if(label == null) {
            return;
        }

        int y = aY;
        int h = aH;

        // Flag 0x2000 keeps the given y and height. Otherwise both are replaced: a margin of 4 at
        // scale 1.5 gives y 3 and height total-6.
        if((flags&0x2000) == 0) {
            int margin = 4;
            margin = (int)(margin*owner.imageManager.getScaleY());
            y = margin/2;
            h = aTotalHeight - margin;
        }

        label.setBounds(aX, y, aW, h);
    }

    /** Logs a message to the applet log. */
    void logMessage(String aMessage) {
        // Without a panel there is no applet log, so messages go to stderr.
        if(owner.panel == null) {
            System.err.println("Bar control: " + aMessage);
        } else {
            owner.panel.getPhantomApplet().logEvent(aMessage);
        }
    }

    /**
     * Helper method that loads the named image and returns it as an object that can be used
     * for icons and image buttons.
     */
    ImageIcon loadIcon(String aName) {
        return owner.imageManager.getImage("Image/" + aName + ".gif");
    }

    /**
     * Helper method that loads the named image and returns it as an icon.
     */
    ImageIcon loadImageIcon(String aName) {
        return owner.imageManager.getImage("Image/" + aName + ".gif");
    }

    /**
     * Used to determine whether this element is fixed or not.
     */
    boolean isFixedSize() {
        return false;
    }

    /**
     * @param aFont Optionally called when label font changes.
     */
    void setFont(java.awt.Font aFont) {
        if(label != null) {
            label.setFont(aFont);
        }
    }

    /**
     * @param aColor Optionally called when label foreground color changes.
     */
    void setForeground(java.awt.Color aColor) {
        if(label != null) {
            label.setForeground(aColor);
        }
    }

    /**
     * @param aColor Optionally called when label background color changes.
     */
    void setBackground(java.awt.Color aColor) {
        if(label != null) {
            label.setBackground(aColor);
        }
    }

    /**
     * Looks up the bound menu item or control and starts following its enabled
     * state, text and selection. Does nothing if no component is bound, the target
     * has already been found or there is no panel.
     */
    final void bindToTarget() {
        // Runs only after bindComponent with an id of 0 or more. The target check makes binding
        // happen once.
        if(component == null || target != null || owner.panel == null) {
            return;
        }
        try {
            PMenu menu = null;
            Component mitem = null;
            // Ids of 1000 or more are menu items; smaller ids are panel controls.
            if(controlId >= 1000) {
                menu = owner.panel.getMenu();
                // Any lookup failure is swallowed. A later call retries only while target is still
                // null.
                target = mitem = menu.getItem(controlId);
            } else {
                PControl control = owner.panel.getControl(controlId);
                target = mitem = control.getComponent();
            }
            // Enabled state is synced once here, then kept current by the listeners.
            updateEnabled();
            mitem.addPropertyChangeListener("enabled", this);
            mitem.addPropertyChangeListener("text", this);

            // always add, to get item state
            if(mitem instanceof JMenuItem) {
                JMenuItem child = (JMenuItem)mitem;
                child.addItemListener(this);
                JMenu jMenu;
                // Climbs until getParent returns null, the top of the menu chain.
                while((jMenu = menu.getParent(child)) != null && (jMenu instanceof JMenuItem)) {
                    JMenuItem parent = (JMenuItem)jMenu;
                    parent.addPropertyChangeListener("enabled", this);
                    child = parent;
                }
            }

        } catch(Exception ignored) {
        }
    }

    /**
     * Subclasses call this to bind a component to the menu item or control with
     * the given id. If the given id is less than 0, no binding is performed.
     */
    final void bindComponent(Component aComp, int aId, Icon aIcon) {
        // A negative id leaves component null, so bindToTarget does nothing.
        if(aId < 0) {
            return;
        }
        component = aComp;
        controlId = aId;
        // The menu item gets the same icon as the button. This requires owner.panel, which is not
        // checked here.
        if(owner.doSetImages && controlId >= 1000) {
            PMenu menu = owner.panel.getMenu();
            menu.getItem(controlId).setIcon(aIcon);
        }
    }

    /**
     * Updates the bound component's enabled state based on target state. No NPE checks
     * are performed for component/target as the caller is responsible for deciding if
     * this code is to run at all. If the target is a menu item, the enabled and
     * visible state of its parent menus is included.
     */
    private void updateEnabled() {
        // A hidden target counts as disabled.
        boolean enabled = target.isEnabled() && target.isVisible();
        if(target instanceof JMenuItem) {
            JMenuItem child = (JMenuItem)target;
            PMenu menu = owner.panel.getMenu();
            // Stops at the first disabled or hidden level or at the top. Example: an enabled item
            // under a disabled menu disables the component.
            while(enabled) {
                enabled = child.isEnabled() && child.isVisible();

                JMenu jMenu;
                if((jMenu = menu.getParent(child)) != null && (jMenu instanceof JMenuItem)) {
                    child = (JMenuItem)jMenu;
                } else {
                    break;
                }
            }
        }
        component.setEnabled(enabled);
    }

    /** Follows the target's enabled state and copies its text to the tooltip. */
    @Override
    public void propertyChange(java.beans.PropertyChangeEvent aEvent) {
        try {
            // Only text from the target itself becomes the tooltip. Every other property
            // re-evaluates the enabled state.
            if(aEvent.getPropertyName().equals("text")) {
                if(aEvent.getSource() == target) {
                    textChanged = true;
                    ((JComponent)component).setToolTipText((String)aEvent.getNewValue());
                }
            } else {
                updateEnabled();
            }
        } catch(Exception ignored) {
        }
    }

    /** Copies the menu item's selection state to the bound button. */
    @Override
    public void itemStateChanged(java.awt.event.ItemEvent aEvent) {
        // Selection is copied only from a menu item to a button; control targets do nothing.
        if(component instanceof AbstractButton && target instanceof JMenuItem) {
            ((AbstractButton)component).setSelected(((JMenuItem)target).isSelected());
        }
    }

}
