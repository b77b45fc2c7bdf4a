package se.zenmelia.phantom.client;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.metal.MetalButtonUI;

/**
* The presentation logic for a button when the Metal look and feel is used.
*/

class MetalButtonRenderer extends MetalButtonUI
{
  private final FontManager fontManager;

/**
* Constructs a MetalButtonRenderer instance.
*/

  MetalButtonRenderer(FontManager fontMgr)
  {
    fontManager = fontMgr;
  }

  
/*
* The following declarations are based on the equivalent declarations in the
* superclass BasicButtonUI, included here to enable us to have a paint method
* that optimizes any text placement for line spacing.
*/

  private static final Rectangle viewRect = new Rectangle();
  private static final Rectangle textRect = new Rectangle();
  private static final Rectangle iconRect = new Rectangle();

  
/**
* Paints the button.
*/

  public void paint(Graphics g, JComponent c)
  {
    AbstractButton b = (AbstractButton) c;
    ButtonModel model = b.getModel();
    FontMetrics fm = g.getFontMetrics();
    Insets i = c.getInsets();

    viewRect.x = i.left;
    viewRect.y = i.top;
    viewRect.width = b.getWidth() - (i.right + viewRect.x);
    viewRect.height = b.getHeight() - (i.bottom + viewRect.y);

    textRect.y = textRect.x = textRect.width = textRect.height = 0;
    iconRect.y = iconRect.x = iconRect.width = iconRect.height = 0;

    // set the font 
    g.setFont(c.getFont());

    String text = PJButton.getText2(b);
    if (text != null && text.length() == 0)
      text = null;
    Icon icon = b.getIcon();
    if (icon != null && icon.getIconWidth() <= 0)
      icon = null;

    // layout the text and icon
    text = LabelLayout.layoutCompoundLabel(false, fontManager, fm, text, icon,
                          b.getVerticalAlignment(),
                          b.getHorizontalAlignment(),
                          b.getVerticalTextPosition(), b.getHorizontalTextPosition(),
                          viewRect, iconRect, textRect, text == null? 0: getDefaultTextIconGap(b));
    clearTextShiftOffset();

    // Paint the pressed state
    if (model.isArmed() && model.isPressed())
      paintButtonPressed(g, b);

    if (icon != null)
      paintIcon(g, c, iconRect);
    if (text != null)
    {
      textRect.y += fontManager.getFontAscent(fm) - fm.getAscent();
      paintText(g, c, textRect, text);
    }

    if (b.isFocusPainted() && b.hasFocus())
      paintFocus(g, b, viewRect, textRect, iconRect);
  }
}
