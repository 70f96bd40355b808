/*
 * Encrypts strings with AES in CBC mode under a key derived from a password, and decrypts them
 * back. The output is text of the form salt]iv]ciphertext, each part Base64 without line wraps;
 * decrypt uses the embedded salt to rebuild the same key through deriveKey. Each encrypt call
 * draws a new random salt and IV, so equal inputs give different outputs. Checked crypto and
 * charset exceptions are rethrown as RuntimeException, and md5Hex is a separate digest helper.
 */
package com.pritalio.fasttoll;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    private final static SecureRandom random = new SecureRandom();

    public static String decrypt(String encryptedText, String password) {
        // Base64 never uses ']', so the separator cannot occur inside a field; a PKCS5-padded
        // ciphertext is at least one block long, so the last field is never empty and split keeps
        // all three parts.
        String[] fields = encryptedText.split("]");
        if (fields.length != 3)
            throw new IllegalArgumentException("Invalid encypted text format");
        byte[]
                salt = decodeBase64(fields[0]),
                iv = decodeBase64(fields[1]),
                cipherBytes = decodeBase64(fields[2]);
        SecretKey key = deriveKey(password, salt);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            // A wrong password or damaged text usually fails here with a padding error, which
            // surfaces as a RuntimeException.
            byte[] plaintext = cipher.doFinal(cipherBytes);
            String plaintextString = new String(plaintext, "UTF-8");
            return plaintextString;
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private static SecretKey deriveKey(String password, byte[] salt) {
        try {
            // 1000 iterations of PBKDF2 producing 256 bits give a 32-byte key, which makes this
            // AES-256.
            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, 1000, 256);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] keyBytes = keyFactory.generateSecret(keySpec).getEncoded();
            return new SecretKeySpec(keyBytes, "AES");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public static String encrypt(String plaintext, String password) {
        return encryptWithSalt(plaintext, password, generateSalt());
    }

    public static String encryptWithSalt(String plaintext, String password, byte[] salt) {
        SecretKey key = deriveKey(password, salt);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The AES block size is 16, so the IV is 16 random bytes.
            byte[] iv = randomBytes(cipher.getBlockSize());
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] cipherBytes = cipher.doFinal(plaintext.getBytes("UTF-8"));
            if (salt != null)
                return String.format("%s%s%s%s%s", encodeBase64(salt), "]", encodeBase64(iv), "]", encodeBase64(cipherBytes));
            return String.format("%s%s%s", encodeBase64(iv), "]", encodeBase64(cipherBytes));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] decodeBase64(String s) {
        return Base64.decode(s, Base64.NO_WRAP);
    }

    private static byte[] randomBytes(int length) {
        byte[] b = new byte[length];
        random.nextBytes(b);
        return b;
    }

    private static byte[] generateSalt() {
        // 32 random bytes, which encode to 44 Base64 characters.
        return randomBytes(32);
    }

    public static String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes(Charset.forName("US-ASCII")), 0, message.length());
            byte[] digest = md.digest();
            // Signum 1 keeps the value non-negative; 16 digest bytes times 2 gives the format
            // %032x, so leading zero bytes still show, e.g. a digest starting 0x0A yields "0a..."
            // with 32 characters in all.
            BigInteger bigInt = new BigInteger(1, digest);
            String str = "%0" + (digest.length << 1) + "x";
            String hash = String.format(str, bigInt);
            return hash;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // If MD5 is unavailable, the input comes back unchanged.
            return message;
        }
    }

    private static String encodeBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

}
