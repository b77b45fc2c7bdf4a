/*
 * Maps a fixed set of keys to small integer codes and back. encodeKey turns a KeyEvent into a code
 * made of the key's position in keyCodes plus one and three modifier bits, while getKeyText and
 * getKeyStroke decode such a code into display text or a KeyStroke. classifyKey separately sorts a
 * key press into numbered categories for function keys, paging keys and Enter. The static block
 * builds the reverse lookup from key code to position once, when the class loads.
 */
package se.zenmelia.phantom.client;

import java.awt.event.KeyEvent;
import java.util.Hashtable;

import javax.swing.KeyStroke;

class KeyMapping
  { private static final Hashtable keyIndexByCode=new Hashtable();
    /**
     * Order matters: a key's position here, plus one, is its encoded value, so inserting or
     * reordering entries changes the meaning of every code produced earlier. The 56 entries give
     * values 1 to 56.
     */
    private static final int[] keyCodes=new int[]
      { KeyEvent.VK_F2,
        KeyEvent.VK_F3,
        KeyEvent.VK_F4,
        KeyEvent.VK_F5,
        KeyEvent.VK_F6,
        KeyEvent.VK_F7,
        KeyEvent.VK_F8,
        KeyEvent.VK_F9,
        KeyEvent.VK_F11,
        KeyEvent.VK_F12,
        KeyEvent.VK_ESCAPE,
        KeyEvent.VK_F1,
        KeyEvent.VK_F10,
        KeyEvent.VK_INSERT,
        KeyEvent.VK_DELETE,
        KeyEvent.VK_HOME,
        KeyEvent.VK_END,
        KeyEvent.VK_PAGE_UP,
        KeyEvent.VK_PAGE_DOWN,
        KeyEvent.VK_ENTER,
        KeyEvent.VK_A,
        KeyEvent.VK_B,
        KeyEvent.VK_C,
        KeyEvent.VK_D,
        KeyEvent.VK_E,
        KeyEvent.VK_F,
        KeyEvent.VK_G,
        KeyEvent.VK_H,
        KeyEvent.VK_I,
        KeyEvent.VK_J,
        KeyEvent.VK_K,
        KeyEvent.VK_L,
        KeyEvent.VK_M,
        KeyEvent.VK_N,
        KeyEvent.VK_O,
        KeyEvent.VK_P,
        KeyEvent.VK_Q,
        KeyEvent.VK_R,
        KeyEvent.VK_S,
        KeyEvent.VK_T,
        KeyEvent.VK_U,
        KeyEvent.VK_V,
        KeyEvent.VK_W,
        KeyEvent.VK_X,
        KeyEvent.VK_Y,
        KeyEvent.VK_Z,
        KeyEvent.VK_0,
        KeyEvent.VK_1,
        KeyEvent.VK_2,
        KeyEvent.VK_3,
        KeyEvent.VK_4,
        KeyEvent.VK_5,
        KeyEvent.VK_6,
        KeyEvent.VK_7,
        KeyEvent.VK_8,
        KeyEvent.VK_9,
      };

    static
      { for (int i=0;i<keyCodes.length;i++)
          { keyIndexByCode.put(keyCodes[i],i);
          }
      }

    // The encoded key is the index into keyCodes plus one, with
    // shift, control and alt flags in bits 12, 13 and 14.
    static int encodeKey(KeyEvent ke)
      { Integer index=(Integer)keyIndexByCode.get(ke.getKeyCode());
        // Keys missing from keyCodes encode as 0, which getKeyText and getKeyStroke treat as no
        // key.
        if (index==null) return 0;
        // For Ctrl+A, A sits at position 20, so the result is 21|0x2000 = 0x2015.
        int key=index+1;
        if (ke.isShiftDown()) key|=0x1000;
        if (ke.isControlDown()) key|=0x2000;
        if (ke.isAltDown()) key|=0x4000;
        return key;
      }

    static String getKeyText(int key)
      { int key0=key&0xfff;
        // The low 12 bits hold the position plus one, so 0 or anything past the end of the table
        // yields null. Decoding 0x2015 gives position 20, and the text becomes the Ctrl modifier
        // text, a space, then A's key text.
        if (key0==0 || key0>keyCodes.length) return null;
        String text=KeyEvent.getKeyText(keyCodes[key0-1]);
        if ((key&0x7000)!=0)
          { int modifiers=0;
            if ((key&0x1000)!=0) modifiers|=KeyEvent.SHIFT_DOWN_MASK;
            if ((key&0x2000)!=0) modifiers|=KeyEvent.CTRL_DOWN_MASK;
            if ((key&0x4000)!=0) modifiers|=KeyEvent.ALT_DOWN_MASK;
            text=Plaf.getKeyModifiersText(modifiers)+' '+text;
          }
        return text;
      }

    static KeyStroke getKeyStroke(int key)
      { int key0=key&0xfff;
        // Uses the same range check as getKeyText; the modifier bits are turned into the extended
        // *_DOWN_MASK flags before Plaf builds the stroke.
        if (key0==0 || key0>keyCodes.length) return null;
        int modifiers=0;
        if ((key&0x1000)!=0) modifiers|=KeyEvent.SHIFT_DOWN_MASK;
        if ((key&0x2000)!=0) modifiers|=KeyEvent.CTRL_DOWN_MASK;
        if ((key&0x4000)!=0) modifiers|=KeyEvent.ALT_DOWN_MASK;
        return Plaf.getKeyStroke(keyCodes[key0-1],modifiers);
      }

    /**
     * Returns 0 when the key fits no category. F1 to F12 give 4 to 15, or 16 to 27 with Shift, so
     * Shift+F3 is 4+2+12=18. F13 to F24 give 16 to 27 whether or not Shift is held. Page Up is 2
     * and Page Down is 3. Enter is 1 only when acceptNavigationKeys is true. Any Ctrl or Alt
     * press, and Shift with a key that is not a function key, yields 0.
     */
    static int classifyKey(KeyEvent k,boolean acceptNavigationKeys)
      { if (k.isControlDown() || k.isAltDown())
          { return 0;
          }
        int code=k.getKeyCode();
        if (code>=KeyEvent.VK_F1 && code<=KeyEvent.VK_F12)
          { int keyType=4+code-KeyEvent.VK_F1;
            if (k.isShiftDown()) keyType+=12;
            return keyType;
          }
        if (code>=KeyEvent.VK_F13 && code<=KeyEvent.VK_F24)
          { return 16+code-KeyEvent.VK_F13;
          }
        if (k.isShiftDown())
          { return 0;
          }
        if (code==KeyEvent.VK_PAGE_UP)
          { return 2;
          }
        if (code==KeyEvent.VK_PAGE_DOWN)
          { return 3;
          }
        if (!acceptNavigationKeys)
          { return 0;
          }
        if (code==KeyEvent.VK_ENTER)
          { return 1;
          }
        return 0;
      }
  }


/*
vim:ts=4:sw=4:et
*/
