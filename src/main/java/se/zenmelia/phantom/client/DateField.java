package se.zenmelia.phantom.client;

import java.awt.event.KeyEvent;

import javax.swing.text.JTextComponent;

import se.zenmelia.phantom.common.LocaleInfo;
import se.zenmelia.phantom.common.Transaction;

/**
 * The date input class deals with entering and manipulating date values.
 * A date is of variable length, normally from year, month and day.
 * Numeric only input.
 * Quite advanced cursor support.
 * The bounce flag switches between valid and invalid states.
 */
  class DateField extends FieldEditor {
      // The edit mask.
    private char[] mask;
      // Number of year digits.
    private int yearDigits;
      // The last manual digit entry.
    private int lastAutoAdvance;
      // Offset of the two year digits used to pick the century.
    private int shortYearOffset;
    /**
     * Character positions of each field in the separated value. For "DD.MM.CCYY" the day is at 0,
     * the month at 3 and the year at 6.
     */
    private int yearOffset, monthOffset, dayOffset;
      // A separator of some kind, usually dot.
    private char separator;

      // Days in month lookup table.
    private static final int[][] DAYS_IN_MONTH =
      {{0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31},
       {0, 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31}};

    /**
     * Constructor, create date field editor.
     */
  DateField(JTextComponent text, Transaction trans,
            int signFlags, int prefixWidth) {
    super(text, trans, signFlags, prefixWidth);
    value = null;
    displayBuffer = null;
    setSelectMode(false);
    // The stored flag is one above the format code. 0 becomes -1 and falls back to the locale's
    // date order, 2 selects day-month-year, 3 year-month-day, and 1 or any other value
    // month-day-year.
    this.signFlags--;  // apply offset
    if (this.signFlags < 0)
        this.signFlags = LocaleInfo.dateFormat;
    // The decimal separator doubles as the date separator. Zero falls back to the locale's date
    // separator.
    configureFormat(this.signFlags, decimalSeparator, this.prefixWidth);
    // Existing component text is parsed before the first display. Text that is too long, or holds
    // anything but digits and separators, leaves the value empty.
    applyAlternateInput(new StringBuffer(text.getText()));
    super.setValue(getDisplayText());
  }

    /**
     * Prepares the date modes.
     * @return buffer length
     */
   int configureFormat(int flags, char decimalSeparator, int prefixWidth) {
        // Calc size.
      maxLength = integerDigits == 0 ? 6 : 8;
      // Two separators are added, so 6 digits give 8 characters and 8 digits give 10.
      bufferLength = maxLength + 2; // length with separators
      this.prefixWidth = prefixWidth;
      // A positive prefixWidth is the century pivot. The value then always holds a four-digit year
      // whose first two digits are derived, not typed.
      if (this.prefixWidth > 0)
        bufferLength = 10; // full with 4 digits year if we have century
      changeFlags = 0;
      cursorPos = 0;
      value = null;
      lastAutoAdvance = -1;
      readOnly = false;
      invalid = false;
      yearDigits = 2;
      separator = decimalSeparator;
        // 4 digit year under certain conditions
      if (bufferLength >= 10)
        yearDigits = 4;
        // Always get a separator
      if (separator == 0)
        separator = LocaleInfo.dateSeparator;
      switch (flags) {
        case 1 : {
            // shortYearOffset indexes the separator-free typed digits ("DDMMYY" puts the short
            // year at 4). The other offsets index the separated value.
            shortYearOffset = 4;
            yearOffset = 6;
            monthOffset = 3;
            dayOffset = 0;
            template = yearDigits == 4 ?
              "00.00.0000".toCharArray() :
              "00.00.00".toCharArray();
            template[2] = separator;
            template[5] = separator;
            mask = yearDigits == 4 ?
                "DD.MM.CCYY".toCharArray() :
                "DD.MM.YY".toCharArray();
            mask[2] = separator;
            mask[5] = separator;
          break; // day month year
        }
        case 2 : {
          shortYearOffset = 0;
          yearOffset = 0;
          // With a four-digit year, "CCYY.MM.DD" puts the month at 5 and the day at 8. With two
          // digits they are at 3 and 6.
          monthOffset = 3 + yearDigits - 2;
          dayOffset = 6 + yearDigits - 2;
          template = yearDigits == 4 ?
            "0000.00.00".toCharArray() :
            "00.00.00".toCharArray();
          // The separator sits just before the month and day fields.
          template[monthOffset - 1] = separator;
          template[dayOffset - 1] = separator;
          mask = yearDigits == 4 ?
            "CCYY.MM.DD".toCharArray() :
            "YY.MM.DD".toCharArray();
          mask[monthOffset - 1] = separator;
          mask[dayOffset - 1] = separator;
          break; // year month day
        }
        default: {
          shortYearOffset = 4;
          yearOffset = 6;
          monthOffset = 0;
          dayOffset = 3;
          template = yearDigits == 4 ?
            "00.00.0000".toCharArray() :
            "00.00.00".toCharArray();
          template[2] = separator;
          template[5] = separator;
          mask = yearDigits == 4 ?
              "MM.DD.CCYY".toCharArray() :
              "MM.DD.YY".toCharArray();
          mask[2] = separator;
          mask[5] = separator;
        } // month day year
      }
      // The value starts as the trimmed template of zeros, and displayBuffer shares the same
      // buffer object.
      value = new StringBuffer(new String(template).trim());
      displayBuffer = value;
      return bufferLength;
    }

   private boolean isSeparatorAt(int currentPosition){
        // Positions at or past the end count as non-separators, so callers may probe one step
        // beyond the value.
        if(currentPosition < value.length())
        return value.charAt(currentPosition) == separator;
        else
        return false;
    }

   /**
     * Checks validity of a date.
     * @param testBuffer possibly valid buffer to store
     */
   boolean isValidText(StringBuffer testBuffer) {
     String testString = new String(testBuffer);
     int year = 0;
     int month = 0;
     int day = 0;
     // All three fields must be present in full, otherwise the text is invalid.
     int l = testString.length();
     if (l >= yearOffset + yearDigits &&
         l >= monthOffset + 2 &&
         l >= dayOffset + 2) {
       // A field that fails to parse makes the text invalid.
       try {
         year = Integer.parseInt(testString.substring(yearOffset,
           yearOffset + yearDigits));
         month = Integer.parseInt(testString.substring(monthOffset,
           monthOffset + 2));
         day = Integer.parseInt(testString.substring(dayOffset,
           dayOffset + 2));
       }
       catch (NumberFormatException e) {
         return false;
       }
       // parseInt accepts a leading minus, so text such as "-1" in a field parses and is rejected
       // here.
       if (year < 0 || month < 0 || day < 0)
         return false;
       return isValidDate(year, month, day);
     }
     return false;
   }

   /**
    * Intelligent check of year, month and day.
    * Long day, short month etc.
    */
   boolean isValidDate(int year, int month, int day) {
     // A month or day of 0 counts as not yet entered and passes. A month above 12 gives 0 days and
     // fails only when a day is set. For example, 29 February passes in 2024 but not in 2023.
     if (month > 0) {
       int d = daysInMonth(year, month);
       if (day > 0)
         return d > 0 && day <= d;
      }
      return true;
    }

    /**
     * Check digits individually as they are input.
     * Including month and day.
     */
  private boolean isValidChar(StringBuffer testBuffer, boolean lastCharWasReplaced, int cursorPos) {
    boolean result = false;
    // Each digit is checked against the one before it: months run 01 to 12 and days 01 to 31
    // regardless of month; isValidDate checks the month length later.
    if (cursorPos == monthOffset) { // Char position is month 0
      if (testBuffer.charAt(cursorPos) >= '0' &&
          testBuffer.charAt(cursorPos) <= '1')
        result = true;
    } else if (cursorPos == monthOffset+1) { // Char position is month 1.
      if (testBuffer.charAt(cursorPos-1) == '0' && // 01 - 09
          testBuffer.charAt(cursorPos) >= '1' &&
          testBuffer.charAt(cursorPos) <= '9')
        result = true;
      else if (testBuffer.charAt(cursorPos-1) == '1' && // 10 - 12
               testBuffer.charAt(cursorPos) >= '0' &&
               testBuffer.charAt(cursorPos) <= '2')
        result = true;
    } else if (cursorPos == dayOffset) { // Char position is day 0.
      if (testBuffer.charAt(cursorPos) >= '0' &&
          testBuffer.charAt(cursorPos) <= '3')
        result = true;
    } else if (cursorPos == dayOffset + 1) { // Char position is day 1.
      if (testBuffer.charAt(cursorPos-1) == '0' &&
          testBuffer.charAt(cursorPos) >= '1' &&
          testBuffer.charAt(cursorPos) <= '9')
        result = true;
      else if (testBuffer.charAt(cursorPos-1) >= '1' && // 10 - 29
               testBuffer.charAt(cursorPos-1) <= '2' &&
               testBuffer.charAt(cursorPos) >= '0' &&
               testBuffer.charAt(cursorPos) <= '9')
        result = true;
      else if (testBuffer.charAt(cursorPos-1) == '3' && // 30/31
               testBuffer.charAt(cursorPos) >= '0' &&
               testBuffer.charAt(cursorPos) <= '1')
        result = true;
            // Year digits from here on.
    } else if (yearDigits == 2) { // Two-digit year.
      if (testBuffer.charAt(cursorPos) >= '0' && // 00 - 99
          testBuffer.charAt(cursorPos) <= '9')
        result = true;
    } else if (cursorPos == yearOffset) { // Char position is year 0.
      // A four-digit year must begin with 19 or 20.
      if (testBuffer.charAt(cursorPos) >= '1' && // 1 or 2
          testBuffer.charAt(cursorPos) <= '2')
        result = true;
    } else if (cursorPos == yearOffset+1) { // Char position is year 1.
      if ((testBuffer.charAt(cursorPos-1) == '1' && // 19
           testBuffer.charAt(cursorPos) == '9')
       || (testBuffer.charAt(cursorPos-1) == '2' && // 20
           testBuffer.charAt(cursorPos) == '0'))
        result = true;
    } else if (cursorPos == yearOffset+2) { // Char position is year 2.
      // Checked against the century pivot if there is one.
      if (prefixWidth == 0) {
        if (testBuffer.charAt(cursorPos) >= '0' && // 00 - 99
            testBuffer.charAt(cursorPos) <= '9')
          result = true;
      } else {
        if (testBuffer.charAt(cursorPos) >= '0' && // 00 - 99
            testBuffer.charAt(cursorPos) <= '9') {
          // With pivot p, 19xx is allowed for xx from p to 99 and 20xx for xx below p; this digit
          // is checked against the tens of those bounds. With p = 50, 5 to 9 may follow 19 and 0
          // to 4 may follow 20.
          char[] limits = getYearLimitDigits();
          // 19 99 ...
          if (testBuffer.charAt(cursorPos-1) == '9' &&
              testBuffer.charAt(cursorPos) >=  limits[0] &&
              testBuffer.charAt(cursorPos) <=  limits[2])
            result = true;
          // 20 00 ...
          if (testBuffer.charAt(cursorPos-1) == '0' &&
              testBuffer.charAt(cursorPos) >=  limits[4] &&
              testBuffer.charAt(cursorPos) <=  limits[6])
            result = true;
        }
      }
    } else if (cursorPos == yearOffset+3) { // Char position is year 3.
      // Checked against the century pivot if there is one.
      if (prefixWidth == 0) {
        if (testBuffer.charAt(cursorPos) >= '0' && // 00 - 99
            testBuffer.charAt(cursorPos) <= '9')
          result = true;
      } else {
        if (testBuffer.charAt(cursorPos) >= '0' &&
            testBuffer.charAt(cursorPos) <= '9') {
          // The last two year digits are compared with the pivot in full. With pivot 50, 1950 to
          // 1999 and 2000 to 2049 pass.
          int year2Digits = (testBuffer.charAt(cursorPos-1) - '0') * 10 +
                             testBuffer.charAt(cursorPos)   - '0';
          if (testBuffer.charAt(cursorPos-2) == '9' &&
              year2Digits >= prefixWidth && year2Digits <= 99)
            result = true;
          if (testBuffer.charAt(cursorPos-2) == '0' &&
              year2Digits >= 0 && year2Digits < prefixWidth)
            result = true;
        }
      }
    }
    return result;
  }

  /**
   * Help method to get the digits bounding the year range around the century pivot.
   */
  private char[] getYearLimitDigits() {
    // Digits 0-3 bound the short years read as 19xx and digits 4-7 those read as 20xx, so pivot 50
    // gives "5099" and "0049". They stay decimal digits only for a pivot from 1 to 99.
    char[] yearDigits = new char[8];
    // 19 99 ...
    yearDigits[0] = (char)('0' + prefixWidth / 10);
    yearDigits[1] = (char)('0' + prefixWidth % 10);
    yearDigits[2] = '9';
    yearDigits[3] = '9';
    // 20 00 ...
    yearDigits[4] = '0';
    yearDigits[5] = '0';
    yearDigits[6] = (char)('0' + (prefixWidth - 1) / 10);
    yearDigits[7] = (char)('0' + (prefixWidth - 1) % 10);
    return yearDigits;
   }

    private boolean isNumericOrSeparator(StringBuffer buffer) {
        boolean result = true;
        char[] chars = new String(buffer).toCharArray();
        // The loop stops at the first character that is neither a digit nor the separator. An
        // empty buffer passes.
        for (int i = 0; result && i < chars.length; i++) {
            result = chars[i] == separator || Character.isDigit(chars[i]);
        }
        return result;
    }

    private int daysInMonth(int year, int month) {
      // Row 0 of the table is padding, so months index 1 to 12 directly. Any other month gives 0
      // days.
      return month > 0 && month < 13 ? DAYS_IN_MONTH[isLeapYear(year)][month] : 0;
    }

    private int isLeapYear(int year) {
      // This is the Gregorian rule, returned as a 0/1 row index. A two-digit year is tested as
      // given, so 00 counts as leap.
      return (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0) ? 1 : 0;
    }

   /**
     * Stores date digits as the field value, inserting separators and
     * the century according to the mask.
     * @param buffer incoming display text as a buffer, null is rejected
     */
    boolean applyAlternateInput(StringBuffer buffer) {
      String ft = new String();
      if (buffer == null)
        return false;
      String test = new String(buffer).trim();
      StringBuffer sb = new StringBuffer(test);
      // The value is cleared before the checks, so rejected text leaves the field empty.
      value = new StringBuffer();
      // Empty input is accepted as a cleared date.
      if (sb.length() == 0) {
          invalid = false;
          changeFlags |= 1;
          return true;
      }
      if (   sb.length() > maxLength
          || !isNumericOrSeparator(sb))
        return false;
      invalid = false;
      changeFlags |= 1;
      test = test.replace(String.valueOf(separator), "");
      sb = new StringBuffer(test);

      if (prefixWidth > 0) { // Pick the century from the short year.
        String shortYearText = test.length() < shortYearOffset + 2 ? "" :
          test.substring(shortYearOffset, shortYearOffset + 2);
       int shortYear = 0;
        try { shortYear = Integer.parseInt(shortYearText); }
        catch (NumberFormatException e) {
         }
         // Short years below the pivot get century 20, others 19. With pivot 50, "49" gives 2049
         // and "50" gives 1950.
         if (shortYear < prefixWidth)
           ft = "20";
         else
           ft = "19";
      }
      int n = 0;
      // Mask separators are written out. The "CC" pair takes the derived century and skips its
      // second position, and every other position takes the next input digit. With pivot 50,
      // day-month-year input "010124" becomes "01.01.2024".
      for (int i = 0; i < mask.length && n < sb.length(); i++) {
        if (mask[i] == separator)
          value.append(separator);
        else if (prefixWidth > 0 && mask[i] == 'C') {
          value.append(ft);
           i++;
        } else
          value.append(sb.charAt(n++));
      }
      // A result shorter than the full buffer is kept but marked invalid.
      if (value.length() != bufferLength) {
          invalid = true;
          return false;
      }
      return true;
    }

   boolean applyInput(StringBuffer buffer) {
       return storeText(buffer, true);
    }

   /**
     * Validates and stores a buffer with date value.
     * @param testBuffer finished date to store, may be empty
     * @param doLogicCheck whether the date is checked for validity first
     */
   private boolean storeText(StringBuffer testBuffer, boolean doLogicCheck) {
    // The limit is the separated length. The whole-date check is skipped for single-digit edits,
    // which isValidChar has already screened.
    if (testBuffer == null || testBuffer.length() > bufferLength)
        return false;
    if (doLogicCheck && !isValidText(testBuffer))
        return false;
    invalid = false;
    changeFlags |= 1;
    // The caller's buffer itself is kept, so later changes to it change the value.
    value = testBuffer;
    return true;
  }

    /**
     * Set cursor to specified position.
     * Positions outside the value are ignored.
     * @param position cursor position
     */
    void setCursor(int position) {
        // The cursor may sit just after the last character. Moving it ends the run of consecutive
        // typing. Bit 2 of changeFlags marks a cursor move and bit 1 a value change.
        if (position >= 0 && position <= bufferLength &&
            position <= value.length()) {
            cursorPos = position;
            changeFlags |= 2;
            lastAutoAdvance = -1;
        }
    }

    /**
     * Publish the resulting value to a buffer.
     * Separators and, with a century pivot, the century digits are left out.
     */
    StringBuffer appendDisplay(StringBuffer buffer) {
        // With a pivot the century digits are left out, so "01.01.2024" publishes as "010124", the
        // same form applyAlternateInput takes.
        for (int i = 0; i < value.length(); i++) {
            if (!isSeparatorAt(i)
                && (prefixWidth <= 0 || i != yearOffset && i != yearOffset + 1))
                buffer.append(value.charAt(i));
        }
        return buffer;
    }

    /**
     * Fetch string for display in text input.
     * null value should return a skeleton edit mask.
     * @return the true contents as a buffer to avoid string conversion
     */
    StringBuffer getDisplayText() {
      StringBuffer result;
      // A copy is returned, so edits to the result leave the value alone.
      if (value == null)
        result = new StringBuffer(new String(template).trim());
      else
        result = new StringBuffer(new String(value));
      return result;
    }

    StringBuffer getValue() {
      return getDisplayText();
    }

    int getCursor() {
        return cursorPos;
    }

   int getCaretState() {
       int s = getDisplayText().length();
       int cursor = getCursor();
       // The cursor goes in the low 8 bits and the end of the one-character caret above them.
       // Cursor 3 in ten characters gives 3 | 4 << 8 = 1027. A cursor past the text gives 0.
       int cursorWidthPos = cursor + (s > cursor ? 1 : 0);
       if (s < cursorWidthPos)
           return 0;
       return cursor | (cursorWidthPos << 8);
   }

   int takeChangeFlags() {
     // The flags are returned without being cleared.
     return changeFlags;
    }

   boolean isReadOnly() {
     return readOnly;
    }

   boolean isValid() {
      return !invalid;
    }

    boolean handleKey(int id) {
        // An empty field handles no keys.
        if(value.length() == 0)
        return false;
        // Any key ends the run of consecutive typing.
        lastAutoAdvance = -1;
        switch (id) {
            case KeyEvent.VK_LEFT :
                if (getCursor() > 0) {
                    // The cursor snaps to digits: stepping onto a separator moves one more, so
                    // from 3 it goes past the separator at 2 to 1.
                    cursorPos--;
            // Always snap to digits: skip one step to any separator.
                    if (isSeparatorAt(cursorPos))
                        cursorPos--;
                    changeFlags |= 2;
                }
            break;
            case KeyEvent.VK_RIGHT :
                if (getCursor() < value.length()) {
                    cursorPos++;
            // Always snap to digits: skip one step to any separator.
                    if (isSeparatorAt(cursorPos))
                        cursorPos++;
                    changeFlags |= 2;
                }
            break;
            case KeyEvent.VK_HOME :
                if (getCursor() > 0) {
                    cursorPos = 0;
                    changeFlags |= 2;
                }
            break;
            case KeyEvent.VK_END :
                if (getCursor() < bufferLength) {
                    // END goes to bufferLength, which can lie past a shorter value.
                    cursorPos = bufferLength;
                    changeFlags |= 2;
                }
            break;
            case KeyEvent.VK_DELETE :
                // When the field is read-only or marked invalid, the key is swallowed by returning
                // true.
                if (!isReadOnly() && isValid()) {
                   if (getCursor() == value.length())
                      return false;
                    // Separators are left untouched.
                    if (!isSeparatorAt(cursorPos)) {
                        clearCurrentDigit(); // delete sets field to all zeroes digit by digit.
                        handleEditKey(KeyEvent.VK_RIGHT);
                    }
                    changeFlags |= 3;
                } else
                    return true;
            break;
            case KeyEvent.VK_BACK_SPACE :
            case KeyEvent.VK_TAB :
                 if (!isReadOnly() && isValid()) { // do nothing on rejections.
                    // Tab clears the current digit just as Backspace does before moving left.
                    clearCurrentDigit();
                    if (getCursor() != 0)
                        handleEditKey(KeyEvent.VK_LEFT);
                    changeFlags |= 3;
                } else
                    return true;
            break;
            default :
                return false;
        }
        // Handled keys report false; only rejected edits report true.
        return false;
    }

   boolean insertChar(int id, boolean isExternal) {
     boolean result = false;
     // A true result means the character was rejected.
     if (isReadOnly() || !isValid() || id < '0' || id > '9')
       return true;
     if (id == 10)
       return false;
     // The digit is tried on a copy, so a rejected digit leaves the value untouched.
     displayBuffer = new StringBuffer(value.toString());
            if (displayBuffer.length() == 0) {
              displayBuffer.append(new String(template).trim());
            }
            // Typing at the end or on a separator is rejected.
            if (cursorPos >= bufferLength || isSeparatorAt(cursorPos)) {
                result = true;
            } else {
                displayBuffer.setCharAt(getCursor(), (char)id);
        // Whether this digit directly follows the previously typed one.
                boolean isConsecutiveChar = lastAutoAdvance == getCursor() - 1;
                if (isValidChar(displayBuffer, isConsecutiveChar, getCursor())) {
                    lastAutoAdvance++;
                    // Step over a following separator.
                    if (isSeparatorAt(lastAutoAdvance + 1))
                        lastAutoAdvance++;
                    // Without the whole-date check, storing fails only on length. The typed
                    // position in the value is then reset to the template character.
                    if (!storeText(displayBuffer, false)) {
                        result = true;
                        value.setCharAt(getCursor(), template[getCursor()]);
                    } else {
                        // On success the copy has become the value and the cursor steps right.
                        handleEditKey(KeyEvent.VK_RIGHT);
                        changeFlags |= 3;
                    }
                } else
                    result = true;
            }
     return result;
   }

    boolean deleteRange(int start, int end) {
      // Only deleting the whole content is allowed. It empties the value and puts the cursor at 0.
      if (end - start == getLength()) {
        value = new StringBuffer("");
        setCursor(0);
        return true;
      }
      return false; // not allowed to delete parts only.
    }

    boolean replaceRange(StringBuffer replacementBuffer, int start, int end) {
        setCursor(start);
        int n = 0;
        // On an empty component up to as many characters as the trimmed template are read.
        // Otherwise up to end - start characters are read.
        if(getComponentText().length() == 0)
        n = new String(template).trim().length();
        else
        n = end - start;
        // Insertion stops at the first rejected character; characters already inserted stay.
        for (int i = 0; i < n && i < replacementBuffer.length(); i++) {
          if (insertChar(replacementBuffer.charAt(i), true))
            return false;
        }
        return true;
    }

   boolean isReplaceAllowed() {
     return false;
    }

    private void clearCurrentDigit() {
        if (cursorPos == value.length() || isSeparatorAt(cursorPos))
            return;
        value.setCharAt(cursorPos, '0'); // force digit to 0 including day/month
        // Once every digit is back to zero the field is emptied, so clearing all digits yields an
        // empty date.
        if (value.toString().equals(new String(template).trim())) {
           value = new StringBuffer("");
           setCursor(0);
        }
    }

    /**
     * Focus may leave an empty field, but a partly or wrongly entered date keeps it.
     */
    public boolean isDeFocusAllowed(KeyEvent e, PControl control) {
        // Always allow exiting empty
        if(value != null && value.length() != 0)
        return isValidText(value)
            && !"00".equals(value.substring(monthOffset, monthOffset + 2))
            && !"00".equals(value.substring(dayOffset, dayOffset + 2));
        else
        return true;
    }
}
