package com.elsatia.container.config.apim;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerUtil;
import com.elsatia.jaxb.JAXBContexts;
import com.elsatia.model.message.update.ApiDeploymentConfig;
import com.elsatia.model.message.update.Mode;
import com.elsatia.restlet.jaxb.JAXBUtil;
import com.elsatia.util.AtomicFileOutputStream;
import com.elsatia.util.CollectionUtil;
import com.elsatia.util.FileUtil;
import com.elsatia.util.IOUtil;
import com.elsatia.util.LogUtil;
import com.elsatia.util.StringUtil;
import com.elsatia.util.XMLUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;

public class ApiManagementConfigUtil
{

   private static final Logger LOG = LogUtil.getLogger(ApiManagementConfigUtil.class);

   private static final String API_MGMT = "apimgmt";
   private static final String API_DEP_PATH = "apis";
   private static final String FILE_NAME = "config.xml";
   private static final String TRUSTSTORE_EXTENSION = ".ts";

   private static final FilenameFilter CONFIG_FILE_FILTER = new FilenameFilter()
   {
      @Override
      public boolean accept(File dir, String name)
      {
         return FILE_NAME.equals(name);
      }
   };
   private static final FilenameFilter TRUSTSTORE_FILE_FILTER = new FilenameFilter() {
      @Override
      public boolean accept(File file, String s) {
         // Accepts names ending in ".ts", for example "realm.ts". Blank names are rejected.
         return !StringUtil.isBlank(s) && s.endsWith(TRUSTSTORE_EXTENSION);
      }
   };

   private ApiManagementConfigUtil()
   {
   }

   /**
    * Given an component id, retrieves the config.xml in the deployment directory.
    *
    * @param accountConfig
    * @param componentId ID of the web service component guid
    *
    * @return A <code>File</code> representing the path to the config.xml in the deployment directory
    */
   public static File getDeploymentConfigFile (AccountConfig accountConfig, String componentId)
   {
      // Layout is <accountDir>/apimgmt/apis/<componentId>/config.xml. Truststore files sit beside
      // it in the component directory.
      return FileUtil.makePath(accountConfig.getAccountDirectory(), API_MGMT, API_DEP_PATH, componentId, FILE_NAME);
   }

   /**
    * Given an account config, retrieves a Map of all component ids along with the location of the deployment config file
    * @param accountConfig
    * @return
    */
   public static Map<String, File> getAllDeploymentConfigFiles(AccountConfig accountConfig) {
      Map<String, File> fileMap = new HashMap<>();
      final File depDir = FileUtil.makePath(accountConfig.getAccountDirectory(), API_MGMT, API_DEP_PATH);

      return getFileMap(fileMap, depDir);
   }

   /**
    * Obtain all the truststore files for this component in the directory
    * @param accountConfig
    * @param componentId
    * @return
    */
   public static Iterable<File> getRealmTruststoreFiles(AccountConfig accountConfig, String componentId) {
      final File depDir = FileUtil.makePath(accountConfig.getAccountDirectory(), API_MGMT, API_DEP_PATH, componentId);
      return FileUtil.listFiles(depDir, TRUSTSTORE_FILE_FILTER);
   }

   /**
    * Given a map and a dir, populates the map with the component id as key and config file as the value
    * @param fileMap
    * @param depDir
    * @return
    */
   private static Map<String, File> getFileMap(final Map<String, File> fileMap, final File depDir) {
      if (FileUtil.isReadableDirectory(depDir)) {
         final File[] files = depDir.listFiles();
         if (files != null) {
            // Every child of the apis directory is treated as a component directory, and its name
            // becomes the map key. Children without a config.xml are skipped.
            for (File componentDir : files) {
               final List<File> configFiles = FileUtil.listFiles(componentDir, CONFIG_FILE_FILTER);
               if (!CollectionUtil.isEmpty(configFiles)) {
                  fileMap.put(componentDir.getName(), configFiles.get(0));
               }
            }
         }
      }
      // Returns the same map it was given. It stays unchanged when the directory is missing or
      // unreadable.
      return fileMap;
   }

   /**
    * Proceed with the specified mode and create/Update/Delete the files in the deployment directory
    * as required
    *
    * @param createdUpdatedConfig
    * @param accountConfig
    * @throws JAXBException
    * @throws IOException
    */
   public static void processDeploymentConfigUpdate(ApiDeploymentConfig createdUpdatedConfig, AccountConfig accountConfig) throws JAXBException, IOException {
      final File depConfigFile = getDeploymentConfigFile(accountConfig, createdUpdatedConfig.getComponentId());

      //ensure that the directory path exists
      FileUtil.ensureParentDir(depConfigFile);

      processRequestedUpdates(createdUpdatedConfig.getMode(), depConfigFile, createdUpdatedConfig);

      // Truststore files for the component are deleted after every mode, including create and
      // update. A failed deletion is only logged and does not stop the update.
      for (final File truststoreFile : getRealmTruststoreFiles(accountConfig, createdUpdatedConfig.getComponentId())) {
         try {
            Files.delete(truststoreFile.toPath());
         } catch (IOException io) {
            LogUtil.warning(LOG, "Could not delete trust store file '"+truststoreFile.getAbsolutePath()+'\'', io);
         }
      }
   }

   /**
    * Perform Creation, updation or deletion to the file based on the mode
    * @param mode
    * @param depConfigFile
    * @param object
    * @throws IOException
    * @throws JAXBException
    */
   private static void processRequestedUpdates(final Mode mode, final File depConfigFile, final Object object) throws IOException, JAXBException {
      // A null mode makes the switch throw NullPointerException before it reaches default.
      switch (mode){
         case CREATE:
            processCreate(depConfigFile, object);
            break;

         case UPDATE:
            processUpdate(depConfigFile, object);
            break;
         case DELETE:
            processDelete(depConfigFile);
            break;
         default:
            throw new IllegalArgumentException(" Unknown mode of configuration update requested for API " +
                  " management updates");
      }
   }

   private static void processDelete(File depConfigFile) {
      // Removes the config file and its component directory, which also holds the truststore
      // files.
      FileUtil.deleteQuietly(depConfigFile, depConfigFile != null ? depConfigFile.getParentFile() : null);
   }

   /**
    * Create and update delegate to each other based on whether the file exists. Each hands off
    * only in the opposite state, so the pair cannot loop while the file's existence is unchanged.
    */
   private static void processCreate(File depConfigFile, Object object) throws IOException, JAXBException {
      //If the file already exists and in case of a process startup the deployment file
      // had been created earlier and is already present in the file system
      if(depConfigFile != null && depConfigFile.exists()) {
         processUpdate(depConfigFile,object);
      } else {
         createFileContentsFromObject(depConfigFile, object);
      }
   }
   private static void processUpdate(File depConfigFile, Object object) throws IOException, JAXBException {
      if(depConfigFile != null && !depConfigFile.exists()) {
         processCreate(depConfigFile,object);
      } else {
         // An existing file that FileUtil.isUseableFile rejects is left unchanged, and no error is
         // raised.
         if(FileUtil.isUseableFile(depConfigFile)) {
            createFileContentsFromObject(depConfigFile,object);
         }
      }
   }

   /**
    * Write the JAXb content to the given file using an atomic output stream
    * @param file
    * @param jaxbObject
    * @throws IOException
    * @throws JAXBException
    */
   public static void createFileContentsFromObject(final File file, final Object jaxbObject) throws IOException, JAXBException {
      final JAXBContext jaxbContext = JAXBContexts.getContext(jaxbObject.getClass());
      final Marshaller marshaller = JAXBUtil.createMarshaller(jaxbContext, null);
      marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
      marshaller.setProperty(Marshaller.JAXB_ENCODING, StringUtil.UTF8_CHARSET.name());
      marshaller.setSchema(XMLUtil.basicSchema(marshaller.getSchema()));

      Object o = jaxbObject;
      // The marshaller needs a root element, so classes without @XmlRootElement are wrapped in a
      // JAXBElement first.
      if (!jaxbObject.getClass().isAnnotationPresent(XmlRootElement.class)) {
         o = JAXBUtil.toJAXBElement(jaxbObject);
      }

      final AtomicFileOutputStream out = createAtomicFileOutputStream(file);
      try {
         marshaller.marshal(o, out);
         // Reached only after marshal returns, so a failed marshal never reaches closeComplete.
         out.closeComplete();
      } finally {
         IOUtil.closeQuietly(out);
      }
   }

   private static AtomicFileOutputStream createAtomicFileOutputStream(final File file) throws IOException {
      // The parent directory may be deleted between ensuring it exists and opening the stream,
      // so retry a limited number of times in that case.
      for(int i=0; i<10; i++) {
         FileUtil.ensureParentDir(file);
         try {
            return new AtomicFileOutputStream(file);
         } catch(IOException e) {
            // If the parent directory exists, the failure has another cause; rethrow it.
            if(file.getParentFile().exists()) {
               throw e;
            }
         }
      }
      throw new IOException("Could not create file " + file.getAbsolutePath());
   }
   
   /**
    * Get the roles required to access this web service component as defined by
    * the account
    * @param accountConfig
    * @param webServiceComponentGuid
    * @return
    */
   public static Set<String> getRequiredRoles(AccountConfig accountConfig, String webServiceComponentGuid) {
      File file = ApiManagementConfigUtil.getDeploymentConfigFile(accountConfig, webServiceComponentGuid);
      if ((file == null) || !file.exists()) {
         return Collections.emptySet();
      }
      ApiDeploymentConfig adc;
      try {
         adc = (ApiDeploymentConfig) JAXBUtil.unmarshal(ApiDeploymentConfig.class,
               ContainerUtil.readSharedFile(file));
      } catch (JAXBException | IOException e) {
         // Parse and read failures are rethrown unchecked, so callers must be ready for
         // RuntimeException.
         throw new RuntimeException("Could not load config from " + file.getAbsolutePath(), e);
      }
      if (CollectionUtil.isEmpty(adc.getRequiredRoles())) {
         return Collections.emptySet();
      }
      // Returns a new set each time, so callers may change it without affecting the loaded config.
      return new HashSet<>(adc.getRequiredRoles());
   }
}
