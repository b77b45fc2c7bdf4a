/*
 * A scroll pane around a PJTextArea that serves as a multi-line entry field. Font, colors, text,
 * enablement and focus requests are forwarded to the inner text area, while scroll bar policies,
 * word wrap and border come from the constructor arguments. A TextAreaKeyHandler listens to keys,
 * and focusLost runs its validate on the text, replacing the text when the result differs.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentListener;

import se.zenmelia.phantom.common.Utilities;

public class PJMLE extends JScrollPane implements FocusListener {

	private PJTextArea textArea;
	private TextAreaKeyHandler keyHandler;
	private DocumentListener textAreaDocumentListener;
	/**
	 * Re-entry guards: while a lookup is in progress, a nested call returns the pane's own color
	 * instead of asking the text area again.
	 */
	private volatile boolean inFgLookup;
	private volatile boolean inBgLookup;
	/**
	 * Background last requested by the caller, kept so setEnabled can recompute the color shown.
	 */
	private Color userBg;

	public PJMLE( Phantom phantom, String text, int horizontalScrollBar, int verticalScrollBar, boolean wordWrap, int keyMask, int columns, boolean hasEtchedBorder ) {

		textArea = new PJTextArea( phantom, text, columns );
		setViewportView( textArea );

		if ( hasEtchedBorder ) {
			// A requested etched border is applied only on Windows 7 with the Windows XP look;
			// otherwise the default scroll pane border stays.
			if ( Plaf.isWin7 && Plaf.isWindowsXPLF() )
				setBorder( new EtchedBorder( ColorMapper.createColor( 31 ), ColorMapper.createColor( 32 ) ) );
		} else
			setBorder( Plaf.isNimbusLF() ? new NimbusBorder() : new EmptyBorder( 0,0,0,0 ) );

		if ( Plaf.isNimbusLF() )
			textArea.setBorder( new EmptyBorder( 1,1,1,1 ) );
		// 1 = always, 0 = never, otherwise as needed
		setHorizontalScrollBarPolicy( horizontalScrollBar == 1 ?
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS :
			( horizontalScrollBar == 0 ?
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER :
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED ) );
		setVerticalScrollBarPolicy( verticalScrollBar == 1 ?
			ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS :
			( verticalScrollBar == 0 ?
				ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER :
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED ) );
		// Scrolls 16 px per unit step in both directions.
		getHorizontalScrollBar().setUnitIncrement( 16 );
		getVerticalScrollBar().setUnitIncrement( 16 );

		if ( wordWrap ) {
			textArea.setLineWrap( true );
			textArea.setWrapStyleWord( true );
		}

		keyHandler = new TextAreaKeyHandler( textArea, keyMask, columns );
		textArea.addKeyListener( keyHandler );
	}

	public boolean isFocusTraversable() {
		return true;
	}

	void addControlFocusListener( FocusListener listener ) {
		textArea.addFocusListener( listener );
	}
	void addControlDocumentListener( DocumentListener listener ) {
		// Only one document listener may be added; a second call throws InternalError.
		if ( textAreaDocumentListener != null )
			throw new InternalError( "Shouldn't be!" );
		textAreaDocumentListener = listener;
		textArea.getDocument().addDocumentListener( listener );
	}
	JTextArea getTextArea() {
		return textArea;
	}

	void setEditable( boolean on ) {
		textArea.setEditable( on );
	}

	public void setFont( Font font ) {
		// textArea is still null while the superclass constructor runs, and that constructor can
		// call these setters.
		if ( textArea != null )
			textArea.setFont( font );
	}

	public void setText( String text ) {
		textArea.setText( text );
		WideCaret.install( textArea );
	}

	String getText() {
		return textArea.getText();
	}

	public void setForeground( Color color ) {
		if ( textArea != null )
			textArea.setForeground( color );
	}

	public void setBackground( Color bg ) {
		applyBackground( bg );
	}

	public Color getForeground() {
		if ( inFgLookup )
			return super.getForeground();
		inFgLookup = true;
		// Before textArea exists, black and white serve as the fallback colors.
		Color fgColor = textArea != null ? textArea.getForeground() : Color.black;
		inFgLookup = false;
		return fgColor;
	}

	public Color getBackground() {
		if ( inBgLookup )
			return super.getBackground();
		inBgLookup = true;
		Color bgColor = textArea != null ? textArea.getBackground() : Color.white;
		inBgLookup = false;
		return bgColor;
	}

	private void applyBackground( Color bg ) {
		userBg = bg;
		// Example: when disabled, null or white becomes mapped color 29 and any other color is
		// kept; when enabled, null becomes white.
		if ( !isEnabled() ) {
			if ( bg == null || bg.equals( Color.white ) )
				bg = ColorMapper.createColor( 29 );
		} else if ( bg == null )
			bg = Color.white;

		if ( textArea != null )
			textArea.setBackground( bg );
	}

	public void setEnabled( boolean on ) {
		super.setEnabled( on );
		textArea.setEnabled( on );
		// Reapplying userBg switches between the enabled and disabled background.
		applyBackground( userBg );
	}

	public void grabFocus() {
		textArea.grabFocus();
	}

	public void focusLost( FocusEvent e2 ) {
		try {
			String text = textArea.getText();
			String newText = keyHandler.validate( text );
			// setText is called only when validate changed the text, so an unchanged text fires no
			// document events.
			if ( !text.equals( newText ) )
				textArea.setText( newText );
		} catch ( Exception exc ) {
			// Any failure goes to reportError instead of propagating out of the focus event.
			TextAreaKeyHandler.reportError( exc, textArea );
		}
	}

	public void focusGained( FocusEvent e1 ) {
		repaint();
	}

	public void setToolTipText( String text ) {
		super.setToolTipText( text );
		Utilities.setToolTipText( this, text );
	}

}
