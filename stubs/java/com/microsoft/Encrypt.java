// Stand-in for com.microsoft.Encrypt of the bundled safe-keyboard library (not served by any
// registry). It holds the public half of the login RSA key; the private half is
// stubs/server/rsa-private.pem, read by the stand-in server.
package com.microsoft;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class Encrypt {
    // RSA public key, X.509 SubjectPublicKeyInfo, Base64
    private static final String RSA_PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA2JNb4GPbUXmaakY9lDtXx2V3cxqniPnCDeX065MXjUSi"
            + "L/XhsiSVIC/TBAAk5/HSzA0C/sGP5toyiKoBvIcARGrHk1+54H+AEXyl55WAeZilCGphx4hs9J3M63KEJ9tZ"
            + "Jw6l/LvCdvrXnNt1GPIEnTYA4uSaeHK9qLXcaBNMopKzS80m3YDI8G6OzP5QrcTiFa3Ab8anz3QXJ/ys2cSc"
            + "ITpp/RLFnRHaZ5hpPwv1Oh4hOBWfVz55IgtWZq20yuvBrdx4Xs4cU6Eu3iAwzpU3ka45HpNnZTz5iNi+OLFf"
            + "LO71V8xn2r89z5mC+QOyoev7E9LvkdBy7q2CAjEBwd8o5wIDAQAB";
    private static final int RSA_KEY_LEN = 2048;
    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    // how RSA.encrypt turns the cipher blocks into text, and the version of this scheme
    private static final String CHANGE_RULE = "BASE64";
    private static final String VERSION = "1";

    /**
     * A cipher ready to encrypt with the public key, or null when the key can't be loaded.
     */
    public static Object getRsaCipher() {
        try {
            byte[] der = Base64.decode(RSA_PUBLIC_KEY, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
            Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Key length in bits.
     */
    public static int getRsaKeyLen() {
        return RSA_KEY_LEN;
    }

    /**
     * The transformation the password was encrypted with.
     */
    public static String getRule() {
        return RSA_TRANSFORMATION;
    }

    /**
     * The text conversion of the encrypted blocks and the scheme version, as "BASE64:1".
     */
    public static String getCRuleAndVersion() {
        return CHANGE_RULE + ":" + VERSION;
    }
}
