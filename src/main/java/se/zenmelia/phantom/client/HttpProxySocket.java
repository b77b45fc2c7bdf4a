/*
 * Opens a connection through an HTTP proxy: it connects directly to the proxy address and sends a
 * CONNECT request for the target URI's host and port. A reply whose status line contains " 200 "
 * means the tunnel is open. Otherwise the connection is closed and rebuilt with an authentication
 * string from Auth, and the attempt repeats while the proxy answers 407. socket, outputStream and
 * inputStream are the inherited connection state. Any IOException leaves them cleared and is
 * rethrown.
 */
package se.zenmelia.phantom.client;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Vector;

import se.zenmelia.phantom.auth.Auth;
import se.zenmelia.phantom.common.HttpTunnel;

public class HttpProxySocket extends DefaultSocket {
    private final boolean secure;

    public HttpProxySocket(Phantom phantom, Proxy proxy, URI uri, boolean secure) throws IOException {
        super(phantom, proxy, uri);
        this.secure = secure;
    }

    public void createSocket() throws UnknownHostException, IOException {
        // Proxy.NO_PROXY keeps default proxy settings from applying to this socket.
        socket = new Socket(Proxy.NO_PROXY); // no proxy
        socket.connect(proxy.address());
        try {
            // Buffer sizes are only hints; a failure is logged in verbose mode and the connection
            // continues.
            socket.setReceiveBufferSize(64 * 1024);
        } catch (SocketException e) {
            if (Phantom.isVerbose)
                System.out.println("Socket setReceiveBufferSize failed: " + e);
        }
        try {
            socket.setSendBufferSize(16 * 1024);
        } catch (SocketException se) {
            if (Phantom.isVerbose)
                System.out.println("Socket setSendBufferSize failed: " + se);
        }
        InetSocketAddress addr = (InetSocketAddress) proxy.address();
        String host = addr.getAddress().getHostAddress();
        int port = addr.getPort();
        outputStream = socket.getOutputStream();
        try {
            // The first attempt carries no credentials.
            byte[] bytes = HttpTunnel.convertToHttpProxyConnect(uri.getHost(), uri.getPort(), null);
            if (bytes == null)
                throw new IOException();
            outputStream.write(bytes);
            outputStream.flush();
            Vector lines = null;
            lines = HttpTunnel.getProxyReply(new DataInputStream(socket.getInputStream()));
            if (lines == null || ((String) lines.firstElement()).indexOf(" 200 ") < 0) {
                // resetConnection(null) closes the first connection without throwing; a missing
                // Auth then throws.
                resetConnection(null);
                Auth a = Auth.getAuth();
                if (a == null)
                    resetConnection("Auth null");
                Hashtable at = a.getAuthHeaderTable(lines, host);
                while (true) {
                    String authString = null;
                    if (at != null) {
                        String hostPort = host;
                        // The port is left out only for 80 without TLS or 443 with TLS; port 8080
                        // gives host:8080, and an address containing ':' is bracketed as IPv6.
                        if ((port != 80 || this.secure) && (port != 443 || !this.secure))
                            hostPort = hostPort.indexOf(':') < 0 ? hostPort + ":" + port : '[' + hostPort + "]:" + port; // IPv6
                        authString = a.getAuthString("CONNECT", "http", host, port, "/", at, "http://" + hostPort);
                        if (authString == null)
                            resetConnection("Proxy authentication failed in getAuthString");
                    }
                    bytes = HttpTunnel.convertToHttpProxyConnect(uri.getHost(), uri.getPort(), authString);
                    if (bytes == null)
                        resetConnection("Proxy authentication failed in convertToHttpProxyConnect");
                    // Each attempt opens a fresh connection to the proxy, because the previous one
                    // was closed.
                    socket = new Socket(addr.getAddress(), port);
                    outputStream = socket.getOutputStream();
                    inputStream = socket.getInputStream();
                    outputStream.write(bytes);
                    outputStream.flush();
                    lines = HttpTunnel.getProxyReply(new DataInputStream(inputStream));
                    if (lines != null && ((String) lines.firstElement()).indexOf(" 200 ") >= 0)
                        break;
                    // Any reply other than 200 or 407 ends with an IOException.
                    if (lines == null || ((String) lines.firstElement()).indexOf(" 407 ") <= 0) {
                        resetConnection("Authentication failed");
                        break;
                    }
                    // 407: retry the authentication
                    resetConnection(null);
                }
            }
        } catch (IOException e) {
            resetConnection(null);
            throw e;
        }
    }

    /**
     * With a null message only the connection is torn down; a message also makes it throw, which
     * is how the loop above leaves on failure.
     */
    private void resetConnection(String msg) throws IOException {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {}
            socket = null;
            outputStream = null;
            inputStream = null;
        }
        if (msg != null)
            throw new IOException(msg);
    }
}
