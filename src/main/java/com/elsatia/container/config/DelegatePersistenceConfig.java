/*
 * Forwards the PersistenceConfig getters and the shared-data setter to a wrapped config, so
 * subclasses can override selected values. On serialization the wrapper is replaced by a
 * FullPersistenceConfig built from this object's own getters, so overrides are captured and the
 * delegate itself is not written.
 */
package com.elsatia.container.config;

import java.io.File;
import java.io.ObjectStreamException;

public abstract class DelegatePersistenceConfig implements PersistenceConfig {

   private static final long serialVersionUID = 20151230L;

   private final PersistenceConfig _delegate;

   public DelegatePersistenceConfig(PersistenceConfig delegate) {
      _delegate = delegate;
   }

   protected PersistenceConfig getDelegate() {
      return _delegate;
   }

   @Override
   public PersistenceConfigType getType() {
      return _delegate.getType();
   }

   @Override
   public PersistenceHoldability getHoldability() {
      return _delegate.getHoldability();
   }

   @Override
   public boolean requiresSharedData() {
      return _delegate.requiresSharedData();
   }

   @Override
   public void setRequiresSharedData(final boolean requiresSharedData) {
      _delegate.setRequiresSharedData(requiresSharedData);
   }

   /**
    * Derived from getHoldability() rather than asked of the delegate, so a subclass that overrides
    * the holdability changes this flag and isHoldForSubmitter too.
    */
   @Override
   public boolean isPurgeImmediately() {
      return getHoldability().isPurgeImmediately();
   }

   @Override
   public boolean isHoldForSubmitter() {
      return getHoldability().isHoldForSubmitter();
   }

   @Override
   public boolean isUseAtomicDocumentSharingOnlyOnWindows() {
      return _delegate.isUseAtomicDocumentSharingOnlyOnWindows();
   }

   @Override
   public boolean isDisableSyncOnDocumentClose() {
      return _delegate.isDisableSyncOnDocumentClose();
   }

   @Override
   public File getDirectory() {
      return _delegate.getDirectory();
   }

   @Override
   public File getSharedDirectory() {
      return _delegate.getSharedDirectory();
   }

   @Override
   public long getMemoryCacheLimit() {
      return _delegate.getMemoryCacheLimit();
   }

   @Override
   public int getDirectoryNestLevel() {
      return _delegate.getDirectoryNestLevel();
   }

   @Override
   public File getArchiveDirectory() {
      return _delegate.getArchiveDirectory();
   }

   /**
    * Java serialization calls writeReplace and writes the returned snapshot in place of this
    * object.
    */
   protected Object writeReplace() throws ObjectStreamException {
      FullPersistenceConfig snapshot = new FullPersistenceConfig(getType(), getDirectory(), getSharedDirectory(),
         getHoldability(), getMemoryCacheLimit(), getDirectoryNestLevel(), isUseAtomicDocumentSharingOnlyOnWindows(),
         isDisableSyncOnDocumentClose());
      // The shared-data flag is not a constructor argument, so it is copied with a separate call.
      snapshot.setRequiresSharedData(requiresSharedData());
      return snapshot;
   }
}
