package se.zenmelia.phantom.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.zenmelia.phantom.common.Transaction;

/**
 * A multi-select list box from the server, through SessionManager and PPanel. Needs a
 * display (xvfb-run).
 */
class ListBoxTest {
	private PanelFeed feed;
	private PPanel panel;
	private CListBox list;

	/** One column without header holding "b", "a", "c"; line 2 is selected. */
	@BeforeEach
	void open() {
		feed = new PanelFeed();
		Transaction b = PanelFeed.panel(1);
		PanelFeed.control(b, 3, -1, 0);
		b.appendString("");
		b.appendShort(-1);
		b.appendShort(-1);
		b.appendShort(-1);
		b.appendByte(1);
		b.appendShort(0);
		b.appendByte(0);
		b.appendByte(0);
		b.appendUShort(0);
		b.appendUShort(0);
		b.appendUShort(0);
		b.appendUShort(2);
		b.appendByte(0);
		b.appendUShort(3);
		b.appendString("");
		b.appendUShort(0);
		b.appendString("");
		b.appendByte(0);
		b.appendByte(0);
		b.appendByte(0);
		b.appendUShort(10);
		b.appendShort(40);
		b.appendUShort(0);
		b.appendUShort(0);
		b.appendShort(3);
		b.appendShort(-1);
		for (String text : new String[] { "b", "a", "c" }) {
			b.appendByte(0);
			b.appendByte(0);
			b.appendByte(0);
			b.appendByte(0);
			b.appendString(text);
		}
		b.appendShort(3);
		b.appendByte(0);
		b.appendByte(0);
		b.appendByte(1);
		b.appendByte(2);
		b.appendShort(0);
		b.appendByte(0);
		panel = feed.open(b);
		list = (CListBox) panel.getControl(0);
	}

	@AfterEach
	void close() {
		PanelFeed.close(panel);
	}

	/** An update of the list with no changes of its own; commands follow. */
	private static Transaction listUpdate() {
		Transaction t = new Transaction();
		t.appendByte(0xC0);
		t.appendByte(0);
		t.appendByte(0);
		t.appendUShort(0);
		t.appendUShort(0);
		return t;
	}

	/** The server deletes a line (update command 3). */
	private void deleteLine(int line) throws Exception {
		final Transaction t = listUpdate();
		t.appendByte(3);
		t.appendUShort(line);
		t.appendByte(0xff);
		SwingUtilities.invokeAndWait(() -> list.update(new Transaction(t.getData()).readTransaction()));
	}

	@Test
	void deletedLinesShiftTheSelection() throws Exception {
		deleteLine(0);
		assertEquals(Arrays.asList(1), list.getListBox().getSelManager().getSelectedRows());
		deleteLine(1);
		assertEquals(Arrays.asList(0), list.getListBox().getSelManager().getSelectedRows());
	}

	/** Inserting line 4, past the three cells, still reads its cell, so "change line 0" after it applies. */
	@Test
	void insertPastTheCellsKeepsTheCommandsAfterIt() throws Exception {
		final Transaction t = listUpdate();
		for (int[] command : new int[][] { { 2, 4 }, { 1, 0 } }) {
			t.appendByte(command[0]);
			t.appendUShort(command[1]);
			t.appendByte(0);
			t.appendByte(0);
			t.appendByte(0);
			t.appendByte(0);
			t.appendString(command[0] == 2 ? "x" : "z");
		}
		t.appendByte(0xff);
		SwingUtilities.invokeAndWait(() -> list.update(new Transaction(t.getData()).readTransaction()));
		assertEquals("z", list.getListBox().getListBoxInfo().columns.get(0).getCellText(0));
	}

	@Test
	void copyPutsTheLinesOnTheClipboard() throws Exception {
		SwingUtilities.invokeAndWait(() -> list.clipboardComponent(0));
		// Row -1 is the header, empty here.
		assertEquals("\r\nb\r\na\r\nc", Plaf.getClipboardString());
	}
}
