package se.zenmelia.phantom.common;

import com.zendatec.common.JarClassLoader;
import com.zendatec.common.MemoryJarFile;
import com.zendatec.common.NpJarFile;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Insets;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.crypto.Cipher;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Static helpers for string and byte conversion, byte array search, class path loading, XML, host
 * addresses and version parsing. The program name fields and the cached directory and host names
 * are process-wide mutable state.
 */
public class Utilities
{

    /**
     * Fixed "8859_1" string byte array decoder/encoder string name, or "ISO Latin-1".
     */
    public static final String DEFAULT_ISO_CODE_PAGE = "8859_1";

    /**
     * Insets with all values 0;
     */
    public static final Insets INSETS_0 = new Insets(0,0,0,0);

    /**
     * The System Property "line.separator" value of, or replaced by, "\n" in case it is null or can't be retrieved.
     */
    public static final String LINE_SEPARATOR;

    /**
     * If this "is verbose" flag is true.
     */
    public static boolean isVerbose = false;

    /**
     * The version string, "<version> (Build <build number>)".
     */
    private static final String VERSION = "6.90 (Build 6975)";

    /**
     * Cached only after a successful lookup, so a failed lookup is retried on the next call. It is
     * read and written without synchronization.
     */
    private static String userPrivateDirectory;

    /**
     * A Tool flag that will be "true" if Fxtool is used otherwise it is "false" that means it is used by ZendaTec.
     */
    public static boolean isFxtool = false;

    /**
     * Constant for the program name, e.g. one of "ZendaTec" and "fxtool".
     */
    public static String PROGRAM_NAME
                             = "ZendaTec";

    /**
     * Constant for the program upper case name, one of "ZENDATEC" and "FXTOOL".
     */
    public static String PROGRAM_NAME_UPPER
                             = "ZENDATEC";

    /**
     * Constant for the program client name, "ZendaTec Client", or "fxtool client".
     */
    public static String PROGRAM_NAME_CLIENT
                             = "ZendaTec Client";

    /**
     * Constant for the program server name, "ZendaTec Server", or "fxtool server".
     */
    public static String PROGRAM_NAME_SERVER
                             = "ZendaTec Server";

    /**
     * Constant for the program editor name, "ZendaTec Editor", or "fxtool editor".
     */
    public static String PROGRAM_NAME_EDITOR
                             = "ZendaTec Editor";

    /**
     * Constant for the domain name.
     */
    public static String PROGRAM_DOMAIN
                             = "product.example";

    /**
     * System.getProperty can throw a SecurityException. In that case, or when the property is
     * null, LINE_SEPARATOR falls back to "\n".
     */
    static
    {
        String lineSeparator = null;
        try
        {
            lineSeparator = System.getProperty("line.separator");
        }
        catch(Throwable t)
        {
        }
        LINE_SEPARATOR = lineSeparator != null ? lineSeparator : "\n";
    }

    /**
     * Created lazily by getDefaultTransformerFactory and then shared by every caller.
     */
    private static TransformerFactory defaultTransformerFactory;

    /**
     * Returns the stack trace string of, and if any, the wrapped exceptions of, the specified throwable object.
     * @param t        The throwable object of which to return the stack trace.
     * @return         The stack trace string of the specified throwable object.
     */
    public static String getStackTrace(Throwable t)
    {
        // A StackOverflowError yields only its toString(), so its possibly very deep trace is
        // never printed.
        if(t instanceof StackOverflowError)
        {
            return(t.toString());
        }

        try
        {
            StringWriter swr = new StringWriter();
            PrintWriter pwr = new PrintWriter(swr);
            t.printStackTrace(pwr);
            // Tracks the throwables already printed, so a cause chain that loops back on itself
            // ends instead of running forever.
            Set<Throwable> set = new HashSet<Throwable>();
            set.add(t);
            for(Throwable cause = t.getCause(); cause != null && !set.contains(cause); cause = cause.getCause())
            {
                set.add(cause);
                // A StackOverflowError cause still goes into the set but is skipped entirely,
                // without even a "Caused by:" line.
                if(!(cause instanceof StackOverflowError))
                {
                    pwr.print("Caused by: ");
                    cause.printStackTrace(pwr);
                }
            }
            return(swr.toString());
        }
        catch(Throwable t2)
        {
        }
        // Reached only when printing the trace failed. The plain toString() is then returned.
        return(t.toString());
    }

    /**
     * Creates a String, new String(bytes, "8859_1")", from an "8859_1" byte array (ISO Latin-1).
     * @param bytes         The bytes to convert to a new String object.
     * @return              The new String object of the bytes in the byte array, "8859_1" encoded.
     * @throws InternalError If any exception occurs when creating the new String.
     */
    public static final String createString(byte[] bytes)
        throws InternalError
    {
        try
        {
            return(new String(bytes, DEFAULT_ISO_CODE_PAGE));
        }
        catch(Exception e)
        {
            throw(new InternalError(e.toString()));
        }
    }

    /**
     * Creates a String, new String(bytes, offset, length, "8859_1"), from an "8859_1" byte array (ISO Latin-1).
     * @param bytes         The bytes to convert to a new String object.
     * @param offset        The start offset of the bytes to convert.
     * @param length        The number of bytes to convert.
     * @return              The new String object of the bytes in the byte array, "8859_1" encoded.
     * @throws InternalError If any exception occurs when creating the new String.
     */
    public static final String createString(byte[] bytes, int offset, int length)
        throws InternalError
    {
        try
        {
            // Out-of-range offset or length also surfaces as an InternalError, not as an
            // IndexOutOfBoundsException.
            return(new String(bytes, offset, length, DEFAULT_ISO_CODE_PAGE));
        }
        catch(Exception e)
        {
            throw(new InternalError(e.toString()));
        }
    }

    /**
     * Returns a new byte array, "8859_1" encoded "getBytes(String.getBytes("8859_1")", from an "8859_1" String (ISO Latin-1).
     * @param string        The string of which to fill in the bytes into a new byte array.
     * @return              A new instance of the byte array that contains, "8859_1" encoded, the specified String.
     * @throws InternalError If any exception occurs when converting the string to byte[].
     */
    public static final byte[] getBytes(String string)
        throws InternalError
    {
        try
        {
            return(string.getBytes(DEFAULT_ISO_CODE_PAGE));
        }
        catch(Exception e)
        {
            throw(new InternalError(e.toString()));
        }
    }

    /**
     * Returns the user private directory, e.g. ${user.home}/.ZendaTec6/, or null if it can't be found.
     * @return              The user private directory, e.g.
     *                      "/Users/<username>/.ZendaTec6/".
     */
    public static String getUserPrivateDirectory()
    {
        // Messages are printed only on the first successful call, because later calls return the
        // cached value.
        return(getUserPrivateDirectory(true));
    }

    /**
     * Returns the user private directory, e.g. ${user.home}/.ZendaTec6/, or null if it can't be found.
     * @param isVerbose     The flag that is true indicates that info messages will be printed to standard output.
     * @return              The user private directory, e.g. "/Users/<username>/.ZendaTec6/".
     */
    public static String getUserPrivateDirectory(boolean isVerbose)
    {
        // The isVerbose argument has no effect once a directory has been cached.
        if(userPrivateDirectory != null)
        {
            return(userPrivateDirectory);
        }
        String dir = null;
        String systemProperty = "user.home";
        try
        {
            // A null "user.home" throws a NullPointerException on the next line. The catch below
            // then reports that property and returns null.
            dir = System.getProperty("user.home");
            // Some platforms report the home directory wrapped in double quotes, and those quotes
            // are removed here.
            if(dir.startsWith("\"") && dir.endsWith("\""))
            {
                dir = dir.substring(1, dir.length()-1);
            }
            dir += File.separator;
            systemProperty = "user.name";
            String userName = System.getProperty("user.name");
            // The user name is appended only if the home path does not already end with it. For
            // example, "<home>/<user>" stays as is, while "<home>" becomes "<home>/<user>/".
            if(userName != null && userName.length() > 0 && !dir.endsWith(userName + File.separator))
            {
                dir += userName + File.separator;
            }
            // The suffix is the first character of VERSION, or the second one if VERSION starts
            // with "$". "6.90 (Build 6975)" gives ".ZendaTec6/". initFxtool must run before this
            // line, because PROGRAM_NAME is baked into the cached path.
            userPrivateDirectory = dir = dir + '.' + PROGRAM_NAME + VERSION.charAt("$".equals(VERSION.substring(0, 1)) ? 1 : 0) + File.separator;
            if(isVerbose)
            {
                System.out.println("User private directory is " + dir);
            }

            File file = new File(dir);
            if(!file.exists())
            {
                // A failure to create the directory is only reported. The path is still cached and
                // returned.
                if(file.mkdirs())
                {
                    if(isVerbose)
                    {
                        System.out.println("Directory " + dir + " created");
                    }
                }
                else
                {
                    System.err.println("Directory " + dir + " couldn't be created");
                }
            }
        }
        catch(Throwable e)
        {
            System.err.println("The System Property " + systemProperty + " couldn't be retrieved: " + getStackTrace(e));
            dir = null;
        }
        return(dir);
    }

    /**
     * Sets the tool tip text of all JComponent children of the specified component,
     * recursively through all component levels.
     * @param component     The component of which to set the tool tip text of its children.
     * @param toolTipText   The tool tip text to set.
     */
    public static void setToolTipText(JComponent component, String toolTipText)
    {
        // With an empty exception list, every JComponent below the given component is changed. The
        // component itself is not changed.
        setToolTipText(component, new ArrayList<JComponent>(), toolTipText);
    }

    /**
     * Sets the tool tip text of all JComponent children of the specified component,
     * recursively through all component levels.
     * @param component     The component of which to set the tool tip text of its children.
     * @param exceptionList The exception list of JComponent that are not affected.
     * @param toolTipText   The tool tip text to set.
     */
    public static void setToolTipText(JComponent component, ArrayList<JComponent> exceptionList, String toolTipText)
    {
        Component[] components = component.getComponents();
        if(components != null)
        {
            for(Component comp : components)
            {
                if(comp instanceof JComponent)
                {
                    JComponent panel = (JComponent)comp;
                    // An excluded component keeps its tool tip, and so does its whole subtree,
                    // because the recursion stops there. A null list excludes nothing.
                    if(exceptionList == null || !exceptionList.contains(comp))
                    {
                        panel.setToolTipText(toolTipText);
                        setToolTipText(panel, exceptionList, toolTipText);
                    }
                }
            }
        }
    }

    /**
     * Replaces "<" with "&lt;", "\n" with "<br>" and "\t" with "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
     * in the specified String. Use this method to convert a String to HTML String.
     * @param text              The String to convert to HTML format.
     * @return                  The String in HTML format.
     */
    public static String getHTMLString(String text)
    {
        // "<" must be escaped before "\n" becomes "<br>", otherwise the inserted tags would be
        // escaped too. For example, "a<b\n" becomes "a&lt;b<br>". "&" and ">" are left as they
        // are, and each tab becomes six &nbsp; (36 characters).
        return text.replace("<".subSequence(0, 1), "&lt;".subSequence(0, 4)).
            replace("\n".subSequence(0, 1), "<br>".subSequence(0, 4)).
            replace("\t".subSequence(0, 1), "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;".subSequence(0, 36));
    }

    /**
     * Creates a Class Loader, URLClassLoader, from the specified system Class Path and parent Class Loader.
     * @param classPath         The system Class Path to create the class loader from, where path entries can be a directory,
     *                          or a Jar or Zip file, separated with ',' or ';'.
     * @param isFile            Not in use...
     * @param parent            The parent class loader of the created class loader, or null if the system class loader is used.
     * @return                  The class loader that is created from the specified Class Path and parent class loader,
     *                          or null if a security exception occurs.
     * @throws MalformedURLException If a class path entry is malformed, not found or fails to load.
     */
    public static URLClassLoader createClassLoader(String classPath, boolean isFile, ClassLoader parent)
        throws MalformedURLException
    {
        // Passes no StringBuilder, so the list of parsed entries is discarded.
        return(createClassLoader(classPath, isFile, parent, null));
    }

    /**
     * Creates a Class Loader, URLClassLoader, from the specified system Class Path and parent Class Loader.
     * @param classPath         The system Class Path to create the class loader from, where path entries can be a directory,
     *                          or a Jar or Zip file, separated with ',' or ';'.
     * @param isFile            Not in use...
     * @param parent            The parent class loader of the created class loader, or null if the system class loader is used.
     * @param classPathAdded    A StringBuilder to which the parsed and added class path entries are appended ';' separated,
     *                          or null if not needed.
     * @return                  The class loader that is created from the specified Class Path and parent class loader,
     *                          or null if a security exception occurs.
     * @throws MalformedURLException If a class path entry is malformed, not found or fails to load.
     */
    public static URLClassLoader createClassLoader(String classPath, boolean isFile, ClassLoader parent, StringBuilder classPathAdded)
        throws MalformedURLException
    {
        // A null classPath throws a NullPointerException here, before any wrapping into a
        // MalformedURLException.
        classPath = classPath.trim();
        if(classPathAdded == null)
        {
            classPathAdded = new StringBuilder();
        }
        if(parent == null)
        {
            parent = ClassLoader.getSystemClassLoader();
        }

        // The canonical current directory, with forward slashes and a trailing "/". It is used
        // below to record added entries relative to it, for example "/work/" turns
        // "/work/lib/a.jar" into "lib/a.jar".
        String cwdPrefix = null;
        File cwd = new File(".");
        try
        {
            cwd = cwd.getCanonicalFile();
        }
        catch(IOException e)
        {
            cwd = cwd.getAbsoluteFile();
        }
        cwdPrefix = cwd.getPath().replace('\\', '/');
        if(!cwdPrefix.endsWith("/"))
        {
            cwdPrefix += '/';
        }

        try
        {
            // A LinkedHashSet keeps the class path order and drops a URL that is listed twice.
            Set<URL> urls = new LinkedHashSet<URL>();

            // Both ',' and ';' separate entries, and empty tokens between adjacent separators are
            // skipped.
            StringTokenizer st = new StringTokenizer(classPath, ",;", false);

            /*
             * Each classpath entry must be a directory, a Jar or Zip file, or a Jar file followed
             * by "!/" and a directory entry or a JAR-in-JAR file entry within that Jar file.
             */
            for(String cpEntry; st.hasMoreTokens();)
            {
                String rawClassPathEntry = cpEntry = st.nextToken().trim();
                /*
                 * Convert back slashes to slashes, and
                 * then replace duplicated slashes with one single slash.
                 */
                cpEntry = cpEntry.replace('\\', '/');
                // The check runs after backslashes are converted, so both "//server/x" and
                // "\\server\x" are rejected.
                if(cpEntry.startsWith("//"))
                {
                    throw(new MalformedURLException("Classpath entry \"" + rawClassPathEntry + "\" referencing a server path is not allowed"));
                }
                // One replace pass turns "///" into "//", so the loop repeats until no doubled
                // slash remains: "a///b" becomes "a//b" and then "a/b". Index 0 cannot match,
                // because a leading "//" was rejected above.
                while(cpEntry.indexOf("//") > 0)
                {
                    cpEntry = cpEntry.replace("//", "/");
                }

                URL url = null;

                /*
                 * Split the entry at the separator "!/" into the Jar, or Zip, file
                 * preceding it and the entry within that file succeeding it.
                 */
                String jarFile, jarEntry;
                // The split happens at the first "!/" only. The part after it is parsed again
                // further down.
                int npjeIndex = cpEntry.indexOf("!/");
                if(npjeIndex < 0)
                {
                    jarFile = cpEntry;
                    jarEntry = "";
                }
                else
                {
                    jarFile = cpEntry.substring(0, npjeIndex);
                    jarEntry = cpEntry.substring(npjeIndex + (npjeIndex < 0 ? 0 : 2));
                }
                File pathFile = new File(jarFile);
                try
                {
                    pathFile = pathFile.getCanonicalFile();
                }
                catch(IOException e)
                {
                    pathFile = pathFile.getAbsoluteFile();
                }

                boolean isDirectory, isJar, isZip;
                // Jar and Zip are recognized by file extension, in any letter case, of the part
                // before "!/", not by the file content.
                String path = jarFile.toLowerCase();
                isDirectory = pathFile.isDirectory();
                isJar = path.endsWith(".jar");
                isZip = path.endsWith(".zip");

                if(npjeIndex < 0)
                {
                    if(isDirectory)
                    {
                        url = pathFile.toURI().toURL();
                    }
                    else
                    {
                        /*
                         * Without "!/" the entry must be a JAR, or Zip, file.
                         */
                        if(isJar || isZip)
                        {
                            try
                            {
                                // Without "!/", the URL is the root of the Jar or Zip file. Any
                                // I/O failure is turned into a MalformedURLException that keeps
                                // the cause.
                                NpJarFile npjf = NpJarFile.getNpJarFile(pathFile);
                                url = npjf.getURL("");
                            }
                            catch(IOException e)
                            {
                                MalformedURLException mue = new MalformedURLException("Classpath entry \"" + cpEntry + "\" file failed to load: " + e);
                                mue.initCause(e);
                                throw(mue);
                            }
                        }
                        else
                        {
                            throw(new MalformedURLException("Classpath entry \"" + cpEntry + "\" is not referring to a Jar or Zip file, not a directory: " + pathFile.getPath()));
                        }
                    }
                }

                /*
                 * Else if "!/" is specified, the file must be a Jar file, not a directory...
                 */
                else
                {
                    // Unlike the plain case, "!/" requires an existing file with a .jar or .zip
                    // extension.
                    if(isDirectory)
                    {
                        throw(new MalformedURLException("Classpath entry \"" + cpEntry + "\" is illegal for this directory: " + pathFile.getPath()));
                    }
                    else
                    {
                        if(!pathFile.isFile())
                        {
                            throw(new MalformedURLException("Classpath entry \"" + cpEntry + "\" is not found, file: " + pathFile.getPath()));
                        }
                        else if(!isJar && !isZip)
                        {
                            throw(new MalformedURLException("Classpath entry \"" + cpEntry + "\" is not a Jar or Zip file: " + pathFile.getPath()));
                        }
                        else
                        {
                            try
                            {
                                NpJarFile npf = NpJarFile.getNpJarFile(pathFile);

                                url = npf.getURL("");
                                if(npjeIndex >= 0)
                                {
                                    /*
                                     * The entry part after the first "!/".
                                     */
                                    jarEntry = cpEntry.substring(npjeIndex + 2);
                                    int nestedIndex = jarEntry.indexOf("!/");
                                    // "x.jar!/y.jar!/dir" names a directory in a JAR-in-JAR file.
                                    if(nestedIndex < 0 || jarEntry.substring(0, nestedIndex).toLowerCase().endsWith(".jar"))
                                    {
                                        // An inner entry that does not end in ".jar" is treated as
                                        // a directory within the outer file.
                                        if(nestedIndex < 0 && !jarEntry.toLowerCase().endsWith(".jar"))
                                        {
                                            /*
                                             * A directory entry within the Jar file,
                                             * or the root of the Jar file.
                                             */
                                            if(!jarEntry.endsWith("/"))
                                            {
                                                // Jar directory entries are named with a trailing
                                                // "/", so "x.jar!/bin" is looked up as "bin/".
                                                jarEntry += '/';
                                            }
                                            // "x.jar!/" denotes the root, so nothing beyond the
                                            // file path is recorded.
                                            if(jarEntry.equals("/"))
                                            {
                                                url = npf.getURL("");
                                                jarEntry = "";
                                            }
                                            else
                                            {
                                                JarEntry je = npf.getJarEntry(jarEntry);
                                                if(je == null)
                                                {
                                                    throw(new MalformedURLException("Classpath entry \"" + cpEntry + "\" references the JAR file " + pathFile.getPath() + " and the directory specification \"" + jarEntry + "\" is not found"));
                                                }
                                                else
                                                {
                                                    url = npf.getURL(je);
                                                    // The recorded suffix becomes "!/bin/" for the
                                                    // example above.
                                                    jarEntry = "!/" + je.getName();
                                                }
                                            }
                                        }
                                        else
                                        {
                                            String jarInJarName;
                                            if(nestedIndex < 0)
                                            {
                                                jarInJarName = jarEntry;
                                                jarEntry = "";
                                            }
                                            else
                                            {
                                                jarInJarName = jarEntry.substring(0, nestedIndex);
                                                jarEntry = jarEntry.substring(nestedIndex + 2);
                                            }

                                            JarEntry je = npf.getJarEntry(jarInJarName);
                                            if(je == null)
                                            {
                                                throw(new MalformedURLException("Classpath entry \"" + cpEntry + "\" references the JAR file " + pathFile.getPath() + " and the JAR-in-JAR file " + jarInJarName + " that is not found"));
                                            }
                                            else
                                            {
                                                // The inner Jar is read completely into memory from
                                                // the outer Jar entry.
                                                try(JarInputStream jis = new JarInputStream(npf.getInputStream(je)))
                                                {
                                                    /*
                                                     * Now create the Jar file of the Jar-in-JAR file.
                                                     */
                                                    try(MemoryJarFile jar = MemoryJarFile.createJarFile(jis))
                                                    {
                                                        /*
                                                         * The Jar entry is either an entire Jar file,
                                                         * or a directory entry in the JAR file.
                                                         */
                                                        if(!jarEntry.endsWith("/"))
                                                        {
                                                            jarEntry += '/';
                                                        }
                                                        String pathString = "!/" + jarInJarName;
                                                        // An inner Jar named without a further directory is
                                                        // used from its root. The recorded suffix is then
                                                        // "!/<inner>.jar!/".
                                                        if(jarEntry.equals("/"))
                                                        {
                                                            url = jar.getURL("");
                                                            jarEntry = pathString + "!/";
                                                        }
                                                        else
                                                        {
                                                            JarEntry dirEntry = jar.getJarEntry(jarEntry);
                                                            if(dirEntry == null)
                                                            {
                                                                throw(new MalformedURLException("Classpath entry \"" + cpEntry + "\" references the JAR file " + pathFile.getPath() + pathString + " but the directory entry is not found: " + jarEntry));
                                                            }
                                                            // A name that exists but is a file, not a directory,
                                                            // is rejected.
                                                            if(!dirEntry.isDirectory())
                                                            {
                                                                throw(new MalformedURLException("Classpath entry \"" + cpEntry + "\" references the JAR file " + pathFile.getPath() + pathString + " but must refer to a directory entry: " + jarEntry));
                                                            }
                                                            url = jar.getURL(dirEntry);
                                                            jarEntry = pathString + "!/" + jarEntry;
                                                        }
                                                        /*
                                                         * Name and register the in-memory Jar file, and load its
                                                         * classes with a JarClassLoader that becomes the parent.
                                                         */
                                                        jar.setName(pathFile.getPath() + jarEntry);
                                                        // The in-memory Jar gets its own JarClassLoader.
                                                        // That loader wraps the previous parent, so each
                                                        // further Jar-in-Jar entry chains onto the one
                                                        // before. The final URLClassLoader delegates to the
                                                        // last loader in this chain.
                                                        JarClassLoader.addJar(jar);
                                                        parent = new JarClassLoader(jar, parent);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            catch(IOException e)
                            {
                                MalformedURLException mue = new MalformedURLException("Classpath entry \"" + cpEntry + "\" file failed to load: " + e);
                                mue.initCause(e);
                                throw(mue);
                            }
                        }
                    }
                } // npjeIndex

                // A duplicate URL is neither added again nor recorded again in classPathAdded.
                if(urls.add(url))
                {
                    /*
                     * Record the new entry relative to the current directory.
                     */
                    String entryPath;
                    // The current directory itself is recorded as ".". Other paths under it lose
                    // the cwdPrefix, and paths elsewhere stay absolute.
                    if(pathFile.equals(cwd))
                    {
                        entryPath = ".";
                    }
                    else
                    {
                        entryPath = pathFile.getPath().replace('\\', '/');
                        if(entryPath.startsWith(cwdPrefix))
                        {
                            entryPath = entryPath.substring(cwdPrefix.length());
                        }
                    }
                    // Recorded entries are always joined with ';', whichever separator the input
                    // used.
                    if(classPathAdded.length() > 0)
                    {
                        classPathAdded.append(';');
                    }
                    classPathAdded.append(entryPath).append(jarEntry);
                } // (new url)
            } // processing of classpath entries
            /*
             * Create and return a URL Class Loader of the specified path.
             */
            URL[] urlArray = new URL[urls.size()];
            urlArray = urls.toArray(urlArray);
            // URLs keep the order of their first occurrence in the class path.
            return(new URLClassLoader(urlArray, parent));
        }
        catch(SecurityException e)
        {
            /*
             * Return no class loader as the application does not have permission
             * to access the specified class path, directory and/or jar/zip file(s).
             */
            return(null);
        }
        catch(MalformedURLException mue)
        {
            // Rethrown unchanged so that the Throwable handler below does not wrap it a second
            // time.
            throw(mue);
        }
        catch(Throwable t)
        {
            // Any other failure is reported with the input class path and with the entries parsed
            // so far.
            MalformedURLException mue = new MalformedURLException("Failed classpath \"" + classPath + "\", parsed classpath \"" + classPathAdded + ": "  + t);
            mue.initCause(t);
            throw(mue);
        }
    }

    /**
     * Disposes the specified internal frame.
     * @param internalFrame The javax.swing.JInternalFrame to dispose.
     */
    public static void disposeInternalFrame(final JInternalFrame internalFrame)
    {
        // Swing components must be touched only on the event dispatch thread.
        Runnable runnable = new Runnable() {
            @Override
            public void run()
            {
                JDesktopPane desktopPane = internalFrame.getDesktopPane();
                if(desktopPane != null)
                {
                    // Removes the frame before disposing of it, then repaints so the area it
                    // covered is redrawn.
                    desktopPane.remove(internalFrame);
                    internalFrame.dispose();
                    desktopPane.repaint();
                }
                else
                {
                    internalFrame.dispose();
                }
            }
        };
        // On the dispatch thread this runs synchronously. On any other thread the method returns
        // before the frame is disposed.
        if(EventQueue.isDispatchThread())
        {
            runnable.run();
        }
        else
        {
            EventQueue.invokeLater(runnable);
        }
    }

    /**
     * Returns a TransformerFactory instance with the "indent-number" attribute set to 2.
     * @return              A TransformerFactory instance with the "indent-number" attribute set to 2.
     */
    public static TransformerFactory getDefaultTransformerFactory()
    {
        // Not synchronized, so concurrent first calls may each build a factory. The last
        // assignment wins.
        if(defaultTransformerFactory == null)
        {
            TransformerFactory tf = TransformerFactory.newInstance();
            try
            {
                // Factories that do not know "indent-number" throw here, and they are then used
                // without it.
                tf.setAttribute("indent-number", 2);
            }
            catch(Throwable e)
            {
                //No can do.
            }
            defaultTransformerFactory = tf;
        }
        return(defaultTransformerFactory);
    }

    /**
     * Creates a default Transformer object with Transformer properties UTF-8 encoded
     * standalone xml document with the indent amount set to 2 if indentation is applicable.
     * @return              The default Transformer object with UTF-8 encoding and indentation attributes
     *                      xml/indent/standalone and xalan/indent-amount set, where the latter
     *                      is ignored in case it isn't supported.
     * @throws TransformerConfigurationException A JAXP Transformer could not be created.
     */
    public static Transformer createDefaultTransformer()
        throws TransformerConfigurationException
    {
        Transformer t = getDefaultTransformerFactory().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        t.setOutputProperty(OutputKeys.METHOD, "xml");
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty(OutputKeys.STANDALONE, "true");
        try
        {
            // This key is specific to Xalan. Transformers that reject it keep their own
            // indentation amount.
            t.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
        }
        catch(Throwable x)
        {
            // Silently ignore.
        }
        return(t);
    }

    /**
     * Gets a byte array representation of a xml document/node of the default encoding UTF-8.
     * @param  document      The xml document to fill the byte array with.
     * @return               A new byte array that contains the specified xml document.
     * @throws TransformerException A JAXP Transformer could not be created or the transformation failed.
     */
    public static byte[] getBytes(Document document)
        throws TransformerException
    {
        Transformer t = createDefaultTransformer();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The bytes are UTF-8 encoded, unlike getBytes(String), which uses 8859_1.
        t.transform(new DOMSource(document), new StreamResult(outputStream));
        byte[] bytes = outputStream.toByteArray();
        return(bytes);
    }

    /**
     * Creates a JAXP document.
     * @return              A new empty namespace aware standalone document.
     * @throws InternalError A JAXP parser could not be located.
     */
    public static Document createDocument()
    {
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for documents that use element or attribute prefixes.
            dbf.setNamespaceAware(true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.newDocument();
            doc.setXmlStandalone(true);
            return(doc);
        }
        catch(FactoryConfigurationError e)
        {
            InternalError ie = new InternalError("Could not locate a factory class: " + e);
            try
            {
                // initCause throws if a cause is already set. The catch makes sure the
                // InternalError is thrown either way.
                ie.initCause(e);
            }
            catch(Throwable t)
            {
                // Silently ignore.
            }
            throw(ie);
        }
        catch(ParserConfigurationException e)
        {
            InternalError ie = new InternalError("Could not locate a JAXP parser: " + e);
            try
            {
                ie.initCause(e);
            }
            catch(Throwable t)
            {
                // Silently ignore.
            }
            throw ie;
        }
    }

    /**
     * Switches the program names and the domain to the fxtool variant
     * and sets the "isFxtool" flag.
     */
    public static void initFxtool()
    {
        // Changes global names read elsewhere, so this must run before anything reads them,
        // including the first getUserPrivateDirectory call.
        isFxtool = true;
        PROGRAM_NAME        = "fxtool";
        PROGRAM_NAME_UPPER  = "FXTOOL";
        PROGRAM_NAME_CLIENT = "fxtool client";
        PROGRAM_NAME_SERVER = "fxtool server";
        PROGRAM_NAME_EDITOR = "fxtool editor";
        PROGRAM_DOMAIN      =
                             "toolkit.example";
    }

    /**
     * Returns whether the name ends in ".jar" or ".zip" in any letter case. A null name throws a
     * NullPointerException.
     */
    public static boolean isJarOrZip(String file)
    {
        file = file.toUpperCase();
        return(file.endsWith(".JAR") || file.endsWith(".ZIP"));
    }


    /**
     * Returns whether string occurs in array at offset. A negative offset, or one that lets string
     * run past the end of array, gives false. An empty string matches at any offset from 0 to
     * array.length.
     */
    public static boolean startsWith(byte[] array, byte[] string, int offset)
    {
        int alen = array.length;
        int blen = string.length;
        if(offset >= 0)
        {
            if(offset + blen <= alen)
            {
                for(int ii=0; ii<blen;)
                {
                    if(array[offset++] != string[ii++])
                    {
                        return(false);
                    }
                }
                return(true);
            }
        }
        return(false);
    }

    /**
     * Returns whether this byte array starts with another byte array.
     */
    public static boolean startsWith(byte[] array, byte[] string)
    {
        return(startsWith(array, string, 0));
    }

    /**
     * Returns whether this byte array ends with another byte array.
     */
    public static boolean endsWith(byte[] array, byte[] string)
    {
        // A string longer than array makes the offset negative, which gives false.
        return(startsWith(array, string, array.length - string.length));
    }


    /**
     * A 31-based polynomial over unsigned byte values starting from 0, so {1, 2} gives 1*31+2 = 33
     * and an empty array gives 0. This differs from java.util.Arrays.hashCode.
     */
    public static int hashCode(byte[] array)
    {
        int hash = 0;
        for(int ii=0, len=array.length; ii<len; ii++)
        {
            hash = hash * 31 + (((int)array[ii]) & 0xFF);
        }
        return(hash);
    }


    /**
     * Returns the index within the source byte array of the first occurrence
     * of the target byte array, or -1 if it is not found.
     */
    public static int indexOf(byte[] source, byte[] target)
    {
        return(indexOf(source, target, 0));
    }

    /**
     * Returns the index within the source byte array of the first occurrence
     * of the target byte array, searching forward from the specified index.
     * Returns -1 if the value is not found.
     */
    public static int indexOf(byte[] source, byte[] target, int fromIndex)
    {
        return(indexOfRange(source, 0, source.length,
                        target, 0, target.length, fromIndex));
    }

    /**
     * Finds the first occurrence of the target byte range within the source byte range.
     *
     * @param  source       The byte array to search in
     * @param  sourceOffset offset of the source string
     * @param  sourceCount  count of the source string
     * @param  target       The byte array to search for
     * @param  targetOffset offset of the target string
     * @param  targetCount  count of the target string
     * @param  fromIndex    The index to begin searching from
     * @return              If lookup object was found, the index in source byte
     *                      (relative to sourceOffset) of the first occurrence
     *                      of the lookup object; otherwise, -1.
     */
    private static int indexOfRange(byte[] source, int sourceOffset, int sourceCount,
                                    byte[] target, int targetOffset, int targetCount,
                                    int fromIndex)
    {
        // Same edge rules as String.indexOf. Starting past the end finds only an empty target, at
        // sourceCount.
        if (fromIndex >= sourceCount)
        {
            return(targetCount == 0 ? sourceCount : -1);
        }
        // A negative start is searched from 0.
        if (fromIndex < 0)
        {
            fromIndex = 0;
        }
        // An empty target matches at the start index.
        if (targetCount <= 0)
        {
            return(fromIndex);
        }

        byte first = target[targetOffset];
        // The last position where the whole target can still fit. For example, searching {3, 4} in
        // {1, 3, 4} gives max 1 and returns 1.
        int max = sourceOffset + (sourceCount - targetCount);

        for (int i = sourceOffset + fromIndex; i <= max; i++)
        {
            /* Look for first byte. */
            if (source[i] != first)
            {
                while (++i <= max && source[i] != first);
            }

            /* Found first byte, now look at the rest of the target */
            if (i <= max)
            {
                int j = i + 1;
                int end = j + targetCount - 1;
                // The loop ends either at the first mismatch or with j at end, meaning all
                // targetCount bytes matched.
                for (int k = targetOffset + 1; j < end && source[j] == target[k]; j++, k++);

                if (j == end)
                {
                    /* Found whole target. */
                    return(i - sourceOffset);
                }
            }
        }
        return(-1);
    }

    /**
     * Returns the index within the source byte array of the last occurrence
     * of the target byte array, or -1 if it is not found.
     */
    public static int lastIndexOf(byte[] source, byte[] target)
    {
        // Passing the full length as start lets the clamping below begin at the last position
        // where the target fits.
        return(lastIndexOf(source, target, source.length));
    }

    /**
     * Returns the index within the source byte array of the last occurrence
     * of the target byte array, searching backwards from the specified index.
     * Returns -1 if the value is not found.
     */
    public static int lastIndexOf(byte[] source, byte[] target, int fromIndex)
    {
        return(lastIndexOfRange(source, 0, source.length,
                        target, 0, target.length, fromIndex));
    }

    /**
     * Finds the last occurrence of the target byte range within the source byte range.
     *
     * @param  source       The byte array to search in
     * @param  sourceOffset offset of the source string
     * @param  sourceCount  count of the source string
     * @param  target       The byte array to search for
     * @param  targetOffset offset of the target string
     * @param  targetCount  count of the target string
     * @param  fromIndex    The index to begin searching from
     * @return              If lookup object was found, the index in source byte
     *                      (relative to sourceOffset) of the last occurrence
     *                      of the lookup object; otherwise, -1.
     */
    private static int lastIndexOfRange(byte[] source, int sourceOffset, int sourceCount,
                                        byte[] target, int targetOffset, int targetCount,
                                        int fromIndex)
    {
        // Same edge rules as String.lastIndexOf. A negative start never matches.
        if(fromIndex < 0)
        {
            return(-1);
        }

        // A start beyond the last position where the target fits is pulled back to that position.
        int rightIndex = sourceCount - targetCount;
        if(fromIndex > rightIndex)
        {
            fromIndex = rightIndex;
        }

        // An empty target matches at the clamped start.
        if(targetCount == 0)
        {
            return(fromIndex);
        }

        // The search runs backwards by the target's last byte, then compares the bytes before it.
        // For example, {1, 2} in {1, 2, 1, 2} matches byte 2 at index 3 and returns 2.
        int strLastIndex = targetOffset + targetCount - 1;
        byte strLastChar = target[strLastIndex];
        int min = sourceOffset + targetCount - 1;
        int i = min + fromIndex;

        startSearchForLastChar:
        while (true)
        {
            while (i >= min && source[i] != strLastChar)
            {
                i--;
            }
            if (i < min)
            {
                return(-1);
            }
            int j = i - 1;
            int start = j - (targetCount - 1);
            int k = strLastIndex - 1;

            while (j > start)
            {
                byte b1 = source[j--];
                byte b2 = target[k--];
                if (b1 != b2)
                {
                    i--;
                    continue startSearchForLastChar;
                }
            }
            // j has stopped one below the match start, hence the +1.
            return(start - sourceOffset + 1);
        }
    }

    /**
     * Hexadecimal String constant, "0123456789abcdef".
     */
    public static final String HEXES_S = "0123456789abcdef";

    /**
     * Hexadecimal char array constant, toCharArray() of {@link #HEXES_S}.
     */
    public static final char[] HEXES_CA = HEXES_S.toCharArray();

    /**
     * Returns a text hexadecimal representation of the specified byte array.
     * @param     bytes              The byte array to be converted into a hex String token.
     * @return                       The text String hexadecimal representation of specified byte array.
     */
    public static String toHex(byte[] bytes)
    {
        int length = bytes.length;
        final StringBuilder hex = new StringBuilder(2 * length);
        for(int ii=0; ii<length; ii++)
        {
            // Masking keeps negative bytes in range 0..255. Each byte gives two lowercase digits,
            // so {0x0f, (byte)0xa0} becomes "0fa0".
            int ib = bytes[ii] & 0xff;
            hex.append(HEXES_CA[ib >>> 4]).append(HEXES_CA[ib & 15]);
        }
        return(hex.toString());
    }

    /**
     * Determines the IP address of a host, given the host's name, using
     * InetAddress.getByName(host) and tracing the call if verbose.
     *
     * @param host          The host name to resolve.
     * @return              Resolved IP address of host.
     * @throws              UnknownHostException if no IP address for the host could be found.
     */
    public static InetAddress getByName(String host) throws UnknownHostException
    {
        if(isVerbose)
        {
            // A verbose trace brackets the lookup with "->" and "<-" and time stamps, so slow name
            // resolution shows up in the output.
            System.out.println("-> " + getTS() + " getByName " + host);
        }
        try
        {
            InetAddress addr = InetAddress.getByName(host);
            if(isVerbose)
            {
                System.out.println("<- " + getTS() + " getByName " + host + ": " + addr);
            }
            return(addr);
        }
        catch(UnknownHostException e)
        {
            if(isVerbose)
            {
                System.out.println("<- " + getTS() + " getByName " + host + ": UNKNOWN");
            }
            // The failure is rethrown after tracing, so callers see the same exception as from
            // InetAddress.
            throw(e);
        }
    }

    /**
     * Given the name of a host, returns an array of its IP addresses, using
     * InetAddress.getAllByName(host) and tracing the call if verbose.
     *
     * @param host          The named host to resolve.
     * @return              The IP addresses of the host.
     * @throws              UnknownHostException If no IP address for the host could be found.
     */
    public static InetAddress[] getAllByName(String host) throws UnknownHostException
    {
        if(isVerbose)
        {
            System.out.println("-> " + getTS() + " getAllByName " + host);
        }
        try
        {
            InetAddress[] addr = InetAddress.getAllByName(host);
            if(isVerbose)
            {
                StringBuilder names = new StringBuilder();
                // The addresses are joined only for the trace. The returned array is the one from
                // InetAddress.
                for(InetAddress a : addr)
                {
                    if(names.length() > 0)
                    {
                        names.append(", ");
                    }
                    names.append(a.toString());
                }
                System.out.println("<- " + getTS() + " getAllByName " + host + ": " + names);
            }
            return(addr);
        }
        catch(UnknownHostException e)
        {
            if(isVerbose)
            {
                System.out.println("<- " + getTS() + " getAllByName " + host + ": UNKNOWN");
            }
            throw(e);
        }
    }

    /**
     * Parses a dotted decimal IPv4 address string of four octets.
     * @return The byte array of the IP address, or null if the specified string was not parsed.
     */
    public static byte[] getIPv4Address(String ipAddress)
    {
        // Returns null for anything other than exactly four decimal parts within 0..255.
        byte[] octets = new byte[4];
        try
        {
            // StringTokenizer skips empty parts, so "1..2.3.4" parses as 1.2.3.4. Fewer than four
            // parts throw NoSuchElementException, which is caught and gives null, and so does a
            // null string.
            StringTokenizer st = new StringTokenizer(ipAddress, ".");
            // Integer.parseInt takes leading zeros and a '+' sign, so "010" is read as 10.
            int ip1 = Integer.parseInt(st.nextToken());
            int ip2 = Integer.parseInt(st.nextToken());
            int ip3 = Integer.parseInt(st.nextToken());
            int ip4 = Integer.parseInt(st.nextToken());
            if(ip1 < 0 || ip2 < 0 || ip3 < 0 || ip4 < 0 ||
               ip1 > 255 || ip2 > 255 || ip3 > 255 || ip4 > 255 ||
               st.hasMoreTokens())
            {
                return(null);
            }
            octets[0] = (byte)ip1;
            octets[1] = (byte)ip2;
            octets[2] = (byte)ip3;
            octets[3] = (byte)ip4;

        }
        catch(Exception e)
        {
            return(null);
        }
        return(octets);
    }

    /**
     * Checks if the specified host name is "localhost" or an IPv4 loopback address, 127.*.*.*.
     *
     * @param address       The server name to check if it's "Localhost".
     * @return true if specified host is Localhost.
     */
    public static boolean isLocalhost(String address)
    {
        // Any 127.x.x.x address counts as loopback, not just 127.0.0.1. A null address throws a
        // NullPointerException here.
        if(address.equals("127.0.0.1") || address.equalsIgnoreCase("localhost"))
        {
            return(true);
        }
        byte[] addr = getIPv4Address(address);
        return(addr != null && addr[0] == (byte)127);
    }

    /**
     * Checks if the specified address is a local address: localhost, loopback,
     * link local, any local or a private site local address.
     *
     * @param address       The server name or IPv4 address to check.
     * @return true if specified host is a local address.
     */
    public static boolean isLocalAddress(String address)
    {
        if(isLocalhost(address))
        {
            return(true);
        }
        // A host name is resolved, an IPv4 address is checked against the local ranges.
        byte[] addr = getIPv4Address(address);
        try
        {
            if(addr == null)
            {
                // A name is resolved through the name service, which may block. A lookup failure
                // falls to the catch and gives false.
                InetAddress inetaddr = getByName(address);
                if(inetaddr.isLoopbackAddress() ||
                   inetaddr.isLinkLocalAddress() ||
                   inetaddr.isAnyLocalAddress() ||
                   inetaddr.isSiteLocalAddress())
                {
                    return(true);
                }
            }
            else if((addr[0] == (byte)0 && addr[1] == (byte)0 && addr[2] == (byte)0 && addr[3] == (byte)0)    || // 0.0.0.0, any local
                    (addr[0] == (byte)169 && addr[1] == (byte)254)                                            || // 169.254.*.*, link local
                    (addr[0] == (byte)10)                                                                     || // 10.*.*.*
                    (addr[0] == (byte)172 && (addr[1] & 0xf0) == 16)                                          || // 172.16-31.*.*
                    (addr[0] == (byte)192 && addr[1] == (byte)168))                                              // 192.168.*.*
            {
                return(true);
            }
        }
        catch(Throwable t)
        {
        }
        return(false);
    }

    /**
     * Cache of resolved host names, IP address -&gt; host name.
     */
    private static HashMap<String, String> hostNameCache;

    /**
     * Returns the host name of this IP address.
     * The name is cached so that the name service is consulted only
     * the first time the host name of an address is needed.
     *
     * @return              The host name of the specified IP address, or the
     *                      textual IP address if no name is returned.
     */
    public static String getHostName(InetAddress address)
    {
        // The cache key is the textual address, lower-cased so IPv6 hex digits in either case map
        // to one entry.
        String key = address.getHostAddress();
        if(isVerbose)
        {
            System.out.println("-> " + getTS() + " getHostName(" + key + ')');
        }

        // Static vars must be thread safe.
        if(hostNameCache == null)
        {
            // Entries are never removed, and the cache grows with each distinct address.
            synchronized(Utilities.class)
            {
                if(hostNameCache == null)
                {
                    hostNameCache = new HashMap<String, String>();
                }
            }
        }

        String hostName;
        key = key.toLowerCase();
        synchronized(hostNameCache)
        {
            hostName = hostNameCache.get(key);
        }
        // Two threads may resolve the same address at the same time, and the last put wins.
        if(hostName == null)
        {
            hostName = address.getHostName();
            // A missing name falls back to the address text, which is also cached, so the lookup
            // is not repeated.
            if(hostName == null)
            {
                hostName = key;
            }
            synchronized(hostNameCache)
            {
                hostNameCache.put(key, hostName);
            }
        }
        if(isVerbose)
        {
            System.out.println("<- " + getTS() + " getHostName(" + key + ')');
        }
        return(hostName);
    }

    /**
     * Returns the time stamp (TS) of the current time in hours, minutes, seconds and milliseconds.
     */
    public static String getTS()
    {
        // Formats the time as hours:minutes:seconds.milliseconds, for example "14:05:09.123".
        return(String.format("%1$tH:%1$tM:%1$tS.%1$tL", new Date()));
    }

    /**
     * Returns the build content of the VERSION constant.
     */
    public static String getBuild()
    {
        String build = VERSION.substring(VERSION.indexOf("Build ")+6, VERSION.indexOf(')'));
        if(build.equals("<none>"))
        {
            build = "0000";
        }
        return(build);
    }

    /**
     * Returns the build number of the VERSION constant, or -1 if it can't be parsed.
     */
    public static int getBuildNumber()
    {
        int start = VERSION.indexOf("Build ")+6;
        int end = VERSION.indexOf(')');
        try
        {
            return(Integer.parseInt(VERSION.substring(start, end)));
        }
        catch(Exception e)
        {
            return(-1);
        }
    }

    /**
     * Returns the version content of the VERSION constant.
     */
    public static String getVersion()
    {
        // Without a '$', indexOf gives -1, so the substring starts at 0 and returns "6.90". A
        // leading '$' is skipped, matching the directory suffix in getUserPrivateDirectory.
        return(VERSION.substring(VERSION.indexOf('$')+1, VERSION.indexOf(' ')));
    }

    /**
     * Parses the specified text/parameters as arguments separated with spaces, grouped with double-quotes.
     * Double-quote characters are represented as two double-quotes.
     * @param text          The parameter string to be parsed in quoted tokens separated with one or several
     *                      spaces.
     * @return              An arraylist of strings of the parsed parameters, switches.
     */
    public static ArrayList<String> parseArgs(String text)
    {
        ArrayList<String> list = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        for(int ii=0, endIndex, len=text.length(); ii<len; ii++)
        {
            char chara = text.charAt(ii);
            // Only spaces separate arguments. Tabs and other whitespace stay inside an argument.
            if(chara == ' ')
            {
                String val = sb.toString();
                if(val.length() > 0)
                {
                    list.add(val);
                    sb.setLength(0);
                }
                while(++ii < len && text.charAt(ii) == ' ');
                // Steps back one position, because the for loop increments again and the next
                // character must not be skipped.
                ii--;
                continue;
            }
            else if(chara == '"')
            {
                // A doubled quote falls through to the append below and yields one literal '"'.
                // For example, d""e becomes d"e, and a lone "" becomes the one-character argument
                // ".
                if((endIndex = text.indexOf('"', ii+1)) == ii+1)
                {
                    ii = endIndex;
                }
                else if(endIndex == -1)
                {
                    // An unterminated quote takes the rest of the text, including the opening
                    // quote, and parsing ends.
                    sb.append(text.substring(ii));
                    break;
                }
                else
                {
                    // A quoted part is joined to the current argument, so x"y z"w becomes the
                    // single argument "xy zw".
                    sb.append(text.substring(ii+1, endIndex));
                    ii = endIndex;
                    continue;
                }
            }
            sb.append(chara);
        }
        if(sb.length() > 0)
        {
            list.add(sb.toString());
        }
        return(list);
    }

    public static boolean equals(Object o1, Object o2)
    {
        // Null-safe equality: two nulls are equal, and otherwise o1.equals decides.
        return(o1 != null ? o1.equals(o2) : o2 == null);
    }

    private static boolean isCryptographyRestricted()
    {
        try
        {
            // A maximum AES key length below 256 bits means a restricted policy. An unknown
            // algorithm also counts as restricted.
            return(Cipher.getMaxAllowedKeyLength("AES/ECB/NoPadding") < 256);
        }
        catch(NoSuchAlgorithmException e)
        {
            return(true);
        }
    }

    /**
     * Returns null when unlimited strength is in effect afterwards, otherwise a message for the
     * user.
     */
    public static String enableUnlimitedCryptography()
    {
        try
        {
            // The "crypto.policy" security property only takes effect when set before the JCE
            // policy is first loaded. A failure to set it is ignored and the check below still
            // runs.
            Security.setProperty("crypto.policy", "unlimited");
        }
        catch(Throwable t)
        {
        }
        boolean result = false;
        try
        {
            result = !isCryptographyRestricted();
            // The reflective change is tried only if the property did not already lift the limit,
            // and the limit is then checked again.
            if(!result)
            {
                removeCryptographyRestrictions();
                result = !isCryptographyRestricted();
            }
        }
        catch(Exception e)
        {
        }
        return(!result ? "Unlimited cryptography strength is not enabled in the system (" +
        		        "perhaps UnlimitedJCEPolicy probably missing in JRE/JDK lib/security directory, or for Java 8 update 151 or better, the file \"java.security\" in the same directory has the entry \"crypto.policy=unlimited\" commented with '#' as first character":
                        null);
    }

    /**
     * Returns null on success and a message on any failure.
     */
    private static String removeCryptographyRestrictions()
    {
        try
        {
            Class<?> jceSecurity = Class.forName("javax.crypto.JceSecurity");
            Class<?> cryptoPermissions = Class.forName("javax.crypto.CryptoPermissions");
            Class<?> cryptoAllPermission = Class.forName("javax.crypto.CryptoAllPermission");

            Field isRestrictedField = jceSecurity.getDeclaredField("isRestricted");
            isRestrictedField.setAccessible(true);
            Field modifiersField = Field.class.getDeclaredField("modifiers");
            modifiersField.setAccessible(true);
            modifiersField.setInt(isRestrictedField, isRestrictedField.getModifiers() & ~Modifier.FINAL);
            isRestrictedField.set(null, false);

            Field defaultPolicyField = jceSecurity.getDeclaredField("defaultPolicy");
            defaultPolicyField.setAccessible(true);
            PermissionCollection defaultPolicy = (PermissionCollection)defaultPolicyField.get(null);

            Field permsField = cryptoPermissions.getDeclaredField("perms");
            permsField.setAccessible(true);
            ((Map<?, ?>)permsField.get(defaultPolicy)).clear();

            Field instanceField = cryptoAllPermission.getDeclaredField("INSTANCE");
            instanceField.setAccessible(true);
            defaultPolicy.add((Permission)instanceField.get(null));
        }
        catch(Throwable t)
        {
            return("Failed to remove cryptography restrictions");
        }
        return(null);
    }


    /**
     * Loads a test class through createClassLoader and invokes the first method named
     * "performAction" that it declares.
     */
    public static void main(String args[])
    {
        String licenseClassPath = "/NP6/LicenseAdmin/LicenseAdmin.jar!/bin/;/NP6/LicenseAdmin/LicenseAdmin.jar!/internal/license_customer.jar;/NP6/LicenseAdmin/LicenseAdmin.jar!/lib/mysql-connector-java-5.1.17-bin.jar";
        String trialClassPath = "/np6/Java/Server/src/trial/trial.jar";
        String trialClass = "trial.TrialCGI";

        try
        {
            System.out.println("Create class loader: " + trialClassPath);
            URLClassLoader cl = createClassLoader(trialClassPath, true, Utilities.class.getClassLoader(), null);
            System.out.println("Load class of action");
            Class<?> clazz = Class.forName(trialClass, true, cl);
            System.out.println("New instance of action");
            Object pa = clazz.getConstructor().newInstance();
            for(Method method : clazz.getDeclaredMethods())
            {
                if(method.getName().equals("performAction"))
                {
                    System.out.println("Invoking action");
                    method.invoke(pa);
                    break;
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
