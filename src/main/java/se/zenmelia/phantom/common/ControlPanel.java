package se.zenmelia.phantom.common;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import se.zenmelia.phantom.client.Plaf;

/**
 * This is basically what the Java Control Panel does, but without the GUI.
 * It loads the proxy information by using the settings from the same
 * deployment settings files as the Control Panel of the Java VM.
 * System properties that are already set, like "-Dhttp.proxyHost=",
 * are not overwritten by the deployment settings.
 */
public class ControlPanel {
    /** If we should use the system proxy definitions. */
    private static boolean usingSystemProxies;

    /**
     * If we should use no proxy at all,
     * override all other proxy settings.
     */
    private static boolean proxyDisabled;

    /** The directory where Java deployment files are stored. */
    private static String deploymentDirectory;

    /**
     * Holds the proxy detection, which can be one of:
     * <ul>
     * <li>-1 - unknown
     * <li> 0 - direct connection (no proxy)
     * <li> 1 - manual proxy settings
     * <li> 2 - automatic proxy settings
     * <li> 3, 4 - other proxy settings
     * </ul>
     */
    private static int proxyType;

    /** A list of hosts that will be always proxied. */
    private static final ArrayList<String> overrideHosts = new ArrayList<>();

    /** A list of hosts that won't be HTTP proxied. */
    private static final ArrayList<String> nonProxyHttpHosts = new ArrayList<>();

    /** A list of hosts that won't be FTP proxied. */
    private static final ArrayList<String> nonProxyFtpHosts = new ArrayList<>();

    /** A list of hosts that won't be SOCKS proxied. */
    private static final ArrayList<String> nonProxySocksHosts = new ArrayList<>();

    /** Hosts that won't be proxied at all. */
    private static final ArrayList<String> bypassHosts = new ArrayList<>();

    /** True if local hosts should not be proxied. */
    private static boolean bypassLocal;

    /** A list of proxy protocol/type definitions for all hostnames. */
    private static final ArrayList<ProxyEntry> proxyRules = new ArrayList<>();

    /**
     * An array of 3 <code>HashSet</code>s with certificates.
     * <ol>
     * <li> Certificates for SSL connection encryption
     * <li> Trusted JSSE certificates
     * <li> Certificates for applet signing and trust
     * </ol>
     */
    private static HashSet<X509Certificate>[] certificateSets;

    /**
     * Returns if we use the system proxy definitions.
     * @return true if we use system proxy definitions.
     */
    public static boolean useSystemProxies() {
        return usingSystemProxies;
    }

    /**
     * Returns true if we should verify host names on the SERVER certificate.
     * <pre>
     * deployment.security.jsse.hostmismatch.warning=false|true
     * </pre><p>
     *
     * <code>deployment.security.jsse.hostmismatch.warning</code> indicates if
     * the hostname match check should be carried out on server certificate or not.
     *
     * @return true if we should verify host names.
     */
    public static boolean doVerifyServerHostName() {
        return System.getProperty(
        "deployment.security.jsse.hostmismatch.warning",
        "true").equalsIgnoreCase("true");
    }

    /** Shows the system properties as sorted Java text output. */
    public static void displaySystemProperties() {
        Properties props;

        try {
            props = System.getProperties();
        } catch (Throwable thw) {
            return;
        }
        ArrayList<String> list = new ArrayList<>();

        for (Map.Entry<Object,Object> entry : props.entrySet()) {
            list.add("  " + entry.getKey() + " = " + entry.getValue());
        }
        Collections.sort(list);
        System.out.println("\nSystem properties:");

        for (String s : list) {
            System.out.println(
                s.replace("\n", "\\n").replace("\r", "\\r"));
        }
        System.out.println();
    }

    /** Processes a proxy entry, parse string and set standard properties.
     * The string is an <code>java.net.Proxy</code> definition list
     * of entries separated by ':'. The prefix '*' indicates a proxy type,
     * if none is supplied then HTTP assumed.<ul>
     * <li><code>*SYSTEM</code> - use system proxy definitions.
     * <li><code>*DIRECT</code> - don't use any proxy at all.
     * <li><code>HTTPproxy:4128</code> - use a specific HTTP proxy.
     * <li><code>*SOCKS:proxy:1080</code> - use a specific SOCKS proxy.
     * </ul>
     * @param console Console for output.
     * @param proxyEntry The string with the proxy parameter.
     * @param verbose If we are verbose.
     * @param debug If we are debug mode.
     */
    public static void processProxyParam(
        final ILogConsole console, final String proxyEntry,
        final boolean verbose, final boolean debug) {
        ArrayList<Proxy> proxies = null;

        // Get default proxy settings from client config files
        loadProxySettings(console, verbose, debug);
        if (debug) {
            displaySystemProperties();
        }

        if ((proxyEntry != null) && (proxyEntry.length() > 0)) {
            console.logConsole("Processing proxy setting: " + proxyEntry);
            if (proxyEntry.equalsIgnoreCase("*SYSTEM")) {
                usingSystemProxies = true;
                console.logConsole(" - Using system proxy definitions");
                if (usingSystemProxies) {
                    try {
                        System.setProperty("java.net.useSystemProxies", "true");
                    } catch (Throwable thw) {
                        console.logConsole(
                          "Failure setting usage of system proxy properties!");
                    }
                }
            } else {
                proxies = parseProxyList(console, proxyEntry);
                if (proxies != null) {
                    boolean proxyNotSet = true;

                    for (Proxy proxy : proxies) {
                        if (proxy.type() == Proxy.Type.DIRECT) {
                            console.logConsole(
                                " - Using direct connection without proxy");
                        } else {
                            proxyNotSet = false;
                            console.logConsole(
                                " - Using " + proxy.type().toString() + " proxy "
                                + "\"" + proxy.address()
                                + '"');
                        }
                    }
                    // Disable proxy if only direct connections are listed.
                    proxyDisabled = proxyNotSet;
                }
            }
        } else {
            console.logConsole(
              "All proxy settings ignored, no PROXY parameter specified");
            proxyDisabled = true;
        }
        ProxyInstaller.install(proxies, debug);
    }

    /** Parses a proxy list and returns it.
     * The proxy definition string is like:
     * <code>HTTP proxy:8080:*SOCKS:proxy:1080:*DIRECT</code>
     * @param console Console for output.
     * @param proxyEntry The string with proxy entry definitions.
     * @return An <code>ArrayList</code> with proxy definitions.
     */
    private static ArrayList<Proxy> parseProxyList(
            ILogConsole console, String proxyEntry) {
        ArrayList<Proxy> proxies = new ArrayList<>();

        try {
            StringTokenizer st = new StringTokenizer(proxyEntry, ":");
            Proxy proxy;

            while (st.hasMoreTokens()) {
                String host = st.nextToken();
                if (host.equalsIgnoreCase("*DIRECT")) {
                    proxy = Proxy.NO_PROXY;
                } else {
                    Proxy.Type type = Proxy.Type.HTTP;

                    if (host.equalsIgnoreCase("*SOCKS")) {
                        type = Proxy.Type.SOCKS;
                        host = st.nextToken();
                    }
                    // Parse number as integer, let
                    // Java generate integer formatting errors if any.
                    int port = Integer.parseInt(st.nextToken());
                    if ((port <= 0) || (port > 65535)) {
                        throw new Exception("Invalid port number for host "
                                            + host + ": " + port);
                    }
                    proxy = new Proxy(
                        type, new InetSocketAddress(host, port));
                }
                proxies.add(proxy);
            }
            return proxies;
        } catch (Throwable thw) {
          console.logConsole(
              "Proxy error: syntax: PROXY:*SYSTEM or "
              + "PROXY:proxy[:proxy2:...], where "
              + "\"proxy\" is \"host:port\", "
              + "\"*SOCKS:host:port\" or \"*DIRECT\": "
              + thw);
          return null;
        }
    }

    /**
     * Loads the Java deployment properties into the system properties.
     * @param console Console for output.
     * @return True if the deployment properties could be loaded.
     */
    public static boolean initDeployData(final ILogConsole console) {
        try {
            // The deployment properties are already loaded.
            if (System.getProperty("deployment.proxy.type") != null) {
                return true;
            }

            // First try to load deployment.config values from
            // the system location or the Java home.
            Properties propsSystem = null;
            File fileSystem;

            if (Plaf.isWindows()) {
                fileSystem = new File(System.getenv("windir")
                                      + "\\Sun\\Java\\Deployment\\deployment.config");
            } else if (Plaf.isMac) {
                // Mac OS X has fixed directories.
                fileSystem = new File("/System/Library/Frameworks/JavaVM.framework/"
                                      + "Home/deployment.config");
            } else {
                fileSystem = new File("/etc/.java/deployment/deployment.config");
            }

            if (!fileSystem.isFile()) {
                fileSystem = new File(System.getProperty("java.home")
                                        + File.separatorChar + "lib" + File.separatorChar
                                        + "deployment.config");
            }

            if (fileSystem.isFile()) {
                propsSystem = new Properties();
                FileReader reader = null;
                boolean mandatorySysConfig = false;

                try {
                    reader = new FileReader(fileSystem);
                    propsSystem.load(reader);
                    reader.close();
                    reader = null;
                    mandatorySysConfig = propsSystem.getProperty(
                                "deployment.system.config.mandatory", "false").
                                equalsIgnoreCase("true");
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }

                URL urlSystem = null;
                InputStream stream = null;
                // Next check if the deployment config we are using
                // contains "deployment.system.config"
                try {
                    urlSystem = new URL(propsSystem.getProperty(
                                "deployment.system.config"));
                    propsSystem = new Properties();
                    console.logConsole(
                      "Loading System-level deployment configuration from "
                      + urlSystem);
                    stream = urlSystem.openStream();
                    propsSystem.load(stream);
                    stream.close();
                    stream = null;
                } catch (Exception e) {
                    if (stream != null) {
                        stream.close();
                    }

                    if (mandatorySysConfig) {
                        // A mandatory deployment.system.config
                        // failed to properly load.
                        String s = "Mandatory deployment.system.config file "
                            + "at URL " + urlSystem
                            + " couldn't be loaded";
                        console.logConsole(s);
                        Error err = new Error(s);
                        try {
                            err.initCause(e);
                        } catch (Throwable thw) {
                        }
                        throw err;
                    }
                }
            }

            File file;

            // Now try to load the deployment.properties data.
            if (!Plaf.isWindows()) {
                // Linux/Unix and Mac use a file in the home directory.
                file = new File(System.getenv("HOME")
                                + (Plaf.isMac?
                                   "/Library/Caches/Java/deployment.properties"
                                   : "/.java/deployment/deployment.properties"));
            } else {
                // Windows uses the application data directories.
                String appData = System.getenv("APPDATA");

                file = new File(appData
                                + "\\Sun\\Java\\Deployment\\"
                                + "deployment.properties");
                if (!file.isFile()) {
                    file = new File(appData
                                    + "\\..\\LocalLow"
                                    + "\\Sun\\Java\\Deployment\\"
                                    + "deployment.properties");
                    if (!file.isFile()) {
                        file = new File(appData
                                        + "\\..\\Local"
                                        + "\\Sun\\Java\\Deployment\\"
                                        + "deployment.properties");
                    }
                }
            }

            if (!file.isFile()) {
                console.logConsole(
                "Cannot locate Java deployment properties file deployment.properties");
                return false;
            }
            deploymentDirectory = file.getPath();
            deploymentDirectory
                = deploymentDirectory.substring(
                      0, deploymentDirectory.lastIndexOf(
                          File.separatorChar) + 1);

            Properties props = new Properties();
            BufferedReader reader = null;

            try {
                reader = new BufferedReader(new FileReader(file));
                props.load(reader);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }

            if (propsSystem != null) {
                // System-level settings override the user settings.
                props.putAll(propsSystem);
            }

            for (Map.Entry<Object,Object> entry : props.entrySet()) {
                String key = entry.getKey().toString();
                if (System.getProperty(key) == null) {
                    System.setProperty(key, entry.getValue().toString());
                }
            }
            console.logConsole(
              "\nJava deployment properties loaded successfully from " + file);
            return true;
        } catch (Exception e) {
            console.logConsole("Failure loading Java deployment properties: " + e);
        } catch (Throwable thw) {
            console.logConsole("Error loading Java deployment properties!");
            thw.printStackTrace();
        }
        return false;
    }

    /**
     * Returns a specific boolean proxy property.
     * @param key The key to lookup, without prefix.
     * @param defaultValue The boolean value returned on failure.
     * @return Either true or false.
     */
    private static boolean getBooleanProxyProperty(
        final String key, final boolean defaultValue) {
        final String s = System.getProperty("deployment.proxy." + key);

        if (s != null) {
            if (s.equalsIgnoreCase("true")) {
                return true;
            } else if (s.equalsIgnoreCase("false")) {
                return false;
            }
        }
        return defaultValue;
    }

    /**
     * Loads proxy settings.
     * This method just initialises all proxy fields with the
     * deployment.properties values.
     * @param console Console for output.
     * @param verbose If we are verbose.
     * @param debug If we are debug mode.
     */
    private static void loadProxySettings(final ILogConsole console,
                                          final boolean verbose, final boolean debug) {
        StringTokenizer st;

        // Clear all references, preparing for reloading.
        proxyRules.clear();
        bypassHosts.clear();
        overrideHosts.clear();
        nonProxyHttpHosts.clear();
        nonProxyFtpHosts.clear();
        nonProxySocksHosts.clear();

        try {
            proxyType = Integer.parseInt(System.getProperty("deployment.proxy.type"));
            if ((proxyType < -1) || (proxyType > 4)) {
                proxyType = -1;
            }
        } catch (Exception e) {
            proxyType = 0;
        }

        // If no proxy defined, then just return
        if (proxyType == 0) {
            return;
        } else if (proxyType == 2) {
            console.logConsole(
                "Automatic proxy detection is set and is not supported. The "
                + "definitions are read from the Deployment Properties anyway");
        } else if (proxyType < 0) {
            console.logConsole(
                "Unknown proxy detection is set. The definitions are read from "
                + "the Deployment Properties anyway");
        }

        bypassLocal = getBooleanProxyProperty("bypass.local", false);
        if (debug) {
            System.out.println("\nDeployment proxy information:\n"
                               + " - bypass local hosts = " + bypassLocal);
        }

        // Read the bypass hosts.
        String s = System.getProperty("deployment.proxy.bypass.list", "");
        st = new StringTokenizer(s, ",;| ");
        while (st.hasMoreTokens()) {
            String host = st.nextToken();
            if (host.length() == 0) {
                continue;
            }
            if (debug) {
                System.out.println(" - bypass host " + host);
            }
            bypassHosts.add(host.toLowerCase());
        }

        // Read the bypass hosts overrides
        s = System.getProperty("deployment.proxy.override.hosts", "");
        st = new StringTokenizer(s, ",;| ");
        while (st.hasMoreTokens()) {
            String host = st.nextToken();
            if (host.length() == 0) {
                continue;
            }
            if (debug) {
                System.out.println(" - overridden host " + host);
            }
            overrideHosts.add(host.toLowerCase());
        }

        // Read the HTTP non-proxy hosts
        s = System.getProperty("http.nonProxyHosts", "");
        st = new StringTokenizer(s, ",;| ");
        while (st.hasMoreTokens()) {
            String host = st.nextToken();
            if (host.length() == 0) {
                continue;
            }
            if (debug) {
                System.out.println(" - non-HTTP host " + host);
            }
            nonProxyHttpHosts.add(host.toLowerCase());
        }

        // Read the FTP non-proxy hosts
        s = System.getProperty("ftp.nonProxyHosts", "");
        st = new StringTokenizer(s, ",;| ");
        while (st.hasMoreTokens()) {
            String host = st.nextToken();
            if (host.length() == 0) {
                continue;
            }
            if (debug) {
                System.out.println(" - non-FTP host " + host);
            }
            nonProxyFtpHosts.add(host.toLowerCase());
        }

        // Read the SOCKS non-proxy hosts
        s = System.getProperty("socksNonProxyHosts", "");
        st = new StringTokenizer(s, ",;| ");
        while (st.hasMoreTokens()) {
            String host = st.nextToken();
            if (host.length() == 0) {
                continue;
            }
            if (debug) {
                System.out.println(" - non-Socks host " + host);
            }
            nonProxySocksHosts.add(host.toLowerCase());
        }

        // Read the host names.
        boolean proxyAll = false;

        if (proxyType == 1) {
            proxyAll = getBooleanProxyProperty("same", false);
            if (proxyAll && debug) {
                System.out.println(" - all proxies share same definitions");
            }
        }

        addProxyRules(debug, "http", "socks",
                      null, 8080, 1080, 0);

        if (proxyAll) {
            addProxyRules(debug, "https", "http",
                          "socks", 8080, 8080, 1080);
        } else {
            addProxyRules(debug, "https", "socks",
                          null, 8080, 1080, 0);
        }

        if (proxyAll) {
            addProxyRules(debug, "ftp", "http",
                          "socks", 8080, 8080, 1080);
        } else {
            addProxyRules(debug, "ftp", "socks",
                          null, 8080, 1080, 0);
        }

        addProxyRules(debug, "socks", null,
                      null, 1080, 0, 0);
    }

    /**
     * Adds all specific proxy rules for the protocol.
     * @param debug If we are debugging and outputs proxy address to console.
     * @param protocol Protocol "http", "https", "ftp" or "socks".
     * @param altProtocolOne	First alternate fallback protocol if not defined.
     * @param altProtocolTwo	Second alternate fallback protocol if not defined.
     * @param defaultPort The default host port;
     * @param altPortOne	Port of first alternate fallback protocol.
     * @param altPortTwo	Port of second alternate fallback protocol.
     */
    private static void addProxyRules(final boolean debug,
                                      final String protocol, final String altProtocolOne, final String altProtocolTwo,
                                      int defaultPort, final int altPortOne, final int altPortTwo) {
        String prefix = "deployment.proxy." + protocol;
        StringTokenizer hostSt;

        // First check for overrode proxy host for this protocol.
        hostSt = new StringTokenizer(
            System.getProperty(prefix + ".host", ""), ",;| ");

        // If no hosts defined, check the same for alternate protocol.
        String protocolName = protocol;
        if (hostSt.countTokens() == 0) {
            if (altProtocolOne != null) {
                prefix = "deployment.proxy." + altProtocolOne;
                hostSt = new StringTokenizer(
                    System.getProperty(prefix + ".host", ""), ",;| ");
                // We've assumed an alternate protocol, set the name.
                protocolName = altProtocolOne;
                defaultPort = altPortOne;
                // No hosts defined, try with second alternate protocol.
                if ((hostSt.countTokens() == 0) && (altProtocolTwo != null)) {
                    prefix = "deployment.proxy." + altProtocolTwo;
                    hostSt = new StringTokenizer(
                        System.getProperty(prefix + ".host", ""), ",;| ");
                    // We've assumed an alternate protocol, set the name.
                    protocolName = altProtocolTwo;
                    defaultPort = altPortTwo;
                }
            }
        }

        StringTokenizer portSt = new StringTokenizer(
            System.getProperty(prefix + ".port", ""), ",;| ");

        while (hostSt.hasMoreTokens()) {
            String host = hostSt.nextToken();
            int port = defaultPort;

            // Port is optional.
            try {
                port = Integer.parseInt(portSt.nextToken());
                if (port <= 0 || port > 65535) {
                    port = defaultPort;
                }
            } catch (Exception e) {
            }
            ProxyEntry e = new ProxyEntry();
            // The rule is keyed by the requested protocol.
            e.host = protocol;
            e.proxy = new Proxy(
                protocolName.equals("socks")
                ? Proxy.Type.SOCKS : Proxy.Type.HTTP,
                new InetSocketAddress(host, port));
            proxyRules.add(e);
            if (debug) {
                System.out.println(" - " + protocol + ' ' + e.proxy);
            }
        }
    }

    /**
     * Returns the proxies to use for a URL, or null if no proxy is used.
     * @param url The URL of which we determine the proxy.
     * @param proxies The list of previously set up proxies.
     * @return The list of Proxy objects.
     */
    static ArrayList<Proxy> getProxies(
            final URL url, final ArrayList<Proxy> proxies) {
        if (proxyDisabled) {
            return null;
        }

        String host = url.getHost();
        if ((host == null) || host.isEmpty()) {
            return null;
        } else {
            host = host.toLowerCase();
        }

        // Never proxy localhost.
        if (Utilities.isLocalhost(host)) {
            return null;
        }

        if (!isOverrideHost(host)) {
            // Check if we should bypass proxy, except if it
            // has been overridden.
            if (isBypassHost(host)) {
                return null;
            }

            // Check if we should bypass proxy for local IP addresses.
            if (bypassLocal && Utilities.isLocalAddress(host)) {
                return null;
            }
        }

        ArrayList<Proxy> proxyList = new ArrayList<>();

        // HTTP proxies of the given list come first.
        if (proxies != null) {
            for (Proxy proxy : proxies) {
                if (proxy.type() == Proxy.Type.HTTP) {
                    proxyList.add(proxy);
                }
            }
        }

        String protocol = url.getProtocol().toLowerCase();

        if (usingSystemProxies) {
            for (ProxyEntry entry : proxyRules) {
                if (protocol.equals(entry.host) && (entry.proxy.type() == Proxy.Type.HTTP)) {
                    if (protocol.equals("http") && isNonProxyHttpHost(host)) {
                        continue;
                    }
                    if (protocol.equals("ftp") && isNonProxyFtpHost(host)) {
                        continue;
                    }
                    proxyList.add(entry.proxy);
                }
            }
        }

        if (proxies != null) {
            for (Proxy proxy : proxies) {
                if (proxy.type() == Proxy.Type.SOCKS) {
                    proxyList.add(proxy);
                }
            }
        }

        if (usingSystemProxies && !isNonProxySocksHost(host)) {
            for (ProxyEntry entry : proxyRules) {
                if (protocol.equals(entry.host) && (entry.proxy.type() == Proxy.Type.SOCKS)) {
                    proxyList.add(entry.proxy);
                }
            }
        }
        return proxyList;
    }

    /**
     * Checks if a host name is an override host.
     * The host is either localhost, an IP address or a domain name in full
     * form or a wildcard pattern. It is not case sensitive.
     * @param hostname The host name to check.
     * @return True if we have this host name in our override list.
     */
    private static boolean isOverrideHost(final String hostname) {
        return matchesHostList(hostname, overrideHosts);
    }

    /**
     * Checks if a host name is a HTTP non proxy host.
     * The host is either localhost, an IP address or a domain name in full
     * form or a wildcard pattern. It is not case sensitive.
     * @param hostname The host name to check.
     * @return True if we have this host name in our non proxy list.
     */
    private static boolean isNonProxyHttpHost(final String hostname) {
        return matchesHostList(hostname, nonProxyHttpHosts);
    }

    /**
     * Returns true if a host name is a FTP non proxy host. The host is either
     * localhost, an IP address or a domain name in full form or a wildcard
     * pattern. It is not case sensitive.
     *
     * @param hostname The host name to check.
     * @return True if we have this host name in our non proxy list.
     */
    private static boolean isNonProxyFtpHost(final String hostname) {
        return matchesHostList(hostname, nonProxyFtpHosts);
    }

    /**
     * Returns true if a host name is a SOCKS non proxy host.
     * The host is either localhost, an IP address or a domain name in full form
     * or a wildcard pattern. It is not case sensitive.
     * @param hostname The host name to check.
     * @return True if we have this host name in our non proxy list.
     */
    private static boolean isNonProxySocksHost(final String hostname) {
        return matchesHostList(hostname, nonProxySocksHosts);
    }

    /** Returns true if a host name is a bypass host.
     * The host is either localhost, an IP address or a domain name in full form
     * or a wildcard pattern. It is not case sensitive.
     * @param hostname The host name to check.
     * @return True if we have this host name in our bypass list.
     */
    private static boolean isBypassHost(final String hostname) {
        return matchesHostList(hostname, bypassHosts);
    }

    /** Returns true if a host name matches a host in a specific host list.
     * The host is either localhost, an IP address or a domain name in full form
     * or a wildcard pattern. It is not case sensitive.
     * @param hostname The host name to check.
     * @param hostList An ArrayList with lowercase host names that
     *                 might match the hostname parameter.
     * @return True if we have this host name in the host list.
     */
    private static boolean matchesHostList(
            final String hostname, final ArrayList<String> hostList) {
        String lowerHostname = hostname.toLowerCase();

        // Simple lookup of the hostname without resolving anything.
        // Lookup may be a wildcard string or a full host name.
        for (String host : hostList) {
            if (WindowsLikeFilenameFilter.isMatching(lowerHostname, host)) {
                return true;
            }
        }

        // Advanced lookup with hostname resolving, which may
        // cause network lookups.
        try {
            for (InetAddress address : Utilities.getAllByName(lowerHostname)) {
                String ipName = address.getHostAddress();

                if (!ipName.equals(lowerHostname)) {
                    for (String host : hostList) {
                        if (WindowsLikeFilenameFilter.isMatching(ipName, host)) {
                            return true;
                        }
                    }
                }

                String fullName = Utilities.getHostName(address);
                // A difference or alternative formatting, check it.
                if (!fullName.equals(ipName) && !fullName.equals(lowerHostname)) {
                    for (String host : hostList) {
                        if (WindowsLikeFilenameFilter.isMatching(fullName, host)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable thw) {
            // Disregard errors here.
        }
        return false;
    }

    /** Loads and returns all accepted certificates.
     *
     * @param console Console for output.
     * @param verbose If we are verbose.
     * @return An array of 3 <code>HashSet</code>s with certificates.
     * 1) Certificates for SSL connection encryption.<br>
     * 2) Trusted JSSE certificates.<br>
     * 3) Certificates for applet signing and trust.<br>
     */
    public static HashSet<X509Certificate>[] getCertificates(
        final ILogConsole console, final boolean verbose) {
        if (certificateSets != null) {
            return certificateSets;
        }

        String systemDirectory = System.getProperty("java.home") +
        File.separatorChar + "lib" + File.separatorChar +
        "security" + File.separatorChar;
        String keystorePath = deploymentDirectory + "security" + File.separatorChar;

        certificateSets = new HashSet[3];
        // This set contains the CA certificates
        certificateSets[0] = loadCertificates(console, verbose,
                                              "System CA", "deployment.system.security.cacerts",
                                              systemDirectory + "cacerts");
        certificateSets[0].addAll(loadCertificates(console, verbose,
                            "System JSSE CA", "deployment.system.security.jssecacerts",
                            systemDirectory + "jssecacerts"));
        certificateSets[0].addAll(loadCertificates(console, verbose,
                                  "User CA", "deployment.user.security.trusted.cacerts",
                                  keystorePath + "trusted.cacerts"));
        certificateSets[0].addAll(loadCertificates(console, verbose,
                                  "User JSSE CA", "deployment.user.security.trusted.jssecacerts",
                                  keystorePath + "trusted.jssecacerts"));

        // This set contains the System JSSE trusted certs
        certificateSets[1] = loadCertificates(console, verbose,
                                              "System JSSE Trusted", "deployment.system.security.trusted.jssecerts",
                                              systemDirectory + "trusted.jssecerts");
        // This set contains the User JSSE trusted certs
        certificateSets[1].addAll(loadCertificates(console, verbose,
                                  "User JSSE Trusted", "deployment.user.security.trusted.jssecerts",
                                  keystorePath + "trusted.jssecerts"));

        // This set contains the System code signing trusted certs
        certificateSets[2] = loadCertificates(console, verbose,
                                              "System Trusted (Code Signing)", "deployment.system.security.trusted.certs",
                                              systemDirectory + "trusted.certs");
        // This set contains the User code signing trusted certs
        certificateSets[2].addAll(loadCertificates(console, verbose,
                                  "User Trusted (Code Signing)", "deployment.user.security.trusted.certs",
                                  keystorePath + "trusted.certs"));

        return certificateSets;
    }

    /**
     * Returns an array of 2 Strings with filenames of the keystores
     * for client authentication certificates.
     * @return Two filenames, the System file and the User file.
     */
    public static String[] getClientCertificatesKeystoreFileNames() {
        // 0 = system and 1 = user
        return new String[] {
                   System.getProperty("deployment.system.security.trusted.clientauthcerts",
                                      System.getProperty("java.home") + File.separatorChar + "lib" + File.separatorChar
                                      + "security" + File.separatorChar + "trusted.clientcerts"),
                   System.getProperty("deployment.user.security.trusted.clientauthcerts",
                                      deploymentDirectory + "security" + File.separatorChar + "trusted.clientcerts")};
    }

    /**
     * Loads a keystore file into a <code>HashSet</code>.
     * @param console Console for output.
     * @param verbose If we are verbose.
     * @param name The name of the keystore information.
     * @param propertyName The property name used for lookup.
     * @param defaultPath Keystore, this is a JKS file.
     * @return The loaded valid certificates.
     */
    private static HashSet<X509Certificate> loadCertificates(final ILogConsole console,
            final boolean verbose, final String name, final String propertyName, String defaultPath) {
        HashSet<X509Certificate> certificates = new HashSet<>();
        BufferedInputStream stream = null;

        try {
            defaultPath = System.getProperty(propertyName, defaultPath);
            File fileCert = new File(defaultPath);
            if (fileCert.exists()) {
                stream = new BufferedInputStream(new FileInputStream(fileCert));
                KeyStore ks = KeyStore.getInstance("JKS");
                ks.load(stream, null);
                boolean firstFound = true;

                // Enumerate all certificates.
                for (Enumeration<?> e = ks.aliases(); e.hasMoreElements(); ) {
                    X509Certificate certificate;
                    String alias = (String)e.nextElement();

                    try {
                        certificate = (X509Certificate)ks.getCertificate(alias);

                        try {
                            certificate.checkValidity();
                            certificates.add(certificate);
                            if (verbose) {
                                if (firstFound) {
                                    // Output first entry of file.
                                    console.logConsole("\n" + name + ":");
                                    firstFound = false;
                                }

                                final String subjectLine
                                    = "Subject name: " + certificate.getSubjectDN();
                                System.out.println(" - " + subjectLine);
                            }
                        } catch (Exception f) {
                            // Certificate not valid
                        }
                    } catch (Exception exx) {
                        // Not a certificate entry.
                    }
                }
            }
        } catch (Throwable thw) {
            System.out.println("Failed loading " + name
                               + " certificates from " + defaultPath + ": " + thw);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException f) {
                }
            }
        }
        return certificates;
    }
}
