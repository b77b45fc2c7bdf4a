/*
 * Wraps one java.net.Socket that connects to the host and port of a URI, directly or through a
 * SOCKS proxy; an HTTP proxy is replaced by a direct connection. The constructor creates the
 * unconnected socket and sets its buffer sizes, and createSocket then connects it, retrying on a
 * fresh socket when SOCKS authentication fails and the user picks retry. The input and output
 * streams are fetched on first use and cached. getPlainSocket and getMainSocket both return the
 * same socket.
 */
package se.zenmelia.phantom.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;

public class DefaultSocket implements SocketInterface
{
    final Phantom phantom;
    final Proxy proxy;
    final URI uri;
    Socket socket;
    InputStream inputStream;
    OutputStream outputStream;


    public DefaultSocket(Phantom phantom, Proxy proxy, URI uri)
    {
        this.phantom = phantom;
        this.uri = uri;

        // A null proxy becomes NO_PROXY, so the stored proxy is never null and proxy.type() can be
        // called safely later.
        if ( proxy == null )
            proxy = Proxy.NO_PROXY; // do not use proxy
        this.proxy = proxy;

        // HTTP proxies are not passed to the socket.
        socket = new Socket( proxy.type() == Proxy.Type.HTTP ? Proxy.NO_PROXY : proxy );

        try
        {
            // Buffer sizes are requests: 64 KiB receive and 16 KiB send. A refusal is only printed
            // in verbose mode, and construction continues with the previous sizes.
            socket.setReceiveBufferSize(64*1024);
        }
        catch(SocketException e)
        {
            if ( Phantom.isVerbose ) System.out.println("Socket setReceiveBufferSize failed: " + e);
        }

        try
        {
            socket.setSendBufferSize(16*1024);
        }
        catch(SocketException e)
        {
            if ( Phantom.isVerbose ) System.out.println("Socket setSendBufferSize failed: " + e);
        }
    }


    @Override
    public void createSocket() throws UnknownHostException, IOException
    {
        // The loop runs again only on the SOCKS authentication retry path. Every other path
        // returns or throws.
        while ( true )
        {
            try
            {
                socket.connect( new InetSocketAddress(uri.getHost(), uri.getPort()) );
                return;
            }
            catch (SocketException e)
            {
                // Only a SOCKS proxy with a Phantom instance gets a prompt, and only when the
                // lowercased message contains both "socks" and "authentication". Any other
                // SocketException is rethrown.
                if ( phantom != null && proxy != null && proxy.type() == Proxy.Type.SOCKS )
                {
                    String msg = e.getMessage().toLowerCase();
                    if ( msg.contains("socks") && msg.contains("authentication") )
                    {
                        // A result of 6 is taken as Retry. Any other result calls exitMessage and
                        // then falls through to rethrow the exception.
                        if ( phantom.sessionManager.messageBox(true, 3, 7, "Proxy authentication", "Socks proxy authentication failed.\n\nPress \"Retry\" to retry or \"Cancel\" to exit.", false) == 6 )
                        {
                            // Retry with a new socket
                            socket.close();
                            // A closed socket cannot be connected again, so a new socket with the
                            // same proxy replaces it.
                            socket = new Socket(proxy);
                            continue;
                        }
                        else
                            phantom.exitMessage(null); // Aborted authentication
                    }
                }
                throw e;
            }
            catch (UnknownHostException e)
            {
                // UnknownHostException and other IOExceptions pass through unchanged.
                throw e;
            }
            catch (IOException e)
            {
                throw e;
            }
            catch (Throwable e)
            {
                // Only non-IO throwables reach this point; they are printed and wrapped so callers
                // see just the declared exception types.
                e.printStackTrace(System.err);
                throw new IOException("Connect socket failed: " + e, e);
            }
        }
    }


    @Override
    public java.net.Socket getPlainSocket()
    {
        return socket;
    }


    @Override
    public java.net.Socket getMainSocket()
    {
        return socket;
    }


    @Override
    public void setTimeout(int timeout)
    {
        try
        {
            // A failure to set the read timeout is ignored, and the previous timeout stays in
            // effect.
            socket.setSoTimeout(timeout);
        }
        catch (Exception e)
        { }
    }


    @Override
    public InetAddress getInetAddress()
    {
        return socket.getInetAddress();
    }


    @Override
    public InetAddress getLocalAddress()
    {
        return socket.getLocalAddress();
    }


    @Override
    public synchronized InputStream getInputStream() throws IOException
    {
        // Synchronized lazy caching means every caller gets the same stream instance.
        if ( inputStream == null )
            inputStream = socket.getInputStream();
        return inputStream;
    }


    @Override
    public synchronized OutputStream getOutputStream() throws IOException
    {
        if ( outputStream == null )
            outputStream = socket.getOutputStream();
        return outputStream;
    }


    @Override
    public void close() throws IOException
    {
        // Closing the socket also closes any streams obtained from it.
        socket.close();
    }

}
