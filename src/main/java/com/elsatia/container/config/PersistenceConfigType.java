package com.elsatia.container.config;

/**
 * Supported persistence settings for an account.
 */
public enum PersistenceConfigType {
    
    /** 
     * Default persistence type.
     */
    DEFAULT,    
    
    /** 
     * Memory-only persistence type (persists processing data in memory only).
     */
    MEMORY
}
