/*
 * Runs a Swing client, either as a browser applet or as a desktop program, that connects to a
 * remote server and hosts the panels the server drives. Settings are read either from applet
 * parameters or from "NAME:value" command-line arguments; they fix the look-and-feel, colours,
 * host/port lists and feature flags. Startup builds a connect window with a progress bar, tries
 * each host/port pair through PSocket, or uses a DirectInterface instead, and sends one
 * transaction describing the client environment. Connection, exit and reconnect state lives in
 * shared fields (socket, connectFrame, progressBar, reconnectTimer, exitStarted) that several
 * threads read and clear. The same object also shows message and login dialogs, handles
 * reconnects, and moves panels out of the browser when the applet is dragged.
 */
package se.zenmelia.phantom.client;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.swing.Box;
import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import se.zenmelia.phantom.auth.Auth;
import se.zenmelia.phantom.auth.AuthCB;
import se.zenmelia.phantom.common.ControlPanel;
import se.zenmelia.phantom.common.DirectInterface;
import se.zenmelia.phantom.common.ILogConsole;
import se.zenmelia.phantom.common.ZendaTecConstants;
import se.zenmelia.phantom.common.TerminalWindow;
import se.zenmelia.phantom.common.TerminalWindowListener;
import se.zenmelia.phantom.common.Transaction;
import se.zenmelia.phantom.common.Utilities;

/**
 * One object fills many roles. It is the applet, the init thread's Runnable, the listener that
 * closes message frames, the veto listener that blocks maximizing, the authentication callback
 * that prompts for credentials, and the handler for macOS About/Quit requests. Static fields hold
 * settings shared by every instance, so a second instance sees and changes the flags the first one
 * set.
 */
@SuppressWarnings({"SynchronizationOnLocalVariableOrMethodParameter", "StringConcatenationArgumentToLogCall"})
public class Phantom extends JApplet
    implements
        ActionListener,
        PropertyChangeListener,
        VetoableChangeListener,
        Runnable,
        AuthCB,
        HandleMacRequest,
        LogEvent,
        ILogConsole,
        ZendaTecConstants
{

    static {
        // Prevent scaling of the whole UI
        try {
            // This runs in a static initializer, before any window is created, so the scale is
            // already fixed when AWT first reads it. The call is wrapped because setProperty can
            // throw a SecurityException.
            System.setProperty("sun.java2d.uiScale", "1.0");
        } catch (Throwable e) {
            System.err.println("ZendaTec Client failed to set System Property \"sun.java2d.uiScale\" to 1.0");
        }
        // A null return means success; otherwise the text only goes to standard error and startup
        // goes on.
        String errorMessage = Utilities.enableUnlimitedCryptography();
        if (errorMessage != null) System.err.println(errorMessage);
    }

    // Starts true and is cleared by main, by the DirectInterface constructor, by the JNLP
    // parameter and by a desktop launch. Most other code branches on it: which parameter source to
    // read, whether to show dialogs in the browser, and whether exiting may call System.exit.
    protected static boolean isApplet = true;
    // Set only from the DEBUG parameter, and only ever turned on (|=); it skips the Windows and
    // Java version checks in initStuff.
    static boolean isDebug;

    // Created lazily by the first option dialog, from a throwaway JOptionPane, and reused to
    // measure every later dialog title.
    private static FontMetrics optionFontMetrics;
    // True only when the PRTDLG parameter equals 1.
    private static boolean printDialogOnce;

    // The first icon given to setDefaultIcons, even one that the filter there drops from
    // defaultIcons.
    private static ImageIcon defaultIcon;
    // Holds only icons that loaded with a positive width. Its monitor also guards initStarted in
    // startInit.
    static final ArrayList<ImageIcon> defaultIcons = new ArrayList<>();
    // Left null when zendatec.png cannot be loaded, so the panel builders fall back to the LOGO
    // parameter or to defaultIcon.
    static ImageIcon npLogo;
    // The user private directory followed by ".<program name>.properties"; initiateServer reads
    // saved user settings from this file.
    static String propertiesFileName;
    // Set when SAVESETTINGS is "0"; initiateServer then skips the user settings file.
    static boolean dontUsePropertiesFile;
    // Read and flipped by appletDragFinished; isAppletDragStart sets it once a drag really begins.
    static boolean dragStarted;
    static boolean isDraggable;
    // True when DRAGGABLEAPPLET is 1 and draggable is not "true"; initStuff then drops the browser
    // container and runs as a desktop program.
    static boolean isDesktopLaunched;
    static boolean isVerbose;
    static String JNLPRef;
    static boolean useDraggableIcon;
    static boolean noF10;
    static boolean noShiftF10;

    private boolean useSSL;
    protected Container connectFrame;
    protected JLabel connectText;
    private String connectTitle;
    protected boolean doPlacePanelsInBrowser;
    private Container initContainer;
    final ImageManager imageManager;
    protected SessionManager sessionManager;
    private URL codeBase;
    private PSocket socket;
    // Default target when no HOST or PORT parameter is given; init replaces entry 0 with the code
    // base's host and port.
    private String[] hosts = { "localhost" };
    private int[] ports = { 789 };
    // Counts the connection attempts made so far, so it points one past the last host/port pair
    // tried; getHost and getPort subtract one.
    private int hostIndex;
    SessionDesktop desktopPane;
    private Container desktopContainer;
    protected Color appBgColor;
    protected String[] applicationParameters;
    // Text shown when the server closes the connection; getParameters resets it after the language
    // is set up.
    private String messageOnExit = LocalizedTextStrings.get(LocalizedTextStrings.communicationsFailure);
    // Collects the server names and errors of every failed attempt, for the final failure dialog.
    private String connectionErrors;
    // Time of the last send through the socket; checkInactivity compares it with a 20 second
    // limit.
    private long lastActivityTime;
    private boolean httpTunneling;
    private String ddeName;
    private DirectInterface directInterface;
    private TransactionSender directConnection;
    private boolean exiting;
    // Stays 0 unless the DRAG parameter is exactly 1 or 2.
    private int dragMode;
    private TraceInterface traceInterface;
    private Auth auth;
    private String redirectedHostPort;
    // Always 0, 1 or 2 once getParameters has run.
    int editSettings;
    private int messageBoxCount;
    private boolean dragDropEnabled = true;
    boolean isJNLP;
    protected boolean isFrameLess;
    boolean dragInitialized;
    PlafMac plafMac;
    private static String[] iconNames = new String[] { "error", "warning", "question", "information" };
    // 0 means no WebSocket; 1 to 3 are chosen by the WS parameter.
    int useWebSockets;
    String defaultWebSocketURI = "/ZendaTecClient.ws";
    boolean isMultipleTerminalEnabled;

    // Fixed once per JVM. It is true only when the EDITOR_PARALLEL system property exists; a
    // SecurityException while reading it leaves it false.
    public static final boolean isParallelRun;

    static {
        boolean parallelExecution = false;
        try {
            parallelExecution = System.getProperty("EDITOR_PARALLEL") != null;
        } catch (Throwable ignore) {}
        isParallelRun = parallelExecution;
    }

    // Desktop entry point without trace hooks.
    public static void main(String args[]) {
        main(args, null);
    }

    // isApplet is cleared before the constructor runs, so the constructor registers the shutdown
    // hook and reads command-line arguments rather than applet parameters.
    public static void main(String args[], TraceInterface traceInterface) {
        isApplet = false;
        main(args, traceInterface, new Phantom(null, args));
    }

    protected static void main(String args[], TraceInterface traceInterface, Phantom applet) {

        isApplet = false;
        // macOS menu-bar and look-and-feel properties must be in place before startClient creates
        // any frame.
        initMacSettings();
        startClient(args, traceInterface, applet);
    }

    private static void initMacSettings() {
        if (Plaf.isMac) {
            try {
                // These two properties put the menu bar at the top of the screen and name the
                // application menu. They only take effect if set before Swing builds its first
                // frame.
                System.setProperty("apple.laf.useScreenMenuBar", "true");
                System.setProperty("com.apple.mrj.application.apple.menu.about.name", Utilities.PROGRAM_NAME);
                // No applet is passed, so only open windows are refreshed, and errors are not
                // printed.
                setLAFClass(UIManager.getSystemLookAndFeelClassName(), (Applet)null, false);
            } catch (Throwable ignore) {}
        }
    }

    // Hands each argument that begins with '-' or '/', is followed by 'X' and is longer than two
    // characters to the authenticator without the prefix. For example "-Xabc" passes "abc". Then
    // initStuff runs on the calling thread with no container. Any exception is printed and startup
    // ends.
    private static void startClient(String[] args, TraceInterface traceInterface, Phantom applet) {
        try {
            applet.setTraceInterface(traceInterface);
            for (int i=0; i<args.length; ++i) {
                String a = args[i];
                if (a.length() > 2) {
                    char c = a.charAt(0);
                    if (c == '-' || c == '/') {
                        if (a.charAt(1) == 'X') {
                            applet.auth.initParams(a.substring(2));
                        }
                    }
                }
            }
            applet.initStuff(null);
        } catch (Exception e) {
            System.out.println("Failure starting client: " + e);
            e.printStackTrace();
        }
    }

    public static boolean doShowPrintDialogOnce() {
        return printDialogOnce;
    }

    public Phantom() {
        this(null, null);
    }

    public Phantom(DirectInterface directInterface) {
        this(directInterface, null);
    }

    // The constructor cleans the parameters, hooks process exit, reads all settings and loads the
    // shared icons. Applets learn their code base only later, in init.
    public Phantom(DirectInterface directInterface, String params[]) {

        try {
            // Set before any socket exists, so connections use IPv4 addresses.
            System.setProperty("java.net.preferIPv4Stack" , "true" );
        } catch (Throwable ignore) {}

        if (params != null) {

            // Sanitize the parameters.
            for (int i=0; i<params.length; ++i) {
                // Works in place on the caller's array: CR, LF, tab, form feed, vertical tab and
                // backspace become spaces and the ends are trimmed. For example "HOST:srv1\t\n"
                // becomes "HOST:srv1".
                params[i] = params[i].replace('\r', ' ').replace('\n', ' ').replace('\t', ' ').replace('\f', ' ').replace((char)0x0b, ' ').replace('\b',' ').trim();
            }
        }

        // An embedding host that supplies a DirectInterface always means desktop mode;
        // transactions then go through it instead of a socket.
        if (directInterface != null) {
            isApplet = false;
            this.directInterface = directInterface;
            directInterface.setDirectCommunication(true);
        }

        if (!isApplet) {

            // Only desktop runs get the hook. It tells the server the conversation ended when the
            // JVM stops without exitMessage0 having run first.
            Runtime.getRuntime().addShutdownHook(
                new Thread() {
                    @Override public void run() {
                        if (!exitStarted) {
                            logConsole("ZendaTec Client process exiting");
                            trySendingEndConversation();
                        }
                    }
                }
            );
        }

        logConsole('\n' + getAppletInfo() + '\n');

        // Must be set before getParameters, because getStringParameter searches this array outside
        // applet mode.
        applicationParameters = params;
        getParameters();

        // codeBase is still null during construction; for applets init supplies it later through
        // initCodeBase.
        imageManager = new ImageManager(this, codeBase);
        // SCALEIMAGES "0" skips giving the image manager to the font manager.
        if (!"0".equals(getStringParameter("SCALEIMAGES"))) {
            FontManager.getInstance().init(imageManager);
        }
        imageManager.setResourceURL(getStringParameter("RESURL"));

        // Check if private user info is allowed.
        propertiesFileName = Utilities.getUserPrivateDirectory(false);
        // Without a private directory the client refuses to start. The return skips icon loading,
        // so defaultIcon stays unset.
        if (propertiesFileName == null) {
            exitSecurityMessage("User's home directory couldn't be retrieved.");
            return;
        }
        logConsole("User private directory is " + propertiesFileName);

        // Set filename for file containing some default dialog settings
        propertiesFileName += '.' + Utilities.PROGRAM_NAME + ".properties";

        ClassLoader loader = getClass().getClassLoader();
        // defaultIcon is static, so icons are loaded once per JVM, however many instances are
        // made.
        if (defaultIcon == null) {

            double imageScaling_X = imageManager.getScaleX();
            double imageScaling_Y = imageManager.getScaleY();

            boolean hasPH16_10 = false;
            boolean hasPH_10 = false;

            ArrayList<ImageIcon> icons = new ArrayList<ImageIcon>();
            URL url = loader.getResource("PH16_10.gif");
            if (url != null) {
                icons.add(new ImageIcon(url));
                hasPH16_10 = true;
            }
            url = loader.getResource("PH_10.gif");
            if (url != null) {
                icons.add(new ImageIcon(url));
                hasPH_10 = true;
            }

            // With non-unit scaling, scaled copies are added beside the raw resources. The
            // condition skips the PH16_10 copy when either axis is exactly 2.0, and the PH_10 copy
            // when either axis is exactly 0.5.
            if (imageScaling_X != 1.0 || imageScaling_Y != 1.0) {

                if (hasPH16_10 && imageScaling_X != 2.0 && imageScaling_Y != 2.0) {
                    ImageIcon icon = imageManager.getImage("PH16_10.gif", false);
                    if (icon.getIconWidth() > 0) icons.add(icon);
                }
                if (hasPH_10 && imageScaling_X != 0.5 && imageScaling_Y != 0.5) {
                    ImageIcon icon = imageManager.getImage("PH_10.gif", false);
                    if (icon.getIconWidth() > 0) icons.add(icon);
                }
            }

            // The filter in setDefaultIcons drops icons that failed to load; if none loaded,
            // defaultIcons keeps its old contents.
            setDefaultIcons(icons);
        }

        if (npLogo == null) {
            npLogo = imageManager.getImage("zendatec.png", false);
            // Zero width means the image failed to load, so it is treated as absent.
            if (npLogo.getIconWidth() <= 0.0) {
                npLogo = null;
            }
        }
    }

    // Reads the field into a local first, because the shutdown hook, stop, exit and reconnect
    // threads may all call this at once. It sends a one-byte transaction (code 2) at once, closes
    // the socket and clears the field, so a second call does nothing.
    void trySendingEndConversation() {

        PSocket socket = this.socket;
        if (socket != null) {
            Transaction trn = new Transaction();
            trn.appendByte(2);
            socket.sendNow(trn, false);
            socket.close();
            this.socket = null;
        }
    }

    public void setTraceInterface(TraceInterface traceInterface) {
        this.traceInterface = traceInterface;
    }

    public TraceInterface getTraceInterface() {
        return traceInterface;
    }

    public static boolean isApplet() {
        return isApplet;
    }

    // Makes a hidden applet visible again when the browser restarts it.
    public void start() {

        super.start();

        if (!isVisible()) {
            setVisible(true);
            repaint();
        }
    }

    // Hides and notifies the message frame so a thread blocked in showOptionDialog0 wakes up, then
    // ends the server conversation.
    public void stop() {

        JInternalFrame frame = messageFrame;
        if (frame != null) {
            synchronized (frame) {
                frame.setVisible(false);
                frame.notifyAll();
            }
        }
        trySendingEndConversation();
        super.stop();
    }

    // In applet mode exitMessage never calls System.exit, so this only sends the end message and
    // swaps in the no-connection panel.
    public void destroy() {
        exitMessage(null);
        super.destroy();
    }

    // Keeps the desktop pane and its layer-0 container exactly the applet's size at every resize.
    @Override public void setBounds(int x, int y, int width, int height)
    {
        super.setBounds(x, y, width, height);
        if (desktopPane != null) desktopPane.setBounds(0, 0, width, height);
        if (desktopContainer != null) desktopContainer.setBounds(0, 0, width, height);
    }

    public String getAppletInfo() {
        return Utilities.PROGRAM_NAME_CLIENT + ' ' + "6.90 (Build 6975)" + ".\r\n(C) Copyright Example Corp, 2019.";
    }

    // Before startInit the applet stub must not be asked, so null is returned; desktop runs use
    // the image manager's resource URL.
    public URL getDocumentBase() {
        if (isApplet) {
            return initStarted ? super.getDocumentBase() : null;
        } else {
            return imageManager.getResourceURL();
        }
    }

    public URL getCodeBase() {
        if (isApplet) {
            return initStarted ? super.getCodeBase() : null;
        } else {
            return imageManager.getResourceURL();
        }
    }

    public Image getImage(URL url) {

        return getImage(url, false);
    }

    // Looks in the image manager first; an applet that has started init falls back to the
    // superclass loader. Otherwise the result is null.
    public Image getImage(URL url, boolean fScaleAll) {

        ImageIcon icon = imageManager.getImage(url);
        if (icon == null) {
            if (isApplet) {
                return initStarted ? super.getImage(url) : null;
            }

        } else {
            return icon.getImage();
        }
        return null;
    }

    public Image getImage(URL url, String name) {
        return getImage(url, name, false);
    }

    public Image getImage(URL url, String name, boolean fAlwaysScale) {

        URL baseUrl = url;
        if (name != null) {
            try {
                url = new URL(url, name);
            } catch (MalformedURLException e) {
                logEvent("Failed loading image \"" + name + "\" from URL " + baseUrl);
                return ImageManager.DEFAULT.getImage();
            }
        }

        ImageIcon icon = imageManager.getImage(url);
        if (icon == null) {
            if (isApplet) {
                return initStarted ? super.getImage(baseUrl, name) : null;
            }

        } else {
            return icon.getImage();
        }
        return null;
    }

    public ImageIcon getImage(String name) {
        return imageManager.getImage(name);
    }

    public ImageIcon getImage(String name, boolean fAlwaysReScale) {
        return imageManager.getImage(name, fAlwaysReScale);
    }

    public AudioClip getAudioClip(URL url) {
        if (isApplet) {
            return initStarted ? super.getAudioClip(url) : null;
        }
        return null;
    }

    // Outside applets each call opens its own Clip. The STOP listener closes both the clip and its
    // stream when playback ends, so lines are not held open. On failure the stream is closed and
    // the trace printed.
    public void play(URL url) {
        if (isApplet) {
            super.play(url);
        } else {
            AudioInputStream audioInputStream = null;
            try {
                audioInputStream = AudioSystem.getAudioInputStream(url);
                final Clip clip = (Clip) AudioSystem.getLine(new DataLine.Info(Clip.class, audioInputStream.getFormat()));
                final AudioInputStream stream = audioInputStream;
                clip.addLineListener(new LineListener() {
                    public void update(LineEvent event) {
                        if (event.getType() == LineEvent.Type.STOP) {
                            clip.close();
                            try {
                                stream.close();
                            } catch (java.io.IOException ignore2) {}
                        }
                    }
                });
                clip.open(audioInputStream);
                clip.start();
            } catch (Throwable ignore) {
                if (audioInputStream != null) {
                    try {
                        audioInputStream.close();
                    } catch (java.io.IOException ignore1) {}
                }
                ignore.printStackTrace();
            }
        }
    }

    public void play(URL url, String name) {
        try {
            play(new URL(url, name));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }
    // Set once, under the defaultIcons lock, by startInit. Until then the applet-delegating
    // getters return null instead of calling the superclass.
    private boolean initStarted = false;



    public void init() {

        super.init();

        // codeBase is used when connecting sockets
        try {
            // The superclass call can throw; if it does, or returns null, the document base is
            // used instead.
            codeBase = super.getCodeBase();
        } catch (Throwable ignore) {}

        if (codeBase == null) codeBase = super.getDocumentBase();
        // If there is no HOST parameter, the client connects back to the host the applet came
        // from.
        hosts[0] = codeBase.getHost();

        String protocol = codeBase.getProtocol();
        boolean useSSL = protocol.equalsIgnoreCase("https");

        int port = codeBase.getPort();
        if (port <= 0) {
            if (useSSL) port = 443;
            else if (protocol.equalsIgnoreCase("http")) port = 80;
        }
        // Only a positive port replaces the default, so another scheme with no port keeps 789.
        if (port > 0) ports[0] = port;

        // This only ever turns SSL on, so an SSL parameter read earlier is never undone.
        if (useSSL) this.useSSL = true;

        // default is that sessions always run in the applet/browser
        doPlacePanelsInBrowser = true;

        // Read again now that applet parameters are reachable; HOST and PORT parameters override
        // the code base values just set.
        getParameters();

        if (isApplet) {
            imageManager.initCodeBase(codeBase);
        }

        // BorderLayout so the desktop pane added in the CENTER fills the applet.
        Container container = getContentPane();
        container.setLayout(new BorderLayout());

        if (appBgColor != null) {
            setBackground(appBgColor);
            container.setBackground(appBgColor);
        }

        createAppletDesktopPane(container);
    }

    // sessionManager is still null at this point; initStuff later hands the real one to the pane
    // through setSessionManager.
    protected void createAppletDesktopPane(Container container)
    {
        // Create and add the desktop pane to the applet (top level container).
        desktopPane = new SessionDesktop(sessionManager, null, false);
        if (appBgColor != null) desktopPane.setBackground(appBgColor);
        container.add(BorderLayout.CENTER, desktopPane);

        if (doPlacePanelsInBrowser) requestFocus();
        focusMDI();
        // connect to the server and start the client logic
        startInit();
    }

    // Guarded so the init thread starts only once, even if init is called again.
    protected void startInit() {

        synchronized (defaultIcons) {
            if (initStarted) {
                return;
            }
            initStarted = true;
        }

        // The thread enters run, which calls initStuff with the applet as container.
        new Thread(this, "InitClient").start();
    }

    public void run() {
        initStuff(this);
    }

    public SessionDesktop getDesktopPane()
    {
        return desktopPane;
    }

    // Builds a scrolling session desktop, wraps its scroll panel and installs the wrapper as
    // desktopPane's layer-0 container. desktopPane must already exist, because setDesktopContainer
    // sizes the wrapper from it.
    public SessionDesktop createDesktop()
    {
        SessionDesktop ret = new SessionDesktop(sessionManager);
        Container container = ret.getScrollPanel();
        if (appBgColor!=null) ret.setBackground(appBgColor);

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(BorderLayout.CENTER, container);

        setDesktopContainer(panel);

        return ret;
    }

    // The previous container is removed first, so only one container sits at layer 0. The new one
    // takes the desktop's current size and later follows it through setBounds.
    public void setDesktopContainer(Container container)
    {
        if (desktopContainer!=null) desktopPane.remove(desktopContainer);

        desktopContainer = container;

        if (appBgColor!=null) container.setBackground(appBgColor);

        container.setBounds(0, 0, desktopPane.getWidth(), desktopPane.getHeight());
        desktopPane.add(container, Integer.valueOf(0));

        if (isApplet && doPlacePanelsInBrowser) requestFocus();
    }

    public String getMessageOnExit()
    {
        return messageOnExit;
    }

    public void setMessageAtExit(String text)
    {
        messageOnExit = text;
    }

    // Reads every setting from whichever parameter source is active. It runs from the constructor
    // and again from init. VERBOSE and DEBUG only accumulate (|=); every other value is
    // overwritten. Order matters: the language is set up before the exit message is re-read.
    protected void getParameters() {

        FontManager.getInstance().initFont(getStringParameter("FONT"), true);

        // Only the exact text "true", in any case, makes the applet draggable.
        isDraggable = "true".equalsIgnoreCase(getStringParameter("draggable"));
        isDesktopLaunched = getValueParameter("DRAGGABLEAPPLET") == 1 && !isDraggable;
        useDraggableIcon = getValueParameter("dragIcon") == 1;
        // A JNLP launch switches every later parameter lookup to the command-line arguments.
        isJNLP = getValueParameter("JNLP") == 1;
        if (isJNLP) isApplet = false;
        JNLPRef = getStringParameter("jnlp_ref");

        // Tokens are split on commas or colons, so "a,b" gives two hosts. A "host:port" pair
        // cannot be written here; ports come from PORT.
        String[] a = getStringParameterArray("HOST");
        if (a != null && a.length > 0) {
            hosts = a;
        }
        int[] p = getValuesParameter("PORT");
        if (p != null && p.length > 0) {
            ports = p;
        }

        // OUTSIDE=1 opens panels in separate windows instead of in the browser page.
        if (isApplet) doPlacePanelsInBrowser = (getValueParameter("OUTSIDE") != 1);

        // Sets both the local static and the Utilities copy in one step.
        Utilities.isVerbose = isVerbose |= "1".equals(getStringParameter("VERBOSE"));
        // DEBUG:1 sets debug mode, which lets the client start on Java versions the version check refuses.
        isDebug |= "1".equals(getStringParameter("DEBUG"));

        // The format is "mode[:uri]". "1:/x.ws" gives binary mode 1 at /x.ws, and "2" gives mode 2
        // with the default URI. A mode outside 0..3, or a non-number, is logged and ignored,
        // keeping the earlier settings.
        String wsURI = getStringParameter("WS");
        if (wsURI != null && wsURI.length() > 0) {
            try {
                int i = wsURI.indexOf(':');
                String uri = defaultWebSocketURI;
                if (i > 0) {
                    uri = wsURI.substring(i + 1);
                    wsURI = wsURI.substring(0, i);
                }
                int mode = Integer.parseInt(wsURI);
                if (mode < 0 || mode > 3) throw new Exception();
                useWebSockets = mode;
                defaultWebSocketURI = uri;
                // The logged label only: 1 is binary, 2 is UTF-8 text, any other mode is the old
                // text format.
                wsURI = (useWebSockets == 1) ? "binary" : ((useWebSockets == 2) ? "UTF-8 text" : "old format UTF-8 text");
                logConsole("Using " + wsURI + " WebSocket to URI " + defaultWebSocketURI);
            } catch (Exception e) {
                logConsole("Invalid WebSocket parameter ignored: " + wsURI);
            }

        }

        // Get DRAG parameter
        int drag = getValueParameter("DRAG");
        if (drag == 1 || drag == 2) dragMode = drag;

        String dragDrop = getStringParameter("DRAGDROP");
        // When DRAGDROP is given, only "1" enables drag-and-drop; when it is absent the default
        // (enabled) stays.
        if (dragDrop != null) dragDropEnabled = dragDrop.equals("1");

        if (getValueParameter("SSL") == 1) useSSL = true;

        // setLAF acts only until one non-empty request has been accepted, so the second
        // getParameters call does not switch look-and-feel again.
        setLAF(getStringParameter("LAF"));

        printDialogOnce = getValueParameter("PRTDLG") == 1;

        // EDIT defaults to 2 when missing or out of range.
        int edit = getStringParameter("EDIT") == null ? 2 : getValueParameter("EDIT");
        editSettings = edit >= 0 && edit <= 2 ? edit : 2;

        // If the applet parameter is present and is a valid color it will override the default color.
        try {
            // A hex colour with an optional '#', for example "#336699" gives 0x336699. A missing
            // parameter fails on startsWith, and too large a value fails to parse; both fall back
            // to the look-and-feel desktop colour.
            String s = getStringParameter("APPBGCOLOR");
            if (s.startsWith("#")) s = s.substring(1);
            int i = Integer.parseInt(s, 16);
            if (i >= 0) {
                appBgColor = new Color(i);
                setBackground(appBgColor);
            }
        } catch (Exception e) {
            // Set default background color based on LAF.
            try {
                Color color = UIManager.getDefaults().getColor("Desktop.background");
                if (color != null) {
                    appBgColor = color;
                    setBackground(appBgColor);
                }
            } catch (Throwable ignore) {}
        }

        // PRTV3 applies only when panels live outside the browser. The byte cast keeps the low 8
        // bits, so 300 becomes 44.
        if (!isApplet || !doPlacePanelsInBrowser) {
            try {
                Plaf.printVer3 = (byte) Integer.parseInt(getStringParameter("PRTV3"));
            } catch (Exception e) {
                // Ignored.
            }
        }

        if ("1".equals(getStringParameter("POPMENU"))) PJPopupMenu.reverseOrder = true;

        // Language support
        LocalizedTextStrings.setup(getStringParameter("LANG"), this);

        // Reset the text that is displayed in a dialog if the server closes the connection.
        messageOnExit = LocalizedTextStrings.get(LocalizedTextStrings.communicationsFailure);

        // Reported to the server at startup and consulted when panels are moved out of the
        // browser.
        isMultipleTerminalEnabled = "1".equals(getStringParameter("MULTTERM"));

        dontUsePropertiesFile = "0".equals(getStringParameter("SAVESETTINGS"));

        // F10 "0" and F22 "0" disable those keys; isContextMenu reads noShiftF10.
        noF10 = "0".equals(getStringParameter("F10"));
        noShiftF10 = "0".equals(getStringParameter("F22"));
    }

    // Maps the aliases SYSTEM, JLF and NIMBUS, splits the rest on ':' or ',', and matches each
    // token to installed looks by display name or class name, ignoring case. For example
    // "Nimbus:Metal" tries Nimbus, then Metal, and keeps the first that installs. An empty request
    // uses the system look but leaves lafSet false, so a later call can still choose.
    protected void setLAF(String newLAF)
    {
        if (lafSet) return;

        String laf = null;
        if ("SYSTEM".equalsIgnoreCase(newLAF)) laf = UIManager.getSystemLookAndFeelClassName();
        else if ("JLF".equalsIgnoreCase(newLAF)) laf = UIManager.getCrossPlatformLookAndFeelClassName();
        else if ("NIMBUS".equalsIgnoreCase(newLAF)) laf = "Nimbus";
        else laf = newLAF;

        if (laf!=null && !laf.isEmpty()) lafSet = true;

        if (laf==null || laf.isEmpty()) laf = UIManager.getSystemLookAndFeelClassName();

        ArrayList<String> a = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(laf, ":,");
        while (st.hasMoreTokens()) {

            String lafName = st.nextToken();
            // "MAC" and the old class name both mean the installed "Mac OS X" look.
            if ("MAC".equalsIgnoreCase(lafName) || "com.sun.java.swing.plaf.mac.MacLookAndFeel".equalsIgnoreCase(lafName)) lafName = "Mac OS X";

            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {

                String className = info.getClassName();
                // Skips a class already queued, so a look named twice is tried once.
                if ((lafName.equalsIgnoreCase(info.getName()) || lafName.equalsIgnoreCase(className)) && !a.contains(className)) {
                    a.add(className);
                }
            }
        }

        for (String classname : a) {
            if (setLAFClass(classname, this, false)) {
                String name = UIManager.getLookAndFeel().getName();
                logConsole("Setting Look-and-Feel " + name + " (" + classname + ')');
                break;
            }
        }
    }

    // Installs a look-and-feel on the event thread, waiting if called from another thread. It then
    // tunes fonts and icons and refreshes every window, the option-pane root frame and the applet.
    // The one-element array carries the result out of the Runnable. It is true only if everything
    // ran; a failed install returns false at once.
    public static boolean setLAFClass(final String laf, final Applet applet, final boolean fVerbose)
    {
        final boolean[] fList = new boolean[1];
        final String LABEL_FONT_KEY = "Label.font";
        Runnable r = new Runnable() {
            public void run() {
                try {
                    UIManager.setLookAndFeel(laf);
                } catch (Exception e) {
                    if (fVerbose) System.err.println("Failed setting Look-and-Feel \"" + laf + "\": " + e);
                    return;
                }

                // Runs before the isMetalLF, isNimbusLF and isWindowsLF checks below, which read
                // Plaf's state.
                Plaf.changeUI();

                if (Plaf.isMetalLF()) {
                    // Metal LAF: use a lighter menu font.
                    Font font = UIManager.getDefaults().getFont("Menu.font");
                    // Metal only: menus get the same font in a lighter weight.
                    Map<TextAttribute, Float> attributes = Collections.singletonMap(TextAttribute.WEIGHT, TextAttribute.WEIGHT_DEMILIGHT);
                    font = font.deriveFont(attributes);
                    UIManager.put("Menu.font", font);
                    UIManager.put("MenuItem.font", font);
                }

                // On Nimbus with Java 9 or later, all menu fonts become the label size plus 4 in
                // extra-light weight, for example 12-point labels give 16-point menus.
                if (Plaf.isNimbusLF() && Plaf.isJava_9) {

                    int deltaSize = 4;
                    Font labelFont = UIManager.getDefaults().getFont(LABEL_FONT_KEY);
                    Font menuFont = UIManager.getDefaults().getFont("Menu.font");
                    Map<TextAttribute, ?> attributes = new HashMap<TextAttribute, Object>();
                    ((HashMap<TextAttribute, Object>)attributes).put(TextAttribute.SIZE, labelFont.getSize() + deltaSize);
                    ((HashMap<TextAttribute, Object>)attributes).put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_EXTRA_LIGHT);
                    menuFont = menuFont.deriveFont(attributes);
                    UIManager.put("MenuBar.font", menuFont);
                    UIManager.put("Menu.font", menuFont);
                    UIManager.put("MenuItem.font", menuFont);
                    UIManager.put("CheckBoxMenuItem.font", menuFont);
                }

                if (Plaf.isWindowsLF()) {
                    if (!Plaf.isJava_9) {
                        // Windows before Java 9: the scale is screen dpi over 96. At 144 dpi that
                        // is 1.5, so the four option-pane icons are reloaded from "<name>.png" and
                        // smoothly scaled to 48 pixels.
                        double resolution_Y = Toolkit.getDefaultToolkit().getScreenResolution() / 96.0;
                        if (resolution_Y != 1.0) {

                            int iconSize = (int)(32.0 * resolution_Y);
                            if (iconSize != 32) {
                                ClassLoader loader = Phantom.class.getClassLoader();
                                for (String iconName : Phantom.iconNames) {

                                    // Java System Icon (hand, warning etc):
                                    ImageIcon icon;
                                    URL url = loader.getResource(iconName + ".png");
                                    if (url == null || (icon = new ImageIcon(url)).getIconWidth() <= 0) System.err.println("Failed loading system icon " + iconName);
                                    else {

                                        icon.setImage(icon.getImage().getScaledInstance(iconSize, iconSize, Image.SCALE_SMOOTH));
                                        UIManager.put("OptionPane." + iconName + "Icon", icon);
                                    }
                                }
                            }
                        }
                    } else {
                        // Windows on Java 9 or later: menu fonts become the label size plus 3,
                        // extra-light.
                        int deltaSize = 3;
                        Font labelFont = UIManager.getDefaults().getFont(LABEL_FONT_KEY);
                        Font menuFont = UIManager.getDefaults().getFont("Menu.font");
                        Map<TextAttribute, ?> attributes = new HashMap<TextAttribute, Object>();
                        ((HashMap<TextAttribute, Object>)attributes).put(TextAttribute.SIZE, labelFont.getSize() + deltaSize);
                        ((HashMap<TextAttribute, Object>)attributes).put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_EXTRA_LIGHT);
                        menuFont = menuFont.deriveFont(attributes);
                        UIManager.put("MenuBar.font", menuFont);
                        UIManager.put("Menu.font", menuFont);
                        UIManager.put("MenuItem.font", menuFont);
                        UIManager.put("CheckBoxMenuItem.font", menuFont);
                    }
                }

                // The caches are emptied so colours and fonts are built again under the new look.
                ColorMapper.clearCache();
                FontManager.getInstance().resetFonts();

                // The shared option-pane frame may not be among the open windows; it is refreshed
                // separately unless the loop already met it.
                Frame rootFrame = JOptionPane.getRootFrame();

                // Changes LAF for all windows and dialogs used in the application.
                for (Window window : Window.getWindows()) {

                    SwingUtilities.updateComponentTreeUI(window);

                    if (rootFrame == window) rootFrame = null;
                }

                if (rootFrame != null) SwingUtilities.updateComponentTreeUI(rootFrame);

                if (applet != null) SwingUtilities.updateComponentTreeUI(applet);

                fList[0] = true;
            }
        };

        if (EventQueue.isDispatchThread()) r.run();
        else {
            try {
                EventQueue.invokeAndWait(r);
            } catch (Throwable e) {
                e.printStackTrace(System.err);
            }
        }

        return fList[0];
    }

    // Loads Java deployment settings and logs only a failure. A false return logs the bare
    // message; an exception adds its stack trace. Then the authenticator is created, HTTP
    // tunnelling is enabled only when WebSockets are off and HTTP is "1", and the PROXY parameter
    // is applied.
    private void initDeployData() {

        String failure = null;
        try {
            setConnectText("Java deployment");
            if (!ControlPanel.initDeployData(this)) failure = "";
        } catch (Throwable e) {
            failure = ": " + Utilities.getStackTrace(e);
        }
        if (failure != null) logConsole("Failed loading Java deployment properties" + failure);

        auth = new Auth(this);
        httpTunneling = (useWebSockets == 0 && "1".equals(getStringParameter("HTTP")));
        ControlPanel.processProxyParam(this, getStringParameter("PROXY"), isApplet, isVerbose);
    }

    // Main startup sequence; it runs on the init thread for applets and on the main thread for
    // desktop runs. It builds the session manager, then either links the direct interface or shows
    // the connect window, checks the platform and connects to the server. Last, it installs the
    // custom focus manager on the event thread.
    protected void initStuff(Container container) {

        Plaf.initializeLAF();

        JRootPane rootPane = getRootPane();

        // If user wants to activate the client as a draggable program we
        // will not add the JFC-panel into the applet and place any panel
        // into the browser.
        if (isDesktopLaunched) {
            // A desktop launch hides the applet's own root pane and switches to desktop mode, so
            // panels open in their own windows.
            container = null;
            doPlacePanelsInBrowser = false;
            isApplet = false;
            desktopPane = null;
            rootPane.removeAll();
            rootPane.setVisible(false);
        } else {
            rootPane.setVisible(true);
        }

        try {
            // A raised priority is only attempted; a SecurityException leaves the priority as it
            // is.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        } catch (SecurityException e) {}

        initContainer = container;

        sessionManager = createSessionManager(container, doPlacePanelsInBrowser);

        // Completes the desktop pane that createAppletDesktopPane built before a session manager
        // existed.
        if (desktopPane != null) desktopPane.setSessionManager(sessionManager);

        if (directInterface != null) {
            directInterface.setSessionManager(getSessionManager());
            // Painting and mouse handling of terminal windows are routed to the embedding host's
            // handlers.
            TerminalWindow.setPaintExit(directInterface.getFieldPainter());
            TerminalWindow.setMouseExit(directInterface.getMouseHandler());
            createDirectConnection();
            initDeployData();

        } else {
            setupConnectPanel(false);
            initDeployData();

            // DEBUG lets the client run where these checks would refuse it.
            if (!isDebug) {
                if (Plaf.isWin11) {
                    exitMessage("ZendaTec does not support this Windows version. Press OK to exit.");
                    return;
                }

                if (Plaf.javaVer > 12) {
                    exitMessage("ZendaTec Client does not support this Java version, only Java versions 7 through 12 are fully supported.");
                    return;
                }
            }

            if (Plaf.isMac && (!isApplet || isDesktopLaunched)) {

                // When more than one default icon exists, the second one is given to the macOS
                // application.
                ImageIcon icon = Phantom.defaultIcon;
                if (defaultIcons != null && defaultIcons.size() > 1) icon = defaultIcons.get(1);

                plafMac = PlafMac.initMacApp(icon != null ? icon.getImage() : null, this, REQ_ABOUT | REQ_QUIT);
            }

            // Blocks this thread through every connection attempt; on total failure it shows a
            // dialog and exits.
            connectToServer();
        }

        Runnable r = new Runnable() {
            public void run() {
                try {
                    FocusManager.setCurrentManager(new PFocusManager(Phantom.this));
                } catch (Throwable t) {
                    // If installing the focus manager throws, a message box is shown and the
                    // client exits.
                    sessionManager.messageBox(false, 4, 1, "Insufficient applet authorization", "The client applet does not have sufficient Java privileges to run. Please close the browser and correct the problem.", false);
                    exitMessage(null);
                }
            }
        };

        if (SwingUtilities.isEventDispatchThread()) {
            r.run();

        } else {
            try {
                SwingUtilities.invokeAndWait(r);
            } catch (Exception ignore) {}
        }
    }

    protected SessionManager createSessionManager(Container container, boolean doPlacePanelsInBrowser)
    {
        return new SessionManager(this, container, doPlacePanelsInBrowser);
    }

    protected JFrame createConnectFrame(boolean isReconnect) {

        return new JFrame(LocalizedTextStrings.get(isReconnect ? LocalizedTextStrings.reconnectTitle : LocalizedTextStrings.connectTitle));
    }

    // Stops any reconnect countdown, disposes the window and ends the JVM; a failing System.exit
    // is ignored, so the caller continues.
    protected void disposeConnectFrame(Window window)
    {
        stopReconnectTimer();
        window.setVisible(false);
        window.dispose();
        try {
            //noinspection CallToSystemExit
            System.exit(0);
        } catch (Throwable t) {
            // ignored
        }
    }

    private static void addToLayout(Component c, JPanel panel, GridBagLayout gb, GridBagConstraints constraints)
    {
        gb.setConstraints(c, constraints);
        panel.add(c);
    }

    // A negative value sets the bar to its absolute value, and a positive one adds to the current
    // value. For example 0 then setProgress(10) gives 10, setProgress(5) gives 15, and
    // setProgress(-40) gives 40. The first call switches the bar from indeterminate; nothing
    // happens before a bar exists.
    @SuppressWarnings({"SuspiciousNameCombination"})
    void setProgress(final int progress) {

        Runnable r = new Runnable() {
            public void run() {
                JProgressBar bar = progressBar;
                if (bar != null) {
                    if (bar.isIndeterminate()) bar.setIndeterminate(false);
                    bar.setValue(progress < 0 ? -progress : bar.getValue() + progress);
                }
            }
        };

        if (SwingUtilities.isEventDispatchThread()) {
            r.run();

        } else {
            try {
                SwingUtilities.invokeAndWait(r);
            } catch (Exception ignore) {}
        }
    }

    int getProgress() {
        JProgressBar bar = progressBar;
        return bar != null ? bar.getValue() : 0;
    }

    // Builds the connect window on the event thread, waiting for it to finish. Applets in the
    // browser get an internal frame at the modal layer that starts hidden at zero size. Otherwise
    // a 350-pixel-wide JFrame is centred on the desktop. Its height is the desktop height minus
    // 50, at least 50: on a 1080-high desktop at y 0 that gives 1030 high at y 25.
    private void setupConnectPanel(final boolean isReconnect)
    {
        Runnable r = new Runnable() {

            public void run() {

                Window w = null;
                if (isApplet && doPlacePanelsInBrowser) {

                    //noinspection SpellCheckingInspection
                    JInternalFrame f = new JInternalFrame("", false, false, false, false) {

                        @Override public Container getTopLevelAncestor() {

                            // Must always return null in order to prevent close method
                            // from always being called - otherwise we won't get focus.
                            return null;
                        }
                    };

                    connectFrame = f;
                    f.getContentPane().setLayout(new BorderLayout());
                    f.getContentPane().add(BorderLayout.CENTER, createConnectPanel(true, isReconnect));

                    if (appBgColor != null) {
                        f.getContentPane().setBackground(appBgColor);
                        f.setBackground(appBgColor);
                        ((JComponent)f.getContentPane()).setOpaque(false);
                        ((JComponent)f).setOpaque(false);
                    }

                    // Asks the look-and-feel to draw the frame in dialog style.
                    f.putClientProperty("JInternalFrame.frameType", "optionDialog");
                    f.setVisible(false);
                    f.addVetoableChangeListener(Phantom.this);
                    f.setBounds(new Rectangle());
                    desktopPane.add(f, JLayeredPane.MODAL_LAYER);

                } else {

                    connectFrame = createConnectFrame(isReconnect);
                    w = (Window)connectFrame;

                    Container contentPane = ((JFrame)w).getContentPane();
                    ((JFrame)w).setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                    ((JFrame)w).addWindowListener(new ConnectWindowCloseListener(new ConnectFrameTask(Phantom.this, isReconnect)));
                    ((JFrame)w).setIconImages(getDefaultImages());


                    contentPane.add(BorderLayout.CENTER, createConnectPanel(true, isReconnect));

                    // Nimbus gets the desktop colour first, and APPBGCOLOR then overrides it when
                    // given.
                    if (Plaf.isNimbusLF()) ((JFrame)w).setBackground(UIManager.getDefaults().getColor("Desktop.background"));
                    if (appBgColor != null) {
                        contentPane.setBackground(appBgColor);
                        ((JFrame)w).setBackground(appBgColor);
                    }

                    try {
                        ((JFrame)w).setAlwaysOnTop(true);
                    } catch (Exception ignore) {}

                    Rectangle desktopBounds = Plaf.getDesktopBounds(null);
                    JRootPane rootPane = ((JFrame)w).getRootPane();
                    int preferredHeightMax = Math.max(50, desktopBounds.height - 50);
                    // The root pane gets the same size as the frame set below, before the frame is
                    // shown.
                    rootPane.setBounds(0, 0, 350, preferredHeightMax);

                    ((JFrame) w).setBounds((desktopBounds.width - 350) / 2 + desktopBounds.x, (desktopBounds.height - preferredHeightMax) / 2 + desktopBounds.y, 350, preferredHeightMax);

                    Phantom.this.showConnectFrame(w);
                }

                // In the internal-frame case w is still null, so the window holding the connect
                // label is repainted instead.
                if (w == null) w = SwingUtilities.getWindowAncestor(connectText);
                if (w != null) w.repaint();
            }
        };

        if (SwingUtilities.isEventDispatchThread()) {
            r.run();

        } else {
            try {
                SwingUtilities.invokeAndWait(r);
            } catch (Exception ignore) {}
        }
    }

    // Forces a real window in front: always-on-top while it is shown and focused, then off again
    // so it does not stay above other programs.
    protected void showConnectFrame(Container frame)
    {
        Window window = null;
        if (frame instanceof Window) {
            window = (Window)frame;
            try {
                window.setAlwaysOnTop(true);
            } catch (Throwable t) {
                // ignored
            }
        }

        frame.setVisible(true);

        if (window != null) {

            window.toFront();
            window.requestFocus();
            try {
                window.setAlwaysOnTop(false);
            } catch (Throwable t) {
                // ignored
            }
        }
    }

    // Used for the About request: the connect panel without progress bar in its own window. The
    // height is the preferred height (at least 20) plus 48, capped at desktop height minus 50; for
    // example 200 gives 248.
    private void showSplashWindow() {

        JFrame frame = new JFrame(Utilities.PROGRAM_NAME_CLIENT);
        try {
            frame.setAlwaysOnTop(true);
        } catch (Exception ignore) {}

        Container container = frame.getContentPane();

        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        container.add(BorderLayout.CENTER, createConnectPanel(false, false));
        int maxHeight = container.getPreferredSize().height;

        Rectangle desktopBounds = Plaf.getDesktopBounds(null);
        maxHeight = Math.min(Math.max(20, maxHeight) + 16 * 3, desktopBounds.height - 50);

        frame.setBounds((desktopBounds.width - 350) / 2 + desktopBounds.x, (desktopBounds.height - maxHeight) / 2 + desktopBounds.y, 350, maxHeight);
        frame.setVisible(true);
        frame.toFront();

        frame.repaint();
    }

    // About shows the splash window. Quit while a standalone connect window is open disposes it,
    // which ends the JVM. Quit with an internal connect frame is refused. Otherwise the active
    // panel is asked to close and the quit is reported as in progress; with no panel it is
    // refused. Unknown ids return RC_ERROR.
    public int handleRequest(int id, PlafMac plafMac)
    {
        switch (id) {
            case REQ_ABOUT:

                // Reuse connect frame for the About action
                showSplashWindow();
                return RC_OK;

            case REQ_QUIT:
                if (connectFrame != null) {
                    if (connectFrame instanceof Window) {
                        disposeConnectFrame((Window)connectFrame);
                        connectFrame = null;
                    } else {
                        return RC_QUIT_CANCEL; // cancel close
                    }

                    exitMessage(null);

                    return RC_QUIT_OK;
                }

                PPanel panel = findActivePanel();
                if (panel == null) return RC_QUIT_CANCEL;
                panel.onCloseWindow();

                return RC_QUIT_IN_PROGRESS;

            default:
                return RC_ERROR;
        }
    }

    // Lays out a vertical column where each GridBag row spans the full width. The rows are a
    // spacer, the logo from LOGO or the shared logo, another spacer, the status label, the two
    // program-info lines, and, with a progress bar, the SSL icon on the label plus the bar. The
    // panel paints its own vertical gradient.
    @SuppressWarnings({"NumericCastThatLosesPrecision"})
    final JPanel createConnectPanel(boolean addProgressBar, boolean isReconnect) {

        GridBagLayout g = new GridBagLayout();
        JPanel panel = new JPanel(g)
        {

            @Override public void paintComponent(Graphics graphics)
            {
                int height = getHeight();
                Rectangle rectangle = new Rectangle(0, 0, getWidth(), height);
                // The gradient runs from the darker colour at the top to the lighter one at the
                // bottom of the panel.
                GradientPaint paint = new GradientPaint(0, 0, new Color(0x798ba5), 0, height, new Color(0xdee3e9));
                Graphics2D g = (Graphics2D)graphics;
                g.setPaint(paint);
                g.fill(rectangle);
            }

        };

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;

        double imageScaling_Y = imageManager.getScaleY();
        double imageScaling_X = imageManager.getScaleY();
        // The gap below the logo area is 32 pixels scaled. When a logo is shown the small gap (14
        // scaled) is used instead; at scale 1.5 that is 48 or 21.
        int verticalSpacing = (int) (32.0 * imageScaling_X);

        ImageIcon image = null;
        String logoparam = getStringParameter("LOGO");
        if (logoparam != null && logoparam.length() > 0) {
            image = imageManager.getImage(logoparam, false);
        }

        if (image == null || image.getIconHeight() <= 0) {
            image = npLogo;
        }

        final int smallSpacing = (int) (14.0 * imageScaling_X);

        // With no image both gaps stay at the large spacing, keeping the text lower in the window.
        if (image != null && image.getIconHeight() >= 0) {
            verticalSpacing = smallSpacing;
            addToLayout(Box.createVerticalStrut(verticalSpacing), panel, g, c);
            JLabel label = new JLabel(image, SwingConstants.CENTER);
            label.setVerticalTextPosition(SwingConstants.TOP);
            addToLayout(label, panel, g, c);
        }
        addToLayout(Box.createVerticalStrut(verticalSpacing), panel, g, c);

        FontManager fontManager = FontManager.getInstance();
        if (addProgressBar) {

            // Connecting message
            connectText = new JLabel(LocalizedTextStrings.get(isReconnect ? LocalizedTextStrings.reconnecting : LocalizedTextStrings.loading), SwingConstants.CENTER) {

                @Override public Dimension getPreferredSize() {
                    Dimension dim = super.getPreferredSize();
                    // A fixed preferred width of 400 scaled pixels, 800 at scale 2, so changing
                    // status text never resizes the panel.
                    return new Dimension((int)(400.0 * imageScaling_Y), dim.height);
                }
            };

            connectText.setFont(fontManager.getFont(20492));
            connectText.setForeground(Color.darkGray);
            addToLayout(connectText, panel, g, c);
            addToLayout(Box.createVerticalStrut(smallSpacing), panel, g, c);
        }

        // Product and copyright lines
        String info = getAppletInfo().replace("(R)", "\u00ae").replace("(C)", "\u00a9");
        int lineEnd = info.indexOf('\r');
        JLabel l = new JLabel(info.substring(0, lineEnd), SwingConstants.CENTER);
        l.setFont(fontManager.getFont(16396));
        l.setForeground(Color.gray);
        addToLayout(l, panel, g, c);

        //noinspection SpellCheckingInspection
        int borderSpacing = (int) (2.0 * imageScaling_X);
        addToLayout(Box.createVerticalStrut(borderSpacing), panel, g, c);

        l = new JLabel(info.substring(lineEnd + 2), SwingConstants.CENTER);
        l.setFont(fontManager.getFont(16393));
        l.setForeground(Color.gray);
        addToLayout(l, panel, g, c);
        if (addProgressBar) {

            if (useSSL) {
                // The lock icon comes from the class path when present, otherwise from the image
                // manager.
                URL url = getClass().getClassLoader().getResource("cssl.png");
                connectText.setIcon(url != null ? imageManager.getImage(url) : imageManager.getImage("cssl.png", false));
            }

            // Empty space between copyright message and progress bar
            addToLayout(Box.createVerticalStrut(smallSpacing), panel, g, c);

            // Progress bar
            progressBar = new JProgressBar(0, 100) {

                @Override public Dimension getPreferredSize() {
                    Dimension dim = super.getPreferredSize();
                    // The bar is at least as tall as the small spacing.
                    dim.height = Math.max(dim.height, smallSpacing);
                    return dim;
                }
            };

            // Spins until the first setProgress call gives it real values.
            progressBar.setIndeterminate(true);
            addToLayout(progressBar, panel, g, c);

            // Empty space below progress bar
            addToLayout(Box.createVerticalStrut((int)(8.0 * imageScaling_Y)), panel, g, c);
        }

        return panel;
    }

    // Updates the browser status line (applets only, prefixed with any connect title) and the
    // connect label. Any error is ignored, and a missing label is skipped, so this can be called
    // from any thread at any stage.
    public void setConnectText(String message)
    {
        try {
            if (isApplet) {
                showStatus(connectTitle != null ? connectTitle + " - " + message : message);
            }

            JLabel connectText = this.connectText;
            if (connectText != null) {

                connectText.setText(message);
                connectText.setToolTipText(message);
            }
        } catch (Exception ignore) {}
    }

    // Needs an open connect window: anything other than a JFrame is treated as an internal frame.
    public void addConnectTitle(String title)
    {
        connectTitle = title;
        title = LocalizedTextStrings.get(LocalizedTextStrings.connectTitle) + " - " + connectTitle;
        if (connectFrame instanceof JFrame) {
            ((JFrame)connectFrame).setTitle(title);
        } else {
            ((JInternalFrame)connectFrame).setTitle(title);
        }
    }

    // Reads the field once so a concurrent caller cannot stop a timer twice or stop a newer one.
    private void stopReconnectTimer()
    {
        Timer timer = reconnectTimer;
        if (timer != null) {
            timer.stop();
            reconnectTimer = null;
        }
    }

    // Pause between failed reconnect attempts, in milliseconds.
    private static final long RECONNECT_DELAY = 4000L;

    // Created by createConnectPanel and read by setProgress, getProgress and the reconnect
    // countdown.
    private JProgressBar progressBar;
    private Timer reconnectTimer;
    // Set by the first exitMessage0 call; later calls and the shutdown hook then skip their exit
    // work.
    private boolean exitStarted;
    private boolean messageBoxShowing;
    // Set while a non-event thread waits on an in-browser message frame, so stop can release it.
    private JInternalFrame messageFrame;
    private PPanel currentPanel;
    boolean isReallyStarted;
    // The last frame made by placePanelInFrame, used as owner of the next one so detached panels
    // stay grouped.
    private Container freeFrame;
    private PPanel dragPanel;

    // Stops any countdown, then on the event thread hides and disposes the connect window or
    // internal frame. It clears connectFrame and connectText, so later setConnectText calls do
    // nothing and doReconnect may open a new window.
    public void removeConnectWindow() {

        stopReconnectTimer();
        Runnable r = new Runnable() {
            public void run() {

                if (isApplet && isVisible()) showStatus(connectTitle != null ? connectTitle : "");

                if (connectFrame != null) {

                    if (connectFrame instanceof Window) {
                        ((Window)connectFrame).setVisible(false);
                        ((Window)connectFrame).dispose();
                    } else {

                        ((JInternalFrame) connectFrame).dispose();

                        desktopPane.remove((JInternalFrame) connectFrame);
                        desktopPane.repaint();
                    }

                    connectFrame = null;
                    connectText = null;
                }
            }
        };

        if (SwingUtilities.isEventDispatchThread()) {
            r.run();

        } else {
            try {
                SwingUtilities.invokeAndWait(r);
            } catch (Exception ignore) {}
        }
    }
    private boolean lafSet;

    private void connectToServer() {
        createSocket(null);
    }

    public void redirectSocket(String newHost)
    {
        redirectedHostPort = getHost() + ':' + getPort();
        int i = newHost.lastIndexOf(':');
        hosts = new String[] { newHost.substring(0, i) };
        ports = new int[] { Integer.parseInt(newHost.substring(i + 1)) };
        hostIndex = 0;
        String message = "Load balance redirection to " + newHost;
        logConsole(message);
        if (createSocket(message)) {
            if (imageManager != null) imageManager.setResourceURL(getStringParameter("RESURL"));
        }
    }

    // Tries host/port pairs from hostIndex on. Hosts {a,b,c} with ports {789} give a:789, b:789,
    // c:789; hosts {a,b} with ports {1,2} give a:1, b:2; hosts {a,b} with ports {1,2,3} are
    // rejected. hostIndex only grows, so a later call carries on with the next backup. The first
    // success sends the startup transaction and returns true. If all fail, a dialog lists the
    // errors and the client exits.
    @SuppressWarnings({"CallToThreadDumpStack"})
    public boolean createSocket(String errorText) {

        // Allow one or multiple socket definitions.
        // The rule is to walk through both lists until we run out of data for one of them and then continue to use the last entry for that list.
        int nrHosts = hosts.length, nrPorts = ports.length;
        if (nrHosts != nrPorts && nrHosts != 1 && nrPorts != 1) {
            exitMessage(LocalizedTextStrings.get(LocalizedTextStrings.paramError));
            return false;
        }

        int nrSockets = Math.max(nrHosts, nrPorts);
        // A caller's reason gets a full stop unless it already ends with '!' or '.', and is added
        // to the earlier errors; a null reason starts a fresh error list.
        if (errorText != null) {

            if (!errorText.endsWith("!") && !errorText.endsWith("."))
                errorText += '.';
            connectionErrors += errorText + "\n\n";
        } else {
            connectionErrors = "";
        }

        // Any earlier connection is ended before a new one is opened.
        trySendingEndConversation();
        // The first pair is labelled as the main server, any later pair as a backup.
        String connectText = LocalizedTextStrings.get(hostIndex == 0 ? LocalizedTextStrings.contactingServer : LocalizedTextStrings.contactingBackupServer);
        while (hostIndex < nrSockets) {

            String host = hosts[Math.min(hostIndex, nrHosts - 1)];
            int port = ports[Math.min(hostIndex, nrPorts - 1)];
            ++hostIndex;

            String hostport = host + ':' + port;
            String error = null;

            connectionErrors += LocalizedTextStrings.get(LocalizedTextStrings.server) + " \"" + hostport + "\": \n";

            try {
                // Connecting message
                setConnectText(connectText + " - " + hostport);
                logConsole(connectText + ' ' + hostport);

                // Connect to server
                socket = new PSocket(host, port, this, useSSL, true);
                setConnectText(LocalizedTextStrings.get(LocalizedTextStrings.loadingApplication));
                logConsole("Connected to " + hostport);
                // Together with the later setProgress(5) the bar reaches 15 once the startup
                // transaction is sent.
                setProgress(10);

                // Check for Direct Data Exchange
                String dde = getStringParameter("DDE");
                if (dde != null) {
                    int len = dde.length();
                    // DDE names longer than eight characters, or empty, are ignored.
                    if (len > 0 && len <= 8) ddeName = dde;
                }

                // Check for application to start
                String ap = getStringParameter("APP");
                char uh = 0;

                // Check if the uh is a valid letter
                String s = getStringParameter("HOSTID");
                // Only a single character counts and it is upper-cased, so "b" becomes 'B';
                // otherwise 0 is sent.
                if (s != null && s.length() == 1) {
                    uh = s.toUpperCase().charAt(0);
                }

                // Initiate client logic in server
                imageManager.setResourceURL(getStringParameter("RESURL"));
                initiateServer(ap, uh);
                setProgress(5);
                return true;

            } catch (IOException e) {
                error = e.toString();

            } catch (SecurityException e) {
                error = Utilities.getStackTrace(e);
            }

            connectText = LocalizedTextStrings.get(LocalizedTextStrings.contactingBackupServer);
            connectionErrors += LocalizedTextStrings.get(LocalizedTextStrings.error) + ": " + error + ".\n\n";
        }

        showMessageDialog(initContainer, LocalizedTextStrings.get(LocalizedTextStrings.communicationsFailure1) + "\n\n" + connectionErrors + LocalizedTextStrings.get(LocalizedTextStrings.communicationsFailure2), LocalizedTextStrings.get(LocalizedTextStrings.connectTitle), JOptionPane.WARNING_MESSAGE);
        exitMessage(null);
        return false;
    }

    // Same startup as the socket path, but transactions are queued to the embedding host through a
    // TransactionSender; no network is involved.
    public boolean createDirectConnection() {

        directConnection = new TransactionSender(directInterface);

        // Check for Direct Data Exchange
        String dde = getStringParameter("DDE");
        if (dde != null) {
            int len = dde.length();
            if (len > 0 && len <= 8) ddeName = dde;
        }

        // Check for application to start
        String ap = getStringParameter("APP");
        char uh = 0;

        // Check if the uh is a valid letter
        String s = getStringParameter("HOSTID");
        if (s != null && s.length() == 1) {
            uh = s.toUpperCase().charAt(0);
        }

        // Initiate client logic in server
        imageManager.setResourceURL(getStringParameter("RESURL"));
        initiateServer(ap, uh);
        return true;
    }

    public Applet getPhantomApplet() {
        return this;
    }

    public URL getPhantomCodeBase() {
        return codeBase;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    PSocket getSocket() {
        return socket;
    }

    public void sendTransaction(Transaction trn) {
        sendTransaction(trn, false);
    }

    // In direct mode the transaction is queued. Otherwise the socket send time is recorded for
    // checkInactivity, and the data is either sent now or queued on the socket. Without a socket
    // the transaction is dropped.
    void sendTransaction(Transaction trn, boolean fAndFlush) {

        if (directInterface != null) {
            directConnection.enqueue(trn);

        } else {
            PSocket socket = this.socket;
            if (socket != null) {
                lastActivityTime = System.currentTimeMillis();
                if (fAndFlush) {
                    socket.sendNow(trn, true);
                } else {
                    socket.send(trn);
                }
            }
        }
    }

    // Default hook that returns the transaction as given.
    protected Transaction getSendTransaction(Transaction trn) {
        return trn;
    }

    public ImageManager getImageManager() {
        return imageManager;
    }

    void exitSecurityMessage(String text) {
        String message = "The Client cannot start due to security restrictions in the Java environment!";
        if (text != null) message += "\n\nDetails: " + text;
        exitMessage(message);
    }

    // Only the first exit in desktop mode, with a zero exit value from the trace hook, reaches
    // System.exit; macOS support is told first. Applets and repeated calls only do the
    // exitMessage0 work.
    public void exitMessage(String text) {

        if (exitMessage0(text) == 0 && !isApplet) {

            if (plafMac != null) plafMac.exiting();
            try {
                System.exit(0);
            } catch (Throwable t) {
                // ignored
            }
        }
    }

    // A layout that stacks the children top to bottom at their preferred sizes, centred both ways.
    // In a 400x300 panel, children of 100x50 and 200x20 total 70 high, so y starts at 115. The
    // first goes at x 150, the second at x 100, y 165.
    protected JPanel createAppletPanel()
    {
        return new JPanel(new LayoutManager() {

            public void addLayoutComponent(String name, Component comp) {}

            public Dimension minimumLayoutSize(Container parent) {
                return new Dimension(0, 0);
            }

            public Dimension preferredLayoutSize(Container parent) {
                return parent.getPreferredSize();
            }

            public void removeLayoutComponent(Component comp) {}

            public void layoutContainer(Container parent) {

                int maxWidth = 0;
                int totalHeight = 0;
                for (Component c : parent.getComponents()) {

                    Dimension dim = c.getPreferredSize();
                    maxWidth = Math.max(maxWidth, dim.width);
                    totalHeight += dim.height;
                }

                int x;
                int y = (parent.getHeight() - totalHeight) / 2;
                int pw = parent.getWidth();

                for (Component c : parent.getComponents()) {

                    Dimension dim = c.getPreferredSize();
                    int width = dim.width;
                    int height = dim.height;

                    x = (pw - width) / 2;

                    c.setBounds(x, y, width, height);
                    y += height;
                }
            }
        });
    }

    // Shows the shared logo, or else the default icon, an 8-pixel scaled gap and the given label
    // in grey; the panel takes the applet's current size.
    protected JPanel createImagePanel(JLabel logo, boolean imageFirst)
    {
        JPanel p = createAppletPanel();

        Icon image = npLogo != null && npLogo.getIconWidth() > 0 ? npLogo : defaultIcon;
        int imageVGap = (int)(8.0 * imageManager.getScaleY());
        p.add(new JLabel(image));
        p.add(Box.createVerticalStrut(imageVGap));

        logo.setFont(FontManager.getInstance().getFont(20492));
        logo.setForeground(Color.gray);

        if (appBgColor != null) p.setBackground(appBgColor);

        p.add(logo);

        p.setSize(getSize());
        return p;
    }

    // Shuts the client down once: any later call returns 1 at once. It ends the conversation,
    // stops the direct sender, closes jars, shows a given message, removes the connect window and
    // lets the trace hook choose the exit value. Desktop runs then dispose of all panels. Applets
    // replace their content with a no-connection panel on the event thread, or end the JVM if the
    // applet was dragged out of the browser.
    protected int exitMessage0(String message)
    {
        if (exitStarted) return 1;
        exitStarted = true;

        PFocusManager.clearSelectedMenuPath();

        try {
            trySendingEndConversation();
        } catch (Throwable t) {
            t.printStackTrace(System.err);
        }

        if (directConnection != null) directConnection.stop();

        if (exiting) return 1;
        int exitValue = 0;

        exiting = true;
        imageManager.closeJars();


        // The message is shown for desktop runs, or for an applet that is still visible, after
        // being logged.
        if (message != null && (!isApplet || isVisible())) {
            logConsole('\n' + message);
            showMessageDialog(initContainer, message, LocalizedTextStrings.get(LocalizedTextStrings.exitTitle), JOptionPane.ERROR_MESSAGE);
        }

        removeConnectWindow();

        // If there is an exit event handler, call that.
        if (traceInterface != null) {

            exitValue = traceInterface.onExit(message);
        }

        if (!isApplet) {
            try {
                sessionManager.disposeOfPanels();
            } catch (Throwable t) {
                // ignored
            }

        } else {

            final int finalExitValue = exitValue;

            Runnable r = new Runnable() {
                public void run() {
                    try {
                        // Panels in separate windows are disposed; panels inside the browser go
                        // away with the replaced content pane.
                        if (!doPlacePanelsInBrowser) sessionManager.disposeOfPanels();
                    } catch (Throwable t) {
                        // ignored
                    }

                    desktopPane = null;
                    desktopContainer = null;

                    // After a drag out of the browser the client runs in its own windows, so the
                    // JVM is ended with the chosen value.
                    if (isDraggable && dragInitialized) {
                        try {
                            // Attempt to shutdown the Client cleanly.
                            //noinspection CallToSystemExit
                            System.exit(finalExitValue);
                        } catch (Throwable t) {
                            // ignored
                        }
                    }

                    setContentPane(createImagePanel(new JLabel(LocalizedTextStrings.get(LocalizedTextStrings.noConnection)), true));
                    GlassPane.setWaitCursor(Phantom.this, false);
                }
            };

            // Off the event thread the swap is only queued, so this method returns before the new
            // content appears.
            if (EventQueue.isDispatchThread()) r.run();
            else {
                EventQueue.invokeLater(r);
            }
        }

        return exitValue;
    }

    // Returns false when the server left no reconnect string. The string's first comma-separated
    // field is a number of seconds, and two are taken off: "30,abc" gives a 28-second countdown.
    // The connect window shows a bar counting down once a second while a daemon thread keeps
    // trying. If a window is already open, only true is returned.
    boolean doReconnect()
    {
        if (sessionManager == null || sessionManager.reconnectString == null) {
            return false;
        }

        if (connectFrame == null) {
            final long startTime = System.currentTimeMillis();

            sessionManager.setLock();
            setupConnectPanel(true);

            String re = sessionManager.reconnectString;
            int i = re.indexOf(',');

            final int timeout = Integer.parseInt(re.substring(0, i)) - 2;
            // setupConnectPanel has finished on the event thread by now, so progressBar is the new
            // reconnect bar.
            progressBar.setIndeterminate(false);
            progressBar.setMinimum(0);
            progressBar.setMaximum(timeout);
            progressBar.setValue(timeout);

            // Count down once a second; give up when the time is out.
            reconnectTimer = new Timer(1000, new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {

                    JProgressBar bar = progressBar;
                    if (bar == null) {
                        stopReconnectTimer();
                        return;
                    }

                    int progress = bar.getValue() - 1;
                    // Gives up when the bar would go below zero or the wall-clock time passes the
                    // timeout, whichever comes first.
                    if (progress < 0 || System.currentTimeMillis() - startTime > (long)timeout * 1000L) {

                        stopReconnectTimer();
                        exitMessage(LocalizedTextStrings.get(LocalizedTextStrings.cantReconnect));
                    } else {

                        bar.setValue(progress);
                    }
                }
            });
            reconnectTimer.start();

            Runnable r = new Runnable() {
                public void run() {
                    trySendingEndConversation();

                    // The timer's running state is the shared stop signal: the countdown,
                    // removeConnectWindow and a success all end it.
                    Timer timer = reconnectTimer;
                    while (timer.isRunning()) {
                        long start = System.currentTimeMillis();
                        try {

                            String host = getHost();
                            int port = getPort();
                            logConsole("Reconnect: attempting to contact server " + host + ':' + port);

                            PSocket socket = new PSocket(host, port, Phantom.this, useSSL, false);
                            // Published at once so trySendingEndConversation and exit code can
                            // reach the new connection.
                            Phantom.this.socket = socket;
                            // The countdown may have expired during the connect, so the new socket
                            // is dropped instead of used.
                            if (!timer.isRunning()) {
                                Phantom.this.socket = null;
                                socket.close();
                                break;
                            }

                            Transaction trn = new Transaction();
                            // The reconnect request (code 51) carries the string the server gave
                            // earlier and is flushed at once.
                            trn.appendByte(51);
                            trn.appendString(sessionManager.reconnectString);
                            socket.sendNow(trn, true);

                            if (!timer.isRunning()) {
                                Phantom.this.socket = null;
                                socket.close();
                                break;
                            }
                            // Success only stops the countdown; the window stays until
                            // sessionReconnected removes it.
                            timer.stop();
                            break;

                        } catch (IOException e) {

                            PSocket socket = Phantom.this.socket;
                            if (socket != null) {
                                Phantom.this.socket = null;
                                socket.close();
                            }

                            // Attempts are paced: if a failure took under half the delay, the
                            // thread sleeps the rest. A failure after 500 ms sleeps 3500 ms, one
                            // after 3 s retries at once.
                            long delay = System.currentTimeMillis() - start;
                            if (delay < RECONNECT_DELAY/2) {
                                try {
                                    Thread.sleep(RECONNECT_DELAY - delay);
                                } catch (Exception ignore) {}
                            }

                        } catch (Throwable t) {
                            // Any other error is logged and ends the client.
                            logInternalProgramError(t);
                            exitMessage(LocalizedTextStrings.get(LocalizedTextStrings.cantReconnect) + ": " + t);
                            break;
                        }
                    }
                }
            };
            Thread t = new Thread(r, "Reconnect");
            t.setDaemon(true);
            t.start();
        }

        return true;
    }

    void sessionReconnected()
    {
        logConsole("Reconnect successful with server " + getHost() + ':' + getPort());
        removeConnectWindow();
    }

    // Builds the startup transaction. It holds code 1, a long 6, the host id byte, the application
    // name, Java version and vendor, OS name and version, and a flag byte: 1 for applet, 4 for
    // JNLP, so a JNLP desktop run sends 4. Then come key=value strings ended by an empty string, a
    // zero short, name/value pairs from USERVAR ended by an empty string, and the font names ended
    // by an empty string.
    protected void initiateServer(String ap, int h) {
        Transaction trn = new Transaction();

        trn.appendByte(1);
        trn.appendLong(6);
        trn.appendByte(h);
        trn.appendString(ap != null ? ap : "");
        trn.appendString(Plaf.javaVersion);
        trn.appendString(System.getProperty("java.vendor"));
        trn.appendString(System.getProperty("os.name"));
        trn.appendString(System.getProperty("os.version"));
        int cApplet = 0;
        if (isApplet) cApplet |= 1;
        if (isJNLP) cApplet |= 4;
        trn.appendByte(cApplet);
        String prefix = "zendatec";
        Rectangle screenRect = Plaf.getScreenRect();
        // For example "zendatec.client.screenresolution=0,0,1920,1080".
        trn.appendString(prefix + ".client.screenresolution=" + screenRect.x + "," + screenRect.y + "," + screenRect.width + "," + screenRect.height);
        trn.appendString(prefix + ".client.version=" + "6.90 (Build 6975)");
        trn.appendString(prefix + ".resource.url=" + imageManager.getResourceURL());
        trn.appendString(prefix + ".server.host=" + getHost() + ':' + getPort());
        // Only sent after a load-balance redirect, naming the server that redirected.
        if (redirectedHostPort != null) trn.appendString(prefix + ".server.redirected=" + redirectedHostPort);
        if (isMultipleTerminalEnabled) trn.appendString(prefix + ".client.multiple.terminal=1");

        try {
            Properties prop = System.getProperties();
            // Every JVM system property follows as key=value. A property, or the whole list, that
            // security forbids reading is skipped.
            Enumeration e = prop.propertyNames();
            while (e.hasMoreElements()) {
                String variable = (String)e.nextElement();
                try {
                    String value = prop.getProperty(variable);
                    trn.appendString(variable + '=' + value);
                } catch (SecurityException ignore) {}
            }
        } catch (SecurityException ignore) {}

        // user settings
        if (!dontUsePropertiesFile) try {
            BufferedInputStream in = null;
            Properties userSettings = new Properties();
            try {
                in = new BufferedInputStream(new FileInputStream(propertiesFileName));
                userSettings.load(in);
                in.close();
                Enumeration keys = userSettings.keys();
                while (keys.hasMoreElements()) {
                    String s = (String)keys.nextElement();
                    if (s.length() > 0) trn.appendString("PROP_" + s + '=' + userSettings.getProperty(s).trim());
                }
            } catch (IOException e) {
                // We ignore this and assume there are no user settings for the moment.
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignore) {}
                }
            }
        } catch (SecurityException ignore) { ; }

        trn.appendString("");
        trn.appendUShort(0);
        // USERVAR "a,b" sends "$a" with the value of parameter "$a" (or an empty string), then
        // "$b" the same way.
        String userVars = getStringParameter("USERVAR");
        if (userVars != null && userVars.length() > 0) {

            StringTokenizer st = new StringTokenizer(userVars, ",:", false);
            for (int i=0,n=st.countTokens(); i<n; i++) {
                String var = st.nextToken();
                if (var.length() > 0) {
                    var = '$' + var;
                    String value = getStringParameter(var);
                    trn.appendString(var);
                    trn.appendString(value != null ? value : "");
                }
            }
        }
        trn.appendString("");
        String[] fontList = Plaf.getAvailableFonts();
        for (String font : fontList) trn.appendString(font);
        trn.appendString("");

        sendTransaction(trn, true);
    }

    // Applets and desktop launches read the applet parameter, trimmed. A missing one throws, which
    // returns null for applets and falls through to the arguments for desktop launches. Arguments
    // take the form "NAME:value", split at the first colon; the name is matched without case and
    // the value trimmed. "host: srv1,srv2" gives "srv1,srv2" for HOST, and "LOGO:a:b" gives "a:b".
    // The first match wins.
    public String getStringParameter(String name) {
        try {
            if (isApplet || isDesktopLaunched) return getParameter(name).trim();
        } catch (Exception ex) {
            if (!isDesktopLaunched) return null;
        }

        if (applicationParameters != null) {
            for (int i=0; i<applicationParameters.length; ++i) {
                String arg = applicationParameters[i];
                int index = arg.indexOf(':');
                if (index >= 0) {
                    String lhs = arg.substring(0, index).trim();
                    if (lhs.equalsIgnoreCase(name)) return arg.substring(index + 1).trim();
                }
            }
        }
        return null;
    }

    // "a, b:c" gives {"a","b","c"}; a missing parameter gives null, since the tokenizer throws,
    // and an empty one gives an empty array.
    public String[] getStringParameterArray(String name)
    {
        String arrayList = getStringParameter(name);
        try {
            StringTokenizer st = new StringTokenizer(arrayList, ",:", false);
            String[] a = new String[st.countTokens()];
            for (int i=0; i<a.length; ++i) a[i] = st.nextToken().trim();
            return a;

        } catch (Throwable t) {
            return null;
        }
    }

    // A missing or non-numeric parameter gives -1, the same as a literal "-1"; callers therefore
    // test for specific positive values.
    public int getValueParameter(String name) {
        String param = getStringParameter(name);
        try {
            return Integer.parseInt(param);
        } catch (Throwable ignore) {}

        return -1;
    }

    // "80,443" gives {80, 443}; a missing parameter or any non-numeric token gives null for the
    // whole list.
    public int[] getValuesParameter(String name) {
        String param = getStringParameter(name);
        try {
            StringTokenizer st = new StringTokenizer(param, ",:", false);
            int[] a = new int[st.countTokens()];
            for (int i=0; i<a.length; ++i) a[i] = Integer.valueOf(st.nextToken().trim());
            return a;

        } catch (Throwable t) {
            return null;
        }
    }

    public void logEvent(String msg) {
        logEvent(msg, 4);
    }

    // Always prints the message and passes it to the trace hook. It is sent to the server (code 6)
    // only when a socket exists, with a level outside 1..4 forced to 1, so 7 or 0 are sent as 1.
    public void logEvent(String msg, int level) {

        logConsole(msg);

        // Send message to the server.
        PSocket socket = this.socket;
        if (socket != null) {
            Transaction trn = new Transaction();
            trn.appendByte(6);
            if (level < 1 || level > 4) level = 1;
            trn.appendByte(level);
            trn.appendString(msg);
            socket.sendNow(trn, true);
        }

        if (traceInterface != null) traceInterface.onLogEvent(msg);
    }

    public void logInternalProgramError(Throwable t) {
        logInternalProgramError(null, t);
    }

    public void logInternalProgramError(String text, Throwable t)
    {
        String info = LocalizedText.getText(10) + ' ';
        if (text != null) info += text + ": ";
        logEvent(info + Utilities.getStackTrace(t), 4);
    }

    public boolean isMessageBoxDisplayed()
    {
        return messageBoxShowing;
    }

    public int showOptionDialog(Component parentComponent, Object message[], String title, int optionType, int messageType, Icon icon, Object options[], Object initialValue)
    {
        return showOptionDialog0(parentComponent, message, null, title, optionType, messageType, icon, options, initialValue);
    }

    public int showOptionDialog(Component parentComponent, String formatedMessage, String title, int optionType, int messageType, Icon icon, Object options[], Object initialValue)
    {
        return showOptionDialog0(parentComponent, null, formatedMessage, title, optionType, messageType, icon, options, initialValue);
    }

    // Shows a dialog and returns the option index, an Integer value from the pane, or
    // CLOSED_OPTION. An invisible strut forces the width to max(250·sx, title width + 40·sx), so a
    // 300-pixel title at sx 1 gives 340. Applets placing panels in the browser get an internal
    // frame on the desktop behind a glass pane, and non-event threads wait on it. Other runs get a
    // modal dialog. A trace hook may answer first; -9999 means no answer yet.
    @SuppressWarnings({"CloneableImplementsClone", "SuspiciousNameCombination"})
    protected int showOptionDialog0(Component parentComponent, Object[] message, String formatedMessage, String title, int optionType, int messageType, Icon icon, Object options[], Object initialValue)
    {
        ++messageBoxCount;
        // The count goes up before any early return, and every exit path below brings it back
        // down.
        onMessageBoxCountChanged();
        
        if (sessionManager != null && sessionManager.focusManager != null) sessionManager.focusManager.cancelPlayBack();

        messageBoxShowing = true;

        // Fit a long title?
        if (optionFontMetrics == null) {
            JOptionPane op = new JOptionPane();
            optionFontMetrics = op.getFontMetrics(op.getFont());
        }

        double scalingX = imageManager.getScaleX();
        final int minWidth = Math.max((int)(scalingX * 250.0), optionFontMetrics.stringWidth(title) + (int)(scalingX * 40.0));
        JComponent strut = new JComponent() {

            public Dimension getMinimumSize() { return new Dimension(minWidth, 1); }

            public Dimension getPreferredSize() { return getMinimumSize(); }
        };

        if (formatedMessage != null) {

            // Formatted text is wrapped to min(max(minWidth, half the screen width), 550·sx); on a
            // 1920-pixel screen at sx 1 that is 550.
            message = new PJMuLineLabel(formatedMessage).getLineStrings(Math.min(Math.max(minWidth, Toolkit.getDefaultToolkit().getScreenSize().width / 2), (int)(scalingX * 550.0)));
        }

        final int n = message.length;
        // The strut goes after the message lines, so the width rule applies to every dialog.
        Object[] currentMessage = new Object[n + 1];
        System.arraycopy(message, 0, currentMessage, 0, n);
        currentMessage[n] = strut;

        // Every dialog beeps except questions.
        if (messageType != JOptionPane.QUESTION_MESSAGE) Toolkit.getDefaultToolkit().beep();

        final int[] returnValue = new int[] { -9999 };
        if (doPlacePanelsInBrowser && isApplet) {

            final SessionDesktop desktop = desktopPane;
            // Without a desktop nothing can be shown; the counters are undone and CLOSED_OPTION is
            // returned.
            if (desktop == null) {
                messageBoxShowing = false;
                --messageBoxCount;
                onMessageBoxCountChanged();
                return JOptionPane.CLOSED_OPTION;
            }

            // Remembers whether the session was already locked, so only a lock taken here is
            // released afterwards.
            final boolean locked = sessionManager != null ? sessionManager.isSessionLocked() : false;
            boolean isAWT = EventQueue.isDispatchThread();
            // The event thread cannot block for the reply, so the session is not locked and the
            // pane's value is read right away.
            if (isAWT) logEvent("Can't wait for message box reply: in AWT thread!");
            else if (sessionManager != null) sessionManager.setLock();

            final JOptionPane dialog = new JOptionPane(currentMessage, messageType, optionType, icon, options, initialValue);
            final JInternalFrame frame = createMessageFrame(dialog, desktop, title);

            // Published so stop can hide the frame and wake this waiter.
            if (!isAWT) messageFrame = frame;
            if (defaultIcon != null) frame.setFrameIcon(defaultIcon);
            dialog.selectInitialValue();

            if (traceInterface != null) {
                returnValue[0] = traceInterface.onShowOptionDialog(parentComponent, formatedMessage, title, optionType, messageType, icon, options, initialValue);
            }

            if (sessionManager != null) sessionManager.moveFrameToFront(frame);

            // Put a glasspane on top of the session desktop containing the internal frame.
            int layer = frame.getLayer();
            // The glass pane sits one layer below the dialog and catches input meant for the
            // panels beneath; the listener keeps it sized to the desktop.
            final GlassPane glassPane = new GlassPane(null, false);
            glassPane.setVisible(true);
            desktop.add(glassPane, Integer.valueOf(layer - 1));
            glassPane.setBounds(desktop.getBounds());

            ComponentAdapter componentListener = new ComponentAdapter() {
                @Override public void componentResized(ComponentEvent e)
                {
                    glassPane.setBounds(desktop.getBounds());
                }
            };
            desktop.addComponentListener(componentListener);

            if (returnValue[0] == -9999) {
                if (!isAWT) {
                    synchronized (frame) {
                        // Looping on visibility guards against spurious wake-ups; propertyChange
                        // hides the frame and then notifies.
                        while (frame.isVisible()) {
                            try {
                                frame.wait();
                            } catch (InterruptedException ignore) {}
                        }
                    }
                }

                Object selectedValue = dialog.getValue();
                returnValue[0] = JOptionPane.CLOSED_OPTION;
                if(selectedValue != null) {

                    // Selections are matched to options by equals, so options {"OK","Cancel"} with
                    // "Cancel" chosen give 1.
                    if(options != null) {
                        for(int i=0, counter=options.length; i<counter; ++i)
                            if(options[i].equals(selectedValue)) {
                                returnValue[0] = i;
                                break;
                            }
                    } else if(selectedValue instanceof Integer) returnValue[0] = ((Integer)selectedValue).intValue();
                }
            }

            if (!isAWT) messageFrame = null;
            desktop.removeComponentListener(componentListener);
            desktop.remove(glassPane);
            // Cleared only if the session was unlocked before and this thread locked it above.
            if (!locked && !isAWT && sessionManager != null) sessionManager.clearLock();

        } else {
            if (sessionManager != null && !isEditor()) sessionManager.selectTopmostPanel();
            // Without a parent the dialog attaches to a visible connect window, otherwise to the
            // option pane's shared frame.
            if (parentComponent == null) {
                parentComponent = connectFrame;
                if (parentComponent == null || !parentComponent.isVisible()) {

                    parentComponent = JOptionPane.getRootFrame();
                }
            }

            if (traceInterface != null) {
                returnValue[0] = traceInterface.onShowOptionDialog(parentComponent, formatedMessage, title, optionType, messageType, icon, options, initialValue);
            }

            if (returnValue[0] == -9999) {
                returnValue[0] = _showOptionDialog(parentComponent, currentMessage, title, optionType, messageType, icon, options, initialValue);
            }
        }

        // A dialog may stay open for a long time, so a keep-alive may be due.
        checkInactivity();
        if (traceInterface != null) traceInterface.onOptionDialogReply(returnValue[0]);

        messageBoxShowing = false;
        --messageBoxCount;
        onMessageBoxCountChanged();
        return returnValue[0];
    }
    
    // Default modal path, used whenever panels are not in the browser.
    protected int _showOptionDialog(Component parentComponent, Object message, String title, int optionType, int messageType, Icon icon, Object options[], Object initialValue)
    {
        return PhantomOptionPane.showOptionDialog(this, parentComponent, message, title, optionType, messageType, icon, options, initialValue);
    }
    
    public int getMessageBoxCount()
    {
        return messageBoxCount;    
    }
    
    // Hook called after every change of the open-dialog count; it does nothing here.
    protected void onMessageBoxCountChanged()
    {
    }

    public void showMessageDialog(Component parentComponent, String message, String title, int messageType) {
        showOptionDialog(parentComponent, message, title, JOptionPane.DEFAULT_OPTION, messageType, null, null, null);
    }

    public void showMessageDialog(Component parentComponent, String message, String title, int messageType, Icon icon) {
        showOptionDialog(parentComponent, message, title, JOptionPane.DEFAULT_OPTION, messageType, icon, null, null);
    }

    // Puts the pane in a non-resizable internal frame at the modal layer and centres it. A 300x150
    // frame on an 800x600 desktop goes to (250, 225). This object listens to the pane, so a chosen
    // value closes the frame.
    private JInternalFrame createMessageFrame(JOptionPane pane, JDesktopPane parent, String title)
    {
        JInternalFrame frame = new JInternalFrame(title, false, false, false, false);
        frame.addVetoableChangeListener(this);
        frame.putClientProperty("JInternalFrame.frameType", "optionDialog");

        pane.addPropertyChangeListener(this);
        Container contentPane = frame.getContentPane();
        contentPane.add(pane, BorderLayout.CENTER);

        parent.add(frame, JLayeredPane.MODAL_LAYER);

        Dimension preferredSize = frame.getPreferredSize();
        Dimension parentSize = parent.getSize();
        int x = (parentSize.width - preferredSize.width) / 2, y = (parentSize.height - preferredSize.height) / 2;
        frame.setBounds(x, y, preferredSize.width, preferredSize.height);

        frame.setVisible(true);
        parent.validate();

        try {
            frame.setSelected(true);
        } catch (PropertyVetoException ignore) {}
        return frame;
    }

    // Walks up from the option pane to its internal frame, ignoring other sources and hidden
    // frames. On a value or input-value change it closes and hides the frame, then notifies the
    // thread waiting in showOptionDialog0.
    public void propertyChange(PropertyChangeEvent e)
    {
        if (!(e.getSource() instanceof JOptionPane)) return;

        Component c = (Component)e.getSource();
        do {
            c = c.getParent();
            if (c == null) return;

        } while (!(c instanceof JInternalFrame));

        JInternalFrame frame = (JInternalFrame)c;
        if (!frame.isVisible()) return;

        String prop = e.getPropertyName();
        if (prop.equals(JOptionPane.VALUE_PROPERTY) || prop.equals(JOptionPane.INPUT_VALUE_PROPERTY)) {
            try {
                frame.setClosed(true);
            } catch (java.beans.PropertyVetoException e2) {}

            frame.setVisible(false);
            synchronized (frame) { frame.notifyAll(); }
        }
    }

    boolean directInterfaceUsed()
    {
        return directInterface != null;
    }

    // Blocks maximizing any internal frame created as non-maximizable, such as the connect and
    // message frames; any other change passes.
    public void vetoableChange(PropertyChangeEvent e)
            throws PropertyVetoException
    {
        String prop = e.getPropertyName();

        if ("maximum".equals(prop)) {

            boolean value = ((Boolean)e.getNewValue()).booleanValue();
            JInternalFrame source = (JInternalFrame)e.getSource();
            if (value && !source.isMaximizable()) throw new PropertyVetoException("", e);
        }
    }

    // Sends a keep-alive (code 8) when more than 20 seconds have passed since the last socket
    // send. Sending updates lastActivityTime, so calls within the next 20 seconds send nothing.
    void checkInactivity() {

        if (sessionManager != null && System.currentTimeMillis() - lastActivityTime > 20000L) {
            Transaction trn = new Transaction();
            trn.appendByte(8);
            sendTransaction(trn, true);
        }
    }

    boolean isHttpTunnelingEnabled() {
        return httpTunneling;
    }

    String getDdeName() {
        return ddeName;
    }

    void focusMDI() {
        if (desktopPane != null) PFocusManager.setFocus(desktopPane);
    }

    int getDragMode() {
        return dragMode;
    }

    // hostIndex is one past the last pair tried, so index hostIndex-1 is the current one. Before
    // any attempt, or past a list that has only one entry, index 0 is used. With hosts {a} and
    // ports {1,2}, after the second attempt this gives a and getPort gives 2, matching
    // createSocket's pairing.
    String getHost() {
        int index = 0;
        if (hostIndex > 0 && hostIndex <= hosts.length) index = hostIndex - 1;
        return hosts[index];
    }

    int getPort() {
        int index = 0;
        if (hostIndex > 0 && hostIndex <= ports.length) index = hostIndex - 1;
        return ports[index];
    }

    public Properties getSystemProperties()
    {
        try {
            return System.getProperties();
        } catch (Throwable t) {
            return null;
        }
    }

    // Asks for credentials in a dialog. A null host means a client-certificate password; otherwise
    // the user is asked to log on to a server or proxy, showing host, scheme and any realm. Enter
    // in either field presses the default button through actionPerformed. OK returns {user or
    // null, password}; any other reply returns null.
    public String[] getAuth(boolean isServer,
                            boolean isProxy,
                            String host,
                            String scheme,
                            String realm,
                            String certFile,
                            String user,
                            String password) {

        String title = host == null ? "Certificate password" : (isProxy ? "Proxy authentication" : "Server authentication");

        Color labelColor = ColorMapper.createColor(17);
        Color valueColor = ColorMapper.createColor(21);
        Font font = FontManager.getInstance().DEFAULT;

        Component messageComponents[];

        JTextField userField = null, passwordField;
        Insets margins = new Insets(0, 0, 0, 0);

        passwordField = new JPasswordField(password != null ? password : "", 20);
        WideCaret.install(passwordField);
        passwordField.addActionListener(this);
        passwordField.setMargin(margins);
        passwordField.setFont(font);

        if (host == null) {
            // True = password for a client certificate
            JPanel pwdPanel = new JPanel();

            JLabel pwdLabel;
            pwdPanel.add(pwdLabel = new JLabel("Password"));
            pwdLabel.setForeground(labelColor);
            pwdLabel.setFont(font);
            pwdPanel.add(Box.createHorizontalStrut(8));
            pwdPanel.add(passwordField);

            JLabel promptLabel, fileLabel, cancelHint;
            messageComponents = new Component[] { promptLabel = new JLabel("Please enter the password for the certificate file"), fileLabel = new JLabel('"' + certFile + "\"."), Box.createVerticalStrut(8), cancelHint = new JLabel("If you press Cancel, the certificate will not be used."), Box.createVerticalStrut(8), pwdPanel };

            promptLabel.setForeground(labelColor);
            promptLabel.setFont(font);
            fileLabel.setForeground(labelColor);
            fileLabel.setFont(font);
            cancelHint.setForeground(labelColor);
            cancelHint.setFont(font);

        } else {
            // One grid row per label: host, scheme, optional realm, user, password.
            int items = realm != null ? 5 : 4;

            JPanel labelPanel = new JPanel(new GridLayout(items, 1, 0, 8));
            JPanel valuePanel = new JPanel(new GridLayout(items, 1, 0, 8));

            JLabel hostLabel, hostValue, schemeLabel, schemeValue;
            labelPanel.add(hostLabel = new JLabel(isProxy ? "Proxy" : "Server"));
            hostLabel.setForeground(labelColor);
            hostLabel.setFont(font);
            valuePanel.add(hostValue = new JLabel(host));
            hostValue.setForeground(valueColor);
            hostValue.setFont(font);
            labelPanel.add(schemeLabel = new JLabel("Scheme"));
            schemeLabel.setForeground(labelColor);
            schemeLabel.setFont(font);
            valuePanel.add(schemeValue = new JLabel(scheme));
            schemeValue.setForeground(valueColor);
            schemeValue.setFont(font);

            if (realm != null) {
                JLabel realmLabel, realmValue;
                labelPanel.add(realmLabel = new JLabel("Realm"));
                realmLabel.setForeground(labelColor);
                realmLabel.setFont(font);
                valuePanel.add(realmValue = new JLabel(realm));
                realmValue.setForeground(valueColor);
                realmValue.setFont(font);
            }

            JLabel userLabel = new JLabel("User ID") {
                @Override public Dimension getPreferredSize()
                {
                    // Gives the user label the password field's height so the label and value
                    // columns line up row for row.
                    return new Dimension(0, passwordField.getPreferredSize().height);
                }
            };
            userLabel.setForeground(labelColor);
            userLabel.setFont(font);
            labelPanel.add(userLabel);

            userField = new JTextField(user != null ? user : "", 20);
            WideCaret.install(userField);
            userField.setMargin(margins);
            userField.addActionListener(this);
            userField.setFont(font);
            valuePanel.add(userField);

            JLabel passwordLabel;
            labelPanel.add(passwordLabel = new JLabel("Password"));
            passwordLabel.setForeground(labelColor);
            passwordLabel.setFont(font);
            valuePanel.add(passwordField);

            JPanel pwdPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 16, 8));
            pwdPanel.add(labelPanel);
            pwdPanel.add(valuePanel);

            // For example a secure proxy gives "The secure proxy requires you to log on."
            String kind = isServer ? "secure " : "";
            kind += isProxy ? "proxy" : "server";

            JLabel pwdLabel;
            messageComponents = new Component[] { pwdLabel = new JLabel("The " + kind + " requires you to log on."), pwdPanel };

            pwdLabel.setForeground(labelColor);
            pwdLabel.setFont(font);
        }

        Object[] options = new Object[] { "OK", "Cancel" };
        // The user field gets focus when there is one, else the password field.
        final JTextField focusField = userField != null ? userField : passwordField;

        // Set focus to the visible dialog, retrying for a while.
        EventQueue.invokeLater(new Runnable() {
            // The dialog may not be visible yet, so focus is retried every 100 ms up to 50 times,
            // about five seconds.
            private int attempts = 50;
            
            public void run() {
                focusField.grabFocus();
                if (!focusField.hasFocus() && --attempts >= 0) {

                    final Runnable retry = this;
                    Timer timer = new Timer(100, new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            retry.run();
                        }
                    });
                    timer.setRepeats(false);
                    timer.start();
                }
            }
        });

        // Blocks until the user answers; OK is option 0.
        int result = showOptionDialog(sessionManager != null ? sessionManager.getMessageBoxParent() : JOptionPane.getRootFrame(), messageComponents, title, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

        if (result != 0) return null;

        return new String[] { userField != null ? userField.getText() : null, passwordField.getText() };
    }

    // Enter in a text field clicks the root pane's default button, giving focus to the button
    // first.
    public void actionPerformed(ActionEvent e) {
        Component c = (Component)e.getSource();
        if (c instanceof JComponent) {

            JButton btn = ((JComponent)c).getRootPane().getDefaultButton();
            if (btn != null) {
                btn.requestFocus();
                btn.doClick();
            }
        }
    }

    protected void onTerminalWindowDisplayed(PPanel panel, Terminal terminal)
    {
    }

    public boolean isEditor()
    {
        return false;
    }

    public static boolean isVerbose()
    {
        return isVerbose;
    }

    protected void notifyModalPanelCreation(JDialog dlg)
    {
    }

    protected void adjustPanelPosition(JDialog curr, PPanel panel, Rectangle panelBounds)
    {
    }

    protected void _setClosingWindow(Window dlg, boolean fClosing)
    {
    }

    protected TerminalWindow createTerminalWindow(Container hostFrame, Container owner, Color[] ega, String faceName, String title, String userText, String linePrinterStatus, String systemStatus, int requestedWidth, int requestedHeight, int cursorX, int cursorY, char[] text, int[] attr, TerminalWindowListener listener)
    {
        return new TerminalWindow(hostFrame, owner, ega, faceName, title, userText, linePrinterStatus, systemStatus, requestedWidth, requestedHeight, cursorX, cursorY, text, attr, listener); 
    }

    PPanel getPPanel() {
        return currentPanel;
    }

    // Returns the panel it replaces so the caller can restore it.
    PPanel setPPanel(PPanel panel)
    {
        PPanel prev = currentPanel;
        currentPanel = panel;
        return prev;
    }

    public boolean isDragDropEnabled()
    {
        return dragDropEnabled;
    }

    public static void setDefaultIcons(ArrayList<ImageIcon> iconets)
    {
        ImageIcon[] arr = new ImageIcon[iconets.size()];
        setDefaultIcons(iconets.toArray(arr));
    }

    // defaultIcon always becomes the first element, even one the filter drops. Only icons that
    // loaded with a positive width reach defaultIcons; if none did, the list keeps its old
    // contents.
    public static void setDefaultIcons(ImageIcon ... icons)
    {
        if (icons.length > 0 ) {
            defaultIcon = icons[0];
            ArrayList<ImageIcon> list = new ArrayList<ImageIcon>();
            for (ImageIcon icon : icons) {
                if (icon == null || icon.getIconWidth() <= 0 || icon.getImage() == null) continue;
                list.add(icon);
            }

            if (!list.isEmpty()) {
                synchronized (defaultIcons) {
                    defaultIcons.clear();
                    defaultIcons.addAll(list);
                }
            }
        }
    }

    public static ImageIcon getDefaultIcon()
    {
        return defaultIcon;
    }

    // Returns the shared list itself, not a copy.
    public static ArrayList<ImageIcon> getDefaultIcons()
    {
        return defaultIcons;
    }

    @SuppressWarnings({"CollectionDeclaredAsConcreteClass"})
    public static ArrayList<? extends Image> getDefaultImages()
    {
        ArrayList<Image> list = new ArrayList<Image>();
        if (defaultIcon != null) {
            Image image = defaultIcon.getImage();
            if (image != null) list.add(image);
        }

        for (ImageIcon icon : defaultIcons) {
            if (icon == null || icon == defaultIcon) continue;
            Image image = icon.getImage();
            if (image != null) list.add(image);
        }

        return list;
    }

    // Prefers the application panel, then the last panel of the first session; any failure looking
    // that up gives null.
    private PPanel findActivePanel()
    {
        if (sessionManager.getApplicationPanel() != null) {
            return sessionManager.getApplicationPanel();
        } else {
            try {
                SessionManager.Session s = sessionManager.getSession(0);
                return s.getPanel(s.getPanelCount() - 1);
            } catch (Throwable t) {
                // Just return null.
            }
        }
        return null;
    }

    // Starts a drag only for draggable applets and only on a control-drag. Drags on the bare
    // desktop are ignored when panels are in the browser and there is no application panel. The
    // client beeps while starting, while a dialog is open, while the session is locked, or when
    // frameless. Focus is saved before the session manager is asked to begin; a refusal ends the
    // drag.
    public boolean isAppletDragStart(MouseEvent e)
    {
        if (!isDraggable) return false;
        if (!e.isControlDown() || e.getID() != MouseEvent.MOUSE_DRAGGED) return false;
        if (doPlacePanelsInBrowser && e.getSource() instanceof SessionDesktop && sessionManager.getApplicationPanel() == null) return false;

        // Beep when dragging isn't possible right now.
        if (!isReallyStarted || messageBoxShowing || sessionManager.isSessionLocked() || isFrameLess) {
            Toolkit.getDefaultToolkit().beep();
            return false;
        }

        dragPanel = findActivePanel();
        if (dragPanel != null) dragPanel.saveFocusComponent();

        // Beep and cancel the drag operation if it can't begin.
        if (!sessionManager.tryBeginDrag()) {
            Toolkit.getDefaultToolkit().beep();
            sessionManager.endDrag();
            return false;
        }

        dragStarted = true;
        return true;
    }

    public void appletDragStarted()
    {
    }

    public void appletDragFinished()
    {
        if (!dragStarted) {
            dragStarted = true;
            return;
        }

        detachPanelsFromBrowser();
        String javaHome = System.getProperty("java.home").replace('\\', '/');
        File javaWS = new File(javaHome + "/bin/javaws.exe");
        if (!javaWS.exists()) javaWS = new File(javaHome + "/bin/javaws");
        if (!javaWS.exists()) {
            showMessageDialog(findActivePanel().getFrame(), "The Java installation cannot be found. Application installation will not be performed.", "Java not found", JOptionPane.ERROR_MESSAGE);

        } else {
            if (JNLPRef == null) {
                showMessageDialog(findActivePanel().getFrame(), "The JNLP definition was not found. Application installation will not be performed.", "JNLP not found", JOptionPane.ERROR_MESSAGE);

            } else {
                URL url = getCodeBase();
                String[] command = { javaWS.getAbsolutePath(), "-import", "-shortcut", "-silent", url.getProtocol() + "://" + url.getAuthority() + "/" + JNLPRef };
                if (isVerbose) logConsole("Executing command to install application Java Web Start: " + Arrays.toString(command));
                try {

                    new ProcessBuilder(command).start();

                    try {
                        getAppletContext().showDocument(new URL(getCodeBase(), "/installed.html"), "_self");

                    } catch (Exception e) {
                        logEvent("Cannot load document in browser: /installed.html");
                        // Turned into an IOException so the installation-error dialog below
                        // reports it.
                        throw new IOException(e.getMessage());
                    }

                } catch (IOException e1) {
                    showMessageDialog(findActivePanel().getFrame(), "Cannot install the application: " + e1.getMessage(), "Installation error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }

        sessionManager.endDrag();
        dragStarted = false;
        if (dragPanel != null) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    dragPanel.restoreFocusComponent();
                    dragPanel = null;
                }
            });
        }
    }

    public void setAppletCloseListener(ActionListener l) {
    }

    public void appletRestored() {
    }

    // Marks the client as dragged, so exiting later ends the JVM. It moves the application panel,
    // the visible terminal panel, or every panel of the first session into its own window. Then it
    // hides the applet and each ancestor by setting zero bounds and visibility off.
    private void detachPanelsFromBrowser() {

        // Make sure ZendaTec client remains hidden until the program terminates.
        dragInitialized = true;

        // Move all panels out from the applet into Frames
        if (doPlacePanelsInBrowser) {

            PPanel panel = sessionManager.getApplicationPanel();
            if (panel != null) {

                // Application panel exists - move it.
                placePanelInFrame(panel, desktopPane.getBounds(), null);

            } else {

                // Cleared here only when there is no application panel; placePanelInFrame clears
                // the session manager's own copy in every case.
                doPlacePanelsInBrowser = false;

                Container frame;

                if (!isMultipleTerminalEnabled && sessionManager.terminal.getInstance() != null && sessionManager.terminal.getInstance().terminalWindow.isVisible()) {
                    // Move the terminal panel
                    frame = sessionManager.terminal.getInstance().terminalWindow.getFrame();
                    placePanelInFrame(sessionManager.terminal.getPanel(), frame != null ? frame.getBounds() : null, frame instanceof JInternalFrame ? (JInternalFrame)frame : null);

                } else {

                    // Move all panels of the first session
                    SessionManager.Session session = sessionManager.getSession(0);
                    for (int i=0, n=session.getPanelCount(); i<n; ++i) {
                        if ((panel = session.getPanel(i)) != null) {

                            frame = panel.getFrame();
                            placePanelInFrame(panel, frame != null ? frame.getBounds() : null, frame instanceof JInternalFrame ? (JInternalFrame) frame : null);
                        }
                    }
                }
            }
        }

        // Hide the main frame.
        initContainer = this;
        while (initContainer != null) {
            initContainer.setBounds(0, 0, 0, 0);
            initContainer.setVisible(false);
            initContainer = initContainer.getParent();
        }

        // Make sure the SessionManager is aware of the updated information.
        createSessionManager(null, false);
    }

    // Gives the panel a free-standing frame owned by the previous one and copies the icon and
    // title from the internal frame or the application panel. It stops the session manager from
    // placing panels in the browser, then places, lays out and shows the frame.
    private void placePanelInFrame(PPanel panel, Rectangle drawAreaR, JInternalFrame internal)
    {
        // Prepare a new frame to hold the panel.
        panel.createOwner = freeFrame;
        // createOwner must be set first, because the new frame uses it as owner.
        panel.createFreeFrame();
        Container pFrame = panel.getFrame();
        freeFrame = pFrame;
        if (internal != null && pFrame instanceof JFrame) {
            ((JFrame)pFrame).setIconImage(((ImageIcon)internal.getFrameIcon()).getImage());
            ((JFrame)pFrame).setTitle(internal.getTitle());
        } else if (sessionManager.getApplicationPanel() != null) {
            Plaf.setIconImages(pFrame, panel.getIcons());
            ((JFrame)pFrame).setTitle(sessionManager.getApplicationPanel().panelTitle);
        }

        sessionManager.doPlacePanelsInBrowser = false;
        sessionManager.parent = null;
        Point p = getLocationOnScreen();
        int x = (internal != null) ? internal.getX() : 0;
        int y = (internal != null) ? internal.getY() : 0;
        // The frame appears at the applet's screen position plus the internal frame's offset, at
        // the size of the given area, or at its preferred size when no area is given.
        Dimension size = drawAreaR != null ? drawAreaR.getSize() : pFrame.getPreferredSize();
        pFrame.setBounds(p.x + x, p.y + y, size.width, size.height);
        pFrame.invalidate();
        pFrame.validate();
        if (pFrame instanceof JFrame) {
            JMenuBar mb = ((JFrame)pFrame).getJMenuBar();
            if (mb != null) mb.invalidate();
        }

        pFrame.show();
        pFrame.repaint();
    }

    // True only for a browser applet that has been dragged out, not for a desktop launch.
    boolean isDragged() {
        return !isDesktopLaunched && dragInitialized;
    }

    public boolean isDraggable() {
        return isDraggable;
    }

    // With F22 set to "0", any F10 key, shifted or not, never counts as a context-menu key;
    // otherwise Plaf decides.
    static boolean isContextMenu(KeyEvent e) {

        return noShiftF10 && e.getKeyCode() == KeyEvent.VK_F10 ? false : Plaf.isContextMenu(e);
    }

    protected boolean isClientSessionLocked(PPanel panel)
    {
        return false;
    }

    protected void onNextDialogOwner(JFrame frame, JDialog dlg)
    {
    }

    public void logConsole(String message)
    {
        System.out.println(message);
    }

    // Runs the task inline on the event thread, otherwise waits for it there. An exception from
    // the task is logged under the given method name; an interrupt ends the wait.
    public void runInAWT(String method, Runnable r)
    {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
            
        } else {
            try {
                EventQueue.invokeAndWait(r);
            } catch (InvocationTargetException e1) {
                logInternalProgramError(method, e1);
                
            } catch (InterruptedException e2) {
            }
        }        
    }
}
