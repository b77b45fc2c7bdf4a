/*
 * Stand-in application server: one client connection as the server sees it. A reader
 * thread splits what the client sends into blocks, prints each, answers remote socket ('S') and
 * client jar (82) requests itself, and queues the blocks for the scenario's await steps.
 * Remote sockets are opened for real, to loopback addresses only, and relayed both ways; the
 * scenario's map steps may point a port at another one (the client's tunnel listens on the port
 * it asks for, which on one machine would connect the tunnel to itself).
 */
package se.zenmelia.phantom.stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.CRC32;

import se.zenmelia.phantom.common.Transaction;
import se.zenmelia.phantom.common.WriteCache;

class Connection implements Runnable {
	/** Receives every block the client sends: op byte first. */
	interface Listener {
		void onBlock(Connection connection, byte[] block);
	}

	private static final Transaction END = new Transaction(new byte[0]);
	private static final int CHUNK = 16384;

	final Link link;
	final WriteCache cache = new WriteCache(1000, 7, 256);
	private final PrintStream out;
	private final BlockPrinter printer;
	private final List<Listener> listeners;
	private final Map<Integer, Integer> portMap;
	private final LinkedBlockingQueue<Transaction> blocks = new LinkedBlockingQueue<Transaction>();
	private final HashMap<Integer, Socket> sockets = new HashMap<Integer, Socket>();
	private final List<byte[]> jars = new ArrayList<byte[]>();
	private final List<Integer> pendingJars = new ArrayList<Integer>();
	private int jarOffset;
	private volatile boolean ended;

	Connection(Link link, PrintStream out, BlockPrinter printer, List<Listener> listeners, Map<Integer, Integer> portMap) {
		this.link = link;
		this.portMap = portMap;
		this.out = out;
		this.printer = printer;
		this.listeners = listeners;
		out.println("[" + link.name + "] connected");
		Thread reader = new Thread(this, "Stub " + link.name);
		reader.setDaemon(true);
		reader.start();
	}

	public void run() {
		try {
			while (true) {
				Transaction payload = link.read();
				for (Transaction b; (b = payload.readTransaction()) != null; ) {
					byte[] body = b.readBytes(b.getRemainingReadSize());
					out.println("[" + link.name + "] < " + printer.describe(new Transaction(body)));
					for (Listener l : listeners) {
						l.onBlock(this, body);
					}
					Transaction block = new Transaction(body);
					int op = block.readByte();
					if (op == 'S') {
						remoteSocket(block);
					} else if (op == 82) {
						jarRequest(block);
					}
					blocks.add(new Transaction(body));
				}
			}
		} catch (IOException e) {
			out.println("[" + link.name + "] ended: " + e);
		} catch (RuntimeException e) {
			out.println("[" + link.name + "] bad data: " + e);
		}
		close();
	}

	void send(Transaction block) throws IOException {
		if (ended) {
			throw new IOException("connection ended");
		}
		byte[] data = block.getData();
		out.println("[" + link.name + "] > op " + (data[4] & 255) + ", " + (data.length - 5) + " bytes");
		printer.sent(data);
		link.write(block);
	}

	/** Returns the next block with the op given, positioned after it, or null at the end. */
	Transaction await(int op) throws InterruptedException {
		while (true) {
			Transaction t = blocks.take();
			if (t == END) {
				blocks.add(END);
				return null;
			}
			if (t.readByte() == op) {
				return t;
			}
		}
	}

	void close() {
		synchronized (this) {
			if (ended) {
				return;
			}
			ended = true;
		}
		link.close();
		synchronized (sockets) {
			for (Socket s : sockets.values()) {
				try {
					s.close();
				} catch (IOException ignore) {
				}
			}
			sockets.clear();
		}
		blocks.add(END);
	}

	/** Waits until the client ends the connection. */
	void awaitEnd() throws InterruptedException {
		while (await(-1) != null) {
		}
	}

	/**
	 * Sends the client jar list [82][0][u16 n] n x {dir, private, name, u32 size, u32 crc}: the
	 * files go to temporary files on the client (private false).
	 */
	void offerJars(List<File> files) throws IOException {
		Transaction t = new Transaction();
		t.appendByte(82);
		t.appendByte(0);
		t.appendUShort(files.size());
		synchronized (jars) {
			jars.clear();
			for (File f : files) {
				byte[] data = Files.readAllBytes(f.toPath());
				CRC32 crc = new CRC32();
				crc.update(data);
				jars.add(data);
				t.appendString("", false);
				t.appendBoolean(false);
				t.appendString(f.getName(), false);
				t.appendLong(data.length);
				t.appendLong((int)crc.getValue());
			}
		}
		send(t);
	}

	/** The request [u32 total][u16 count][u16 index...] or the chunk acknowledgement [2]. */
	private void jarRequest(Transaction t) throws IOException {
		synchronized (jars) {
			if (t.getRemainingReadSize() == 1) {
				if (pendingJars.isEmpty()) {
					return;
				}
				if (jarOffset >= jars.get(pendingJars.get(0)).length) {
					pendingJars.remove(0);
					jarOffset = 0;
				}
			} else {
				t.readLong();
				int count = t.readUShort();
				pendingJars.clear();
				jarOffset = 0;
				for (int i = 0; i < count; i++) {
					pendingJars.add(t.readUShort());
				}
			}
			if (pendingJars.isEmpty()) {
				return;
			}
			byte[] data = jars.get(pendingJars.get(0));
			int len = Math.min(CHUNK, data.length - jarOffset);
			Transaction chunk = new Transaction();
			chunk.appendByte(82);
			chunk.appendByte(1);
			chunk.appendUShort(len);
			chunk.append(data, jarOffset, len);
			jarOffset += len;
			send(chunk);
		}
	}

	/**
	 * Client: 1 open [id][host][port], 2 write [id][n][bytes], 4 close [id] (var-uints and a
	 * string). Server: ['S'][1][id] opened, [2][id][n][bytes] data, [3][id][type][class][message]
	 * error, [4][id] closed.
	 */
	private void remoteSocket(Transaction t) throws IOException {
		int sub = t.readByte();
		final int id = t.readUnsigned();
		if (sub == 1) {
			String host = t.readString();
			int port = t.readUnsigned();
			try {
				if (!InetAddress.getByName(host).isLoopbackAddress()) {
					throw new java.net.ConnectException("stand-in opens loopback addresses only: " + host);
				}
				Integer mapped = portMap.get(port);
				final Socket socket = new Socket(host, mapped != null ? mapped : port);
				synchronized (sockets) {
					sockets.put(id, socket);
				}
				send(socketReply(1, id));
				Thread pump = new Thread("Stub socket " + id) {
					public void run() {
						pump(id, socket);
					}
				};
				pump.setDaemon(true);
				pump.start();
			} catch (IOException e) {
				Transaction r = socketReply(3, id);
				r.appendByte(0);
				r.appendString(e.getClass().getName(), false);
				r.appendString(String.valueOf(e.getMessage()), false);
				send(r);
			}
		} else {
			Socket socket;
			synchronized (sockets) {
				socket = sub == 4 ? sockets.remove(id) : sockets.get(id);
			}
			if (socket == null) {
				return;
			}
			if (sub == 2) {
				byte[] data = t.readBytes(t.readUnsigned());
				try {
					socket.getOutputStream().write(data);
				} catch (IOException e) {
					socket.close();
				}
			} else if (sub == 4) {
				socket.close();
			}
		}
	}

	private void pump(int id, Socket socket) {
		byte[] buffer = new byte[4096];
		try {
			InputStream in = socket.getInputStream();
			for (int n; (n = in.read(buffer)) > 0; ) {
				Transaction t = socketReply(2, id);
				t.appendUnsigned(n);
				t.append(buffer, 0, n);
				send(t);
			}
		} catch (IOException ignore) {
		}
		boolean open;
		synchronized (sockets) {
			open = sockets.remove(id) != null;
		}
		if (open) {
			try {
				socket.close();
				send(socketReply(4, id));
			} catch (IOException ignore) {
			}
		}
	}

	private static Transaction socketReply(int sub, int id) {
		Transaction t = new Transaction();
		t.appendByte('S');
		t.appendByte(sub);
		t.appendUnsigned(id);
		return t;
	}
}
