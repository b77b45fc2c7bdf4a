package se.zenmelia.phantom.client;

import java.awt.AWTEvent;
import java.awt.LayoutManager;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/** Subclass of JPanel holding reference to <code>PPanel</code>.
 * This is done to be able to pass
 * the mouse events we receive in <code>processEvent</code> to the
 * originating <code>PPanel</code> instance.
 */

public class PJPanel extends JPanel {

    /**
     * May be null; mouse handling and requestDefaultFocus then act as in a plain JPanel.
     */
    private PPanel   panel;
    private boolean panelOnMouse;

    public PJPanel(PPanel panel,LayoutManager lm) {
            super(lm);

            this.panel=panel;

            // Mouse motion and mouse button
            enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK|AWTEvent.MOUSE_EVENT_MASK);
        }

    /** Set flag indicating mouse events are wanted for panel.
     * Until this is set, mouse events are not passed on to the
     * <code>PPanel</code>.
     */
    void setPanelOnMouse() {
        // Nothing here clears the flag, so once set, every later mouse event goes to the PPanel.
        panelOnMouse=true;
    }

    /** Return <code>PPanel</code> reference.
        @return  The <code>PPanel</code> reference
    */
    public PPanel getPPanel() {
        return panel;
    }

    /** Set reference to <code>PPanel</code>.
     * @param   panel   The <code>PPanel</code> reference
     */
    public void setPPanel(PPanel panel) {
        this.panel=panel;
    }

    /** Override to prevent Java to focus first widget on panel.
     * @return  false if PPanel is set, otherwise the result of super
     */
    public boolean requestDefaultFocus() {
        // With a PPanel set, Swing does not move focus to the panel's first child.
        if (panel != null)
            return false;
        else
            return super.requestDefaultFocus();
    }

    /** Children may overlap, so optimized drawing is not used.
     * @return  false
     */

    public boolean isOptimizedDrawingEnabled() {
        return false;
    }

    /** Override the <code>processEvent</code> to handle mouse events.
     * Right/center-clicks show the panel menu when it is a popup menu,
     * other mouse events are passed on to the <code>PPanel</code>.
     * @param   evt The event
     */
    protected void processEvent(AWTEvent evt) {
        // Mouse events go to Swing first, then to PPanel.onMouse once setPanelOnMouse was called.
        if (evt instanceof MouseEvent) {

            // Read once, so the whole event uses the same panel even if setPPanel is called
            // meanwhile.
            PPanel      p=panel;
            MouseEvent  me=(MouseEvent)evt;
            int         id=evt.getID();

            //
            //  Handle stuff needed for all platforms: Right-/Center-clicks for showing contextual menu
            //
            if (id==MouseEvent.MOUSE_PRESSED && p!=null) {

                // Check on inactivity
                p.getPhantomApplet().checkInactivity();

                // Right/center-clicks bring up contextual menu shared by all platforms
                int        btnMask=InputEvent.BUTTON2_DOWN_MASK|InputEvent.BUTTON3_DOWN_MASK;
                // On a press, getModifiersEx includes the pressed button, so middle and right
                // presses match.
                int        modifiers=me.getModifiersEx();
                if ((modifiers&btnMask)!=0) {

                    PMenu m=p.getMenu();

                    // If menu is PopupMenu, show it
                    if (m.isMenuAsPopupMenu()) {
                        // Returns before super, so a press that opens the popup reaches neither
                        // mouse listeners nor onMouse. When the menu is not a popup, the press
                        // goes on normally.
                        m.showPopupMenu(me.getComponent(),me.getX(),me.getY());
                        return;
                    }
                }
            }

            // Let Java do its thing
            super.processEvent(evt);

            // If panel wants mouse events, notify
            if (panelOnMouse && p != null)
                p.onMouse(id,me);

        } else {
            super.processEvent(evt);
        }
    }
}
