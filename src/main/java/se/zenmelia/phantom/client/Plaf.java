package se.zenmelia.phantom.client;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.JobAttributes;
import java.awt.KeyboardFocusManager;
import java.awt.PageAttributes;
import java.awt.Point;
import java.awt.PrintGraphics;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.print.PrinterGraphics;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

/** Collection of platform specific functions.
 */

public class Plaf implements Runnable
{
  /**
   * Nonzero makes printWindow first try the printWindow method of the dde.DDEServer class.
   */
  public static byte printVer3;

  /**
   * One entry per print type REPORT_PRINT..SCREEN_PRINT. A new type needs longer arrays and a
   * wider range check in getPrintJob.
   */
  private static final JobAttributes[] jobAttributesCache = new JobAttributes[5];
  private static final PageAttributes[] pageAttributesCache = new PageAttributes[5];


  public static final int REPORT_PRINT = 0;
  public static final int HOST_PRINT = 1;
  public static final int COMPONENT_PRINT = 2;
  public static final int DISCRETE_PRINT = 3;
  public static final int SCREEN_PRINT = 4;

  /** Solid line type. */
  public static final int LINE_SOLID = 0;
  /** Alternating pixel line type. */
  public static final int LINE_ALTERNATE = 1;
  /** Dotted line type. */
  public static final int LINE_DOT = 2;
  /** Short dashed line type. */
  public static final int LINE_SHORTDASH = 3;
  /** Dash-dot line type. */
  public static final int LINE_DASHDOT = 4;
  /** Double dotted line type. */
  public static final int LINE_DOUBLEDOT = 5;
  /** Long dashed line type. */
  public static final int LINE_LONGDASH = 6;
  /** Dash-dot-dot line type. */
  public static final int LINE_DASHDOUBLEDOT = 7;
  /** Invisible line type. */
  public static final int LINE_INVISIBLE = 8;


  /**
   * Must stay above the static block. Field initializers and the static block run in textual
   * order, and the block starts the preload thread with this instance.
   */
  public static final Plaf plaf = new Plaf();


  /** When true, the native print dialog is always shown when a print job is requested.
   */
  public static boolean usePrintDialog;

  public static final String javaVersion;
  public static final String osVersion;
  public static final boolean isWindows;
  public static final boolean isMac;
  public static final boolean isWin7;
  public static final boolean isWin8;
  public static final boolean isWin10;
  public static final boolean isWin11;
  public static final boolean isUnix;
  public static final boolean is64bit;
  public static final boolean isJava16;
  public static final boolean isJava17;
  public static final boolean isJava18;
  public static final boolean isJava_9;
  public static final boolean isJava_10;
  public static final boolean isJava_11;
  public static final int  javaVer;
  public static final double systemFontFactor;
  public static final int systemDPI;

  public static String[] fonts, monospacedFonts; /* Cache of installed fonts */

  private static final boolean antiAliasText;     /* Tells if we should try anti-alias text drawing */
  private static boolean fontPreloadPending;
  private static int menuShortcutMask;

  static
  {
    String version = null;
    boolean is64 = false;
    String osName = "";
    String osVer = "";
    try
    {
      version = System.getProperty("java.version");
      is64 = (System.getProperty("java.vm.name").indexOf("64") >= 0) || ("64".equals(System.getProperty("sun.arch.data.model")));
      osName = System.getProperty("os.name");
      osVer = System.getProperty("os.version");
    }
    catch(Throwable e) {}
    javaVersion = version;
    osVersion = osVer;
    is64bit = is64;
    // osName stays "" when reading the properties throws, and then every platform check is false.
    isWindows = osName.indexOf ("Windows") >= 0;
    isMac = osName.startsWith("Mac OS X") || osName.toLowerCase().startsWith("macos");
    // Unix here means any platform that is neither Windows nor Mac and uses '/' as file separator.
    isUnix = !isWindows && !isMac && File.separatorChar == '/';
    /* E.g. Java 6 String = 1.6.0_18 */
    int javaMajor = 0;
    try
    {
      int indexOf = javaVersion.indexOf('.');
      // "1.8.0_181" gives 1, which is mapped to 0 below; "11.0.2" gives 11; a string without a dot
      // is parsed whole. A string that does not parse leaves 0 and prints a warning.
      javaMajor = Integer.parseInt((indexOf > 0) ? javaVersion.substring(0, indexOf) : javaVersion);
      // Zero marks a 1.x version; these are told apart by the string comparisons that follow.
      if (javaMajor == 1)
        javaMajor = 0; // 1.6.x --> old Java 6, 1.7..1.8 --> Java 7..8
    }
    catch (Exception e)
    {
      System.err.println("Java version \"" + javaVersion + "\" cannot be parsed, assuming Java 1.8");
    }
    // Lexicographic comparison of the full string. "1.8.0_181" passes all three checks, so the
    // flags are cumulative. They are all false from Java 9 on, because javaMajor is then nonzero.
    isJava16 = javaMajor == 0 && javaVersion.compareTo("1.6") >= 0;
    isJava17 = javaMajor == 0 && javaVersion.compareTo("1.7") >= 0;
    isJava18 = javaMajor == 0 && javaVersion.compareTo("1.8") >= 0;
    isJava_9 = javaMajor >= 9; // Java version 9..11 is e.g. "9" or "10.0.2" or "11" or "11-beta"
    isJava_10 = javaMajor >= 10;
    isJava_11 = javaMajor >= 11;
    boolean win7 = false;
    boolean win8 = false;
    boolean win10 = false;
    boolean win11 = false;
    if (isWindows)
    {
      try
      {
        // os.version such as "6.1" or "10.0" is parsed as a number. 6.1 and up sets isWin7, 6.2
        // and up isWin8, 10.0 and up isWin10, and only a value above 10.0 sets isWin11. A value
        // that does not parse leaves all four false.
        double winVersion = Double.parseDouble(osVer);
        win7 = winVersion >= 6.1;
        win8 = winVersion >= 6.2;
        win10 = winVersion >= 10.0;
        win11 = winVersion > 10.0;
      }
      catch (Exception e)
      {
        // ignored
      }
    }
    isWin7 = win7;
    isWin8 = win8;
    isWin10 = win10;
    isWin11 = win11;
    // E.g. "1.8.0_181" gives 8 and "17.0.2" gives 17; 0 when no rule matches.
    javaVer = (javaMajor >= 9) ? javaMajor : isJava18 ? 8 : isJava17 ? 7 : isJava16 ? 6 : 0;
    int dpi = 96;
    try
    {
      // Keeps 96 when the toolkit cannot report a resolution, e.g. a headless toolkit throwing
      // HeadlessException.
      dpi = Toolkit.getDefaultToolkit().getScreenResolution();
    }
    catch (Exception e)
    {
      // keep the default DPI
    }
    systemDPI = dpi;
    // Scale relative to 96 DPI, rounded to three decimals: 96 gives 1.0, 120 gives 1.25, 144 gives
    // 1.5.
    systemFontFactor = Math.round(systemDPI / 0.096) / 1000.0;
    antiAliasText = true;
    if (isMac)
    {
      // Mac specific system properties
      try
      {
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        System.setProperty("apple.awt.graphics.EnableQ2DX", "true");
        System.setProperty("apple.awt.textantialiasing", "on");
      }
      catch (Throwable e) {} // Just ignore
      // Only set on Mac; elsewhere it stays 0, and every use is guarded by isMac.
      int shortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
      menuShortcutMask = (shortcutMask & InputEvent.META_MASK) != 0 ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
    }
    // Asynchronously load the font list at startup
    if (!fontPreloadPending)
    {
      fontPreloadPending = true;
      Thread thread = new Thread(plaf, "PlafInit");
      thread.setPriority(Thread.MIN_PRIORITY);
      thread.setDaemon(true);
      thread.start();
    }
    // Component handed to the SwingUtilities2 text drawing; changeUI replaces it.
    hostComponent = new JTextArea(); // JComponent used for SwingUtilities2 drawing
  }

  /** Cannot be instantiated */
  private Plaf()
  {
  }


  public static final boolean isJava16()
  {
    return isJava16;
  }

  /** On Mac, replaces the Ctrl modifier with the platform menu shortcut modifier.
   */
  public static KeyStroke getKeyStroke(int vk, int modifiers)
  {
    // Only Ctrl is replaced, and only on Mac; the other modifiers are kept.
    if (isMac && (modifiers & InputEvent.CTRL_DOWN_MASK) != 0)
      modifiers = (modifiers & ~InputEvent.CTRL_DOWN_MASK) | menuShortcutMask;

    return KeyStroke.getKeyStroke(vk, modifiers);
  }

  /** On Mac, replaces the Ctrl modifier with the platform menu shortcut modifier.
   */
  public static KeyStroke getKeyStroke(KeyStroke keyStroke)
  {
    if (isMac)
    {
      int modifiers = keyStroke.getModifiers();
      if ((modifiers & InputEvent.CTRL_DOWN_MASK) != 0)
        keyStroke = getKeyStroke(keyStroke.getKeyCode(), modifiers);
    }
    return keyStroke;
  }

  /** On Mac, converts the Ctrl modifier into the platform specific menuShortcutMask.
   */
  public static int getModifiers(int modifiers)
  {
    if (isMac && (modifiers & InputEvent.CTRL_DOWN_MASK) != 0)
      modifiers = (modifiers & ~InputEvent.CTRL_DOWN_MASK) | menuShortcutMask;

    return modifiers;
  }

  /** Wrapper to InputEvent.getModifiersExText(), which swaps the text on Mac
   */
  public static String getKeyModifiersText(int modifiers)
  {
    // Outside Mac the text ends with '+', e.g. "Ctrl+", and no modifiers give just "+". On Mac no
    // separator is added.
    return !isMac
         ? (InputEvent.getModifiersExText(modifiers)+'+')
         : InputEvent.getModifiersExText(getModifiers(modifiers));
  }

  /** Toggles whether the native print dialog is always shown.
   */
  public static void togglePrintDialog()
  {
    usePrintDialog = !usePrintDialog;
  }

  /** Tells if the native print dialog is always shown.
   */
  public static boolean usePrintDialog()
  {
    return usePrintDialog;
  }

  private static void setPrinterName(PrintJob job, JobAttributes jobAttributes)
  {
    try
    {
      // Reads the private printerJob field of the toolkit's PrintJob implementation by reflection.
      // If the field is missing or inaccessible, the printer name is left unset.
      Field field = job.getClass().getDeclaredField("printerJob");
      field.setAccessible(true);
      jobAttributes.setPrinter(((PrinterJob)field.get(job)).getPrintService().getName());
    }
    catch (Exception e)
    {
      // ignored
    }
  }

  public static PrintJob getPrintJob(Frame parent, String title, int jobAttrType, boolean showDialog)
  {
    return getPrintJob(parent, title, jobAttrType, showDialog, -1); // with unspecified orientation
  }

  public static PrintJob getPrintJob(Frame parent, String title, int jobAttrType, boolean showDialog, int orientation)
  {
    // Out-of-range types return null without any dialog.
    if (jobAttrType < 0 || jobAttrType > SCREEN_PRINT)
      return null;
    JobAttributes jobAttributes = jobAttributesCache[jobAttrType];
    if (jobAttributes == null)
    {
      // Attributes are cached per type and reused, so choices made in the native dialog carry over
      // to the next job of that type. The first job of each type has showDialog forced off.
      jobAttributes = jobAttributesCache[jobAttrType] = new JobAttributes();
      showDialog = false;
    }
    PageAttributes pageAttributes = pageAttributesCache[jobAttrType];
    if (pageAttributes == null)
    {
      pageAttributes = pageAttributesCache[jobAttrType] = new PageAttributes();
      showDialog = false;
    }
    // 0 requests portrait, any positive value landscape, and a negative value the default.
    if (orientation >= 0)
      pageAttributes.setOrientationRequested(orientation == 0 ? PageAttributes.OrientationRequestedType.PORTRAIT : PageAttributes.OrientationRequestedType.LANDSCAPE);
    else
      pageAttributes.setOrientationRequestedToDefault();
    // The native dialog is skipped only when showDialog is true and usePrintDialog is off; every
    // other combination shows it.
    jobAttributes.setDialog(showDialog && !usePrintDialog() ? JobAttributes.DialogType.NONE : JobAttributes.DialogType.NATIVE);

    PrintJob printJob = Toolkit.getDefaultToolkit().getPrintJob(parent, title, jobAttributes, pageAttributes);
    // isJava17 is false both for 1.6 and for Java 9 and later, so those versions take this path.
    if (printJob != null && !isJava17)
      setPrinterName(printJob, jobAttributes);
    return printJob;
  }

  /** Returns the "control" color of the current look and feel,
   *  converted to a plain Color if it is a ColorUIResource.
   */
  public static Color getControlBGColor()
  {
    Color c = UIManager.getColor("control");
    // A ColorUIResource is copied to a plain Color so that a later look and feel change does not
    // replace a background set with it.
    return (c instanceof ColorUIResource)
      ? new Color(c.getRed(), c.getGreen(), c.getBlue())
      : UIManager.getColor("control");
  }

  /** Sets the background of the component to the control color of the current look and feel.
   */
  public static void setControlBGColor(Component cmp)
  {
    cmp.setBackground(getControlBGColor());
  }

  /** Returns the screen size in pixels, subtracting an estimated taskbar height on Windows.
   */
  public static Rectangle getScreenRect()
  {
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    int h = d.height;
    if (isWindows)
      h -= 28; // estimated taskbar height
    return new Rectangle(0, 0, d.width, h);
  }

  /** Returns the bounds of the screen containing the given point,
   *  or the primary screen rectangle if no screen contains it.
   * @param relativeX  desktop relative x on screen
   * @param relativeY  desktop relative y on screen
   */
  public static Rectangle getDesktopBounds(int relativeX, int relativeY)
  {
    GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice[] screens = env.getScreenDevices();
    for (GraphicsDevice screen : screens)
    {
      GraphicsConfiguration conf = screen.getDefaultConfiguration();
      Rectangle clip = conf.getBounds();
      // Coordinates are in the virtual desktop space, where screens left of or above the primary
      // one can have negative origins. The first screen containing the point wins.
      if (clip.contains(relativeX, relativeY))
      {
        return clip;
      }
    }
    return getScreenRect();
  }

  /** Returns the bounds of the screen showing the center of the component
   *  (or of its window when the component is not showing).
   */
  public static Rectangle getDesktopBounds(Component cmp)
  {
    if (cmp != null)
    {
      Point point = null;
      if (cmp.isShowing())
      {
        point = cmp.getLocationOnScreen();
      }
      else
      {
        // When the component is not showing, its window's location and size are used instead. A
        // window at (100,50) sized 800x600 is looked up at (500,350).
        if (!(cmp instanceof Window))
          cmp = SwingUtilities.getWindowAncestor(cmp);
        if (cmp != null)
        {
          point = cmp.getLocation();
        }
      }
      // A null component, or one without a window, falls back to the primary screen.
      if (point != null && cmp != null)
      {
        return getDesktopBounds(point.x + cmp.getWidth() / 2, point.y + cmp.getHeight() / 2);
      }
    }
    return getScreenRect();
  }

  /** Tells if we are running on a Windows platform.
  */
  public static boolean isWindows()
  {
    return isWindows;
  }

  /** LAF integer indicating that the used Look&Feel is the
   *  Windows Classic LAF.
   */
  public static final int LAF_WIN_STD = 1;

  /** LAF integer indicating that the used Look&Feel is the
   *  Windows LAF with an active XP style theme.
   */
  public static final int LAF_WIN_XP = 2;

  /** LAF integer indicating that the used Look&Feel is the
   *  Java Metal LAF.
   */
  public static final int LAF_METAL = 3;

  /** LAF integer indicating that the used Look&Feel is the
   *  CDE/Motif LAF
   */
  public static final int LAF_MOTIF = 4;

  /** LAF integer indicating that the used Look&Feel is the GTK LAF.
   */
  public static final int LAF_GTK = 5;

  /** LAF integer indicating that the used Look&Feel is the
   *  Java Nimbus LAF.
   */
  public static final int LAF_NIMBUS = 6;

  /** LAF integer indicating that the used Look&Feel is the Mac LAF.
   */
  public static final int LAF_MAC = 7;


  private static int lafType;

  private AbstractButton pendingButton;


  /** Determines the type of the current look and feel from its name.
   */
  public static void initializeLAF()
  {
    // A name matching none of the cases leaves lafType unchanged, which is 0 before the first
    // match.
    String lafName = UIManager.getLookAndFeel().getName();
    if (lafName.equals("Windows Classic"))
      lafType = LAF_WIN_STD;
    else if (lafName.equals("Windows"))
    {
      lafType = LAF_WIN_STD;
      try
      {
        // The plain "Windows" look and feel counts as XP only while the desktop reports an active
        // XP style theme.
        Object obj = Toolkit.getDefaultToolkit().getDesktopProperty("win.xpstyle.themeActive");
        if (Boolean.TRUE.equals(obj))
          lafType = LAF_WIN_XP;
      }
      catch (Exception e)
      {
        // Ignore
      }
    }
    else if (lafName.equals("Metal"))
      lafType = LAF_METAL;
    else if (lafName.equals("Nimbus"))
      lafType = LAF_NIMBUS;
    else if (lafName.equals("CDE/Motif"))
      lafType = LAF_MOTIF;
    else if (lafName.contains("Mac"))
      lafType = LAF_MAC;
    else if (lafName.contains("GTK"))
      lafType = LAF_GTK;
  }

  /** Tells if the current L&F belongs to the Windows family.
   */
  public static final boolean isWindowsLF()
  {
    return lafType == LAF_WIN_STD || lafType == LAF_WIN_XP;
  }

  /** Tells if the current L&F belongs to the Windows XP family.
   */
  public static final boolean isWindowsXPLF()
  {
    return lafType == LAF_WIN_XP;
  }

  /** Tells if the current L&F is the Java Metal LAF.
   */
  public static final boolean isMetalLF()
  {
    return lafType == LAF_METAL;
  }

  /** Tells if the current L&F is the GTK LAF.
   */
  public static final boolean isGTKLF()
  {
    return lafType == LAF_GTK;
  }

  /** Tells if the current L&F is the CDE/Motif LAF.
   */
  public static final boolean isMotifLF()
  {
    return lafType == LAF_MOTIF;
  }

  /** Tells if the current L&F is the Java Nimbus LAF.
   */
  public static final boolean isNimbusLF()
  {
    return lafType == LAF_NIMBUS;
  }

  /** Tells if the current L&F is the Mac LAF.
   */
  public static final boolean isMacLF()
  {
    return lafType == LAF_MAC;
  }

  /** Returns one of the LAF constants or 0 if it is a unspecified.
   */
  public static int getLAF()
  {
    return lafType;
  }

  /** Gets the sorted list of installed font families that can display
   *  all printable ASCII characters.
   */
  public static synchronized String[] getAvailableFonts()
  {
    // Synchronized because the preload thread and the event thread may both call it. The list is
    // computed once, and the same array is returned to every caller.
    if (fonts == null)
    {
      HashSet<String> fontSet = new HashSet<>();
      String[] names = null;
      boolean fontsFetched = false;

      // The Win32FontManager lookup is only tried on Java 7 and 8. Any failure falls back to the
      // family names of the graphics environment.
      if (isJava17 && !isJava_9)
        try
        {
          Class<?> c = Class.forName("sun.awt.Win32FontManager");
          Method m = c.getMethod("getInstance");
          Object fontManager = m.invoke(null);
          m = fontManager.getClass().getMethod("getAllInstalledFonts");
          for (Font f : (Font[]) m.invoke(fontManager))
          {
            fontSet.add(f.getFamily());
          }
          fontsFetched = true;
        }
        catch (Throwable e)
        {
          // Fall back to the standard font fetching
        }
      if (!fontsFetched)
      {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        names = ge.getAvailableFontFamilyNames();
        for (String fontName : names)
          fontSet.add(fontName);
      }

      // Remove fonts that cannot display all printable ASCII characters
      for (Iterator<String> it = fontSet.iterator(); it.hasNext();)
      {
        String name = it.next();
        Font font = new Font(name, Font.PLAIN, 16);
        // Codes 33..126 are the printable ASCII characters without space; a font missing any of
        // them is dropped.
        for (int i = 33; i < 127; i++)
          if (!font.canDisplay(i))
          {
            it.remove();
            break;
          }
      }
      fonts = fontSet.toArray(new String[fontSet.size()]);
      Arrays.sort(fonts);
    }
    return fonts;
  }

  /** Tells if the font name is among the available fonts. */
  public static synchronized boolean hasFont(String fontName)
  {
    for (String name : getAvailableFonts())
      if (name.equals(fontName))
        return true;
    return false;
  }

  /** Gets the available fonts that are most likely monospaced.
   *  A font counts as monospaced when 'l', 'W' and '.' have the same width.
   *
   *  @return    Member of getAvailableFonts()
   */
  public static String[] getAvailableMonospacedFonts()
  {
    // Read into a local once. Concurrent callers may both compute the list, but the field is only
    // assigned a fully filled array.
    String[] monospacedFonts = Plaf.monospacedFonts;
    if (monospacedFonts == null)
    {
      String[] fonts = getAvailableFonts();
      int count = 0;
      int len = fonts.length;
      String[] monos = new String[len];
      for (int i = 0; i < len; i++)
      {
        String fontName = fonts[i];
        if (fontName.indexOf("Gothic") < 0    // Exclude Japanese fonts
            && fontName.indexOf("Mincho") < 0)
        {
          Font font = new Font(fontName, Font.BOLD, 16);
          // The sample must render completely, including å, ä and ö.
          if (font.canDisplayUpTo("abcABC123+-*åäöÅÄÖ") < 0)
          {
            FontMetrics fm = getFontMetrics(font);
            int cw = fm.charWidth('l');
            int len10 = cw * 10;
            // A font passes when 'l' and 'W' have the same width and ten '.' and ten 'W' both
            // measure ten times that width, e.g. 10 per character and 100 for each string.
            if (cw == fm.charWidth('W') && fm.stringWidth("..........") == len10 && fm.stringWidth("WWWWWWWWWW") == len10)
              monos[count++] = fontName;
          }
        }
      }
      monospacedFonts = new String[count];
      System.arraycopy(monos, 0, monospacedFonts, 0, count);
      Plaf.monospacedFonts = monospacedFonts;
    }
    return monospacedFonts;
  }

  /** Gets the font metrics from the default toolkit.
   */
  public static FontMetrics getFontMetrics(Font font)
  {
    return Toolkit.getDefaultToolkit().getFontMetrics(font);
  }

  /** Gets the font metrics from the component, or from the default toolkit if the component is null.
   */
  public static FontMetrics getFontMetrics(Component c, Font font)
  {
    return c == null ? getFontMetrics(font) : c.getFontMetrics(font);
  }

  /** Printing the argument window with the components.
   */
  public static final void printWindow(LogEvent parent, Component cmp, boolean duplex)
  {
    if (printVer3 != 0)
    {
      try
      {
        // The class name is built by replacing ".Plaf" with ".dde.DDEServer". It needs a static
        // printWindow(Component) returning Boolean, and only true ends here; any failure or false
        // falls back to internal printing.
        Method printWindowMethod = Class.forName(Plaf.class.getName().replace(".Plaf", ".dde.DDEServer")).getMethod("printWindow", Component.class);
        if (((Boolean)printWindowMethod.invoke(null, cmp)).booleanValue())
          return;
      }
      catch (Throwable t)
      {
        // Ignored, do internal print
      }
    }
    try
    {
      // Errors from the internal printing are logged through parent instead of being thrown.
      if (ComponentPrinter2D.render(parent, cmp, duplex))
       return;
    }
    catch (Throwable t)
    {
      parent.logEvent("Error printing: " + t);
    }
  }

  /** Makes a JComponent have the keyboard focus and turns on mnemonic display for buttons.
   */
  public static void setFocus(JComponent comp)
  {
    comp.grabFocus();

    try
    {
      UIManager.put("Button.showMnemonics", Boolean.TRUE);
    }
    catch (Throwable t)
    {
      // Ignore, not important
    }
  }

  /** Returns the component itself if it is a window, else its window ancestor.
   */
  public static Window getWindowForComponent(Component cmp)
  {
    return cmp instanceof Window ? (Window)cmp : SwingUtilities.windowForComponent(cmp);
  }

  /** Finds the currently active focus owner for a specific,
   *  topmost component.
   */
  public static final Component findFocusOwner(Container window)
  {
    if (window != null)
    {
      Window windowParent = getWindowForComponent(window);
      if (windowParent != null && (windowParent == window || windowParent.isAncestorOf(window)))
      {
        // Falls back to the most recent focus owner when the window is not focused. The owner is
        // only returned when it is window itself or lies inside it.
        Component focusOwner = windowParent.getFocusOwner();
        if (focusOwner == null)
          focusOwner = windowParent.getMostRecentFocusOwner();
        if (focusOwner != null && (window == focusOwner || window.isAncestorOf(focusOwner)))
          return focusOwner;
      }
    }
    return null;
  }

  /** Returns the current keyboard focus owner.
   */
  public Component getFocusOwner()
  {
    return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
  }


  public static boolean showDocument(URL targetSource)
  {
    // targetSource must not be null, since getProtocol is called outside the try.
    boolean mail = "mailto".equalsIgnoreCase(targetSource.getProtocol());
    try
    {
      try
      {
        // If the Desktop class is not usable, a Throwable is caught below
        Desktop dt = Desktop.getDesktop();
        URI uri = targetSource.toURI();

        if (mail)
          dt.mail(uri);
        else
          dt.browse(uri);
        return true;
      }
      catch (URISyntaxException exc)
      {
        // failed
      }
      catch (IOException exc)
      {
        // failed
      }
      catch (Throwable thr)
      {
        // Windows specific fallback to open the document
        if (isWindows())
        {
          Process p = new ProcessBuilder("explorer.exe", targetSource.toExternalForm()).start();
          try
          {
            // A process still running throws IllegalThreadStateException and counts as success. A
            // finished one succeeds for any nonnegative exit code.
            return p.exitValue() >= 0;
          }
          catch (IllegalThreadStateException ex)
          {
            return true;
          }
        }
      }
    }
    catch (Throwable thr)
    {
      // Ignore any problem when calling a browser
    }
    return false;                   // Fall through -> error or unsupported
  }


  /** Shows the document; the applet and target arguments are ignored.
   */
  public boolean showDocument(Applet applet, URL targetSource, String target)
  {
    return showDocument(targetSource);
  }


  /** Gives the button the focus and, if requested, clicks it later on the event dispatch thread.
    */
  public void invokeAction(AbstractButton button, boolean updateImmediately)
  {
    // Only one pending button is kept, and a second call before the click replaces it. Without
    // updateImmediately the button is only clicked by a later run.
    pendingButton = button;
    button.grabFocus();
    if (updateImmediately)
      EventQueue.invokeLater(this);
  }

  /** The first run preloads the font lists, later runs click the pending button.
   */
  public void run()
  {
    // The first run on the preload thread loads the font lists, and every later run clicks the
    // pending button. The flag is cleared first so those later runs take the click branch.
    if (fontPreloadPending && !EventQueue.isDispatchThread())
    {
      fontPreloadPending = false;
      getAvailableMonospacedFonts();
    }
    else
    {
      AbstractButton button = pendingButton;
      // Cleared before the click so a repeated run does not click twice.
      pendingButton = null;

      if (button != null)
        button.doClick();
    }
  }

  public void setMnemonic(AbstractButton button, char key, int underline)
  {
    button.setMnemonic((int) key);
    // underline is the index into the button text of the character to underline.
    button.setDisplayedMnemonicIndex(underline);
  }

  /** Recreates the drawing component and reinitializes the look and feel type. */
  public static void changeUI()
  {
    // A new host component picks up the current look and feel for the SwingUtilities2 drawing.
    hostComponent = new JTextArea();
    initializeLAF();
  }

  /** Text drawing methods of the Swing internal class SwingUtilities2,
   *  looked up by reflection once.
   */
  private static boolean reflectionInitialized;
  private static Method drawStringMethod;
  private static Method drawStringUnderlineMethod;

  private static void initSwingUtilities2()
  {
    if (!reflectionInitialized)
    {
      // Set before the lookup, so a failed lookup is reported once and never retried. The methods
      // then stay null, and callers use their own drawing.
      reflectionInitialized = true;
      try
      {
        Class<?> c = Class.forName("sun.swing.SwingUtilities2");
        drawStringMethod = c.getMethod("drawString", JComponent.class, Graphics.class, String.class, Integer.TYPE, Integer.TYPE);
        drawStringUnderlineMethod = c.getMethod("drawStringUnderlineCharAt", JComponent.class, Graphics.class, String.class, Integer.TYPE, Integer.TYPE, Integer.TYPE);
      }
      catch (Throwable e)
      {
        System.err.println("Internal sun.swing.SwingUtilities2 is not accessible: " + e.getMessage());
      }
    }
  }

  /**
   * This field has no initializer on purpose. The static block above assigns it, and an
   * initializer here would run after that block and overwrite the value.
   */
  private static JComponent hostComponent;


  /** Draws a regular string at the specified position using the Graphics parameter.
   *  Uses SwingUtilities2 when available, else draws with text anti-aliasing turned on.
   */
  public static void drawString(Graphics g, String str, int x, int y)
  {
    if (str == null || str.isEmpty()) return;
    try
    {
      initSwingUtilities2();
      if (drawStringMethod != null)
      {
        // The invocation can still fail when the internal package is not accessible; the catch
        // below then falls back on every call.
        drawStringMethod.invoke(null, hostComponent, g, str, x, y);
        return;
      }
    }
    catch (Throwable exc)
    {
      // fall back to g.drawString
    }
    // Text anti-aliasing is forced only for screen Graphics2D, never for printer graphics. The
    // previous hints are restored after drawing.
    if (antiAliasText && g instanceof Graphics2D && !(g instanceof PrinterGraphics) && !(g instanceof PrintGraphics))
    {
      Object aaHint = ((Graphics2D)g).getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
      Object faHint = ((Graphics2D)g).getRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS);
      ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.drawString(str, x, y);
      ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, aaHint);
      ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, faHint);
    }
    else
    {
      g.drawString(str, x, y);
    }
  }


  /** Turns text anti-aliasing on or off for screen Graphics2D; printer graphics are left alone.
   */
  public static void setTextAntiAlias(Graphics g, boolean on)
  {
    if (g instanceof Graphics2D && !(g instanceof PrinterGraphics) && !(g instanceof PrintGraphics))
      ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, on ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
  }


  /** Draws a string at the argument position using the Graphics parameter.
   *  Additionally, an underline is drawn at the character with index v.
   */
  public static void drawStringUnderlineCharAt(Graphics g, String str, int v, int x, int y)
  {
    if (str == null || str.isEmpty()) return;
    try
    {
      initSwingUtilities2();
      if (drawStringUnderlineMethod != null)
      {
        drawStringUnderlineMethod.invoke(null, hostComponent, g, str, v, x, y);
        return;
      }
    }
    catch (Throwable exc)
    {
      // fall back to own drawing
    }

    drawString(g, str, x, y);
    // An index outside the string draws no underline. The underline is 1 pixel high, one pixel
    // below the baseline and as wide as the character; for "File" with v 0 it spans the width of
    // 'F' starting at x.
    if (v >= 0 && v < str.length())
    {
      FontMetrics fm = g.getFontMetrics();
      x += fm.stringWidth(str.substring(0, v));
      g.fillRect(x, y + 1, fm.charWidth(str.charAt(v)), 1);
    }
  }

  /** Returns the locking key state, or false if it cannot be obtained.
   */
  public static boolean getLockingKeyState(int keyCode)
  {
    try
    {
      return Toolkit.getDefaultToolkit().getLockingKeyState(keyCode);
    }
    catch (Throwable thr)
    {
      // E.g. UnsupportedOperationException on platforms that lack the key.
      return false; // If can't be called, returns always false.
    }
  }

  /** Sets the locking key state, ignoring any failure.
   */
  public static void setLockingKeyState(int keyCode, boolean on)
  {
    try
    {
      Toolkit.getDefaultToolkit().setLockingKeyState(keyCode, on);
    }
    catch (Throwable thr)
    {
      // When it cant be called it is ignored.
    }
  }

  /** Simple and lightweight copy event
   */
  public static PKeyEvent copyKeyEvent(Component comp, KeyEvent e)
  {
    return new PKeyEvent(comp, e);
  }

  /** Installs a global AWT key listener.
   *  @return The opaque reference used to remove the key listener
   */
  public static Object addKeyListener(final KeyListener keyListener)
  {
    // The dispatcher itself is the removal token. removeKeyListener expects this same object and
    // casts it to AWTEventListener.
    AwtKeyEventDispatcher dispatcherInstance = new AwtKeyEventDispatcher(keyListener);
    Toolkit.getDefaultToolkit().addAWTEventListener(dispatcherInstance, AWTEvent.KEY_EVENT_MASK);
    return dispatcherInstance;
  }


  /** Removes previously installed keyboard listener
   */
  public static void removeKeyListener(Object removalToken)
  {
    if (removalToken != null)
      Toolkit.getDefaultToolkit().removeAWTEventListener((AWTEventListener)removalToken);
  }


  static class AwtKeyEventDispatcher implements AWTEventListener
  {
    private KeyListener listener;


    AwtKeyEventDispatcher(KeyListener listener)
    {
      this.listener = listener;
    }

    /**
     * Sees key events for all components of the application, not only one component.
     */
    public void eventDispatched(AWTEvent event)
    {
      int id = event.getID();
      if (event instanceof KeyEvent)
      {
        switch (id)
        {
        case KeyEvent.KEY_TYPED:
          listener.keyTyped((KeyEvent)event);
          break;
        case KeyEvent.KEY_PRESSED:
          listener.keyPressed((KeyEvent)event);
          break;
        case KeyEvent.KEY_RELEASED:
          listener.keyReleased((KeyEvent)event);
          break;
        }
      }
    }
  }

  /** Maximize a frame, or give it the bounds of its screen when
   *  maximizing is not supported.
   */
  public static void maximize(Frame frame)
  {
    try
    {
      // Falls back to the bounds of the frame's screen when maximizing both ways is unsupported or
      // throws.
      if (Toolkit.getDefaultToolkit().isFrameStateSupported(Frame.MAXIMIZED_BOTH))
      {
        frame.setExtendedState(Frame.MAXIMIZED_BOTH);
        return;
      }
    }
    catch (Throwable thr)
    {
      // fall back to setting the bounds
    }

    frame.setBounds(getDesktopBounds(frame));
  }
  /** Tells if the frame is maximized in any direction.
   */
  public static boolean isMaximized(Frame frame)
  {
    // MAXIMIZED_BOTH is the union of the horizontal and vertical bits, so either one alone counts.
    return (frame.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0;
  }

  public static Rectangle getNormalBounds(JInternalFrame iframe)
  {
    return iframe.getNormalBounds();
  }

  /** Tells if the key is located on the right side of the keyboard or on the numeric keypad.
   */
  public static boolean isRightCtrl(KeyEvent e)
  {
    // Only the key location is checked, not the key code.
    return e.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT
        || e.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD;
  }


  /** Gets the font name for printing: "Courier New" if available, else "Monospaced".
   */
  public static String getPrintFontName(String defaultFontName)
  {
    String printFontName = hasFont("Courier New")
                         ? "Courier New"
                         : "Monospaced";
    return printFontName;
  }


  /** Restore focus after doing something native, e.g. printing or showing a file dialog.
   */
  public static void restorePrintFocus(final Component nativeWindow)
  {
    if (nativeWindow == null)
      return;
    Runnable r = new Runnable()
    {
      public void run()
      {
        Object nativeFocusOwner = null;
        Component c = nativeWindow;
        Window w = c instanceof Window
                 ? (Window)c
                 : SwingUtilities.windowForComponent(c);
        if (w != null)
        {
          // Shows and raises the window before the component requests focus. This runs on the
          // event dispatch thread: immediately if already there, else queued.
          w.show();
          c.requestFocus();
        }
        else
          c.requestFocus();
      }
    };
    if (EventQueue.isDispatchThread())
      r.run();
    else
      EventQueue.invokeLater(r);
  }

  /** Returns the font scaled so that "W" gets the given width and height,
   *  or null if it cannot be derived.
   */
  public static Font deriveFont(Graphics g, Font font, int refWidth, int refHeight)
  {
    try
    {
      Rectangle2D bounds = font.getStringBounds("W", ((Graphics2D)g).getFontRenderContext());
      AffineTransform at = new AffineTransform();
      // Scale factors per axis: if "W" measures 12x16 and the reference is 10x20, the font is
      // scaled by 0.833 and 1.25. A g that is not a Graphics2D throws, and null is returned.
      at.setToScale(refWidth / bounds.getWidth(), refHeight / bounds.getHeight());
      return font.deriveFont(at);
    }
    catch (Throwable exc)
    {
      return null;
    }
  }


  /** Draws a line with one of the LINE_ types, pixel by pixel for dashed types.
   *  @param start  position in the dash pattern to start at
   *  @return       position in the dash pattern after the line
   */
  public static int bgLine(Graphics g, int x0, int y0, int x1, int y1, int dash, int start)
  {
    // LINE_INVISIBLE draws nothing and returns start unchanged.
    if (dash != LINE_INVISIBLE)
    {
      // Zero, negative and out-of-range types draw a plain solid line and also leave start
      // unchanged.
      if (dash <= 0 || dash > LINE_INVISIBLE)
        g.drawLine(x0, y0, x1, y1);
      else
      {
        int deltaX = x1 - x0;
        int deltaY = y1 - y0;
        // steps is the longer axis distance, so each step moves at most one pixel along either
        // axis. A zero-length line breaks at the first end check, before any division by steps.
        int steps = Math.max(Math.abs(deltaX), Math.abs(deltaY));
        // Patterns are indexed from LINE_ALTERNATE, so dash 1..7 maps to entries 0..6. A new
        // dashed type needs its pattern added in the same order.
        String seq = lineDashPatterns[dash - 1];
        int length = seq.length();

        int i = 0;
        for (int x = x0, y = y0; ; i++)
        {
          if (seq.charAt((i + start) % length) == '1')
            g.drawLine(x, y, x, y); // A drawn pixel here is 1 filled position
          if (x == x1 && y == y1)
            break;
          x = x0 + (int)Math.round(((double)i+1) * deltaX / steps);
          y = y0 + (int)Math.round(((double)i+1) * deltaY / steps);
        }
        // Advancing by i, which equals steps, lets the next segment reuse the same pattern index
        // for the end point it shares with this one. Example: LINE_DOT "111000" from (0,0) to
        // (10,0) with start 0 draws x 0..2 and 6..8 and returns 10.
        start += i;
      }
    }
    return start;
  }


  public static void bgMark(Graphics g, int x, int y, int symbol, Color fill)
  {
    // Unknown symbol codes draw nothing. fill is only used by the square.
    switch (symbol)
    {
      case 1:                    // Plus
        g.drawLine(x, y - 3, x, y + 3);
        g.drawLine(x - 3, y, x + 3, y);
        break;
      case 0:                    // X
        g.drawLine(x - 3, y - 3, x + 3, y + 3);
        g.drawLine(x - 3, y + 3, x + 3, y - 3);
        break;
      case 6:                   // Solid losenge
        // Falls through to case 2, so the solid losenge also gets an outline.
        g.fillPolygon(new int[]{x - 4, x, x + 4, x - 0}, new int[]{y, y - 4, y, y + 4}, 4);
      case 2:                    // Losenge line
        g.drawPolygon(new int[]{x - 4, x, x + 4, x - 0}, new int[]{y, y - 4, y, y + 4}, 4);
        break;
      case 3:                    // Square
        g.drawRect(x - 3, y - 3, 6, 6);
        if (fill != null)
        {
          Color col1 = g.getColor();
          g.setColor(fill);
          g.fillRect(x - 2, y - 2, 5, 5);
          g.setColor(col1);
        }
        break;
      case 4:                    // Asterisk
        g.drawLine(x - 3, y + 0, x + 4, y + 0);
        g.drawLine(x - 2, y - 3, x - 1, y - 3);
        g.drawLine(x + 2, y - 3, x + 3, y - 3);
        g.drawLine(x - 2, y + 3, x - 1, y + 3);
        g.drawLine(x + 2, y + 3, x + 3, y + 3);
        g.drawLine(x - 1, y - 2, x + 2, y + 2);
        g.drawLine(x - 1, y + 2, x + 2, y - 2);
        break;
      case 5:                    // Star (+ and X)
        g.drawLine(x - 3, y + 0, x + 3, y + 0);
        g.drawLine(x + 0, y - 3, x + 0, y + 3);
        g.drawLine(x - 3, y - 3, x + 3, y + 3);
        g.drawLine(x - 3, y + 3, x + 3, y - 3);
        break;
      case 7:                     // Solid square
        g.fillRect(x - 3, y - 3, 7, 7);
        break;
      case 8:                     // Round
        g.drawOval(x - 3, y - 3, 6, 6);
        break;
      case 9:                     // Solid round
        g.fillOval(x - 2, y - 2, 5, 5);
        break;
      default:
        break;
    }
  }

  /** Draws a rectangle with a border of the given line type and a filled interior.
   */
  public static void bgRect(Graphics g, int x, int y, int w, int h, int lineType, Color borderColor, int useColor, Color colorWhite, Color colorBlack)
  {
    if (w != 0 && h != 0)
    {
      // x2 and y2 are taken before the absolute values, so a negative width or height extends the
      // rectangle left or up from x,y.
      int x2 = x + w;
      int y2 = y + h;
      w = Math.abs(w);
      h = Math.abs(h);

      // A lineType of LINE_INVISIBLE skips the
      // border. The returned pattern position is threaded through all four edges so the dashes run
      // on around the corners.
      if (lineType != LINE_INVISIBLE)   /* Draw the border, continuing the dash pattern around the corners */
      {
        g.setColor(borderColor);
        int pos = bgLine(g, x, y, x2, y, lineType, 0);
        pos = bgLine(g, x2, y, x2, y2, lineType, pos);
        pos = bgLine(g, x2, y2, x, y2, lineType, pos);
        bgLine(g, x, y2, x, y, lineType, pos);
        // Shrinks the interior by one so the fill stays inside the border. Example: x=10, w=5 puts
        // the border at 10 and 15 and fills 11..14.
        w--;
        h--;
      }

      if (w > 0 && h > 0)
      {
        // Only useColor 15 selects colorWhite; any other value fills with colorBlack.
        g.setColor(useColor == 15 ? colorWhite : colorBlack);

        g.fillRect(Math.min(x, x2) + 1, Math.min(y, y2) + 1, w, h);
      }

    }
  }

  /** Dash patterns for the line types LINE_ALTERNATE..LINE_DASHDOUBLEDOT, '1' is a drawn pixel.
   */
  private static final String[] lineDashPatterns =
  {
    "10",                     // LINE_ALTERNATE
    "111000",                 // LINE_DOT
    "111111000000",           // LINE_SHORTDASH
    "111111110000011100000",  // LINE_DASHDOT
    "11100011100000000",      // LINE_DOUBLEDOT
    "1111111111110000",       // LINE_LONGDASH
    "11111111000111000111000" // LINE_DASHDOUBLEDOT
  };

  /** Tells if the key event requests a context menu: the context menu key or Shift+F10.
  */
  public static boolean isContextMenu(KeyEvent e)
  {
    // Consumed events never count, and Shift+F10 counts only without Ctrl and Alt.
    if (!e.isConsumed())
      return e.getKeyCode() == KeyEvent.VK_CONTEXT_MENU || (e.getKeyCode() == KeyEvent.VK_F10 && (e.isShiftDown() && !e.isControlDown() && !e.isAltDown()));
    return false;
  }


  /** Tells if the mouse event is a popup trigger or is made with the middle or right button.
   */
  public static boolean isContextMenu(MouseEvent e)
  {
    int id = e.getID();
    // Only press, release and click events are considered. A click comes after the release, so
    // its button is no longer down and is read from getButton.
    return (id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_RELEASED || id == MouseEvent.MOUSE_CLICKED) && (e.isPopupTrigger() || (e.getModifiersEx() & (MouseEvent.BUTTON2_DOWN_MASK | MouseEvent.BUTTON3_DOWN_MASK)) != 0
        || id == MouseEvent.MOUSE_CLICKED && e.getButton() > MouseEvent.BUTTON1);
  }

  public static void setIconImage(Container cmp, ImageIcon bgx)
  {
    setIconImages(cmp, bgx);
  }

  public static void setIconImages(Container t, ArrayList<ImageIcon> bgxList)
  {
    setIconImages(t, bgxList.toArray(new ImageIcon[bgxList.size()]));
  }


  /** Sets the icon of an internal frame, or the icon images of a frame or dialog.
   */
  public static void setIconImages(Container t, ImageIcon... bgx)
  {
    try
    {
      // Only the first icon is used; an empty array throws, and that is ignored.
      if (t instanceof JInternalFrame)
      {
        ((JInternalFrame)t).setFrameIcon(bgx[0]);
      }
      else
      {
        ArrayList<Image> icons = new ArrayList<>();
        for (ImageIcon i : bgx)
          if (i != null && i.getIconWidth() > 0)
          {
            Image im = i.getImage();
            if (im != null)
              icons.add(im);
          }
        // A container that is neither JInternalFrame, Frame nor Dialog fails the cast, and that is
        // ignored.
        if (t instanceof Frame)
          ((Frame)t).setIconImages(icons);
        else
          ((Dialog)t).setIconImages(icons);
      }
    }
    catch (Throwable th)
    {
      // ignored
    }
  }

  /** Gets the string content of the clipboard. Returns null if there is none.
   */
  public static String getClipboardString()
  {
    String data = null;
    try
    {
      Toolkit toolkit = Toolkit.getDefaultToolkit();
      Clipboard clipboard = toolkit.getSystemClipboard();
      Transferable transfer = clipboard.getContents(null);
      // Null when the contents have no string flavor or the clipboard throws.
      if (transfer != null)
        data = (String)transfer.getTransferData(DataFlavor.stringFlavor);
    }
    catch (Throwable t)
    {
      // ignore problems with clipboard
    }
    return data;
  }


  /** Puts a String on the system clipboard.
   *  @param copyThisString The argument String that is to be copied to the clipboard
   */
  public static boolean setClipboard(String copyThisString)
  {
    return setClipboard(copyThisString, null);
  }


  /** Puts an Image on the system clipboard.
   *  @param copyThisImage The argument Image that is to be copied to the clipboard
   */
  public static boolean setClipboard(Image copyThisImage)
  {
    return setClipboard(null, copyThisImage);
  }


  /** Puts a String and/or an Image on the system clipboard.
   *  @param copyThisText The argument String that is to be copied to the clipboard
   *  @param copyThisImage The argument Image that is to be copied to the clipboard
   */
  public static boolean setClipboard(String copyThisText, Image copyThisImage)
  {
    ClipboardTransferable selection = new ClipboardTransferable(copyThisText, copyThisImage);
    try
    {
      Toolkit toolkit = Toolkit.getDefaultToolkit();
      Clipboard clipboard = toolkit.getSystemClipboard();

      // Any failure, e.g. IllegalStateException while the clipboard is unavailable, returns false.
      clipboard.setContents(selection, null); // replaces the contents of the clipboard with the selection instance
      return true;
    }
    catch (Throwable t) // This may fail on some systems
    {
      return false;
    }
  }


  /** Acquires a Transferable that may be added to clipboard, see setClipboard methods.
   */
  public static Transferable createTransferable(String copyThisText, Image copyThisImage)
  {
    return new ClipboardTransferable(copyThisText, copyThisImage);
  }


  /** Given a Java component, get its Windows Win32 Window handle.
   *  Return 0 if it cannot be acquired.
   */
  public static long getHWND(Component cmp)
  {
    long hwnd = 0;
    try
    {
      // Component.getPeer no longer exists from Java 9, so 0 is returned there.
      if (!isJava_9)
      {
        Class<?> peerClass = Class.forName("sun.awt.windows.WComponentPeer");
        synchronized (cmp.getTreeLock()) {
          Object peer = cmp.getClass().getMethod("getPeer").invoke(cmp);
          // 0 when the peer is not a Windows component peer.
          if (peerClass.isInstance(peer))
            hwnd = ((Number)peerClass.getMethod("getHWnd").invoke(peer)).longValue();
        }
      }
    }
    catch (Throwable t)
    {
      // Ignored.
    }
    return hwnd;
  }


  /** Transferable holding a String and/or an Image for the clipboard.
   */
  static class ClipboardTransferable implements Transferable
  {
    private String text;
    private Image image;

    ClipboardTransferable(String text, Image image)
    {
      this.text = text;
      this.image = image;
    }

    /** Implementation of the java.awt.datatransfer.Transferable interface */
    public DataFlavor[] getTransferDataFlavors()
    {
      // With no image only the string flavor is offered, even when the text is null too;
      // getTransferData then throws IOException.
      if (image == null)
        return new DataFlavor[] { DataFlavor.stringFlavor };
      else if (text == null)
        return new DataFlavor[] { DataFlavor.imageFlavor };
      else
        return new DataFlavor[]
        {
          DataFlavor.stringFlavor,
          DataFlavor.imageFlavor
        };
    }


    /** Implementation of the java.awt.datatransfer.Transferable interface */
    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
      if (text != null && DataFlavor.stringFlavor.equals(flavor))
        return true;
      else if (image != null && DataFlavor.imageFlavor.equals(flavor))
        return true;
      else
        return false;
    }


    /** Implementation of the java.awt.datatransfer.Transferable interface */
    public Object getTransferData(DataFlavor flavor)
      throws IOException, UnsupportedFlavorException
    {
      if (DataFlavor.stringFlavor.equals(flavor))
      {
        if (text == null)
          throw new IOException("No String present");
        return this.text;
      }
      else if (DataFlavor.imageFlavor.equals(flavor))
      {
        if (image == null)
          throw new IOException("No Image present");
        return this.image;
      }
      else
        throw new UnsupportedFlavorException(flavor);
    }
  }
}
