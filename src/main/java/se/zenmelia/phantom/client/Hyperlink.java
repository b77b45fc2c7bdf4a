/*
 * Hot spot that finds links in terminal text by configured prefixes and opens them through Plaf
 * when activated.
 */
package se.zenmelia.phantom.client;

import java.awt.Toolkit;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import se.zenmelia.phantom.common.HotSpot;
import se.zenmelia.phantom.common.TerminalWindow;

public class Hyperlink extends HotSpot {
    private ArrayList<String> prefixes;

    /**
     * parameters is a comma-separated list of prefixes; entries are trimmed and empty ones
     * dropped.
     */
    public void initialize(String parameters, boolean activator) {
        active = activator;
        prefixes = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(parameters, ",", false);
        while (st.hasMoreTokens()) {
            String s = st.nextToken().trim();
            if (s.length() > 0)
                prefixes.add(s);
        }
    }

    public boolean continueChecking(char chars[], char ch, int i0, int i) {
        return ch != ' ' && ch != 0;
    }

    public int check(char chars[], List<HotSpot> hotSpots, int i0, int i) {
        String s = (new String(chars)).substring(i0, i);
        int len = s.length();
        Iterator<String> it = prefixes.iterator();
        while (it.hasNext()) {
            String prefix = it.next();
            int plen = prefix.length();
            // A prefix alone is not a link; a character that is neither blank nor NUL must follow
            // it.
            if (s.startsWith(prefix) && len > plen && s.charAt(plen) != ' ' && s.charAt(plen) != 0) {
                int nulIndex = s.indexOf(0);
                int spaceIndex = -1;
                if (nulIndex > 0)
                    len = nulIndex;
                if ((spaceIndex = s.indexOf(' ')) > 0 && spaceIndex < len)
                    len = spaceIndex;
                addHotSpot(new Hyperlink(), chars, hotSpots, i0, len);
                return i0 + len;
            }
        }
        return i0;
    }

    public void activate(TerminalWindow panel) {
        try {
            Plaf.showDocument(new URL(text));
        } catch (Throwable e) {
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
