package se.zenmelia.phantom.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
 * Job 5: entry controls from the server, through SessionManager and PPanel. Needs a display
 * (xvfb-run).
 */
class EntryControlsTest {
	private PanelFeed feed;
	private PPanel panel;

	/**
	 * 0: text field "ab", 5 characters, upper case; 1: text field, 5 characters, auto mode;
	 * 2: day-month-year date field; 3: read-only multi-line edit with word wrap; 4: spin button
	 * on the list Mon, Tue, Wed at item 1.
	 */
	@BeforeEach
	void open() {
		feed = new PanelFeed();
		Transaction b = PanelFeed.panel(5);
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
	void spinButtonStepsOnFromTheServersItem() throws Exception {
		final PJSpinButton spin = (PJSpinButton) panel.getControl(4).getComponent();
		SwingUtilities.invokeAndWait(() -> spin.processButton(1));
		assertEquals("Wed", spin.getTextField().getText());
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
