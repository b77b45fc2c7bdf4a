package se.zenmelia.phantom.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import se.zenmelia.phantom.common.Transaction;

/**
 * The client started from Phantom.main sends its initiate message and answers the
 * server's exit through HTTP tunnelling and each WebSocket mode of the stand-in server; a
 * compressed frame sent without crypto reads back whole. Needs a display (xvfb-run).
 */
class TransportsTest {
	@ParameterizedTest
	@ValueSource(strings = { "HTTP:1", "WS:1", "WS:2", "WS:3" })
	void initiatesAndEnds(String transport) throws Exception {
		try (ClientHarness client = new ClientHarness("await 1\nsend 2 str \"\"\n", transport)) {
			client.await(1);
			client.await(2);
		}
	}

	@Test
	void compressedFrameWithoutCryptoArrivesWhole() throws Exception {
		Transaction t = new Transaction();
		for (int i = 0; i < 50; i++) {
			t.appendString("abc");
		}
		byte[] sent = t.getData();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		t.send(out, null);
		Transaction received = new Transaction(new ByteArrayInputStream(out.toByteArray()), new HashMap<Integer, String>(), null);
		assertArrayEquals(sent, received.getData0());
	}
}
