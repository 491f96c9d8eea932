/*
 * Round-trip tests for private-key encryption and for the X3DES cipher beneath it. encrypted
 * writes a key into a Private element and reparses the serialized document; decrypted reads the
 * key back from that document with a given secret. The second test decrypts X3DES output with a
 * plain JCE cipher to pin its byte layout.
 */
package org.beltavex.xkeysec.entity;

import static org.junit.jupiter.api.Assertions.*;

import java.security.PrivateKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.beltavex.xkeysec.client.XKMSClient;
import org.beltavex.xkeysec.exception.XKeySecException;
import org.beltavex.xkeysec.ops.DOMOps;
import org.beltavex.xkeysec.ops.X3DES;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The private key that the service returns in <Private>: encrypted under the
 * shared secret, it decrypts after the trip as text under that secret only.
 */
class EncryptedKeyTest {

    static Document encrypted(PrivateKey key, String secret) throws Exception {
        Document doc = DOMOps.createDocument();
        Element result = DOMOps.getInstance().addXKMSElement(doc, "RegisterResult");
        EncryptedKey ek = new EncryptedKey(key);
        ek.setAuth(secret);
        ek.encrypt(DOMOps.getInstance().addXKMSElement(result, "Private"), doc);
        // Serializing and parsing again keeps only what survives as text, so decryption cannot
        // lean on in-memory DOM state.
        return DOMOps.StringToDocument(DOMOps.nodeToString(doc), true);
    }

    static PrivateKey decrypted(Document doc, String secret) throws Exception {
        EncryptedKey ek = EncryptedKey.getInstanceFromDOM(doc);
        ek.setAuth(secret);
        ek.decrypt();
        return ek.getPrivateKey();
    }

    @Test
    void privateKeyComesBackUnderTheSameSecretOnly() throws Exception {
        for (String alg : new String[] {"RSA", "DSA"}) {
            PrivateKey key = XKMSClient.genKeyPair(alg).getPrivate();
            Document doc = encrypted(key, "secret");
            // The start of the key's own encoding must not appear in the document, which shows the
            // key went out encrypted.
            assertFalse(DOMOps.nodeToString(doc).contains(base64Prefix(key)));
            assertEquals(key, decrypted(doc, "secret"));
            // A wrong secret must throw an XKeySecException, not yield some other key.
            assertThrows(XKeySecException.class, () -> decrypted(doc, "other"));
        }
    }

    // xmlenc#des3-cbc: the 8-byte IV, then the CBC cipher text; a damaged one is an error
    @Test
    void x3desWritesTheIvThenCbcCipherText() throws Exception {
        X3DES x3des = new X3DES();
        byte[] key = "secret".getBytes(), plain = new byte[16];
        // 16 zero bytes plus a full 8-byte padding block give 24 bytes of cipher text after the
        // 8-byte IV, 32 bytes in all.
        byte[] enc = x3des.encrypt(plain, key);
        Cipher cbc = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cbc.init(Cipher.DECRYPT_MODE, x3des.generateKey(key), new IvParameterSpec(enc, 0, 8));
        assertArrayEquals(plain, cbc.doFinal(enc, 8, enc.length - 8));
        assertArrayEquals(plain, x3des.decrypt(enc, key));
        // Dropping the last byte leaves 23 bytes of cipher text, which is not a whole number of
        // 8-byte blocks.
        assertThrows(IllegalArgumentException.class, () -> x3des.decrypt(Arrays.copyOf(enc, enc.length - 1), key));
    }

    /**
     * The first 40 characters of the key's PKCS#8 encoding as EncodingHelper text, used to spot
     * the key in plain form.
     */
    static String base64Prefix(PrivateKey key) {
        return org.beltavex.xkeysec.ops.EncodingHelper.encode(key.getEncoded(), 1).substring(0, 40);
    }
}
