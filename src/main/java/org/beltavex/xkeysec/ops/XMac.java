/*
 * Base type for keyed digests: getXMac resolves a key through the XAlgorithm registry and throws
 * NoSuchAlgorithmException for an entry of another kind, so callers get getMac without casting.
 */
package org.beltavex.xkeysec.ops;

import java.security.NoSuchAlgorithmException;

public abstract class XMac
        extends XAlgorithm {
    public abstract byte[] getMac(byte[] abyteSource, byte[] abyteKey);

    public final static XMac getXMac(String vstrKey) throws NoSuchAlgorithmException {
        XAlgorithm xalg = XAlgorithm.getXAlgorithm(vstrKey);
        if (xalg == null)
            throw new NoSuchAlgorithmException(vstrKey);

        if (!(xalg instanceof XMac))
            throw new NoSuchAlgorithmException(vstrKey + " is not of type XMac");

        return (XMac) xalg;
    }
}
