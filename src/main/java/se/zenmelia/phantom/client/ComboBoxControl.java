/*
 * Wraps a PJComboBox as a PControl. create reads the value, length limit, editability, flags, item
 * list, selected index and key mode from a Transaction; update refreshes the list and index;
 * issueUpdate writes a changed selection or typed text back. isServerUpdate and
 * comboBox.isProgramatic keep programmatic changes from being handled as user input: create holds
 * isServerUpdate true until the box is built, and both create and update decrement isProgramatic
 * at the end. value and selectedIndex hold the last state exchanged with the stream. A
 * TextAreaKeyHandler on the text field filters keys and validates the text on focus loss.
 */
package se.zenmelia.phantom.client;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

import se.zenmelia.phantom.common.Transaction;

class ComboBoxControl extends PControl implements FocusListener, FieldCheck {

  private PJComboBox comboBox;
  private String value;
  private boolean textChanged;
  private TextAreaKeyHandler autoCompleteHandler;
  private int maxChars;
  /**
   * The current item list from the session cache; after create or update it is never null, because
   * a null list is replaced by an empty array.
   */
  private ComboString[] items;
  private int selectedIndex;
  private int keyMode;
  private int flags;

  @Override
  void create(PPanel panel, int screenScaleLevel, Container container, Transaction transaction, int recordMajorMinor) {
    super.create(panel, screenScaleLevel, container, transaction, recordMajorMinor);
    setMarkingAllowed(false);
    isServerUpdate = true; // get rid of updates until this is ready
    value = transaction.readString();
    maxChars = transaction.readUnsigned();
    boolean newStyleCombo = panel.isNewStyle();
    int editableFlag = transaction.readByte();
    flags = transaction.readUShort();
    // The row-count byte is present only for new-style panels, so the read is conditional to keep
    // the later fields aligned.
    int maxRowCount = newStyleCombo ? transaction.readByte() : 0;
    items = panel.getSessionManager().getCacheList(transaction, (ComboString[])null);
    if (items == null) {
      items = new ComboString[0];
    }

    selectedIndex = transaction.readSigned();
    comboBox = new PJComboBox(this, items, (flags & 8) != 0, 1.0);
    // The box is editable unless the flag byte is exactly 1.
    comboBox.setEditable(editableFlag != 1);
    keyMode = transaction.readByte();
    comboBox.getTextField().setColumns(maxChars);

    if (newStyleCombo) {
      comboBox.setMaximumRowCount(maxRowCount);
      addControl(comboBox);
    }
    else {
      // Old-style panels derive the row count from the height as pixel height divided by (font
      // size + 4), minus 1. For example, 120 pixels with size 12 gives 120/16 - 1 = 6.
      comboBox.setMaximumRowCount((panel.dialogToPixelY(bounds.cy) / (comboBox.getFont().getSize() + 4)) - 1);
      bounds.cy = 8;
      addControl(comboBox);

      // After addControl, the height becomes the font height scaled by ratioY percent, plus 6 (5
      // under Windows XP) times the image scale. A font height of 16, ratioY 100 and scale 1 give
      // 22.
      int boxHeight = FontManager.getInstance().getFontHeight(comboBox.getFontMetrics(comboBox.getFont())) * getSessionManager().ratioY / 100;
      int extra = 6;

      if (Plaf.isWindowsXPLF()) {
        extra--;
      }

      boxHeight += (int)(extra * FontManager.getInstance().getImageScale());
      bounds.cy = boxHeight;
    }

    setNimbusStandardInsets();
    attachListeners();
    comboBox.setTextIndex(value, selectedIndex, items);

    // Flag bit 16 turns on the light user-change event.
    if ((flags & 16) != 0) {
      setUserChangeLightEvent(true);
    }

    comboBox.isProgramatic--;
    isServerUpdate = false;
    textChanged = false;
    comboBox.setColors();
  }

  void detachListeners() {
    if (comboBox != null) {
      JTextField textField = comboBox.getTextField();

      if (textField != null) {
        textField.removeKeyListener(autoCompleteHandler);
        textField.removeFocusListener(this);
        comboBox.removeFocusListener(this);
      }
    }
  }

  /**
   * Each call builds a new key handler from keyMode and maxChars and stores it in
   * autoCompleteHandler, which detachListeners removes. Nothing happens if the box or its text
   * field is null.
   */
  void attachListeners() {
    if (comboBox != null) {
      JTextField textField = comboBox.getTextField();

      if (textField != null) {
        autoCompleteHandler = new TextAreaKeyHandler(textField, keyMode, maxChars);
        textField.addKeyListener(autoCompleteHandler);
        textField.addFocusListener(this);
        comboBox.addFocusListener(this);
        createEntryFieldTooltip(textField, comboBox);
      }
    }
  }

  @Override
  void setControlText(String label) {
    // Only stores the label as value; the box text changes when value is next passed to
    // setTextIndex.
    value = label;
  }

  @Override
  void update(Transaction transaction) {
    comboBox.isProgramatic++;
    isServerUpdate = true;
    super.update(transaction);
    // The current items are passed in. When the same array comes back, updatedItems is set to null
    // so setTextIndex receives null for an unchanged list.
    ComboString[] updatedItems = panel.getSessionManager().getCacheList(transaction, items);

    if (updatedItems == null) {
      updatedItems = new ComboString[0];
    }

    if (updatedItems != items) {
      items = updatedItems;
    }
    else {
      updatedItems = null;
    }

    selectedIndex = transaction.readSigned();
    comboBox.setTextIndex(value, selectedIndex, updatedItems);
    // The key handler reads its own part of the update after the selected index, so this order
    // must match the stream.
    autoCompleteHandler.readUpdate(transaction);
    textChanged = false;
    comboBox.isProgramatic--;
    isServerUpdate = false;
    comboBox.setColors();
    comboBox.repaint();
  }

  @Override
  void issueUpdate(Transaction updateStatus, AEvent issuedEvent) {
    // Nothing is sent while a server update is being applied.
    if (isServerUpdate) {
      return;
    }

    String text = comboBox.getText();

    // For an unselectable box, user edits are undone by restoring value and selectedIndex, and no
    // entry is written.
    if (comboBox.isUnselectable()) {
      if (!text.equals(value)) {
        comboBox.setTextIndex(value, selectedIndex, null);
      }

      return;
    }

    int newIndex = comboBox.getSelectedIndex();

    // The entry is the control index as a short, then true and the text if no item is selected
    // (index below 0), or false and the index as a short. For example, typed text "abc" with no
    // item selected sends the index, true, "abc".
    if (newIndex != selectedIndex || !text.equals(value) || textChanged) {
      updateStatus.appendShort(getIndex());
      boolean newValue = newIndex < 0;
      updateStatus.appendBoolean(newValue);

      if (newValue) {
        updateStatus.appendString(text);
      }
      else {
        updateStatus.appendShort(newIndex);
      }

      value = text;
      selectedIndex = newIndex;
      textChanged = false;
    }
  }

  @Override
  public void notifyUserEvent(int eventSource) {
    // Only user-driven source 6 is handled here. It either reverts an unselectable box or, when
    // type 32 is connected and the selection has moved, marks textChanged and sends a type 32
    // event. The base class is called in every case.
    if (!isServerUpdate && comboBox.isProgramatic == 0) {
      switch (eventSource) {
      case 6:
        if (comboBox.isUnselectable()) {
          String text = comboBox.getText();

          if (!text.equals(value)) {
            comboBox.setTextIndex(value, selectedIndex, null);
          }
        }
        else if (isEventConnected(32)) {
          if (comboBox.getSelectedIndex() != selectedIndex) {
            textChanged = true;
            AEvent.sendControlEvent(this, 32, 6);
          }
        }

        break;
      }
    }

    super.notifyUserEvent(eventSource);
  }

  @Override
  public void focusLost(FocusEvent focusEvent) {
    boolean dirty = isUserChanged();

    try {
      comboBox.isProgramatic++;
      String oldText = comboBox.getTextField().getText();
      // The handler may rewrite the text; the isProgramatic increment around the replacement keeps
      // it from being handled as a user change.
      String newText = autoCompleteHandler.validate(oldText);

      // The box text is replaced with the validated text. issueUpdate therefore finds a
      // difference and sends the box text.
      if (!oldText.equals(newText)) {
        comboBox.getTextField().setText(newText);
      }

      comboBox.isProgramatic--;

      // A user change sets textChanged, so issueUpdate writes an entry even if the text and index
      // match the baseline.
      if (dirty) {
        textChanged = true;
        AEvent.sendControlEvent(this, 1, 1);
      }

      AEvent.sendControlEvent(this, 4, 3);
      setUserChanged(false);
    }
    catch (Exception e) {
      // Any exception from validation or event sending is passed to reportError together with the
      // box.
      TextAreaKeyHandler.reportError(e, comboBox);
    }
  }

  @Override
  public void focusGained(FocusEvent focusEvent) {
    AEvent.sendControlEvent(this, 2, 2);
    setUserChanged(false);
  }

  @Override
  public boolean isDeFocusAllowed(KeyEvent keyEvent, PControl current) {
    // Leaving the field is allowed only when processCheckEvent returns false for this key.
    return !processCheckEvent(keyEvent, current);
  }

  @Override
  void clipboardComponent(int operation) {
    try {
      // For an unselectable box only operation 0 goes on, a non-editable box skips the clipboard,
      // and any throwable is swallowed.
      if (comboBox.isUnselectable() && operation != 0) {
        return;
      }

      if (comboBox.isEditable()) {
        clipboardComponent(operation, comboBox.getTextField());
      }
    }
    catch (Throwable e) {
    }
  }

  boolean isAutoComplete() {
    // Flag bit 2048 forces auto-complete on and bit 4096 forces it off; 2048 is checked first, so
    // it wins when both are set. Otherwise a nonzero session setting turns it on.
    if ((flags & 2048) != 0) {
      return true;
    }

    if ((flags & 4096) != 0) {
      return false;
    }

    return SessionManager.getComboAutoComplete() != 0;
  }

  @Override
  public String getText(Rectangle startBounds) {
    return comboBox.getText();
  }

}
