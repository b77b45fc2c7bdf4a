/*
 * A JFrame tied to a PPanel. The constructor installs a GlassPane for the panel and listens to the
 * frame's own window events, and setPPanel swaps the panel in both the frame and the glass pane.
 * Closing the window is forwarded to the current panel's onCloseWindow, and show does nothing
 * while FRAME_GUI is false.
 */
package se.zenmelia.phantom.client;

import java.awt.AWTEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;

public class PJFrame extends JFrame implements WindowListener {

		// When false, show() does nothing.
	public static boolean FRAME_GUI = true;

	private PPanel panel;
	private GlassPane glassPane;

	PJFrame( PPanel panel, boolean lockGlassPane ) {
		super();
		this.panel = panel;
		enableEvents( AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK );
		glassPane = new GlassPane( panel, lockGlassPane );
		setGlassPane( glassPane );
		addWindowListener( this );
	}

	/**
	 * Returns the panel being replaced.
	 */
	PPanel setPPanel( PPanel panel ) {
		PPanel previousPanel = this.panel;
		this.panel = panel;
		glassPane.setPPanel( panel );
		return previousPanel;
	}

	PPanel getPPanel() {
		return panel;
	}

	public void dispose() {
		removeAll();
		super.dispose();
	}

	public void show() {
		if ( FRAME_GUI )
			super.show();
	}

	public void windowClosing( WindowEvent evt ) {
		// Reading the field once into a local keeps the null check and the call on the same panel,
		// even if setPPanel runs in between.
		PPanel panel_ = panel;
		if ( panel_ != null )
			panel_.onCloseWindow();
	}
	public void windowOpened( WindowEvent evt ) {}
	public void windowClosed( WindowEvent evt ) {}
	public void windowIconified( WindowEvent evt ) {}
	public void windowDeiconified( WindowEvent evt ) {}
	public void windowActivated( WindowEvent evt ) {}
	public void windowDeactivated( WindowEvent evt ) {}

}
