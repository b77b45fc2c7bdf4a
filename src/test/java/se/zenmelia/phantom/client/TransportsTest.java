package se.zenmelia.phantom.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import se.zenmelia.phantom.stub.StubServer;

/**
 * Job 20: the client started from Phantom.main sends its initiate message and answers the
 * server's exit through HTTP tunnelling and each WebSocket mode of the stand-in server. Needs a
 * display (xvfb-run).
 */
class TransportsTest {
	@ParameterizedTest
	@ValueSource(strings = { "HTTP:1", "WS:1", "WS:2", "WS:3" })
	void initiatesAndEnds(String transport) throws Exception {
		StubServer server = new StubServer("await 1\nsend 2 str \"\"\n", null, System.out);
		server.http = transport.startsWith("HTTP");
		server.wsMode = server.http ? 0 : transport.charAt(3) - '0';
		final LinkedBlockingQueue<Integer> ops = new LinkedBlockingQueue<Integer>();
		server.addListener(new StubServer.Listener() {
			public void onBlock(byte[] block) {
				ops.add(block[0] & 255);
			}
		});
		server.start();
		String[] args = { "HOST:127.0.0.1", "PORT:" + server.getPort(), "DEBUG:1", transport };
		TraceInterface trace = (TraceInterface)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { TraceInterface.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] a) {
						// A nonzero exit value keeps exitMessage from calling System.exit.
						return method.getName().equals("onExit") ? 1 : 0;
					}
				});
		Phantom.isApplet = false;
		Phantom phantom = new Phantom(null, args);
		Phantom.main(args, trace, phantom);
		try {
			assertEquals(Integer.valueOf(1), ops.poll(20, TimeUnit.SECONDS));
			assertEquals(Integer.valueOf(2), ops.poll(20, TimeUnit.SECONDS));
		} finally {
			phantom.exitMessage(null);
			server.stop();
		}
	}
}
