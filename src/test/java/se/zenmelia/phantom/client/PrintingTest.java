package se.zenmelia.phantom.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.zenmelia.phantom.common.Transaction;

/**
 * A server print job, a panel print and the user exit print key, through SessionManager,
 * PrintHandler and PPanel. Nothing reaches a device: the print dialog a job opens (the printer
 * choice, or the notice that no printer exists) is closed as a user closes it, so the job is
 * dropped. Needs a display (xvfb-run).
 */
class PrintingTest {
	private final PanelFeed feed = new PanelFeed();
	private final Set<Window> dialogs = new CopyOnWriteArraySet<Window>();
	private final List<String> logged = new CopyOnWriteArrayList<String>();
	private volatile boolean watching = true;

	/** Closes every modal dialog that opens, noting it. */
	@BeforeEach
	void watch() {
		feed.phantom.sessionManager = feed.sessions;
		feed.phantom.setTraceInterface((TraceInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { TraceInterface.class }, (proxy, method, a) -> {
					if (method.getName().equals("onLogEvent")) {
						logged.add(String.valueOf(a[0]));
					}
					return method.getReturnType() == int.class ? 0 : null;
				}));
		Thread watcher = new Thread(() -> {
			while (watching) {
				for (final Window w : Window.getWindows()) {
					if (w instanceof Dialog && ((Dialog) w).isModal() && w.isShowing()) {
						dialogs.add(w);
						EventQueue.invokeLater(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
					}
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		watcher.setDaemon(true);
		watcher.start();
	}

	@AfterEach
	void stop() {
		watching = false;
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}

	private static volatile PPanel userExitPanel;

	/** The user exit the server names below. */
	public static void userExit(PPanel panel) {
		userExitPanel = panel;
	}

	@Test
	void printJobsAskForThePrinterAndAreDroppedWhenNoneIsChosen() {
		Transaction page = new Transaction();
		page.appendByte(60);
		page.appendByte(0);
		page.appendUShort(0);
		page.appendUShort(0);
		page.appendUShort(1);
		page.appendUShort(36);
		page.appendUShort(36);
		page.appendByte(1);
		page.appendByte(10);
		page.appendString("Invoice 42");
		Transaction end = new Transaction();
		end.appendByte(60);
		end.appendByte(2);
		feed.send(page, end);
		assertEquals(1, dialogs.size());

		Transaction print = new Transaction();
		print.appendByte(32);
		print.appendByte(1);
		print.appendByte(0);
		feed.send(PanelFeed.empty(1, 0, 0x80), print);
		assertEquals(2, dialogs.size());
		assertTrue(logged.isEmpty(), logged.toString());
	}

	@Test
	void theUserExitPrintKeyHandsThePanelToTheNamedMethod() throws Exception {
		Transaction properties = new Transaction();
		properties.appendByte(43);
		properties.appendString("userExitPrintKey");
		properties.appendString("ctrl P");
		properties.appendString("userExitPrint");
		properties.appendString(getClass().getName() + ".userExit");
		properties.appendString("");
		feed.send(properties, PanelFeed.empty(1, 0, 0x80));
		final PPanel panel = feed.getPanel();
		SwingUtilities.invokeAndWait(() -> panel.processKeyPressed(new KeyEvent(panel.getContainer(),
				KeyEvent.KEY_PRESSED, 0, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_P, 'p'), null, true));
		assertSame(panel, userExitPanel);
	}
}
