/*
 * Holds the client's built-in UI strings in English, German and Swedish, picks one set from the
 * JVM language, and returns strings by numeric ID with program-name placeholders filled in. The
 * static initializer runs setup once; setup reads the user.language property and points
 * activeTexts at the matching array, or at English when nothing matches. setup(String, Phantom)
 * switches language later by changing the default Locale and the language properties and then
 * running setup again. get indexes activeTexts with one of the int constants, so every language
 * array must list its strings in the constants' order.
 */
package se.zenmelia.phantom.client;

import java.util.Locale;

import se.zenmelia.phantom.common.Utilities;

public class LocalizedTextStrings {

    //
    // Default text strings
    //

    public static final int
                    connectTitle = 0;
    /**
     * Each ID is the index of its string in every language array. The IDs run from 0 to 30 with no
     * gaps, and each array holds 31 strings in that order, so adding a text means adding a
     * constant and an entry at the same position in all three arrays.
     */
    public static final int
                    loading = 1;
    public static final int
                    contactingServer = 2;
    public static final int
                    contactingBackupServer = 3;
    public static final int
                    loadingApplication = 4;
    public static final int
                    communicationsFailure = 5;
    public static final int
                    communicationsFailure1 = 6;
    public static final int
                    server = 7;
    public static final int
                    error = 8;
    public static final int
                    communicationsFailure2 = 9;
    public static final int
                    exitTitle = 10;
    public static final int
                    paramError = 11;
    public static final int
                    cancel = 12;
    public static final int
                    ok = 13;
    public static final int
                    enter = 14;
    public static final int
                    yes = 15;
    public static final int
                    no = 16;
    public static final int
                    retry = 17;
    public static final int
                    ignore = 18;
    /**
     * From here on the IDs are package-private, while the ones above are public.
     */
    static final int
                    noConnection = 19;
    static final int
                    initializingFileDownload = 20;
    static final int
                    errorProcessingClientJARFiles = 21;
    static final int
                    checkingDownloadedFile = 22;
    static final int
                    downloadingFile = 23;
    static final int
                    clientCouldntCreateTheDirectoryToPlaceTheClientJARFiles = 24;
    static final int
                    errorTransferringClientJAR = 25;
    static final int
                    reconnectTitle = 26;
    static final int
                    reconnecting = 27;
    static final int
                    cantReconnect = 28;
    static final int
                    reconnectTimeout = 29;
    static final int
                    reconnectIDerr = 30;

    /**
     * Set by setup and read by get; the static initializer runs setup when the class loads, so it
     * is assigned before any get call.
     */
    private static String[] activeTexts;
    /**
     * Default set, used when the language matches no entry in languageTables or cannot be read;
     * $S, $C, $N and $E are placeholders that get replaces.
     */
    private static String[] englishTexts = {
        // English
        "Connecting to $S",
        "Loading, please wait...",
        "Contacting the primary $S",
        "Contacting the backup $S",
        "Loading application...",
        "Communications failure with $S. Press OK to exit.",
        "Failure connecting to $S:",
        "Server",
        "Error",
        "Press OK to exit.",
        "Exiting $C",
        "Parameter error. Closing the $C...",
        "Cancel",
        "OK",
        "Enter",
        "Yes",
        "No",
        "Retry",
        "Ignore",
        "No connection",
        "Initializing file download",
        "Error processing Client JAR files",
        "Checking downloaded file",
        "Downloading file",
        "Client couldn't create the directory to place the Client JAR files",
        "Error transferring Client JAR",
        "Reconnecting to $S",
        "Reconnecting to $S, please wait...",
        "Could not reconnect to server $S. Press OK to exit.",
        "$C session has timed out at the $S. Press OK to exit.",
        "$C session ID mismatch with $S session ID after reconnect. Press OK to exit."
    };
    /**
     * Picked for language "de", in the same ID order as the English array.
     */
    private static String[] germanTexts = {
    	// German
		"Verbindungsaufbau mit dem $S",
		"Ladevorgang, bitte warten...",
		"Kontaktiere den Primären $S",
		"Kontaktiere den Backup $S",
		"Die Applikation wird geladen...",
		"Kommunikationsfehler mit dem $S. Betätigen Sie OK zum Beenden.",
		"Fehler beim Aufbau der Serververbindung:",
		"Server",
		"Fehler",
		"Betätigen Sie OK zum Beenden.",
		"Der $C wird beendet",
		"Parameter-Fehler. Das $C wird beendet...",
		"Abbrechen",
		"OK",
		"Eingabe",
		"Ja",
		"Nein",
		"Wiederholen",
		"Ignorieren",
		"Keine Verbindung",
		"Initialisieren Download der Datei",
		"Fehler die Verarbeitung von Client-JAR-Dateien",
		"Überprüfen die heruntergeladene Datei",
		"Download Datei",
		"Client könnte nicht erstellt das Verzeichnis zu platzieren Sie den Client-JAR-Dateien",
		"Fehler beim Übertragen von Client-JAR",
		"Wiederverbinden mit dem $S",
		"Wiederverbinden mit dem $S, bitte warten...",
		"Konnte keine Verbindung zum dem $S verbinden. Betätigen Sie OK zum Beenden.",
		"$C-Sitzung hat sich bei der $S gestopp. Betätigen Sie OK zum Beenden.",
		"$C-Sitzung ID mmt nicht mit der $S session ID-Sitzung ID nach der Wiederverbindung. Betätigen Sie OK zum Beenden."
    };
    /**
     * Picked for language "sv", in the same ID order.
     */
    private static String[] swedishTexts = {
        // Swedish
        "Kontaktar $S",
        "Laddar, vänligen vänta...",
        "Kontaktar primär $S",
        "Kontaktar backup $S",
        "Laddar applikationen...",
        "Kommunikationsfel med $S. Tryck OK för att avsluta.",
        "Kunde inte kontakta $S:",
        "Server",
        "Fel",
        "Tryck OK för att avsluta.",
        "Avsluta $C",
        "Parameterfel. Avslutar $C...",
        "Avbryt",
        "OK",
        "Enter",
        "Ja",
        "Nej",
        "Försök igen",
        "Fortsätt",
        "Inte ansluten",
        "Initierar filnedladdning",
        "Fel vid processing av klient-JAR-filer",
        "Kontrollerar nedladdad fil",
        "Laddar ned fil",
        "Klienten kunde inte skapa biblioteket för lagring av klient-JAR-filer",
        "Fel vid överföring av klient-JAR",
        "Återansluter till $S",
        "Återansluter till $S, vänligen vänta...",
        "Kunde inte återansluta till $S . Tryck OK för att avsluta.",
        "$C sessionen har gått ut vid $S. Tryck OK för att avsluta.",
        "$C sessionen's ID överensstämmer inte med $S session's ID efter återanslutning. Tryck OK för att avsluta."
    };


    /**
     * Flat list of pairs: a lower-case language code followed by its text array. setup walks it
     * two slots at a time, so each code must sit at an even index with its array right after it.
     * English needs no entry because it is the fallback.
     */
    private static Object[] languageTables = {
        "sv", swedishTexts,
		"de", germanTexts
    };


    static {
        //
        // Pick the texts for the system language,
        // English by default.
        //

        setup();
    }


    /**
     * Also called by setup(String, Phantom) after user.language changes, so the chosen texts
     * follow the property's current value.
     */
    static void setup() {
        //
        // If the system language can be figured out;
        // set language-specific input text strings:
        //

        Object[] rgTables = languageTables;

        String lang;
        String[] texts;

        // Start from English so that no match, or any failure below, leaves English active.
        texts = englishTexts;
        try {
            // If the property is missing, toLowerCase throws, and the catch keeps English.
            lang = System.getProperty("user.language").toLowerCase();
            for (int c = 0; c < rgTables.length; c += 2)
                //
                // Check to see if currently set language is in
                // the table of possible options:
                //

                if (lang.equalsIgnoreCase((String) rgTables[c])) {
                    // Example: user.language "SV" is lowered to "sv", matches slot 0, and selects
                    // swedishTexts from slot 1.
                    texts = (String[]) rgTables[c + 1];
                    break;
                }
        } catch (Throwable t) {
        }
        // Assigned after the try, so activeTexts is set even when the lookup throws.
        activeTexts = texts;
    }


    /**
     * Accepts codes such as "de" or "sv_SE". A null value or text shorter than two characters
     * changes nothing.
     */
    public static void setup(String lang, Phantom phantom) {
        //
        // User specified another language,
        // replace current language & settings:
        //

        if (lang != null
                && lang.length() >= 2) {
            String language, country;
            int pos;

            language = lang.toLowerCase();
            country = null;

            // Example: "sv_se" gives language "sv" and country "SE". With an underscore the
            // language part keeps its original case, which setup still matches because it compares
            // ignoring case.
            if ((pos = lang.indexOf('_')) >= 0) {
                language = lang.substring(0, pos);
                country = lang.substring(pos + 1).toUpperCase();
            }

            // The Locale update and the property update sit in separate try blocks, so a failure
            // to set the default Locale still lets the text set change.
            try {
                Locale.setDefault(country == null? new Locale(language) : new Locale(language, country));
                if (phantom != null)
                    phantom.logConsole("System locale: " + Locale.getDefault().toString());
            } catch (Throwable t) {
            }
            try {
                // setup reads this property, so it must be set before setup is called for the new
                // texts to be chosen.
                System.setProperty("user.language", language);
                if (country != null)
                    System.setProperty("user.country", country);

                // Select the texts for the new language:
                setup();
            } catch (Throwable t) {
            }
        }
    }


    /**
     * Replaces every $N, $C, $S and $E with the matching program name from Utilities. For example,
     * get(exitTitle) in English gives "Exiting " followed by the client program name. An ID
     * outside 0..30 throws ArrayIndexOutOfBoundsException.
     */
    public static String get(int which) {
        //
        // Also, replace names:
        //

        return activeTexts[which].replace("$N", Utilities.PROGRAM_NAME)
                                 .replace("$C", Utilities.PROGRAM_NAME_CLIENT)
                                 .replace("$S", Utilities.PROGRAM_NAME_SERVER)
                                 .replace("$E", Utilities.PROGRAM_NAME_EDITOR);
    }

}
