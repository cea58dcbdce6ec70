package com.elsatia.container.config;

import com.elsatia.container.config.management.FeatureManagerMXBean;
import com.elsatia.model.message.update.ContainerUpdate;
import com.elsatia.util.management.Service;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Service which manages the installation and updating
 * of feature-specific components to the container.
 * 
 * Use {@link FeatureManager.Lookup#getInstance(ContainerConfig)} to access the
 * service provided by the container.
 */
public interface FeatureManager extends FeatureManagerMXBean, Service {

   /** Enumeration of container/deployment features. */
   public enum Feature {
      CORE,
      CLOUDLET,
      SHARED_HTTP_SERVER,
      EXTENDED_SECURITY,
      INSITU,
      SCRIPT_ENGINE_GROOVY,
      EMBEDDED_DATABASE,
      MDM,
      MLLP_SERVER,
      OFTP_SERVER,
      TRADING_PARTNER_MANAGER,
      QUEUE_SERVER,
      WSS_CONNECTOR_SERVICE,
      API_GATEWAY,
      API_GATEWAY_ADAPTER,
      EVENT_REPORTER,
      SCRIPT_ENGINE_GROOVY2,
      XSLT,
      KMS,
      ELASTIC,
      LANGUAGE_CONVERSION,
      ;
   }

   /**
    * The container registers the service under this key, and Lookup depends on it.
    */
   public static final String SERVICE_NAME = "FeatureManager";

   /** Obtains a reference to the FeatureManager service of the container. */
   public static final class Lookup {

      /**
       * Lookup holds only a static accessor and is never instantiated.
       */
      private Lookup() {
      }

      public static FeatureManager getInstance(final ContainerConfig config) {
         // Whatever the container holds under SERVICE_NAME is cast directly, so a differently
         // typed service there throws ClassCastException.
         return (FeatureManager) config.getService(SERVICE_NAME);
      }
   }

   /**
    * Retrieves a set of {@link Feature} entries known to already be installed on
    * the local node.
    * 
    * @return set of installed features
    */
   @Override
   public Set<Feature> getInstalledFeatures();

   /**
    * Uses the provided class loader to add its jars to the local container.
    * 
    * @param cl : the class loader to inspect
    * @throws Exception : if the jars cannot be copied into place
    */
   public void installDependencies(ClassLoader cl) throws Exception;

   /**
    * Installs the provided jar files as dependencies of the local container.
    * 
    * @param files : the jar files to install
    * @throws Exception : if the jars cannot be copied into place
    */
   public void installDependencies(Collection<File> files) throws Exception;

   /**
    * Returns true if the feature is already installed, and false otherwise.
    * 
    * @param feature : the deployment feature
    * @return true if installed, false otherwise
    */
   public boolean isFeatureInstalled(Feature feature);

   /**
    * Installs the feature if it is possible to do so.
    * 
    * @param feature : the feature to install
    * @return true if something was done to modify the feature
    * @throws Exception when unable to install the feature
    */
   public boolean installFeature(Feature feature) throws Exception;

   /**
    * Returns true if the feature can be installed at runtime
    * 
    * @param feature : the feature in question
    * @return true if the feature can be installed on the system
    */
   public boolean isInstallableFeature(Feature feature);

   /**
    * Updates the container with the provided update model.
    *
    * @param containerUpdate : the container update
    * @throws Exception : if the update could not be performed
    */
   public void updateContainer(ContainerUpdate containerUpdate) throws Exception;

   /**
    * Gets the base URL used when downloading files (primarily feature-related items).
    *
    * @return The base download URL used for downloading feature-related files.
    */
   public String getBaseDownloadUrl();

   /**
    * Sets the base URL used when downloading files (primarily feature-related items).
    *
    * @param newBaseUrl : base URL to set to this FeatureManager.
    */
   public void setBaseDownloadUrl(String newBaseUrl);

   /**
    * Retrieves the base download URL to fall back to when
    * {@link #getBaseDownloadUrl()} has not been set.
    *
    * @return The fall back base download URL, or null.
    */
   public String getFallbackBaseDownloadUrl();

   /**
    * Retrieves a collection of the class loader overrides for the given feature.
    *
    * @return A collection of class loader overrides
    */
   public Collection<String> getClassLoaderOverrides(Feature feature) throws IOException;
}
