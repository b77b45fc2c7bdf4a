package se.zenmelia.phantom.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import se.zenmelia.phantom.common.Transaction;
import se.zenmelia.phantom.stub.StubServer;

/**
 * The client started from Phantom.main reconnects after the stand-in server drops the
 * connection, follows a load-balance redirect, logs to the server and keeps the connection alive.
 * Needs a display (xvfb-run).
 */
class ReconnectTest {
	/** A panel, the reconnect id, the dropped connection and the client's reconnect request. */
	private static final String DROPPED = AppletStartTest.PANEL
			+ "send 43 str \"reconnect\" str \"30,abc\" str \"\"\n"
			+ "close\n"
			+ "await 51\n";

	@Test
	void reconnectsWithTheServersIdAfterALostConnection() throws Exception {
		try (ClientHarness client = new ClientHarness(DROPPED + "send 51 b 0\nsend 42\n")) {
			assertEquals("30,abc", client.await(51).readString());
			client.await(42);
			SessionManager sm = client.phantom.getSessionManager();
			PanelFeed.flush();
			assertFalse(sm.isSessionLocked());
			assertNull(client.phantom.connectFrame);
			assertNotNull(sm.getSession(0).getPanel(0));
		}
	}

	@Test
	void aTimedOutSessionEndsTheClient() throws Exception {
		try (ClientHarness client = new ClientHarness(DROPPED + "send 51 b 1\n")) {
			client.await(51);
			client.await(2);
			// The exit message follows the end of the conversation.
			for (int i = 0; i < 100 && client.dialogs.isEmpty(); i++) {
				Thread.sleep(100);
			}
			assertEquals(LocalizedTextStrings.get(LocalizedTextStrings.reconnectTimeout), client.dialogs.get(0));
		}
	}

	@Test
	void followsARedirectAndTellsTheNewServerWhereItCameFrom() throws Exception {
		StubServer target = new StubServer("await 1\n", null, System.out);
		final List<String> initiate = new ArrayList<String>();
		final CountDownLatch initiated = new CountDownLatch(1);
		target.addListener(new StubServer.Listener() {
			public void onBlock(byte[] block) {
				if (block[0] == 1) {
					Transaction t = new Transaction(block);
					t.skipBytes(6);
					for (int i = 0; i < 5; i++) {
						t.readString();
					}
					t.readByte();
					for (String s; !(s = t.readString()).isEmpty(); ) {
						initiate.add(s);
					}
					initiated.countDown();
				}
			}
		});
		target.start();
		String scenario = "await 1\nsend 47 str \"127.0.0.1:" + target.getPort() + "\"\n";
		try (ClientHarness client = new ClientHarness(scenario)) {
			assertTrue(initiated.await(20, TimeUnit.SECONDS));
			assertTrue(initiate.contains("zendatec.server.host=127.0.0.1:" + target.getPort()));
			assertTrue(initiate.contains("zendatec.server.redirected=127.0.0.1:" + client.server.getPort()));
		} finally {
			target.stop();
		}
	}

	/** Takes about 20 seconds: the keep-alive goes out after 20 seconds without traffic. */
	@Test
	void logsAFailedOperationToTheServerAndKeepsAlive() throws Exception {
		try (ClientHarness client = new ClientHarness("await 1\nsend 200\n")) {
			final CountDownLatch keepAlive = new CountDownLatch(1);
			client.server.addListener(new StubServer.Listener() {
				public void onBlock(byte[] block) {
					if (block[0] == 8) {
						keepAlive.countDown();
					}
				}
			});
			Transaction log = client.await(6);
			assertEquals(4, log.readByte());
			assertEquals("Unknown server operation 200 skipped", log.readString());
			assertTrue(keepAlive.await(40, TimeUnit.SECONDS));
		}
	}
}
