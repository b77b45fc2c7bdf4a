package se.zenmelia.phantom.client;

import javax.swing.ImageIcon;

import se.zenmelia.phantom.common.Transaction;

/**
 * Displays a left, right or help image button.
 *
 */
class BarStdButtonControl extends BarControl implements java.awt.event.ActionListener {

    private PJButton button;

    BarStdButtonControl(PJBar aOwner, Transaction aXact, boolean enabled) {
        // No label; the button itself is added in addTo.
        super(aOwner, aXact, false);

        // The tooltip follows the header. A binding id follows only when enabled is true.
        String tip = aXact.readString();

        String imageName;
        // Type 2 is help, type 1 is right, and any other type is left.
        switch(type) {
        case PJBar.QUESTION_SUBTYPE:
            imageName = "help";
            break;
        case PJBar.RARROW_SUBTYPE:
            imageName = "right";
            break;
        default:
            imageName = "left";
            break;
        }

        ImageIcon icon = loadIcon("bar/" + imageName);

        button = new PJButton(null, icon, true);

        // An empty tip leaves the button without a tooltip.
        if(tip.length() > 0) {
            button.setToolTipText(tip);
        }

        int margin = 0;
        // Only the Windows XP look and feel gets a margin of 2 scaled by X. Others get zero
        // insets.
        if(Plaf.isWindowsXPLF()) {
            margin = 2;
            margin = (int)(margin*owner.imageManager.getScaleX());
        }
        button.setMargin(new java.awt.Insets(margin, margin, margin, margin));

        button.addActionListener(this);

        if(enabled) {
            // The id is read only when enabled is true, so this must match the stream. A negative
            // id skips binding.
            bindComponent(button, aXact.readShort(), icon);
        }
    }

    /**
     * Adds button directly to container.
     */
    @Override
    void addTo(PJBarVisualComponent aParent) {
        aParent.add(button);
    }

    /**
     * Reads tooltip and enable state until the end marker; unknown ones are logged.
     */
    @Override
    void readState(Transaction aXact) {
        while(true) {
            int id = aXact.readByte();
            if(id == 254) {
                return;
            }
            switch(id) {
            case 9:
                button.setToolTipText(aXact.readString());
                break;
            case 3:
                applyAction(aXact.readByte());
                break;
            default:
                logMessage("PJBarStdButton state? " + id);
                break;
            }
        }
    }

    /**
     * Enables or disables the button.
     */
    @Override
    void setEnabled(boolean aOn) {
        button.setEnabled(aOn);
    }

    /**
     * Shows or hides the button.
     */
    @Override
    void setVisible(boolean aOn) {
        button.setVisible(aOn);
    }

    /**
     * Passes the click to the owning bar.
     */
    @Override
    public void actionPerformed(java.awt.event.ActionEvent aEvent) {
        owner.issueActionEvent(this);
    }

    /**
     * Returns the fixed height.
     */
    @Override
    int getFontHeight() {
        // The height is a fixed 16 pixels scaled by Y, independent of the font.
        return (int)(16*owner.imageManager.getScaleY());
    }

    @Override
    int getWidth() {
        return (int)(16*owner.imageManager.getScaleX());
    }

    /**
     * Sizes and positions the button; with Nimbus it is enlarged by 2 pixels on each side.
     *
     */
    @Override
    void setBounds(int aX, int aY, int aW, int aH, int aTotalHeight) {
        // Example: 10,5,16,16 becomes 8,3,20,20.
        if(Plaf.isNimbusLF()) {
            aX -= 2;
            aY -= 2;
            aW += 4;
            aH += 4;
        }
        button.setBounds(aX, aY, aW, aH);
    }

}
