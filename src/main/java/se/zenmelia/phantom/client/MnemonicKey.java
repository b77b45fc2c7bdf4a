/*
 * Binds one mnemonic character to the controls that claim it, keeping the first control and noting
 * whether a different control also claimed it. When the action is issued, that ambiguity is passed
 * on to the control.
 */
package se.zenmelia.phantom.client;

class MnemonicKey
{
    char keyChar;
    PControl control;
    boolean hasMultipleControls;

    MnemonicKey(char keyChar) 
    { this.keyChar = keyChar;
    }

    boolean matchesChar(char ch) 
    { return ch != keyChar ? false : true;
    }

    boolean connectControl(PControl ctl) 
    { PControl mnemonicControl;
      mnemonicControl = ctl.getConnectedMnemonic(this);
      if (mnemonicControl == null)
          { return false;
      }
      if (control == null)
          control = mnemonicControl;
      else
          hasMultipleControls = hasMultipleControls || control != mnemonicControl;
      return true;
    }

    boolean issueAction(boolean alt) 
    { return control == null ? false : control.issueMnemonicAction(hasMultipleControls || alt);
    }
}
