/*
 * Edits input fields locally on a terminal window and reports the result to the server. The
 * constructor reads the field layout from a transaction. After that, handleKey and typeKey change
 * fields and move the cursor, and sendUpdate serializes every field under a 16-bit sequence
 * number. Snapshots from each update are kept by sequence, and applyAck restores them when that
 * sequence is acknowledged. handleResync compares the server's sequence with the local one and
 * flushes every field when they differ.
 */
package se.zenmelia.phantom.client;

import java.util.Hashtable;
import java.util.Vector;

import se.zenmelia.phantom.common.TerminalKeys;
import se.zenmelia.phantom.common.TerminalWindow;
import se.zenmelia.phantom.common.Transaction;

class KeyHandler implements TerminalKeys
{
	final Terminal				terminal;
	final TerminalWindow		terminalWindow;
	final TerminalWindowInstance windowInstance;
	final private boolean		legacyMode;
	final private ScreenField[]	fields;
	final private int			fieldCount;
	final int					screenSize;
	final char[]				chars; //points to windowInstance.charData
	final int[]					attrs; //points to windowInstance.attrData
	final int					homeIndex;
	
	private boolean				cursorMoved;
	boolean						insertModeChanged;
	private int					sequence;
	/**
	 * Maps each sent sequence number to the snapshots collected while serializing that update;
	 * applyAck removes an entry when its acknowledgement arrives.
	 */
	private final		Hashtable<Integer, Vector<CellSnapshot>> pendingSnapshots	= new Hashtable<Integer, Vector<CellSnapshot>>();

	KeyHandler(TerminalWindowInstance windowInstance, Transaction t)
	{
		terminal = windowInstance.terminal;
		screenSize = windowInstance.cxScreen * windowInstance.cyScreen;
		terminalWindow = windowInstance.terminalWindow;
		this.windowInstance = windowInstance;
		chars = windowInstance.charData;
		attrs = windowInstance.attrData;
		// The read order must match what the server sends: reserved ushort, state byte (bit 0 is
		// legacy mode, bit 1 is insert mode), home index, field count, then the field records.
		t.readUShort(); //reserved
		int state = t.readByte();
		legacyMode = (state & 1) != 0;
		windowInstance.inInsertMode = (state & 2) != 0;
		terminalWindow.setUsePrivateInsertMode(true);
		terminalWindow.setInsertMode(windowInstance.inInsertMode);
		homeIndex = t.readUShort();
		fieldCount = t.readUShort();
		fields = new ScreenField[fieldCount];
		final ScreenField[] fields = this.fields;
		// Legacy mode parses each record as a ProtectedField and otherwise as an UnprotectedField,
		// so one transaction never mixes the two kinds.
		if(legacyMode)
			for(int i = 0; i < fieldCount; i++)
				fields[i] = new ProtectedField(this, i, t);
		else
			for(int i = 0; i < fieldCount; i++)
				fields[i] = new UnprotectedField(this, i, t);
	}

	void handleResync(Transaction t)
	{
		// The received number plus one, wrapped to 16 bits, is compared with the next sequence to
		// be sent: receiving 41 while sequence is 42 means in sync, and 65535 matches 0.
		int seq = (t.readUShort() + 1) & 0xFFFF;
		if(seq == sequence)
			return;
		for(ScreenField screenField : fields) //out of sync: resync the state of every field
			screenField.flushToScreen();
	}

	void applyAck(Transaction t)
	{
		Integer sequence = t.readUShort();
		Vector<CellSnapshot> snapshots = pendingSnapshots.remove(sequence);
		// If no update was sent under this sequence, or it was already acknowledged, nothing is
		// restored.
		if(snapshots == null)
			return;
		for(CellSnapshot snapshot : snapshots)
			snapshot.restore();
	}

	ScreenField fieldAt(int index)
	{
		ScreenField[] fields = this.fields;
		// Scans from the last field to the first, so where fields overlap the later one wins;
		// returns null when no field contains the index.
		for(int i = fieldCount; --i >= 0;)
		{
			final ScreenField field = fields[i];
			if(field.containsColumn(index))
				return field;
		}
		return null;
	}

	boolean typeKey(char ch, int cursorIndex)
	{
		ScreenField field = fieldAt(cursorIndex);
		if(field == null || !field.writeCharAt(ch, cursorIndex))
		{
			windowInstance.clearTypeAhead();
			return false;
		}
		return true;
	}

	int moveCursorIndex(int index)
	{
		int cx = windowInstance.cxScreen;
		// Splits a linear index into column and row: with 80 columns, index 165 becomes column 5,
		// row 2.
		return moveCursor(index % cx, index / cx);
	}

	int moveCursor(int x, int y)
	{
		// Sets the flag so the next sendUpdate includes the cursor position.
		cursorMoved = true;
		windowInstance.moveCursor(x, y);
		return 0;
	}

	void resetState()
	{
		//reset to start from the server's perspective
		cursorMoved = false;
		insertModeChanged = false;
		terminalWindow.setUsePrivateInsertMode(false);
		for(ScreenField screenField : fields)
			screenField.loadFromScreen();
	}

	void clearMoved()
	{
		cursorMoved = false;
	}

	void updateFromScreen(int javaStart, int javaEnd)
	{
		//insert/overwrite mode may have changed as a result of received packets, check it and which it changed to
		if(javaEnd >= (windowInstance.cyScreen - 1) * windowInstance.cxScreen) //but do that only if displaying the last physical line
			windowInstance.inInsertMode = terminalWindow.inInsertMode();
		for(ScreenField screenField : fields)
			if(screenField.overlaps(javaStart, javaEnd))
				screenField.loadFromScreen();
	}

	// Handle a function key; returns false if it is not handled or failed.
	boolean handleKey(int function, int cursorIndex)
	{
		boolean ret = true;
		ScreenField	field = fieldAt(cursorIndex);
		switch(function)
		{
			case 0:
				tabTo(field, cursorIndex, false);
				break;
			case 2:
				ret = fieldBackspace(field, cursorIndex);
				break;
			case 4:
				if(field != null)
					field.eraseTo(cursorIndex);
				break;
			case 6:
				// Function 6 only switches insert mode on, while 58 toggles it; both record the
				// change and use the window's private insert mode.
				if(!windowInstance.inInsertMode)
				{
					windowInstance.inInsertMode = true;
					insertModeChanged = true;
					terminalWindow.setUsePrivateInsertMode(true);
					terminalWindow.setInsertMode(true);
				}
				break;
			case 8:
				moveToField(field, -1, 0);
				break;
			case 9:
				advanceToNextField(field, cursorIndex);
				break;
			case 10:
				ret = typeKey(' ', cursorIndex);
				break;
			case 13:
				tabTo(field, cursorIndex, true);
				break;
			case 14:
				moveToField(field, 0, -1);
				break;
			case 15:
				moveToField(field, 0, +1);
				break;
			case 18:
				moveToField(field, +1, 0);
				break;
			case 19:
				tabFromField(field, cursorIndex);
				break;
			case 45:
				if(field != null)
					field.clearAll();
				break;
			case 55:
				if(field != null)
				{
					ret = field.eraseToEndOfLine(cursorIndex);
				}
				break;
			case 56:
				refreshFields();
				break;
			case 58:
				windowInstance.inInsertMode = !windowInstance.inInsertMode;
				insertModeChanged = true;
				terminalWindow.setUsePrivateInsertMode(true);
				terminalWindow.setInsertMode(windowInstance.inInsertMode);
				break;
			case 60:
				moveToField(field, -3, 0);
				break;
			case 66:
				moveToField(field, 0, -3);
				break;
			case 67:
				moveToField(field, 0, +3);
				break;
			case 70:
				moveToField(field, +3, 0);
				break;
			case 71:
				ret = fieldErase(field, cursorIndex);
				break;
			case 90:
				if(field != null)
					ret = field.deleteAt(cursorIndex);
				break;
			case 91:
				if(field != null)
					ret = field.eraseFrom(cursorIndex);
				break;
			case 92:
				ret = sendSubmit();
				break;
			case 93:
				moveToField(field, -1, 0);
				break;
			case 95:
				ret = typeKey('-', cursorIndex);
				break;
			case 96:
				ret = typeKey('+', cursorIndex);
				break;
			default:
				// Returns before the check below, so an unknown function leaves the type-ahead
				// intact, while a known one that fails clears it.
				return false; //unhandled key, type-ahead is kept
		}

		if(!ret)
			windowInstance.clearTypeAhead();

		return ret;
	}
	
	int cursorIndex()
	{
		return windowInstance.xCursor + windowInstance.yCursor * windowInstance.cxScreen;
	}

	private boolean moveToField(ScreenField field, int xDelta, int yDelta)
	{
		if(field != null && !field.canLeave())
			return false;
		int cx = windowInstance.cxScreen;
		// Rows wrap over all but the last screen row: with 24 rows, moving up from row 0 gives row
		// 22, and moving left from column 0 of 80 gives column 79.
		int cy = windowInstance.cyScreen - 1;
		moveCursor((windowInstance.xCursor + xDelta + cx) % cx, (windowInstance.yCursor + yDelta + cy) % cy);
		return true;
	}

	private void refreshFields()
	{
		for(ScreenField screenField : fields)
			screenField.flushToScreen();
	}

	private void tabFromField(ScreenField field, int cursorIndex)
	{
		if(field != null && !field.canLeave())
			return;
		// Tabbing from the home position submits, except in legacy mode, where it does nothing;
		// from any other position it moves to home.
		if(cursorIndex == homeIndex)
		{
			// Hitting the home position is taken as Submit.
			if(!legacyMode)
				sendSubmit();
		}
		else
		{
			// Normal handling.
			moveCursorIndex(homeIndex);
		}
	}

	private boolean sendSubmit()
	{
		// A false result makes handleKey clear the type-ahead.
		if(legacyMode)
			return false;
		
		windowInstance.sendHostKey(92);

		return true;
	}

	void tabTo(ScreenField field, int cursorIndex, boolean forward)
	{
		ScreenField destinationField;
		// Forward goes to the field after this one in the array, wrapping to the first. Backward
		// goes to the previous field only when the cursor is already at this field's start;
		// otherwise it goes to this field's start.
		if(field != null)
			if(forward)
				destinationField = fields[(field.row + 1) % fieldCount];
			else if(cursorIndex == field.start)
				destinationField = fields[(field.row - 1 + fieldCount) % fieldCount];
			else
				destinationField = field;
		else
		{
			destinationField = null;
			if(forward)
			{
				// Outside any field, forward picks the smallest start beyond the cursor, or else
				// the smallest start overall.
				for(ScreenField screenField : fields)
					if(screenField.start > cursorIndex)
						if(destinationField == null || screenField.start < destinationField.start)
							destinationField = screenField;
				if(destinationField == null) //wrap around
					for(ScreenField screenField : fields)
						if(destinationField == null || screenField.start < destinationField.start)
							destinationField = screenField;
			}
			else
			{
				// Backward picks the field with the largest start among those ending at or before
				// the cursor, or else the largest start overall.
				for(ScreenField screenField : fields)
					if(screenField.end <= cursorIndex)
						if(destinationField == null || screenField.start > destinationField.start)
							destinationField = screenField;
				if(destinationField == null) //wrap around
					for(ScreenField screenField : fields)
						if(destinationField == null || screenField.start > destinationField.start)
							destinationField = screenField;
			}
		}
		if(destinationField != null)
			moveCursorIndex(destinationField.start);
	}

	private boolean fieldErase(ScreenField field, int cursorIndex)
	{
		if(field == null)
			return false;
		return field.eraseInput(cursorIndex);
	}

	private boolean fieldBackspace(ScreenField field, int cursorIndex)
	{
		if(field == null)
			return false;
		return field.backspaceAt(cursorIndex);
	}

	private void advanceToNextField(ScreenField field, int cursorIndex)
	{
		int cx = windowInstance.cxScreen;
		// Moves the index to the last column of its row before tabbing forward: with 80 columns,
		// 165 becomes 165 - 5 + 79 = 239.
		cursorIndex += -(cursorIndex % cx) + cx - 1;
		tabTo(fieldAt(cursorIndex), cursorIndex, true);
	}

	void repaintRange(int from, int to)
	{
		terminalWindow.repaintText(Math.min(from, to), Math.max(from, to));
	}

	void sendUpdate()
	{
		Transaction t = new Transaction();
		// The layout is: two header bytes, the sequence, a cursor flag byte with an optional
		// cursor index, each field's serialized data, and a -1 short ending the list.
		t.appendByte(5);
		t.appendByte(6);
		t.appendUShort(sequence);
		if(cursorMoved)
		{
			cursorMoved = false;
			t.appendByte(1);
			t.appendUShort(cursorIndex());
		}
		else
			t.appendByte(0);
		Vector<CellSnapshot> snapshots = new Vector<CellSnapshot>();
		final ScreenField[] fields = this.fields;
		for(ScreenField screenField : fields)
			screenField.serialize(t, snapshots);
		t.appendShort(-1);
		terminal.phantom.sendTransaction(t, true);

		// The snapshots are stored under the sequence that was sent; the counter then advances and
		// wraps from 65535 to 0.
		pendingSnapshots.put(sequence, snapshots);
		sequence = sequence + 1 & 0xFFFF;
	}
}
