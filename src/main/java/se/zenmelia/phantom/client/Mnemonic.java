package se.zenmelia.phantom.client;

import java.awt.MenuItem;

import javax.swing.AbstractButton;

/**
 * {@code Mnemonic} parses text in which a {@code '~'} marks the following
 * character as mnemonic key, and stores the plain text, the mnemonic index
 * and the mnemonic character.
 * <p>
 * Text that is only whitespace is treated as empty. A {@code '~'} as the
 * last character is removed from the text and means there is no mnemonic.
 */

public class Mnemonic {

    /** Text without mnemonic. */
    private final String text;

    /** Mnemonic index if there is a mnemonic, or -1. */
    private final int mnemonicIndex;

    /** Mnemonic character if there is a mnemonic, otherwise {@code '\0'}. */
    private final char mnemonic;


    /**
     * @param source Display string including {@code '~'} marker character for mnemonic.<br>
     *               Used to initialize the plain text of this instance.
     */
    public Mnemonic(String source) {
        // source must not be null; trim on null throws.
        char mnemonic = 0;
        String text;
        // Whitespace-only text becomes "" and so has no mnemonic; other text is kept untrimmed.
        text = source.trim().isEmpty()
                ?  ""                               // ignore text that is only whitespace char(s)
                :  source;

        // Only the first '~' is a marker; later ones stay in the text. E.g. "Save ~As" gives "Save
        // As", index 5, mnemonic 'A'.
        int idx = text.indexOf('~');
        if (idx >= 0) {
            // E.g. "Exit~" gives "Exit" with no mnemonic.
            if (1 + idx == text.length()) {         // ~ is last character?
                mnemonicIndex = -1;
                text = text.substring(0, idx);
            } else {                                // find mnemonic
                mnemonicIndex = idx;
                // Uppercased; the index refers to the text after the '~' is removed.
                mnemonic = Character.toUpperCase(
                            text.charAt(1 + mnemonicIndex));
                text = text.substring(0, idx) + text.substring(idx + 1); 
            }
        } else {
            mnemonicIndex = -1;
        }
        this.text = text;
        this.mnemonic = mnemonic;
    }


    /**
     * Return mnemonic character, corresponding to the stored plain text.
     * @return Upper case mnemonic character or zero.
     */
    public char getMnemonic() {
        return mnemonic;
    }


    /**
     * Index of the stored plain text that is the mnemonic character.
     * @return Index or -1 if no mnemonic.
     */
    public int getMnemonicIndex() {
        return mnemonicIndex;
    }


    /**
     * Return stored plain text that was initialized by parsing.
     * @return Plain text without the marker character.
     */
    public String getText() {
        return text;
    }


    /**
     * Store the mnemonic as action command of a menu item.
     * @param mi MenuItem that will receive the mnemonic.
     */
    void setMnemonic(MenuItem mi) {
        // With no mnemonic, the item's action command is left unchanged.
        if (mnemonic != 0) {
            mi.setActionCommand(String.valueOf(mnemonic));
        }
    }


    /**
     * Set mnemonic on an AbstractButton.
     * @param b Button that will receive the mnemonic.
     */
    public void setMnemonic(AbstractButton b) {
        // Passed on even without a mnemonic, as 0 and -1.
        Plaf.plaf.setMnemonic(b, mnemonic, mnemonicIndex);
    }


    /**
     * Set text and mnemonic on an AbstractButton.
     * @param b AbstractButton.
     * @return Mnemonic.
     */
    public char update(AbstractButton b) {
        // Empty text is set as null.
        b.setText(text.isEmpty()? null : text);
        setMnemonic(b);
        return mnemonic;
    }

}
