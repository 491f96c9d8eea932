/* Stand-in for the maker's org.beltavex.xdsec library (not available): written from its callers. */
package org.beltavex.xdsec.util;

/**
 * URIs of XML Encryption used by the callers.
 */
public class Constant {

    /** Type of an EncryptedData that stands for a whole element. */
    public static final String ENC_TYPE_ELEMENT = "http://www.w3.org/2001/04/xmlenc#Element";

    /** Triple-DES in CBC mode. */
    public static final String ALG_DES_URI = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";

    private Constant() {
    }
}
