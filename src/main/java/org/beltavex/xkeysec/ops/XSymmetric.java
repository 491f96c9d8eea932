/*
 * Base type for symmetric ciphers with encrypt and decrypt over raw key bytes. getXSymmetric looks
 * a key up in the XAlgorithm registry and throws NoSuchAlgorithmException both for an unknown key
 * and for an entry that is not an XSymmetric, such as a Mac.
 */
package org.beltavex.xkeysec.ops;

import java.security.NoSuchAlgorithmException;

public abstract class XSymmetric
        extends XAlgorithm {
    public abstract byte[] encrypt(byte[] abyteSource, byte[] abyteRawKey);

    public abstract byte[] decrypt(byte[] abyteSource, byte[] abyteRawKey);

    public final static XSymmetric getXSymmetric(String vstrKey)
            throws NoSuchAlgorithmException {
        XAlgorithm vxalg = XAlgorithm.getXAlgorithm(vstrKey);
        if (vxalg == null)
            throw new NoSuchAlgorithmException(vstrKey);

        if (!(vxalg instanceof XSymmetric))
            throw new NoSuchAlgorithmException(vstrKey + " is not of type XSymmetric");

        return (XSymmetric) vxalg;
    }
}
