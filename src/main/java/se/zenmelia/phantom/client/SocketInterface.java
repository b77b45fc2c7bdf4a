/*
 * Declares the socket operations the client uses: creating, reading and closing a connection,
 * setting a timeout, and reaching either a plain socket or a main socket. Only createSocket is
 * declared to throw UnknownHostException.
 */
package se.zenmelia.phantom.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public abstract interface SocketInterface
{
    public void createSocket() throws UnknownHostException, IOException;
    public Socket getPlainSocket();
    public Socket getMainSocket();
    public InetAddress getInetAddress();
    public InetAddress getLocalAddress();
    public InputStream getInputStream() throws IOException;
    public OutputStream getOutputStream() throws IOException;
    public void close() throws IOException;
    public void setTimeout(int t);
}
