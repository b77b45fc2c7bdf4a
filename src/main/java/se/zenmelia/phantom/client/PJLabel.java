/*
 * A JLabel drawn by a PJLabelUI built with the given FontManager, and always reported as opaque.
 */
package se.zenmelia.phantom.client;

import javax.swing.JLabel;

public class PJLabel extends JLabel {

	public PJLabel( FontManager fontManager ) {
		this( fontManager, "" );
	}

	public PJLabel( FontManager fontManager, String text ) {
		super( text );
		setUI( new PJLabelUI( fontManager ) );
	}

	/**
	 * Always opaque.
	 */
	public boolean isOpaque() {
		return true;
	}
}
