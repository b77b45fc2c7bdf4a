package se.zenmelia.phantom.client;

import java.awt.Window;

class ConnectWindowCloseListener extends java.awt.event.WindowAdapter {

    final Phantom$5 owner;

    ConnectWindowCloseListener(Phantom$5 aOwner) {
        super();

        owner = aOwner;
    }

    /** Closes the connect frame and exits. */
    @Override
    public void windowClosing(java.awt.event.WindowEvent aEvent) {
        // The frame is disposed and the field cleared before exiting, with a null message.
        owner.this$0.disposeConnectFrame((Window)owner.this$0.connectFrame);
        owner.this$0.connectFrame = null;
        owner.this$0.exitMessage(null);
    }

}
