package se.zenmelia.phantom.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.zenmelia.phantom.common.Transaction;
import se.zenmelia.phantom.common.Utilities;

/**
 * The user settings file in the user's home is read and sent as PROP_ entries in the
 * initiate message, and the terminal settings the server sends are saved to it. The client is
 * started from Phantom.main against the stand-in server. Needs a display (xvfb-run).
 */
class UserSettingsTest {
	private static final String SCENARIO = "await 1\nsend 3 b 6 str \"font\" str \"Courier\" str \"\"\n";

	@TempDir
	File home;
	private String oldHome;
	private Object oldDirectory;
	private File settings;

	/** Points user.home at a temporary directory; the private directory is worked out again. */
	@BeforeEach
	void setHome() throws Exception {
		oldHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getPath());
		oldDirectory = privateDirectory(null);
		Phantom.isApplet = false;
		new Phantom(null, new String[0]);
		settings = new File(Phantom.propertiesFileName);
		Files.write(settings.toPath(), "color = red  \n".getBytes("ISO-8859-1"));
	}

	@AfterEach
	void restoreHome() throws Exception {
		System.setProperty("user.home", oldHome);
		privateDirectory(oldDirectory);
	}

	private static Object privateDirectory(Object value) throws Exception {
		Field f = Utilities.class.getDeclaredField("userPrivateDirectory");
		f.setAccessible(true);
		Object old = f.get(null);
		f.set(null, value);
		return old;
	}

	/** The system and user properties of the initiate message. */
	private static List<String> properties(Transaction init) {
		init.skipBytes(5);
		for (int i = 0; i < 5; i++) {
			init.readString();
		}
		init.readByte();
		List<String> list = new ArrayList<String>();
		for (String s; !(s = init.readString()).isEmpty(); ) {
			list.add(s);
		}
		return list;
	}

	private static String savedError(ClientHarness client) throws Exception {
		Transaction reply = client.await(3).readSubTransaction();
		assertEquals(6, reply.readByte());
		return reply.readString();
	}

	@Test
	void sendsTheSettingsAndSavesTheTerminalSettings() throws Exception {
		assertTrue(settings.getPath().startsWith(home.getPath()));
		try (ClientHarness client = new ClientHarness(SCENARIO)) {
			assertTrue(properties(client.await(1)).contains("PROP_color=red"));
			assertEquals("", savedError(client));
		}
		Properties saved = new Properties();
		try (InputStream in = new FileInputStream(settings)) {
			saved.load(in);
		}
		assertEquals("Courier", saved.getProperty("font"));
	}

	@Test
	void noSettingsAreUsedWithSaveSettingsOff() throws Exception {
		try (ClientHarness client = new ClientHarness(SCENARIO, "SAVESETTINGS:0")) {
			for (String p : properties(client.await(1))) {
				assertFalse(p.startsWith("PROP_"), p);
			}
			assertEquals("", savedError(client));
		}
		assertEquals("color = red  \n", new String(Files.readAllBytes(settings.toPath()), "ISO-8859-1"));
	}
}
