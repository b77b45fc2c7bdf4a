package com.zendatec.common.websocket;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.enums.HandshakeState;
import org.java_websocket.enums.Role;
import org.java_websocket.exceptions.InvalidHandshakeException;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ClientHandshakeBuilder;
import org.java_websocket.handshake.HandshakeImpl1Client;
import org.java_websocket.handshake.Handshakedata;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

/**
 * The client side: the upgrade request on a socket that is already connected (through TLS or a
 * proxy as configured), offering the given sub-protocols. Frames it sends are masked.
 */
public class WebSocketClient extends WebSocket {
	private final boolean useSsl;
	private final String host;
	private final int port;
	private final String resourceName;

	public WebSocketClient(Socket socket, InputStream in, OutputStream out, boolean useSsl, String host, int port, String resourceName, ArrayList protocols) {
		super(socket, in, out);
		this.useSsl = useSsl;
		this.host = host;
		this.port = port;
		this.resourceName = resourceName;
		List<IProtocol> known = new ArrayList<IProtocol>();
		for (Object p : protocols)
			known.add(new Protocol((String) p));
		// Also accept a server that does not echo a sub-protocol.
		known.add(new Protocol(""));
		draft = new Draft_6455(Collections.<IExtension>emptyList(), known);
		draft.setParseMode(Role.CLIENT);
	}

	/**
	 * Sends the upgrade request, then reads the server's reply, up to the empty line and no
	 * further, and checks it. The caller passes true; no other form is used.
	 */
	public void performHandshake(boolean blocking) throws IOException {
		ClientHandshakeBuilder request = new HandshakeImpl1Client();
		request.setResourceDescriptor(resourceName);
		String h = host.indexOf(':') >= 0 ? '[' + host + ']' : host;
		request.put("Host", port == (useSsl ? 443 : 80) ? h : h + ":" + port);
		draft.postProcessHandshakeRequestAsClient(request);
		for (ByteBuffer b : draft.createHandshake(request))
			out.write(b.array(), b.arrayOffset() + b.position(), b.remaining());
		out.flush();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		int matched = 0;
		while (matched < 4) {
			int b = in.read();
			if (b < 0)
				throw new EOFException("WebSocket handshake: no reply");
			reply.write(b);
			matched = b == (matched % 2 == 0 ? '\r' : '\n') ? matched + 1 : (b == '\r' ? 1 : 0);
		}
		try {
			Handshakedata response = draft.translateHandshake(ByteBuffer.wrap(reply.toByteArray()));
			if (!(response instanceof ServerHandshake) || draft.acceptHandshakeAsClient(request, (ServerHandshake) response) != HandshakeState.MATCHED)
				throw new IOException("WebSocket handshake rejected: " + reply.toString("ISO-8859-1").trim());
		} catch (InvalidHandshakeException e) {
			throw new IOException("WebSocket handshake: " + e.getMessage(), e);
		}
		state = State.CONNECTED;
		if (verbose)
			System.out.println("WebSocket connected to " + host + ":" + port + resourceName);
	}

	/**
	 * Mode 3, the old format: the server sends its messages as Base64 text. The caller encodes
	 * and decodes the text, so the framing is the same in every mode and nothing is kept here.
	 */
	public void setOldTextProtocol(boolean oldTextProtocol) {
	}
}
