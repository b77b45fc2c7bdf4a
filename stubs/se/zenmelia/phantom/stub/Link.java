/*
 * Stand-in for the application server's side of one client connection (plain TCP, TLS, HTTP
 * tunnelling, WebSocket modes 1 to 3, or the in-process direct link). It frames, compresses and
 * encrypts with the project's own Transaction, DefaultCrypto and HttpTunnel classes, mirroring what
 * PSocket does on the client side, so both ends share one encoding.
 */
package se.zenmelia.phantom.stub;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Base64;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLSocket;

import org.java_websocket.WebSocket;

import se.zenmelia.phantom.common.DefaultCrypto;
import se.zenmelia.phantom.common.HttpTunnel;
import se.zenmelia.phantom.common.Transaction;

abstract class Link {
	/** Both directions start fresh for each connection, as PSocket's new DefaultCrypto does. */
	final DefaultCrypto crypto = new DefaultCrypto();

	/** String cache of the data read from the client (the client sends uncached strings). */
	final HashMap<Integer, String> names = new HashMap<Integer, String>();

	final String name;

	Link(String name) {
		this.name = name;
	}

	/** Sends one block [len][op][payload], as built by a write-mode Transaction. */
	abstract void write(Transaction block) throws IOException;

	/** Returns the next payload from the client, a sequence of blocks; EOFException at the end. */
	abstract Transaction read() throws IOException;

	abstract void close();

	/** Plain TCP or TLS socket, optionally with HTTP tunnelling. */
	static class Tcp extends Link {
		private final Socket socket;
		private final OutputStream out;
		private final InputStream in;
		private final boolean http;

		/** Answers the connect byte 1 (wrapped in HTTP when tunnelling). */
		Tcp(Socket socket, boolean http) throws IOException {
			super((http ? "http " : socket instanceof SSLSocket ? "tls " : "tcp ") + socket.getPort());
			this.socket = socket;
			this.http = http;
			out = socket.getOutputStream();
			if (http) {
				in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				byte[] connect = readRequest(new Object[1]);
				if (connect.length != 1 || connect[0] != 1) {
					throw new IOException("bad connect request");
				}
				writeResponse(new byte[] { 1 }, false);
			} else {
				in = socket.getInputStream();
				if (in.read() != 1) {
					throw new IOException("bad connect byte");
				}
				out.write(1);
			}
			out.flush();
		}

		synchronized void write(Transaction block) throws IOException {
			if (!http) {
				block.send(out, crypto);
				return;
			}
			byte[] data = block.getData();
			byte[] compressed = DefaultCrypto.compress(data);
			if (compressed != null) {
				data = compressed;
			}
			writeResponse(crypto.encrypt(data), compressed != null);
		}

		Transaction read() throws IOException {
			if (!http) {
				return new Transaction(in, names, crypto);
			}
			Object[] compressed = { null };
			byte[] data = crypto.decrypt(readRequest(compressed));
			if (compressed[0] != null) {
				data = DefaultCrypto.decompress(data);
			}
			return new Transaction(data, names);
		}

		/** Reads one request in the format of HttpTunnel's class comment. */
		private byte[] readRequest(Object[] compressed) throws IOException {
			DataInputStream din = (DataInputStream)in;
			Vector<String> lines = HttpTunnel.getProxyReply(din);
			if (lines == null) {
				throw new EOFException();
			}
			if (!lines.get(0).startsWith("POST ")) {
				throw new IOException("bad HTTP request: " + lines.get(0));
			}
			return HttpTunnel.readBody(lines, din, compressed);
		}

		/** Writes one response in the format of HttpTunnel's class comment. */
		private void writeResponse(byte[] data, boolean compressed) throws IOException {
			out.write(HttpTunnel.convertToHttp("HTTP/1.1 200 OK", data, compressed));
			out.flush();
		}

		void close() {
			try {
				socket.close();
			} catch (IOException ignore) {
			}
		}
	}

	/** A link whose data arrives through callbacks: queued here until read. */
	abstract static class Queued extends Link {
		private static final byte[] EOF = new byte[0];
		private final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<byte[]>();

		Queued(String name) {
			super(name);
		}

		void received(byte[] payload) {
			incoming.add(payload);
		}

		void ended() {
			incoming.add(EOF);
		}

		Transaction read() throws IOException {
			byte[] data;
			try {
				data = incoming.take();
			} catch (InterruptedException e) {
				throw new EOFException();
			}
			if (data == EOF) {
				incoming.add(EOF);
				throw new EOFException();
			}
			return new Transaction(data, names);
		}
	}

	/**
	 * WebSocket link. Mode 1 is binary both ways: [flag][encrypted, maybe compressed data]. The
	 * client sends Base64 text without compression or encryption in modes 2 and 3; it reads
	 * binary frames as in mode 1 in mode 2, and Base64 text in mode 3.
	 */
	static class Ws extends Queued {
		private final WebSocket socket;
		private final int mode;

		Ws(WebSocket socket, int mode) {
			super("ws" + mode + " " + socket.getRemoteSocketAddress().getPort());
			this.socket = socket;
			this.mode = mode;
		}

		void text(String message) {
			received(Base64.getMimeDecoder().decode(message));
		}

		void binary(byte[] message) throws IOException {
			byte[] data = new byte[message.length - 1];
			System.arraycopy(message, 1, data, 0, data.length);
			data = crypto.decrypt(data);
			if ((message[0] & 1) != 0) {
				data = DefaultCrypto.decompress(data);
			}
			received(data);
		}

		synchronized void write(Transaction block) throws IOException {
			byte[] data = block.getData();
			if (mode == 3) {
				socket.send(Base64.getEncoder().encodeToString(data));
				return;
			}
			byte[] compressed = DefaultCrypto.compress(data);
			if (compressed != null) {
				data = compressed;
			}
			crypto.encrypt(data);
			byte[] message = new byte[data.length + 1];
			message[0] = (byte)(compressed != null ? 1 : 0);
			System.arraycopy(data, 0, message, 1, data.length);
			socket.send(message);
		}

		void close() {
			socket.close();
		}
	}
}
