package se.zenmelia.phantom.common;

import se.zenmelia.phantom.client.SessionManager;

/**
 * The embedding host that replaces the socket in direct mode. Outbound transactions are handed to
 * sendDirectTransactionToServer; the host hands inbound transactions back to the session manager
 * given by setSessionManager, through SessionManager.processInboundTransaction.
 */
public interface DirectInterface {
  void setDirectCommunication(boolean direct);

  void setSessionManager(SessionManager sessionManager);

  PaintInterface getFieldPainter();

  MouseInterface getMouseHandler();

  void sendDirectTransactionToServer(Transaction t);
}
