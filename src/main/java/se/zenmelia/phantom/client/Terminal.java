/*
 * Holds the client's terminal settings and windows and applies host terminal transactions to them.
 * setup, setupTrans, loadKeyMappings and hostColorTableChanged each consume one transaction in a
 * fixed read order. They store the results in fields read later by windows and key handling, such
 * as windowSetup, keyMappings, cgaColors and allowedCharacters. updateWindow dispatches on a
 * leading operation byte; it handles settings, key maps, allowed characters, font listing and
 * property saving itself and forwards other operations to the current window instance. getInstance
 * picks that instance: the single window if one exists, otherwise the last panel's window in
 * multiple-terminal mode.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JDesktopPane;

import se.zenmelia.phantom.common.HotSpot;
import se.zenmelia.phantom.common.TerminalWindow;
import se.zenmelia.phantom.common.Transaction;

public class Terminal
{
	/**
	 * Builds a fresh 18-entry palette. hostColorTableChanged can replace entries 0 to 15, while
	 * entries 16 and 17 come from the shared constants so they can be restored when the host omits
	 * them.
	 */
	public static Color[] createCGAColors() {
		Color[] colors = new Color[18];
		colors[0] = new Color(0);
		colors[1] = new Color(9540095);
		colors[2] = new Color(7274350);
		colors[3] = new Color(8454143);
		colors[4] = new Color(16728128);
		colors[5] = new Color(16740095);
		colors[6] = new Color(16776960);
		colors[7] = new Color(14737632);
		colors[8] = new Color(11184810);
		colors[9] = new Color(13421823);
		colors[10] = new Color(13434828);
		colors[11] = new Color(13434879);
		colors[12] = new Color(16744576);
		colors[13] = new Color(16764159);
		colors[14] = new Color(16777164);
		colors[15] = new Color(16777215);
		colors[16] = COLOR_16;
		colors[17] = COLOR_17;
		return colors;

	}

	public static final Color COLOR_16 = new Color(16777011);
	public static final Color COLOR_17 = new Color(11184810);

	Rectangle initialBounds = new Rectangle(0, 0, 587, 332 + 96);
	boolean isMaximized;
	final Phantom phantom;
	/**
	 * Maps a key id to an 8-byte row of codes, indexed in mapKey by the shift, control and alt
	 * bits.
	 */
	private final Hashtable<Integer, Object> keyMappings = new Hashtable<Integer, Object>();
	Color[] cgaColors;
	boolean isTypeAheadEnabled;
	private boolean isBeepEnabled;
	boolean doKeyboardAutoReset;
	boolean isSmartInsertModeEnabled;
	boolean isPCInsertModeEnabled;
	private int cursorHeight = 100;
	private int cursorHeightInsert = 100;
	/**
	 * When this is empty, every character is allowed; operation 14 in updateWindow sets it.
	 */
	private String allowedCharacters = "";
	boolean isClientLocalFieldEditingActive;
	boolean isLinkHotSpotEnabled;
	boolean isKeyHotSpotEnabled;
	final ArrayList<HotSpot> hotSpotCreators = new ArrayList<HotSpot>();
	Rectangle previousBounds;
	int wasMaximized = -1;
	TerminalWindowInstance singleTerminalInstance;
	TerminalWindow.SetUp windowSetup = new TerminalWindow.SetUp();
	/**
	 * Each new single window receives this flag and it is then set, so only the first createWindow
	 * call sees false, unless setup has already set it from a negative width.
	 */
	private boolean isWindowCreated;

	Terminal(Phantom phantom) {
		this.phantom = phantom;
		cgaColors = createCGAColors();
		initialBounds.height += 16;
		hotSpotCreators.add(new Hyperlink());
		hotSpotCreators.add(new KeyHotSpot());
	}

	/**
	 * Reads one ignored byte, then x, y, width and height as shorts. A negative height asks for a
	 * maximized window. A negative width marks the window as already created and stops the extra
	 * 16 pixels of height from being added. For example, width -600 and height -400 give a
	 * maximized 600 by 400 window with isWindowCreated set.
	 */
	void setup(Transaction transaction) {
		transaction.readByte();
		initialBounds = new Rectangle(transaction.readShort(), transaction.readShort(), transaction.readShort(), transaction.readShort());
		if (initialBounds.height < 0) {
			isMaximized = true;
			initialBounds.height = -initialBounds.height;
		}
		if (initialBounds.width < 0) {
			initialBounds.width = -initialBounds.width;
			isWindowCreated = true;
		}
		else {
			initialBounds.height += 16;
		}
		// Discards any trailing bytes so the transaction is fully consumed.
		transaction.skipBytes(transaction.getRemainingReadSize());
	}

	/**
	 * Replaces all mappings with records made of a 16-bit key id followed by 8 bytes, until the id
	 * 65535 ends the list.
	 */
	private void loadKeyMappings(Transaction transaction) {
		keyMappings.clear();
		do {
			int keyId = transaction.readUShort();
			if (keyId != 65535) {
				keyMappings.put(keyId, transaction.readData(8));
			}
			else {
				return;
			}
		} while (true);
	}

	/**
	 * Picks a byte from the key's row using index bits shift=1, control=2 and alt=4, so shift plus
	 * alt reads byte 5. A stored 255 means unmapped and returns -1. Ids 4113 and 4106 that have no
	 * row of their own fall back to ids 17 and 10.
	 */
	int mapKey(int keyId, boolean isShift, boolean isControl, boolean isAlt) {
		byte keyBytes[] = (byte[])keyMappings.get(keyId);
		if (keyBytes == null) {
			if (keyId == 4113)
				return mapKey(17, isShift, isControl, isAlt);
			if (keyId == 4106) {
				return mapKey(10, isShift, isControl, isAlt);
			}
			return -1;
		}
		int i = 0;
		if (isShift)
			i |= 1;
		if (isControl)
			i |= 2;
		if (isAlt) {
			i |= 4;
		}
		i = keyBytes[i] & 255;
		return i != 255 ? i : -1;
	}

	/**
	 * Every value is read in sequence, so this order must match the sender's exactly; one
	 * misordered read shifts every later value.
	 */
	void setupTrans(Transaction transaction) {
		isTypeAheadEnabled = transaction.readBoolean();
		isBeepEnabled = transaction.readBoolean();
		doKeyboardAutoReset = transaction.readBoolean();
		isSmartInsertModeEnabled = transaction.readBoolean();
		isPCInsertModeEnabled = transaction.readBoolean();
		isLinkHotSpotEnabled = transaction.readBoolean();
		String linkText = transaction.readString();
		isKeyHotSpotEnabled = transaction.readBoolean();
		String keyText = transaction.readString();
		// Each hot spot creator gets the text and enabled flag that match its type; creators of
		// other types are left untouched.
		for (Iterator<HotSpot> iterator = hotSpotCreators.iterator(); iterator.hasNext();) {
			HotSpot hotSpot = iterator.next();
			if (hotSpot instanceof Hyperlink)
				hotSpot.initialize(linkText, isLinkHotSpotEnabled);
			else if (hotSpot instanceof KeyHotSpot)
				hotSpot.initialize(keyText, isKeyHotSpotEnabled);
		}

		cursorHeight = transaction.readShort();
		cursorHeightInsert = transaction.readShort();
		// This short is read and discarded to keep the following fields aligned.
		transaction.readShort();
		windowSetup.cursorHeight = cursorHeight;
		windowSetup.cursorHeightInsert = cursorHeightInsert;
		windowSetup.isCursorNonBlinking = transaction.readBoolean();
		windowSetup.dontOutlinePresentationSpace = transaction.readBoolean();
		windowSetup.doRuleCursor = transaction.readBoolean();
		windowSetup.ruleCursorOrientation = transaction.readShort();
		windowSetup.ruleCursorLineStyle = transaction.readShort();
		windowSetup.useBoldFonts = transaction.readBoolean();
		// Bit 0 turns on anti-aliasing and bit 1 keeps the aspect ratio, so a value of 3 sets
		// both.
		int fontFlags = transaction.readByte();
		windowSetup.doAntiAlias = (fontFlags & 1) != 0;
		windowSetup.doKeepAspect = (fontFlags & 2) != 0;
		windowSetup.size = transaction.readShort();
		windowSetup.fontName = transaction.readString();
		// Only the single window is refreshed here; panel windows made by createMultipleWindow are
		// not updated.
		if (singleTerminalInstance != null) {
			singleTerminalInstance.update(windowSetup);
		}
	}

	void createWindow(PPanel panel, JDesktopPane desktopPane, Transaction transaction, String title) {
		singleTerminalInstance = new TerminalWindowInstance(this, panel, desktopPane, transaction, title, isWindowCreated);
		isWindowCreated = true;
	}

	void createWindow(PPanel panel, Transaction transaction, String title, boolean lockPanels) {
		singleTerminalInstance = new TerminalWindowInstance(this, panel, transaction, title, lockPanels, isWindowCreated);
		isWindowCreated = true;
	}

	/**
	 * Per-panel windows are stored on the panel, not in singleTerminalInstance, so getInstance
	 * finds them only when no single window exists.
	 */
	void createMultipleWindow(PPanel panel, Transaction transaction, String title) {
		TerminalWindowInstance terminalWindowInstance;
		panel.multipleTerminalWindowInstance = terminalWindowInstance = new TerminalWindowInstance(this, panel, transaction, title);
		panel.multipleTerminalWindow = terminalWindowInstance.terminalWindow;
	}

	void setTitle(String title) {
		if (singleTerminalInstance != null)
			singleTerminalInstance.setTitle(title);
	}

	/**
	 * The loop runs only while no instance is found. It scans panels from the highest index down
	 * and takes the first non-null panel window, so with panels 0 to 2 where panel 2 has none,
	 * panel 1's window wins.
	 */
	TerminalWindowInstance getInstance() {
		TerminalWindowInstance instance = singleTerminalInstance;
		if (phantom.isMultipleTerminalEnabled) {
			SessionManager sessionManager = phantom.sessionManager;
			SessionManager.Session session = sessionManager.getCurrentSession();
			if (session != null) {
				int panelCount;
				for (panelCount = session.getPanelCount() - 1; panelCount >= 0 && instance == null; panelCount--) {
					PPanel panel = session.getPanel(panelCount);
					if(panel!=null){
						instance = panel.multipleTerminalWindowInstance;
					}else{
						continue;
					}
				}
			}
		}
		return instance;
	}

	public TerminalWindow getTerminalWindow() {
		TerminalWindowInstance instance = getInstance();
		return instance != null ? instance.terminalWindow : null;
	}

	/**
	 * Operations 6, 7, 8, 10 and 14 work without a window, while 9 and 12 need one. Any other
	 * operation goes to the window, or its remaining bytes are skipped so the transaction is still
	 * consumed.
	 */
	void updateWindow(Transaction transaction) {
		TerminalWindowInstance instance = getInstance();
		int operation = transaction.readByte();
		switch (operation) {
			default:
				if (instance != null)
					instance.updateWindow(operation, transaction);
				else {
		System.out.println("Skipping terminal trans "+operation);		
					transaction.skipBytes(transaction.getRemainingReadSize());
				}
				break;

			case 8: // '\b'
				setupTrans(transaction);
				break;

			case 10: // '\n'
				loadKeyMappings(transaction);
				break;

			case 14: // '\016'
				allowedCharacters = transaction.readString();
				break;

			case 12: // '\f'
				if (instance != null) {
					instance.flushHScreen(transaction);
				}
				// The remainder is skipped whether or not a window consumed the screen data.
				transaction.skipBytes(transaction.getRemainingReadSize());
				break;

			// Replies with an outer byte 3 wrapping a sub-transaction tagged 7, which lists the
			// monospaced fonts and ends with an empty string.
			case 7: // '\007'
				Transaction fontsReply = new Transaction();
				fontsReply.appendByte(3);
				Transaction fontList = new Transaction();
				fontList.appendByte(7);
				String[] fonts = Plaf.getAvailableMonospacedFonts();
				for (int j = 0; j < fonts.length; j++)
					fontList.appendString(fonts[j]);

				fontList.appendString("");
				fontsReply.appendSubTransaction(fontList);
				phantom.sendTransaction(fontsReply);
				break;

			// Reads key and value strings until an empty key and writes them to the properties
			// file, creating its parent directory if it is missing. The reply, a byte 3 wrapping a
			// sub-transaction tagged 6, is sent in every case and carries the error text, which
			// stays empty on success.
			case 6: // '\006'
				String errorText = "";
				if (!Phantom.dontUsePropertiesFile) {
					Properties properties = new Properties();
					do {
						String key = transaction.readString();
						if (key.length() == 0)
							break;
						String value = transaction.readString();
						properties.put(key, value);
					} while (true);
					BufferedOutputStream out = null;
					try {
						File file = new File(Phantom.propertiesFileName);
						File dir = new File(file.getParent());
						if (!dir.exists())
							dir.mkdir();
						out = new BufferedOutputStream(new FileOutputStream(file));
						properties.save(out, "");
						out.close();
					}
					catch (Throwable throwable) {
						if (out != null)
							try {
								out.close();
							}
							catch (Exception exception) {
							}
						errorText = throwable.toString();
						String message = LocalizedText.getText(31);
						message += ": ";
						message += errorText;
						message += ".";
						phantom.getSessionManager().messageBox(false, 4, 1, LocalizedText.getText(30), message, false);
					}
				}
				Transaction saveReply = new Transaction();
				saveReply.appendByte(3);
				Transaction saveResult = new Transaction();
				saveResult.appendByte(6);
				saveResult.appendString(errorText);
				saveReply.appendSubTransaction(saveResult);
				phantom.sendTransaction(saveReply);
				break;

			case 9: // '\t'
				if (instance != null)
					instance.printWindow();
				break;
		}
	}

	void sendClientInput() {
		TerminalWindowInstance instance = getInstance();
		if (instance != null)
			instance.sendClientInput();
	}

	void disposeOfWindow(){
		if (singleTerminalInstance != null) {
			singleTerminalInstance.dispose();
			singleTerminalInstance = null;
		}
	}

	/**
	 * A zero first byte leaves the palette unchanged. Otherwise 16 colors follow, each a 16-bit
	 * low part plus a byte shifted into bits 16 to 23, so 0x3456 with 0x12 gives 0x123456. Two
	 * more colors are read only if bytes remain; otherwise entries 16 and 17 are reset to their
	 * defaults.
	 */
	void hostColorTableChanged(Transaction transaction) {
		int i = transaction.readByte();
		if (i == 0)
			return;
		for (int j = 0; j < 16; j++) {
			int rgb = transaction.readUShort();
			rgb |= transaction.readByte() << 16;
			cgaColors[j] = new Color(rgb);
		}
		if (transaction.getRemainingReadSize() == 0) {
			cgaColors[16] = COLOR_16;
			cgaColors[17] = COLOR_17;
		}
		else {
			for (int slot = 16; slot < 18; slot++) {
				int rgb = transaction.readUShort();
				rgb |= transaction.readByte() << 16;
				cgaColors[slot] = new Color(rgb);
			}
		}
		// Only the single window is repainted.
		if (singleTerminalInstance != null) {
			singleTerminalInstance.terminalWindow.repaint();
		}
	}

	boolean isCharAllowed(char ch) {
		if (allowedCharacters.length() == 0)
			return true;
		else
			return allowedCharacters.indexOf(ch) >= 0;
	}

	void soundAlarm() {
		soundAlarm(false);
	}

	/**
	 * With onlyIfEnabled set, the beep is suppressed when setupTrans turned beeping off; the
	 * no-argument form always beeps.
	 */
	void soundAlarm(boolean onlyIfEnabled) {
		if (onlyIfEnabled && !isBeepEnabled)
			return;
		else
			Toolkit.getDefaultToolkit().beep();
		return;
	}

	public Container getFrame() {
		TerminalWindowInstance instance = getInstance();
		return instance != null ? instance.getFrame() : null;
	}

	public PPanel getPanel() {
		TerminalWindowInstance instance = getInstance();
		return instance != null ? instance.panel : null;
	}
}
