/* Stand-in for the maker's org.beltavex.xdsec library (not available): written from its callers. */
package org.beltavex.xdsec.core.enc;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.beltavex.xdsec.util.DOMWriter;
import org.w3c.dom.Element;

/**
 * Encrypts an element into an xenc:EncryptedData element and decrypts it back,
 * with triple-DES in CBC mode. The cipher value is base64 of the 8-byte IV
 * followed by the cipher text, as XML Encryption has it.
 */
public class EncryptedData extends EncryptedItem {

    private static final String XENC_NS = "http://www.w3.org/2001/04/xmlenc#";

    private static final String TRANSFORMATION = "DESede/CBC/PKCS5Padding";

    private static final int IV_LENGTH = 8;

    /** The xenc:EncryptedData element worked with. */
    private Element encData;

    public EncryptedData() {
    }

    /** Sets the xenc:EncryptedData element to fill (encrypt) or to read (decrypt). */
    public void setEncData(Element encData) {
        this.encData = encData;
    }

    /**
     * Encrypts the XML text of target (UTF-8) with key and puts the result
     * into the CipherValue of the EncryptedData element.
     *
     * @param contentOnly the callers pass false: the whole target element is
     *                    encrypted
     * @param replace     true: the EncryptedData element takes target's place
     *                    in the tree; false: the tree is left as it is
     */
    public void encrypt(Element target, Key key, boolean contentOnly, boolean replace) throws Exception {
        byte[] data = DOMWriter.nodeToString(target).getBytes(StandardCharsets.UTF_8);

        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(data);

        byte[] value = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, value, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, value, IV_LENGTH, encrypted.length);
        // basic encoder: one line, no CR characters to lose in transit
        cipherValue().setTextContent(Base64.getEncoder().encodeToString(value));

        if (replace) {
            target.getParentNode().replaceChild(encData, target);
        }
    }

    /**
     * Decrypts the CipherValue of the EncryptedData element with key and puts
     * the plain bytes into {@link #plaintext}.
     *
     * @param provider the callers pass "": the default JCE provider
     * @param replace  the callers pass false: only plaintext is set, the tree
     *                 is left as it is
     */
    public void decrypt(Key key, String provider, boolean replace) throws Exception {
        byte[] value = Base64.getMimeDecoder().decode(cipherValue().getTextContent());
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(value, 0, IV_LENGTH));
        plaintext = cipher.doFinal(value, IV_LENGTH, value.length - IV_LENGTH);
    }

    /** The xenc:CipherValue element inside the EncryptedData element. */
    private Element cipherValue() {
        return (Element) encData.getElementsByTagNameNS(XENC_NS, "CipherValue").item(0);
    }
}
