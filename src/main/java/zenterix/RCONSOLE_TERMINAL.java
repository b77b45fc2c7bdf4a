package zenterix;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import se.zenmelia.phantom.client.AEvent;
import se.zenmelia.phantom.client.CUserWindow;
import se.zenmelia.phantom.client.LocalizedText;
import se.zenmelia.phantom.client.PJUserWindow;
import se.zenmelia.phantom.client.Terminal;
import se.zenmelia.phantom.common.TerminalWindow;
import se.zenmelia.phantom.common.TerminalWindowListener;
import se.zenmelia.phantom.common.Transaction;

/**
 * Creates a general user terminal with keyboard input.
 * <p>
 * Data format when create call or update transaction is fired from Server
 * to Client. Can pack multiple operations in the body.
 * 
 * <pre>
 * Index	Type	Name
 * 0		Byte	Window command,
 * 		15, load screen from host with colors and cursor information.
 * 		    Content follows below.
 * 		19, load palette from host.
 * 
 * A loadPalette, command 19, contains:
 * Index	Type	Name
 * 0		Byte	0 if no colors follow
 * Thereafter follows for 16 colors, optionally followed by 2 more:
 *   0		UShort	RGB green and blue element
 *   2		Byte	RGB red element
 * 
 * A loadScreen, command 15, contains:
 * Index	Type	Name
 * 0		Byte	Number of columns in text screen
 * 1		Byte	Number of rows in text screen
 * 2		Byte	Cursor column position
 * 3		Byte	Cursor row position
 * 4		String	Characters, one per screen position
 * ..		Bytes	Attributes, one per screen position
 * </pre>
 * 
 * <p>
 * Data format when transaction is sent from Client to Server:
 * 
 * <pre>
 * Index	Type	Name
 * 0		Byte	0, key follows as UShort key code with modifier bits
 * 				0x2000 shift, 0x4000 control, 0x8000 alt.
 * 				1, character follows as String.
 * 				2, no key.
 * </pre>
 */
public class RCONSOLE_TERMINAL extends PJUserWindow implements MouseListener, TerminalWindowListener
{
	private Color[] palette;
	private int columns = 80, rows = 25;
	/**
	 * Both buffers must always hold columns * rows entries (80 * 25 = 2000 at start);
	 * setScreenSize() replaces them together.
	 */
	private char[] chars = new char[80 * 25];
	private int[] attrs = new int[columns * rows];
	private TerminalWindow terminalWindow;

	/**
	 * Create terminal
	 * 
	 * @param userWindow window component
	 * @param tag content
	 */
	public RCONSOLE_TERMINAL(CUserWindow userWindow, byte[] tag)
	{
		super(userWindow, tag);
		// loadPalette() writes indices 0 to 17, so this array must hold at least 18 colors.
		palette = Terminal.createCGAColors();
		terminalWindow = new TerminalWindow(	this, this, palette,
												LocalizedText.getText(23),
												LocalizedText.getText(22),
												LocalizedText.getText(21),
												LocalizedText.getText(46),
												LocalizedText.getText(47),
												columns, rows, 0, 0, chars, attrs, this);
		terminalWindow.addMouseListener(this);
		clearScreen();
	}

	@Override
	public void dispose()
	{
		terminalWindow.removeMouseListener(this);
		terminalWindow.dispose();
	}

	@Override
	public boolean setFocus(KeyEvent ev)
	{
		terminalWindow.requestFocus();
		terminalWindow.grabFocus();
		return true;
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

	@Override
	public void create(Transaction trans)
	{
		update(trans);
	}

	@Override
	public synchronized void update(Transaction trans)
	{
		while (trans.getRemainingReadSize() > 0)
		{
			// A command byte other than 15 or 19 is consumed with no payload, so the bytes after
			// it are read as further commands.
			switch (trans.readByte())
			{
				case 15:
					// Load screen
					loadScreen(trans);
					break;
				case 19:
					// Load palette
					loadPalette(trans);
					break;
			}
		}
	}

	/**
	 * A change in screen palette
	 * 
	 * @param trans Data
	 */
	private void loadPalette(Transaction trans)
	{
		int l = trans.readByte();
		if (l == 0)
		{
			return;
		}

		// 16 colors
		for (int x = 0; x < 16; x++)
		{
			// Green and blue fill the low 16 bits and red bits 16 to 23, e.g. UShort 0x80FF with
			// red byte 0x12 gives 0x1280FF.
			int v = trans.readUShort() | (trans.readByte() << 16);
			palette[x] = new Color(v);
		}

		// The two extra colors are optional and detected only by leftover bytes, so a palette
		// without them must be the last command in the transaction.
		if (trans.getRemainingReadSize() == 0)
		{
			// Set default values
			palette[16] = Terminal.COLOR_16;
			palette[17] = Terminal.COLOR_17;
		}
		else
		{
			// Set read values
			for (int x = 16; x < 18; x++)
			{
				int v = trans.readUShort() | (trans.readByte() << 16);
				palette[x] = new Color(v);
			}
		}
		if (terminalWindow != null)
		{
			terminalWindow.repaint();
		}
	}

	/**
	 * Clear screen
	 */
	private synchronized void clearScreen()
	{
		for (int x = 0, l2 = chars.length; x < l2; x++)
		{
			chars[x] = ' ';
			// Attribute 2 is the blank-screen attribute used on start and on every resize.
			attrs[x] = 2;
		}

		terminalWindow.repaint();
	}

	private synchronized void setScreenSize(int newcolumns, int newrows)
	{
		// Buffers are reallocated only on a size change; the new arrays must be handed to the
		// terminal window, which keeps its own references to them.
		if (newcolumns != columns || newrows != rows)
		{
			columns = newcolumns;
			rows = newrows;
			int sl = (columns * rows);
			chars = new char[sl];
			attrs = new int[sl];
			clearScreen();
			terminalWindow.setScreenSize(columns, rows, chars, attrs);
		}
	}

	/**
	 * Load a full screen.
	 * 
	 * @param trans Command data
	 */
	private synchronized void loadScreen(Transaction trans)
	{
		final int columns = trans.readByte();
		final int rows = trans.readByte();
		final int cx = trans.readByte();
		final int cy = trans.readByte();
		final int l = columns * rows;
		setScreenSize(columns, rows);

		// The string must hold at least columns * rows characters, otherwise getChars() throws.
		trans.readString().getChars(0, l, chars, 0);

		byte[] battrs = trans.readBytes(l);
		for (int x = 0; x < l; x++)
		{
			int a = battrs[x];
			// Keeps the low 7 bits and moves bit 7 to bit 10, e.g. byte 0x81 gives 0x0401; the
			// sign extension of the byte does not leak into other bits.
			attrs[x] = 0 | (a & 0x7f) | ((a << 3) & TerminalWindow.ATTR_UNDERLINE);
		}

		terminalWindow.setCursor(cx, cy);
		terminalWindow.repaintStatusLine();
		terminalWindow.repaint();
	}

	/**
	 * Send a transaction to host
	 * 
	 * @param trans Transaction
	 */
	private void sendToHost(Transaction trans)
	{
		// Sent without lock or control updates; only the key transaction travels to the host.
		AEvent.sendUserWindowEvent(	getUserWindow(), 6, false,
									false, trans);
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// TerminalWindowListener interface
	//

	@Override
	public void sendKey(KeyEvent ev, boolean clientSendModifier)
	{
		Transaction t = new Transaction();
		if (ev == null)
		{
			// A null key event is still reported, as command 2 with no payload.
			t.appendByte(2);
		}
		else
		{
			t.appendByte(0);
			// Modifier bits are ORed into the key code, so key codes must stay below 0x2000 to
			// keep them apart.
			int v = ev.getKeyCode();
			if (ev.isShiftDown())
			{
				v |= 0x2000;
			}
			if (ev.isControlDown())
			{
				v |= 0x4000;
			}
			if (ev.isAltDown())
			{
				v |= 0x8000;
			}
			t.appendUShort(v);
		}
		sendToHost(t);
	}

	@Override
	public void sendHostKey(int hostKeyCode)
	{
		// Not supported
	}

	@Override
	public void sendCharacter(char ch)
	{
		Transaction t = new Transaction();
		t.appendByte(1);
		t.appendString(String.valueOf(ch));
		sendToHost(t);
	}

	@Override
	public boolean setCursor(int cx, int cy)
	{
		// Set cursor position in virtual window, disabled
		Toolkit.getDefaultToolkit().beep();
		// Moving the cursor locally is refused with a beep.
		return false;
	}

	/**
	 * Mouse listener interface.
	 * 
	 * @param me Mouse event
	 */
	@Override
	public void mouseClicked(MouseEvent me)
	{
		/* EMPTY */
	}

	/**
	 * Mouse listener interface.
	 * 
	 * @param me Mouse event
	 */
	@Override
	public void mousePressed(MouseEvent me)
	{
		// Presses already consumed by another listener do not take focus.
		if (!me.isConsumed())
		{
			// Focus on me
			setFocus(null);
		}
	}

	/**
	 * Mouse listener interface.
	 * 
	 * @param me Mouse event
	 */
	@Override
	public void mouseReleased(MouseEvent me)
	{
		/* EMPTY */
	}

	/**
	 * Mouse listener interface.
	 * 
	 * @param me Mouse event
	 */
	@Override
	public void mouseEntered(MouseEvent me)
	{
		/* EMPTY */
	}

	/**
	 * Mouse listener interface.
	 * 
	 * @param me Mouse event
	 */
	@Override
	public void mouseExited(MouseEvent me)
	{
		/* EMPTY */
	}

	@Override
	public boolean checkPrintWindow(KeyEvent k_ev)
	{
		return false;
	}

	@Override
	public boolean onPopup(MouseEvent mouseEvent)
	{
		return false;
	}

	@Override
	public void onClipboard(int command, Rectangle rec)
	{
		// Clipboard actions are not supported: beep and drop the current marking.
		Toolkit.getDefaultToolkit().beep();
		terminalWindow.removeMark();
	}
	
	@Override
	public Color getBackground(Color standard, int rowIndex, int trueColumnIndex)
	{
		return null;
	}

	@Override
	public boolean onActivateMenu(char accKey)
	{
		return false;
	}

	@Override
	public boolean onActivateMenu(boolean controlDown)
	{
		return false;
	}
}
