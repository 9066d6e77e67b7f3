/*
 * Converts between strings, AES ciphertext and hex text, and computes MD5 digests. encryptToHex
 * and decryptFromHex stretch a string key to 16 bytes with expandKey16 and run the default "AES"
 * transformation. They pass data through bytesToHex and fromHex, so hex written by one is read
 * back by the other. encryptBytes instead uses the key bytes unchanged with ECB and no padding,
 * and emits lowercase hex. All methods are static and keep no state.
 */
package com.welvelia.android.device.identity;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

    static String encryptToHex(String key, String content) throws Exception {
        // The key bytes are repeated out to 16 bytes. The result is uppercase hex, two characters
        // for each ciphertext byte.
        return bytesToHex(aesEncrypt(expandKey16(key.getBytes()), content.getBytes()));
    }

    public static String encryptBytes(String key, byte[] bytesContent) throws Exception {
        SecretKeySpec sks = new SecretKeySpec(key.getBytes(), "AES");
        // With NoPadding the content length must be a multiple of 16 bytes, and the key is not
        // expanded here, so it must be 16, 24 or 32 bytes. Otherwise init or doFinal throws.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, sks);
        return (bytesToLowerHex(cipher.doFinal(bytesContent)));
    }

    public static String bytesToHex(byte[] bytes) {
        // A null array gives an empty string rather than null.
        if (bytes != null) {
            StringBuffer sb = new StringBuffer(bytes.length * 2);
            for (int i = 0; i < bytes.length; i++) {
                appendHexByte(sb, bytes[i]);
            }
            return sb.toString();
        } else {
            return "";
        }
    }

    private static void appendHexByte(StringBuffer sb, byte b) {
        // b >> 4 sign-extends a negative byte, and & 0xf keeps only the high nibble, so for b = -1
        // this appends "FF".
        sb.append("0123456789ABCDEF".charAt(b >> 4 & 0xf)).append("0123456789ABCDEF".charAt(b & 0xf));
    }

    /**
     * Returns null for null or empty input. An odd trailing character is ignored because len
     * rounds down, so "ABC" gives the single byte 0xAB. A non-hex pair throws
     * NumberFormatException.
     */
    public static byte[] fromHex(String hex) {
        byte[] buff = null;
        if (hex != null && hex.length() > 0) {

            int len = hex.length() / 2;
            buff = new byte[len];
            for (int i = 0; i < len; i++) {
                final String str = hex.substring(i * 2, i * 2 + 2);
                final int a = Integer.valueOf(str, 16);
                // Integer.valueOf gives 0 to 255, and the cast wraps values above 127 to negative
                // bytes, so "FF" becomes -1.
                buff[i] = (byte) (a);
            }
        }
        return buff;
    }

    private static byte[] aesEncrypt(final byte[] keyBytes, final byte[] content) throws Exception {
        final SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
        // Plain "AES" uses the provider's default mode and padding. aesDecrypt requests the same
        // transformation, so round trips match.
        final Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        return cipher.doFinal(content);
    }

    static String decryptFromHex(String key, String sEncrypted) throws Exception {
        final byte[] encrypted = fromHex(sEncrypted);
        final byte[] decrypted = aesDecrypt(expandKey16(key.getBytes()), encrypted);
        // Decodes with the platform default charset, the same one that getBytes() used in
        // encryptToHex.
        return new String(decrypted);
    }

    public static String bytesToLowerHex(byte[] bts) {
        if (bts != null)
        {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bts.length; i++) {
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 while
                // keeping the zero pad: byte 0x0A gives "10a", then "0a".
                sb.append(Integer.toHexString((bts[i] & 0xFF) + 0x100).substring(1));
            }
            return sb.toString();
        } else {
            return "";
        }
    }

    public static byte[] md5(String str) {

        final byte[] buffer = str.getBytes();

        DigestInputStream md5 = null;
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            final InputStream content = new ByteArrayInputStream(buffer);

            md5 = new DigestInputStream(content, md);

            // Reading every byte once through the DigestInputStream feeds the whole buffer into
            // the MD5 digest.
            for (int i = 0; i < buffer.length; i++) {
                md5.read();
            }

            return md5.getMessageDigest().digest();

        } catch (NoSuchAlgorithmException e) {
            Log.e("log", "md5String(): " + e.toString());
        } catch (IOException e) {
            Log.e("log", "md5String(): " + e.toString());
        }
        return md5.getMessageDigest().digest();
    }

    private static byte[] aesDecrypt(final byte[] keyBytes, final byte[] content) throws Exception {
        final SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
        final Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
        return cipher.doFinal(content);
    }

    // Repeats the key bytes to fill a 16-byte AES key
    private static byte[] expandKey16(byte[] keyBytes) throws Exception {
        byte[] result = null;
        // A null or empty key yields null, which makes the SecretKeySpec constructor throw.
        if (keyBytes != null && keyBytes.length > 0) {
            final int lk = keyBytes.length;
            final int ln = 16;
            result = new byte[ln];
            for (int i = 0; i < ln; i++) {
                // Cycles through the key. A 6-byte key fills positions 0-15 with bytes 0-5, 0-5,
                // then 0-3. A key longer than 16 bytes is cut to its first 16.
                result[i] = keyBytes[i % lk];
            }
        }
        return result;
    }
}
