/*
 * Thin wrappers over the JDK security APIs. Keys are decoded from Base64 on every call; sign and
 * verifySign use RSA signatures, and publicKeyEnc and privateKeyDec cut the data into PKCS#1
 * blocks so each doFinal stays within the key size.
 */
package com.garlator.dyrz.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA for the DYRZ envelope and the Alipay auth info. Private keys are Base64 PKCS#8, the
 * certificate Base64 X.509. Encryption runs in blocks, so payloads longer than one block go through.
 */
public class SSLUtils {

    /**
     * Base64 signature of content, SHA256withRSA when rsa2, else SHA1withRSA; null when the key
     * can't be used.
     */
    public static String sign(String content, String privateKey, boolean rsa2) {
        try {
            // The content is signed as UTF-8 bytes; encoding, key parsing and signing all sit in
            // the try, so callers must check for null rather than catch.
            byte[] sign = sign(rsa2 ? "SHA256withRSA" : "SHA1withRSA", content.getBytes("UTF-8"), privateKey);
            return Base64.encodeToString(sign, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Byte-level form fixed to SHA256withRSA; unlike the String form, it throws instead of
     * returning null.
     */
    public static byte[] sign(byte[] data, String privateKey) throws Exception {
        return sign("SHA256withRSA", data, privateKey);
    }

    private static byte[] sign(String algorithm, byte[] data, String privateKey) throws Exception {
        Signature signature = Signature.getInstance(algorithm);
        signature.initSign(privateKey(privateKey));
        signature.update(data);
        return signature.sign();
    }

    /**
     * Returns false for a signature that doesn't match; a certificate that can't be parsed throws
     * instead.
     */
    public static boolean verifySign(String cert, byte[] sign, byte[] data) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(publicKey(cert));
        signature.update(data);
        return signature.verify(sign);
    }

    public static byte[] publicKeyEnc(String cert, byte[] data) throws Exception {
        PublicKey key = publicKey(cert);
        // PKCS#1 v1.5 padding takes 11 bytes per block, so a 2048-bit key encrypts 256 - 11 = 245
        // input bytes per block; 600 bytes become three blocks and 768 output bytes.
        return blocks(Cipher.ENCRYPT_MODE, key, ((RSAKey) key).getModulus().bitLength() / 8 - 11, data);
    }

    public static byte[] privateKeyDec(byte[] data, String privateKey) throws Exception {
        PrivateKey key = privateKey(privateKey);
        // Decryption reads whole ciphertext blocks the size of the modulus, 256 bytes for a
        // 2048-bit key, so the input must be a multiple of that, as publicKeyEnc produces.
        return blocks(Cipher.DECRYPT_MODE, key, ((RSAKey) key).getModulus().bitLength() / 8, data);
    }

    private static byte[] blocks(int mode, java.security.Key key, int blockSize, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Empty data skips the loop and returns an empty array; the last block takes only the
        // bytes that are left.
        for (int offset = 0; offset < data.length; offset += blockSize) {
            out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
        }
        return out.toByteArray();
    }

    private static PrivateKey privateKey(String key) throws Exception {
        // Base64.DEFAULT accepts line breaks in the key text.
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
    }

    private static PublicKey publicKey(String cert) throws Exception {
        return CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.decode(cert, Base64.DEFAULT))).getPublicKey();
    }
}
