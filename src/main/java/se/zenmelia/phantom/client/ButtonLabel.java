package se.zenmelia.phantom.client;

import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

import se.zenmelia.phantom.common.Transaction;

/**
* An instance of this class represents a text and/or image label of a button.
* Such labels are transmitted by the server in Transaction instances and may
* begin with an image name.
*/

class ButtonLabel
{
  private int flags;
  private String imageName;
  private Mnemonic mnemonic;
  private int alignment;
  private Phantom phantom;

/**
* Constructs a ButtonLabel instance. Reads the label text string and
* the "flags" byte from the received Transaction instance.
*/

  ButtonLabel(Phantom client, Transaction trans)
  {
    phantom = client;
    String text = trans.readString();
    flags = trans.readByte();
    
    parseLabel(text);
  }

/**
* Parse the label text string if the "flags" byte indicates that the string
* begins with an image name.
*/

  void parseLabel(String text)
  {
    if ((flags & 1) != 0)
      try
      {
        char ch = text.charAt(0);
        if (ch == '!' || ch == '%')
          text = text.substring(1);
        int pos = text.indexOf('.') + 1, len = text.length();
        while (pos < len)
        {
          ch = text.charAt(pos);
          if (ch < '0' || ch > '9')
            break;
          pos++;
        }
        imageName = text.substring(0, pos).replace('.', '_');
        if (ch == '.' || ch == ' ')
          pos++;
        text = text.substring(pos);
        alignment = (flags & 0x18) >> 3;
      }
      catch (Exception e)
      {
        // Not fully qualified image name
      }
    mnemonic = new Mnemonic(text);
  }

/**
* Returns the label text.
*/

  String getText()
  {
    return mnemonic.getText();
  }

/**
* Returns the mnemonic key character.
*/

  char getMnemonic()
  {
    return mnemonic.getMnemonic();
  }

/**
* Sets the text and mnemonic for a button.
*/

  void applyMnemonic(AbstractButton button)
  {
    mnemonic.setMnemonic(button);
  }

/**
* Sets the horizontal alignment and gap between the icon and text for a button.
* The alignment depends on the alignment bits of the "flags" byte.
*/

  void applyAlignment(AbstractButton button)
  {
    if (imageName != null && !phantom.sessionManager.centerButtonBitmap)
    {
      String text = PJButton.getText2(button);
      if (text != null && text.length() > 0)
      {
        int stratch = 0, shrink = 0;
        switch (alignment)
        {
          case 1:
            button.setHorizontalAlignment(SwingConstants.LEFT);
            stratch = 4;
            break;
          case 3:
            button.setHorizontalAlignment(SwingConstants.RIGHT);
            shrink = 4;
            break;
          default:
            return;
        }
        int ratioX = phantom.getSessionManager().defaultRatioX;
        button.setIconTextGap((int) (4 * ratioX * FontManager.getInstance().getImageScale() / 100.0));
        Insets margin = button.getMargin();
        margin.left += stratch * ratioX / 100;
        margin.right -= shrink * ratioX / 100;
        button.setMargin(margin);
      }
    }
  }

/**
* Returns an Icon instance to use as button label. The image file of the icon
* is based on the image name that was received in the Transaction instance.
*/

  ImageIcon getImageIcon()
  {
    return imageName == null? null: phantom.getImageManager().getImage("Image/" + imageName + ".gif");
  }

/**
* Returns the cached Icon instance to use as button label. The image file of
* the icon is based on the image name that was received in the Transaction
* instance.
*/

  ImageIcon getCachedImageIcon()
  {
    return imageName == null? null: phantom.getImageManager().getCachedImage("Image/" + imageName + ".gif");
  }

/**
* Returns the alignment value taken from the "flags" byte.
*/

  int getAlignment()
  {
    return alignment;
  }
}
