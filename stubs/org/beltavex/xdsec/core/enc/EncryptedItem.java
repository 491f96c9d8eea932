/* Stand-in for the maker's org.beltavex.xdsec library (not available): written from its callers. */
package org.beltavex.xdsec.core.enc;

/**
 * What the encrypted items share: the plain bytes, once decrypted.
 */
public class EncryptedItem {

    /** The bytes the last decrypt() gave, or null. */
    public byte[] plaintext;
}
