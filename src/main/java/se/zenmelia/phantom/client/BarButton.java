/*
 * Wraps a PJButton as a clickable bar control, built from an image name, a label text and,
 * optionally, a group id, read in that order from the transaction. Clicks are passed to the owning
 * bar through issueActionEvent. Text goes either to the tooltip or, when flag 0x100 is set, onto
 * the button, where flag bits choose its placement. Image names from state updates reach run()
 * through pendingIconName; on the event thread the load runs on a new thread and the icon is
 * applied later through invokeLater. The preferred size is cached and reset to -1 whenever text or
 * icon changes.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

import se.zenmelia.phantom.common.Transaction;

/**
 * A smart button, clickable and very versatile.
 * Can have an image and/or a label. Can be tied to an action.
 */
class BarButton extends BarControl implements ActionListener, Runnable {
    private PJButton button;
     // Additional fields to facilitate layouts.
    private int cachedWidth = -1, cachedHeight;
    private String pendingIconName;
    /**
     * Serializes whole run() calls so two loaders never interleave; the inner lock on this guards
     * only pendingIconName.
     */
    private final Object iconLoadLock = new Object();

    // Create and assign a button for images.
    BarButton(PJBar owner, Transaction trans, boolean attachToGroup) {
        super(owner, trans, false);
        String imageName = trans.readString();
        imageName = toConstantName(imageName);
        String label = trans.readString();
        ImageIcon icon = loadIcon(imageName);
        button = new PJButton(null, icon, true);
          // Under the Windows XP look and feel the button keeps a 2-pixel margin on each side;
          // otherwise it has none.
          if (Plaf.isWindowsXPLF()) {
              button.setMargin(new Insets(2, 2, 2, 2));
          } else
              button.setMargin(new Insets(0, 0, 0, 0));
        button.setFont(owner.getFont());
        button.addActionListener(this);
        // The border is painted only with flag 0x100, the same bit that puts text on the button in
        // setText.
        button.setBorderPainted((flags & 0x100) != 0);
        setText(label);
        // The group id is read only when attachToGroup is true, so the transaction layout depends
        // on the caller.
        if (attachToGroup)
            bindComponent(button, trans.readShort(), icon);
    }

    void setText(String text) {
        if (owner.useTooltipText()) {
            // In tooltip mode, a tooltip is not overwritten once textChanged is set. Without
            // tooltip mode and without flag 0x100, the text is dropped.
            if (!textChanged)
                button.setToolTipText(text);
        } else if ((flags & 0x100) != 0) {
            button.setText(text);
            // The new text changes the preferred size, so the cached size is marked stale.
            cachedWidth = -1;
            placeText();
        }
    }

    // Places the text relative to the image.
    void placeText() {
        // Bits 0x1e00 of flags choose the placement. For example, flags 0x500 masks to 0x400
        // (1024), which puts the text to the right of the image. Zero, or any value other than the
        // three listed, puts the text centered below the image.
        int variant = flags & 0x1e00;
        switch (variant) {
        case 1024 :
            button.setVerticalTextPosition(SwingConstants.CENTER);
            button.setHorizontalTextPosition(SwingConstants.RIGHT);
        break;
        case 2048 :
            button.setVerticalTextPosition(SwingConstants.TOP);
            button.setHorizontalTextPosition(SwingConstants.CENTER);
        break;
        case 4096 :
            button.setVerticalTextPosition(SwingConstants.CENTER);
            button.setHorizontalTextPosition(SwingConstants.LEFT);
        break;
        default:
            button.setVerticalTextPosition(SwingConstants.BOTTOM);
            button.setHorizontalTextPosition(SwingConstants.CENTER);
        }
    }

    void addTo(PJBarVisualComponent parent) {
        parent.add(button);
    }

    public void run() {
        synchronized (iconLoadLock) {
            String imageConstant;
            synchronized (this) {
                imageConstant = pendingIconName;
                pendingIconName = null;
            }
            if (imageConstant == null)
                return;
            // The load itself runs in the calling thread, which is a background thread when
            // readState started one.
            final ImageIcon icon = loadIcon(toConstantName(imageConstant));
            if (icon != null)
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        button.setIcon(icon);
                        cachedWidth = -1;
                    }
                });
        }
    }

    void readState(Transaction trans) {
        boolean loadInBackground = false;
        while (true) { // At least one will always be executed.
            int propertyType = trans.readByte();
            if (propertyType == 254) // End of state list.
                break;
            switch (propertyType) {
            case 1: // Text.
            // Both text and tooltip properties go through setText, which decides whether the text
            // lands on the button or in the tooltip.
            case 9: { // Tooltip text.
                String text = trans.readString();
                setText(text);
            } break;
            case 2 : { // Image.
                String name = trans.readString();
                synchronized (this) {
                    // A later image property overwrites an earlier one that has not been loaded
                    // yet, so only the newest name is loaded.
                    pendingIconName = name;
                }
                // Load in the background when called on the event thread.
                if (EventQueue.isDispatchThread()) {
                    loadInBackground = true;
                    // This break leaves only the switch; the loop continues until the 254 marker.
                    break;
                }
                // Off the event thread, the icon is loaded synchronously here.
                run();
            }
            break;
            case 3: // Action.
                applyAction(trans.readByte());
                break;
            default :
                logMessage("PJBarBmpButton state? " + propertyType);
            }
        }
        // At most one thread is started per readState call, however many image properties arrived.
        if (loadInBackground)
            new Thread(this, "BarBmpBut").start();
    }

    void setEnabled(boolean enabled) {
        button.setEnabled(enabled);
    }

    void setVisible(boolean visible) {
        button.setVisible(visible);
    }

    public void actionPerformed(ActionEvent event) {
        owner.issueActionEvent(this);
    }

    void setBounds(int x, int y, int w, int h, int defaultHeight) {
        // The scaled 4-pixel margin is split as in the bitmap bar. Under Nimbus the button grows 2
        // pixels on every side; at scaleY 1, delta is 4, border is 2, so it sits at y 0 with
        // height defaultHeight and width w + 4.
        int delta = (int)(4 * (owner.imageManager).getScaleY());
        int border = delta / 2;
        defaultHeight -= delta;
        if (Plaf.isNimbusLF()) {
            x -= 2;
            border -= 2;
            w += 4;
            defaultHeight += 4;
        }
        button.setBounds(x, border, w, defaultHeight);
    }

    private void measure() {
        // The preferred size is measured once and kept until the text or image changes.
        if (cachedWidth != -1)
            return;
        Dimension prefSize = button.getPreferredSize();
        cachedHeight = prefSize.height;
        cachedWidth = prefSize.width;
    }

    // For layout, minimum width etc.
    int getWidth() {
        measure();
        // A width of -1 uses the measured preferred width and -2 yields -1. Other values are
        // scaled by getScaleX.
        if (width == -1)
            return cachedWidth;
        else if (width == -2)
            return -1;
        return (int)(width * owner.imageManager.getScaleX());
    }

    int getFontHeight() {
        measure();
        // The height comes from the same cached preferred size as the width.
        return cachedHeight;
    }

    // For buttons, set font.
    void setFont(Font font){
       button.setFont(font);
    }

    // For buttons, set foreground.
    void setForeground(Color color) {
       button.setForeground(color);
    }

   // For buttons, set background.
    void setBackground(Color color) {
       button.setBackground(color);
    }
}
