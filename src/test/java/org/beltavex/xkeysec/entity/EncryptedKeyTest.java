package org.beltavex.xkeysec.entity;

import static org.junit.jupiter.api.Assertions.*;

import java.security.PrivateKey;

import org.beltavex.xkeysec.client.XKMSClient;
import org.beltavex.xkeysec.ops.DOMOps;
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
            assertFalse(DOMOps.nodeToString(doc).contains(base64Prefix(key)));
            assertEquals(key, decrypted(doc, "secret"));
            assertThrows(Exception.class, () -> decrypted(doc, "other"));
        }
    }

    static String base64Prefix(PrivateKey key) {
        return org.beltavex.xkeysec.ops.EncodingHelper.encode(key.getEncoded(), 1).substring(0, 40);
    }
}
