package org.beltavex.xkeysec.ops;

import java.util.Base64;
import java.util.HexFormat;

import org.beltavex.xkeysec.definitions.EncodingDefinitions;

/**
 * Block encoding of byte arrays as text: Base64 or BinHex (hexadecimal).
 * Base64 is written in one line (no CR, which is lost in transit and breaks
 * the signatures over it); decoding accepts line breaks.
 */
public class EncodingHelper implements EncodingDefinitions {

    public static String encode(byte[] abyteSource, int encoding) {
        if (encoding == BINHEX_ENCODING)
            return HexFormat.of().formatHex(abyteSource);
        return Base64.getEncoder().encodeToString(abyteSource);
    }

    public static byte[] decode(String strSource, int encoding) {
        if (encoding == BINHEX_ENCODING)
            return HexFormat.of().parseHex(strSource.trim());
        return Base64.getMimeDecoder().decode(strSource);
    }
}
