package se.zenmelia.phantom.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

import se.zenmelia.phantom.stub.DirectHost;

/**
 * The client embedded through DirectInterface (DirectHost, new Phantom(directInterface))
 * sends its initiate message to the host without a socket and shows the panel the host sends.
 * Needs a display (xvfb-run).
 */
class DirectStartTest {
	@Test
	void initiatesThroughTheHostAndShowsItsPanel() throws Exception {
		DirectHost host = new DirectHost(AppletStartTest.PANEL, null, System.out);
		final List<Integer> ops = new CopyOnWriteArrayList<Integer>();
		host.addListener(block -> ops.add(block[0] & 255));
		Phantom phantom = host.start(new String[] { "APP:demo" });
		// A nonzero exit value keeps exitMessage from calling System.exit.
		phantom.setTraceInterface((TraceInterface)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { TraceInterface.class }, (proxy, method, a) -> method.getReturnType() != int.class ? null
						: method.getName().equals("onExit") ? 1 : 0));
		try {
			PPanel panel = AppletStartTest.awaitPanel(phantom);
			assertEquals(1, (int)ops.get(0));
			assertTrue(panel.getFrame() instanceof JFrame);
			assertEquals("Main", ((JFrame)panel.getFrame()).getTitle());
		} finally {
			phantom.exitMessage(null);
		}
	}
}
