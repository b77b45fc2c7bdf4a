/*
 * Maps the server's 16-bit font IDs to AWT fonts, caches each result, and holds the scaling
 * settings that shape them. initFont parses the FONT parameter into a scale mode and factors and
 * then resets everything. substituteFonts replaces chosen IDs with server-named families and can
 * load a table of server-measured metrics. setFontRatio turns per-axis scaling on or off. Fonts
 * are built through scaleSize and ratioScaleFont, so a change to the scaling or the substitutions
 * has to be followed by clearing fontCache and rebuilding DEFAULT, which these entry points do.
 * The metric getters prefer the server table and otherwise measure with FontMetrics.
 */
package se.zenmelia.phantom.client;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.geom.AffineTransform;
import java.util.Hashtable;

import se.zenmelia.phantom.common.Transaction;

public class FontManager
{
    /**
     * The shared instance is created when the class loads. The public constructor still allows
     * separate managers, each with its own caches.
     */
    private final static FontManager instance;


    static
    {
        instance = new FontManager();
    }


    /**
     * 1 DPISCALE, 2 DPIFACTOR, 3 SCALE, 4 FACTOR, 0 none; the value selects the size formula in
     * scaleSize.
     */
    private int scaleMode;
    private boolean ratioScalingEnabled;
    /**
     * Per-axis multipliers, for example 1.2 from a 120% setting, used only while
     * ratioScalingEnabled is true.
     */
    private double ratioX;
    private double ratioY;
    /**
     * fontScale is applied as a transform and fontFactor multiplies point sizes; for both fields,
     * 0 and 1 mean no scaling. imageScale is 0 until initFont assigns it.
     */
    private double fontScale;
    private double fontFactor;
    private double imageScale;

    /**
     * Keyed by the masked 16-bit ID. IDs that resolve to nothing are cached as DEFAULT.
     */
    private final Hashtable<Integer, Font> fontCache = new Hashtable<Integer, Font>();
    /**
     * Keyed by Font.hashCode; each array holds height, ascent, descent and average character
     * width, in that order.
     */
    private Hashtable<Integer, int[]> metricsTable;
    /**
     * Keyed by font ID, in the same bit layout that getFont uses. It is null when there are no
     * substitutions.
     */
    private Hashtable<Integer, FontEntry> substitutions;

    /**
     * Indexed by family minus 1. Families 1, 4 and 5 share the monospaced choice, and family 6
     * uses the dialog choice.
     */
    private final String[] fontNames;
    public Font DEFAULT;
    private final Font baseDefaultFont; // unscaled default font, used when ratio scaling is enabled


    // ------------------------------------------------------------
    // Font
    // ------------------------------------------------------------

    public FontManager()
    {
        // Use the first available font among the candidate names of each family
        String name = "Courier New";
        // Each family takes the first installed name in its chain. For example, if neither
        // "Courier New" nor "Courier" is installed, the logical "monoSpaced" font is used.
        if ( !Plaf.hasFont(name) )
        {
            name = "Courier";
            if ( !Plaf.hasFont(name) )
                name = "monoSpaced";
        }
        String helvetica = "Helvetica";
        if ( !Plaf.hasFont(helvetica) )
            helvetica = "SansSerif";
        String timesNewRoman = "Times New Roman";
        if ( !Plaf.hasFont(timesNewRoman) )
        {
            timesNewRoman = "Times Roman";
            if ( !Plaf.hasFont(timesNewRoman) )
            {
                timesNewRoman = "TimesRoman";
                if ( !Plaf.hasFont(timesNewRoman) )
                    timesNewRoman = "Serif";
            }
        }
        String dialog = "Dialog";
        if ( !Plaf.hasFont(dialog) )
            dialog = helvetica;

        this.fontNames = new String[] { name, helvetica, timesNewRoman, name, name, dialog };

        // At construction scaleMode and fontScale are still 0, so ID 10 gives a plain
        // Dialog-choice font of 10 + 4 = 14 points.
        DEFAULT = getFont(10);

        // setFontRatio derives DEFAULT from this font, so the ratio factors are applied once
        // rather than on top of an already ratio-scaled font.
        baseDefaultFont = DEFAULT;
    }


    public static FontManager getInstance()
    {
        return instance;
    }




    /**
     * Without ratio scaling, both axes use fontScale. With ratio scaling, each axis multiplies its
     * ratio by fontScale; for example, ratioX 1.2, ratioY 1.0 and fontScale 1.5 give a 1.8 × 1.5
     * transform.
     */
    Font ratioScaleFont(Font f)
    {
        double fx;
        double fy;
        if ( ! ratioScalingEnabled )
        {
            if ( fontScale == 0 || fontScale == 1 )
                return f; // no scaling needed

            fx = fy = fontScale;
        }
        else
        {
            fx = ratioX;
            fy = ratioY;
            if ( fontScale != 0 && fontScale != 1 )
            {
                fx *= fontScale;
                fy *= fontScale;
            }
        }
        AffineTransform transform = new AffineTransform();
        transform.setToScale(fx, fy);
        return f.deriveFont(transform);
    }


    /** Get a font from the specified font ID.
     * Bits 0-7 are the size, bits 8-13 the family, bit 14 bold and bit 15 italic.
     */
    public synchronized Font getFont(int fontname)
    {
        // Only the low 16 bits count. ID 0 returns DEFAULT directly, without going through the
        // cache.
        fontname = fontname & 0xFFFF;
        if ( fontname == 0 )
            return DEFAULT;

        // Lookup order is cache, then substitutions, then building the font from the ID bits. For
        // example, 0x420C is bold, family 2 and size 12, which gives the Helvetica choice at
        // scaleSize(12), 16 points in mode 0.
        Font f = fontCache.get(fontname);

        if (f == null)
        {
            if ( substitutions != null )
            {
                FontEntry fontEntry = substitutions.get(fontname);
                if ( fontEntry != null )
                    f = fontEntry.getFont();
            }

            if ( f == null )
            {
                int fSize = fontname&0xFF;

                // Next 6 bits are the family
                int fFamily = (fontname>>8) & 0x3F;

                int fFlags = ( (fontname&0x4000)!=0 ? Font.BOLD : 0) | ( (fontname&0x8000)!=0 ? Font.ITALIC : 0);

                // Font ID 10 uses the last family
                if ( fontname == 10 )
                    fFamily = 6;

                // Other IDs with family 0, or with a family above 6, end up as DEFAULT.
                if ( fFamily > 0 && fFamily <= 6 )
                    f = createScaledFont(fFamily - 1, fFlags, fSize);

                if ( f == null )
                    f = DEFAULT;
            }

            // Fallbacks are cached as well, so an unknown ID is resolved only once until the cache
            // is cleared.
            fontCache.put(fontname, f);
        }
        return f;
    }


    /** Vertical text offset of a substituted font.
     */
    public synchronized int getFontHeightOffset(int fontname)
    {
        fontname = fontname & 0xFFFF;
        if ( substitutions == null )
            return 0;
        // ID 0 is looked up as 10, because getFont's DEFAULT is the font for ID 10.
        Integer key = fontname==0? 10 : fontname;
        FontEntry fontEntry = substitutions.get(key);
        if ( fontEntry != null )
            return fontEntry.getHeightOffset();
        return 0;
    }


    /**
     * Uses a different layout from getFont: bits 0-2 are the family, bits 3-12 the size, and bits
     * 14-15 bold and italic. Family 4 is always bold, and these results are not cached. For
     * example, 0x62 is family 2, size 12.
     */
    public synchronized Font getBGFont(int bgFont)
    {
        bgFont = bgFont & 0xFFFF;
        if ( bgFont == 0 )
            return DEFAULT;

        int fSize = (bgFont>>3) & 0x03FF;
        int fFamily = bgFont & 0x7;
        int fFlags;
        if ( fFamily == 0 || fFamily == 4 )
            fFlags = Font.BOLD;
        else
            fFlags = ((bgFont&0x4000)!=0 ? Font.BOLD : 0) | ((bgFont&0x8000)!=0 ? Font.ITALIC : 0);

        Font f = DEFAULT;
        if ( fFamily > 0  && fFamily <= 4 )
            f = createScaledFont(fFamily - 1, fFlags, fSize);
        return f;
    }


    // ------------------------------------------------------------
    // Font metrics
    // ------------------------------------------------------------


    public int getFontHeight(FontMetrics fm)
    {
        // A table entry wins only when the server measured a font with the same hash. Otherwise
        // the live FontMetrics value is used.
        int[] metrics = getCachedMetrics(fm);
        if ( metrics != null )
            return metrics[0];

        return fm.getHeight();
    }


    public int getFontAscent(FontMetrics fm)
    {
        int[] metrics = getCachedMetrics(fm);
        if ( metrics != null )
            return metrics[1];

        return fm.getAscent();
    }


    public int getFontDescent(FontMetrics fm)
    {
        int[] metrics = getCachedMetrics(fm);
        if ( metrics != null )
            return metrics[2];

        return fm.getDescent();
    }


    public int getLowerCaseAverageCharWidth(FontMetrics fm)
    {
        int[] metrics = getCachedMetrics(fm);
        if ( metrics != null )
            return metrics[3];

        // The width of these 37 characters is divided by 37 using integer division, so the
        // fraction is dropped.
        final String azlower = "abcdefghijklmnopqrstuvwxyz 0123456789";
        return fm.stringWidth(azlower) / azlower.length();
    }


    // ------------------------------------------------------------
    // Fonts
    // ------------------------------------------------------------

    public synchronized void resetFonts()
    {
        // The metrics table becomes empty rather than null, so every lookup misses until
        // readMetricsTable fills it.
        metricsTable = new Hashtable<Integer, int[]>();
        substitutions = null;
        fontCache.clear();
        DEFAULT = getFont(10);
    }


    /**
     * Reads font substitutions and font metrics sent by the server.
     */
    public synchronized void substituteFonts(Phantom phantom, final Transaction transaction)
    {
        // In editor mode, five leading bytes are skipped before the list begins.
        if ( phantom.isEditor() )
            transaction.skipBytes(5);

        // Each entry starts with a byte: 0 ends the list, and 1 introduces a metrics table. Any
        // other value is a size followed by a name byte, a candidate count, and then per candidate
        // a ushort size, a byte of flags, a string family and a short height.
        substitutions = new Hashtable<Integer, FontEntry>();

        while (true)
        {
            int fontSize = transaction.readByte();
            if ( fontSize == 0 ) // end of list
                break;

            if ( fontSize == 1 )
            {
                readMetricsTable(transaction, phantom.isEditor());
                continue;
            }

            int fontname = transaction.readByte(); // family index and style flags

            int substituteSize = 0;
            int fontFlags = 0;
            String family = null;
            int height = 0;
            int fontsLength = transaction.readByte();
            int scaleMode = 0;

            String fontNamesText = "";
            for (int i = 0;  i < fontsLength;  i ++)
            {
                int fontSizeI = transaction.readUShort();
                int fontFlagsI = transaction.readByte();
                String familyI = transaction.readString();
                int heightI = transaction.readShort();

                // The first installed candidate wins. Every other name is collected for the log
                // message.
                if ( family == null && Plaf.hasFont(familyI) )
                {
                    substituteSize = fontSizeI;
                    fontFlags = fontFlagsI;
                    family = familyI;
                    height = heightI;
                }
                else
                {
                    if ( fontNamesText.length() > 0 )
                        fontNamesText += ',';
                    fontNamesText += familyI;
                }
            }

            if ( family != null )
            {
                // Rebuilds getFont's ID layout. For example, size 12 with name byte 0x42 gives
                // family 2 plus the bold bit 0x40, which is ID 0x420C.
                int fontId = fontSize | ((fontname&0xF)<<8);
                if ( (fontname&0x40)!=0 )
                    fontId |= 0x4000;
                if ( (fontname&0x80)!=0 )
                    fontId |= 0x8000;
                // The local scaleMode is 0, so FontEntry uses the scaleSize-adjusted size
                // directly, or as hundredths when it is 400 or more.
                substitutions.put(fontId, new FontEntry(phantom, this, family, scaleSize(substituteSize), fontFlags, height, scaleMode));
            }
            else
            {
                fontNamesText += ". Available fonts: ";
                for ( String fontName : Plaf.getAvailableFonts() )
                    fontNamesText += "\n - " + fontName;
                phantom.logEvent("Font substitution for font index " + (fontname&0xF) + " size " + fontSize + " not in font list: tried font names " + fontNamesText);
            }
        }

        // Clearing the cache and rebuilding DEFAULT makes a substitution for ID 10 take effect for
        // DEFAULT and for ID 0.
        if ( substitutions.isEmpty() )
            substitutions = null;
        fontCache.clear();

        DEFAULT = getFont(10);
    }


    /**
     * Sends ID 10, then families 1-6 at sizes 4-24, each plain, bold (0x4000) and italic (0x8000),
     * which is 378 IDs. The list ends with 0xFFFF, the same end marker readMetricsTable expects.
     */
    public void getAllFontMetrics(Transaction transaction)
    {
        Hashtable<String, String> emulationLog = new Hashtable<String, String>();
        appendFontMetrics(emulationLog, transaction, 10);
        for (int family = 1;  family <= 6;  family ++)
            for (int height = 4;  height <= 24;  height ++)
                for (int style = 0;  style <= 0x8000;  style += 0x4000)
                {
                    int fontId = height | (family << 8) | style;
                    appendFontMetrics(emulationLog, transaction, fontId);
                }
        transaction.appendUShort(0xFFFF);
    }


    /**
     * Duplicates are detected with Font.toString, so IDs that resolve to the same font, such as
     * DEFAULT fallbacks, are sent once. Each record is a ushort ID followed by four bytes.
     */
    private void appendFontMetrics(Hashtable<String, String> emulationLog, Transaction transaction, int fontId)
    {
        Font f = getFont(fontId);
        String fText = f.toString();
        if (emulationLog.get(fText) != null) // metrics for this font already appended
            return;
        emulationLog.put(fText, fText);

        FontMetrics fm = Plaf.getFontMetrics(f);
        transaction.appendUShort(fontId);
        transaction.appendByte(fm.getHeight());
        transaction.appendByte(fm.getAscent());
        transaction.appendByte(fm.getDescent());
        final String azupper = "abcdefghijklmnopqrstuvwxyz0123456789";
        transaction.appendByte(fm.stringWidth(azupper) / azupper.length()); // average width of a-z and 0-9
    }


    private void readMetricsTable(Transaction transaction, boolean isEditor)
    {
        // The table is replaced even when storing is off, so earlier server metrics are dropped.
        metricsTable = new Hashtable<Integer, int[]>();

        // Server metrics are only used outside the editor and without font scaling.
        boolean storeMetrics = ! isEditor && scaleMode == 0;

        while (true)
        {
            int fontId = transaction.readUShort();
            if ( fontId == 0xFFFF )
                break;
            // The key is the hash of the font this client builds for the ID. All four bytes are
            // read even when they are not stored, which keeps the stream position correct.
            Font f = getFont(fontId);
            int[] metrics = { transaction.readByte(), transaction.readByte(), transaction.readByte(), transaction.readByte() };
            if ( storeMetrics )
            {
                // The first entry for a given hash wins; later IDs that map to an equal font are
                // skipped.
                Integer fontKey = f.hashCode();
                if ( metricsTable.get(fontKey) == null )
                    metricsTable.put(fontKey, metrics);
            }
        }

        if ( storeMetrics )
            fontCache.clear();
    }


    /** Returns the server-measured metrics for the font, or null. */
    private int[] getCachedMetrics(FontMetrics fm)
    {
        // The field is read once into a local, because synchronized methods can replace it while
        // this unsynchronized reader runs.
        Hashtable<Integer, int[]> checkMetricsTable = metricsTable;
        if ( checkMetricsTable == null )
            return null;

        int[] metrics = checkMetricsTable.get( fm.getFont().hashCode() );
        if ( metrics == null )
            return null; // font not measured

        return metrics;
    }


    public synchronized void setFontRatio(int ratioScaleX, int ratioScaleY, boolean ratioScaleEnabled)
    {
        // The values are percentages, so 120 becomes 1.2. Disabling, or 100/100, rebuilds DEFAULT
        // and the cache only when ratio scaling was enabled.
        if ( ratioScaleEnabled && (ratioScaleX != 100 || ratioScaleY != 100) )
        {
            System.out.println("Server enables ratio font scaling: x="+ratioScaleX+"%, y="+ratioScaleY+'%');
            ratioX = ratioScaleX / 100.0;
            ratioY = ratioScaleY / 100.0;
            ratioScalingEnabled = true;
            // Scaling starts from the unscaled base font, so repeated calls do not compound the
            // ratio.
            DEFAULT = ratioScaleFont(baseDefaultFont);
            fontCache.clear();
        }
        else
        {
            if ( ratioScalingEnabled == true )
            {
                ratioScalingEnabled = false;
                System.out.println("Server disables ratio font scaling");
                fontCache.clear();
                // Rebuilding through getFont(10) removes the ratio from DEFAULT.
                DEFAULT = getFont(10);
            }
        }
    }


    private Font createScaledFont(int fontIndex, int fFlags, int fontSize)
    {
        // The point size is adjusted first, and then the transform scaling is applied.
        int scaledSize = scaleSize(fontSize);
        Font f = new Font(fontNames[fontIndex], fFlags, scaledSize);
        return ratioScaleFont(f);
    }


    private int scaleSize(int fontSize)
    {
        // Modes 0 and 3 add 4, so 10 becomes 14. Mode 1 leaves the size unchanged, because its
        // scaling comes from fontScale. Mode 2 with factor 96/72 turns 10 into 13.43 and truncates
        // it to 13. Mode 4 with factor 1.25 gives (10 + 4) × 1.25 + 0.1 = 17.6, truncated to 17.
        switch ( scaleMode )
        {
            case 1:  // DPIScale
                break;
            case 2:  // DPIFactor
                fontSize = (int) (fontSize * fontFactor + 0.1);
                break;
            case 3:  // Scale
                fontSize += 4;
                break;
            case 4:  // Factor
                fontSize = (int) ((fontSize + 4) * fontFactor + 0.1);
                break;
            default:
                fontSize += 4;
                break;
        }
        return fontSize;
    }


    public void init(ImageManager imageManager)
    {
        // Image scaling is applied only for a real factor; the unassigned value 0 and the value 1
        // are skipped.
        if ( imageScale != 1 && imageScale != 0 )
            imageManager.setImageScaling(imageScale, imageScale);
    }


    /** Parses the FONT parameter, "MODE" or "MODE:value".
     */
    public void initFont(String fontArg, boolean isVerbose)
    {
        // Clearing every setting makes a repeated call start from scratch.
        scaleMode = 0;
        imageScale = 0; // default not assigned
        fontScale = 0;
        fontFactor = 0;

        if ( fontArg != null )
        {
            double value = 0.0;
            int colon = fontArg.indexOf(':');
            if ( colon >= 0 )
            {
                try
                {
                    // The value must be an integer. For example, "SCALE:150" gives 150, while
                    // "SCALE:abc" leaves 0, fails the range check and causes the whole argument to
                    // be ignored.
                    value = Integer.parseInt( fontArg.substring(colon+1) );
                }
                catch (NumberFormatException e)
                { }
                if ( value < 0.2 || value > 1000 )
                {
                    System.err.println("Ignoring invalid FONT value parameter \"" + fontArg + "\" (range 0.2-1000)");
                    fontArg = null;
                }
                else
                    fontArg = fontArg.substring(0, colon);
            }

            if ( fontArg != null )
            {
                fontArg = fontArg.toUpperCase();
                if ( fontArg.equals("DPISCALE") )
                {
                    scaleMode = 1;
                    // With no value, the system DPI is used. For example, 144 DPI gives a font
                    // scale of 2.0 and an image scale of 1.5.
                    if ( value == 0 )
                        value = Plaf.systemDPI;
                    fontScale = value / 72.0;
                    imageScale = value / 96.0;

                    if ( isVerbose )
                        System.out.println("Font DPI scale " + value + ", " + formatPercent(imageScale) + ')');
                }
                else if ( fontArg.equals("DPIFACTOR") )
                {
                    scaleMode = 2;
                    if ( value == 0 )
                        value = Plaf.systemDPI;
                    fontFactor = value / 72.0;
                    imageScale = value / 96.0;

                    if ( isVerbose )
                        System.out.println("Font DPI factor " + value + ", " + formatPercent(imageScale));
                }
                else if ( fontArg.equals("SCALE") )
                {
                    // The value is a percentage. With no value, the system font factor is used,
                    // converted to percent.
                    scaleMode = 3;
                    if ( value == 0 )
                        value = Plaf.systemFontFactor * 100.0;
                    imageScale = fontScale = value / 100.0;
                    if ( isVerbose )
                        System.out.println("Font scale " + formatPercent(imageScale));
                }
                else if ( fontArg.equals("FACTOR") )
                {
                    scaleMode = 4;
                    if ( value == 0 )
                        value = Plaf.systemFontFactor * 100.0;
                    imageScale = fontFactor = value / 100.0;
                    if ( isVerbose )
                        System.out.println("Font factor " + formatPercent(imageScale));
                }
                else if ( ! fontArg.isEmpty() )
                {
                    System.err.println("Ignoring invalid FONT parameter \"" + fontArg + '"');
                }
            }
        }

        // For example, a system factor of 1.25 selects mode 4, while a factor of 1 leaves mode 0
        // with both factors set to 1.
        if ( scaleMode == 0 ) // no valid mode given: use the system font factor
        {
            imageScale = fontFactor = Plaf.systemFontFactor;

            if ( fontFactor != 1 )
            {
                scaleMode = 4;
                if ( isVerbose )
                    System.out.println("System font factor " + formatPercent(fontFactor) );
            }
        }

        // Rebuilds the cache and DEFAULT under the new settings.
        resetFonts();
    }


    private static String formatPercent(double scaleFactor)
    {
        // Rounds to one decimal place; for example, 1.3333 becomes 1333 and then "133.3%".
        return Math.round(scaleFactor * 1000) / 10.0 + "%";
    }


    public double getImageScale()
    {
        // The unassigned value 0 is reported as 1.
        return imageScale != 0 ? imageScale : 1;
    }


    public double getRatioX()
    {
        // Returns 1 when ratio scaling is off or the ratio is not positive.
        return ratioScalingEnabled && ratioX > 0.0 ? ratioX : 1;
    }


    public double getRatioY()
    {
        return ratioScalingEnabled && ratioY > 0.0 ? ratioY : 1;
    }


    boolean doRatioScaleFonts()
    {
        return ratioScalingEnabled;
    }

}
