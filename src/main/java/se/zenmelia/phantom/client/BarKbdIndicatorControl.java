package se.zenmelia.phantom.client;

import se.zenmelia.phantom.common.Transaction;

/**
 * Shows the state of the selected locking key. Normally the label shows the key
 * name when the key is locked and is empty otherwise; with flag 0x20 the label
 * is instead enabled when the key is locked and disabled otherwise.
 *
 * <p>Key events are received through Plaf.
 *
 */
class BarKbdIndicatorControl extends BarControl implements java.awt.event.KeyListener {

    /** Whether the lock state is shown by enabling the label instead of by its text. */
    private boolean enabledMode;

    /** Listener handle. */
    private Object listenerHandle;

    /** Selected keystroke value. */
    private int keyCode;

    /** Current lock state. Starts as true, so the first update acts if the key is off. */
    private boolean lockedState = true;

    /** Text shown when the key is locked. */
    private String labelText;

    /** Preferred width of component, as shown. */
    private int preferredWidth;

    BarKbdIndicatorControl(PJBar aOwner, Transaction aXact) {
        super(aOwner, aXact, true);

        // Flag 0x20 shows the lock state by enabling or disabling the label instead of by its
        // text.
        enabledMode = (flags&0x20) == 0x20;
        // Other types leave keyCode 0. No listener is added, the text stays empty and the base
        // width is used.
        switch(type) {
        case PJBar.CAPSLOCK_SUBTYPE:
            keyCode = java.awt.event.KeyEvent.VK_CAPS_LOCK;
            labelText = "CAPS";
            break;
        case PJBar.NUMLOCK_SUBTYPE:
            keyCode = java.awt.event.KeyEvent.VK_NUM_LOCK;
            labelText = "NUM";
            break;
        case PJBar.SCRLOCK_SUBTYPE:
            keyCode = java.awt.event.KeyEvent.VK_SCROLL_LOCK;
            labelText = "SCRL";
            break;
        }

        if(keyCode > 0) { // only if valid number
            listenerHandle = Plaf.addKeyListener(this);

            // The key name is set before measuring, so the width fits the locked text even while
            // the label is empty.
            label.setText(labelText);
            preferredWidth = label.getPreferredSize().width;

            // A null event forces reading the current state. Because lockedState starts true, a
            // key that is off clears or disables the label.
            updateLockState((java.awt.event.KeyEvent)null);
        }
    }

    @Override
    int getWidth() {
        return preferredWidth > 0 ? preferredWidth : super.getWidth();
    }

    @Override
    void dispose() {
        // listenerHandle is null when no key type matched.
        Plaf.removeKeyListener(listenerHandle);
    }

    @Override
    void readState(Transaction aXact) {
        while(true) {
            int id = aXact.readByte();
            if(id == 254) {
                return;
            }
            switch(id) {
            case 3:
                applyAction(aXact.readByte());
                break;
            default:
                logMessage("PJBarKbdIndicator state? " + id);
                break;
            }
        }
    }

    /** Used by plaf (always). */
    @Override
    public void keyTyped(java.awt.event.KeyEvent aEvent) {
        updateLockState(aEvent);
    }

    /** Used by plaf (always). */
    @Override
    public void keyPressed(java.awt.event.KeyEvent aEvent) {
        updateLockState(aEvent);
    }

    /** Used by plaf (always). */
    @Override
    public void keyReleased(java.awt.event.KeyEvent aEvent) {
        updateLockState(aEvent);
    }

    /**
     * Updates enabled or label text when lock key state changes.
     */
    private void updateLockState(java.awt.event.KeyEvent aEvent) {
        // Events for other keys are ignored. The state comes from Plaf, not from the event.
        if(aEvent != null && aEvent.getKeyCode() != this.keyCode) {
            return;
        }

        boolean newMode = Plaf.getLockingKeyState(this.keyCode);

        // The label is touched only when the state actually changes.
        if(newMode != this.lockedState) {
            this.lockedState = newMode;
            if(this.enabledMode) {
                this.label.setEnabled(this.lockedState);
            } else {
                this.label.setText(this.lockedState ? labelText : "");
            }
        }
    }

}
