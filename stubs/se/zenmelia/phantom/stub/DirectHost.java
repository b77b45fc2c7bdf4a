/*
 * Stand-in for the program that embeds the client and talks to it without a socket (the direct
 * start, new Phantom(directInterface)). It is the server side of TransactionSender and
 * SessionManager.processInboundTransaction, and plays a scenario in-process with StubServer's
 * player, on one in-process connection instead of sockets.
 *
 *   java -cp <jar> se.zenmelia.phantom.stub.DirectHost SCENARIO [NAME:VALUE...]
 */
package se.zenmelia.phantom.stub;

import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;

import se.zenmelia.phantom.client.Phantom;
import se.zenmelia.phantom.client.SessionManager;
import se.zenmelia.phantom.common.DirectInterface;
import se.zenmelia.phantom.common.MouseInterface;
import se.zenmelia.phantom.common.PaintInterface;
import se.zenmelia.phantom.common.Transaction;

public class DirectHost extends StubServer implements DirectInterface {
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
		super(scenario, baseDir, out);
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

	/** Creates the client on this host and starts it as an applet host starts it: run on its own thread. */
	public Phantom start(String[] params) {
		startPlayer();
		Phantom phantom = new Phantom(this, params);
		new Thread(phantom, "InitClient").start();
		return phantom;
	}

	public void setDirectCommunication(boolean direct) {
		out.println("direct communication " + direct);
	}

	/** Called by the client before it sends its first transaction. */
	public void setSessionManager(SessionManager sessionManager) {
		link = new Direct(sessionManager);
		accepted(link);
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
