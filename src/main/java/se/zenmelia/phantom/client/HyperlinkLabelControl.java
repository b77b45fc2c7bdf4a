/*
 * Builds a server-described label from a transaction, either as an HTML label when flag bit 0x40
 * is set or as a plain multi-line label with an optional mnemonic. `create` reads the text and
 * then one flag byte, whose bits pick alignment, mnemonic use and focusability. After `create`,
 * exactly one of `muLineLabel` and `htmlLabel` is non-null, and the text, mnemonic and focus
 * methods branch on that. For an activated link, `hyperlinkUpdate` sends an href with the scheme
 * "OBJ" to the session manager's `callObject`, and opens any other resolvable URL through
 * `Plaf.showDocument`.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Container;
import java.awt.Rectangle;
import java.net.URL;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;

import se.zenmelia.phantom.common.Transaction;

/**
 * Textual label that renders a way to identify components in a GUI.
 */
class HyperlinkLabelControl extends PControl
implements HyperlinkListener
{

    /**
     * Set only in plain mode (flag bit 0x40 clear); a null value here marks HTML mode for the
     * other methods.
     */
    PJMuLineLabel muLineLabel;
    private PJHTMLLabel htmlLabel;
    /**
     * Upper-cased mnemonic character; it keeps its default zero value unless mnemonic use is on.
     */
    private char mnemonicChar;
    /**
     * Taken from flag bit 0x20 and only ever set in plain mode, so `setControlText` can rely on
     * `muLineLabel` being present when it is true.
     */
    private boolean useMnemonic;

    @Override
    void create(PPanel parent, int index, Container focusControl,
                Transaction dm, int type)
    {
        super.create(parent, index, focusControl, dm, type);
        // The text must be read before the flag byte to follow the order of the transaction
        // stream.
        final String s = dm.readString();
        final int flags = dm.readByte();
        if ((flags & 0x40) != 0) {
            setMarkingAllowed(false);
            final int font = getFont();
            final int foreground = getForegroundIndex();
            final int background = getBackgroundIndex();
            // The low two bits give the horizontal alignment: 1 is centre, 2 is right, and 0 or 3
            // is left. For the vertical alignment, bit 4 (centre) wins over bit 8 (bottom),
            // otherwise top; e.g. flags 0x46 gives right, centre. A font of 0 falls back to the
            // focus control's font, and colour indices of zero or less fall back to 17 and 29.
            htmlLabel = new PJHTMLLabel(
                this,
                parent.getPhantomApplet().getImageManager(),
                s, 
                (flags & 3) 
                    == 1
                ? SwingConstants.CENTER :
                (flags & 3)
                    == 2
                ? SwingConstants.RIGHT : 
                SwingConstants.LEFT,
                (flags & 4) != 0
                ? SwingConstants.CENTER :
                (flags & 8) != 0
                ? SwingConstants.BOTTOM : SwingConstants.TOP, 
                font == 0 ? focusControl.getFont() : FontManager.getInstance().getFont(font),
                ColorMapper.createColor(foreground > 0 ? foreground : 17),
                ColorMapper.createColor(background > 0? background : 29));
            addControl(htmlLabel);
        }
        else {
            // The text is always parsed, but its stripped text and index are only applied when
            // flag bit 0x20 asks for a mnemonic.
            final Mnemonic mnemonic = new Mnemonic(s);
	        useMnemonic = (flags & 0x20) != 0;
            muLineLabel = new PJMuLineLabel(
                useMnemonic ? mnemonic.getText() : s,
                (flags & 0x10) != 0,
		        useMnemonic
            );
            if (useMnemonic) {
                mnemonicChar = mnemonic.getMnemonic();
                // The displayed index is set only when a mnemonic character was found.
                if (mnemonicChar > 0) {
                    muLineLabel.setDisplayedMnemonicIndex(
                        mnemonic.getMnemonicIndex());
                }
                // Upper-casing gives `getConnectedMnemonic` a single case to compare against.
                mnemonicChar = Character.toUpperCase(mnemonicChar);
            }
            if ((flags & 0x80) != 0) {
                muLineLabel.setFocusable(true);
            }
            // Same two-bit decoding as the HTML branch, except that values 0 and 3 keep the
            // label's default alignment.
            if ((flags & 3) 
                == 1) 
            {
                muLineLabel.setHorizontalAlignment(JLabel.CENTER); 
            }
            else if ((flags & 3)
                == 2) 
            {
                muLineLabel.setHorizontalAlignment(JLabel.RIGHT); 
            }
            if ((flags & 4) != 0) {
                muLineLabel.setVerticalAlignment(SwingConstants.CENTER);
            }
            else if ((flags & 8) != 0) {
                muLineLabel.setVerticalAlignment(SwingConstants.BOTTOM);
            }
            // Controls that are also a `FocusTrackControl` get colour index 21, all others get 17.
            Color color = ColorMapper.createColor(
                this instanceof FocusTrackControl ? 
                21
                : 17
            );
            muLineLabel.setForeground(color);
            addControl(muLineLabel);
        }
    }

    @Override
    void update(Transaction dm) {
        super.update(dm);
    }

    @Override
    void setControlText(String text) {
        // Unlike `create`, this sets the displayed index and the character without checking that a
        // mnemonic was found.
        if (useMnemonic) {
            final Mnemonic mnemonic = new Mnemonic(text);
            muLineLabel.setText(mnemonic.getText());
            muLineLabel.setDisplayedMnemonicIndex(
                mnemonic.getMnemonicIndex());
            mnemonicChar = Character.toUpperCase(mnemonic.getMnemonic());
        }
        else {
            // Without a mnemonic, the new text goes to whichever label `create` built.
            if (muLineLabel != null) {
                muLineLabel.setText(text);
            }
            else {
                htmlLabel.setText(text);
            }
        }
    }

    /**
     * Test if the pressed mnemonic is taken care of.
     * @param mnemonicKey the pressed mnemonic key
     * @return this, if the mnemonic corresponds to a non symbolic label with
     *         a mnemonic set.
     */
    @Override
    PControl getConnectedMnemonic(MnemonicKey mnemonicKey) {
        if (!mnemonicKey.matchesChar(mnemonicChar)) {
            return null;
        }
        else {
            return this;
        }
    }

    /**
     * Do something when a connected mnemonic was pressed.
     * @param isReponsible determine if the caught event was caught by
     *                     this label.
     */
    @Override
    boolean issueMnemonicAction(boolean isReponsible) {
        // An HTML label never handles the mnemonic, while a plain label passes focus on to the
        // next component after it.
        return
            muLineLabel != null ?
                PFocusManager.focusNextComponent2(muLineLabel) : false;
    }

    /** {@inheritDoc} */
    @Override
    public String getText(Rectangle rect) {
        return muLineLabel != null ? muLineLabel.getText() : htmlLabel.getText();
    }

    /**
     * Handle hyperlink events.
     */
    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
        // Entered and exited events are ignored.
        if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
            return;
        }
        String nonStandard = null;
        String href = null;
        String target = null;
        // This may be null; in that case the href found below is parsed into a URL.
        URL url = e.getURL();

        // The walk goes from the clicked element up through its parents, looking for the first one
        // whose attributes carry an anchor.
        for (
            Element el = e.getSourceElement();
            el != null;
            el = el.getParentElement()
        ) {
            // Swing's HTML documents store the attributes of an anchor as an `AttributeSet` under
            // the key `HTML.Tag.A`.
            Object a = el.getAttributes().getAttribute(HTML.Tag.A);
            if (!(a instanceof AttributeSet)) {
                continue;
            }
            AttributeSet attributeSet = (AttributeSet)a;
            Object hrefObj = attributeSet.getAttribute(HTML.Attribute.HREF);
            if (hrefObj instanceof String) {
                href = (String)hrefObj;
            }
            Object idObject = attributeSet.getAttribute(HTML.Attribute.ID);
            if (idObject instanceof String) {
                nonStandard = (String)idObject;
            }
            Object targetObj = attributeSet.getAttribute(HTML.Attribute.TARGET);
            if (targetObj instanceof String) {
                target = (String)targetObj;
            }
            if (href != null) {
                int colonPos = href.indexOf(':');
                // The scheme check ignores case, and a colon at position 0 does not count. E.g.
                // "obj:Orders" becomes `callObject("ORDERS", id or "", 9, target or "", false)`.
                if (colonPos > 0 && href.substring(0, colonPos).equalsIgnoreCase("OBJ"))
                {
                    // Missing id and target attributes are passed on as empty strings.
                    if (nonStandard == null) {
                        nonStandard = "";
                    }
                    if (target == null) {
                        target = "";
                    }
                    try {
                        getSessionManager().callObject(
                            href.substring(colonPos + 1).toUpperCase(), 
                            nonStandard, 
                            9,
                            target, false);
                    }
                    catch (InterruptedException e2) {
                        // nothing to handle
                    }
                    // Returning here skips `showDocument` for OBJ links.
                    return;
                }
                else if (url == null) {
                    try {
                        url = new URL(href);
                    }
                    catch (Exception e2) {
                        // malformed URL is ignored
                    }
                }
            }
            // Only the nearest anchor is used, so anchors further up the tree are never examined.
            break;
        }
        if (url != null) {
            Plaf.showDocument(url);
        }
    }

}
