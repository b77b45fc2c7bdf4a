/*
 * On window closing, disposes the connect frame, clears the reference to it so it is not reused,
 * then calls exitMessage with no message.
 */
package se.zenmelia.phantom.client;

import java.awt.Window;

class ConnectWindowCloseListener extends java.awt.event.WindowAdapter {

    final ConnectFrameTask owner;

    ConnectWindowCloseListener(ConnectFrameTask aOwner) {
        super();

        owner = aOwner;
    }

    /** Closes the connect frame and exits. */
    @Override
    public void windowClosing(java.awt.event.WindowEvent aEvent) {
        owner.phantom.disposeConnectFrame((Window)owner.phantom.connectFrame);
        owner.phantom.connectFrame = null;
        owner.phantom.exitMessage(null);
    }

}
