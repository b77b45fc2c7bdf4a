package se.zenmelia.phantom.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import se.zenmelia.phantom.common.Transaction;

/**
 * The client started from Phantom.main connects to the stand-in server, passes the
 * handshake, sends its initiate message, and answers the server's exit with the end of the
 * conversation; when no host answers, one dialog names every host tried. Needs a display
 * (xvfb-run).
 */
class StartConnectTest {
	@Test
	void connectsInitiatesAndEndsOnTheServersWord() throws Exception {
		try (ClientHarness client = new ClientHarness("await 1\nsend 2 str \"\"\n", "APP:demo", "HOSTID:b")) {
			Transaction init = client.await(1);
			assertEquals(6, init.readLong());
			assertEquals('B', init.readByte());
			assertEquals("demo", init.readString());
			for (int i = 0; i < 4; i++) {
				init.readString();
			}
			assertEquals(0, init.readByte());
			List<String> properties = new ArrayList<String>();
			for (String s; !(s = init.readString()).isEmpty(); ) {
				properties.add(s);
			}
			assertTrue(properties.contains("zendatec.server.host=127.0.0.1:" + client.server.getPort()));
			client.await(2);
		}
	}

	@Test
	void closingTheConnectWindowEndsTheConversation() throws Exception {
		try (ClientHarness client = new ClientHarness("await 1\nsleep 20000\n") {
			@Override
			Phantom newPhantom(String[] args) {
				return new Phantom(null, args) {
					@Override
					protected void disposeConnectFrame(Window window) {
						// As the client does, without System.exit.
						window.dispose();
					}
				};
			}
		}) {
			client.await(1);
			final Window frame = (Window) client.phantom.connectFrame;
			SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
			assertFalse(frame.isDisplayable());
			client.await(2);
		}
	}

	@Test
	void reportsEveryHostThatDoesNotAnswer() throws Exception {
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = closed.getLocalPort();
		closed.close();
		try (ClientHarness client = new ClientHarness("", "HOST:127.0.0.1,localhost", "PORT:" + port)) {
			assertEquals(1, client.dialogs.size());
			assertTrue(client.dialogs.get(0).contains("127.0.0.1:" + port));
			assertTrue(client.dialogs.get(0).contains("localhost:" + port));
		}
	}
}
