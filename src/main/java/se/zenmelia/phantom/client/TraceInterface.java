package se.zenmelia.phantom.client;

import java.awt.Component;
import java.awt.event.KeyEvent;

import javax.swing.Icon;

import se.zenmelia.phantom.common.TerminalWindow;

/**
 * Test and trace hook, given through Phantom.main(args, traceInterface) or
 * Phantom.setTraceInterface. Every method is told of the event it is named after.
 */
public interface TraceInterface {
  /** Returns the exit value of the client. */
  int onExit(String message);

  void onLogEvent(String msg);

  /** Returns the answer to give instead of the user's, or -9999 to let the user answer. */
  int onShowOptionDialog(Component parent, String message, String title, int optionType, int messageType,
      Icon icon, Object[] options, Object initialValue);

  void onOptionDialogReply(int reply);

  void onPanelCreation(PPanel panel, String title);

  void onPanelDisplayed(PPanel panel);

  void onSetFocusComponent(PPanel panel, Component component);

  /** Returns non-zero to cancel the close. */
  int onClosePanel(PPanel panel);

  void onProcessKeyEvent(Component component, KeyEvent e);

  void onIssueAction(AEvent event);

  void onTerminalDisplayed(TerminalWindow terminalWindow);

  void onSendTransaction(byte[] data);

  void onReceiveTransaction(byte[] data);
}
