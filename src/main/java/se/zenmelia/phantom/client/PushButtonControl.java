/*
 * Wraps a PJButton as a panel control whose label, optional icon, action key and enabled state
 * come from a transaction in create. Clicks, action keys and mnemonics send control or menu
 * commands for the panel, and focus changes send control events. Icons not yet cached are loaded
 * on a background thread and applied on the event queue, with a counter so that only the newest
 * load is applied. After focus loss, run() is queued to reset the panel's default button unless
 * focus went to another push button or to an unmapped component.
 */
package se.zenmelia.phantom.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

import se.zenmelia.phantom.common.Transaction;

class PushButtonControl extends PControl implements ActionListener, FocusListener, Runnable {

    private PJButton button;

    private EnabledDocumentListener buttonState;

    private ButtonLabel content;

    /**
     * mnemonic is the label character matched against mnemonic keys. mnemonicKey is the encoded
     * action key with bit 15 already cleared.
     */
    private char mnemonic;
    private int mnemonicKey;

    private ImageIcon icon;
    /**
     * Counts icon load requests. It is volatile because it is incremented and compared from
     * different threads.
     */
    private volatile int iconLoads;

    PushButtonControl() {
    }

    @Override
    void create(PPanel panel, int index, Container container, Transaction trans, int length) {
        super.create(panel, index, container, trans, length);

        content = new ButtonLabel(getPhantomApplet(), trans);
        button = new PJButton();
        button.setMargin(new java.awt.Insets(0, 0, 0, 0));
        icon = content.getImageIcon();

        refreshLabel();

        String label = content.getText();
        // An icon-only button takes the background of the panel's container.
        if (icon != null && (label == null || label.isEmpty())) {
            button.setBackground(getPPanel().getContainer().getBackground());
        }
        // The key's text becomes the tooltip only when tooltips are displayed and no other tooltip
        // text is set.
        mnemonicKey = trans.readUShort();
        String hint = KeyMapping.getKeyText(mnemonicKey);
        if (hint != null && getSessionManager().areTooltipsDisplayed() && getTooltipText() == null) {
            button.setToolTipText(hint);
        }
        // Bit 15 makes this button the panel's default button. It is then cleared so the key
        // compares equal to plain key codes: for example, 0x800D becomes 0x000D.
        if ((mnemonicKey & 0x8000) != 0) {
            panel.setDefaultButton(button);
            mnemonicKey = mnemonicKey & ~0x8000;
        }
        content.applyAlignment(button);
        buttonState = new EnabledDocumentListener(panel, button, trans);
        button.addActionListener(this);
        button.addFocusListener(this);
        addControl(button);

        setNimbusStandardInsets();

        // Under the Windows XP look and feel the bounds grow by one pixel on each side.
        if (Plaf.isWindowsXPLF()) {
            bounds.x--;
            bounds.y--;
            bounds.cx += 2;
            bounds.cy += 2;
        }
    }

    @Override
    void dispose() {
        super.dispose();
        buttonState.release();
        button.removeActionListener(this);
        button.removeFocusListener(this);
    }

    @Override
    boolean hasActionKey(int key) {
        // The null check keeps the answer false before create has built the button.
        return key == mnemonicKey && button != null;
    }

    @Override
    boolean processActionKey(int key) {
        if (key == mnemonicKey && button != null && button.isEnabled()) {
            // A visible button is clicked through the look and feel. A hidden one sends the
            // command directly, after the panel's restore focus is removed.
            if (button.isVisible()) {
                Plaf.plaf.invokeAction(button, true);
            } else {
                panel.removeRestoreFocus();

                AEvent.sendControlOrMenuCommand(panel, getIndex(), true);
            }
            return true;
        }
        return false;
    }

    @Override
    void setControlText(String text) {
        content.parseLabel(text);
        refreshLabel();
    }

    private void refreshLabel() {
        mnemonic = content.getMnemonic();
        button.setTextAndMnemonic(content.getText(), mnemonic);
        content.applyMnemonic(button);
        if (icon != null) {
            // Only on the event thread with an uncached image is loading moved to a worker thread.
            // If the text changes twice quickly, loads 1 and 2 start; when load 1 finishes,
            // iconLoads is 2, so only load 2 calls updateIcon.
            if (EventQueue.isDispatchThread() && content.getCachedImageIcon() == null) {
                final int load = ++iconLoads;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        content.getImageIcon(); // loads the image into the cache
                        EventQueue.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                // Only the load for the latest text sets the icon.
                                if (load == iconLoads)
                                    updateIcon();
                            }
                        });
                    }
                }, "PushBut").start();
            } else {
                // Incrementing here also makes any background load still running skip its
                // updateIcon.
                ++iconLoads;
                updateIcon();
            }
        }
    }

    private void updateIcon() {
        ImageIcon newIcon = content.getImageIcon();
        // The identity check skips repositioning when the icon is unchanged.
        if (newIcon == button.getIcon()) {
            return;
        }
        button.setIcon(newIcon);
        // The alignment places the text relative to the icon: 0 below, 1 right, 2 above, 3 left.
        // Any other value keeps the current positions.
        switch (content.getAlignment()) {
            case 0:
                button.setHorizontalTextPosition(SwingConstants.CENTER);
                button.setVerticalTextPosition(SwingConstants.BOTTOM);
                break;
            case 1:
                button.setVerticalTextPosition(SwingConstants.CENTER);
                button.setHorizontalTextPosition(SwingConstants.RIGHT);
                break;
            case 2:
                button.setHorizontalTextPosition(SwingConstants.CENTER);
                button.setVerticalTextPosition(SwingConstants.TOP);
                break;
            case 3:
                button.setVerticalTextPosition(SwingConstants.CENTER);
                button.setHorizontalTextPosition(SwingConstants.LEFT);
                break;
            default:
                // NOOP
        }
    }

    @Override
    void update(Transaction trans) {
        updateStandard(trans);
        // After the standard attributes, the enabled state is registered again through
        // buttonState; nothing else is read.
        updateStates();
    }

    @Override
    void updateStates() {
        buttonState.registerStates();
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        AEvent.sendControlOrMenuCommand(panel, getIndex());
    }

    @Override
    PControl getConnectedMnemonic(MnemonicKey key) {
        if (!key.matchesChar(mnemonic)) {
            return null;
        }
        return this;
    }

    @Override
    boolean issueMnemonicAction(boolean arg) {
        // Focus is set both in Swing and in the panel's own focus tracking before the button is
        // activated. arg is passed inverted to invokeAction.
        button.grabFocus();
        panel.setFocus(getIndex(), 1);
        Plaf.plaf.invokeAction(button, !arg);
        return true;
    }

    @Override
    public void focusGained(FocusEvent ev) {
        AEvent.sendControlEvent(this, 2, 2);
    }

    /**
     * Schedules a reset of the panel's default button once focus has moved on.
     */
    @Override
    public void focusLost(FocusEvent ev) {
        // Queued so that run() checks the focus owner after focus has moved on.
        EventQueue.invokeLater(this);
        AEvent.sendControlEvent(this, 4, 3);
    }

    @Override
    public void run() {
        try {
            PPanel p = getPPanel();
            // For a notebook page, the notebook's own panel is the one whose default button is
            // reset.
            if (p.isNoteBookPage()) {
                p = p.getNoteBook().getPPanel();
            }
            // If that panel's frame is top-most and focus is now on a push button or on a
            // component mapped to no control, the default button is left alone.
            if (getSessionManager().getTopMostPanel() == p.getFrame()) {
                Component fc = Plaf.findFocusOwner(p.getContainer());
                if (fc != null) {
                    PControl pc = PFocusManager.getPControl(fc);
                    if (pc == null) {
                        return;
                    }
                    if (pc instanceof PushButtonControl) {
                        return;
                    }
                }
            }
            // Otherwise the panel's default button is reset by passing this control's own panel.
            p.setDefaultButton(getPPanel());
        } catch (Throwable thr) {
            getPhantomApplet().logInternalProgramError(thr);
        }
    }

    @Override
    public String getText(Rectangle arg) {
        return button.getText2();
    }
}
