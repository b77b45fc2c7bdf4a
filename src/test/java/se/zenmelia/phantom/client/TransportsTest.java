package se.zenmelia.phantom.client;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The client started from Phantom.main sends its initiate message and answers the
 * server's exit through HTTP tunnelling and each WebSocket mode of the stand-in server. Needs a
 * display (xvfb-run).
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
}
