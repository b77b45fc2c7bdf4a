/*
 * Builds a list-box control from a server transaction stream and keeps it in step with the server:
 * its columns, cells, selection and focus. It also reports user selection changes and edited cell
 * text back to the server. create reads a fixed header, sets up a PJListBox from flag bits, then
 * builds one Column per column, and each Column goes on reading its own cells from the same
 * transaction. update applies numbered commands until it reads 0xff. issueUpdate writes the
 * selection and cell text only after an event path has set eventPending. The inner Column and Cell
 * classes share the outer fonts, colours and lineCount.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.Objects;
import java.util.Vector;

import se.zenmelia.phantom.common.Transaction;

public class CListBox extends PControl implements FieldCheck {

	String		caption;
	
	/**
	 * inUserChange makes issueUpdate return early while sendUserChange issues its own event.
	 * creating is true only inside create, so sendUserChange and auto-focus requests do nothing
	 * during construction.
	 */
	private boolean inUserChange, creating;
	 
	/**
	 * All of these are read from the transaction header in create. headerHeight is then rescaled
	 * to pixels there, and lineCount is kept current by update, addLine and the insert/delete
	 * commands.
	 */
	private int	doubleClickCommand, primaryCommand, secondaryCommand, columnCount, 
	                headerHeight, headerBackgroundIndex, bodyColorIndex, bodyFontIndex, headerFontIndex, 
	                syncId, optionFlags, extraFlags, lineCount;
	
	private Vector<Column>	columns = new Vector<Column>();
	private PJListBox	listBox;
	/**
	 * Set by addLine so that the next issueUpdate sends the full text of every line instead of
	 * only the changed cells; cleared after each update and each issueUpdate.
	 */
	private boolean		linesAdded;
	/**
	 * Selection last sent or last reported by the list box; issueUpdate compares the current
	 * selection with it, element by element, to decide whether to send the selection at all.
	 */
	private Vector<Integer> lastSelection;
	/**
	 * Set by every path that raises a control event; issueUpdate writes nothing unless it is set,
	 * and clears it first.
	 */
	private boolean eventPending;
	private FontManager fontManager;
	private Font defaultFont, bodyFont, headerFont;
	private Color headerColor, headerBackground, bodyColor, bodyBackground;
	private boolean focused;
	
	@Override
	public void create(PPanel panel, int index, Container parent, Transaction trans, int size) {
		// Server background colours use -1 for "none", which becomes null so the Column code falls
		// back to its other colours; the delegate gets the shared FontManager and a horizontal
		// ratio of 1.
		SessionManager sm = panel.getSessionManager();
		int colorIndex = sm.getListHeaderBackground();
		Color headerBg = colorIndex != -1 ? new Color(colorIndex) : null;
		colorIndex = sm.getListBodyBackground();
		Color bodyBg = colorIndex != -1 ? new Color(colorIndex) : null;
		create(FontManager.getInstance(), panel, index, parent, trans, size, null, headerBg, bodyBg, 1.);
	}
	
	/**
	 * panel may be null. Then the control is not added to a panel, no user-event listener is
	 * registered, and the selection, focus and bounds part of the stream is not read, so the
	 * transaction must not contain those fields.
	 */
	public void create(FontManager fontManager, PPanel panel, int index, Container parent, Transaction trans, int size, Font defaultFont, Color headerBackground, Color bodyBackground, double ratioX) {
		this.fontManager = fontManager;
		this.defaultFont = defaultFont;
		this.headerBackground = headerBackground;
		this.bodyBackground = bodyBackground;
		this.creating = true;
		if (panel != null) {
			super.create(panel, index, parent, trans, size);
			setMarkingAllowed(false);
		}

		// The order of these reads must match the sender exactly, because each Column constructor
		// continues reading from the same transaction right after them.
		caption = trans.readString();
		doubleClickCommand = trans.readShort();
		primaryCommand = trans.readShort();
		secondaryCommand = trans.readShort();
		columnCount = trans.readByte();
		headerHeight = trans.readShort();
		headerBackgroundIndex = trans.readByte();
		bodyColorIndex = trans.readByte();
		bodyFontIndex = trans.readUShort();
		headerFontIndex = trans.readUShort();
		syncId = trans.readUShort();
		optionFlags = trans.readUShort();
		extraFlags = trans.readByte();
		lineCount = trans.readUShort();
		
		// A font index of 0 falls back to the panel container's font, or to defaultFont when there
		// is no panel; a colour index of 0 or below gives null.
		bodyFont = fontFromIndex(bodyFontIndex);
		headerFont = fontFromIndex(headerFontIndex);
		bodyColor = colorFromIndex(bodyColorIndex);
		headerColor = colorFromIndex(headerBackgroundIndex);
		int fontHeight = fontManager.getFontHeight(Plaf.getFontMetrics(fontManager.DEFAULT));
		// headerHeight arrives in eighths of the default font height. For example, 12 with a font
		// height of 16 gives 12 * 16 / 8 = 24 pixels; the integer division truncates.
		headerHeight = headerHeight * fontHeight / 8;

		linesAdded = false;
		listBox = new PJListBox(fontManager, ratioX);

		if (panel != null) {
			addControl(listBox);
		}

		listBox.setFont(bodyFont); // Set default listbox font to body font
		listBox.setFontHeightOffset(fontManager.getFontHeightOffset(bodyFontIndex));
		listBox.setController(this);
		listBox.setLineCount(lineCount);
		// Must come after listBox exists, since computeHeaderHeight takes the header font metrics
		// from it.
		listBox.setHeaderHeight(this.computeHeaderHeight(fontHeight));
		// Listbox options
		listBox.setSelAllowed((optionFlags & 0x0001) == 0x0000);		
		listBox.setMultiSelAllowed((optionFlags & 0x0002) == 0x0002);
		listBox.createVerSbar((optionFlags & 0x0004) == 0x0004);
		listBox.createHorSbar((optionFlags & 0x0008) == 0x0008);
		listBox.createColSbar((optionFlags & 0x0010) == 0x0010);
		listBox.createLineBetwRows((optionFlags & 0x0020) == 0x0020);
		listBox.createPgUpDownButtons((optionFlags & 0x0040) == 0x0040);
		listBox.sbarListHeight((optionFlags & 0x0080) == 0x0080);
		listBox.createBorder((optionFlags & 0x0200) == 0x0200);
		listBox.setHeaderDividers((((optionFlags >> 10) & 0x0003) != 0));
		listBox.setHeadColDividers((((optionFlags >> 12) & 0x0003) != 0));
		listBox.setColumnDividers((((optionFlags >> 14) & 0x0003) != 0));
		// Extra options
		listBox.setWidthAdjustable((extraFlags & 0x01) == 0x01); 
		listBox.setSendPgUpDown((extraFlags & 0x08) == 0x08);
		listBox.setEnterPerformsNewLine((extraFlags & 0x10) == 0x10);
		listBox.setLastColXtend((extraFlags & 0x04) == 0x04);
		listBox.setListIsXpand((extraFlags & 0x20) == 0x20);
		listBox.setHasExpSelField((extraFlags & 0x40) == 0x40);
		listBox.setSelRequired((extraFlags & 0x80) == 0x80);
		int column = 0;
		// Create the column objects
		while (column < columnCount) {
			columns.addElement(new Column(column, columnCount - 1, trans, listBox));

			// Dividers go between columns only
			if (column < columnCount - 1) {
				listBox.createColumnDividers((optionFlags >> 14) & 0x0003);
				Color bg = headerColor != null ? headerColor : headerBackground;
				listBox.createHeaderDivider((optionFlags >> 10) & 0x0003, bg);
			}
			++column;
		}
		// Create head col divider
		listBox.createHeadColDivider((optionFlags >> 12) & 0x0003);

		// Do not connect user or select events if client
		if (panel != null) {
			// The list box only calls back with user events when at least one of events 1, 2 or 4
			// is connected.
			if (isEventConnected(1) || isEventConnected(2) || isEventConnected(4)) {
				listBox.addUserEventListener(this);
			}
			// Set/deselect lines
			int lines = trans.readShort();
			int selectCount = 0;
			for (int line = 0; line < lines; ++line) {
				if (trans.readByte() == 0x01) {
					listBox.setSelect(line, true);
					selectCount++;
				} else {
					listBox.setSelect(line, false);
				}
			}
			if (selectCount == 0) {
				listBox.clearSelection();
			}

			// Set row and column focus
			int focusRow = trans.readByte();
			int focusCol = trans.readShort();
			listBox.setFocus(focusRow, focusCol);

			listBox.setBounds(bounds.x, bounds.y, bounds.cx, bounds.cy);
		}
		// When fonts are ratio-scaled, each width comes from cumulative right edges so truncation
		// does not build up. For example, with ratio 2 and widths 100 and 50: the first right edge
		// is 53, width 106-0-3=103, offset 106. The second right edge is 81, width 162-106-3=53.
		// These pixel widths are then returned by getVisualWidth.
		if (fontManager.doRatioScaleFonts()) {
			double multiplier = fontManager.getRatioX();
			if (multiplier != 1) {
				double offset = 0;
				double right = 0;
				for (Column currentColumn: columns) {
					right += currentColumn.calcVisualWidth() / multiplier + 3;
					double width = right * multiplier - offset - 3; 
					currentColumn.visualWidth = (int)width;
					offset += width + 3;
				}
			}
		}

		listBox.invalidate();
		// creating is cleared before updateColumns, which applies the final widths and lays out
		// every cell.
		creating = false;
		updateColumns();
	}

	public Font getHeaderFont() {
		return headerFont;
	}

	public PJListBox getListBox() {
		return listBox;
	}

	/**
	 *	Calculate the header height from the header font height and the
	 *	user-defined height. With the extended header option, the height is
	 *	rounded down to a multiple of fontHeight / 8, but kept at least
	 *	6 pixels above the header font height.
	 */
	private int computeHeaderHeight(int fontHeight) {
		// A header height of 0 means no header at all.
		if (headerHeight == 0) {
			return 0;
		}

		FontMetrics headerFontMetrics = listBox.getFontMetrics(headerFont);
		int headerFontHeight = fontManager.getFontHeight(headerFontMetrics);
		// The user height is scaled by the vertical ratio, but is never smaller than the header
		// font height.
		int height = Math.max(headerFontHeight, (int)(headerHeight * fontManager.getRatioY()));
		if ((extraFlags & 0x02) != 0) {
			// For example, height 29 with fontHeight 16 gives 29*8/16 = 14, then 14*16/8 = 28.
			// With a header font height of 20 the minimum is 26, so the result stays 28.
			height = height * 8 / fontHeight * fontHeight / 8;
			if (height < headerFontHeight + 6) {
				height = headerFontHeight + 6;
			}
		}
		return height;
	}

	@Override
	void update(Transaction trans) {
		int temp, sum, comm, ln;
		Column	column;

		super.update(trans);
		syncId = trans.readUShort();
		comm = trans.readByte();
		while (comm != 0xff) {
			switch (comm) {
				// Case 8 falls through into case 0 on purpose: reset sets lineCount to 0, so any
				// non-zero new count takes the rebuild branch.
				case 8:				// Delete all, then set all lines
					reset();
				case 0:				// Set all lines
					temp = trans.readUShort();
					// A changed line count rebuilds every column's cells from the stream; an
					// unchanged count rewrites the existing cells in place. Both branches then
					// read selection bytes and a focus row and column.
					if (temp != lineCount) {
						lineCount = temp;
						ln = columns.size();
						for (int i = 0; i < ln; i++) {
							columns.elementAt(i).readRows(trans, true);
						}
						listBox.setLineCount(lineCount);
						sum = trans.readShort();
						int selectedCount = 0;
						for (int ii = 0; ii < sum; ++ii) {
							if (trans.readByte() == 0x01) {
								listBox.setSelect(ii, true);
								selectedCount++;
							} else {
								listBox.setSelect(ii, false);
							}
						}
						if (selectedCount == 0) {
							listBox.clearSelection();
							// Only when rebuilding with nothing selected is the view scrolled back
							// to the top.
							if (listBox.verticalScrollbar != null) {
								listBox.verticalScrollbar.setScrollValue(0);
							}
						}
						listBox.resort();
						temp = trans.readByte();
						sum = trans.readShort();
						listBox.setFocus(temp, sum);
					} else {
						ln = columns.size();
						for (int i = 0; i < ln; i++) {
							columns.elementAt(i).readRows(trans, false);
						}
						sum = trans.readShort();
						int selectedCount = 0;
						for (int ii = 0; ii < sum; ++ii) {
							if (trans.readByte() == 0x01) {
								listBox.setSelect(ii, true);
								selectedCount++;
							} else {
								listBox.setSelect(ii, false);
							}
						}
						if (selectedCount == 0) {
							listBox.clearSelection();
						}
						listBox.resort();
						temp = trans.readByte();
						sum = trans.readShort();
						// The focus prohibition is raised only around this setFocus call, for the
						// in-place refresh.
						listBox.isFocusProhibited = true;
						listBox.setFocus(temp, sum);
						listBox.isFocusProhibited = false;
					}
					listBox.getSelManager().refresh();
					break;
				case 1:				// Change line
					// Reads one cell record per column for the given line; readCell still reads
					// and drops the record for lines it does not hold.
					sum = trans.readUShort();	// Line number
					ln = columns.size();
					for (int i = 0; i < ln; i++) {
						column = columns.elementAt(i);
						column.readCell(trans, sum);
					}
					listBox.resort();
					break;
				case 2:				// Insert a new line
					// lineCount grows before the columns are touched. An insertLine failure is
					// logged, but readCell still reads the record so the stream stays aligned.
					lineCount++;	// Calculate lines
					sum = trans.readUShort();
					ln = columns.size();
					for (int i = 0; i < ln; i++) {
						column = columns.elementAt(i);
						try {
							column.insertLine(sum);
						}
						catch(Exception e) {
							getPhantomApplet().logInternalProgramError("Listbox insert line", e);																		
						}
						column.readCell(trans, sum);
					}
					listBox.setLineCount(lineCount);
					listBox.resort();
					break;
				case 3:				// Delete line
					// When the selection manager reports the removed line was part of the
					// selection, and the removed line was the last one, the new last line is
					// selected before the change is reported. An empty list is fully reset.
					lineCount--;	// Calculate lines
					listBox.setLineCount(lineCount);
					sum = trans.readUShort();
					ln = columns.size();
					for (int i = 0; i < ln; i++) {
						try {
							columns.elementAt(i).deleteLine(sum);
						}
						catch(Exception e) {
							getPhantomApplet().logInternalProgramError("Listbox delete line", e);																		
						}
					}
					if (listBox.getSelManager().removeLine(sum)) {
						if (sum >= lineCount) {
							listBox.setSelect(lineCount - 1, true);
						}
						listBox.sendUserChange(true, true);
					}
					listBox.resort();
					if (lineCount == 0) {
						listBox.resetListbox();
					}
					listBox.getSelManager().refresh();
					break;
				case 4:				// Select line
					sum = trans.readUShort();
					listBox.setSelect(sum, true);
					break;
				case 5:				// Deselect line
					sum = trans.readUShort();
					listBox.setSelect(sum, false);
					break;
				case 6:				// Set text string in header
					ln = columns.size();
					for (int i = 0; i < ln; i++)
						columns.elementAt(i).updateHeader(trans);
					break;
				case 17: // Set focus row/column
					// Same layout as in create: row as a byte, column as a short.
					sum = trans.readByte();		// Focus row
					temp = trans.readShort();	// Focus column
					listBox.setFocus(sum, temp);
					listBox.getSelManager().refresh();
					break;
			}

			comm = trans.readByte();
		}
		// Cleared so the next issueUpdate sends only cells changed after this update.
		linesAdded = false;
		listBox.invalidate();
		listBox.validate();
		listBox.setFocusAfterUpdate();
	}
	
	@Override
	public String getText(Rectangle area) {
		StringBuilder sb = new StringBuilder();
		ListBoxInfo listBoxInfo = listBox.getListBoxInfo();
		ListBoxInfo.ListBoxInfoColumn firstColumn = listBoxInfo.columns.get(0);
		int rows = firstColumn.cells.size();
		if (firstColumn.header != null) {
			boolean separatorMissing = false;
			for (ListBoxInfo.ListBoxInfoColumn currentColumn : listBoxInfo.columns) {
				if (separatorMissing) {
					sb.append('\t');
				}
				sb.append(currentColumn.header.text);
				separatorMissing = true;
			}
			sb.append("\r\n");
		}
		for (int row = 0; row < rows; row++) {
			boolean separatorMissing = false;
			for (ListBoxInfo.ListBoxInfoColumn currentColumn : listBoxInfo.columns) {
				if (separatorMissing) {
					sb.append('\t');
				}
				sb.append(currentColumn.getCellText(row));
				separatorMissing = true;
			}
			sb.append("\r\n");
		}
		return sb.toString();
	}

	@Override
	protected void showPopupMenu(MenuGroup menuGroup, Component comp, int x, int y, int mmask, int col) {
		// The column argument is replaced by the list box's current column.
		super.showPopupMenu(menuGroup, comp, x, y, mmask, listBox.getCurrentColumn());
	}

	/**
	 * True when any column holds an editable cell at index lineCount, one past the last line. That
	 * cell can exist because setMaxLines and cellCount may exceed lineCount.
	 */
	boolean canExpand() {
		for (int i = columnCount - 1; i >= 0; --i) {
			if (columns.elementAt(i).isCellEditable(lineCount)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Raises lineCount and marks linesAdded, then in each column recreates the view cell at the
	 * new last index, if that column already holds such a cell.
	 */
	void addLine() {
		lineCount++;
		linesAdded = true;
		for (int i = columnCount - 1; i >= 0; --i) {
			try {
				columns.elementAt(i).recreateCell(lineCount - 1);
				listBox.setLineCount(lineCount);
			} catch(Exception e) { }
		}
	}

	private Color colorFromIndex(int index) { 
		// Index 0 or below gives null, which callers treat as "use a fallback colour".
		return index > 0 ? ColorMapper.createColor(index) : null; 
	}

	private Font fontFromIndex(int index) {
		// Fallback order: font from the index, then the panel container's font, then defaultFont
		// when there is no panel.
		return index != 0 ? fontManager.getFont(index) : panel != null ? panel.getContainer().getFont() : defaultFont; 
	}

	@Override
	void issueUpdate(Transaction issue, AEvent event) {
		// Writes the control index, syncId, a selection block (a count and row numbers, or -1),
		// then a lines block. The lines block is -1 when not editable; otherwise a mode (0 for
		// full, 16 for changed cells), the column data, and a -1 terminator.
		if (inUserChange || !eventPending) {
			return;
		}
		eventPending = false;
		issue.appendShort(getIndex());
		issue.appendUShort(syncId);
		// Append selected lines
		@SuppressWarnings("unchecked")
		Vector<Integer> vec = listBox.getSelManager().getSelectedRows();
		int vecSize = vec.size();
		int sawChange = 0;
		// With selection disallowed, sawChange stays 0 and only -1 is sent. The first issue sends
		// the selection unconditionally.
		if (listBox.isSelAllowed()) {
			if (lastSelection == null) {
				sawChange = 1;
			} else {
				if (vecSize == lastSelection.size()) {
					for (int k = 0; k < vecSize; ++k) {
						if (!Objects.equals(vec.elementAt(k), lastSelection.elementAt(k))) {
							sawChange = 1;
							break;
						}
					}
				} else {
					sawChange = 1;
				}
			}
		}
		if (sawChange == 1) {
			issue.appendShort(vecSize);
			for (int k = 0; k < vecSize; k++) {
				issue.appendShort(vec.elementAt(k));
			}
			// Keeps the vector reference itself, for the next comparison.
			lastSelection = vec;
		} else {
			issue.appendShort(-1);
		}
		// Append lines
		if (!listBox.isEditable()) {
			issue.appendShort(-1);
		} else {
			int cc = columns.size();
			// Full mode writes lineCount and, per column, its index plus one string per line. Mode
			// 16 writes only changed cells, each prefixed by column and row.
			if (linesAdded) {
				issue.appendUShort(0);
				issue.appendUShort(lineCount);
				for (int ii = 0; ii < cc; ii++) {
					columns.elementAt(ii).writeCells(issue, lineCount, 0);
				}
				issue.appendShort(-1);
			} else {
				issue.appendUShort(16);
				for (int ii = 0; ii < cc; ii++) {
					columns.elementAt(ii).writeCells(issue, lineCount, 16);
				}
				issue.appendShort(-1);
			}
		}
		linesAdded = false;
	}

	void issueActionEvent(int commandType) {
		// Types 10 and 11 become the primary or secondary command when one is set (-1 means none);
		// anything else is sent as a generic control event of that type.
		PPanel panel = getPPanel();
		eventPending = true;
		if (commandType == 10 && primaryCommand != -1)
			AEvent.sendControlOrMenuCommand(panel, primaryCommand);
		else if (commandType == 11 && secondaryCommand != -1)
			AEvent.sendControlOrMenuCommand(panel, secondaryCommand);
		else
			AEvent.sendControlEvent(this, 0, commandType);
	}

	void issueDoubleClickActionEvent() {
		// With no double-click command (-1), nothing is sent and eventPending is left unchanged.
		if (doubleClickCommand != -1) {
			eventPending = true;
			AEvent.sendControlOrMenuCommand(getPPanel(), doubleClickCommand);
		}
	}

	@Override
	public void notifyUserEvent(int type) {
		// Only user event type 1 is forwarded.
		if (type == 1) {
			eventPending = true;
			AEvent.sendControlEvent(this, 1, 1);
		}
	}

	void sendUserChange(Transaction trans, Vector<Integer> newLastSelection) {
		// Ignored during create. Otherwise it stores the caller's selection as lastSelection, so
		// issueUpdate compares against it, and holds inUserChange while the event is issued.
		if (creating) {
			return;			
		}
		eventPending = true;
		lastSelection = newLastSelection;
		inUserChange = true;
		AEvent event = AEvent.createControlEvent(this, 0, 1);
		if (event != null) {
			event.addTrans = trans;
			event.issueEvent();
		}
		inUserChange = false;
	}

	@Override
	public boolean isDeFocusAllowed(KeyEvent e, PControl lastControl) {
		// A focus change without a key event is always allowed; an editable list lets the list box
		// decide from the key.
		if (e == null) {
			return true;
		}
		if (listBox.isEditable()) {
			return listBox.isDeFocusAllowed(e);
		}
		return true;
	}

	private void reset() {
		// Clears the list box, then each column's cells, and sets lineCount to 0, which the
		// set-all-lines command relies on.
		listBox.resetListbox();
		for (int i = columnCount; --i >= 0; ){
			columns.elementAt(i).reset();
		}
		lineCount = 0;
	}

	private void updateColumns() {
		for (int i = columnCount; --i >= 0; ){
			columns.elementAt(i).refresh();
		}
	}

	@Override
	boolean setFocus(KeyEvent e) {
		// A key event passes whether Shift is held and whether the key was Tab; otherwise all
		// three flags are false. It always reports success.
		if (e != null) {
			listBox.setFocus(e.isShiftDown(), true, e.getKeyChar() == '\t');
		} else {
			listBox.setFocus(false, false, false);
		}
		return true;
	}

	void focusLost() {
		// Events fire only when focused actually changes, so repeated calls do not send duplicate
		// focus events.
		if (focused) {
			eventPending = true;
			focused = false;
			AEvent.sendControlEvent(this, 4, 3);
		}
	}

	void focusGained() {
		focusGained(false);
	}

	void focusGained(boolean forAutoFocus) {
		// Auto-focus requests are ignored during creation; every other call sets the panel's focus
		// component, even when already focused.
		if (creating && forAutoFocus) {
			return;
		}
		panel.setFocusComponent(listBox);
		if (!focused) {
			eventPending = true;
			focused = true;
			AEvent.sendControlEvent(this, 2, 2);
		}
	}
	
	@Override
	void clipboardComponent(int action) {
		// Actions 0 and 1 both copy the selection to the clipboard; other actions are ignored.
		switch (action) {
		case 0:
		case 1:
			listBox.getSelManager().copyToClipboard();
			break;
		}
	}

	@Override
	boolean registerUpdateStates(EnabledDocumentListener enabledListener) {
		// The list box is registered for enabled-state updates only when selection is allowed.
		if (this.listBox.isSelAllowed()) {
			enabledListener.setComponentEnabled(this.listBox.registerConnectedControl(enabledListener));
			return true;
		}
		return false;
	}

	/**
	 * Per-column layout plus a Cell list that mirrors the server's cell records; it reads from the
	 * outer control's fonts, colours, headerHeight and lineCount.
	 */
	private class Column {
		private	int	index, charWidth, visualWidth, fieldType, flags, cellCount, popupMenuIndex;	
		private	Color	defaultForeground, background, headerForeground, headerBackground;
		private	boolean isLastColumn;
		private	String	headerText;
		private	Vector<Cell> cells = new Vector<Cell>();
		private	PJListBox.PJListBoxColumn column;
		private PJListBox.HeaderCell header;
	
		/**
		 * Reads the column block: two ignored values, header text, three colours, widths, field
		 * type, flags, cell count and menu index, then cellCount cell records.
		 */
		private Column(int index, int maxColIndex, Transaction trans, PJListBox list) {
			this.index = index;

			// Unused fields
			trans.readString();
			trans.readUShort();
			headerText = trans.readString();
			headerForeground = colorFromIndex(trans.readByte());
			defaultForeground = colorFromIndex(trans.readByte());
			background = colorFromIndex(trans.readByte());
			// Column background falls back to the control body colour, then to the server body
			// background.
			if (background == null) {
				background = bodyColor;
				if (background == null) {
					background = bodyBackground;
				}
			}
			charWidth = trans.readUShort();
			visualWidth = trans.readShort();
			fieldType = trans.readUShort();
			flags = trans.readUShort();
			cellCount = trans.readShort();
			popupMenuIndex = trans.readShort(); // MenuId
			headerBackground = headerColor;
			if (index == maxColIndex) {
				isLastColumn = true;
			} else {
				isLastColumn = false;
			}
			column = list.createColumn(index, isLastColumn);
			column.setFont(bodyFont);
			// Bits 2-3 of flags give the body alignment, and bits 0-1 the header alignment.
			column.setAlignment((flags >> 2) & 0x03);
			column.setBackground(background);
			column.setActualWidth(calcActualWidth());
			column.setVisualWidth(getVisualWidth());
			column.setFieldLength(charWidth);
			column.setFieldType(fieldType);
			// Create and place header element
			if (headerHeight > 0) {
				boolean extHeader = ((extraFlags & 0x02) != 0);
				header = column.createHeader(headerHeight, index, extHeader, isLastColumn);

				// Set header text properties
				if (headerForeground == null) {
					// Without a header foreground, a fixed mapped colour is chosen, depending on
					// whether the extended header is on.
					headerForeground = extHeader ? ColorMapper.createColor(1) : ColorMapper.createColor(17);
				}
				header.setForeground(headerForeground);
				if (headerBackground == null) {
					if (extHeader) {
						headerBackground = ColorMapper.createColor(29);
					} else {
						Color bg = CListBox.this.headerBackground;
						if (bg != null) {
							headerBackground = bg;
						}
					}
				}
				header.setBackground(headerBackground);
				header.setAlignment(flags & 0x03);
				header.setFont(headerFont);
				header.setText(headerText);
			}
			// Cell properties
			boolean editable = (flags & 0x0010) != 0;		// editable field
			list.setEditable(editable);
			column.setEditable(editable);
			column.setCursorAtBeginning((flags & 0x0020) != 0);	// Cursor at beginning
			column.setSelectAll((flags & 0x0040) != 0);			// Select all
			// Use the larger of the sent cell count and the current line count
			column.setMaxLines(Math.max(cellCount, lineCount));
			column.setAutotab((flags & 0x0080) != 0);
			column.setPopupMenuIndex(popupMenuIndex);

			// Create all cells that exist at the moment
			for (int i = 0; i < cellCount; ++i) {
				cells.addElement(new Cell(i, trans, this, true));
			}
		}
		
		private void readRows(Transaction trans, boolean resetCells) {
			// With resetCells, the view cells are discarded and rebuilt from the stream. Otherwise
			// the first cellCount held cells are updated, and any extra records are read and
			// dropped.
			cellCount = trans.readShort();
			if (resetCells) {
				column.removeCells();
				cells = new Vector<Cell>();
				for (int i = 0; i < cellCount; ++i) {
					cells.addElement(new Cell(i, trans, this, true));
				}
			} else {
				for (int i = 0; i < cellCount; ++i) {
					readCell(trans, i);
				}
			}
		}

		private void readCell(Transaction trans, int lineNumber) {
			// Lines out of range still have their record read, so later fields stay aligned.
			if (lineNumber >= 0 && lineNumber < cells.size()) {
				cells.elementAt(lineNumber).readUpdate(trans);
			} else {
				trans.readByte();				// Fg color index
				trans.readByte();				// Bg color index
				trans.readByte();				// Strlen
				trans.readByte();				// Flag
				trans.readString();				// Text
			}
		}

		private void reset() {
			// Widths are reapplied before the column and its cells are emptied, and cellCount goes
			// back to 0.
			column.setActualWidth(calcActualWidth());
			column.setVisualWidth(getVisualWidth(), true);
			column.resetColumn();
			cells.removeAllElements();
			cellCount = 0;
		}

		private void refresh() {
			// Reapplies widths, then lays out each cell that has a view cell.
			column.setActualWidth(calcActualWidth());
			column.setVisualWidth(getVisualWidth(), true);
			for (Cell currentCell : cells) {
				currentCell.layout();
			}
		}

		private int calcActualWidth() {
			// Average lowercase character width of the body font, scaled by the horizontal ratio.
			return (int)(fontManager.getLowerCaseAverageCharWidth(column.getFontMetrics(bodyFont)) * fontManager.getRatioX());
		}
		
		private int calcVisualWidth() {
			// A positive visualWidth is in quarters of the default font's average character width,
			// e.g. 40 with width 7 gives 70. Otherwise the body font width is multiplied by
			// charWidth, e.g. 7 * 10 = 70.
			return visualWidth > 0 ?
					visualWidth * fontManager.getLowerCaseAverageCharWidth(column.getFontMetrics(fontManager.DEFAULT)) / 4 : 
						fontManager.getLowerCaseAverageCharWidth(column.getFontMetrics(bodyFont)) * charWidth;
		}
			
		private int getVisualWidth() {
			// In ratio-scaled mode, visualWidth already holds pixels computed in create, so it is
			// returned unchanged.
			return fontManager.doRatioScaleFonts() && fontManager.getRatioX() != 1 ? visualWidth : calcVisualWidth();
		}
			
		private void insertLine(int lineNumber) throws Exception {
			// Inserting past the end throws ArrayIndexOutOfBoundsException, which is turned into a
			// checked Exception that update logs. The new cell reads nothing from the stream, and
			// later cells are renumbered.
			try {
				int size = cells.size();
				cells.insertElementAt(new Cell(lineNumber, null, this, false), lineNumber);
				if (lineNumber < size) {
					size = cells.size();
					for (int i = lineNumber + 1; i < size; i++) {
						cells.elementAt(i).setIndex(i);
					}
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				throw new Exception("Listbox exception! Insert line number > max lines.");
			}
		}

		private void deleteLine(int lineNumber) throws Exception {
			// Later cells are renumbered before the matching view cell is removed. Out-of-range
			// failures become a checked Exception that update logs.
			try {
				cells.removeElementAt(lineNumber);
				if (lineNumber < cells.size()) {
					int size = cells.size();
					for (int i = lineNumber; i < size; i++) {
						cells.elementAt(i).setIndex(i);
					}
				}
				column.deleteCell(lineNumber);
			} catch (ArrayIndexOutOfBoundsException e) {
				throw new Exception("Listbox exception! Delete line number > max lines.");
			}
		}

		private void updateHeader(Transaction trans) {
			// Requires that a header was created, which happens only when headerHeight is greater
			// than 0.
			header.setText(trans.readString());
			header.validate();
		}

		private void writeCells(Transaction trans, int lineCount, int commandType) {
			// Full mode writes the column index and one string per line up to lineCount, using an
			// empty string past the held cells. Otherwise only changed cells are written, each
			// tagged with this column's index.
			int colLines = cells.size();
			if (commandType == 0) {
				trans.appendShort(index);
				for (int i=0; i < lineCount; ++i) {
					if (i < colLines) {
						cells.elementAt(i).writeCell(trans, commandType, 0);
					} else {
						trans.appendString("");
					}	
				}
			} else {
				for (int i=0; i < lineCount; ++i) {
					if (i < colLines) {
						cells.elementAt(i).writeCell(trans, commandType, index);
					}
				}
			}
		}

		private boolean isCellEditable(int lineNumber) {
			// Editable only when the column has flag 0x10 and the cell's own flag 0x02 is clear.
			if (lineNumber < cellCount && lineNumber < cells.size() && (flags & 0x0010) != 0 ) {
				Cell cell = cells.elementAt(lineNumber);
				if (cell != null) {
					return cell.isEditable();
				}
			}
			return false;
		}

		private void recreateCell(int cellNumber) {
			// Only cells the column already holds are recreated.
			if (cellNumber < cellCount) {
				Cell cell = cells.elementAt(cellNumber);
				if (cell != null) {
					cell.recreate();
				}
			}

		}

		/**
		 * Holds one cell's received values and its view cell; skipped cells keep their values but
		 * have no view cell until recreate.
		 */
		private class Cell {
			private	int	alignment, flags, index;
			private	Color foreground, background;
			private	String text;
			private PJListBox.PJListBoxColumn.Cell cell;
			private boolean isSkipped;
		
			/**
			 * Initial cells read a five-field record; client-added cells read nothing and use the
			 * column's charWidth as the max length. Flag 0x04 skips creating a view cell, and 0x02
			 * marks it edited. The value in alignment is passed as the max length.
			 */
			private Cell(int index, Transaction trans, Column currentColumn, boolean isInitial) {
				this.index = index;
				PJListBox.PJListBoxColumn column = currentColumn.column;

				// If update from server: read cell data
				if (isInitial) {
					foreground = colorFromIndex(trans.readByte());
					background = colorFromIndex(trans.readByte());
					if (background == null) {
						background = bodyColor;
						if (background == null) {
							background = bodyBackground;
						}
					}
					alignment = trans.readByte();
					flags = trans.readByte(); 			//	holds flags defining how to handle the cell
					text = trans.readString();
				} else {
					// This cell was created due to user has increased the # of rows *on the client*
					alignment = currentColumn.charWidth;
					flags = 0;
					text = "";
				}
				// Create a cell from the existing column
				if ((flags & 0x0004) == 0x0004)
					isSkipped = true;
				else {
					isSkipped = false; 
					cell = column.createCell(index);
					cell.setForeground(foreground == null ? defaultForeground : foreground);
					cell.setBackground(background);
					cell.setMaxLength(alignment);
					cell.setEdited((flags & 0x0002) != 0);
					cell.setFont(bodyFont);
					cell.setText(text);
				}
			}
		
			private void readUpdate(Transaction trans) {
				// Unlike construction, a null background falls back only to bodyColor, and a
				// skipped cell just stores the values.
				foreground = colorFromIndex(trans.readByte());
				background = colorFromIndex(trans.readByte());
				alignment = trans.readByte();
				flags = trans.readByte(); // flags defining how to handle the cell
				text = trans.readString();
				if (!isSkipped) {
					cell.setForeground(foreground == null ? defaultForeground : foreground);
					cell.setBackground(background == null ? bodyColor : background);
					cell.setEdited((flags & 0x0002) != 0);						
					cell.setMaxLength(alignment);
					cell.setText(text);
				}
			}

			private void setIndex(int index) {
				this.index = index;
			}
			
			private void layout() {
				if (cell != null) {
					cell.doLayout();
				}
			}
			
			private void writeCell(Transaction trans, int commandType, int columnIndex) {
				// Skipped cells write nothing.
				if (isSkipped) {
					return;
				}
				if (commandType == 0) {
					// 0 = all entries
					trans.appendString(cell.getText());
					cell.clearPendingChange();
				} else {
					// Only cells reporting a pending change are sent, prefixed by column index and
					// row.
					if (cell.commitEditorText()) { 	// Has someone changed the cell content?
						trans.appendShort(columnIndex);
						trans.appendShort(index);
						trans.appendString(cell.getText());
						cell.clearPendingChange();
					}
				}
			}

			private boolean isEditable() {
				// A cell counts as editable while flag 0x02 is clear.
				return (flags & 0x0002) == 0;
			}
			
			private void recreate() {
				// Builds a fresh view cell from the stored values, even for a cell that was
				// skipped.
				isSkipped = false;
				cell = Column.this.column.createCell(index);
				cell.setForeground(foreground == null ? defaultForeground : foreground);
				cell.setBackground(background);
				cell.setMaxLength(alignment);
				cell.setEdited((flags & 0x0002) != 0);
				cell.setFont(bodyFont);
				cell.setText(text);
			}
		}
	}
}
