package se.zenmelia.phantom.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.zenmelia.phantom.common.HotSpot;
import se.zenmelia.phantom.common.TerminalWindow;
import se.zenmelia.phantom.common.Transaction;

/**
 * A terminal window fed with server blocks built by Transaction, as Terminal receives
 * them; what the client sends back is read from Phantom.sendTransaction. Needs a display
 * (xvfb-run).
 */
class TerminalWindowTest {
	private final List<Transaction> sent = new ArrayList<Transaction>();
	private Terminal terminal;
	private TerminalWindowInstance window;
	private TerminalWindow screen;

	/** A 20 x 4 screen (the last row is the status line) with "F3=Exit  http://a.bc" on row 0. */
	@BeforeEach
	void open() {
		Phantom.isApplet = false;
		terminal = new Terminal(new Phantom(null, new String[0]) {
			@Override
			void sendTransaction(Transaction t, boolean flush) {
				sent.add(new Transaction(t.getData()).readTransaction());
			}
		});
		Transaction t = new Transaction();
		t.appendByte(20);
		t.appendByte(4);
		t.appendByte(0);
		t.appendByte(0);
		StringBuilder text = new StringBuilder("F3=Exit  http://a.bc");
		while (text.length() < 80)
			text.append(' ');
		t.appendString(text.toString());
		for (int i = 0; i < 80; i++)
			t.appendByte(0x07);
		terminal.createWindow(null, in(t), "T", false);
		window = terminal.singleTerminalInstance;
		screen = window.getTerminalWindow();
	}

	@AfterEach
	void close() {
		terminal.disposeOfWindow();
	}

	private static Transaction in(Transaction t) {
		return new Transaction(t.getData()).readTransaction();
	}

	/** Op 3: the text at a screen offset in one attribute. */
	private void text(int offset, int attr, String text) {
		Transaction t = new Transaction();
		t.appendByte(3);
		t.appendUShort(offset);
		t.appendUShort(attr);
		t.appendString(text);
		terminal.updateWindow(in(t));
	}

	private void update(int... bytes) {
		Transaction t = new Transaction();
		for (int b : bytes)
			t.appendByte(b);
		terminal.updateWindow(in(t));
	}

	/** Op 11 with one field of the given start and width; legacy gives a ProtectedField. */
	private void editFields(boolean legacy, int... startWidth) {
		Transaction t = new Transaction();
		t.appendByte(11);
		t.appendUShort(0);
		t.appendByte(legacy ? 1 : 0);
		t.appendUShort(0);
		t.appendUShort(startWidth.length / 2);
		for (int i = 0; i < startWidth.length; i += 2) {
			t.appendUShort(startWidth[i]);
			t.appendUShort(startWidth[i + 1]);
			t.appendByte(0);
			t.appendUShort(0);
		}
		terminal.updateWindow(in(t));
	}

	private void key(int vk) {
		window.sendKey(new KeyEvent(screen, KeyEvent.KEY_PRESSED, 0, 0, vk, KeyEvent.CHAR_UNDEFINED), false);
	}

	private void type(String s) {
		for (char ch : s.toCharArray())
			window.sendCharacter(ch);
	}

	private String row(int offset, int length) {
		return screen.getTerminalContent(offset, length);
	}

	@Test
	void screenFollowsServerText() {
		assertEquals("F3=Exit  http://a.bc", row(0, 20));
		text(38, 0x17, "ABCD");
		Transaction t = new Transaction();
		t.appendByte(4);
		t.appendUShort(50);
		t.appendString("Z");
		t.appendByte(0x85);
		terminal.updateWindow(in(t));
		update(2, 5, 2);

		// op 3 runs on into the next row; op 4 maps bit 7 to the underline bit 0x400
		assertEquals("ABCD", row(38, 4));
		assertEquals(0x17, window.attrData[40]);
		assertEquals("Z", row(50, 1));
		assertEquals(0x405, window.attrData[50]);
		assertEquals(45, window.xCursor + window.yCursor * 20);
		assertTrue(sent.isEmpty());
	}

	@Test
	void typedFieldTravelsInNumberedUpdates() {
		editFields(false, 20, 5);
		update(2, 0, 1);
		type("ab");
		assertEquals("ab", row(20, 2));
		assertTrue(sent.isEmpty(), "typing stays local");

		window.sendKey(null, false);
		Transaction u = sent.get(0);
		assertEquals(5, u.readByte());
		assertEquals(6, u.readByte());
		assertEquals(0, u.readUShort());
		assertEquals(1, u.readByte());
		assertEquals(22, u.readUShort());
		assertEquals(0, u.readUShort());
		assertEquals("ab   ", u.readString());
		assertEquals(-1, u.readShort());
		sent.get(1).skipBytes(1);
		assertEquals(2, sent.get(1).readByte(), "then the Enter itself");

		// acknowledged text is the field's new baseline; a resync from a server that missed
		// update 1 puts it back
		update(13, 0, 0);
		type("c");
		window.sendKey(null, false);
		Transaction u2 = sent.get(2);
		u2.skipBytes(2);
		assertEquals(1, u2.readUShort());
		update(12, 0, 0);
		assertEquals("ab ", row(20, 3));
	}

	@Test
	void localEditingRules() {
		// key map: F5 erase to end of line, F6 erase input, F7 field exit
		Transaction map = new Transaction();
		map.appendByte(10);
		int[][] keys = { { KeyEvent.VK_F5, 55 }, { KeyEvent.VK_F6, 71 }, { KeyEvent.VK_F7, 91 } };
		for (int[] k : keys) {
			map.appendUShort(k[0]);
			map.appendByte(k[1]);
			for (int i = 1; i < 8; i++)
				map.appendByte(255);
		}
		map.appendUShort(0xFFFF);
		terminal.updateWindow(in(map));
		text(15, 7, "ABCDEFGHIJ");
		editFields(true, 15, 10, 40, 5);

		update(2, 17, 0);
		key(KeyEvent.VK_F5);
		assertEquals("AB\0\0\0FGHIJ", row(15, 10), "stops at the end of the row");
		update(2, 2, 1);
		key(KeyEvent.VK_F7);
		assertEquals("AB\0\0\0FG\0\0\0", row(15, 10));
		assertEquals(40, window.xCursor + window.yCursor * 20, "field exit goes on to the next field");
		update(2, 1, 1);
		key(KeyEvent.VK_F6);
		assertEquals("\0\0\0\0\0\0\0\0\0\0", row(15, 10));
		assertEquals(15, window.xCursor + window.yCursor * 20);
		assertTrue(sent.isEmpty(), "edits stay local until the next send");
	}

	/**
	 * Turns hot spots on with the terminal setup (sub 8): links with the given prefix ("" for
	 * none) and keys by the given definition. Returns the hot spots found on the screen row that
	 * starts at offset from.
	 */
	private List<HotSpot> hotSpots(String links, String keys, int from) {
		Transaction t = new Transaction();
		t.appendByte(8);
		for (int i = 0; i < 5; i++)
			t.appendBoolean(false);
		t.appendBoolean(links.length() > 0);
		t.appendString(links);
		t.appendBoolean(true);
		t.appendString(keys);
		t.appendShort(100);
		t.appendShort(100);
		t.appendShort(0);
		for (int i = 0; i < 3; i++)
			t.appendBoolean(false);
		t.appendShort(0);
		t.appendShort(0);
		t.appendBoolean(false);
		t.appendByte(0);
		t.appendShort(0);
		t.appendString("");
		terminal.updateWindow(in(t));

		char[] rowText = row(from, 20).toCharArray();
		List<HotSpot> spots = new ArrayList<HotSpot>();
		for (HotSpot creator : terminal.hotSpotCreators)
			spots.addAll(creator.parse(rowText, new ArrayList<HotSpot>()));
		return spots;
	}

	@Test
	void keyHotSpotSendsItsKeyAndLinksAreFound() {
		List<HotSpot> spots = hotSpots("http://", "|3|F3=Exit", 0);
		assertEquals(2, spots.size());
		HotSpot link = spots.get(0), key = spots.get(1);
		assertTrue(link.isInside(9) && link.isInside(19) && !link.isInside(8));
		assertTrue(key.isInside(0) && key.isInside(6) && !key.isInside(7), "ends at the double blank");

		key.activate(screen);
		Transaction k = sent.get(0);
		assertEquals(5, k.readByte());
		assertEquals(5, k.readByte());
		assertEquals(3, k.readByte());
		assertTrue(screen.isLocked());
	}

	@Test
	void numberedKeyHotSpotSendsTheTwoDigitKey() {
		text(20, 7, "F10=Quit");

		List<HotSpot> spots = hotSpots("", "|20|F#", 20);
		assertEquals(1, spots.size());
		spots.get(0).activate(screen);
		Transaction k = sent.get(0);
		k.skipBytes(2);
		assertEquals(29, k.readByte(), "F10 is key 20 + 10 - 1");
	}

	@Test
	void ctrlLetterIsSentToTheHost() {
		terminal.phantom.sessionManager = new SessionManager(terminal.phantom, null, false);
		screen.processKeyEvent0(new KeyEvent(screen, KeyEvent.KEY_PRESSED, 0, KeyEvent.CTRL_DOWN_MASK,
				KeyEvent.VK_C, KeyEvent.CHAR_UNDEFINED));
		Transaction k = sent.get(0);
		assertEquals(5, k.readByte());
		assertEquals(0, k.readByte());
		assertEquals(0x4000 | KeyEvent.VK_C, k.readUShort());
	}

	@Test
	void markIsReportedAndQueried() {
		update(5, 1);
		Transaction m = sent.get(0);
		m.skipBytes(2);
		assertEquals(8, m.readByte());
		assertEquals(0, m.readByte());
		assertEquals(0, m.readByte());
		assertEquals(20, m.readShort());
		assertEquals(3, m.readShort());

		update(5, 2);
		Transaction q = sent.get(1);
		assertEquals(3, q.readByte());
		Transaction mark = q.readSubTransaction();
		assertEquals(5, mark.readByte());
		mark.skipBytes(2);
		assertEquals(20, mark.readShort());

		update(5, 0);
		Transaction r = sent.get(2);
		r.skipBytes(2);
		assertEquals(9, r.readByte());
	}
}
