package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * HTML for the labels: the text takes the label's font, colours and horizontal alignment, and
 * the images named by img tags come from the client's image manager.
 */
class PJHTMLEditorKit extends HTMLEditorKit
{
	private final IImageManager imageManager;
	private final String bodyRule;

	/**
	 * @param alignment SwingConstants.LEFT, CENTER or RIGHT
	 */
	PJHTMLEditorKit(IImageManager imageManager, Font font, Color foreground, Color background, int alignment)
	{
		this.imageManager = imageManager;
		StringBuilder rule = new StringBuilder("body { text-align: ");
		rule.append(alignment == SwingConstants.CENTER ? "center" : alignment == SwingConstants.RIGHT ? "right" : "left");
		if(font != null)
		{
			rule.append("; font-family: ").append(font.getFamily()).append("; font-size: ").append(font.getSize())
				.append("pt; font-weight: ").append(font.isBold() ? "bold" : "normal")
				.append("; font-style: ").append(font.isItalic() ? "italic" : "normal");
		}
		if(foreground != null)
			rule.append("; color: ").append(toHex(foreground));
		if(background != null)
			rule.append("; background-color: ").append(toHex(background));
		bodyRule = rule.append(" }").toString();
	}

	private static String toHex(Color c)
	{
		return String.format("#%06x", c.getRGB() & 0xFFFFFF);
	}

	@Override
	public Document createDefaultDocument()
	{
		HTMLDocument document = (HTMLDocument)super.createDefaultDocument();
		document.getStyleSheet().addRule(bodyRule);
		return document;
	}

	@Override
	public ViewFactory getViewFactory()
	{
		return new HTMLFactory()
		{
			@Override
			public View create(Element element)
			{
				AttributeSet attributes = element.getAttributes();
				if(attributes.getAttribute(StyleConstants.NameAttribute) == HTML.Tag.IMG && imageManager != null)
				{
					Object src = attributes.getAttribute(HTML.Attribute.SRC);
					if(src != null)
						return new ImageManagerView(element, imageManager.getImage(src.toString()));
				}
				return super.create(element);
			}
		};
	}

	/** An image from the image manager, shown at its own size. */
	private static class ImageManagerView extends View
	{
		private final ImageIcon icon;

		ImageManagerView(Element element, ImageIcon icon)
		{
			super(element);
			this.icon = icon;
		}

		@Override
		public float getPreferredSpan(int axis)
		{
			return Math.max(0, axis == X_AXIS ? icon.getIconWidth() : icon.getIconHeight());
		}

		@Override
		public float getAlignment(int axis)
		{
			// The image stands on the base line.
			return axis == Y_AXIS ? 1 : 0;
		}

		@Override
		public void paint(Graphics g, Shape allocation)
		{
			Rectangle r = allocation.getBounds();
			icon.paintIcon(getContainer(), g, r.x, r.y);
		}

		@Override
		public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException
		{
			Rectangle r = a.getBounds();
			if(pos > getStartOffset())
				r.x += r.width;
			r.width = 0;
			return r;
		}

		@Override
		public int viewToModel(float x, float y, Shape a, Position.Bias[] bias)
		{
			Rectangle r = a.getBounds();
			bias[0] = Position.Bias.Forward;
			return x < r.x + r.width / 2 ? getStartOffset() : getEndOffset();
		}
	}
}
