package com.elsatia.container.config;

/**
 * Supported persistence holdability for an account.
 */
public enum PersistenceHoldability {
    
    /** 
     * Default persistence holdability; processing documents are not purged immediately.
     */
    DEFAULT,
    
    /**
     * Processing documents are purged immediately; not held for the submitter.
     */
    IMMEDIATE_PURGE,
    
    /**
     * Processing documents are purged immediately; held for the submitter.
     */
    IMMEDIATE_PURGE_HOLD;
    
    public boolean isPurgeImmediately() {
        return (this != DEFAULT);
    }
    
    public boolean isHoldForSubmitter() {
        return (this == IMMEDIATE_PURGE_HOLD);
    }
}
