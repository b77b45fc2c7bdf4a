package se.zenmelia.phantom.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A class and resources loaded from a client jar through npjar URLs, and from a
 * directory of a jar inside it through memjar URLs.
 */
class ClientJarLoadingTest {
	@TempDir
	File dir;

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		in.close();
		return out.toByteArray();
	}

	private static void put(JarOutputStream jar, String name, byte[] data) throws IOException {
		jar.putNextEntry(new JarEntry(name));
		if (data != null)
			jar.write(data);
		jar.closeEntry();
	}

	@Test
	void loadsClassAndResourcesFromJarAndJarInJar() throws Exception {
		ByteArrayOutputStream inner = new ByteArrayOutputStream();
		JarOutputStream innerJar = new JarOutputStream(inner);
		put(innerJar, "p/", null);
		put(innerJar, "p/r.txt", "inner".getBytes(StandardCharsets.UTF_8));
		innerJar.close();

		File outer = new File(dir, "client.jar");
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(outer));
		String classFile = "se/zenmelia/phantom/common/CacheNode.class";
		put(jar, classFile, read(getClass().getClassLoader().getResourceAsStream(classFile)));
		put(jar, "d/x.txt", "outer".getBytes(StandardCharsets.UTF_8));
		put(jar, "in.jar", inner.toByteArray());
		jar.close();

		// A parent that does not see the test class path, so the class must come from the jar.
		ClassLoader parent = ClassLoader.getSystemClassLoader().getParent();
		String path = outer.getPath();
		URLClassLoader loader = Utilities.createClassLoader(path + ";" + path + "!/in.jar!/p", true, parent, null);

		assertSame(loader, loader.loadClass("se.zenmelia.phantom.common.CacheNode").getClassLoader());
		URL outerText = loader.getResource("d/x.txt");
		assertEquals("npjar", outerText.getProtocol());
		assertEquals("outer", new String(read(outerText.openStream()), StandardCharsets.UTF_8));
		URL innerText = loader.getResource("r.txt");
		assertEquals("memjar", innerText.getProtocol());
		assertEquals("inner", new String(read(innerText.openStream()), StandardCharsets.UTF_8));
	}
}
