package se.zenmelia.phantom.client;

import java.awt.event.KeyEvent;

import javax.swing.text.JTextComponent;

import se.zenmelia.phantom.common.LocaleInfo;
import se.zenmelia.phantom.common.Transaction;

/**
 * The NumericField class is responsible for maintaining the state
 * of a number input field.
 */
class NumericField extends FieldEditor {

  /**
   * The character used to separate groups of three integer digits (e g 1.000.000)
   */
  private char groupSeparator;

  /**
   * The character used to signify decimals (e g 3.14)
   */
  private char decimalPoint;

  /**
   * The fraction digit template (e g ".000").
   */
  private String fractionTemplate = "";

  /**
   * Creates (and initializes) a new <code>NumericField</code>.
   *
   * @param parent  the text component associated with this
   *                <code>NumericField</code>
   * @param newTran the transaction which holds the format description
   * @param length  the length of the value in byte
   * @param flags   flags describing the edit behavior of this field
   */
  NumericField(JTextComponent parent, Transaction newTran, int length, int flags) {
    super(parent, newTran, length, flags);

    // load locale separators if both are unset
    if (thousandSeparator == 0 &&
            decimalSeparator == 0) {
      // Locale separators are used only when both are zero; if one was sent, both stay as
      // received.
      loadLocaleSeparators();
    }

    // apply and store separators
    this.setFormat(thousandSeparator, decimalSeparator, length, fractionDigits);

    // default edit mode
    setSelectMode(false);

    // force reformatting of current value
    this.applyInput(new StringBuffer(parent.getText()));
    // The reformatted value is shown through the base setValue, which also restores the caret.
    super.setValue(getValue());
  }

  /**
   * Sets up the separators, buffer length and template for the specified
   * length and fraction digits.
   */
  void setFormat(char separator, char decimal, int newLength, int fractions) {
    decimalPoint = decimal;
    groupSeparator = separator;
    fractionDigits = fractions;

    // dynamic buffer length
    bufferLength = 0;

    // room for a sign character
    if (signState > 0) {
      bufferLength++;
    }

    // reserve decimal separator and fraction digits
    if (fractions > 0 &&
            fractions < 255) {
      // decimal separator
      bufferLength++;
      // fraction digits
      bufferLength += fractions;
    }

    // fixed numeric character positions
    int fixedChars = newLength - bufferLength;
    // The sign and fraction reservations are subtracted again through fixedChars, so bufferLength
    // now equals newLength. A fraction count of 255 skips every fixed-fraction branch here and in
    // the methods below.
    bufferLength += fixedChars;

    // room for separators?
    if (groupingEnabled) {
      // One separator per further group of three, e.g. newLength 10, no sign, 2 fractions:
      // fixedChars 7, (7-1)/3 = 2, so bufferLength becomes 12, then 13 with the extra position.
      bufferLength += (fixedChars - 1) / 3;
    } else {
      // don't use any separator
      groupSeparator = 0;
    }

    // one extra position
    bufferLength++;

    // create template
    int counter = 0;
    // Unused template slots stay '\0', which trim() removes, so with '.' and 2 fraction digits the
    // trimmed template is "0.00".
    template = new char[bufferLength];
    template[counter++] = '0';
    // decimal point and fraction zeros, if any
    if (fractions > 0 &&
            fractions < 255) {
      template[counter++] = decimalPoint;
      // fill fractions with zeros
      for (int c = fractions; c-- > 0; ) {
        template[counter++] = '0';
      }
    }
    if (fractions > 0 &&
            fractions < 255) {
      fractionTemplate = String.valueOf(decimalPoint);
      for (int c = fractions; c-- > 0; ) {
        fractionTemplate += '0';
      }
    }

    // create value buffers
    value = new StringBuffer(new String(template).trim());
    displayBuffer = new StringBuffer();
  }

  /**
   * Alternate validation uses the same parsing as <code>applyInput</code>.
   *
   * @param newValue the string to be applied to this field
   * @see #applyInput
   */
  boolean applyAlternateInput(StringBuffer newValue) {
    return applyInput(newValue);
  }

  /**
   * Parses the new value string, updates the field value and sets
   * <code>invalid</code> to true if the data is malformed or out of range.
   * <p>
   * If the new data is invalid, the stripped input is kept as
   * <code>value</code>.
   *
   * @param newValue the new value of this numeric field
   * @return <code>true</code> if the numeric field
   * could be updated, <code>false</code> otherwise
   */
  boolean applyInput(StringBuffer newValue) {
    // no data?
    if (newValue == null ||
            newValue.length() > bufferLength) {
      // Null or overlong input is refused without touching value, displayBuffer or the flags.
      return false;
    }

    // flush display buffer
    displayBuffer = new StringBuffer();

    // The value is flagged as changed for every input that gets this far, valid or not.
    changeFlags |= 1;

    // strip outer blanks
    String s = new String(newValue).trim();
    newValue = new StringBuffer(s);

    // return now if there is no input
    if (newValue.length() < 1) {
      // Blank input clears the field and counts as valid.
      value = new StringBuffer("");
      displayBuffer = new StringBuffer("");
      invalid = false;
      return true;
    }

    // handle sign, only one sign char allowed
    char sign = ' ';
    int signPos = -1;
    int separatorCount = 0;
    // handle plus sign?
    if ((signState & 2) != 0) {
      // Only the first occurrence is located, and a minus sign is searched only when no allowed
      // plus sign was found.
      signPos = new String(newValue).indexOf('+');
      sign = '+';
    }
    // if no plus sign, try minus sign
    if (signPos < 0 &&
            (signState & 1) != 0) {
      signPos = new String(newValue).indexOf('-');
      sign = '-';
    }

    // a sign elsewhere than first is only processed if allowed anywhere
    if (signPos == -1 ||
            allowSignAnywhere ||
            signPos == 0) {
      // keep the sign first if present
      if (signPos >= 0) {
        displayBuffer.append(sign);
      }

      // blank out leading zeros and group separators
      int i = 0;
      // Leading zeros and group separators become blanks and are trimmed below, e.g. "00,012"
      // leaves "12".
      while (i + 1 < newValue.length() &&
              (newValue.charAt(i) == '0' ||
              (groupSeparator > 0 &&
                      newValue.charAt(i) == groupSeparator))) {
        newValue.setCharAt(i, ' ');
        i++;
      }
      // strip blanks
      if (i > 0) {
        s = new String(newValue).trim();
        newValue = new StringBuffer(s);
      }

      // prepend zero for a decimal point in lead position
      if (newValue.charAt(0) == decimalPoint) {
        // A leading decimal point gets a zero in front, e.g. ".5" becomes "0.5".
        displayBuffer.append('0');
      }

      i = 0;
      while (i < newValue.length()) {
        char nextDigit = newValue.charAt(i);
        // skip the sign char in front, or anywhere if allowed
        if ((allowSignAnywhere || i == signPos) &&
                nextDigit == sign) {
          // Every further occurrence of the sign character is dropped as well.
          i++;
        } else {
          if (nextDigit == decimalPoint) {
            // append decimal separator
            displayBuffer.append(nextDigit);
            i++;
            // increase separator count
            separatorCount++;
          } else {
            // skip group separators
            if (groupSeparator > 0 &&
                    nextDigit == groupSeparator) {
              i++;
            } else {
              // allow digits
              if (nextDigit >= '0' &&
                      nextDigit <= '9') {
                displayBuffer.append(nextDigit);
                i++;
              } else {
                // signal error state
                separatorCount = 999;
                // Any other character sets the count so high that the check below marks the input
                // invalid.
                i++;
              }
            }
          }
        }
      }
    } else {
      // a sign elsewhere than first is not allowed
      separatorCount = 999;
    }

    // validate result
    if (separatorCount > 1) {
      // reject changed value
      invalid = true;
      // More than one decimal point, e.g. "1.2.3", or any stray character ends here; the stripped
      // input is kept as value and the field is marked invalid.
      value = newValue;
      return false;
    }

    // update internal state (and format display again)
    formatValue(true);

    // validate for total length
    if (value.length() > bufferLength) {
      // out of range
      invalid = true;

      // reject changed value
      value = newValue;
      return false;
    }

    // Valid only when the formatted value fits bufferLength.
    invalid = false;
    return true;

  }

  /**
   * Appends the value of this field without group separators
   * to the specified buffer.
   *
   * @param buffer the string buffer to write to
   * @return the buffer
   */
  StringBuffer appendDisplay(StringBuffer buffer) {
    // A group separator of 0 means no grouping, so then every character is copied.
    StringBuffer value = this.value;
    int maxScan = value.length();

    // copy all positions
    for (int c = 0; c < maxScan; c++) {
      // skip separators
      if (groupSeparator <= 0 ||
              value.charAt(c) != groupSeparator) {
        buffer.append(value.charAt(c));
      }
    }
    return buffer;
  }

  /**
   * Returns the value of this field as a <code>StringBuffer</code>.
   *
   * @return the value of this field as a <code>StringBuffer</code>
   */
  StringBuffer getValue() {
    StringBuffer buffer;
    // Returns a copy; changing it does not change the field.
    if (value == null) {
      // return template
      buffer = new StringBuffer(new String(template).trim());
    } else {
      // return value
      buffer = new StringBuffer(new String(value));
    }
    return buffer;
  }

  /**
   * Sets the current cursor position of this field and flags the
   * cursor as moved.
   *
   * @param newCursor the absolute position in this field
   */
  void setCursor(int newCursor) {
    // accept only positions within the value
    if (newCursor >= 0 &&
            newCursor <= value.length()) {
      // Positions outside 0..value.length() are ignored and not flagged.
      cursorPos = newCursor;
      // signal cursor update
      changeFlags |= 2;
    }
  }

  /**
   * Returns the current cursor position of this field.
   */
  int getCursor() {
    return cursorPos;
  }

  /**
   * Gets and clears the change state of this component.
   *
   * @return the change state of this component
   */
  int takeChangeFlags() {
    int changeFlags = this.changeFlags;
    this.changeFlags = 0;
    return changeFlags;
  }

  /**
   * Returns the current read-only flag of this field.
   */
  boolean isReadOnly() {
    return readOnly;
  }

  /**
   * Returns the current validation state of this field.
   */
  boolean isValid() {
    return !invalid;
  }

  /**
   * Is called by <code>handleEditKey()</code> and handles home, end, left,
   * right, delete and backspace keys.
   *
   * @param key the key that has been pressed
   * @return true if edit refused, otherwise false
   */
  boolean handleKey(int key) {
    // Every key, navigation included, is refused on an empty value.
    if (value.length() < 1) {
      return true;
    }

    switch (key) {
      case KeyEvent.VK_END:
        if (cursorPos != value.length()) {
          cursorPos = value.length();
          // signal cursor update
          changeFlags |= 2;
        }
        break;

      case KeyEvent.VK_HOME:
        if (cursorPos > 0) {
          cursorPos = 0;
          // signal cursor update
          changeFlags |= 2;
        }
        break;

      case KeyEvent.VK_LEFT:
        if (cursorPos > 0) {
          // jump over separator?
          if (isSeparatorAt(--cursorPos)) {
            // One extra step skips a group separator, e.g. in "1,234" Left from 2 lands on 0.
            cursorPos--;
          }
          // signal cursor update
          changeFlags |= 2;
        }
        break;

      case KeyEvent.VK_RIGHT:
        if (cursorPos < value.length()) {
          // jump over separator?
          if (isSeparatorAt(++cursorPos)) {
            cursorPos++;
          }
          // signal cursor update
          changeFlags |= 2;
        }
        break;
      // backspace and tab
      case KeyEvent.VK_BACK_SPACE:
      case KeyEvent.VK_TAB:
        if (!isReadOnly() && isValid()) {
          if (cursorPos != 0) {
            // Backspace and Tab first step left, over a separator if needed, then delete the
            // character there.
            handleKey(KeyEvent.VK_LEFT);
            deleteAtCursor();
            // cursor index might have been adjusted
            changeFlags |= 3;
          }
        } else {
          return true;
        }
        break;

      case KeyEvent.VK_DELETE:
        if (!isReadOnly() && isValid()) {
          // no action if no character on right
          if (cursorPos != value.length()) {
            deleteAtCursor();
            // cursor index might have been adjusted
            changeFlags |= 3;
          }
        } else {
          return true;
        }
        break;
    }
    return false;
  }

  /**
   * Inserts or replaces a character at the cursor position of the
   * current buffer.
   *
   * @param key         character to write
   * @param allowSparse flag describing whether the character is inserted
   *                    rather than replacing the one at the cursor
   * @return <code>true</code> if the input is rejected,
   * otherwise <code>false</code>
   */
  boolean insertChar(int key, boolean allowSparse) {
    // no insert allowed on read-only or invalid fields
    if (isReadOnly() || !isValid()) {
      return true;
    }

    // ignore enter
    if (key == KeyEvent.VK_ENTER) {
      // Enter arrives with key char 10, equal to VK_ENTER, and is accepted without a beep.
      return false;
    }

    // pressing decimal point, comma or the locale decimal separator
    if (key == decimalPoint ||
            key == ',' || key == LocaleInfo.decimalSeparator) {
      // jump to decimal point index if present
      if (value.toString().indexOf(decimalPoint) >= 0) {
        // Any of the three decimal keys moves the cursor to just after the existing decimal point.
        int newIndex = value.toString().indexOf(decimalPoint) + 1;
        if (newIndex != cursorPos) {
          cursorPos = newIndex;
          // signal cursor update
          changeFlags |= 2;
        }
        return false;
      }
      // reject if the fraction digits are fixed
      else if (fractionDigits >= 0 &&
              fractionDigits < 255) {
        // With no decimal point present and a fraction count from 0 to 254, the key is refused, so
        // no point can be added.
        return true;
      }
    }

    // check range
    if (!((key >= '0' && key <= '9') ||
            key == '+' || key == '-' || key == decimalPoint)) {
      // Only digits, signs and the field's own decimal point pass; a comma that is not the decimal
      // point is refused here.
      return true;
    }

    // discard plus sign if not allowed
    if ((key == '+' &&
            (signState & 2) == 0)) {
      return true;
    }

    // discard minus sign if not allowed
    if (key == '-' &&
            (signState & 1) == 0) {
      return true;
    }

    int fieldLength = value.length();

    // ignore input at the end when fraction digits are fixed
    if (fieldLength > 0 &&
            cursorPos == fieldLength &&
            fractionDigits > 0 &&
            fractionDigits < 255) {
      // With fixed fraction digits nothing can be appended at the end; the key is dropped without
      // a beep.
      return false;
    }

    // is current position on a separator?
    if (cursorPos != fieldLength &&
            groupSeparator != 0 &&
            value.charAt(cursorPos) == groupSeparator) {
      // just reject separator char
      return true;
    } else {
      String temp = value.toString();

      // handle empty buffer
      int newFieldLength = temp.length();
      if (newFieldLength == 0) {
        // use the template without its leading zero
        temp = new String(template).substring(1).trim();
        // An empty value starts from the template without its leading zero, e.g. ".00", in insert
        // mode at position 0.
        newFieldLength = temp.length();
        // default to insert
        allowSparse = true;
        cursorPos = 0;
      }

      // check current value at caret position
      char contentChar = newFieldLength > cursorPos ? temp.charAt(cursorPos) : 0;

      // cursor position without the sign
      int correctedCursor = cursorPos;

      // get first character if any
      char c0 = newFieldLength != 0 ? temp.charAt(0) : 0;

      // strip sign characters, add later
      char sign = 0;
      if (c0 == '+' ||
              c0 == '-') {
        // don't insert before the sign
        if (cursorPos == 0) {
          // No character may go in front of an existing sign.
          return true;
        } else {
          // strip sign character
          sign = c0;
          newFieldLength--;
          correctedCursor--;

          // guard
          if (newFieldLength == 0) {
            temp = "";
            c0 = 0;
          } else {
            // strip sign character
            temp = temp.substring(1);
            c0 = temp.charAt(0);
          }
        }
      }

      // no leading zero keys
      if (key == '0' &&
              newFieldLength > 0) {
        // A zero at the front is only allowed before a decimal point, and "00" is never formed
        // after a single leading zero.
        if (correctedCursor == 0) {
          if (c0 != decimalPoint) {
            // reject leading zeros
            return true;
          }
        } else if (correctedCursor == 1 &&
                c0 == '0') {
          // reject double leading zeros
          return true;
        }
      }

      // signs are only allowed at the beginning
      int valOffset = 0;
      if (key == '+' ||
              key == '-') {
        // refuse double signs
        // refuse anywhere but at beginning
        if (cursorPos != 0 || sign != 0) {
          return true;
        } else {
          // apply leading zero?
          if (c0 == decimalPoint) {
            // A sign typed before ".5" gets a zero first; valOffset moves the cursor past that
            // zero.
            temp = "0" + temp;
            newFieldLength++;
            valOffset = 1;
          }
        }
      }

      // replace a single leading zero
      if (correctedCursor == 1 &&
              c0 == '0') {
        // A lone leading zero is overwritten, e.g. typing 7 after "0" gives "7", not "07".
        allowSparse = false;
        correctedCursor--;
        cursorPos--;
        contentChar = c0;
      }

      // insert when the cursor is on the decimal point
      if (contentChar == decimalPoint) {
        // Inserting rather than overwriting keeps the decimal point itself.
        allowSparse = true;
      }

      // replace fraction digits after the decimal point
      int decimalIndex = temp.indexOf(decimalPoint);
      if (decimalIndex != -1 &&
              fractionDigits < 255) {
        if (correctedCursor > decimalIndex) {
          // Fraction digits after the point are overwritten so their count stays the same.
          allowSparse = false;
        }
      }

      // rebuild buffer with the sign
      value = new StringBuffer((sign != 0 ? (
              "" + sign) : "") + temp);

      // cursor position in the display buffer
      int displayCursor = toDisplayPosition();

      // append at the end if there are no fixed fraction digits
      if ((fractionDigits == 255 ||
              fractionDigits == 0) &&
              displayCursor == displayBuffer.length()) {
        allowSparse = true;
      }

      // ignore inserts beyond max length
      if (allowSparse &&
              displayBuffer.length() >= maxLength) {
        // Inserts past maxLength are dropped without a beep; overwrites are not limited.
        return false;
      }

      // insert or replace
      if (allowSparse) {
        displayBuffer.insert(displayCursor, (char) key);
      } else {
        displayBuffer.setCharAt(displayCursor, (char) key);
      }

      formatValue(true);

      // move cursor after the new character, skipping separators
      adjustCursor(displayCursor + 1 + valOffset);

      // signal value and cursor update
      changeFlags |= 3;
    }
    return false;
  }

  /**
   * Deletes a range of characters on the field model.
   *
   * @return <code>true</code> if a range was actually deleted
   */
  boolean deleteRange(int mark, int dot) {
    return removeRange(mark, dot, true);
  }

  /**
   * Deletes a range of characters on the field model.
   *
   * @return <code>true</code> if a range was actually deleted
   */
  boolean removeRange(int mark, int dot, boolean flush) {
    // reset on full delete
    if (dot - mark == getLength()) {
      // Deleting a range as long as the component text resets the field to empty.
      applyInput(new StringBuffer(""));
      return true;
    }

    // skip a separator at the start
    if (mark < value.length() &&
            groupSeparator != 0 &&
            value.charAt(mark) == groupSeparator) {
      // A range starting on a separator moves one right so the separator is not counted.
      mark++;
    }

    // store caret position
    cursorPos = mark;

    // number of characters to delete, excluding separators
    int count = 0;

    // use start index as current caret position
    int indexPos = mark;

    // Only non-separator characters count, because the display buffer holds no separators.
    for (int c = indexPos; c < dot; c++) {
      if (value.charAt(c) != groupSeparator) {
        count++;
      }
    }

    // start position in the display buffer
    indexPos = toDisplayPosition();

    int indexEnd = indexPos + count;

    int fractionPos = displayBuffer.toString().indexOf(decimalPoint);

    StringBuffer buffer = new StringBuffer("");

    for (int c = 0; c < displayBuffer.length(); c++) {
      // deleted range
      if (c >= indexPos && c < indexEnd) {
        // keep decimal point and zero the fraction digits
        if (fractionPos > 0 &&
                fractionDigits > 0 &&
                fractionDigits < 255 &&
                c >= fractionPos) {
          // In a fixed fraction the decimal point is kept and deleted fraction digits become
          // zeros, e.g. deleting the 3 in "12.34" gives "12.04".
          if (c == fractionPos) {
            buffer.append(decimalPoint);
          } else {
            buffer.append('0');
          }
        }
      } else {
        buffer.append(displayBuffer.charAt(c));
      }
    }

    // store any change
    int postLength = buffer.length();
    // don't allow empty display buffer
    displayBuffer = (postLength == 0) ?
            new StringBuffer(new String(template).trim()) :
            buffer;

    // replaceRange passes false so a leading decimal point gets no zero while the characters are
    // inserted again.
    formatValue(flush);

    adjustCursor(indexPos);

    // signal value and cursor update
    changeFlags |= 3;

    return true;
  }

  /**
   * Replaces a range of characters on the field model.
   *
   * @param mark external start position
   * @param dot  external end position
   */
  boolean replaceRange(StringBuffer newString, int mark, int dot) {
    String oldValue = value.toString();

    if (displayBuffer == null) {
      displayBuffer = new StringBuffer(new String(template).trim());
    }

    // A decimal point in the input needs the replaced range to cover the existing one; with no
    // point in the buffer (index -1) such input is refused. Digits after the input's point may not
    // exceed fractionDigits, e.g. "1.234" is refused for 2.
    int inputPos = newString.toString().indexOf(decimalPoint);
    int bufferPos = displayBuffer.toString().indexOf(decimalPoint);

    // a decimal point may only replace a range that covers the existing one
    if (inputPos != -1 &&
            (dot <= bufferPos ||
                    mark > bufferPos)) {
      // refuse input
      return false;
    }

    // check fraction length
    if (inputPos != -1 &&
            newString.length() - (inputPos + 1) > fractionDigits) {
      // refuse input
      return false;
    }

    // remove range
    if (!removeRange(mark, dot, false)) {
      return false;
    }

    // insertChar edits value, so the shortened buffer becomes the value before the characters are
    // inserted again.
    value = displayBuffer;

    boolean allowSparse = true;

    // insert characters one by one
    for (int c = 0; c < newString.length(); c++) {
      // Each character goes through insertChar's checks; the first refusal restores the old value
      // text and ends the replace.
      if (insertChar(newString.charAt(c), allowSparse)) {
        // restore value without change
        value = new StringBuffer(oldValue);
        // refuse operation
        return false;
      }
      allowSparse = true;
    }
    // operation succeeded
    return true;
  }

  /**
   * Method <code>formatValue</code>
   * <p>
   * formats the current value from the display buffer, adding group
   * separators and fraction
   *
   * @param insertMode whether to prepend a zero to a leading decimal point
   */
  private void formatValue(boolean insertMode) {
    int counter = 0;
    String intNumericValue = displayBuffer.toString();

    // strip any sign
    String sign = "";
    int valLength = intNumericValue.length();
    if (valLength > 0) {
      // extract sign if any
      char c = intNumericValue.charAt(counter);
      if (c == '+' ||
              c == '-') {
        sign += c;
        // strip sign
        intNumericValue =
                --valLength > 0 ?
                        intNumericValue.substring(1) : "";
      }
    }

    // process fraction
    String fraction = "";

    // extract fraction?
    if (intNumericValue.indexOf(decimalPoint) != -1) {
      int indexPos = intNumericValue.indexOf(decimalPoint);

      // fix leading decimal point if any
      if (indexPos == 0 &&
              insertMode) {
        // Only in insert mode does a leading point get a zero, e.g. ".5" becomes "0.5".
        intNumericValue = "0" + intNumericValue;
        indexPos++;
      }

      valLength = intNumericValue.length();

      // split off the fraction
      if (valLength > indexPos) {
        fraction = intNumericValue.substring(indexPos);
        intNumericValue = intNumericValue.substring(0, indexPos);
      } else {
        fraction = fractionTemplate;
      }
    }

    // insert group separators in the integer part
    if (groupSeparator != 0 &&
            valLength > 0) {
      StringBuffer temp = new StringBuffer(intNumericValue);

      int intLength = intNumericValue.length();
      int counter2 = intLength / 3;
      int modulo = intLength % 3;

      // Higher positions are filled first so lower ones stay valid: for "1234567" modulo is 1,
      // inserts go at 4 then 1, giving "1,234,567"; for six digits the position-0 insert is
      // skipped, giving "123,456".
      while (counter2-- > 0) {
        int separatorPos = (counter2 * 3) + modulo;
        // no separator in front
        if (separatorPos > 0) {
          temp.insert(separatorPos, groupSeparator);
        }
      }
      intNumericValue = temp.toString();
    }

    // attach fraction only if required
    if (fractionDigits != 0) {
      // With 0 fraction digits any fraction part is dropped.
      intNumericValue += fraction;
    }

    // value and displayBuffer now share one buffer until toDisplayPosition replaces displayBuffer.
    value = new StringBuffer(sign + intNumericValue);
    displayBuffer = value;
  }

  /**
   * Method <code>isSeparatorAt</code>
   * <p>
   * checks whether the character at the charIndex
   * position index is a separator character
   *
   * @param charIndex <code>int</code>
   * @return <code>boolean</code> indicating whether there's a separator at the charIndex position
   */
  boolean isSeparatorAt(int charIndex) {
    // range check against array length
    if (charIndex < value.length()) {
      // Positions at or past the end count as no separator.
      return value.charAt(charIndex) == groupSeparator;
    } else {
      return false;
    }
  }

  /**
   * Method <code>deleteAtCursor</code>
   *
   * @return <code>boolean</code> value indicating whether a delete actually took place
   */
  private boolean deleteAtCursor() {
    int shiftStart = 0;

    String currentVal = value.toString();
    int decimalIndex = currentVal.indexOf(decimalPoint);

    // refuse deleting the decimal point unless it is the last character
    // of an unlimited fraction
    if (decimalIndex != -1 &&
            cursorPos == decimalIndex &&
            (fractionDigits != 255 ||
                    cursorPos + 1 != value.length())) {
      // The decimal point itself cannot be deleted, except as the last character when
      // fractionDigits is 255.
      return false;
    }

    // cursor position in the display buffer
    int cursorDisplay = toDisplayPosition();

    // shift characters left from the cursor
    if (cursorDisplay >= 0 ||
            decimalIndex > 1) {
      for (int c = cursorDisplay; c < displayBuffer.length() - 1; c++) {
        displayBuffer.setCharAt(c, displayBuffer.charAt(c + 1));
      }
    }

    if ((fractionDigits > 0 &&
            fractionDigits < 255) ||
            displayBuffer.toString().indexOf(decimalPoint) != -1) {
      // caret right of decimal point with fixed fractions: zero the last digit
      if (cursorDisplay > displayBuffer.toString().indexOf(decimalPoint) &&
              fractionDigits < 255) {
        // With fixed fractions, a deletion right of the point shifts the digits left and zeros the
        // last one, e.g. deleting the 2 in "1.25" gives "1.50".
        displayBuffer.setCharAt(displayBuffer.length() - 1, '0');
      } else if (displayBuffer.length() > 1 &&
              cursorDisplay >= 0 ||
              decimalIndex > 1) {
        displayBuffer.setLength(displayBuffer.length() - 1);
      } else {
        displayBuffer.setCharAt(cursorDisplay, '0');
      }
    } else {
      if (cursorDisplay >= 0 ||
              decimalIndex > 1 ||
              fractionDigits == 0) {
        displayBuffer.setLength(displayBuffer.length() - 1);
      } else {
        displayBuffer.setCharAt(cursorDisplay, '0');
      }
    }

    int length = displayBuffer.length();
    // skip a leading sign
    if (length > 0 &&
            (displayBuffer.charAt(shiftStart) == '+' ||
                    displayBuffer.charAt(shiftStart) == '-')) {
      shiftStart++;
    }

    // only a sign left: add a zero
    if (length != 0 &&
            shiftStart == length) {
      // A sign left alone gets a zero, e.g. "-5" becomes "-0".
      displayBuffer.insert(shiftStart, '0');
      length = displayBuffer.length();
    }

    // decimal point in lead position: prepend a zero
    if (length > 0 &&
            displayBuffer.charAt(shiftStart) == decimalPoint) {
      String sub = displayBuffer.toString().substring(shiftStart);
      for (int c = 0; c < sub.length() - 1; c++) {
        displayBuffer.setCharAt(shiftStart + 1 + c, sub.charAt(c + 1));
      }
      // A leading decimal point gets a zero in front, so ".5" becomes "0.5".
      displayBuffer.insert(shiftStart, '0');
    }

    if (displayBuffer.toString().trim().length() < shiftStart) {
      displayBuffer.append('0');
    }

    // rebuild the value and adjust cursor
    formatValue(true);
    adjustCursor(cursorDisplay);

    // deleted
    return true;
  }

  /**
   * Method <code>getCaretState</code>
   *
   * @return <code>int</code>
   */
  int getCaretState() {
    // start and end identical if no range
    int dot, mark = dot = getCursor();

    int scope = this.getValue().length();

    // cursor beyond the value
    if (scope < mark) {
      // A cursor past the value encodes as 0, placing the caret at the start.
      return 0;
    }

    int length = scope;

    if (length > mark) {

      // select the digit or sign at the cursor
      if (!isCaretSelectMode()) {
        // Outside caret select mode the selection covers the digit or sign under the cursor so
        // typing replaces it, e.g. cursor 2 gives mark 2 and dot 3, encoded as 770.
        char c1 = value.charAt(mark);
        if (Character.isDigit(c1) ||
                c1 == '-' || c1 == '+') {
          dot++;
        }
      }
    }
    // encode dot above mark
    return (dot << 8) | mark;
  }

  /**
   * Returns <code>true</code>; range replace is always
   * allowed for this field.
   *
   * @return <code>true</code> if supported and enabled
   */
  boolean isReplaceAllowed() {
    return true;
  }

  /**
   * Rebuilds the display buffer from the value without group separators
   * and converts the cursor position to a position in it.
   *
   * @return <code>int</code>
   */
  private int toDisplayPosition() {
    // index in the value
    int counter = 0;

    // cursor position without separators
    int displayCaret = cursorPos;

    // Rebuilds displayBuffer without separators; the result subtracts only separators before the
    // cursor, e.g. cursor 3 in "1,234" maps to 2.
    displayBuffer = new StringBuffer("");
    int length = value.length();

    for (int counter2 = 0; counter2 < length; counter2++) {
      if (groupSeparator != 0 &&
              value.charAt(counter) == groupSeparator) {
        // skip separators
        counter++;

        if (counter2 < cursorPos) {
          displayCaret--;
        }
      } else {
        displayBuffer.append(value.charAt(counter++));
      }
    }
    return displayCaret;
  }

  /**
   * Converts the provided display buffer position to a cursor position
   * in the value (including separators).
   */
  private void adjustCursor(int displayCaret) {
    int dirtyIndex = 0;

    this.cursorPos = displayCaret;

    // walk the string to correct separator indexes
    int counter = 0, length = value.length();
    while (counter < length) {
      // for every separator before the cursor...
      if (cursorPos < length &&
              groupSeparator != 0 &&
              value.charAt(dirtyIndex) == groupSeparator) {
        if (counter < cursorPos) {
          // Each separator before the growing cursor pushes it one right, e.g. display position 4
          // in "1,234,567" becomes 5 here, then 6 below because index 5 is a separator.
          cursorPos++;
        }
      }
      counter++;
      dirtyIndex++;
    }

    // move cursor over separator if cursor on separator
    if (cursorPos < length &&
            groupSeparator != 0 &&
            value.charAt(cursorPos) == groupSeparator) {
      cursorPos++;
    }
  }

  /**
   * Loads the separators from the locale.
   */
  void loadLocaleSeparators() {
    // Called from the constructor when the received format leaves both separators zero.
    thousandSeparator = LocaleInfo.thousandSeparator;
    decimalSeparator = LocaleInfo.decimalSeparator;
  }
}
