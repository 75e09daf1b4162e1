// Stand-in for com.microsoft.RSA of the bundled safe-keyboard library (not served by any
// registry): RSA encryption with javax.crypto.
package com.microsoft;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import javax.crypto.Cipher;

public class RSA {

    /**
     * Encrypts the UTF-8 bytes of data with the given cipher (RSA with PKCS#1 v1.5 padding), in
     * blocks of keyLen / 8 - 11 bytes; the encrypted blocks are joined and returned as Base64
     * without line breaks. Empty data gives "", a failure gives null.
     */
    public static String encrypt(String data, Cipher cipher, int keyLen) {
        if (data == null || cipher == null) {
            return null;
        }
        try {
            byte[] plain = data.getBytes(Charset.forName("UTF-8"));
            int blockLen = keyLen / 8 - 11;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int offset = 0; offset < plain.length; offset += blockLen) {
                int len = Math.min(blockLen, plain.length - offset);
                out.write(cipher.doFinal(plain, offset, len));
            }
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
