/*
 * Loads RSA key pairs from PKCS12 keystores and wraps them in crypto contexts that sign, verify,
 * encrypt and decrypt strings. Vault-backed contexts add data-key operations on top. The keystore
 * password is kept in start properties, encrypted under the container id string. Loading decrypts
 * it, opens the keystore and reads the entry under the alias "key", then builds a
 * KeystoreCryptoContext from that entry's keys. saveAccountKeystore must write the account
 * keystore and its encrypted password before loadAccountKeystoreCryptoContext can find them. Each
 * KeystoreCryptoContext caches one decrypt Cipher and one signing Signature per thread, and the
 * static helpers share those caches.
 */
package com.elsatia.container.config;

import com.elsatia.container.config.security.SecureCustomCodeUtil;
import com.elsatia.util.Base64Util;
import com.elsatia.util.FileUtil;
import com.elsatia.util.IOUtil;
import com.elsatia.util.StringUtil;
import com.elsatia.util.SyncFileOutputStream;
import com.elsatia.util.crypto.CryptoUtil;
import com.elsatia.vault.VaultClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

/**
 * Holds only static helpers and nested context types; the private constructor keeps it from being
 * instantiated.
 */
public class ContainerCryptoUtil {
  private final static Logger LOG = Logger.getLogger("com.elsatia.container.config");
  /**
   * Public because callers outside this class may need the same algorithm name; sign and verify
   * both use it, so signatures made here verify here.
   */
  public final static String SIGNATURE_TYPE = "SHA1withRSA";
  private final static String KEYSTORE_TYPE = "PKCS12";
  /**
   * Both encrypt and decrypt build their ciphers from this transformation, so ciphertext produced
   * by one context decrypts with a context holding the matching private key.
   */
  private final static String ENCRYPTION_TYPE = "RSA/ECB/OAEPWithSHA1AndMGF1Padding";
  /**
   * Start property that holds the keystore password in encrypted form, not in plain text;
   * loadPrivateKeyEntry decrypts it before use.
   */
  private static final String KEY_KEYSTORE_PASSWORD = "com.elsatia.container.keyStorePassword";
  /**
   * Start property giving the container-level keystore path; account keystores are instead found
   * under the account conf directory.
   */
  private static final String KEY_KEYSTORE_LOCATION = "com.elsatia.container.keyStoreLocation";
  /**
   * saveAccountKeystore and loadAccountKeystoreCryptoContext both build the path from this name,
   * so what one writes the other reads.
   */
  private static final String KEYSTORE_FILENAME = "keystore";

  private ContainerCryptoUtil() {
  }

  /*
   * Imports the provide account keystore into the given account.
   */
  public static void saveAccountKeystore(final ContainerConfig config,
                                         final InputStream keystoreStream,
                                         final String password,
                                         final File accountDir,
                                         final Properties startProperties)
          throws GeneralSecurityException, IOException {

    // The same chars unlock the uploaded keystore and protect the saved copy, so the stored file
    // keeps the caller's password. A null password throws NullPointerException before anything is
    // read.
    final char[] passwordChars = password.toCharArray();
    KeyStore keyStore = null;
    try {
      keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
      // A wrong password or bad file fails here, before anything is written to disk. The caller's
      // stream is closed in the finally block even when loading fails.
      keyStore.load(keystoreStream, passwordChars);
    } finally {
      IOUtil.closeQuietly(keystoreStream);
    }

    FileOutputStream fout = null;
    try {
      // Writes to accountDir/conf/keystore and replaces any keystore already there.
      fout = new SyncFileOutputStream(FileUtil.makePath(accountDir, "conf", KEYSTORE_FILENAME));
      keyStore.store(fout, passwordChars);
      // The explicit close lets a failed flush surface as IOException; the quiet close in finally
      // then matters only when store throws.
      fout.close();

    } finally {
      IOUtil.closeQuietly(fout);
    }

    // update the start properties
    startProperties.setProperty(KEY_KEYSTORE_PASSWORD, encryptKeystorePassword(config, password));
  }

  /**
   * Loads the private key entry from the keystore.
   *
   * @param password       the encrypted keystore password
   * @param keystoreLocation location of the keystore file
   * @param config         the container config
   * @return private key entry, or null if not found
   */
  private static KeyStore.PrivateKeyEntry loadPrivateKeyEntry(String password, File keystoreLocation,
                                                              ContainerConfig config) {

    // Stays null when the password is empty or any step fails, so callers get null rather than an
    // exception.
    KeyStore.PrivateKeyEntry pkEntry = null;

    try {
      // A missing password skips loading entirely. The resulting context then has no keys, and its
      // getters throw on first use.
      if (!StringUtil.isEmpty(password)) {
        // The start property holds the password encrypted; it is turned back into plain text with
        // the container id before the keystore can be opened.
        final char[] passwordChars = decryptKeystorePassword(config, password).toCharArray();

        final KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
        InputStream keyInput = null;
        try {
          keyInput = new FileInputStream(keystoreLocation);
          keyStore.load(keyInput, passwordChars);
        } finally {
          IOUtil.closeQuietly(keyInput);
        }
        // The keystore password also unlocks the entry, so the entry must share it. A missing
        // alias yields null. A non-private-key entry throws ClassCastException, which the catch
        // turns into null.
        pkEntry = (KeyStore.PrivateKeyEntry)
                keyStore.getEntry("key", new KeyStore.PasswordProtection(passwordChars));
      }
    } catch (Exception e) {
      // Every failure lands here, including a null location (FileInputStream throws) and a bad
      // password, and is only logged.
      LOG.log(Level.SEVERE, String.format("Error loading key from %s", keystoreLocation), e);
    }

    return pkEntry;
  }

  private static String decryptKeystorePassword(ContainerConfig config, String password) throws
          GeneralSecurityException, IOException {
    // encrypt and decrypt pass the same container id string to CryptoUtil. A password saved under
    // one config value must be read back with that same value.
    return CryptoUtil.decrypt(config.getContainerIdPropertyString(), password);
  }

  private static String encryptKeystorePassword(ContainerConfig config, String password) throws
          GeneralSecurityException {
    return CryptoUtil.encrypt(config.getContainerIdPropertyString(), password);
  }

  /*
   * Loads the private key from the private key entry.
   * @param pkEntry the private key entry
   * @return private key, or null if not found
   */
  private static PrivateKey loadPrivateKey(KeyStore.PrivateKeyEntry pkEntry) {

    // A null entry from loadPrivateKeyEntry is logged again here and passed on as a null key.
    if (pkEntry == null) {
      LOG.log(Level.SEVERE, "Error loading private key: entry is null.");
      return null;
    }

    PrivateKey inPrivateKey = null;
    try {
      inPrivateKey = pkEntry.getPrivateKey();
    } catch (Exception e) {
      LOG.log(Level.SEVERE, "Error loading private key from private key entry.", e);
    }

    return inPrivateKey;
  }

  /*
   * Loads the public key from the certificate of the private key entry.
   * @param pkEntry the private key entry
   * @return public key, or null if not found
   */
  private static PublicKey loadPublicKey(KeyStore.PrivateKeyEntry pkEntry) {

    if (pkEntry == null) {
      LOG.log(Level.SEVERE, "Error loading public key: entry is null.");
      return null;
    }

    PublicKey inPublicKey = null;
    try {
      // Public key comes from the entry's certificate; a failure leaves it null and is logged.
      inPublicKey = pkEntry.getCertificate().getPublicKey();
    } catch (Exception e) {
      LOG.log(Level.SEVERE, "Error loading public key from private key entry.", e);
    }

    return inPublicKey;
  }

  /**
   * loadVaultCryptoContext.
   *
   * @param config            ContainerConfig
   * @param vaultClient       VaultClient
   * @param customVaultClient VaultClient
   * @return VaultCryptoContext
   */
  public static CryptoContext loadVaultCryptoContext(final ContainerConfig config, final VaultClient vaultClient,
                                                     final VaultClient customVaultClient) {
    // The cast accepts a KeystoreCryptoContext or its subclass VaultCryptoContext; any other
    // context type throws ClassCastException. The vault context reuses those keys and is tied to
    // the container's own account config.
    KeystoreCryptoContext keystoreCryptoContext = (KeystoreCryptoContext) config.getCryptoContext();
    return new VaultCryptoContext(config.getAccountConfig(config.getContainerAccountId()), vaultClient,
            customVaultClient, keystoreCryptoContext.getPrivateKey(), keystoreCryptoContext.getPublicKey());
  }

  /**
   * Null keys still yield a context. Problems show up later, when a key getter throws
   * IllegalStateException during use.
   */
  private static CryptoContext loadKeystoreCryptoContext(final KeyStore.PrivateKeyEntry pkEntry) {
    final PrivateKey privateKey = loadPrivateKey(pkEntry);
    final PublicKey publicKey = loadPublicKey(pkEntry);
    return new KeystoreCryptoContext(privateKey, publicKey);
  }

  /**
   * The container keystore path and password both come from start properties. A missing path
   * becomes a null File, which loadPrivateKeyEntry turns into a null entry.
   */
  static CryptoContext loadContainerCryptoContext(final ContainerConfig config) {
    final String password = config.getStartProperty(KEY_KEYSTORE_PASSWORD);
    final String keystoreLocation = config.getStartProperty(KEY_KEYSTORE_LOCATION);
    return loadKeystoreCryptoContext(loadPrivateKeyEntry(password,
            keystoreLocation != null ? new File(keystoreLocation) : null, config));
  }

  /**
   * The account's password is decrypted with its owning container's config, since encryption keyed
   * it by the container id.
   */
  static CryptoContext loadAccountKeystoreCryptoContext(final AccountConfig config) {
    final String password = config.getStartProperty(KEY_KEYSTORE_PASSWORD);
    final File keystoreLocation = new File(config.getConfDirectory(), KEYSTORE_FILENAME);
    return loadKeystoreCryptoContext(loadPrivateKeyEntry(password, keystoreLocation, config.getContainerConfig()));
  }

  /**
   * The keystore context only supplies keys; the caller chooses which account and vault clients
   * the new context uses.
   */
  public static CryptoContext loadAccountVaultCryptoContext(final AccountConfig accountConfig,
                                                            final KeystoreCryptoContext keystoreCryptoContext,
                                                            final VaultClient vaultClient,
                                                            final VaultClient customVaultClient) {
    return new VaultCryptoContext(accountConfig, vaultClient, customVaultClient,
            keystoreCryptoContext.getPrivateKey(), keystoreCryptoContext.getPublicKey());
  }

  // Context without keys; operations that need a key throw IllegalStateException.
  static CryptoContext loadDummyCryptoContext() {
    return new KeystoreCryptoContext(null, null);
  }

  /**
   * Null and empty input return before any key is touched, so a keyless context still passes these
   * values through.
   */
  private static String decrypt(String encrypted, KeystoreCryptoContext context) {
    if (encrypted == null) {
      return null;
    } else if (encrypted.isEmpty()) {
      return "";
    }

    // Cipher objects are not thread-safe. Each thread keeps its own initialised cipher per context
    // and reuses it across calls.
    Cipher cipher = context._ciphers.get();
    if (cipher == null) {
      try {
        cipher = Cipher.getInstance(ENCRYPTION_TYPE);
        cipher.init(Cipher.DECRYPT_MODE, context.getPrivateKey());
        context._ciphers.set(cipher);

      } catch (Exception e) {
        throw new IllegalStateException("Error setting up decryption cipher.", e);
      }
    }

    try {
      return CryptoUtil.rsa1024DecryptString(encrypted, cipher);

    } catch (Throwable t) {
      // Re-initialising clears whatever state the failed call left in the cached cipher. If even
      // that fails, the cache entry is dropped so the next call on this thread builds a new
      // cipher.
      try {
        cipher.init(Cipher.DECRYPT_MODE, context.getPrivateKey());
      } catch (Throwable t2) {
        context._ciphers.remove();
        LOG.log(Level.SEVERE, "Error reseting cipher.", t2);
      }

      throw new IllegalStateException("Error decrypting password.", t);
    }
  }

  private static String encrypt(String plaintext, KeystoreCryptoContext context) {

    Cipher cipher = null;

    try {
      // Unlike decrypt, a fresh cipher is built for every call and nothing is cached per thread.
      cipher = Cipher.getInstance(ENCRYPTION_TYPE);
      cipher.init(Cipher.ENCRYPT_MODE, context.getPublicKey());
    } catch (Exception e) {
      throw new IllegalStateException("Error setting up encryption cipher.", e);
    }

    try {
      return CryptoUtil.rsa1024EncryptString(plaintext, cipher);

    } catch (Throwable t) {
      throw new IllegalStateException("Error encrypting password.", t);
    }
  }

  private static String sign(String plain, KeystoreCryptoContext context) {

    // Same per-thread caching as decrypt. The Signature stays initialised for signing with this
    // context's private key.
    Signature signature = context._signatures.get();
    if (signature == null) {
      try {
        signature = Signature.getInstance(SIGNATURE_TYPE);
        signature.initSign(context.getPrivateKey());
        context._signatures.set(signature);

      } catch (Exception e) {
        throw new IllegalStateException("Error setting up signature.", e);
      }
    }

    try {
      signature.update(plain.getBytes(StringUtil.UTF8_CHARSET));
      // Signature.sign resets the object to its initialised state, so the cached instance can sign
      // the next string without re-initialising.
      return Base64Util.encodeToUnformattedString(signature.sign());

    } catch (Throwable t) {
      try {
        // After a failure, initSign discards partial input so the cached Signature starts clean
        // next time; if it fails too, the cache entry is removed.
        signature.initSign(context.getPrivateKey());
      } catch (Throwable t2) {
        context._signatures.remove();
        LOG.log(Level.SEVERE, "Error reseting signature.", t2);
      }

      throw new IllegalStateException("Error signing authentication string.", t);
    }
  }

  /**
   * Any failure returns false after logging rather than throwing, including a missing public key
   * or malformed Base64. For example, a keyless context verifies nothing.
   */
  private static boolean verify(String signed, String plain, KeystoreCryptoContext context) {
    try {
      Signature signature = Signature.getInstance(SIGNATURE_TYPE);
      signature.initVerify(context.getPublicKey());
      signature.update(plain.getBytes(StringUtil.UTF8_CHARSET));
      // trimToEmpty strips surrounding whitespace and turns a null signature into an empty string
      // before decoding.
      return signature.verify(Base64Util.decodeToBytes(StringUtil.trimToEmpty(signed)));
    } catch (Exception e) {
      LOG.log(Level.SEVERE, "Error verifying signature.", e);
      return false;
    }
  }

  /**
   * generic crypto context.
   */
  public static abstract class CryptoContext {
    public abstract String sign(String plain);

    public abstract String encrypt(String plaintext);

    public abstract String decrypt(String encrypted);

    public abstract boolean verify(String signed, String plain);

    public abstract String encryptWithDataKey(String dataKey, String plaintext);

    public abstract String decryptWithDataKey(String dataKey, String encrypted);

    public abstract String encryptWithWrappedDataKey(String wrappedDataKey, String plaintext);

    public abstract String generateDataKey();

    public abstract String decryptWithWrappedDataKey(String wrappedDataKey, String encrypted);
  }

  /**
   * VaultCryptoContext
   * keystore cryptocontext that uses vault clients for the data key operations.
   */
  public static class VaultCryptoContext extends KeystoreCryptoContext {
    /**
     * Supplies the conf directory that decides which vault client makes data keys, and the account
     * and container ids that scope wrapped-key calls.
     */
    private final AccountConfig _accountConfig;
    private final VaultClient _vaultClient;
    private final VaultClient _customVaultClient;

    private VaultCryptoContext(final AccountConfig accountConfig, final VaultClient vaultClient,
                               final VaultClient customVaultClient, final PrivateKey newPrivateKey,
                               final PublicKey newPublicKey) {
      super(newPrivateKey, newPublicKey);
      _accountConfig = accountConfig;
      _vaultClient = vaultClient;
      _customVaultClient = customVaultClient;
    }

    /**
     * Return the vault client to be used to generate data keys.
     *
     * @return VaultClient
     */
    public VaultClient getDataKeyClient() {
      // The custom client is chosen only when custom KMS properties exist in the account conf
      // directory and a custom client was supplied. Otherwise the default client is returned, even
      // when it is null.
      if (VaultUtil.kmsCustomPropertiesExist(_accountConfig.getConfDirectory()) && _customVaultClient != null) {
        LOG.log(Level.INFO, "Generating data key with custom vault client.");
        return _customVaultClient;
      }
      LOG.log(Level.INFO, "Generating data key with Elsatia vault client.");
      return _vaultClient;
    }

    /**
     * Shut down the underlying vault client.
     */
    public void shutdownVaultClient() {
      // Null clients are skipped, so shutting down a context built without a vault client is a
      // no-op.
      if (_vaultClient != null) {
        _vaultClient.shutdown(0);
      }
    }

    /**
     * Shut down the underlying custom vault client.
     */
    public void shutdownCustomVaultClient() {
      if (_customVaultClient != null) {
        _customVaultClient.shutdown(0);
      }
    }

    @Override
    public String encryptWithDataKey(final String dataKey, final String plaintext) {
      // The access check runs first, then the vault call runs in a privileged block under this
      // class's permissions rather than the caller's.
      checkSecureAccess(_accountConfig.getContainerConfig(), getClass().getName());
      PrivilegedAction<String> privilegedEncryptAction =
              () -> _vaultClient.encryptDataWithDataKey(dataKey, plaintext);
      return AccessController.doPrivileged(privilegedEncryptAction);
    }

    @Override
    public String decryptWithDataKey(String dataKey, String encryptedData) {
      // Null and empty input return before the access check and the vault call, matching the
      // keystore decrypt behaviour.
      if (encryptedData == null) {
        return null;
      } else if (encryptedData.isEmpty()) {
        return "";
      }
      checkSecureAccess(_accountConfig.getContainerConfig(), getClass().getName());
      PrivilegedAction<String> privilegedDecryptAction =
              () -> _vaultClient.decryptDataWithDataKey(dataKey, encryptedData);
      return AccessController.doPrivileged(privilegedDecryptAction);
    }

    @Override
    public String encryptWithWrappedDataKey(final String wrappedDataKey, final String plaintext) {
      checkSecureAccess(_accountConfig.getContainerConfig(), getClass().getName());
      PrivilegedAction<String> privilegedEncryptAction =
              () -> _vaultClient.encryptDataWithDataKey(_accountConfig.getPlatformAccountId(),
                      _accountConfig.getEffectiveContainerIdentifier(), wrappedDataKey, plaintext);
      return AccessController.doPrivileged(privilegedEncryptAction);
    }

    @Override
    public String decryptWithWrappedDataKey(String wrappedDataKey, String encryptedData) {
      if (encryptedData == null) {
        return null;
      } else if (encryptedData.isEmpty()) {
        return "";
      }
      checkSecureAccess(_accountConfig.getContainerConfig(), getClass().getName());
      PrivilegedAction<String> privilegedDecryptAction =
              () -> _vaultClient.decryptDataWithDataKey(_accountConfig.getPlatformAccountId(),
                      _accountConfig.getEffectiveContainerIdentifier(), wrappedDataKey, encryptedData);
      return AccessController.doPrivileged(privilegedDecryptAction);
    }

    @Override
    public String generateDataKey() {
      // The new data key is scoped to this account and container, and comes from whichever client
      // getDataKeyClient selects.
      return getDataKeyClient().createDataKey(_accountConfig.getPlatformAccountId(),
              _accountConfig.getEffectiveContainerIdentifier());
    }
  }

  /**
   * keystore cryptocontext.
   * holds the private / public key pair.
   */
  public static class KeystoreCryptoContext extends CryptoContext {
    /**
     * Per-thread caches, so one context can be shared by many threads without them sharing a
     * Cipher or Signature object.
     */
    private final ThreadLocal<Cipher> _ciphers;
    private final ThreadLocal<Signature> _signatures;
    private final PrivateKey _privateKey;
    private final PublicKey _publicKey;

    private KeystoreCryptoContext(PrivateKey newPrivateKey, PublicKey newPublicKey) {
      _ciphers = new ThreadLocal<>();
      _signatures = new ThreadLocal<>();

      _privateKey = newPrivateKey;
      _publicKey = newPublicKey;
    }

    /**
     * Throwing here, not returning null, gives keyless contexts such as the dummy one a clear
     * IllegalStateException on first key use.
     */
    private PrivateKey getPrivateKey() {
      if (_privateKey == null) {
        throw new IllegalStateException("missing private key");
      }
      return _privateKey;
    }

    private PublicKey getPublicKey() {
      if (_publicKey == null) {
        throw new IllegalStateException("missing public key");
      }
      return _publicKey;
    }

    @Override
    public String decrypt(final String encrypted) {
      // Decrypt checks access against the current execution's container config; when there is
      // none, the check stays enabled. encrypt, sign and verify run without it.
      checkSecureAccess(ContainerExecution.getCurrentContainerConfig(), getClass().getName());
      return ContainerCryptoUtil.decrypt(encrypted, this);
    }

    @Override
    public String encrypt(String plaintext) {
      return ContainerCryptoUtil.encrypt(plaintext, this);
    }

    @Override
    public String sign(String plain) {
      return ContainerCryptoUtil.sign(plain, this);
    }

    @Override
    public boolean verify(String signed, String plain) {
      return ContainerCryptoUtil.verify(signed, plain, this);
    }

    @Override
    public String encryptWithDataKey(final String dataKey, final String plaintext) {
      // The four data-key methods return their input unchanged here; only VaultCryptoContext
      // applies a data key.
      return plaintext;
    }

    @Override
    public String decryptWithDataKey(final String dataKey, final String encrypted) {
      return encrypted;
    }

    @Override
    public String encryptWithWrappedDataKey(final String wrappedDataKey, final String plaintext) {
      return plaintext;
    }

    @Override
    public String decryptWithWrappedDataKey(final String wrappedDataKey, final String encrypted) {
      return encrypted;
    }

    @Override
    public String generateDataKey() {
      // Generating a data key needs a vault client, so only VaultCryptoContext supports it.
      throw new UnsupportedOperationException("KeystoreCryptoContext does not support datakey generation");
    }

    protected void checkSecureAccess(ContainerConfig config, String className) {
      // Secure access defaults to enabled, both when config is null and when the property is
      // absent.
      boolean isSecureAccessEnabled = true;
      if (config != null) {
        isSecureAccessEnabled =
                config.getBooleanContainerProperty("com.elsatia.container.secureAccess.enabled", true);
      }
      if (isSecureAccessEnabled) {
        // For a VaultCryptoContext the name passed is the subclass's, since callers use
        // getClass().getName().
        SecureCustomCodeUtil.secureAccess(className);
      }
    }
  }

  @Deprecated
  public static String encrypt(final String plaintext) {
    // Both deprecated helpers route through the current execution's account context and pick up
    // its access check and key handling.
    AccountConfig accountConfig = ContainerExecution.getCurrentAccountConfig();
    return accountConfig.getCryptoContext().encrypt(plaintext);
  }

  @Deprecated
  public static String decrypt(final String encrypted) {
    AccountConfig accountConfig = ContainerExecution.getCurrentAccountConfig();
    return accountConfig.getCryptoContext().decrypt(encrypted);
  }
}
