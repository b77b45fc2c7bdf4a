package se.zenmelia.phantom.client;

import com.sun.java.swing.plaf.windows.WindowsButtonUI;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
* The presentation logic for a button when the Windows look and feel is used.
*/

class WindowsButtonRenderer extends WindowsButtonUI
{
  private final FontManager fontManager;

/**
* Constructs a WindowsButtonRenderer instance.
*/

  WindowsButtonRenderer(FontManager fontMgr)
  {
    fontManager = fontMgr;
  }

  
/*
* The following declarations are based on the equivalent declarations in the
* superclass BasicButtonUI, included here to enable us to have a paint method
* that optimizes any text placement for line spacing.
*/

  private int textWidth, textHeight;
  private WindowsButtonRenderer owner;
  private AbstractButton button;
  
  private final View htmlView =
    new View(null)
    {
      public void paint(Graphics g, Shape allocation)
      {
        paintRolloverText(g, (Rectangle) allocation);
      }
    
      public float getPreferredSpan(int axis)
      {
        return axis == View.X_AXIS ? textWidth: textHeight;
      }

      public Shape modelToView(int pos, Shape a, Position.Bias b)
      {
        return null;
      }
      
      public int viewToModel(float x, float y, Shape a, Position.Bias[] bias)
      {
        return 0;
      }
    };
  
  private static final Rectangle viewRect = new Rectangle();
  private static final Rectangle textRect = new Rectangle();
  private static final Rectangle iconRect = new Rectangle();


/**
* Paints the text label to use during mouse rollover in 3-state components.
*/

  private void paintRolloverText(Graphics g, Rectangle textRect)
  {
    FontMetrics fm = g.getFontMetrics();
    String text = PJButton.getText2(button);

    textRect.y += fontManager.getFontAscent(fm) - fm.getAscent();
    owner.paintText(g, button, textRect, text);
  }


/**
* Lays out the icon of a rollover button into iconRect.
*/

  private void layoutRolloverIcon(AbstractButton b, FontMetrics fm, String text, Icon icon)
  {
    Insets i = b.getInsets();
    viewRect.setBounds(i.left, i.top, b.getWidth() - (i.right + i.left), b.getHeight() - (i.bottom + i.top));
    textRect.setBounds(0, 0, 0, 0);
    iconRect.setBounds(0, 0, 0, 0);
    // Same text size and gap as the superclass used for the rollover paint
    if (text != null)
      b.putClientProperty(BasicHTML.propertyKey, htmlView);
    SwingUtilities.layoutCompoundLabel(b, fm, text, icon, b.getVerticalAlignment(), b.getHorizontalAlignment(),
                            b.getVerticalTextPosition(), b.getHorizontalTextPosition(),
                            viewRect, iconRect, textRect, text == null? 0: b.getIconTextGap());
    b.putClientProperty(BasicHTML.propertyKey, null);
  }


/**
* Paints the button.
*/

  public void paint(Graphics g, JComponent c)
  {
    AbstractButton b = (AbstractButton) c;
    ButtonModel model = b.getModel();
    Icon icon = b.getIcon();
    boolean selected = b.isSelected() && !Plaf.isWindowsXPLF();

    // Use the button's own text; empty text counts as no text
    String text = PJButton.getText2(b);
    if (text != null && text.length() == 0)
      text = null;
    g.setFont(c.getFont());

    FontMetrics fm = g.getFontMetrics();

    // Rollover buttons are painted by the superclass
    if (b.isRolloverEnabled())
    {
      // Handle html text by painting it through a View instance that we supply to the AbstractButton instance
      if (text != null)
      {
        this.textWidth = fm.stringWidth(text) ;
        this.textHeight = fontManager.getFontHeight(fm);
        owner = this;
        this.button = b;
        b.putClientProperty(BasicHTML.propertyKey, htmlView) ;
        super.paint(g, c);
        b.putClientProperty(BasicHTML.propertyKey, null);
      }
      else
        super.paint(g, c);
    }
    else
    {
      Insets i = c.getInsets();
  
      viewRect.x = i.left;
      viewRect.y = i.top;
      viewRect.width = b.getWidth() - (i.right + viewRect.x);
      viewRect.height = b.getHeight() - (i.bottom + viewRect.y);

      textRect.y = textRect.x = textRect.width = textRect.height = 0;
      iconRect.y = iconRect.x = iconRect.width = iconRect.height = 0;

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

    if (selected)
    {
      Color color = g.getColor();
      
      // Paint a translucent white mask over the selected button, then the icon again on top
      g.setColor(new Color(0xe0ffffff, true));
      g.fillRect(2, 2, b.getWidth() - 3, b.getHeight() - 3);
      g.setColor(color);
      if (icon != null)
      {
        if (b.isRolloverEnabled())
          layoutRolloverIcon(b, fm, text, icon);
        paintIcon(g, c, iconRect);
      }
    }
  }
}
