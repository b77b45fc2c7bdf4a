package com.zendatec.common.npjar;

import com.zendatec.common.NpJarFile;
import com.zendatec.common.memjar.MemoryJarURLConnection;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Handler bound to one NpJarFile, serving "npjar:file:/path.jar!/entry" URLs from it, so the
 * entries stay readable after the file is closed or deleted. The memjar connection serves
 * the entries of the jar it is given.
 */
public class Handler extends URLStreamHandler {
	private final NpJarFile jarFile;
	
	public Handler(NpJarFile jarFile) {
		this.jarFile = jarFile;
	}
	
	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		return new MemoryJarURLConnection(url, jarFile);
	}
}
