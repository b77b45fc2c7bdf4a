/*
 * Shows a labelled group box built from a Transaction label and two style bytes, and passes focus
 * onward when its mnemonic is used. create and setControlText both split the label into display
 * text and mnemonic index, and both keep the mnemonic upper-cased in mnemonicKey for matching.
 */
package se.zenmelia.phantom.client;

import java.awt.Container;
import java.awt.Rectangle;

import se.zenmelia.phantom.common.Transaction;

class GroupBoxControl extends PControl {

  private PJGroupBox groupBox;
  private char mnemonicKey;

  @Override
  void create(PPanel panel, int screenScaleLevel, Container container, Transaction transaction, int recordMajorMinor) {
    super.create(panel, screenScaleLevel, container, transaction, recordMajorMinor);
    // The stream order is label, then styleColor, then style, while the PJGroupBox constructor
    // takes style before styleColor.
    Mnemonic mnemonic = new Mnemonic(transaction.readString());
    int styleColor = transaction.readByte();
    int style = transaction.readByte();
    // Stored upper-cased so that one case is kept; comparing it with a key is left to
    // MnemonicKey.matchesChar.
    mnemonicKey = Character.toUpperCase(mnemonic.getMnemonic());
    groupBox = new PJGroupBox(FontManager.getInstance(), style, styleColor, mnemonic.getText(), mnemonic.getMnemonicIndex());
    groupBox.setBackground(panel.getContainer().getBackground());
    addControl(groupBox);
  }

  @Override
  void setControlText(String label) {
    Mnemonic mnemonic = new Mnemonic(label);
    mnemonicKey = Character.toUpperCase(mnemonic.getMnemonic());
    groupBox.setText(mnemonic.getText(), mnemonic.getMnemonicIndex());
  }

  @Override
  PControl getConnectedMnemonic(MnemonicKey key) {
    if (!key.matchesChar(mnemonicKey)) {
      return null;
    }

    return this;
  }

  @Override
  boolean issueMnemonicAction(boolean fromAltKey) {
    // The mnemonic moves focus on from the group box through focusNextComponent2, and that call's
    // result is returned.
    return PFocusManager.focusNextComponent2(groupBox);
  }

  @Override
  public String getText(Rectangle startBounds) {
    return groupBox.getText();
  }

}
