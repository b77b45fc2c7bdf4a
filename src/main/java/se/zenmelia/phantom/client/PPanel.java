/*
 * Builds and runs one client-side panel of a session from server transactions. create() reads the
 * panel header and builds the content container, the frame (internal frame, dialog, top-level
 * frame, the applet itself or an embedded area) and the controls. awtCreate() must follow on the
 * AWT thread to apply focus, size and display. updatePanel() later applies menu, popup and control
 * changes from further transactions. User input goes the other way: key and mouse events pass
 * through mnemonics, listeners, action keys and menus, and actions become transactions through
 * issueActionEvent(). A notebook page uses this class too, but hands frame, focus and event work
 * to the panel that holds its notebook.
 */
package se.zenmelia.phantom.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;

import se.zenmelia.phantom.common.TerminalWindow;
import se.zenmelia.phantom.common.Transaction;
import se.zenmelia.phantom.common.Utilities;

/**
 * Implements VetoableChangeListener to block maximizing internal frames that cannot be maximized,
 * and Runnable so a close request can be queued on the event thread. Most state is read once from
 * the creation transaction; width and height are then grown by setWindowSize().
 */
public class PPanel implements VetoableChangeListener, Runnable, CloseWindow
{
  // bit flags for panelFlags:
  private static final int HAS_IDS = 0x0001;

  // bit flags for controlFlags (within control creation transaction)
  static final int NEW_TYPE = 0xE0;
  /**
   * Clears the three NEW_TYPE bits so only the base control type selects the class; for example a
   * type byte of 0xE5 masks to 0x05. The unmasked byte is still handed to PControl.create().
   */
  static final int TYPE_MASK = ~NEW_TYPE;

  // bit flags for optionFlags (within panel creation transaction)
  private static final int POPUP_SAME_AS_MAIN = 0x02;
  private static final int PASS_PF_KEYS = 0x04;
  private static final int SYS_FONT = 0x08;
  /**
   * DISABLED and NEW_STYLE are decoded once in createBaseContents() into enabled and newStyle; the
   * other option bits are tested on demand against optionFlags.
   */
  private static final int DISABLED = 0x10;
  private static final int NEW_STYLE = 0x20;

  /**
   * Only records identity; the panel gets no content, frame or transaction data until create()
   * runs. A null session marks the application panel, and index 0 marks the main panel of a
   * session.
   */
  PPanel(SessionManager sessionManager, SessionManager.Session session, int panelIndex)
  {
    this.sessionManager = sessionManager;
    phantomApplet = sessionManager.getPhantomApplet();
    runtime = sessionManager.getCurrentRuntime();
    this.session = session;
    this.panelIndex = panelIndex;
    isApplicationPanel = session == null;
    isMainPanel = this.panelIndex == 0;
    if (!isApplicationPanel)
    {
      // A session panel becomes an internal frame on a desktop when an application panel already
      // exists or panels are placed in the browser; createFreeFrame() can clear this later.
      isChildPanel = sessionManager.getApplicationPanel() != null || sessionManager.doPlacePanelsInBrowser();
    }
  }

  boolean isTopmostInSession()
  {
    // True when no panel with a higher index exists; for example index 2 in a session of 3 panels
    // gives 2 + 1 >= 3. Always false for the application panel.
    return session != null && (panelIndex + 1 >= session.getPanelCount());
  }

  public boolean hasIDs()
  {
    return (panelFlags & HAS_IDS) != 0;
  }

  public String getPanelID()
  {
    return panelID;
  }

  public SessionManager getSessionManager()
  {
    return sessionManager;
  }

  public Phantom getPhantomApplet()
  {
    return phantomApplet;
  }

  public SessionManager.Session getSession()
  {
    return session;
  }

  public int getPanelIndex()
  {
    return panelIndex;
  }

  void resetIndex(int panelIndex)
  {
    this.panelIndex = panelIndex;
  }

  void setNoteBook(NotebookControl noteBook)
  {
    this.noteBook = noteBook;
    // Copies the owning panel's flags so hasIDs() on the page gives the same answer, which decides
    // whether IDs are read in createBaseContents() and createControlContents().
    panelFlags = noteBook.getPPanel().panelFlags; // take over the flags of the notebook's panel
  }

  NotebookControl getNoteBook()
  {
    return noteBook;
  }

  SessionRuntime getRuntime()
  {
    return runtime;
  }

  void setDefaultButton(JButton defaultButton)
  {
    this.defaultButton = defaultButton;
  }

  JButton getDefaultButton()
  {
    return defaultButton;
  }

  public boolean isApplicationPanel()
  {
    return isApplicationPanel;
  }

  void setDisposeInProgress()
  {
    disposeInProgress = true;
  }

  public boolean isDisposeInProgress()
  {
    // A notebook page has no disposal state of its own and reports its owning panel's flag.
    if (noteBookPage)
    {
      return noteBook.getPPanel().isDisposeInProgress();
    }
    return disposeInProgress;
  }

  public boolean isCreateInProgress()
  {
    return createInProgress;
  }

  /**
   * Create panel but don't display just yet
   */
  void create(Container createOwner, Transaction pendingTransaction, int createFlags)
  {
    // The header is read in a fixed order: the optional icon name (flag 0x04), the panel key for
    // non-application panels, optional panel flags (0x10), the title, then base contents and
    // controls. The focus part left unread here is consumed later by awtCreate().
    this.createOwner = createOwner;
    String iconName = null;
    // The icon name becomes an image path; a name of abc is looked up as Image/abc.gif.
    if ((createFlags & 0x04) != 0)
    {
      iconName = "Image/" + pendingTransaction.readString() + ".gif";
    }

    if (!isApplicationPanel)
    {
      panelKey = pendingTransaction.readLong();
    }

    this.createFlags = createFlags;
    // Panel flags must be read before createBaseContents(), because hasIDs() decides whether the
    // panel ID and the control IDs are present in the stream.
    if ((createFlags & 0x10) != 0)
    {
      panelFlags = pendingTransaction.readUShort();
    }

    // Stays false until resetDefaultFocus() or a first setFocus() call marks the initial focus as
    // handled.
    focusDone = false;
    // The field starts true, so only panels that pass through create() are treated as ordinary
    // panels rather than notebook pages.
    noteBookPage = false;
    // Flag 0x80 both gives the panel a frame and enables the remembered size that setWindowSize()
    // reads from the panelCX and panelCY properties.
    hasFrame = rememberPosition = (createFlags & 0x80) != 0;
    // The dialog window frame style (0x40) is never applied to the main panel; it must be known
    // before createContainer() chooses between a scroll pane and a plain panel.
    dialogWindowFrame = !isMainPanel && (createFlags & 0x40) != 0;

    panelTitle = pendingTransaction.readString();
    TraceInterface traceInterface = phantomApplet.getTraceInterface();
    if (traceInterface != null)
    {
      traceInterface.onPanelCreation(this, panelTitle);
    }

    // Order matters: the container must exist before createBaseContents() sets its font and layout
    // size, and the menu built in createBaseContents() is needed by createFrame() to install a
    // menu bar.
    createContainer();
    createBaseContents(pendingTransaction, container);
    createFrame();

    ImageIcon defaultIconImage = null;
    icons = null;
    if (iconName != null)
    {
      defaultIconImage = phantomApplet.getImageManager().getImage(iconName);
    }
    // Falls back to the default icon and icon list when no named icon was given or found; a single
    // named icon is wrapped into a one-element list for getIcons().
    if (defaultIconImage == null)
    {
      defaultIconImage = Phantom.getDefaultIcon();
      icons = Phantom.getDefaultIcons();
    }
    if (defaultIconImage != null)
    {
      if (icons != null)
      {
        Plaf.setIconImages(panelFrame, icons);
      }
      else
      {
        Plaf.setIconImage(panelFrame, defaultIconImage);
        icons = new ArrayList<ImageIcon>();
        icons.add(defaultIconImage);
      }
    }

    createControlContents(pendingTransaction, container);

    // Kept for awtCreate(), which reads the remaining focus data from the same transaction and
    // then drops the reference.
    this.pendingTransaction = pendingTransaction;
  }

  /**
   * AWT thread only
   */
  void awtCreate()
  {
    // Set focus control if specified (else resetDefaultFocus() will be called at the end):
    Transaction pendingTransaction = this.pendingTransaction;
    // A leading byte of 1 means focus data follows; its next byte is skipped and setFocus() reads
    // the rest. Without it, resetDefaultFocus() below picks the first focusable control.
    if (pendingTransaction.readByte() == 1) // is setFocus present?
    {
      pendingTransaction.readByte(); // not used here
      setFocus(pendingTransaction);
    }

    // An application panel embedded in an owner container is the only case that skips sizing.
    if (!isApplicationPanel || createOwner == null)
    {
      setWindowSize();
    }

    // Remove connect window if it exists:
    sessionManager.getPhantomApplet().removeConnectWindow();

    // Only a main panel without an owner counts as the application-level frame, which lets
    // displayPanel() apply the maximize or minimize settings.
    boolean display = isMainPanel && createOwner == null;
    // True only while displayPanel() runs, so isCreateInProgress() tells the initial display apart
    // from later ones.
    createInProgress = true;
    displayPanel(display);
    createInProgress = false;

    // Comes after displayPanel(), which attaches barContainer to its frame; setDefaultButton()
    // returns silently while barContainer has no root pane.
    setDefaultButton((PPanel)null); // set default button for main panel
    resetDefaultFocus(); // search focus if not set already

    TraceInterface traceInterface = phantomApplet.getTraceInterface();
    if (traceInterface != null)
    {
      traceInterface.onPanelDisplayed(this);
    }

    // The previous panel of a reused frame is cleared only after the new panel has been displayed
    // in that frame.
    this.pendingTransaction = null; // release for gc
    if (pendingPanel != null)
    {
      pendingPanel.clearContents(); // release old panel
      pendingPanel = null; // release for gc
    }
  }

  private void createContainer()
  {
    Container container;

    // The controls go into the SessionDesktop's scroll panel, while the container field holds the
    // desktop itself, where createFrame() later adds child internal frames.
    if (isApplicationPanel)
    {
      SessionDesktop sessionDesktop = new SessionDesktop(sessionManager, this, true);
      container = sessionDesktop.getScrollPanel();
      this.container = sessionDesktop;

    }
    else
    {
      PJPanel pjPanel;
      // Ordinary panels scroll inside a lowered bevel border; a dialog window frame uses a bare
      // PJPanel laid out by a PanelAdapter, with no scrolling.
      if (!dialogWindowFrame)
      {
        PJScrollPane pjScrollPane = new PJScrollPane(this, BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        container = pjScrollPane;
        pjPanel = pjScrollPane.getContentPane();
      }
      else
      {
        pjPanel = new PJPanel(this, ((new PanelAdapter(this))));
        container = pjPanel;
      }
      pjPanel.setPanelOnMouse();
      this.container = pjPanel;
    }

    // barContainer is the content pane handed to every kind of frame; it holds the panel area in
    // the centre, and setWindowSize() adds the height of any bar components beside it.
    barContainer = new JPanel(new PanelLayout());
    barContainer.add(container, BorderLayout.CENTER); // absolute basis for further layout
  }

  /**
   * Creates the physical frame of a panel that is to be displayed in a separate window (not a JInternalFrame).
   */
  void createFreeFrame()
  {
    // A free frame is a top-level window, so the panel stops counting as a child; setWindowSize(),
    // displayPanel() and dispose() branch on this flag.
    isChildPanel = false;

    // With an owner the panel becomes a dialog of it; a Dialog owner is passed as dialog owner and
    // any other owner is cast to Frame.
    if (createOwner != null)
    {
      PJDialog pjDialog;

      if (createOwner instanceof Dialog)
      {
        pjDialog = PJDialog.createInstance(null, (Dialog)createOwner, panelTitle, this);
      }
      else
      {
        pjDialog = PJDialog.createInstance((Frame)createOwner, null, panelTitle, this);
      }

      pjDialog.setContentPane(barContainer);
      if (dialogWindowFrame)
      {
        pjDialog.setResizable(false);
      }

      pjDialog.getRootPane().setJMenuBar(menu.getJMenuBar(false));
      // Zero size and a position far off screen keep the window out of sight until setWindowSize()
      // gives it real bounds.
      pjDialog.setBounds(0, 0, 0, 0);
      pjDialog.setLocation(-1000, -1000);
      panelFrame = pjDialog;

    }
    else
    {
      // The argument is true only while the session's standard menu height is still 0; that bar is
      // measured below and then replaced.
      JMenuBar jMenuBar = menu.getJMenuBar(session != null && session.getStdMenuHeight() == 0);

      PJFrame pjFrame = new PJFrame(this, isApplicationPanel);
      if (phantomApplet.isFrameLess)
      {
        pjFrame.setAlwaysOnTop(true);
      }
      pjFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      pjFrame.setJMenuBar(jMenuBar);

      SessionManager sessionManager = getSessionManager();
      // With panels hidden, the frame adopts the content pane of the single terminal instance and
      // takes over from its internal frame, which is then dropped.
      if (!sessionManager.arePanelsVisible)
      {
        pjFrame.setContentPane(sessionManager.terminal.singleTerminalInstance.iframe.getContentPane());
        sessionManager.terminal.singleTerminalInstance.frame = pjFrame;
        sessionManager.terminal.singleTerminalInstance.iframe = null;
      }
      else
      {
        pjFrame.setContentPane(barContainer);
      }
      pjFrame.setBounds(0, 0, 0, 0);
      pjFrame.setLocation(-1000, -1000);

      // Showing and hiding the frame once makes it displayable and laid out, so the menu bar has a
      // real height for PMenu.getStdHeight().
      pjFrame.setVisible(true);
      pjFrame.validate(); // measure menu bar
      pjFrame.setVisible(false);

      panelFrame = pjFrame;

      sessionManager.rootFrame = pjFrame;
      // Once a free frame becomes the root frame, panels are no longer placed in the browser, and
      // non-application panels also clear the session manager's desktop pane.
      phantomApplet.doPlacePanelsInBrowser = false;

      if (!isApplicationPanel)
      {
        sessionManager.setDesktopPane(null);
      }

      // The height is measured once per session, on the first panel built while it is 0; later
      // panels reuse the stored value.
      if (session != null && session.getStdMenuHeight() == 0)
      {
        session.setStdMenuHeight(PMenu.getStdHeight(jMenuBar));

        // replace the bar that was measured
        pjFrame.setJMenuBar(menu.getJMenuBar(false));
      }
    }
  }

  /**
   * Creates the physical frame of a panel.
   */
  void createFrame()
  {
    // Chooses among an area embedded in the application panel, a caller-supplied main frame, an
    // internal frame, a dialog, and a top-level frame or the applet itself.
    if (createOwner != null && isApplicationPanel)
    {
      // Child of the application panel is indicated by createOwner != null

      JPanel topArea = new JPanel(new BorderLayout());
      titleLabel = new TitleLabel(panelTitle);
      topArea.add(BorderLayout.NORTH, titleLabel);

      // The embedded panel has no frame of its own: its title label and menu bar sit above the
      // content in a plain panel that the applet uses as its desktop container.
      JMenuBar jMenuBar = menu.getJMenuBar(false);
      if (jMenuBar != null)
      {
        topArea.add(BorderLayout.CENTER, jMenuBar);
      }

      JPanel ownerContainer = new JPanel(new BorderLayout());
      ownerContainer.add(BorderLayout.NORTH, topArea);

      phantomApplet.setDesktopContainer(ownerContainer);
      panelFrame = ownerContainer;

    }
    else if (isMainPanel && createOwner != null)
    {
      // A reused frame keeps its geometry; the new menu bar waits in pendingMenuBar for
      // displayPanel(), and the previous panel returned by setPanel() or setPPanel() is cleared in
      // awtCreate().
      panelFrame = createOwner; // pre-allocated by caller
      if (isChildPanel)
      {
        // reuse pre-allocated panel frame (hence keep geometry and frame state):

        PanelFrame frame = (PanelFrame)panelFrame;
        pendingPanel = frame.setPanel(this); // get old panel to clear later -- delayed to awtCreate()
        pendingMenuBar = menu.getJMenuBar(false);
        // The frame's minimum height is taken as its decoration height and added to the panel
        // height in setWindowSize().
        minFrameHeight = frame.getMinimumSize().height;
        frame.setTitle(panelTitle);

      }
      else
      {
        if (panelFrame instanceof PJFrame)
        {
          pendingPanel = ((PJFrame)panelFrame).setPPanel(this);
          pendingMenuBar = menu.getJMenuBar(false);

        }
        else if (panelFrame == phantomApplet)
        {
          // Unlike the frame cases, the applet's menu bar is replaced at once.
          pendingPanel = phantomApplet.setPPanel(this);
          phantomApplet.setJMenuBar(menu.getJMenuBar(false));

        }
        else
        {
          // A pre-allocated owner of any other kind is treated as an internal error.
          throw new InternalError();
        }
      }

    }
    else
    {
      if (isChildPanel)
      {
        // Internal frame:
        boolean iconButton = this.isMainPanel || !dialogWindowFrame;
        // Only the main panel gets a menu bar slot in the internal frame, except in
        // multiple-terminal terminal mode, where every panel gets one; non-main dialog window
        // frames also get no icon button.
        boolean menuBar = this.isMainPanel;
        if (phantomApplet.isMultipleTerminalEnabled && runtime.isTerminalMode()) menuBar = true;

        // Under the Mac look and feel the decoration allowance is taken as 0 instead of the
        // frame's minimum height.
        PanelFrame frame = new PanelFrame(this, panelTitle, iconButton, true, menuBar, this.isMainPanel, this);

        // take note of the minimum height to add it in setWindowSize()
        minFrameHeight = Plaf.isMacLF() ? 0 : frame.getMinimumSize().height;

        JMenuBar jMenuBar = menu.getJMenuBar(session != null && session.getStdMenuHeight() == 0);
        frame.setJMenuBar(jMenuBar);
        frame.setBounds(0, 0, 0, 0);
        frame.setLocation(-1000, -1000);

        frame.setVisible(true);
        frame.validate(); // measure menu bar
        frame.setVisible(false);

        panelFrame = frame;
        // Non-main internal frames get this panel as a vetoable listener so vetoableChange() can
        // block maximizing when the frame is not maximizable.
        if (!isMainPanel)
        {
          frame.addVetoableChangeListener(this);
        }
        SessionDesktop sessionDesktop;

        // The desktop is the session manager's desktop pane if set, else the application panel's
        // SessionDesktop, else the applet's own desktop pane.
        sessionDesktop = (SessionDesktop)sessionManager.getDesktopPane();
        if (sessionDesktop == null)
        {
          PPanel parentPanel = sessionManager.getApplicationPanel();
          if (parentPanel != null)
          {
            sessionDesktop = (SessionDesktop)parentPanel.getContainer();
          }
          else
          {
            sessionDesktop = phantomApplet.getDesktopPane();
          }
        }
        // Layers start at 121 + index, but a panel stacked on an existing previous panel keeps
        // that panel's offset: a parent at index 1 on layer 130 puts index 2 on layer 130 - 1 + 2
        // = 131, just above it.
        int layer = 121 + panelIndex;
        if (panelIndex > 0)
        {
          PPanel parentPanel = session.getPanel(panelIndex - 1);
          if (parentPanel != null)
          {
            layer = JLayeredPane.getLayer((JInternalFrame)parentPanel.getFrame()) - parentPanel.panelIndex + panelIndex;
          }
        }
        sessionDesktop.add(frame, layer);

        // The same one-time measurement of the standard menu height as for free frames.
        if (session != null && session.getStdMenuHeight() == 0)
        {
          session.setStdMenuHeight(PMenu.getStdHeight(jMenuBar));

          // replace the bar that was measured
          frame.setJMenuBar(menu.getJMenuBar(false));
        }

      }
      else if (!isMainPanel && createOwner != null && createOwner != phantomApplet)
      {
        // Convert from AWT Component to AWT Window, if necessary:
        Frame windowOwner = null;
        Dialog dialogOwner = null;
        // The owner must be a JDialog or a JFrame here; any other container type fails the cast.
        if (createOwner instanceof JDialog)
        {
          dialogOwner = (JDialog)createOwner;
        }
        else
        {
          windowOwner = (JFrame)createOwner;
        }

        // Create dialog:
        PJDialog pjDialog = PJDialog.createInstance(windowOwner, dialogOwner, panelTitle, this);
        // A dialog window frame is not resizable, in contrast to other dialogs.
        if (dialogWindowFrame)
        {
          pjDialog.setResizable(false);
        }

        // install standard menu
        pjDialog.getRootPane().setJMenuBar(menu.getJMenuBar(false));

        pjDialog.setBounds(0, 0, 0, 0);
        pjDialog.setLocation(-1000, -1000); // temporarily positioned outside screen, will be changed by setWindowSize()
        // Flag 0x02 makes the dialog modal through setModal() and setDocumentModalityType(); it is
        // only packed here, and displayPanel() also skips showing it, whereas a modeless dialog is
        // shown at once.
        if ((createFlags & 0x02) != 0)
        {
          pjDialog.setModal(true);
          pjDialog.setDocumentModalityType();
          pjDialog.requestFocus();
          pjDialog.pack();
          pjDialog.validate();
        }
        else
        {
          pjDialog.show();
          pjDialog.requestFocus();
          pjDialog.validate();
        }
        panelFrame = pjDialog;

      }
      else
      {
        JMenuBar jMenuBar = menu.getJMenuBar(session != null && session.getStdMenuHeight() == 0);

        // A frameless main panel uses the applet itself as frame, with a GlassPane that
        // updateGlassPaneLock() and the rectangle marking in onMouse() rely on.
        if (phantomApplet.isFrameLess && isMainPanel)
        {
          panelFrame = phantomApplet;
          phantomApplet.setGlassPane(new GlassPane(this, false));
          if (session != null && session.getStdMenuHeight() == 0)
          {
            session.setStdMenuHeight(PMenu.getStdHeight(jMenuBar));
            phantomApplet.setJMenuBar(menu.getJMenuBar(false));
          }

        }
        else
        {

          PJFrame frame = new PJFrame(this, isApplicationPanel);
          if (phantomApplet.isFrameLess)
          {
            frame.setAlwaysOnTop(true);
          }
          frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
          frame.setJMenuBar(jMenuBar);
          frame.setBounds(0, 0, 0, 0);
          frame.setLocation(-1000, -1000);

          frame.setVisible(true);
          frame.validate(); // measure menu bar
          frame.setVisible(false);

          panelFrame = frame;

          if (session != null && session.getStdMenuHeight() == 0)
          {
            session.setStdMenuHeight(PMenu.getStdHeight(jMenuBar));

            // replace the bar that was measured
            frame.setJMenuBar(menu.getJMenuBar(false));
          }
        }

      }

      // Every panel reaching this branch has a frame, which lets a main panel get past the early
      // return in setWindowSize().
      hasFrame = true;
    }
  }

  private Container getBarChild()
  {
    // The first child is the component added by createContainer(): the scroll pane, the plain
    // PJPanel or the SessionDesktop's scroll panel.
    return (Container)barContainer.getComponent(0);
  }

  /**
   * Sets the proper panel size, either initially or after control contents have been modified
   */
  void setWindowSize()
  {
    // Grows the width and height fields in place, starting from the pixel size set by
    // createBaseContents() or left by an earlier call, so they cover menus, bars, frame
    // decorations and insets.
    int menuHeight = 0;
    // The standard menu height counts for the main panel or any panel whose menu is visible,
    // unless the runtime hides menus; the application panel has no session and adds nothing.
    if (session != null && (isMainPanel || menu.isMenuVisible()) && !runtime.isMenuHidden())
    {
      menuHeight = session.getStdMenuHeight();
    }
    height += menuHeight;

    // Add height of any top and/or bottom toolbars:
    for (Component component : barContainer.getComponents())
    {
      if (component instanceof PJBarVisualComponent)
      {
        height += component.getPreferredSize().height;
      }
    }

    // A main panel without a frame stops here with only menu and bar heights added; its position
    // is never set.
    if (!hasFrame && isMainPanel)
    {
      return;
    }

    // Plain panels get 4 extra pixels of width; dialog window frames are made 2 pixels lower, or 4
    // when their menu is hidden.
    if (!dialogWindowFrame)
    {
      width += 4;

    }
    else
    {
      // slightly tighter bounds for a dialog window frame
      height -= 2;
      if (!menu.isMenuVisible())
      {
        height -= 2;
      }
    }

    // Outside frameless mode the decoration height is added, plus 6 for top-level windows, or
    // minus 7 for internal frames under the Windows XP look and feel, and one pixel of width.
    if (!phantomApplet.isFrameLess)
    {
      height += minFrameHeight;

      if (!isChildPanel)
      {
        height += 6;
      }
      else if (Plaf.isWindowsXPLF())
      {
        // adjustment for Windows XP
        height -= 7;
      }
      width++; // extra border inset
    }

    // extra height on Mac
    if (Plaf.isMac && !dialogWindowFrame && !isApplicationPanel)
    {
      height += 12;
    }

    // Frame insets are added last; for example left and right insets of 4 and top and bottom
    // insets of 30 and 4 add 8 to the width and 34 to the height.
    Insets frameAllInsets = panelFrame.getInsets();
    width += frameAllInsets.left + frameAllInsets.right;
    height += frameAllInsets.top + frameAllInsets.bottom;

    // get insets and size of containers and contents:
    Dimension size = new Dimension(width, height);
    addParentsInsets(size, container, getBarChild());
    // rec holds the final size; only its position is worked out from here on.
    Rectangle rec = new Rectangle(width, height);

    // internal frames use the parent desktop bounds, other frames the desktop bounds
    Rectangle destBounds = isChildPanel ? panelFrame.getParent().getBounds() : Plaf.getDesktopBounds(createOwner);

    // These copies are used only for centring: a remembered size moves the position as if the
    // window had that size, while rec keeps the computed size.
    int testWidth = width;
    int testHeight = height;

    if (!isApplicationPanel && isMainPanel)
    {
      // try to apply "last used" dialog size for main panel's frame or dialog:
      if (rememberPosition && !panelFrame.isVisible() && !phantomApplet.isFrameLess)
      {
        // read size, if remembered:
        try
        {
          // The remembered size goes through the same dialog-unit conversion and division by 10 as
          // the panel size, and only its difference from baseWidth and baseHeight is applied;
          // values of -1 or 0 mean nothing is remembered, and read failures are ignored.
          int panelCX = sessionManager.getProperty("panelCX", -1);
          int panelCY = sessionManager.getProperty("panelCY", -1);
          if (panelCX > 0 && panelCY > 0)
          {
            testWidth += dialogToPixelX(panelCX) / 10 - baseWidth;
            testHeight += dialogToPixelY(panelCY) / 10 - baseHeight;
          }
        }
        catch (Exception ignore)
        {
        }
      }
    }

    // With no owner the window is centred on the desktop bounds: an 800 pixel wide window on a
    // 1920 wide desktop at x 0 lands at (1920 - 800) / 2 = 560.
    if (createOwner == null)
    {
      // center on screen:
      rec.x = (destBounds.width - testWidth) / 2 + destBounds.x;
      rec.y = (destBounds.height - testHeight) / 2 + destBounds.y;
    }
    else
    {
      // center on owner, moved according to the supplied offset
      Rectangle ownerRec = createOwner.getBounds();
      // With an owner it is centred on the owner and moved by the stored offsets; the vertical
      // offset is subtracted, so a positive Y offset moves the window up.
      rec.x = ownerRec.x + (ownerRec.width - testWidth) / 2 +
        dialogToPixelX(ownerOffsetX);
      rec.y = ownerRec.y + (ownerRec.height - testHeight) / 2 -
        dialogToPixelY(ownerOffsetY);
    }

    // shift to fit on screen
    if (!isChildPanel || !hasFrame || sessionManager.getApplicationPanel() == null)
    {
      // Windows crossing the right or bottom edge are pulled back inside, except internal frames
      // of a panel shown inside an application panel; then any window past the left or top edge is
      // moved to the origin of the bounds.
      if ((rec.x + rec.width) > (destBounds.width + destBounds.x))
      {
        rec.x = destBounds.width + destBounds.x - rec.width;
      }

      if ((rec.y + rec.height) > (destBounds.height + destBounds.y))
      {
        rec.y = destBounds.height + destBounds.y - rec.height;
      }
    }

    // now really force it on screen:
    if (rec.x < destBounds.x)
    {
      rec.x = destBounds.x;
    }
    if (rec.y < destBounds.y)
    {
      rec.y = destBounds.y;
    }

    // if preallocated and visible we don't want to override last used
    if (isMainPanel && panelFrame.isVisible())
    {
      // An already visible main frame keeps its current location and only receives the new size,
      // so a window the user has moved is not recentred.
      Point where = panelFrame.getLocation();
      rec.x = where.x;
      rec.y = where.y;
    }

    if (panelFrame instanceof JDialog)
    {
      // A dialog's rectangle is handed to the applet for adjustment before it is applied.
      phantomApplet.adjustPanelPosition((JDialog)panelFrame, this, rec);
    }

    // The embedded application panel and a frameless main panel keep their bounds; every other
    // frame receives rec.
    if (createOwner == null || !isApplicationPanel)
    {
      if (!phantomApplet.isFrameLess || !isMainPanel)
      {
        panelFrame.setBounds(rec);
      }
    }
  }

  /**
   * Finally display the panel by activating and repainting the panel frame
   */
  void displayPanel(boolean isApplicationPanelFrame)
  {
    // The frame is hidden while its components are set and only
    // thereafter validated and repainted.
    if (panelFrame instanceof PanelFrame)
    {
      // The root pane is hidden under the tree lock while menu and content are swapped, then shown
      // again, so the intermediate state is not painted.
      PanelFrame frame = (PanelFrame)panelFrame;
      JRootPane rootPane = frame.getRootPane();

      synchronized (rootPane.getTreeLock()) // hide workspace during panel change to avoid painting disturbances
      {
        rootPane.setVisible(false);

        // Plug in cached menu if such exists:
        JMenuBar menuBar = null;
        // A pending bar's menus are moved into the frame's existing bar so that bar stays
        // installed; they are removed from pendingMenuBar first because a Swing component can have
        // only one parent.
        if (pendingMenuBar != null)
        {
          menuBar = frame.getJMenuBar();
          if (menuBar != null)
          {
            menuBar.removeAll();
            // Move all the elements of the pending menu bar to the existing menu bar
            Component[] menus = pendingMenuBar.getComponents();
            pendingMenuBar.removeAll();
            for (Component testMenu : menus)
            {
              menuBar.add(testMenu);
            }
            // Lays out the bar against the root pane so the new menus get sizes before the root
            // pane is shown again.
            menuBar.getLayout().layoutContainer(rootPane);
          }
          else
          {
            // No old menu bar -- remeasure and set new menu bar directly
            pendingMenuBar.getLayout().layoutContainer(rootPane);
            frame.setJMenuBar(pendingMenuBar);
          }
          pendingMenuBar = null; // allow gc to release menu bar
        }

        // Maximizing is tried only for the application-level frame and when the runtime asks for
        // it; a veto is ignored.
        if (isApplicationPanelFrame && runtime.isMaximizePanels())
        {
          try
          {
            frame.setMaximum(true);
          }
          catch (PropertyVetoException e)
          {
          }
        }

        frame.setContentPane(barContainer);
        rootPane.setVisible(true);

        // In multiple-terminal terminal mode the frame is not validated or shown for index 0, nor
        // when the previous panel is missing or not in terminal mode; the content is installed
        // regardless.
        if (phantomApplet.isMultipleTerminalEnabled && runtime.isTerminalMode())
        {
          if (panelIndex != 0)
          {
            PPanel previous = session.getPanel(panelIndex - 1);
            if (previous == null || !previous.runtime.isTerminalMode()) return;
          }
          else return;
        }

        frame.validate();
        frame.show();
        frame.repaint();
      }

    }
    else if (panelFrame instanceof JDialog)
    {
      JDialog dialog = (JDialog)panelFrame;
      dialog.setContentPane(barContainer);
      dialog.validate();

      // Modeless dialogs are shown, raised and focused; modal ones (flag 0x02) are not shown here.
      if ((createFlags & 0x02) == 0)
      {
        dialog.show();
        dialog.toFront();
        dialog.requestFocus();
      }

    }
    else if (createOwner != null && isApplicationPanel)
    {
      // inner application panel:

      panelFrame.add(BorderLayout.CENTER, barContainer);
      // The embedded panel's content is added below the title area set up by createFrame().
      panelFrame.validate();
      panelFrame.repaint();

    }
    else if (panelFrame instanceof JFrame)
    {
      JFrame frame = (JFrame)panelFrame;
      JRootPane rootPane = frame.getRootPane();

      boolean exposePanel;

      synchronized (rootPane.getTreeLock()) // hide workspace during panel change to avoid painting disturbances
      {
        rootPane.setVisible(false);

        // Plug in cached menu if such exists:
        JMenuBar menuBar = null;
        if (pendingMenuBar != null)
        {
          menuBar = frame.getJMenuBar();
          if (menuBar != null)
          {
            menuBar.removeAll();
            // Move all the elements of the pending menu bar to the existing menu bar
            Component[] menus = pendingMenuBar.getComponents();
            pendingMenuBar.removeAll();
            for (Component jmenu : menus)
            {
              menuBar.add(jmenu);
            }
            menuBar.getLayout().layoutContainer(rootPane);
          }
          else
          {
            // No old menu bar -- remeasure and set new menu bar directly
            pendingMenuBar.getLayout().layoutContainer(rootPane);
            frame.setJMenuBar(pendingMenuBar);
          }
          pendingMenuBar = null; // allow gc to release menu bar
        }

        // The old content pane's bounds are given to barContainer and laid out at once, so the
        // reused frame shows the new panel at its current size.
        Rectangle dest = frame.getContentPane().getBounds();
        frame.setContentPane(barContainer);
        PanelLayout pl = (PanelLayout)barContainer.getLayout();
        barContainer.setBounds(dest);
        pl.layoutContainer(barContainer);

        frame.setTitle(panelTitle); // set proper name of the reused frame

        // In terminal mode the frame stays hidden for index 0 or when the previous panel is
        // missing or not in terminal mode; its root pane then stays invisible and no maximize or
        // minimize is applied.
        exposePanel = true;
        if (runtime.isTerminalMode())
        {
          if (panelIndex == 0) exposePanel = false;
          else
          {
            PPanel previous = session.getPanel(panelIndex - 1);
            if (previous == null || !previous.runtime.isTerminalMode()) exposePanel = false;
          }
        }
        if (!exposePanel) isApplicationPanelFrame = false;
        else
        {
          rootPane.setVisible(true);

          frame.validate();
          frame.show();
          frame.toFront();
        }
      }

      if (isApplicationPanelFrame) // -- implies exposePanel
      {
        // MINIMIZE=1 iconifies the frame when the platform supports that state, ignoring failures;
        // otherwise the frame is maximized when isMaximizeApplication() (application panel) or
        // isMaximizePanels() (other panels) asks for it.
        if (phantomApplet.getValueParameter("MINIMIZE") == 1)
        {
          try
          {
            if (Toolkit.getDefaultToolkit().isFrameStateSupported(Frame.ICONIFIED))
            {
              frame.setExtendedState(Frame.ICONIFIED);
            }
          }
          catch (Throwable ignore)
          {
          }
        }
        else if ((!isApplicationPanel && runtime.isMaximizePanels()) || (isApplicationPanel && runtime.isMaximizeApplication()))
        {
          Plaf.maximize(frame);
          frame.validate();
          frame.repaint();
        }
      }
    }
    else
    {
      // the applet itself is the panel frame:

      phantomApplet.setContentPane(barContainer);
      // When the applet is the frame, barContainer is sized to the applet directly.
      barContainer.setSize(phantomApplet.getSize());

      phantomApplet.validate();
      phantomApplet.repaint();
    }
  }

  void setDefaultButton(PPanel panel)
  {
    // Notebook pages have no root pane of their own and must not call this.
    if (isNoteBookPage())
    {
      throw new InternalError("In notebook page");
    }

    JRootPane jRootPane = barContainer.getRootPane();
    if (jRootPane == null)
    {
      return;
    }

    JButton b = null;

    // With panel null, the default button of the panel that owns the most recently focused control
    // wins, which may be a notebook page; next the given panel's button, then this panel's own.
    if (panel == null && mostRecentFocusOwner != null)
    {
      PControl pc = PFocusManager.getPControl(mostRecentFocusOwner);
      if (pc != null)
      {
        b = pc.getPPanel().defaultButton;
      }
    }

    if (b == null)
    {
      if (panel != null && panel.defaultButton != null)
      {
        b = panel.defaultButton;
      }
      else
      {
        b = defaultButton;
      }
    }

    if (b != null)
    {
      jRootPane.setDefaultButton(b);
    }
    else
    {
      // NOTE, we need to clean up old setDefaultButton's if we ain't got anything now.
      jRootPane.setDefaultButton(new JButton());
    }
  }

  /**
   * Sets the focus to the most recent focus owner or to the first focusable control
   *
   * @return whether focus was given to the root pane instead of a control
   */
  public boolean resetDefaultFocus()
  {
    // Returns true when focus went elsewhere or was left alone on purpose: docked panels,
    // multiple-terminal windows and main terminal-mode panels never focus a control.
    if (docked)
    {
      return true;
    }

    if (multipleTerminalWindow != null)
    {
      PFocusManager.setFocus(multipleTerminalWindow);
      return true;
    }

    // The main terminal-mode panel hands focus to the terminal window, but leaves focus alone in
    // the editor.
    if (panelIndex == 0 && runtime.isTerminalMode())
    {
      // the terminal window takes the focus unless running in the editor
      if (!phantomApplet.isEditor())
      {
        TerminalWindow terminalWindow = sessionManager.terminal.getTerminalWindow();
        if (terminalWindow != null)
        {
          PFocusManager.setFocus(terminalWindow);
        }
      }
      return true;
    }

    boolean gaveUp = false;
    // A stored focus owner is restored; if its control refuses focus, the first focusable control
    // is tried instead, and true is returned only when that also fails. A stored owner with no
    // PControl leaves focus unchanged and returns false.
    if (mostRecentFocusOwner != null)
    {
      // restore last set focus:
      PControl pControl = PFocusManager.getPControl(mostRecentFocusOwner);
      if (pControl != null && !PFocusManager.focusControl(pControl))
      {
        setFocusComponent(null);
        if (!requestDefaultFocus())
        {
          gaveUp = true;
        }
      }
    }
    else if (!requestDefaultFocus() && barContainer != null)
    {
      // no component in panel can be focused -- focus the panel itself
      JRootPane rootPane = barContainer.getRootPane();
      // When no control can take focus, the root pane is focused instead and true is returned.
      if (rootPane != null)
      {
        rootPane.requestFocus();
        gaveUp = true;
      }
    }

    // Marks initial focus as handled, which changes how setFocus() treats its sub index.
    focusDone = true;
    return gaveUp;
  }

  public Component getMostRecentFocusOwner()
  {
    return mostRecentFocusOwner;
  }

  void setFocusComponent(Component component)
  {
    // Pages keep no focus memory; the owning panel records it.
    if (noteBookPage)
    {
      noteBook.getPPanel().setFocusComponent(component);
      return;
    }
    // Null and non-Swing components are ignored, so passing null never clears the stored owner.
    if (component == null || !(component instanceof JComponent))
    {
      return;
    }
    // A change of focus cancels any rectangle marking in progress; only components that map to a
    // PControl are stored.
    if (component != mostRecentFocusOwner)
    {
      cancelRectangleMarking();

      JComponent jComponent = (JComponent)component;
      PControl pControl = PFocusManager.getPControl(jComponent);
      // ignore components we did not create:
      if (pControl != null)
      {
        mostRecentFocusOwner = component;

        // The control is saved in the application panel's menu if there is one, otherwise in the
        // menu of the control's own panel, or of its notebook's panel for a page.
        PPanel parent = pControl.getSessionManager().getApplicationPanel();
        if (parent == null)
        {
          parent = pControl.getPPanel();
          if (parent.isNoteBookPage())
          {
            parent = parent.getNoteBook().getPPanel();
          }
        }
        parent.menu.saveFocusComponent(jComponent, pControl);
      }
    }
    // The trace hook is called for every non-null Swing component, even when the focus owner did
    // not change.
    TraceInterface tif = phantomApplet.getTraceInterface();
    if (tif != null)
    {
      tif.onSetFocusComponent(this, component);
    }
  }

  void saveFocusComponent()
  {
    // Before the frame exists there is nothing to search, and the saved control is left as it was.
    if (panelFrame == null)
    {
      // panel has not been fully created yet

    }
    else
    {
      // Stores the focused PControl rather than the Swing component, for restoreFocusComponent().
      Component component = Plaf.findFocusOwner(panelFrame);
      if (component != null)
      {
        savedFocusControl = PFocusManager.getPControl(component);
      }
    }
  }

  void restoreFocusComponent()
  {
    if (savedFocusControl != null)
    {
      PFocusManager.focusControl(savedFocusControl);
    }
  }

  PControl getSavedFocusComponent()
  {
    return savedFocusControl;
  }

  /**
   * Sets the focus to the first possible control
   *
   * @return boolean
   */
  public boolean requestDefaultFocus()
  {
    // Two passes over the controls in creation order: the first skips tab-skipped controls and the
    // second accepts them, so a tab-skipped control is focused only when nothing else can be.
    for (int pass = 0; pass < 2; pass++)
    {
      for (int i = 0; i < controlCount; i++)
      {
        PControl test = controls[i];
        JComponent jComponent = (JComponent)test.getComponent();
        if (jComponent.isFocusTraversable() && jComponent.isEnabled() && jComponent.isVisible())
        {
          if (pass == 1 || !test.isTabSkipped())
          {
            // For an unselected radio button, the scan runs forward until a control flagged as a
            // new group and focuses that group's selected, enabled and visible radio button
            // instead, if there is one.
            if (jComponent instanceof JRadioButton && !((JRadioButton)jComponent).isSelected())
            {
              // prefer the selected radio button of the same group
              for (int j = i + 1; j < controlCount; j++)
              {
                PControl groupControl = controls[j];
                if (groupControl.isNewGroup()) break; // new group
                if (groupControl.getType() == PControl.TYPE_RADIO)
                {
                  jComponent = (JRadioButton)groupControl.getComponent();
                  if (jComponent.isEnabled() && jComponent.isVisible() && ((JRadioButton)jComponent).isSelected())
                  {
                    test = groupControl;
                    break;
                  }
                }
              }
            }
            // The first control that really accepts focus ends the search; a refusal moves on to
            // the next candidate.
            if (PFocusManager.focusControl(test)) return true;
          }
        }
      }
    }
    // False means no control in the panel could take focus.
    return false;
  }

  void removeFocus()
  {
    if (noteBookPage)
    {
      noteBook.getPPanel().removeFocus();
      return;
    }
    // Focus moves to the menu bar of the application panel's menu, or of this panel's menu when
    // there is no application panel; nothing happens without a menu or bar.
    PPanel mainAppPanel = sessionManager.getApplicationPanel();
    PMenu mainAppMenu = mainAppPanel == null ? menu : mainAppPanel.menu;
    if (mainAppMenu == null)
    {
      return;
    }

    JMenuBar menuBar = mainAppMenu.getJMenuBar(false);
    if (menuBar == null)
    {
      return;
    }
    menuBar.grabFocus();
  }

  void removeRestoreFocus()
  {
    if (isApplicationPanel)
    {
      return; // not when in an application session window
    }
    if (noteBookPage)
    {
      noteBook.getPPanel().removeRestoreFocus();
      return;
    }
    // Only a focus owner inside this panel's container that maps to a PControl is remembered by
    // FocusRestorer before focus moves to the menu bar.
    Component component = Plaf.findFocusOwner(container);
    if (component == null)
    {
      return;
    }
    PControl pControl = PFocusManager.getPControl(component);
    if (pControl == null)
    {
      return;
    }
    removeFocus();
    FocusRestorer.remember(pControl);
  }

  void dispose()
  {
    // Marked first so issueActionEvent() drops events while the panel is torn down.
    setDisposeInProgress();

    // Notebook pages own no frame; only their controls are disposed.
    if (!noteBookPage)
    {
      // Phase 1, remove frame and windows:
      if (isChildPanel)
      {
        PanelFrame panelFrame = (PanelFrame)this.panelFrame;

        // An iconified internal frame is restored first; a veto is ignored.
        if (panelFrame.isIcon())
        {
          try
          {
            panelFrame.setIcon(false);
          }
          catch (PropertyVetoException ignore)
          {
          }
        }
        panelFrame.setVisible(false);

        // Detaches the panel from the frame and, for non-main panels, removes the vetoable
        // listener added in createFrame().
        panelFrame.setPanel(null);
        if (!isMainPanel)
        {
          panelFrame.removeVetoableChangeListener(this); // no more veto
        }
        Utilities.disposeInternalFrame(panelFrame);

      }
      else if (panelFrame instanceof PJDialog)
      {
        PJDialog panelFrame = (PJDialog)this.panelFrame;

        // The applet is told that the window behind this dialog is closing while the dialog is
        // hidden and disposed, and the flag is reset afterwards.
        Window behindModalFrame = panelFrame.getOwner();
        phantomApplet._setClosingWindow(behindModalFrame, true);
        panelFrame.setVisible(false);
        panelFrame.dispose();
        phantomApplet._setClosingWindow(behindModalFrame, false);

      }
      else if (panelFrame instanceof PJFrame)
      {
        PJFrame panelFrame = (PJFrame)this.panelFrame;
        panelFrame.setVisible(false);
        panelFrame.setPPanel(null);
        panelFrame.dispose();
      }
    }

    // Controls are disposed in every case, after the frame is gone.
    disposeControls();
  }

  private void clearContents()
  {
    // Used for the previous panel of a reused frame: its content leaves barContainer and its
    // controls are disposed, while the frame stays with the new panel.
    setDisposeInProgress();

    barContainer.removeAll();
    disposeControls();
  }

  void disposeControls()
  {
    // controls starts as an empty array, so before create() this loop has nothing to do.
    for (PControl control : controls)
    {
      control.dispose();
    }
  }

  /**
   * Indicates whether this panel was created with the new style option flag.
   *
   * @return true if the new style flag was set
   */
  boolean isNewStyle()
  {
    return newStyle;
  }

  void createBaseContents(Transaction pendingTransaction, Container barContainer)
  {
    // Reads in order: the panel ID when hasIDs(), the font index, a background colour index, width
    // and height, two offsets, the option byte, then, for non-main panels that are not pages, two
    // more offsets, the menu and the popup menus.
    this.container = barContainer;

    if (hasIDs())
    {
      panelID = pendingTransaction.readString();
    }

    int fontIndex = pendingTransaction.readUShort();
    FontManager fontManager = FontManager.getInstance();
    barContainer.setFont(fontManager.getFont(fontIndex));

    // set background color index for null components
    int bgColor = pendingTransaction.readByte();
    // A colour index of 0 or below leaves the container's background as it is.
    if (bgColor > 0)
    {
      barContainer.setBackground(ColorMapper.createColor(bgColor));
    }

    width = pendingTransaction.readUShort();
    height = pendingTransaction.readUShort();
    // This first offset pair goes only to the PanelAdapter's setOffset(); the second pair read
    // below is kept in the fields for setWindowSize().
    int ownerOffsetX = pendingTransaction.readShort();
    int ownerOffsetY = pendingTransaction.readShort();

    optionFlags = pendingTransaction.readByte();
    enabled = (optionFlags & DISABLED) == 0;
    newStyle = (optionFlags & NEW_STYLE) != 0;

    // Dialog units are scaled from the container's own font when SYS_FONT is set, otherwise from
    // the font manager's default, so the same sent size gives different pixels for different
    // fonts.
    FontMetrics fm = barContainer.getFontMetrics((optionFlags & SYS_FONT) != 0 ? barContainer.getFont() : fontManager.DEFAULT);
    averageCharWidth = fontManager.getLowerCaseAverageCharWidth(fm);
    fontHeight = fontManager.getFontHeight(fm);
    // The sent size is converted through dialog units and divided by 10: a width of 400 with
    // averageCharWidth 7 and ratioX 100 gives 400 * 7 / 4 * 100 / 100 = 700, then 70 pixels.
    // baseWidth and baseHeight keep this unadjusted size.
    width = baseWidth = dialogToPixelX(width) / 10;
    height = baseHeight = dialogToPixelY(height) / 10;
    int ownerX = dialogToPixelX(ownerOffsetX);
    int ownerY = dialogToPixelY(ownerOffsetY);
    // Every non-application container is expected to use a PanelAdapter layout; the cast fails
    // otherwise.
    if (!isApplicationPanel)
    {
      PanelAdapter panelAdapter = (PanelAdapter)barContainer.getLayout();
      panelAdapter.setPanelSize(width, height + 2);
      panelAdapter.setOffset(ownerX, ownerY);
    }

    // Only non-main panels that are not pages carry the second offset pair; reading it for any
    // other panel would shift every later field in the stream.
    if (!isMainPanel && !noteBookPage)
    {
      this.ownerOffsetX = pendingTransaction.readShort();
      this.ownerOffsetY = pendingTransaction.readShort();
    }

    menu = new PMenu(this, pendingTransaction, dialogWindowFrame, noteBookPage);
    popupMenus = runtime.createPopupMenus(this, pendingTransaction);

    // install popup menus by ID
    if (popupMenus != null)
    {
      // Popup menus are indexed by base ID for getPopupMenu(); a later menu with the same base ID
      // replaces an earlier one in the map.
      int count = popupMenus.length;
      popupMenuMap = new HashMap<Integer, MenuGroup>(count);
      for (int i = 0; i < count; i++)
      {
        popupMenuMap.put(popupMenus[i].getBaseId(), popupMenus[i]);
      }
    }
  }

  void createControlContents(Transaction pendingTransaction, Container barContainer)
  {
    // Each control record is its ID when hasIDs(), a type byte, then whatever PControl.create()
    // reads for that type; each record must be fully consumed for the next one to start at the
    // right byte.
    int controlCount = pendingTransaction.readShort();
    Container container = barContainer; // of children
    PControl[] controls = new PControl[controlCount];

    if (controlCount > 0)
    {
      boolean hasIDs = hasIDs();
      controlByComponent = new HashMap<Component, PControl>(controlCount);

      for (int i = 0; i < controlCount; i++)
      {
        String controlID = null;
        if (hasIDs)
        {
          controlID = pendingTransaction.readString();
        }

        // Only the low bits pick the class; an unknown type is logged and built as a plain label
        // control.
        int controlType = pendingTransaction.readByte();
        PControl contr;

        switch (controlType & TYPE_MASK)
        {
          case PControl.TYPE_UNKNOWN:
            contr = new JLabelControl();
            break;
          case PControl.TYPE_TEXT:
            contr = new HyperlinkLabelControl();
            break;
          case PControl.TYPE_INOUT:
            contr = new TextFieldControl();
            break;
          case PControl.TYPE_LIST:
            contr = new CListBox();
            break;
          case PControl.TYPE_BUTTON:
            contr = new PushButtonControl();
            break;
          case PControl.TYPE_CHECK:
            contr = new CheckBoxControl();
            break;
          case PControl.TYPE_RADIO:
            contr = new RadioButtonControl();
            break;
          case PControl.TYPE_OUT:
            contr = new FocusTrackControl();
            break;
          case PControl.TYPE_GROUP:
            contr = new GroupBoxControl();
            break;
          case PControl.TYPE_RECT:
            contr = new RectangleControl();
            break;
          case PControl.TYPE_FRAME:
            contr = new RectangleControl();
            break;
          case PControl.TYPE_GRAPH:
            contr = new BarGraphControl();
            break;
          case PControl.TYPE_USER:
            contr = new CUserWindow();
            break;
          case PControl.TYPE_MLE:
            contr = new CMLE();
            break;
          case PControl.TYPE_COMBO:
            contr = new ComboBoxControl();
            break;
          case PControl.TYPE_SPIN:
            contr = new SpinButtonControl();
            break;
          case PControl.TYPE_SUB:
            contr = new ScrollPaneControl();
            break;
          case PControl.TYPE_NOTE:
            contr = new NotebookControl();
            break;
          case PControl.TYPE_TREE:
            contr = new CTree();
            break;
          default:
            sessionManager.getPhantomApplet().logEvent("Invalid control type (" + controlType + ")!");
            contr = new JLabelControl();
            break;
        }

        contr.controlID = controlID;
        // A control that throws in create() stays in the array in whatever state it reached; its
        // stack trace is printed and reading goes on with the next record.
        try
        {
          contr.create(this, controlType, container, pendingTransaction, i);
        }
        catch (Throwable e)
        {
          e.printStackTrace();
        }

        controls[i] = contr;
        // A control left without a component gets a red error label, so the failure is visible and
        // getComponent() is set when it is mapped below.
        if (contr.getComponent() == null)
        {
          // show a visible error label in place of the failed component
          String errorString = "Failed component creation, see log";
          JLabel keyLabel = new JLabel(errorString);
          keyLabel.setToolTipText(errorString);
          keyLabel.setOpaque(true);
          keyLabel.setForeground(Color.white);
          keyLabel.setBackground(Color.red);
          contr.addControl(keyLabel);
        }

        // Every control after a scroll pane control is created inside that control's content pane,
        // up to the end of the list or the next scroll pane control.
        if ((controlType & TYPE_MASK) == PControl.TYPE_SUB)
        {
          // following controls are placed in the scroll area
          container = ((ScrollPaneControl)contr).getContentPane();
        }
        controlByComponent.put(contr.getComponent(), contr);
      }
    }

    // controls and controlCount are replaced only after every record is read, so lookups during
    // creation still see the previous array; radio grouping restarts for the next panel built.
    radioButtonGroup = null; // reset radio button grouping
    this.controlCount = controlCount;
    this.controls = controls;

    updateStates();
  }

  void updateStates()
  {
    // Refreshes menu and control states, then lets each popup menu group release its items.
    if (menu != null)
    {
      menu.updateStates();
    }
    for (PControl control : controls)
    {
      if (control != null)
      {
        control.updateStates();
      }
    }
    if (popupMenus != null)
    {
      for (MenuGroup menuGroup : popupMenus)
      {
        menuGroup.releaseItems();
      }
    }
  }

  static void addParentsInsets(Dimension dim, Container currentContainer, Container topContainer)
  {
    // Validates the top container so insets are current, then walks from currentContainer up
    // through its parents to topContainer, adding each one's left plus right and top plus bottom
    // insets; topContainer must be currentContainer or one of its ancestors.
    topContainer.validate();
    dim = new Dimension(dim);

    while (true)
    {
      Insets ins = currentContainer.getInsets();
      dim.width += ins.left + ins.right;
      dim.height += ins.top + ins.bottom;

      // break out at top:
      if (currentContainer == topContainer)
      {
        break;
      }
      currentContainer = currentContainer.getParent();
    }
  }


  private void updateGlassPaneLock()
  {
    // Only frames that are root pane containers are handled, and their glass pane must be a
    // GlassPane.
    Container topComponent = panelFrame;
    if (topComponent != null && topComponent instanceof RootPaneContainer)
    {
      Object glasspane = ((RootPaneContainer)topComponent).getGlassPane();
      if (glasspane != null)
      {
        ((GlassPane)glasspane).setLock(isPanelLocked());
      }
    }
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public void setEnabled(boolean enabled)
  {
    // Only a real change updates the glass pane lock and, for a notebook page, the page's enabled
    // state in its notebook.
    if (this.enabled != enabled)
    {
      this.enabled = enabled;
      updateGlassPaneLock();
      if (noteBook != null)
      {
        noteBook.setPageEnabled(this, enabled);
      }
    }
  }

  public boolean isPanelLocked()
  {
    // Locked when disabled, explicitly locked, while the session is locked, or when the applet
    // locks the client session for this panel.
    return (!enabled || panelLocked || sessionManager.isSessionLocked() || phantomApplet.isClientSessionLocked(this));
  }

  public void setPanelLock(boolean panelLocked)
  {
    this.panelLocked = panelLocked;
    updateGlassPaneLock();
    // An application panel placed in the browser also shows the wait cursor on its container while
    // locked.
    if (isApplicationPanel && sessionManager.doPlacePanelsInBrowser())
    {
      GlassPane.setWaitCursor(container, panelLocked);
    }
  }

  public static PPanel getPanelFromComponent(Component component)
  {
    // component must not be null; the walk starts at the component itself when it is a Container.
    Container container;
    if (component instanceof Container)
    {
      container = (Container)component;
    }
    else
    {
      container = component.getParent();
    }
    while (container != null)
    {
      if (container instanceof PJFrame)
      {
        return ((PJFrame)container).getPPanel();

      }
      else if (container instanceof PJDialog)
      {
        return ((PJDialog)container).getPPanel();

      }
      else if (container instanceof PanelFrame)
      {
        return ((PanelFrame)container).getPanel();

      }
      else if (container instanceof Window)
      {
        // Any other window ends the search with null, so components in unrelated windows map to no
        // panel.
        break;
      }
      else if (container instanceof PJPanel)
      {
        // A PJPanel without a panel does not stop the walk.
        PPanel panel = ((PJPanel)container).getPPanel();
        if (panel != null)
        {
          return panel;
        }
      }
      container = container.getParent();
    }
    return null;
  }

  void updatePanel(Transaction pendingTransaction)
  {
    // Pages skip the title part, so their stream has none; for other panels a non-zero byte
    // announces a new title, applied to whichever kind of frame shows it.
    if (!noteBookPage)
    {

      if (pendingTransaction.readByte() != 0)
      {
        panelTitle = pendingTransaction.readString();
        if (panelFrame instanceof JDialog)
        {
          ((JDialog)panelFrame).setTitle(panelTitle);

        }
        else if (isChildPanel)
        {
          ((PanelFrame)panelFrame).setTitle(panelTitle);

        }
        else if (panelFrame instanceof JFrame)
        {
          ((JFrame)panelFrame).setTitle(panelTitle);
        }
        else if (isApplicationPanel)
        {
          titleLabel.setText(panelTitle);
        }

        // update terminal window title if applicable
        if (multipleTerminalWindow == null && runtime.isTerminalMode() && panelIndex == 0)
        {
          // In terminal mode the main panel's title also becomes the terminal title, unless a
          // multiple-terminal window is used.
          sessionManager.terminal.setTitle(panelTitle);
        }
      }
    }

    // A length-prefixed data group follows; only bit 0x01 of its first byte is used, as the
    // enabled state, and a length of 0 leaves the state alone.
    int datagroupLength = pendingTransaction.readUShort();
    if (datagroupLength > 0)
    {
      int flags = pendingTransaction.readBytes(datagroupLength)[0];
      setEnabled((flags & 0x01) != 0);
    }

    // apply menu, popup menu and control updates:
    synchronized (container.getTreeLock())
    {
      // Separators touched by menu updates are collected across all nodes and processed once at
      // the end.
      HashSet pendingSeparators = new HashSet<>(); // reuse across menus

      while (true)
      {
        // Nodes are read until a negative value: 1000 and above go to the main menu, 500 to 999 to
        // popupMenus[node - 500] (503 selects popup 3), and lower values are control indexes.
        int node = pendingTransaction.readShort();
        if (node < 0)
        {
          break;
        }

        if (node >= 1000)
        {
          menu.update(node, pendingTransaction, pendingSeparators);

        }
        else if (node >= 500)
        {
          popupMenus[node - 500].updateItem(pendingTransaction, pendingSeparators);

        }
        else
        {
          controls[node].update(pendingTransaction);
        }
      }

      // reset changed separators correctly:
      PMenu.processSeparators(pendingSeparators);
    }
  }

  public boolean isChild()
  {
    return isChildPanel;
  }

  public boolean isNoteBookPage()
  {
    return noteBookPage;
  }

  public PMenu getMenu()
  {
    return menu;
  }

  boolean hasDialogWindowFrame()
  {
    return dialogWindowFrame;
  }

  boolean isPopupSameAsMain()
  {
    return (optionFlags & POPUP_SAME_AS_MAIN) != 0;
  }

  boolean doPassPFKeys()
  {
    return (optionFlags & PASS_PF_KEYS) != 0;
  }

  public boolean isMainPanel()
  {
    return isMainPanel;
  }

  public Container getFrame()
  {
    // A notebook page reports the frame of its notebook's panel.
    return (noteBookPage ? noteBook.getPPanel().panelFrame : panelFrame);
  }

  public ArrayList<ImageIcon> getIcons()
  {
    return icons;
  }

  public Container getContainer()
  {
    return container;
  }

  public JPanel getBarContainer()
  {
    return barContainer;
  }

  public int getControlCount()
  {
    return controlCount;
  }

  public PControl getControl(int pos)
  {
    return controls[pos];
  }

  public PControl getControl(String controlID)
  {
    // Matches IDs ignoring case and returns the first match; controls without an ID never match,
    // and neither does a null argument.
    for (PControl control : controls)
    {
      String cid = control.getControlID();
      if (cid != null && cid.equalsIgnoreCase(controlID))
      {
        return control;
      }
    }

    return null;
  }

  public PControl getControl(Component component)
  {
    // The map exists only once a panel with at least one control has been built.
    if (controlByComponent != null)
    {
      return controlByComponent.get(component);
    }
    else
    {
      return null;
    }
  }

  public int getControlIndex(Component component)
  {
    // Returns -1 for components that are not controls of this panel.
    PControl control = getControl(component);
    if (control != null)
    {
      return control.getIndex();
    }
    else
    {
      return -1;
    }
  }

  /**
   * Sends an action event of this panel to the server.
   * Within a notebook page, the notebook index and selected page index are added as well.
   * Finally the action type, action index and (possibly) the sub value of the event are added.
   */
  public boolean issueActionEvent(AEvent e)
  {
    // Don't allow event after close has been set
    if (isDisposeInProgress())
    {
      // Events are dropped while disposing, and on notebook pages that are not the selected page.
      return false;
    }
    // If panel is not the selected notebook page ignore event
    if (noteBookPage && noteBook.getSelectedPanel() != this)
    {
      return false;
    }

    // A notebook page uses its owning panel's isJifRemoved flag.
    boolean isJifRemoved = this.isJifRemoved;
    if (noteBookPage) isJifRemoved = noteBook.panel.isJifRemoved;

    // Terminal-mode main panels and multiple-terminal panels first flush pending terminal input
    // and skip both the lock and the isJifRemoved check.
    if (multipleTerminalWindow != null || (isMainPanel() && runtime.isTerminalMode()))
    {
      sessionManager.terminal.sendClientInput(); // send pending terminal data first
    }
    else
    {
      // A locking event is refused, with a beep from checkSetLock(), while the session is already
      // locked; otherwise the session is locked.
      if (e.doLock && !checkSetLock())
      {
        return false;
      }

      // With isJifRemoved set, action type 4 with sub value 2 or 3 is not sent.
      if (isJifRemoved && e.actionType == 4 &&
          (e.actionSubValue == 2 || e.actionSubValue == 3))
      {
        return false;
      }
    }

    try
    {
      // For action type 4 with sub value 2, the current focus owner, or else the triggering
      // control's component, is recorded as focus owner, except on the application panel or while
      // setFocus() runs; an index error here is ignored.
      if (!isApplicationPanel && !settingFocus && e.actionType == 4 && e.actionSubValue == 2)
      {
        Component component = Plaf.findFocusOwner(barContainer);
        if (component != null)
        {
          setFocusComponent(component);
        }
        else if (e.trigger != null)
        {
          setFocusComponent(e.trigger.getComponent());
        }
      }
    }
    catch (ArrayIndexOutOfBoundsException aioode)
    {
    }

    // Message layout: the base header and control updates from the panel that owns the frame; for
    // a page then byte 4, the notebook index and selected page; then the action type byte, action
    // index short, the sub value unless -1, and any extra transaction data.
    Transaction pendingTransaction;
    if (noteBookPage)
    {
      pendingTransaction = noteBook.getPPanel().issueBaseActionEvent(e);
      // notebook index and selected page are appended:
      pendingTransaction.appendByte(4);
      pendingTransaction.appendShort(noteBook.getIndex());
      pendingTransaction.appendByte(noteBook.getSelectedIndex());
    }
    else
    {
      pendingTransaction = issueBaseActionEvent(e);
    }
    pendingTransaction.appendByte(e.actionType);
    pendingTransaction.appendShort(e.actionIndex);
    if (e.actionSubValue != -1)
    {
      pendingTransaction.appendShort(e.actionSubValue);
    }
    if (e.addTrans != null)
    {
      pendingTransaction.appendDataFromTransaction(e.addTrans);
    }
    sessionManager.getPhantomApplet().sendTransaction(pendingTransaction);
    return true;
  }

  /**
   * Initiates a panel-related transaction to be sent to the server.
   * The action itself is not included by this method but must be added
   * separately.
   * (If the panel is an application panel no panel key is included)
   */
  Transaction issueBaseActionEvent(AEvent e)
  {
    Transaction pendingTransaction = new Transaction();
    // The first byte is 10 for locking events and 11 otherwise; the session byte is 0 for the
    // application panel or the session index plus one, so session 0 is sent as 1.
    pendingTransaction.appendByte(e.doLock ? 10 : 11);
    pendingTransaction.appendByte(session == null ? 0 : session.getIndex() + 1);
    // The session hash is sent only for session panels and only when an application panel exists.
    if (!isApplicationPanel && sessionManager.getApplicationPanel() != null)
    {
      pendingTransaction.appendLong(session.getSessionHashCode());
    }
    // A negative panel index is sent as the escape byte 255 followed by its negated value as a
    // long, so -3 becomes 255 then 3.
    if (panelIndex < 0)
    {
      pendingTransaction.appendByte(255);
      pendingTransaction.appendLong(-panelIndex);
    }
    else
    {
      pendingTransaction.appendByte(panelIndex);
    }
    if (!isApplicationPanel)
    {
      pendingTransaction.appendLong(panelKey);
    }
    // Control updates are appended here, so every base transaction ends with the -1 control
    // terminator.
    issueUpdate(e, pendingTransaction);

    return pendingTransaction;
  }

  boolean checkSetLock()
  {
    // prevent further requests -- until remote unlock command:
    if (sessionManager.isSessionLocked())
    {
      // Beeps and refuses when the session is already locked; otherwise locks it and lets the
      // request through.
      Toolkit.getDefaultToolkit().beep();
      return false;
    }
    else
    {
      sessionManager.setLockState(true);
      return true;
    }
  }

  /**
   * Appends the states of controls that may have been changed by the user,
   * followed by the terminating control index -1.
   *
   * @param e    the action event that's the reason for the transaction
   * @param pendingTransaction the transaction to which the additional data will be appended
   */
  public void issueUpdate(AEvent e, Transaction pendingTransaction)
  {
    // Add information about requested controls:
    if (e.doUpdateControls)
    {
      // the triggering control (or its notebook) is appended last
      PControl triggerParent = e.trigger;
      // The triggering control is moved to the end of the list: if it belongs to a notebook page
      // while this panel is not a page, the notebook control stands in for it; a trigger from
      // another panel is not singled out.
      if (triggerParent != null)
      {
        PPanel parentPanel = triggerParent.getPPanel();
        if (parentPanel.noteBook != null && !noteBookPage)
          triggerParent = parentPanel.noteBook;
        else if (parentPanel != this)
          triggerParent = null;
      }
      // Each control appends its own entry through PControl.issueUpdate(); the format of each
      // entry is up to the control.
      for (PControl control : controls)
      {
        if (control != triggerParent)
        {
          control.issueUpdate(pendingTransaction, e);
        }
      }

      if (triggerParent != null)
      {
        triggerParent.issueUpdate(pendingTransaction, e);
      }
    }

    // always append invalid control index at end:
    pendingTransaction.appendShort(-1);
  }

  public void addKeyPressedListener(KeyPressedListener listener)
  {
    // Listeners live in a HashSet: adding one twice has no effect, and they are not called in any
    // fixed order.
    keyPressedListeners.add(listener);
  }

  public void removeKeyPressedListener(KeyPressedListener listener)
  {
    keyPressedListeners.remove(listener);
  }

  /**
   * The dispatcher of key pressed events from the controls in a panel.
   *
   * @param event   the KeyEvent object that occurred
   * @param control the control on which the event occurred (possibly null)
   */
  void processKeyPressed(KeyEvent event, PControl control, boolean tryMnemonics)
  {
    // The order decides which handler wins: Alt (without Ctrl) mnemonics on controls, then this
    // panel's menu, then the application menu; attached listeners; action keys and Enter; the
    // control itself; finally context-menu, print and user-exit-print keys. Each step ends
    // processing once the event is consumed.
    phantomApplet.checkInactivity();
    if (event.isConsumed())
    {
      return;
    }

    // mnemonics and accelerator keys:
    if (tryMnemonics && event.isAltDown() && !event.isControlDown())
    {
      // first look up control mnemonics,
      // then look up menu commands in this or application menu
      if (processCharMnemonic(event, control))
      {
        return;
      }
      if (event.isConsumed())
      {
        return;
      }

      if (menu != null)
      {
        if (menu.processKeyMnemonic(event, 0, 0))
        {
          return;
        }
        if (event.isConsumed())
        {
          return;
        }
      }
      // The application panel's menu is tried after this panel's own menu.
      PPanel applicationPanel = sessionManager.getApplicationPanel(); // application-level menu
      if (applicationPanel != null)
      {
        if (applicationPanel.menu.processKeyMnemonic(event, 0, 0))
        {
          return;
        }
        if (event.isConsumed())
        {
          return;
        }
      }
    }

    // attached key listeners:
    if (processKeyListeners(event, control))
    {
      return;
    }
    else if (event.isConsumed())
    {
      return;
    }

    // panel action keys:
    if (noteBookPage)
    {
      // A page's action keys go to its owning panel, which receives the page for context-menu
      // handling.
      if (noteBook.getPPanel().processActionKeyEvent(event, control, this))
      {
        return;
      }
    }
    else
    {
      if (processActionKeyEvent(event, control, null))
      {
        return;
      }
    }
    if (event.isConsumed())
    {
      return;
    }

    // low-level component-related functions:
    if (control != null)
    {
      // The control sees the key only if no mnemonic, listener or action key took it.
      control.processKeyPressed(event);
      if (event.isConsumed())
      {
        return;
      }
    }

    // client-side global keystroke commands:
    processContextMenuKey(event, control);
    if (event.isConsumed())
    {
      return;
    }
    // Print and user-exit-print keys are consumed before acting, and on a page they act on the
    // owning panel.
    if (sessionManager.isPrintWindow(event))
    {
      event.consume(); // no further filtering!
      if (noteBookPage)
      {
        noteBook.getPPanel().printPanel();
      }
      else
      {
        printPanel();
      }
    }
    else if (sessionManager.isUserExitPrint(event))
    {
      event.consume(); // no further filtering!
      if (noteBookPage)
      {
        noteBook.getPPanel().callUserExitPrint();
      }
      else
      {
        callUserExitPrint();
      }
    }
  }

  /**
   * Checks whether the character translates into a mnemonic character.
   *
   * @param e       the key event to process
   * @param control the control that received the key event initially
   * @return whether a matching mnemonic was found
   */
  private boolean processCharMnemonic(KeyEvent e, PControl control)
  {
    try
    {
      // see if any control or menu option accepts the character as mnemonic
      char keyF = Character.toUpperCase(e.getKeyChar());
      // Characters up to 0x20, space and control characters, never act as mnemonics; exceptions
      // from the search are ignored.
      if (keyF > 0x20)
      {
        MnemonicKey mnemonic = new MnemonicKey(keyF);
        if (processMnemonic(mnemonic, control, false))
        {
          e.consume();
          return true;
        }
      }
    }
    catch (Exception ignore)
    {
    }

    // A page that found no mnemonic falls back to its owning panel's controls and then that
    // panel's menu.
    if (noteBookPage)
    {
      PPanel nbpPanel = noteBook.getPPanel();
      if (nbpPanel.processCharMnemonic(e, control))
      {
        return true;
      }
      PMenu nbpMenu = nbpPanel.menu;
      if (nbpMenu != null && nbpMenu.processKeyMnemonic(e, 0, 0))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Invokes the attached key listeners of this panel and of the panel of
   * the notebook (if any).
   *
   * @param e the key event to process
   * @return whether the event was consumed
   */
  boolean processKeyListeners(KeyEvent e, PControl control)
  {
    // Listeners run until one consumes the event; a notebook page then passes it on to its owning
    // panel's listeners.
    if (e.isConsumed())
    {
      return true;
    }

    for (KeyPressedListener l : keyPressedListeners)
    {
      l.processKeyPressed(e, control);
      if (e.isConsumed())
      {
        return true;
      }
    }

    if (noteBookPage)
    {
      return noteBook.getPPanel().processKeyListeners(e, control);
    }
    return false;
  }

  /**
   * Processes action keys, the default button on enter and PF keys.
   *
   * @param e       the key event to process
   * @param control the control that activated this filter
   * @param panel      the notebook page panel, or null
   * @return whether the key was handled
   */
  private boolean processActionKeyEvent(KeyEvent e, PControl control, PPanel panel)
  {
    int keyCode = KeyMapping.encodeKey(e);

    // Keys that KeyMapping.encodeKey() maps to 0 or less have no action meaning and skip all of
    // this.
    if (keyCode > 0)
    {
      // An action key handled by a control or the menu wins over Enter and PF key passing.
      if (processActionKey(keyCode))
      {
        e.consume();
        return true;
      }
      else if (e.getKeyCode() == KeyEvent.VK_ENTER && !e.isShiftDown() && !e.isControlDown() && !e.isAltDown())
      {
        // enter activates the default button
        if (!(control instanceof PushButtonControl) && barContainer != null)
        {
          // Enter fires the root pane's default button unless it came from a push button or the
          // focus is in a multi-line edit control; a disabled or hidden default button still
          // consumes the key.
          JRootPane jRootPane = barContainer.getRootPane();
          if (jRootPane != null)
          {
            JComponent button = jRootPane.getDefaultButton();
            if (button != null && button instanceof PJButton)
            {
              boolean fireIt = true;

              Component owned = Plaf.findFocusOwner(container);
              if (owned != null)
              {
                PControl ownControl = PFocusManager.getPControl(owned);
                if (ownControl != null && ownControl instanceof CMLE)
                {
                  fireIt = false; // enter is input in an MLE
                }
              }

              if (fireIt)
              {
                e.consume();
                if (button.isEnabled() && button.isVisible())
                {
                  Plaf.plaf.invokeAction((PJButton)button, true);
                }
                return true;
              }
            }
          }
        }
      }

      // Set only when a notebook page forwards the key; its context-menu key is tried before PF
      // keys.
      if (panel != null)
      {
        panel.processContextMenuKey(e, control);
        if (e.isConsumed())
        {
          return true;
        }
      }

      boolean doPassPFKeys = (optionFlags & PASS_PF_KEYS) != 0;
      // PF key passing, from the panel option or the runtime, applies to session panels: such keys
      // are consumed and, when no control or menu has them as action key, sent as an action of
      // type 2 after focus is moved to the menu bar. While passing is on, the key code 12 branch
      // is never reached.
      if (!isApplicationPanel &&
          (doPassPFKeys || runtime.isPassPFKeys()))
      {
        int actionKey = KeyMapping.classifyKey(e, doPassPFKeys);
        if (actionKey != 0)
        {
          e.consume();
          if (!hasActionKey(keyCode))
          {
            // Remove focus to make sure correct default focus control is found
            // during update with replacement panel
            removeRestoreFocus();
            AEvent newEvent = new AEvent(this, 2, actionKey);
            newEvent.doRunLater = true;
            newEvent.issueEvent();
          }
          return true;
        }
      }
      else if (keyCode == 12)
      {
        // Key code 12 sends the focused control's index: for a control on a notebook page the
        // selected page index and the notebook index follow, otherwise 255. Without a control it
        // only consumes the key.
        e.consume();
        if (control == null)
        {
          return true;
        }

        // Transmit the index of the control (and notebook) to the server
        Transaction pendingTransaction = new Transaction();
        // The header resembles issueBaseActionEvent() but starts with byte 4 and carries no
        // control updates.
        pendingTransaction.appendByte(4);
        pendingTransaction.appendByte(session == null ? 0 : session.getIndex() + 1);
        if (!isApplicationPanel && sessionManager.getApplicationPanel() != null)
        {
          pendingTransaction.appendLong(session.getSessionHashCode());
        }
        pendingTransaction.appendByte(panelIndex);
        if (!isApplicationPanel)
        {
          pendingTransaction.appendLong(panelKey);
        }
        pendingTransaction.appendByte(control.getIndex());
        PPanel cbpControlPanel = control.getPPanel();
        if (cbpControlPanel == this)
        {
          pendingTransaction.appendByte(255); // not in a notebook
        }
        else
        {
          pendingTransaction.appendByte(cbpControlPanel.noteBook.getSelectedIndex());
          pendingTransaction.appendByte(cbpControlPanel.noteBook.getIndex());
        }
        sessionManager.getPhantomApplet().sendTransaction(pendingTransaction);
        return true;
      }
    }
    return false;
  }

  private void processContextMenuKey(KeyEvent e, PControl control)
  {
    // The context-menu key opens a popup at the centre of the event's component, for example (100,
    // 15) on a 200 by 30 field: the panel menu when used as popup, the owning panel's handling on
    // a page, or the standard popup otherwise.
    if (Phantom.isContextMenu(e))
    {
      if (menu != null && menu.isMenuAsPopupMenu())
      {
        e.consume();
        Component showComp = e.getComponent();
        Dimension size = showComp.getSize();
        menu.showPopupMenu(showComp, (size.width / 2), (size.height / 2));
      }
      else if (noteBookPage)
      {
        noteBook.getPPanel().processContextMenuKey(e, control);
      }
      else
      {
        Component showComp = e.getComponent();
        Dimension size = showComp.getSize();
        PJPopupMenu.show(this, showComp, (size.width / 2), (size.height / 2));
      }
    }
    else if (!Phantom.noF10 && e.getKeyCode() == KeyEvent.VK_F10 && !e.isShiftDown() && !e.isControlDown() && !e.isAltDown() && menu != null)
    {
      // Plain F10 activates the menu bar unless F10 is turned off globally; it is consumed only if
      // the bar really activated.
      if (menu.activateBar())
      {
        e.consume();
      }
    }
  }

  boolean hasActionKey(int keyType)
  {
    // Controls are asked first, then the menu; key type 11 falls back to key type 10 when the
    // runtime enables the alternate action key.
    for (PControl control : controls)
    {
      if (control.hasActionKey(keyType))
      {
        return true;
      }
    }

    if (menu != null && menu.hasActionKey(keyType))
    {
      return true;
    }

    if (keyType == 11 && runtime.isAlternateActionKeyEnabled())
    {
      return hasActionKey(10);
    }

    return false;
  }

  boolean processActionKey(int keyType)
  {
    // Same order and 11-to-10 fallback as hasActionKey(); the first handler that accepts the key
    // ends the search.
    for (PControl control : controls)
    {
      if (control.processActionKey(keyType))
      {
        return true;
      }
    }

    if (menu != null && menu.processActionKey(keyType))
    {
      return true;
    }

    if (keyType == 11 && runtime.isAlternateActionKeyEnabled())
    {
      return processActionKey(10);
    }

    return false;
  }

  boolean processMnemonic(MnemonicKey mnemonic, PControl control, boolean searchOnly)
  {
    return processMnemonic(mnemonic, control, searchOnly, false, false);
  }

  boolean processMnemonic(MnemonicKey mnemonic, PControl control, boolean searchOnly, boolean skipControls, boolean menuOnly)
  {
    // see if the menu accepts the character as mnemonic
    PMenu menu = null;
    // A menu takes part only for a real key press from a control: the application panel's menu, or
    // this panel's menu unless it is used as a popup, kept only if it accepts the character in
    // mode 1.
    if (!searchOnly && control != null)
    {
      PPanel mainAppPanel = sessionManager.getApplicationPanel();
      if (mainAppPanel != null)
      {
        menu = mainAppPanel.getMenu();
      }
      else
      {
        if (!this.menu.isMenuAsPopupMenu())
        {
          menu = this.menu;
        }
      }
      if (menu != null && !menu.processKeyMnemonic(null, mnemonic.keyChar, 1))
      {
        menu = null;
      }
    }

    // Counts only matches after the current control, not those found after wrapping to the start.
    int mnemonicCount = 0;
    if (!mnemonic.hasMultipleControls)
    {
      // The search starts after the current control (at it for a notebook control), then wraps to
      // the start, stopping once the MnemonicKey reports several matches; a page also searches its
      // owning panel in search-only mode in between.
      int testIndex = !skipControls && control != null ? control.getIndex() : 0;

      // search from the control following the current one:
      for (int i = testIndex + (control != null && !(control instanceof NotebookControl) ? 1 : 0); i < controlCount && !mnemonic.hasMultipleControls; i++)
      {
        PControl test = controls[i];
        Component component = test.getComponent();
        if (component.isVisible() && component.isEnabled())
        {
          if (mnemonic.connectControl(test))
          {
            mnemonicCount++;
          }
        }
      }
      if (!mnemonic.hasMultipleControls && noteBookPage)
      {
        noteBook.getPPanel().processMnemonic(mnemonic, noteBook, true);
      }
      // search the beginning as well:
      for (int i = 0; i < testIndex && !mnemonic.hasMultipleControls; i++)
      {
        PControl test = controls[i];
        Component component = test.getComponent();
        if (component.isVisible() && component.isEnabled())
        {
          mnemonic.connectControl(test);
        }
      }
    }

    // Search-only calls just collect matches into the MnemonicKey.
    if (searchOnly)
    {
      return false;
    }

    boolean showMenu = menu != null || menuOnly;

    // With a matched control, skipControls returns true without acting; with no match after the
    // current control and a menu available, the menu handles the key in mode 2; otherwise the
    // current control is added unless several matched, and the action is issued.
    if (mnemonic.control != null)
    {
      if (skipControls)
      {
        return true;
      }

      if (mnemonicCount == 0 && menu != null)
      {
        return menu.processKeyMnemonic(null, mnemonic.keyChar, 2);
      }

      if (!mnemonic.hasMultipleControls && control != null && !(control instanceof NotebookControl))
      {
        mnemonic.connectControl(control);
      }
      return mnemonic.issueAction(showMenu);
    }

    // When only the current control carries the mnemonic, the menu still takes precedence if
    // nothing after it matched; otherwise the control's action is issued unless skipControls is
    // set.
    if (control != null && !(control instanceof NotebookControl) && mnemonic.connectControl(control))
    {
      if (mnemonicCount == 0 && menu != null)
      {
        return menu.processKeyMnemonic(null, mnemonic.keyChar, 2);
      }
      if (!skipControls)
      {
        return mnemonic.issueAction(showMenu);
      }
      return true;
    }
    return false;
  }

  /**
   * Finds the control connected to the mnemonic
   */
  PControl getConnectedMnemonic(MnemonicKey mnemonic)
  {
    // Returns the last visible, enabled control that connects, stopping once several controls
    // match; null when none match.
    PControl connected = null;
    for (int i = 0; i < controlCount && !mnemonic.hasMultipleControls; i++)
    {
      PControl test = controls[i];
      Component component = test.getComponent();
      if (component.isVisible() && component.isEnabled())
      {
        if (mnemonic.connectControl(test))
        {
          connected = test;
        }
      }
    }
    return connected;
  }

  /**
   * Converts horizontal dialog units to pixels.
   *
   * @param dialogUnits int
   * @return int
   */
  int dialogToPixelX(int dialogUnits)
  {
    // A horizontal dialog unit is a quarter of the average character width, scaled by ratioX
    // percent; with integer division, 10 units at width 7 and ratio 100 give 10 * 7 / 4 = 17, then
    // 17 * 100 / 100 = 17.
    return dialogUnits * averageCharWidth / 4 * sessionManager.ratioX / 100;
  }

  int dialogToPixelY(int dialogUnits)
  {
    // A vertical dialog unit is an eighth of the font height, scaled by ratioY percent: 16 units
    // at height 15 and ratio 100 give 16 * 15 / 8 = 30 pixels.
    return dialogUnits * fontHeight / 8 * sessionManager.ratioY / 100;
  }

  public int getAverageCharWidth()
  {
    return averageCharWidth;
  }

  public int getFontHeight()
  {
    return fontHeight;
  }

  RadioGroup getRadioButtonGroup(boolean isNewGroup)
  {
    // Consecutive radio buttons share one group until a control asks for a new one.
    if (isNewGroup || radioButtonGroup == null)
    {
      radioButtonGroup = new RadioGroup();
    }
    return radioButtonGroup;
  }

  MenuGroup getPopupMenu(int baseId)
  {
    MenuGroup top = null;
    if (popupMenuMap != null)
    {
      top = popupMenuMap.get(baseId);
    }

    // An unknown base ID, or a panel without popup menus, raises an InternalError instead of
    // returning null.
    if (top == null)
    {
      throw new InternalError("PopupMenu==null: index " + baseId);
    }
    return top;
  }

  /**
   * Sets the focus as specified by the transaction, either on a control of this
   * panel or forwarded to a notebook control.
   */
  void setFocus(Transaction pendingTransaction)
  {
    // Two layouts: 255 followed by the sub index and then the control index; or a notebook control
    // index followed by the page panel index, page index and sub index, which are forwarded to
    // that notebook.
    int controlIndex = pendingTransaction.readByte(); // 255 for a direct control index
    if (controlIndex == 255)
    {
      int subIndex = pendingTransaction.readByte();
      setFocus(pendingTransaction.readByte(), subIndex);
    }
    else
    {
      int pindex = pendingTransaction.readByte();
      int pageIndex = pendingTransaction.readByte();
      int subIndex = pendingTransaction.readByte();

      // An index past the controls, or one that is not a notebook control, is ignored.
      if (controlIndex < controls.length)
      {
        PControl control = controls[controlIndex];
        if (control instanceof NotebookControl)
        {
          ((NotebookControl)control).forwardFocus(pindex, subIndex, pageIndex);
        }
      }
    }
  }

  void setFocus(int controlIndex, int subIndex)
  {
    // Ignored before controls exist or for an index out of range.
    if (controls == null)
    {
      return;
    }
    if (controlIndex >= controls.length)
    {
      return;
    }

    // The chosen control becomes the recorded focus owner; on a page it is recorded in the owning
    // panel, whose focus owner is then used.
    setFocusComponent(controls[controlIndex].getComponent());
    Component component = mostRecentFocusOwner;
    // focusDone is shared between page and owning panel: whichever already has it set passes it to
    // the other.
    if (noteBookPage)
    {
      PPanel notePanel = noteBook.getPPanel();
      component = notePanel.mostRecentFocusOwner;
      if (notePanel.focusDone)
      {
        focusDone = true; // propagate specified focus up
      }
      else
      {
        notePanel.focusDone = true; // propagate specified focus down
      }
    }

    // Keeps issueActionEvent() from recording focus while this runs.
    settingFocus = true;
    // The first call after create() only marks focus as done, leaving resetDefaultFocus() in
    // awtCreate() to apply it; later calls focus the recorded owner for sub index 1, or for 2 the
    // target from setFocusTarget() with its key event, which is then cleared.
    if (focusDone)
    {
      switch (subIndex)
      {
        case 1:
          PControl c2 = PFocusManager.getPControl(component);
          if (c2 != null)
          {
            if (!PFocusManager.focusControl(c2))
            {
              setFocusComponent(null);
            }
          }
          break;
        case 2:
          if (focusTargetControl == null)
          {
            break;
          }
          PFocusManager.focusControl(focusTargetControl, focusTargetEvent);
          focusTargetControl = null;
          focusTargetEvent = null;
          break;
        default:
          break;
      }
    }
    else
    {
      focusDone = true;
    }
    settingFocus = false;
  }

  @Override
  public void onCloseWindow()
  {
    // A multiple-terminal window locks the session and sends a one-byte close message 7 at once;
    // other panels queue run() on the AWT event thread.
    if (multipleTerminalWindow != null)
    {
      sessionManager.setLock();
      Transaction pendingTransaction = new Transaction();
      pendingTransaction.appendByte(7);
      phantomApplet.sendTransaction(pendingTransaction);
    }
    else
    {
      EventQueue.invokeLater(this);
    }
  }

  /**
   * Sends the close panel request, run in the AWT thread
   */
  @Override
  public void run()
  {
    try
    {
      // Don't allow close if other panel is topmost:
      if (!isApplicationPanel)
      {
        // Only the topmost panel of its session may close; requests from lower panels, or when no
        // panels exist, are dropped.
        int panelCount = session.getPanelCount();
        if (panelCount <= 0) return;
        if (session.getPanel(panelCount - 1) != this) return;
      }

      // A non-zero result from the trace hook cancels the close.
      TraceInterface tif = phantomApplet.getTraceInterface();
      if (tif != null)
      {
        if (tif.onClosePanel(this) != 0)
        {
          return;
        }
      }

      // The close goes out as action type 7 with index -1 and without locking the session.
      AEvent close = new AEvent(this, 7, -1);
      close.doLock = false;
      close.issueEvent();
    }
    catch (Throwable e)
    {
      phantomApplet.logInternalProgramError(e);
    }
  }

  void printPanel()
  {
    // Nothing is printed before a frame exists; afterwards the session's topmost panel is selected
    // again.
    if (panelFrame != null)
    {
      Plaf.printWindow(phantomApplet, panelFrame, Phantom.doShowPrintDialogOnce());
      sessionManager.awtSelectTopmostPanel();
    }
  }

  private void callUserExitPrint()
  {
    if (panelFrame != null)
    {
      sessionManager.callUserExitPrintMethod(this);
    }
  }

  void printComponent(Transaction pendingTransaction)
  {
    // The control index is read before the null check; a notebook with more than one byte left
    // also reads a page number and prints only that page.
    int controlToPrint = pendingTransaction.readUShort();
    if (controls == null)
    {
      return;
    }

    PControl c = controls[controlToPrint];

    if (c instanceof NotebookControl && pendingTransaction.getRemainingReadSize() > 1)
    {
      ((NotebookControl)c).printControl(pendingTransaction.readShort());
    }
    else
    {
      c.printComponent();
    }
  }

  void clipboardComponent(Transaction pendingTransaction)
  {
    // Reads options and control index; a notebook with more than one byte left also reads a page
    // number for the copy.
    int options = pendingTransaction.readByte();
    int controlToClip = pendingTransaction.readUShort();
    if (controls == null)
    {
      return;
    }

    PControl c = controls[controlToClip];

    if (c instanceof NotebookControl && pendingTransaction.getRemainingReadSize() > 1)
    {
      ((NotebookControl)c).clipboardControl(pendingTransaction.readShort(), options);
    }
    else
    {
      c.clipboardComponent(options);
    }
  }

  /**
   * Set by setFocusTarget() and used once by setFocus() with sub index 2, which then clears it.
   */
  private KeyEvent focusTargetEvent = null;
  private PControl focusTargetControl = null;

  void setFocusTarget(KeyEvent e, PControl control)
  {
    focusTargetEvent = e;
    focusTargetControl = control;
  }

  public int getWidth()
  {
    return width;
  }

  public int getHeight()
  {
    return height;
  }

  // vetoes maximizing a frame that is not maximizable
  @Override
  public void vetoableChange(PropertyChangeEvent e) throws PropertyVetoException
  {
    // Only a change of the maximum property to true is vetoed, and only for frames whose
    // isMaximizable() is false.
    if ("maximum".equals(e.getPropertyName()))
    {
      boolean newValue = (Boolean)e.getNewValue();
      JInternalFrame source = (JInternalFrame)e.getSource();
      if (newValue && !source.isMaximizable())
      {
        throw new PropertyVetoException("", e);
      }
    }
  }

  public void setDocked()
  {
    docked = true;
  }

  void onMouse(int id, MouseEvent e)
  {
    switch (id)
    {
      case MouseEvent.MOUSE_CLICKED:
        // A context-menu click opens the panel menu at the click point, or the standard popup when
        // there is no menu.
        if (!e.isConsumed() && Plaf.isContextMenu(e))
        {
          e.consume();
          if (menu != null)
          {
            menu.showPopupMenu(e.getComponent(), e.getX(), e.getY());
            break;
          }
          PJPopupMenu.show(this, e.getComponent(), e.getX(), e.getY());
        }
        break;
      case MouseEvent.MOUSE_PRESSED:
        // A press starts rectangle marking in the frame's glass pane, only for session panels
        // whose frame holds focus with no menu path selected; controls that disallow marking and
        // scroll bars keep the press. Pages forward marking events to the owning panel.
        if (!e.isConsumed())
        {
          if (noteBookPage)
          {
            noteBook.getPPanel().onMouse(id, e);
            break;
          }
          if (!isApplicationPanel && Plaf.findFocusOwner(panelFrame) != null
              && !PFocusManager.hasSelectedMenuPath())
          {
            PControl pControl = PFocusManager.getPControl(e.getComponent());
            if (pControl != null && (!pControl.isMarkingAllowed || e.getSource() instanceof JScrollBar))
            {
              break;
            }
            // start rectangle marking in the frame's glass pane
            try
            {
              ((GlassPane)panelFrame.getClass().getMethod("getGlassPane").invoke(panelFrame)).markInitiate(e);
            }
            catch (Exception ignore)
            {
            }
          }
        }
        break;
      case MouseEvent.MOUSE_RELEASED:
        if (noteBookPage)
        {
          noteBook.getPPanel().onMouse(id, e);
          break;
        }
        // The glass pane is fetched by reflection, so any frame class with a public getGlassPane()
        // works; frames without one, or with another glass pane type, are skipped.
        try
        {
          ((GlassPane)panelFrame.getClass().getMethod("getGlassPane").invoke(panelFrame)).markEnded(e);
        }
        catch (Exception ignore)
        {
        }
        break;
      case MouseEvent.MOUSE_DRAGGED:
        if (noteBookPage)
        {
          noteBook.getPPanel().onMouse(id, e);
          break;
        }
        try
        {
          ((GlassPane)panelFrame.getClass().getMethod("getGlassPane").invoke(panelFrame)).markExtended(e);
        }
        catch (Exception ignore)
        {
        }
        break;
      default:
        break;
    }
  }

  void cancelRectangleMarking()
  {
    // Same reflective lookup as in onMouse(); any failure is ignored.
    try
    {
      ((GlassPane)panelFrame.getClass().getMethod("getGlassPane").invoke(panelFrame)).cancelRectangleMarking();
    }
    catch (Exception ignore)
    {
    }
  }

  String getText(Rectangle rectangle)
  {
    // Collects the text of visible controls whose bounds, converted into frame coordinates, meet
    // the rectangle, in control order, each followed by CRLF; controls with equal foreground and
    // background colour are skipped.
    StringBuilder builder = new StringBuilder();
    for (PControl control : controls)
    {
      Component component = control.getComponent();
      if (component != null && component.isVisible())
      {
        // skip components whose text cannot be seen
        try
        {
          if (component.getForeground().equals(component.getBackground()))
          {
            continue;
          }
        }
        catch (Exception ignore)
        {
        }
        if (rectangle.intersects(SwingUtilities.convertRectangle(component.getParent(), component.getBounds(),
            panelFrame)))
        {
          String text = control.getText(rectangle);
          if (text != null)
          {
            builder.append(text);
            builder.append("\r\n");
          }
        }
      }
    }
    return builder.toString();
  }

  public void copyPanel(boolean withImage)
  {
    if (noteBookPage)
    {
      noteBook.getPPanel().copyPanel(withImage);
    }
    else
    {
      try
      {
        // Copies the title and all control text, plus an image of the frame when asked, to the
        // clipboard; failures are logged with their stack trace.
        Container frame = getFrame();
        Dimension size = frame.getSize();
        Plaf.setClipboard(panelTitle + "\r\n" + getText(new Rectangle(size)),
            withImage ? ComponentPrinter2D.createPrintImage(frame, size) : null);
      }
      catch (Exception e)
      {
        phantomApplet.logConsole("Failed to copy panel: " + e.getMessage());
        for (StackTraceElement element : e.getStackTrace())
        {
          phantomApplet.logConsole("      " + element.toString());
        }
      }
    }
  }

  private SessionManager sessionManager;
  private final Phantom phantomApplet;

  private SessionManager.Session session;

  protected boolean isApplicationPanel;
  protected boolean isMainPanel;
  private boolean isChildPanel;
  /**
   * True until create() runs, so a PPanel built only as a notebook page keeps delegating to its
   * notebook's panel.
   */
  private boolean noteBookPage = true;
  private boolean dialogWindowFrame;
  private boolean rememberPosition;
  private boolean hasFrame;
  /**
   * Position in the session; issueBaseActionEvent() encodes negative values with an escape byte.
   */
  private int panelIndex;
  /**
   * Read in create() for non-application panels and sent back in every action header.
   */
  private int panelKey;
  private int panelFlags;
  private String panelID;

  /**
   * What shows the panel: a PanelFrame, PJDialog, PJFrame, the applet, or the application panel's
   * embedded area.
   */
  protected Container panelFrame;
  private Container container; // content container of the controls
  private JPanel barContainer; // content pane holding the container and any bars
  private JLabel titleLabel; // application panel title

  /**
   * Converted pixel size before setWindowSize() adjustments, used to apply a remembered size as a
   * difference.
   */
  private int baseWidth;
  private int baseHeight;
  /**
   * Start as the converted pixel size and are grown in place by setWindowSize().
   */
  private int width;
  private int height;
  /**
   * Decoration height of an internal or reused frame, added in setWindowSize().
   */
  private int minFrameHeight;
  /**
   * Owner offsets in dialog units, converted only when the window is centred on its owner.
   */
  private int ownerOffsetX;
  private int ownerOffsetY;
  /**
   * Raw option byte, tested against the option flag constants.
   */
  private int optionFlags;

  private boolean enabled = true;
  private boolean panelLocked;
  private boolean newStyle;

  private PMenu menu;
  MenuGroup[] popupMenus;
  private HashMap<Integer, MenuGroup> popupMenuMap;
  /**
   * Empty rather than null before creation, so loops over it do nothing.
   */
  private PControl[] controls = new PControl[0];
  private HashMap<Component, PControl> controlByComponent;
  private int controlCount;
  /**
   * Current radio group during control creation; cleared once all controls are built.
   */
  private RadioGroup radioButtonGroup;

  private JButton defaultButton;

  private NotebookControl noteBook;
  private Component mostRecentFocusOwner;
  /**
   * True only inside setFocus(int, int).
   */
  private boolean settingFocus;
  /**
   * Shared with the owning panel on notebook pages; see setFocus(int, int).
   */
  private boolean focusDone;
  private PControl savedFocusControl;

  private final HashSet<KeyPressedListener> keyPressedListeners = new HashSet<KeyPressedListener>();

  private SessionRuntime runtime;

  private boolean disposeInProgress;
  private boolean createInProgress = false;
  /**
   * Creation flag bits used here: 0x02 modal dialog, 0x04 icon name, 0x10 panel flags, 0x40 dialog
   * window frame, 0x80 remembered frame.
   */
  private int createFlags;
  private Transaction pendingTransaction;

  Container createOwner; // to center frame on owner, not just within available desktop
  private PPanel pendingPanel; // previous panel whose contents are cleared in awtCreate()
  private JMenuBar pendingMenuBar; // menu bar to install when the panel is displayed
  private int averageCharWidth;
  private int fontHeight;
  /**
   * The loaded named icon as a single element, or the default icon list.
   */
  ArrayList<ImageIcon> icons;

  String panelTitle;

  private boolean docked; // when set, resetDefaultFocus() leaves the focus alone
  TerminalWindowInstance multipleTerminalWindowInstance;
  /**
   * When set, resetDefaultFocus() and onCloseWindow() act on this terminal window instead of the
   * panel's controls.
   */
  TerminalWindow multipleTerminalWindow;
  /**
   * On a notebook page the owning panel's value is used instead.
   */
  boolean isJifRemoved;
}
