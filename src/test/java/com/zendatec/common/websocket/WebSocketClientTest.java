package com.zendatec.common.websocket;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;
import org.junit.jupiter.api.Test;

/** WebSocket upgrade and framing on a connected socket, against an echoing server. */
class WebSocketClientTest {
	@Test
	void echoesTextAndBinaryThenCloses() throws Exception {
		final CountDownLatch started = new CountDownLatch(1);
		Draft draft = new Draft_6455(Collections.<IExtension>emptyList(), Collections.<IProtocol>singletonList(new Protocol("ZendaTec")));
		WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0), Collections.singletonList(draft)) {
			public void onOpen(org.java_websocket.WebSocket conn, ClientHandshake handshake) {
			}
			public void onClose(org.java_websocket.WebSocket conn, int code, String reason, boolean remote) {
			}
			public void onMessage(org.java_websocket.WebSocket conn, String message) {
				conn.send(message);
			}
			public void onMessage(org.java_websocket.WebSocket conn, ByteBuffer message) {
				conn.send(message);
			}
			public void onError(org.java_websocket.WebSocket conn, Exception ex) {
			}
			public void onStart() {
				started.countDown();
			}
		};
		server.start();
		started.await();
		try {
			int port = server.getPort();
			Socket socket = new Socket("127.0.0.1", port);
			ArrayList<String> protocols = new ArrayList<String>();
			protocols.add("ZendaTec");
			WebSocketClient ws = new WebSocketClient(socket, socket.getInputStream(), socket.getOutputStream(), false, "127.0.0.1", port, "/ZendaTecClient.ws", protocols);
			ws.performHandshake(true);
			assertEquals(WebSocket.State.CONNECTED, ws.getState());

			// Larger than the read buffer, so frames arrive in pieces.
			byte[] data = new byte[100000];
			new Random(1).nextBytes(data);
			ws.sendBinaryData(data);
			assertEquals(1, ws.readMessage());
			assertArrayEquals(data, ws.getBinaryMessage());

			ws.sendText("AAEC");
			assertEquals(0, ws.readMessage());
			assertEquals("AAEC", ws.getTextMessage());

			ws.close();
			assertEquals(-1, ws.readMessage());
			assertEquals(WebSocket.State.CLOSED, ws.getState());
		} finally {
			server.stop();
		}
	}
}
