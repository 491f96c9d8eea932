/*
 * Names, integer codes and namespace URIs for the two block encodings, Base64 and binhex, where
 * codes 1 and 2 let callers choose an encoding by number.
 */
package org.beltavex.xkeysec.definitions;

/**
 * Block encoding's definitions.
 */
public interface EncodingDefinitions {
	public final static String BASE64 = "Base64";
	public final static String BINHEX = "binhex";
	public final static int     BASE64_ENCODING = 1;
	public final static int     BINHEX_ENCODING = 2;
	public final static String  BASE64_NAMESPACE_URI = "http://www.w3.org/2000/09/xmldsig#base64";
	public final static String  BINHEX_NAMESPACE_URI = "http://www.w3.org/2000/09/xmldsig#binhex";
}
