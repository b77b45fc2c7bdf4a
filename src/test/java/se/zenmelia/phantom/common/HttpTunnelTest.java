package se.zenmelia.phantom.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** HTTP tunnelling, request after request and response after response on one stream. */
class HttpTunnelTest {
	@Test
	void requestsAndResponsesFollowEachOther() throws Exception {
		byte[] payload = { 7, 8, 9 };
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(HttpTunnel.convertToHttpRequest(new byte[] { 1 }));
		stream.write(HttpTunnel.convertToHttpRequest(payload, true));

		// The server's side: headers, then Content-Length bytes of body, for each request.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(stream.toByteArray()));
		Vector<String> lines = HttpTunnel.getProxyReply(in);
		assertEquals("POST /ZendaTecClient.http HTTP/1.1", lines.get(0));
		assertEquals("Content-Length: 2", lines.get(2));
		byte[] body = new byte[2];
		in.readFully(body);
		assertArrayEquals(new byte[] { 0, 1 }, body);
		assertEquals("Content-Length: 4", HttpTunnel.getProxyReply(in).get(2));
		body = new byte[4];
		in.readFully(body);
		assertArrayEquals(new byte[] { 1, 7, 8, 9 }, body);

		// The server answers with the same bodies.
		String head = "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: ";
		stream.reset();
		stream.write((head + "2\r\n\r\n").getBytes("US-ASCII"));
		stream.write(new byte[] { 0, 1 });
		stream.write((head + "4\r\n\r\n").getBytes("US-ASCII"));
		stream.write(new byte[] { 1, 7, 8, 9 });
		DataInputStream responses = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(stream.toByteArray())));
		Object[] compressed = { null };
		assertArrayEquals(new byte[] { 1 }, HttpTunnel.convertFromHttp(responses, compressed));
		assertNull(compressed[0]);
		assertArrayEquals(payload, HttpTunnel.convertFromHttp(responses, compressed));
		assertNotNull(compressed[0]);
		assertThrows(EOFException.class, () -> HttpTunnel.convertFromHttp(responses, compressed));
	}
}
