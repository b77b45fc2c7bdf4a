package se.zenmelia.phantom.client;

import javax.swing.JTextArea;
import javax.swing.undo.UndoManager;

/**
 * The text area of a multi-line edit. Like PJEntryField it keeps an undo history when the edit
 * settings ask for one (editSettings 2); text set by the program cannot be undone.
 */
public class PJTextArea extends JTextArea {

	final UndoManager undoManager;

	public PJTextArea( Phantom phantom, String text, int columns ) {
		super( text, 0, columns );
		WideCaret.install( this );
		UndoManager undoManager = null;
		if ( phantom.editSettings == 2 ) {
			undoManager = new UndoManager();
			getDocument().addUndoableEditListener( undoManager );
		}
		this.undoManager = undoManager;
	}

	public void setText( String text ) {
		if ( undoManager != null )
			undoManager.discardAllEdits();
		super.setText( text );
		if ( undoManager != null )
			undoManager.discardAllEdits();
	}
}
