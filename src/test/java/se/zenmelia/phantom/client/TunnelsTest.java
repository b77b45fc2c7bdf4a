package se.zenmelia.phantom.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/**
 * A local port forwarded through the server. What a local program writes to the
 * tunnel's port reaches an echo service through the stand-in server, and the echo comes back.
 * Needs a display (xvfb-run).
 */
class TunnelsTest {
	@Test
	void forwardsBothWays() throws Exception {
		final ServerSocket echo = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread echoThread = new Thread() {
			public void run() {
				try (Socket s = echo.accept()) {
					InputStream in = s.getInputStream();
					OutputStream out = s.getOutputStream();
					for (int b; (b = in.read()) >= 0; )
						out.write(b);
				} catch (Exception ignore) {
				}
			}
		};
		echoThread.setDaemon(true);
		echoThread.start();
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		// The server side opens the same port number, so the stand-in maps it to the echo.
		try (ClientHarness client = new ClientHarness("map " + port + " " + echo.getLocalPort() + "\nawait 2\n")) {
			client.await(1);
			client.phantom.getSessionManager().createTunnel(port, "localhost");
			try (Socket local = new Socket("127.0.0.1", port)) {
				local.getOutputStream().write("hello".getBytes("US-ASCII"));
				byte[] hello = new byte[5];
				new DataInputStream(local.getInputStream()).readFully(hello);
				assertArrayEquals("hello".getBytes("US-ASCII"), hello);
			}
		} finally {
			echo.close();
		}
	}
}
