package com.zendatec.common.memjar;

import com.zendatec.common.AbstractJarURLConnection;
import com.zendatec.common.JarClassLoader;
import com.zendatec.common.MemoryJarFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class MemoryJarURLConnection extends AbstractJarURLConnection {
	private JarFile jarFile;
	private ZipEntry entry;
	
	protected MemoryJarURLConnection(URL url) throws MalformedURLException {
		this(url, null);
	}
	
	/**
	 * With no jarFile given, the jar is looked up through JarClassLoader by the URL's jar file
	 * part. It must be a MemoryJarFile, otherwise the URL is rejected. A given jarFile may be any
	 * JarFile, such as the NpJarFile of an npjar URL.
	 */
	public MemoryJarURLConnection(URL url, JarFile jarFile) throws MalformedURLException {
		super(url);

		if (jarFile == null) {
			JarFile jf = JarClassLoader.getJar(getJarFileURL().getFile());

			if (jf == null)
				throw new MalformedURLException("Invalid URL: " + url + ", Jar file not found");

			if (!(jf instanceof MemoryJarFile))
				throw new MalformedURLException("Invalid URL: " + url + ", Jar file found but it is not a MemoryJarFile instance but " + jf.getClass().getName());

			jarFile = (MemoryJarFile) jf;
		}
		
		this.jarFile = jarFile;
	}
	
	@Override
	public JarFile getJarFile() throws IOException {
		if (jarFile == null)
			throw new FileNotFoundException("Jar file not found");

		return jarFile;
	}

	@Override
	public void connect() throws IOException {
		// Once connected, later calls return at once.
		if (connected)
			return;
		
		String entryName = getEntryName();
		
		// An empty or missing entry name, an unknown entry or a directory all fail with
		// FileNotFoundException.
		if (entryName == null || entryName.isEmpty())
			throw new FileNotFoundException("No entryName for Jar " + jarFile.getName() + " is set");
		
		entry = jarFile.getEntry(entryName);
		
		if (entry == null)
			throw new FileNotFoundException(entryName + " not found in Jar " + jarFile.getName());
		
		if (entry.isDirectory())
			throw new FileNotFoundException(entryName + " is a directory in Jar " + jarFile.getName());

		jarFileURLConnection = this;
		connected = true;
	}
	
	@Override
	public InputStream getInputStream() throws IOException {
		// connect must run first so entry is set.
		connect();
		
		return jarFile.getInputStream(entry);
	}
}
