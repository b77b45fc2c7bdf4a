/*
 * Wraps a PRadioButton as a panel control that joins a panel-provided RadioGroup and keeps the
 * selection in step with the server. create reads the label, a flags byte, a default-selection
 * flag and an action index, and update applies a new selected flag. User events reported through
 * notifyUserEvent mark the button as touched and send control events. issueUpdate later writes the
 * selection when it differs from the last known state or the user touched it.
 */
package se.zenmelia.phantom.client;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Icon;
import javax.swing.UIManager;

import se.zenmelia.phantom.common.Transaction;

class RadioButtonControl extends PControl implements FocusListener {
    private RadioGroup group;
    private PRadioButton radio;
    /**
     * Last selection state agreed with the server. issueUpdate compares the button against it and
     * then replaces it.
     */
    private boolean selectedState;
    /**
     * Bit 1 of the flags. It is passed to the group with every state change.
     */
    private boolean groupLeader;
    private boolean defaultSelected;
    /**
     * Command index sent on a type 5 user event. A negative value sends none.
     */
    private int actionIndex;
    private char mnemonic;
    /**
     * Set by user events, so the next issueUpdate writes the state even when the selection ends
     * where it started.
     */
    private boolean userTouched;

    RadioButtonControl() {
    }

    @Override
    void create(PPanel panel, int index, Container container, Transaction trans, int length) {
        super.create(panel, index, container, trans, length);
        Mnemonic mne = new Mnemonic(trans.readString());
        trans.readByte(); // skipped
        int flags = trans.readByte();
        selectedState = (flags & 1) != 0;
        groupLeader = (flags & 2) != 0;
        defaultSelected = trans.readBoolean();
        actionIndex = trans.readShort();
        radio = new PRadioButton(null, selectedState, isEnabled(), defaultSelected);
        radio.setMargin(new java.awt.Insets(0, 0, 0, 0));
        mnemonic = mne.update(radio);
        // The panel chooses which RadioGroup to return, based on isNewGroup().
        group = panel.getRadioButtonGroup(isNewGroup());
        group.add(radio);
        radio.addFocusListener(this);
        radio.setControl(this);
        Icon icon;
        int width;
        // Widens the bounds to at least the look and feel's radio icon width. For example, with a
        // 13-pixel icon and a cx of 10, cx becomes 13.
        if ((icon = UIManager.getIcon("RadioButton.icon")) != null && (width = icon.getIconWidth()) >= 0 && bounds.cx < width) {
            bounds.cx = width;
        }
        addControl(radio);
        if (Plaf.isNimbusLF()) {
            bounds.x -= 2;
            bounds.y -= 2;
            bounds.cy += 4;
        }
        // The group state is applied last, after the button has been added.
        group.setButtonState(radio, selectedState, groupLeader);
    }

    boolean isSelected() {
        return radio.isSelected();
    }

    void click() {
        radio.select(true, true);
    }

    @Override
    void setControlText(String text) {
        Mnemonic mne = new Mnemonic(text);
        mnemonic = mne.getMnemonic();
        radio.setText(mne.getText());
        mne.setMnemonic(radio);
    }

    @Override
    void update(Transaction trans) {
        super.update(trans);
        int flags = trans.readByte();
        selectedState = (flags & 1) != 0;
        group.setButtonState(radio, selectedState, groupLeader);
    }

    @Override
    void issueUpdate(Transaction trans, AEvent theEvent) {
        boolean isSelected = radio.isSelected();
        // For example, if the user selects and then clears the button, isSelected equals
        // selectedState again, yet userTouched still forces a write.
        if (isSelected != selectedState || userTouched) {
            trans.appendShort(getIndex());
            trans.appendByte(isSelected ? 1 : 0);
            selectedState = isSelected;
            userTouched = false;
        }
    }

    @Override
    public void notifyUserEvent(int type) {
        // Types 1, 4 and 5 all mark the button as touched. Type 4 sends its event only when the
        // button ends up selected, and type 5 also sends the action command when actionIndex is
        // set.
        switch (type) {
            case 1:
                userTouched = true;
                AEvent.sendControlEvent(this, 1, 1);
                break;
            case 4:
                userTouched = true;
                if (radio.isSelected()) {
                    AEvent.sendControlEvent(this, 8, 4);
                }
                break;
            case 5:
                userTouched = true;
                AEvent.sendControlEvent(this, 16, 5);
                if (actionIndex >= 0) {
                    AEvent.sendControlOrMenuCommand(panel, actionIndex);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void focusLost(FocusEvent ev) {
        // A pending user change sends its event before the focus-lost event, and the change flag
        // is then cleared.
        if (isUserChanged()) {
            AEvent.sendControlEvent(this, 1, 1);
        }
        AEvent.sendControlEvent(this, 4, 3);
        setUserChanged(false);
    }

    @Override
    public void focusGained(FocusEvent ev) {
        // The group is told which button has focus before the focus event goes out.
        group.setFocusedButton(radio);
        AEvent.sendControlEvent(this, 2, 2);
        setUserChanged(false);
    }

    @Override
    PControl getConnectedMnemonic(MnemonicKey key) {
        if (!key.matchesChar(mnemonic)) {
            return null;
        }
        return this;
    }

    @Override
    boolean issueMnemonicAction(boolean nop) {
        Plaf.plaf.invokeAction(radio, !nop);
        return true;
    }

    @Override
    public String getText(Rectangle arg) {
        // A selected button is marked with an asterisk before the tab, as in "*\tYes".
        String str = radio.isSelected() ? "*" : "";
        return str + '\t' + radio.getText();
    }
}
