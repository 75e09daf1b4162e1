package com.melmeza.echat.icbc.utils;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 消息加解密（对称加密，密钥内置，各端相同，所以一端加密的数据另一端可以解密）。
 * 一律选用AES(128位)，不用密钥只有56位、可被穷举的DES。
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
            digest = MessageDigest.getInstance("MD5").digest(SECRET.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        transformation = "AES/ECB/PKCS5Padding";
        key = new SecretKeySpec(digest, "AES");
    }

    public byte[] encrypt(byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(input);
    }

    public byte[] decrypt(byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(input);
    }
}
