/*
 * Triple-DES in CBC mode with PKCS5 padding through the Bouncy Castle provider, offered as an
 * XSymmetric under the XML Encryption des3-cbc URI. generateKey, encrypt and decrypt each first
 * fit the raw key to 24 bytes, zero-filling or truncating it. encrypt prepends a fresh 8-byte IV
 * to the cipher text and decrypt reads it back from the same place, so the two work as a pair.
 * Cipher objects come from one stack shared by both directions and are pushed back after every
 * call.
 */
package org.beltavex.xkeysec.ops;

import java.security.Key;
import java.security.SecureRandom;
import java.security.Security;
import java.util.EmptyStackException;
import java.util.Stack;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class X3DES extends XSymmetric {

    public final static String[] COMPAT_NAMESPACE_URIs =
            new String[]{"http://www.w3.org/2001/04/xmlenc#des3-cbc"};

    // the provider "BC" that the key factory and ciphers ask for
    static {
        Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
    }

    // cipher engines kept for reuse across calls
    private Stack encrypt_engines = new Stack();

    public X3DES() {
    }

    public String getName() {
        return "3DES";
    }

    public String getNamespaceURI() {
        return "http://www.w3.org/2001/04/xmlenc#des3-cbc";
    }

    public String[] getCompatibleNamespaceURIs() {
        return COMPAT_NAMESPACE_URIs;
    }

    /**
     * Returns null instead of throwing when the key factory or spec fails, after printing the
     * stack trace; a 10-byte key is zero-filled to 24, a 30-byte key cut to its first 24, and a
     * 24-byte key is used as given.
     */
    public Key generateKey(byte[] abyteRawKey) {

        Key key = null;
        byte[] abyteKey;

        // pad with zeros or truncate the key to 24 bytes
        if (abyteRawKey.length == 24)
            abyteKey = abyteRawKey;
        else {
            abyteKey = new byte[24];
            if (abyteRawKey.length < 24)
                System.arraycopy(abyteRawKey, 0, abyteKey, 0, abyteRawKey.length);
            else
                System.arraycopy(abyteRawKey, 0, abyteKey, 0, 24);
        }

        SecretKeyFactory secretkeyfactory = null;
        try {
            secretkeyfactory = SecretKeyFactory.
                    getInstance("DESede", Security.getProvider("BC"));
            DESedeKeySpec desedekeyspec = new DESedeKeySpec(abyteKey);
            SecretKey secretkey = secretkeyfactory.generateSecret(desedekeyspec);
            if (secretkey != null) {
                key = secretkey;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return key;
    }

    /**
     * Output is 8 IV bytes plus cipher text padded up to the next multiple of 8; e.g. 13 bytes in
     * gives 8 + 16 = 24 out, and 16 in gives 8 + 24 = 32, since a full block of padding is added.
     * Any failure is rethrown as IllegalArgumentException.
     */
    public byte[] encrypt(byte[] abyteSource, byte[] abyteRawKey) {

        byte[] abyteKey;

        if (abyteRawKey.length == 24)
            abyteKey = abyteRawKey;
        else {
            abyteKey = new byte[24];
            if (abyteRawKey.length < 24)
                System.arraycopy(abyteRawKey, 0, abyteKey, 0, abyteRawKey.length);
            else
                System.arraycopy(abyteRawKey, 0, abyteKey, 0, 24);

        }

        Cipher cipher = null;


        SecretKeyFactory secretkeyfactory = null;
        try {

            try {
                // An engine left by an earlier encrypt or decrypt call is reused; init below
                // resets its mode, key and IV, so the direction it was last used in doesn't
                // matter. Pop removes it, so only this call holds it until the push in finally.
                cipher = (Cipher) encrypt_engines.pop();
            } catch (EmptyStackException exception) {

                if (Security.getProvider("BC") == null) {
                    System.out.println("BC is not get.");
                }

                cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding", Security.getProvider("BC"));
            }
            secretkeyfactory = SecretKeyFactory.
                    getInstance("DESede", Security.getProvider("BC"));

            DESedeKeySpec desedekeyspec = new DESedeKeySpec(abyteKey);
            SecretKey secretkey = secretkeyfactory.generateSecret(desedekeyspec);
            // a random IV, written before the cipher text as XML Encryption has it
            byte[] abyteIV = new byte[8];
            new SecureRandom().nextBytes(abyteIV);
            cipher.init(Cipher.ENCRYPT_MODE, secretkey, new IvParameterSpec(abyteIV));
            byte[] abyteResult = cipher.doFinal(abyteSource);
            byte[] abyteReturn = new byte[abyteIV.length + abyteResult.length];
            System.arraycopy(abyteIV, 0, abyteReturn, 0, abyteIV.length);
            System.arraycopy(abyteResult, 0, abyteReturn, abyteIV.length, abyteResult.length);

            return abyteReturn;

        } catch (Exception exception) {
            throw new IllegalArgumentException(exception);
        } finally {
            // The engine goes back on the stack even when a step above threw.
            if (cipher != null) {
                // get the engine back
                encrypt_engines.push(cipher);
            }
        }

    }

    /**
     * Expects the layout encrypt produces, IV in bytes 0..7 and cipher text after; input shorter
     * than 8 bytes, a wrong key or bad padding all surface as IllegalArgumentException.
     */
    public byte[] decrypt(byte[] abyteSource, byte[] abyteRawKey) {

        byte[] abyteKey;
        if (abyteRawKey.length == 24)
            abyteKey = abyteRawKey;
        else {
            abyteKey = new byte[24];
            if (abyteRawKey.length < 24)
                System.arraycopy(abyteRawKey, 0, abyteKey, 0, abyteRawKey.length);
            else
                System.arraycopy(abyteRawKey, 0, abyteKey, 0, 24);
        }

        Cipher cipher = null;

        SecretKeyFactory secretkeyfactory = null;
        try {

            try {
                cipher = (Cipher) encrypt_engines.pop();
            } catch (EmptyStackException exception) {
                cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding", Security.getProvider("BC"));
            }
            secretkeyfactory = SecretKeyFactory.
                    getInstance("DESede", Security.getProvider("BC"));

            DESedeKeySpec desedekeyspec = new DESedeKeySpec(abyteKey);
            SecretKey secretkey = secretkeyfactory.generateSecret(desedekeyspec);
            // the IV is the first 8 bytes
            cipher.init(Cipher.DECRYPT_MODE, secretkey, new IvParameterSpec(abyteSource, 0, 8));
            // Offset 8 and length minus 8 skip the IV; e.g. 32 bytes in decrypts bytes 8..31.
            return cipher.doFinal(abyteSource, 8, abyteSource.length - 8);

        } catch (Exception exception) {
            throw new IllegalArgumentException(exception);
        } finally {
            if (cipher != null) {
                // get the engine back
                encrypt_engines.push(cipher);
            }
        }
    }
}
