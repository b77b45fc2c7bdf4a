package se.zenmelia.phantom.client;

import java.awt.EventQueue;

/**
 * Calls {@code HandleMacRequest.handleRequest(request, plaf)} on the event
 * dispatch thread and stores the return value in {@code result}.
 */
class MacRequestRunner implements Runnable {
    private final int request;
    private final PlafMac plaf;
    private final HandleMacRequest app;
    int result;

    MacRequestRunner(PlafMac plaf, int request, HandleMacRequest app) {
        this.plaf = plaf;
        this.request = request;
        this.app = app;

        // On the dispatch thread, result is set before the constructor returns; otherwise it is
        // set later and is not yet valid when the constructor returns.
        if (EventQueue.isDispatchThread()) {
            run();
        } else {
            EventQueue.invokeLater(this);
        }
    }

    @Override
    public void run() {
        result = app.handleRequest(request, plaf);
        // Quit request answered with 1: cancel the quit
        if (request == HandleMacRequest.REQ_QUIT && result == HandleMacRequest.RC_QUIT_CANCEL) {
            plaf.cancelQuit();
        }
    }
}
