package se.zenmelia.phantom.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.Proxy;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import se.zenmelia.phantom.stub.AppletHost;
import se.zenmelia.phantom.stub.StubServer;

/**
 * The client started as an applet by the stand-in browser (AppletHost: page parameters,
 * a code base on the stand-in server, init() and start()) connects and shows the server's panel
 * in the page; a Ctrl+drag out of the page (draggable=true) moves the panel into a window of its
 * own and hides the page. Needs a display (xvfb-run).
 */
class AppletStartTest {
	static final String PANEL = "await 1\nsend 20 b 0 l 1 us 0\n"
			+ "send 25 b 1 b 0 b 0x80 l 7 str \"Main\" us 0 b 0 us 1000 us 500 s 0 s 0 b 0 b 0 us 0 b 0 s 0 b 0\n";

	@AfterEach
	void reset() {
		Phantom.isApplet = false;
		Phantom.isDraggable = false;
	}

	@Test
	void showsThePanelInThePageAndDragsItOut() throws Exception {
		StubServer server = new StubServer(PANEL, null, System.out);
		server.start();
		final AppletHost host = new AppletHost(server.getPort(), new String[] { "DEBUG=1", "draggable=true" });
		final Phantom[] applet = new Phantom[1];
		Phantom.isApplet = true;
		// The browser makes the applet before the client installs its focus manager: the applet
		// must not get the glue policy of an earlier client's manager, which the drag's hide
		// would recurse through without end.
		KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		KeyboardFocusManager.setCurrentKeyboardFocusManager(null);
		SwingUtilities.invokeAndWait(() -> applet[0] = host.show());
		Window page = SwingUtilities.getWindowAncestor(applet[0]);
		// The page's close would end the JVM (as the host's process); the test closes it itself.
		for (WindowListener l : page.getWindowListeners()) {
			page.removeWindowListener(l);
		}
		// Answers the dialog that no Java Web Start is installed, which follows the drag; a nonzero
		// exit value keeps a later exitMessage from calling System.exit.
		applet[0].setTraceInterface((TraceInterface)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { TraceInterface.class }, (proxy, method, a) -> method.getReturnType() != int.class ? null
						: method.getName().equals("onExit") ? 1 : 0));
		try {
			PPanel panel = awaitPanel(applet[0]);
			final Component inPage = panel.getFrame();
			assertTrue(inPage instanceof JInternalFrame && SwingUtilities.isDescendingFrom(inPage, applet[0]));
			SwingUtilities.invokeAndWait(() -> {
				inPage.dispatchEvent(new MouseEvent(inPage, MouseEvent.MOUSE_DRAGGED, 0,
						InputEvent.CTRL_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK, 5, 5, 0, false));
				inPage.dispatchEvent(new MouseEvent(inPage, MouseEvent.MOUSE_RELEASED, 0,
						InputEvent.CTRL_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
			});
			assertTrue(panel.getFrame() instanceof JFrame && panel.getFrame().isVisible());
			assertFalse(page.isVisible());
		} finally {
			// Ends the conversation without the exit path, which would end the JVM after a drag.
			applet[0].stop();
			page.dispose();
			server.stop();
			KeyboardFocusManager.setCurrentKeyboardFocusManager(focusManager);
		}
	}

	/** Waits until panel 0 of session 0 is visible. */
	static PPanel awaitPanel(Phantom phantom) throws Exception {
		for (int i = 0; i < 200; i++) {
			PanelFeed.flush();
			SessionManager sm = phantom.getSessionManager();
			SessionManager.Session session = sm != null ? sm.getSession(0) : null;
			PPanel panel = session != null ? session.getPanel(0) : null;
			Container frame = panel != null ? panel.getFrame() : null;
			if (frame != null && frame.isVisible()) {
				return panel;
			}
			Thread.sleep(100);
		}
		return fail("the server's panel did not show");
	}
}
