/*
 * Stand-in for the application server that runs the applications and sends the client its
 * panels, terminal screens and print jobs. It runs no application: it plays a scenario file
 * (see Scenario) to the client and prints what the client sends back (see BlockPrinter).
 * It listens on 127.0.0.1 only and speaks the client's transports: plain TCP, TLS, HTTP
 * tunnelling and WebSocket modes 1 to 3 (see Link).
 *
 *   java -cp <jar> se.zenmelia.phantom.stub.StubServer --port 7890 [--http]
 *        [--ws 1|2|3] [--ws-path /ZendaTecClient.ws] [--tls KEYSTORE --tls-password PW] SCENARIO
 */
package se.zenmelia.phantom.stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import se.zenmelia.phantom.common.Utilities;

public class StubServer implements Player.Source {
	/** Told of every block the client sends: the op byte, then its payload. */
	public interface Listener {
		void onBlock(byte[] block);
	}

	public int port;
	public int wsMode;
	public String wsPath = "/ZendaTecClient.ws";
	public boolean http;
	public File keystore;
	public String keystorePassword = "changeit";

	private final Scenario scenario;
	final PrintStream out;
	private final BlockPrinter printer = new BlockPrinter();
	private final Map<Integer, Integer> portMap = new ConcurrentHashMap<Integer, Integer>();
	private final List<Connection.Listener> listeners = new CopyOnWriteArrayList<Connection.Listener>();
	private final LinkedBlockingQueue<Connection> connections = new LinkedBlockingQueue<Connection>();
	private ServerSocket serverSocket;
	private WebSocketServer webSocketServer;
	private Thread playerThread;

	/** A scenario given as text; paths in it are relative to baseDir. */
	public StubServer(String scenario, File baseDir, PrintStream out) {
		this(new Scenario(scenario, baseDir), out);
	}

	StubServer(Scenario scenario, PrintStream out) {
		this.scenario = scenario;
		this.out = out;
	}

	public static void main(String[] args) throws Exception {
		StubServer server = null;
		int port = -1;
		int wsMode = 0;
		String wsPath = null;
		boolean http = false;
		File keystore = null;
		String password = null;
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			if (a.equals("--port")) {
				port = Integer.parseInt(args[++i]);
			} else if (a.equals("--ws")) {
				wsMode = Integer.parseInt(args[++i]);
			} else if (a.equals("--ws-path")) {
				wsPath = args[++i];
			} else if (a.equals("--http")) {
				http = true;
			} else if (a.equals("--tls")) {
				keystore = new File(args[++i]);
			} else if (a.equals("--tls-password")) {
				password = args[++i];
			} else if (server == null && !a.startsWith("--")) {
				server = new StubServer(Scenario.load(new File(a)), System.out);
			} else {
				server = null;
				break;
			}
		}
		if (server == null || port < 0 || wsMode < 0 || wsMode > 3) {
			System.err.println("usage: StubServer --port N [--http] [--ws 1|2|3] [--ws-path PATH]"
					+ " [--tls KEYSTORE [--tls-password PW]] SCENARIO");
			System.exit(2);
		}
		server.port = port;
		server.wsMode = wsMode;
		server.http = http;
		server.keystore = keystore;
		if (wsPath != null) {
			server.wsPath = wsPath;
		}
		if (password != null) {
			server.keystorePassword = password;
		}
		server.start();
		server.playerThread.join();
		System.exit(0);
	}

	public void addListener(final Listener listener) {
		listeners.add(new Connection.Listener() {
			public void onBlock(Connection connection, byte[] block) {
				listener.onBlock(block);
			}
		});
	}

	/** Binds 127.0.0.1:port (a free port if 0) and starts playing the scenario. */
	public void start() throws Exception {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		SSLContext ssl = null;
		if (keystore != null) {
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			InputStream in = new FileInputStream(keystore);
			try {
				ks.load(in, keystorePassword.toCharArray());
			} finally {
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, keystorePassword.toCharArray());
			ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
		}
		if (wsMode > 0) {
			startWebSocket(new InetSocketAddress(loopback, port), ssl);
		} else {
			serverSocket = ssl != null ? ssl.getServerSocketFactory().createServerSocket(port, 50, loopback)
					: new ServerSocket(port, 50, loopback);
			port = serverSocket.getLocalPort();
			Thread acceptor = new Thread("Stub accept") {
				public void run() {
					acceptLoop();
				}
			};
			acceptor.setDaemon(true);
			acceptor.start();
		}
		out.println("stand-in server on 127.0.0.1:" + port + (ssl != null ? " TLS" : "")
				+ (wsMode > 0 ? " WebSocket mode " + wsMode + " at " + wsPath : http ? " HTTP tunnel" : ""));
		startPlayer();
	}

	/** Plays the scenario on its own thread, on the connections handed to accepted. */
	void startPlayer() {
		playerThread = new Thread("Stub player") {
			public void run() {
				try {
					Connection last = new Player(scenario, printer, portMap, out, StubServer.this).play();
					if (last != null) {
						last.awaitEnd();
					}
				} catch (InterruptedException ignore) {
				}
			}
		};
		playerThread.setDaemon(true);
		playerThread.start();
	}

	public int getPort() {
		return port;
	}

	public void stop() {
		playerThread.interrupt();
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
			if (webSocketServer != null) {
				webSocketServer.stop(1000);
			}
		} catch (Exception ignore) {
		}
		for (Connection c : connections) {
			c.close();
		}
	}

	public Connection next() throws InterruptedException {
		return connections.take();
	}

	void accepted(Link link) {
		connections.add(new Connection(link, out, printer, listeners, portMap));
	}

	private void acceptLoop() {
		while (true) {
			final Socket socket;
			try {
				socket = serverSocket.accept();
			} catch (IOException e) {
				return;
			}
			Thread handshake = new Thread("Stub handshake") {
				public void run() {
					try {
						accepted(new Link.Tcp(socket, http));
					} catch (IOException e) {
						out.println("handshake failed: " + e);
						try {
							socket.close();
						} catch (IOException ignore) {
						}
					}
				}
			};
			handshake.setDaemon(true);
			handshake.start();
		}
	}

	private void startWebSocket(InetSocketAddress address, SSLContext ssl) throws InterruptedException {
		final CountDownLatch started = new CountDownLatch(1);
		Draft draft = new Draft_6455(Collections.<IExtension>emptyList(),
				Arrays.<IProtocol>asList(new Protocol(Utilities.PROGRAM_NAME), new Protocol("")));
		webSocketServer = new WebSocketServer(address, Collections.singletonList(draft)) {
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
				if (!wsPath.equals(handshake.getResourceDescriptor())) {
					out.println("WebSocket at unknown resource " + handshake.getResourceDescriptor());
					conn.close(1008, "unknown resource");
					return;
				}
				Link.Ws link = new Link.Ws(conn, wsMode);
				conn.setAttachment(link);
				accepted(link);
			}

			public void onMessage(WebSocket conn, String message) {
				Link.Ws link = conn.getAttachment();
				if (link != null) {
					link.text(message);
				}
			}

			public void onMessage(WebSocket conn, ByteBuffer message) {
				Link.Ws link = conn.getAttachment();
				byte[] data = new byte[message.remaining()];
				message.get(data);
				try {
					if (link != null) {
						link.binary(data);
					}
				} catch (IOException e) {
					out.println("bad WebSocket message: " + e);
					conn.close();
				}
			}

			public void onClose(WebSocket conn, int code, String reason, boolean remote) {
				Link.Ws link = conn.getAttachment();
				if (link != null) {
					link.ended();
				}
			}

			public void onError(WebSocket conn, Exception ex) {
				out.println("WebSocket error: " + ex);
			}

			public void onStart() {
				started.countDown();
			}
		};
		webSocketServer.setReuseAddr(true);
		if (ssl != null) {
			webSocketServer.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
		}
		webSocketServer.start();
		started.await();
		port = webSocketServer.getPort();
	}
}
