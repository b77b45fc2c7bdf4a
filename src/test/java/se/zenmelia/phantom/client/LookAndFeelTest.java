package se.zenmelia.phantom.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The LAF start parameter sets the look and feel, taking the first installed one of a
 * list; under Metal the push button is painted by MetalButtonRenderer. Needs a display
 * (xvfb-run).
 */
class LookAndFeelTest {
	@AfterEach
	void restoreMetal() {
		Phantom.setLAFClass("javax.swing.plaf.metal.MetalLookAndFeel", null, false);
	}

	private static Phantom start(String laf) {
		Phantom.isApplet = false;
		return new Phantom(null, new String[] { "LAF:" + laf });
	}

	/** The pixels of a 60 x 24 push button with the given text, painted on the AWT thread. */
	private static int[] paint(final String text) throws Exception {
		final BufferedImage image = new BufferedImage(60, 24, BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> {
			PJButton button = new PJButton(text, null, false);
			button.setSize(60, 24);
			button.paint(image.getGraphics());
		});
		return image.getRGB(0, 0, 60, 24, null, 0, 60);
	}

	@Test
	void lafParameterSetsTheLookAndMetalButtonsPaintTheirText() throws Exception {
		start("Nimbus");
		assertEquals("Nimbus", UIManager.getLookAndFeel().getName());
		assertFalse(new PJButton().getUI() instanceof MetalButtonRenderer);

		start("NoSuchLook,Metal");
		assertEquals("Metal", UIManager.getLookAndFeel().getName());
		assertTrue(new PJButton().getUI() instanceof MetalButtonRenderer);
		assertFalse(Arrays.equals(paint(""), paint("Go")));
	}
}
