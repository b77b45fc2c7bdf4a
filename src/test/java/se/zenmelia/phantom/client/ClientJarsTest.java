package se.zenmelia.phantom.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A client jar offered by the server is downloaded into a temporary file, and its
 * resources are then found through the client's class loader after the file is gone.
 * Needs a display (xvfb-run).
 */
class ClientJarsTest {
	@TempDir
	File dir;

	@Test
	void downloadsAndLoadsFromTheJar() throws Exception {
		File jarFile = new File(dir, "client.jar");
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(jarFile));
		jar.putNextEntry(new JarEntry("d/x.txt"));
		jar.write("from the jar".getBytes("UTF-8"));
		jar.close();
		try (ClientHarness client = new ClientHarness("await 1\njar " + jarFile.getAbsolutePath() + "\nawait 2\n")) {
			URL url = null;
			for (int i = 0; i < 200 && url == null; i++) {
				ClassLoader loader = client.phantom.getImageManager().getClassLoader();
				url = loader == null ? null : loader.getResource("d/x.txt");
				Thread.sleep(100);
			}
			assertEquals("npjar", url.getProtocol());
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			try (InputStream in = url.openStream()) {
				for (int b; (b = in.read()) >= 0; )
					text.write(b);
			}
			assertEquals("from the jar", text.toString("UTF-8"));
		}
	}

	@Test
	void replacedTemporaryResourceURLResolvesOnTheBase() throws Exception {
		new File(dir, "b").mkdir();
		new FileOutputStream(new File(dir, "b/y.txt")).close();
		String scenario = "await 1\nsend 49 str \"a/\"\nsend 49 str \"b/\"\nsend 42\n";
		try (ClientHarness client = new ClientHarness(scenario, "RESURL:" + dir.toURI())) {
			client.await(42);
			assertNotNull(client.phantom.getImageManager().getClassLoader().getResource("y.txt"));
		}
	}
}
