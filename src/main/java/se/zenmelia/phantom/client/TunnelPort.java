/*
 * Forwards connections made to a local port through the session manager to a fixed destination. An
 * accept thread gives each accepted socket a TunneledConnection, whose own thread copies local
 * bytes to a remote socket while onData writes remote bytes back. close ends the tunnel on the
 * session manager side and then closes the listener, which stops the accept loop.
 */
package se.zenmelia.phantom.client;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Opens a ServerSocket on the local host, accepting incoming connections,
 * creating corresponding connections to remote hosts.
 */
public class TunnelPort implements Runnable {
    private final SessionManager sessionManager;
    private final ServerSocket serverSocket;
    public final int port;
    public final String destination;
    private int connectionCount;

    /**
     * Local port tunneling.
     *
     * @param localPort - port number to listen to on the local host
     * @param remote - who to forward connections to
     */
    TunnelPort(SessionManager sessionManager, int localPort, String remote) throws IOException {
        this.sessionManager = sessionManager;
        port = localPort;
        destination = remote;
        // Binding to the localhost address keeps the port reachable only from this machine; a
        // backlog of 0 lets the platform pick the queue length.
        serverSocket = new ServerSocket(localPort, 0, InetAddress.getByName("localhost"));

        new Thread(this, "TunnelPort-" + localPort).start();
    }

    void close() {
        try {
            sessionManager.closeTunnel(port);
        } catch (IOException ignore) {
        }
        try {
            serverSocket.close();
        } catch (IOException se) {
            sessionManager.getPhantomApplet().logEvent("Error closing tunnel: " + se);
        }
    }

    @Override
    public void run() {
        // Accept failures are ignored and the loop retries; closing the listener makes isClosed
        // true and ends the thread. If wrapping an accepted socket fails, only that socket is
        // closed.
        while (!serverSocket.isClosed()) {
            try {
                final Socket localSocket = serverSocket.accept();
                try {
                    new TunneledConnection(localSocket, new BufferedInputStream(localSocket.getInputStream()), localSocket.getOutputStream());
                } catch (IOException io) {
                    try {
                        localSocket.close();
                    } catch (IOException ignore) {
                    }
                }
            } catch (IOException socke) {
            }
        }
    }

    /**
     * Handles one tunnel connection, relaying data between the local socket and a remote socket.
     */
    private class TunneledConnection implements Runnable, IRemoteSocket {
        private RemoteSocket remoteSocket;
        private Socket localSocket;
        private BufferedInputStream localInput;
        private OutputStream localOutput;

        private TunneledConnection(Socket local, BufferedInputStream localInput, OutputStream localOutput) {
            localSocket = local;
            this.localInput = localInput;
            this.localOutput = localOutput;
            // Registration happens before the relay thread starts. connectionCount is incremented
            // only on the accept thread, which gives each relay thread a distinct name.
            remoteSocket = sessionManager.newRemoteSocket(destination, port);
            remoteSocket.registerInputNotification(this);
            new Thread(this, "TunneledSocket-" + destination + '-' + port + '-' + ++connectionCount).start();
        }

        @Override
        public void onData(byte[] data, int first, int count) {
            try {
                localOutput.write(data, first, count);
            } catch (IOException io) {
                closeConnection();
            }
        }

        @Override
        public void onException(IOException io) {
            closeConnection();
        }

        @Override
        public void run() {
            // Relaying happens only when completeOpen returns null; otherwise the connection
            // closes at once.
            if (remoteSocket.completeOpen() == null) {
                byte[] remoteData = new byte[4096];
                try {
                    int read;
                    // Copies up to 4096 bytes per read until the local side returns -1 or fails.
                    while ((read = localInput.read(remoteData)) >= 0) {
                        if (read > 0)
                            remoteSocket.write(remoteData, 0, read);
                    }
                } catch (IOException io) {
                }
            }
            closeConnection();
        }

        /**
         * Can run from both the relay thread and a remote callback; each close is attempted on its
         * own, so one failure does not skip the rest.
         */
        private void closeConnection() {
            try {
                localInput.close();
            } catch (IOException interruption) {
            }
            try {
                localSocket.close();
            } catch (IOException interruption) {
            }
            remoteSocket.close();
        }
    }

}
