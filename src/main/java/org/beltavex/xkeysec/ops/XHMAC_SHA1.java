/*
 * Computes HMAC-SHA1 with the JCE Mac class, identified by the XML Signature hmac-sha1 URI, which
 * is also its one compatible URI. getMac takes a Mac from a private stack or creates one, keys it,
 * runs the whole source through one doFinal, and pushes the engine back in finally. The result is
 * the 20-byte tag.
 */
package org.beltavex.xkeysec.ops;

import java.security.NoSuchAlgorithmException;
import java.util.Stack;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class XHMAC_SHA1 extends XMac {
    public static final String NAME = "HMAC-SHA1";
    public static final String NAMESPACE_URI =
            "http://www.w3.org/2000/09/xmldsig#hmac-sha1";
    public static final String[] COMPAT_NAMESPACE_URIs =
            new String[]{"http://www.w3.org/2000/09/xmldsig#hmac-sha1"};

    // Mac engines kept for reuse across calls
    private Stack mac_engines = new Stack();

    public XHMAC_SHA1() {
    }

    public String getName() {
        return NAME;
    }

    public String getNamespaceURI() {
        return NAMESPACE_URI;
    }

    public String[] getCompatibleNamespaceURIs() {
        return COMPAT_NAMESPACE_URIs;
    }

    /**
     * Any failure is rethrown as IllegalArgumentException, including an empty key, which
     * SecretKeySpec rejects.
     */
    public byte[] getMac(byte[] abyteSource, byte[] abyteKey) {

        Mac mac = null;
        try {
            if (mac_engines.isEmpty()) {
                // try the known names of the algorithm in turn
                try {
                    mac = Mac.getInstance("HmacSHA1");
                } catch (NoSuchAlgorithmException exception) {
                    try {
                        mac = Mac.getInstance("HMAC-SHA1");
                    } catch (NoSuchAlgorithmException exception1) {
                        // If none of the three names is known, this last NoSuchAlgorithmException
                        // reaches the outer catch.
                        mac = Mac.getInstance("HMAC/SHA");
                    }
                }
            } else {
                mac = (Mac) mac_engines.pop();
            }

            SecretKeySpec secretkeyspec = new SecretKeySpec(abyteKey, "RAW");
            // init discards state from the engine's previous use, so a reused Mac starts clean.
            mac.init(secretkeyspec);
            return mac.doFinal(abyteSource);

        } catch (Exception exception) {
            throw new IllegalArgumentException(exception);
        } finally {
            if (mac != null)
                mac_engines.push(mac);
        }
    }
}
