package com.zendatec.common;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.cert.Certificate;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Contains the {@link URLConnection} to a jar file.
 * And provides the functionality to extract the
 * Jar file URL, and the entry name.
 */
public abstract class AbstractJarURLConnection extends URLConnection {

    /**
     * The Jar File URL
     */
    private URL jarFileUrl;

    /**
     * The jar entry name.
     * <code>Null</code> returns the whole {@link
     * JarFile}
     */
    private String entryName;

    /**
     * The jar file URL connection.
     * Subclass should set this.
     */
    protected URLConnection jarFileURLConnection;


    /**
     * The only constructor of this class.
     * A MalformedURLException will be thrown if not
     * a proper jar URL.
     *
     * @param url  jar url.
     * @throws MalformedURLException if can't be able to
     * extract the jar file URL.
     */
    protected AbstractJarURLConnection(URL url) throws MalformedURLException {
        // The URL is parsed after super(url), so a spec without "!/" fails construction and no
        // connection object exists.
        super(url);
        parseJarUrl(url);
    }


    /**
     * Extracts the jar file URL, and entry name.
     *
     * @param url  the JAR url.
     * @throws MalformedURLException if the
     * url is not a valid JAR url.
     */
    private void parseJarUrl(URL url) throws MalformedURLException {
        String s = url.getFile();
        // The split is at the first "!/". For "file:/a/b.jar!/x/y.class" the jar URL is
        // "file:/a/b.jar" and the entry is "x/y.class".
        int i = s.indexOf("!/");
        if (i == -1)
            throw new MalformedURLException("no !/ found in url spec:" + s);
        // The jar file URL. A part without its own scheme, such as "/1/x.jar" of
        // "memjar:/1/x.jar!/d/x.txt", keeps the scheme and handler of the URL.
        jarFileUrl = new URL(url, s.substring(0, i++));
        // Set the entry name. Note that we
        // increment "i" by 2.
        entryName = null;
        // The pre-increment skips the "/". When "!/" ends the spec, i equals the length and the
        // entry stays null, meaning the whole jar.
        if (++i != s.length()) {
            entryName = s.substring(i, s.length());
            try {
                // Entry names arrive percent-encoded, so "%20" becomes a space. A literal "+"
                // is kept as a plus sign.
                entryName = URLDecoder.decode(entryName.replace("+", "%2B"), "UTF8");
            } catch (UnsupportedEncodingException e) {
                // An encoding failure is reported as the constructor's one checked exception, with
                // the cause kept.
                MalformedURLException uex = new MalformedURLException("Entry " + entryName);
                uex.initCause(e);
                throw uex;
            }
        }
    }


    /**
     * @return the jar file URL.
     */
    public final URL getJarFileURL() {
        return jarFileUrl;
    }


    /**
     * @return the entry name, or <code>null</code>
     * if we are dealing with the complete Jar file.
     */
    public final String getEntryName() {
        return entryName;
    }


    /**
     * @return the Jar file.
     */
    public abstract JarFile getJarFile() throws IOException;


    /**
     * @return the {@link Manifest}
     * @throws IOException
     */
    public final Manifest getManifest() throws IOException {
        return getJarFile().getManifest();
    }


    /**
     * @return a {@link JarEntry} that corresponds to the entry name (if any).
     * @exception IOException if an I/O error has occurred.
     */
    public final JarEntry getJarEntry() throws IOException {
        return getJarFile().getJarEntry(entryName);
    }


    /**
     * @return the entry's attributes.
     */
    public final Attributes getAttributes() throws IOException {
        JarEntry e = getJarEntry();
        // Returns null when the jar has no entry of that name.
        return e != null ? e.getAttributes() : null;
    }


    /**
     * @return the main attributes.
     */
    public final Attributes getMainAttributes() throws IOException {
        Manifest m = getManifest();
        // Returns null when the jar has no manifest.
        return m != null ? m.getMainAttributes() : null;
    }


    /**
     * @return the entry contents' {@link Certificate}
     * @exception IOException if an I/O error has occurred.
     */
    public final Certificate[] getCertificates() throws IOException {
        JarEntry e = getJarEntry();
        return e != null ? e.getCertificates() : null;
    }
}
