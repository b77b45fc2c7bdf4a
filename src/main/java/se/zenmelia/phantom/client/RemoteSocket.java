/*
 * Represents a socket connection to host and port that is driven entirely by transactions sent
 * through the session manager's applet and identified by socketId: 'S' with subcommand 1 opens, 2
 * writes and 4 closes. The constructor sends the open request at once. completeOpen then blocks
 * until onOpen, an open failure reported to onError, or close wakes it. Incoming bytes from onData
 * go to the registered listener or, when none is registered, into a queue read with getInputData.
 */
package se.zenmelia.phantom.client;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;

import se.zenmelia.phantom.common.Transaction;

public class RemoteSocket
  { private final SessionManager sessionManager;
    private final int socketId;
    private IRemoteSocket inputListener;
    public final String host;
    public final int port;
    private ArrayList<byte[]> inputQueue;
    private IOException openException;
    private IOException exception;
    private boolean closed;
    private boolean opened;

    /**
     * The open request is 'S', 1, socketId, host, port; its outcome arrives later through onOpen
     * or onError.
     */
    RemoteSocket(SessionManager sessionManager,int socketId,String host,int port)
      { this.sessionManager=sessionManager;
        this.socketId=socketId;
        this.host=host;
        this.port=port;
        Transaction transaction=new Transaction();
        transaction.appendByte('S');
        transaction.appendByte(1);
        transaction.appendUnsigned(socketId);
        transaction.appendString(host);
        transaction.appendUnsigned(port);
        sessionManager.getPhantomApplet().sendTransaction(transaction,true);
      }
    
    public synchronized boolean isOpened()
      { return opened;
      }
    
    /**
     * Waits on this object until the socket is opened or closed. Returns null on success, the open
     * exception when the open failed, or a new "Socket is closed" exception when the socket was
     * closed without an open failure, which includes a close after a successful open. Interrupts
     * are swallowed and the wait goes on.
     */
    public synchronized IOException completeOpen()
      { while (!opened && !closed)
          { try
              { wait();
              }
            catch (Exception x)
              { }
          }
        if (openException==null && closed)
          { return new IOException("Socket is closed");
          }
        else
          { return openException;
          }
      }
    
    synchronized void onOpen()
      { opened=true;
        notifyAll();
      }

    /**
     * Only one input listener at a time is supported!
     */
    public void registerInputNotification(IRemoteSocket inputListener)
      { this.inputListener=inputListener;
      }

    /**
     * The transaction holds a length followed by that many payload bytes, which start at the
     * offset given by getSize; skipBytes moves past them. A listener receives the transaction's
     * array with that offset and length. Without a listener, the bytes are copied into a new array
     * and queued in arrival order.
     */
    void onData(Transaction encData)
      { int length=encData.readUnsigned();
        byte[] data=encData.getData0();
        int offset=encData.getSize();
        encData.skipBytes(length);
        IRemoteSocket inputListener=this.inputListener;
        if (inputListener!=null)
          { inputListener.onData(data,offset,length);
          }
        else
          { synchronized (this)
              { byte[] newData=new byte[length];
                System.arraycopy(data,offset,newData,0,length);
                if (inputQueue==null)
                  { inputQueue=new ArrayList<byte[]>();
                  }
                inputQueue.add(newData);
              }
          }
      }

    public synchronized boolean hasInputData()
      { return inputQueue!=null && !inputQueue.isEmpty();
      }
    
    /**
     * Removes and returns the oldest queued chunk, or null when nothing is queued.
     */
    public synchronized byte[] getInputData()
      { return (inputQueue==null || inputQueue.isEmpty())?null:inputQueue.remove(0);
      }
    
    public synchronized IOException getException()
      { return exception;
      }
    
    /**
     * Rebuilds the reported exception from its class name through a String constructor. Type 0
     * marks an open failure: opened is set so that completeOpen stops waiting and returns it. The
     * socket is then closed and the listener, if any, is told. If the class cannot be found, has
     * no String constructor or is not an IOException, the error is logged and the socket is left
     * as it was.
     */
    void onError(int type,String exceptionClassName,String message)
      { try
          { Class exceptionClass=Class.forName(exceptionClassName);
            Constructor constructor=exceptionClass.getConstructor(new Class[]{String.class});
            exception=(IOException)constructor.newInstance(new Object[]{message});
            if (type==0)
              { synchronized (this)
                  { opened=true;
                    this.openException=exception;
                    this.notifyAll();
                  }
              }
            close();
            IRemoteSocket listener=inputListener;
            if (listener!=null) listener.onException(exception);
          }
        catch (Exception x)
          { sessionManager.getPhantomApplet().logInternalProgramError(x);
          }
      }

    /**
     * Rejects writes after close and otherwise sends 'S', 2, socketId, size and the bytes. It does
     * not wait for the open to finish.
     */
    public synchronized void write(byte[] data,int offset,int size) throws IOException
      { if (closed)
          { throw new IOException("Socket is closed");
          }
        Transaction transaction=new Transaction();
        transaction.appendByte('S');
        transaction.appendByte(2);
        transaction.appendUnsigned(socketId);
        transaction.appendUnsigned(size);
        transaction.append(data,offset,size);
        sessionManager.getPhantomApplet().sendTransaction(transaction,true);
      }

    /**
     * Only the first call acts: it wakes any thread waiting in completeOpen and sends 'S', 4,
     * socketId.
     */
    public synchronized void close()
      { if (!closed)
          { closed=true;
            notifyAll();
            Transaction transaction=new Transaction();
            transaction.appendByte('S');
            transaction.appendByte(4);
            transaction.appendUnsigned(socketId);
            sessionManager.getPhantomApplet().sendTransaction(transaction,true);
          }
      }
  }
