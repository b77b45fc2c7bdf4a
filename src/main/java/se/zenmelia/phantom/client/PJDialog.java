package se.zenmelia.phantom.client;

import java.awt.AWTEvent;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JDialog;

/**
 * Dialog that hands window closing to its PPanel and whose show() can be switched off globally
 * through FRAME_GUI.
 */
public class PJDialog extends JDialog implements WindowListener {

		// When false, show() does nothing.
	public static boolean FRAME_GUI = true;
		// If set to non-null, dialogs will at creation be given this global frame as
		// owner instead of the original owner.
	public static Frame globalFrame;

	private PPanel panel;
	private GlassPane glassPane;

	public static PJDialog createInstance( Frame owner, Dialog ownerDialog, String title ) {
		return createInstance( owner, ownerDialog, title, null );
	}

	static PJDialog createInstance( Frame owner, Dialog ownerDialog, String title, PPanel panel ) {
		// The global frame replaces the owner only when there is no owner dialog, because a dialog
		// owner takes precedence.
		if ( globalFrame != null )
			owner = globalFrame;
		return ownerDialog == null ? new PJDialog( owner, title, panel ) : new PJDialog( ownerDialog, title, panel );
	}

	public PJDialog( Frame owner, String title ) {
		this( owner, title, null );
	}

	PJDialog( Frame owner, String title, PPanel panel ) {
		super( owner, title );
		this.panel = panel;
		initialize();
	}

	public PJDialog( Dialog owner, String title ) {
		this( owner, title, null );
	}

	PJDialog( Dialog owner, String title, PPanel panel ) {
		super( owner, title );
		this.panel = panel;
		initialize();
	}

	private void initialize() {
		enableEvents( AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK );
		addWindowListener( this );
		if ( panel != null ) {
			glassPane = new GlassPane( panel, false );
			setGlassPane( glassPane );
			// With a panel, closing is left to panel.onCloseWindow() in windowClosing; without
			// one, the default close operation stays.
			setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
		}
	}

	PPanel getPPanel() {
		return panel;
	}

	public void dispose() {
		// Detaches the panel from both the dialog and its glass pane before the window resources
		// are released.
		panel = null;
		if ( glassPane != null )
			glassPane.setPPanel( null );
		removeAll();
		super.dispose();
	}

	/**
	 * Only shows the dialog when FRAME_GUI is set.
	 */
	public void show() {
		if ( FRAME_GUI )
			super.show();
	}

	/**
	 * Hides this window, first making it modeless if it is modal.
	 */
	public void hide() {
		// The change persists, so a later show() is modal only if a modality type is set again.
		if ( isModal() )
			setModalityType( Dialog.ModalityType.MODELESS );
		super.hide();
	}

	/**
	 * Makes the dialog document modal, ignoring any failure.
	 */
	public void setDocumentModalityType() {
		try {
			setModalityType( Dialog.ModalityType.DOCUMENT_MODAL );
		} catch ( Throwable exc ) {}
	}

	public void windowClosing( WindowEvent evt ) {
		// Read once into a local, since dispose() can clear the field between the null check and
		// the call.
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
