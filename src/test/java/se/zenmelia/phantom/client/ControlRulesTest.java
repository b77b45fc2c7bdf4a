package se.zenmelia.phantom.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;

import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

/**
 * The colour palette the controls are painted with.
 */
class ControlRulesTest {

	@Test
	void colourIndicesMapToFixedAndLookAndFeelColours() {
		assertNull(ColorMapper.createColor(0));
		assertNull(ColorMapper.createColor(33));
		assertEquals(Color.black, ColorMapper.createColor(1));
		assertEquals(Color.white, ColorMapper.createColor(16));
		Object old = UIManager.get("controlText");
		try {
			UIManager.put("controlText", Color.green);
			ColorMapper.clearCache();
			assertEquals(Color.green, ColorMapper.createColor(17));
		} finally {
			UIManager.put("controlText", old);
			ColorMapper.clearCache();
		}
	}
}
