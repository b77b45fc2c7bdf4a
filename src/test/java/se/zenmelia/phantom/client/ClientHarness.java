package se.zenmelia.phantom.client;

import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import se.zenmelia.phantom.common.Transaction;
import se.zenmelia.phantom.stub.StubServer;

/**
 * End-to-end run: the stand-in server on a free loopback port plays a scenario given as text,
 * and the real client is started against it in this JVM, as Phantom.main starts it, with the
 * parameters given and HOST:127.0.0.1 PORT:n DEBUG:1. A trace interface answers the client's dialogs (with
 * dialogAnswer) and keeps its exit from calling System.exit. Needs a display (xvfb-run).
 */
class ClientHarness implements AutoCloseable {
	final StubServer server;
	final Phantom phantom;
	/** The messages of the dialogs the client showed, in order. */
	final List<String> dialogs = new CopyOnWriteArrayList<String>();
	volatile int dialogAnswer;
	private final LinkedBlockingQueue<byte[]> blocks = new LinkedBlockingQueue<byte[]>();

	ClientHarness(String scenario, String... parameters) throws Exception {
		server = new StubServer(scenario, null, System.out);
		// The stand-in speaks the transport the client is given.
		for (String parameter : parameters) {
			if (parameter.equals("HTTP:1")) server.http = true;
			if (parameter.startsWith("WS:")) server.wsMode = parameter.charAt(3) - '0';
		}
		server.addListener(new StubServer.Listener() {
			public void onBlock(byte[] block) {
				blocks.add(block);
			}
		});
		server.start();
		// Parameters come first, so that a PORT given there wins over the server's.
		String[] args = new String[parameters.length + 3];
		System.arraycopy(parameters, 0, args, 0, parameters.length);
		args[parameters.length] = "HOST:127.0.0.1";
		args[parameters.length + 1] = "PORT:" + server.getPort();
		args[parameters.length + 2] = "DEBUG:1";
		TraceInterface trace = (TraceInterface)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { TraceInterface.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] a) {
						if (method.getName().equals("onShowOptionDialog")) {
							dialogs.add(String.valueOf(a[1]));
							return dialogAnswer;
						}
						if (method.getReturnType() != int.class) {
							return null;
						}
						// A nonzero exit value keeps exitMessage from calling System.exit.
						return method.getName().equals("onExit") ? 1 : 0;
					}
				});
		// What main(args, traceInterface) does, keeping the instance.
		Phantom.isApplet = false;
		phantom = newPhantom(args);
		Phantom.main(args, trace, phantom);
	}

	/** The client instance that main starts. */
	Phantom newPhantom(String[] args) {
		return new Phantom(null, args);
	}

	/** Waits for the next block the client sends with this op; returns it positioned after the op. */
	Transaction await(int op) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
			byte[] block = blocks.poll(left, TimeUnit.MILLISECONDS);
			if (block != null && (block[0] & 255) == op) {
				Transaction t = new Transaction(block);
				t.readByte();
				return t;
			}
		}
		return fail("the client sent no block " + op);
	}

	/** Ends the client as the server's word would (without System.exit), then the server. */
	public void close() {
		phantom.exitMessage(null);
		server.stop();
	}
}
