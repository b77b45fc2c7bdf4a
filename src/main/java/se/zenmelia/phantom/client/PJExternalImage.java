/*
 * Displays an image named by a text string whose prefix options set alignment, stretching,
 * grayscale, aspect and background. setText resets all display state, parses the prefix, stores
 * the file name and increments loadCount. Unless loading is deferred, it then loads on a new
 * thread when called on the event thread, or directly otherwise. run takes the pending name
 * through getFileName, fetches it from the image manager and stores the result only if loadCount
 * is unchanged, so a slow load for older text cannot replace a newer one. paint snapshots the
 * fields under the lock and shows either an error or the image through the static paint.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.FilteredImageSource;

import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

import se.zenmelia.phantom.common.Transaction;

public class PJExternalImage extends JComponent implements Runnable {

	private int alignment;
	private boolean stretch;
	private boolean grayscale;
	private boolean keepAspect;
	private Color backgroundColor;
	private String errorMessage;

	private Image image;
	private IImageManager imageManager;
	private boolean deferLoading;
	private String fileName;
	/**
	 * Incremented by each setText; a load records it first and compares it afterwards to detect a
	 * stale result.
	 */
	private int loadCount;

	public PJExternalImage( IImageManager imageManager, String listName ) {
		this.imageManager = imageManager;
		// Only an ImageManager loads eagerly; any other manager starts deferred until
		// setImageManager changes it.
		deferLoading = !( imageManager instanceof ImageManager );

		// An empty list name is treated as no image.
		setText( listName.isEmpty() ? null : listName );
	}

	public void setImageManager( IImageManager imageManager, boolean deferLoading ) {
		this.imageManager = imageManager;
		this.deferLoading = deferLoading;
	}

	void update( Transaction tran ) {
		setText( tran.readString() );
	}

	public boolean isFocusTraversable() {
		return false;
	}

	public synchronized void setText( String text ) {

		this.errorMessage = null;
		this.alignment = 5;  // center
		this.backgroundColor = null;
		this.stretch = false;
		this.grayscale = false;
		this.keepAspect = false;
		this.image = null;
		++loadCount;

		if ( text != null ) {

			// Options before the first space: 1-9 alignment, S stretch, G grayscale,
			// K keep aspect, B followed by a color code for the background.
			int space = text.indexOf( ' ' );
			// With a leading space (space 0), nothing is parsed or stripped; getFileName trims
			// that space later.
			if ( space > 0 ) {  // at least one char
				for ( int i = 0; i < space; i++ ) {
					char option = text.charAt( i );
					option = Character.toUpperCase( option );
					switch ( option ) {
					default:
						if ( option >= '1' && option <= '9' )
							alignment = option - '0';
						break;
					case 'S':
						stretch = true;
						break;
					case 'G':
						grayscale = true;
						break;
					case 'K':
						keepAspect = true;
						break;
					case 'B':  // background color
						// Only a control character (codes 1 to 31) counts as a color code, and it
						// is then skipped. A B right before the space reads the space itself,
						// which is ignored.
						char colorCode = text.charAt( i+1 );
						if ( colorCode > 0 && colorCode < ' ' ) {
							backgroundColor = ColorMapper.createColor( colorCode );
							++i;
						}
						break;
					}
				}
				text = text.substring( space+1 );
			}
			this.fileName = text;

			if ( !deferLoading )
				if ( EventQueue.isDispatchThread() )
					// Load outside the event thread.
					new Thread( this, "ExtIm" ).start();
				else
					run();
			// Non-null text returns here; the repaint comes from setImage once the load finishes.
			return;
		}

		if ( !deferLoading )
			repaint();
	}

	/**
	 * Hands out the pending name only once: it is cleared on read, so a second run without a new
	 * setText loads nothing. A blank name yields null.
	 */
	public synchronized String getFileName() {
		String fileName_ = fileName;
		fileName = null;
		if ( fileName_ != null ) {
			fileName_ = fileName_.trim();
			if ( fileName_.isEmpty() )
				fileName_ = null;
		}
		return fileName_;
	}

	public void run() {
		int count;
		String fileName;
		synchronized ( this ) {
			count = loadCount;
			fileName = getFileName();
		}
		if ( fileName != null ) {
			ImageIcon icon = imageManager.getImage( fileName );
			// A negative width below means the image could not be read; that case becomes an error
			// message instead of an image.
			Image image = icon == null ? null : icon.getImage();
			synchronized ( this ) {
				// Only the load for the latest text may set the image.
				if ( count == loadCount )
					setImage( image, image != null && image.getWidth( this ) >= 0 ? null : "Cannot load image: " + fileName );
			}
		}
	}

	public void setImage( Image image, String errorMessage ) {

		// An error always replaces any image; otherwise, if the grayscale option is set, a
		// gray-filtered copy is used.
		if ( errorMessage != null ) {
			image = null;  // nothing but the error is displayed
		} else if ( grayscale )
			image = createImage( new FilteredImageSource( image.getSource(), new GrayFilter( false, -200 ) ) );

		synchronized ( this ) {
			this.image = image;
			this.errorMessage = errorMessage;
		}
		// The tooltip shows the error, or is cleared when the image loaded.
		setToolTipText( errorMessage );
		repaint();
	}

	public Image getImage() {
		return image;
	}

	public void paint( Graphics g ) {
		Image image;
		boolean stretch, keepAspect;
		int alignment;
		Color backgroundColor;
		String errorMessage;
		// Copying under the lock gives one consistent snapshot, because setText and loads on other
		// threads change these fields.
		synchronized ( this ) {
			image = this.image;
			stretch = this.stretch;
			keepAspect = this.keepAspect;
			alignment = this.alignment;
			backgroundColor = this.backgroundColor;
			errorMessage = this.errorMessage;
		}
		int height = getHeight();
		int width = getWidth();
		if ( errorMessage != null ) {
			// Error: red area with the message in white
			g.setColor( Color.red );
			g.fillRect( 0, 0, width, height );
			g.setColor( Color.white );
			g.setFont( getFont() );
			// The message sits at the bottom, raised by the descent so its descenders stay inside
			// the area.
			g.drawString( errorMessage, 0, height - g.getFontMetrics().getDescent() );
			setToolTipText( errorMessage );
			return;
		}
		setToolTipText( null );

		// Without a B option, the component's own background fills the area.
		if ( backgroundColor == null )
			backgroundColor = getBackground();
		paint( this, g, image, stretch, keepAspect, alignment, backgroundColor, width, height );
	}

	/**
	 * Shared drawing routine: fills the background, then draws the image at natural size,
	 * stretched to fill the area, or scaled to fit with its aspect kept, placed by the alignment.
	 */
	static void paint( JComponent component, Graphics g, Image image, boolean stretch, boolean keepAspect, int alignment, Color background, int width, int height ) {

		if ( background != null ) {
			g.setColor( background );
			g.fillRect( 0, 0, width, height );
		}

		if ( image == null )
			return;

		int iw = image.getWidth( component );  // -1 if not yet loaded
		int ih = image.getHeight( component );
		// Nothing is drawn until the image reports real dimensions.
		if ( iw <= 0 || ih <= 0 )
			return;

		if ( stretch && !keepAspect ) {
			g.drawImage( image, 0, 0, width, height, component );
			return;
		}

		int drawWidth = iw, drawHeight = ih;
		if ( stretch ) {
			// Example: a 200x100 image in a 100x100 area gives factors 0.5 and 1.0; the smaller,
			// 0.5, makes it 100x50 so it fits both ways.
			float wfactor = width / ( float ) iw;
			float hfactor = height / ( float ) ih;
			float factor = Math.min( wfactor, hfactor );
			drawWidth *= factor;  // scaled keeping the aspect ratio
			drawHeight *= factor;
		}

		// Alignment as on a numeric keypad: 7 8 9 top, 4 5 6 middle, 1 2 3 bottom.
		int x = 0, y = 0;
		// Alignment 5 and any value outside 1 to 9 center the image. Offsets go negative when the
		// image is larger than the area, and the overflow is clipped.
		switch ( alignment ) {
		case 1:
			y = height - drawHeight;
			break;
		case 2:
			x = ( width - drawWidth ) / 2;
			y = height - drawHeight;
			break;
		case 3:
			x = width - drawWidth;
			y = height - drawHeight;
			break;
		case 4:
			y = ( height - drawHeight ) / 2;
			break;
		case 6:
			x = width - drawWidth;
			y = ( height - drawHeight ) / 2;
			break;
		case 7:
			break;
		case 8:
			x = ( width - drawWidth ) / 2;
			break;
		case 9:
			x = width - drawWidth;
			break;
		default:
			x = ( width - drawWidth ) / 2;
			y = ( height - drawHeight ) / 2;
			break;
		}
		// Only the stretch path passes a size; otherwise the image keeps its own size.
		if ( stretch )
			g.drawImage( image, x, y, drawWidth, drawHeight, component );
		else
			g.drawImage( image, x, y, component );
	}

}
