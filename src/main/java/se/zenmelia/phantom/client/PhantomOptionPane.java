package se.zenmelia.phantom.client;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import se.zenmelia.phantom.common.Transaction;

/**
 * The class PhantomOptionPane is a subclass of the Swing JOptionPane class.
 * <p>
 * It provides a modified <code>showOptionDialog</code> method that imitates the
 * <code>showOptionDialog</code> method of JOptionPane, but keeps a reference to
 * the dialog window, does some adjustment, and then displays it.
 */
class PhantomOptionPane extends JOptionPane {
  /**
   * Invokes and displays a message box with the properties provided. This
   * method is similar to the JOptionPane <code>showOptionDialog</code>
   * method. In a parallel run the dialog is brought to the front and its
   * window handle is sent to the server.
   *
   * @param phantom         the client used to send the window handle
   * @param parentComponent the parent of the dialog; can be <code>null</code>
   * @param message         the description to append to the dialog
   * @param title           the title of the dialog
   * @param optionType      the options to be displayed on the dialog
   * @param messageType     the type of message to be displayed
   * @param icon            the icon to display in the dialog
   * @param options         the possible choices, or <code>null</code>
   * @param initialValue    the input value that is initially selected
   * @return an integer indicating the pressed button
   */
  static int showOptionDialog(final Phantom phantom, Component parentComponent,
                              Object message, String title, int optionType,
                              int messageType, Icon icon, final Object[] options,
                              Object initialValue) {
    JOptionPane pane = null;
    int result;
    // Every path through the body breaks or returns, so it runs exactly once.
    while (true) {
      pane = new JOptionPane(message, messageType, optionType, icon, options,
                             initialValue);

      pane.setInitialValue(initialValue);

      pane.setFont(FontManager.getInstance().DEFAULT);

      // With a null parent the orientation comes from the shared root frame.
      pane.setComponentOrientation(((parentComponent == null) ?
              getRootFrame() : parentComponent).getComponentOrientation());

      final JDialog dialog = pane.createDialog(parentComponent, title);

      // Called after createDialog, once the pane sits in its dialog, so the initial option can
      // take focus.
      pane.selectInitialValue();

      // in a parallel run, bring the dialog to the front and report its handle
      if (Phantom.isParallelRun) {
        // Queued rather than run now: setVisible(true) below blocks until the modal dialog closes,
        // so this task runs while the dialog is already showing.
        SwingUtilities.invokeLater(new Runnable() {

          public void run() {
            // force displaying on top of other dialogs
            dialog.setAlwaysOnTop(true);
            // Always-on-top is set and cleared again so the dialog is raised once but not pinned
            // above later windows.
            dialog.toFront();
            dialog.setAlwaysOnTop(false);
            // A zero handle sends nothing.
            long hwnd = Plaf.getHWND(dialog);
            // send the window handle to the server
            if (hwnd != 0L) {
              Transaction t = new Transaction();
              // The handle follows this leading byte as decimal text.
              t.appendByte(53);
              // the window handle of the dialog
              t.appendString(Long.toString(hwnd));
              phantom.sendTransaction(t);
            }
          }
        });
      }

      // show dialog
      dialog.setVisible(true);
      // Runs only after the dialog has closed; the pane keeps its value for reading below.
      dialog.dispose();
      // Closing the window without a choice leaves null here, which is reported as CLOSED_OPTION.
      Object selectedValue = pane.getValue();

      if (selectedValue == null) {
        result = JOptionPane.CLOSED_OPTION;
        break;
      }

      // Without custom options the pane holds one of the Integer option constants; any other value
      // counts as closed.
      if (options == null) {
        if (selectedValue instanceof Integer) {
          result = ((Integer) selectedValue).intValue();
          break;
        }
        result = JOptionPane.CLOSED_OPTION;
        break;
      }

      int counter = 0;
      int maxCounter = options.length;

      // The result is the index of the first option equal to the choice; no match gives
      // CLOSED_OPTION.
      while (counter < maxCounter) {
        if (options[counter].equals(selectedValue)) {
          result = counter;
          return result;
        }
        counter++;
      }
      result = JOptionPane.CLOSED_OPTION;
      break;
    }

    return result;
  }
}
