package se.zenmelia.phantom.client;

import java.awt.Container;

import javax.swing.JLabel;

import se.zenmelia.phantom.common.Transaction;

/*****************************************************************
class JLabelControl
 *****************************************************************/
/**
 * A JLabel element
 */
class JLabelControl extends PControl {
    /**
     * Plain Swing label, with no mnemonic, alignment or colour handling.
     */
    private JLabel label;

    /**
     * Do the actual construction of the control.
     *
     * @param parent a PPanel reference
     * @param index control index
     * @param focusControl next control
     * @param dm transaction data (DownMessage)
     * @param type additional type parameter
     */
    @Override
    void create(PPanel parent, int index, Container focusControl,
                Transaction dm, int type) {
        super.create(parent, index, focusControl, dm, type);
        // After the base fields the message holds only the label text; the text is set once here,
        // with no update or setControlText override.
        String text = dm.readString();
        this.label = new JLabel(text);
        addControl(this.label);
    }
}
