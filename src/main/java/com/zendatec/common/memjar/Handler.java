/*
 * URL stream handler for memjar URLs; each connection is a MemoryJarURLConnection given this
 * handler's jar, or, with none, one that finds its jar from the URL.
 */
package com.zendatec.common.memjar;

import com.zendatec.common.MemoryJarFile;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
	private final MemoryJarFile jarFile;
	
	public Handler() {
		this(null);
	}
	
	public Handler(MemoryJarFile jarFile) {
		this.jarFile = jarFile;
	}
	
	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		return new MemoryJarURLConnection(url, jarFile);
	}
	
}
