package se.zenmelia.phantom.client;

import java.util.HashMap;

import se.zenmelia.phantom.common.Transaction;

public class LocalizedText {
    //
    // Texts received from the server, by ID:
    //

    private static final HashMap<Integer, String> texts = new HashMap<>();


    static void setTexts(Transaction t) {
        //
        // Replace all texts with those read from the transaction.
        //

        int count;

        count = t.readUShort();
        // Old texts are dropped even when the count is 0.
        texts.clear();
        while (count-- > 0) {
            int ID;
            String text;

            ID = t.readUShort();
            text = t.readString();
            // A backslash in server text stands for a line break.
            texts.put(ID, text.replace('\\', '\n'));
        }
    }


    static void setTexts(Phantom phantom, Transaction t) {
        //
        // Load texts, then update the connect text.
        //

        setTexts(t);

        // In case text was just loaded:
        phantom.setConnectText(getText(13));
    }


    public static final String getText(int ID, String ifNone) {
        String text;

        // A missing ID gives ifNone, or, when ifNone is null, a message naming the ID, so callers
        // get a string either way.
        if ((text = texts.get(ID)) == null) {
            text = "LocalizedText: ID=" + ID + ": not found";
            if (ifNone != null)
                text = ifNone;
        }
        return text;
    }


    public static final String getText(int ID) {
        return getText(ID, null);
    }

}
