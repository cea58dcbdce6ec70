package com.elsatia.container.config;

import java.io.File;
import java.io.Serializable;

/**
 * Persistence settings for an account.
 */
public interface PersistenceConfig extends Serializable {
    
    /**
     * The persistence type.
     * 
     * @return persistence type
     */
    PersistenceConfigType getType();
    
    /**
     * The persistence holdability.
     *
     * @return persistence holdability.
     */
    PersistenceHoldability getHoldability();
    
    /**
     * A boolean indicating whether shared data is required for this account.
     * 
     * @return true if shared data is required.
     */
    boolean requiresSharedData();
    
    /**
     * Sets whether shared data is required.
     * 
     * @param requiresSharedData true if shared data is required.
     */
    void setRequiresSharedData(boolean requiresSharedData);
    
    boolean isPurgeImmediately();
    
    boolean isHoldForSubmitter();
    
    boolean isUseAtomicDocumentSharingOnlyOnWindows();
    
    boolean isDisableSyncOnDocumentClose();
    
    File getDirectory();
    
    File getSharedDirectory();
    
    long getMemoryCacheLimit();
    
    int getDirectoryNestLevel();
    
    File getArchiveDirectory();
}
