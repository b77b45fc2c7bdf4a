package com.zendatec.common;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Principal;
import java.security.ProtectionDomain;
import java.security.SecureClassLoader;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * A class loader which loads classes dynamically from a JAR file.
 */
public class JarClassLoader extends SecureClassLoader {
    //
    // Keeps weak references to the loaded jar files, keyed by name.
    //----------------------------------------------------------
    private static final HashMap<String, WeakReference<JarFile>> jarCache;


    static {
        // This cache is static and shared by every loader, keyed by canonical path or memjar name.
        jarCache = new HashMap<>();
    }


    public static void addJar(JarFile jarFile) {
        String key = jarFile.getName();
        // Disk jars are keyed by canonical path, so different spellings of one path share an
        // entry. Memory jar names already hold a unique id.
        if( !(jarFile instanceof MemoryJarFile) ) {
            File f = new File(key);
            try {
                key = f.getCanonicalPath();
            } catch (IOException e) {
                key = f.getAbsolutePath();
            }
        }

        synchronized (jarCache) {
            // Cleared references are purged on every add. A later jar with the same key replaces
            // the earlier one.
            for(Iterator<WeakReference<JarFile>> i = jarCache.values().iterator(); i.hasNext() ; ) {
                if( i.next().get() == null ) i.remove();
            }
            jarCache.put(key, new WeakReference<>(jarFile));
        }
    }

    
    public static JarFile getJar(String jarFileUrl) {
        String key = jarFileUrl;
        // This must follow addJar's key rules; the "memjar:/" prefix matches MemoryJarFile names.
        if( !jarFileUrl.startsWith("memjar:/") ) {
            File f = new File(jarFileUrl);
            try {
                key = f.getCanonicalPath();
            } catch (IOException e) {
                key = f.getAbsolutePath();
            }
        }

        JarFile jarFile = null;
        synchronized (jarCache) {
            // Note: since we are caching instances of JarFile (@see addJar) we
            // don't need to extract a URL and then extract the underlying file
            // to read and open it.
            WeakReference<JarFile> ref = jarCache.get(key);
            if (ref != null) {
                jarFile = ref.get();
                // A cleared reference is dropped, so the lookup returns null.
                if( jarFile == null ) jarCache.remove(key);
            }
        }
        return jarFile;
    }
    //----------------------------------------------------------
    //
    // End of the jar file cache
    ///////////////////////////////////////////////////////////////////////////



    private final JarFile              jarFile;         // the jar file
    private final URL                  jarUrl;          // the jar file URL
    private       CodeSource           codeSource;
    private final PermissionCollection permissions;     // the policy permissions
    private       Principal[]          signers;


    /**
     * Create a new JarClassLoader for the specified jar file
     * and immediately cache it for future references.
     * @param jarFile IJarFile
     * @param parent ClassLoader
     * @throws IOException if there is a problem with the open of JarFile
     */
    public JarClassLoader(IJarFile jarFile, ClassLoader parent) throws IOException {
        super(parent);
        // Classes from the jar receive the permissions of the domain that loaded this loader
        // class.
        permissions = getClass().getProtectionDomain().getPermissions();
        // The argument must also be a JarFile, or this cast throws ClassCastException.
        this.jarFile = (JarFile) jarFile;
        jarUrl = jarFile.getURL();
        // Packages are defined before the jar is cached and before any class is loaded.
        definePackages();
        addJar(this.jarFile);
    }
  

    /**
     * Defines a package for every directory entry of the jar file.
     */
    private void definePackages() {
        for(Enumeration<?> en = jarFile.entries(); en.hasMoreElements(); ) {
            ZipEntry zipEntry = (ZipEntry) en.nextElement();
            if( !zipEntry.isDirectory() ) continue;
            String packageName = zipEntry.getName();
            // The trailing slash matches manifest section names such as "com/x/". The package
            // itself is defined with the dotted name.
            if( !packageName.endsWith("/") ) packageName +='/';
            String dottedName = packageName.substring(0, packageName.length() - 1).replace('/', '.');
            if( getPackage(dottedName) == null ) {
                //--- Define a package
                // Since we are using the same class loader
                // we'll read the meta information, much
                // like the package loader does.
                //-----------------------------------------------
                String
                    specTitle    = null,
                    specVersion  = null,
                    specVendor   = null,
                    implTitle    = null,
                    implVersion  = null,
                    implVendor   = null,
                    sealed       = null;

                URL    sealBase  = null;
                Object spec      = null;

                try {
                    Manifest manifest = jarFile.getManifest();
                    if( manifest != null ) {
                        // If defined, use it, else, use
                        // the main attributes.
                        Attributes attributes=manifest.getAttributes(packageName);
                        if( attributes != null ) {
                            specTitle   = attributes.getValue(Attributes.Name.SPECIFICATION_TITLE);
                            specVersion = attributes.getValue(Attributes.Name.SPECIFICATION_VERSION);
                            specVendor  = attributes.getValue(Attributes.Name.SPECIFICATION_VENDOR);
                            implTitle   = attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
                            implVersion = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
                            implVendor  = attributes.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
                            sealed      = attributes.getValue(Attributes.Name.SEALED);
                        }
                        attributes=manifest.getMainAttributes();
                        if( attributes != null ) {
                            if( specTitle   == null ) specTitle   = attributes.getValue(Attributes.Name.SPECIFICATION_TITLE);
                            if( specVersion == null ) specVersion = attributes.getValue(Attributes.Name.SPECIFICATION_VERSION);
                            if( specVendor  == null ) specVendor  = attributes.getValue(Attributes.Name.SPECIFICATION_VENDOR);
                            if( implTitle   == null ) implTitle   = attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
                            if( implVersion == null ) implVersion = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
                            if( implVendor  == null ) implVendor  = attributes.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
                            if( sealed      == null ) sealed      = attributes.getValue(Attributes.Name.SEALED);
                        }
                        // A sealed package is sealed against the jar's URL.
                        if( "true".equalsIgnoreCase(sealed) ) sealBase = jarUrl;
                    }
                } catch( IOException ignored ){ }
                super.definePackage(dottedName,
                    specTitle, specVersion, specVendor,
                    implTitle, implVersion, implVendor, sealBase);
            }
        }
    }


    /**
     * Finds and loads the class with the specified name, first through
     * the parent class loader, then from this class' jar file.
     * @param className the name of the class
     * @return the resulting class
     */
    @Override
    @SuppressWarnings("unchecked")
    protected Class<?> findClass(String className) throws ClassNotFoundException {
        Class cls=null;

        //
        // First try having the parent class loader to attempt loading.
        //------------------------------------------------------------
        try {
            // The parent is asked first. Its ClassNotFoundException falls through to the jar
            // lookup.
            cls = getParent().loadClass(className);
            if (cls != null) return cls;
        }
        catch(ClassNotFoundException ignored){}

        //
        // Get an entry for a given file name
        //------------------------------------------------------------
        String classFileName = className.replace('.', '/') + ".class";
        JarEntry jarEntry = jarFile.getJarEntry(classFileName);
        byte[] data;

        if( jarEntry != null ) { // found it!
            data = null;
            // Memory jars hand out held bytes directly. Other jars, or a null result, fall back to
            // reading the stream.
            if( jarFile instanceof IJarFile ) data = ((IJarFile)jarFile).getEntryData(jarEntry);
            if( data == null ) {
                InputStream is = null;
                try {
                    is = new BufferedInputStream(jarFile.getInputStream(jarEntry));
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // Copies until read returns -1.
                    for(int r ; (r = is.read(buffer)) >= 0; ) {
                        baos.write(buffer, 0, r);
                    }
                    data = baos.toByteArray();
                }
                catch(Exception ignored){ }
                finally {
                    if( is != null ) try { is.close(); }catch(IOException ignored){}
                }
            }

            if( data != null ) {
                //
                // Create a protection domain from a codesource and set of
                // permissions. The codesource is constructed out of the jar
                // URL and the certificates for that entry. If the JAR file is
                // signed, then the entry certificate is returned.
                //----------------------------------------------------------------
                if( codeSource == null ) {
                    Certificate[] certificates=jarEntry.getCertificates();
                    codeSource = new CodeSource(jarUrl, certificates);
                    if( signers == null ) {
                        ArrayList<Principal> signers=new ArrayList<>();
                        if( certificates != null ) {
                            for(Certificate cert : certificates)
                                try { signers.add(((X509Certificate) cert).getSubjectX500Principal()); }
                                catch(Exception ignored){ }
                        }
                        this.signers = signers.toArray(new Principal[signers.size()]);
                    }
                }
                // Build the protection domain.
                ProtectionDomain pd = new ProtectionDomain(codeSource, permissions, this, signers);
                cls = defineClass(className, data, 0, data.length, pd);
            }
        }
        // Reached when the entry is absent or its bytes could not be read.
        if( cls == null ) throw new ClassNotFoundException(className + ", in Jar file URL " + jarUrl);
        return cls;
    }


    /**
     * Finds the resource with the specified name.
     * @param resourceName the resource name.
     * @return the {@link URL} object.
     */
    @Override
    public URL findResource(String resourceName) {
        ZipEntry jarEntry = jarFile.getEntry(resourceName);
        // The jar must be an IJarFile. Its own handler builds the URL, so the URL resolves back
        // into this jar.
        return jarEntry != null ? ((IJarFile)jarFile).getURL(jarEntry) : null;
    }


    /**
     * Implements {@link ClassLoader#findResources}
     * @param name a resource name.
     * @return the enumeration resource objects.
     * @throws java.io.IOException if an I/O error has occurred.
     */
    @Override
    public Enumeration<URL> findResources(String name) throws IOException {
        // A single jar yields at most one URL.
        Vector<URL> V=new Vector<>();
        URL url=findResource(name);
        if( url != null ) V.add(url);
        return V.elements();
    }


    /**
     * @see java.lang.ClassLoader#getResourceAsStream(java.lang.String)
     */
    @Override
    public InputStream getResourceAsStream(String name) {
        ZipEntry ze = jarFile.getEntry(name);
        if( ze != null ) try {
            // A read failure returns null, the same as a missing resource.
            return jarFile.getInputStream(ze);
        } catch (IOException e) {
        }
        return null;
    }
}
