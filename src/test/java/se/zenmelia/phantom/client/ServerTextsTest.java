package se.zenmelia.phantom.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Texts, properties, the message at exit and the connect title from the stand-in server
 * reach the client; the font metrics request that follows them is answered once they are
 * applied. Needs a display (xvfb-run).
 */
class ServerTextsTest {
	@Test
	void appliesServerTextsAndProperties() throws Exception {
		String scenario = "await 1\n"
				+ "send 40 us 2 us 13 str \"Starting demo\" us 30 str \"Line one\\\\Line two\"\n"
				+ "send 43 str \"ratioX\" str \"120\" str \"reconnect\" str \"30,abc\" str \"\"\n"
				+ "send 45 str \"Server went away\"\n"
				+ "send 46 str \"Demo application\"\n"
				+ "send 42\n";
		try (ClientHarness client = new ClientHarness(scenario)) {
			client.await(42);
			assertEquals("Line one\nLine two", LocalizedText.getText(30));
			assertEquals("120", client.phantom.getSessionManager().getProperty("ratioX"));
			assertEquals("30,abc", client.phantom.getSessionManager().reconnectString);
			assertEquals("Server went away", client.phantom.getMessageOnExit());
		}
	}
}
