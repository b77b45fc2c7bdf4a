/*
 * Wraps a PJCheckBox as a PControl whose state is read from a Transaction in create and update,
 * and written back to an update Transaction in issueUpdate. initialState holds the last state
 * exchanged with that stream, and dirty forces a send even when the current state matches it. User
 * events set dirty, and both update and issueUpdate clear it. Focus changes and user events become
 * AEvent control events, and mnemonic matching uses mnemonicChar, which create and setControlText
 * refresh from the label.
 */
package se.zenmelia.phantom.client;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Icon;
import javax.swing.UIManager;

import se.zenmelia.phantom.common.Transaction;

class CheckBoxControl extends PControl implements FocusListener {

  /**
   * The last selection state read from the stream or sent back to it; issueUpdate compares the
   * box's current state with this value.
   */
  private int initialState;
  /**
   * Set by user events 4 and 5 so that issueUpdate sends the state even when it ends equal to
   * initialState, for example after two toggles.
   */
  private boolean dirty;
  private PJCheckBox checkBox;
  /**
   * A command sent to the panel on user event 5; the value -1 means no command is sent.
   */
  private int commandId;
  private char mnemonicChar;

  @Override
  void create(PPanel panel, int screenScaleLevel, Container container, Transaction transaction, int recordMajorMinor) {
    super.create(panel, screenScaleLevel, container, transaction, recordMajorMinor);
    Mnemonic mnemonic = new Mnemonic(transaction.readString());
    // This byte is read and discarded, but it must still be consumed so the state, three-state
    // flag and command id that follow stay in step.
    transaction.readByte();
    initialState = transaction.readByte();
    boolean threeState = transaction.readBoolean();
    commandId = transaction.readShort();
    checkBox = new PJCheckBox(null, initialState, isEnabled(), threeState);
    mnemonicChar = mnemonic.update(checkBox);
    checkBox.addFocusListener(this);
    checkBox.addUserEventListener(this);
    Icon icon = UIManager.getIcon("CheckBox.icon");
    int iconWidth;

    // Widens cx to at least the look-and-feel check icon width, so a cx of 10 with an icon width
    // of 13 becomes 13; a missing icon or a negative width leaves bounds unchanged.
    if (icon != null && (iconWidth = icon.getIconWidth()) >= 0 && bounds.cx < iconWidth) {
      bounds.cx = iconWidth;
    }

    addControl(checkBox);

    // Under Nimbus, after addControl, the bounds shift 2 up and 2 left and grow 4 in height.
    if (Plaf.isNimbusLF()) {
      bounds.x -= 2;
      bounds.y -= 2;
      bounds.cy += 4;
    }
  }

  @Override
  void setControlText(String label) {
    mnemonicChar = new Mnemonic(label).update(checkBox);
  }

  @Override
  void update(Transaction transaction) {
    super.update(transaction);
    initialState = transaction.readByte();
    checkBox.setSelected(initialState);
    dirty = false;
  }

  @Override
  void issueUpdate(Transaction updateStatus, AEvent issuedEvent) {
    int selectionState = checkBox.getSelectionState();

    // An entry is written only on a change or when dirty: the control index as a short, then the
    // state as a byte. The sent state then becomes the new baseline.
    if (selectionState != initialState || dirty) {
      updateStatus.appendShort(getIndex());
      updateStatus.appendByte(selectionState);
      initialState = selectionState;
      dirty = false;
    }
  }

  @Override
  boolean isEventConnected(int eventType) {
    // Type 8, the type this control issues for user event 4, counts as connected whatever the base
    // class would answer.
    if (eventType == 8) {
      return true;
    }

    return super.isEventConnected(eventType);
  }

  @Override
  public void notifyUserEvent(int eventSource) {
    switch (eventSource) {
    case 1:
      AEvent.sendControlEvent(this, 1, 1);
      break;
    case 4:
      dirty = true;
      // Source 4 issues a type 8 event that also requests control updates and is run later.
      AEvent naturalEvent = AEvent.createControlEvent(this, 8, 4);
      naturalEvent.doUpdateControls = true;
      naturalEvent.doRunLater = true;
      naturalEvent.issueEvent();
      break;
    case 5:
      dirty = true;
      AEvent.sendControlEvent(this, 16, 5);

      if (commandId != -1) {
        AEvent.sendControlOrMenuCommand(panel, commandId);
      }

      break;
    }
  }

  @Override
  public void focusLost(FocusEvent focusEvent) {
    // A user change since focus was gained sends a type 1 event before the type 4 event, and the
    // change flag is then reset.
    if (isUserChanged()) {
      AEvent.sendControlEvent(this, 1, 1);
    }

    AEvent.sendControlEvent(this, 4, 3);
    setUserChanged(false);
  }

  @Override
  public void focusGained(FocusEvent focusEvent) {
    AEvent.sendControlEvent(this, 2, 2);
    setUserChanged(false);
  }

  @Override
  PControl getConnectedMnemonic(MnemonicKey key) {
    if (!key.matchesChar(mnemonicChar)) {
      return null;
    }

    return this;
  }

  @Override
  boolean issueMnemonicAction(boolean fromAltKey) {
    // Triggers the box's own action; the second argument is true only when the mnemonic did not
    // come from the Alt key. The method always returns true.
    Plaf.plaf.invokeAction(checkBox, !fromAltKey);
    return true;
  }

  @Override
  public String getText(Rectangle startBounds) {
    // Builds "X" or "" for the selection, then a tab, then the label, so a selected box labelled
    // Enabled gives "X\tEnabled".
    String result = checkBox.isSelected() ? "X" : "";
    result += '\t' + checkBox.getText();
    return result;
  }

}
