/*
 * Shows an image inside a bar as a plain label, built from an image name read from the
 * transaction. Later state updates bring new image names; each is loaded at once if possible,
 * otherwise by run(), which runs on a new thread when the update arrives on the event thread.
 * pendingImageName and imageSerial, guarded by the object lock, pass the name to run() and let it
 * drop a result that a newer name has replaced. The cached size is reset to -1 whenever the icon
 * changes and is rebuilt lazily by getWidth and getFontHeight.
 */
package se.zenmelia.phantom.client;

import java.awt.EventQueue;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.zenmelia.phantom.common.Transaction;

/**
 * A simple image bar, no button, just a label with an icon.
 */
class BarBitmap extends BarControl implements Runnable {
    /**
     * A cachedWidth of -1 marks the cached size as stale; cachedHeight is only meaningful once
     * cachedWidth has been measured.
     */
    private int cachedWidth = -1, cachedHeight;
    private String pendingImageName;
    /**
     * Raised each time a new image name arrives, so a slower load started for an older name can
     * tell it has been overtaken.
     */
    private int imageSerial;

    // Create and assign a label for images.
    BarBitmap(PJBar owner, Transaction trans) {
        super(owner, trans, false);
        String imageName = toConstantName(trans.readString());
        ImageIcon icon = loadIcon(imageName);
        label = new PJLabel(owner.fontManager);
        label.setIcon(icon);
    }

    public void run() {
        String imageConstant;
        int serial;
        synchronized (this) {
            imageConstant = pendingImageName;
            pendingImageName = null;
            // The serial is captured together with the name, so the check below can compare it
            // against any update made during the load.
            serial = imageSerial;
        }
        if (imageConstant == null)
            return;
        ImageIcon icon = loadIcon(toConstantName(imageConstant));
        if (icon != null) {
            synchronized (this) {
                // If readState stored another name while this load ran, this icon is stale and is
                // dropped. For example, a load taken at serial 3 is discarded once the serial has
                // reached 4.
                if (serial != imageSerial)
                    return;
                // Clearing the cache before measureSize forces the size to be measured again for
                // the new icon.
                cachedWidth = -1;
                label.setIcon(icon);
                measureSize();
            }
        }
    }

    /**
     * Bitmap bars don't support text.
     */
    void readState(Transaction trans) {
        boolean loadInBackground = false;
        while (true) { // At least one will always be executed.
            int propertyType = trans.readByte();
            if (propertyType == 254) // End of state list.
                break;
            switch (propertyType) {
            case 2 : // Image.
                String name = trans.readString();
                synchronized (this) {
                    pendingImageName = name;
                    imageSerial++;
                }
                // If this first load fails, the name stays pending so that run() can retry it with
                // loadIcon.
                ImageIcon icon = loadImageIcon(toConstantName(name));
                 if (icon != null) {
                    synchronized (this) {
                        pendingImageName = null;
                        cachedWidth = -1;
                        label.setIcon(icon);
                        measureSize();
                    }
                } else {
                    // Load in the background when called on the event thread.
                    if (EventQueue.isDispatchThread()) {
                        loadInBackground = true;
                        // This break leaves only the switch, so the loop keeps reading properties,
                        // and the thread starts once the end marker has been read.
                        break;
                    }
                    // Off the event thread, the retry runs synchronously in the caller's thread.
                    run();
                }
            break;
            case 3 : // Action.
                applyAction(trans.readByte());
            break;
            default :
                logMessage("PJBarBitmap state? " + propertyType);
            }
        }
        if (loadInBackground)
            new Thread(this, "BarBmp").start();
    }

    /**
     * Positions the label within the bar.
     */
    void setBounds(int x, int y, int w, int h, int defaultHeight) {
        // The label is inset by half the scaled 4-pixel margin at the top and loses the whole
        // margin in height. At scaleY 1.5, delta is 6 and border is 3, giving a label at y 3 with
        // height defaultHeight - 6.
        int delta = (int)(4 * (owner.imageManager).getScaleY());
        int border = delta / 2;
        label.setBounds(x, border, w, defaultHeight - delta);
    }

    private synchronized void measureSize() {
        if (cachedWidth != -1)
            return;
        Insets insets = label.getInsets();
        // The size is the label insets plus the icon size, or just the insets when there is no
        // icon.
        cachedHeight = insets.top + insets.bottom;
        cachedWidth = insets.left + insets.right;
        Icon icon = label.getIcon();
        if (icon != null) {
            cachedHeight += icon.getIconHeight();
            cachedWidth += icon.getIconWidth();
        }
    }

    int getWidth() {
        measureSize();
        // A width of -1 uses the measured width and -2 yields -1. Any other value is scaled, so a
        // width of 50 at scaleX 1.5 gives 75.
        if (width == -1)
            return cachedWidth;
        else if (width == -2)
            return -1;
        return (int)(width * owner.imageManager.getScaleX());
    }

    int getFontHeight() {
        measureSize();
        return cachedHeight;
    }
}
