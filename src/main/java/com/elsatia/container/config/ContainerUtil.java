package com.elsatia.container.config;

import com.elsatia.model.platform.ResourceKey;
import com.elsatia.util.ExecutorUtil;
import com.elsatia.util.FileUtil;
import com.elsatia.util.LogUtil;
import com.elsatia.util.MarkableFileInputStream;
import com.elsatia.util.ObjectUtil;
import com.elsatia.util.ProgramExecUtility;
import com.elsatia.util.StringUtil;
import com.elsatia.util.retry.RetryException;
import com.elsatia.util.retry.RetryStrategy;
import com.elsatia.util.retry.Retryable;
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Logger;

/**
 * Container utility class
 *
 */
public class ContainerUtil {

   private static final Logger LOG = Logger.getLogger("com.elsatia.container.config");
   /**
    * A cached pool creates threads on demand with no upper bound and reuses idle ones, so many
    * concurrent background tasks mean many threads.
    */
   private static final ExecutorService _backgroundThreadPool = Executors.newCachedThreadPool(ExecutorUtil.daemonThreadFactory("AtomBackgroundTasks"));
   private static final String CUSTOM_SCRIPT_TYPE_PROP_PREFIX = "com.elsatia.container.script.type.";
   private static final String CUSTOM_EXE_TYPE_PROP_PREFIX = "com.elsatia.container.exe.type.";

   public static String getDeployDirectory(final String compId,
                                   final AccountConfig accountConfig) {
      // Checks run in this order: a blank id maps to the shared component directory, a resource
      // key maps to its type's directory, and any other id becomes a subdirectory of the manual
      // deploy directory.
      if (StringUtil.isBlank(compId)) {
         return getDefaultComponentDeployDirectory(accountConfig);
      } else if (ResourceKey.isResourceKey(compId)) {
         return accountConfig.getResourceDeployDirectory(ResourceKey.valueOf(compId).getType());
      } else {
         return FileUtil.makePathString(accountConfig.getManualDeployDirectory(), compId);
      }
   }

   public static String getDefaultComponentDeployDirectory(final AccountConfig accountConfig) {
      return accountConfig.getComponentDirectory();
   }

   public static String getComponentDeployedDirectory(final String compId, final boolean testMode,
                                               final AccountConfig accountConfig) {
      // In test mode the shared component directory is used whatever compId is.
      if (testMode) {
         return getDefaultComponentDeployDirectory(accountConfig);
      } else {
         return getDeployDirectory(compId, accountConfig);
      }
   }

   public static String getLocalHostIdSuffix(final ContainerConfig config) {
      return getLocalHostIdSuffix(config, ".");
   }
   
   public static String getLocalHostIdSuffix(final ContainerConfig config, final String separator) {
      String localHostId = config.getLocalHostId();
      // A host id "node1" yields ".node1". A null id yields an empty string, so callers can append
      // the result unconditionally.
      return (localHostId != null) ? separator + localHostId : "";
   }

   public static String getScriptBaseName(final ContainerConfig config, final File dir, final String scriptBaseName) {
      return getScriptBaseName(config, dir, scriptBaseName, null);
   }

   /**
    * <p>
    * Returns the base name for the given script name and the given container so that
    * it may be supplemented by the appropriate file extension for detecting whether a
    * file is available for execution.
    * <p>
    * Note that only the same script engine (ex: OS shell) can be used in these cases
    * since the default OS script name can be supplied without extension to execution
    * methods which will append the appropriate extension.
    * 
    * @param config : container
    * @param dir : the directory (ex:  ContainerConfig#getScriptDirectory) to check
    * @param scriptBaseName : the base script name without an extension
    * @param scriptEngine (null for the OS default)
    * 
    * @return script base name to pass to an execution method
    */
   public static String getScriptBaseName(final ContainerConfig config, final File dir, final String scriptBaseName,
                                          ProgramExecUtility.CustomScriptEngine scriptEngine) {
      // A null engine is replaced with the OS engine, so names from here are always resolved as
      // scripts. Only getExecutableBaseName reaches getBaseName with a null engine.
      if (scriptEngine == null) {
         scriptEngine = config.getOsScriptEngine();
      }

      return getBaseName(config, dir, scriptBaseName, scriptEngine);
   }

   /**
    * Returns the base name for the given executable name and the given container so that
    * it may be used for validation and eventual execution by the
    * script runner methods which can detect and add the appropriate extension from the provided name.
    * Note that the provided directory is used to validate that any suffixed
    * name is readable.  If no suffix name is readable, then the provided base name is used as the base.
    * 
    * @param config : container
    * @param dir : the directory (ex:  ContainerConfig#getScriptDirectory) to check
    * @param exeBaseName : the base script name without an extension
    * 
    * @return executable base name (without extension) to pass to the ProgramExecUtility#execute methods
    */
   public static String getExecutableBaseName(final ContainerConfig config, final File dir, final String exeBaseName) {
      return getBaseName(config, dir, exeBaseName, null);
   }

   private static String getBaseName(final ContainerConfig config, final File dir, final String baseName,
                                     final ProgramExecUtility.CustomScriptEngine scriptEngine) {
      // A null engine selects executable lookup and the executable property prefix.
      boolean isScript = scriptEngine != null;

      //first check for a custom configuration value
      String customScriptSuffix = StringUtil
            .trimToNull(config.getContainerProperty((isScript ? CUSTOM_SCRIPT_TYPE_PROP_PREFIX : CUSTOM_EXE_TYPE_PROP_PREFIX) + baseName));
      // A property named by the prefix plus the base name adds a suffix. For example, base "start"
      // with value "v2" gives "start-v2". A blank value counts as unset.
      String defaultBasedBaseName = baseName;
      if (customScriptSuffix != null) {
         defaultBasedBaseName += "-" + customScriptSuffix;
      }

      // check for a localhost specific suffixed base name
      String localHostId = config.getLocalHostId();
      if (localHostId != null) {
         // The host-specific name, for example "start-v2.node1", wins only when its file is
         // readable in dir. The default name is returned without checking that its file exists.
         String localBaseName = defaultBasedBaseName + "." + localHostId;
         try {
            File fName = isScript
               ? ProgramExecUtility.getScriptFile(scriptEngine, dir, localBaseName)
               : ProgramExecUtility.getExecutableFile(dir, localBaseName);
            if (FileUtil.isReadableFile(fName)) {
               return localBaseName;
            }
         } catch (Throwable t) {
            LogUtil.infoDebug(LOG, "Failed checking for local " + ((scriptEngine != null)
                  ? "script " : "exe ") + localBaseName, t);
         }
      }
      return defaultBasedBaseName;
   }

   public static boolean isActiveDeployment(final String compId, final String directory, final AccountConfig accountConfig) {
      String compDir = ContainerUtil.getDeployDirectory(compId, accountConfig);
      return ObjectUtil.equals(compDir, directory);
   }

   public static <T> Future<T> executeBackgroundTask(Callable<T> backgroundTask) {
      // Pool threads are shared and reused, so each task is wrapped by ExecutorUtil before it is
      // handed to the pool.
      return _backgroundThreadPool.submit(ExecutorUtil.currentContextClassLoaderCallable(backgroundTask));
   }

   public static void executeBackgroundTask(Runnable backgroundTask) {
      _backgroundThreadPool.execute(ExecutorUtil.currentContextClassLoaderRunnable(backgroundTask));
   }

   /**
    * Opens an input stream to a file on a shared file system.  Automatically attempts to
    * refresh and re-read the file on failure on the assumption
    * that slight delays could be a possibility in network filesystems where the data
    * is accessible just in suboptimal time. Note that this is intended to be used in situations
    * where the provided files are known to exist to prevent excessive retries in cases
    * where the file really is not present.
    * <p>
    * Use this when accessed file was previously known to have existed to attempt
    * to ensure consistency across shared filesystems.
    * @param file : file to read from
    * 
    * @return input stream on the file
    * @throws IOException : if the file could not be read after the retries
    */
   public static MarkableFileInputStream readSharedFile(File file) throws IOException {

      return readSharedFile(file, ContainerConfig.MEDIUM_RETRY);
   }

   /**
    * Opens an input stream for a file on a shared file system.  Automatically retries
    * according to the provided strategy to account for consistency issues.
    * 
    * @param file : the file to read
    * @param retryStrategy
    * @return input stream for the file
    * @throws IOException : if the file could not be read after the retries
    */
   public static MarkableFileInputStream readSharedFile(final File file, final RetryStrategy retryStrategy)
      throws IOException {

      try {
         return new Retryable<MarkableFileInputStream>(retryStrategy) {

            @Override
            protected MarkableFileInputStream execute() throws IOException {
               // The first attempt opens the file directly. Only retries pay for refreshing the
               // parent directory.
               if (isRetry()) {
                  refreshSharedParentDirectory(file);
               }

               return new MarkableFileInputStream(file);
            }

            @Override
            public String toString() {
               return "Read shared file " + file;
            }
         }.call();

      } catch (RetryException e) {
         // The last failure is unwrapped so callers see its original type. execute declares only
         // IOException, so the final cast treats anything else as an Error.
         Throwable cause = e.getCause();
         if (cause instanceof IOException) {
            throw (IOException) cause;
         } else if (cause instanceof RuntimeException) {
            throw (RuntimeException) cause;
         }

         throw (Error)cause;
      }
   }

   /**
    * Creates the directory if it does not exist, with automatic retries.
    * Same as {@link #ensureSharedDir(File, RetryStrategy)} using the default strategy.
    * 
    * @param dir
    * @throws FileNotFoundException
    */
   public static void ensureSharedDir(File dir) throws FileNotFoundException {
      ensureSharedDir(dir, ContainerConfig.MEDIUM_RETRY);
   }

   /**
    * Ensures that the provided directory exists on a shared filesystem.
    * 
    * @param dir : the directory to check            
    * @param retryStrategy
    * @throws FileNotFoundException : if the directory could not be retrieved or created
    */
   public static void ensureSharedDir(File dir, RetryStrategy retryStrategy) throws FileNotFoundException {
      ensureSharedDir(dir, retryStrategy, false);
   }

   /**
    * Creates the parent directory if it does not exist, with automatic retries.
    * Same as {@link #ensureSharedParentDir(File, RetryStrategy)} using the default strategy.
    * 
    * @param dir
    * @throws FileNotFoundException
    */
   public static void ensureSharedParentDir(File dir) throws FileNotFoundException {
      ensureSharedParentDir(dir, ContainerConfig.MEDIUM_RETRY);
   }

   /**
    * Ensures that the parent directory of the provided file's name
    * location exists on a shared filesystem.

    * @param dir : will retrieve the parent of this file and ensure that it exists
    * @param retryStrategy
    * @throws FileNotFoundException : if the directory could not be retrieved or created
    */
   public static void ensureSharedParentDir(File dir, RetryStrategy retryStrategy) throws FileNotFoundException {
      ensureSharedDir(dir, retryStrategy, true);
   }

   private static void ensureSharedDir(final File dir, RetryStrategy retryStrategy, final boolean checkParent)
      throws FileNotFoundException {

      try {
         new Retryable<Void>(retryStrategy) {

            @Override
            protected Void execute() throws IOException {
               if (isRetry()) {
                  // In either mode the directory that should contain the one being created gets
                  // refreshed. For parent mode that is the grandparent of dir. A null parent makes
                  // the refresh a no-op.
                  File targetDir = checkParent ? dir.getParentFile() : dir;
                  refreshSharedParentDirectory(targetDir);
               }

               if (checkParent) {
                  FileUtil.ensureParentDir(dir);
               } else {
                  FileUtil.ensureDir(dir);
               }
               return null;
            }

            @Override
            public String toString() {
               return "Ensure shared dir " + (checkParent ? " (parent of)" : "") + dir;
            }
         }.call();

      } catch (RetryException e) {
         // The last failure is unwrapped so callers see its original type.
         Throwable cause = e.getCause();
         if (cause instanceof FileNotFoundException) {
            throw (FileNotFoundException) cause;
         } else if (cause instanceof RuntimeException) {
            throw (RuntimeException) cause;
         }

         throw (Error)cause;
      }

   }

   /**
    * Returns true if the file exists and is readable and false if it
    * does not exist or is not readable, even after refreshing its parent
    * directory on the local OS if it appeared to be missing.
    * This allows a filesystem to be refreshed once in an attempt
    * to allow for synchronization issues on clustered nodes using a networked
    * filesystem where a file can be seen as missing on the local machine.<p>
    * Note that this may be too broad of a flag if the file may be missing
    * due to a valid deletion and not due to consistency problems.
    *
    * @param file
    * @return true if the file is initially found to be readable, or after refreshing
    */
   public static boolean isReadableSharedFile(File file) {
      // This refreshes once and rechecks once, with no retry strategy. A missing file costs one
      // directory listing.
      if (FileUtil.isReadableFile(file)) {
         return true;
      }

      refreshSharedParentDirectory(file);
      return FileUtil.isReadableFile(file);
   }

   public static boolean isReadableSharedDirectory(File dir) {
      if (FileUtil.isReadableDirectory(dir)) {
         return true;
      }

      refreshSharedParentDirectory(dir);
      return FileUtil.isReadableDirectory(dir);
   }

   /**
    * Refreshes a shared filesystem by performing
    * an operation on the file's parent directory.
    * This should only be done when the file's parent directory is thought to be
    * in a healthy state.  If the directory is also potentially missing
    * then {@link #refreshSharedDirectory(File)} should be used.
    * 
    * @param file : if null, nothing is done; refreshes this file's parent directory
    */
   public static void refreshSharedParentDirectory(File file) {
      if (file == null) {
         return;
      }

      // Refreshing is best effort and every exception is swallowed, so callers must recheck the
      // file themselves.
      try {
         refreshSharedParentDirectoryImpl(file);
      } catch (Exception e) {
         //no action
      }
   }

   /**
    * Refreshes a shared filesystem by performing an operation on the directory,
    * which could also potentially be missing on an out of synch filesystem.
    * The method will check for this directory existence, but not check for
    * its readability.
    * 
    * @param dir : if null, nothing is done; refreshes this directory or its parent if not found
    */
   public static void refreshSharedDirectory(File dir) {
      if (dir == null) {
         return;
      }

      try {
         refreshSharedDirectoryImpl(dir);
      } catch (Exception e) {
         //no action
      }
   }

   private static void refreshSharedParentDirectoryImpl(File file) throws Exception {
      File dir = file.getParentFile();
      // A bare name such as "a.txt" has no parent, so the working directory is refreshed instead.
      // The filesystem root has no parent, so nothing happens for it.
      if (dir == null) {
         dir = file.getAbsoluteFile().getParentFile();
         if (dir == null) {
            return;
         }
      }

      refreshSharedDirectoryImpl(dir);
   }

   private static void refreshSharedDirectoryImpl(File dir) throws Exception {
      LOG.finest("Checking if the directory " + dir + " exists in the shared filesystem");
      // A missing directory first refreshes its parent, recursing upward until an existing
      // directory or the root. If dir is still missing afterwards, the listing below throws, and
      // the public wrappers swallow that.
      if (!dir.exists()) {
         refreshSharedParentDirectoryImpl(dir);
      }

      //now that the directory is thought to exist, iterate over the files as an attempt
      //to have the OS sync over any changes. 
      LOG.finest("Iterating over the files in the shared filesystem directory " + dir);
      try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir.toPath())) {
         // Only the first entry is requested and the result is discarded, because the listing
         // itself is what prompts the resync. The stream is closed by try-with-resources.
         ds.iterator().hasNext();
      }
   }

   /**
    * Returns a concurrent map bounded to the given maximum number of entries.
    * 
    * @param maxCacheSize
    * @return the new cache
    */
   public static <K, V> ConcurrentMap<K, V> newConcurrentSimpleCache(int maxCacheSize) {
      // With the library's default weigher each entry weighs 1, so the capacity is an entry count.
      // Once it is exceeded, older entries are evicted.
      return new ConcurrentLinkedHashMap.Builder<K, V>()
            .maximumWeightedCapacity(maxCacheSize)
            .build();
   }
}
