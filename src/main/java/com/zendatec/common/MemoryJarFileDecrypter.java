/*
 * Turns one block of bytes, a whole stream or a single entry, into its decrypted form.
 */
package com.zendatec.common;

import java.io.IOException;

public interface MemoryJarFileDecrypter {
    byte[] decryptEntry(byte[] srcData) throws IOException;
}
