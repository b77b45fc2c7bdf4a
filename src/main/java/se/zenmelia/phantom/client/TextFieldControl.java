/*
 * Wraps a text entry field as a PControl. Option bits read in create choose among a password field
 * or PJEntryField filtered by a TextAreaKeyHandler, or a ClipboardEntryField driven by a
 * NumericField or DateField handler. Exactly one of inputFilter and maskedHandler is set, chosen
 * by the structured bit, and most methods branch on which one it is. text holds the last value
 * exchanged with the stream, dirty forces a resend, and issueUpdate writes the field's text when
 * either calls for it. Focus events validate the text, send control events, and select or place
 * the caret according to rightAligned, reverseCaret and pendingSelect.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.text.Document;

import se.zenmelia.phantom.common.Transaction;

class TextFieldControl extends PControl implements FocusListener, FieldCheck {

  private JTextField textField;
  private String text;
  private boolean dirty;
  /**
   * True at first and after update or a keyboard-driven setFocus. focusGained selects while it is
   * set, and clears it only for fields that are neither right-aligned nor reverse-caret.
   */
  private boolean pendingSelect = true;
  private int columns;
  /**
   * Option bits read in create; bit 4 is checked again in focusLost and getText, and bit 8 in
   * registerUpdateStates.
   */
  int options;
  private boolean structured;
  private TextAreaKeyHandler inputFilter;
  private FieldEditor maskedHandler;
  private boolean rightAligned;
  private boolean reverseCaret;
  boolean numLock;
  boolean autoBounds;

  @Override
  void create(PPanel panel, int screenScaleLevel, Container container, Transaction transaction, int recordMajorMinor) {
    super.create(panel, screenScaleLevel, container, transaction, recordMajorMinor);
    setMarkingAllowed(false);
    text = transaction.readString();
    // Also serves as the length limit that setMaxLength later changes.
    columns = transaction.readShort();
    options = transaction.readShort();

    if ((options & 1024) != 0) {
      autoBounds = true;
    }

    if ((options & 256) != 0) {
      structured = true;
    }

    // Bit 256 chooses a structured field. Otherwise bit 4 picks a password field with zero margins
    // and a wide caret, and any other value picks a PJEntryField; either one gets a
    // TextAreaKeyHandler that reads more setup from the transaction.
    if (!structured) {
      if ((options & 4) != 0) {
        textField = new JPasswordField(text, columns);
        textField.setMargin(new Insets(0, 0, 0, 0));
        WideCaret.install(textField);
      }
      else {
        textField = new PJEntryField(this, text, columns);
      }

      inputFilter = new TextAreaKeyHandler(textField, transaction, columns);
    }
    else {
      ClipboardEntryField clipboardEntryField = new ClipboardEntryField(this, text, columns);
      textField = clipboardEntryField;
      // Structured fields read a long of flags: bit 1 picks the numeric handler and anything else
      // the date handler, each of which reads its own setup from the transaction.
      int flags = transaction.readLong();

      if ((flags & 1) != 0) {
        maskedHandler = new NumericField(textField, transaction, columns, flags);
      }
      else {
        maskedHandler = new DateField(textField, transaction, columns, flags);
      }

      clipboardEntryField.setHandler(maskedHandler);
    }

    // Bit 1 right-justifies the text, a clear bit 2 removes the border, bit 32 sets rightAligned,
    // bit 64 sets reverseCaret, and bit 2048 turns on Num Lock at focus.
    if ((options & 1) != 0) {
      textField.setHorizontalAlignment(SwingConstants.RIGHT);
    }

    if ((options & 2) == 0) {
      PJEntryField.removeBorder(textField);
    }

    if ((options & 32) != 0) {
      rightAligned = true;
    }

    if ((options & 64) != 0) {
      reverseCaret = true;
    }

    if ((options & 2048) != 0) {
      numLock = true;
    }

    // Bit 16 forces upper case in whichever handler exists, while bit 128 sets auto mode only on
    // the plain filter.
    if (inputFilter != null) {
      textField.addKeyListener(inputFilter);

      if ((options & 16) != 0) {
        inputFilter.forceUpperCase();
      }

      if ((options & 128) != 0) {
        inputFilter.setAutoMode();
      }
    }
    else {
      textField.addKeyListener(maskedHandler);

      if ((options & 16) != 0) {
        maskedHandler.forceUpperCase();
      }
    }

    textField.addFocusListener(this);
    // The control itself is registered as a document listener on the field.
    textField.getDocument().addDocumentListener(this);

    if ((options & 512) != 0) {
      setUserChangeLightEvent(true);
    }

    addControl(textField);

    // Only old-style panels with a border (bit 2) grow the bounds. With image scale 1, extra is 6
    // and border 3, so bounds move 3 left and up and grow 6 each way; under Windows XP the
    // horizontal step is 6/3 = 2 per side and the height grows by 5.
    if (!panel.isNewStyle()) {
      if ((options & 2) != 0) {
        int extra = (int)(6 * FontManager.getInstance().getImageScale());
        int border = extra / 2;

        if (Plaf.isWindowsXPLF()) {
          int lowerBorder = extra / 3;
          bounds.x -= lowerBorder;
          bounds.y -= border;
          bounds.cx += lowerBorder * 2;
          bounds.cy += extra - 1;
        }
        else {
          bounds.x -= border;
          bounds.y -= border;
          bounds.cx += extra;
          bounds.cy += extra;
        }
      }
    }

    setNimbusStandardInsets();

    if (autoBounds) {
      // Auto-bounds fields clear bit 8 of controlFlags.
      controlFlags &= ~8;
    }

    dirty = false;
  }

  @Override
  void update(Transaction transaction) {
    pendingSelect = true;
    updateStandard(transaction);
    int maxChars = transaction.readShort();

    // A value of -1 leaves the length limit unchanged.
    if (maxChars != -1) {
      setMaxLength(maxChars);
    }

    if (inputFilter != null) {
      inputFilter.readUpdate(transaction);
    }
    else {
      // Structured fields have no filter to read this byte, so it is skipped to keep the stream
      // aligned.
      transaction.skipBytes(1);
    }

    // Bit 2 of userUpdateFlags forces the whole text to be selected after an update.
    if ((userUpdateFlags & 2) != 0) {
      positionCaret(true);
    }

    dirty = false;
  }

  private void setMaxLength(int maxChars) {
    // Lowering a limit of 10 to 5 turns "abcdefgh" into "abcde"; the new limit also reaches
    // inputFilter, and auto-bounds fields reapply their current bounds.
    if (columns != maxChars) {
      columns = maxChars;
      String contents = textField.getText();

      if (contents.length() > columns) {
        String truncatedString = contents.substring(0, columns);
        textField.setText(truncatedString);
      }

      textField.setColumns(columns);

      if (inputFilter != null) {
        inputFilter.setMaxLength(columns);
      }

      if (autoBounds) {
        textField.setBounds(textField.getBounds());
      }
    }
  }

  @Override
  void setControlText(String label) {
    text = label;

    // Structured fields pass the label through the masked handler and set the value it produces;
    // afterwards a focused field gets its text selected and an unfocused one has no selection.
    if (structured) {
      maskedHandler.applyAlternateInput(new StringBuffer(label));
      maskedHandler.setValue(maskedHandler.getValue());
    }
    else {
      textField.setText(label);
    }

    if (textField.hasFocus()) {
      selectAllText();
    }
    else {
      textField.select(0, 0);
    }
  }

  @Override
  void issueUpdate(Transaction updateStatus, AEvent issuedEvent) {
    String fieldText = "";

    if (!structured) {
      fieldText = textField.getText();
    }
    else {
      // An empty structured field sends "". Otherwise the two getDisplayText results are sent,
      // separated by '\0'.
      if (textField.getText().length() > 0) {
        fieldText = maskedHandler.getDisplayText(maskedHandler.bufferLength, true) + '\0' + maskedHandler.getDisplayText(maskedHandler.bufferLength, false);
      }
    }

    // The entry is the control index as a short, then the text; the sent text becomes the new
    // baseline.
    if (!fieldText.equals(text) || dirty) {
      updateStatus.appendShort(getIndex());
      updateStatus.appendString(fieldText);
      text = fieldText;
      dirty = false;
    }
  }

  @Override
  boolean setFocus(KeyEvent keyEvent) {
    // Only keyboard-driven focus, with a non-null key event, turns selection back on.
    if (keyEvent != null) {
      pendingSelect = true;
    }

    return super.setFocus(keyEvent);
  }

  @Override
  public void focusLost(FocusEvent focusEvent) {
    if ((options & 4) != 0) { // make sure password field is always viewed from start
      textField.setCaretPosition(0);
    }

    boolean changeFlag = isUserChanged();
    // Recorded before validation so that a user change is still sent when setControlText below
    // stores the validated text as text.
    dirty |= changeFlag;

    try {
      if (inputFilter != null) {
        String old = textField.getText();
        String newStr = inputFilter.validate(old);

        if (!old.equals(newStr)) { // Did something change?
          // setControlText also stores newStr in text, so issueUpdate then sends it only because
          // dirty was set above.
          setControlText(newStr);
        }
      }

      if (changeFlag) {
        AEvent.sendControlEvent(this, 1, 1);
      }

      AEvent.sendControlEvent(this, 4, 3);
      setUserChanged(false);
    }
    catch (Exception e) {
      TextAreaKeyHandler.reportError(e, textField);
    }
  }

  private void selectAllText() {
    // Selects the whole text only for right-aligned fields; otherwise positionCaret(false) just
    // puts the caret at the start for reverse-caret fields.
    positionCaret(rightAligned);
  }

  /**
   * A forced call selects the whole text: with reverseCaret the anchor is at the end and the caret
   * at 0, otherwise the anchor is at 0 and the caret at the end.
   */
  private void positionCaret(boolean forced) {
    if (forced) {
      int length = textField.getDocument().getLength();

      if (reverseCaret) {
        textField.setCaretPosition(length);
        textField.moveCaretPosition(0);
      }
      else {
        textField.setCaretPosition(0);
        textField.moveCaretPosition(length);
      }
    }
    else if (reverseCaret) {
      textField.setCaretPosition(0);
    }
  }

  @Override
  public Color getStandardForeground() {
    return isEnabled() ? UIManager.getColor("TextField.foreground") : UIManager.getColor("TextField.disabledForeground");
  }

  @Override
  public Color getStandardBackground() {
    return isEnabled() ? UIManager.getColor("TextField.background") : UIManager.getColor("TextField.disabledBackground");
  }

  @Override
  public void focusGained(FocusEvent focusEvent) {
    if (numLock) {
      Plaf.setLockingKeyState(KeyEvent.VK_NUM_LOCK, true);
    }

    if (pendingSelect) {
      selectAllText();

      if (!rightAligned && !reverseCaret) {
        pendingSelect = false;
      }
    }

    // Fields with a masked handler that are not right-aligned move its cursor to 0 when
    // reverse-caret, turn on select mode and restore its caret.
    if (maskedHandler != null && !rightAligned) {
      if (reverseCaret) {
        maskedHandler.setCursor(0);
      }

      maskedHandler.setSelectMode(true);
      maskedHandler.restoreCaret();
    }

    AEvent.sendControlEvent(this, 2, 2);
    setUserChanged(false);
  }

  @Override
  public boolean isDeFocusAllowed(KeyEvent blockingKeyEvent, PControl current) {
    // The masked handler may block leaving the field first; after that, processCheckEvent decides
    // as in the combo control.
    if (maskedHandler != null && !maskedHandler.isDeFocusAllowed(blockingKeyEvent, current)) {
      return false;
    }

    return !processCheckEvent(blockingKeyEvent, current);
  }

  @Override
  void clipboardComponent(int operation) {
    clipboardComponent(operation, textField);
  }

  TextAreaKeyHandler getInputFilter() {
    return inputFilter;
  }

  @Override
  boolean registerUpdateStates(EnabledDocumentListener updateStatesListener) {
    // Only bit 8 fields register; the listener starts enabled only while the document is not
    // empty.
    if ((options & 8) == 0) {
      return false;
    }

    Document document = textField.getDocument();
    document.addDocumentListener(updateStatesListener);
    updateStatesListener.setComponentEnabled(document.getLength() > 0);
    return true;
  }

  @Override
  public String getText(Rectangle startBounds) {
    // Password fields return an empty string instead of their content.
    return textField instanceof JPasswordField ? "" : textField.getText();
  }

}
