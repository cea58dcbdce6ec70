package com.elsatia.util.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of strings as Base64 text.
 * <p>
 * {@link #encrypt(String, String)} and {@link #decrypt(String, String)} use a key derived from a key text (such as
 * {@code com.elsatia.container.id=<id>}) with PBKDF2, and AES/GCM, so a value stays readable for as long as the key
 * text is the same. The text holds the random salt, the random IV and the authenticated cipher text.
 * <p>
 * The {@code rsa1024} methods encrypt with a ready RSA cipher of a key of 1024 bits or more, one block per chunk of
 * text.
 */
public final class CryptoUtil {

    private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA256";
    private static final int KEY_ITERATIONS = 20000;
    private static final int KEY_BITS = 256;
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    /** Most bytes one such block holds with OAEP SHA-1 padding (128 - 2 * 20 - 2), which also fits PKCS#1. */
    private static final int RSA_1024_CHUNK = 86;

    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoUtil() {
    }

    /**
     * Encrypts a string with a key derived from the key text.
     *
     * @param keyText the text the key is derived from
     * @param plainText the string to encrypt
     * @return the Base64 text of salt, IV and cipher text
     * @throws GeneralSecurityException if the JDK lacks the algorithms
     */
    public static String encrypt(String keyText, String plainText) throws GeneralSecurityException {
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(salt);
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(keyText, salt), new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        ByteBuffer buffer = ByteBuffer.allocate(SALT_LENGTH + IV_LENGTH + encrypted.length);
        buffer.put(salt).put(iv).put(encrypted);
        return Base64.getEncoder().encodeToString(buffer.array());
    }

    /**
     * Decrypts a string encrypted by {@link #encrypt(String, String)} with the same key text.
     *
     * @param keyText the text the key is derived from
     * @param cipherText the Base64 text
     * @return the decrypted string
     * @throws GeneralSecurityException if the key text is not the one used, or the text was changed
     * @throws IOException if the text is not Base64 or too short
     */
    public static String decrypt(String keyText, String cipherText) throws GeneralSecurityException, IOException {
        byte[] data;
        try {
            data = Base64.getDecoder().decode(cipherText.trim());
        } catch (IllegalArgumentException e) {
            throw new IOException("Encrypted text is not Base64", e);
        }
        if (data.length < SALT_LENGTH + IV_LENGTH + TAG_BITS / 8) {
            throw new IOException("Encrypted text is too short");
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        buffer.get(salt).get(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, deriveKey(keyText, salt), new GCMParameterSpec(TAG_BITS, iv));
        byte[] plain = cipher.doFinal(data, buffer.position(), buffer.remaining());
        return new String(plain, StandardCharsets.UTF_8);
    }

    /**
     * Encrypts a string with an RSA cipher of a key of 1024 bits or more, already set up for encryption. The UTF-8
     * bytes are encrypted in chunks, one block each.
     *
     * @param plainText the string to encrypt
     * @param cipher the cipher
     * @return the Base64 text of the blocks
     * @throws GeneralSecurityException if the encryption fails
     */
    public static String rsa1024EncryptString(String plainText, Cipher cipher) throws GeneralSecurityException {
        byte[] plain = plainText.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off < plain.length; off += RSA_1024_CHUNK) {
            out.writeBytes(cipher.doFinal(plain, off, Math.min(RSA_1024_CHUNK, plain.length - off)));
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * Decrypts a string encrypted by {@link #rsa1024EncryptString(String, Cipher)}, with an RSA cipher of the
     * matching key, already set up for decryption. The block size is the key's, which the cipher gives as its output
     * size, so keys longer than 1024 bits work too.
     *
     * @param encrypted the Base64 text of the blocks
     * @param cipher the cipher
     * @return the decrypted string
     * @throws GeneralSecurityException if the decryption fails or the text is not made of whole blocks
     */
    public static String rsa1024DecryptString(String encrypted, Cipher cipher) throws GeneralSecurityException {
        byte[] data = Base64.getDecoder().decode(encrypted.trim());
        int block = cipher.getOutputSize(0);
        if (data.length % block != 0) {
            throw new IllegalBlockSizeException("Encrypted text is not made of " + block + " byte blocks");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off < data.length; off += block) {
            out.writeBytes(cipher.doFinal(data, off, block));
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static SecretKey deriveKey(String keyText, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(keyText.toCharArray(), salt, KEY_ITERATIONS, KEY_BITS);
        try {
            byte[] key = SecretKeyFactory.getInstance(KEY_DERIVATION).generateSecret(spec).getEncoded();
            return new SecretKeySpec(key, "AES");
        } finally {
            spec.clearPassword();
        }
    }
}
