package se.zenmelia.phantom.client;

import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import se.zenmelia.phantom.common.HotSpot;
import se.zenmelia.phantom.common.TerminalWindow;

/**
 * Recognizes configured keywords on the screen and turns each match into a hotspot that sends the
 * keyword's key code to the host when clicked.
 */
public class KeyHotSpot extends HotSpot {
    //
    // This type is used to recognize "keywords" that should be sent
    // to the host when hit with the mouse.
    //

    private ArrayList<String> keyStrings;   // key code as first char, followed by the keyword.
    /**
     * Key code sent by activate; set from the first character of the matched keyString.
     */
    protected int sendKey;


    @Override
    public void initialize(String o, boolean active) {
        //
        // Parse the hotspot definitions: "|type|keyword,keyword,..."
        // separated by '§'.
        //

        StringTokenizer defs;
        String def;

        this.active = active;

        // Each call replaces all earlier definitions.
        keyStrings = new ArrayList<>();
        defs = new StringTokenizer(o, "§");
        while (defs.hasMoreTokens()) {
            String keyDef;
            int XKeyType;
            int sep;
            StringTokenizer keywords;

            def = defs.nextToken().trim();
            // Definitions not starting with '|', or with no second '|', are skipped without
            // notice.
            if (def.length() == 0 || def.charAt(0) != '|')
                continue;
            sep = def.indexOf('|', 1);
            if (sep < 0)
                continue;
            try {
                XKeyType = Integer.parseInt(def.substring(1, sep));
            } catch (Exception e) {
                continue;
            }
            // The type becomes the key code stored as the first char, so zero, negative and
            // unparsable types are skipped.
            if (XKeyType <= 0)
                continue;
            keywords = new StringTokenizer(def.substring(sep + 1).trim(), ",");
            while (keywords.hasMoreTokens()) {
                keyDef = keywords.nextToken().trim();
                if (keyDef.length() == 0)
                    continue;

                //
                // Extended function keys (type 20): a single '#' in the keyword
                // is replaced by the numbers 1 - 24 (and 01 - 09), each sent as
                // key code 20 + number - 1; e.g. "PF#" gives PF1 ... PF24.
                //
                if (XKeyType == 20) {
                    int pos;

                    // Only keywords with exactly one '#' are added for type 20; any other type 20
                    // keyword adds nothing.
                    if ((pos = keyDef.indexOf('#')) >= 0
                            && keyDef.indexOf('#', pos + 1) < 0) {
                        String prefix = keyDef.substring(0, pos);
                        String suffix = keyDef.substring(pos + 1);

                        // Counting down adds two-digit numbers before the one-digit numbers they
                        // start with, so the longer keyword is matched first.
                        for (int func = 24; func >= 1; func--) {
                            // The key code is stored as a char ahead of the text; e.g. "PF#" with
                            // func 3 adds code 22 followed by "PF3".
                            keyStrings.add((char) (XKeyType + func - 1) + prefix + func + suffix);
                            if (func <= 9)
                                // PF01-PF09:
                                keyStrings.add((char) (XKeyType + func - 1) + prefix + '0' + func + suffix);
                        }
                    }
                } else
                    // Other key types: add a single key
                    keyStrings.add((char) XKeyType + keyDef);
            }
        }
    }


    @Override
    public void onCreate(HotSpot theOriginal) {
        //
        // Copy the key to send from the original hotspot.
        //

        sendKey = ((KeyHotSpot) theOriginal).sendKey;
    }


    @Override
    public boolean continueChecking(char[] allText, char checkChar, int endIdx, int val) {
        //
        // Return true if current screen position must be checked.
        //

        return checkChar != ' ' && checkChar != 0;
    }


    @Override
    public int check(char[] allText, List<HotSpot> hotSpots, int startIdx, int stopIdx) {
        //
        // Is there a key-definition (keywords) starting at
        // this position?  If so, create a KeyHotSpot:
        //

        Iterator<String> iter;
        String substr;

        // stopIdx becomes a length relative to startIdx, so it can be compared with indexes into
        // substr.
        substr = new String(allText).substring(startIdx, stopIdx);
        stopIdx -= startIdx;

        iter = keyStrings.iterator();
        while (iter.hasNext()) {
            String keyDef, subKeyDef;
            int pos;
            KeyHotSpot nextHotSpot;

            // The first matching keyword in definition order wins.
            subKeyDef = (keyDef = iter.next()).substring(1);
            if (!substr.startsWith(subKeyDef))
                continue;

            //
            // Hotspot ends at the first 0 or double blank:
            //

            if ((pos = substr.indexOf(0)) > 0)
                stopIdx = pos;
            // The hotspot only ever gets shorter; a double blank at offset 0 is not taken as the
            // end.
            if ((pos = substr.indexOf("  ")) > 0
                    && pos < stopIdx)
                stopIdx = pos;

            nextHotSpot = new KeyHotSpot();
            nextHotSpot.sendKey = keyDef.charAt(0);

            addHotSpot(nextHotSpot, allText, hotSpots, startIdx, stopIdx);
            // Returning startIdx unchanged tells the caller that no hotspot starts here.
            return startIdx + stopIdx;
        }
        return startIdx;
    }


    @Override
    public void activate(TerminalWindow terminal) {
        //
        // When clicked, send key to host; beep if that fails.
        //

        try {
            // Any failure while sending, including runtime errors, falls through to the beep.
            terminal.sendHostKey(sendKey);
            return;
        } catch (Throwable t) {
        }

        Toolkit.getDefaultToolkit().beep();
    }

}
