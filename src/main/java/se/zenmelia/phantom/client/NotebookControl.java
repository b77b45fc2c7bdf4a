/*
 * Builds and drives a tabbed notebook in which each tab is a separate PPanel filled from a server
 * transaction. create reads the page count and a flags byte, and builds one NotebookPage per tab.
 * It then fills page contents until a 255 end marker and selects the initial page. update applies
 * later content, selection, title and panel changes in the same marker-terminated style. Tab
 * changes by mouse, label presses or keys go through selectTab, and stateChanged defers the
 * page-change handling to run on the event queue, where currentPage catches up with the tab pane.
 * currentPage routes action keys, updates, printing, clipboard requests and text to the visible
 * page's panel.
 */
package se.zenmelia.phantom.client;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.zenmelia.phantom.common.Transaction;

class NotebookControl
        extends PControl
        implements Runnable,
        ChangeListener,
        INotebookController,
        KeyPressedListener {

    // When true, the tabs are colored under the non-XP Windows look and feel.
    static boolean windowsTabColoring = true;

    // Tab placements, indexed by bits 3-4 of the flags byte.
    private static final byte TAB_PLACEMENTS[] = {
            SwingConstants.TOP,
            SwingConstants.BOTTOM,
            SwingConstants.LEFT,
            SwingConstants.RIGHT
    };

    /**
     * Holds one tab per page. Its selected index can run ahead of currentPage until run() catches
     * up.
     */
    private PJTabbedPane tabPane;

    /**
     * One entry per tab, in tab order, so an entry's index is also its tab index.
     */
    private NotebookPage[] pages;
    private int pageCount;

    /**
     * Page this control treats as current. It is set by run() after a user change, or directly by
     * update() and create.
     */
    private int currentPage;

    /**
     * Color for enabled plain-string tab titles. Disabled pages get the system inactive text color
     * instead.
     */
    private Color foreground;

    /**
     * True when tab titles are TabTitleLabel components rather than plain tab strings. This holds
     * when bit 1 of the flags is set or when the Nimbus look and feel is active.
     */
    private boolean useCustomTitles;

    /**
     * Set from bit 1 of the flags byte. When true, the current tab's label uses boldFont and the
     * others use normalFont.
     */
    private boolean tabLabelsEnabled;

    /**
     * Both fonts are only set when tabLabelsEnabled. boldFont is the tab pane font with the bold
     * style added, and it also sizes labels on side-placed tabs.
     */
    private Font normalFont;

    private Font boldFont;

    NotebookControl() {
    }

    @Override
    public void create(PPanel panel, int index, Container container, Transaction trans, int length) {
        super.create(panel, index, container, trans, length);

        // The read order follows the transaction layout: page count, flags, each page's title, the
        // initial page index, then content blocks until a 255 marker.
        pageCount = trans.readByte();
        // Flag bits: 1 gives bordered pages, 2 gives custom tab labels, 4 gives scroll layout, and
        // bits 3-4 give the tab placement. For example, 0x1A (binary 11010) enables labels, gives
        // placement index (26>>3)&3 = 3 (RIGHT), uses wrap layout and gives no border.
        int flags = trans.readByte();

        tabLabelsEnabled = (flags & 2) != 0;
        useCustomTitles = tabLabelsEnabled || Plaf.isNimbusLF();

        pages = new NotebookPage[pageCount];

        tabPane = new PJTabbedPane(
                this,
                TAB_PLACEMENTS[(flags >> 3) & 3],
                (flags & 4) != 0 ? JTabbedPane.SCROLL_TAB_LAYOUT : JTabbedPane.WRAP_TAB_LAYOUT);

        boolean bordered = (flags & 1) != 0;

        for (int i = 0; i < pageCount; i++) {
            // Each page reads its own title from the transaction, so pages must be built in index
            // order before the current-page byte is read.
            pages[i] = new NotebookPage(panel, this, tabPane, trans, i, bordered);
        }

        // currentPage is set before selectTab below. When the change notification queues run(),
        // run() finds the selected index equal to currentPage and issues no page-change event.
        currentPage = trans.readByte();

        for (;;) {
            int ix = trans.readByte();
            // End marker?
            if (ix == 255) {
                break;
            }
            // The low 7 bits select the page, and the full byte is passed on so that
            // createContents can test bit 7. For example, 0x82 fills page 2 with a plain text
            // label.
            pages[ix & 127].createContents(trans, ix);
        }

        tabPane.addChangeListener(this);

        // Key presses reach this control through the panel.
        panel.addKeyPressedListener(this);

        // Once the listeners are attached, the tab pane is handed to the superclass as this
        // control's component.
        addControl(tabPane);

        if (tabLabelsEnabled) {
            normalFont = tabPane.getFont();
            boldFont = normalFont.deriveFont(normalFont.getStyle() | Font.BOLD);
            for (NotebookPage pPage : pages) {
                // The labels were created before boldFont existed, so their bold text width is
                // measured again here.
                pPage.tabLabel.updateWidth();
            }
        }

        // Captured after the pane is built, so plain titles can return to this color when a page
        // becomes enabled again.
        foreground = tabPane.getForeground();

        selectTab(currentPage);
    }

    @Override
    public FontManager getFontManager() {
        return FontManager.getInstance();
    }

    @Override
    public Rectangle getTabBox() {
        // The box spans from the first tab label to the last one, widened by the tab content
        // margins from UIManager, with the left edge clamped at 0. It reads tabLabel, which is
        // only set when useCustomTitles is true.
        NotebookPage.TabTitleLabel comp = pages[0].tabLabel;
        NotebookPage.TabTitleLabel lastComp = pages[pages.length - 1].tabLabel;
        Insets ins = (Insets) UIManager.get("TabbedPane:TabbedPaneTab.contentMargins");
        int left = comp.getX() - ins.left - 1;
        return new Rectangle(
                Math.max(left, 0),
                comp.getY() - ins.top,
                lastComp.getX() - ins.left + lastComp.getWidth() - 1,
                comp.getHeight() + ins.top + ins.bottom);
    }

    /**
     * This method changes the pane's selection but leaves currentPage to its callers or to run().
     * On user paths updateTabsLook therefore still sees the old page, and run() restyles once
     * currentPage catches up.
     */
    private void selectTab(int index) {
        tabPane.setSelectedIndex(index);
        updateTabsLook();
    }

    /**
     * Updates the tab colors and fonts so that the selected tab stands out.
     */
    @Override
    public void updateTabsLook() {
        // Only the classic Windows look and feel, not XP, gets background coloring: the current
        // tab keeps the control color and the other tabs get a darker shade.
        if (windowsTabColoring && Plaf.isWindowsLF() && !Plaf.isWindowsXPLF()) {
            Color controlColor = Plaf.getControlBGColor();
            Color darkerColor = controlColor.darker();
            for (int ix = pageCount; --ix >= 0; ) {
                tabPane.setBackgroundAt(ix, ix == currentPage ? controlColor : darkerColor);
            }
        }
        if (tabLabelsEnabled) {
            for (int ix = pageCount; --ix >= 0; ) {
                pages[ix].tabLabel.setFont(ix == currentPage ? boldFont : normalFont);
            }
        }
    }

    @Override
    boolean isPageContainer(Component cont) {
        // Compares by identity against the container of each page's panel.
        for (NotebookPage pPage : pages) {
            if (cont == pPage.panel.getContainer()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void dispose() {
        super.dispose();
        // Each page disposes its own panel. The key listener registered in create is removed last.
        for (int i = 0; i < pageCount; i++) {
            pages[i].dispose();
        }
        panel.removeKeyPressedListener(this);
    }

    @Override
    public void updateStates() {
        for (int i = 0; i < pageCount; i++) {
            pages[i].refreshStates();
        }
    }

    @Override
    public void update(Transaction trans) {
        // The layout read is: standard attributes, a count of content blocks, a selection byte
        // (255 keeps the page), a 255-terminated list of title changes, then a 255-terminated list
        // of panel updates.
        updateStandard(trans);
        int count = trans.readByte();
        while (--count >= 0) {
            int ix = trans.readByte();
            pages[ix & 127].createContents(trans, ix);
        }
        int ix = trans.readByte();
        if (ix != 255) {
            // currentPage is set before selecting, so the run() triggered by the change sees no
            // difference and sends no page-change event.
            currentPage = ix;
            selectTab(ix);
        }
        for (;;) {
            ix = trans.readByte();
            if (ix == 255) {
                break;
            }
            // Titles arrive in mnemonic form, and only the display text goes on the tab.
            Mnemonic mne = new Mnemonic(trans.readString());
            pages[ix].setTitle(mne.getText());
        }
        for (;;) {
            ix = trans.readByte();
            if (ix == 255) {
                break;
            }
            pages[ix].updatePanelContents(trans);
        }
    }

    @Override
    public void issueUpdate(Transaction trans, AEvent event) {
        // The current page's update is collected in a scratch transaction so it can be dropped as
        // a whole. Only the visible page reports updates.
        Transaction t = new Transaction();
        pages[currentPage].appendUpdate(t, event);
        // When the scratch transaction's size is exactly 7, nothing at all is appended to trans.
        if (t.getSize() == 7) {
            return;
        }
        // The output is the control index, then the page's bytes (starting with the page index
        // written by appendUpdate), then a 255 end byte.
        trans.appendShort(getIndex());
        trans.appendDataFromTransaction(t);
        trans.appendByte(255);
    }

    @Override
    boolean hasActionKey(int key) {
        // Action keys go only to the current page's panel, so controls on other pages do not
        // react.
        return pages[currentPage].hasActionKey(key);
    }

    @Override
    boolean processActionKey(int key) {
        return pages[currentPage].processActionKey(key);
    }

    @Override
    public void stateChanged(ChangeEvent ev) {
        // The pane reports -1 when no tab is selected, and nothing is done then.
        if (tabPane.getSelectedIndex() < 0) {
            return;
        }
        Component comp = tabPane.getSelectedComponent();
        // The tab pane takes focus before the focus component is mapped.
        tabPane.grabFocus();
        if (comp == null || !(comp instanceof JComponent)) {
            // No usable component on the page: the focus mapping goes to the tab pane.
            comp = tabPane;
        }
        // Focus is routed through the focus manager. A component that maps to a PControl is
        // focused as that control, and any other component is focused as a plain JComponent.
        getPPanel().setFocusComponent(comp);
        PControl pControl = PFocusManager.getPControl(comp);
        if (pControl != null) {
            PFocusManager.focusControl(pControl);
        } else {
            PFocusManager.setFocus((JComponent) comp);
        }
        // The page change itself is processed later in run().
        EventQueue.invokeLater(this);
    }

    @Override
    public void run() {
        try {
            // This runs on the event queue after stateChanged. Comparing with currentPage makes a
            // selection of the already-current page do nothing.
            int ix = tabPane.getSelectedIndex();
            if (ix != currentPage) {
                currentPage = ix;
                updateTabsLook();

                PPanel panel = getPPanel();
                // The default button follows the page: the newly selected page's panel is passed
                // to the notebook panel.
                panel.setDefaultButton(getSelectedPanel());

                // Carries the value 5, this control's index and, as sub-value, the new page index.
                AEvent event = new AEvent(panel, 5, getIndex());
                event.actionSubValue = currentPage;
                event.issueEvent();
            }
        } catch (Throwable thr) {
            // Failures are logged here instead of being thrown out of the queued task.
            getPhantomApplet().logInternalProgramError(thr);
        }
    }

    /**
     * Handles CTRL+TAB and the page keys to change the tab.
     */
    @Override
    public void processKeyPressed(KeyEvent ev, PControl cont) {

        int mnuKey = KeyMapping.encodeKey(ev);
        // A key bound as an action key on the panel takes precedence over tab switching.
        if (mnuKey > 0 && panel.hasActionKey(mnuKey)) {
            return;
        }

        int cnt = tabPane.getTabCount();
        // With a single tab there is nowhere to move.
        if (cnt == 1) {
            return;
        }

        int key = ev.getKeyCode();

        int step = 0;
        // Ctrl keys coming from a control other than the notebook only switch tabs on Ctrl+Tab,
        // and Shift reverses the direction. Ctrl+Page Up/Down therefore only work when the key
        // comes from the notebook itself. CMLE and CListBox controls pass Page Up/Down on only
        // when Alt is held.
        if (ev.isControlDown() && !(cont instanceof NotebookControl)) {
            if (key != KeyEvent.VK_TAB) {
                return;
            }
            step = ev.isShiftDown() ? -1 : 1;
        } else if (cont instanceof CMLE || cont instanceof CListBox) {
            if (!ev.isAltDown()) {
                return;
            }
        }
        if (key == KeyEvent.VK_PAGE_UP) {
            step = -1;
        } else if (key == KeyEvent.VK_PAGE_DOWN) {
            step = 1;
        }
        if (step == 0) {
            return;
        }

        PPanel pp;
        int ix = tabPane.getSelectedIndex();
        int nextIndex = ix;
        do {
            // Moves with wraparound and skips pages whose panel is disabled. Adding cnt keeps the
            // value non-negative for step -1: with 4 tabs at index 0, (0+4-1)%4 = 3. The loop
            // stops on an enabled page, on a null panel, or when it comes full circle back to ix.
            nextIndex = (nextIndex + cnt + step) % cnt;
            pp = pages[nextIndex].panel;
        } while (pp != null && !pp.isEnabled() && nextIndex != ix);

        // If every other page is disabled the selection stays where it is, but the key is still
        // consumed.
        if (nextIndex != ix) {
            tabPane.grabFocus();
            selectTab(nextIndex);
        }
        ev.consume();
    }

    void forwardFocus(int page, int ix, int direction) {
        NotebookPage pPage = null;
        try {
            // A page index outside the array is swallowed here, and the method then does nothing.
            pPage = pages[page];
        } catch (Exception ex) {
        }
        if (pPage == null) {
            return;
        }
        pPage.setFocusControl(ix, direction);
    }

    int getSelectedIndex() {
        return currentPage;
    }

    PPanel getSelectedPanel() {
        return pages[currentPage].getPanel();
    }

    void printControl(int index) {
        // Print and clipboard requests go to the current page only. index is a control index
        // within that page's panel.
        pages[currentPage].printControl(index);
    }

    void clipboardControl(int index, int opId) {
        pages[currentPage].clipboardControl(index, opId);
    }

    @Override
    public PControl getConnectedMnemonic(MnemonicKey mnemoKey) {
        return getSelectedPanel().getConnectedMnemonic(mnemoKey);
    }

    void setPageEnabled(PPanel panel, boolean state) {
        // Matched by identity against each page's panel. Only the tab's look changes here.
        for (NotebookPage pPage : pages) {
            if (pPage.panel == panel) {
                pPage.setEnabledState(state);
            }
        }
    }

    @Override
    public void setForeground(Color newColor) {
        // Stored so that setEnabledState can restore plain titles to this color. Plain titles are
        // only recolored now while this notebook control is enabled.
        foreground = newColor;
        for (NotebookPage pPage : pages) {
            pPage.setTitleColor(newColor);
        }
    }

    @Override
    public String getText(Rectangle arg) {
        NotebookPage pPage = pages[currentPage];
        // Returns the current page's title and a CRLF, followed by that page's panel text when the
        // panel exists.
        String str = pPage.getTitle() + "\r\n";
        if (pPage.panel != null) {
            str += pPage.panel.getText(arg);
        }
        return str;
    }

    /**
     * A press on another tab selects that tab directly, or beeps when its page is disabled.
     */
    @Override
    public void mousePressed(MouseEvent event) {
        if (!event.isConsumed()) {
            Object source = event.getSource();
            if (source instanceof Component) {
                Component component = (Component) source;
                boolean found = false;
                // found is assigned inside the condition and is true only for a descendant of the
                // pane. In that case the point is converted into tab pane coordinates.
                if (component == tabPane || (found = tabPane.isAncestorOf(component))) {
                    // The press is inside this tabbed pane, possibly on a tab.
                    Point newPoint = new Point(event.getX(), event.getY());
                    if (found) {
                        newPoint = SwingUtilities.convertPoint(component, newPoint, tabPane);
                    }
                    // An Integer means a tab was hit. Any other result, or a press on the current
                    // tab, falls through to the superclass handler.
                    Object intOrButton = tabPane.getPageIndexOrButton(newPoint.x, newPoint.y);
                    if (intOrButton instanceof Integer) {
                        int tabIx = (Integer) intOrButton;
                        if (tabIx != currentPage) {
                            if (!pages[tabIx].panel.isEnabled()) {
                                Toolkit.getDefaultToolkit().beep();
                            } else {
                                selectTab(tabIx);
                            }
                            event.consume();
                            return;
                        }
                    }
                }
            }
        }
        super.mousePressed(event);
    }

    /**
     * Per-tab state: the title representation, a PPanel for the tab's controls, and a scroll pane
     * that replaces the placeholder JPanel once the first content arrives.
     */
    private class NotebookPage {
        private NotebookControl owner;
        private PPanel panel;
        private JPanel container;
        private TabTitleLabel tabLabel;
        private int index;
        private PJScrollPane scrollPane;
        private boolean contentCreated;

        private NotebookPage(
                PPanel appPanel, NotebookControl ctrl, JTabbedPane pane, Transaction trans, int ix, boolean bordered) {
            owner = ctrl;
            index = ix;
            Mnemonic mne = new Mnemonic(trans.readString());
            // Each page gets its own PPanel with the parent's session manager, session and panel
            // index, linked back to the notebook.
            panel = new PPanel(appPanel.getSessionManager(), appPanel.getSession(), appPanel.getPanelIndex());
            panel.setNoteBook(owner);
            String title = mne.getText();
            if (useCustomTitles) {
                // A placeholder JPanel fills the tab until createContents swaps in the scroll
                // pane. With custom titles the tab text is null and the label component shows the
                // title.
                pane.addTab(null, new JPanel());
                tabLabel = new TabTitleLabel(title);
                // index matches the new tab's position only because pages are added in order.
                pane.setTabComponentAt(index, tabLabel);
            } else {
                pane.addTab(title, new JPanel());
            }
            scrollPane =
                    new PJScrollPane(
                            panel, bordered ? BorderFactory.createBevelBorder(BevelBorder.LOWERED) : null);
            container = scrollPane.getContentPane();
            if (container instanceof PJPanel) {
                ((PJPanel) container).setPanelOnMouse();
            }
            contentCreated = false;
        }

        private void createContents(Transaction t, int pageAndType) {
            // With bit 7 set, the block is just a string shown as a fixed 300x40 label at (10,10).
            // Otherwise the panel reads its base and control contents into the container.
            if ((pageAndType & 128) != 0) {
                JLabel label = new JLabel(t.readString());
                container.add(label);
                label.setBounds(10, 10, 300, 40);
            } else {
                Phantom pa = panel.getPhantomApplet();
                TraceInterface ti = pa.getTraceInterface();
                if (ti != null) {
                    // The trace hooks bracket the panel's creation, keyed by the page index as a
                    // string.
                    ti.onPanelCreation(panel, Integer.toString(index));
                }
                panel.createBaseContents(t, container);
                panel.createControlContents(t, container);
                // The tab's look is synced with the panel's enabled state after the contents are
                // read.
                setEnabledState(panel.isEnabled());
                if (ti != null) {
                    ti.onPanelDisplayed(panel);
                }
            }
            // The scroll pane replaces the placeholder only on the first content block. Later
            // blocks add into the same container.
            if (!contentCreated) {
                contentCreated = true;
                // Unless the panel is still being created, the scroll pane takes the placeholder's
                // bounds and is laid out before the swap.
                if (!panel.isCreateInProgress()) {
                    Rectangle bounds = tabPane.getComponentAt(index).getBounds();
                    scrollPane.setBounds(bounds);
                    scrollPane.invalidate();
                    scrollPane.doLayout();
                    scrollPane.revalidate();
                }
                tabPane.setComponentAt(index, scrollPane);
            }
        }

        private void dispose() {
            // Disposes the panel, then drops the references to the owner, panel and container.
            panel.dispose();
            owner = null;
            panel = null;
            container = null;
        }

        private void refreshStates() {
            panel.updateStates();
        }

        private void updatePanelContents(Transaction trans) {
            panel.updatePanel(trans);
        }

        private void appendUpdate(Transaction trans, AEvent event) {
            // Writes this page's index ahead of the panel's own update bytes.
            trans.appendByte(index);
            panel.issueUpdate(event, trans);
        }

        private boolean hasActionKey(int key) {
            return panel.hasActionKey(key);
        }

        private boolean processActionKey(int key) {
            return panel.processActionKey(key);
        }

        private void setFocusControl(int control, int direction) {
            panel.setFocus(control, direction);
        }

        private void printControl(int index) {
            panel.getControl(index).printComponent();
        }

        private void clipboardControl(int index, int opId) {
            panel.getControl(index).clipboardComponent(opId);
        }

        private PPanel getPanel() {
            return panel;
        }

        private void setTitle(String title) {
            // The setter and getter both follow useCustomTitles: they use the label's text or the
            // tab pane's title at index.
            if (useCustomTitles) {
                tabLabel.setText(title);
            } else {
                tabPane.setTitleAt(index, title);
            }
        }

        private String getTitle() {
            return useCustomTitles ? tabLabel.getText() : tabPane.getTitleAt(index);
        }

        private void setEnabledState(boolean enabled) {
            if (useCustomTitles) {
                tabLabel.setEnabled(enabled);
            } else {
                // Plain titles show a disabled page in the system inactive text color and an
                // enabled page in the stored foreground.
                tabPane.setForegroundAt(index, enabled ? foreground : SystemColor.textInactiveText);
            }
        }

        private void setTitleColor(Color color) {
            if (useCustomTitles) {
                tabLabel.setForeground(color);
            } else {
                // isEnabled here is the enclosing NotebookControl's, because NotebookPage declares
                // none.
                if (isEnabled()) {
                    tabPane.setForegroundAt(index, color);
                }
            }
        }

        /**
         * Tab component used when custom titles are on. It handles presses itself and can reserve
         * room for bold text.
         */
        private class TabTitleLabel extends JLabel {
            /**
             * -1 means no reserved width. A width is only computed for LEFT or RIGHT tab
             * placement.
             */
            private int preferredWidth = -1;

            private TabTitleLabel(String text) {
                super(text, CENTER);
                // Enabling these event types delivers mouse events to processMouseEvent even when
                // no listener is registered.
                enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
            }

            /**
             * A mouse press selects this tab, or beeps when its page is disabled.
             */
            @Override
            protected void processMouseEvent(MouseEvent ev) {
                if (ev.getID() == MouseEvent.MOUSE_PRESSED) {
                    // Presses are consumed and not passed on, and they select this label's tab.
                    // Other mouse events take the normal path.
                    ev.consume();
                    if (!panel.isEnabled()) {
                        Toolkit.getDefaultToolkit().beep();
                    } else {
                        selectTab(index);
                    }
                } else {
                    super.processMouseEvent(ev);
                }
            }

            private void updateWidth() {
                int pos = tabPane.getTabPlacement();
                // On side tabs the label reserves its bold width, so its size stays the same when
                // it turns bold on selection. For example, if bold text measures 58 pixels and the
                // plain preferred width is 52, getPreferredSize reports 58.
                if (pos == LEFT || pos == RIGHT) {
                    preferredWidth = -1;
                    String txt = getText();
                    if (txt != null && boldFont != null) {
                        preferredWidth = getFontMetrics(boldFont).stringWidth(txt);
                    }
                }
            }

            @Override
            public Dimension getPreferredSize() {
                Dimension dim = super.getPreferredSize();
                if (preferredWidth > dim.width) {
                    dim.width = preferredWidth;
                }
                return dim;
            }

            @Override
            public void setText(String text) {
                // Changing the text measures the reserved width again.
                super.setText(text);
                updateWidth();
            }
        }
    }
}
