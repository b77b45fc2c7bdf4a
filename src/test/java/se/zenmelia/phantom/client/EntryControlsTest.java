package se.zenmelia.phantom.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.zenmelia.phantom.common.Transaction;

/**
 * Entry controls from the server, through SessionManager and PPanel. Needs a display
 * (xvfb-run).
 */
class EntryControlsTest {
	private PanelFeed feed;
	private PPanel panel;

	/**
	 * 0: text field "ab", 5 characters, upper case; 1: text field, 5 characters, auto mode;
	 * 2: day-month-year date field; 3: read-only multi-line edit with word wrap; 4: spin button
	 * on the list Mon, Tue, Wed at item 1; 5: numeric field of 5 characters, minus sign in front;
	 * 6: editable upper-case combo box on the list MON, TUE, auto-complete forced on.
	 */
	@BeforeEach
	void open() {
		feed = new PanelFeed();
		Transaction b = PanelFeed.panel(7);
		textField(b, "ab", 16);
		b.appendByte(0);
		textField(b, "", 128);
		b.appendByte(0);
		textField(b, "", 256);
		b.appendLong(0);
		b.appendByte(0);
		b.appendByte(0);
		b.appendByte(0);
		b.appendByte(2);
		b.appendByte('.');
		b.appendByte(0);
		b.appendByte(0);
		PanelFeed.control(b, 13, -1, 0);
		b.appendString("Some text");
		b.appendUShort(200);
		b.appendByte(2 | 8);
		b.appendByte(0);
		PanelFeed.control(b, 15, -1, 0);
		b.appendString("Tue");
		b.appendUnsigned(4);
		b.appendByte(0);
		b.appendSigned(-1);
		b.appendByte(1);
		b.appendUnsigned(1);
		b.appendUnsigned(3);
		b.appendString("Mon");
		b.appendString("Tue");
		b.appendString("Wed");
		b.appendSigned(1);
		b.appendByte(0);
		textField(b, "", 256);
		b.appendLong(1);
		b.appendByte(5);
		b.appendByte(0);
		b.appendByte(0);
		b.appendByte(1);
		b.appendByte('.');
		b.appendByte(0);
		b.appendByte(0);
		PanelFeed.control(b, 14, -1, 0);
		b.appendString("");
		b.appendUnsigned(5);
		b.appendByte(0);
		b.appendUShort(2048);
		b.appendByte(1);
		b.appendUnsigned(2);
		b.appendUnsigned(2);
		b.appendString("MON");
		b.appendString("TUE");
		b.appendSigned(-1);
		b.appendByte(0x10);
		b.appendByte(0);
		panel = feed.open(b);
	}

	private static void textField(Transaction b, String text, int options) {
		PanelFeed.control(b, 2, -1, 0);
		b.appendString(text);
		b.appendShort(5);
		b.appendShort(options);
	}

	@AfterEach
	void close() {
		PanelFeed.close(panel);
	}

	/** Types a key into the field as the event queue hands it on. */
	private static void type(final JTextField field, final char ch) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			field.setCaretPosition(field.getDocument().getLength());
			field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch));
		});
	}

	@Test
	void textFieldTypesUpperCaseUpToItsLength() throws Exception {
		JTextField field = (JTextField) panel.getControl(0).getComponent();
		type(field, 'c');
		assertEquals("abC", field.getText());
		field.setText("ABCDE");
		type(field, 'f');
		assertEquals("ABCDE", field.getText());
	}

	@Test
	void focusCheckRejectsLongTextOrCutsItInAutoMode() throws Exception {
		assertThrows(Exception.class, () -> ((TextFieldControl) panel.getControl(0)).getInputFilter().validate("abcdefg"));
		assertEquals("ABC", ((TextFieldControl) panel.getControl(0)).getInputFilter().validate("abc"));
		assertEquals("abcde", ((TextFieldControl) panel.getControl(1)).getInputFilter().validate("abcdefg"));
	}

	@Test
	void dateFieldFormatsServerText() throws Exception {
		final PControl date = panel.getControl(2);
		SwingUtilities.invokeAndWait(() -> date.setControlText("010225"));
		assertEquals("01.02.25", ((JTextField) date.getComponent()).getText());
	}

	@Test
	void numericFieldShowsServersZero() throws Exception {
		final PControl number = panel.getControl(5);
		SwingUtilities.invokeAndWait(() -> number.setControlText("0"));
		assertEquals("0", ((JTextField) number.getComponent()).getText());
	}

	@Test
	void numericFieldTakesDigitsAfterServersNegativeValue() throws Exception {
		final PControl number = panel.getControl(5);
		SwingUtilities.invokeAndWait(() -> number.setControlText("-5"));
		final JTextField field = (JTextField) number.getComponent();
		SwingUtilities.invokeAndWait(() -> {
			field.setCaretPosition(field.getDocument().getLength());
			field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_3, '3'));
		});
		assertEquals("-53", field.getText());
	}

	@Test
	void spinButtonStepsOnFromTheServersItem() throws Exception {
		final PJSpinButton spin = (PJSpinButton) panel.getControl(4).getComponent();
		SwingUtilities.invokeAndWait(() -> spin.processButton(1));
		assertEquals("Wed", spin.getTextField().getText());
	}

	@Test
	void comboBoxShowsAndSendsTheUpperCasedTextWhenLeft() throws Exception {
		final ComboBoxControl combo = (ComboBoxControl) panel.getControl(6);
		final JTextField field = ((PJComboBox) combo.getComponent()).getTextField();
		final Transaction t = new Transaction();
		SwingUtilities.invokeAndWait(() -> {
			field.replaceSelection("wed");
			combo.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
			combo.issueUpdate(t, null);
		});
		assertEquals("WED", field.getText());
		Transaction sent = new Transaction(t.getData()).readTransaction();
		assertEquals(6, sent.readShort());
		assertTrue(sent.readBoolean());
		assertEquals("WED", sent.readString());
	}

	@Test
	void comboBoxCompletesWhenItsFlagForcesAutoComplete() throws Exception {
		final JTextField field = ((PJComboBox) panel.getControl(6).getComponent()).getTextField();
		SwingUtilities.invokeAndWait(() -> {
			field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_T, 't'));
			field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 't'));
		});
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals("TUE", field.getText());
	}

	@Test
	void multiLineEditIsReadOnlyAndWraps() {
		PJMLE mle = (PJMLE) panel.getControl(3).getComponent();
		JTextArea area = mle.getTextArea();
		assertFalse(area.isEditable());
		assertTrue(area.getLineWrap());
		assertEquals(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER, mle.getHorizontalScrollBarPolicy());
		assertEquals(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, mle.getVerticalScrollBarPolicy());
	}
}
