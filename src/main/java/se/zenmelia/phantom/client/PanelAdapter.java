package se.zenmelia.phantom.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Layout of a panel's control container. Every control keeps the absolute bounds (in pixels) that
 * it was created with, moved by the panel offset; the preferred size is the panel size plus the
 * offset (for a scroll pane control's content, the extent of its controls), so that an enclosing
 * PJScrollPane scrolls over the whole panel.
 */
class PanelAdapter implements LayoutManager {
  private final PPanel panel;
  private int width, height;
  private int offsetX, offsetY;

  PanelAdapter(PPanel panel) {
    this.panel = panel;
  }

  void setPanelSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  void setOffset(int x, int y) {
    offsetX = x;
    offsetY = y;
  }

  public void addLayoutComponent(String name, Component comp) {
  }

  public void removeLayoutComponent(Component comp) {
  }

  public Dimension preferredLayoutSize(Container parent) {
    Insets in = parent.getInsets();
    int w = width, h = height;
    // A scroll pane control's content gets no panel size: it takes the size of its controls.
    if (w == 0 && h == 0) {
      for (Component c : parent.getComponents()) {
        PControl control = panel.getControl(c);
        if (control != null) {
          w = Math.max(w, control.bounds.x + control.bounds.cx);
          h = Math.max(h, control.bounds.y + control.bounds.cy);
        }
      }
    }
    return new Dimension(w + offsetX + in.left + in.right, h + offsetY + in.top + in.bottom);
  }

  public Dimension minimumLayoutSize(Container parent) {
    return preferredLayoutSize(parent);
  }

  public void layoutContainer(Container parent) {
    Insets in = parent.getInsets();
    for (Component c : parent.getComponents()) {
      PControl control = panel.getControl(c);
      if (control != null) {
        Bounds b = control.bounds;
        c.setBounds(b.x + offsetX + in.left, b.y + offsetY + in.top, b.cx, b.cy);
      }
    }
  }
}
