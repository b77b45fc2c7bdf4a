package com.zendatec.common.websocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.enums.Opcode;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.PongFrame;

/**
 * One RFC 6455 connection over streams that are already connected. The reading thread pulls one
 * message at a time with readMessage; control frames are answered on the way. The framing is done
 * by Java-WebSocket's Draft_6455.
 */
public abstract class WebSocket {
	public enum State { CONNECTING, CONNECTED, CLOSING, CLOSED }

	static boolean verbose;

	protected final Socket socket;
	protected final InputStream in;
	protected final OutputStream out;
	protected Draft_6455 draft;
	protected volatile State state = State.CONNECTING;
	private final LinkedList<Framedata> frames = new LinkedList<Framedata>();
	private final byte[] readBuffer = new byte[16384];
	private String textMessage;
	private byte[] binaryMessage;

	protected WebSocket(Socket socket, InputStream in, OutputStream out) {
		this.socket = socket;
		this.in = in;
		this.out = out;
	}

	public static void setVerbose(boolean verbose) {
		WebSocket.verbose = verbose;
	}

	public State getState() {
		return state;
	}

	public void sendText(String message) throws IOException {
		send(draft.createFrames(message, true));
	}

	public void sendBinaryData(byte[] data) throws IOException {
		send(draft.createFrames(ByteBuffer.wrap(data), true));
	}

	private void send(List<Framedata> list) throws IOException {
		if (state != State.CONNECTED)
			throw new IOException("WebSocket not connected, state = " + state);
		sendFrames(list);
	}

	private void sendFrames(List<Framedata> list) throws IOException {
		synchronized (out) {
			for (Framedata f : list) {
				ByteBuffer b = draft.createBinaryFrame(f);
				out.write(b.array(), b.arrayOffset() + b.position(), b.remaining());
			}
			out.flush();
		}
	}

	/**
	 * Blocks until a whole message has arrived. Returns 0 for a text message (getTextMessage),
	 * 1 for a binary message (getBinaryMessage) and -1 once the connection is closed.
	 */
	public int readMessage() throws IOException {
		ByteArrayOutputStream message = null;
		Opcode type = null;
		while (true) {
			Framedata f = nextFrame();
			if (f == null)
				return -1;
			Opcode op = f.getOpcode();
			if (op == Opcode.PING) {
				PongFrame pong = new PongFrame();
				pong.setPayload(f.getPayloadData());
				sendFrames(Collections.<Framedata>singletonList(pong));
			} else if (op == Opcode.CLOSING) {
				if (state == State.CONNECTED) {
					state = State.CLOSING;
					sendFrames(Collections.<Framedata>singletonList(new CloseFrame()));
				}
				if (verbose)
					System.out.println("WebSocket closed by the server");
				closeSocketHard();
				return -1;
			} else if (op == Opcode.TEXT || op == Opcode.BINARY || op == Opcode.CONTINUOUS) {
				if (op != Opcode.CONTINUOUS) {
					type = op;
					message = new ByteArrayOutputStream();
				} else if (message == null) {
					throw new IOException("WebSocket continuation frame without a message");
				}
				ByteBuffer b = f.getPayloadData();
				message.write(b.array(), b.arrayOffset() + b.position(), b.remaining());
				if (f.isFin()) {
					if (type == Opcode.TEXT) {
						textMessage = new String(message.toByteArray(), StandardCharsets.UTF_8);
						return 0;
					}
					binaryMessage = message.toByteArray();
					return 1;
				}
			}
		}
	}

	/** Returns null at the end of the stream. */
	private Framedata nextFrame() throws IOException {
		while (frames.isEmpty()) {
			if (state == State.CLOSED)
				return null;
			int n;
			try {
				n = in.read(readBuffer);
			} catch (IOException e) {
				if (state == State.CLOSED)
					return null;
				throw e;
			}
			if (n < 0) {
				state = State.CLOSED;
				return null;
			}
			try {
				frames.addAll(draft.translateFrame(ByteBuffer.wrap(readBuffer, 0, n)));
			} catch (InvalidDataException e) {
				throw new IOException("WebSocket: " + e.getMessage(), e);
			}
		}
		return frames.removeFirst();
	}

	public String getTextMessage() {
		return textMessage;
	}

	public byte[] getBinaryMessage() {
		return binaryMessage;
	}

	/**
	 * Sends a close frame. The socket is closed when the server's close frame arrives in
	 * readMessage.
	 */
	public void close() throws IOException {
		if (state != State.CONNECTED)
			return;
		state = State.CLOSING;
		sendFrames(Collections.<Framedata>singletonList(new CloseFrame()));
	}

	public void closeSocketHard() {
		state = State.CLOSED;
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
