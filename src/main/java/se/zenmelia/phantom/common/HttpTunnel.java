package se.zenmelia.phantom.common;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * HTTP tunnelling of transactions, and the CONNECT request and reply of an HTTP proxy.
 * <p>
 * A Line is US-ASCII text ended by CR LF. Header names are matched without regard to case, and
 * headers not named here are ignored. Both sides use one persistent connection: the client sends
 * requests, the server sends responses, and neither waits for the other, so the server may send a
 * response at any time and responses are not paired with requests.
 * <p>
 * Request, client to server:
 *
 * <pre>
 * Index	Type	Name
 * 0		Line	"POST /ZendaTecClient.http HTTP/1.1"
 * ..		Line	"Content-Type: application/octet-stream"
 * ..		Line	"Content-Length: " decimal byte count N of the body
 * ..		Line	"" (end of the headers)
 * ..		Bytes	Body, N bytes, see below
 * </pre>
 *
 * Response, server to client:
 *
 * <pre>
 * Index	Type	Name
 * 0		Line	"HTTP/1.1 200 OK" (any other status is an error)
 * ..		Line	"Content-Type: application/octet-stream"
 * ..		Line	"Content-Length: " decimal byte count N of the body
 * ..		Line	"" (end of the headers)
 * ..		Bytes	Body, N bytes, see below
 * </pre>
 *
 * Body, in both directions:
 *
 * <pre>
 * Index	Type	Name
 * 0		Byte	Flags, bit 0 set when the payload is compressed
 * 1		Bytes	Payload, N-1 bytes
 * </pre>
 *
 * The first request carries the connect command, payload 01 with flags 0, and the server answers
 * it with a response of the same body. After that each payload is one encrypted transaction, as
 * on a plain socket without its length word: compressed first when the flag is set.
 * <p>
 * The CONNECT request to an HTTP proxy, answered by a status line and headers up to an empty Line:
 *
 * <pre>
 * Index	Type	Name
 * 0		Line	"CONNECT host:port HTTP/1.1" (an IPv6 host in brackets)
 * ..		Line	"Host: host:port"
 * ..		Line	"Proxy-Authorization: " credentials, only when given
 * ..		Line	"" (end of the headers)
 * </pre>
 */
public class HttpTunnel {
  public static byte[] convertToHttpRequest(byte[] data) {
    return convertToHttpRequest(data, false);
  }

  public static byte[] convertToHttpRequest(byte[] data, boolean compressed) {
    return convertToHttp("POST /ZendaTecClient.http HTTP/1.1", data, compressed);
  }

  /** Builds a request or a response, by its first Line, with the body of data. */
  public static byte[] convertToHttp(String firstLine, byte[] data, boolean compressed) {
    String head = firstLine + "\r\n"
        + "Content-Type: application/octet-stream\r\n"
        + "Content-Length: " + (data.length + 1) + "\r\n\r\n";
    byte[] h = head.getBytes(StandardCharsets.US_ASCII);
    byte[] out = new byte[h.length + 1 + data.length];
    System.arraycopy(h, 0, out, 0, h.length);
    out[h.length] = (byte) (compressed ? 1 : 0);
    System.arraycopy(data, 0, out, h.length + 1, data.length);
    return out;
  }

  public static byte[] convertFromHttp(DataInputStream in) throws IOException {
    return convertFromHttp(in, new Object[1]);
  }

  /**
   * Reads one response and returns its payload. compressedOut[0] is set non-null when the payload
   * is compressed. The end of the stream before a response throws EOFException.
   */
  public static byte[] convertFromHttp(DataInputStream in, Object[] compressedOut) throws IOException {
    Vector<String> lines = getProxyReply(in);
    if (lines == null)
      throw new EOFException();
    String status = lines.firstElement();
    if (!status.startsWith("HTTP/") || status.indexOf(" 200") < 0)
      throw new IOException("HTTP tunnel: " + status);
    return readBody(lines, in, compressedOut);
  }

  /**
   * Reads the body of a request or a response whose Lines were read, and returns its payload, as
   * convertFromHttp does.
   */
  public static byte[] readBody(Vector<String> lines, DataInputStream in, Object[] compressedOut) throws IOException {
    int length = -1;
    for (int i = 1; i < lines.size(); i++) {
      String line = lines.get(i);
      int colon = line.indexOf(':');
      if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length"))
        length = Integer.parseInt(line.substring(colon + 1).trim());
    }
    if (length < 1)
      throw new IOException("HTTP tunnel: no body");
    int flags = in.readUnsignedByte();
    byte[] data = new byte[length - 1];
    in.readFully(data);
    compressedOut[0] = (flags & 1) != 0 ? Boolean.TRUE : null;
    return data;
  }

  public static byte[] convertToHttpProxyConnect(String targetHost, int targetPort, String authString) {
    if (targetHost == null || targetPort < 0)
      return null;
    String target = (targetHost.indexOf(':') < 0 || targetHost.startsWith("[") ? targetHost : '[' + targetHost + ']') + ':' + targetPort;
    String request = "CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n";
    if (authString != null)
      request += "Proxy-Authorization: " + authString + "\r\n";
    return (request + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
  }

  /**
   * Reads a status line and the header lines up to the empty line, and not one byte further, so
   * that the stream can be read on from there. Returns null at the end of the stream before any
   * byte.
   */
  public static Vector<String> getProxyReply(DataInputStream in) throws IOException {
    Vector<String> lines = new Vector<String>();
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    while (true) {
      int b = in.read();
      if (b < 0) {
        if (lines.isEmpty() && line.size() == 0)
          return null;
        throw new EOFException("HTTP reply ended in the headers");
      }
      if (b == '\n') {
        byte[] bytes = line.toByteArray();
        int len = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
        if (len == 0 && !lines.isEmpty())
          return lines;
        if (len > 0)
          lines.add(new String(bytes, 0, len, StandardCharsets.ISO_8859_1));
        line.reset();
      } else {
        line.write(b);
      }
    }
  }
}
