/*
 * Reports focus changes on a hyperlink label control as control events. create registers this
 * object as focus listener on the label, and each focus gain or loss sends a control event with
 * fixed codes.
 */
package se.zenmelia.phantom.client;

import java.awt.Container;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import se.zenmelia.phantom.common.Transaction;

/**
 * A label control that sends events when it gains and loses focus.
 */
class FocusTrackControl extends HyperlinkLabelControl implements FocusListener {

    public FocusTrackControl() {
    }

    @Override
    void create(PPanel panel, int index, Container container, Transaction trans, int length) {
        // The label only exists after the superclass create, so the listener is attached
        // afterwards, and only when the label can take focus.
        super.create(panel, index, container, trans, length);
        if (muLineLabel.isFocusable()) {
            muLineLabel.addFocusListener(this);
        }
    }

    @Override
    public void focusGained(FocusEvent ev) {
        AEvent.sendControlEvent(this, 2, 2);
    }

    @Override
    public void focusLost(FocusEvent ev) {
        AEvent.sendControlEvent(this, 4, 3);
    }
}
