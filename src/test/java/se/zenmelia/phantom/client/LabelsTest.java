package se.zenmelia.phantom.client;

import static org.junit.jupiter.api.Assertions.assertEquals;


import javax.swing.JEditorPane;
import javax.swing.text.Style;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.zenmelia.phantom.common.Transaction;

/**
 * An HTML label from the server, through SessionManager and PPanel. Needs a display
 * (xvfb-run).
 */
class LabelsTest {
	private PanelFeed feed;
	private PPanel panel;

	/** A right-aligned HTML label in the default colours. */
	@BeforeEach
	void open() {
		feed = new PanelFeed();
		Transaction b = PanelFeed.panel(1);
		PanelFeed.control(b, 1, -1, 0);
		b.appendString("Total <b>42</b>");
		b.appendByte(0x40 | 2);
		b.appendByte(0);
		panel = feed.open(b);
	}

	@AfterEach
	void close() {
		PanelFeed.close(panel);
	}

	@Test
	void htmlLabelTakesAlignmentAndLabelColour() {
		PJHTMLLabel label = (PJHTMLLabel) panel.getControl(0).getComponent();
		// The editor pane built last is the one shown.
		JEditorPane editor = (JEditorPane) label.getComponent(label.getComponentCount() - 1);
		StyleSheet styles = ((HTMLDocument) editor.getDocument()).getStyleSheet();
		Style body = styles.getRule("body");
		assertEquals("right", body.getAttribute(CSS.Attribute.TEXT_ALIGN).toString());
		assertEquals(ColorMapper.createColor(17), styles.getForeground(body));
		assertEquals("Total 42", editor.getText().replaceAll("<[^>]*>", "").trim());
	}
}
