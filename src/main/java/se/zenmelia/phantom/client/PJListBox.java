/*
 * Implements a Swing grid of text rows in columns, with optional header row, dividers, scrollbars,
 * page buttons, in-place cell editing, sorting, row selection, range copy and drag export. Its
 * changes go to a CListBox controller as binary Transaction messages. The outer component
 * positions the scrollbars and a ContentPane whose body panel holds every PJListBoxColumn, header,
 * divider and column scrollbar. Each column's cells sit in a ColumnPanel that moves by
 * panelX/panelY, so scrolling shifts panels rather than cells. PJListBoxFocusManager keeps the
 * focused raw row, column, row count, edit mode and active CellEditor, and SelectionManager keeps
 * the selected raw rows and a drag rectangle in display ranks; both report through sendUserChange.
 * Setup order matters: flags such as hasColSbar, hasColumnDividers and headerHeight are read when
 * columns and dividers are created, and both scrollbar holders must exist before the first layout.
 */
package se.zenmelia.phantom.client;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.undo.UndoManager;

import se.zenmelia.phantom.common.Transaction;

public class PJListBox extends JComponent
{
    /**
     * When true, doLayout places the horizontal scrollbar along the bottom edge and ContentPane
     * shrinks its own height by horSbarHeight - 1; createHorSbar sets it.
     */
    boolean hasHorSbar;

    /**
     * Pixel width reserved for the vertical scrollbar: the look and feel's preferred JScrollBar
     * width, plus one on Mac, times the constructor's ratio, truncated.
     */
    private int vertSbarWidth;

    /**
     * Pixel height of the horizontal scrollbar; it is also the height given to each page button
     * and to every column scrollbar, and the wheel step when Shift is held.
     */
    private int horSbarHeight;

    /**
     * Last divider type passed to createColumnDividers, stored even when column dividers are
     * switched off.
     */
    int divType;

    /**
     * Receives user changes, action events and focus notices; many paths dereference it without a
     * check, so setController must run before any user interaction, though sendUserChange itself
     * returns early when it is null.
     */
    CListBox controller;

    /**
     * Set to this in the constructor; inner classes and cells reach the outer component through
     * it.
     */
    PJListBox root;

    /**
     * Single listener slot; addUserEventListener replaces whatever listener was there before.
     */
    UserEventListener userEventListener;

    PJListBoxFocusManager focusManager;

    /**
     * Keeps the selected raw rows and the drag rectangle; created in the constructor after
     * focusManager.
     */
    SelectionManager selManager;

    /**
     * Holds the current sort order: getRank maps a raw row to its displayed position and
     * getElementAt maps a displayed position back to a raw row; code consults it where
     * sortDirection is non-zero.
     */
    StringRanker sorter;

    /**
     * Used as a flag rather than a Swing border: createBorder never installs it, and when non-null
     * paint draws a gray outline and ContentPane insets itself by one pixel on each side.
     */
    LineBorder border;

    /**
     * Child filling the list area inside the border and scrollbars; it moves its body horizontally
     * and is the keyboard focus target when no cell can take focus.
     */
    ContentPane base;

    /**
     * Indexed by column number; createColumn appends only when the index equals the current size,
     * and getColumn returns null when the stored column's own index differs.
     */
    Vector<PJListBoxColumn> columns = new Vector<PJListBoxColumn>();

    boolean hasHeaderDividers;

    /**
     * Header dividers in creation order; divider i sits at the right edge of header i.
     */
    Vector<HeaderDivider> headerDividers = new Vector<HeaderDivider>();

    /**
     * Must be set before createColumnDividers, which adds nothing while it is false.
     */
    boolean hasColumnDividers;

    /**
     * Its size also feeds getColsXpos: column i is followed by a 3-pixel gap whenever i <
     * columnDividers.size().
     */
    Vector<ColumnDivider> columnDividers = new Vector<ColumnDivider>();

    boolean hasHeadColDividers;

    HeadColDivider headColDivider;

    /**
     * Pixel height of the header row; set it before createHeadColDivider because HeadColDivider's
     * constructor reads it to decide headerColDivHeight.
     */
    int headerHeight;

    /**
     * 0, 1 or 3 pixels, chosen by HeadColDivider's constructor from its type; added to
     * headerHeight wherever the first body row starts.
     */
    int headerColDivHeight;

    /**
     * Extra pixels added to every row height by getRowHeight and to the line spacing of wrapped
     * header text.
     */
    int offset;

    /**
     * Both scrollbar holders are created by createHorSbar and createVerSbar even when the bar is
     * hidden, because ContentPane.doLayout and scroll helpers read their values unconditionally.
     */
    ScrollBarHolder horizontalScrollbar;

    ScrollBarHolder verticalScrollbar;

    /**
     * Page buttons exist only after createPgUpDownButtons(true); doLayout touches them only when
     * hasVertSbar and hasPageUpDownButtons are both set.
     */
    ScrollBarHolder pgUpButton;

    ScrollBarHolder pgDownButton;

    /**
     * Cell whose committed edit has not been reported yet; sendUserChange sends and clears it, and
     * Cell.clearPendingChange clears it when it is that cell.
     */
    private PJListBoxColumn.Cell editingCell;

    boolean hasVertSbar;

    /**
     * Read by each PJListBoxColumn constructor, so it must be set through createColSbar before
     * columns are created; with it each column gets its own horizontal scrollbar and its panel
     * widens to its widest text.
     */
    boolean hasColSbar;

    boolean hasPageUpDownButtons;

    /**
     * When true the vertical scrollbar (or the page-up button above it) starts at y = 0 beside the
     * header; when false it starts below headerHeight + headerColDivHeight.
     */
    boolean sbarListHeight;

    boolean isSelectionAllowed;

    /**
     * Switches selection between one row (moves follow focus) and a toggled set (Space and clicks
     * toggle).
     */
    boolean areMultiSelsAllowed;

    /**
     * Swaps the meaning of the Page keys: when true plain Page Up/Down issue action events 10/11
     * and Ctrl+Page pages inside the list; when false it is the other way round.
     */
    boolean doSendPgUpDownToHost;

    /**
     * Adds one pixel to every row height in getRowHeight and makes the body, columns and dividers
     * draw gray lines between rows.
     */
    boolean hasLineBetwRows;

    /**
     * Gates the resize cursor and the drag-to-resize handling of header and column dividers.
     */
    boolean isWidthAdjustable;

    /**
     * When true a plain Enter behaves like Ctrl+Enter: focus goes to the next editable cell after
     * the end of the current row.
     */
    boolean enterPerformsNewLine;

    /**
     * Lets focus moves past the last row ask the controller to add lines, as long as rowCount is
     * below every column's maxLines.
     */
    boolean isListExpandable;

    /**
     * Read by registerConnectedControl: when true a newly connected control starts disabled unless
     * a row is already selected.
     */
    boolean isSelReq;

    /**
     * When false, the last header keeps a small right gap and is one pixel narrower, and a single
     * column only stretches to the pane when left aligned.
     */
    boolean lastColumnXtend;

    /**
     * Lets moveDown add lines in an expandable list even when editing is off, and makes a click
     * below the rows target the row above the clicked one.
     */
    private boolean hasExpSelField = false;

    /**
     * Controls whose enabled state follows whether any row with a non-negative index is selected;
     * notifyConnected updates them.
     */
    Vector<EnabledDocumentListener> connectedTo = new Vector<EnabledDocumentListener>();

    /**
     * Column the current order was built from; resort re-sorts on it.
     */
    int sortCol;

    /**
     * 0 means unsorted; otherwise 1 or -1 as passed to sorter.sortedOrder, flipped when the same
     * header is sorted again.
     */
    int sortDirection;

    /**
     * Set just before the list moves focus between its own cells so the outgoing cell's focus-lost
     * does not call removeFocus, and so setFocusPosition can skip reporting an unchanged position;
     * Cell focus-lost clears it.
     */
    boolean isInternalGrabFocus;

    /**
     * Set when the editor lost focus temporarily; while set, any later focus loss of an expanded
     * editor collapses it instead of committing.
     */
    boolean isTemporaryLoosingFocus;

    /**
     * Set by setFocus; makes setFocusPosition count a repeat of the same position as a change and
     * makes sendUserChange report the focus row rather than -1.
     */
    boolean isReceivingFocus;

    /**
     * Set when the editor sends itself a Tab after reaching its autotab length; handleTab clears
     * it once instead of letting focus leave the list at the last cell.
     */
    boolean isInternalAutotab;

    /**
     * True until the first paint; until then CellEditor ignores focus-lost events entirely.
     */
    boolean isInitialEFFocus = true;

    /**
     * True while a list scrollbar handles a mouse event that began with a press; invalidate does
     * nothing meanwhile.
     */
    private boolean ignoreInvalidate = false;

    /**
     * While true, focusCellWith returns at once, so no click, key or focus path can move focus
     * between cells.
     */
    boolean isFocusProhibited;

    private final FontManager fontManager;

    /**
     * Reports whether the current look and feel is the XP one or Nimbus; HeaderCell then draws the
     * last column's header one pixel wider.
     */
    static boolean needsLFAdjust()
    {
        return Plaf.isWindowsXPLF() || Plaf.isNimbusLF();
    }

    /**
     * ratio scales the scrollbar sizes taken from fresh JScrollBar instances; for example a
     * preferred width of 17 with ratio 1.5 gives (int) 25.5 = 25 pixels.
     */
    PJListBox(final FontManager fontManager, final double ratio)
    {
        this.fontManager = fontManager;
        // Mac adds one pixel to both scrollbar measurements before scaling.
        final int macAdjust = (Plaf.isMacLF()) ? 1 : 0;
        this.vertSbarWidth = (int) ((new JScrollBar(JScrollBar.VERTICAL).getPreferredSize().width + macAdjust) * ratio);
        this.horSbarHeight = (int) ((new JScrollBar(JScrollBar.HORIZONTAL).getPreferredSize().height + macAdjust) * ratio);
        // root must point at this before any inner class reads it.
        this.root = this;
        this.focusManager = new PJListBoxFocusManager();
        // Focus, key, mouse and mouse-motion events, so processXxxEvent runs without
        // listeners. The inner classes use the same value.
        this.enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        // The selection manager is built after the focus manager; its constructor calls resetDrag
        // to clear its flags.
        this.selManager = new SelectionManager(this);
        this.sorter = new StringRanker();
        // The content pane creates its body panel in its constructor, so columns, headers and
        // dividers added later land in that body.
        this.base = new ContentPane();
        this.add(this.base);
    }

    PJListBoxFocusManager getFocusManager()
    {
        return this.focusManager;
    }

    SelectionManager getSelectionManager()
    {
        return this.selManager;
    }

    public int getHeaderHeight()
    {
        return this.headerHeight;
    }

    /**
     * Copies the dividers into a fresh array from the last index down, so callers get a snapshot
     * they may change without touching columnDividers.
     */
    public JComponent[] getColumnDividers()
    {
        final JComponent[] dividers = new JComponent[this.columnDividers.size()];
        int counter = dividers.length;
        while (--counter >= 0)
        {
            dividers[counter] = this.columnDividers.get(counter);
        }
        return dividers;
    }

    /**
     * Appends one row built from tab-separated text: token n goes to column n, missing tokens
     * become empty text and surplus tokens are dropped; the new row's raw index is the old
     * rowCount.
     */
    public void addLine(final String string)
    {
        int columnArrIndex = 0;
        // elementAt(0) throws when no column exists yet, so at least one column must be created
        // before lines are added.
        final PJListBoxColumn column = this.columns.elementAt(0);
        final int rawRow = this.focusManager.rowCount;
        // StringTokenizer treats consecutive tabs as one delimiter, so an empty field between two
        // tabs yields no token and the following values shift one column left.
        final StringTokenizer tok = new StringTokenizer(string, "\t");
        int remaining = this.columns.size();
        while (--remaining >= 0)
        {
            final PJListBoxColumn col = this.columns.elementAt(columnArrIndex++);
            final PJListBoxColumn.Cell cell = col.createCell(rawRow);
            // Cell.setText also recomputes the column's widest text and may lay out the column or
            // the whole pane.
            cell.setText(tok.hasMoreTokens() ? tok.nextToken() : "");
            cell.setForeground(col.getForeground());
            cell.setBackground(col.getBackground());
            cell.setFont(col.getFont());
        }
        // rowCount grows only after every column got its cell, so createCell sees the old count as
        // the append position.
        ++this.focusManager.rowCount;
    }

    /**
     * Starts a copy-only drag when a left press lands inside the current drag rectangle; row is a
     * displayed row, or -1 for a header. Example: with columns 1..3 and ranks 2..5 selected, a
     * press at column 2 rank 4 starts a drag, while column 0 or rank 6 returns false.
     */
    private boolean startDragIfInside(final MouseEvent e, final int col, final int row)
    {
        // Only a plain left button press without modifier keys starts a drag
        if (e.getID() == MouseEvent.MOUSE_PRESSED && (e.getModifiersEx() & 0x1FC0) == InputEvent.BUTTON1_DOWN_MASK)
        {
            // No drag starts while nothing in the panel's frame owns keyboard focus.
            if (Plaf.findFocusOwner(this.controller.getPPanel().getFrame()) == null)
            {
                return false;
            }
            // Needs drag-and-drop enabled on the applet and a rectangle from a Shift or header
            // selection.
            if (this.controller.getPhantomApplet().isDragDropEnabled() && this.selManager.hasRange)
            {
                // The rectangle may have been drawn in any direction, so its bounds are normalised
                // before the test.
                final int lowC = Math.min(this.selManager.startCol, this.selManager.endCol);
                final int highC = Math.max(this.selManager.startCol, this.selManager.endCol);
                final int lowRank = Math.min(this.selManager.startRow, this.selManager.endRow);
                final int highRank = Math.max(this.selManager.startRow, this.selManager.endRow);
                if (col < lowC || col > highC)
                {
                    return false;
                }
                // A header press (row -1) only starts a drag when the rectangle includes the
                // header row, which a copy without a range sets by using startRow -1.
                if (row < 0 && lowRank >= 0)
                {
                    return false;
                }
                if (row < lowRank || row > highRank)
                {
                    return false;
                }
                // The handler is installed on this component before exportAsDrag, since Swing
                // reads the source component's transfer handler.
                final TransferHandler tr = this.createTransferHandler();
                // Action 1 is TransferHandler.COPY, matching getSourceActions.
                tr.exportAsDrag(this, e, 1);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a one-shot transfer handler whose text is fixed when it is created, so later
     * selection changes during the drag do not alter what is dropped.
     */
    private TransferHandler createTransferHandler()
    {
        // buildClipboardText also orders startRow/endRow and startCol/endCol in place as a side
        // effect.
        final String text = this.selManager.buildClipboardText();
        final TransferHandler handler = new TransferHandler()
        {
            // Every import hook answers false, so the list exports but never accepts drops.
            @Override
            public boolean canImport(final JComponent c, final DataFlavor[] t)
            {
                return false;
            }

            @Override
            public boolean canImport(final TransferSupport support)
            {
                return false;
            }

            @Override
            public boolean importData(final JComponent c, final Transferable t)
            {
                return false;
            }

            @Override
            public boolean importData(final TransferSupport support)
            {
                return false;
            }

            @Override
            protected Transferable createTransferable(final JComponent c)
            {
                return Plaf.createTransferable(text, null);
            }

            // After the drag ends the drag state is cleared, the highlight repainted and the
            // handler removed, so each drag installs a fresh one.
            @Override
            protected void exportDone(final JComponent c, final Transferable t, final int a)
            {
                PJListBox.this.selManager.resetDrag();
                PJListBox.this.repaint();
                PJListBox.this.setTransferHandler(null);
            }

            // Only copying is offered as a source action.
            @Override
            public int getSourceActions(final JComponent c)
            {
                return 1;
            }
        };
        this.setTransferHandler(handler);
        return handler;
    }

    /**
     * Scrolls to the top and clears focus, selection and drag state; cells and rowCount stay as
     * they are.
     */
    void resetListbox()
    {
        if (this.verticalScrollbar != null)
        {
            this.verticalScrollbar.setScrollValue(0);
        }
        this.focusManager.isFocused = false;
        this.focusManager.focusRow = 0;
        this.focusManager.setFocusColumn(0);
        this.selManager.clearRows();
        this.selManager.resetDrag();
    }

    /**
     * Re-establishes focus after the list's contents change, but only when the list or its editor
     * held focus before.
     */
    void setFocusAfterUpdate()
    {
        final PPanel p = this.controller.panel;
        // When this list is the panel's most recent focus owner, the panel's pending focus restore
        // is dropped so it does not compete with the focus set below.
        if (p.getMostRecentFocusOwner() == this.root)
        {
            p.removeRestoreFocus();
        }
        if (this.focusManager.isFocused || this.focusManager.hasEditorFocus())
        {
            // An editable expandable list with no cells yet gets a first line through moveDown,
            // which asks the controller to add one.
            if (this.isListExpandable && this.isEditable() && this.getCreatedRowCount() == 0)
            {
                this.focusManager.moveDown(true);
            }
            else if (!this.focusManager.isFocused || this.focusManager.getFocusedCell() == null)
            {
                // Otherwise focus is rebuilt when the flag was off or the focused position no
                // longer has a cell.
                this.focusManager.focusCurrentCell(false, false);
            }
            final PJListBoxColumn.Cell editor = this.focusManager.getFocusedCell();
            if (editor != null)
            {
                // Keyboard focus goes to the open editor when there is one, else to the cell
                // itself.
                PFocusManager.setFocus((editor.editor != null) ? editor.editor : editor);
            }
        }
    }

    /**
     * Returns the longest column's cell count, which can differ from focusManager.rowCount; for
     * column sizes 3, 5 and 4 it returns 5.
     */
    int getCreatedRowCount()
    {
        int result = 0;
        for (int counter = this.columns.size() - 1; counter >= 0; --counter)
        {
            result = Math.max(this.columns.elementAt(counter).getCreatedRowCount(), result);
        }
        return result;
    }

    /**
     * Encodes and sends one change message: a mask byte, then a pending edit (short row, byte
     * column, string), then focus (byte column, short row), then selection (short count and one
     * short per row). Bit 1 marks focus, 2 selection, 4 an edit. Example: focus at column 2 row 7
     * with a pending edit of row 3 column 1 gives mask 5, 3, 1, the text, 2, 7.
     */
    void sendUserChange(final boolean hasFocus, final boolean hasSel)
    {
        Vector todoIds = null;
        // Without a controller nothing is sent and any pending edit stays in editingCell for a
        // later call.
        if (this.controller == null)
        {
            return;
        }
        // Selection is reported only when the list allows selection at all.
        final boolean realHasSel = hasSel && this.isSelectionAllowed;
        int sendMask = 0;
        if (hasFocus)
        {
            sendMask = 1;
        }
        if (realHasSel)
        {
            sendMask |= 0x2;
        }
        // The edit section travels with every message while a committed edit is pending, whichever
        // kind of change triggered the send.
        if (this.editingCell != null)
        {
            sendMask |= 0x4;
        }
        final Transaction out = new Transaction();
        out.appendByte(sendMask);
        if (this.editingCell != null)
        {
            // rowIndex is the raw row, so edits are reported in unsorted order even when the list
            // is sorted.
            final int rank = this.editingCell.rowIndex;
            final int columnIdx = this.editingCell.column.ix;
            out.appendShort(rank);
            out.appendByte(columnIdx);
            out.appendString(this.editingCell.text);
            // Clearing the pending flags here makes each edit go out exactly once.
            this.editingCell.changePending = false;
            this.editingCell = null;
        }
        if (hasFocus)
        {
            int finalRow;
            // A list that is neither focused nor receiving focus reports row -1 as its focus row.
            if (!this.isReceivingFocus && !this.focusManager.isFocused)
            {
                finalRow = -1;
            }
            else
            {
                finalRow = this.focusManager.focusRow;
            }
            // Column first as a byte, then the row as a short, the reverse of the edit section's
            // order.
            out.appendByte(this.focusManager.getFocusColumn());
            out.appendShort(finalRow);
        }
        if (realHasSel)
        {
            // getSelectedRows returns SelectionManager's own Vector, and the same object is handed
            // to the controller with the message.
            todoIds = this.selManager.getSelectedRows();
            final int selectedCount = todoIds.size();
            out.appendShort(selectedCount);
            for (int counter1 = 0; counter1 < selectedCount; ++counter1)
            {
                out.appendShort((Integer) todoIds.elementAt(counter1));
            }
        }
        this.controller.sendUserChange(out, todoIds);
    }

    /**
     * Shared key handler for the content pane and cells.
     */
    void handleKeyEvent(final KeyEvent e)
    {
        // Every branch decides whether the event was handled; consumption is applied once at the
        // end.
        boolean isConsumed = false;
        final boolean isPressed = e.getID() == KeyEvent.KEY_PRESSED;
        final boolean isCntl = e.isControlDown();
        final boolean isShift = e.isShiftDown();
        final boolean isMeta = e.isMetaDown();
        final boolean isAlt = e.isAltDown();
        switch (e.getKeyCode())
        {
            // Tab drops the list's focus flag on press and then goes to JComponent's handler so
            // listeners see it; it is consumed afterwards in every case.
            case KeyEvent.VK_TAB:
            {
                if (isPressed)
                {
                    this.focusManager.isFocused = false;
                    this.repaint();
                }
                super.processKeyEvent(e);
                isConsumed = true;
                break;
            }
            // Ctrl+Enter, or Enter when enterPerformsNewLine, jumps to the next editable cell
            // after the current row; other Enter presses go to the default handler.
            case KeyEvent.VK_ENTER:
            {
                if (!isPressed)
                {
                    break;
                }
                if (this.enterPerformsNewLine || e.isControlDown())
                {
                    // focusLastColumnRow moves to the row's last column and searches onward from
                    // there, adding lines when the list may expand.
                    this.focusManager.focusLastColumnRow(this.focusManager.getFocusedRow());
                    this.setFocus(false, true, false);
                }
                else
                {
                    super.processKeyEvent(e);
                }
                isConsumed = true;
                break;
            }
            // Space toggles the focused row only in multi-select mode; it is consumed even when it
            // does nothing.
            case KeyEvent.VK_SPACE:
            {
                if (!isPressed)
                {
                    break;
                }
                if (this.isSelectionAllowed && this.areMultiSelAllowed())
                {
                    this.selManager.toggleRow(this.focusManager.focusRow);
                    this.setFocus(false, true, false);
                }
                isConsumed = true;
                break;
            }
            // With doSendPgUpDownToHost false, Ctrl+Page Up issues action event 10 and plain Page
            // Up pages within the list; with it true the roles swap. Shift, Alt or Meta
            // combinations fall through to the default handler.
            case KeyEvent.VK_PAGE_UP:
            {
                if (!isPressed)
                {
                    break;
                }
                if ((isCntl && !isMeta && !isShift && !isAlt && !this.doSendPgUpDownToHost)
                        || (!isCntl && !isMeta && !isShift && !isAlt && this.doSendPgUpDownToHost))
                {
                    if (this.controller != null)
                    {
                        this.controller.issueActionEvent(10);
                        isConsumed = true;
                    }
                    break;
                }
                if ((isCntl && !isMeta && !isShift && !isAlt && this.doSendPgUpDownToHost)
                        || (!isCntl && !isMeta && !isShift && !isAlt && !this.doSendPgUpDownToHost))
                {
                    // Paging up from displayed row 0 cannot move, so the action event goes out
                    // instead.
                    if (this.focusManager.getFocusedRow() == 0)
                    {
                        if (this.controller != null)
                        {
                            this.controller.issueActionEvent(10);
                            isConsumed = true;
                        }
                        break;
                    }
                    // Marks the coming focus move as internal so the old cell's focus loss does
                    // not drop the list's focus.
                    this.isInternalGrabFocus = true;
                    this.focusManager.pageUp();
                    this.setFocus(false, true, false);
                    isConsumed = true;
                    break;
                }
                else
                {
                    super.processKeyEvent(e);
                    break;
                }
            }
            // Mirror of Page Up: Ctrl or plain Page Down issues action event 11 or pages down,
            // depending on doSendPgUpDownToHost.
            case KeyEvent.VK_PAGE_DOWN:
            {
                if (!isPressed)
                {
                    break;
                }
                if ((isCntl && !isMeta && !isShift && !isAlt && !this.doSendPgUpDownToHost)
                        || (!isCntl && !isMeta && !isShift && !isAlt && this.doSendPgUpDownToHost))
                {
                    if (this.controller != null)
                    {
                        this.controller.issueActionEvent(11);
                        isConsumed = true;
                    }
                    break;
                }
                if ((isCntl && !isMeta && !isShift && !isAlt && this.doSendPgUpDownToHost)
                        || (!isCntl && !isMeta && !isShift && !isAlt && !this.doSendPgUpDownToHost))
                {
                    // Paging down from the last displayed row issues action event 11 instead of
                    // moving.
                    if (this.focusManager.getFocusedRow() == this.focusManager.getRowCount() - 1)
                    {
                        if (this.controller != null)
                        {
                            this.controller.issueActionEvent(11);
                            isConsumed = true;
                        }
                        break;
                    }
                    this.isInternalGrabFocus = true;
                    this.focusManager.pageDown();
                    this.setFocus(false, true, false);
                    isConsumed = true;
                    break;
                }
                else
                {
                    super.processKeyEvent(e);
                    break;
                }
            }
            // Plain End focuses the last displayed row; End with any modifier goes to the default
            // handler.
            case KeyEvent.VK_END:
            {
                if (!isPressed)
                {
                    break;
                }
                if (!isCntl && !isMeta && !isShift && !isAlt)
                {
                    this.isInternalGrabFocus = true;
                    this.focusManager.moveFocusToLast();
                    this.setFocus(false, true, false);
                    isConsumed = true;
                    break;
                }
                super.processKeyEvent(e);
                break;
            }
            // Plain Home focuses the first displayed row.
            case KeyEvent.VK_HOME:
            {
                if (!isPressed)
                {
                    break;
                }
                if (!isCntl && !isMeta && !isShift && !isAlt)
                {
                    this.isInternalGrabFocus = true;
                    this.focusManager.moveFocusToFirst();
                    this.setFocus(false, true, false);
                    isConsumed = true;
                    break;
                }
                super.processKeyEvent(e);
                break;
            }
            // Arrow keys act on press whatever modifiers are held.
            case KeyEvent.VK_LEFT:
            {
                if (isPressed)
                {
                    this.isInternalGrabFocus = true;
                    this.focusManager.moveLeft();
                    this.setFocus(false, true, false);
                    isConsumed = true;
                }
                break;
            }
            case KeyEvent.VK_UP:
            {
                if (isPressed)
                {
                    this.isInternalGrabFocus = true;
                    // moveUp(true) also opens an editor on the new cell when its column is
                    // editable.
                    this.focusManager.moveUp(true);
                    this.setFocus(false, true, false);
                    isConsumed = true;
                }
                break;
            }
            case KeyEvent.VK_RIGHT:
            {
                if (isPressed)
                {
                    this.isInternalGrabFocus = true;
                    this.focusManager.moveRight();
                    this.setFocus(false, true, false);
                    isConsumed = true;
                }
                break;
            }
            case KeyEvent.VK_DOWN:
            {
                if (isPressed)
                {
                    this.isInternalGrabFocus = true;
                    this.focusManager.moveDown(true);
                    this.setFocus(false, true, false);
                    isConsumed = true;
                }
                break;
            }
            case KeyEvent.VK_INSERT:
            {
                if (!isPressed)
                {
                    break;
                }
                // Ctrl+Insert copies like Ctrl+C.
                if (isCntl && !isMeta && !isShift && !isAlt)
                {
                    this.selManager.copyToClipboard();
                    isConsumed = true;
                    break;
                }
                super.processKeyEvent(e);
                break;
            }
            // Ctrl+C copies; another printable key without Ctrl, Alt or Meta first goes to the
            // keyboard focus manager for the focused cell and, if not consumed there, jumps to the
            // next row whose text starts with that character.
            default:
            {
                if (isPressed)
                {
                    if (e.getKeyCode() == KeyEvent.VK_C && isCntl && !isMeta && !isShift && !isAlt)
                    {
                        this.selManager.copyToClipboard();
                        isConsumed = true;
                    }
                    else if (e.getKeyChar() != KeyEvent.CHAR_UNDEFINED && !isMeta && !isAlt && !isCntl)
                    {
                        final PJListBoxColumn.Cell javaEditor = this.focusManager.getFocusedCell();
                        final FocusManager kf = FocusManager.getCurrentManager();
                        // The keyboard focus manager may consume the key when it is a focus
                        // traversal key for that cell.
                        kf.processKeyEvent(javaEditor, e);
                        if (!e.isConsumed())
                        {
                            this.isInternalGrabFocus = true;
                            final char[] cPrefix = { e.getKeyChar() };
                            // The search starts after the focused displayed row and wraps around.
                            isConsumed = this.focusManager.findRowByPrefix(this.focusManager.getFocusedRow(),
                                    new String(cPrefix));
                            this.setFocus(false, true, false);
                            // If focusing opened an editor, the typed character becomes its whole
                            // text, and the column's caret and select-all options are switched off
                            // for this and later edits in that column.
                            if (this.focusManager != null && this.focusManager.activeEditor != null)
                            {
                                this.focusManager.activeEditor.setText(new String(cPrefix));
                                this.focusManager.activeEditor.cell.column.setCursorAtBeginning = false;
                                this.focusManager.activeEditor.cell.column.doSelectAll = false;
                            }
                        }
                    }
                }
                // Keys left unconsumed reach JComponent's handler so registered key listeners
                // still see them.
                if (!isConsumed)
                {
                    super.processKeyEvent(e);
                }
                break;
            }
        }
        if (isConsumed)
        {
            e.consume();
        }
    }

    /**
     * Marks the list as receiving focus, rebuilds focus at the current position and sets the focus
     * flag; isLocation is passed on as focusCurrent's editInternal argument.
     */
    void setFocus(final boolean isLocation, final boolean allowEdit, final boolean allowNewLine)
    {
        this.isReceivingFocus = true;
        this.focusManager.focusCurrent(isLocation, allowEdit, allowNewLine);
        this.focusManager.isFocused = true;
    }

    void setFocus(final int focusColumn, final int focusRow)
    {
        // The pair (255, -1) only clears the focus flag and leaves the stored position as it was.
        if (focusColumn == 255 && focusRow == -1)
        {
            this.focusManager.isFocused = false;
        }
        else
        {
            // Any other pair moves focus through focusAndSelect, which also selects the row in
            // single-select mode.
            this.focusManager.moveFocusTo(focusColumn, focusRow);
        }
    }

    int getFocusLine()
    {
        return this.focusManager.focusRow;
    }

    int getFocusCol()
    {
        return this.focusManager.getFocusColumn();
    }

    /**
     * Reports the list's own focus flag rather than Swing keyboard focus; cells, headers and
     * dividers use it to tell a first click from a click in an already focused list.
     */
    @Override
    public boolean hasFocus()
    {
        return this.focusManager.isFocused;
    }

    /**
     * Clears the focus flag, repaints the focused row's cell in every column so the dashed focus
     * outline disappears, then tells the controller.
     */
    void removeFocus()
    {
        this.focusManager.isFocused = false;
        final int count = this.columns.size();
        for (int counter = 0; counter < count; ++counter)
        {
            final PJListBoxColumn.Cell focusedCell = this.focusManager.getCellAt(counter, this.focusManager.focusRow, 0);
            if (focusedCell != null)
            {
                focusedCell.repaint();
            }
        }
        // Dereferences controller with no check, so it must already be set.
        this.controller.focusLost();
    }

    void setController(final CListBox controller)
    {
        this.controller = controller;
    }

    void addUserEventListener(final UserEventListener listener)
    {
        this.userEventListener = listener;
    }

    /**
     * Forwards a key code to the single listener when one is registered.
     */
    void notifyUserEvent(final int vk_code)
    {
        if (this.userEventListener != null)
        {
            this.userEventListener.notifyUserEvent(vk_code);
        }
    }

    /**
     * Changes only the logical row count; no cells are created or removed.
     */
    void setLineCount(final int count)
    {
        this.focusManager.setRowCount(count);
    }

    void setFontHeightOffset(final int offset)
    {
        this.offset = offset;
    }

    int getFontHeightOffset()
    {
        return this.offset;
    }

    /**
     * Creates a column whose maxLines starts at the current row count and adds it to the body; it
     * is only registered in columns when index equals the current column count.
     */
    PJListBoxColumn createColumn(final int index, final boolean lastColumn)
    {
        final PJListBoxColumn column = new PJListBoxColumn(index, lastColumn, this.base, this, this.focusManager.getRowCount());
        // Example: with two columns, createColumn(2) is stored, while createColumn(5) is shown in
        // the body but getColumn(5) returns null.
        if (this.columns.size() == index)
        {
            this.columns.addElement(column);
        }
        this.base.addToBody(column);
        return column;
    }

    public PJListBoxColumn getColumn(final int index)
    {
        if (index >= 0 && index < this.columns.size())
        {
            final PJListBoxColumn column = this.columns.elementAt(index);
            if (column.getIndex() == index)
            {
                return column;
            }
        }
        return null;
    }

    int getCurrentColumn()
    {
        if (this.columns.size() > 0)
        {
            return this.focusManager.getFocusColumn();
        }
        return -1;
    }

    int getColumnCount()
    {
        return this.columns.size();
    }

    /**
     * Adds one divider per call, numbered by the count before the call, so divider i ends up after
     * column i.
     */
    void createColumnDividers(final int dividerType)
    {
        this.divType = dividerType;
        if (this.hasColumnDividers)
        {
            final ColumnDivider divider = new ColumnDivider(this.columnDividers.size(), this.base, dividerType);
            this.columnDividers.addElement(divider);
            this.base.addToBody(divider);
        }
    }

    /**
     * headerHeight must already be set, since the new divider's constructor decides
     * headerColDivHeight from it.
     */
    void createHeadColDivider(final int dType)
    {
        if (this.hasHeadColDividers)
        {
            this.headColDivider = new HeadColDivider(dType);
            this.base.addToBody(this.headColDivider);
        }
    }

    public void setHeaderHeight(final int headerHeight)
    {
        this.headerHeight = headerHeight;
    }

    /**
     * The LineBorder is kept as a marker and never installed; setBorder(null) removes any Swing
     * border because paint draws the outline itself.
     */
    void createBorder(final boolean hasBorder)
    {
        this.border = (hasBorder ? new LineBorder(Color.black) : null);
        this.setBorder(null);
    }

    /**
     * Adds a header divider regardless of hasHeaderDividers; each call appends one with the next
     * index.
     */
    void createHeaderDivider(final int dividerType, final Color dividerColor)
    {
        final HeaderDivider divider = new HeaderDivider(this.headerDividers.size(), this.base, dividerType, dividerColor);
        this.headerDividers.addElement(divider);
        this.base.addToBody(divider);
    }

    /**
     * The holder is built even when hasSbar is false, so code reading the bar's value keeps
     * working; only a visible bar is added as a child.
     */
    void createVerSbar(final boolean hasSbar)
    {
        this.hasVertSbar = hasSbar;
        this.verticalScrollbar = new ScrollBarHolder(new ListScrollBar(this, 1));
        // The step of 4 is temporary: ContentPane.doLayout replaces it with the row height.
        this.verticalScrollbar.setScrollUnitIncrement(4);
        // The content pane hears value changes and forwards them to every column, which moves its
        // cell panel.
        this.verticalScrollbar.addScrollListener(this.base);
        // Margins are per look and feel insets the holder clips from the bar's edges; XP without
        // Win7 also shifts the size by an offset.
        if (Plaf.isMacLF())
        {
            this.verticalScrollbar.setMargin(new Insets(1, 1, 1, 2));
        }
        if (Plaf.isWindowsXPLF() && !Plaf.isWin7)
        {
            this.verticalScrollbar.setMargin(new Insets(0, 1, 1, 1));
            this.verticalScrollbar.setOffset(new Point(0, -1));
        }
        if (this.hasVertSbar)
        {
            this.add(this.verticalScrollbar);
        }
    }

    /**
     * Same pattern as createVerSbar; ContentPane.doLayout reads this bar's value on every layout,
     * so it must exist before the first layout.
     */
    void createHorSbar(final boolean hasSbar)
    {
        this.hasHorSbar = hasSbar;
        this.horizontalScrollbar = new ScrollBarHolder(new ListScrollBar(this, 0));
        this.horizontalScrollbar.setScrollUnitIncrement(4);
        this.horizontalScrollbar.addScrollListener(this.base);
        if (Plaf.isMacLF())
        {
            this.horizontalScrollbar.setMargin(new Insets(2, 1, 1, 1));
        }
        if (Plaf.isWindowsXPLF() && !Plaf.isWin7)
        {
            this.horizontalScrollbar.setMargin(new Insets(1, 0, 1, 1));
            this.horizontalScrollbar.setOffset(new Point(-1, 0));
        }
        if (this.hasHorSbar)
        {
            this.add(this.horizontalScrollbar);
        }
    }

    /**
     * Only records the flag; it affects columns created after this call.
     */
    void createColSbar(final boolean hasSbar)
    {
        this.hasColSbar = hasSbar;
    }

    /**
     * Creates both page buttons, each wrapped in a holder; doLayout stacks them above and below
     * the vertical scrollbar.
     */
    void createPgUpDownButtons(final boolean hasButtons)
    {
        this.hasPageUpDownButtons = hasButtons;
        if (hasButtons)
        {
            // Outside the Metal look and feel the buttons are held at 32x32 and centred, so the
            // holder clips them to the scrollbar width.
            final boolean addMargin = !Plaf.isMetalLF() || (Plaf.isWindowsLF() && !Plaf.isWindowsXPLF());
            this.pgUpButton = new ScrollBarHolder(new PageButton(true));
            if (addMargin)
            {
                this.pgUpButton.setFixedSize(32, 32);
            }
            this.add(this.pgUpButton);
            this.pgDownButton = new ScrollBarHolder(new PageButton(false));
            if (addMargin)
            {
                this.pgDownButton.setFixedSize(32, 32);
            }
            this.add(this.pgDownButton);
        }
    }

    void setSelAllowed(final boolean allowed)
    {
        this.isSelectionAllowed = allowed;
    }

    boolean isSelAllowed()
    {
        return this.isSelectionAllowed;
    }

    void setMultiSelAllowed(final boolean allowed)
    {
        this.areMultiSelsAllowed = allowed;
    }

    boolean areMultiSelAllowed()
    {
        return this.areMultiSelsAllowed;
    }

    void setHeaderDividers(final boolean hasIt)
    {
        this.hasHeaderDividers = hasIt;
    }

    void setHeadColDividers(final boolean hasIt)
    {
        this.hasHeadColDividers = hasIt;
    }

    void setColumnDividers(final boolean hasIt)
    {
        this.hasColumnDividers = hasIt;
    }

    void setWidthAdjustable(final boolean isAdjustable)
    {
        this.isWidthAdjustable = isAdjustable;
    }

    boolean isWidthAdjustable()
    {
        return this.isWidthAdjustable;
    }

    void setSendPgUpDown(final boolean doSend)
    {
        this.doSendPgUpDownToHost = doSend;
    }

    void setEnterPerformsNewLine(final boolean doPerform)
    {
        this.enterPerformsNewLine = doPerform;
    }

    void setListIsXpand(final boolean isExpandable)
    {
        this.isListExpandable = isExpandable;
    }

    void setHasExpSelField(final boolean hasExpSelField)
    {
        this.hasExpSelField = hasExpSelField;
    }

    void setSelRequired(final boolean required)
    {
        this.isSelReq = required;
    }

    void setLastColXtend(final boolean extend)
    {
        this.lastColumnXtend = extend;
    }

    void sbarListHeight(final boolean yes)
    {
        this.sbarListHeight = yes;
    }

    void createLineBetwRows(final boolean lineBetwRows)
    {
        this.hasLineBetwRows = lineBetwRows;
    }

    /**
     * Selecting moves focus to the line in the current column first, then adds it with shift true
     * so an already selected row stays selected in multi-select mode.
     */
    void setSelect(final int line, final boolean set)
    {
        if (set)
        {
            this.focusManager.setFocusPosition(this.focusManager.getFocusColumn(), line, false);
            this.selManager.addRow(line, true);
        }
        else
        {
            // Deselecting notifies connected controls, and in multi-select mode also reports the
            // change.
            this.selManager.deselectRow(line, true);
        }
    }

    SelectionManager getSelManager()
    {
        return this.selManager;
    }

    void setFocusToFirstLine()
    {
        this.focusManager.moveFocusToFirst();
    }

    void clearSelection()
    {
        this.selManager.clearRows();
    }

    /**
     * Returns the x position of column idx in body coordinates: the widths of the columns before
     * it plus 3 for each that has a divider. Example: widths 50 and 80 with one divider gives
     * getColsXpos(2) = 50 + 3 + 80 = 133; idx 0 gives 0.
     */
    int getColsXpos(final int idx)
    {
        int xPos = 0;
        final int divSize = this.columnDividers.size();
        // idx may equal the column count to get the right edge of the last column; a larger idx
        // throws from elementAt.
        for (int i = idx - 1; i >= 0; --i)
        {
            xPos += this.columns.elementAt(i).getWidth();
            if (divSize > i)
            {
                xPos += 3;
            }
        }
        return xPos;
    }

    /**
     * Stops every cell's drag auto-scroll timer, column by column.
     */
    void dispose()
    {
        for (int i = this.getColumnCount() - 1; i >= 0; --i)
        {
            this.getColumn(i).dispose();
        }
    }

    /**
     * Returning false tells Swing the children may overlap, which they do where scrollbars and the
     * content pane meet, so overlapping siblings repaint correctly.
     */
    @Override
    public boolean isOptimizedDrawingEnabled()
    {
        return false;
    }

    /**
     * Positions only the scrollbars and page buttons; the content pane sizes itself in its own
     * doLayout.
     */
    @Override
    public void doLayout()
    {
        final int width = this.getWidth();
        final int height = this.getHeight();
        // A component not yet sized lays out nothing.
        if (width <= 0 || height <= 0)
        {
            return;
        }
        if (this.hasHorSbar)
        {
            // The horizontal bar's width is cut by horSbarHeight - 1 where it meets the vertical
            // bar.
            this.horizontalScrollbar.setBounds(0, height - this.horSbarHeight,
                    width - (this.hasVertSbar ? (this.horSbarHeight - 1) : 0), this.horSbarHeight);
        }
        if (this.hasVertSbar)
        {
            // Example: in a 300x200 list with 17-pixel bars, 20-pixel header and 3-pixel divider,
            // page up sits at (283, 23, 17, 17), page down at (283, 183, 17, 17) and the bar
            // between at y 39 with height 200 - 23 - 34 + 2 = 145.
            final int vMiddle = width;
            final int hMiddle = this.headerHeight + this.headerColDivHeight;
            if (this.hasPageUpDownButtons)
            {
                this.pgUpButton.setBounds(vMiddle - this.vertSbarWidth, this.sbarListHeight ? 0 : hMiddle,
                        this.vertSbarWidth, this.horSbarHeight);
                this.pgDownButton.setBounds(vMiddle - this.vertSbarWidth, height - this.horSbarHeight, this.vertSbarWidth,
                        this.horSbarHeight);
                // The bar starts one pixel above the page-up button's bottom and ends one pixel
                // below page down's top, so their borders overlap.
                this.verticalScrollbar.setBounds(vMiddle - this.vertSbarWidth,
                        this.horSbarHeight - 1 + (this.sbarListHeight ? 0 : hMiddle), this.vertSbarWidth,
                        height - (this.sbarListHeight ? 0 : hMiddle) - this.horSbarHeight * 2 + 2);
            }
            else
            {
                // Without page buttons the bar runs from the header (or the top) to the bottom,
                // leaving room for the horizontal bar minus one shared pixel.
                this.verticalScrollbar.setBounds(vMiddle - this.vertSbarWidth, this.sbarListHeight ? 0 : hMiddle,
                        this.vertSbarWidth, height - (this.sbarListHeight ? 0 : hMiddle)
                                - (this.hasHorSbar ? (this.horSbarHeight - 1) : 0));
            }
        }
    }

    /**
     * Skipping unchanged bounds avoids the invalidation and relayout that setBounds would trigger.
     */
    @Override
    public void setBounds(final int x, final int y, final int width, final int height)
    {
        if (x == this.getX() && y == this.getY() && width == this.getWidth() && height == this.getHeight())
        {
            return;
        }
        super.setBounds(x, y, width, height);
    }

    @Override
    public void setSize(final int width, final int height)
    {
        if (width == this.getWidth() && height == this.getHeight())
        {
            return;
        }
        super.setSize(width, height);
    }

    /**
     * Also invalidates every body child so columns, headers and dividers lay out again on the next
     * validate; suppressed while a scrollbar press is in progress.
     */
    @Override
    public void invalidate()
    {
        if (!this.ignoreInvalidate)
        {
            super.invalidate();
            this.base.invalidateBody();
        }
    }

    /**
     * Children paint first and the gray outline goes on top of them.
     */
    @Override
    public void paint(final Graphics g)
    {
        super.paint(g);
        // The first paint ends the start-up period during which editors ignore focus loss.
        this.isInitialEFFocus = false;
        if (this.border != null)
        {
            final Color oldColor = g.getColor();
            final int x2 = this.getWidth() - 1;
            final int y2 = this.getHeight() - 1;
            g.setColor(Color.gray);
            if (this.hasVertSbar)
            {
                // When the bar spans the full height, a plain rectangle is drawn round everything.
                if (this.sbarListHeight)
                {
                    g.drawLine(0, 0, x2, 0);
                    g.drawLine(0, 0, 0, y2);
                    g.drawLine(0, y2, x2, y2);
                    g.drawLine(x2, 0, x2, y2);
                }
                else
                {
                    // Otherwise the top edge stops at the scrollbar's left edge, steps down to the
                    // header bottom and continues right, so the outline wraps around the header
                    // area beside the bar.
                    final int x = x2 - (this.vertSbarWidth - 1);
                    final int y = this.headerHeight + this.headerColDivHeight;
                    g.drawLine(0, 0, x, 0);
                    g.drawLine(x, 0, x, y);
                    g.drawLine(x, y, x2, y);
                    g.drawLine(x2, y, x2, y2);
                    g.drawLine(0, 0, 0, y2);
                    g.drawLine(0, y2, x2, y2);
                }
            }
            else
            {
                g.drawLine(0, 0, x2, 0);
                g.drawLine(0, 0, 0, y2);
                g.drawLine(0, y2, x2, y2);
                g.drawLine(x2, 0, x2, y2);
            }
            g.setColor(oldColor);
        }
    }

    boolean hasBorder()
    {
        return this.border != null;
    }

    /**
     * Row height is the font ascent plus descent plus the height offset, plus room for a line
     * between rows when those are on.
     */
    int getRowHeight()
    {
        final FontMetrics fontMetrics = this.getFontMetrics(this.getFont());
        int result = this.fontManager.getFontAscent(fontMetrics) + this.fontManager.getFontDescent(fontMetrics)
                + this.getFontHeightOffset();
        if (this.hasLineBetwRows)
        {
            // With ratio-scaled fonts and ratio d other than 1, the height becomes (int) ((result
            // / d + 1) * d); for result 20 and d 1.5 that is (int) 21.5 = 21.
            if (this.fontManager.doRatioScaleFonts())
            {
                final double d = this.fontManager.getRatioY();
                if (d == 1.0)
                {
                    ++result;
                }
                else
                {
                    result = (int) ((result / d + 1.0) * d);
                }
            }
            else
            {
                ++result;
            }
        }
        return result;
    }

    /**
     * Ascent of the list's current font as measured by the font manager.
     */
    int getRowAscent()
    {
        return this.fontManager.getFontAscent(this.getFontMetrics(this.getFont()));
    }

    /**
     * enableEdit switches to edit mode on true; false leaves the current mode as it is.
     */
    void setEditable(final boolean edit)
    {
        this.focusManager.enableEdit(edit);
    }

    boolean isEditable()
    {
        return this.focusManager.getEditMode() == 1;
    }

    /**
     * Sorts the display on one column: a first sort or a different column starts with direction 1,
     * sorting the same column again flips the sign.
     */
    void sortOnColumn(final int columnIdx)
    {
        if (this.sortDirection == 0)
        {
            this.sortDirection = 1;
            this.sortCol = columnIdx;
        }
        else if (columnIdx == this.sortCol)
        {
            this.sortDirection = -this.sortDirection;
        }
        else
        {
            this.sortDirection = 1;
            this.sortCol = columnIdx;
        }
        this.sortCol = columnIdx;
        final PJListBoxColumn col = this.getColumn(columnIdx);
        // Sort keys are the column's texts in raw row order.
        final Vector column = col.getSortData();
        // newOrder[i] is the displayed position of raw row i; if it were {1, 2, 0}, raw row 2
        // would be drawn first.
        final int[] newOrder = this.sorter.sortedOrder(column, this.sortDirection);
        // Every column gets the same order so rows stay aligned; cells keep their raw rowIndex and
        // only their displayRow changes.
        for (int counter = 0, size = this.columns.size(); counter < size; ++counter)
        {
            this.getColumn(counter).resortColumn(newOrder);
        }
        // The focused raw row is scrolled back into view at its new position.
        this.focusManager.scrollToRow(this.focusManager.focusRow);
        // Invalidate then validate repositions cells at once, since Cell.doLayout places them by
        // displayRow.
        this.invalidate();
        this.validate();
    }

    /**
     * Re-applies the current sort after data changed: flipping the sign first cancels the flip
     * sortOnColumn makes, so 1 becomes -1 and back to 1.
     */
    void resort()
    {
        if (this.sortDirection != 0)
        {
            this.sortDirection = -this.sortDirection;
            this.sortOnColumn(this.sortCol);
        }
    }

    /**
     * The list hands focus traversal back to itself, keeping Tab handling inside it.
     */
    @Override
    public Component getNextFocusableComponent()
    {
        return this;
    }

    @Override
    public boolean isFocusTraversable()
    {
        return true;
    }

    @Override
    public boolean isManagingFocus()
    {
        return true;
    }

    /**
     * Registers a control to be enabled and disabled with the selection and returns its starting
     * state: enabled when something is selected or selection is not required.
     */
    boolean registerConnectedControl(final EnabledDocumentListener connected)
    {
        this.connectedTo.addElement(connected);
        return this.selManager.getSelectedCount() > 0 || !this.isSelReq;
    }

    /**
     * Lets the focus manager move Tab or Shift+Tab within the list; when it reports that focus may
     * leave, the list's focus flag is cleared.
     */
    boolean isDeFocusAllowed(final KeyEvent e)
    {
        final boolean deFocusAllowed = this.focusManager.handleTab(e);
        if (deFocusAllowed)
        {
            this.focusManager.isFocused = false;
        }
        return deFocusAllowed;
    }

    /**
     * Builds a plain snapshot of widths, headers, displayed cell texts, fonts, alignments and
     * selection flags; verticalScrollbar must exist.
     */
    ListBoxInfo getListBoxInfo()
    {
        final int count = this.columns.size();
        final ListBoxInfo info = new ListBoxInfo(count);
        // First visible line is the scroll offset divided by row height, e.g. 95 / 20 = 4.
        info.firstVisibleLine = this.verticalScrollbar.getScrollValue() / this.getRowHeight();
        for (int column = 0; column < count; ++column)
        {
            final PJListBoxColumn pcol = this.columns.elementAt(column);
            final ListBoxInfo.ListBoxInfoColumn col = info.addColumn();
            col.width = pcol.getVisualWidth();
            if (pcol.head != null)
            {
                final ListBoxInfo.ListBoxInfoCell cell = col.addHeader();
                // Header line breaks become spaces, so a CRLF or a lone CR or LF each yields one
                // space.
                cell.text = pcol.head.text.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ');
                cell.font = pcol.head.getFont();
                cell.adjust = pcol.head.alignment;
            }
            for (int row = 0, cnt = pcol.cells.size(); row < cnt; ++row)
            {
                PJListBoxColumn.Cell pcell;
                // When sorted, row counts display positions and sorter.getElementAt picks the raw
                // cell for each.
                if (this.sortDirection == 0)
                {
                    pcell = pcol.cells.elementAt(row);
                }
                else
                {
                    pcell = pcol.cells.elementAt(this.sorter.getElementAt(row));
                }
                final ListBoxInfo.ListBoxInfoCell cell = col.addCell();
                cell.text = pcell.getText();
                cell.font = pcell.getFont();
                // Selection is looked up by the cell's raw row.
                cell.isSelected = this.selManager.containsRow(pcell.getRow());
                cell.adjust = pcell.adjust;
            }
        }
        return info;
    }

    /**
     * Wraps a scrollbar or a page button in a gray-bordered component; an inner panel with null
     * layout clips the margin strips, and the scroll helpers return -1 or do nothing when the
     * wrapped component is not a JScrollBar.
     */
    class ScrollBarHolder extends JComponent
    {
        private final JComponent wrapped;

        private JPanel inner;

        /**
         * Per side pixels clipped from the wrapped component's edges; setMargin changes take
         * effect at the next setSize or setBounds.
         */
        private Insets margin = new Insets(1, 1, 1, 1);

        /**
         * Added to the wrapped component's size on layout; (0, -1) makes a vertical bar one pixel
         * shorter.
         */
        private Point offset = new Point(0, 0);

        private PageButton topButton;

        private PageButton bottomButton;

        /**
         * When set, the wrapped component keeps this size and is centred in the holder instead of
         * stretched.
         */
        private Rectangle fixedSize;

        private ScrollBarHolder(final JComponent c)
        {
            this.wrapped = c;
            // wrapped is assigned before this call because the overridden setSize uses it, while
            // inner is still null here and is skipped by the null check.
            this.setSize(this.wrapped.getWidth(), this.wrapped.getHeight());
            this.setLayout(null);
            // The inner panel, placed at the margin offset, clips the margin strips of the wrapped
            // component.
            this.inner = new JPanel();
            this.inner.setLayout(null);
            this.add(this.inner);
            this.inner.setLocation(this.margin.left, this.margin.top);
            this.inner.add(this.wrapped);
            // Offsetting by the negative margin puts the wrapped component's origin at the
            // holder's origin while inner hides its outer pixels.
            this.wrapped.setLocation(-this.margin.left, -this.margin.top);
            this.setBorder(new LineBorder(Color.gray));
        }

        private void setMargin(final Insets margin)
        {
            this.margin = margin;
        }

        private void setOffset(final Point offset)
        {
            this.offset = offset;
        }

        private JComponent getWrapped()
        {
            return this.wrapped;
        }

        @Override
        public void setSize(final int width, final int height)
        {
            super.setSize(width, height);
            // Without a fixed size the wrapped component follows the holder and the inner panel
            // shrinks by the margins.
            if (this.fixedSize == null)
            {
                if (this.wrapped != null)
                {
                    this.wrapped.setSize(width, height);
                }
                if (this.inner != null)
                {
                    this.inner.setSize(width - this.margin.left - this.margin.right, height
                            - this.margin.top - this.margin.bottom);
                }
            }
            else
            {
                // With a fixed size the wrapped component is anchored to the bottom-right corner.
                if (this.wrapped != null)
                {
                    this.wrapped.setBounds(this.getWidth() - this.fixedSize.width,
                            this.getHeight() - this.fixedSize.height, this.fixedSize.width + this.offset.x,
                            this.fixedSize.height + this.offset.y);
                }
                if (this.inner != null)
                {
                    this.inner.setSize(this.fixedSize.height - this.margin.left - this.margin.right,
                            this.fixedSize.width - this.margin.top - this.margin.bottom);
                }
            }
        }

        /**
         * Used for page buttons, which then keep a 32x32 button regardless of the holder's bounds.
         */
        private void setFixedSize(final int width, final int height)
        {
            this.fixedSize = new Rectangle(width, height);
        }

        /**
         * doLayout of the list calls this on every layout, so wrapped and inner are resized each
         * time.
         */
        @Override
        public void setBounds(final int x, final int y, final int width, final int height)
        {
            super.setBounds(x, y, width, height);
            if (this.fixedSize == null)
            {
                // The bar is shifted up and out by the margins, and its size gets the offset
                // added; a holder 145 high with offset y -1 gives a 144-pixel bar.
                if (this.wrapped != null)
                {
                    this.wrapped.setLocation(-this.margin.left, -this.margin.top
                            + ((this.topButton != null) ? this.topButton.getHeight() : 0));
                    this.wrapped.setSize(width + this.offset.x, height
                            - ((this.topButton != null) ? this.topButton.getHeight() : 0)
                            - ((this.bottomButton != null) ? this.bottomButton.getHeight() : 0) + this.offset.y);
                }
            }
            else if (this.wrapped != null)
            {
                // Fixed-size content is centred; a 17x17 holder with a 32x32 button puts the
                // button at (-7, -7), and the inner panel clips the overflow.
                this.wrapped.setBounds((this.getWidth() - this.fixedSize.width) / 2, (this.getHeight() - this.fixedSize.height) / 2,
                        this.fixedSize.width, this.fixedSize.height);
            }
            if (this.inner != null)
            {
                this.inner.setSize(width - this.margin.left - this.margin.right, height - this.margin.top
                        - this.margin.bottom);
            }
        }

        /**
         * Only scrollbars accept adjustment listeners; page-button holders ignore the call.
         */
        private void addScrollListener(final AdjustmentListener listener)
        {
            if (this.wrapped instanceof JScrollBar)
            {
                ((JScrollBar) this.wrapped).addAdjustmentListener(listener);
            }
        }

        /**
         * Mouse listeners go to the wrapped scrollbar, never to the holder, so events arrive with
         * the scrollbar as their source.
         */
        @Override
        public void addMouseListener(final MouseListener listener)
        {
            if (this.wrapped instanceof JScrollBar)
            {
                this.wrapped.addMouseListener(listener);
            }
        }

        void setScrollValue(final int val)
        {
            if (this.wrapped instanceof JScrollBar)
            {
                ((JScrollBar) this.wrapped).setValue(val);
            }
        }

        private int getScrollValue()
        {
            if (this.wrapped instanceof JScrollBar)
            {
                return ((JScrollBar) this.wrapped).getValue();
            }
            // -1 signals that the holder wraps no scrollbar; adjustment handlers treat negative
            // values specially.
            return -1;
        }

        private void setScrollMaximum(final int max)
        {
            if (this.wrapped instanceof JScrollBar)
            {
                ((JScrollBar) this.wrapped).setMaximum(max);
            }
        }

        private int getScrollMaximum()
        {
            if (this.wrapped instanceof JScrollBar)
            {
                return ((JScrollBar) this.wrapped).getMaximum();
            }
            return -1;
        }

        private void setScrollUnitIncrement(final int unitIncr)
        {
            if (this.wrapped instanceof JScrollBar)
            {
                ((JScrollBar) this.wrapped).setUnitIncrement(unitIncr);
            }
        }

        private int getScrollUnitIncrement()
        {
            if (this.wrapped instanceof JScrollBar)
            {
                return ((JScrollBar) this.wrapped).getUnitIncrement();
            }
            return -1;
        }

        private void setScrollBlockIncrement(final int blockIncr)
        {
            if (this.wrapped instanceof JScrollBar)
            {
                ((JScrollBar) this.wrapped).setBlockIncrement(blockIncr);
            }
        }

        private void setScrollVisibleAmount(final int visibleAmount)
        {
            if (this.wrapped instanceof JScrollBar)
            {
                ((JScrollBar) this.wrapped).setVisibleAmount(visibleAmount);
            }
        }

        private int getScrollVisibleAmount()
        {
            if (this.wrapped instanceof JScrollBar)
            {
                return ((JScrollBar) this.wrapped).getVisibleAmount();
            }
            return -1;
        }

        /**
         * Enables or disables only the wrapped scrollbar; page-button holders ignore the call.
         */
        @Override
        public void setEnabled(final boolean enable)
        {
            if (this.wrapped instanceof JScrollBar)
            {
                ((JScrollBar) this.wrapped).setEnabled(enable);
            }
        }
    }

    /**
     * Fills the list area inside the border and scrollbars; horizontal scrolling moves its body
     * panel by scrollX, while vertical scrolling is left to each column, which moves its cell
     * panel.
     */
    class ContentPane extends JComponent implements AdjustmentListener
    {
        /**
         * Negated horizontal scroll value; the body is placed at this x.
         */
        int scrollX;

        /**
         * Stays 0 here; vertical scrolling is handled per column.
         */
        int scrollY;

        /**
         * Null-layout panel holding every column, header, divider and column scrollbar, positioned
         * in body coordinates.
         */
        JPanel body;

        ContentPane()
        {
            this.setLayout(null);
            this.add(this.body = new BodyPanel());
            // Same event mask as the list, so key and focus events reach processKeyEvent and
            // processFocusEvent without listeners.
            this.enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        }

        void addToBody(final JComponent component)
        {
            this.body.add(component);
        }

        Color getBodyBackground()
        {
            return this.body.getBackground();
        }

        /**
         * Marks every body child invalid so each lays out again at the next validate.
         */
        void invalidateBody()
        {
            for (int cnt = this.body.getComponentCount(), i = 0; i < cnt; ++i)
            {
                this.body.getComponent(i).invalidate();
            }
        }

        /**
         * Sizes itself from the list's size, positions the body, and sets the horizontal and
         * vertical scroll ranges from the column widths and row count.
         */
        @Override
        public void doLayout()
        {
            int width = PJListBox.this.root.getWidth();
            int height = PJListBox.this.root.getHeight();
            // Nothing is laid out before the list has a size.
            if (width <= 0 || height <= 0)
            {
                return;
            }
            int x = 0;
            int y = 0;
            // Pick up the current horizontal scroll position.
            this.scrollX = -PJListBox.this.horizontalScrollbar.getScrollValue();
            this.scrollY = 0;
            final Rectangle oldBounds = this.getBounds();
            // A border takes one pixel on every side.
            if (PJListBox.this.root.hasBorder())
            {
                ++x;
                ++y;
                width -= 2;
                height -= 2;
            }
            // Example: a 300x200 list with border and 17-pixel bars gives x = y = 1, width 298 -
            // 15 = 283 and height 198 - 16 = 182.
            if (PJListBox.this.hasVertSbar)
            {
                width -= PJListBox.this.vertSbarWidth - 2;
            }
            if (PJListBox.this.hasHorSbar)
            {
                height -= PJListBox.this.horSbarHeight - 1;
            }
            // With a vertical bar the pane itself is one pixel narrower than the width used below
            // for the body.
            final Rectangle newBounds = new Rectangle(x, y, width - (PJListBox.this.root.hasVertSbar ? 1 : 0), height);
            // Stays true when the bounds did not change and becomes false after a real move or
            // resize; only then is the focused row scrolled into view.
            boolean hasResized = true;
            if (!newBounds.equals(oldBounds))
            {
                this.setBounds(newBounds);
                hasResized = false;
            }
            // With no columns the index is -1, getColumn returns null and the body width falls
            // back to the visible width.
            final int lastColIndex = PJListBox.this.columns.size() - 1;
            // The last column is laid out first so its actual width is current before it is
            // measured.
            if (PJListBox.this.getColumn(lastColIndex) != null)
            {
                PJListBox.this.getColumn(lastColIndex).doLayout();
            }
            final int lastColumnW = (PJListBox.this.getColumn(lastColIndex) != null) ? PJListBox.this.getColumn(lastColIndex)
                    .getActualWidth() : 0;
            // The body is at least as wide as the view and as wide as the last column's right
            // edge.
            final int bodyWidth = Math.max(PJListBox.this.getColsXpos(lastColIndex) + lastColumnW, width);
            if (PJListBox.this.hasHorSbar)
            {
                // If the view would extend past the body's right edge, the scroll is pulled back.
                // setScrollValue fires adjustmentValueChanged at once when the value changes,
                // storing the negated value in scrollX before the body is placed.
                final int maxVisible = -this.scrollX + width;
                if (maxVisible > bodyWidth)
                {
                    this.scrollX = bodyWidth - width;
                    PJListBox.this.horizontalScrollbar.setScrollValue(this.scrollX);
                }
            }
            this.body.setBounds(this.scrollX, this.scrollY, bodyWidth, height);
            // The horizontal range is the body width and the visible amount the view width.
            PJListBox.this.horizontalScrollbar.setScrollMaximum(bodyWidth);
            PJListBox.this.horizontalScrollbar.setScrollVisibleAmount(width);
            // Height left for rows below the header and the header divider.
            int heightTmp = height - PJListBox.this.headerHeight - PJListBox.this.headerColDivHeight;
            // A column scrollbar along the bottom takes its height minus one shared pixel.
            if (PJListBox.this.hasColSbar)
            {
                heightTmp -= PJListBox.this.horSbarHeight - 1;
            }
            final int rowHeight = PJListBox.this.getRowHeight();
            // A zero row height would divide by zero below, so layout stops here.
            if (rowHeight == 0)
            {
                return;
            }
            final int totalHeight = PJListBox.this.focusManager.getRowCount() * rowHeight;
            int visibleExtent;
            // The leftover part of a row is added so the maximum scroll value is a whole number of
            // rows. Example: 10 rows of 20 in a 150-pixel view gives maximum 210, so the last
            // value is 60, exactly three rows down.
            if (heightTmp % rowHeight > 0)
            {
                visibleExtent = totalHeight + heightTmp % rowHeight;
            }
            else
            {
                visibleExtent = totalHeight;
            }
            PJListBox.this.verticalScrollbar.setScrollMaximum(visibleExtent);
            // One arrow click scrolls one row.
            PJListBox.this.verticalScrollbar.setScrollUnitIncrement(rowHeight);
            // A page click scrolls the visible rows minus two; a 182-pixel body with 20-pixel rows
            // gives (9 - 2) * 20 = 140.
            final int unitIncr = (this.body.getHeight() / rowHeight - 2) * rowHeight;
            PJListBox.this.verticalScrollbar.setScrollBlockIncrement(unitIncr);
            PJListBox.this.verticalScrollbar.setScrollVisibleAmount(heightTmp);
            // After a real resize the focused row is scrolled back into view.
            if (!hasResized)
            {
                final int focusRow = PJListBox.this.focusManager.getFocusedRow();
                PJListBox.this.focusManager.scrollToRow(focusRow);
            }
        }

        /**
         * Horizontal changes move the body; vertical changes go to every column, which moves its
         * cell panel.
         */
        @Override
        public void adjustmentValueChanged(final AdjustmentEvent e)
        {
            if (e.getSource() == PJListBox.this.horizontalScrollbar.getWrapped())
            {
                final int newVal = PJListBox.this.horizontalScrollbar.getScrollValue();
                // Negative values only come from holders that wrap no scrollbar; the bar is
                // disabled and reset to 0 then.
                if (newVal >= 0)
                {
                    PJListBox.this.horizontalScrollbar.setEnabled(true);
                    this.scrollX = -newVal;
                    if (this.body != null)
                    {
                        this.body.setLocation(this.scrollX, this.scrollY);
                    }
                }
                else
                {
                    PJListBox.this.horizontalScrollbar.setEnabled(false);
                    PJListBox.this.horizontalScrollbar.setScrollValue(0);
                }
            }
            else if (e.getSource() == PJListBox.this.verticalScrollbar.getWrapped())
            {
                // Each column reacts to the vertical bar by moving its panel and relaying out.
                for (int i = 0, cnt = PJListBox.this.getColumnCount(); i < cnt; ++i)
                {
                    PJListBox.this.getColumn(i).adjustmentValueChanged(e);
                }
                // Repaint so the row lines drawn by the body follow the scroll.
                this.repaint();
            }
        }

        @Override
        public boolean isFocusTraversable()
        {
            return true;
        }

        /**
         * The pane shares the list's key handling, so keys work when no cell has focus.
         */
        @Override
        public void processKeyEvent(final KeyEvent e)
        {
            PJListBox.this.handleKeyEvent(e);
        }

        @Override
        public void processFocusEvent(final FocusEvent e)
        {
            // Losing keyboard focus drops the list's focus flag and tells the controller; gaining
            // it only sets the flag.
            if (e.getID() == FocusEvent.FOCUS_LOST)
            {
                PJListBox.this.removeFocus();
            }
            else if (e.getID() == FocusEvent.FOCUS_GAINED)
            {
                PJListBox.this.focusManager.isFocused = true;
            }
            this.repaint();
            // Parent processing runs after the flag change so focus listeners see the new state.
            super.processFocusEvent(e);
        }

        /**
         * White body panel that also draws row lines across its full width and a dashed
         * placeholder row when the list is focused but empty.
         */
        class BodyPanel extends JPanel
        {
            BodyPanel()
            {
                super(null);
                this.setBackground(Color.white);
            }

            @Override
            public void paint(final Graphics g)
            {
                super.paint(g);
                final Color org = g.getColor();
                // Lines start at the first row's bottom edge and move up by the scroll remainder.
                // Example: header 23, row height 20 and scroll 45 put the first line at 23 + 19 -
                // 5 = 37, then 57, 77.
                if (PJListBox.this.hasLineBetwRows)
                {
                    g.setColor(Color.gray);
                    final int rowHeight = PJListBox.this.getRowHeight();
                    final int width = this.getWidth();
                    final int y0 = PJListBox.this.headerHeight + PJListBox.this.headerColDivHeight + rowHeight - 1;
                    final int height = this.getHeight();
                    // Lines stop above a column scrollbar; with hasColSbar this reads column 0's
                    // scrollbar, so column 0 must exist.
                    final int sbarHeight = PJListBox.this.hasColSbar ? PJListBox.this.getColumn(0).colSbar.getHeight() : 0;
                    int y;
                    if (PJListBox.this.verticalScrollbar != null)
                    {
                        final int bias = PJListBox.this.verticalScrollbar.getScrollValue();
                        y = y0 - bias % rowHeight;
                    }
                    else
                    {
                        y = y0;
                    }
                    while (y < height - sbarHeight)
                    {
                        g.drawLine(0, y, width, y);
                        y += rowHeight;
                    }
                }
                final int count = PJListBox.this.columns.size();
                if (count > 0)
                {
                    int maxRows = 0;
                    for (int i = 0; i < count; ++i)
                    {
                        final PJListBoxColumn column = PJListBox.this.columns.elementAt(i);
                        maxRows = Math.max(maxRows, column.cells.size());
                    }
                    // An empty but focused list shows a dashed row outline where the first row
                    // would be, so the user sees where focus is.
                    if (maxRows == 0 && PJListBox.this.focusManager.isFocused)
                    {
                        g.setColor(Color.black);
                        int heightTmp = PJListBox.this.getRowHeight();
                        if (PJListBox.this.hasLineBetwRows)
                        {
                            --heightTmp;
                        }
                        final int widthTmp = this.getWidth();
                        BasicGraphicsUtils.drawDashedRect(g, 0, PJListBox.this.headerHeight + PJListBox.this.headerColDivHeight,
                                widthTmp, heightTmp);
                    }
                }
                g.setColor(org);
            }
        }
    }

    /**
     * Tracks focus as a raw row index plus a column, the logical row count, edit mode and the open
     * editor; movement methods translate through the sorter when sorted and report changes through
     * sendUserChange.
     */
    class PJListBoxFocusManager
    {
        /**
         * The list's logical focus flag, returned by PJListBox.hasFocus and set and cleared by
         * many event paths.
         */
        boolean isFocused;

        /**
         * Raw row index of focus, i.e. the position in each column's cells Vector, not the
         * displayed position.
         */
        int focusRow;

        int focusCol;

        /**
         * 0 means row mode, where the whole row gets a dashed outline; 1 means edit mode, where
         * editable cells open an editor. Only enableEdit(true) changes it.
         */
        int mode;

        /**
         * Logical row count, grown by addLine and set by setLineCount; a column may hold fewer
         * cells.
         */
        int rowCount;

        int lastFocusIndex = -1;

        /**
         * Editor currently attached to a cell, cleared by clearEditor when a cell detaches it.
         */
        CellEditor activeEditor;

        boolean isFocusLocked;

        /**
         * Cell last given focus by focusCellWith or editCell; compared to tell a repeat focus from
         * a move.
         */
        PJListBoxColumn.Cell focusedCell;

        /**
         * Reentrancy guard: setFocusPosition calls focusCellWith, which calls setFocusPosition
         * again; the inner call moves focus but skips the notifications.
         */
        private volatile boolean isProcessing;

        /**
         * Starts in row mode at row 0, column 0, without focus.
         */
        PJListBoxFocusManager()
        {
            this.mode = 0;
            this.isFocused = false;
            this.focusRow = 0;
            this.setFocusColumn(0);
            this.isFocusLocked = false;
        }

        void setFocusColumn(final int col)
        {
            this.focusCol = col;
        }

        int getFocusColumn()
        {
            return this.focusCol;
        }

        /**
         * True only while the open editor itself holds keyboard focus.
         */
        boolean hasEditorFocus()
        {
            final CellEditor editor = this.activeEditor;
            return editor != null && editor.hasFocus();
        }

        /**
         * Moves focus to a column and raw row, closing an editor left behind, creating rows in an
         * expandable list, falling back to a column that has the row, scrolling it into view and
         * reporting the move.
         */
        void setFocusPosition(int col, int row, final boolean edit)
        {
            boolean cellHasChanged = false;
            // Moving away from an open editor detaches it; a move not marked internal also asks
            // for the new cell to be focused further down.
            if ((row != this.focusRow || col != this.getFocusColumn()) && this.activeEditor != null)
            {
                cellHasChanged = !PJListBox.this.isInternalGrabFocus;
                this.activeEditor.getCell().detachEditor(this.activeEditor);
            }
            final int rows = this.getRowCount();
            if (row >= rows)
            {
                // A row past the end clamps to the last row in a fixed list.
                if (!PJListBox.this.isListExpandable)
                {
                    row = rows - 1;
                }
                else
                {
                    // An expandable list asks the controller for each missing line up to the
                    // target, stopping when any column reached its maxLines.
                    for (int rowToCreate = rows; rowToCreate <= row; ++rowToCreate)
                    {
                        boolean addLine = true;
                        for (int cntCol = PJListBox.this.getColumnCount(), depth = 0; depth < cntCol; ++depth)
                        {
                            if (this.rowCount >= PJListBox.this.getColumn(depth).maxLines)
                            {
                                addLine = false;
                                break;
                            }
                        }
                        if (addLine)
                        {
                            PJListBox.this.controller.addLine();
                        }
                    }
                }
            }
            // When the target column has no cell in that row, the first column that has one is
            // used, or column 0 if none does. Example: column sizes 5, 3, 5 and a move to column 1
            // row 4 lands on column 0.
            if (!this.hasCellAt(col, row))
            {
                col = 0;
                final int listX = PJListBox.this.columns.size();
                while (!this.hasCellAt(col, row) && col < listX)
                {
                    ++col;
                }
                if (col >= listX)
                {
                    col = 0;
                }
            }
            boolean changed;
            // Only a repeat of the current position while not receiving focus counts as unchanged.
            if (!PJListBox.this.isReceivingFocus && row == this.focusRow && col == this.getFocusColumn())
            {
                changed = false;
            }
            else
            {
                changed = true;
            }
            this.setFocusColumn(col);
            this.focusRow = row;
            this.scrollToRow(row);
            PJListBox.this.base.repaint();
            // Notifications run only on the outermost call.
            if (!this.isProcessing)
            {
                this.isProcessing = true;
                if (cellHasChanged)
                {
                    // getCellAt with mode -1 returns the cell at that row, or null when there is
                    // none.
                    final PJListBoxColumn.Cell newCell = this.getCellAt(col, row, -1);
                    if (newCell != null && this.focusedCell != newCell)
                    {
                        PJListBox.this.focusManager.focusCellWith(newCell, true, edit);
                    }
                }
                // Unchanged positions are still reported when the move was not internal.
                if (changed || !PJListBox.this.isInternalGrabFocus)
                {
                    PJListBox.this.sendUserChange(true, false);
                    PJListBox.this.controller.focusGained(true);
                }
                this.isProcessing = false;
            }
        }

        /**
         * True when the column exists and has a cell at the row.
         */
        boolean hasCellAt(final int col, final int row)
        {
            final PJListBoxColumn column = PJListBox.this.getColumn(col);
            return (column != null) ? (column.cells.size() > row) : false;
        }

        /**
         * Selects the row in single-select mode and then focuses a cell. Rows past the end select
         * the last row, a negative row keeps the current position, and an invalid column falls
         * back to column 0.
         */
        void focusAndSelect(final int col, final int row, final boolean multi, final boolean edit)
        {
            // In multi-select mode this method leaves the selection alone.
            if (PJListBox.this.isSelectionAllowed && !PJListBox.this.areMultiSelAllowed())
            {
                if (row >= 0 && row < this.rowCount)
                {
                    PJListBox.this.selManager.addRow(row, multi);
                }
                else if (row >= this.rowCount)
                {
                    // A row past the end selects the last existing row instead.
                    PJListBox.this.selManager.addRow(this.rowCount - 1, multi);
                }
            }
            if (col >= 0 && col < PJListBox.this.getColumnCount())
            {
                // Rows at or past the end both go to setFocusPosition, which clamps them or
                // creates lines.
                if (row >= 0)
                {
                    if (row < this.rowCount)
                    {
                        this.setFocusPosition(col, row, edit);
                    }
                    else
                    {
                        this.setFocusPosition(col, row, edit);
                    }
                }
                else
                {
                    // A negative row in a valid column rebuilds focus at the current position.
                    this.focusCurrent(false, true, true);
                }
            }
            else if (row >= 0 && row < this.rowCount)
            {
                this.setFocusPosition(0, row, edit);
            }
            else if (row == -1 && this.focusRow > -1)
            {
                // Row -1 with an invalid column refocuses column 0 of the current row.
                this.setFocusPosition(0, this.focusRow, edit);
            }
        }

        /**
         * Moves focus without keeping earlier selections and without opening an editor.
         */
        void moveFocusTo(final int col, final int row)
        {
            this.focusAndSelect(col, row, false, false);
        }

        /**
         * Returns the focused row's displayed position, which differs from focusRow while sorted.
         */
        int getFocusedRow()
        {
            int focusedRow;
            if (PJListBox.this.sortDirection == 0)
            {
                focusedRow = this.focusRow;
            }
            else
            {
                focusedRow = PJListBox.this.sorter.getRank(this.focusRow);
            }
            return focusedRow;
        }

        /**
         * Returns the cell at the raw focus row in the focus column, or null when that column or
         * row does not exist.
         */
        PJListBoxColumn.Cell getFocusedCell()
        {
            final PJListBoxColumn col = PJListBox.this.getColumn(this.getFocusColumn());
            if (col != null)
            {
                final PJListBoxColumn.Cell result = col.getCell(this.focusRow, 0);
                if (result != null)
                {
                    return result;
                }
            }
            return null;
        }

        void enableEdit(final boolean value)
        {
            if (value)
            {
                this.mode = 1;
            }
        }

        int getEditMode()
        {
            return this.mode;
        }

        /**
         * Tells Cell.paint how to outline a cell: -1 for none, 0 when in row mode and the row
         * matches (the whole row is outlined), 1 in edit mode on the exact focused cell.
         */
        int getFocusState(final int col, final int row)
        {
            int result = -1;
            // A list without focus outlines nothing.
            if (!this.isFocused)
            {
                return result;
            }
            final boolean singleRow = this.mode == 0;
            final boolean emptyRow = this.focusRow == row;
            if (singleRow & emptyRow)
            {
                result = 0;
            }
            else
            {
                final boolean editMode = this.mode == 1;
                final boolean focusCol = this.getFocusColumn() == col;
                final boolean focusRow = this.focusRow == row;
                if (editMode & focusCol & focusRow)
                {
                    result = 1;
                }
            }
            return result;
        }

        void setRowCount(final int count)
        {
            this.rowCount = count;
        }

        int getRowCount()
        {
            return this.rowCount;
        }

        /**
         * Moves focus one displayed row down, first adding a line when focus is on the last
         * created row of an expandable list that is editable or has hasExpSelField set.
         */
        void moveDown(final boolean edit)
        {
            int newRow = this.focusRow;
            // Only lists that may expand and can be edited, or have the hasExpSelField flag, grow
            // here.
            if (this.focusRow + 1 >= PJListBox.this.getCreatedRowCount() && (PJListBox.this.isEditable() || PJListBox.this.hasExpSelField)
                    && PJListBox.this.isListExpandable)
            {
                boolean addLine = true;
                // A line is added only when rowCount is below every column's maxLines.
                for (int cntCol = PJListBox.this.getColumnCount(), depth = 0; depth < cntCol; ++depth)
                {
                    if (addLine && this.rowCount >= PJListBox.this.getColumn(depth).getMaxLines())
                    {
                        addLine = false;
                    }
                }
                if (addLine)
                {
                    PJListBox.this.controller.addLine();
                }
            }
            // Unsorted, the next row is focusRow + 1; sorted, it is the raw row one rank further.
            if (PJListBox.this.sortDirection == 0)
            {
                if (this.focusRow < this.rowCount - 1)
                {
                    newRow = this.focusRow + 1;
                    // In single-select mode the selection follows focus: the old row is deselected
                    // and the new one selected.
                    if (PJListBox.this.isSelectionAllowed && !PJListBox.this.areMultiSelAllowed())
                    {
                        PJListBox.this.selManager.deselectRow(this.focusRow, true);
                        PJListBox.this.selManager.toggleRow(newRow);
                    }
                    this.scrollToRow(newRow);
                }
                else if (PJListBox.this.hasVertSbar)
                {
                    // At the last row the view scrolls to the bottom instead.
                    PJListBox.this.verticalScrollbar.setScrollValue(PJListBox.this.verticalScrollbar.getScrollMaximum());
                }
            }
            else
            {
                final int rank = PJListBox.this.sorter.getRank(this.focusRow);
                if (rank < this.rowCount - 1)
                {
                    newRow = PJListBox.this.sorter.getElementAt(rank + 1);
                    if (PJListBox.this.isSelectionAllowed && !PJListBox.this.areMultiSelAllowed())
                    {
                        PJListBox.this.selManager.deselectRow(this.focusRow, true);
                        PJListBox.this.selManager.toggleRow(newRow);
                    }
                }
                else if (PJListBox.this.hasVertSbar)
                {
                    PJListBox.this.verticalScrollbar.setScrollValue(PJListBox.this.verticalScrollbar.getScrollMaximum());
                }
            }
            // focusRow changes only through focusCellWith below, so with edit false this method
            // only adds lines and moves a single selection.
            PJListBox.this.base.repaint();
            final PJListBoxColumn.Cell cell = this.getCellAt(this.getFocusColumn(), newRow, 1);
            // With edit true the new cell is focused and, if editable, gets an editor.
            if (cell != null && edit)
            {
                this.focusCellWith(cell, false, true);
            }
        }

        /**
         * Mirror of moveDown without adding lines; at the first row the view scrolls to the top.
         */
        void moveUp(final boolean edit)
        {
            int newRow = this.focusRow;
            if (PJListBox.this.sortDirection == 0)
            {
                if (this.focusRow > 0)
                {
                    newRow = this.focusRow - 1;
                    if (PJListBox.this.isSelectionAllowed && !PJListBox.this.areMultiSelAllowed())
                    {
                        PJListBox.this.selManager.deselectRow(this.focusRow, true);
                        PJListBox.this.selManager.toggleRow(newRow);
                    }
                    this.scrollToRow(newRow);
                }
                else if (PJListBox.this.hasVertSbar)
                {
                    PJListBox.this.verticalScrollbar.setScrollValue(0);
                }
            }
            else
            {
                final int rank = PJListBox.this.sorter.getRank(this.focusRow);
                if (rank > 0)
                {
                    newRow = PJListBox.this.sorter.getElementAt(rank - 1);
                    if (PJListBox.this.isSelectionAllowed && !PJListBox.this.areMultiSelAllowed())
                    {
                        PJListBox.this.selManager.deselectRow(this.focusRow, true);
                        PJListBox.this.selManager.toggleRow(newRow);
                    }
                    this.scrollToRow(newRow);
                }
                else if (PJListBox.this.hasVertSbar)
                {
                    PJListBox.this.verticalScrollbar.setScrollValue(0);
                }
            }
            PJListBox.this.base.repaint();
            final PJListBoxColumn.Cell cell = this.getCellAt(this.getFocusColumn(), newRow, 1);
            if (cell != null && edit)
            {
                this.focusCellWith(cell, false, true);
            }
        }

        /**
         * Moves one column right in the same row, or at the last column wraps to column 0 of the
         * next row; stays put when the target cell is missing.
         */
        void moveRight()
        {
            int newRow = this.focusRow;
            int newCol = this.getFocusColumn();
            if (newCol < PJListBox.this.columns.size() - 1)
            {
                ++newCol;
                // A shorter neighbouring column without this row keeps focus where it was.
                if (!this.hasCellAt(newCol, newRow))
                {
                    newCol = this.getFocusColumn();
                    newRow = this.focusRow;
                }
            }
            else if (newRow < this.rowCount - 1)
            {
                // At the last column, wrapping requires a cell at column 0 of the next raw row.
                newCol = 0;
                ++newRow;
                if (this.hasCellAt(newCol, newRow))
                {
                    // moveDown focuses the next row in the current column; newRow then takes the
                    // updated focusRow and column 0 is focused below. Example: with three columns,
                    // focus at column 2 row 4 ends at column 0 row 5.
                    this.moveDown(true);
                }
                else
                {
                    // Without a cell to wrap to, focus stays on the current column and row.
                    newCol = this.getFocusColumn();
                }
                newRow = this.focusRow;
            }
            // The column is brought into view horizontally before focusing it.
            this.scrollToColumn(newCol);
            PJListBox.this.base.repaint();
            final PJListBoxColumn.Cell cell = this.getCellAt(newCol, newRow, 1);
            if (cell != null)
            {
                this.focusCellWith(cell, false, true);
            }
        }

        /**
         * Mirror of moveRight: one column left, or from column 0 to the last column of the
         * previous row through moveUp.
         */
        void moveLeft()
        {
            int newRow = this.focusRow;
            int newCol = this.getFocusColumn();
            if (newCol > 0)
            {
                --newCol;
                if (!this.hasCellAt(newCol, newRow))
                {
                    newCol = this.getFocusColumn();
                    newRow = this.focusRow;
                }
            }
            else if (newRow > 0)
            {
                newCol = PJListBox.this.columns.size() - 1;
                --newRow;
                if (this.hasCellAt(newCol, newRow))
                {
                    this.moveUp(true);
                }
                else
                {
                    newCol = this.getFocusColumn();
                }
                newRow = this.focusRow;
            }
            this.scrollToColumn(newCol);
            PJListBox.this.base.repaint();
            final PJListBoxColumn.Cell cell = this.getCellAt(newCol, newRow, 1);
            if (cell != null)
            {
                this.focusCellWith(cell, false, true);
            }
        }

        /**
         * Scans forward in row-major order from the focus position for a cell in an editable
         * column whose edited flag is clear. Returns null past the last row or when the scan
         * reaches a missing cell. Example: with only column 1 editable, focus at column 1 row 2
         * finds column 1 row 3.
         */
        PJListBoxColumn.Cell findNextEditable()
        {
            int columnIdx = this.getFocusColumn();
            int rowIdx = this.focusRow;
            final int columnCount = PJListBox.this.getColumnCount();
            PJListBoxColumn.Cell cell;
            PJListBoxColumn column;
            // Callers reset focusRow to -1 and the focus column to the column count to restart at
            // the first cell: the first step moves to column 0 of row 0.
            do
            {
                if (columnIdx < columnCount - 1)
                {
                    ++columnIdx;
                }
                else
                {
                    // At the last column of the last row there is nowhere further to go.
                    if (rowIdx >= this.rowCount - 1)
                    {
                        return null;
                    }
                    columnIdx = 0;
                    ++rowIdx;
                }
                column = PJListBox.this.getColumn(columnIdx);
                // getCell returns null for a row beyond the column's cells, which ends the loop.
                cell = column.getCell(rowIdx, 1);
            }
            while (cell != null && (!column.isEditable() || cell.isEdited()));
            return cell;
        }

        /**
         * Mirror of findNextEditable scanning backwards, returning null when it passes the first
         * cell of row 0.
         */
        PJListBoxColumn.Cell findPrevEditable()
        {
            int columnIdx = this.getFocusColumn();
            int rowIdx = this.focusRow;
            final int columnCount = PJListBox.this.getColumnCount();
            PJListBoxColumn.Cell cell;
            PJListBoxColumn column;
            do
            {
                if (columnIdx > 0)
                {
                    --columnIdx;
                }
                else
                {
                    if (rowIdx <= 0)
                    {
                        return null;
                    }
                    columnIdx = columnCount - 1;
                    --rowIdx;
                }
                column = PJListBox.this.getColumn(columnIdx);
                cell = column.getCell(rowIdx, 1);
            }
            while (cell != null && (!column.isEditable || cell.isEdited()));
            return cell;
        }

        /**
         * Opens a fresh editor on the cell, replacing any open one, and gives it keyboard focus.
         */
        void editCell(final PJListBoxColumn.Cell cell)
        {
            if (cell.hasEditor())
            {
                cell.closeEditor();
            }
            int max = cell.getMaxLength();
            // The cell's own limit wins; a zero limit on an unedited cell falls back to the
            // column's field length.
            if (max == 0 && !cell.isEdited())
            {
                max = cell.getColumn().getFieldLength();
            }
            final int type = cell.getColumn().getFieldType();
            // The editor is built with the column's field type and the chosen limit.
            final CellEditor editor = new CellEditor(cell, type, max);
            editor.setText(cell.text);
            // With lines between rows the editor is one pixel shorter so the line stays visible.
            int h = PJListBox.this.getRowHeight();
            if (PJListBox.this.root.hasLineBetwRows)
            {
                --h;
            }
            // Placing it at -panelX cancels a horizontally scrolled column panel, so the editor
            // starts at the column's visible left edge with the column's width.
            editor.setBounds(-cell.column.panelX, 0, cell.column.getWidth(), h);
            cell.attachEditor(editor);
            // Keyboard focus is requested before activeEditor is set, so focus handlers triggered
            // here may still see the previous editor.
            PFocusManager.setFocus(editor);
            this.activeEditor = editor;
            cell.repaint();
            this.focusedCell = cell;
        }

        /**
         * Forgets the editor reference only; detaching from the cell is done by the caller.
         */
        void clearEditor()
        {
            if (this.activeEditor != null)
            {
                this.activeEditor = null;
            }
        }

        /**
         * Refocuses the current position with editing allowed.
         */
        void focusCurrentCell(final boolean editInternal, final boolean allowNewLine)
        {
            this.focusCurrent(editInternal, true, allowNewLine);
        }

        /**
         * Moves focus to the row in the current column and gives keyboard focus to that cell, or
         * to the content pane when the column has no such row.
         */
        private void focusCellInRow(final int row)
        {
            boolean focused = false;
            this.setFocusPosition(this.getFocusColumn(), row, false);
            final PJListBoxColumn column = PJListBox.this.columns.elementAt(this.getFocusColumn());
            final int sizeTmp = column.cells.size();
            if (sizeTmp > 0 && row >= 0 && row < sizeTmp)
            {
                final PJListBoxColumn.Cell cell = column.cells.elementAt(row);
                final Component focusCheck = Plaf.findFocusOwner(cell);
                if (focusCheck != cell)
                {
                    PFocusManager.setFocus(cell);
                }
                else
                {
                    PFocusManager.setFocus(column.cells.elementAt(row));
                }
                focused = true;
            }
            if (!focused)
            {
                PFocusManager.setFocus(PJListBox.this.base);
            }
            PJListBox.this.root.repaint();
        }

        /**
         * Rebuilds focus at the stored position: clamps column and row, handles an empty list,
         * selects in single-select row mode, and in edit mode picks the cell to edit, searching
         * the first editable cell when allowNewLine asks for it. Errors fall back to focusing the
         * pane and are logged.
         */
        void focusCurrent(final boolean editInternal, final boolean edit, final boolean allowNewLine)
        {
            try
            {
                int column = this.getFocusColumn();
                // An out-of-range column falls back to column 0.
                if (column < 0 || column >= PJListBox.this.columns.size())
                {
                    this.setFocusColumn(0);
                    column = this.getFocusColumn();
                }
                final PJListBoxColumn pcol = PJListBox.this.columns.elementAt(column);
                PJListBoxColumn.Cell focusedCell = null;
                // An empty list gets a first line when one may be added; otherwise the pane takes
                // focus.
                if (this.rowCount == 0)
                {
                    if (this.canAddLine())
                    {
                        this.moveDown(true);
                    }
                    else
                    {
                        PFocusManager.setFocus(PJListBox.this.base);
                    }
                    return;
                }
                // The row is clamped to the row count and then to this column's cell count; an
                // empty column leaves it at -1.
                if (this.focusRow >= this.rowCount)
                {
                    this.focusRow = this.rowCount - 1;
                }
                int pColSize = pcol.cells.size();
                if (this.focusRow >= pColSize)
                {
                    this.focusRow = pColSize - 1;
                }
                // Row mode: single-select lists select the focused row, then the row is focused;
                // allowNewLine is passed as the edit flag.
                if (this.mode == 0)
                {
                    if (PJListBox.this.isSelectionAllowed)
                    {
                        if (this.focusRow >= 0 && !PJListBox.this.areMultiSelAllowed()
                                && !PJListBox.this.selManager.containsRow(this.focusRow))
                        {
                            PJListBox.this.selManager.toggleRow(this.focusRow);
                        }
                        this.setFocusPosition(this.getFocusColumn(), this.focusRow, allowNewLine);
                    }
                    this.focusCellInRow(this.focusRow);
                }
                else
                {
                    if (pcol.isEditable())
                    {
                        if (this.focusRow >= 0)
                        {
                            // Without the request for a fresh start, the current cell is kept.
                            if (editInternal || !edit || !allowNewLine)
                            {
                                focusedCell = pcol.cells.elementAt(this.focusRow);
                            }
                            else
                            {
                                // Otherwise the scan restarts at the first cell and focus goes to
                                // the first editable one.
                                this.focusRow = -1;
                                this.setFocusColumn(PJListBox.this.columns.size());
                                focusedCell = this.findNextEditable();
                            }
                        }
                    }
                    else
                    {
                        // In a read-only column, edit requests also look for the first editable
                        // cell but restore the old position when none is found.
                        if (edit)
                        {
                            if (editInternal || !allowNewLine)
                            {
                                focusedCell = pcol.cells.elementAt(this.focusRow);
                            }
                            else
                            {
                                final int row = this.focusRow;
                                final int col = this.focusCol;
                                this.focusRow = -1;
                                this.setFocusColumn(PJListBox.this.columns.size());
                                focusedCell = this.findNextEditable();
                                if (focusedCell == null)
                                {
                                    this.focusRow = row;
                                    this.focusCol = col;
                                }
                            }
                        }
                        // If no editable cell was found, the current cell of this column is used
                        // when it exists.
                        if (focusedCell == null)
                        {
                            pColSize = pcol.cells.size();
                            if (this.focusRow < pColSize && this.focusRow >= 0)
                            {
                                focusedCell = pcol.cells.elementAt(this.focusRow);
                            }
                        }
                    }
                    if (focusedCell != null)
                    {
                        this.focusCellWith(focusedCell, false, true);
                        // Focus goes to the editor when focusCellWith opened one, and is only
                        // requested when that component does not already own it.
                        final JComponent nextFocusOwner = (focusedCell.editor != null) ? focusedCell.editor : focusedCell;
                        if (Plaf.findFocusOwner(nextFocusOwner) != nextFocusOwner)
                        {
                            PFocusManager.setFocus(nextFocusOwner);
                        }
                    }
                    else
                    {
                        PFocusManager.setFocus(PJListBox.this.base);
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure leaves focus on the pane and is logged through the applet.
                PFocusManager.setFocus(PJListBox.this.base);
                PJListBox.this.controller.getPhantomApplet().logInternalProgramError("PJListBox$PJListBoxFocusManager.focusOnCurrentCell",
                        e);
            }
        }

        /**
         * Focuses a cell without keeping other selections and without forcing edit.
         */
        void focusCellOnly(final PJListBoxColumn.Cell cell)
        {
            this.focusCellWith(cell, false, false);
        }

        /**
         * Central focus move: commits the previous editor, updates the selection, moves the stored
         * position and then either opens or refocuses an editor or focuses the cell itself. multi
         * is passed to addRow as its shift argument.
         */
        void focusCellWith(final PJListBoxColumn.Cell cell, final boolean multi, final boolean edit)
        {
            // While focus is prohibited no cell changes focus.
            if (PJListBox.this.isFocusProhibited)
            {
                return;
            }
            final boolean diff = this.focusedCell != cell;
            // Leaving a cell with an open editor commits its text, which may mark a pending edit.
            if (this.activeEditor != null && diff)
            {
                this.activeEditor.getCell().commitEditor(this.activeEditor);
            }
            // Refocusing the same cell with multi keeps its editor as the active one.
            if (multi && !diff)
            {
                this.activeEditor = this.focusedCell.getEditor();
            }
            final int newCol = cell.getColumn().getIndex();
            final int newRow = cell.getRow();
            if (PJListBox.this.isSelectionAllowed)
            {
                // In multi-select mode, moves made for editing leave the selection untouched;
                // other moves go through addRow, which toggles the row when multi is false.
                if (!edit || !PJListBox.this.areMultiSelAllowed())
                {
                    PJListBox.this.selManager.addRow(newRow, multi);
                }
            }
            PJListBox.this.base.repaint();
            // May call back into focusCellWith, which the isProcessing guard turns into a plain
            // position update.
            this.setFocusPosition(newCol, newRow, edit);
            // Editable, unedited cells get an editor: the existing one on a repeat focus, a new
            // one otherwise.
            if (cell.getColumn().isEditable() && !cell.isEdited())
            {
                if (!diff && this.activeEditor != null)
                {
                    if (this.activeEditor != null)
                    {
                        PFocusManager.setFocus(this.activeEditor);
                    }
                }
                else
                {
                    this.editCell(cell);
                }
            }
            else
            {
                // Other cells take keyboard focus themselves.
                PFocusManager.setFocus(cell);
            }
            this.focusedCell = cell;
        }

        /**
         * Focuses the next editable cell after the last column of the given row; in an expandable
         * list lines are added until one is found or no more can be added, while a fixed list
         * returns to the old column.
         */
        void focusLastColumnRow(final int row)
        {
            final int currRow = this.focusRow;
            final int currCol = this.getFocusColumn();
            // Placing focus at the row's last column makes findNextEditable start from the
            // following row.
            this.focusRow = row;
            this.setFocusColumn(PJListBox.this.getColumnCount() - 1);
            boolean canAdd = true;
            while (canAdd)
            {
                final PJListBoxColumn.Cell nextEdit = this.findNextEditable();
                if (nextEdit != null)
                {
                    this.focusCellOnly(nextEdit);
                    break;
                }
                if (!PJListBox.this.isListExpandable)
                {
                    // With nothing further and no expansion, focus goes back to the original
                    // column on the original row.
                    this.setFocusColumn(currCol);
                    this.focusCellOnly(this.getCellAt(this.getFocusColumn(), currRow, 1));
                    break;
                }
                // When no more lines can be added the loop ends without moving focus. Example:
                // with two rows, Enter on row 1 adds a line and then focuses its first editable
                // cell.
                canAdd = this.canAddLine();
                if (canAdd)
                {
                    PJListBox.this.controller.addLine();
                }
            }
        }

        /**
         * Focuses the first displayed row in the current column; in single-select row mode it
         * becomes the selected row.
         */
        void moveFocusToFirst()
        {
            int rowToFocus;
            if (PJListBox.this.sortDirection == 0)
            {
                rowToFocus = 0;
            }
            else
            {
                rowToFocus = PJListBox.this.sorter.getElementAt(0);
            }
            // In single-select mode toggleRow replaces the selection, so the new row ends up
            // selected.
            if (PJListBox.this.isSelectionAllowed && this.mode == 0 && !PJListBox.this.areMultiSelAllowed())
            {
                PJListBox.this.selManager.toggleRow(rowToFocus);
            }
            this.setFocusPosition(this.getFocusColumn(), rowToFocus, false);
        }

        /**
         * Mirror of moveFocusToFirst for the last displayed row.
         */
        void moveFocusToLast()
        {
            int rowToFocus;
            if (PJListBox.this.sortDirection == 0)
            {
                rowToFocus = this.rowCount - 1;
            }
            else
            {
                rowToFocus = PJListBox.this.sorter.getElementAt(this.rowCount - 1);
            }
            if (PJListBox.this.isSelectionAllowed && this.mode == 0 && !PJListBox.this.areMultiSelAllowed())
            {
                PJListBox.this.selManager.toggleRow(rowToFocus);
            }
            this.setFocusPosition(this.getFocusColumn(), rowToFocus, false);
        }

        /**
         * Moves focus up by a page: the number of whole visible rows minus one. Example: a
         * 200-pixel pane with a 23-pixel header and 20-pixel rows gives 177 / 20 - 1 = 7 rows, so
         * row 10 goes to 3 and row 5 to 0.
         */
        void pageUp()
        {
            // The page is measured on the content pane's height below the header and header
            // divider.
            final int height = PJListBox.this.base.getHeight() - PJListBox.this.headerHeight - PJListBox.this.headerColDivHeight;
            int viewHeight = height;
            if (PJListBox.this.hasColSbar)
            {
                viewHeight -= PJListBox.this.horSbarHeight - 1;
            }
            final int numRows = viewHeight / PJListBox.this.getRowHeight() - 1;
            int rowToFocus;
            if (PJListBox.this.sortDirection == 0)
            {
                if (this.focusRow - numRows > 0)
                {
                    rowToFocus = this.focusRow - numRows;
                }
                else
                {
                    rowToFocus = 0;
                }
            }
            else
            {
                // Sorted lists page by rank and map the target rank back to a raw row.
                final int rank = PJListBox.this.sorter.getRank(this.focusRow);
                int targetRank;
                if (rank - numRows > 0)
                {
                    targetRank = rank - numRows;
                }
                else
                {
                    targetRank = 0;
                }
                rowToFocus = PJListBox.this.sorter.getElementAt(targetRank);
            }
            // In row mode the single selection follows; in edit mode the new cell gets an editor
            // when editable and unedited.
            if (this.mode == 0)
            {
                if (PJListBox.this.isSelectionAllowed && !PJListBox.this.areMultiSelAllowed())
                {
                    PJListBox.this.selManager.toggleRow(rowToFocus);
                }
                this.setFocusPosition(this.getFocusColumn(), rowToFocus, false);
            }
            else
            {
                this.setFocusPosition(this.getFocusColumn(), rowToFocus, false);
                final PJListBoxColumn.Cell cell = this.getFocusedCell();
                if (cell.getColumn().isEditable() && !cell.isEdited())
                {
                    this.editCell(cell);
                }
            }
        }

        /**
         * Mirror of pageUp; with 15 rows and a 7-row page, row 10 goes to 14, the last row.
         */
        void pageDown()
        {
            final int height = PJListBox.this.base.getHeight() - PJListBox.this.headerHeight - PJListBox.this.headerColDivHeight;
            int viewHeight = height;
            if (PJListBox.this.hasColSbar)
            {
                viewHeight -= PJListBox.this.horSbarHeight - 1;
            }
            final int numRows = viewHeight / PJListBox.this.getRowHeight() - 1;
            int rowToFocus;
            if (PJListBox.this.sortDirection == 0)
            {
                if (this.rowCount > numRows + this.focusRow)
                {
                    rowToFocus = numRows + this.focusRow;
                }
                else
                {
                    rowToFocus = this.rowCount - 1;
                }
            }
            else
            {
                final int rank = PJListBox.this.sorter.getRank(this.focusRow);
                int targetRank;
                if (this.rowCount > numRows + rank)
                {
                    targetRank = numRows + rank;
                }
                else
                {
                    targetRank = this.rowCount - 1;
                }
                rowToFocus = PJListBox.this.sorter.getElementAt(targetRank);
            }
            if (this.mode == 0)
            {
                if (PJListBox.this.isSelectionAllowed && !PJListBox.this.areMultiSelAllowed())
                {
                    PJListBox.this.selManager.toggleRow(rowToFocus);
                }
                this.setFocusPosition(this.getFocusColumn(), rowToFocus, false);
            }
            else
            {
                this.setFocusPosition(this.getFocusColumn(), rowToFocus, false);
                final PJListBoxColumn.Cell cell = this.getFocusedCell();
                if (cell.getColumn().isEditable() && !cell.isEdited())
                {
                    this.editCell(cell);
                }
            }
        }

        /**
         * Finds the next row whose text in the focus column starts with the given character,
         * ignoring case. It searches after from to the end, then wraps from 0 through from; on
         * success it selects the row, focuses the cell and scrolls to it. Example: rows apple,
         * Banana, berry with from 1 and key b find row 2; from 2 wraps to row 1.
         */
        boolean findRowByPrefix(final int from, final String key)
        {
            boolean result = false;
            // Only the first character of each text is compared, after both sides are upper-cased.
            final String upperPrefix = key.toUpperCase();
            for (int rank = from + 1; rank < this.rowCount; ++rank)
            {
                // Rows are read by raw index from this column's cells.
                final PJListBoxColumn.Cell cell = PJListBox.this.getColumn(this.getFocusColumn()).getCell(rank, 1);
                if (cell != null)
                {
                    final String txt = cell.getText();
                    if (txt != null && txt.length() > 0)
                    {
                        if (txt.substring(0, 1).toUpperCase().equals(upperPrefix))
                        {
                            final int index = cell.getRow();
                            // toggleRow selects in single-select mode but flips the row in
                            // multi-select mode.
                            if (PJListBox.this.root.isSelectionAllowed)
                            {
                                PJListBox.this.selManager.toggleRow(index);
                            }
                            this.focusCellOnly(cell);
                            this.scrollToRow(index);
                            result = true;
                            break;
                        }
                    }
                }
            }
            // The wrap-around pass includes from itself, so the current row is found last.
            if (!result)
            {
                for (int rank = 0; rank <= from; ++rank)
                {
                    if (this.rowCount > 0)
                    {
                        final PJListBoxColumn.Cell cell = PJListBox.this.getColumn(this.getFocusColumn()).getCell(rank, 1);
                        if (cell != null)
                        {
                            final String txt = cell.getText();
                            if (txt != null && txt.length() > 0)
                            {
                                if (txt.substring(0, 1).toUpperCase().equals(upperPrefix))
                                {
                                    final int index = cell.getRow();
                                    if (PJListBox.this.root.isSelectionAllowed)
                                    {
                                        PJListBox.this.selManager.toggleRow(index);
                                    }
                                    this.focusCellOnly(cell);
                                    this.scrollToRow(index);
                                    result = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Scrolls vertically so the given raw row is fully visible, moving by whole rows when
         * scrolling down. Nothing happens without a vertical scrollbar, and column 0 must exist.
         */
        void scrollToRow(int rank)
        {
            if (!PJListBox.this.hasVertSbar)
            {
                return;
            }
            // Sorted rows are scrolled to their displayed rank.
            if (PJListBox.this.sortDirection != 0)
            {
                rank = PJListBox.this.sorter.getRank(rank);
            }
            final int rowHeight = PJListBox.this.getRowHeight();
            final int row1Y = rank * rowHeight;
            final int row2Y = row1Y + rowHeight - 1;
            final int firstHeight = PJListBox.this.getColumn(0).getHeight();
            // Visible height below the header, minus a column scrollbar when present.
            int height = firstHeight - PJListBox.this.headerHeight - PJListBox.this.headerColDivHeight;
            if (PJListBox.this.hasColSbar)
            {
                height -= PJListBox.this.horSbarHeight - 1;
            }
            // The current scroll offset is read back from column 0's panel, which sits at minus
            // the scroll value.
            final int originalY = -PJListBox.this.getColumn(0).columnPanel.getY();
            final int bottomY = height + originalY;
            final int maxScroll = PJListBox.this.verticalScrollbar.getScrollMaximum();
            // A zero or negative bottom means nothing is laid out yet.
            if (bottomY <= 0)
            {
                return;
            }
            int scrollPos;
            if (row2Y >= bottomY)
            {
                // Scrolls down by enough whole rows to show the row's bottom. Example: 20-pixel
                // rows, rank 12 (pixels 240 to 259), height 150 and offset 100 give ((259 - 250 -
                // 1) / 20 + 1) * 20 + 100 = 120.
                final int scrollTo = ((row2Y - bottomY - 1) / rowHeight + 1) * rowHeight + originalY;
                // When the scroll maximum is below the visible bottom, the position is pulled back
                // by the difference, not below 0.
                if (maxScroll < bottomY)
                {
                    scrollPos = Math.max(0, scrollTo - (bottomY - maxScroll));
                }
                else
                {
                    scrollPos = scrollTo;
                }
            }
            else if (row1Y < originalY)
            {
                // A row above the view scrolls to its top edge.
                scrollPos = row1Y;
            }
            else
            {
                // A visible row keeps the current position, with the same pull-back when content
                // is shorter than the view.
                scrollPos = PJListBox.this.verticalScrollbar.getScrollValue();
                if (maxScroll < bottomY)
                {
                    scrollPos = Math.max(0, scrollPos - (bottomY - maxScroll));
                }
            }
            // The bar is also touched when its visible amount no longer matches the height, so its
            // range and enabled state stay current.
            if (scrollPos != PJListBox.this.verticalScrollbar.getScrollValue() || PJListBox.this.verticalScrollbar.getScrollVisibleAmount() != height)
            {
                // Setting scrollPos - 1 first makes the bar fire an adjustment event even when
                // scrollPos equals the current value, as long as it is above 0, so the columns
                // reposition.
                PJListBox.this.verticalScrollbar.setScrollValue(scrollPos - 1);
                PJListBox.this.verticalScrollbar.setScrollValue(scrollPos);
                PJListBox.this.verticalScrollbar.setScrollVisibleAmount(height);
            }
        }

        /**
         * Scrolls horizontally so a column fits: one overflowing the right edge is aligned to it,
         * one starting left of the view is aligned to its left edge. Example: offset 100, width
         * 283, column 300 to 420 gives scroll 420 - 283 = 137.
         */
        void scrollToColumn(final int column)
        {
            if (!PJListBox.this.hasHorSbar)
            {
                return;
            }
            final int width = PJListBox.this.base.getSize().width;
            // scrollX is stored negated, so this gives the current horizontal offset.
            final int offSet = PJListBox.this.base.scrollX * -1;
            if (PJListBox.this.getColsXpos(column) > offSet
                    && PJListBox.this.getColsXpos(column + 1) > offSet + width)
            {
                PJListBox.this.horizontalScrollbar.setScrollValue(PJListBox.this.getColsXpos(column + 1)
                        - PJListBox.this.horizontalScrollbar.getScrollVisibleAmount());
            }
            else if (PJListBox.this.getColsXpos(column) < offSet)
            {
                PJListBox.this.horizontalScrollbar.setScrollValue(PJListBox.this.getColsXpos(column));
            }
        }

        /**
         * Scrolls step by step until the column boundary past x, or before x when moving left,
         * comes into view.
         */
        void scrollToX(final int x)
        {
            if (!PJListBox.this.hasHorSbar)
            {
                return;
            }
            final int width = PJListBox.this.base.getSize().width;
            final int max = PJListBox.this.columns.size();
            int pos = 0;
            final int value = PJListBox.this.horizontalScrollbar.getScrollValue();
            final int step = PJListBox.this.horizontalScrollbar.getScrollUnitIncrement();
            final int extend = PJListBox.this.horizontalScrollbar.getScrollVisibleAmount();
            // x is in body coordinates and compared with the visible window starting at the scroll
            // value.
            if (x > value + width)
            {
                // Finds the first column edge right of x.
                for (int i = 0; i <= max; ++i)
                {
                    pos = PJListBox.this.getColsXpos(i);
                    if (pos > x)
                    {
                        break;
                    }
                }
                int bar = value;
                // Each step is one unit increment; the loop stops once the edge is within the
                // visible amount.
                while (bar < pos - extend)
                {
                    PJListBox.this.horizontalScrollbar.setScrollValue(bar + step);
                    bar = PJListBox.this.horizontalScrollbar.getScrollValue();
                }
            }
            else if (x < value)
            {
                // Finds the last column edge left of x and scrolls left one unit at a time until
                // it shows.
                for (int i = max; i >= 0; --i)
                {
                    pos = PJListBox.this.getColsXpos(i);
                    if (pos < x)
                    {
                        break;
                    }
                }
                int bar = value;
                while (bar > pos)
                {
                    PJListBox.this.horizontalScrollbar.setScrollValue(bar - step);
                    bar = PJListBox.this.horizontalScrollbar.getScrollValue();
                }
            }
        }

        /**
         * Moves Tab or Shift+Tab to the next or previous editable cell and returns true when focus
         * should leave the list instead.
         */
        boolean handleTab(final KeyEvent e)
        {
            boolean result = false;
            if (e.getKeyCode() == KeyEvent.VK_TAB)
            {
                PJListBoxColumn.Cell cell;
                // Shift+Tab searches backwards, plain Tab forwards.
                if (e.isShiftDown())
                {
                    cell = this.findPrevEditable();
                }
                else
                {
                    cell = this.findNextEditable();
                }
                if (cell != null)
                {
                    PJListBox.this.isInternalGrabFocus = true;
                    // In single-select mode the focus passes multi true, so the row becomes
                    // selected without toggling.
                    if (PJListBox.this.isSelectionAllowed && !PJListBox.this.areMultiSelsAllowed)
                    {
                        this.focusCellWith(cell, true, true);
                    }
                    else
                    {
                        this.focusCellWith(cell, false, true);
                    }
                }
                else if (!e.isShiftDown() && this.canAddLine())
                {
                    // At the end going forward, an expandable list adds a line and tries again.
                    PJListBox.this.controller.addLine();
                    cell = this.findNextEditable();
                    // If even the new line has nothing editable, the editor is committed (or focus
                    // reset to the first cell) and focus may leave.
                    if (cell == null)
                    {
                        if (this.activeEditor != null)
                        {
                            this.activeEditor.getCell().commitEditor(this.activeEditor);
                        }
                        else
                        {
                            this.focusRow = 0;
                            this.setFocusColumn(0);
                        }
                        result = true;
                    }
                    else
                    {
                        PJListBox.this.isInternalGrabFocus = true;
                        if (PJListBox.this.isSelectionAllowed && !PJListBox.this.areMultiSelsAllowed)
                        {
                            this.focusCellWith(cell, true, true);
                        }
                        else
                        {
                            this.focusCellWith(cell, false, true);
                        }
                    }
                }
                else if (PJListBox.this.isInternalAutotab)
                {
                    // A Tab sent by autotab at the last cell keeps focus in the list once and
                    // clears the flag.
                    PJListBox.this.isInternalAutotab = false;
                }
                else
                {
                    // Otherwise the open edit is committed, or focus resets to the first cell, and
                    // true lets focus leave.
                    if (this.activeEditor != null)
                    {
                        this.activeEditor.getCell().commitEditor(this.activeEditor);
                    }
                    else
                    {
                        this.focusRow = 0;
                        this.setFocusColumn(0);
                    }
                    result = true;
                }
            }
            return result;
        }

        /**
         * Returns the cell at a column and row, or null when the column does not exist.
         */
        PJListBoxColumn.Cell getCellAt(final int columnIdx, final int rowIdx, final int mode)
        {
            final PJListBoxColumn col = PJListBox.this.getColumn(columnIdx);
            return (col == null) ? null : col.getCell(rowIdx, mode);
        }

        /**
         * True when the list may expand, the controller allows it, and rowCount is below every
         * column's maxLines; maxLines of 10 and 20 with 10 rows give false.
         */
        boolean canAddLine()
        {
            if (PJListBox.this.isListExpandable && PJListBox.this.controller.canExpand())
            {
                for (int i = PJListBox.this.getColumnCount() - 1; i >= 0; --i)
                {
                    if (this.rowCount >= PJListBox.this.getColumn(i).getMaxLines())
                    {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
    }

    /**
     * JScrollBar for the list's own bars that suppresses invalidation while pressed, restores cell
     * focus on release, and enables itself only when there is something to scroll.
     */
    class ListScrollBar extends JScrollBar
    {
        final PJListBox owner;

        ListScrollBar(final PJListBox owner, final int orientation)
        {
            super(orientation);
            this.owner = owner;
            // Same event mask as the list, so processMouseEvent runs without listeners.
            this.enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        }

        @Override
        public void processMouseEvent(final MouseEvent e)
        {
            // During a press the list ignores
            // invalidation; on release focus returns to the focused cell or the pane.
            if (e.getID() == MouseEvent.MOUSE_PRESSED)
            {
                PJListBox.this.ignoreInvalidate = true;
            }
            else if (e.getID() == MouseEvent.MOUSE_RELEASED)
            {
                JComponent focusedComponent;
                if (PJListBox.this.focusManager.getRowCount() > 0)
                {
                    final PJListBoxColumn.Cell focusedCell = PJListBox.this.focusManager.getFocusedCell();
                    focusedComponent = ((focusedCell != null) ? focusedCell : PJListBox.this.base);
                }
                else
                {
                    focusedComponent = PJListBox.this.base;
                }
                // Focus is pushed back only when the list has lost its focus flag.
                if (!PJListBox.this.focusManager.isFocused)
                {
                    PFocusManager.setFocus(focusedComponent);
                }
            }
            super.processMouseEvent(e);
            // Reset after every event, so only the handling of the press itself runs without
            // invalidation.
            PJListBox.this.ignoreInvalidate = false;
        }

        /**
         * Each new visible amount re-evaluates the enabled state. Example: maximum 210 with 150
         * visible enables the bar; maximum 100 with 150 visible disables it.
         */
        @Override
        public void setVisibleAmount(final int visibleAmount)
        {
            super.setVisibleAmount(visibleAmount);
            this.setEnabled(visibleAmount < this.getMaximum());
        }

        /**
         * Under Nimbus the bar stays enabled whatever is requested.
         */
        @Override
        public void setEnabled(final boolean enable)
        {
            if (Plaf.isNimbusLF())
            {
                super.setEnabled(true);
            }
            else
            {
                super.setEnabled(enable);
            }
        }
    }

    /**
     * Holds two kinds of selection: selectedRows, the raw rows highlighted as selected, and a
     * rectangle of columns and displayed rows from Shift clicks or header drags, used for copying
     * and drag export; row -1 in the rectangle stands for the header.
     */
    class SelectionManager
    {
        PJListBox listBox;

        /**
         * Raw row indexes in selection order, with no duplicates in multi-select mode; negative
         * values may appear and are ignored by notifyConnected.
         */
        Vector<Integer> selectedRows = new Vector<Integer>();

        /**
         * Rectangle corners: columns are column indexes, rows are displayed ranks.
         */
        int startCol;

        int startRow;

        int endCol;

        int endRow;

        /**
         * Set once the first corner is fixed; extendDrag grows a range only from an anchor.
         */
        boolean hasAnchor;

        /**
         * True when the rectangle has two corners and should be drawn, copied or dragged.
         */
        boolean hasRange;

        /**
         * True while a Shift press on a header selects whole columns; endRow then spans all rows.
         */
        boolean isWholeColumnSelect;

        /**
         * Set by header selection; isColumnSelected relies on it and keeps the first column as
         * startCol.
         */
        boolean isDragSelecting;

        SelectionManager(final PJListBox listBox)
        {
            this.listBox = listBox;
            this.resetDrag();
        }

        /**
         * Linear search; selections are expected to be short.
         */
        boolean containsRow(final int rank)
        {
            for (final Integer elementAt : this.selectedRows)
            {
                if (elementAt.intValue() == rank)
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Single-select: with exactly one row selected and a different rank, that row is replaced,
         * while a negative rank just clears it; with none selected the rank is appended.
         * Multi-select: a missing row is added, a present row is removed unless shift. Example:
         * {2, 5} with addRow(5, false) gives {2}.
         */
        void addRow(final int rank, final boolean shift)
        {
            if (!PJListBox.this.areMultiSelAllowed())
            {
                if (this.selectedRows.size() == 1)
                {
                    final int elementAt = this.selectedRows.elementAt(0).intValue();
                    // Re-adding the single selected row does nothing.
                    if (elementAt != rank)
                    {
                        this.deselectRow(elementAt, false);
                        // A negative rank in single-select mode clears the selection without
                        // adding.
                        if (rank >= 0)
                        {
                            this.selectedRows.addElement(rank);
                        }
                    }
                }
                else
                {
                    this.selectedRows.addElement(rank);
                }
            }
            else if (!this.containsRow(rank))
            {
                this.selectedRows.addElement(rank);
            }
            else if (!shift)
            {
                // In multi-select mode a present row is removed only when shift is false, making
                // this a toggle.
                this.deselectRow(rank, false);
            }
            this.notifyConnected();
            // Every addRow reports the selection to the controller.
            PJListBox.this.sendUserChange(false, true);
            this.listBox.repaint();
        }

        /**
         * addRow with shift false; in single-select mode that means select.
         */
        void toggleRow(final int rank)
        {
            this.addRow(rank, false);
        }

        /**
         * Removes the first occurrence of rank. Connected controls are refreshed when something
         * was removed and notify is set, or whenever rank was not found; the controller is told
         * only in multi-select mode with notify.
         */
        void deselectRow(final int rank, final boolean notify)
        {
            int index = -1;
            for (int cntRanks = this.selectedRows.size(), counter = 0; counter < cntRanks; ++counter)
            {
                if (this.selectedRows.elementAt(counter).intValue() == rank)
                {
                    index = counter;
                    break;
                }
            }
            if (index != -1)
            {
                this.selectedRows.removeElementAt(index);
                if (notify)
                {
                    this.notifyConnected();
                }
            }
            else
            {
                // A rank that was not selected still refreshes connected controls.
                this.notifyConnected();
            }
            if (PJListBox.this.areMultiSelsAllowed && notify)
            {
                PJListBox.this.sendUserChange(false, true);
            }
            this.listBox.repaint();
        }

        int getSelectedCount()
        {
            return this.selectedRows.size();
        }

        Vector<Integer> getSelectedRows()
        {
            return this.selectedRows;
        }

        /**
         * Clears the list without notifying controls or the controller.
         */
        void clearRows()
        {
            this.selectedRows.removeAllElements();
        }

        /**
         * Clears the flags only; the corner coordinates stay and are ignored until set again.
         */
        void resetDrag()
        {
            this.hasAnchor = false;
            this.hasRange = false;
            this.isWholeColumnSelect = false;
            this.isDragSelecting = false;
        }

        /**
         * True for columns inside a header-driven selection.
         */
        boolean isColumnSelected(final int col)
        {
            return this.isDragSelecting && col >= Math.min(this.startCol, this.endCol) && col <= Math.max(this.startCol, this.endCol);
        }

        /**
         * Rank -1 starts or extends a whole-column selection from a header; otherwise the first
         * call fixes the anchor at that column and displayed rank.
         */
        void startDrag(final int column, final int rank)
        {
            // The first header keeps startCol, and rows span 0 to the last cell of column 0.
            if (rank == -1)
            {
                if (!this.isDragSelecting)
                {
                    this.isDragSelecting = true;
                    this.startCol = column;
                }
                this.endCol = column;
                this.isWholeColumnSelect = true;
                this.startRow = 0;
                // Column 0 must exist, since its cell count bounds the rows.
                this.endRow = PJListBox.this.columns.get(0).cells.size() - 1;
                this.hasAnchor = true;
                this.hasRange = true;
                PJListBox.this.base.repaint();
            }
            else if (!this.hasAnchor)
            {
                // Later calls while an anchor exists leave it unchanged.
                this.startCol = column;
                if (PJListBox.this.sortDirection == 0)
                {
                    this.startRow = rank;
                }
                else
                {
                    // The anchor row is stored as a displayed rank when sorted.
                    this.startRow = PJListBox.this.sorter.getRank(rank);
                }
                this.hasAnchor = true;
            }
        }

        /**
         * In column mode only the end column moves; otherwise the end corner moves and the range
         * becomes visible.
         */
        void extendDrag(final int newColumn, final int newRank)
        {
            if (this.isDragSelecting || this.isWholeColumnSelect)
            {
                this.endCol = newColumn;
                PJListBox.this.base.repaint();
            }
            else if (this.hasAnchor)
            {
                this.endCol = newColumn;
                this.endRow = newRank;
                this.hasRange = true;
                PJListBox.this.base.repaint();
            }
        }

        /**
         * Tests a raw row against the rectangle after converting it to its displayed rank; corners
         * may be in any order. Example: start (1, 2), end (3, 0) contains column 2 row 1.
         */
        boolean isCellSelected(final int col, int row)
        {
            if (this.hasRange)
            {
                if (PJListBox.this.sortDirection != 0)
                {
                    row = PJListBox.this.sorter.getRank(row);
                }
                // Both column orders are handled, and within each both row orders.
                if (this.startCol <= this.endCol && this.startCol <= col && col <= this.endCol)
                {
                    if (this.startRow <= this.endRow && this.startRow <= row && row <= this.endRow)
                    {
                        return true;
                    }
                    if (this.endRow < this.startRow && this.endRow <= row && row <= this.startRow)
                    {
                        return true;
                    }
                }
                else if (this.endCol < this.startCol && this.endCol <= col && col <= this.startCol)
                {
                    if (this.startRow <= this.endRow && this.startRow <= row && row <= this.endRow)
                    {
                        return true;
                    }
                    if (this.endRow < this.startRow && this.endRow <= row && row <= this.startRow)
                    {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Copies the rectangle, or the whole list when there is none, as tab and CRLF separated
         * text.
         */
        void copyToClipboard()
        {
            Plaf.setClipboard(this.buildClipboardText());
        }

        /**
         * Fields are joined with tabs and rows with CRLF; a header row is always followed by CRLF,
         * the last data row is not. Example: headers A and B over rows (1, x) and (2, y) give
         * A\tB\r\n1\tx\r\n2\ty.
         */
        private String buildClipboardText()
        {
            final StringBuilder sb = new StringBuilder();
            final String eol = "\r\n";
            // Without a range the whole list is copied, starting at row -1 so headers come first;
            // this overwrites the corners.
            if (!this.hasRange)
            {
                this.startCol = 0;
                this.endCol = PJListBox.this.columns.size() - 1;
                this.startRow = -1;
                this.endRow = PJListBox.this.getCreatedRowCount() - 1;
            }
            // Corners are swapped in place so loops run upwards; the stored rectangle stays
            // normalised afterwards.
            if (this.startRow > this.endRow)
            {
                final int ftmp = this.startRow;
                this.startRow = this.endRow;
                this.endRow = ftmp;
            }
            if (this.startCol > this.endCol)
            {
                final int etmp = this.startCol;
                this.startCol = this.endCol;
                this.endCol = etmp;
            }
            for (int row = this.startRow; row <= this.endRow; ++row)
            {
                // Row -1 is the header line; a column without a header contributes an empty field
                // but keeps its tab.
                if (row == -1)
                {
                    for (int column = this.startCol; column <= this.endCol; ++column)
                    {
                        final PJListBoxColumn col = PJListBox.this.columns.elementAt(column);
                        if (col.head != null)
                        {
                            sb.append(col.head.text);
                        }
                        if (column < this.endCol)
                        {
                            sb.append('\t');
                        }
                    }
                    sb.append(eol);
                }
                else
                {
                    for (int column = this.startCol; column <= this.endCol; ++column)
                    {
                        this.appendCell(sb, row, column, this.endCol);
                    }
                    // No line end after the last row.
                    if (row < this.endRow)
                    {
                        sb.append(eol);
                    }
                }
            }
            return sb.toString();
        }

        /**
         * Appends one cell's trimmed text plus a tab unless it is the last column; a row this
         * column lacks adds nothing, not even the tab.
         */
        private void appendCell(final StringBuilder sb, final int row, final int col, final int width)
        {
            final PJListBoxColumn column = this.listBox.getColumn(col);
            if (row >= column.cells.size())
            {
                return;
            }
            // The loop accepts digits, '.', ',', '+' and a minus only at the first or last
            // position; anything else stops it early.
            String oneCell = column.getCell(row, 1).getText().trim();
            boolean hasDash = false;
            int depth = 0;
            final int length = oneCell.length();
            // A numeric value with a trailing minus sign is moved to a leading one
            for (; depth < length; ++depth)
            {
                final char c = oneCell.charAt(depth);
                if (c == '-')
                {
                    if (depth != 0 && depth != length - 1)
                    {
                        break;
                    }
                    hasDash = true;
                }
                else if ((c < '0' || c > '9') && c != '.' && c != ',' && c != '+')
                {
                    break;
                }
            }
            // Only a fully numeric text ending in a minus is rewritten: 12.50- becomes -12.50,
            // while -5, 1-2 and abc- stay as they are.
            if (depth == length && hasDash && oneCell.charAt(0) != '-')
            {
                oneCell = '-' + oneCell.substring(0, length - 1);
            }
            sb.append(oneCell);
            if (col < width)
            {
                sb.append('\t');
            }
        }

        /**
         * Enables connected controls when at least one non-negative row is selected and disables
         * them otherwise.
         */
        void notifyConnected()
        {
            boolean hasSel = false;
            final Enumeration ranks = this.selectedRows.elements();
            while (ranks.hasMoreElements())
            {
                if (((Integer) ranks.nextElement()).intValue() >= 0)
                {
                    hasSel = true;
                    break;
                }
            }
            for (int i = 0, size = PJListBox.this.connectedTo.size(); i < size; ++i)
            {
                final EnabledDocumentListener connected = PJListBox.this.connectedTo.elementAt(i);
                connected.setComponentEnabled(hasSel);
            }
        }

        /**
         * Shows a selection the server changed and tells connected controls whether rows are
         * selected.
         */
        void refresh()
        {
            this.notifyConnected();
            this.listBox.repaint();
        }

        /**
         * Follows the deletion of a line: the line leaves the selection and the selected lines
         * after it move up one. Returns true if the deleted line was selected.
         */
        boolean removeLine(final int line)
        {
            // Integer.valueOf makes this Vector.remove(Object), removing the value rather than the
            // element at that index.
            final boolean wasSelected = this.selectedRows.remove(Integer.valueOf(line));
            // Rows after the removed line shift up one; {1, 4, 7} with removeLine(4) becomes {1,
            // 6} and returns true.
            for (int i = 0; i < this.selectedRows.size(); ++i)
            {
                final int row = this.selectedRows.elementAt(i).intValue();
                if (row > line)
                {
                    this.selectedRows.setElementAt(row - 1, i);
                }
            }
            return wasSelected;
        }
    }

    /**
     * Horizontal rule between the header row and the body, one or two gray lines across the body
     * width.
     */
    class HeadColDivider extends JComponent
    {
        final int dividerType;

        HeadColDivider(final int dividerType)
        {
            this.dividerType = dividerType;
            // headerHeight is read here, at construction; type 1 reserves 1 pixel, type 2 reserves
            // 3, and without a header nothing is reserved.
            if (PJListBox.this.headerHeight > 0)
            {
                if (this.dividerType == 1)
                {
                    PJListBox.this.headerColDivHeight = 1;
                }
                else if (this.dividerType == 2)
                {
                    PJListBox.this.headerColDivHeight = 3;
                }
            }
        }

        @Override
        public void doLayout()
        {
            // Spans the whole body width just below the header.
            this.setBounds(0, PJListBox.this.headerHeight, PJListBox.this.root.base.body.getWidth(), PJListBox.this.headerColDivHeight);
        }

        @Override
        public void paint(final Graphics g)
        {
            final Color org = g.getColor();
            final int width = this.getWidth();
            g.setColor(PJListBox.this.root.base.getBodyBackground());
            // The 3-pixel strip is first filled with the body background so earlier drawing does
            // not show through.
            g.fillRect(0, 0, width, 3);
            g.setColor(Color.gray);
            if (this.dividerType == 1)
            {
                g.drawLine(0, 0, width, 0);
            }
            else if (this.dividerType == 2)
            {
                g.drawLine(0, 0, width, 0);
                g.drawLine(0, 2, width, 2);
            }
            g.setColor(org);
        }
    }

    /**
     * Vertical 3-pixel grip at the right edge of a header; dragging it resizes the column when
     * widths are adjustable.
     */
    class HeaderDivider extends JComponent implements MouseListener, MouseMotionListener
    {
        final ContentPane contentPane;

        final int columnIndex;

        final int dividerType;

        HeaderDivider(final int columnIndex, final ContentPane contentPane, final int dividerType, final Color color)
        {
            this.contentPane = contentPane;
            this.columnIndex = columnIndex;
            this.dividerType = dividerType;
            this.setBackground(color);
            this.addMouseListener(this);
            this.addMouseMotionListener(this);
        }

        @Override
        public void doLayout()
        {
            // getColsXpos(i + 1) - 3 is the start of the gap after column i; widths 50 and 80 put
            // divider 0 at x 50.
            this.setBounds(PJListBox.this.getColsXpos(this.columnIndex + 1) - 3, 0, 3, PJListBox.this.headerHeight);
        }

        /**
         * The line is drawn in gray at the strip's middle pixel column.
         */
        @Override
        public void paint(final Graphics g)
        {
            final Color org = g.getColor();
            final int height = this.getHeight();
            g.setColor(this.getBackground());
            g.setColor(Color.gray);
            g.drawLine(1, 0, 1, height);
            g.setColor(org);
        }

        @Override
        public void mouseClicked(final MouseEvent e)
        {
        }

        @Override
        public void mousePressed(final MouseEvent e)
        {
        }

        @Override
        public void mouseReleased(final MouseEvent e)
        {
        }

        /**
         * The resize cursor appears only when widths may be adjusted.
         */
        @Override
        public void mouseEntered(final MouseEvent e)
        {
            if (PJListBox.this.isWidthAdjustable())
            {
                this.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
            }
        }

        @Override
        public void mouseExited(final MouseEvent e)
        {
            if (PJListBox.this.isWidthAdjustable())
            {
                this.setCursor(Cursor.getDefaultCursor());
            }
        }

        /**
         * e.getX() is the pointer's offset from the divider, added to the column's width. Example:
         * width 80 and a drag to x 15 give 95; to x -100 give 0.
         */
        @Override
        public void mouseDragged(final MouseEvent e)
        {
            final int mouseX = e.getX();
            final PJListBoxColumn column = PJListBox.this.getColumn(this.columnIndex);
            final int currentPos = column.getVisualWidth();
            if (PJListBox.this.isWidthAdjustable())
            {
                // A width past the content pane is capped at the pane width minus 4.
                if (mouseX + currentPos > this.contentPane.getWidth())
                {
                    column.setVisualWidth(this.contentPane.getWidth() - 4);
                }
                else if (mouseX > -currentPos)
                {
                    column.setVisualWidth(currentPos + mouseX);
                }
                else
                {
                    column.setVisualWidth(0);
                }
                column.hasBeenDragged = true;
                // All body children are invalidated and the list revalidated so every column and
                // divider moves.
                this.contentPane.invalidateBody();
                PJListBox.this.root.validate();
            }
        }

        @Override
        public void mouseMoved(final MouseEvent e)
        {
        }

        @Override
        public boolean isFocusTraversable()
        {
            return false;
        }
    }

    /**
     * Header for one column: splits its text into words, spaces and line breaks and wraps them to
     * the column width; sortable headers behave like a button that sorts on release, and
     * Shift+press selects whole columns.
     */
    class HeaderCell extends JComponent
    {
        final int columnIndex;

        final ContentPane contentPane;

        final PJListBox listBox;

        /**
         * Sortable headers get a raised border, press feedback and sort on click.
         */
        final boolean sortable;

        /**
         * True while the pointer is pressed inside a sortable header; release inside sorts only
         * then.
         */
        boolean sortArmed;

        /**
         * Remembers a press so re-entering the header while still pressed arms it again.
         */
        boolean wasPressed;

        String text;

        int alignment;

        /**
         * Layout units built by setText; each holds its own measured size and position.
         */
        Vector<HeaderText> segments;

        final boolean isLastColumn;

        HeaderCell(final int index, final boolean sortable, final ContentPane contentPane, final PJListBox listBox, final boolean lastColumn)
        {
            this.segments = new Vector<HeaderText>();
            this.columnIndex = index;
            this.sortable = sortable;
            this.contentPane = contentPane;
            this.listBox = listBox;
            this.isLastColumn = lastColumn;
            // The colours come from ColorMapper by index; sortable and plain headers use different
            // backgrounds.
            this.setBackground(sortable ? ColorMapper.createColor(23) : ColorMapper.createColor(22));
            this.setForeground(ColorMapper.createColor(17));
            // Clicking a header does not take keyboard focus.
            this.setRequestFocusEnabled(false);
            this.enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        }

        /**
         * Handles left-button events; getModifiers is used so entered and exited events during a
         * left drag also match.
         */
        @Override
        public void processMouseEvent(final MouseEvent e)
        {
            if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK)
            {
                if (e.getID() == MouseEvent.MOUSE_PRESSED)
                {
                    // A first press on an unfocused list only sets the focus flag; in a focused
                    // list it may start a drag of a range that includes the header row.
                    if (!this.listBox.hasFocus())
                    {
                        PJListBox.this.focusManager.isFocused = true;
                    }
                    else if (PJListBox.this.startDragIfInside(e, this.columnIndex, -1))
                    {
                        e.consume();
                    }
                    // Shift+press starts or extends whole-column selection; a plain press arms a
                    // sortable header.
                    if (e.isShiftDown())
                    {
                        PJListBox.this.selManager.startDrag(this.columnIndex, -1);
                    }
                    else if (this.sortable)
                    {
                        this.sortArmed = true;
                        this.wasPressed = true;
                        this.repaint();
                        e.consume();
                    }
                    // In a list without cells, a header press also asks for focus, which may
                    // create a first line.
                    if (PJListBox.this.getCreatedRowCount() < 1)
                    {
                        this.listBox.setFocus(false, true, true);
                    }
                }
                else if (e.getID() == MouseEvent.MOUSE_RELEASED)
                {
                    // A Shift release ends column selection mode but keeps the selected columns.
                    if (e.isShiftDown())
                    {
                        PJListBox.this.selManager.isWholeColumnSelect = false;
                    }
                    else
                    {
                        // The point is moved into parent coordinates to compare with getBounds, so
                        // a release outside the header does not sort.
                        final Point p = e.getPoint();
                        p.translate(this.getX(), this.getY());
                        if (this.sortable && this.getBounds().contains(p))
                        {
                            this.wasPressed = false;
                            if (this.sortArmed)
                            {
                                this.listBox.sortOnColumn(this.columnIndex);
                                this.sortArmed = false;
                                this.repaint();
                                e.consume();
                            }
                        }
                    }
                    // After release, focus moves to row 0 of this column when another cell was
                    // focused, and the column receives keyboard focus.
                    if (PJListBox.this.focusManager.getRowCount() > 0)
                    {
                        final PJListBoxColumn col = this.listBox.getColumn(this.columnIndex);
                        final PJListBoxColumn.Cell newFocusedCell = col.getCell(0, 0);
                        final PJListBoxColumn.Cell currFocusedCell = PJListBox.this.focusManager.getFocusedCell();
                        if (currFocusedCell != null && !currFocusedCell.equals(newFocusedCell))
                        {
                            PJListBox.this.focusManager.focusCellOnly(newFocusedCell);
                            PFocusManager.setFocus(col);
                        }
                    }
                }
                else if (e.getID() == MouseEvent.MOUSE_ENTERED && e.isShiftDown())
                {
                    // Entering another header with Shift held extends the column selection to it.
                    PJListBox.this.selManager.extendDrag(this.columnIndex, -1);
                }
                // Leaving disarms the button look; re-entering while still pressed arms it again.
                if (e.getID() == MouseEvent.MOUSE_EXITED)
                {
                    if (this.sortable && this.sortArmed)
                    {
                        this.sortArmed = false;
                        this.repaint();
                        e.consume();
                    }
                }
                else if (e.getID() == MouseEvent.MOUSE_ENTERED && this.sortable && !this.sortArmed && this.wasPressed)
                {
                    this.sortArmed = true;
                    this.repaint();
                    e.consume();
                }
            }
            super.processMouseEvent(e);
        }

        @Override
        public void processMouseMotionEvent(final MouseEvent e)
        {
            // x is turned into list coordinates to find the column reached.
            if (e.getID() == MouseEvent.MOUSE_DRAGGED && PJListBox.this.selManager.isWholeColumnSelect && PJListBox.this.selManager.hasAnchor)
            {
                // Example: widths 50 and 80 with one divider, dragging at x 70 in header 0 gives
                // 70 >= 53, so column 1 is reached; 70 < 133 stops it there.
                final int valueX = e.getX() + PJListBox.this.getColsXpos(this.columnIndex);
                int columnIdx = this.columnIndex;
                if (valueX >= PJListBox.this.getColsXpos(columnIdx))
                {
                    while (columnIdx < PJListBox.this.getColumnCount() && valueX >= PJListBox.this.getColsXpos(columnIdx + 1))
                    {
                        ++columnIdx;
                    }
                }
                else if (valueX < PJListBox.this.getColsXpos(columnIdx))
                {
                    while (columnIdx > 0 && valueX < PJListBox.this.getColsXpos(columnIdx))
                    {
                        --columnIdx;
                    }
                }
                PJListBox.this.selManager.extendDrag(columnIdx, -1);
            }
        }

        /**
         * Splits text into segments: each word, each single space, and each line ending on CR, LF,
         * CRLF or LFCR, with the segment before a line ending marked lineBreak. Example: Net
         * amount\r\nEUR gives Net, a space, amount (lineBreak) and EUR.
         */
        void setText(final String text)
        {
            this.text = text;
            this.segments.removeAllElements();
            int lastEol = 0;
            int i = 0;
            final int cnt = text.length();
            while (i < cnt)
            {
                final char c = text.charAt(i);
                // Consecutive spaces produce empty segments between them, e.g. a, space, empty,
                // space, b.
                if (c == ' ')
                {
                    this.segments.addElement(new HeaderText(this, text.substring(lastEol, i)));
                    this.segments.addElement(new HeaderText(this, text.substring(i, i + 1)));
                    lastEol = i + 1;
                }
                else if ((c == '\n' || c == '\r') && i >= lastEol)
                {
                    this.segments.addElement(new HeaderText(this, text.substring(lastEol, i)));
                    // The lineBreak mark forces the next segment onto a new line during layout.
                    this.segments.elementAt(this.segments.size() - 1).lineBreak = true;
                    lastEol = i + 1;
                    final char nc = (lastEol < cnt) ? text.charAt(lastEol) : '\0';
                    // A two-character line ending is consumed as one; the second character is then
                    // skipped because i < lastEol.
                    if ((nc == '\r' || nc == '\n') && nc != c)
                    {
                        ++lastEol;
                    }
                }
                ++i;
            }
            if (i > lastEol)
            {
                this.segments.addElement(new HeaderText(this, text.substring(lastEol, i)));
            }
            // Text changes re-run layout at once with the current segments.
            this.doLayout();
            this.repaint();
        }

        /**
         * Returns null for any index outside the segment list.
         */
        HeaderText getSegment(final int index)
        {
            return (index >= 0 && index < this.segments.size()) ? this.segments.elementAt(index) : null;
        }

        void setAlignment(final int newAlignment)
        {
            this.alignment = newAlignment;
        }

        /**
         * Places the header over its column, overlapping neighbours by a pixel, then wraps
         * segments into lines: a segment stays on the current line when the line is empty, it
         * fits, or it is a space.
         */
        @Override
        public void doLayout()
        {
            int rightGap = 0;
            final int columnXpos = this.listBox.getColsXpos(this.columnIndex);
            int columnWidth;
            if (this.isLastColumn)
            {
                columnWidth = this.listBox.getColumn(this.columnIndex).getVisualWidth() + (PJListBox.needsLFAdjust() ? 1 : 0);
                if (!PJListBox.this.lastColumnXtend)
                {
                    // rightGap works out to -3, or -2 when needsLFAdjust, and layoutSegments
                    // subtracts it, so right-aligned text in a non-extending last header moves
                    // that far right.
                    rightGap = columnWidth - this.listBox.getColumn(this.columnIndex).getVisualWidth() - 3;
                }
            }
            else
            {
                columnWidth = this.listBox.getColumn(this.columnIndex).getVisualWidth();
            }
            // The first header starts at the column edge; others start one pixel left and are two
            // pixels wider, overlapping the divider gap.
            this.setBounds(columnXpos - ((this.columnIndex == 0) ? 0 : 1), 0,
                    columnWidth + ((this.columnIndex == 0) ? 1 : 2)
                    - ((this.isLastColumn && !PJListBox.this.lastColumnXtend) ? 1 : 0), this.listBox.headerHeight);
            final Insets insets = this.getInsets();
            // Two pixels are kept free besides the insets.
            final int usableWidth = columnWidth - (insets.left + insets.right) - 2;
            final int len = this.segments.size();
            int itemX = 0;
            int itemY = insets.top;
            int itemHeight = 0;
            int startIndex = 0;
            boolean forceLine = false;
            for (int i = 0; i < len; ++i)
            {
                final HeaderText item = this.getSegment(i);
                final int w = item.width;
                // Spaces always stay on the current line, so lines never start with a space pushed
                // over from the previous one.
                if (!forceLine && (itemX == 0 || itemX + w <= usableWidth || item.text.equals(" ")))
                {
                    itemX += w;
                    itemHeight = Math.max(itemHeight, item.ascent);
                }
                else
                {
                    // A full line is placed with its leftover width, then a new line starts with
                    // this segment.
                    this.layoutSegments(insets.left, itemY, usableWidth - itemX, itemHeight, startIndex, i, rightGap);
                    itemX = w;
                    // The line advance uses the larger of the tallest ascent so far and this
                    // segment's height, plus the list's height offset.
                    itemY += Math.max(itemHeight, item.height) + PJListBox.this.getFontHeightOffset();
                    startIndex = i;
                }
                forceLine = item.lineBreak;
            }
            // The last line is always placed after the loop.
            this.layoutSegments(insets.left, itemY, usableWidth - itemX, itemHeight, startIndex, len, rightGap);
        }

        /**
         * Positions one line's segments horizontally: alignment 1 shifts one pixel right, 3
         * centres on the leftover width, 2 pushes right, other values start at the left edge.
         */
        void layoutSegments(final int itemX, final int itemY, final int leftOver, final int itemHeight, final int startIndex,
                final int endIndex, final int rightGap)
        {
            if (endIndex <= startIndex)
            {
                return;
            }
            int x = itemX;
            if (this.alignment == 1)
            {
                ++x;
            }
            else if (this.alignment == 3)
            {
                // A trailing space's width is counted in the line but invisible, so half of it (or
                // all of it for right alignment) is added back.
                x += leftOver / 2;
                final HeaderText segment = this.getSegment(endIndex - 1);
                if (segment.text.equals(" "))
                {
                    x += segment.width / 2;
                }
            }
            else if (this.alignment == 2)
            {
                x += leftOver - 2 - rightGap;
                final HeaderText segment = this.getSegment(endIndex - 1);
                if (segment.text.equals(" "))
                {
                    x += segment.width;
                }
            }
            for (int j = startIndex; j < endIndex; ++j)
            {
                final HeaderText item = this.getSegment(j);
                item.posX = x;
                item.posY = itemY;
                x += item.width;
            }
        }

        /**
         * Paints the background (a ColorMapper colour while the column is selected), the text
         * segments and, for sortable headers, a bevel that swaps its light and dark edges while
         * armed.
         */
        @Override
        public void paint(final Graphics g)
        {
            final boolean selected = PJListBox.this.selManager.isColumnSelected(this.columnIndex);
            final Color org = g.getColor();
            g.setColor(selected ? ColorMapper.createColor(15) : this.getBackground());
            final int height = this.getHeight();
            final int width = this.getWidth();
            g.fillRect(0, 0, width, height);
            for (int i = 0, len = this.segments.size(); i < len; ++i)
            {
                final HeaderText item = this.getSegment(i);
                item.paintText(g);
            }
            if (this.sortable)
            {
                final int ylow = height - 1;
                final int xhigh = width - 1;
                if (!this.sortArmed)
                {
                    g.setColor(ColorMapper.createColor(22));
                    g.drawLine(0, 0, width, 0);
                    g.drawLine(0, 0, 0, height);
                    g.setColor(ColorMapper.createColor(24));
                    g.drawLine(1, ylow, width, ylow);
                    g.drawLine(xhigh, 1, xhigh, ylow);
                }
                else
                {
                    g.setColor(ColorMapper.createColor(24));
                    g.drawLine(0, 0, width, 0);
                    g.drawLine(0, 0, 0, height);
                    g.setColor(ColorMapper.createColor(22));
                    g.drawLine(1, ylow, width, ylow);
                    g.drawLine(xhigh, 1, xhigh, ylow);
                }
            }
            g.setColor(org);
        }

        @Override
        public boolean isFocusTraversable()
        {
            return false;
        }

        /**
         * One word, space or empty segment of a header's text, with its measured size and laid-out
         * position.
         */
        class HeaderText
        {
            HeaderCell header;

            String text;

            boolean lineBreak;

            int posX;

            int posY;

            int width;

            int height;

            int ascent;

            /**
             * Width and ascent are measured once here with the header's current font, so the font
             * must be set before setText.
             */
            HeaderText(final HeaderCell header2, final String text)
            {
                this.header = header2;
                this.text = text;
                final FontMetrics fontMetrics = header2.getFontMetrics(header2.getFont());
                if (fontMetrics != null)
                {
                    this.width = fontMetrics.stringWidth(text);
                    this.ascent = FontManager.getInstance().getFontAscent(fontMetrics);
                    this.height = this.ascent + FontManager.getInstance().getFontDescent(fontMetrics);
                }
            }

            void paintText(final Graphics g)
            {
                final Color org = g.getColor();
                g.setColor(this.header.getForeground());
                g.setFont(this.header.getFont());
                // Sortable header text sits 2 pixels lower and shifts one more pixel right and
                // down while armed, giving a pressed look.
                if (this.header.sortable)
                {
                    final int pressedPos = this.header.sortArmed ? 2 : 1;
                    Plaf.drawString(g, this.text, this.posX + pressedPos, this.posY + this.ascent + pressedPos + 2);
                }
                else
                {
                    Plaf.drawString(g, this.text, this.posX, this.posY + this.ascent);
                }
                g.setColor(org);
            }
        }
    }

    /**
     * 3-pixel strip in the gap after a body column; draws single or double lines, joins the row
     * lines across the gap, lets a middle or right press focus the row, and resizes the column on
     * drag.
     */
    class ColumnDivider extends JComponent implements MouseListener, MouseMotionListener
    {
        final int columnIndex;

        final ContentPane contentPane;

        final int dividerType;

        ColumnDivider(final int columnIndex, final ContentPane contentPane, final int dividerType)
        {
            this.columnIndex = columnIndex;
            this.contentPane = contentPane;
            this.dividerType = dividerType;
            this.addMouseListener(this);
            this.addMouseMotionListener(this);
        }

        @Override
        public void doLayout()
        {
            // Starts below the header and divider, as tall as the content pane.
            this.setBounds(PJListBox.this.getColsXpos(this.columnIndex + 1) - 3,
                    PJListBox.this.headerHeight + PJListBox.this.headerColDivHeight, 3, this.contentPane.getHeight());
        }

        @Override
        public void paint(final Graphics g)
        {
            final Color org = g.getColor();
            final int height = this.getHeight();
            g.setColor(this.contentPane.getBodyBackground());
            g.setColor(Color.gray);
            // Type 1 draws one line in the middle; type 2 draws the two outer lines, with the
            // right one stopping where a column scrollbar begins.
            if (this.dividerType == 1)
            {
                g.drawLine(1, 0, 1, height);
            }
            else if (this.dividerType == 2)
            {
                // Top of the column scrollbar area, measured within this strip.
                final int sbarTop = height - PJListBox.this.headerHeight - PJListBox.this.headerColDivHeight - PJListBox.this.horSbarHeight;
                g.drawLine(0, 0, 0, height);
                g.drawLine(2, 0, 2, PJListBox.this.hasColSbar ? sbarTop + 1 : height);
                if (PJListBox.this.hasColSbar)
                {
                    g.drawLine(1, sbarTop + 1, 1, height);
                }
            }
            // Row line stubs across the gap keep the lines between rows continuous; the first one
            // moves up with the scroll remainder like the columns' lines.
            if (PJListBox.this.hasLineBetwRows && !PJListBox.this.hasColSbar)
            {
                g.setColor(Color.gray);
                final int rowHeight = PJListBox.this.root.getRowHeight();
                final int rowH = PJListBox.this.getRowHeight();
                int y1;
                if (PJListBox.this.verticalScrollbar != null)
                {
                    final int bias = PJListBox.this.verticalScrollbar.getScrollValue();
                    y1 = rowHeight - 1 - bias % rowH;
                }
                else
                {
                    y1 = rowHeight - 1;
                }
                int y2 = y1;
                final int horSbarAdj = height - PJListBox.this.horSbarHeight;
                // No more stubs than column 0 has cells, and none below the bottom scrollbar
                // height.
                for (int i = 0, cnt = PJListBox.this.getColumn(0).cells.size(); i < cnt; ++i)
                {
                    if (y2 >= horSbarAdj)
                    {
                        break;
                    }
                    g.drawLine(0, y2, 2, y2);
                    y2 += rowH;
                }
            }
            g.setColor(org);
        }

        @Override
        public void mouseClicked(final MouseEvent e)
        {
        }

        @Override
        public void mousePressed(final MouseEvent e)
        {
            final int mods = e.getModifiersEx();
            // Only middle or right presses focus a row here.
            if ((mods & (InputEvent.BUTTON2_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK)) != 0x0)
            {
                if (!PJListBox.this.root.hasFocus())
                {
                    PJListBox.this.focusManager.isFocused = true;
                }
                else
                {
                    PJListBox.this.isInternalGrabFocus = true;
                }
                if (e.getClickCount() == 1)
                {
                    // The clicked row is the pointer's y plus the scroll value divided by row
                    // height; y 45, scroll 60 and height 20 give row 5.
                    final int clickRow = (e.getY() + PJListBox.this.verticalScrollbar.getScrollValue()) / PJListBox.this.getRowHeight();
                    final PJListBoxColumn.Cell cell = PJListBox.this.getColumn(this.columnIndex).getCell(clickRow, 0);
                    if (cell != null)
                    {
                        PJListBox.this.focusManager.focusCellWith(cell, true, false);
                    }
                }
                // The internal-grab flag is cleared again after the focus change.
                PJListBox.this.isInternalGrabFocus = false;
            }
        }

        @Override
        public void mouseReleased(final MouseEvent e)
        {
        }

        @Override
        public void mouseEntered(final MouseEvent e)
        {
            if (PJListBox.this.isWidthAdjustable())
            {
                this.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
            }
        }

        @Override
        public void mouseExited(final MouseEvent e)
        {
            if (PJListBox.this.isWidthAdjustable())
            {
                this.setCursor(Cursor.getDefaultCursor());
            }
        }

        /**
         * Resizes like the header divider; without a horizontal scrollbar the last column shrinks
         * or grows by the same amount, keeping the total width. Example: widening column 0 by 10
         * narrows the last column by 10.
         */
        @Override
        public void mouseDragged(final MouseEvent e)
        {
            final int mouseX = e.getX();
            final PJListBoxColumn column = PJListBox.this.root.getColumn(this.columnIndex);
            final PJListBoxColumn columnLast = PJListBox.this.root.getColumn(PJListBox.this.getColumnCount() - 1);
            final int currentPos = column.getVisualWidth();
            if (PJListBox.this.isWidthAdjustable())
            {
                if (mouseX + currentPos > this.contentPane.getWidth())
                {
                    column.setVisualWidth(this.contentPane.getWidth() - 4);
                }
                else if (mouseX > currentPos * -1)
                {
                    column.setVisualWidth(currentPos + mouseX);
                    if (!PJListBox.this.hasHorSbar)
                    {
                        columnLast.setVisualWidth(columnLast.getVisualWidth() - mouseX);
                    }
                }
                else
                {
                    column.setVisualWidth(0);
                }
                column.hasBeenDragged = true;
                PJListBox.this.root.validate();
            }
        }

        @Override
        public void mouseMoved(final MouseEvent e)
        {
        }

        @Override
        public boolean isFocusTraversable()
        {
            return false;
        }
    }

    /**
     * Text field placed inside a cell while it is edited; it records whether its text changed,
     * collapses instead of closing on temporary focus loss, commits on other focus loss, and
     * handles navigation keys and autotab itself.
     */
    class CellEditor extends JTextField implements DocumentListener
    {
        PJListBoxColumn.Cell cell;

        /**
         * Installed as a key listener with the field type and limit; it runs before
         * processKeyEvent's own handling in the default branch.
         */
        TextAreaKeyHandler keyHandler;

        /**
         * Set by any document change; cleared by setText and by Cell.commitEditorText, so
         * programmatic text never counts as a user change.
         */
        boolean textChanged;

        /**
         * Typed characters that bring the unselected text length to this value trigger an
         * automatic Tab when the column has autotab.
         */
        int autotabLength;

        boolean mousePressed;

        /**
         * Height restored by setExpanded(true) after a collapse to zero.
         */
        int savedHeight;

        /**
         * Set by Cell.detachEditor while the editor has focus; removal then happens at the next
         * permanent focus loss.
         */
        boolean removeWhenFocusLost;

        /**
         * Present only when the applet's editSettings is 2.
         */
        final UndoManager undoManager;

        /**
         * Tells the next paint to mark the whole editor dirty.
         */
        boolean needsRepaint;

        CellEditor(final PJListBoxColumn.Cell cell, int fieldType, final int maxLength)
        {
            // maxLength is the JTextField column count here, which sets its preferred width; it is
            // also kept as the autotab length.
            super(maxLength);
            this.cell = cell;
            this.autotabLength = maxLength;
            // The wide caret is installed at creation and again on each re-expansion.
            WideCaret.install(this);
            this.setBorder(new EmptyBorder(0, 0, 0, 0));
            this.enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
            // The field type is offset by 128 before it reaches the key handler.
            fieldType += 128;
            this.keyHandler = new TextAreaKeyHandler(this, fieldType, maxLength);
            this.addKeyListener(this.keyHandler);
            this.textChanged = false;
            if (cell.column.setCursorAtBeginning)
            {
                this.setCaretPosition(0);
            }
            // The document listener is added after construction so the empty initial state does
            // not count as a change.
            this.getDocument().addDocumentListener(this);
            UndoManager um = null;
            if (PJListBox.this.controller.getPhantomApplet().editSettings == 2)
            {
                um = new UndoManager();
                this.getDocument().addUndoableEditListener(um);
            }
            this.undoManager = um;
        }

        @Override
        public void changedUpdate(final DocumentEvent e)
        {
            this.textChanged = true;
        }

        @Override
        public void insertUpdate(final DocumentEvent e)
        {
            this.textChanged = true;
        }

        @Override
        public void removeUpdate(final DocumentEvent e)
        {
            this.textChanged = true;
        }

        /**
         * Replaces the text without leaving undo history or a change mark; a focused editor
         * reapplies the column's caret and selection rules.
         */
        @Override
        public void setText(final String e)
        {
            // Edits are discarded before and after, so neither the old history nor the replacement
            // itself can be undone.
            if (this.undoManager != null)
            {
                this.undoManager.discardAllEdits();
            }
            super.setText(e);
            if (this.hasFocus())
            {
                this.selectTextOnFocus();
            }
            this.textChanged = false;
            if (this.undoManager != null)
            {
                this.undoManager.discardAllEdits();
            }
        }

        /**
         * Applies the column's rules: caret at start with select-all selects everything with the
         * caret at the start; caret at start alone puts it at 0; select-all alone selects all;
         * neither puts the caret at the end.
         */
        private void selectTextOnFocus()
        {
            final boolean doSelectAll = this.cell.column.doSelectAll;
            final int i = this.getText().length();
            if (this.cell.column.setCursorAtBeginning)
            {
                if (doSelectAll)
                {
                    this.setCaretPosition(i);
                    this.moveCaretPosition(0);
                }
                else
                {
                    this.setCaretPosition(0);
                }
            }
            else if (doSelectAll)
            {
                this.selectAll();
            }
            else
            {
                this.setCaretPosition(i);
            }
        }

        /**
         * Pasting is delegated to the shared entry-field helper.
         */
        @Override
        public void paste()
        {
            PJEntryField.paste(this);
        }

        /**
         * Collapsing sets height 0 while remembering the old height; expanding from 0 restores it
         * and reinstalls the caret.
         */
        void setExpanded(final boolean on)
        {
            final int height = this.getHeight();
            if (on)
            {
                if (height == 0)
                {
                    this.setSize(this.getWidth(), this.savedHeight);
                    WideCaret.install(this);
                }
                else
                {
                    this.savedHeight = height;
                }
                this.invalidate();
            }
            else
            {
                // A height already at 0 is not saved, so the last non-zero height survives
                // repeated collapses.
                this.setSize(this.getWidth(), 0);
                if (height > 0)
                {
                    this.savedHeight = height;
                }
            }
        }

        /**
         * Expanded means visible with a non-zero height.
         */
        boolean isExpanded()
        {
            return this.isVisible() && this.getHeight() > 0;
        }

        PJListBoxColumn.Cell getCell()
        {
            return this.cell;
        }

        boolean hasTextChanged()
        {
            return this.textChanged;
        }

        @Override
        public boolean isFocusTraversable()
        {
            return true;
        }

        /**
         * Handles focus changes after the text field's own handling: focus loss collapses or
         * commits, pending removal completes, and focus gain re-expands and reselects text.
         */
        @Override
        public void processFocusEvent(final FocusEvent e)
        {
            super.processFocusEvent(e);
            if (e.getID() == FocusEvent.FOCUS_LOST)
            {
                // Focus losses before the list's first paint are ignored.
                if (PJListBox.this.isInitialEFFocus)
                {
                    return;
                }
                if (this.isExpanded())
                {
                    // Temporary loss, or any loss once one was temporary, collapses the editor
                    // without committing, drops the list's focus and tells the controller.
                    if (e.isTemporary() || PJListBox.this.isTemporaryLoosingFocus)
                    {
                        PJListBox.this.isTemporaryLoosingFocus = true;
                        this.setExpanded(false);
                        PJListBox.this.removeFocus();
                        this.cell.repaint();
                        PJListBox.this.controller.focusLost();
                    }
                    else
                    {
                        // A permanent loss commits the text, which may detach this editor, and
                        // drops the list's focus.
                        PJListBox.this.isInternalGrabFocus = false;
                        this.cell.commitEditor(this);
                        PJListBox.this.removeFocus();
                    }
                    // An editor detached while focused is hidden, committed and removed from its
                    // cell now.
                    if (this.removeWhenFocusLost)
                    {
                        this.removeWhenFocusLost = false;
                        PJListBox.this.isInternalGrabFocus = false;
                        this.setVisible(false);
                        final Container parent = this.getParent();
                        if (parent != null)
                        {
                            this.cell.commitEditor(this);
                            parent.remove(this);
                        }
                        return;
                    }
                }
            }
            if (e.getID() == FocusEvent.FOCUS_GAINED)
            {
                // Regaining focus while collapsed re-expands, clears the temporary-loss mark and
                // reports focus to the controller.
                if (!this.isExpanded())
                {
                    this.setExpanded(true);
                    this.invalidate();
                    this.repaint();
                    PJListBox.this.isTemporaryLoosingFocus = false;
                    PJListBox.this.controller.focusGained(true);
                }
                // Caret and selection are reapplied on every focus gain.
                this.selectTextOnFocus();
                PJListBox.this.controller.focusGained();
            }
        }

        /**
         * Handles editor keys: Page, Up and Down commit and move, End, Home and Tab go straight to
         * the text field, Enter may jump to the next row, and other keys may trigger autotab.
         */
        @Override
        public void processKeyEvent(final KeyEvent e)
        {
            // While the session is locked every key is dropped, including typing.
            if (PJListBox.this.controller.getSessionManager().isSessionLocked())
            {
                return;
            }
            final boolean isPressed = e.getID() == KeyEvent.KEY_PRESSED;
            final boolean isTyped = e.getID() == KeyEvent.KEY_TYPED;
            final boolean isShift = e.isShiftDown();
            final boolean isAlt = e.isAltDown();
            final boolean isCntl = e.isControlDown();
            final boolean isMeta = e.isMetaDown();
            switch (e.getKeyCode())
            {
                case KeyEvent.VK_PAGE_UP:
                {
                    if (!isPressed)
                    {
                        break;
                    }
                    // The text is committed before any paging so the edit is not lost when focus
                    // moves.
                    this.cell.commitEditor(this);
                    // Same modifier rule as the list: depending on doSendPgUpDownToHost, one
                    // combination issues action event 10 after refocusing the cell, the other
                    // pages up.
                    if ((isCntl && !isMeta && !isShift && !isAlt && !PJListBox.this.doSendPgUpDownToHost)
                            || (!isCntl && !isMeta && !isShift && !isAlt && PJListBox.this.doSendPgUpDownToHost))
                    {
                        e.consume();
                        PJListBox.this.focusManager.focusCurrentCell(false, false);
                        if (PJListBox.this.controller != null)
                        {
                            PJListBox.this.controller.issueActionEvent(10);
                        }
                        break;
                    }
                    if ((isCntl && !isMeta && !isShift && !isAlt && PJListBox.this.doSendPgUpDownToHost)
                            || (!isCntl && !isMeta && !isShift && !isAlt && !PJListBox.this.doSendPgUpDownToHost))
                    {
                        e.consume();
                        PJListBox.this.focusManager.pageUp();
                        break;
                    }
                    break;
                }
                case KeyEvent.VK_PAGE_DOWN:
                {
                    if (!isPressed)
                    {
                        break;
                    }
                    this.cell.commitEditor(this);
                    if ((isCntl && !isMeta && !isShift && !isAlt && !PJListBox.this.doSendPgUpDownToHost)
                            || (!isCntl && !isMeta && !isShift && !isAlt && PJListBox.this.doSendPgUpDownToHost))
                    {
                        e.consume();
                        PJListBox.this.focusManager.focusCurrentCell(false, false);
                        if (PJListBox.this.controller != null)
                        {
                            PJListBox.this.controller.issueActionEvent(11);
                        }
                        break;
                    }
                    if ((isCntl && !isMeta && !isShift && !isAlt && PJListBox.this.doSendPgUpDownToHost)
                            || (!isCntl && !isMeta && !isShift && !isAlt && !PJListBox.this.doSendPgUpDownToHost))
                    {
                        e.consume();
                        PJListBox.this.focusManager.pageDown();
                        break;
                    }
                    break;
                }
                case KeyEvent.VK_UP:
                {
                    // Up only acts below the first displayed row; on row 0 it does nothing.
                    if (!isPressed || this.cell.displayRow <= 0)
                    {
                        break;
                    }
                    this.cell.commitEditor(this);
                    e.consume();
                    PJListBox.this.focusManager.moveUp(true);
                    break;
                }
                case KeyEvent.VK_DOWN:
                {
                    if (!isPressed)
                    {
                        break;
                    }
                    // On the last displayed row, Down stops when any column has reached its
                    // maxLines, since no line could be added.
                    final int numRows = PJListBox.this.focusManager.rowCount;
                    if (this.cell.displayRow >= numRows - 1)
                    {
                        boolean atMaxLines = false;
                        for (int cntCol = PJListBox.this.getColumnCount(), depth = 0; depth < cntCol; ++depth)
                        {
                            if (!atMaxLines && numRows >= PJListBox.this.getColumn(depth).getMaxLines())
                            {
                                atMaxLines = true;
                            }
                        }
                        if (atMaxLines)
                        {
                            break;
                        }
                    }
                    // Otherwise the edit is committed and focus moves down, which may add a line
                    // in an expandable list.
                    this.cell.commitEditor(this);
                    e.consume();
                    PJListBox.this.focusManager.moveDown(true);
                    break;
                }
                // These keys are left to the text field and its key listeners.
                case KeyEvent.VK_END:
                case KeyEvent.VK_HOME:
                case KeyEvent.VK_TAB:
                {
                    super.processKeyEvent(e);
                    break;
                }
                case KeyEvent.VK_ENTER:
                {
                    if (!isPressed)
                    {
                        break;
                    }
                    // Ctrl+Enter, or Enter when enterPerformsNewLine, commits and jumps past the
                    // end of this cell's raw row.
                    if (PJListBox.this.enterPerformsNewLine || e.isControlDown())
                    {
                        this.cell.commitEditor(this);
                        e.consume();
                        PJListBox.this.focusManager.focusLastColumnRow(this.cell.getRow());
                    }
                    else
                    {
                        super.processKeyEvent(e);
                    }
                    break;
                }
                default:
                {
                    // The text field handles the key first, so the length check below sees the
                    // updated text.
                    super.processKeyEvent(e);
                    // Only typed characters, whose key code is VK_UNDEFINED, trigger autotab.
                    if (isTyped && e.getKeyCode() == KeyEvent.VK_UNDEFINED)
                    {
                        final String selText = this.getSelectedText();
                        final int selLen = (selText != null) ? selText.length() : 0;
                        final int curLen = this.getText().length();
                        // Selected text is not counted. Example: limit 4 and text 123 becomes 1234
                        // after typing, so 4 - 0 >= 4 sends a Tab.
                        if (curLen - selLen >= this.autotabLength && this.cell.getColumn().getAutotab())
                        {
                            e.consume();
                            // The flag lets handleTab keep focus in the list if this Tab finds no
                            // next cell.
                            PJListBox.this.isInternalAutotab = true;
                            this.dispatchEvent(new KeyEvent(this, KeyEvent.KEY_PRESSED, 0L, 0, KeyEvent.VK_TAB, '\t'));
                        }
                    }
                    break;
                }
            }
        }

        /**
         * Expands before taking focus so the editor has a size, and asks for a full repaint.
         */
        @Override
        public void grabFocus()
        {
            this.setExpanded(true);
            super.grabFocus();
            this.needsRepaint = true;
            this.repaint();
        }

        @Override
        public void requestFocus()
        {
            this.setExpanded(true);
            super.requestFocus();
            this.needsRepaint = true;
            this.repaint();
        }

        /**
         * The flag makes this paint mark the editor completely dirty, so the whole editor is
         * repainted next.
         */
        @Override
        public void paint(final Graphics g)
        {
            if (this.needsRepaint)
            {
                this.needsRepaint = false;
                RepaintManager.currentManager(this).markCompletelyDirty(this);
            }
            super.paint(g);
        }

        /**
         * After normal handling, a left double-click attaches this editor to its cell if needed
         * and hands the press to the cell, which focuses it and issues the double-click action.
         */
        @Override
        protected void processMouseEvent(final MouseEvent e)
        {
            super.processMouseEvent(e);
            if (this.cell != null && e.getID() == MouseEvent.MOUSE_PRESSED)
            {
                final int mods = e.getModifiersEx();
                // Shift+clicks are left to the text field.
                if ((mods & InputEvent.BUTTON1_DOWN_MASK) == InputEvent.BUTTON1_DOWN_MASK)
                {
                    if (e.isShiftDown())
                    {
                        return;
                    }
                    if (e.getClickCount() > 1)
                    {
                        this.mousePressed = true;
                        if (!this.cell.hasEditor())
                        {
                            this.cell.attachEditor(this);
                        }
                        this.cell.handleMousePress(e);
                    }
                    else
                    {
                        this.mousePressed = true;
                    }
                }
            }
        }
    }

    /**
     * Button above or below the vertical scrollbar that draws its own glyph and issues action
     * event 10 or 11 after committing any open edit.
     */
    class PageButton extends PJButton implements ActionListener, Runnable
    {
        final boolean isPageUp;

        PageButton(final boolean pageUp)
        {
            // The button is created without text or icon; paint draws the glyph.
            super(null, null, true);
            this.isPageUp = pageUp;
            this.addActionListener(this);
            this.enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        }

        @Override
        public void paint(final Graphics g)
        {
            super.paint(g);
            int y0 = 0;
            final Color orgColor = g.getColor();
            g.setColor(new Color(96, 96, 96));
            final int glyphWidth = 7;
            final int glyphHeight = 9;
            final int buttonWidth = this.getWidth();
            final int buttonHeight = this.getHeight();
            // The 7x9 glyph is centred, then nudged per look and feel.
            int x = (buttonWidth - glyphWidth) / 2;
            int y = (buttonHeight - glyphHeight) / 2;
            switch (Plaf.getLAF())
            {
                case Plaf.LAF_WIN_STD:
                {
                    --y;
                    --x;
                    break;
                }
                case Plaf.LAF_WIN_XP:
                {
                    --y;
                    if (!Plaf.isWin7)
                    {
                        --x;
                    }
                    break;
                }
                case Plaf.LAF_MAC:
                {
                    --y;
                    --x;
                    break;
                }
                case Plaf.LAF_NIMBUS:
                {
                    --y;
                    --x;
                    break;
                }
                // On GTK the glyph also moves 2 pixels up and the up arrow one pixel down.
                case Plaf.LAF_GTK:
                {
                    --x;
                    y -= 2;
                    ++y0;
                    break;
                }
                default:
                {
                    break;
                }
            }
            // The up glyph is a small triangle over a rectangle; the down glyph is the mirror
            // image.
            if (this.isPageUp)
            {
                g.drawLine(x + 3, y + y0, x + 3, y + y0);
                g.drawLine(x + 2, y + y0 + 1, x + 4, y + y0 + 1);
                g.drawLine(x + 1, y + y0 + 2, x + 5, y + y0 + 2);
                g.drawLine(x, y + y0 + 3, x + 6, y + y0 + 3);
                g.drawRect(x, y + y0 + 5, 6, 4);
            }
            else
            {
                g.drawLine(x + 3, y + 9, x + 3, y + 9);
                g.drawLine(x + 2, y + 8, x + 4, y + 8);
                g.drawLine(x + 1, y + 7, x + 5, y + 7);
                g.drawLine(x, y + 6, x + 6, y + 6);
                g.drawRect(x, y, 6, 4);
            }
            g.setColor(orgColor);
        }

        /**
         * Clears any drag, moves focus to the list's controller and commits the focused cell's
         * editor before the action is queued.
         */
        @Override
        public void actionPerformed(final ActionEvent evt)
        {
            PJListBox.this.selManager.resetDrag();
            PFocusManager.focusControl(PJListBox.this.controller);
            final PJListBoxColumn.Cell cell = PJListBox.this.focusManager.getFocusedCell();
            if (cell != null && cell.hasEditor())
            {
                cell.commitEditor(cell.getEditor());
            }
            // invokeLater lets the focus and commit events run before the action event is issued.
            EventQueue.invokeLater(this);
        }

        @Override
        public void run()
        {
            PJListBox.this.controller.issueActionEvent(this.isPageUp ? 10 : 11);
        }

        /**
         * A press moves focus to the list's controller before the button handles it.
         */
        @Override
        public void processMouseEvent(final MouseEvent e)
        {
            if (e.getID() == MouseEvent.MOUSE_PRESSED)
            {
                PFocusManager.focusControl(PJListBox.this.controller);
            }
            super.processMouseEvent(e);
        }
    }

    /**
     * One column of the list: a component in the body at getColsXpos, below the header, holding
     * its cells in a ColumnPanel that moves by panelX for its own scrollbar and panelY for the
     * list's vertical scroll. It handles presses below the cells, wheel scrolling and optional
     * text-width scrolling.
     */
    public class PJListBoxColumn extends JComponent implements AdjustmentListener, MouseListener, MouseWheelListener
    {
        /**
         * Column number, compared by getColumn with the position in the list's columns.
         */
        int ix;

        boolean isLastColumn;

        ContentPane parent;

        PJListBox root;

        /**
         * Holds the cells; moving it scrolls them without repositioning each cell.
         */
        JPanel columnPanel;

        /**
         * Header of this column, or null when none was created.
         */
        HeaderCell head;

        /**
         * Cells by raw row; their index and rowIndex are kept equal on insert and delete.
         */
        Vector<Cell> cells;

        /**
         * Column's own horizontal scrollbar, created only when hasColSbar was set before the
         * column.
         */
        ScrollBarHolder colSbar;

        /**
         * Negated column scroll value; also used by editors and tooltips to find the visible left
         * edge.
         */
        int panelX;

        /**
         * Negated vertical scroll value, set when the list's vertical bar moves.
         */
        int panelY;

        /**
         * Passed to each new cell as its alignment; value 1 also changes how an empty last column
         * and a single column size.
         */
        int alignment;

        boolean isEditable;

        boolean setCursorAtBeginning;

        boolean doSelectAll;

        int fieldType;

        int fieldLength;

        int rightMarg;

        /**
         * Row limit for expansion, initialised from the row count when the column is created.
         */
        int maxLines;

        /**
         * Widest text width when the column tracks it (column scrollbar, or last column with
         * horizontal bar), otherwise the visual width.
         */
        int maxWidth;

        int originalWidth;

        boolean selected;

        /**
         * True when the user scrolled the column scrollbar away from its right end; right-aligned
         * columns then stop snapping to the right end.
         */
        boolean hasBeenScrolled;

        MenuGroup popupMenu;

        boolean isAutotab;

        /**
         * Set by divider drags; setVisualWidth with keepDraggedWidth then leaves the width alone.
         */
        boolean hasBeenDragged;

        /**
         * True during doLayout so scroll changes it makes are not taken as user scrolls.
         */
        private boolean layingOut;

        /**
         * maxLines is the row count passed in by createColumn.
         */
        PJListBoxColumn(final int index, final boolean lastColumn, final ContentPane parent, final PJListBox root, final int maxLines)
        {
            this.cells = new Vector<Cell>();
            this.originalWidth = -1;
            this.layingOut = false;
            this.ix = index;
            this.isLastColumn = lastColumn;
            this.parent = parent;
            this.root = root;
            this.maxLines = maxLines;
            this.setLayout(null);
            this.add(this.columnPanel = new ColumnPanel());
            this.addMouseListener(this);
            this.maxWidth = 0;
            // hasColSbar is read here, so it must be set before the column is created.
            if (PJListBox.this.hasColSbar)
            {
                this.createColSbar();
            }
            this.addMouseWheelListener(this);
        }

        HeaderCell getHeader()
        {
            return this.head;
        }

        /**
         * Scrolls by whole rows, or by horSbarHeight with Shift: the step count is a quarter of
         * the visible size in steps, between 1 and 3. Example: a 160-pixel vertical bar with
         * 20-pixel rows gives 160 / 20 / 4 = 2 rows per notch.
         */
        @Override
        public void mouseWheelMoved(final MouseWheelEvent e)
        {
            final int rot = e.getWheelRotation();
            // A zero rotation, as high-resolution wheels may report, is ignored.
            if (rot == 0)
            {
                return;
            }
            int visible = 0;
            int scrollRow = 0;
            ScrollBarHolder sbar;
            // Without Shift the list's vertical bar scrolls; with Shift the column's own bar, or
            // else the list's horizontal bar.
            if (!e.isShiftDown())
            {
                sbar = PJListBox.this.verticalScrollbar;
                if (PJListBox.this.verticalScrollbar == null)
                {
                    return;
                }
                visible = PJListBox.this.verticalScrollbar.getHeight();
                scrollRow = PJListBox.this.getRowHeight();
            }
            else
            {
                sbar = this.colSbar;
                if (sbar == null)
                {
                    sbar = PJListBox.this.horizontalScrollbar;
                    if (sbar == null)
                    {
                        return;
                    }
                }
                visible = sbar.getWidth();
                scrollRow = PJListBox.this.horSbarHeight;
            }
            if (scrollRow <= 0)
            {
                return;
            }
            int n = visible / scrollRow / 4;
            if (n < 1)
            {
                n = 1;
            }
            else if (n > 3)
            {
                n = 3;
            }
            // The wheel event is consumed so enclosing scroll panes do not scroll too.
            sbar.setScrollValue(sbar.getScrollValue() + rot * n * scrollRow);
            e.consume();
        }

        int getIndex()
        {
            return this.ix;
        }

        /**
         * Empties the column and resets its scroll; removeCells also resets the list's row count
         * to 0.
         */
        void resetColumn()
        {
            this.setActualWidth(this.getVisualWidth());
            if (this.colSbar != null)
            {
                this.colSbar.setScrollValue(0);
            }
            this.removeCells();
            this.cells.removeAllElements();
        }

        /**
         * Also recolours the column panel, the content pane and the body, so the last column set
         * decides the body's colour.
         */
        @Override
        public void setBackground(final Color color)
        {
            super.setBackground(color);
            this.columnPanel.setBackground(color);
            this.parent.setBackground(color);
            this.parent.body.setBackground(color);
        }

        /**
         * Sizes the cell panel to w by the rows' total height; an empty column gets zero size,
         * except an empty last column with alignment 1, which spans the rest of the pane.
         */
        void setActualWidth(final int w)
        {
            int x = 0;
            int y = 0;
            final int cntRows = this.cells.size();
            if (cntRows == 0)
            {
                // Example: a 283-pixel pane with the column at x 133 gives a panel 150 wide and 0
                // high.
                if (this.isLastColumn && this.alignment == 1)
                {
                    x = this.parent.getWidth() - this.root.getColsXpos(this.ix);
                }
            }
            else
            {
                x = w;
                y = cntRows * PJListBox.this.getRowHeight();
            }
            this.columnPanel.setSize(x, y);
        }

        /**
         * Sets the width unconditionally, even after a drag.
         */
        public void setVisualWidth(final int width)
        {
            this.setVisualWidth(width, false);
        }

        /**
         * With keepDraggedWidth, a column the user has dragged keeps its width.
         */
        void setVisualWidth(final int width, final boolean keepDraggedWidth)
        {
            if (this.hasBeenDragged && keepDraggedWidth)
            {
                return;
            }
            // Height is the content pane's height below the header; doLayout may still change the
            // bounds later.
            this.setSize(width, this.parent.getHeight() - PJListBox.this.headerHeight);
        }

        /**
         * Visual width is the column component's own width; actual width is the cell panel's,
         * which may be wider when scrolled.
         */
        int getVisualWidth()
        {
            return this.getWidth();
        }

        int getActualWidth()
        {
            return this.columnPanel.getWidth();
        }

        void setFieldType(final int fieldType)
        {
            this.fieldType = fieldType;
        }

        int getFieldType()
        {
            return this.fieldType;
        }

        void setFieldLength(final int fieldLength)
        {
            this.fieldLength = fieldLength;
        }

        int getFieldLength()
        {
            return this.fieldLength;
        }

        void setMaxLines(final int maxLines)
        {
            this.maxLines = maxLines;
        }

        int getMaxLines()
        {
            return this.maxLines;
        }

        /**
         * Negative indexes leave the popup menu unchanged.
         */
        void setPopupMenuIndex(final int index)
        {
            if (index >= 0)
            {
                this.popupMenu = PJListBox.this.controller.getPPanel().getPopupMenu(index);
            }
        }

        /**
         * Creates this column's header and adds it to the body; the header's font must be set
         * before its text so segment widths are measured with it.
         */
        HeaderCell createHeader(final int fontIndex, final int columnIndex, final boolean doSort, final boolean lastColumn)
        {
            this.head = new HeaderCell(columnIndex, doSort, PJListBox.this.base, this.root, lastColumn);
            this.parent.addToBody(this.head);
            return this.head;
        }

        void setAlignment(final int alignment)
        {
            this.alignment = alignment;
        }

        void setEditable(final boolean isEditable)
        {
            this.isEditable = isEditable;
        }

        boolean isEditable()
        {
            return this.isEditable;
        }

        void setAutotab(final boolean autotab)
        {
            this.isAutotab = autotab;
        }

        boolean getAutotab()
        {
            return this.isAutotab;
        }

        void setCursorAtBeginning(final boolean beginning)
        {
            this.setCursorAtBeginning = beginning;
        }

        void setSelectAll(final boolean selectAll)
        {
            this.doSelectAll = selectAll;
        }

        /**
         * Creates a cell at a raw row: inserting shifts later cells down and renumbers them,
         * appending adds at the end; the cell always joins the panel.
         */
        Cell createCell(final int rawRow)
        {
            final Cell cell = new Cell(rawRow, this.alignment, this.isEditable, this, this.columnPanel, this.root);
            int size = this.cells.size();
            if (rawRow < size)
            {
                this.cells.insertElementAt(cell, rawRow);
                ++size;
                // setRow resets each shifted cell's display row to its raw row, so a sort must be
                // reapplied afterwards.
                for (int i = rawRow + 1; i < size; ++i)
                {
                    final Cell shiftedCell = this.cells.elementAt(i);
                    shiftedCell.setRow(i);
                }
            }
            else if (rawRow == size)
            {
                this.cells.addElement(cell);
            }
            this.columnPanel.add(cell);
            return cell;
        }

        /**
         * Returns the cell at the raw row or null outside the range; both index values return the
         * same element.
         */
        Cell getCell(final int row, final int index)
        {
            if (row >= 0 && row < this.cells.size())
            {
                if (index == 0)
                {
                    return this.cells.elementAt(row);
                }
                return this.cells.elementAt(row);
            }
            else
            {
                return null;
            }
        }

        /**
         * Inserts a cell at actRow and renumbers and repaints the cells after it; actRow above the
         * cell count throws from insertElementAt.
         */
        void insertCell(final int actRow)
        {
            final int cnt = this.cells.size();
            final Cell cell = new Cell(actRow, this.alignment, this.isEditable, this, this.columnPanel, this.root);
            this.cells.insertElementAt(cell, actRow);
            this.columnPanel.add(cell);
            if (actRow < cnt)
            {
                for (int i = actRow + 1, cnt2 = this.cells.size(); i < cnt2; ++i)
                {
                    final Cell shiftedCell = this.cells.elementAt(i);
                    shiftedCell.setRow(i);
                    shiftedCell.repaint();
                }
            }
        }

        /**
         * Removes a cell and renumbers the rest; a focused cell is only hidden until it loses
         * focus.
         */
        void deleteCell(final int actRow)
        {
            final Cell cell = this.cells.elementAt(actRow);
            cell.removeFromColumn();
            this.cells.removeElementAt(actRow);
            for (int i = actRow, cnt = this.cells.size(); i < cnt; ++i)
            {
                final Cell shiftedCell = this.cells.elementAt(i);
                shiftedCell.setRow(i);
            }
        }

        /**
         * Removes every cell, starts a fresh Vector and resets the list's row count; exceptions
         * from the reset are ignored.
         */
        void removeCells()
        {
            for (int cntCells = this.cells.size(), i = 0; i < cntCells; ++i)
            {
                this.cells.elementAt(i).removeFromColumn();
            }
            this.cells = new Vector<Cell>();
            try
            {
                PJListBox.this.setLineCount(0);
            }
            catch (Exception exception)
            {
            }
        }

        /**
         * Stops drag timers of all cells; the cells themselves stay.
         */
        void dispose()
        {
            for (int i = this.cells.size() - 1; i >= 0; --i)
            {
                this.cells.elementAt(i).stopScrollTimer();
            }
        }

        /**
         * Uses a plain JScrollBar, so its enabled state is set only by doLayout and the adjustment
         * handler.
         */
        void createColSbar()
        {
            this.colSbar = new ScrollBarHolder(new JScrollBar(JScrollBar.HORIZONTAL));
            this.colSbar.setScrollUnitIncrement(4);
            this.colSbar.addScrollListener(this);
            this.colSbar.addMouseListener(this);
            this.parent.addToBody(this.colSbar);
        }

        /**
         * Texts in raw row order, as the sorter expects.
         */
        Vector<String> getSortData()
        {
            final Vector<String> sortData = new Vector<String>();
            for (int i = 0, cntCels = this.cells.size(); i < cntCels; ++i)
            {
                final PJListBoxColumn.Cell cell = this.cells.elementAt(i);
                sortData.addElement(cell.getText());
            }
            return sortData;
        }

        /**
         * A column whose cell count differs from the order's length keeps its current display
         * rows.
         */
        void resortColumn(final int[] newOrder)
        {
            if (newOrder.length == this.cells.size())
            {
                for (int i = 0; i < newOrder.length; ++i)
                {
                    final PJListBoxColumn.Cell cell = this.cells.elementAt(i);
                    cell.setDisplayRow(newOrder[i]);
                }
            }
        }

        /**
         * Widest text in pixels plus 2, measured with the column's font.
         */
        int getMaxCell()
        {
            int ret = 0;
            final FontMetrics fm = this.getFontMetrics(this.getFont());
            for (final Cell cell : this.cells)
            {
                ret = Math.max(ret, fm.stringWidth(cell.getText()) + 2);
            }
            return ret;
        }

        /**
         * Normal layout may scroll to the focused row after a resize; scroll-driven layout passes
         * true to skip that.
         */
        @Override
        public void doLayout()
        {
            this.doLayout(false);
        }

        /**
         * Places the column in the body and its panel, lays out every cell, and updates the column
         * scrollbar; always suppresses scrolling to the focused row.
         */
        void doLayout(final boolean always)
        {
            this.layingOut = true;
            final int ppos = PJListBox.this.getColsXpos(this.ix);
            final int hpos = PJListBox.this.headerHeight + PJListBox.this.headerColDivHeight;
            final int wp = this.parent.getWidth();
            final int hp = this.parent.getHeight();
            // Room left in the pane to the right of this column's start.
            final int wpt = wp - ppos;
            int wpp = this.getWidth();
            final Rectangle oldBounds = this.getBounds();
            // A single column fills the pane width without a horizontal bar (when extending or
            // alignment 1), or the body width with one.
            if (this.ix == 0 && this.isLastColumn)
            {
                if (!PJListBox.this.hasHorSbar)
                {
                    if (PJListBox.this.lastColumnXtend || this.alignment == 1)
                    {
                        wpp = wp;
                    }
                }
                else
                {
                    wpp = this.parent.body.getWidth();
                }
            }
            else if (this.isLastColumn)
            {
                // A last column fills the remaining pane width, and with a horizontal bar is at
                // least as wide as its widest text.
                if (PJListBox.this.hasHorSbar)
                {
                    wpp = Math.max(this.maxWidth, wpt);
                }
                else
                {
                    wpp = wpt;
                }
            }
            // The column is as tall as the pane, so it also covers the area under a column
            // scrollbar.
            final Rectangle newBounds = new Rectangle(ppos, hpos, wpp, hp);
            boolean hasResized = true;
            if (!newBounds.equals(oldBounds))
            {
                hasResized = false;
                this.setBounds(newBounds);
            }
            final int size = this.cells.size();
            // The panel is at least maxWidth wide so wide texts can be scrolled into view.
            final int pp = (wpp > this.maxWidth) ? wpp : this.maxWidth;
            this.columnPanel.setBounds(this.panelX, this.panelY, pp, size * PJListBox.this.getRowHeight());
            for (int i = 0; i < size; ++i)
            {
                this.cells.elementAt(i).doLayout();
            }
            // The column scrollbar sits at the bottom, overlapping the neighbouring divider gaps.
            if (this.colSbar != null)
            {
                this.colSbar.setBounds(ppos - ((this.ix == 0) ? 1 : 2), hp - PJListBox.this.horSbarHeight + 1, wpp + 3
                        - (this.isLastColumn ? 1 : 0) + ((this.ix == 0) ? 0 : 1), PJListBox.this.horSbarHeight);
                this.colSbar.setScrollMaximum(this.maxWidth);
                this.colSbar.setScrollVisibleAmount(wpp);
                final int curVal = this.colSbar.getScrollValue();
                // Left-aligned columns only clamp a scroll past the end. Right-aligned columns not
                // scrolled by the user snap to the right end: maxWidth 300 and width 100 give 200.
                if (this.alignment != 2)
                {
                    if (curVal > 0 && curVal + wpp > this.maxWidth)
                    {
                        this.colSbar.setScrollValue(this.maxWidth - wpp);
                    }
                }
                else if (this.hasBeenScrolled)
                {
                    if (curVal + wpp >= this.maxWidth)
                    {
                        this.colSbar.setScrollValue(this.maxWidth - wpp);
                    }
                }
                else
                {
                    this.colSbar.setScrollValue(this.maxWidth - wpp);
                }
                this.colSbar.setScrollVisibleAmount(wpp);
                // Without overflow the bar is disabled, except under Nimbus.
                if (this.maxWidth <= wpp && !Plaf.isNimbusLF())
                {
                    this.colSbar.setEnabled(false);
                }
                else
                {
                    this.colSbar.setEnabled(true);
                }
                this.colSbar.validate();
            }
            // Only real resizes outside scroll-driven layout scroll to the focused row, and only
            // when it is below row 0.
            if (!always && PJListBox.this.focusManager.focusRow > 0 && !hasResized)
            {
                PJListBox.this.focusManager.scrollToRow(PJListBox.this.focusManager.focusRow);
            }
            // An editor open in this last editable column follows its new width.
            final Cell c = this.root.focusManager.focusedCell;
            if (this.isLastColumn && this.isEditable && c != null && c.editor != null && c.getColumn() == this)
            {
                c.editor.setSize(this.getWidth(), c.getHeight());
            }
            this.layingOut = false;
        }

        /**
         * Draws row lines shifted by the scroll remainder, and inverts the area below the last row
         * while the column is selected from the header.
         */
        @Override
        public void paint(final Graphics g)
        {
            super.paint(g);
            if (PJListBox.this.hasLineBetwRows)
            {
                final Color org = g.getColor();
                g.setColor(Color.gray);
                final int rowHeight = PJListBox.this.getRowHeight() - 1;
                final int width = this.getWidth();
                final int height = this.getHeight();
                final int rowH = PJListBox.this.getRowHeight();
                int y1;
                if (PJListBox.this.verticalScrollbar != null)
                {
                    final int bias = PJListBox.this.verticalScrollbar.getScrollValue();
                    // Example: 20-pixel rows and scroll 45 put the first line at 19 - 5 = 14.
                    y1 = rowHeight - bias % rowH;
                }
                else
                {
                    y1 = rowHeight;
                }
                int i = 0;
                final int cntRows = PJListBox.this.getColumn(0).cells.size();
                while (i < cntRows && y1 < height)
                {
                    g.drawLine(0, y1, width, y1);
                    y1 += rowH;
                    ++i;
                }
                g.setColor(org);
            }
            if (PJListBox.this.selManager.isColumnSelected(this.ix))
            {
                final Color org = g.getColor();
                final int h = PJListBox.this.getRowHeight() - (PJListBox.this.hasLineBetwRows ? 1 : 0);
                final int width = this.getWidth();
                final int height = this.getHeight();
                // Inversion starts below column 0's last row; a white background gives black.
                final int y0 = h * PJListBox.this.getColumn(0).cells.size();
                final Color bg = this.getBackground();
                g.setColor(new Color(255 - bg.getRed(), 255 - bg.getGreen(), 255 - bg.getBlue()));
                g.fillRect(0, y0, width, height);
                g.setColor(org);
            }
        }

        /**
         * Column scrollbar changes move the cell panel horizontally; vertical bar changes set
         * panelY and relayout with always = true.
         */
        @Override
        public void adjustmentValueChanged(final AdjustmentEvent e)
        {
            // Columns without their own bar compare against null, which no event source matches.
            if (e.getSource() == ((this.colSbar != null) ? this.colSbar.getWrapped() : null))
            {
                final int newVal = this.colSbar.getScrollValue();
                if (newVal >= 0)
                {
                    this.colSbar.setEnabled(true);
                    this.panelX = -newVal;
                    this.columnPanel.setLocation(this.panelX, this.panelY);
                    // Reaching the right end clears hasBeenScrolled; other positions set it only
                    // when not caused by layout.
                    if (newVal + this.colSbar.getScrollVisibleAmount() >= this.colSbar.getScrollMaximum())
                    {
                        this.hasBeenScrolled = false;
                    }
                    else if (!this.layingOut)
                    {
                        this.hasBeenScrolled = true;
                    }
                }
                else
                {
                    // Negative values cannot come from a real scrollbar; the bar is reset to 0.
                    this.colSbar.setEnabled(false);
                    this.colSbar.setScrollValue(0);
                }
            }
            else if (e.getSource() == PJListBox.this.verticalScrollbar.getWrapped())
            {
                this.panelY = -PJListBox.this.verticalScrollbar.getScrollValue();
                // always = true keeps this layout from scrolling to the focused row while the user
                // scrolls.
                this.doLayout(true);
            }
        }

        @Override
        public void mouseClicked(final MouseEvent e)
        {
        }

        /**
         * Handles presses on the column area not covered by cells, i.e. below the last row.
         */
        @Override
        public void mousePressed(final MouseEvent e)
        {
            if (e.getSource() == this.colSbar)
            {
                this.hasBeenScrolled = true;
            }
            else if (e.getSource() == this)
            {
                // A press on an unfocused list sets its focus flag; in a focused one the move is
                // marked internal.
                if (!this.root.hasFocus())
                {
                    PJListBox.this.focusManager.isFocused = true;
                }
                else
                {
                    PJListBox.this.isInternalGrabFocus = true;
                }
                // The clicked row is y divided by row height, without scroll correction.
                final int row = e.getY() / this.root.getRowHeight();
                // A press inside the drag rectangle starts a drag and nothing else.
                if (PJListBox.this.startDragIfInside(e, this.ix, row))
                {
                    e.consume();
                    return;
                }
                final int rawCurrentRow = PJListBox.this.focusManager.getRowCount();
                // Expandable lists fill up to the clicked row: focus goes to the last row,
                // moveDown adds a line per missing row (capped at maxLines - 1), then the last row
                // is focused. Example: 3 rows, click at row 5, limit 10 gives three moveDown
                // calls.
                if (PJListBox.this.isListExpandable)
                {
                    // With hasExpSelField the first move targets the row above the clicked one
                    // instead of the last row.
                    if (PJListBox.this.hasExpSelField)
                    {
                        PJListBox.this.focusManager.moveFocusTo(this.ix, row - 1);
                    }
                    else
                    {
                        PJListBox.this.focusManager.moveFocusTo(this.ix, rawCurrentRow - 1);
                    }
                    int destRow = row;
                    if (destRow >= this.maxLines)
                    {
                        destRow = this.maxLines - 1;
                    }
                    for (int counter = rawCurrentRow; counter <= destRow; ++counter)
                    {
                        PJListBox.this.focusManager.moveDown(false);
                    }
                    if (PJListBox.this.focusManager.getRowCount() > 0)
                    {
                        final PJListBoxColumn.Cell currentCell = this.getCell(PJListBox.this.focusManager.getRowCount() - 1, 1);
                        if (currentCell != null)
                        {
                            PJListBox.this.focusManager.focusCellWith(currentCell, true, false);
                        }
                        else
                        {
                            PJListBox.this.focusManager.focusAndSelect(this.ix, destRow, true, false);
                        }
                    }
                }
                else
                {
                    // Fixed lists focus and select the clicked row; rows past the end select the
                    // last row.
                    PJListBox.this.focusManager.focusAndSelect(this.ix, row, true, false);
                }
                // Any drag rectangle is cleared by a plain press.
                PJListBox.this.selManager.resetDrag();
                PJListBox.this.base.repaint();
            }
        }

        @Override
        public void mouseReleased(final MouseEvent e)
        {
        }

        @Override
        public void mouseEntered(final MouseEvent e)
        {
        }

        @Override
        public void mouseExited(final MouseEvent e)
        {
        }

        @Override
        public boolean isFocusTraversable()
        {
            return false;
        }

        /**
         * Cells actually created in this column.
         */
        int getCreatedRowCount()
        {
            return this.cells.size();
        }

        /**
         * Cell container that also draws row lines in its own coordinates; it moves with
         * scrolling, so no scroll correction is needed.
         */
        class ColumnPanel extends JPanel
        {
            ColumnPanel()
            {
                super(null);
                this.setBackground(PJListBoxColumn.this.parent.getBodyBackground());
            }

            @Override
            public void paint(final Graphics g)
            {
                super.paint(g);
                if (PJListBox.this.hasLineBetwRows)
                {
                    final Color org = g.getColor();
                    g.setColor(Color.gray);
                    int y1 = PJListBox.this.getRowHeight() - 1;
                    final int rowH = PJListBox.this.getRowHeight();
                    final int width = this.getWidth();
                    final int height = this.getHeight();
                    int i = 0;
                    final int cntRows = PJListBox.this.getColumn(0).cells.size();
                    while (i < cntRows && y1 < height)
                    {
                        g.drawLine(0, y1, width, y1);
                        y1 += rowH;
                        ++i;
                    }
                    g.setColor(org);
                }
            }
        }

        /**
         * One text cell: rowIndex is its raw row and displayRow where it is drawn. It handles
         * focus and selection on clicks, Shift ranges, drag with auto-scroll timer, context menus,
         * and paints its text with alignment, selection, range inversion, focus outline and a
         * tooltip for clipped text.
         */
        class Cell extends JComponent implements ActionListener
        {
            /**
             * Raw row, equal to the cell's index in the column's Vector.
             */
            int rowIndex;

            /**
             * Row position used for drawing; equals rowIndex until a sort changes it.
             */
            int displayRow;

            /**
             * Alignment copied from the column when the cell is created.
             */
            int adjust;

            PJListBoxColumn column;

            JPanel columnPanel;

            PJListBox listBox;

            String text;

            /**
             * When set, the cell is skipped by next/previous editable searches and gets no editor.
             */
            boolean edited;

            int maxLength;

            CellEditor editor;

            /**
             * Committed text not yet reported; sendUserChange clears it.
             */
            boolean changePending;

            /**
             * 50-millisecond timer that keeps extending a drag while the pointer is outside the
             * visible area.
             */
            Timer scrollTimer;

            /**
             * True once a Shift drag extended the range, so the release does not extend it again.
             */
            boolean selectionExtended;

            /**
             * While set, commitEditor does not take over the editor's text.
             */
            boolean suppressChange;

            /**
             * True between a left press and its release; drags are only processed while set.
             */
            boolean mouseDown;

            /**
             * Cell focused during an edit-mode drag; it gets focus again on release.
             */
            Cell dragAnchorCell;

            /**
             * Row the drag last reached, -1 when no drag is active.
             */
            int anchorRow;

            /**
             * Sign of the drag relative to this cell.
             */
            int rowDirection;

            /**
             * -1, 0 or 1: direction the timer moves while the pointer is above, inside or below
             * the view.
             */
            int rowStep;

            /**
             * -1, 0 or 1: whether the timer scrolls horizontally instead of moving rows.
             */
            int colStep;

            /**
             * Set on a double-click so the following motion is not treated as a drag.
             */
            boolean isDoubleClick;

            /**
             * Set when the cell is removed while focused; the removal finishes when focus leaves.
             */
            boolean isRemoved;

            boolean editable;

            /**
             * Column under the pointer during a drag, used for range and edit-mode focus.
             */
            int targetColumn;

            Cell(final int rawRow, final int adjust, final boolean editable, final PJListBoxColumn column, final JPanel columnPanel, final PJListBox listBox)
            {
                this.text = "";
                // -1 marks that no drag is in progress.
                this.anchorRow = -1;
                this.rowIndex = rawRow;
                this.displayRow = rawRow;
                this.adjust = adjust;
                this.editable = editable;
                this.column = column;
                this.columnPanel = columnPanel;
                this.listBox = listBox;
                this.changePending = false;
                this.setLayout(null);
                this.enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
            }

            /**
             * Clears any drag range and focuses this cell; a double-click keeps other selections
             * and issues the controller's double-click action.
             */
            void handleMousePress(final MouseEvent e)
            {
                // Any drag rectangle is cleared by a normal press.
                PJListBox.this.selManager.resetDrag();
                if (!this.listBox.hasFocus())
                {
                    PJListBox.this.focusManager.isFocused = true;
                }
                else
                {
                    PJListBox.this.isInternalGrabFocus = true;
                }
                // A single click passes multi false, which toggles the row in multi-select mode; a
                // double-click passes true, which keeps it selected.
                if (e.getClickCount() == 1)
                {
                    PJListBox.this.focusManager.focusCellWith(this, false, false);
                }
                else
                {
                    PJListBox.this.focusManager.focusCellWith(this, true, false);
                }
                PJListBox.this.isInternalGrabFocus = false;
                // The action is issued after focus moved to this cell.
                if (e.getClickCount() > 1)
                {
                    this.isDoubleClick = true;
                    PJListBox.this.controller.issueDoubleClickActionEvent();
                }
                else
                {
                    this.isDoubleClick = false;
                }
            }

            PJListBoxColumn getColumn()
            {
                return this.column;
            }

            int getRow()
            {
                return this.rowIndex;
            }

            /**
             * The editor takes the cell's font before it becomes a child of the cell.
             */
            void attachEditor(final CellEditor editor)
            {
                editor.setFont(this.getFont());
                this.add(editor);
                this.editor = editor;
            }

            /**
             * Detaches the editor; a focused editor stays until focus leaves, while an unfocused
             * one is hidden and removed now. The cell and focus manager drop their references
             * either way.
             */
            void detachEditor(final CellEditor editor)
            {
                if (editor.hasFocus())
                {
                    editor.removeWhenFocusLost = true;
                }
                else
                {
                    editor.setVisible(false);
                    this.remove(editor);
                }
                this.editor = null;
                PJListBox.this.focusManager.clearEditor();
            }

            /**
             * Requires an attached editor.
             */
            void closeEditor()
            {
                this.detachEditor(this.editor);
            }

            boolean hasEditor()
            {
                return this.editor != null;
            }

            CellEditor getEditor()
            {
                return this.editor;
            }

            /**
             * Dispatches mouse events: left press (drag, Shift range or normal focus), context
             * menu, left release (ending drag state) and Shift entering during column selection.
             */
            @Override
            public void processMouseEvent(final MouseEvent e)
            {
                // getModifiersEx shows the left button held, so this matches left presses only.
                if (e.getID() == MouseEvent.MOUSE_PRESSED && (e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) == InputEvent.BUTTON1_DOWN_MASK)
                {
                    // A press inside the drag rectangle starts a drag and stops further handling.
                    if (PJListBox.this.startDragIfInside(e, this.column.ix, this.displayRow))
                    {
                        e.consume();
                        return;
                    }
                    this.mouseDown = true;
                    // Shift+press focuses this cell and starts, or continues, a range from it.
                    if (e.isShiftDown())
                    {
                        if (!this.listBox.hasFocus())
                        {
                            PJListBox.this.focusManager.isFocused = true;
                        }
                        else
                        {
                            PJListBox.this.isInternalGrabFocus = true;
                        }
                        PJListBox.this.focusManager.focusCellWith(this, false, false);
                        // During a header-driven column selection the range is extended instead of
                        // restarted.
                        if (PJListBox.this.selManager.isDragSelecting)
                        {
                            PJListBox.this.selManager.extendDrag(this.column.getIndex(), this.rowIndex);
                        }
                        else
                        {
                            PJListBox.this.selManager.startDrag(this.column.getIndex(), this.rowIndex);
                        }
                        this.selectionExtended = false;
                    }
                    else
                    {
                        this.handleMousePress(e);
                    }
                    // The drag starts from this row.
                    this.anchorRow = this.rowIndex;
                }
                else if (Plaf.isContextMenu(e))
                {
                    if (!this.listBox.hasFocus())
                    {
                        PJListBox.this.focusManager.isFocused = true;
                    }
                    else
                    {
                        PJListBox.this.isInternalGrabFocus = true;
                    }
                    // A context-menu click focuses this cell keeping the selection, then shows the
                    // popup.
                    PJListBox.this.focusManager.focusCellWith(this, true, false);
                    this.handlePopupTrigger(e);
                }
                else if (e.getID() == MouseEvent.MOUSE_RELEASED && e.getButton() == MouseEvent.BUTTON1)
                {
                    // Release resets every drag field and stops the auto-scroll timer.
                    this.isDoubleClick = false;
                    this.mouseDown = false;
                    this.anchorRow = -1;
                    this.rowDirection = 0;
                    this.rowStep = 0;
                    if (this.scrollTimer != null)
                    {
                        this.scrollTimer.stop();
                        this.scrollTimer = null;
                    }
                    // A Shift release without a drag extends the range to this cell's displayed
                    // row.
                    if (e.isShiftDown() && !this.selectionExtended)
                    {
                        PJListBox.this.selManager.extendDrag(this.column.getIndex(), (PJListBox.this.sortDirection == 0) ? this.rowIndex : PJListBox.this.sorter.getRank(this.rowIndex));
                    }
                    // After an edit-mode drag, focus goes back to the last cell reached.
                    if (this.dragAnchorCell != null && !this.selectionExtended)
                    {
                        PJListBox.this.focusManager.focusCellWith(this.dragAnchorCell, true, false);
                        this.dragAnchorCell = null;
                    }
                }
                else if (e.getID() == MouseEvent.MOUSE_ENTERED && e.isShiftDown() && PJListBox.this.selManager.isWholeColumnSelect)
                {
                    // Entering with Shift during column selection extends it.
                    PJListBox.this.selManager.extendDrag(this.column.getIndex(), this.rowIndex);
                }
                // Consumed events skip default processing and listeners.
                if (!e.isConsumed())
                {
                    super.processMouseEvent(e);
                }
            }

            /**
             * Shows the column's own popup menu when set; otherwise the press goes to the
             * controller.
             */
            void handlePopupTrigger(final MouseEvent e)
            {
                if (!e.isConsumed())
                {
                    if (PJListBoxColumn.this.popupMenu == null)
                    {
                        PJListBox.this.controller.mousePressed(e);
                    }
                    else
                    {
                        e.consume();
                        PJListBoxColumn.this.popupMenu.showPopupFrom(this, e.getX(), e.getY(), PJListBox.this.controller.getPopupMenu(), PJListBox.this.controller.getIndex(), PJListBoxColumn.this.ix);
                    }
                }
            }

            /**
             * Handles a drag from this cell: works out whether the pointer left the view (starting
             * the auto-scroll timer), which column and row it is over, then moves focus and
             * selection or the range there.
             */
            @Override
            public void processMouseMotionEvent(final MouseEvent e)
            {
                if (e.getID() == MouseEvent.MOUSE_DRAGGED && this.mouseDown && !this.isDoubleClick)
                {
                    // The timer is created on the first drag and started or stopped below.
                    if (this.scrollTimer == null)
                    {
                        this.scrollTimer = new Timer(50, this);
                    }
                    final int originalPosY = this.column.panelY;
                    final int cellY = this.getY();
                    final int locY = e.getY();
                    int height = PJListBox.this.base.getHeight() - PJListBox.this.headerHeight;
                    if (PJListBox.this.hasColSbar)
                    {
                        height -= this.column.colSbar.getHeight();
                    }
                    // Pointer position relative to the top of the visible rows: panel offset plus
                    // cell top plus pointer y.
                    final int curY = originalPosY + locY + cellY;
                    // Above the view moves up, below it moves down on each timer tick.
                    if (curY < 0)
                    {
                        this.rowStep = -1;
                    }
                    else if (curY >= height)
                    {
                        this.rowStep = 1;
                    }
                    else
                    {
                        this.rowStep = 0;
                    }
                    // Pointer x in body coordinates, compared with the visible window from
                    // -scrollX across the pane width.
                    final int locX = e.getX() + this.column.getLocation().x;
                    if (locX < -PJListBox.this.base.scrollX)
                    {
                        this.colStep = -1;
                    }
                    else if (locX >= PJListBox.this.base.getWidth() - PJListBox.this.base.scrollX)
                    {
                        this.colStep = 1;
                    }
                    else
                    {
                        this.colStep = 0;
                    }
                    // Rows from this cell: 20-pixel rows give 2 for y 45, -1 for y -5 and -2 for y
                    // -25.
                    int delta = e.getY() / this.listBox.getRowHeight();
                    // Integer division rounds toward zero, so negative offsets are pushed one more
                    // row up.
                    if (delta == 0 && e.getY() < 0)
                    {
                        delta = -1;
                        this.rowDirection = -1;
                    }
                    else if (delta < 0)
                    {
                        --delta;
                        this.rowDirection = -1;
                    }
                    else
                    {
                        this.rowDirection = 1;
                    }
                    // The search starts at this cell's column and ends on the column whose span
                    // contains locX.
                    this.targetColumn = this.column.getIndex();
                    if (locX >= PJListBox.this.getColsXpos(this.targetColumn))
                    {
                        while (locX >= PJListBox.this.getColsXpos(this.targetColumn) && this.targetColumn < PJListBox.this.getColumnCount())
                        {
                            ++this.targetColumn;
                        }
                    }
                    else if (locX < PJListBox.this.getColsXpos(this.targetColumn))
                    {
                        ++this.targetColumn;
                        while (locX < PJListBox.this.getColsXpos(this.targetColumn - 1) && this.targetColumn > 0)
                        {
                            --this.targetColumn;
                        }
                    }
                    // The loops stop one past the target, so one is taken back.
                    --this.targetColumn;
                    // The candidate row is clamped to the last row.
                    int cand = this.rowIndex + delta;
                    if (cand >= PJListBox.this.focusManager.rowCount)
                    {
                        cand = PJListBox.this.focusManager.rowCount - 1;
                    }
                    // Inside the view the timer stops; sorted lists move the candidate at most one
                    // rank from the previous row per event.
                    if (this.rowStep == 0 && this.colStep == 0)
                    {
                        this.scrollTimer.stop();
                        if (PJListBox.this.sortDirection != 0)
                        {
                            cand = PJListBox.this.sorter.getElementAt(PJListBox.this.sorter.getRank(this.rowIndex) + delta);
                            if (PJListBox.this.sorter.getRank(this.rowIndex) + delta >= PJListBox.this.focusManager.rowCount)
                            {
                                cand = PJListBox.this.sorter.getElementAt(PJListBox.this.focusManager.rowCount - 1);
                            }
                            if (PJListBox.this.sorter.getRank(cand) > PJListBox.this.sorter.getRank(this.anchorRow) + 1)
                            {
                                cand = PJListBox.this.sorter.getElementAt(PJListBox.this.sorter.getRank(this.anchorRow) + 1);
                            }
                            else if (PJListBox.this.sorter.getRank(cand) < PJListBox.this.sorter.getRank(this.anchorRow) - 1)
                            {
                                cand = PJListBox.this.sorter.getElementAt(PJListBox.this.sorter.getRank(this.anchorRow) - 1);
                            }
                        }
                    }
                    else
                    {
                        // Outside the view the timer takes over the movement.
                        this.scrollTimer.start();
                    }
                    // With Shift and an anchor, the range follows the pointer in displayed rows.
                    if (e.isShiftDown() && PJListBox.this.selManager.hasAnchor)
                    {
                        PJListBox.this.selManager.extendDrag(this.targetColumn, ((PJListBox.this.sortDirection != 0) ? PJListBox.this.sorter.getRank(this.rowIndex) : this.rowIndex) + delta);
                        this.selectionExtended = true;
                    }
                    // Row mode keeps this cell's column and moves focus to the candidate row;
                    // single-select follows unless Shift is held.
                    if (PJListBox.this.focusManager.getEditMode() == 0)
                    {
                        PJListBox.this.focusManager.setFocusPosition(this.column.getIndex(), cand, false);
                        if (!this.listBox.hasFocus())
                        {
                            PFocusManager.setFocus(PJListBox.this.base);
                        }
                        else
                        {
                            if (!e.isShiftDown() && PJListBox.this.isSelectionAllowed && cand != this.anchorRow && !PJListBox.this.areMultiSelsAllowed)
                            {
                                PJListBox.this.selManager.toggleRow(cand);
                            }
                            PJListBox.this.focusManager.scrollToRow(cand);
                        }
                    }
                    else
                    {
                        // Edit mode moves focus to the target column and row, scrolls both ways
                        // and remembers the cell for the release.
                        PJListBox.this.focusManager.setFocusPosition(this.targetColumn, cand, false);
                        if (!this.listBox.hasFocus())
                        {
                            PFocusManager.setFocus(PJListBox.this.base);
                        }
                        else
                        {
                            PJListBox.this.focusManager.scrollToRow(cand);
                            PJListBox.this.focusManager.scrollToX(locX);
                            this.dragAnchorCell = PJListBox.this.focusManager.getFocusedCell();
                        }
                    }
                    // The next event and timer tick continue from the row reached.
                    this.anchorRow = cand;
                }
                super.processMouseMotionEvent(e);
            }

            /**
             * Cells share the list's key handling.
             */
            @Override
            public void processKeyEvent(final KeyEvent e)
            {
                PJListBox.this.handleKeyEvent(e);
            }

            /**
             * Finishes a deferred removal on focus loss, drops list focus on external loss, and on
             * an external gain marks the list focused and sends focus on to an open editor.
             */
            @Override
            public void processFocusEvent(final FocusEvent e)
            {
                boolean callSuper = true;
                if (e.getID() == FocusEvent.FOCUS_LOST)
                {
                    // A cell removed while focused leaves the container now that focus is gone.
                    if (this.isRemoved)
                    {
                        final Container parent = this.getParent();
                        if (parent != null)
                        {
                            parent.remove(this);
                        }
                        this.stopScrollTimer();
                    }
                    else
                    {
                        // Internal focus moves only clear the flag; other losses remove the list's
                        // focus.
                        if (PJListBox.this.isInternalGrabFocus)
                        {
                            PJListBox.this.isInternalGrabFocus = false;
                        }
                        else
                        {
                            PJListBox.this.removeFocus();
                        }
                        this.repaint();
                    }
                }
                else if (e.getID() == FocusEvent.FOCUS_GAINED && !PJListBox.this.isInternalGrabFocus && !PJListBox.this.focusManager.isFocused)
                {
                    // Focus arriving from outside while the list was unfocused marks it focused.
                    PJListBox.this.focusManager.isFocused = true;
                    PJListBox.this.base.repaint();
                    if (this.editor != null)
                    {
                        this.editor.setExpanded(true);
                        PFocusManager.setFocus(this.editor);
                        // When focus is passed to the editor, the cell's own gain is not processed
                        // further.
                        callSuper = false;
                    }
                }
                if (callSuper)
                {
                    super.processFocusEvent(e);
                }
            }

            /**
             * Stops and drops the timer so a later drag creates a new one.
             */
            void stopScrollTimer()
            {
                if (this.scrollTimer != null)
                {
                    this.scrollTimer.stop();
                    this.scrollTimer = null;
                }
            }

            /**
             * A focused cell is kept at zero size until it loses focus, then removed; others are
             * removed now.
             */
            void removeFromColumn()
            {
                if (this.hasFocus())
                {
                    this.isRemoved = true;
                    this.setBounds(0, 0, 0, 0);
                }
                else
                {
                    final Container parent = this.getParent();
                    if (parent != null)
                    {
                        parent.remove(this);
                    }
                    this.stopScrollTimer();
                }
            }

            /**
             * Timer tick: with colStep 0 moves the drag one row in the rowStep direction, clamped
             * to the list; otherwise scrolls the horizontal bar 10 pixels.
             */
            @Override
            public void actionPerformed(final ActionEvent evt)
            {
                if (this.colStep == 0)
                {
                    int tempRow;
                    // Sorted lists step by rank; ranks below 0 or past the end map to the first or
                    // last displayed row.
                    if (PJListBox.this.sortDirection != 0)
                    {
                        final int rank = PJListBox.this.sorter.getRank(this.anchorRow) + this.rowStep;
                        tempRow = PJListBox.this.sorter.getElementAt(rank);
                        if (rank < 0)
                        {
                            tempRow = PJListBox.this.sorter.getElementAt(0);
                        }
                        else if (rank >= PJListBox.this.focusManager.rowCount)
                        {
                            tempRow = PJListBox.this.sorter.getElementAt(PJListBox.this.focusManager.rowCount - 1);
                        }
                    }
                    else
                    {
                        // Example: anchor 8, rowStep 1 and 9 rows give 9, clamped to 8.
                        tempRow = this.anchorRow + this.rowStep;
                        if (tempRow < 0)
                        {
                            tempRow = 0;
                        }
                        else if (tempRow >= PJListBox.this.focusManager.rowCount)
                        {
                            tempRow = PJListBox.this.focusManager.rowCount - 1;
                        }
                    }
                    // In row mode without a Shift extension, focus, single selection and an active
                    // range all follow the new row.
                    if (PJListBox.this.focusManager.getEditMode() == 0 && !this.selectionExtended)
                    {
                        PJListBox.this.focusManager.setFocusPosition(this.column.getIndex(), tempRow, false);
                        if (!this.listBox.hasFocus())
                        {
                            PFocusManager.setFocus(PJListBox.this.base);
                        }
                        else
                        {
                            if (PJListBox.this.isSelectionAllowed && tempRow != this.anchorRow && !PJListBox.this.areMultiSelsAllowed)
                            {
                                PJListBox.this.selManager.toggleRow(tempRow);
                            }
                            if (PJListBox.this.selManager.hasAnchor)
                            {
                                PJListBox.this.selManager.extendDrag(this.targetColumn, tempRow);
                            }
                            PJListBox.this.focusManager.scrollToRow(tempRow);
                        }
                    }
                    else
                    {
                        // In edit mode or after a Shift extension only focus moves, and the
                        // reached cell is remembered for release.
                        PJListBox.this.focusManager.setFocusPosition(this.column.getIndex(), tempRow, false);
                        if (!this.listBox.hasFocus())
                        {
                            PFocusManager.setFocus(PJListBox.this.base);
                        }
                        else
                        {
                            PJListBox.this.focusManager.scrollToRow(tempRow);
                            this.dragAnchorCell = PJListBox.this.focusManager.getFocusedCell();
                        }
                    }
                    this.anchorRow = tempRow;
                }
                else if (this.listBox.hasHorSbar)
                {
                    // Horizontal auto-scroll moves 10 pixels per tick, clamped to 0 and the
                    // maximum.
                    final int origVal = PJListBox.this.horizontalScrollbar.getScrollValue();
                    final int maxVal = PJListBox.this.horizontalScrollbar.getScrollMaximum();
                    if (this.colStep > 0)
                    {
                        PJListBox.this.horizontalScrollbar.setScrollValue((origVal < maxVal - 10) ? (origVal + 10) : maxVal);
                    }
                    else
                    {
                        PJListBox.this.horizontalScrollbar.setScrollValue((origVal > 10) ? (origVal - 10) : 0);
                    }
                }
            }

            /**
             * A new raw row also resets the display row, dropping any sort position.
             */
            void setRow(final int rawRow)
            {
                this.rowIndex = rawRow;
                this.displayRow = rawRow;
            }

            void setDisplayRow(final int displayRowIndex)
            {
                this.displayRow = displayRowIndex;
            }

            /**
             * Sets the text, updates an open editor without marking a change, and widens the
             * column when it tracks its widest text.
             */
            void setText(final String text)
            {
                // Editor text is replaced with the change flags cleared, so this update is not
                // reported as a user edit.
                if (this.editor != null)
                {
                    this.changePending = false;
                    this.editor.textChanged = false;
                    this.editor.setText(text);
                }
                this.text = text;
                final int maxCell = this.column.getMaxCell();
                // With column scrollbars the panel widens to the widest text and the column lays
                // out again.
                if (PJListBox.this.hasColSbar)
                {
                    this.column.setActualWidth(maxCell);
                    this.column.maxWidth = maxCell;
                    this.column.doLayout();
                }
                else if (PJListBox.this.hasHorSbar && this.column.isLastColumn)
                {
                    // With a horizontal bar, the last column grows to its widest text unless
                    // alignment is 2, and the whole pane lays out again.
                    this.column.setActualWidth(maxCell);
                    this.column.maxWidth = maxCell;
                    this.column.setVisualWidth((this.column.alignment != 2) ? maxCell : this.column.getVisualWidth());
                    PJListBox.this.base.doLayout();
                }
                else
                {
                    // Otherwise maxWidth simply follows the column's width.
                    this.column.maxWidth = this.column.getVisualWidth();
                }
            }

            String getText()
            {
                return this.text;
            }

            /**
             * Takes over the editor's text when it changed and returns true; otherwise returns
             * whether a change is pending.
             */
            boolean commitEditorText()
            {
                if (this.editor != null && this.editor.textChanged)
                {
                    this.text = this.editor.getText();
                    this.editor.textChanged = false;
                    return true;
                }
                return this.changePending;
            }

            /**
             * Drops the pending mark and clears the list's pending cell when it is this one.
             */
            void clearPendingChange()
            {
                this.changePending = false;
                if (PJListBox.this.editingCell == this)
                {
                    PJListBox.this.editingCell = null;
                }
            }

            void setEdited(final boolean edited)
            {
                this.edited = edited;
            }

            boolean isEdited()
            {
                return this.edited;
            }

            void setMaxLength(final int maxLength)
            {
                this.maxLength = maxLength;
            }

            int getMaxLength()
            {
                return this.maxLength;
            }

            /**
             * Commits this cell's editor: a differing or changed text, unless suppressed, becomes
             * the cell text and the pending change; a still attached editor is then detached.
             */
            void commitEditor(final CellEditor editor)
            {
                // Editors of other cells are only detached, never committed here.
                if (editor == this.editor && (!editor.getText().equals(this.text) || editor.hasTextChanged()) && !this.suppressChange)
                {
                    this.setText(editor.getText());
                    this.changePending = true;
                    // editingCell holds a single cell; a later commit replaces it.
                    PJListBox.this.editingCell = this;
                }
                if (editor.getParent() != null)
                {
                    this.detachEditor(editor);
                }
            }

            /**
             * Places the cell by displayRow: 21-pixel rows with lines between them put row 3 at y
             * 63 with height 20.
             */
            @Override
            public void doLayout()
            {
                int cellH = this.listBox.getRowHeight();
                if (cellH > 0)
                {
                    // With column scrollbars the cell is as wide as the panel, otherwise as wide
                    // as the column.
                    final int rawCellW = PJListBox.this.hasColSbar ? this.column.columnPanel.getWidth() : this.column.getVisualWidth();
                    // A one-pixel row with lines between rows would have zero height and is left
                    // unplaced.
                    if (PJListBox.this.hasLineBetwRows && --cellH == 0)
                    {
                        return;
                    }
                    this.setBounds(0, this.displayRow * this.listBox.getRowHeight(), rawCellW, cellH);
                }
            }

            /**
             * Paints background, text, focus outline and tooltip; an expanded editor covers the
             * cell, so nothing is drawn then.
             */
            @Override
            public void paint(final Graphics g)
            {
                super.paint(g);
                // Height above 2 means the editor is expanded rather than collapsed to zero.
                if (this.editor != null && this.editor.getHeight() > 2)
                {
                    return;
                }
                boolean selected = false;
                final Color org = g.getColor();
                final int w = this.getWidth();
                final int h = this.getHeight();
                // Outside the drag range, selected rows use the system highlight colours and
                // others the cell's own.
                if (!PJListBox.this.selManager.isCellSelected(this.column.getIndex(), this.rowIndex))
                {
                    if (PJListBox.this.selManager.containsRow(this.rowIndex))
                    {
                        g.setColor(SystemColor.textHighlight);
                        selected = true;
                    }
                    else
                    {
                        g.setColor(this.getBackground());
                    }
                    g.fillRect(0, 0, w + 20, h);
                    g.setColor(selected ? SystemColor.textHighlightText : this.getForeground());
                }
                else
                {
                    Color bg2;
                    if (PJListBox.this.selManager.containsRow(this.rowIndex))
                    {
                        bg2 = SystemColor.textHighlight;
                        selected = true;
                    }
                    else
                    {
                        bg2 = this.getBackground();
                    }
                    // Inside the drag range the colours are inverted, so a white background draws
                    // black.
                    g.setColor(new Color(255 - bg2.getRed(), 255 - bg2.getGreen(), 255 - bg2.getBlue()));
                    g.fillRect(0, 0, w, h);
                    final Color fg2 = selected ? SystemColor.textHighlightText : this.getForeground();
                    g.setColor(new Color(255 - fg2.getRed(), 255 - fg2.getGreen(), 255 - fg2.getBlue()));
                }
                final int x2 = w - 1;
                final Font font = this.getFont();
                g.setFont(font);
                final FontMetrics fontMetrics = this.getFontMetrics(font);
                final int ascent = FontManager.getInstance().getFontAscent(fontMetrics);
                int x = 1;
                final int textWidth = fontMetrics.stringWidth(this.text);
                // Alignment 1 and unknown values draw at x 1, 2 right-aligns, 3 centres within the
                // width less the column's right margin.
                switch (this.adjust)
                {
                    case 1:
                    {
                        x = 1;
                        break;
                    }
                    case 2:
                    {
                        x = x2 - textWidth;
                        break;
                    }
                    case 3:
                    {
                        x = (w - this.column.rightMarg - textWidth) / 2;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                // The text is centred vertically using the font manager's height.
                final int y = ascent + (h - FontManager.getInstance().getFontHeight(fontMetrics)) / 2;
                Plaf.drawString(g, this.text, x, y);
                final int state = PJListBox.this.focusManager.getFocusState(this.column.ix, this.rowIndex);
                // Focus outlines are drawn only in selectable or editable lists, in white on
                // selected rows.
                if (PJListBox.this.isSelectionAllowed || this.listBox.isEditable())
                {
                    g.setColor(selected ? Color.white : Color.black);
                    if (PJListBox.this.focusManager.isFocused)
                    {
                        // Row focus draws one outline across the row: cells extend a pixel left
                        // and right so their outlines join.
                        if (state == 0)
                        {
                            int x3 = 0;
                            int w3 = w;
                            if (PJListBoxColumn.this.ix > 0)
                            {
                                x3 = -1;
                                ++w3;
                            }
                            if (PJListBoxColumn.this.ix < PJListBox.this.getColumnCount() - 1)
                            {
                                ++w3;
                            }
                            BasicGraphicsUtils.drawDashedRect(g, x3, 0, w3, h);
                        }
                        else if (state == 1)
                        {
                            // Edit-mode focus outlines only this cell.
                            BasicGraphicsUtils.drawDashedRect(g, 0, 0, w, h);
                        }
                    }
                }
                g.setColor(org);
                // cntX is the column's scroll offset; text wholly inside the visible column span
                // gets no tooltip.
                final int cntX = -this.column.panelX;
                // Example: a 100-pixel visible column holding 130-pixel text sets the full text as
                // tooltip.
                final String s = (cntX <= x && cntX + this.column.getWidth() >= x + textWidth) ? null : this.text;
                this.setToolTipText(s);
            }

            /**
             * Returning null lets Swing place the tooltip at its default position.
             */
            @Override
            public Point getToolTipLocation(final MouseEvent event)
            {
                return null;
            }

            @Override
            public boolean isFocusTraversable()
            {
                return true;
            }
        }
    }
}
