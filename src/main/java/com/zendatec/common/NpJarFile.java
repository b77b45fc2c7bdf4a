/*
 * Opens a jar file either in place or fully read into memory, can look entries up without regard
 * to case, and hands out npjar URLs whose handler is bound to this instance. The static
 * getNpJarFile path caches one weakly held instance per canonical file. The first caller registers
 * a JarLoadState and builds the jar under its lock. Later callers wait, then reuse the cached jar
 * unless the file changed, or rethrow the recorded failure. In memory mode the constructor copies
 * every entry's bytes and the manifest, then closes the file, so lookups, streams and enumeration
 * are served from the maps.
 */
package com.zendatec.common;

import com.zendatec.common.npjar.Handler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import se.zenmelia.phantom.common.Utilities;

public class NpJarFile extends JarFile implements IJarFile {
	/**
	 * Keyed by canonical file and guarded by its own monitor; a state stays until the list is
	 * cleared or its load fails.
	 */
	private static final HashMap<File, JarLoadState> loadedFiles = new HashMap<File, JarLoadState>();
	private final LinkedHashMap<String, JarEntry> orderedEntries = new LinkedHashMap<String, JarEntry>();
	private final HashMap<String, JarEntry> entriesByUpperName = new HashMap<String, JarEntry>();
	private final HashMap<String, byte[]> entryData = new HashMap<String, byte[]>();
	private final boolean ignoreCase;
	private final boolean inMemory;
	private final FileChangedChecker changeChecker;
	private final Manifest manifest;
	private final File file;
	private final Handler urlHandler;
	/**
	 * Makes close idempotent; it is set before the superclass close, so a second call returns at
	 * once.
	 */
	private boolean closed;

	/**
	 * Resolves symlinks and relative parts so the same jar maps to one cache key; falls back to
	 * the absolute path when the canonical form cannot be computed.
	 */
	private static File canonicalFile(File file) {
		try {
			file = file.getCanonicalFile();
		} catch (IOException e) {
			file = file.getAbsoluteFile();
		}
		return file;
	}
	
	/**
	 * Forgets every state, so the next getNpJarFile call for any file builds a fresh instance;
	 * instances already handed out stay usable.
	 */
	public static void clearLoadedFilesList() {
		synchronized (loadedFiles) {
			loadedFiles.clear();
		}
	}
	
	public static NpJarFile getNpJarFile(String fileName) throws IOException {
		return getNpJarFile(new File(fileName));
	}
	
	public static NpJarFile getNpJarFile(File file) throws IOException {
		file = canonicalFile(file);
		
		if (!file.exists())
			throw new FileNotFoundException(file.getAbsolutePath() + " doesn't exist");
		
		if (!file.isFile())
			throw new FileNotFoundException(file.getAbsolutePath() + " is not a file");

		if (!file.canRead())
			throw new IOException(file.getAbsolutePath() + " is not readable");
		
		JarLoadState loadState = null;
		WeakReference<NpJarFile> nref = null;
		boolean loadFile = false;
		
		// Registering the state under the map lock makes exactly one caller the loader, and
		// loading is set before the lock is released so no waiter reads an empty state.
		synchronized (loadedFiles) {
			loadState = loadedFiles.get(file);
			
			if (loadState == null) {
				loadState = new JarLoadState();
				loadState.loading = true;
				
				loadedFiles.put(file, loadState);
				
				loadFile = true;
			}
		}
		
		NpJarFile objectToReturn = null;
		
		// The loader holds this monitor for the whole construction, so other callers that get in
		// here afterwards see the finished result.
		synchronized (loadState) {
			// The do-while(false) lets the loader skip the reuse checks with break and fall
			// through to construction.
			do {
				if (loadFile)
					break;
				
				if (loadState.loading) {
					try {
						loadState.wait();
					} catch (Exception e) {
						throw new IOException("Wait for load interrupted", e);
					}
				}
				
				// A failure recorded by the loader is rethrown to each waiter; an IOException
				// keeps its message, anything else is wrapped with the file path.
				Throwable loadFailure = loadState.failure;
				
				if (loadFailure != null) {
					if (loadFailure instanceof IOException)
						throw new IOException(loadFailure.getMessage(), loadFailure);
					else
						throw new IOException("Fatal error loading file " + file.getAbsolutePath() + ": " + loadFailure, loadFailure); 
				}
				
				objectToReturn = null;
				
				// The cached instance is reused only while it is still reachable and the file is
				// unchanged; otherwise this caller rebuilds it under the same state.
				if (loadState.cachedJar != null) {
					if ((objectToReturn = loadState.cachedJar.get()) != null && !objectToReturn.hasChanged())
						return objectToReturn;
				}
				
				objectToReturn = null;
				loadState.cachedJar = null;
				
				loadFile = true;
			} while (false);
			
			try {
				loadState.loading = true;
				// Built in memory, case-sensitive and verified, so the cached instance keeps no
				// file handle open.
				objectToReturn = new NpJarFile(file, true, false, true);
				nref = new WeakReference<>(objectToReturn);
				loadState.cachedJar = nref;			
				return objectToReturn;
			} catch (IOException e) {
				loadState.failure = e;
				throw e;
			} catch (Error e) {
				loadState.failure = e;
				throw e;
			} finally {
				loadState.loading = false;
				loadState.notifyAll();
				
				// After a failure the state is dropped from the map, so a later call starts a new
				// load, while threads already holding this state still see the failure.
				if (loadState.failure != null) {
					synchronized (loadedFiles) {
						loadedFiles.remove(file);
					}
				}
			}
		}
	}
		
	public NpJarFile(String fileName) throws IOException {
		this(new File(fileName), true, false, true);
	}

	public NpJarFile(File file) throws IOException {
		this(file, true, false, true);
	}

	public NpJarFile(String fileName, boolean inMemory, boolean ignoreCase, boolean verify) throws IOException {
		this(new File(fileName), inMemory, ignoreCase, verify);
	}

	/*
	 * If inMemory is set to true, all entries are read into memory and the
	 * file is closed at the end of the constructor.
	 */
	public NpJarFile(File file, boolean inMemory, boolean ignoreCase, boolean verify) throws IOException {
		// The superclass opens the canonical file; the resolution is repeated for this.file
		// because fields cannot be set before super runs.
		super(canonicalFile(file), verify);
		
		this.file = canonicalFile(file); 
		urlHandler = new Handler(this);
		
		// Watches the canonical file for hasChanged, which decides whether getNpJarFile may reuse
		// a cached instance.
		changeChecker = new FileChangedChecker(this.file);
		this.ignoreCase = ignoreCase;
		this.inMemory = inMemory;
		
		try {
			// Maps and data are filled when either flag is set; with neither, every lookup goes to
			// the superclass and orderedEntries stays empty.
			if (ignoreCase || inMemory) {
				Enumeration<JarEntry> entries = super.entries();
				
				while (entries.hasMoreElements()) {
					JarEntry fileEntry = entries.nextElement();
					String fileName = fileEntry.getName();
					orderedEntries.put(fileName, fileEntry);
					
					if (ignoreCase)
						entriesByUpperName.put(fileName = fileName.toUpperCase().replace('\\', '/'), fileEntry);
					
					// Directories get map entries but no data, so in memory mode getInputStream on
					// them throws FileNotFoundException.
					if (fileEntry.isDirectory())
						continue;
	
					InputStream inputStream = null;
					
					try {
						inputStream = super.getInputStream(fileEntry);
	
						long size = fileEntry.getSize();
	
						// A size of -1 means the size is unknown, and anything above
						// Integer.MAX_VALUE does not fit an array; both abort the load, e.g. a
						// 3000000000-byte entry.
						if (size > Integer.MAX_VALUE || size < 0)
							throw new IOException(getName() + "!" + fileEntry.getName() + ": size invalid: " + size);
	
						int iSize = (int) size;
	
						byte[] buffer = new byte[iSize];
						int pos = 0;
	
						// read may return fewer bytes than asked, so the loop continues until the
						// declared size is filled; a -1 before that means the entry ended early.
						while (pos < iSize) {
							int bytes = inputStream.read(buffer, pos, iSize - pos);
	
							if (bytes < 0)
								throw new IOException("Error reading Zip entry " + fileEntry.getName() + " from " + getName());
	
							pos += bytes;
						}
	
						if (pos != iSize)
							throw new IOException("Error reading Zip entry " + fileEntry.getName() + " from " + getName() + ": size " + iSize +
									" but only read " + pos);
	
						entryData.put(fileName, buffer);
					} catch (Throwable e) {
						throw new IOException(Utilities.getStackTrace(e), e);
					} finally {
						if (inputStream != null)
							inputStream.close();
					}
				}
			}
			
			// Read while the file is still open, so getManifest can return it after the in-memory
			// close.
			manifest = super.getManifest();
		} finally {
			// In-memory mode closes the file even when reading fails, so no handle stays open. The
			// entries are served from memory, so a JDK that refuses the reset of the closed
			// ZipFile's fields (9 and later) does not stop the load.
			if (inMemory)
				try {
					close();
				} catch (IOException e) {
				}
		}
	}

	@Override
	public Handler getHandler() {
		return urlHandler;
	}
	
	@Override
	public URL getURL() {
		try {
			// Builds npjar:file: plus the file's URI path, e.g. npjar:file:/tmp/a.jar; passing
			// urlHandler binds the URL to this instance instead of a handler found by protocol
			// lookup.
			return new URL(null, "npjar:file:" + file.toURI().getPath(), urlHandler);
		} catch (MalformedURLException e) {
			InternalError error = new InternalError("Shouldn't be");
			error.initCause(e);
			throw error;
		}
	}

	@Override
	public URL getURL(ZipEntry entry) {
		try {
			// Appends !/ and the entry name, e.g. npjar:file:/tmp/a.jar!/x/Y.class.
			return new URL(null, "npjar:file:" + file.toURI().getPath() + "!/" + entry.getName(), urlHandler);
		} catch (MalformedURLException e) {
			InternalError error = new InternalError("Shouldn't be");
			error.initCause(e);
			throw error;
		}
	}

	@Override
	public URL getURL(String entryName) {
		try {
			return new URL(null, "npjar:file:" + file.toURI().getPath() + "!/" + entryName, urlHandler);
		} catch (MalformedURLException e) {
			InternalError error = new InternalError("Shouldn't be");
			error.initCause(e);
			throw error;
		}
	}

	@Override
	public String getName() {
		// Reports the canonical path, the same one used as the cache key.
		return file.getPath();
	}
	
	public boolean hasChanged() {
		return changeChecker.hasChanged();
	}
	
	@Override
	public Enumeration<JarEntry> entries() {
		// In memory mode entries come from orderedEntries in the jar's own order, which stays
		// available after the file is closed.
		if (!inMemory)
			return super.entries();
		
		return new Enumeration() {
			private final Iterator<JarEntry> iterator = orderedEntries.values().iterator();

			@Override
			public boolean hasMoreElements() {
				return iterator.hasNext();
			}

			public JarEntry nextJarEntry() {
				return iterator.next();
			}
			
			@Override
			public Object nextElement() {
				return nextJarEntry();
			}
		};
	}
	
	@Override
	public synchronized InputStream getInputStream(ZipEntry entry) throws IOException {
		if (!inMemory)
			return super.getInputStream(entry);
		
		// Uses the constructor's key rule, so in ignore-case mode any casing or backslash form of
		// the name finds the data.
		String entryName = ignoreCase ? entry.getName().toUpperCase().replace('\\', '/') : entry.getName();
		
		byte[] data = entryData.get(entryName);

		if (data == null)
			throw new FileNotFoundException("Jar entry " + entry.getName() + " is not found!");

		return new ByteArrayInputStream(data);
	}
	
	@Override
	public JarEntry getJarEntry(String name) {
		String lookupName = ignoreCase ? name.toUpperCase().replace('\\', '/') : name;
		JarEntry je; 
		
		// In memory mode only the maps are consulted; otherwise the exact name is tried on the
		// file first, and the upper-case map serves as fallback.
		if (inMemory) {
			je = ignoreCase
				? entriesByUpperName.get(lookupName)
				: orderedEntries.get(lookupName);
		} else {
			je = super.getJarEntry(name);

			// Fall back to a case-insensitive lookup
			if (je == null && ignoreCase)
				je = entriesByUpperName.get(lookupName);
		}
			
		return je;
	}

	@Override
	public ZipEntry getEntry(String name) {
		String lookupName = ignoreCase ? name.toUpperCase().replace('\\', '/') : name;
		ZipEntry ze;
		
		// Same lookup order as getJarEntry, returned as a ZipEntry.
		if (inMemory) {
			ze =
				(ignoreCase
				? entriesByUpperName.get(lookupName)
				: orderedEntries.get(lookupName));
		} else {
			ze = super.getEntry(name);

			if (ze == null && ignoreCase)
				ze = entriesByUpperName.get(lookupName);
		}
			
		return ze;
	}

	@Override
	public int size() {
		// In memory mode counts the entries read at construction, since the closed file cannot be
		// asked.
		return inMemory
				? orderedEntries.size()
				: super.size();
	}

	@Override
	public Manifest getManifest() throws IOException {
		// In memory mode returns the manifest captured before the file was closed.
		return inMemory
				? manifest
				: super.getManifest();
	}

	@Override
	public byte[] getEntryData(String entryName) {
		return getEntryData(getEntry(entryName));
	}
	
	@Override
	public byte[] getEntryData(ZipEntry entry) {
		// Returns null for a missing entry and whenever the jar is not in memory, even if
		// ignoreCase filled entryData.
		if (entry == null || !inMemory)
			return null;
		
		String entryName = ignoreCase ? entry.getName().toUpperCase().replace('\\', '/') : entry.getName();
		return entryData.get(entryName);
	}
	
	@Override
	public JarEntry[] getJarEntries() {
		// Built from orderedEntries, so it is empty when neither ignoreCase nor inMemory was set.
		JarEntry[] array = new JarEntry[orderedEntries.size()];
		return orderedEntries.values().toArray(array);
	}

	@Override
	public void close() throws IOException {
		if (closed)
			return;
		
		closed = true;
		try {
			super.close();
		} catch (IOException e) {
		}
		
		// Reset the internal state of java.util.zip.ZipFile after closing
		try {
			// Two levels up from the runtime class is ZipFile for NpJarFile itself; only the
			// fields named closeRequested and jzfile are reset, and absent fields are left alone.
			Class<?> superClazz = getClass().getSuperclass().getSuperclass();
			Field[] fields = superClazz.getDeclaredFields();

			for (Field fld : fields) {
				switch (fld.getName()) {
					case "closeRequested":
						fld.setAccessible(true);
						fld.setBoolean(this, false);
						break;
					case "jzfile":
						fld.setAccessible(true);
						fld.setLong(this, -1);
						break;
					default:
						break;
				}
			}
		} catch (Throwable t) {
			// Any reflection failure surfaces as an IOException, which the in-memory constructor
			// ignores.
			throw new IOException("NpJarFile: failed reopening closed zip file", t);
		}
	}
}
