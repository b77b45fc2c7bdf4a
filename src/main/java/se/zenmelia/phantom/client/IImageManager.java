package se.zenmelia.phantom.client;

import javax.swing.ImageIcon;

/**
 * Image source of the bars, labels and external images. ImageManager is the client's own.
 */
public interface IImageManager
{
	double getScaleX();

	double getScaleY();

	ImageIcon getImage(String name);

	ImageIcon getImage(String name, boolean cached);

	ImageIcon getCachedImage(String name);
}
