package se.zenmelia.phantom.common;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Buffer used to read and write length-prefixed binary transactions.
 *
 * <p>A transaction is either created from received data and read from, or created empty and
 * appended to before being sent.
 */
public class Transaction {
  // Data buffer.
  //
  // If data equals null, then we operate in 'write mode', and an empty buffer is created and we
  // will append data.
  //
  // If data does not equal null, then data is replaced or added in data based on the 'position' of
  // the data.
  private byte[] data;

  // Position in data. Can represent read or write position.
  private int position;

  // True if 'length' of the struct is written
  private boolean lengthWritten;

  // String cache
  private HashMap<Integer, String> stringCache;

  // Write cache
  private WriteCache writeCache;

  /**
   * Utility method to write an integer 'value' to a specified position in 'data'
   *
   * @param value 4 byte long integer that will be added to data in the given offset array
   * @param offset int offset to start writing Long value
   * @param data byte array that will contain the 4 bytes that define 'value'
   * @return int with the new computed offset where data is written
   */
  public static int setLongData(int value, int offset, byte[] data) {
    // Writes big-endian, most significant byte first: 0x01020304 at offset 2 fills data[2..5] with
    // 01 02 03 04 and returns 6. The caller must leave room for four bytes.
    data[offset++] = (byte) ((value >> 24) & 0xFF);
    data[offset++] = (byte) ((value >> 16) & 0xFF);
    data[offset++] = (byte) ((value >> 8) & 0xFF);
    data[offset++] = (byte) (value & 0xFF);
    return offset;
  }

  /**
   * Utility method to convert an integer 'value' to a byte array
   *
   * @param value 4 byte long integer that will be added to data in the given offset array
   * @return byte array representing Long value
   */
  public static byte[] getLongData(int value) {
    byte[] data = new byte[4];
    setLongData(value, 0, data);
    return data;
  }

  /** Methods for operate. Create a buffer for reading data. */
  public Transaction(byte[] data) {
    this(data, null);
  }

  /** Methods for operate. Create a buffer for reading data. */
  public Transaction(byte[] data, HashMap<Integer, String> stringCache) {
    // The array is kept as given, not copied, and reading starts at position 0.
    this.data = data;
    this.stringCache = stringCache;
  }

  /**
   * Methods for operate. Create a buffer for reading data from a stream.
   *
   * @param in inputStream that will be used to read the sent data
   * @param stringCache hashMap with the cached String values for look-up
   * @param cryptoClient DefaultCrypto object used as cryptographic client for decrypting sent
   *     bytes, null for none
   */
  public Transaction(InputStream in, HashMap<Integer, String> stringCache, DefaultCrypto cryptoClient)
      throws IOException {
    this.stringCache = stringCache;

    int offset;
    int read;

    // read the length and compressed indicator of the transaction
    data = new byte[4];
    offset = 0;
    // A single read may return fewer bytes than asked, so this loops until the header is complete.
    // End of stream before that is an EOFException.
    while (offset < 4) {
      read = in.read(data, offset, 4 - offset);
      if (read < 0) {
        throw new EOFException();
      }
      offset += read;
    }

    // Check if the sender compressed the data
    boolean compressed = (data[0] & 0x80) != 0;

    // get the size of the transaction data
    int length = readLong();
    if (compressed) {
      // Clearing the flag bit leaves the 31-bit length. Without compression the top bit is already
      // clear, so the value is non-negative.
      length &= 0x7FFFFFFF;
    }

    // sanity check length
    if(length < 0 || length > 16000000) {
      throw new IOException("Invalid size=" + length);
    }

    // read the transaction data
    position = 0;
    try {
      data = new byte[length];
      offset = 0;
      while (offset < length) {
        read = in.read(data, offset, length - offset);
        if (read < 0) {
          throw new EOFException();
        }
        offset += read;
      }
    }
    catch (OutOfMemoryError e) {
      // An allocation failure is reported as a bad frame instead of escaping as an Error.
      throw new IOException("Invalid size=" + length);
    }
    // Decrypt the data
    if(cryptoClient != null) {
      // Decryption comes before decompression because send compresses first and encrypts second.
      data = cryptoClient.decrypt(data);
    }
    // Uncompress the data
    if (compressed) {
      data = DefaultCrypto.decompress(data);
    }
  }

  /** Methods for operate. Create a transaction from part of a byte array. */
  private Transaction(byte[] data, int off, int len, HashMap<Integer, String> stringCache) {
    // Copies the slice, so the sub-transaction shares no bytes with this buffer.
    this.data = new byte[len];
    this.stringCache = stringCache;
    System.arraycopy(data, off, this.data, 0, len);
  }

  /** Return a new subTransaction. */
  public Transaction readTransaction() {
    // Returns null once every byte is consumed, which ends a loop over consecutive blocks.
    if (position == data.length) {
      return null;
    }
    // This length counts its own four bytes, as getData writes it: a block of 10 payload bytes
    // carries 14.
    int size = readLong() - 4;
    checkAvailable(size);
    Transaction data = new Transaction(this.data, position, size, stringCache);
    position += size;
    return data;
  }

  /** Return a new subTransaction. */
  public Transaction readSubTransaction() {
    // Unlike readTransaction, this length excludes its own four bytes, matching
    // appendSubTransaction.
    int size = readLong();
    checkAvailable(size);
    Transaction data = new Transaction(this.data, position, size, stringCache);
    position += size;
    return data;
  }

  /**
   * Get the number of bytes beyond current read position in Transaction data
   *
   * @return int of number of read bytes left to be transferred to a potential subTransaction
   */
  public int getRemainingReadSize() {
    return data.length - position;
  }

  /**
   * Skip the read position of the next bytes
   *
   * @param skip int with the number of bytes to skip in read data
   */
  public void skipBytes(int skip) {
    // There is no bounds check here or in unreadBytes. A position outside the buffer fails on the
    // next read.
    position += skip;
  }

  /**
   * Read a byte from Transaction data
   *
   * @return int representing the next byte in Transaction data
   */
  public int readByte() {
    return data[position++] & 0xFF;
  }

  /**
   * Read a character byte from the data
   *
   * @return character byte of data
   */
  public char readChar() {
    int b = readByte();
    // 0xFF escapes a two-byte big-endian char, mirroring appendChar. 'A' is the single byte 41 and
    // U+20AC is FF 20 AC.
    return (char) (b == 0xFF ? readUShort() : b);
  }

  /**
   * Read a boolean value from the data
   *
   * @return boolean value of the next data byte
   */
  public boolean readBoolean() {
    return data[position++] != 0;
  }

  /**
   * Read an array of 'len' number of bytes from the data
   *
   * @param size number of bytes to read
   * @return array of bytes of the read data bytes
   */
  public byte[] readBytes(int size) {
    checkAvailable(size);
    byte[] data = new byte[size];
    System.arraycopy(this.data, position, data, 0, size);
    position += size;
    return data;
  }

  /**
   * Read an array of 'len' number of bytes from the data
   *
   * @param size number of bytes to read
   * @return array of bytes of the read data bytes
   */
  public byte[] readData(int size) {
    return readBytes(size);
  }

  /**
   * Move the read position back so the same bytes can be read again
   *
   * @param size number of bytes to unread
   */
  public void unreadBytes(int size) {
    position -= size;
  }

  /**
   * Read a variable length unsigned integer value from the data stream
   *
   * @return the decoded unsigned value
   */
  public int readUnsigned() {
    // The top two bits of the first byte give the number of extra bytes (0 to 3). The low six bits
    // are the most significant value bits, so 0x1234 is stored as 52 34.
    byte sign = data[position++];
    int value = sign & 0x3F;

    switch (sign & 0xC0) {
      case 0x40:
        value = (value << 8) | (data[position++] & 0xFF);
        break;

      case 0x80:
        value = (value << 16) | ((data[position++] & 0xFF) << 8) | (data[position++] & 0xFF);
        break;

      case 0xC0:
        value =
            (value << 24)
                | ((data[position++] & 0xFF) << 16)
                | ((data[position++] & 0xFF) << 8)
                | (data[position++] & 0xFF);
        break;
    }
    return value;
  }

  /**
   * Read an integer value from the data stream based on the 'sign' of the first byte
   *
   * @return value of the bytes in the data, using the sign format based on the first byte to
   *     determine how many more to combine starting at that offset
   */
  public int readSigned() {
    // Uses the same length scheme as readUnsigned, but bit 0x20 is a sign flag and only five value
    // bits remain. The magnitude is not two's complement, so -100 is stored as 60 64.
    byte sign = data[position++];
    int value = sign & 0x1F;

    switch (sign & 0xC0) {
      case 0x40:
        value = (value << 8) | (data[position++] & 0xFF);
        break;

      case 0x80:
        value = (value << 16) | ((data[position++] & 0xFF) << 8) | (data[position++] & 0xFF);
        break;

      case 0xC0:
        value =
            (value << 24)
                | ((data[position++] & 0xFF) << 16)
                | ((data[position++] & 0xFF) << 8)
                | (data[position++] & 0xFF);
        break;
    }
    if ((sign & 0x20) != 0) {
      value = -value;
    }
    return value;
  }

  /**
   * Read an integer value from the data stream
   *
   * @return byte buffer value of the data read represented as an integer
   */
  public int readShort() {
    int value = readUShort();
    // Sign-extends 16 bits: 0xFFFF becomes -1 and 0x7FFF stays 32767.
    if (value >= 0x8000) {
      value -= 0x10000;
    }
    return value;
  }

  /**
   * Read an integer value from the data stream
   *
   * @return u16 encoded value from data stream
   */
  public int readUShort() {
    return ((data[position++] & 0xFF) << 8) | (data[position++] & 0xFF);
  }

  /**
   * Read a long integer value from the byte buffer
   *
   * @return big-endian value of the next 4 bytes
   */
  public int readLong() {
    return ((data[position++] & 0xFF) << 24)
        | ((data[position++] & 0xFF) << 16)
        | ((data[position++] & 0xFF) << 8)
        | (data[position++] & 0xFF);
  }

  /**
   * Read a long integer value (8 bytes) from the byte buffer
   *
   * @return long data combined from readLong
   */
  public long readLong64() {
    // Relies on left-to-right evaluation, so the first readLong supplies the high 32 bits.
    return (((long) readLong() & 0xFFFFFFFFL) << 32) | ((long) readLong() & 0xFFFFFFFFL);
  }

  /**
   * Read float value from the byte buffer
   *
   * @return float converted from read data using readLong
   */
  public float readFloat() {
    return Float.intBitsToFloat(readLong());
  }

  /**
   * Read double value from the byte buffer
   *
   * @return double converted from read data using readLong64
   */
  public double readDouble() {
    return Double.longBitsToDouble(readLong64());
  }

  /**
   * Read a string from the byte buffer, using the string cache where indicated
   *
   * @return String that was read from the data
   */
  public String readString() {
    // The header bits work like this. 0x01 marks a cache reference with index size >> 1. Otherwise
    // 0x02 means a cache index follows, 0x04 means two bytes per char, and size >> 3 is the char
    // count. "Hi" sent uncached is 10 48 69.
    int size = readUnsigned();

    if ((size & 0x01) != 0) {
      int idx = size >> 1;
      // Both cache paths need a non-null stringCache. An index that was never stored is an
      // InternalError.
      String str = stringCache.get(idx);

      if (str == null) {
        throw new InternalError("Cache " + idx);
      }
      return str;
    }

    Integer idx = null;

    if ((size & 0x02) != 0) {
      idx = readUnsigned();
    }

    int length = size >> 3;
    // Checks the whole body before consuming it. Two-byte chars need length * 2 bytes.
    checkAvailable((size & 0x04) == 0 ? length : length * 2);

    char[] ch = new char[length];
    if ((size & 0x04) == 0) {
      for (int i = 0; i < length; i++) {
        ch[i] = (char) (data[position++] & 0xFF);
      }
    } else {
      for (int i = 0; i < length; i++) {
        ch[i] = (char) (((data[position++] & 0xFF) << 8) | (data[position++] & 0xFF));
      }
    }
    String str = new String(ch);

    if (idx != null) {
      // Stored under the index the writer chose, so later 0x01 references resolve. An existing
      // entry at that index is replaced.
      stringCache.put(idx, str);
    }
    return str;
  }

  /**
   * Read a long String - for backwards compatibility
   *
   * @return String read from the internal data buffer
   */
  public String readLongString() {
    return readString();
  }

  /**
   * Read a little-endian (Intel) unsigned 16-bit value from the data buffer
   *
   * @return unsigned 16-bit value
   */
  public int readIntelUShort() {
    // Little-endian: the bytes 34 12 give 0x1234.
    return ((data[position++] & 0xFF)) | (data[position++] & 0xFF) << 8;
  }

  /**
   * Read a little-endian (Intel) 32-bit value from the data buffer
   *
   * @return 32-bit value
   */
  public int readIntelLong() {
    return ((data[position++] & 0xFF))
        | ((data[position++] & 0xFF) << 8)
        | ((data[position++] & 0xFF) << 16)
        | ((data[position++] & 0xFF) << 24);
  }

  /**
   * Read a null terminated String from the data stream
   *
   * @return String received
   */
  public String readNullTerminatedString() {
    StringBuilder str = new StringBuilder(256);
    for (; ; ) {
      // One byte per char. The zero terminator is consumed but not included; if it is missing, the
      // read ends in ArrayIndexOutOfBoundsException.
      int ch = data[position++] & 0xFF;
      if (ch == 0) {
        break;
      }
      str.append((char) ch);
    }
    return str.toString();
  }

  /**
   * Get the byte at the current position without advancing
   *
   * @return integer value of the byte
   */
  public int getByte() {
    // Peeks without moving position.
    return data[position] & 0xFF;
  }

  /**
   * Read an XML document from the data stream
   *
   * @return Document derived from data stream
   * @throws IOException thrown if JAXP exception is found
   */
  public Document readDocument() throws IOException {
    try {
      // parse the network data into the XML document
      int length = readUnsigned();
      checkAvailable(length);
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // restrict access to external entities and DTDs
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      Document doc =
          factory
              .newDocumentBuilder()
              .parse(new ByteArrayInputStream(data, position, length));
      // Position moves past the body only after a successful parse.
      position += length;
      return doc;
    } catch (FactoryConfigurationError e) {
      // Each JAXP failure is rethrown as an IOException carrying the original as cause, so callers
      // handle a single exception type.
      IOException ex = new IOException("Could not locate a factory class: " + e);
      try {
        ex.initCause(e);
      } catch (Throwable e2) {
      }
      throw ex;
    } catch (ParserConfigurationException e) {
      IOException ex = new IOException("Could not locate a JAXP parser: " + e);
      try {
        ex.initCause(e);
      } catch (Throwable e2) {
      }
      throw ex;
    } catch (SAXException e) {
      IOException ex = new IOException("XML parsing error: " + e);
      try {
        ex.initCause(e);
      } catch (Throwable e2) {
      }
      throw ex;
    }
  }

  /** Methods for create. Create a buffer for create data. */
  public Transaction() {
    this((WriteCache) null);
  }

  /**
   * Methods for create. Create a buffer for create data.
   *
   * @param writeCache WriteCache previously generated write cache to 'cache' the data that will be
   *     sent, if not null
   */
  public Transaction(WriteCache writeCache) {
    this.writeCache = writeCache;
  }

  /**
   * Create a new Transaction using the same Write Cache
   *
   * @return Transaction with the same write cache
   */
  public Transaction createTransaction() {
    // Sharing the write cache keeps string cache indices consistent between the transactions built
    // this way.
    return new Transaction(writeCache);
  }

  /**
   * Get the number of bytes that have been added to the buffer of the data for this
   * Transaction
   *
   * @return int with the number of added positions (bytes) to the Transaction data buffer
   */
  public int getSize() {
    // In write mode this includes the four reserved header bytes.
    return position;
  }

  /**
   * Get the number of bytes written without accounting for the position of the first data
   * index (Transaction header)
   *
   * @return int with total length of the written data, without including the header
   */
  public int getSizeNoHeader() {
    return position - 4;
  }

  /**
   * Get a boolean indicating whether there is data being stored in this Transaction
   *
   * @return boolean value indicating whether there is data being stored in this Transaction
   */
  public boolean hasAppendedData() {
    // data stays null until the first append allocates it.
    return data != null;
  }

  /**
   * Get the byte array compiled from this Transaction
   *
   * @return byte array of the written data, with the length header, ready for sending
   */
  public byte[] getData() {
    // The header goes into the copy, so the internal buffer is unchanged. The length counts
    // itself: 10 payload bytes give 14. It is skipped once append(Transaction) has set
    // lengthWritten.
    byte[] newData = new byte[position];
    System.arraycopy(data, 0, newData, 0, position);
    if (!lengthWritten) {
      setLongData(position, 0, newData);
    }
    return newData;
  }

  /**
   * Get byte array of this Transaction
   *
   * @return data byte array of the data represented by this Transaction
   */
  public byte[] getData0() {
    // Returns the internal array itself, including unused capacity past getSize().
    return data;
  }

  /**
   * Append a single byte to the data stream
   *
   * @param value Long representing the data that will be added to the data stream
   */
  public void appendByte(int value) {
    ensureCapacity(1);
    data[position++] = (byte) (value & 0xFF);
  }

  /**
   * Send the data, compressed and optionally encrypted, to a stream
   *
   * @param os OutputStream with data to be sent
   * @param cryptoClient DefaultCrypto object used as cryptographic client for encrypting sent
   *     bytes, null for none
   * @throws java.io.IOException if writing to the stream fails
   */
  public void send(OutputStream os, DefaultCrypto cryptoClient) throws IOException {
    // start is the number of bytes to send, header included.
    int start = position;
    byte[] data = this.data;

    if (!lengthWritten) {
      // Unlike getData, this writes the header into the live buffer.
      setLongData(start, 0, data);
    }
    byte[] compressed =
        DefaultCrypto.compress(data, 0, start);
    // A null result means the bytes are sent uncompressed.
    if (compressed != null) {
      data = compressed;
      start = data.length;
    }
    if (cryptoClient != null) {
      data = cryptoClient.encrypt(data, 0, start);
    }
    // The outer frame is the four-byte length of the payload as sent, then the payload, which is
    // what the stream constructor reads.
    byte[] tmp_data = new byte[start + 4];
    System.arraycopy(data, 0, tmp_data, 4, start);
    setLongData(start, 0, tmp_data);
    if (compressed != null) {
      // The top bit marks compression, so a sent length must stay below 2^31. The receiver also
      // rejects anything over 16000000.
      tmp_data[0] |= 0x80;
    }
    os.write(tmp_data);
    os.flush();
  }

  /**
   * Append a char to the data stream
   *
   * @param value char representing the data that will be added to the data stream
   */
  public void appendChar(char value) {
    ensureCapacity(3);
    // 0xFF itself is escaped too, because readChar treats a lone 0xFF as the escape. It is sent as
    // FF 00 FF, and the three bytes reserved above cover this form.
    if (value >= 0x00FF) {
      data[position++] = (byte) 0xFF;
      data[position++] = (byte) ((value >> 8) & 0xFF);
    }
    data[position++] = (byte) (value & 0xFF);
  }

  /**
   * Append a boolean byte to the data stream
   *
   * @param value boolean representing the data that will be added to the data stream
   */
  public void appendBoolean(boolean value) {
    appendByte(value ? 1 : 0);
  }

  /**
   * Append a long value to the data stream using unsigned bits for long data
   *
   * @param value Long representing the data that will be added to the data stream
   */
  public void appendUnsigned(int value) {
    // 30 bits is the most the four-byte form can carry.
    if (value > 0x3FFFFFFF || value < 0) {
      throw new IllegalArgumentException("range 0 to 0x3FFFFFFF: " + value);
    }
    ensureCapacity(4);
    // Chooses the shortest form: up to 0x3F takes one byte, 0x3FFF two, 0x3FFFFF three, else four.
    // For example, 300 becomes 41 2C.
    if (value > 0x003FFFFF) {
      data[position++] = (byte) (0xC0 | (value >> 24));
      data[position++] = (byte) (value >> 16);
      data[position++] = (byte) (value >> 8);
    } else if (value > 0x00003FFF) {
      data[position++] = (byte) (0x80 | (value >> 16));
      data[position++] = (byte) (value >> 8);
    } else if (value > 0x0000003F) {
      data[position++] = (byte) (0x40 | (value >> 8));
    }
    data[position++] = (byte) value;
  }

  /**
   * Append a long value to the data stream using signed bits for long data
   *
   * @param value Long representing the data that will be added to the data stream
   */
  public void appendSigned(int value) {
    // The range excludes Integer.MIN_VALUE, so the negation below cannot overflow.
    if (value < -0x1FFFFFFF || value > 0x1FFFFFFF) {
      throw new IllegalArgumentException("range -0x1FFFFFFF to 0x1FFFFFFF: " + value);
    }
    int sign = 0;
    if (value < 0) {
      sign = 0x20;
      value = -value;
    }
    ensureCapacity(4);
    if (value > 0x001FFFFF) {
      data[position++] = (byte) (0xC0 | sign | (value >> 24));
      data[position++] = (byte) (value >> 16);
      data[position++] = (byte) (value >> 8);
    } else if (value > 0x00001FFF) {
      data[position++] = (byte) (0x80 | sign | (value >> 16));
      data[position++] = (byte) (value >> 8);
    } else if (value <= 0x0000001F) {
      data[position++] = (byte) (sign | value);
      return;
    } else {
      data[position++] = (byte) (0x40 | sign | (value >> 8));
    }
    data[position++] = (byte) value;
  }

  /**
   * Append a short value to the data stream
   *
   * @param value short representing the data that will be added to the data stream
   */
  public void appendShort(int value) {
    // Adding 0x10000 leaves the low 16 bits unchanged, and only those are written, so -1 and 65535
    // both go out as FF FF.
    appendUShort(value + 0x10000);
  }

  /**
   * Append a u16 value to the data stream
   *
   * @param value U16 Long representing the data that will be added to the data stream
   */
  public void appendUShort(int value) {
    ensureCapacity(2);
    data[position++] = (byte) ((value >> 8) & 0xFF);
    data[position++] = (byte) (value & 0xFF);
  }

  /**
   * Append a long integer to the Data array
   *
   * @param value Long representing the data that will be added to the data stream
   */
  public void appendLong(int value) {
    ensureCapacity(4);
    position = setLongData(value, position, data);
  }

  /**
   * Set a long integer to the Data array, at the desired position
   *
   * @param value int to be set at the desired position
   * @param pos position of the data array in which the value will be set
   */
  public void setLong(int value, int pos) {
    // Overwrites four bytes at pos without moving position or growing the buffer, so pos + 4 must
    // lie within data.
    setLongData(value, pos, data);
  }

  /**
   * Append a long64 integer to the Data array (2x long)
   *
   * @param value long to be appended
   */
  public void appendLong64(long value) {
    // High word first, the order in which readLong64 reads it back.
    appendLong((int) ((value >> 32) & 0xFFFFFFFFL));
    appendLong((int) (value & 0xFFFFFFFFL));
  }

  /**
   * Append a float value to the Data array (using a long integer)
   *
   * @param value float to be appended
   */
  public void appendFloat(float value) {
    appendLong(Float.floatToIntBits(value));
  }

  /**
   * Append a double value to the Data array (using a long64 integer)
   *
   * @param value double to be appended
   */
  public void appendDouble(double value) {
    appendLong64(Double.doubleToLongBits(value));
  }

  /**
   * Append a String to the Data array
   *
   * <p>Example: dtr.appendString("The message")
   *
   * @param str String to be set at the desired position using the default write cache
   */
  public void appendString(String str) {
    appendString(str, true);
  }

  /**
   * Append a String to the Data array. Puts the string in the cache if caching is true.
   *
   * @param str String to be set at the desired position
   * @param cached boolean indicator if the string will be cached when appended
   */
  public void appendString(String str, boolean cached) {
    // A string already cached is sent as its index alone. addString also marks it as most recently
    // used.
    if (cached && writeCache != null && writeCache.isCached(str)) {
      // The 'String' is cached; add cache index with header "X1"
      appendUnsigned((writeCache.addString(str) << 1) | 0x01);
      return;
    }

    int fullLength = str.length();
    byte[] buf = new byte[fullLength];
    boolean isSingleChar = true;
    // Any char above 0xFF forces the two-byte form for the whole string. buf is used only when
    // every char fits in one byte.
    for (int i = fullLength - 1; i >= 0; i--) {
      char ch = str.charAt(i);
      if ((ch & 0xFF00) != 0) {
        isSingleChar = false;
        break;
      }
      buf[i] = (byte) ch;
    }

    if (isSingleChar) {
      // The first argument is the char count and the second the encoded byte count.
      if (cached && writeCache != null && writeCache.isCandidate(fullLength, fullLength)) {
        // 1 byte per char, cached; add header "X2" and <cache index>
        appendUnsigned((fullLength << 3) | 0x02);
        appendUnsigned(writeCache.addString(str));
      } else {
        // 1 byte per char, not cached; add header "X0"
        appendUnsigned(fullLength << 3);
      }
      append(buf);
    } else {
      int len = fullLength * 2;
      if (cached && writeCache != null && writeCache.isCandidate(fullLength, len)) {
        // 2 bytes per char, cached; add header "X6" and <cache index>
        appendUnsigned((fullLength << 3) | 0x06);
        appendUnsigned(writeCache.addString(str));
      } else {
        // 2 bytes per char, not cached; add header "X4"
        appendUnsigned((fullLength << 3) | 0x04);
      }
      // Each char is written high byte first, as readString reads it.
      ensureCapacity(len);
      for (int i = 0; i < fullLength; i++) {
        char ch = str.charAt(i);
        data[position++] = (byte) ((ch >> 8) & 0xFF);
        data[position++] = (byte) (ch & 0xFF);
      }
    }
  }

  /**
   * Append a unicode String to the Data array using the default write cache.
   *
   * @param str String to be set at the desired position using the default write cache
   */
  public void appendUnicodeString(String str) {
    appendString(str);
  }

  /**
   * Append a unicode String to the Data array. Puts the string in the cache if caching is true.
   *
   * @param str String to be set at the desired position
   * @param cached boolean indicator if the string will be cached when appended
   */
  public void appendUnicodeString(String str, boolean cached) {
    appendString(str, cached);
  }

  /**
   * Append a Long String to the Data array, same as appendString
   *
   * @param str String to be set at the desired position
   */
  public void appendLongString(String str) {
    appendString(str);
  }

  /**
   * Append a Long Unicode String to the Data array, same as appendString
   *
   * @param str String to be set at the desired position
   */
  public void appendLongUnicodeString(String str) {
    appendString(str);
  }

  /**
   * Append an XML document to the Data array
   *
   * @param doc XML Document to be set at the desired position
   */
  public void append(Document doc) throws TransformerException {
    byte[] buf = Utilities.getBytes(doc);
    appendUnsigned(buf.length);
    append(buf);
  }

  /**
   * Append a byte sequence to the Data array
   *
   * @param dtr Transaction from which the byte array will be attached to the current buffer data
   */
  public void append(Transaction dtr) {
    // An empty transaction takes over the other's array without copying, so both share one buffer
    // afterwards.
    if (this.data == null) {
      this.data = dtr.data;
      this.position = dtr.position;
      lengthWritten = true;
    } else {
      // This transaction's own length goes into its header before the first nested block. Each
      // nested block then carries its own header from getData, so readTransaction can walk them.
      if (!lengthWritten) {
        setLongData(position, 0, this.data);
        lengthWritten = true;
      }
      append(dtr.getData());
    }
  }

  /**
   * Append a byte sequence to the Data array, with a header for 'subTransaction'
   *
   * @param dtr Transaction from which the byte array will be attached to the current buffer data
   *     with the appending of a header value for subTransaction
   */
  public void appendSubTransaction(Transaction dtr) {
    if (dtr.data == null) {
      // An empty transaction is sent as a zero length.
      appendLong(0);
    } else {
      // Drops the four reserved header bytes, so the prefix holds the payload size only.
      int size = dtr.position - 4;
      appendLong(size);
      append(dtr.data, 4, size);
    }
  }

  /**
   * Append the data of another Transaction, without its header, to the Data array
   *
   * @param dtr Transaction from which the byte array will be attached to the current buffer data
   */
  public void appendDataFromTransaction(Transaction dtr) {
    if (dtr.data != null) {
      // Copies the payload with no length prefix, so the reader must know the size.
      append(dtr.data, 4, dtr.position - 4);
    }
  }

  /**
   * Append a byte sequence to the Data array
   *
   * @param bytes byte array of the data that will be appended to the current internal buffer
   */
  public void append(byte[] bytes) {
    append(bytes, 0, bytes.length);
  }

  /**
   * Append a byte sequence of 'len' size to the Data array
   *
   * @param bytes byte array of the data that will be appended to the current internal buffer
   * @param len int describing the desired number of bytes to be appended
   */
  public void append(byte[] bytes, int len) {
    append(bytes, 0, len);
  }

  /**
   * Append a byte sequence to the Data array, starting 'off' offset and appending 'len' number of
   * bytes to the internal buffer
   *
   * @param bytes byte array of the data that will be appended to the current internal buffer
   * @param off offset from which the appending will start
   * @param len number of bytes that will be appended to the internal buffer
   */
  public void append(byte[] bytes, int off, int len) {
    ensureCapacity(len);
    System.arraycopy(bytes, off, data, position, len);
    position += len;
  }

  /**
   * Check that 'size' bytes are available beyond the current read position
   *
   * @param size the number of bytes about to be read
   */
  private void checkAvailable(int size) {
    // Written as a subtraction so that a large size cannot overflow position + size.
    if (size < 0 || size > data.length - position) {
      throw new IndexOutOfBoundsException("Invalid size=" + size);
    }
  }

  /**
   * Ensure the capacity of 'data' when writing bytes, growing in blocks of 256 bytes
   *
   * @param extra the number of extra bytes needed in data
   */
  private void ensureCapacity(int extra) {
    if (data == null) {
      // Reserves four bytes for the length header and rounds up to a multiple of 256: an extra of
      // 3 gives 256.
      data = new byte[((extra + 4 + 255) >> 8) << 8];
      position = 4;
    } else {
      int capacity = data.length;
      if (extra + position > capacity) {
        // Grows only to the needed size rounded up to 256, not by doubling: position 300 plus 10
        // gives 512.
        byte[] newData = new byte[((extra + position + 255) >> 8) << 8];
        System.arraycopy(data, 0, newData, 0, position);
        data = newData;
      }
    }
  }
}
