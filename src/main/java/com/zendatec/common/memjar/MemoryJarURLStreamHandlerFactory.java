/*
 * Registers the memjar protocol in two ways: by putting MemoryJarFile's package first in
 * java.protocol.handler.pkgs, where the JDK looks for package.protocol.Handler classes, and as a
 * factory returning a memjar Handler.
 */
package com.zendatec.common.memjar;

import com.zendatec.common.MemoryJarFile;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class MemoryJarURLStreamHandlerFactory implements URLStreamHandlerFactory {
	private static final String packageName = MemoryJarFile.class.getPackage().getName();
	private static final MemoryJarURLStreamHandlerFactory instance = new MemoryJarURLStreamHandlerFactory();

	public static MemoryJarURLStreamHandlerFactory getInstance() {
		return instance;
	}
	
	private MemoryJarURLStreamHandlerFactory() {
		installSupport();
	}
	
	/**
	 * An existing pkg| or |pkg occurrence is removed before prepending, so repeated calls do not
	 * duplicate it; e.g. x.y|pkg becomes pkg|x.y, and an empty property or one equal to the
	 * package becomes just the package.
	 */
	public static void installSupport() {
		String pkgs = System.getProperty("java.protocol.handler.pkgs", "");
		int pos = pkgs.indexOf(packageName + "|");
		
		if (pos < 0)
			pos = pkgs.indexOf("|" + packageName);
		
		if (pos >= 0)
			pkgs = pkgs.substring(0, pos) + pkgs.substring(pos + packageName.length() + 1);

		String newPkgs;
		
		if (!pkgs.equals(packageName) && !pkgs.isEmpty())
			newPkgs = packageName + "|" + pkgs;
		else
			newPkgs = packageName;
		
		System.getProperties().put("java.protocol.handler.pkgs", newPkgs);
	}
	
	@Override
	public URLStreamHandler createURLStreamHandler(String protocol) {
		// Any other protocol gets null, which leaves it to the JDK's default handler lookup.
		return protocol.equalsIgnoreCase("memjar")
				? new Handler()
				: null;
	}

}
