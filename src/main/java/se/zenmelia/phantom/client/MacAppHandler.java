/*
 * Receives macOS About and Quit events from the Apple application API and passes each to the
 * HandleMacRequest through a MacRequestRunner, which runs it on the event dispatch thread. A quit
 * also stores its QuitResponse in the PlafMac and turns off sudden termination.
 */
package se.zenmelia.phantom.client;

import com.apple.eawt.AboutHandler;
import com.apple.eawt.AppEvent;
import com.apple.eawt.QuitHandler;
import com.apple.eawt.QuitResponse;

class MacAppHandler implements AboutHandler, QuitHandler {
    private final PlafMac plaf;
    private final HandleMacRequest app;

    MacAppHandler(PlafMac plaf, HandleMacRequest app) {
        this.plaf = plaf;
        this.app = app;
    }

    @Override
    public void handleAbout(AppEvent.AboutEvent event) {
        new MacRequestRunner(plaf, HandleMacRequest.REQ_ABOUT, app);
    }

    @Override
    public void handleQuitRequestWith(AppEvent.QuitEvent event, QuitResponse response) {
        // Locking plaf makes the null check and the store of quitResponse one step, so a second
        // quit arriving while one is pending is dropped.
        synchronized (plaf) {
            // Only one quit request is handled at a time
            if (plaf.quitResponse == null) {
                plaf.application.disableSuddenTermination();
                plaf.quitResponse = response;
                new MacRequestRunner(plaf, HandleMacRequest.REQ_QUIT, app);
            }
        }
    }
}
