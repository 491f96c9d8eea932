/*
 * Algorithm name strings; the RSA and DSA ones are matched against key algorithms ignoring case.
 */
package org.beltavex.xkeysec.entity;

/**
 * Some const strings
 */
public class XKeySecConst {
	public static final String CryptoAlgorithm_RSA="RSA";
	public static final String CryptoAlgorithm_DSA="DSA";
	public static final String CryptoAlgorithm_HMAC_SHA1="HMAC-SHA1";
	public static final String CryptoAlgorithm_3DES="3DES";
}
