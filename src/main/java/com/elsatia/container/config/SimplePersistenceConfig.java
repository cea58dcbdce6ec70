/*
 * Holds a persistence setup that is fixed at construction: type, directory, nest level and two
 * document-handling flags. The only exception is the shared-data flag, which can be changed later.
 * Holdability is always DEFAULT, and the purge and hold answers come from it. The shared and
 * archive directories are null, and the memory cache limit is 0. The type is stored as null when
 * it is DEFAULT, and getType maps it back through the protected enum helpers.
 */
package com.elsatia.container.config;

import java.io.File;

/**
 * implementation of {@link PersistenceConfig}
 */
public class SimplePersistenceConfig implements PersistenceConfig {

    private static final long serialVersionUID = 20110926L;
    
    /**
     * The only value getMemoryCacheLimit returns.
     */
    public static final long USE_DEFAULT_MEM_CACHE_LIMIT = 0;

    private final PersistenceConfigType _type;
    private final File _directory;
    /**
     * Starts true and is the only non-final field; it is changed through setRequiresSharedData
     * without any synchronization.
     */
    private boolean _requiresSharedData = true;
    protected final int _directoryNestLevel;
    protected final boolean _useAtomicDocumentSharingOnlyOnWindows;
    protected final boolean _disableSyncOnDocumentClose;

    /**
     * Uses type DEFAULT and nest level 0.
     */
    public SimplePersistenceConfig(File directory, boolean useAtomicDocumentSharingOnlyOnWindows, boolean disableSyncOnDocumentClose) {
        this(PersistenceConfigType.DEFAULT, directory, 0, useAtomicDocumentSharingOnlyOnWindows, disableSyncOnDocumentClose);
    }

    public SimplePersistenceConfig(PersistenceConfigType type, File directory, boolean useAtomicDocumentSharingOnlyOnWindows, boolean disableSyncOnDocumentClose) {
        this(type, directory, 0, useAtomicDocumentSharingOnlyOnWindows, disableSyncOnDocumentClose);
    }

    public SimplePersistenceConfig(PersistenceConfigType type, File directory, int directoryNestLevel,
    		boolean useAtomicDocumentSharingOnlyOnWindows, boolean disableSyncOnDocumentClose) {
    	// A null type is rejected here because toInternalValue would store it as null, and getType
    	// would then report it as DEFAULT.
    	if(type == null) {
    		throw new IllegalArgumentException("Persistence Type must be non-null.");
    	}
        // DEFAULT becomes null in the field; for example DEFAULT is stored as null and read back
        // by getType as DEFAULT, while any other constant is stored as is.
        _type = toInternalValue(type, PersistenceConfigType.DEFAULT);
        // The directory is not checked, so null is accepted and returned by getDirectory.
        _directory = directory;
        _directoryNestLevel = directoryNestLevel;
        _useAtomicDocumentSharingOnlyOnWindows = useAtomicDocumentSharingOnlyOnWindows;
        _disableSyncOnDocumentClose = disableSyncOnDocumentClose;
    }

    @Override
    public PersistenceConfigType getType() {
        return toExternalValue(_type, PersistenceConfigType.DEFAULT);
    }

    @Override
    public PersistenceHoldability getHoldability() {
        return PersistenceHoldability.DEFAULT;
    }

    @Override
    public boolean requiresSharedData() {
        return _requiresSharedData;
    }

    @Override
    public void setRequiresSharedData(boolean requiresSharedData) {
        _requiresSharedData = requiresSharedData;
    }
    
    @Override
    public boolean isPurgeImmediately() {
        // Both holdability answers go through getHoldability, so a subclass that overrides it
        // changes them too.
        return getHoldability().isPurgeImmediately();
    }

    @Override
    public boolean isHoldForSubmitter() {
        return getHoldability().isHoldForSubmitter();
    }

    @Override
    public boolean isUseAtomicDocumentSharingOnlyOnWindows() {
        return _useAtomicDocumentSharingOnlyOnWindows;
    }
    
    @Override
    public boolean isDisableSyncOnDocumentClose() {
    	return _disableSyncOnDocumentClose;
    }

	@Override
	public File getDirectory() {
		return _directory;
	}

	@Override
	public File getSharedDirectory() {
		return null;
	}

	@Override
	public long getMemoryCacheLimit() {
		return USE_DEFAULT_MEM_CACHE_LIMIT;
	}
	
	@Override
	public int getDirectoryNestLevel() {
		return _directoryNestLevel;
	}	
	
    @Override
    public File getArchiveDirectory() {
    	return null;
    }
    
    //returns null if newValue is defValue ('default' value represented by 'null' in the fields)
    protected static <E extends Enum<E>> E toInternalValue(E newValue, E defValue) {
    	return newValue != defValue ? newValue : null;
    }
    
    //returns defValue if null is stored ('default' value represented by 'null' in the fields)
    protected static <E extends Enum<E>> E toExternalValue(E value, E defValue) {
    	return value == null ? defValue : value;
    }
    
}
