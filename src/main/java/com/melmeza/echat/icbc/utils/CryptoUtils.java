/*
 * AES in CBC mode turns byte arrays into IV-prefixed ciphertext and back, with one key made from a
 * fixed string. init must run first, because it sets the transformation and key that encrypt and
 * decrypt read.
 */
package com.melmeza.echat.icbc.utils;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 消息加解密（对称加密，密钥内置，各端相同，所以一端加密的数据另一端可以解密）。
 * 一律选用AES(128位)，不用密钥只有56位、可被穷举的DES。
 * 用CBC模式，每次加密取随机IV并放在密文前16字节，相同明文不会得到相同密文。
 */
public class CryptoUtils {
    private static final String SECRET = "com.melmeza.echat.icbc.crypto";

    private String transformation;
    private SecretKeySpec key;

    /**
     * @param algorithm 任何值都选用AES(128位)
     */
    public void init(int algorithm) {
        byte[] digest;
        try {
            // MD5 yields 16 bytes, which is exactly the length of an AES-128 key.
            digest = MessageDigest.getInstance("MD5").digest(SECRET.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        transformation = "AES/CBC/PKCS5Padding";
        key = new SecretKeySpec(digest, "AES");
    }

    public byte[] encrypt(byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] output = cipher.doFinal(input);
        // The result is the IV followed by the ciphertext: a 20-byte input pads to 32 bytes, so 48
        // bytes are returned.
        byte[] result = Arrays.copyOf(iv, iv.length + output.length);
        System.arraycopy(output, 0, result, iv.length, output.length);
        return result;
    }

    public byte[] decrypt(byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        // The first 16 bytes are read back as the IV and the rest is decrypted, so the input must
        // be at least 16 bytes long.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(input, 0, 16));
        return cipher.doFinal(input, 16, input.length - 16);
    }
}
