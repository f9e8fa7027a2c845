/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, and carries the
 * ciphertext as uppercase hex. d encrypts the cleartext's default-charset bytes and hex-encodes
 * the result. e hex-decodes its input, decrypts it and builds a string. Both build the key from
 * the hex digits in field a, and both return null on any failure.
 */
package com.ta.utdid2.b.a;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class a_2 {
    // ASCII hex digits of the AES key
    public static byte[] a = {48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48};

    /**
     * Any exception, including a null argument, leaves result null, so the method returns null
     * instead of throwing.
     */
    public static String d(String password, String cleartext) {
        byte[] result = null;
        try {
            byte[] rawKey = a(password.getBytes());
            result = a(rawKey, cleartext.getBytes());
        } catch (Exception e) {
        }
        if (result != null) {
            return a_6(result);
        }
        return null;
    }

    public static String e(String password, String encrypted) {
        try {
            byte[] rawKey = a(password.getBytes());
            byte[] enc = a(encrypted);
            byte[] result = b(rawKey, enc);
            // Uses the platform's default charset, matching the getBytes() call in d.
            return new String(result);
        } catch (Exception e) {
            return null;
        }
    }

    // The input is ignored; the key always comes from the fixed hex string
    private static byte[] a(byte[] input) {
        return a(new String(a, 0, 32));
    }

    private static byte[] a(byte[] keyBytes, byte[] clear) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is a new array of the cipher's block size, 16 bytes for AES, and b builds it the
        // same way so decryption matches.
        byte[] iv = new byte[cipher.getBlockSize()];
        IvParameterSpec ivParams = new IvParameterSpec(iv);
        // Mode 1 is Cipher.ENCRYPT_MODE.
        cipher.init(1, skeySpec, ivParams);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }

    private static byte[] b(byte[] keyBytes, byte[] encrypted) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] iv = new byte[cipher.getBlockSize()];
        IvParameterSpec ivParams = new IvParameterSpec(iv);
        // Mode 2 is Cipher.DECRYPT_MODE.
        cipher.init(2, skeySpec, ivParams);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }

    public static byte[] a(String str) {
        // Each pair of hex characters becomes one byte, e.g. "7F80" gives {0x7F, (byte) 0x80}; an
        // odd trailing character is dropped, and a non-hex pair throws NumberFormatException.
        byte[] bArray = new byte[str.length() / 2];
        for (int i = 0; i < bArray.length; i++) {
            String subStr = str.substring(i * 2, (i * 2) + 2);
            bArray[i] = Integer.valueOf(subStr, 16).byteValue();
        }
        return bArray;
    }

    public static String a_6(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        // Sized at two characters per byte.
        StringBuffer md5str = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            a(md5str, bytes[i]);
        }
        return md5str.toString();
    }

    private static void a(StringBuffer buf, byte b) {
        String hexChars = "0123456789ABCDEF";
        // Writes the high nibble, then the low nibble; masking with 15 keeps the sign-extended
        // shift in range, e.g. byte -1 gives "FF".
        buf.append(hexChars.charAt((b >> 4) & 15));
        buf.append(hexChars.charAt(b & 15));
    }
}
