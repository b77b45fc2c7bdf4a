package se.zenmelia.phantom.common;

import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class DefaultCrypto {
	/**
	 * Level-of-compression constant in the range 0 through 9.
	 * 9 gives best compression but is slowest. -1 gives default.
	 */
	private static int compressionLevel = 9;

	/** State of the encryption data transformer between datas. */
	private int encryptState;

	/** State of the decryption data transformer between datas. */
	private int decryptState;

	/** State of the encryption key between datas. */
	private int encryptKey = 369997;

	/** State of the decryption key between datas. */
	private int decryptKey = 369997;

	/** Appends the crypto state to the transaction. */
	public void append(Transaction t) {
		t.appendLong(encryptState);
		t.appendLong(decryptState);
		t.appendLong(encryptKey);
		t.appendLong(decryptKey);
	}

	/** Reads the crypto state from the transaction. */
	public void read(Transaction t) {
		encryptState = t.readLong();
		decryptState = t.readLong();
		encryptKey   = t.readLong();
		decryptKey   = t.readLong();
	}

	/** Encrypts all bytes specified. Returns the input array. */
	public byte[] encrypt(byte[] b) {
		return encrypt(b, 0, b.length);
	}

	/**
	 * Encrypts all bytes specified.
	 * Returns the input array that has been used as a source.
	 */
	public byte[] encrypt(byte[] b, int offset, int end) {
		int key = encryptState;
		int k = encryptKey;

		for (int p = offset; p < end; p++) {
			int oldKey = b[p] & 255;

			b[p] = (byte)(oldKey ^ key ^ k);
			key = oldKey;

			k = (k >> 1) | (k << 18);
			k &= 0x0FFFFF;
		}

		encryptState = key;
		encryptKey = k;
		return b;
	}

	/**
	 * Decrypts all bytes specified if they have been previously encrypted
	 * with this method. Returns the input array that has been used as a source.
	 */
	public byte[] decrypt(byte[] b) {
		int key = decryptState;
		int k = decryptKey;
		int end = b.length;

		for (int p = 0; p < end; p++) {
			key = ((b[p]&255) ^ key ^ k);

			b[p] = (byte)key;

			k = (k >> 1) | (k << 18);
			k &= 0x0FFFFF;
		}

		decryptState = key;
		decryptKey = k;
		return b;
	}

	public static byte[] compress(byte[] b) {
		return compress(b, 0, b.length);
	}

	public static byte[] compress(byte[] b, int offset, int length) {
		if (length < 100) {
			return null;
		}
		final Deflater deflater = new Deflater(compressionLevel);
		deflater.setInput(b, offset, length);
		deflater.finish();
		final byte[] newbytes = new byte[length];
		final int newLength = deflater.deflate(newbytes);
		deflater.end();

		// Only use compressed data if less than 95% of original size.
		if ((newLength == 0) || ((long)newLength * 100) >= ((long)length * 95)) {
			return null;
		}
                // Create a new byte array with 4 bytes header size.
                // The compressed data is copied there immediately.
		final byte[] newbytes_withSize = new byte[newLength + 4];
		System.arraycopy(newbytes, 0, newbytes_withSize, 4, newLength);
		// Write "length" as a big-endian int
		newbytes_withSize[0] = (byte)(length >> 24);
		newbytes_withSize[1] = (byte)(length >> 16);
		newbytes_withSize[2] = (byte)(length >> 8);
		newbytes_withSize[3] = (byte)length;
		return newbytes_withSize;
	}

	public static byte[] decompress(byte[] b) throws IOException {
		// Read "size" as a big-endian int
		int size = ((b[0] & 255) << 24) | (
				(b[1] & 255) << 16) | (
				(b[2] & 255) << 8) | (
				b[3] & 255);

		byte[] newbytes = new byte[size];
		Inflater decompressor = new Inflater();
		decompressor.setInput(b, 4, b.length - 4);
		try {
			final int newLength = decompressor.inflate(newbytes);
			if (newLength != size) {
				throw new DataFormatException("decompressed data should have " +
						"been "+size+" bytes but is "+newLength);
			}
			return newbytes;
		} catch (DataFormatException ex) {
			ex.printStackTrace(System.err);
			throw new IOException(ex.toString());
		} finally {
			decompressor.end();
		}
	}

}
