/*
 * Shows HTML text in a non-editable, transparent JEditorPane, placed inside a panel that has no
 * layout manager. A PJHTMLEditorKit built from the font, colors, text style and image manager
 * renders the text. These values go into the kit at construction, so changing font, foreground or
 * background discards the editor and builds a new one. doLayout then places the editor according
 * to the vertical alignment.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.HyperlinkListener;

public class PJHTMLLabel extends JPanel {

	private JEditorPane editor;
	private final int verticalAlignment;
	private String text;
	private final HyperlinkListener hyperlinkListener;
	private final IImageManager imageManager;
	private int textStyle;
	private Font font;
	private Color foreground;
	private Color background;

	public PJHTMLLabel( HyperlinkListener hyperlinkListener, IImageManager imageManager, String text, int textStyle, int verticalAlignment, Font font, Color foreground, Color background ) {
		// A null layout leaves placement entirely to doLayout.
		super( null );
		this.hyperlinkListener = hyperlinkListener;
		this.imageManager = imageManager;
		this.text = text;
		this.textStyle = textStyle;
		this.verticalAlignment = verticalAlignment;
		this.font = font;
		this.foreground = foreground;
		this.background =background;
		// The superclass constructor may already have built an editor through the setters.
		if ( editor != null )
			remove( editor );
		initialize();
	}

	private void initialize() {
		editor = new JEditorPane();
		editor.setEditorKit( new PJHTMLEditorKit( imageManager, font, foreground, background, textStyle ) );
		editor.setEditable( false );
		editor.setOpaque( false );  // transparent background
		editor.setMargin( new Insets( 0, 0, 0, 0 ) );
		editor.setBorder( null );
		// The stored text lacks the <html> prefix; it is added both here and in setText.
		editor.setText( "<html>" + text );
		if ( hyperlinkListener != null )
			editor.addHyperlinkListener( hyperlinkListener );
		add( editor );
	}

	public void doLayout() {
		Dimension requestedSize = editor.getPreferredSize();
		int x = 0, y = 0;
		int width = getWidth();
		int height = getHeight();
		switch ( verticalAlignment ) {
		// Any value other than CENTER or BOTTOM anchors at the top with the full height. Example
		// for CENTER: a 100 px panel and 40 px of content give y 30 and height 40; taller content
		// keeps y 0 and the full height.
		default:
		case SwingConstants.TOP:
			y = 0;
			break;
		case SwingConstants.CENTER:
			if ( requestedSize.height < height ) {
				y = ( height - requestedSize.height ) / 2;
				height = requestedSize.height;
			}
			break;
		case SwingConstants.BOTTOM:
			if ( requestedSize.height < height )
				y = height - requestedSize.height;
			break;
		}
		editor.setBounds( x, y, width, height );
	}

	void setText( String text ) {
		this.text = text;
		editor.setText( "<html>" + text );
	}

	String getText() {
		return text;
	}

	/**
	 * Rebuilds the editor pane with the new style.
	 */
	public void setForeground( Color color ) {
		foreground = color;
		// The null check covers calls made during the superclass constructor, before any editor
		// exists.
		if ( editor != null )
			remove( editor );
		super.setForeground( color );
		initialize();
		doLayout();
	}
	public void setBackground( Color color ) {
		background = color;
		if ( editor != null )
			remove( editor );
		super.setBackground( color );
		initialize();
		doLayout();
	}
	public void setFont( Font font ) {
		this.font = font;
		if ( editor != null )
			remove( editor );
		super.setFont( font );
		initialize();
		doLayout();
	}
}
