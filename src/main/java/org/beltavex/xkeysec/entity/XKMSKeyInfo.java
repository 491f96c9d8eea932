package org.beltavex.xkeysec.entity;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.beltavex.xkeysec.exception.XKeySecIllegalArgException;

/**
 * Java representation of W3C XKMS/XKISS <ds:KeyInfo> structure.
 */
public interface XKMSKeyInfo {
	/**
	 * Returns the key value as a java
	 * <code>java.security.PublicKey</code> Key.
	 * @return Key or null.
	 */
	public PublicKey getPublicKey() throws XKeySecIllegalArgException;

    /**
     * Returns the value of the &lt;ds:KeyName&gt; element.
     * @return KeyName or null.
     */
    public String getKeyName();

    /**
     * Returns the first &lt;ds:X509Certificate&gt; element as a java
     * <code>java.security.cert.X509Certificate</code> Certificate.
     * @return Certificate or null.
     */
    public X509Certificate getCert();

    /**
     * Returns an array of java
     * <code>java.security.cert.X509Certificate</code> Certificates
     * by searching all &lt;ds:X509Data&gt; elements for entries.
     * @return array of (zero or more) X509Certificate objects.
     */
    public X509Certificate[] getCertChain();
}
