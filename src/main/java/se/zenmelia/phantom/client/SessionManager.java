package se.zenmelia.phantom.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.Timer;

import se.zenmelia.phantom.common.DefaultCrypto;
import se.zenmelia.phantom.common.Transaction;

/**
 * The sessions of the client, their panels, and everything the server sends.
 * <p>
 * Each frame the server sends is a batch of blocks, walked with Transaction.readTransaction():
 * every block is [Long length, counting its own four bytes][payload], and every payload holds
 * exactly one operation, [Byte op][data]. The blocks are dispatched in order on the receiving
 * thread; a block that fails is logged and the next block is dispatched. Swing work goes through
 * Phantom.runInAWT, which waits, so blocks are still handled one after the other and strings are
 * read from the shared string cache in arrival order.
 * <p>
 * Session and panel addressing: Session is the session index plus 1, 0 for the application
 * panel; Panel is the panel index within the session (0 = main panel).
 *
 * <pre>
 * Index	Type	Name
 * 0		Byte	Operation, followed by its data:
 *
 * 2, exit: String message, "" for none.
 * 3, terminal command: Byte sub command and its data, as Terminal.updateWindow reads it.
 * 7, terminal window close: no data.
 * 8, no operation: no data.
 * 9, object call reply: Byte status, String result (wakes callObject with wait).
 * 15, terminal window create:
 *   0		Byte	Session
 *   1		Byte	Panel
 *   2		Byte	Kind: 0 own frame, 1 internal frame on the desktop, 2 inside the panel
 *   3		Byte	Lock panels (own frame only): 1 hides the panels while it shows
 *   4		String	Title
 *   ..		..	Screen: Byte columns, Byte rows, Byte cursor column, Byte cursor row,
 * 				String characters, Bytes attributes (one per position)
 * 16, terminal setup: Byte reserved (0, skipped by Terminal.setup), Short x, Short y,
 * 		Short width (negative: window exists), Short height (negative: maximized).
 * 19, terminal palette: as Terminal.hostColorTableChanged reads it; the block ends after it.
 * 20, session create:
 *   0		Byte	Session index (0 based)
 *   1		Long	Session hash code, sent back with events while an application panel exists
 *   5		UShort	Runtime flags: 0x01 terminal mode, 0x02 menu hidden, 0x04 maximize panels,
 * 				0x08 maximize application, 0x10 pass PF keys, 0x20 alternate action key,
 * 				0x40 mouse tracking, 0x80 active
 * 21, session end: Byte session index.
 * 22, session select: Byte session index.
 * 23, session runtime: Byte session index, UShort runtime flags.
 * 24, session lock: Byte 1 locked, 0 unlocked (the remote unlock command).
 * 25, panel create:
 *   0		Byte	Session
 *   1		Byte	Panel
 *   2		Byte	Create flags: 0x02 modal dialog, 0x04 icon name, 0x10 panel flags,
 * 				0x40 dialog window frame, 0x80 framed and remember size
 *   3		..	The panel as PPanel.create and its helpers read it, ending with
 * 				Byte 1 if focus data follows, then Byte 28 (ignored) and the focus data
 * 				of operation 28, or Byte 0.
 * 26, panel update: Session, Panel, then the data PPanel.updatePanel reads.
 * 27, panel close: Session, Panel.
 * 28, panel focus: Session, Panel, then the data PPanel.setFocus reads.
 * 29, panel lock: Session, Panel, Byte 1 locked, 0 unlocked.
 * 30, print control: Session, Panel, then the data PPanel.printComponent reads.
 * 31, control to clipboard: Session, Panel, then the data PPanel.clipboardComponent reads.
 * 32, print panel: Session, Panel.
 * 34, panels visible: Byte 1 visible, 0 hidden.
 * 40, texts: as LocalizedText.setTexts reads them.
 * 41, fonts: as FontManager.substituteFonts reads them.
 * 42, font metrics request: no data; answered with [42] and FontManager.getAllFontMetrics.
 * 43, properties: String key, String value, repeated, ended by an empty key. Keys used by the
 * 		client: desktop.image, desktop.color, panelCX, panelCY, ratioX, ratioY (percent),
 * 		ratio.enabled, defaultRatioX, centerButtonBitmap, comboAutoComplete, tooltips,
 * 		list.header.bg, list.body.bg (RGB, as Integer.decode reads it), printWindowKey,
 * 		userExitPrintKey (as KeyStroke.getKeyStroke reads them), userExitPrint (class name and
 * 		static method name joined by a dot, the method taking a PPanel), document.base (URL),
 * 		reconnect ("seconds,id", "" for none). Booleans are "1" or "true".
 * 44, message box: Byte icon (0 plain, 1 information, 2 warning, 3 question, 4 error),
 * 		Byte buttons (1 OK; 6 Retry, Ignore, Cancel; 7 Retry, Cancel), String title,
 * 		String text; answered with [44][Byte result] (OK 1, Cancel 2, Retry 4 in set 6 and 6 in
 * 		set 7, Ignore 5; closing the box gives 2).
 * 45, message at exit: String text.
 * 46, connect title: String title.
 * 47, redirect: String "host:port"; the rest of the frame is dropped.
 * 48, show help: String document reference.
 * 49, resource URL: String resource name, "" to reset.
 * 50, crypto state: Long encrypt state, Long decrypt state, Long encrypt key, Long decrypt key.
 * 51, reconnect reply: Byte 0 reconnected, 1 session timed out, 2 session ID mismatch.
 * 60, print: as PrintHandler.handlePrintCommand reads it.
 * 82, client jars: Byte 0 then the jar list ClientJarLoader reads, or Byte 1 and a chunk of jar
 * 		data (the 1 is read by ClientJarLoader.onNewData).
 * 83 ('S'), remote socket: Byte sub, Unsigned socket id, then: 1 opened; 2 data,
 * 		Unsigned length and the bytes; 3 error, Byte type (0 open failed), String exception
 * 		class, String message; 4 closed by the server.
 *
 * A string list (getCacheList):
 * Index	Type	Name
 * 0		Byte	0 unchanged, 1 list follows, 2 cached list
 * 1		Unsigned	Cache id (1 and 2)
 * ..		Unsigned	Number of strings (1 only)
 * ..		String	The strings (1 only)
 * </pre>
 */
public class SessionManager {
    private static final int OP_EXIT = 2, OP_TERMINAL = 3, OP_TERMINAL_CLOSE = 7, OP_NOP = 8, OP_CALL_OBJECT_REPLY = 9,
            OP_TERMINAL_CREATE_WINDOW = 15, OP_TERMINAL_SETUP = 16, OP_HOST_COLOR_TABLE = 19,
            OP_SESSION_CREATE = 20, OP_SESSION_END = 21, OP_SESSION_SELECT = 22, OP_RUNTIME = 23, OP_SESSION_LOCK = 24,
            OP_PANEL_CREATE = 25, OP_PANEL_UPDATE = 26, OP_PANEL_CLOSE = 27, OP_PANEL_FOCUS = 28, OP_PANEL_LOCK = 29,
            OP_PANEL_PRINT_CONTROL = 30, OP_PANEL_CLIPBOARD_CONTROL = 31, OP_PANEL_PRINT = 32, OP_PANELS_VISIBLE = 34,
            OP_TEXTS = 40, OP_FONTS = 41, OP_FONT_METRICS_REQUEST = 42, OP_PROPERTIES = 43, OP_MESSAGE_BOX = 44,
            OP_MESSAGE_AT_EXIT = 45, OP_CONNECT_TITLE = 46, OP_REDIRECT = 47, OP_SHOW_HELP = 48, OP_RESOURCE_URL = 49,
            OP_CRYPTO_STATE = 50, OP_RECONNECT_REPLY = 51, OP_PRINT = 60, OP_CLIENT_JARS = 82, OP_REMOTE_SOCKET = 83;

    private static final String[] UNCHANGED = new String[0];
    private static volatile int comboAutoComplete;

    boolean doPlacePanelsInBrowser;
    Container parent;
    volatile boolean arePanelsVisible = true;
    Terminal terminal;
    Container rootFrame;
    PFocusManager focusManager;
    volatile String reconnectString;
    int ratioX = 100, ratioY = 100, defaultRatioX = 100;
    boolean centerButtonBitmap;

    private final Phantom phantom;
    private final ArrayList<Session> sessions = new ArrayList<Session>();
    private volatile Session currentSession;
    private volatile PPanel applicationPanel;
    private JDesktopPane desktopPane;
    private final SessionRuntime defaultRuntime = new SessionRuntime(0);
    private volatile SessionRuntime dispatchRuntime;
    private volatile boolean locked;
    private final ConcurrentHashMap<String, String> properties = new ConcurrentHashMap<String, String>();
    private boolean ratioEnabled;
    private volatile boolean tooltipsDisplayed = true;
    private int listHeaderBackground = -1, listBodyBackground = -1;
    private KeyStroke printWindowKey, userExitPrintKey;
    private final HashMap<Integer, String[]> listCache = new HashMap<Integer, String[]>();
    private final HashMap<Integer, TunnelPort> tunnels = new HashMap<Integer, TunnelPort>();
    private final HashMap<Integer, RemoteSocket> remoteSockets = new HashMap<Integer, RemoteSocket>();
    private int nextSocketId;
    private PrintHandler printHandler;
    private ClientJarLoader jarLoader;
    private HelpPanel helpPanel;
    private Timer keepAliveTimer;
    private final Object dispatchLock = new Object();
    private boolean dragging, dispatching;
    private final Object callLock = new Object();
    private int callsAnswered;

    SessionManager(Phantom phantom, Container container, boolean doPlacePanelsInBrowser) {
        this.phantom = phantom;
        this.parent = container;
        this.doPlacePanelsInBrowser = doPlacePanelsInBrowser;
        terminal = new Terminal(phantom);
    }

    public Phantom getPhantomApplet() {
        return phantom;
    }

    /**
     * The runtime of the session addressed by the operation being dispatched, else that of the
     * current session, else the default runtime. Never null.
     */
    SessionRuntime getCurrentRuntime() {
        SessionRuntime runtime = dispatchRuntime;
        Session session = currentSession;
        if (runtime == null && session != null) runtime = session.runtime;
        return runtime != null ? runtime : defaultRuntime;
    }

    PPanel getApplicationPanel() {
        return applicationPanel;
    }

    boolean doPlacePanelsInBrowser() {
        return doPlacePanelsInBrowser;
    }

    JDesktopPane getDesktopPane() {
        return desktopPane;
    }

    void setDesktopPane(JDesktopPane desktopPane) {
        this.desktopPane = desktopPane;
    }

    String getProperty(String key) {
        return properties.get(key);
    }

    int getProperty(String key, int def) {
        try {
            return Integer.parseInt(properties.get(key));
        } catch (Exception e) {
            return def;
        }
    }

    boolean areTooltipsDisplayed() {
        return tooltipsDisplayed;
    }

    static int getComboAutoComplete() {
        return comboAutoComplete;
    }

    int getListHeaderBackground() {
        return listHeaderBackground;
    }

    int getListBodyBackground() {
        return listBodyBackground;
    }

    boolean isPrintWindow(KeyEvent e) {
        return printWindowKey != null && printWindowKey.equals(KeyStroke.getKeyStrokeForEvent(e));
    }

    boolean isUserExitPrint(KeyEvent e) {
        return userExitPrintKey != null && userExitPrintKey.equals(KeyStroke.getKeyStrokeForEvent(e));
    }

    /**
     * Calls the static method named by the userExitPrint property with the panel.
     */
    void callUserExitPrintMethod(PPanel panel) {
        String name = properties.get("userExitPrint");
        if (name == null) return;
        try {
            int dot = name.lastIndexOf('.');
            Class.forName(name.substring(0, dot)).getMethod(name.substring(dot + 1), PPanel.class).invoke(null, panel);
        } catch (Throwable t) {
            phantom.logInternalProgramError("userExitPrint " + name, t);
        }
    }

    /**
     * Resolves a help document against the document.base property, else the resource URL, else
     * the code base.
     */
    URL getDocumentURL(String fileRef) {
        try {
            String base = properties.get("document.base");
            URL baseURL = base != null ? new URL(base) : phantom.getImageManager().getResourceURL();
            if (baseURL == null) baseURL = phantom.getPhantomCodeBase();
            return baseURL != null ? new URL(baseURL, fileRef) : new URL(fileRef);
        } catch (IOException e) {
            phantom.logEvent("Help document " + fileRef + ": " + e);
            return null;
        }
    }

    // ---------------------------------------------------------------- sessions

    Session getSession(int index) {
        synchronized (sessions) {
            return index >= 0 && index < sessions.size() ? sessions.get(index) : null;
        }
    }

    Session getCurrentSession() {
        return currentSession;
    }

    private Session[] getSessions() {
        synchronized (sessions) {
            return sessions.toArray(new Session[sessions.size()]);
        }
    }

    private Session getExistingSession(int index) {
        Session session = getSession(index);
        if (session == null) throw new IllegalStateException("No session " + index);
        return session;
    }

    /**
     * The frame of the topmost panel: the last panel of the current session, else that of the
     * application panel.
     */
    Container getTopMostPanel() {
        Session session = currentSession;
        PPanel panel = session != null ? session.getPanel(session.getPanelCount() - 1) : null;
        if (panel == null) panel = applicationPanel;
        return panel != null ? panel.getFrame() : null;
    }

    Component getMessageBoxParent() {
        Container c = getTopMostPanel();
        return c != null ? c : getRootFrame();
    }

    Component getRootFrame() {
        return rootFrame != null ? rootFrame : parent;
    }

    void selectTopmostPanel() {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                awtSelectTopmostPanel();
            }
        });
    }

    void awtSelectTopmostPanel() {
        if (!EventQueue.isDispatchThread()) {
            selectTopmostPanel();
            return;
        }
        Container c = getTopMostPanel();
        if (c instanceof JInternalFrame) {
            moveFrameToFront((JInternalFrame)c);
        } else if (c instanceof Window && c.isVisible()) {
            ((Window)c).toFront();
            c.requestFocus();
        }
    }

    void moveFrameToFront(final JInternalFrame frame) {
        Runnable r = new Runnable() {
            public void run() {
                frame.moveToFront();
                try {
                    frame.setSelected(true);
                } catch (Exception ignore) {
                }
            }
        };
        if (EventQueue.isDispatchThread()) r.run();
        else EventQueue.invokeLater(r);
    }

    void setPanelsVisible(final boolean visible) {
        arePanelsVisible = visible;
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                for (Session session : getSessions()) {
                    if (session == null) continue;
                    for (PPanel panel : session.getPanels()) {
                        if (panel != null && panel.getFrame() != null) panel.getFrame().setVisible(visible);
                    }
                }
            }
        });
    }

    // ---------------------------------------------------------------- lock

    void setLock() {
        setLockState(true);
    }

    void clearLock() {
        setLockState(false);
    }

    boolean isSessionLocked() {
        return locked;
    }

    /**
     * Locks or unlocks the session: the glass panes and desktop cursors follow, type-ahead is
     * played back on unlock, and the control that had the focus before the request gets it back.
     */
    void setLockState(final boolean locked) {
        this.locked = locked;
        PFocusManager fm = focusManager;
        if (fm != null) fm.onSessionLock(locked);
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                for (PPanel panel : getAllPanels()) {
                    Container frame = panel.getFrame();
                    Object glassPane = frame instanceof RootPaneContainer ? ((RootPaneContainer)frame).getGlassPane() : null;
                    if (glassPane instanceof GlassPane) ((GlassPane)glassPane).setLock(panel.isPanelLocked());
                }
                for (SessionDesktop desktop : getDesktops()) desktop.updateCursor(locked);
                if (!locked) FocusRestorer.restore();
            }
        });
    }

    private ArrayList<PPanel> getAllPanels() {
        ArrayList<PPanel> list = new ArrayList<PPanel>();
        if (applicationPanel != null) list.add(applicationPanel);
        for (Session session : getSessions()) {
            if (session == null) continue;
            for (PPanel panel : session.getPanels()) {
                if (panel != null) list.add(panel);
            }
        }
        return list;
    }

    private ArrayList<SessionDesktop> getDesktops() {
        ArrayList<SessionDesktop> list = new ArrayList<SessionDesktop>();
        Object[] candidates = { phantom.getDesktopPane(), desktopPane, applicationPanel != null ? applicationPanel.getContainer() : null };
        for (Object o : candidates) {
            if (o instanceof SessionDesktop && !list.contains(o)) list.add((SessionDesktop)o);
        }
        return list;
    }

    // ---------------------------------------------------------------- drag

    boolean tryBeginDrag() {
        synchronized (dispatchLock) {
            if (dispatching) return false;
            dragging = true;
            return true;
        }
    }

    void endDrag() {
        synchronized (dispatchLock) {
            dragging = false;
            dispatchLock.notifyAll();
        }
    }

    // ---------------------------------------------------------------- tunnels and sockets

    public TunnelPort[] getTunnels() {
        synchronized (tunnels) {
            return tunnels.values().toArray(new TunnelPort[tunnels.size()]);
        }
    }

    public void createTunnel(int localPort, String remote) throws IOException {
        TunnelPort tunnel = new TunnelPort(this, localPort, remote);
        synchronized (tunnels) {
            tunnels.put(localPort, tunnel);
        }
    }

    /**
     * The entry is removed before the tunnel is closed, as TunnelPort.close calls back here.
     */
    public void closeTunnel(int port) throws IOException {
        TunnelPort tunnel;
        synchronized (tunnels) {
            tunnel = tunnels.remove(port);
        }
        if (tunnel == null) throw new IOException("No tunnel on port " + port);
        tunnel.close();
    }

    RemoteSocket newRemoteSocket(String host, int port) {
        // The constructor sends the open request: the server's answer must find the socket.
        synchronized (remoteSockets) {
            int id = ++nextSocketId & 0x3FFFFFFF;
            RemoteSocket socket = new RemoteSocket(this, id, host, port);
            remoteSockets.put(id, socket);
            return socket;
        }
    }

    // ---------------------------------------------------------------- dialogs and calls

    /**
     * Shows a message box and, when wait is set, returns the code of the pressed button (see the
     * class comment); without wait it returns at once with 0. With toServer, the answer is sent
     * as [44][result].
     */
    int messageBox(boolean wait, int icon, int buttons, final String title, final String text, final boolean toServer) {
        final int[] codes;
        int[] labels;
        if (buttons == 6) {
            labels = new int[] { LocalizedTextStrings.retry, LocalizedTextStrings.ignore, LocalizedTextStrings.cancel };
            codes = new int[] { 4, 5, 2 };
        } else if (buttons == 7) {
            labels = new int[] { LocalizedTextStrings.retry, LocalizedTextStrings.cancel };
            codes = new int[] { 6, 2 };
        } else {
            labels = new int[] { LocalizedTextStrings.ok };
            codes = new int[] { 1 };
        }
        final String[] options = new String[labels.length];
        for (int i = 0; i < labels.length; i++) options[i] = LocalizedTextStrings.get(labels[i]);
        final int messageType = icon == 4 ? JOptionPane.ERROR_MESSAGE : icon >= 1 && icon <= 3 ? icon : JOptionPane.PLAIN_MESSAGE;
        final int[] result = new int[1];
        Runnable r = new Runnable() {
            public void run() {
                int i = phantom.showOptionDialog(getMessageBoxParent(), text, title, JOptionPane.DEFAULT_OPTION, messageType, null, options, options[0]);
                result[0] = i >= 0 && i < codes.length ? codes[i] : 2;
                if (toServer) {
                    Transaction reply = new Transaction();
                    reply.appendByte(OP_MESSAGE_BOX);
                    reply.appendByte(result[0]);
                    phantom.sendTransaction(reply, true);
                }
            }
        };
        if (!wait) {
            new Thread(r, "MessageBox").start();
            return 0;
        }
        r.run();
        return result[0];
    }

    /**
     * Asks the server to call an object: [9][String object][String id][Byte type][String target]
     * [Byte wait]. With wait, returns when the server's reply (operation 9) has arrived.
     */
    void callObject(String object, String id, int type, String target, boolean wait) throws InterruptedException {
        Transaction t = new Transaction();
        t.appendByte(OP_CALL_OBJECT_REPLY);
        t.appendString(object);
        t.appendString(id);
        t.appendByte(type);
        t.appendString(target);
        t.appendBoolean(wait);
        synchronized (callLock) {
            int answered = callsAnswered;
            phantom.sendTransaction(t, true);
            while (wait && callsAnswered == answered) callLock.wait();
        }
    }

    // ---------------------------------------------------------------- lists

    String[] getCacheList(Transaction t, String[] previous) {
        String[] list = readCacheList(t);
        return list == UNCHANGED ? previous : list;
    }

    ComboString[] getCacheList(Transaction t, ComboString[] previous) {
        String[] list = readCacheList(t);
        if (list == UNCHANGED || list == null) return list == null ? null : previous;
        ComboString[] items = new ComboString[list.length];
        for (int i = 0; i < list.length; i++) items[i] = new ComboString(list[i]);
        return items;
    }

    private String[] readCacheList(Transaction t) {
        switch (t.readByte()) {
        case 1:
            int id = t.readUnsigned();
            String[] list = new String[t.readUnsigned()];
            for (int i = 0; i < list.length; i++) list[i] = t.readString();
            synchronized (listCache) {
                listCache.put(id, list);
            }
            return list;
        case 2:
            synchronized (listCache) {
                return listCache.get(t.readUnsigned());
            }
        default:
            return UNCHANGED;
        }
    }

    // ---------------------------------------------------------------- end of session

    void disposeOfPanels() {
        Timer timer = keepAliveTimer;
        if (timer != null) timer.stop();
        phantom.runInAWT("disposeOfPanels", new Runnable() {
            public void run() {
                for (Session session : getSessions()) {
                    if (session != null) session.disposePanels();
                }
                PPanel panel = applicationPanel;
                applicationPanel = null;
                if (panel != null) panel.dispose();
                terminal.disposeOfWindow();
            }
        });
        for (TunnelPort tunnel : getTunnels()) {
            try {
                closeTunnel(tunnel.port);
            } catch (IOException ignore) {
            }
        }
        RemoteSocket[] sockets;
        synchronized (remoteSockets) {
            sockets = remoteSockets.values().toArray(new RemoteSocket[remoteSockets.size()]);
            remoteSockets.clear();
        }
        for (RemoteSocket socket : sockets) socket.close();
        if (printHandler != null) printHandler.stopPrinting();
        if (jarLoader != null) jarLoader.closeCurrent();
    }

    // ---------------------------------------------------------------- inbound

    /**
     * Dispatches a frame from the server, one operation per block (see the class comment).
     */
    public void processInboundTransaction(Transaction t) {
        startKeepAlive();
        synchronized (dispatchLock) {
            while (dragging) {
                try {
                    dispatchLock.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
            dispatching = true;
        }
        try {
            for (Transaction block; (block = t.readTransaction()) != null; ) {
                int op = -1;
                try {
                    op = block.readByte();
                    if (!dispatch(op, block)) break;
                } catch (Throwable e) {
                    phantom.logInternalProgramError("Server operation " + op, e);
                } finally {
                    dispatchRuntime = null;
                }
            }
        } finally {
            synchronized (dispatchLock) {
                dispatching = false;
            }
        }
    }

    /**
     * The keep-alive: checkInactivity sends a transaction after 20 seconds without one.
     */
    private void startKeepAlive() {
        if (keepAliveTimer != null) return;
        keepAliveTimer = new Timer(10000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                phantom.checkInactivity();
            }
        });
        keepAliveTimer.start();
    }

    /**
     * Handles one operation. Returns false when the rest of the frame must be dropped.
     */
    private boolean dispatch(int op, final Transaction b) throws Exception {
        switch (op) {
        case OP_EXIT:
            String message = b.readString();
            phantom.exitMessage(message.length() == 0 ? null : message);
            return false;
        case OP_TERMINAL:
            awt("terminal", new Runnable() {
                public void run() {
                    terminal.updateWindow(b);
                }
            });
            break;
        case OP_TERMINAL_CLOSE:
            awt("terminalClose", new Runnable() {
                public void run() {
                    terminal.disposeOfWindow();
                }
            });
            break;
        case OP_NOP:
            break;
        case OP_CALL_OBJECT_REPLY:
            b.readByte();
            b.readString();
            synchronized (callLock) {
                callsAnswered++;
                callLock.notifyAll();
            }
            break;
        case OP_TERMINAL_CREATE_WINDOW:
            createTerminalWindow(b);
            break;
        case OP_TERMINAL_SETUP:
            awt("terminalSetup", new Runnable() {
                public void run() {
                    terminal.setup(b);
                }
            });
            break;
        case OP_HOST_COLOR_TABLE:
            awt("hostColorTable", new Runnable() {
                public void run() {
                    terminal.hostColorTableChanged(b);
                }
            });
            break;
        case OP_SESSION_CREATE:
            createSession(b.readByte(), b.readLong(), b.readUShort());
            break;
        case OP_SESSION_END:
            endSession(b.readByte());
            break;
        case OP_SESSION_SELECT:
            currentSession = getExistingSession(b.readByte());
            selectTopmostPanel();
            break;
        case OP_RUNTIME:
            getExistingSession(b.readByte()).runtime.flags = b.readUShort();
            break;
        case OP_SESSION_LOCK:
            setLockState(b.readByte() != 0);
            break;
        case OP_PANEL_CREATE:
            createPanel(b);
            break;
        case OP_PANEL_UPDATE:
            getPanel(b).updatePanel(b);
            break;
        case OP_PANEL_CLOSE:
            closePanel(b);
            break;
        case OP_PANEL_FOCUS:
            final PPanel focusPanel = getPanel(b);
            awt("setFocus", new Runnable() {
                public void run() {
                    focusPanel.setFocus(b);
                }
            });
            break;
        case OP_PANEL_LOCK:
            final PPanel lockPanel = getPanel(b);
            final boolean panelLocked = b.readByte() != 0;
            awt("setPanelLock", new Runnable() {
                public void run() {
                    lockPanel.setPanelLock(panelLocked);
                }
            });
            break;
        case OP_PANEL_PRINT_CONTROL:
            getPanel(b).printComponent(b);
            break;
        case OP_PANEL_CLIPBOARD_CONTROL:
            final PPanel clipPanel = getPanel(b);
            awt("clipboardComponent", new Runnable() {
                public void run() {
                    clipPanel.clipboardComponent(b);
                }
            });
            break;
        case OP_PANEL_PRINT:
            getPanel(b).printPanel();
            break;
        case OP_PANELS_VISIBLE:
            setPanelsVisible(b.readByte() != 0);
            break;
        case OP_TEXTS:
            LocalizedText.setTexts(phantom, b);
            break;
        case OP_FONTS:
            FontManager.getInstance().substituteFonts(phantom, b);
            break;
        case OP_FONT_METRICS_REQUEST:
            Transaction reply = new Transaction();
            reply.appendByte(OP_FONT_METRICS_REQUEST);
            FontManager.getInstance().getAllFontMetrics(reply);
            phantom.sendTransaction(reply, true);
            break;
        case OP_PROPERTIES:
            readProperties(b);
            break;
        case OP_MESSAGE_BOX:
            messageBox(false, b.readByte(), b.readByte(), b.readString(), b.readString(), true);
            break;
        case OP_MESSAGE_AT_EXIT:
            phantom.setMessageAtExit(b.readString());
            break;
        case OP_CONNECT_TITLE:
            final String connectTitle = b.readString();
            awt("addConnectTitle", new Runnable() {
                public void run() {
                    if (phantom.connectFrame != null) phantom.addConnectTitle(connectTitle);
                }
            });
            break;
        case OP_REDIRECT:
            phantom.redirectSocket(b.readString());
            return false;
        case OP_SHOW_HELP:
            final String fileRef = b.readString();
            awt("showHelp", new Runnable() {
                public void run() {
                    if (helpPanel == null) helpPanel = new HelpPanel(phantom);
                    Container top = getTopMostPanel();
                    helpPanel.showHelp(top instanceof JFrame ? (JFrame)top : rootFrame instanceof JFrame ? (JFrame)rootFrame : null, fileRef);
                }
            });
            break;
        case OP_RESOURCE_URL:
            phantom.getImageManager().setTemporaryResourceURL(b.readString());
            break;
        case OP_CRYPTO_STATE:
            PSocket socket = phantom.getSocket();
            DefaultCrypto crypto = socket != null ? socket.getCrypto() : null;
            if (crypto != null) {
                synchronized (crypto) {
                    crypto.read(b);
                }
            }
            break;
        case OP_RECONNECT_REPLY:
            int status = b.readByte();
            if (status != 0) {
                phantom.exitMessage(LocalizedTextStrings.get(status == 1 ? LocalizedTextStrings.reconnectTimeout : LocalizedTextStrings.reconnectIDerr));
                return false;
            }
            phantom.sessionReconnected();
            clearLock();
            break;
        case OP_PRINT:
            if (printHandler == null) printHandler = new PrintHandler(phantom);
            printHandler.handlePrintCommand(b);
            break;
        case OP_CLIENT_JARS:
            if (b.getByte() == 0) {
                b.readByte();
                jarLoader = new ClientJarLoader(phantom, b);
                if (jarLoader.hasPendingJars()) break;
            } else if (!jarLoader.onNewData(b)) {
                break;
            }
            jarLoader.loadLibraries();
            jarLoader = null;
            break;
        case OP_REMOTE_SOCKET:
            remoteSocketOperation(b);
            break;
        default:
            phantom.logEvent("Unknown server operation " + op + " skipped");
        }
        return true;
    }

    private void awt(String method, Runnable r) {
        phantom.runInAWT(method, r);
    }

    /**
     * Reads [Session][Panel] and returns that panel, making its session's runtime the current
     * one while the operation runs.
     */
    private PPanel getPanel(Transaction b) {
        int s = b.readByte();
        int index = b.readByte();
        PPanel panel;
        if (s == 0) {
            panel = applicationPanel;
        } else {
            Session session = getExistingSession(s - 1);
            dispatchRuntime = session.runtime;
            panel = session.getPanel(index);
        }
        if (panel == null) throw new IllegalStateException("No panel " + index + " in session " + s);
        return panel;
    }

    private void createSession(int index, int hashCode, int runtimeFlags) {
        Session session = new Session(index, hashCode, new SessionRuntime(runtimeFlags));
        synchronized (sessions) {
            while (sessions.size() <= index) sessions.add(null);
            sessions.set(index, session);
        }
        if (currentSession == null) currentSession = session;
    }

    private void endSession(int index) {
        final Session session = getExistingSession(index);
        awt("endSession", new Runnable() {
            public void run() {
                session.disposePanels();
            }
        });
        synchronized (sessions) {
            sessions.set(index, null);
            while (!sessions.isEmpty() && sessions.get(sessions.size() - 1) == null) sessions.remove(sessions.size() - 1);
            if (currentSession == session) currentSession = sessions.isEmpty() ? null : sessions.get(sessions.size() - 1);
        }
        selectTopmostPanel();
    }

    /**
     * Panel creation: the panel goes into its slot, is created on this thread, and is displayed
     * on the AWT thread. A new main panel reuses the frame of the main panel it replaces; a
     * secondary panel is owned by the frame of the panel below it. A modal dialog is shown
     * without waiting for it to close.
     */
    private void createPanel(Transaction b) {
        int s = b.readByte();
        final int index = b.readByte();
        final int createFlags = b.readByte();
        final Session session = s == 0 ? null : getExistingSession(s - 1);
        final PPanel old = session == null ? applicationPanel : session.getPanel(index);
        Container createOwner = null;
        if (session != null) dispatchRuntime = session.runtime;
        if (old != null && (session == null || index != 0)) {
            awt("dispose", new Runnable() {
                public void run() {
                    old.dispose();
                }
            });
        } else if (old != null) {
            createOwner = old.getFrame();
        }
        if (session == null) {
            if (doPlacePanelsInBrowser) createOwner = parent != null ? parent : phantom;
        } else if (index > 0 && session.getPanel(index - 1) != null) {
            createOwner = session.getPanel(index - 1).getFrame();
        }
        final PPanel panel = new PPanel(this, session, index);
        if (session != null) session.setPanel(index, panel);
        try {
            panel.create(createOwner, b, createFlags);
        } catch (RuntimeException e) {
            if (session != null) session.setPanel(index, null);
            throw e;
        }
        if (session == null) applicationPanel = panel;
        awt("awtCreate", new Runnable() {
            public void run() {
                panel.awtCreate();
                Container frame = panel.getFrame();
                if (session != null && frame instanceof JInternalFrame) {
                    frame.removePropertyChangeListener(session);
                    frame.addPropertyChangeListener(session);
                }
                phantom.isReallyStarted = true;
                if ((createFlags & 0x02) != 0 && frame instanceof JDialog) {
                    final JDialog dialog = (JDialog)frame;
                    phantom.notifyModalPanelCreation(dialog);
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            dialog.setVisible(true);
                        }
                    });
                }
            }
        });
        if (session != null && currentSession == null) currentSession = session;
    }

    private void closePanel(Transaction b) {
        final PPanel panel = getPanel(b);
        final Session session = panel.getSession();
        awt("closePanel", new Runnable() {
            public void run() {
                if (session != null) session.removePanel(panel);
                else if (applicationPanel == panel) applicationPanel = null;
                panel.dispose();
                awtSelectTopmostPanel();
            }
        });
    }

    private void createTerminalWindow(final Transaction b) {
        final PPanel panel = getPanel(b);
        final int kind = b.readByte();
        final boolean lockPanels = b.readByte() != 0;
        final String title = b.readString();
        awt("createTerminalWindow", new Runnable() {
            public void run() {
                if (kind == 2) {
                    terminal.createMultipleWindow(panel, b, title);
                } else if (kind == 1) {
                    JDesktopPane desktop = getDesktopPane();
                    if (desktop == null && applicationPanel != null && applicationPanel.getContainer() instanceof JDesktopPane) desktop = (JDesktopPane)applicationPanel.getContainer();
                    if (desktop == null) desktop = phantom.getDesktopPane();
                    terminal.createWindow(panel, desktop, b, title);
                } else {
                    terminal.createWindow(panel, b, title, lockPanels);
                }
                phantom.isReallyStarted = true;
                phantom.onTerminalWindowDisplayed(panel, terminal);
            }
        });
    }

    private void readProperties(Transaction b) {
        boolean ratioChanged = false;
        for (String key; (key = b.readString()).length() != 0; ) {
            final String value = b.readString();
            properties.put(key, value);
            if (key.startsWith("ratio")) ratioChanged = true;
            if ("ratioX".equals(key)) ratioX = Integer.parseInt(value);
            else if ("ratioY".equals(key)) ratioY = Integer.parseInt(value);
            else if ("ratio.enabled".equals(key)) ratioEnabled = isTrue(value);
            else if ("defaultRatioX".equals(key)) defaultRatioX = Integer.parseInt(value);
            else if ("centerButtonBitmap".equals(key)) centerButtonBitmap = isTrue(value);
            else if ("comboAutoComplete".equals(key)) comboAutoComplete = Integer.parseInt(value);
            else if ("tooltips".equals(key)) tooltipsDisplayed = isTrue(value);
            else if ("list.header.bg".equals(key)) listHeaderBackground = Integer.decode(value);
            else if ("list.body.bg".equals(key)) listBodyBackground = Integer.decode(value);
            else if ("printWindowKey".equals(key)) printWindowKey = KeyStroke.getKeyStroke(value);
            else if ("userExitPrintKey".equals(key)) userExitPrintKey = KeyStroke.getKeyStroke(value);
            else if ("reconnect".equals(key)) reconnectString = value.length() == 0 ? null : value;
            else if (key.startsWith("desktop.")) {
                final String desktopKey = key;
                awt("applyDesktopProperty", new Runnable() {
                    public void run() {
                        for (SessionDesktop desktop : getDesktops()) desktop.applyDesktopProperty(desktopKey, value);
                    }
                });
            }
        }
        if (ratioChanged) FontManager.getInstance().setFontRatio(ratioX, ratioY, ratioEnabled);
    }

    private static boolean isTrue(String value) {
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    private void remoteSocketOperation(Transaction b) {
        int sub = b.readByte();
        int id = b.readUnsigned();
        RemoteSocket socket;
        synchronized (remoteSockets) {
            socket = sub >= 3 ? remoteSockets.remove(id) : remoteSockets.get(id);
        }
        if (socket == null) throw new IllegalStateException("No remote socket " + id);
        switch (sub) {
        case 1:
            socket.onOpen();
            break;
        case 2:
            socket.onData(b);
            break;
        case 3:
            socket.onError(b.readByte(), b.readString(), b.readString());
            break;
        default:
            socket.onError(1, "java.io.EOFException", "Closed by the server");
        }
    }

    /**
     * A session: its slots of panels (index 0 the main panel) and its runtime. It follows the
     * selection of its internal frames, so the selected session is the current one.
     */
    public class Session implements PropertyChangeListener {
        private final int index;
        private final int sessionHashCode;
        final SessionRuntime runtime;
        private final ArrayList<PPanel> panels = new ArrayList<PPanel>();
        private volatile int stdMenuHeight;

        Session(int index, int sessionHashCode, SessionRuntime runtime) {
            this.index = index;
            this.sessionHashCode = sessionHashCode;
            this.runtime = runtime;
        }

        int getPanelCount() {
            synchronized (panels) {
                return panels.size();
            }
        }

        PPanel getPanel(int index) {
            synchronized (panels) {
                return index >= 0 && index < panels.size() ? panels.get(index) : null;
            }
        }

        PPanel[] getPanels() {
            synchronized (panels) {
                return panels.toArray(new PPanel[panels.size()]);
            }
        }

        void setPanel(int index, PPanel panel) {
            synchronized (panels) {
                while (panels.size() <= index) panels.add(null);
                panels.set(index, panel);
                while (!panels.isEmpty() && panels.get(panels.size() - 1) == null) panels.remove(panels.size() - 1);
            }
        }

        void removePanel(PPanel panel) {
            synchronized (panels) {
                int i = panels.indexOf(panel);
                if (i >= 0) setPanel(i, null);
            }
        }

        /** AWT thread only. Disposes the panels from the top down. */
        void disposePanels() {
            PPanel[] list = getPanels();
            synchronized (panels) {
                panels.clear();
            }
            for (int i = list.length - 1; i >= 0; i--) {
                if (list[i] != null) list[i].dispose();
            }
        }

        int getStdMenuHeight() {
            return stdMenuHeight;
        }

        void setStdMenuHeight(int height) {
            stdMenuHeight = height;
        }

        int getIndex() {
            return index;
        }

        int getSessionHashCode() {
            return sessionHashCode;
        }

        public void propertyChange(PropertyChangeEvent e) {
            if (JInternalFrame.IS_SELECTED_PROPERTY.equals(e.getPropertyName()) && Boolean.TRUE.equals(e.getNewValue())) {
                currentSession = this;
            }
        }
    }
}
