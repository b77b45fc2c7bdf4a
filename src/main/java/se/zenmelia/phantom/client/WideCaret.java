package se.zenmelia.phantom.client;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.JTextComponent;

/**
* This class implements a text caret that is two pixels wide. It blinks
* with the same interval as the caret it replaces.<p>
*
* After the standard caret is painted in paint(), a one pixel wide line is
* painted to the right of it.
*/

class WideCaret
{
  static void install(JTextComponent comp)
  {
    new Caret2(comp);
  }

  // The caret itself is nested: a static install() cannot sit beside Caret.install(JTextComponent).
  private static class Caret2 extends DefaultCaret
  {
  private Caret2(JTextComponent comp)
  {
    super();
    width = 2;
    setBlinkRate(comp.getCaret().getBlinkRate());
    comp.setCaret(this);
  }

  public void paint(Graphics g)
  {
    super.paint(g);
    if (isVisible())
      try
      {
        JTextComponent comp = getComponent();
        g.setColor(comp.getCaretColor());
        Rectangle rect = comp.getUI().modelToView(comp, getDot());
        g.fillRect(rect.x + 1, rect.y, 1, rect.height);
      }
      catch (BadLocationException e)
      {
        // No valid caret position to paint, ignore it
      }
  }
  }
}
