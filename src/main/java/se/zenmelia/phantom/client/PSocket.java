/*
 * Holds the client's connection to the server and moves transactions over it in one of three
 * framings: a raw stream, HTTP tunneling, or WebSocket messages. The constructor connects,
 * possibly through a proxy and SSL, performs the framing's handshake, then starts ReceiveLoop on
 * its own thread, which decodes inbound transactions and hands them to the session manager.
 * Outbound transactions from send are merged into one pending transaction and written on the Swing
 * event thread by run through sendNow. The closed flag, set once by closeConnection, stops sending
 * and tells the receive thread whether a read failure followed its own close.
 */
package se.zenmelia.phantom.client;

import com.zendatec.common.websocket.WebSocket;
import com.zendatec.common.websocket.WebSocketClient;

import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import se.zenmelia.phantom.auth.Auth;
import se.zenmelia.phantom.common.DefaultCrypto;
import se.zenmelia.phantom.common.HttpTunnel;
import se.zenmelia.phantom.common.Transaction;
import se.zenmelia.phantom.common.Utilities;

public class PSocket implements Runnable
  {    
    /**
     * The same map is passed to every inbound Transaction the receive thread builds, so its
     * contents persist from one received transaction to the next.
     */
    private final HashMap<Integer,String> clientNames=new HashMap<Integer,String>(1000);
    private DefaultCrypto crypto;
    private OutputStream outputStream;
    private InputStream inputStream;
    private SocketInterface socket;
    final private Phantom phantom;
    /**
     * Volatile so that the receive thread sees a close made on another thread.
     */
    volatile private boolean closed;
    private WebSocketClient webSocketClient;
    /**
     * Transaction waiting for run to send it. Later sends append to it, and sendPending marks that
     * more data arrived since run last looked.
     */
    private Transaction pendingTransaction;
    private boolean sendPending;

    PSocket(String host,int port,Phantom phantom,boolean useSsl,boolean tryAgain) throws IOException
      { this.phantom=phantom;
        IOException lastException=null;
        Proxy failedProxy=null;
        SocketInterface socket=null;
        WebSocketClient webSocketClient=null;
        // Each pass asks the default ProxySelector for a route to host and port. A route failure
        // is reported back through connectFailed and the loop asks again. If the selector then
        // offers the same proxy that just failed, the saved exception is thrown so that one
        // failing proxy is not retried endlessly.
        while(true)
          { URI uri=null;
            Proxy proxy=null;
            try
              { uri=new URI("socket",null,host,port,"/",null,null);
                ProxySelector proxySelector=ProxySelector.getDefault();
                proxy=proxySelector.select(uri).get(0);
              }
            catch (URISyntaxException e)
              { throw new IOException(e.toString());
                // Should never occur.
              }
            if (proxy.equals(failedProxy))
              { // The same proxy was selected again after it failed.
                throw lastException;
              }
            try
              { if (proxy.type()!=Proxy.Type.HTTP)
                  { socket=new DefaultSocket(phantom,proxy,uri);
                  }
                else
                  { socket=new HttpProxySocket(phantom,proxy,uri,useSsl);
                  }
                socket.createSocket();
              }
            catch (IOException e)
              { phantom.logConsole("PSocket: Failure: "+e);
                try
                  { socket.close();
                  }
                catch (Exception ex)
                  { }
                // Only these three exceptions count as a route failure worth retrying; any other
                // IOException ends the constructor at once.
                if (e instanceof NoRouteToHostException ||
                    e instanceof PortUnreachableException ||
                    e instanceof UnknownHostException)
                  { lastException=e;
                    failedProxy=proxy;
                    try
                      { ProxySelector.getDefault().connectFailed(uri,proxy.address(),e);
                      }
                    catch (IllegalArgumentException ex)
                      { // If connectFailed should not be called.
                      }
                  }
                else
                  { throw e;
                  }
                continue;
              }
            // SSL is layered over the plain socket that is already connected. If the SSL setup
            // fails, the plain socket is closed before the exception is rethrown.
            if (useSsl)
              { SocketInterface plainSocket=socket;
                try
                  { socket=new SslClientSocket(phantom,uri,plainSocket);
                    socket.createSocket();
                  }
                catch (IOException e)
                  { try
                      { plainSocket.close();
                      }
                    catch (Exception ex)
                      { }
                    throw e;
                  }
              }
            break;
          }

        crypto=new DefaultCrypto();
        OutputStream outputStream=null;
        InputStream inputStream=null;
        // With WebSockets, the handshake names the program as the subprotocol, and useWebSockets 3
        // also switches on the older text protocol.
        if (phantom.useWebSockets>0)
          { // Initialize the WebSocket protocol.
            WebSocket.setVerbose(Phantom.isVerbose);
            String resourceName=phantom.defaultWebSocketURI;
            ArrayList protocols=new ArrayList(1);
            protocols.add(Utilities.PROGRAM_NAME);
            try
              { webSocketClient=new WebSocketClient(socket.getMainSocket(),socket.getInputStream(),socket.getOutputStream(),useSsl,host,port,resourceName,protocols);
                webSocketClient.performHandshake(true);
              }
            catch (IOException e)
              { try
                  { socket.close();
                  }
                catch (Exception ex)
                  { }
                throw e;
              }
            webSocketClient.setOldTextProtocol(phantom.useWebSockets==3);
          }
        else
          { outputStream=socket.getOutputStream();
            inputStream=socket.getInputStream();
            try
              { byte[] connectCommand={1};
                boolean useHttpTunneling=phantom.isHttpTunnelingEnabled();
                if (useHttpTunneling)
                  { connectCommand=HttpTunnel.convertToHttpRequest(connectCommand);
                  }
                // Wait for the server side to recognize the connection.
                outputStream.write(connectCommand);
                outputStream.flush();
                if (!useHttpTunneling)
                  { if (inputStream.read()!=1)
                      { throw new IOException();
                      }
                  }
                else
                  { // Read the HTTP response for the connect command.
                    // The wrapped stream is kept, because ReceiveLoop later casts inputStream to
                    // DataInputStream when tunneling.
                    inputStream=new DataInputStream(new BufferedInputStream(inputStream));
                    byte[] data=HttpTunnel.convertFromHttp((DataInputStream)inputStream);
                    if (data==null || data.length!=1 || data[0]!=1)
                      { throw new IOException();
                      }
                  }
              }
            catch (IOException e)
              { try
                  { socket.close();
                  }
                catch (Exception ex)
                  { }
                throw e;
              }
          }
        // Fields are set only after every step has succeeded, and before the receive thread
        // starts, so that thread sees all of them.
        this.socket=socket;
        this.inputStream=inputStream;
        this.outputStream=outputStream;
        this.webSocketClient=webSocketClient;
        new ReceiveLoop();
      }
    
    
    /**
     * Queues t for sending on the Swing event thread. The first call after a send schedules run,
     * and later calls append to the same pending transaction, so a burst of sends goes out as one
     * write. Calls made after close are dropped.
     */
    void send(Transaction t)
      { synchronized (this)
          { if (closed) return;
            if (pendingTransaction==null)
              { pendingTransaction=t;
                sendPending=true;
                EventQueue.invokeLater(this);
              }
            else
              { pendingTransaction.append(t);
                sendPending=true;
              }
          }
      }

    /**
     * Whenever new data arrived since the last pass, run clears sendPending and puts itself back
     * on the event queue, so the write happens only after an event-queue pass with no new appends.
     * It then takes the pending transaction under the lock and sends it outside the lock, so send
     * does not block during the write. A send after this point starts a new pending transaction.
     */
    public void run()
      { Transaction t;
        synchronized (this)
          { if (closed) return;
            if (sendPending)
              { sendPending=false;
                EventQueue.invokeLater(this);
                return;
              }
            t=pendingTransaction;
            pendingTransaction=null;
          }
        try
          { sendNow(t,true);
          }
        catch (Throwable e)
          { phantom.logInternalProgramError("sendLater",e);
          }
      }

    
    /**
     * Writes one transaction in the current framing after phantom.getSendTransaction has
     * transformed it. An IOException leads to a reconnect attempt, and to exit if that fails, only
     * when handleException is true; otherwise it ends here. Other exceptions reach the caller.
     */
    void sendNow(Transaction t,boolean handleException)
      { if (closed) return;
        t=phantom.getSendTransaction(t);
        TraceInterface ti=phantom.getTraceInterface();
        try
          { if (phantom.isHttpTunnelingEnabled())
              { byte[] data=t.getData();
                if (ti!=null) ti.onSendTransaction(data); 
                // Compressed bytes are used only when DefaultCrypto.compress returns non-null;
                // otherwise the plain bytes are sent and the HTTP request is marked uncompressed.
                boolean compress=false;
                byte[] compressed=DefaultCrypto.compress(data);
                if (compressed!=null)
                  { data=compressed;
                    compressed=null;
                    compress=true;
                  }
                // Encrypting inside the lock keeps concurrent senders in the key stream's order.
                synchronized (outputStream)
                  { data=crypto.encrypt(data);
                    data=HttpTunnel.convertToHttpRequest(data,compress);
                    outputStream.write(data);
                    outputStream.flush();
                  }
              }
            else
              { if (ti!=null) ti.onSendTransaction(t.getData0()); 
                // In raw-stream mode the Transaction writes itself using the crypto, under the
                // stream lock so that writes from different threads do not interleave.
                if (webSocketClient==null)
                  { synchronized (outputStream)
                      { t.send(outputStream,crypto);
                      }
                  }
                else
                  { byte[] data=t.getData();
                    int size=data.length;
                    // useWebSockets 2 and 3 send Base64 text with no compression or encryption; 1
                    // sends binary frames.
                    if (phantom.useWebSockets>1)
                      { String message=new String(Auth.encodeBase64(data));
                        t=null;
                        data=null;
                        webSocketClient.sendText(message);
                      }
                    else
                      { byte[] zdata=DefaultCrypto.compress(data,0,size);
                        boolean compressed=false;
                        if (zdata!=null)
                          { data=zdata;
                            zdata=null;
                            size=data.length;
                            compressed=true;
                          }
                        // As above, encryption and sending stay together under one lock.
                        synchronized (crypto)
                          { data=crypto.encrypt(data,0,size);
                            // The first byte flags whether the payload is compressed.
                            zdata=new byte[size+1];
                            // A 10-byte encrypted payload becomes an 11-byte frame, with byte 0
                            // set to 1 or 0 and bytes 1 to 10 holding the payload. ReceiveLoop
                            // strips this byte and reads it.
                            System.arraycopy(data,0,zdata,1,size);
                            data=null;
                            zdata[0]=(byte)(compressed?1:0);
                            webSocketClient.sendBinaryData(zdata);
                          }
                      }
                  }
              }
          }
        catch (IOException e)
          { if (handleException)
              { // Attempt to reconnect; exit if that fails.
                if (!phantom.doReconnect())
                  { phantom.exitMessage(LocalizedTextStrings.get(LocalizedTextStrings.communicationsFailure));
                  }
              }
          }
      }
    
    DefaultCrypto getCrypto()
      { return crypto;
      }
    
    void close()
      { closeConnection(true);
      }
    
    /**
     * Acts at most once, guarded by closed. A graceful WebSocket close returns as soon as it
     * succeeds; a failed graceful close, or a non-graceful one, falls back to closeSocketHard.
     * Stream connections are flushed first only when graceful and then closed, with all errors
     * ignored.
     */
    private void closeConnection(boolean graceful)
      { synchronized (this)
          { if (!closed)
              { closed=true;
                if (webSocketClient!=null)
                  { try
                      { if (graceful)
                          { webSocketClient.close();
                            return;
                          }
                        // If that fails.
                      }
                    catch (IOException e)
                      { }
                    webSocketClient.closeSocketHard();
                  }
                else
                  { if (graceful)
                      { try
                          { outputStream.flush();
                          }
                        catch (IOException e)
                          { }
                      }
                    try
                      { socket.close();
                      }
                    catch (IOException e)
                      { }
                  }
              }
          }
      }

    class ReceiveLoop implements Runnable
      { ReceiveLoop()
          { new Thread(this,"PSocket").start();
          }

        /**
         * Reads transactions until the connection fails, decoding each one in the framing the
         * constructor chose, and passes them to the session manager on this thread, so inbound
         * processing runs here and not on the Swing thread.
         */
        public void run()
          { TraceInterface ti=phantom.getTraceInterface();
            boolean useHttpTunneling=phantom.isHttpTunnelingEnabled();
            try
              { while (true)
                  { Transaction t;
                    if (useHttpTunneling)
                      { // Set to non-null when the received data is compressed.
                        Object[] httpTunneling={null};
                        // Decoding mirrors sendNow: decrypt first, then decompress, which reverses
                        // the sender's compress-then-encrypt.
                        byte[] data=HttpTunnel.convertFromHttp((DataInputStream)inputStream,httpTunneling);
                        data=crypto.decrypt(data);
                        if (httpTunneling[0]!=null) data=DefaultCrypto.decompress(data);
                        t=new Transaction(data,clientNames);
                      }
                    else if (webSocketClient==null)
                      { t=new Transaction(inputStream,clientNames,crypto);
                      }
                    else
                      { int result=webSocketClient.readMessage();
                        byte[] data;
                        if (result<0 || result>1)
                          { WebSocket.State state=webSocketClient.getState();
                            if (state!=WebSocket.State.CONNECTED)
                              { throw new EOFException();
                              }
                            else
                              { throw new IOException("Unknown WebSocket return code/state, current state = "+state);
                              }
                          }
                        // Only useWebSockets 3 expects text here; 2 still receives binary frames
                        // even though it sends text.
                        if (phantom.useWebSockets>2)
                          { if (result!=0)
                              { throw new IOException("Expected WebSocket UTF-8 text message");
                              }
                            data=Auth.decodeBase64(webSocketClient.getTextMessage());
                          }
                        else 
                          { if (result!=1)
                              { throw new IOException("Expected WebSocket binary text message");
                              }
                            data=webSocketClient.getBinaryMessage();
                            // Bit 0 of the first byte is the compression flag written by sendNow.
                            // The remaining bytes are decrypted, then decompressed if the flag was
                            // set.
                            boolean compressed=(data[0]&1)!=0;
                            byte[] zdata=new byte[data.length-1];
                            System.arraycopy(data,1,zdata,0,data.length-1);
                            data=crypto.decrypt(zdata);
                            zdata=null;
                            if (compressed) data=DefaultCrypto.decompress(data);
                          }
                        t=new Transaction(data,clientNames);
                      }
                    if (ti!=null) ti.onReceiveTransaction(t.getData0());
                    phantom.getSessionManager().processInboundTransaction(t);
                  }
              }
            catch (EOFException e)
              { // The server dropped the connection.
                // closed is already true when this side closed the connection itself, and then the
                // failed read is expected and nothing more is done. Otherwise the connection is
                // dropped hard and a reconnect is tried, exiting with the program's exit message
                // if that fails.
                if (!closed)
                  { closeConnection(false);
                    phantom.logConsole("Connection to server closed: EOF");
                    if (!phantom.doReconnect())
                      { phantom.exitMessage(phantom.getMessageOnExit());
                      }
                  }
              }
            catch (IOException e)
              { if (!closed)
                  { closeConnection(false);
                    String message=LocalizedTextStrings.get(LocalizedTextStrings.communicationsFailure);
                    phantom.logConsole(message+": "+e);
                    if (!phantom.doReconnect())
                      { phantom.exitMessage(message);
                      }
                  }
              }
            catch (Throwable e)
              { closeConnection(false);
                phantom.logInternalProgramError(e);
                phantom.exitMessage(null);
              }
          }
      }
  }


/*
vim:ts=4:sw=4:et
*/
