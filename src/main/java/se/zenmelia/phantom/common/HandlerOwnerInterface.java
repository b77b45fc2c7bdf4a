package se.zenmelia.phantom.common;

/**
 * Interface for the owner of a handler that can be asked to repaint.
 */
public interface HandlerOwnerInterface {
	/** Request a repaint of the graphics. */
	public void repaint();
}
