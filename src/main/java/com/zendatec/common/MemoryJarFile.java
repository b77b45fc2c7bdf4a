/*
 * Loads a whole jar into memory and serves it through the JarFile API, with entries, data and URLs
 * coming from maps instead of the disk. Each factory reads a JarInputStream, optionally decrypting
 * the whole stream first and each entry afterwards, into a private constructor that fills
 * entryMap, upperCaseEntryMap and entryData. The JarFile superclass must open a real file, so
 * every instance is built on a shared one-entry empty.jar that is closed at once. Each instance
 * gets an id that goes into a name of the form memjar:/id/file, and URLs built from that name use
 * this instance's own Handler.
 */
package com.zendatec.common;

import com.zendatec.common.memjar.Handler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * This class lets you load a jar file into memory and retrieve the
 * jar URL that can be used via a ClassLoader or other means outside of the jar file.
 * <p/>
 * Here's the format of the jar url for an entry:
 * <p/>
 * memjar:/123/some_file_name.ext!/some_entry_name_stored_in_jar_relative_to_the_root.ext
 * <p/>
 * 123 is the current id being prepended to avoid any conflicts
 * of same jar file names.
 */
public class MemoryJarFile extends JarFile implements IJarFile {
    private static long idCounter = 0;

    /**
     * Synchronized so instances created on different threads never share an id; the first id
     * handed out is 1.
     */
    private static synchronized long nextId() {
        return ++idCounter;
    }

    /**
     * A relative path, so it resolves against the process's working directory and is shared by
     * every instance.
     */
    private static final File emptyJarFile = new File("empty.jar");


    /**
     * Returns the empty jar file that backs every instance, creating it if it
     * isn't a readable file yet.
     */
    private static synchronized File createEmptyJarFile() throws IOException {
        // An existing readable file is reused as is; its contents are not checked.
        if (emptyJarFile.isFile() && emptyJarFile.canRead())
            return emptyJarFile;
        try {
            JarOutputStream jos = null;
            BufferedOutputStream bos = null;
            try {
                jos = new JarOutputStream(bos = new BufferedOutputStream(new FileOutputStream(emptyJarFile)));
                // ZipOutputStream refuses to finish an archive with no entries, so a single
                // zero-length entry is written.
                ZipEntry e = new ZipEntry("a");
                e.setCompressedSize(0);
                e.setSize(0);
                jos.putNextEntry(e);
                jos.closeEntry();
                jos.close();
            } finally {
                // Closing again after a successful close is harmless, and errors here are dropped
                // so that any exception from the try block is the one that propagates.
                if (jos != null) {
                    try {
                        jos.closeEntry();
                    } catch (IOException ignored) {
                    }
                    try {
                        jos.close();
                    } catch (IOException ignored) {
                    }
                }
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } catch (IOException e) {
            // A partly written file is removed so that the next call tries to create it again
            // instead of reusing it.
            emptyJarFile.delete();
            throw e;
        } catch (Throwable e) {
            throw new IOException("Error creating empty.jar file '" + emptyJarFile.getAbsolutePath() + "'", e);
        }
        return emptyJarFile;
    }


    //==========================================================================================
    // BEGIN Loading file into memory
    //==========================================================================================

    /**
     * Loads the whole jar stream into memory.
     * @param src JarInputStream
     * @return MemoryJarFile
     * @throws IOException
     */
    public static MemoryJarFile createJarFile(JarInputStream src) throws IOException {
        return createJarFile(src, false, null);
    }
    public static MemoryJarFile createJarFile(JarInputStream src, boolean ignoreCase) throws IOException {
        return createJarFile(src, ignoreCase, null);
    }
    public static MemoryJarFile createJarFile(JarInputStream src, boolean ignoreCase, MemoryJarFileDecrypter decrypter) throws IOException {
        File f = createEmptyJarFile();
        try {
            MemoryJarFile memJarFile = new MemoryJarFile(f, src, ignoreCase, decrypter);
            // A stream has no file name, so the name becomes memjar:/id/; the File overload
            // renames it afterwards.
            memJarFile.setName(null);
            return memJarFile;
        } finally {
            // The source stream is closed whether loading succeeds or fails.
            try { src.close(); }catch (IOException ignored){}
        }
    }
    public static MemoryJarFile createJarFile(InputStream src, boolean validateManifest, boolean ignoreCase, MemoryJarFileDecrypter streamDecrypter, MemoryJarFileDecrypter entryDecrypter) throws IOException {
        try {
            if (!(src instanceof BufferedInputStream)) src = new BufferedInputStream(src);
            // The stream decrypter receives the whole raw input as one array; its result is then
            // parsed as a jar, and each entry goes through entryDecrypter separately.
            if (streamDecrypter != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);
                byte[] buffer = new byte[8192];
                for (int r; ; ) {
                    if ((r = src.read(buffer)) < 0) break;
                    bos.write(buffer, 0, r);
                }
                try { src.close(); }catch (IOException ignored){}
                // src is nulled after closing so the finally block does not close it again; it is
                // then replaced by a stream over the decrypted bytes.
                src = null;
                buffer = bos.toByteArray();
                bos = null;
                buffer = streamDecrypter.decryptEntry(buffer);
                src = new ByteArrayInputStream(buffer);
                buffer = null;
            }
            return createJarFile(new JarInputStream(src, validateManifest), ignoreCase, entryDecrypter);
        } finally {
            if (src != null) try { src.close(); }catch (IOException ignored){}
        }
    }

    public static MemoryJarFile createJarFile(File file, boolean validateManifest, boolean ignoreCase, MemoryJarFileDecrypter streamDecrypter, MemoryJarFileDecrypter entryDecrypter) throws IOException {
        MemoryJarFile memoryJarFile = createJarFile(new FileInputStream(file), validateManifest, ignoreCase, streamDecrypter, entryDecrypter);
        // If canonicalisation fails, the absolute path is kept. Only the last path segment ends up
        // in the name, so /opt/lib/a.jar gives memjar:/id/a.jar.
        file = file.getAbsoluteFile();
        try {
            file = file.getCanonicalFile();
        } catch (IOException ignored) {
        }
        memoryJarFile.setName(file.getPath());
        return memoryJarFile;
    }
    public static MemoryJarFile createJarFile(String file, boolean validateManifest, boolean ignoreCase, MemoryJarFileDecrypter streamDecrypter, MemoryJarFileDecrypter entryDecrypter) throws IOException {
        return createJarFile(new File(file), validateManifest, ignoreCase, streamDecrypter, entryDecrypter);
    }
    //==========================================================================================
    // END Loading file into memory
    //==========================================================================================

    private final        long                id                               = nextId();

    /**
     * Keeps the original names in stream order; entries() and getJarEntries() return entries in
     * this order.
     */
    private final        LinkedHashMap<String, JarEntry>   entryMap         = new LinkedHashMap<>();

    // ignore case version
    private final        HashMap<String, JarEntry> upperCaseEntryMap = new HashMap<>();

    /**
     * Holds data for non-directory entries only, keyed by the original name, or by the upper-cased
     * name with backslashes turned into slashes when ignoreCase is set; every lookup applies the
     * same conversion.
     */
    private final        HashMap<String, byte[]>         entryData        = new HashMap<>();
    private final        boolean             ignoreCase;
    private final        Manifest            manifest;
    private              String              jarName;
    /**
     * Each instance has its own handler, which is passed to every URL it creates.
     */
    private final        Handler             jarHandler   = new Handler(this);
    private              boolean             closed;

    private MemoryJarFile(File jarFile, JarInputStream jis, boolean ignoreCase, MemoryJarFileDecrypter decrypter) throws IOException {
        // The superclass needs a real file, so the empty jar is opened without verification and
        // then closed; from then on every read goes to the maps.
        super(jarFile, false);
        setName(jarFile != null ? jarFile.getPath() : null);
        try { close(); }catch (IOException ignored){}
        this.ignoreCase = ignoreCase;
        JarEntry jarEntry;
        byte[] buffer = new byte[8192];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // A later entry with the same name replaces the earlier one in every map.
        while ((jarEntry = jis.getNextJarEntry()) != null) {
            String name = jarEntry.getName();
            entryMap.put(name, jarEntry);
            if (ignoreCase) {
                name = name.toUpperCase().replace('\\', '/');
                upperCaseEntryMap.put(name, jarEntry);
            }
            if (jarEntry.isDirectory()) continue;

            // bos is shared across entries; the reset() after each copy keeps one entry's bytes
            // out of the next.
            for (int r ; ; ) {
                if ((r = jis.read(buffer)) < 0) break;
                bos.write(buffer, 0, r);
            }

            byte[] data = bos.toByteArray();
            bos.reset();

            if (decrypter != null) {
                byte[] decryptedData = decrypter.decryptEntry(data);
                // A null from the decrypter is rejected rather than stored, since null data would
                // later look like a missing entry.
                if (decryptedData == null) throw new NullPointerException("data = null after call to decryptEntry");
                data = decryptedData;
            }
            entryData.put(name, data);
        }
        manifest = jis.getManifest();
    }

    /**
     * @return <code>Enumeration</code> of <code>JarEntry</code> objects for the jar file entries.
     */
    @Override
    public synchronized Enumeration<JarEntry> entries() {
        return new Enumeration<JarEntry>() {
            private final Iterator<JarEntry> iterator = entryMap.values().iterator();

            @Override
            public boolean hasMoreElements() {
                return iterator.hasNext();
            }
            public JarEntry nextEntry() {
                return iterator.next();
            }
            @Override
            public JarEntry nextElement() {
                return nextEntry();
            }
        };
    }

    /**
     * Returns an InputStream for reading the contents of the specified
     * zip file entry.
     * @param ze Entry
     * @return InputStream
     * @throws java.io.FileNotFoundException
     */
    @Override
    public synchronized InputStream getInputStream(ZipEntry ze) throws FileNotFoundException {
        // Each call wraps the stored array in a new stream, so readers do not share a position; a
        // directory entry has no data and throws FileNotFoundException.
        String name = ignoreCase ? ze.getName().toUpperCase().replace('\\', '/') : ze.getName();
        byte[] data = entryData.get(name);
        if (data == null) throw new FileNotFoundException("Jar entry " + ze.getName() + " is not found!");
        return new ByteArrayInputStream(data);
    }
    /**
     * Returns the stored array itself rather than a copy, so changes to it show in later reads of
     * that entry.
     */
    public synchronized byte[] getByteArray(ZipEntry ze) throws FileNotFoundException {
        String name = ignoreCase ? ze.getName().toUpperCase().replace('\\', '/') : ze.getName();
        byte[] data = entryData.get(name);
        if (data == null) throw new FileNotFoundException("Jar entry " + ze.getName() + " is not found!");
        return data;
    }

    /**
     * Returns the jar entry for the given entry name or
     * null if not found.
     *
     * @param name the jar file entry name
     * @return the jar file entry, or null if no such entry
     */
    @Override
    public synchronized JarEntry getJarEntry(String name) {
        // With ignoreCase, a/b.class, A\B.CLASS and A/B.Class all find the same entry.
        name = ignoreCase ? name.toUpperCase().replace('\\', '/') : name;
        return ignoreCase ? upperCaseEntryMap.get(name) : entryMap.get(name);
    }

    /**
     * Returns the zip file entry for the specified name, or
     * null if not found.
     *
     * @param name the name of the entry
     * @return the zip file entry, or null if not found
     */
    @Override
    public synchronized ZipEntry getEntry(String name) {
        name = ignoreCase ? name.toUpperCase().replace('\\', '/') : name;
        return ignoreCase ? upperCaseEntryMap.get(name) : entryMap.get(name);
    }

    /**
     * Return the number of entry in this <code>MemoryJarFile</code>
     *
     * @return int number of entry.
     */
    @Override
    public synchronized int size() {
        return entryMap.size();
    }

    /**
     * Return the <code>Manifest</code> for this <code>MemoryJarFile</code> if any
     *
     * @return This <code>MemoryJarFile</code> Manifest.
     */
    @Override
    public Manifest getManifest() {
        return manifest;
    }

    @Override
    public String getName() {
        return jarName;
    }

    public void setName(String path) {
        if (path != null)
            try {
                // Worked example with id 7: C:\dir\my lib.jar becomes my lib.jar after the last
                // slash, stays the same with no colon left, becomes my+lib.jar after URL encoding
                // and then /my+lib.jar, giving memjar:/7/my+lib.jar. A null path gives memjar:/7/.
                int ind = path.replace('\\', '/').lastIndexOf('/');
                path = path.substring(ind + 1);
                int i = path.lastIndexOf(':');
                if (i >= 0) path = path.substring(i + 1);
                path = URLEncoder.encode(path, "UTF8");//for a case, when a name has spaces
                i = path.lastIndexOf('/');
                path = i >= 0 ? path.substring(i) : '/' + path;
            } catch (Exception ex) {
                path = null;
            }
        if (path == null) path = "/";
        jarName = "memjar:/" + id + path;
    }

    @Override
    public byte[] getEntryData(final String zipFileEntryName) {
        return getEntryData(getEntry(zipFileEntryName));
    }

    @Override
    public byte[] getEntryData(ZipEntry entry) {
        // A null entry, such as getEntry returns for an unknown name, gives null instead of
        // throwing, unlike getInputStream.
        if (entry == null) return null;
        String name = ignoreCase ? entry.getName().toUpperCase().replace('\\', '/') : entry.getName();
        return entryData.get(name);
    }

    @Override
    public JarEntry[] getJarEntries() {
        return entryMap.values().toArray(new JarEntry[entryMap.size()]);
    }

    @Override
    public Handler getHandler() {
        return jarHandler;
    }

    @Override
    public URL getURL() {
        try {
            // Passing the handler explicitly makes the URL use it for the memjar scheme, so no
            // global protocol handler has to be registered.
            return new URL(null, getName(), jarHandler);
        } catch (MalformedURLException e) {
            InternalError ie = new InternalError("Shouldn't be #1");
            ie.initCause(e);
            throw ie;
        }
    }

    @Override
    public URL getURL(ZipEntry ze) {
        try {
            // The entry name is appended as is, without encoding.
            return new URL(null, getName() + "!/" + ze.getName(), jarHandler);
        } catch (MalformedURLException e) {
            InternalError ie = new InternalError("Shouldn't be #2");
            ie.initCause(e);
            throw ie;
        }
    }

    @Override
    public URL getURL(String zipFileEntryName) {
        try {
            return new URL(null, getName() + "!/" + zipFileEntryName, jarHandler);
        } catch (MalformedURLException e) {
            InternalError ie = new InternalError("Shouldn't be #3");
            ie.initCause(e);
            throw ie;
        }
    }

    @Override
    public void close() throws IOException {
        // The constructor already calls close(), so this flag makes every later call, including
        // explicit ones, do nothing.
        if( closed ) return;
        closed = true;

        try { super.close(); }catch (IOException ignored){}
        try {
            // Reset the ZipFile fields so the closed file looks open again:
            // jzfile = -1
            // closeRequested=false
            //-------------------------------------------------
            for( Field f : getClass().getSuperclass().getSuperclass().getDeclaredFields() ) {
                // Fields are matched by name on ZipFile, the superclass of JarFile; a name the
                // running JDK lacks is skipped, and any reflection failure is reported as an
                // IOException.
                switch( f.getName() ) {
                    case "closeRequested":
                        f.setAccessible(true);
                        f.setBoolean(this, false);
                        break;
                    case "jzfile":
                        f.setAccessible(true);
                        f.setLong(this, -1L);
                        break;
                }
            }
        }
        catch(Throwable e) {
            throw new IOException("MemoryJarFile: failed reopening closed zip file", e);
        }
  }
}
