/*
 * Displays help documents for the application. showHelp resolves a reference through the session
 * manager and lets Plaf.showDocument handle it when it can. Otherwise it puts a new HelpPanel into
 * a single help window, a frame when there is no owner or a non-modal dialog when there is one,
 * and reuses that window across calls until it is closed. Each panel holds a read-only JEditorPane
 * in a scroll pane and follows activated hyperlinks inside that pane. Closing the window disposes
 * it and clears helpWindow, so the next call builds a new window.
 */
package se.zenmelia.phantom.client;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

/**
 * Shows help documents in a window.
 * Help files are resolved through the session's document URLs.
 */
 class HelpPanel extends JPanel implements HyperlinkListener {
     // Displays the help document.
    private JEditorPane textView;
     // Owning application.
    private Phantom phantom;

    /**
     * Initialize, base for private constructors.
     */
    HelpPanel(Phantom phantom) {
        this.phantom = phantom;
    }

    /**
     * Resolves a help document reference to a URL.
     */
    private URL resolveAbsoluteHelpRef(String fileRef) {
        return phantom.getSessionManager().getDocumentURL(fileRef);
    }

    /**
     * Show one help.
     */
    private HelpPanel(Phantom phantom, String fileRef) {
        this.phantom = phantom;
        setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        setLayout(new BorderLayout());

        //Create the text pane and configure it.
        URL helpURL = resolveAbsoluteHelpRef(fileRef);
        // Without a URL the panel stays empty and textView stays null.
        if (helpURL == null)
            return;
        try {
            textView = new JEditorPane(helpURL);
        } catch (IOException e) {
                phantom.logEvent("PHelp: Error getting " + helpURL + ": " + e);
                 textView = new JEditorPane();
        }
        textView.setEditable(false);
        // The panel itself handles link clicks through hyperlinkUpdate.
        textView.addHyperlinkListener(this);

        //Put the editor pane in a scroll pane.
        JScrollPane textScrollPane = new JScrollPane();
        textScrollPane.setBorder(new SoftBevelBorder(BevelBorder.LOWERED));
        JViewport port = textScrollPane.getViewport();
        port.add(textView);
        port.setBackingStoreEnabled(true);
        add(textScrollPane, BorderLayout.CENTER);
    }

     /**
      * The one open help window, or null when none is open; showHelp reuses it.
      */
     private Window helpWindow;
    void showHelp(JFrame owner, String fileRef) {
        URL helpURL = resolveAbsoluteHelpRef(fileRef);
        if (helpURL == null)
            return;
        // When the platform displays the document itself, no help window is created or changed.
        if (Plaf.showDocument(helpURL))
            return;

        String header = "Help - " + fileRef;
        Container container;
        Window window = helpWindow;
        if (window == null) {
          if (owner == null) {
            JFrame frame = new JFrame(header);
            container = frame.getContentPane();
            window = frame;
          } else {
            // The dialog is non-modal (false), so the owner frame stays usable while help is open.
            JDialog dialog = new JDialog(owner, header, false);
            container = dialog.getContentPane();
            window = dialog;
          }
          helpWindow = window;
          // The listener makes a user close go through closeWindow, which disposes the window and
          // resets helpWindow.
          window.addWindowListener(closeListener);
          Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
          int width = 350;
          int height = 450;
          // A new window is centered on the screen at 350 by 450. On a 1920 by 1080 screen this
          // gives x 785 and y 315.
          int x = (size.width - width) / 2;
          int y = (size.height - height) / 2;
          window.setBounds(x, y, width, height);
        } else { // Reuse the open window.
          if (window instanceof JFrame) {
              JFrame frame = (JFrame)window;
              frame.setTitle(header);
              container = frame.getContentPane();
          } else {
              JDialog dialog = (JDialog)window;
              dialog.setTitle(header);
              container = dialog.getContentPane();
          }
          // The previous panel is removed before the new one is added, so a reused window shows
          // only the latest document.
          container.removeAll();
        }
        HelpPanel helpPanel = new HelpPanel(phantom, fileRef);
        window.show();

      container.setLayout(new BorderLayout());
      container.add("Center", helpPanel);
      // The panel is added after the window is shown, so validate is needed to lay it out.
      window.validate();
      window.repaint();
      helpPanel.repaint();
      helpPanel.textView.grabFocus();
    }
    // Closes the help window when the user closes it.
    private final WindowListener closeListener = new WindowAdapter() {
       public void windowClosing(WindowEvent e) {
           closeWindow();
       }
     };

    private void closeWindow() {
      Window win = helpWindow;
      if (win == null)
          return;
      win.setVisible(false);
      win.dispose();
      // Clearing the field makes the next showHelp build a fresh window instead of reusing a
      // disposed one.
      helpWindow = null;
    }
    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            JEditorPane pane = (JEditorPane) e.getSource();
            // Links that target a frame are handed to the HTML document, which loads them into
            // that frame; other links replace the whole page. A failure is logged rather than
            // propagated to the event thread.
            if (e instanceof HTMLFrameHyperlinkEvent) {
                HTMLFrameHyperlinkEvent  evt = (HTMLFrameHyperlinkEvent)e;
                HTMLDocument doc = (HTMLDocument)pane.getDocument();
                doc.processHTMLFrameHyperlinkEvent(evt);
            } else {
                try {
                    pane.setPage(e.getURL());
                } catch(Throwable t) {
                   phantom.logEvent("PHelp: Hyperlink error " + t);
                }
            }
       }
    }
}
