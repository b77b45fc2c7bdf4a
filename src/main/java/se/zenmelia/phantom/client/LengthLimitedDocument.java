/*
 * Plain text document that caps its total length at maxLength characters, where 0 means no cap.
 */
package se.zenmelia.phantom.client;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

class LengthLimitedDocument extends PlainDocument
  { private int maxLength;

    LengthLimitedDocument(int maxLength)
      { this.maxLength=maxLength;
      }

    public void insertString(int offset,String string,AttributeSet attributeSet) throws BadLocationException
      { int currentLength=getLength();
        // An insert that would overflow keeps only the part that fits and then beeps. With a cap
        // of 10, a current length of 8 and "abcd" inserted, only "ab" goes in. If the document is
        // already full, nothing is inserted but the beep still sounds.
        if (maxLength!=0 && string!=null && currentLength+string.length()>maxLength)
          { int newLength=maxLength-currentLength;
            if (newLength>0)
              { String newString=string.substring(0,newLength);
                super.insertString(offset,newString,attributeSet);
              }
            Toolkit toolkit=Toolkit.getDefaultToolkit();
            toolkit.beep();
          }
        else 
          { super.insertString(offset,string,attributeSet);
          }
      }
  }


/*
vim:ts=4:sw=4:et
*/
