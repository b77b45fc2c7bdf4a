package se.zenmelia.phantom.client;

import java.io.IOException;

/**
 * Receives what the server sends for one RemoteSocket, on the thread that handles inbound
 * transactions.
 */
public interface IRemoteSocket
{
    /** The bytes are in the transaction's own array, at offset; copy them to keep them. */
    public void onData(byte[] data, int offset, int length);
    public void onException(IOException e);
}
