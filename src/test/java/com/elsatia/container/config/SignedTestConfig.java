package com.elsatia.container.config;

import static org.junit.Assert.assertEquals;

import com.elsatia.util.crypto.CryptoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Properties;

/**
 * Test configs of a container that signs its platform requests: a PKCS12 keystore made with keytool, its
 * password in the start properties encrypted as ContainerCryptoUtil reads it, and the container's crypto context
 * loaded from them.
 */
public final class SignedTestConfig {

    private static final String PASSWORD = "keystore-secret";

    private static byte[] _keystore;

    private SignedTestConfig() {
    }

    /**
     * @return a keystore made with keytool, once per JVM
     */
    private static synchronized byte[] keystore() throws Exception {
        if (_keystore == null) {
            Path dir = Files.createTempDirectory("keystore");
            File keystore = new File(dir.toFile(), "keystore.p12");
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool")
                    .toString(), "-genkeypair", "-storetype", "PKCS12", "-alias", "key", "-keyalg", "RSA", "-dname",
                    "CN=atom", "-keystore", keystore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            assertEquals(0, keytool.waitFor());
            _keystore = Files.readAllBytes(keystore.toPath());
            Files.delete(keystore.toPath());
            Files.delete(dir);
        }
        return _keystore;
    }

    /**
     * @param baseDir     the container's base directory, which also gets the keystore
     * @param platformUrl the platform URL
     */
    public static ContainerConfig create(File baseDir, String platformUrl) throws Exception {
        File keystore = new File(baseDir, "keystore.p12");
        Files.write(keystore.toPath(), keystore());
        Properties props = new Properties();
        props.setProperty(ContainerConfig.KEY_CONTAINER_PLATFORM_URL, platformUrl);
        props.setProperty("com.elsatia.container.keyStoreLocation", keystore.getPath());
        ContainerConfig config = ContainerConfig.createTest(null, props, baseDir);
        // the start properties of a test config fall back to props
        props.setProperty("com.elsatia.container.keyStorePassword",
                CryptoUtil.encrypt(config.getContainerIdPropertyString(), PASSWORD));
        config.setCryptoContext(ContainerCryptoUtil.loadContainerCryptoContext(config));
        return config;
    }

    /**
     * @return the certificate of the container's key
     */
    public static Certificate certificate(ContainerConfig config) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(config.getBaseDirectory(), "keystore.p12"))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        return keyStore.getCertificate("key");
    }
}
