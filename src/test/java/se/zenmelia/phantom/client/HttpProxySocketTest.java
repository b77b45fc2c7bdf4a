package se.zenmelia.phantom.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import se.zenmelia.phantom.auth.Auth;
import se.zenmelia.phantom.auth.AuthCB;
import se.zenmelia.phantom.common.HttpTunnel;

/** CONNECT through an HTTP proxy that asks for Basic credentials first. */
class HttpProxySocketTest {
	@Test
	@Timeout(20)
	void connectsWithCredentialsAfter407WithoutOverReading() throws Exception {
		final ServerSocket proxy = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
		final Vector<String> secondRequest = new Vector<String>();
		Thread t = new Thread() {
			public void run() {
				try {
					Socket s1 = proxy.accept();
					HttpTunnel.getProxyReply(new DataInputStream(s1.getInputStream()));
					s1.getOutputStream().write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"p\"\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					Socket s2 = proxy.accept();
					secondRequest.addAll(HttpTunnel.getProxyReply(new DataInputStream(s2.getInputStream())));
					// The server's first byte comes in the same packet as the proxy's reply.
					OutputStream out = s2.getOutputStream();
					out.write("HTTP/1.1 200 Connection established\r\n\r\n\u0001".getBytes(StandardCharsets.US_ASCII));
					out.flush();
					s2.getInputStream().read();
					s1.close();
					s2.close();
				} catch (Exception e) {
				}
			}
		};
		t.start();
		new Auth(new AuthCB() {
			public String[] getAuth(boolean isServer, boolean isProxy, String host, String scheme, String realm, String certFile, String user, String password) {
				return new String[] { "user", "secret" };
			}
		});
		HttpProxySocket socket = new HttpProxySocket(null, new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxy.getLocalPort())), new URI("socket", null, "127.0.0.1", 7890, "/", null, null), false);
		socket.createSocket();
		assertEquals(1, socket.getInputStream().read());
		assertEquals("CONNECT 127.0.0.1:7890 HTTP/1.1", secondRequest.get(0));
		assertTrue(secondRequest.contains("Proxy-Authorization: Basic dXNlcjpzZWNyZXQ="));
		socket.close();
		proxy.close();
	}
}
