package se.zenmelia.phantom.client;

/**
 * Control bounds, first in dialog units as received, then converted in place to pixels.
 */
public class Bounds {
  public int x, y, cx, cy;
}
