package com.elsatia.container.config;

import com.elsatia.jaxb.JAXBContexts;
import com.elsatia.jaxb.JAXBUtil;
import com.elsatia.model.platform.VaultEncryption;
import com.elsatia.restlet.client.ClientUtil;
import com.elsatia.restlet.client.RequestFactory;
import com.elsatia.restlet.client.ResponseUtil;
import com.elsatia.util.FileUtil;
import com.elsatia.util.LogUtil;
import com.elsatia.util.PropertyUtil;
import com.elsatia.util.URLUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.restlet.Client;
import org.restlet.data.Method;
import org.restlet.data.Response;

/**
 * Utility class for dealing with KMS configuration changes and data key storage
 */
public final class VaultUtil {
    
    private static final Logger LOG = LogUtil.getLogger(VaultUtil.class);

    public static final String KMS_SEGMENT = "kms-properties";
    public static final String KMS_PROPERTIES_FILENAME = "kms.properties";
    private static final String KEY_DIRECTORY = "datakeys";
    public static final String KMS_CUSTOM_PROPERTIES_FILENAME = "kms_custom.properties";

    private static JAXBContext OVERRIDE_CONTEXT;

    private VaultUtil() {
    }
    
    /**
     * Synchronized so that concurrent first callers build and cache only one context.
     */
    private static synchronized JAXBContext getOverrideContext() {
        if (OVERRIDE_CONTEXT == null) {
            OVERRIDE_CONTEXT = JAXBContexts.getStaticContext("com.elsatia.model.platform");
        }
        return OVERRIDE_CONTEXT;
    }
    
    /**
     * Save kms.properties file with appropriate permissions 
     * @param confDirectory base directory to write file
     * @param kmsProperties Properties object to serialize
     * @throws IOException on error
     */
    public static void saveKMSProperties(File confDirectory, Properties kmsProperties) throws IOException {
        File kmsPropertiesFile = FileUtil.makePath(confDirectory, KMS_PROPERTIES_FILENAME);
        PropertyUtil.storeAtomic(kmsPropertiesFile, kmsProperties, "Vault Properties Update", true);
    }

    /**
     * Save kms_custom.properties file with appropriate permissions
     * @param confDirectory base directory to write file
     * @param kmsProperties Properties object to serialize
     * @throws IOException on error
     */
    public static void saveKMSCustomProperties(File confDirectory, Properties kmsProperties) throws IOException {
        File kmsPropertiesFile = FileUtil.makePath(confDirectory, KMS_CUSTOM_PROPERTIES_FILENAME);
        PropertyUtil.storeAtomic(kmsPropertiesFile, kmsProperties, "Custom Vault Properties Update", true);
    }

    /**
     * Delete kms_custom.properties file
     * @param confDirectory base directory to delete file from
     * @return boolean true if the file did not exist or was deleted successfully
     */
    public static boolean deleteKMSCustomProperties(File confDirectory) {
        // Short-circuits to true when the file is absent. A file that exists but is not readable
        // also counts as absent and is left in place.
        return !kmsCustomPropertiesExist(confDirectory) || FileUtil.delete(FileUtil.makePath(confDirectory, KMS_CUSTOM_PROPERTIES_FILENAME));
    }

    /**
     * Check if kms_custom.properties exists in the specified conf directory
     * @param confDirectory base directory to check for file
     * @return boolean true if the file exists and is readable
     */
    public static boolean kmsCustomPropertiesExist(File confDirectory) {
         return FileUtil.isReadableFile(FileUtil.makePath(confDirectory, KMS_CUSTOM_PROPERTIES_FILENAME));
    }

    /**
    * Load kms.properties from specified conf dir
    * @param confDirectory base directory to read from
    * @return FileProperties validated Properties file
    */
    public static FileProperties loadKmsProperties(File confDirectory) {
        return loadKmsProperties(confDirectory, KMS_PROPERTIES_FILENAME);
    }
    
    /**
     * Load properties from specified conf dir and filename
     * @param confDirectory base directory to read from
     * @param propertiesFileName name of properties file
     * @return FileProperties validated Properties file
     */
    protected static FileProperties loadKmsProperties(File confDirectory, String propertiesFileName) {
        File kmsProperties = FileUtil.makePath(confDirectory, propertiesFileName);
        if (!FileUtil.isReadableFile(kmsProperties)) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine(propertiesFileName + " is not readable or does not exist.");
            }

            // Callers must handle null, which covers both a missing file and an unreadable one.
            return null;
        }
        
        return ContainerConfig.loadProperties(kmsProperties, null);
    }
    
    /**
     * Downloads the kms-properties for an attachment and stores them.
     * 
     * @param accountConfig attachment configuration
     * @throws IOException on error
     * @throws GeneralSecurityException on error
     * @throws KMSException on error
     */
    public static void downloadAttachmentKmsProperties(AccountConfig accountConfig) throws IOException, GeneralSecurityException, KMSException {
        downloadKmsProperties(accountConfig.getContainerConfig(), accountConfig.getAccountId(), accountConfig.getConfDirectory());
    }

    /**
     * Downloads the kms-properties for the accountId and stores them.
     * @param config container wide config
     * @param accountId the account to download
     * @param confDirectory where the file will be stored
     * @throws IOException on error
     * @throws GeneralSecurityException on error
     * @throws KMSException on error
     */
     public static void downloadKmsProperties(ContainerConfig config, String accountId, File confDirectory) throws IOException, GeneralSecurityException, KMSException {
        if (LOG.isLoggable(Level.INFO)) {
            LOG.info(String.format("Starting KMS check for account: %s", accountId));
        }
        // Builds <containerUrl>/account/<accountId>/kms-properties.
        String kmsPropertiesUrl = URLUtil.makeUrlString(config.getContainerUrl(), "account", accountId, KMS_SEGMENT);

        Client client = RequestUtil.newClient();

        RequestFactory request = RequestUtil.formatRetryableRequest(Method.GET, kmsPropertiesUrl, ContainerConfig.SHORT_RETRY, config);
        Response response = ClientUtil.handle(client, request, ContainerConfig.SHORT_RETRY);
        
        // The local kms.properties is replaced only on success. On failure it stays as it was and
        // KMSException is thrown.
        if (response.getStatus().isSuccess()) {
            Properties kmsProperties = PropertyUtil.load(ResponseUtil.getStream(response));
            saveKMSProperties(confDirectory, kmsProperties);
        } else {
            throw new KMSException("Failed downloading kms properties: " + ResponseUtil.getMessage(response));
        }
    }
    
    /**
     * Generates a new data key and stores it
     * @param config Account config
     * @throws IOException
     */
    public static void generateDataKey(AccountConfig config) throws IOException {
        // Each call adds a new version and never replaces an older key, so files encrypted with
        // earlier versions still decrypt.
        String dk = config.getCryptoContext().generateDataKey();
        storeDataKey(dk, config.getConfDirectory());
        // reload the account's data-key map, which decryptOverridesFile reads
        config.initializeDataKeys();
    }
    
    /**
     * Decrypts provided file to string
     * @param config Account Config
     * @param file encrypted file
     * @return string decrypted
     * @throws IOException
     */
    public static String decryptOverridesFile(AccountConfig config, File file) throws IOException {

        String decryptedString;

        try {
            VaultEncryption vaultEncryption = (VaultEncryption) JAXBUtil.unmarshal(getOverrideContext(), file);
            String fileString = vaultEncryption.getEncryptedString();
            // A key version found in the map selects its own key. Any other version falls back to
            // the key under lastKey, the highest version, and lastKey throws
            // NoSuchElementException when the map is empty.
            if(config.getDataKeysMap().containsKey(vaultEncryption.getKeyVersion())) {
                decryptedString = config.getCryptoContext().decryptWithDataKey(config.getDataKeysMap().get(vaultEncryption.getKeyVersion()), fileString);
            } else {
                decryptedString = config.getCryptoContext().decryptWithDataKey(config.getDataKeysMap().get(config.getDataKeysMap().lastKey()), fileString);
            }
        } catch (JAXBException je) {
            LOG.log(Level.SEVERE, "Failed to decrypt overrides file", je);
            // try again
            StringBuilder overridesSB = new StringBuilder();
            try(Stream<String> overridesFileStream = Files.lines(file.toPath(), StandardCharsets.UTF_8)){
                overridesFileStream.forEachOrdered(overridesSB::append);
            }
            String fileString = overridesSB.toString();

            decryptedString = config.getCryptoContext().decryptWithDataKey(config.getDataKeysMap().get(config.getDataKeysMap().lastKey()), fileString);
        }

        return decryptedString;
    }
    
    
    public static SortedMap<Long, String> loadDataKeys(AccountConfig config) throws IOException {
        return VaultUtil.loadKeys(config.getConfDirectory());
    }

    /**
     * Loads file data keys from confDirectory
     * @param confDirectory conf dir to read from
     * @return SortedMap of dataKeyVersion mapped to dataKey value
     * @throws IOException on error
     */
    private static TreeMap<Long, String> loadKeys(File confDirectory) throws IOException {
        if (!FileUtil.isReadableDirectory(FileUtil.makePath(confDirectory, KEY_DIRECTORY))) {
            // Null means there is no readable key directory. An empty map means the directory
            // exists but holds no readable keys.
            return null;
        }

        Path keyPath = Paths.get(confDirectory.getAbsolutePath(), KEY_DIRECTORY);

        // The empty source map has no comparator, so Long keys use natural order and lastKey is
        // the highest version.
        TreeMap<Long, String> keyMap = new TreeMap<>(Collections.emptySortedMap());

        try (Stream<Path> keyFiles = Files.list(keyPath)) { 
            keyFiles.forEach(keyFilePath -> {
                if (Files.isReadable(keyFilePath)) {
                    try {
                        // The file name is the key version. storeDataKey names each file with the
                        // millisecond time of writing, so a larger number means a newer key. A
                        // name that is not a number throws NumberFormatException, which the catch
                        // below does not handle.
                        Long fileNameLong = Long.parseLong(keyFilePath.toFile().getName());
                        List<String> contents = Files.readAllLines(keyFilePath, StandardCharsets.UTF_8);
                        // Only the first line is kept as the key. An empty file throws
                        // IndexOutOfBoundsException.
                        keyMap.put(fileNameLong, contents.get(0));
                    } catch (IOException ioe) {
                        LOG.log(Level.SEVERE, String.format("Error reading datakey file: %s", keyFilePath), ioe);
                    }
                }
            });
       }
        return keyMap;
    }

    /**
     * Saves data key into confDirectory/datakeys/timestamp
     * @param key encoded string of data key
     * @param confDirectory conf directory to write to
     * @throws IOException on error
     */
    private static void storeDataKey(String key, File confDirectory) throws IOException {
        FileUtil.ensureDir(FileUtil.makePath(confDirectory, KEY_DIRECTORY));
        // The current time in milliseconds is the version number. Two keys stored in the same
        // millisecond share one file, and the second write replaces the first.
        Path keyFile = Paths.get(confDirectory.getPath(), KEY_DIRECTORY, Long.toString(System.currentTimeMillis()));
        Files.write(keyFile, key.getBytes(StandardCharsets.UTF_8));
    }

    public static class KMSException extends Exception {
        private static final long serialVersionUID = 0;
        public KMSException(String message) {
            super(message);
        }
    }
}
