package se.zenmelia.phantom.client;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.text.JTextComponent;

import se.zenmelia.phantom.common.ZendaTecConstants;
import se.zenmelia.phantom.common.Transaction;

/**
 * The FieldEditor class is the base class for text field editors. It
 * contains methods for data validation and processing of keyboard and
 * clipboard input.
 */
abstract class FieldEditor implements KeyListener, Runnable, FieldCheck, ZendaTecConstants {
  int integerDigits;
  int prefixWidth;
  int fractionDigits;
  int signFlags;
  char decimalSeparator;
  char thousandSeparator;
  private JTextComponent textComponent;
  // pending changes
  int changeFlags;
  int maxLength;
  int bufferLength;
  int cursorPos;
  int signState;
  boolean allowSignAnywhere;
  boolean readOnly;
  boolean invalid;
  boolean groupingEnabled;
  char[] template;
  StringBuffer value;
  StringBuffer displayBuffer;
  private boolean alternateValidation;
  private boolean focusPending;
  private boolean caretSelectMode;
  private Toolkit toolkit = Toolkit.getDefaultToolkit();

  /**
   * Constructs a <code>FieldEditor</code> object, which
   * is the base class of all text field editors.
   *
   * @param newComponent the text component in which to insert text input
   * @param newTran      the transaction holding the format description
   * @param newLength    the length of the value in byte
   * @param flags        the field entry flags
   */
  FieldEditor(JTextComponent newComponent, Transaction newTran, int newLength, int flags) {
    textComponent = newComponent;
    // The format bytes are read in this fixed order and the seventh is skipped, so the transaction
    // is left just past the format block.
    integerDigits = newTran.readByte();
    prefixWidth = newTran.readByte();
    fractionDigits = newTran.readByte();
    signFlags = newTran.readByte();
    decimalSeparator = (char) newTran.readByte();
    thousandSeparator = (char) newTran.readByte();
    newTran.skipBytes(1);
    // Bit 1 of signState allows a minus sign and bit 2 a plus sign, as NumericField tests them.
    signState = signFlags;
    // Flag bit 0x100 allows a sign anywhere, a set 0x200 turns grouping off, and 0x400 selects
    // alternate validation.
    allowSignAnywhere = (flags & 0x100) != 0;
    groupingEnabled = (flags & 0x200) == 0;
    alternateValidation = (flags & 0x400) != 0;
    maxLength = newLength;
  }

  /**
   * Returns the value associated with this FieldEditor.
   *
   * @param trimTo    the maximum length of the returned string
   * @param normalize whether to return the value without group separators
   * @return the value associated with this <code>FieldEditor</code>
   */
  String getDisplayText(int trimTo, boolean normalize) {
    StringBuffer buffer = new StringBuffer();
    // if invalid, pick last text on screen
    if (!isValid()) {
      // An invalid field returns the raw text on screen, not the model value.
      buffer = getComponentText();
    } else {
      // without separators in normalized or alternate validation mode,
      // otherwise the formatted field value
      if (normalize || alternateValidation) {
        buffer = appendDisplay(buffer);
      } else {
        buffer = getValue();
      }
    }
    // trim to the supplied length
    if (buffer.length() > trimTo) {
      // Truncation cuts from the end, e.g. "1,234.50" with trimTo 5 gives "1,234".
      buffer.setLength(trimTo);
    }
    return buffer.toString();
  }

  /**
   * Digits and separators have no case, so the upper case option leaves a mask unchanged.
   */
  void forceUpperCase() {
  }

  /**
   * Returns the length of the text in the text component.
   *
   * @return the length of the text in the text component
   */
  int getLength() {
    return getComponentText().length();
  }

  /**
   * Sets the text of the text component and restores the caret
   * to the active position.
   *
   * @param newValue the new text of the text component
   */
  void setValue(StringBuffer newValue) {
    // setText moves the caret, so the model's caret and selection are applied again afterwards.
    textComponent.setText(newValue.toString());
    restoreCaret();
  }

  /**
   * Restores the caret using the data returned by
   * FieldEditor.getCaretState().
   *
   * @see FieldEditor
   */
  void restoreCaret() {
    // restore caret and selection
    int caretData = getCaretState();
    // Mark sits in the low 8 bits and dot above them, e.g. 770 decodes to mark 2 and dot 3; a mark
    // above 255 does not survive this.
    int mark = caretData & 0xff;
    int dot = caretData >> 8;
    selectRange(mark, dot);
  }

  /**
   * Selects a range of characters within the text component, or just
   * places the caret at mark if the range is empty or caret select mode
   * is active.
   *
   * @param mark mark index
   * @param dot  dot index
   */
  void selectRange(int mark, int dot) {
    // use caret positioning if regular selection is disabled
    if (mark == dot || isCaretSelectMode()) {
      textComponent.setCaretPosition(mark);
    } else {
      try {
        if (textComponent != null) {
          // setCaretPosition collapses any selection, so it must come before moveCaretPosition,
          // which extends from dot to mark and leaves the caret at mark.
          textComponent.setCaretPosition(dot);
          textComponent.moveCaretPosition(mark);
        }
      } catch (Exception exception) {
        // selection failures are ignored
      }
    }
  }

  /**
   * Returns a <code>StringBuffer</code> containing a
   * copy of the String data currently stored in the
   * text component.
   *
   * @return a <code>StringBuffer</code> containing
   * a copy of the String data currently
   * stored in the text component
   */
  StringBuffer getComponentText() {
    if (textComponent != null) {
      return new StringBuffer(textComponent.getText());
    } else {
      return new StringBuffer();
    }
  }

  /**
   * Parses the specified text (with alternate or normal validation) and
   * shows either the resulting field value or the text itself in the
   * text component.
   *
   * @param newValue the text to be applied
   * @return always <code>true</code>
   */
  boolean applyInput(StringBuffer newValue) {
    boolean isRejected;

    // parse with or without alternate validation
    if (alternateValidation) {
      isRejected = applyAlternateInput(newValue);
    } else {
      // The call dispatches to the subclass override; a subclass without one would make this
      // method call itself.
      isRejected = applyInput(newValue);
    }

    // A true result shows the formatted field value; false leaves the given text on screen.
    if (isRejected) {
      // show the field value
      setValue(getValue());
    } else {
      // show the text as given
      setValue(newValue);
    }
    return true;
  }

  /**
   * Handles keyboard edit keys and applies input according to action keys.
   *
   * @param key the key code to handle
   */
  void handleEditKey(int key) {
    boolean isRejected = false;

    int currentMark = textComponent.getSelectionStart();
    int currentDot = textComponent.getSelectionEnd();
    // The selection length; Delete or Backspace on a non-empty selection removes the whole range
    // instead of acting on one position.
    int repeatCount = currentDot - currentMark;
    boolean rangeDeleted = false;
    // first handle pending selections
    if (repeatCount > 0 && (key == KeyEvent.VK_DELETE || key == KeyEvent.VK_BACK_SPACE)) {
      rangeDeleted = deleteRange(currentMark, currentDot);
    }
    // otherwise handle the key at the collapsed selection
    if (!rangeDeleted) {
      // Other keys act at a single caret, so the selection is collapsed to its start first.
      collapseSelection();
      isRejected = handleKey(key);
    }
    if (isRejected) {
      toolkit.beep();
    }

    // apply pending changes to the text component
    applyPendingUpdates();
  }

  /**
   * Handles keyboard input and applies it accordingly.
   *
   * @param key the unicode character to insert
   */
  void handleTypedChar(int key) {
    boolean isRejected = false;

    // In caret select mode characters are inserted; otherwise the caret selects the digit under it
    // and typing overwrites that digit.
    boolean allowReplace = isCaretSelectMode();

    // selected range overwrite enabled?
    if (isReplaceAllowed()) {
      // replace or insert
      int mark = textComponent.getSelectionStart();
      int dot = textComponent.getSelectionEnd();
      // prioritize selected range
      if (dot - mark > 0) {
        // The range bounds were read before collapsing, which resets the model cursor to the
        // selection start.
        collapseSelection();

        // replace the selected range with the character
        StringBuffer b = new StringBuffer();
        b.append((char) key);
        isRejected = replaceRange(b, mark, dot);
      } else {
        collapseSelection();

        // just insert since no range is selected
        isRejected = insertChar(key, allowReplace);
      }
    } else {
      collapseSelection();

      // no range overwrite, just insert character
      isRejected = insertChar(key, allowReplace);
    }

    // generate beep if input was rejected by the edit buffer
    if (isRejected) {
      toolkit.beep();
    }

    // apply pending changes to the text component
    applyPendingUpdates();

    // move focus?
    if (!isRejected) {
      // handle focus request
      EventQueue.invokeLater(this);
    }
  }

  /**
   * Performs a delayed focus request.
   */
  public void run() {
    // Queued by handleTypedChar after accepted input, so the component already holds the new text
    // and caret; failures are printed instead of propagating into the event queue.
    try {
      focusNextIfPending();
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Applies all pending changes (value and caret) to the text component,
   * as reported by <code>takeChangeFlags()</code>.
   */
  void applyPendingUpdates() {
    // Taking the flags clears them; bit 1 renders the text again, bit 2 applies caret and
    // selection again.
    int changeFlags = takeChangeFlags();
    if (changeFlags > 0) {
      if ((changeFlags & 1) > 0) {
        setValue(getValue());
      }
      if ((changeFlags & 2) > 0) {
        int caretData = getCaretState();
        int mark = caretData & 0xff;
        int dot = caretData >> 8;
        selectRange(mark, dot);
      }
    }
  }

  /**
   * Lets this field request focus to the next field on the screen
   */
  void requestFocusNext() {
    // setup delayed focus request
    focusPending = true;
  }

  /**
   * Moves focus to the next field if a focus request is pending and
   * the caret is at the end of the buffer.
   */
  void focusNextIfPending() {
    // Focus moves on only when a request is pending and the caret has reached bufferLength.
    if (focusPending &&
            textComponent.getCaretPosition() == bufferLength) {
      PFocusManager.focusNextComponent2(textComponent);
    }
  }

  /**
   * Returns <code>true</code> if de-focus is allowed on validation. Always
   * allowed by default.
   *
   * @param event  the causing event when requesting de-focus
   * @param parent the parent that de-focus is attempted from
   * @return <code>true</code> if de-focus is allowed on validation
   */
  public boolean isDeFocusAllowed(KeyEvent event, PControl parent) {
    return true;
  }

  /**
   * Collapses the selection, if any, to the selection start.
   */
  void collapseSelection() {
    // An invalid field keeps its selection untouched.
    if (isValid()) {
      setCursor(textComponent.getSelectionStart());
      int caretData = getCaretState();
      int mark = caretData & 0xff;
      int dot = caretData >> 8;
      selectRange(mark, dot);
    }
  }

  /**
   * Returns true if range selection is disabled.
   *
   * @return true if range selection is disabled
   */
  boolean isCaretSelectMode() {
    return caretSelectMode;
  }

  /**
   * Enables caret positioning rather than range selection if invoked
   * with argument <code>false</code>.
   *
   * @param selectMode <code>false</code> enables caret positioning,
   *                   <code>true</code> allows range selection
   */
  void setSelectMode(boolean selectMode) {
    // The stored flag is inverted: true here allows range selection, false turns on caret
    // positioning.
    caretSelectMode = !selectMode;
  }

  /**
   * Invoked when a key has been typed.
   */
  public void keyTyped(KeyEvent event) {
    // do not allow a default implementation to process keyboard input
    event.consume();
  }

  /**
   * Invoked when a key is pressed; dispatches clipboard keys, the insert
   * key, character keys and edit keys.
   */
  public void keyPressed(KeyEvent event) {
    int code = event.getKeyCode();
    boolean shiftKey = event.isShiftDown();
    boolean controlKey = event.isControlDown();
    boolean altKey = event.isAltDown();

    // With a modifier held, only the clipboard combinations are handled; other modified keys are
    // left unconsumed for default processing.
    if (shiftKey || controlKey || altKey) {
      if (code == KeyEvent.VK_INSERT && shiftKey ||
              code == KeyEvent.VK_V && controlKey) {
        pasteClipboard();
        event.consume();
      } else {
        if (code == KeyEvent.VK_DELETE && shiftKey ||
                code == KeyEvent.VK_X && controlKey) {
          cutSelection();
          event.consume();
        }
      }
    } else {
      if (code == KeyEvent.VK_INSERT) {
        // toggle between range selection and caret positioning
        if (isReplaceAllowed()) {
          // Passing the current mode flips it, e.g. caretSelectMode true becomes false.
          setSelectMode(isCaretSelectMode());
          collapseSelection();
        }
      } else {
        // character key?
        if (!event.isActionKey() &&
                code != KeyEvent.VK_DELETE &&
                code != KeyEvent.VK_BACK_SPACE) {
          // Characters are taken at key press because keyTyped consumes every typed event.
          int keyCode = event.getKeyChar();
          handleTypedChar(keyCode);
          event.consume();
        } else {
          // send to non-character handler
          int key = event.getKeyCode();
          handleEditKey(key);
          event.consume();
        }
      }
    }
  }

  /**
   * Matches keyPressed so edit and action keys never reach the component's default bindings on
   * release.
   */
  public void keyReleased(KeyEvent event) {
    int code = event.getKeyCode();
    // do not allow default keyboard processing
    if (event.isActionKey() ||
            code == KeyEvent.VK_DELETE ||
            code == KeyEvent.VK_BACK_SPACE) {
      event.consume();
    }
  }

  /**
   * Transfers the currently selected range in the associated
   * text component to the system clipboard, removing the contents from
   * the model.
   */
  public void cutSelection() {
    int mark = textComponent.getSelectionStart();
    int dot = textComponent.getSelectionEnd();
    // Copied before deleting so the clipboard receives the text still in the component.
    textComponent.copy();
    deleteRange(mark, dot);
    setValue(getValue());
  }


  /**
   * Transfers the contents of the clipboard into the associated
   * text component where it replaces the current selection,
   * if any. If there is no selection, the clipboard contents are
   * inserted at the current caret position.
   *
   * @see javax.swing.text.JTextComponent#paste()
   */
  public void pasteClipboard() {
    try {
      String s = Plaf.getClipboardString();
      // Line breaks become spaces so multi-line clipboard text fits the single-line field.
      s = s.replace('\n', ' ');
      s = s.replace('\r', ' ');
      replaceRange(new StringBuffer(s), textComponent.getSelectionStart(), textComponent.getSelectionEnd());
      setValue(getValue());
    } catch (Throwable t) {
      // Any failure while reading or applying the clipboard is reported only by a beep.
      toolkit.beep();
    }
  }

  /**
   * Gets the selection state of this text component in integer format,
   * where dot is shifted left 8 bits and added to mark. If there is
   * no selection, dot=mark.
   */
  abstract int getCaretState();

  /**
   * Appends the value without group separators; used for normalized or alternate-validation text.
   */
  abstract StringBuffer appendDisplay(StringBuffer buffer);

  /**
   * When false, getDisplayText returns the screen text and collapseSelection does nothing.
   */
  abstract boolean isValid();

  abstract boolean applyAlternateInput(StringBuffer newValue);

  /**
   * Returns <code>true</code> if supported and enabled.
   */
  abstract boolean isReplaceAllowed();

  /**
   * Returns true when the key is refused, which makes handleEditKey beep.
   */
  abstract boolean handleKey(int key);

  /**
   * Deletes a range on the edit buffer.
   *
   * @param mark external start position
   * @param dot  external end position
   * @return <code>true</code> if range was cut
   */
  abstract boolean deleteRange(int mark, int dot);

  /**
   * Replaces a range on the edit buffer with data.
   *
   * @param mark external start position
   * @param dot  external end position
   */
  abstract boolean replaceRange(StringBuffer value, int mark, int dot);

  /**
   * Insert character into edit buffer.
   *
   * @param key         The unicode character to insert
   * @param caretSelect flag describing whether the character is inserted
   *                    rather than replacing the one at the cursor
   * @return <code>true</code> if key is rejected
   */
  abstract boolean insertChar(int key, boolean caretSelect);

  /**
   * Gets and clears the change state of this component.
   *
   * @return the change state of this component
   */
  abstract int takeChangeFlags();

  /**
   * Sets the cursor at the specified position.
   *
   * @param cursor the new position of the cursor
   */
  abstract void setCursor(int cursor);

  /**
   * Returns the value of this field.
   *
   * @return the value of this field
   */
  abstract StringBuffer getValue();
}
