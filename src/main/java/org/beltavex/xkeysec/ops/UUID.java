/*
 * Holds a 128-bit identifier split into a 32-bit int, two 16-bit shorts and eight bytes, and
 * renders it as hex text. generate fills the parts from java.util.Random. toString pads each part
 * to a fixed width, giving 8-4-4-16 hex digits with dashes after the first three parts only. The
 * nil constant and the no-argument constructor both hold all zeros. generateBigInt stands apart
 * and returns a nonnegative random value below 2^34.
 */
package org.beltavex.xkeysec.ops;

import java.math.BigInteger;
import java.util.Random;

public class UUID {
    private int d1;
    private short d2;
    private short d3;
    private byte[] d4;

    public final static UUID nil =
            new UUID(0, (short) 0, (short) 0, new byte[]{0, 0, 0, 0, 0, 0, 0, 0});

    public UUID() {
        d1 = 0;
        d2 = 0;
        d3 = 0;
        d4 = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
    }

    /**
     * Copies the first eight bytes of d4, so later changes to the caller's array don't reach this
     * object; a shorter array throws ArrayIndexOutOfBoundsException, and extra bytes are ignored.
     */
    public UUID(int d1, short d2, short d3, byte[] d4) {
        this.d1 = d1;
        this.d2 = d2;
        this.d3 = d3;
        this.d4 = new byte[8];
        for (int i = 0; i < 8; i++)
            this.d4[i] = d4[i];
    }

    static public UUID generate() {
        Random r = new Random();

        // Java's % keeps the sign of the dividend, so this term lies in -65535..65535, and the int
        // sum on the next line wraps on overflow.
        int d1 = r.nextInt() % 65536;
        d1 = d1 + r.nextInt() % 65535 * 65535;
        int d2 = r.nextInt();
        int d3 = r.nextInt();
        byte[] d4 = new byte[8];
        // Each nextInt supplies two bytes; the byte casts keep only the low eight bits of each
        // expression.
        for (int i = 0; i < 4; i++) {
            int t = r.nextInt();
            d4[i * 2] = (byte) (t % 256);
            d4[i * 2 + 1] = (byte) ((t / 256) % 256);
        }
        return new UUID(d1, (short) (d2 % 65536), (short) (d3 % 65536), d4);
    }

    /**
     * Same layout as toString but with no zero-padding, so parts can come out shorter; a negative
     * part widens to a negative int and prints as eight digits, e.g. byte -1 gives ffffffff.
     */
    public String toString1() {
        String temp;


        temp = Integer.toHexString(d1);
        temp = temp + "-";
        temp = temp + Integer.toHexString(d2);
        temp = temp + "-";
        temp = temp + Integer.toHexString(d3);
        temp = temp + "-";

        for (int i = 0; i < d4.length; i++)
            temp = temp + Integer.toHexString(d4[i]);
        return temp;
    }

    public String toString() {
        String temp, temp1, temp2, temp3;

        temp1 = Integer.toHexString(d1);
        while (temp1.length() < 8) {
            temp1 = new String("0") + temp1;
        }

        // A negative short widened to int plus 65536 gives its unsigned value, e.g. d2 = -1
        // becomes 65535, printed ffff.
        if (d2 < 0)
            temp2 = Integer.toHexString(d2 + 65536);
        else
            temp2 = Integer.toHexString(d2);
        while (temp2.length() < 4) {
            temp2 = new String("0") + temp2;
        }

        if (d3 < 0)
            temp3 = Integer.toHexString(d3 + 65536);
        else
            temp3 = Integer.toHexString(d3);
        while (temp3.length() < 4) {
            temp3 = new String("0") + temp3;
        }

        temp = temp1 + "-" + temp2 + "-" + temp3 + "-";

        // Each byte becomes exactly two digits once negatives are shifted by 256: -16 gives 240 =
        // f0, and 5 gives 5, padded to 05.
        for (int i = 0; i < d4.length; i++) {
            String temp4;
            if (d4[i] < 0)
                temp4 = Integer.toHexString(d4[i] + 256);
            else
                temp4 = Integer.toHexString(d4[i]);
            while (temp4.length() < 2) {
                temp4 = new String("0") + temp4;
            }
            temp = temp + temp4;

        }

        return temp;
    }

    public static BigInteger generateBigInt() {
        // 34 random bits, so the result lies in 0..2^34 - 1.
        BigInteger rt = new BigInteger(34, new Random());
        return rt;
    }
}
