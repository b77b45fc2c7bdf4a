package se.zenmelia.phantom.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The client started from Phantom.main shows the message boxes the stand-in server asks
 * for and sends the pressed button back; a closed box answers Cancel. Needs a display (xvfb-run).
 */
class MessageBoxTest {
	@Test
	void answersTheServersMessageBoxes() throws Exception {
		String scenario = "await 1\n"
				+ "send 44 b 2 b 6 str \"Disk\" str \"Disk is full\"\n"
				+ "await 44\n"
				+ "sleep 500\n"
				+ "send 44 b 4 b 7 str \"Error\" str \"Line lost\"\n";
		try (ClientHarness client = new ClientHarness(scenario)) {
			// The first button, Retry.
			assertEquals(4, client.await(44).readByte());
			client.dialogAnswer = -1;
			assertEquals(2, client.await(44).readByte());
			assertEquals(Arrays.asList("Disk is full", "Line lost"), client.dialogs);
		}
	}

	@Test
	void showsTheExitMessageOfAClientNotYetStarted() {
		Phantom.isApplet = false;
		Phantom phantom = new Phantom(null, new String[0]);
		final List<String> dialogs = new ArrayList<String>();
		// A nonzero exit value keeps exitMessage from calling System.exit.
		phantom.setTraceInterface((TraceInterface)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { TraceInterface.class }, (proxy, method, a) -> {
					if (method.getName().equals("onShowOptionDialog")) {
						dialogs.add(String.valueOf(a[1]));
					}
					return method.getReturnType() != int.class ? null : method.getName().equals("onExit") ? 1 : 0;
				}));
		phantom.exitMessage("No start");
		assertEquals(Arrays.asList("No start"), dialogs);
	}
}
