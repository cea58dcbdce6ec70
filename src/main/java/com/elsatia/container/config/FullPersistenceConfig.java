/*
 * Adds a holdability, a shared directory and a memory cache limit on top of the simple persistence
 * settings. The constructor passes the remaining arguments to the parent and keeps the three extra
 * values in final fields, which the overriding getters return.
 */
package com.elsatia.container.config;

import java.io.File;

/**
 * Persistence settings for an account.
 */
public class FullPersistenceConfig extends SimplePersistenceConfig {

    private static final long serialVersionUID = 20120321L;

    private final PersistenceHoldability _holdability;
    private final File _sharedDirectory;
    private final long _memCacheLimit;

    public FullPersistenceConfig(PersistenceConfigType type, File directory, File sharedDirectory,
            PersistenceHoldability holdability, long memCacheLimit, int directoryNestLevel,
            boolean useAtomicDocumentSharingOnlyOnWindows, boolean disableSyncOnDocumentClose) {
        super(type, directory, directoryNestLevel, useAtomicDocumentSharingOnlyOnWindows,
                disableSyncOnDocumentClose);
        // Holdability goes in through the parent's toInternalValue and comes out through
        // toExternalValue. Both calls use DEFAULT as the reference value, so the two defaults must
        // stay the same.
        _holdability = toInternalValue(holdability, PersistenceHoldability.DEFAULT);
        _memCacheLimit = memCacheLimit;
        _sharedDirectory = sharedDirectory;
    }

    @Override
    public PersistenceHoldability getHoldability() {
        return toExternalValue(_holdability, PersistenceHoldability.DEFAULT);
    }

    @Override
    public File getSharedDirectory() {
        return _sharedDirectory;
    }

    @Override
    public long getMemoryCacheLimit() {
        return _memCacheLimit;
    }
}
