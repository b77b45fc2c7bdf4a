/*
 * Renders a character-cell terminal: caller-owned char and attribute arrays are painted as a
 * screenWidth by lastRow grid, and the chars after the grid are parsed into a status bar under the
 * scroll pane. Keys and mouse actions become calls on the TerminalWindowListener, which can also
 * override cell backgrounds; a selection mark, per-row hot spots and a timer-blinked cursor are
 * drawn over the grid. Handlers parked by setPaintExit and setMouseExit go to the next window
 * constructed, so those calls must come first. setup picks font and cursor style, updateGeometry
 * turns component size into cell sizes, and each paint recomputes the margins through which cursor
 * and mouse positions are mapped.
 */
package se.zenmelia.phantom.common;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.net.URL;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.MenuSelectionManager;
import javax.swing.RepaintManager;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

import se.zenmelia.phantom.client.Plaf;

public class TerminalWindow extends JComponent implements
        ActionListener,
        ComponentListener,
        KeyListener,
        PropertyChangeListener
{
    /**
     * Shared by every window; initializeFonts sets a fallback, and each setup call replaces it
     * only with a font that Plaf reports as available.
     */
    private static String fontName;
    /**
     * Static, so the last setup call on any window decides bold for all windows the next time a
     * font is built.
     */
    public static boolean useBoldFonts;
    /**
     * Also static and overwritten by each setup call; antiAlias is applied in paint, keepAspect in
     * the autoSize branch of updateGeometry.
     */
    private static boolean antiAlias, keepAspect;

    /**
     * Loaded on first use by repaintStatusLine and then reused by every window.
     */
    private static Icon sslIcon;

    // attribute bit for underlined characters
    public static final int ATTR_UNDERLINE = 0x0400;

    // maps char attribute color nibbles to colors:
    public Color[] cgaColors;

    /**
     * Number of columns, which is also the row stride into screenChars and screenAttrs.
     */
    private int screenWidth;
    /**
     * Count of grid rows painted; the chars from index screenWidth * lastRow onward form the
     * status line, which is why it holds the constructor's rows minus one.
     */
    private int lastRow;
    /**
     * Zero-based cursor cell; setCursor accepts values up to screenWidth and lastRow inclusive.
     */
    private int cursorCol;
    private int cursorRow;
    /**
     * The pitch (charWidth, charHeight) is never smaller than the font cell (cellWidth,
     * cellHeight); spare window pixels go into the pitch, and drawCell centers each glyph in it.
     */
    private int charWidth;             // width of an expanded font char
    /**
     * Measured from the bounds of 'W' only when it is zero, so setting it to zero makes
     * updateGeometry measure the base font again.
     */
    private double fontCharWidth;      // width of actual font char
    private double fontCharHeight;     // height of actual font char
    private int charHeight;            // height of an expanded font char
    private int cellWidth;             // width of an font char cell
    private int cellHeight;            // height of an font char cell
    /**
     * Linear arrays indexed col + row * screenWidth, covering the grid and then the status line;
     * they belong to the caller, are read at paint time, and changed offsets are reported through
     * repaintText.
     */
    private char[] screenChars;
    private int[] screenAttrs;
    /**
     * Flipped by the blink timer; paintScreen draws the cursor only while it is true.
     */
    private boolean cursorShown;
    /**
     * Focus state as last applied by setFocusState; it gates the rule cursor and the blink timer.
     */
    private boolean focused;
    /**
     * Calls actionPerformed on this window every 300 ms while the terminal is focused.
     */
    private final Timer blinkTimer = new Timer(300, this);
    private final JScrollPane scrollPane;
    private final JLabel messageLabel = new JLabel();
    private final JButton actionButton = new JButton();
    private final JLabel titleLabel = new JLabel("", SwingConstants.CENTER);
    private final JLabel cursorPosLabel = new JLabel("", SwingConstants.CENTER);
    private final JLabel capsLockLabel = new JLabel("", SwingConstants.CENTER);
    private final JLabel numLockLabel = new JLabel("", SwingConstants.CENTER);
    private final JLabel insertLabel = new JLabel("", SwingConstants.CENTER);
    private final JLabel escLabel = new JLabel("", SwingConstants.CENTER);
    private final Container frameContainer;
    /**
     * Filled by measureStatusLine, which StatusLineLayout calls from minimumLayoutSize;
     * layoutContainer uses whatever the last measurement left.
     */
    private int statusHeight, buttonWidth, cursorPosWidth;
    /**
     * Offsets that center the grid in the component, recomputed at the start of each paintScreen;
     * they are zero before the first paint, and mouse mapping and getCursorPoint use the last
     * painted values.
     */
    private int leftMargin, topMargin;
    /**
     * Distance from a cell's top to the glyph baseline.
     */
    private int fontAscent;
    private TerminalWindowListener listener;
    /**
     * Holds the keypad plus or minus char sent on its key press, so the KEY_TYPED event for that
     * char is not sent a second time; every other key press resets it to zero.
     */
    private char lastTyped;
    // set by setPaintExit() and taken over by the next created window:
    private static PaintInterface pendingPaintHandler;
    /**
     * Optional painter run after the grid and rule cursor; when it is a FieldPaintInterface it
     * also receives the grid geometry and answers field queries.
     */
    private PaintInterface paintHandler;
    // set by setMouseExit() and taken over by the next created window:
    private static MouseInterface pendingMouseHandler;
    /**
     * When present, it takes over mouse selection, mark painting and background overrides from the
     * built-in code.
     */
    private MouseInterface mouseHandler;

    /**
     * With autoSize, updateGeometry derives a new font from terminalFont on each size change;
     * without it the cell size is fixed by the chosen point size.
     */
    private boolean autoSize; // true if 16pt chars upscaled to window size
    /**
     * Base 16-point font for autoSize scaling; null when a fixed point size is in use.
     */
    private Font terminalFont;
    private boolean cursorSteady;
    /**
     * Cursor block heights in percent of cellHeight; insert mode uses cursorHeightInsert.
     */
    private int cursorHeight = 100, cursorHeightInsert = 100;
    private boolean presentationOutlineOff;
    private boolean ruleCursor;
    /**
     * Bit 1 of ruleOrientation draws a vertical line through the cursor column, bit 2 a horizontal
     * one; ruleLineStyle picks one of five patterns in drawRuleLine, and other values draw
     * nothing.
     */
    private int ruleOrientation, ruleLineStyle;
    /**
     * Set when Alt is pressed with no menu open; any other key except Shift disarms it, so only a
     * bare Alt press and release activates the menu.
     */
    private boolean menuArmed;
    /**
     * Derived from the listener's class name in the constructor; when true, all mouse handling,
     * Shift+arrow marking and selecting the internal frame on focus gain are skipped.
     */
    private boolean legacyListener;
    private boolean privateInsertMode;
    /**
     * One list per grid row, indexed by row number; null turns hot spots off.
     */
    private List<HotSpot>[] hotSpots;
    /**
     * ctrlHeld is set by a Control press and cleared once any key event is consumed, so a Control
     * release counts as a key only when nothing was handled in between; rightCtrlHeld goes out
     * with every sendKey.
     */
    private boolean ctrlHeld, rightCtrlHeld;

    // true while a keyboard selection is being extended:
    private boolean markDefined;
    /**
     * Selection anchor cell (x, y) plus a signed extent (width, height) to the opposite corner, in
     * cell-edge units; x of -1 means no anchor. Example: x 5 with width -2 covers columns 3 and 4.
     */
    private final Rectangle markRect = new Rectangle(-1, 0, 0, 0);
    // toggles whether mark is shown as copy/paste indicator:
    private boolean markShown;
    /**
     * True from a mouse press handled by the built-in selection until the release; hot-spot hover
     * handling is skipped meanwhile.
     */
    private boolean mouseSelecting;

    /**
     * Translucent fill and nearly opaque outline for the built-in mark, drawn over the text so the
     * text shows through.
     */
    private static final Color
            selectionFill = new Color(178, 209, 239, 64),
            selectionOutline = new Color(71, 161, 251, 225)
            ;

    /**
     * When false, repaintComponent paints dirty regions immediately instead of leaving them to the
     * repaint manager's later pass.
     */
    private boolean normalPainting = true;

    /**
     * Selects the default monospaced font name if none has been chosen yet.
     */
    public static synchronized void initializeFonts()
    {
        // Runs under the class lock; a font already chosen by setup is kept.
        if (fontName == null)
        {
            fontName = "Monospaced";
            if (!Plaf.hasFont(fontName))
                fontName = "Courier"; // that will have to do
        }
    }

    /**
     * Creates the terminal component inside {@code parent} together with its
     * status line.
     *
     * @param frame frame containing the terminal
     * @param parent container receiving the scroll pane and status line
     * @param cgaColors attribute colors
     * @param actionText label of active action button
     * @param insertText label of insert indicator
     * @param escText label of escape indicator
     * @param capsText label for caps lock
     * @param numText label for num lock
     * @param cols terminal columns
     * @param rows terminal rows including the status line
     * @param col initial cursor column
     * @param row initial cursor row
     * @param chars grid chars
     * @param attrs grid attributes
     * @param listener receiver of keys and terminal events
     */
    public TerminalWindow(Container frame, Container parent,
                   Color[] cgaColors,
                   String actionText,
                   String insertText,
                   String escText,
                   String capsText,
                   String numText,
                   int cols, int rows,
                   int col, int row,
                   char[] chars,
                   int[] attrs,
                   TerminalWindowListener listener)
    {
        // Enabling these events makes processFocusEvent, processKeyEvent and the mouse overrides
        // receive events even though no listeners are registered on the component.
        setDoubleBuffered(true);
        enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK
                | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);

        // Frame selection and focus are kept in step: propertyChange requests focus when the frame
        // is selected, and processFocusEvent selects the frame on focus gain.
        if (frame instanceof JInternalFrame)
            ((JInternalFrame) frame).addPropertyChangeListener(this);

        // Of the component callbacks only componentHidden acts, stopping the cursor blink when the
        // frame is hidden.
        frame.addComponentListener(this);

        // The parked handler is moved, not shared: clearing the static slot leaves the next window
        // without it unless setPaintExit is called again.
        paintHandler = pendingPaintHandler;
        pendingPaintHandler = null;

        if (paintHandler != null && paintHandler instanceof FieldPaintInterface)
            ((FieldPaintInterface) paintHandler).setComponent(this);

        frameContainer = frame;
        this.cgaColors = cgaColors;
        screenChars = chars;
        screenAttrs = attrs;
        screenWidth = cols;
        lastRow = rows - 1;
        cursorCol = col;
        cursorRow = row;
        this.listener = listener;

        // Same hand-over for the mouse handler, which is bound to this window and asked to refresh
        // its menus before any event arrives.
        mouseHandler = pendingMouseHandler;
        pendingMouseHandler = null;
        if (mouseHandler != null)
        {
            mouseHandler.setTerminalWindow(this);
            mouseHandler.updateMenus();
        }
        // A class name ending in 'r' or 'L' marks the listener as legacy; see legacyListener for
        // what that turns off.
        String name = listener.getClass().getName();
        legacyListener = name.endsWith("r") || name.endsWith("L");

        // The component fills the viewport; getPreferredSize follows the pane's inner size, so
        // scroll bars appear only when the font cells need more room than the pane offers.
        scrollPane = new JScrollPane();
        scrollPane.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        scrollPane.setViewportView(this);

        // Replaces any layout parent already had; the terminal takes the center and the status bar
        // the south edge.
        parent.setLayout(new BorderLayout());
        parent.add(BorderLayout.CENTER, scrollPane);

        // One border instance is shared by all seven labels.
        ThinBorder border = new ThinBorder(BevelBorder.LOWERED);
        messageLabel.setBorder(border);
        titleLabel.setBorder(border);
        cursorPosLabel.setBorder(border);
        capsLockLabel.setBorder(border);
        numLockLabel.setBorder(border);
        insertLabel.setBorder(border);
        escLabel.setBorder(border);

        actionButton.setText(actionText);
        capsLockLabel.setText(capsText);
        numLockLabel.setText(numText);
        insertLabel.setText(insertText);
        escLabel.setText(escText);
        actionButton.addActionListener(this);
        actionButton.setMargin(new Insets(0, 0, 0, 0));

        // setLayout is also called by the JPanel constructor, so the event mask and control
        // background apply as soon as the panel exists and again at each later setLayout.
        JPanel panel = new JPanel()
        {
            @Override
            public void setLayout(LayoutManager l)
            {
                super.setLayout(l);
                enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
                setBackground(UIManager.getColor("control"));
            }
        };

        panel.setLayout(new StatusLineLayout());
        panel.add(messageLabel);
        panel.add(actionButton);
        panel.add(titleLabel);
        panel.add(cursorPosLabel);
        panel.add(capsLockLabel);
        panel.add(numLockLabel);
        panel.add(insertLabel);
        panel.add(escLabel);

        parent.add(BorderLayout.SOUTH, panel);

        // Parses the status chars already in the array, which needs chars to be non-null.
        repaintStatusLine();

        // Shows the initial cursor position before any setCursor call.
        updateCursorLabel();

        // Makes sure fontName is set even if setup is never called.
        initializeFonts();

        // Color index 0 is the screen background, matching the fill in paintScreen.
        setBackground(cgaColors[0]);
        requestDefaultFocus();

        // Lets keyPressed and keyReleased refresh the Caps Lock and Num Lock indicators.
        Plaf.addKeyListener(this);
        updateLockLabels();
    }

    /**
     * Sizes the status bar from the message font: every indicator slot gets the width of the
     * widest of the five texts plus two spaces and 4 pixels, and the cursor label is sized for the
     * six-char "rr,ccc" text of updateCursorLabel. Example: a widest text of 30 pixels and a
     * 4-pixel space give buttonWidth 30 + 8 + 4 = 42.
     */
    private void measureStatusLine()
    {
        FontMetrics fm = messageLabel.getFontMetrics(messageLabel.getFont());
        String s;

        // minwidth for buttons is widest title:

        buttonWidth = (s = actionButton.getText()) != null ? fm.stringWidth(s) : 0;
        buttonWidth = Math.max(buttonWidth, (s = insertLabel.getText()) != null ? fm.stringWidth(s) : 0);
        buttonWidth = Math.max(buttonWidth, (s = escLabel.getText()) != null ? fm.stringWidth(s) : 0);
        buttonWidth = Math.max(buttonWidth, (s = numLockLabel.getText()) != null ? fm.stringWidth(s) : 0);
        buttonWidth = Math.max(buttonWidth, (s = capsLockLabel.getText()) != null ? fm.stringWidth(s) : 0);
        buttonWidth += fm.stringWidth(" ") * 2 + 4;

        cursorPosWidth = fm.stringWidth(" 00,000 ") + 4;
        // The extra 4 pixels leave room for the thin border above and below the text.
        statusHeight = fm.getHeight() + 4;
    }

    /**
     * Does nothing.
     */
    public void dispose()
    {
    }

    /**
     * Applies terminal settings from an encoded setting string.
     *
     * The setting string is:
     *
     * <pre>
     * 0 Cursor shape: 0 = blinking, 1 = steady
     * 1 Outline presentation space 0 = yes, 1 = no
     * 2 Rule cursor: 0 = no, 1 = yes
     * 3 Rule cursor lines: bit 1 = vertical, bit 2 = horizontal
     * 4 Rule cursor line style (0 to 4)
     * 5 Bold fonts: 0 = no, 1 = yes
     * 6 Bit 1 = anti-alias fonts, bit 2 = keep aspect ratio
     * 7 Font size in points (0 = scaled to window), read after a ':' if present
     * </pre>
     *
     * @param setting encoded settings
     * @param fontName font to use if available
     * @param cursorData cursor height in percent, or insert height shifted 8 bits
     *            plus overwrite height
     */
    public void setup(String setting, String fontName, int cursorData)
    {
        // if cursor > 100 then interpret as <insert><overwrite>
        if (cursorData <= 100)
            cursorHeightInsert = cursorData;
        else if ((cursorData & 0xff) > 0)
        {
            // A value above 100 packs the insert height above the low byte and the overwrite
            // height in it. Example: 12825 is 50 << 8 plus 25, giving insert 50 and overwrite 25.
            // An insert part of 0 or over 100 falls back to the overwrite height.
            cursorHeightInsert = cursorData >> 8;
            cursorData &= 0xff;
            if (cursorData > 100)
                cursorData = 100;
            if (cursorHeightInsert == 0 || cursorHeightInsert > 100)
                cursorHeightInsert = cursorData;
        }

        // Any exception from a short or malformed string is swallowed, leaving the fields assigned
        // before it changed; cursorHeight is assigned only after parsing succeeds, while the
        // insert height above is kept either way.
        try
        {
            cursorSteady = setting.charAt(0) == '1';
            presentationOutlineOff = setting.charAt(1) == '1';
            ruleCursor = setting.charAt(2) == '1';
            ruleOrientation = setting.charAt(3) - '0';
            ruleLineStyle = setting.charAt(4) - '0';
            useBoldFonts = setting.charAt(5) == '1';

            int settings = setting.charAt(6) - '0';
            antiAlias = (settings & 1) != 0;
            keepAspect = (settings & 2) != 0;

            // The point size starts after a ':' when one is present, otherwise at index 7.
            // Example: "0011211:12" and "001121112" both give a vertical dashed rule cursor, bold,
            // anti-aliased text and 12 points.
            int size = setting.indexOf(':') + 1;

            if (size == 0)
                size = 7;

            int n = Integer.parseInt(setting.substring(size));
            // The fontName parameter shadows the static field, hence the qualified name; an
            // unavailable font leaves the previous choice.
            if (Plaf.hasFont(fontName))
                TerminalWindow.fontName = fontName;

            autoSize = n == 0;
            // Size 0 selects autoSize; zeroing fontCharWidth makes updateGeometry measure the new
            // base font.
            if (autoSize)
            {
                terminalFont = new Font(TerminalWindow.fontName, useBoldFonts ? Font.BOLD : Font.PLAIN, 16);
                fontCharWidth = 0;
            }
            else
            {
                terminalFont = null;
                Font font = new Font(TerminalWindow.fontName, useBoldFonts ? Font.BOLD : Font.PLAIN, n);
                FontMetrics fm = Plaf.getFontMetrics(font);
                // Fixed sizes take the cell from the width of 'W' and the font height, each at
                // least 1 pixel, so later divisions by the cell size never divide by zero.
                cellWidth = Math.max(fm.charWidth('W'), 1);
                cellHeight = Math.max(fm.getHeight(), 1);
                fontAscent = fm.getAscent();
                setFont(font);
            }

            cursorHeight = cursorData;

            // Applies the new cell size at once; a component without a size yet is left unchanged
            // by updateGeometry.
            updateGeometry(getSize());
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Applies terminal settings.
     *
     * @param setup settings to apply
     */
    public void setup(SetUp setup)
    {
        // Same effect as the string form with every field given directly and no exception
        // handling; setup.size 0 selects autoSize.
        cursorHeight = setup.cursorHeight;
        cursorHeightInsert = setup.cursorHeightInsert;
        cursorSteady = setup.isCursorNonBlinking;
        presentationOutlineOff = setup.dontOutlinePresentationSpace;
        ruleCursor = setup.doRuleCursor;
        ruleOrientation = setup.ruleCursorOrientation;
        ruleLineStyle = setup.ruleCursorLineStyle;
        useBoldFonts = setup.useBoldFonts;
        antiAlias = setup.doAntiAlias;
        keepAspect = setup.doKeepAspect;
        if (Plaf.hasFont(setup.fontName))
            fontName = setup.fontName;

        autoSize = setup.size == 0;
        if (autoSize)
        {
            terminalFont = new Font(fontName, useBoldFonts ? Font.BOLD : Font.PLAIN, 16);
            fontCharWidth = 0;
        }
        else
        {
            terminalFont = null;
            Font font = new Font(fontName, useBoldFonts ? Font.BOLD : Font.PLAIN, setup.size);
            FontMetrics fm = Plaf.getFontMetrics(font);
            cellWidth = Math.max(fm.charWidth('W'), 1);
            cellHeight = Math.max(fm.getHeight(), 1);
            fontAscent = fm.getAscent();
            setFont(font);
        }

        updateGeometry(getSize());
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
     * Measures the scroll pane's inner area, recomputes geometry for it and returns the grid's
     * pixel size, so the preferred size tracks the pane. Example: inner 800 by 500, 80 columns, 25
     * grid rows and 9 by 18 cells give pitch 10 by 20 and exactly 800 by 500; 12-pixel-wide cells
     * give 960 and a horizontal scroll bar.
     */
    @Override
    public Dimension getMinimumSize()
    {
        Dimension size = scrollPane.getSize();
        Insets insets = scrollPane.getInsets();
        size.width -= insets.left + insets.right;
        size.height -= insets.top + insets.bottom;
        updateGeometry(size);
        return new Dimension(charWidth * screenWidth, charHeight * lastRow);
    }

    public MouseInterface getMouseHandler()
    {
        return mouseHandler;
    }

    /**
     * Returns length chars starting at linear offset col + row * screenWidth, or null when there
     * is no array or the range runs past its end.
     */
    public String getTerminalContent(int offset, int length)
    {
        return screenChars == null || screenChars.length < offset + length ? null
                : new String(screenChars, offset, length);
    }

    public int getScreenWidth()
    {
        return screenWidth;
    }

    public int getTopMargin()
    {
        return topMargin;
    }

    public int getLeftMargin()
    {
        return leftMargin;
    }

    /**
     * Returns the cell pitch, not the font's own char width; getcyFont likewise.
     */
    public int getcxFont()
    {
        return charWidth;
    }

    public int getcyFont()
    {
        return charHeight;
    }

    @Override
    public Dimension getPreferredSize()
    {
        return getMinimumSize();
    }

    /**
     * Recomputes geometry whenever Swing lays out the component, such as after the viewport
     * resizes it.
     */
    @Override
    public void doLayout()
    {
        updateGeometry(getSize());
    }

    /**
     * Turns a pixel size into cell dimensions; a size of zero or less keeps the old values. In
     * autoSize mode the cell is either the window split evenly by columns and rows or, with
     * keepAspect, the measured 'W' box scaled by one factor, and Plaf then derives a font for that
     * cell. The pitch finally takes spare pixels per cell. Exceptions are printed, not thrown.
     */
    private void updateGeometry(Dimension dimension)
    {
        int width = dimension.width, height = dimension.height;

        if (width <= 0 || height <= 0)
            return;

        try
        {
            if (autoSize)
            {
                Graphics2D g = (Graphics2D) getGraphics();
                if (keepAspect)
                {
                    if (fontCharWidth == 0)
                    {
                        Rectangle2D bounds = terminalFont.getStringBounds("W", g.getFontRenderContext());
                        fontCharWidth = bounds.getWidth();
                        fontCharHeight = bounds.getHeight();
                    }

                    // Width and height ratios are compared by cross-multiplying and the smaller
                    // scale wins. Example: a 1000 by 500 window, 80 columns, 24 rows and a 10 by
                    // 20 'W' box give 500 * 800 < 480 * 1000, so c = 500 / 480 and the cell floors
                    // to 10 by 20.
                    double cx = width, cy = fontCharWidth * screenWidth, cz = fontCharHeight * lastRow;
                    if (height * cy < cz * cx)
                    {
                        cx = height;
                        cy = cz;
                    }

                    double c = cx / cy;
                    cellWidth = Math.max(1, (int) Math.floor(c * fontCharWidth));
                    cellHeight = Math.max(1, (int) Math.floor(c * fontCharHeight));
                }
                else
                {
                    // Without keepAspect each axis is split on its own; Math.max keeps cells at
                    // least 1 pixel on tiny windows.
                    cellWidth = Math.max(1, width / screenWidth);
                    cellHeight = Math.max(1, height / lastRow);
                }

                Font font = Plaf.deriveFont(g, terminalFont, cellWidth, cellHeight);
                FontMetrics fm = g.getFontMetrics(font);
                fontAscent = fm.getAscent();
                // The Graphics from getGraphics is released here once the metrics are read.
                g.dispose();
                setFont(font);
            }

            // The pitch is at least the cell and grows with the window. Example: 9-pixel cells in
            // an 800-pixel width with 80 columns give pitch 10, and drawCell offsets the glyph by
            // (10 - 9) / 2 = 0.
            charWidth = Math.max(cellWidth, width / screenWidth);
            charHeight = Math.max(cellHeight, height / lastRow);
            repaint();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * Focus gain starts the blinking cursor and, for non-legacy listeners in an internal frame,
     * selects that frame, ignoring a veto; focus loss stops the blink. The event then goes on to
     * the superclass.
     */
    @Override
    protected void processFocusEvent(FocusEvent e)
    {
        switch (e.getID())
        {
            case FocusEvent.FOCUS_GAINED:
            {
                setFocusState(true);
                if (!legacyListener && frameContainer instanceof JInternalFrame)
                {
                    JInternalFrame frame = (JInternalFrame) frameContainer;
                    if (!frame.isSelected())
                        try
                        {
                            frame.setSelected(true);
                        }
                        catch (PropertyVetoException ex)
                        {
                        }
                }
            }
            break;

            case FocusEvent.FOCUS_LOST:
            {
                setFocusState(false);
            }
            break;
        }

        super.processFocusEvent(e);
    }

    /**
     * Selecting the internal frame pulls focus into the terminal; processFocusEvent selects the
     * frame only when it is not yet selected, so the two do not keep triggering each other.
     */
    @Override
    public void propertyChange(final PropertyChangeEvent e)
    {
        if (frameContainer instanceof JInternalFrame
                && "selected".equals(e.getPropertyName())
                && (Boolean) e.getNewValue())
        {
            requestFocus();
        }
    }

    /**
     * Once a key event is consumed the held-Control flags are dropped, so releasing Control after
     * a handled Ctrl+key is not sent as a Control key of its own.
     */
    @Override
    protected void processKeyEvent(final KeyEvent e)
    {
        processKeyEvent0(e);

        if (e.isConsumed())
            ctrlHeld = rightCtrlHeld = false;
    }

    /**
     * Shift+arrow handling. With a defined, shown mark the signed extent changes by one cell; when
     * a step would make it zero, the anchor moves one cell and the extent flips sign, so the mark
     * never collapses. Example: x 5, width 1, Left gives x 6, width -2, covering columns 4 and 5.
     * Without a mark it starts a 1 by 1 mark at the cursor and reports it with onClipboard(8,
     * ...).
     */
    private void moveMarkByKey(int keyCode)
    {
        if (markDefined && markShown)
        {
            int dx = markRect.width, dy = markRect.height;

            switch (keyCode)
            {
                case KeyEvent.VK_LEFT:
                    if (--dx == 0) // nudge LEFT:
                    {
                        dx -= 2;
                        ++markRect.x;
                    }
                    break;

                case KeyEvent.VK_UP:
                    if (--dy == 0) // nudge UP:
                    {
                        dy -= 2;
                        ++markRect.y;
                    }
                    break;

                case KeyEvent.VK_RIGHT:
                    if (++dx == 0) // nudge RIGHT:
                    {
                        dx += 2;
                        --markRect.x;
                    }
                    break;

                case KeyEvent.VK_DOWN:
                    if (++dy == 0) // nudge DOWN:
                    {
                        dy += 2;
                        --markRect.y;
                    }
                    break;
            }

            // Passing true skips the clipboard callback, so within one Shift run only the starting
            // mark is reported to the listener.
            setMarkEnd(markRect.x + dx, markRect.y + dy, true);
        }
        else
        {
            // A keyboard mark cancels any mouse selection in progress and clears a previous mark
            // first.
            mouseSelecting = false;
            removeMark();
            markDefined = true;
            markShown = true;
            markRect.x = cursorCol;
            markRect.y = cursorRow;
            markRect.width = markRect.height = 1;

            // repaint mark/cursor:
            repaint();
            repaintComponent(this);
            listener.onClipboard(8, markRect);
        }
    }

    /**
     * Routes one key event: Alt alone arms and fires the menu, checkPrintWindow gets first
     * refusal, Control releases are replayed as presses, typed printable chars go to
     * sendCharacter, and presses of editing, navigation, function and Ctrl+letter keys go to
     * sendKey. Events already consumed are ignored.
     */
    public void processKeyEvent0(final KeyEvent e)
    {
        if (e.isConsumed())
            return;

        int id = e.getID();
        int code = e.getKeyCode();
        char ch = e.getKeyChar();

        boolean pressed = id == KeyEvent.KEY_PRESSED;
        boolean released = id == KeyEvent.KEY_RELEASED;
        boolean ctrl = e.isControlDown();
        final boolean shift = e.isShiftDown();
        final boolean alt = e.isAltDown();

        // alt-menu activation (triggered onAltRelease):
        if (code != KeyEvent.VK_SHIFT)
        {
            // Any key other than Shift or Alt, or Alt with Control, disarms; an Alt press arms
            // only when no menu path is selected; releasing the armed Alt asks the listener to
            // open the menu, passing the Shift state.
            if (code != KeyEvent.VK_ALT || ctrl)
            {
                menuArmed = false;
            }
            else if (pressed)
            {
                menuArmed = MenuSelectionManager.defaultManager()
                        .getSelectedPath().length == 0;
            }
            else if (released && menuArmed)
            {
                menuArmed = false;
                if (listener.onActivateMenu(shift))
                {
                    e.consume();
                    return;
                }
            }
        }
        else if (released)
        {
            // Releasing Shift ends the keyboard mark run, so the next Shift+arrow starts a fresh
            // mark at the cursor.
            markDefined = false;
        }

        // Gives the listener the first chance at the event; when it returns true nothing else
        // happens here.
        if (listener.checkPrintWindow(e))
            return;

        if (code == KeyEvent.VK_CONTROL)
        {
            if (pressed)
            {
                ctrlHeld = true;
                rightCtrlHeld = Plaf.isRightCtrl(e);
                return;
            }

            if (!released)
                return;
            if (!ctrlHeld)
                return;
            // a released control key is handled as a press
            id = KeyEvent.KEY_PRESSED;
            // A Control release that followed its own press with nothing consumed in between is
            // rewritten into a press and reaches sendKey through the VK_CONTROL case below.
            released = false;
            ctrl = pressed = true;
        }

        // Typed chars from action keys or with Control down were already sent on the press.
        if (id == KeyEvent.KEY_TYPED)
        {
            // send character unless it's extraneous
            if (e.isActionKey() || ctrl)
            {
                // handled on key pressed
            }
            else if (alt)
            {
                if (listener.onActivateMenu(ch))
                    e.consume();
                return;
            }
            else
            {
                e.consume();

                // Enter, Backspace, Tab, Escape and Delete chars, and the keypad plus or minus
                // recorded in lastTyped, were sent on their press and are dropped here.
                if (ch == '\n' || ch == '\r' || ch == '\b' || ch == '\t'
                        || ch == 0x1b || ch == 0x7f
                        || ch == lastTyped || code == KeyEvent.VK_ADD || code == KeyEvent.VK_SUBTRACT)
                {
                    // on key pressed already
                }
                else
                {
                    e.consume();
                    sendCharacter(ch);
                }
            }
        }
        else if ((!pressed || code == KeyEvent.VK_UNDEFINED))
        {
            // Of all non-press events only a Print Screen release is forwarded.
            if (released && code == KeyEvent.VK_PRINTSCREEN)
            {
                e.consume();
                sendKey(e);
            }
        }
        else
        {
            // A new press clears the plus/minus guard, so a later typed '+' from another key is
            // sent.
            lastTyped = 0;

            // Admits the named keys plus every action key outside the digit and letter ranges;
            // such presses are consumed even when the switch below has no case for them, in which
            // case nothing is sent.
            if (code == KeyEvent.VK_ENTER
                    || code == KeyEvent.VK_BACK_SPACE
                    || code == KeyEvent.VK_DELETE
                    || code == KeyEvent.VK_ESCAPE
                    || code == KeyEvent.VK_CONTROL
                    || code == KeyEvent.VK_ADD
                    || code == KeyEvent.VK_SUBTRACT
                    || code == KeyEvent.VK_TAB
                    || ((code < KeyEvent.VK_0 || code > KeyEvent.VK_9)
                    && (code < KeyEvent.VK_A || code > KeyEvent.VK_Z)
                    && e.isActionKey()))
            {
                // send control info
                e.consume();

                switch (code)
                {
                    case KeyEvent.VK_LEFT:
                    case KeyEvent.VK_UP:
                    case KeyEvent.VK_RIGHT:
                    case KeyEvent.VK_DOWN:
                        // Shift+arrow extends the keyboard mark instead of moving the host cursor;
                        // any other arrow ends the mark run and falls through to sendKey.
                        if (shift && !legacyListener)
                        {
                            moveMarkByKey(code);
                            e.consume();
                            break;
                        }

                        markDefined = false;

                    case KeyEvent.VK_ENTER:
                    case KeyEvent.VK_BACK_SPACE:
                    case KeyEvent.VK_DELETE:
                    case KeyEvent.VK_ESCAPE:
                    case KeyEvent.VK_CONTROL:
                    case KeyEvent.VK_TAB:
                    case KeyEvent.VK_HOME:
                    case KeyEvent.VK_END:
                    case KeyEvent.VK_PAGE_UP:
                    case KeyEvent.VK_PAGE_DOWN:
                    case KeyEvent.VK_INSERT:
                    case KeyEvent.VK_F1:
                    case KeyEvent.VK_F2:
                    case KeyEvent.VK_F3:
                    case KeyEvent.VK_F4:
                    case KeyEvent.VK_F5:
                    case KeyEvent.VK_F6:
                    case KeyEvent.VK_F7:
                    case KeyEvent.VK_F8:
                    case KeyEvent.VK_F9:
                    case KeyEvent.VK_F10:
                    case KeyEvent.VK_F11:
                    case KeyEvent.VK_F12:
                    case KeyEvent.VK_F13:
                    case KeyEvent.VK_F14:
                    case KeyEvent.VK_F15:
                    case KeyEvent.VK_F16:
                    case KeyEvent.VK_F17:
                    case KeyEvent.VK_F18:
                    case KeyEvent.VK_F19:
                    case KeyEvent.VK_F20:
                    case KeyEvent.VK_F21:
                    case KeyEvent.VK_F22:
                    case KeyEvent.VK_F23:
                    case KeyEvent.VK_F24:
                    case KeyEvent.VK_SCROLL_LOCK:
                    case KeyEvent.VK_PAUSE:
                        sendKey(e);
                        break;

                    case KeyEvent.VK_ADD:
                    case KeyEvent.VK_SUBTRACT:
                        // Records the char so the KEY_TYPED event that follows is dropped.
                        lastTyped = ch;
                        sendKey(e);
                        break;

                    // The context-menu key opens the menu when the listener accepts; otherwise it
                    // stays consumed and is not sent.
                    case KeyEvent.VK_CONTEXT_MENU:
                        if (listener.onActivateMenu(true))
                        {
                            e.consume();
                            return;
                        }
                        break;
                }
            }
            else if (ctrl && code >= KeyEvent.VK_A && code <= KeyEvent.VK_Z)
            {
                // Ctrl+letter is sent on the press; its typed event is ignored above because
                // Control is down.
                e.consume();
                sendKey(e);
            }
        }
    }

    public Container getFrame()
    {
        return frameContainer;
    }

    /**
     * Pixel position of the cursor cell's top-left corner, using the margins of the last paint.
     */
    public Point getCursorPoint()
    {
        return new Point(cursorCol * charWidth + leftMargin,
                cursorRow * charHeight + topMargin);
    }

    /**
     * The superclass, and with it any mouse listeners, sees the event only if handleMouse did not
     * consume it, as it does for a hot-spot click.
     */
    @Override
    protected void processMouseEvent(final MouseEvent e)
    {
        handleMouse(e);

        if (!e.isConsumed())
            super.processMouseEvent(e);
    }

    @Override
    protected void processMouseMotionEvent(final MouseEvent mme)
    {
        handleMouse(mme);

        if (!mme.isConsumed())
            super.processMouseMotionEvent(mme);
    }

    /**
     * Mouse events count only once a pitch exists and while focused. Right-button popup presses go
     * to the listener; other events go to the mouse handler if one exists, otherwise to the
     * built-in selection. When no selection is in progress and nothing consumed the event, clicks
     * and hovers over hot spots activate them or show the hand pointer.
     */
    private void handleMouse(final MouseEvent me)
    {
        if (this.charWidth == 0 || !hasFocus())
            return; // not painted yet or no focus

        if (legacyListener)
            return;

        final int id = me.getID();

        if (SwingUtilities.isRightMouseButton(me))
        {
            if (id == MouseEvent.MOUSE_PRESSED && (me.isPopupTrigger()
                    || (me.getModifiersEx() & (MouseEvent.BUTTON2_DOWN_MASK | MouseEvent.BUTTON3_DOWN_MASK)) != 0))
                listener.onPopup(me);

            return;
        }

        if (mouseHandler != null)
            mouseHandler.handleMouseEvent(me);
        else
        {
            // Integer division truncates toward zero, so points up to one cell left of or above
            // the margins still map to column or row 0.
            final int col = (me.getX() - leftMargin) / this.charWidth, row = (me.getY() - topMargin) / charHeight;

            switch (id)
            {
                // A press only records the anchor cell, or -1 outside the grid; the mark becomes
                // visible once dragging starts.
                case MouseEvent.MOUSE_PRESSED:
                    mouseSelecting = true;
                    removeMark();
                    if (col >= 0 && row >= 0 && col < screenWidth && row < lastRow)
                    {
                        markRect.x = col;
                        markRect.y = row;
                    }
                    else
                    {
                        markRect.x = -1;
                    }
                    markRect.width = 0;
                    break;

                case MouseEvent.MOUSE_RELEASED:
                    // A release without a drag (markShown still false) is a click that moves the
                    // cursor if the listener agrees; a drag with a non-zero extent finishes the
                    // mark and notifies the listener; a drag back to zero width or height removes
                    // it.
                    if (markRect.x >= 0 && mouseSelecting)
                    {
                        if (!markShown)
                        {
                            if (listener.setCursor(markRect.x, markRect.y))
                                setCursor(markRect.x, markRect.y);
                        }
                        else if (markRect.width != 0 && markRect.height != 0)
                        {
                            extendMarkTo(me);
                        }
                        else
                        {
                            removeMark();
                        }
                    }
                    mouseSelecting = false;
                    break;

                case MouseEvent.MOUSE_DRAGGED:
                    if (markRect.x >= 0 && mouseSelecting)
                    {
                        extendMarkTo(me);
                    }
                    break;
            }
        }

        if (!me.isConsumed() && !mouseSelecting)
        {
            // Only clicks, moves and enters inside the grid rows are checked; the first spot in
            // the row list that contains the column is used.
            final int col = (me.getX() - leftMargin) / charWidth, row = (me.getY() - topMargin) / charHeight;
            if (col >= 0 && row >= 0 && row < lastRow
                    && (id == MouseEvent.MOUSE_CLICKED
                    || id == MouseEvent.MOUSE_MOVED
                    || id == MouseEvent.MOUSE_ENTERED))
            {
                // Every row below lastRow needs a non-null list here, since hotSpots[row] is
                // iterated without a null check.
                if (hotSpots != null)
                    for (HotSpot spot : hotSpots[row])
                    {
                        if (spot.isInside(col))
                        {
                            if (id == MouseEvent.MOUSE_CLICKED)
                            {
                                me.consume();
                                spot.activate(this);
                            }
                            else
                                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                            return;
                        }
                    }
                // Leaving all spots restores the default pointer only while the hand pointer is
                // showing, so pointers set elsewhere stay.
                if (id != MouseEvent.MOUSE_CLICKED
                        && getCursor().equals(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)))
                    setCursor(Cursor.getDefaultCursor());
            }
        }
    }

    /**
     * Converts the pointer to a cell-edge coordinate, rounding right or down past the anchor so
     * the cell under the pointer is included. Example: pitch 8, margin 0, anchor column 2 (x1 16),
     * pointer at 35: 35 + (8 - 19 % 8) = 40, edge 5, width 3, covering columns 2 to 4. A release
     * reports the final mark; a drag shows it without the callback.
     */
    private void extendMarkTo(MouseEvent e)
    {
        int x1 = markRect.x * charWidth + leftMargin;
        int y1 = markRect.y * charHeight + topMargin;
        int x2 = e.getX();
        int y2 = e.getY();

        if (x2 > x1)
            x2 += charWidth - (x2 - x1) % charWidth;
        if (y2 > y1)
            y2 += charHeight - (y2 - y1) % charHeight;
        x2 = (x2 - leftMargin) / charWidth;
        y2 = (y2 - topMargin) / charHeight;

        if (e.getID() == MouseEvent.MOUSE_RELEASED)
            setMarkEnd(x2, y2, false);
        else
        {
            markShown = true;
            setMarkEnd(x2, y2, true);
        }
    }

    /**
     * Delegates to the mouse handler when present; otherwise clears a shown mark and tells the
     * listener with onClipboard(9, null). A mark that is not shown is left alone without a
     * callback.
     */
    public void removeMark()
    {
        if (mouseHandler != null)
            mouseHandler.removeMark();
        else if (markShown)
        {
            markRect.x = -1;
            markRect.y = 0;
            markRect.width = 0;
            markShown = false;
            repaint();
            repaintComponent(this);
            listener.onClipboard(9, null);
        }
    }

    /**
     * Returns null unless the paint handler is a FieldPaintInterface; getFields below follows the
     * same rule.
     */
    public FieldPaintInterface.Field probeHostField(int pos)
    {
        return paintHandler instanceof FieldPaintInterface
                ? ((FieldPaintInterface) paintHandler).probe(pos)
                : null;
    }

    /**
     * Clamps the end to cell edges 0..screenWidth and 0..lastRow, stores it relative to the anchor
     * and repaints only when the extent changed; with force false the listener receives the mark
     * through onClipboard(8, markRect). Example: anchor 70 and end 95 on 80 columns clamp to 80,
     * giving width 10.
     */
    private void setMarkEnd(int x, int y, boolean force)
    {
        if (x < 0)
            x = 0;
        if (x > screenWidth)
            x = screenWidth;
        if (y < 0)
            y = 0;
        if (y > lastRow)
            y = lastRow;
        x -= markRect.x;
        y -= markRect.y;

        if (markRect.width != x || markRect.height != y)
        {
            markRect.width = x;
            markRect.height = y;
            repaint();
            repaintComponent(this);
        }
        if (!force)
            listener.onClipboard(8, markRect);
    }

    /**
     * Zeroing the width first makes setMarkEnd see a change and repaint even if the whole grid was
     * already marked; the listener is notified because force is false.
     */
    public void selectAll()
    {
        markRect.x = 0;
        markRect.y = 0;
        markRect.width = 0;
        markShown = true;
        setMarkEnd(screenWidth, lastRow, false);
    }

    /**
     * Parks the handler for the next constructed window only; windows already built keep theirs.
     * setMouseExit works the same way.
     */
    public static void setPaintExit(PaintInterface v)
    {
        pendingPaintHandler = v;
    }

    public static void setMouseExit(MouseInterface v)
    {
        pendingMouseHandler = v;
    }

    /**
     * Layers are drawn in order: grid, XOR rule cursor, paint handler, then the mark, each over
     * the earlier ones. Nothing is drawn until updateGeometry has produced a pitch, and exceptions
     * are caught and printed rather than propagated.
     */
    @Override
    public void paint(Graphics g)
    {
        Plaf.setTextAntiAlias(g, antiAlias);

        try
        {
            if (charWidth > 0)
            {
                g.setFont(getFont());

                paintScreen(g);

                // The rule cursor shows only while focused; XOR of black against white inverts the
                // pixels under the lines.
                if (focused && ruleCursor && ruleOrientation > 0)
                {
                    g.setXORMode(Color.white);
                    g.setColor(Color.black);

                    int x = cursorCol * charWidth + leftMargin;
                    // The horizontal rule runs one pixel below the baseline but stays inside the
                    // font cell. Example: ascent 14 with cellHeight 18 gives offset 15; ascent 17
                    // gives 17.
                    int y = cursorRow * charHeight + topMargin +
                            Math.min(fontAscent + 1, cellHeight - 1); // ... snug to baseline

                    if ((ruleOrientation & 1) != 0) // vertical line
                        drawRuleLine(g, x, topMargin, x, lastRow * charHeight + topMargin - 1, 0, 1);

                    if ((ruleOrientation & 2) != 0) // horizontal line
                        drawRuleLine(g, leftMargin, y, screenWidth * charWidth + leftMargin - 1, y, 1, 0);

                    g.setPaintMode();
                }

                if (paintHandler != null)
                    paintHandler.paint(g, this, leftMargin, topMargin,
                            charWidth, charHeight);

                if (mouseHandler != null)
                    mouseHandler.paint(g, this, leftMargin, topMargin,
                            charWidth, charHeight);
                else if (markShown)
                {
                    // The mark spans from the smaller to the larger edge on each axis, so negative
                    // extents draw the same way. Its height ends at the last row's font cell, not
                    // its full pitch: two rows with pitch 20 and cell 18 give 40 - 20 + 18 - 1 =
                    // 37 pixels.
                    int x = Math.min(markRect.x, markRect.x + markRect.width) * charWidth + leftMargin;
                    int y = Math.min(markRect.y, markRect.y + markRect.height) * charHeight + topMargin;
                    int w = Math.max(markRect.x, markRect.x + markRect.width) * charWidth + leftMargin - x - 1;
                    int h = Math.max(markRect.y, markRect.y + markRect.height) * charHeight + topMargin - y
                            - charHeight + cellHeight - 1;

                    g.setColor(selectionFill);
                    g.fillRect(x + 1, y + 1, w - 1, h - 1);
                    g.setColor(selectionOutline);
                    g.drawRect(x, y, w, h);
                }
            }
        }
        catch (java.lang.ArrayIndexOutOfBoundsException t)
        {
            t.printStackTrace();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * Background override from the mouse handler, or null to keep the attribute color.
     */
    public Color getBackground(Color color, int col, int row)
    {
        return mouseHandler != null ? mouseHandler.getBackground(color, col, row) : null;
    }

    /**
     * Draws a rule cursor line in the configured line style.
     */
    private void drawRuleLine(final Graphics g, int x1, int y1, int x2, int y2, int dx, int dy)
    {
        // dx and dy are 1 along the line's axis and 0 across it, so each pattern steps along one
        // axis until the end point. Style 1 draws 3 pixels on and 3 off; style 2 draws 6-pixel
        // dashes every 24 pixels; style 3 adds a second dash 9 pixels after each; style 4 draws
        // three 3-pixel dots 6 pixels apart every 24.
        switch (ruleLineStyle)
        {
            case 0:
                g.drawLine(x1, y1, x2, y2);
                break; // solid

            case 1:
            {
                int segX = dx * 3, segY = dy * 3;
                for (; x1 < x2 || y1 < y2; x1 += segX << 1, y1 += segY << 1)
                    g.drawLine(x1, y1, Math.min(x1 + segX - dx, x2), Math.min(y1 + segY - dy, y2));
                break; // short dotted
            }

            case 2:
            {
                int dashX = dx * 5, stepX = dashX * 5 - dx;
                int dashY = dy * 5, stepY = dashY * 5 - dy;
                for (; x1 < x2 || y1 < y2; x1 += stepX, y1 += stepY)
                    g.drawLine(x1, y1, Math.min(x1 + dashX, x2), Math.min(y1 + dashY, y2));
                break; // dashed
            }

            case 3:
            {
                int dashX = dx * 5, offsetX = (dx << 2) + dashX, stepX = dashX * 5 - dx;
                int dashY = dy * 5, offsetY = (dy << 2) + dashY, stepY = dashY * 5 - dy;
                for (; x1 < x2 || y1 < y2; x1 += stepX, y1 += stepY)
                {
                    g.drawLine(x1, y1, Math.min(x1 + dashX, x2), Math.min(y1 + dashY, y2));
                    int xp = x1 + offsetX;
                    int yp = y1 + offsetY;
                    if (xp <= x2 && yp <= y2)
                        g.drawLine(xp, yp, Math.min(xp + dashX, x2), Math.min(yp + dashY, y2));
                }
                break; // double dashed
            }

            case 4:
            {
                int offsetX = dx * 6, stepX = dx * 5 * 5 - dx;
                int offsetY = dy * 6, stepY = dy * 5 * 5 - dy;
                for (; x1 < x2 || y1 < y2; x1 += stepX, y1 += stepY)
                {
                    g.drawLine(x1, y1, Math.min(x1 + dx * 2, x2), Math.min(y1 + dy * 2, y2));
                    int xp = x1 + offsetX;
                    int yp = y1 + offsetY;
                    if (xp <= x2 && yp <= y2)
                    {
                        g.drawLine(xp, yp, Math.min(xp + dx * 2, x2), Math.min(yp + dy * 2, y2));
                        xp += offsetX;
                        yp += offsetY;
                        if (xp <= x2 && yp <= y2)
                            g.drawLine(xp, yp, Math.min(xp + dx * 2, x2), Math.min(yp + dy * 2, y2));
                    }
                }
                break; // triple dotted
            }

            default:
                break;
        }
    }

    public FieldPaintInterface.Fields getFields(boolean all)
    {
        return paintHandler instanceof FieldPaintInterface
                ? ((FieldPaintInterface) paintHandler).getFields(all)
                : null;
    }

    /**
     * Paint terminal grid
     *
     * @param g graphics to paint into
     */
    private void paintScreen(Graphics g)
    {
        // Only cells meeting the clip are painted. The clip is first filled with the screen
        // background (or the mouse handler's override for -1, -1), then margins are recomputed and
        // handed to both handlers before the rows are drawn.
        Rectangle clipBounds = g.getClipBounds();
        final int width = getWidth(), height = getHeight();
        if (clipBounds == null)
            clipBounds = new Rectangle(width, height);

        final int cols = screenWidth, rows = lastRow;
        g.setColor(mouseHandler != null
                ? mouseHandler.getBackground(cgaColors[0], -1, -1)
                : cgaColors[0]);
        g.fillRect(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);

        // center area occupied by column/rows:
        final int fullWidth = screenWidth * charWidth, fullHeight = lastRow * charHeight;
        // Example: an 805-pixel-wide component with 80 columns of pitch 10 gives (805 - 800) / 2 =
        // 2; a grid wider than the component gets 0.
        leftMargin = Math.max(0, (width - fullWidth) / 2);
        topMargin = Math.max(0, (height - fullHeight) / 2);

        // pass the grid geometry to the paint and mouse handlers:
        if (paintHandler instanceof FieldPaintInterface)
            ((FieldPaintInterface) paintHandler).setDimensions(charWidth, charHeight,
                    leftMargin, topMargin);
        if (mouseHandler != null)
            mouseHandler.setDimensions(charWidth, charHeight,
                    leftMargin, topMargin, screenWidth, lastRow);

        // Underlines sit on the last pixel row of the font cell, not of the pitch.
        int underlineY = cellHeight - 1;
        int col = Math.max(0, (clipBounds.x - leftMargin) / charWidth);
        int row = Math.max(0, (clipBounds.y - topMargin) / charHeight);
        char[] cellChar = new char[1];

        // A clip starting past the grid paints only the background and outline.
        if (col < cols && row < rows)
        {
            final char[] chars = screenChars;
            final int[] attributes = screenAttrs;

            // each row is painted in two passes, background then foreground:
            int endColumn = Math.min((clipBounds.x + clipBounds.width - 1 - leftMargin) / charWidth, cols - 1);
            // Last row touched by the clip, capped to the grid; endColumn above is capped the same
            // way.
            int endRow = Math.min((clipBounds.y + clipBounds.height - 1 - topMargin) / charHeight, rows - 1);
            int y = row * charHeight + topMargin;

            for (int r = row; r <= endRow; ++r, y += charHeight)
            {
                List list = hotSpots == null ? null : hotSpots[r];

                // paint background of char cells:
                int index = col + r * cols;
                // Backgrounds of the whole row are painted before any glyph, so a glyph or box
                // line reaching past its cell is not covered by the next cell's background.
                int x = col * charWidth + leftMargin;
                HotSpot activeSpot = null;

                for (int c = col; c <= endColumn; ++c)
                {
                    // The active spot is reused while it still covers the column, avoiding a list
                    // scan for each cell.
                    if (activeSpot != null && !activeSpot.isInside(c))
                        activeSpot = null;
                    loop:
                    if (activeSpot == null && list != null)
                        for (Object object : list)
                        {
                            HotSpot spot = (HotSpot) object;
                            if (spot.isInside(c))
                            {
                                activeSpot = spot;
                                break loop;
                            }
                        }

                    // Bits 4 to 7 of an attribute pick the background color and bits 0 to 3 the
                    // foreground, while ATTR_UNDERLINE adds an underline; the listener may return
                    // a replacement background, or null to keep the attribute color.
                    int attr = attributes[index];
                    Color bg = cgaColors[(attr >> 4) & 0xf];
                    Color currentBg = listener.getBackground(bg, c, r);

                    g.setColor(currentBg != null ? currentBg : bg);
                    fillCharBackground(g, c, r, x, y, charWidth, charHeight);
                    if (activeSpot != null)
                        activeSpot.fillCharBackground(g, c, r, x, y, charWidth, cellHeight, cgaColors);

                    ++index;
                    x += charWidth;
                }

                // paint foreground of char cells:
                index = col + r * cols;
                x = col * charWidth + leftMargin;
                activeSpot = null;

                for (int c = col; c <= endColumn; ++c, ++index, x += charWidth)
                {
                    if (activeSpot != null && !activeSpot.isInside(c))
                        activeSpot = null;
                    loop:
                    if (activeSpot == null && list != null)
                        for (Object object : list)
                        {
                            HotSpot spot = (HotSpot) object;
                            if (spot.isInside(c))
                            {
                                activeSpot = spot;
                                break loop;
                            }
                        }

                    int attr = attributes[index];
                    // Cells whose foreground equals their background get neither glyph nor
                    // underline.
                    if ((attr & 0xf) != (attr >> 4 & 0xf))
                    {
                        g.setColor(cgaColors[attr & 0xf]);

                        if (activeSpot != null)
                            activeSpot.setTextColor(g, c, r, x, y, charWidth, charHeight, cgaColors);

                        cellChar[0] = chars[index];
                        // drawCell receives both the baseline y and the cell top, since box lines
                        // are placed from the top.
                        drawCell(g, cellChar, x, y + fontAscent, index, c, r, y);

                        if ((attr & ATTR_UNDERLINE) != 0)
                            g.drawLine(x, y + underlineY, x + charWidth - 1, y + underlineY);
                    }

                    if (activeSpot != null)
                        activeSpot.postPaint(g, c, r, x, y, charWidth, charHeight);
                    // Subclass hook, called for every cell even when its glyph was skipped.
                    postPaint(g, c, r, x, y, charWidth, charHeight);

                    // paint cursor:
                    if (cursorShown && c == cursorCol && r == cursorRow)
                    {
                        // cursor is toggled using XOR mode:
                        final int nCoverage = inInsertMode() ? cursorHeightInsert : cursorHeight;
                        // The block is the coverage percent of cellHeight, at least 1 pixel,
                        // filled upward from the cell bottom in XOR mode. Example: cellHeight 18
                        // at 25 percent gives 4 pixels; at 10 percent, 1 pixel.
                        int cursorPelHeight = Math.max(1, cellHeight * nCoverage / 100);
                        g.setXORMode(Color.white);
                        g.setColor(Color.black);
                        g.fillRect(x, y + cellHeight - cursorPelHeight, charWidth, cursorPelHeight);
                        g.setPaintMode();
                    }
                }
            }
        }

        // The outline uses color index 1 and sits one pixel outside the grid, in the margin.
        if (!presentationOutlineOff)
        {
            g.setColor(cgaColors[1]);
            g.drawRect(leftMargin - 1, topMargin - 1, fullWidth + 1, fullHeight + 1);
        }
    }

    /**
     * Fills the background of a char cell. Override as needed.
     *
     * @param g graphics
     * @param col column
     * @param row row
     * @param x cell x
     * @param y cell y
     * @param cx cell width
     * @param cy cell height
     */
    public void fillCharBackground(Graphics g, int col, int row, int x, int y, int cx, int cy)
    {
        g.fillRect(x, y, cx, cy);
    }

    /**
     * Called after a char cell has been painted. Override as needed.
     *
     * @param g graphics
     * @param col column
     * @param row row
     * @param x cell x
     * @param y cell y
     * @param cx cell width
     * @param cy cell height
     */
    public void postPaint(Graphics g, int col, int row, int x, int y, int cx, int cy)
    {
    }

    /**
     * Draws line-drawing chars as strokes through the cell center instead of font glyphs.
     * Horizontal strokes reach the next cell's left edge and vertical strokes the full pitch, so
     * neighbouring cells join without gaps. Returns false for chars without a case, leaving them
     * to the font.
     */
    private boolean drawBoxChar(Graphics g, char ch, int index, int column, int row, int x, int y)
    {
        int mx = x + charWidth / 2, my = y + cellHeight / 2, rx = x + charWidth, by = y + charHeight;

        // a diagonal joins with adjacent diagonals into a box line:
        if (ch == '\u2572')
        {
            // A U+2572 diagonal is resolved from its neighbours: with U+2571 on its right it
            // becomes a left-side corner or tee, with U+2571 on its left a right-side one,
            // depending on U+2572 above and below; otherwise it becomes a vertical line. Bounds
            // are checked before each neighbour index. Example: U+2571 to the right and U+2572
            // only above give U+2514.
            resolve:
            {
                if (column < screenWidth - 1 && screenChars[index + 1] == '\u2571')
                {
                    if (row > 0 && screenChars[index - screenWidth] == '\u2572' && row < lastRow - 1 && screenChars[index + screenWidth] == '\u2572')
                    {
                        ch = '\u251C';
                        break resolve;
                    }
                    if (row > 0 && screenChars[index - screenWidth] == '\u2572')
                    {
                        ch = '\u2514';
                        break resolve;
                    }
                    if (row < lastRow - 1 && screenChars[index + screenWidth] == '\u2572')
                    {
                        ch = '\u250C';
                        break resolve;
                    }
                }

                if (column > 0 && screenChars[index - 1] == '\u2571')
                {
                    if (row > 0 && screenChars[index - screenWidth] == '\u2572' && row < lastRow - 1 && screenChars[index + screenWidth] == '\u2572')
                        ch = '\u2524';
                    else if (row > 0 && screenChars[index - screenWidth] == '\u2572')
                        ch = '\u2518';
                    else if (row < lastRow - 1 && screenChars[index + screenWidth] == '\u2572')
                        ch = '\u2510';
                    else
                        ch = '\u2502';
                }
                else
                    ch = '\u2502';
            }
        }

        switch (ch)
        {
            // U+2571 itself draws as a horizontal line, matching its role as the horizontal
            // partner above.
            case '\u2500':
            case '\u2571':
                g.drawLine(x, my, rx, my);
                return true;

            case '\u2502':
                g.drawLine(mx, y, mx, by);
                return true;

            case '\u250C':
                g.drawLine(mx, my, rx, my);
                g.drawLine(mx, my, mx, by);
                return true;

            case '\u2510':
                g.drawLine(x, my, mx, my);
                g.drawLine(mx, my, mx, by);
                return true;

            case '\u2514':
                g.drawLine(mx, y, mx, my);
                g.drawLine(mx, my, rx, my);
                return true;

            case '\u2518':
                g.drawLine(mx, y, mx, my);
                g.drawLine(x, my, mx, my);
                return true;

            case '\u251C':
                g.drawLine(mx, y, mx, by);
                g.drawLine(mx, my, rx, my);
                return true;

            case '\u2524':
                g.drawLine(mx, y, mx, by);
                g.drawLine(x, my, mx, my);
                return true;

            case '\u252C':
                g.drawLine(x, my, rx, my);
                g.drawLine(mx, y, mx, my);
                return true;

            case '\u2534':
                g.drawLine(mx, y, mx, my);
                g.drawLine(x, my, rx, my);
                return true;

            case '\u253C':
                g.drawLine(x, my, rx, my);
                g.drawLine(mx, y, mx, by);
                return true;
        }

        return false;
    }

    /**
     * Timer ticks toggle the cursor, which stays shown when cursorSteady is set; the action button
     * instead sends a null key event to the listener.
     */
    @Override
    public void actionPerformed(final ActionEvent e)
    {
        if (e.getSource() instanceof Timer)
        {
            cursorShown = !cursorShown || cursorSteady;

            repaintCursor();
        }
        else
            sendKey((KeyEvent) null);
    }

    /**
     * Sets the focus state and starts or stops the cursor blinking.
     *
     * @param focus new focus state
     * @return true if the state was changed
     */
    private boolean setFocusState(final boolean focus)
    {
        // A repeat call with the same state does nothing and returns false, which setCursor uses
        // to decide whether to repaint on its own; gaining focus shows the cursor at once and
        // restarts the blink.
        if (focused != focus)
        {
            focused = focus;
            cursorShown = focus;

            if (focus)
                blinkTimer.start();
            else
                blinkTimer.stop();

            repaintCursor();
            return true;
        }
        return false;
    }

    /**
     * Switches repaintComponent between deferred and immediate painting.
     */
    public void setNormalPainting(boolean normal)
    {
        this.normalPainting = normal;
    }

    // when normal painting is off, dirty regions are painted at once on the event thread:
    public void repaintComponent(JComponent component)
    {
        // The component argument is not used: all dirty regions are painted, only on the event
        // thread, and a NullPointerException during that pass is ignored.
        if (!this.normalPainting && EventQueue.isDispatchThread())
            try
            {
                RepaintManager.currentManager(this).paintDirtyRegions();
            }
            catch (NullPointerException unused)
            {
            }
    }

    /**
     * The dirty area is the cursor cell widened by a pixel on each side; with a rule cursor the
     * whole column and/or row strip is repainted instead, since the rule lines span the grid.
     */
    private void repaintCursor()
    {
        int x = cursorCol * charWidth - 1 + leftMargin, y = cursorRow * charHeight + topMargin;

        if (!ruleCursor || ruleOrientation <= 0)
        {
            repaint(x, y, charWidth + 2, charHeight);
            repaintComponent(this);
        }
        else
        {
            if ((ruleOrientation & 1) != 0) // vertical line
            {
                repaint(x, 0, charWidth + 2, getHeight());
                repaintComponent(this);
            }

            if ((ruleOrientation & 2) != 0) // horizontal line
            {
                repaint(0, y, getWidth(), charHeight);
                repaintComponent(this);
            }
        }
    }

    /**
     * The cursor is erased at the old cell by dropping the focus state (or by a direct repaint
     * when unfocused), moved, then shown at the new cell, so both cells repaint. Positions greater
     * than screenWidth or lastRow are ignored, but the label is refreshed in every case.
     */
    public void setCursor(final int col, final int row)
    {
        if ((cursorCol != col || cursorRow != row)
                && (col <= screenWidth && row <= lastRow))
        {
            boolean wasFocused = focused;

            if (!setFocusState(false))
                repaintCursor();

            cursorCol = col;
            cursorRow = row;

            if (wasFocused)
            {
                if (!setFocusState(true))
                    repaintCursor();
            }
            else
                repaintCursor();
        }
        updateCursorLabel();
    }

    /**
     * Refresh coordinates in cursor label.
     */
    private void updateCursorLabel()
    {
        // Text is 1-based "rr,ccc" with fixed digit counts. Example: cursorRow 4 and cursorCol 11
        // give "05,012".
        int col = cursorCol + 1;
        int row = cursorRow + 1;
        char[] text =
                {
                        (char) ('0' + row / 10), (char) ('0' + row % 10),
                        ',', (char) ('0' + col / 100),
                        (char) ('0' + (col / 10) % 10), (char) ('0' + col % 10)
                };
        cursorPosLabel.setText(new String(text));
        repaintComponent(cursorPosLabel);
    }

    /**
     * Refresh only text that have been directly stored into.
     * <p>
     *
     * @param offset first changed offset
     * @param endOffset last changed offset
     */
    public void repaintText(final int offset, final int endOffset)
    {
        // Offsets are linear indexes into screenChars. A single-row change repaints those cells
        // plus 2 pixels to the left; a multi-row change repaints full grid rows; changes reaching
        // past the grid also reparse the status line. Example: 80 columns, lastRow 24, offsets
        // 1900 to 1990 give rows 23 and 24, so row 23 repaints and the status line is parsed
        // again.
        try
        {
            final int cx = screenWidth;
            final int startRow = offset / cx;

            boolean filling = false;
            int endRow = endOffset / cx;

            if (endRow >= lastRow)
                if (startRow < lastRow)
                {
                    endRow = lastRow - 1;
                    filling = true;
                }
                else
                {
                    // only the status line changed:
                    repaintStatusLine();
                    return;
                }

            if (startRow == endRow)
                repaint((offset % cx) * charWidth + leftMargin - 2, startRow * charHeight + topMargin,
                        (endOffset - offset + 1) * charWidth + 2, charHeight);
            else
                repaint(leftMargin, startRow * charHeight + topMargin,
                        cx * charWidth, (endRow - startRow + 1) * charHeight);
            repaintComponent(this);

            // status line changed too:
            if (filling)
                repaintStatusLine();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    public void repaintStatusLine()
    {
        StringBuilder sb = new StringBuilder(screenWidth);

        for (int i = screenWidth * lastRow; i < screenChars.length; ++i)
            sb.append(screenChars[i] == '\0' ? ' ' : screenChars[i]);

        String text = sb.toString().trim();
        boolean showButtons = true, isInsertMode = false, isAltButton = false;
        Icon sslIcon = null;
        int i;

        // status line format: [title\][@]message[ / ][<insert>][<escape>]
        if ((i = text.indexOf('\\')) == -1)
            titleLabel.setVisible(false);
        else
        {
            titleLabel.setText(text.substring(0, i));
            titleLabel.setVisible(true);
            text = text.substring(i + 1);
        }

        // A " / " anywhere disables the action button, which also makes isLocked return false.
        if (text.indexOf(" / ") >= 0)
            showButtons = false;
        if (text.indexOf("<" + insertLabel.getText() + ">") >= 0)
            isInsertMode = true;
        if (text.indexOf("<" + escLabel.getText() + ">") >= 0)
            isAltButton = true;
        // The message ends at the first '<', so markers never reach the label.
        if ((i = text.indexOf('<')) >= 0)
            text = text.substring(0, i).trim();

        if (text.startsWith("@"))
        {
            text = text.substring(1);
            if (TerminalWindow.sslIcon == null)
            {
                // The icon comes from the class path, falling back to a file name relative to the
                // working directory.
                URL url = getClass().getClassLoader().getResource("termssl.png");

                TerminalWindow.sslIcon = url != null
                        ? new ImageIcon(url)
                        : new ImageIcon("termssl.png");
            }
            sslIcon = TerminalWindow.sslIcon;
        }

        messageLabel.setText(text);
        messageLabel.setIcon(sslIcon);
        actionButton.setEnabled(showButtons);
        // In private mode the marker is ignored and only setInsertMode changes the state.
        if (!privateInsertMode)
            setInsertState(isInsertMode, true);
        escLabel.setEnabled(isAltButton);

        repaintComponent(this);
    }

    /**
     * The lock state is the action button's enabled flag; the next status line parse sets it again
     * from the " / " marker.
     */
    public void setLocked(boolean v)
    {
        actionButton.setEnabled(v);
    }

    public boolean isLocked()
    {
        return actionButton.isEnabled();
    }

    /**
     * When set, the insert state is no longer taken from the status line but
     * only changed through {@link #setInsertMode(boolean)}.
     *
     * @param v true to use a private insert mode
     */
    public void setUsePrivateInsertMode(boolean v)
    {
        privateInsertMode = v;
    }

    /**
     * Takes effect only after setUsePrivateInsertMode(true); otherwise the status line owns the
     * insert state.
     */
    public void setInsertMode(boolean v)
    {
        setInsertState(v, false);
    }

    /**
     * The state lives in insertLabel's enabled flag. On a change, the focus state is dropped and
     * restored so the cursor repaints with the matching height and the blink restarts.
     */
    private void setInsertState(boolean v, boolean f)
    {
        final boolean priv = privateInsertMode;

        if ((priv || f) && v != inInsertMode())
        {
            insertLabel.setEnabled(v);
            boolean focus = focused;
            setFocusState(false);
            setFocusState(focus);
        }
    }

    /**
     * Reflects the enabled flag set by the last status parse or setInsertMode call.
     */
    public boolean inInsertMode()
    {
        return insertLabel.isEnabled();
    }

    /**
     * Initializes the mouse handler, if any.
     */
    public void initialize()
    {
        if (mouseHandler != null)
            mouseHandler.initialize();
    }

    public void removeExcludedPopup()
    {
        if (mouseHandler != null)
            mouseHandler.removeExcludedPopup();
    }

    /**
     * Every key goes out with the right-Control flag captured at the last Control press.
     */
    private void sendKey(KeyEvent e)
    {
        listener.sendKey(e, rightCtrlHeld);
    }

    public void sendHostKey(int keyCode)
    {
        listener.sendHostKey(keyCode);
    }

    /**
     * Returns the live markRect rather than a copy, so changes by the caller alter the displayed
     * mark; null when no mark is shown or there is no anchor.
     */
    public Rectangle getMark()
    {
        return mouseHandler != null
                ? mouseHandler.getMark()
                : markShown && markRect.x >= 0 ? markRect : null;
    }

    private void sendCharacter(char ch)
    {
        listener.sendCharacter(ch);
    }

    /**
     * Set screen size and buffers.
     *
     * @param cols columns
     * @param rows rows including the status line
     * @param screenChars grid chars
     * @param screenAttrs grid attributes
     */
    public void setScreenSize(int cols, int rows, char[] screenChars, int[] screenAttrs)
    {
        // Hides the built-in mark without the onClipboard callback, swaps in the new arrays and
        // size, and lays out the scroll pane again so the viewport picks up the new grid size; hot
        // spots are kept as they are.
        try
        {
            markShown = false;
            this.screenChars = screenChars;
            this.screenAttrs = screenAttrs;
            this.screenWidth = cols;
            this.lastRow = rows - 1;
            scrollPane.doLayout();
            scrollPane.repaint();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * The frame, not the component, is listened to; hiding it stops the blink timer.
     */
    @Override
    public void componentHidden(ComponentEvent e)
    {
        setFocusState(false);
    }

    @Override
    public void componentMoved(ComponentEvent e)
    {
    }

    @Override
    public void componentResized(ComponentEvent e)
    {
    }

    @Override
    public void componentShown(ComponentEvent e)
    {
    }

    /**
     * Chars in the box range are tried as drawn lines first; others, except nul and space, come
     * from the font, centered in the pitch. Example: pitch 12 and cell 9 shift the glyph right by
     * 1 pixel.
     */
    private void drawCell(Graphics g, char[] ch, int x, int y, int index,
            int col, int row, int top)
    {
        char c = ch[0];
        if (c >= 0x2500 && c <= 0x2572 && drawBoxChar(g, c, index, col,
                row, x, top))
            return;

        if (c != 0 && c != ' ')
            g.drawChars(ch, 0, 1, x + (charWidth - cellWidth) / 2, y);
    }

    /**
     * Lock key states are read again on each key press and release this listener receives.
     */
    @Override
    public void keyPressed(KeyEvent e)
    {
        updateLockLabels();
    }

    @Override
    public void keyReleased(KeyEvent e)
    {
        updateLockLabels();
    }

    @Override
    public void keyTyped(KeyEvent e)
    {
    }

    private void updateLockLabels()
    {
        capsLockLabel.setEnabled(Plaf.getLockingKeyState(KeyEvent.VK_CAPS_LOCK));
        numLockLabel.setEnabled(Plaf.getLockingKeyState(KeyEvent.VK_NUM_LOCK));
    }

    /**
     * Replaces the hot-spot table used by painting and mouse handling; the array is kept as given
     * and needs at least lastRow entries.
     */
    public void setup(List<HotSpot>[] hotSpots)
    {
        this.hotSpots = hotSpots;
    }

    /**
     * Field-by-field counterpart of the encoded setting string; size 0 scales the font to the
     * window, and fontName is used only when available.
     */
    public static class SetUp
    {
        public int cursorHeight, cursorHeightInsert;
        public boolean isCursorNonBlinking;
        public boolean dontOutlinePresentationSpace;
        public boolean doRuleCursor;
        public int ruleCursorOrientation, ruleCursorLineStyle;
        public boolean useBoldFonts, doAntiAlias, doKeepAspect;
        public int size;
        public String fontName;
    }

    /**
     * Places the status bar children left to right in a fixed order: message, action button,
     * optional title, cursor label, then the four indicators.
     */
    private class StatusLineLayout implements LayoutManager
    {
        public void addLayoutComponent(String name, Component comp)
        {
        }

        public void removeLayoutComponent(Component comp)
        {
        }

        public Dimension preferredLayoutSize(Container parent)
        {
            return minimumLayoutSize(parent);
        }

        /**
         * Width 0 leaves the width to the parent's BorderLayout; measuring here keeps the sizes
         * used by layoutContainer current.
         */
        public Dimension minimumLayoutSize(Container parent)
        {
            measureStatusLine();
            return new Dimension(0, statusHeight + 1);
        }

        /**
         * Relies on measureStatusLine having run through minimumLayoutSize.
         */
        public void layoutContainer(Container parent)
        {
            int titleWidth = 0;

            // The title slot is its preferred width plus 12 pixels, of which 6 go to the label and
            // 6 form the gap after it.
            if (titleLabel.isVisible())
                titleWidth = titleLabel.getPreferredSize().width + 12;

            Insets insets = parent.getInsets();
            int x = insets.left + 2, y = insets.top + 1;
            int availableWidth = parent.getWidth() - x - insets.right - 2, labelHeight = statusHeight - y - insets.bottom - 1;
            // The message gets what remains after five indicator slots, the cursor label, the
            // title and six 6-pixel gaps, at least 50 pixels. Example: an 800-pixel bar without
            // insets or title, buttonWidth 40 and cursor label 60 give 796 - 200 - 60 - 36 = 500.
            int messageWidth = availableWidth - buttonWidth * 5 - cursorPosWidth - titleWidth - 36;

            if (messageWidth < 50)
                messageWidth = 50;

            // look-and-feel specific inset of the action button:
            int inset = Plaf.isWindowsXPLF() ? 1 : Plaf.isNimbusLF() ? 2 : 0;

            messageLabel.setBounds(x, y, messageWidth, labelHeight);
            x += messageWidth + 6; // message

            // The button is enlarged by the look-and-feel inset on every side so its face lines up
            // with the labels.
            actionButton.setBounds(x - inset, y - inset,
                    buttonWidth + inset * 2, labelHeight + inset * 2);
            x += buttonWidth + 6; // button

            if (titleWidth > 0)
            {
                titleLabel.setBounds(x, y, titleWidth - 6, labelHeight);
                x += titleWidth; // title
            }

            cursorPosLabel.setBounds(x, y, cursorPosWidth, labelHeight);
            x += cursorPosWidth + 6; // cursorPosLabel
            capsLockLabel.setBounds(x, y, buttonWidth, labelHeight);
            x += buttonWidth + 6; // capsLockLabel
            numLockLabel.setBounds(x, y, buttonWidth, labelHeight);
            x += buttonWidth + 6; // numLockLabel
            insertLabel.setBounds(x, y, buttonWidth, labelHeight);
            x += buttonWidth + 6; // insertLabel
            escLabel.setBounds(x, y, buttonWidth, labelHeight);
        }
    }
}
