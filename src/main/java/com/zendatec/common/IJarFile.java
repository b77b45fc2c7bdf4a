package com.zendatec.common;

import java.net.URL;
import java.net.URLStreamHandler;
import java.util.jar.JarEntry;
import java.util.zip.ZipEntry;

/**
 * When implemented by {@link java.util.jar.JarFile},
 * this supplies operations that are unique to
 * the handler that must have
 * been created to serve it.<p>
 * See {@link MemoryJarFile} for an
 * implementation of this interface.
 */
public interface IJarFile {
    /**
     * Implementations are also JarFile instances; JarClassLoader casts one to the other.
     */
    URL getURL();

    URL getURL(ZipEntry entry);

    URL getURL(String path);

    URLStreamHandler getHandler();

    /**
     * Returns null when no data is held for the name.
     */
    byte[] getEntryData(String name);

    byte[] getEntryData(ZipEntry entry);

    JarEntry[] getJarEntries();
}
