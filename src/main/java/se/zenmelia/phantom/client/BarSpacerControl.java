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
        // Autosize is scaled twice: 7 at scale 1.5 gives 10, then 15. An explicit width is scaled
        // once.
        int w = width == -1 ? (int)(7*owner.imageManager.getScaleX()) : width;
        w = (int)(owner.imageManager.getScaleX()*w);
        return w;
    }

}
