/*
 * Draws a flat, outlined or bevelled rectangle. paintComponent floods the area with baseColor,
 * then paints flat when bevel is zero, or draws abs(bevel) nested edge rings and fills the rest
 * with fillColor when shade is positive; setBackground replaces fillColor and repaints.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;

public class PJRectangle extends JComponent {
  private boolean bordered;
  private int bevel;
  private Color fillColor;
  private Color baseColor;
  private int shade;

  public PJRectangle(boolean bordered, int bevel, int shade, Color baseColor) {
    this.bordered = bordered;
    this.bevel = bevel;
    this.shade = shade;
    this.fillColor = ColorMapper.createColor(shade > 0 ? shade : 32);
    this.baseColor = baseColor;
  }

  @Override
  public boolean isFocusTraversable() {
    return false;
  }

  @Override
  public void setForeground(Color c) {
  }

  @Override
  public void setBackground(Color c) {
    fillColor = c;
    repaint();
  }

  @Override
  public void paintComponent(Graphics g) {
    int width = getWidth();
    int height = getHeight();

    g.setColor(baseColor);
    g.fillRect(0, 0, width, height);

    int x2 = width - 1;
    int y2 = height - 1;
    if (bevel == 0) {
      if (bordered) {
        g.setColor(ColorMapper.createColor(31));
        g.drawRect(1, 1, x2 - 1, y2 - 1);
        g.setColor(fillColor);
        g.drawRect(0, 0, x2 - 1, y2 - 1);
      } else {
        g.setColor(fillColor);
        g.fillRect(0, 0, width, height);
      }
    } else {
      // The sign of bevel decides which of the two colors goes on the top and left edges and which
      // on the right and bottom, so a negative bevel swaps them.
      Color lc = ColorMapper.createColor(bevel > 0 ? 32 : 31);
      Color bc = ColorMapper.createColor(bevel < 0 ? 32 : 31);

      int x1 = 0;
      int y1 = 0;

      if (bordered) {
        g.setColor(ColorMapper.createColor(32));
        g.drawRect(0, 0, x2, y2);
        x1++;
        y1++;
        x2--;
        y2--;
      }

      // Each pass draws one ring and shrinks the box by a pixel per side: bevel 2 on a 10 by 10
      // area without border leaves an interior from 2 to 7.
      int bevelCount = Math.abs(bevel);
      while (bevelCount > 0) {
        g.setColor(lc);
        g.drawLine(x1, y1, x2, y1);
        g.drawLine(x1, y1 + 1, x1, y2);

        g.setColor(bc);
        g.drawLine(x2, y1 + 1, x2, y2);
        g.drawLine(x1 + 1, y2, x2 - 1, y2);

        x1++;
        y1++;
        x2--;
        y2--;
        bevelCount--;
      }

      if (shade > 0) {
        g.setColor(fillColor);
        g.fillRect(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
      }
    }
  }
}
