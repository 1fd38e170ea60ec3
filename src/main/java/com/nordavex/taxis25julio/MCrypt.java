/*
 * Encrypts a text for the server in three steps: the text becomes UTF-8, is zero-filled to whole
 * 16-byte blocks, and goes through the cipher set up once in the constructor. bytesToHex then
 * turns the result into text that can be sent as a form field.
 */
package com.nordavex.taxis25julio;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// AES-128 in CBC mode with zero padding; the backend holds the same key and IV to decrypt
public class MCrypt {

    private String iv = "t25jIvUsuarios16";
    private String secretKey = "t25jClaveUsuario";

    private IvParameterSpec ivspec;
    private SecretKeySpec keyspec;
    private Cipher cipher;

    public MCrypt() {
        // Both strings are 16 characters long, which gives 16 bytes in any ASCII-compatible
        // default charset.
        ivspec = new IvParameterSpec(iv.getBytes());
        keyspec = new SecretKeySpec(secretKey.getBytes(), "AES");
        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public byte[] encrypt(String text) throws Exception {
        if (text == null || text.length() == 0) {
            throw new Exception("Empty string");
        }
        // The cipher is re-initialised on every call, so each encryption starts from the same IV
        // and one instance can serve several fields.
        cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
        return cipher.doFinal(padString(text));
    }

    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder str = new StringBuilder();
        for (byte b : data) {
            // Masking with 0xff maps a negative byte into 0..255 before formatting, so -1 becomes
            // "ff"; each byte always yields two lowercase digits.
            str.append(String.format("%02x", b & 0xff));
        }
        return str.toString();
    }

    private static byte[] padString(String source) throws Exception {
        byte[] bytes = source.getBytes("UTF-8");
        // Rounds the length up to a multiple of 16: 10 bytes give 16, 16 stay 16, and 17 give 32.
        // The tail of the new array is already zero.
        byte[] padded = new byte[(bytes.length + 15) / 16 * 16];
        System.arraycopy(bytes, 0, padded, 0, bytes.length);
        return padded;
    }
}
