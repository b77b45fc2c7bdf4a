package se.zenmelia.phantom.client;

import se.zenmelia.phantom.common.Transaction;

/**
 * Adds spacing on the Business Bar.
 *
 */
class BarSpacerControl extends BarControl {

    BarSpacerControl(PJBar aOwner, Transaction aXact) {
        // No label; a spacer only reserves width.
        super(aOwner, aXact, false);
    }

    /** Returns true as width is always fixed. */
    @Override
    boolean isFixedSize() {
        return true;
    }

    /**
     * Returns the width of the spacer.
     * IMPORTANT: super.getWidth() is not called!!!
     *
     */
    @Override
    int getWidth() {
        if(width == -2) {
            return -1;
        }
        // Autosize uses a default width of 7. Like an explicit width, it is scaled
        // once.
        int w = width == -1 ? 7 : width;
        w = (int)(owner.imageManager.getScaleX()*w);
        return w;
    }

}
