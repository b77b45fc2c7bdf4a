package se.zenmelia.phantom.common;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * The process-wide ProxySelector that answers with ControlPanel.getProxies for the proxies of
 * the PROXY parameter and the deployment settings. The list is never empty: with no proxy it is
 * DIRECT. A proxy that failed to connect is moved behind the others.
 */
public class ProxyInstaller extends ProxySelector {
    // getProxies takes a URL, and a "socket:" URL needs a handler to be built.
    private static final URLStreamHandler NO_HANDLER = new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            throw new IOException("Not for connections: " + u);
        }
    };

    private final ArrayList<Proxy> proxies;
    private final boolean debug;
    private final HashSet<SocketAddress> failed = new HashSet<>();

    private ProxyInstaller(ArrayList<Proxy> proxies, boolean debug) {
        this.proxies = proxies;
        this.debug = debug;
    }

    /**
     * Installs the selector for the given proxies (null when none were given or *SYSTEM).
     * @param proxies The proxies of the PROXY parameter.
     * @param debug If we are debugging and output the selections to console.
     */
    public static void install(ArrayList<Proxy> proxies, boolean debug) {
        ProxySelector.setDefault(new ProxyInstaller(proxies, debug));
    }

    @Override
    public List<Proxy> select(URI uri) {
        if (uri == null) {
            throw new IllegalArgumentException("URI is null");
        }
        ArrayList<Proxy> list = null;
        if (uri.getHost() != null) {
            try {
                list = ControlPanel.getProxies(new URL(uri.getScheme(), uri.getHost(), uri.getPort(), "/", NO_HANDLER), proxies);
            } catch (IOException e) {
                list = null;
            }
        }
        if (list == null || list.isEmpty()) {
            list = new ArrayList<>(Collections.singletonList(Proxy.NO_PROXY));
        }
        synchronized (failed) {
            ArrayList<Proxy> tail = new ArrayList<>();
            for (Proxy proxy : list) {
                if (proxy.address() != null && failed.contains(proxy.address())) {
                    tail.add(proxy);
                }
            }
            list.removeAll(tail);
            list.addAll(tail);
        }
        if (debug) {
            System.out.println("Proxies for " + uri + ": " + list);
        }
        return list;
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        if (uri == null || sa == null || ioe == null) {
            throw new IllegalArgumentException("Arguments can't be null.");
        }
        synchronized (failed) {
            failed.add(sa);
        }
    }
}
