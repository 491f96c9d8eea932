/*
 * Writes characters in the one-to-three-byte UTF-8 layout without the two-byte length prefix that
 * DataOutputStream.writeUTF adds, returning how many bytes went out. The static UTFBytes methods
 * compute the same count without writing, so a length can be known before the bytes are written.
 */
package org.beltavex.xkeysec.ops;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class UtfDataOutputStream extends DataOutputStream {
    public UtfDataOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * Thresholds match writeUTFOnly: 0..127 one byte, 128..2047 two, above that three; each char
     * counts alone, so a surrogate pair counts 3 + 3 = 6.
     */
    public static int UTFBytes(char c) {
        if (c <= 127)
            return 1;
        else if (c > 2047)
            return 3;
        else
            return 2;
    }

    public static int UTFBytes(String s) {
        int i = 0;
        for (int j = 0; j < s.length(); j++)
            i += UTFBytes(s.charAt(j));
        return i;
    }

    public int writeUTFOnly(char c) throws IOException {
        if (c <= 127) {
            write(c);
            return 1;
        } else if (c <= 2047) {
            // Example: c = 0xE9 gives 0xC3 then 0xA9.
            write(192 | c >> 6);
            write(128 | 63 & c);
            return 2;
        } else {
            // Example: c = 0x20AC gives 0xE2, 0x82, 0xAC.
            write(224 | c >> 12);
            write(128 | 63 & c >> 6);
            write(128 | 63 & c);
            return 3;
        }
    }

    public int writeUTFOnly(String s) throws IOException {
        int i = 0;
        for (int j = 0; j < s.length(); j++)
            i += writeUTFOnly(s.charAt(j));

        return i;
    }
}
