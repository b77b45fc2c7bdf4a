/*
 * A field is a run of width cells in a circular screen buffer of capacity cells. It is read from a
 * transaction as start, width, an attribute byte, an optional default attribute and a cursor
 * position. Edits write straight into the KeyHandler's shared screenChars and screenAttrs arrays,
 * request repaints of the changed columns and move the screen cursor. indexes follows each cell's
 * original position through inserts and deletes and turns -1 once a cell is edited. serialize
 * sends the field back only when both dirty and modified are set. A field may wrap past the buffer
 * end, so end can be below start.
 */
package se.zenmelia.phantom.client;

import java.util.Vector;

import se.zenmelia.phantom.common.Transaction;

abstract class ScreenField {
	private final Terminal terminal;
	final KeyHandler screen;
	final int capacity;
	final int row;
	final int start;
	final int end;
	final int width;
	final int attributes;
	final boolean underline;
	final boolean reverse;
	final boolean hasAttributes;
	final int cursorPos;
	boolean dirty;
	private boolean modified;
	final char chars[];
	final int attrs[];
	final int indexes[];
	final char screenChars[];
	final int screenAttrs[];
	final int defaultAttr;

	ScreenField(KeyHandler screen, int row, Transaction rtrans) {
		terminal = screen.terminal;
		this.screen = screen;
		this.row = row;
		capacity = screen.screenSize;
		screenChars = screen.chars;
		screenAttrs = screen.attrs;
		start = rtrans.readUShort();
		width = rtrans.readUShort();
		if (start >= capacity || width > capacity)
			throw new IllegalArgumentException("Field out of screen bounds: start=" + start + ", width=" + width + ", size=" + capacity);
		// Example: capacity 1920, start 1900 and width 40 give end 19, so the field wraps.
		end = (start + width - 1 + capacity) % capacity;
		attributes = rtrans.readByte();
		// Bit 0 sets reverse, bit 1 sets underline, and bit 2 means a default attribute value
		// follows in the stream.
		reverse = (attributes & 1) != 0;
		underline = (attributes & 2) != 0;
		hasAttributes = (attributes & 4) != 0;
		defaultAttr = hasAttributes? rtrans.readUShort() : 0;
		cursorPos = rtrans.readUShort();
	// chars holds the client text, which is flushed to the screen on rendering
		chars = new char[width];
		attrs = new int[width];
	// indexes holds attribute indexes for original (pre-move) positions, or -1 if the attributed text has been edited
		indexes = new int[width];
		loadFromScreen();
	}

	void loadFromScreen() {
		// Copies the cells into the client arrays, resets indexes to identity and clears both
		// flags.
		for (int i = 0, col2 = start; i < width; ++i) {
			chars[i] = screenChars[col2];
			attrs[i] = screenAttrs[col2];
			indexes[i] = i;
			col2 = (col2 + 1) % capacity;
		}
		dirty = modified = false;
	}

	final void flushToScreen() {
		if (dirty) {
			int from = -1;
			int length = 0;
			for (int i = 0; i < width; ++i) {
				int col = (i + start) % capacity;
				// Only differing cells are written; the repaint runs from the first changed column
				// to the last.
				if (screenChars[col] != chars[i] || screenAttrs[col] != attrs[i]) {
					screenChars[col] = chars[i];
					screenAttrs[col] = attrs[i];
					length = col;
					if (from < 0)
						from = col;
				}
			}
			if (from >= 0)
				screen.repaintRange(from, length);
		}
	}

	final boolean containsColumn(int col) {
		// Example with start 1900 and end 19: column 10 is inside, column 500 is not.
		if (end >= start) {
			if (col < start || col > end)
				return false;
		} else if (col > end && col < start)
			return false;
		return true;
	}

	final boolean writeCharAt(char ch, int col) {
		// Turns a column into a field offset: column 5 with start 1900 and capacity 1920 is offset
		// 25.
		return writeChar(ch, (col - start + capacity) % capacity);
	}

	boolean writeChar(char ch, int idx) {
		// A refused character sounds the alarm but still returns true.
		if (!terminal.isCharAllowed(ch)) {
			terminal.soundAlarm();
			return true;
		}
		int k, col = (start + idx) % capacity;
		int last = col;
		if (screen.windowInstance.inInsertMode) {
			// Insert needs room: the last cell must be NUL, or, with smart insert, a space or an
			// underscore.
			if (screenChars[end] != 0 && (!terminal.isSmartInsertModeEnabled || (screenChars[end] != ' ' && screenChars[end] != '_'))) {
				terminal.soundAlarm();
				return false;
			}
			int startChanged = -1;
			// Shifting from the right end backward moves each cell before it is overwritten;
			// startChanged ends as the rightmost changed column for the repaint.
			for (int i = width - 2; i >= idx; --i) {
				k = (start + i) % capacity;
				int col2 = (start + i + 1) % capacity;
				if (screenChars[col2] != screenChars[k]) {
					screenChars[col2] = screenChars[k];
					if (startChanged < 0)
						startChanged = col2;
				}
				if (hasAttributes) {
					if (screenAttrs[col2] != screenAttrs[k]) {
						screenAttrs[col2] = screenAttrs[k];
						if (startChanged < 0)
							startChanged = col2;
					}
					indexes[i + 1] = indexes[i];
				}
			}
			last = startChanged < 0 ? col : startChanged;
		}
		screenChars[col] = ch;
		if (hasAttributes) {
			screenAttrs[col] = defaultAttr;
			indexes[idx] = -1;
		}
		screen.repaintRange(col, last);
		// Writing the last cell tabs onward; otherwise the cursor moves one column, wrapping at
		// the buffer end.
		if (idx + 1 == width)
			screen.tabTo(this, col, true);
		else
			screen.moveCursorIndex((col + 1) % capacity);
		modified = dirty = true;
		return true;
	}

	boolean isEditable() {
		return true;
	}

	boolean canLeave() {
		// The field data marks no field that must be filled before the cursor leaves it.
		return true;
	}

	boolean putDash(int idx) {
		// idx is passed to writeCharAt, which treats it as a screen column.
		return writeCharAt('-', idx);
	}

	boolean putPlus(int idx) {
		return writeCharAt('+', idx);
	}

	void moveCursorToText() {
		int pos = start;
		// The cursor goes just past the last non-blank cell, stays on that cell when it is the
		// field's last, and lands on start for an empty field.
		for (int i = width - 1; i >= 0; --i) {
			char ch = screenChars[(start + i) % capacity];
			if (ch != 0 && ch != ' ') {
				if (i < width - 1)
					++i;
				pos = (start + i) % capacity;
				break;
			}
		}
		screen.moveCursorIndex(pos);
	}

	boolean overlaps(int col1, int col2) {
		// For a wrapping field, any range that reaches into either piece overlaps.
		if (end < start)
			return col1 <= end || col2 >= start;
		return col1 <= end && col2 >= start;
	}

	void onChanged() {}

	void clearAll() {
		int k;
		int from = -1;
		int length = 0;
		// The scan runs backward, so from holds the rightmost changed column and length the
		// leftmost.
		for (int i = width - 1; i >= 0; --i) {
			k = (start + i) % capacity;
			char ch = screenChars[k];
			screenChars[k] = 0;
			if (ch != 0 && ch != ' ') {
				length = k;
				if (from < 0)
					from = k;
			}
			if (hasAttributes) {
				if (screenAttrs[k] != defaultAttr) {
					screenAttrs[k] = defaultAttr;
					length = k;
					if (from < 0)
						from = k;
				}
				indexes[(k - start + capacity) % capacity] = -1;
			}
		}
		if (from >= 0)
			screen.repaintRange(from, length);
		modified = dirty = true;
	}

	boolean eraseFrom(int col) {
		eraseTo(col);
		screen.tabTo(this, col, true);
		return true;
	}

	boolean backspaceAt(int col) {
		// Backspace at the field's first column does nothing and reports false.
		if (col == start)
			return false;
		col = (col - 1 + capacity) % capacity;
		deleteAt(col);
		screen.moveCursorIndex(col);
		return true;
	}

	boolean deleteAt(int col) {
		int k, col2;
		int from = -1;
		int length = 0;
		k = (col - start + capacity) % capacity;
		// Shifts the cells after col one step left, wrapping at the buffer end; the end cell then
		// becomes NUL with the default attribute.
		for (int i = col; i != end;) {
			col2 = (i + 1) % capacity;
			if (screenChars[i] != screenChars[col2]) {
				screenChars[i] = screenChars[col2];
				length = i;
				if (from < 0)
					from = i;
			}
			if (hasAttributes) {
				if (screenAttrs[i] != screenAttrs[col2]) {
					screenAttrs[i] = screenAttrs[col2];
					length = i;
					if (from < 0)
						from = i;
				}
				indexes[k] = indexes[k + 1];
			}
			i = col2;
			++k;
		}
		char ch = screenChars[end];
		screenChars[end] = 0;
		if (ch != ' ' && ch != 0) {
			length = end;
			if (from < 0)
				from = end;
		}
		if (hasAttributes) {
			if (screenAttrs[end] != defaultAttr) {
				screenAttrs[end] = defaultAttr;
				length = end;
				if (from < 0)
					from = end;
			}
			indexes[width - 1] = -1;
		}
		if (from >= 0)
			screen.repaintRange(from, length);
		modified = dirty = true;
		return true;
	}

	void eraseTo(int colto) {
		eraseTo(colto, end);
	}

	void eraseTo(int colto, int last) {
		int from = -1;
		int length = 0;
		// Walks circularly from colto through last inclusive, so last must be reachable from
		// colto.
		for (int col = colto;;) {
			char ch = screenChars[col];
			screenChars[col] = 0;
			if (ch != 0 && ch != ' ') {
				length = col;
				if (from < 0)
					from = col;
			}
			if (hasAttributes) {
				if (screenAttrs[col] != defaultAttr) {
					screenAttrs[col] = defaultAttr;
					length = col;
					if (from < 0)
						from = col;
				}
				indexes[(col - start + capacity) % capacity] = -1;
			}
			if (col == last)
				break;
			col = (col + 1) % capacity;
		}
		if (from >= 0)
			screen.repaintRange(from, length);
		modified = dirty = true;
	}

	boolean eraseToEndOfLine(int col) {
		// Clears from col to the field's end or the last column of col's screen row, whichever
		// comes first. The cursor stays.
		int cx = screen.windowInstance.cxScreen;
		// Example: with 80 columns, col 165 gives rowEnd 239.
		int rowEnd = col / cx * cx + cx - 1;
		eraseTo(col, end >= col && end < rowEnd ? end : rowEnd);
		return true;
	}

	boolean eraseInput(int col) {
		// Clears the whole field and puts the cursor on its first column.
		clearAll();
		screen.moveCursorIndex(start);
		return true;
	}

	void serialize(Transaction trans, Vector<CellSnapshot> attributeCache) {
		// modified is cleared so a second call sends nothing until the next edit; dirty stays set.
		if (dirty && modified) {
			modified = false;
			int frow = row;
			// The high bit marks that one index per cell follows the text.
			if (hasAttributes)
				frow |= 0x8000;
			trans.appendUShort(frow);
			char chs[] = new char[width];
			for (int i = width - 1; i >= 0; --i)
				chs[i] = screenChars[(i + start) % capacity];
			trans.appendString(new String(chs));
			if (hasAttributes) {
				for (int i = 0; i < width; i++) {
					int idx = indexes[i];
					trans.appendShort(idx);
				}
			}
			attributeCache.addElement(new CellSnapshot(this));
		}
	}
}
