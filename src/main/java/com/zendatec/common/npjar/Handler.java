package com.zendatec.common.npjar;

import com.zendatec.common.AbstractJarURLConnection;
import com.zendatec.common.NpJarFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Handler bound to one NpJarFile, serving "npjar:file:/path.jar!/entry" URLs from it, so the
 * entries stay readable after the file is closed or deleted.
 */
public class Handler extends URLStreamHandler {
	private final NpJarFile jarFile;
	
	public Handler(NpJarFile jarFile) {
		this.jarFile = jarFile;
	}
	
	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		return new NpJarURLConnection(url, jarFile);
	}
	
	private static class NpJarURLConnection extends AbstractJarURLConnection {
		private final NpJarFile jarFile;
		private ZipEntry entry;
		
		NpJarURLConnection(URL url, NpJarFile jarFile) throws MalformedURLException {
			super(url);
			this.jarFile = jarFile;
		}
		
		@Override
		public JarFile getJarFile() throws IOException {
			return jarFile;
		}
		
		@Override
		public void connect() throws IOException {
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
			connect();
			
			return jarFile.getInputStream(entry);
		}
	}
}
