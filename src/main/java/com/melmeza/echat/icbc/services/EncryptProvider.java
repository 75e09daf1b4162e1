package com.melmeza.echat.icbc.services;

/**
 * Both methods take the same shared key, so decrypt reverses encrypt.
 */
public interface EncryptProvider {

    /**
     * encrypt the data to byte array
     */
    byte[] encrypt(byte[] data,String sharedKey);

    /**
     * decrypt the encrypted byte array to byte array
     */
    byte[] decrypt(byte[] data,String sharedKey);

}
