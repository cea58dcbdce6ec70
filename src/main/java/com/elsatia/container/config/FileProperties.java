package com.elsatia.container.config;

import com.elsatia.util.LogUtil;
import com.elsatia.util.PropertyUtil;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Special Properties class which is backed by a file from which the
 * properties are read and to which properties are stored to.  The
 * file must exist to load properties from, but the parent directory
 * must only be accessible to store to.  An associated default properties
 * object can be provided to set stored mappings that have not overriden
 * the default.
 *
 */
public class FileProperties extends Properties {

   private static final Logger LOG = LogUtil.getLogger(FileProperties.class);

   private static final long serialVersionUID = 20090220L;

   private final File _file;
   /**
    * This is null until the first load or store, and needsReload treats null as stale.
    */
   private Long _lastModified;

   public FileProperties(File file) {
      this(file, null);
   }

   public FileProperties(File file, Properties defaults) {
      super(defaults);
      // The defaults may themselves be FileProperties, forming a chain that reloadAll and
      // getBaseFileProperties walk.
      _file = file;
   }

   public Properties getDefaults() {
      return defaults;
   }

   public File getFile() {
      return _file;
   }

   public synchronized void load() throws IOException {
      File file = getFile();
      //record the timestamp before loading so a change made during the load
      //is still detected later.
      _lastModified = file.lastModified();
      // A missing file is not an error. Its timestamp is recorded as 0 by File.lastModified and
      // the entries are left as they are. needsReload stays false until the file appears.
      if (file.isFile()) {
         PropertyUtil.load(file, this);
      }
   }

   public synchronized boolean needsReload() {
      return (_lastModified == null) || (_lastModified.longValue() != getFile().lastModified());
   }

   /**
    * Reloads the properties into this object if the file has been modified since the
    * properties were last loaded.
    *
    * @return true if a reload was required and performed, and false if the current
    * properties were in sync
    * @throws java.io.IOException
    */
   public synchronized boolean reload() throws IOException {
      if (needsReload()) {
         Properties curProps = new Properties(); //so values can be restored in case of exception
         curProps.putAll(this);

         boolean success = false;
         try {
            // Clearing is needed so keys removed from the file do not survive the reload. Only
            // this object's own entries are cleared, not the defaults.
            clear();
            load();
            success = true;
         } finally {
            if (!success) {
               putAll(curProps);
            }
         }

         return true;
      }

      return false;
   }

   /**
    * Reloads all {@link FileProperties} in the defaults chain
    *
    * @return true if a reload was performed on any of the contained {@link FileProperties}
    * @throws java.io.IOException
    */
   public boolean reloadAll() throws IOException {
      // This method is not synchronized. Each level locks only itself, so the chain as a whole is
      // not reloaded atomically.
      boolean reloaded = reload();
      Properties defs = getDefaults();
      if (defs instanceof FileProperties) {
         // Using |= rather than || makes every level reload even after an earlier one already did.
         reloaded |= ((FileProperties)defs).reloadAll();
      }

      return reloaded;
   }

   public synchronized void store(String comment, boolean doSync) throws IOException {
      File file = getFile();
      PropertyUtil.store(file, this, comment, doSync);
      // The timestamp is taken after this object's own write, so the store does not make
      // needsReload report a change.
      _lastModified = file.lastModified();
   }

   public synchronized void storeAtomic(String comment, boolean doSync) throws IOException {
      File file = getFile();
      PropertyUtil.storeAtomic(file, this, comment, doSync);
      _lastModified = file.lastModified();
   }

   /** Traverses down the defaults chain of a {@link Properties} to return the last {@link FileProperties} in it. */
   public static final Properties getBaseFileProperties(Properties props) {
      // A non-FileProperties argument is returned unchanged. For a chain A, then B, then plain
      // Properties, B is returned.
      while (props instanceof FileProperties) {
         Properties defs = ((FileProperties)props).getDefaults();
         if (defs instanceof FileProperties) {
            props = defs;
         } else {
            break;
         }
      }

      return props;
   }

   /** Reloads the file properties if applicable. */
   public static boolean reload(Properties props) throws IOException {
      return (props instanceof FileProperties) ? ((FileProperties)props).reload() : false;
   }

   /**
    * An IOException is logged as a warning and reported as false, the same answer as "nothing
    * changed".
    */
   public static boolean reloadQuietly(Properties props) {
      try {
         return reload(props);
      } catch (IOException e) {
         //if file could not be loaded, that is okay, so just use defaults.  Warning only
         //in case file is corrupted.
         Object source = (props instanceof FileProperties) ? ((FileProperties)props).getFile() : "<unknown>";
         LogUtil.warning(LOG, "Failed reloading properties from " + source, e);
      }

      return false;
   }

   /** Saves the file properties to their file if applicable. */
   public static void store(Properties props, boolean atomicStore, String comment) throws IOException {
      // Objects that are not FileProperties are ignored silently, and both store paths always
      // sync.
      if (props instanceof FileProperties) {
         if (atomicStore) {
            ((FileProperties)props).storeAtomic(comment, true);
         } else {
            ((FileProperties)props).store(comment, true);
         }
      }
   }
}
