/*
 * Stand-in for the program that embeds the client and talks to it without a socket (the direct
 * start, new Phantom(directInterface)). It is the server side of TransactionSender and
 * SessionManager.processInboundTransaction, and plays a scenario in-process as StubServer does.
 *
 *   java -cp <jar> se.zenmelia.phantom.stub.DirectHost SCENARIO [NAME:VALUE...]
 */
package se.zenmelia.phantom.stub;

import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import se.zenmelia.phantom.client.Phantom;
import se.zenmelia.phantom.client.SessionManager;
import se.zenmelia.phantom.common.DirectInterface;
import se.zenmelia.phantom.common.MouseInterface;
import se.zenmelia.phantom.common.PaintInterface;
import se.zenmelia.phantom.common.Transaction;

public class DirectHost implements DirectInterface, Player.Source {
	private final Scenario scenario;
	private final PrintStream out;
	private final BlockPrinter printer = new BlockPrinter();
	private final Map<Integer, Integer> portMap = new ConcurrentHashMap<Integer, Integer>();
	private final List<Connection.Listener> listeners = new CopyOnWriteArrayList<Connection.Listener>();
	private final LinkedBlockingQueue<Connection> connections = new LinkedBlockingQueue<Connection>();
	private Direct link;

	/** The in-process link: blocks go straight to the session manager, on the caller's thread. */
	private static class Direct extends Link.Queued {
		private final SessionManager sessionManager;
		private final HashMap<Integer, String> clientNames = new HashMap<Integer, String>();

		Direct(SessionManager sessionManager) {
			super("direct");
			this.sessionManager = sessionManager;
		}

		synchronized void write(Transaction block) {
			sessionManager.processInboundTransaction(new Transaction(block.getData(), clientNames));
		}

		void close() {
			ended();
		}
	}

	public DirectHost(String scenario, File baseDir, PrintStream out) {
		this.scenario = new Scenario(scenario, baseDir);
		this.out = out;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: DirectHost SCENARIO [NAME:VALUE...]");
			System.exit(2);
		}
		File file = new File(args[0]);
		String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
		DirectHost host = new DirectHost(text, file.getAbsoluteFile().getParentFile(), System.out);
		String[] params = new String[args.length - 1];
		System.arraycopy(args, 1, params, 0, params.length);
		host.start(params);
	}

	public void addListener(final StubServer.Listener listener) {
		listeners.add(new Connection.Listener() {
			public void onBlock(Connection connection, byte[] block) {
				listener.onBlock(block);
			}
		});
	}

	/** Creates the client on this host and starts it as an applet host starts it: run on its own thread. */
	public Phantom start(String[] params) {
		Thread player = new Thread("Stub player") {
			public void run() {
				try {
					new Player(scenario, printer, portMap, out, DirectHost.this).play();
				} catch (InterruptedException ignore) {
				}
			}
		};
		player.setDaemon(true);
		player.start();
		Phantom phantom = new Phantom(this, params);
		new Thread(phantom, "InitClient").start();
		return phantom;
	}

	public Connection next() throws InterruptedException {
		return connections.take();
	}

	public void setDirectCommunication(boolean direct) {
		out.println("direct communication " + direct);
	}

	/** Called by the client before it sends its first transaction. */
	public void setSessionManager(SessionManager sessionManager) {
		link = new Direct(sessionManager);
		connections.add(new Connection(link, out, printer, listeners, portMap));
	}

	public PaintInterface getFieldPainter() {
		return null;
	}

	public MouseInterface getMouseHandler() {
		return null;
	}

	public void sendDirectTransactionToServer(Transaction t) {
		link.received(t.getData());
	}
}
