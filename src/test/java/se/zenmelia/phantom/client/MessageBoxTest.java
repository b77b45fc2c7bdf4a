package se.zenmelia.phantom.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Job 16: the client started from Phantom.main shows the message boxes the stand-in server asks
 * for and sends the pressed button back; a closed box answers Cancel. Needs a display (xvfb-run).
 */
class MessageBoxTest {
	@Test
	void answersTheServersMessageBoxes() throws Exception {
		String scenario = "await 1\n"
				+ "send 44 b 2 b 6 str \"Disk\" str \"Disk is full\"\n"
				+ "await 44\n"
				+ "sleep 500\n"
				+ "send 44 b 4 b 7 str \"Error\" str \"Line lost\"\n";
		try (ClientHarness client = new ClientHarness(scenario)) {
			// The first button, Retry.
			assertEquals(4, client.await(44).readByte());
			client.dialogAnswer = -1;
			assertEquals(2, client.await(44).readByte());
			assertEquals(Arrays.asList("Disk is full", "Line lost"), client.dialogs);
		}
	}
}
