package se.zenmelia.phantom.client;

import java.awt.event.KeyEvent;

import javax.swing.JMenu;

    /** Subclassed <code>JMenu</code>, holding reference to PPanel.
     * The panel is passed on when key events are handled.
     * <p>
     * This is
     * <code>JMenu</code> that handles keyboard events. When Windows look and feel
     * is used, keyboard events are handled
     * by <code>PanelKeyRouter</code>.
     * </p>
     * @see PanelKeyRouter
     */
public class PJMenu extends JMenu {

        /**
         * Passed to PanelKeyRouter with every key press on Windows; it is whatever panel the
         * constructor received.
         */
        private final PPanel panel;

        /** Construct JMenu
            @param  panel   The instance the menu is attached to
            @param  title   The menu title
        */
        public PJMenu(PPanel panel,String title) {
                super(title);
                this.panel=panel;
        }

        /** Delegate key events to <code>PanelKeyRouter</code>.
            <p>
            On Windows only <code>KEY_PRESSED</code> events are forwarded,
            all other key events are <code>consume</code>d.
            </p>
            <p>
            On other platforms the key event is processed normally.
            </p>
            @param  ke  The key event
        */
        protected void processKeyEvent(KeyEvent ke)
        {
            // On Windows super.processKeyEvent is never called, so the JMenu's own key handling is
            // bypassed there.
            if (!Plaf.isWindows())
                super.processKeyEvent(ke);
            else
            {
                // Only KEY_PRESSED reaches PanelKeyRouter; KEY_TYPED and KEY_RELEASED are consumed
                // and go no further.
                if (ke.getID() != KeyEvent.KEY_PRESSED)
                    ke.consume();
                else
                    PanelKeyRouter.processMenuKey(panel,ke);
            }
        }

}
