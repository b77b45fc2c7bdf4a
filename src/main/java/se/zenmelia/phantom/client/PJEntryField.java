/*
 * A single-line text field for a PControl. The constructor sets margins and caret, and when the
 * applet's editSettings is 2 it attaches an UndoManager, which setText clears on both sides of a
 * programmatic change so only user edits can be undone. Paste and cut beep instead of acting when
 * the field is marked as taking no user input. Paste also keeps only the first clipboard line and
 * trims it to fit the column count. For a TextFieldControl with autoBounds, setBounds narrows the
 * width to the column count times an average character width, but never wider than the first width
 * it was given.
 */
package se.zenmelia.phantom.client;

import java.awt.Insets;
import java.awt.Toolkit;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.undo.UndoManager;

public class PJEntryField extends JTextField {

	private final PControl control;
	final UndoManager undoManager;
	boolean hasNoUserInput;

	/**
	 * First width passed to setBounds under autoBounds, kept as the upper limit; -1 until then.
	 */
	private int originalWidth = -1;
	/**
	 * Average character width in pixels for the current font, measured once; -1 until the first
	 * autoBounds layout.
	 */
	private int charWidth = -1;

	public PJEntryField( PControl control, String text, int columns ) {
		super( text, columns );
		setMargin( Plaf.isNimbusLF() ? new Insets( -3,-2,-3,-2 ) : new Insets( 0,0,0,0 ) );
		this.control = control;
		WideCaret.install( this );
		// Stays null unless editSettings is 2, so every use of undoManager checks for null.
		UndoManager undoManager = null;
		if ( control != null ) {
			if ( control.getPhantomApplet().editSettings == 2 ) {
				undoManager = new UndoManager();
				getDocument().addUndoableEditListener( undoManager );
			}
			control.createEntryFieldTooltip( this );
			setDragEnabled( control.getPhantomApplet().isDragDropEnabled() );
		}
		this.undoManager = undoManager;
	}

	public void setText( String text ) {
		// Clearing before and after keeps both the replaced text and the new text out of the undo
		// history.
		if ( undoManager != null )
			undoManager.discardAllEdits();
		super.setText( text );
		if ( undoManager != null )
			undoManager.discardAllEdits();
	}

	public void removeBorder() {
		removeBorder( this );
	}

	public static void removeBorder( JComponent entryField ) {
		entryField.setBorder( Plaf.isNimbusLF() ? new NimbusBorder() : new EmptyBorder( 0, 0, 0, 0 ) );
	}

	void setNoUserInput( boolean noUserInput ) {
		this.hasNoUserInput = noUserInput;
	}

	public boolean isFocusTraversable() {
		return true;
	}

	static void  paste( JTextField entryField ) {
		Toolkit toolkit = entryField.getToolkit();
		try {
			String clipString = Plaf.getClipboardString();
			if ( clipString != null ) {
				// Only the first line is pasted
				int pos = clipString.indexOf( '\r' );
				if ( pos >= 0 )
					clipString = clipString.substring( 0, pos );
				pos = clipString.indexOf( '\n' );
				if ( pos >= 0 )
					clipString = clipString.substring( 0, pos );
				String selected = entryField.getSelectedText();
				int selLen = selected != null ? selected.length() : 0;
				String current = entryField.getText();
				int curLen = current.length();
				// Length the text would have once the clip replaces the selection.
				int newLen = curLen + clipString.length() - selLen;
				int elmtLen = entryField.getColumns();
				if ( elmtLen == 0 ) {  // No text length limitations
					entryField.replaceSelection( clipString );
					return;
				}
				// Example: 8 columns, 5 chars of text, nothing selected and a 6-char clip give
				// newLen 11 and delta 3, so the clip is cut to 3 chars, newLen becomes 8 and it is
				// pasted.
				int delta = newLen - elmtLen;
				if ( delta > 0  ) {
					int len = clipString.length();
					// When the overflow exceeds the clip length, the text outside the selection is
					// already too long, so nothing is trimmed and the check below beeps.
					if ( len >= delta ) {
						len -= delta;
						clipString = clipString.substring( 0, len );
						newLen = curLen + len - selLen;
					}
				}
				if ( newLen <= elmtLen )
					entryField.replaceSelection( clipString );
				else
					toolkit.beep();
			}
		} catch ( Throwable exc )  {
			// Any failure reading the clipboard or inserting the text only beeps.
			toolkit.beep();
		}
	}

	public void paste() {
		if ( hasNoUserInput || !isEnabled() )
			getToolkit().beep();
		else
			paste( this );
	}

	public void cut() {
		if (  hasNoUserInput )
			getToolkit().beep();
		else
			super.cut();
	}

	/**
	 * Allows for automatically reduced width to span just its text content.
	 */
	public void setBounds( int x, int y, int width, int height ) {

		if ( control instanceof TextFieldControl ) {

			final TextFieldControl textFieldControl = (TextFieldControl) control;
			if ( textFieldControl.autoBounds ) {

				if ( originalWidth < 0 )
					originalWidth = width;
				if ( charWidth < 0 ) {
					final String alphabet = "ABCDEFGHKLMNOPQRSTUVWXYZ";  // 24 chars
					int strWidth = getFontMetrics( getFont() ).stringWidth( alphabet );
					// Example: a 170 px wide alphabet gives (170+12)/24 = 7 px per char; adding
					// half of 24 rounds to the nearest pixel.
					charWidth = ( strWidth + 12 ) / alphabet.length();  // 12 for rounding
				}

				width = charWidth * getColumns();
				if ( ( textFieldControl.options & 2 ) != 0 ) {  // has border
					Insets insets = getInsets();
					// The Windows XP look and feel gets one extra pixel on each side.
					int wflt = Plaf.isWindowsXPLF() ? 1 : 0;
					width += insets.left + insets.right + wflt*2;
				}
				width = Math.min( width, originalWidth );  // don't go over given bounds

			}
		}

		super.setBounds( x, y, width, height );
	}

}
