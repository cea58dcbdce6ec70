// Stand-in for the key-management (vault) server's client, which is not served here; written from its callers
// (ContainerCryptoUtil, AccountConfig). It does the envelope encryption itself, under a master key it holds.
package com.elsatia.vault;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Envelope encryption with AES-256-GCM. Data keys are random and handed out only wrapped under the master key, bound to
 * the account and container they were made for. The master key is the SHA-256 of the KMS property
 * {@value #KEY_MASTER_KEY}; without it a key is generated, and keys wrapped under it do not outlive this client.
 */
public class VaultClient {

    public static final String KEY_MASTER_KEY = "com.elsatia.vault.masterKey";

    private static final Logger LOG = Logger.getLogger(VaultClient.class.getPackage().getName());
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final SecureRandom _random = new SecureRandom();
    private volatile SecretKey _masterKey;

    /**
     * @param kmsProperties the KMS properties
     */
    public VaultClient(Properties kmsProperties) {
        String secret = kmsProperties.getProperty(KEY_MASTER_KEY);
        byte[] key;
        if ((secret != null) && !secret.trim().isEmpty()) {
            try {
                key = MessageDigest.getInstance("SHA-256").digest(secret.trim().getBytes(StandardCharsets.UTF_8));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        } else {
            LOG.warning("No " + KEY_MASTER_KEY + " in the KMS properties; data keys made now are lost on restart");
            key = new byte[32];
            _random.nextBytes(key);
        }
        _masterKey = new SecretKeySpec(key, "AES");
    }

    /**
     * @return a new data key for the account and container, wrapped under the master key
     */
    public String createDataKey(String platformAccountId, String containerId) {
        byte[] dataKey = new byte[32];
        _random.nextBytes(dataKey);
        byte[] context = context(platformAccountId, containerId);
        return encode(context) + '.' + encode(seal(masterKey(), dataKey, context));
    }

    /**
     * @param dataKey a key from {@link #createDataKey}
     * @return the plaintext encrypted with the data key, as base64
     */
    public String encryptDataWithDataKey(String dataKey, String plaintext) {
        return encryptData(unwrap(dataKey, null), plaintext);
    }

    /**
     * @param dataKey a key from {@link #createDataKey}
     * @return the plaintext of what {@link #encryptDataWithDataKey(String, String)} gave
     */
    public String decryptDataWithDataKey(String dataKey, String encrypted) {
        return decryptData(unwrap(dataKey, null), encrypted);
    }

    /**
     * As {@link #encryptDataWithDataKey(String, String)}, with a key that must have been made for this account and
     * container.
     */
    public String encryptDataWithDataKey(String accountId, String containerId, String wrappedDataKey,
            String plaintext) {
        return encryptData(unwrap(wrappedDataKey, context(accountId, containerId)), plaintext);
    }

    /**
     * As {@link #decryptDataWithDataKey(String, String)}, with a key that must have been made for this account and
     * container.
     */
    public String decryptDataWithDataKey(String accountId, String containerId, String wrappedDataKey,
            String encrypted) {
        return decryptData(unwrap(wrappedDataKey, context(accountId, containerId)), encrypted);
    }

    /**
     * Drops the master key; later calls throw IllegalStateException. Calls are synchronous, so there is nothing to
     * wait for and the timeout is not used.
     */
    public void shutdown(int timeout) {
        _masterKey = null;
    }

    private SecretKey masterKey() {
        SecretKey masterKey = _masterKey;
        if (masterKey == null) {
            throw new IllegalStateException("The vault client is shut down");
        }
        return masterKey;
    }

    private static byte[] context(String accountId, String containerId) {
        return (accountId + '\n' + containerId).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * @param context the context the key must be bound to, or null to take the one it carries
     */
    private SecretKey unwrap(String wrappedDataKey, byte[] context) {
        int dot = wrappedDataKey.indexOf('.');
        if (dot < 0) {
            throw new IllegalArgumentException("Not a wrapped data key");
        }
        byte[] aad = (context != null) ? context : decode(wrappedDataKey.substring(0, dot));
        return new SecretKeySpec(open(masterKey(), decode(wrappedDataKey.substring(dot + 1)), aad), "AES");
    }

    private String encryptData(SecretKey key, String plaintext) {
        return encode(seal(key, plaintext.getBytes(StandardCharsets.UTF_8), null));
    }

    private String decryptData(SecretKey key, String encrypted) {
        return new String(open(key, decode(encrypted), null), StandardCharsets.UTF_8);
    }

    /**
     * @return IV followed by ciphertext and tag
     */
    private byte[] seal(SecretKey key, byte[] plain, byte[] aad) {
        byte[] iv = new byte[IV_LENGTH];
        _random.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            if (aad != null) {
                cipher.updateAAD(aad);
            }
            byte[] sealed = cipher.doFinal(plain);
            return ByteBuffer.allocate(IV_LENGTH + sealed.length).put(iv).put(sealed).array();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    private static byte[] open(SecretKey key, byte[] sealed, byte[] aad) {
        if (sealed.length <= IV_LENGTH) {
            throw new IllegalArgumentException("Encrypted data too short");
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, sealed, 0, IV_LENGTH));
            if (aad != null) {
                cipher.updateAAD(aad);
            }
            return cipher.doFinal(sealed, IV_LENGTH, sealed.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Decryption failed: wrong key or altered data", e);
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static byte[] decode(String text) {
        return Base64.getDecoder().decode(text.trim());
    }
}
