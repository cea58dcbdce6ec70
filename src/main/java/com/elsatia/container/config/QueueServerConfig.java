/*
 * Defines the keys and defaults for the shared queue server and copies a queue server
 * configuration update into properties. It also reads the durability guarantee from container
 * configuration, falling back to HIGHEST. The update writes only port, thread pool, memory, disk
 * and wait-for-space settings. Enabled, prefetch, journal, index cache, schedule pool, durability
 * and debug are keyed here but not written by toProperties.
 */
package com.elsatia.container.config;

import com.elsatia.model.message.update.QueueServerConfigurationUpdate;

import java.util.Properties;

/**
 * Provides constants and settings for queue server.
 */
public class QueueServerConfig {
    
    public static final String KEY_ENABLED = "com.elsatia.container.sharedServer.queue.enabled";

    public static final String KEY_PORT = "com.elsatia.container.sharedServer.queue.port";
    public static final String KEY_MAX_TASK_TPOOL_SIZE = "com.elsatia.container.sharedServer.queue.maxTaskThreadPoolSize";
    public static final String KEY_MEM_USAGE_PCT = "com.elsatia.container.sharedServer.queue.memoryUsagePercent";
    /**
     * Differs from KEY_MEM_USAGE_PCT only by the extra queue segment, so the two percentages are
     * separate settings.
     */
    public static final String KEY_QUEUE_MEM_USAGE_PCT = "com.elsatia.container.sharedServer.queue.queue.memoryUsagePercent";
    public static final String KEY_DISK_USAGE = "com.elsatia.container.sharedServer.queue.diskUsage";
    
    public static final String KEY_PREFETCH_SIZE = "com.elsatia.container.sharedServer.queue.prefetchSize";
    public static final String KEY_MAX_JOURNAL_SIZE = "com.elsatia.container.sharedServer.queue.maxJournalSize";
    public static final String KEY_RECOVER_JOURNAL = "com.elsatia.container.sharedServer.queue.recoverJournal";
    public static final String KEY_INDEX_CACHE_SIZE = "com.elsatia.container.sharedServer.queue.indexCacheSize";
    public static final String KEY_MAX_SCHEDULE_TPOOL_SIZE = "com.elsatia.container.sharedServer.queue.maxScheduleThreadPoolSize";
    
    public static final String KEY_DURABILITY_GUARANTEE = "com.elsatia.container.sharedServer.queue.durabilityGuarantee";
    public static final String KEY_WAIT_FOR_SPACE = "com.elsatia.container.sharedServer.queue.waitForSpace";
    
    public static final String KEY_DEBUG = "com.elsatia.container.sharedServer.queue.debug";

    public static final int DEFAULT_PORT = 61717;
    public static final int DEFAULT_MAX_TASK_TPOOL_SIZE = 250;
    /**
     * Percentages are floats on a 0 to 100 scale, so 25f means a quarter, not 0.25.
     */
    public static final float DEFAULT_MEM_USAGE_PCT = 25f;
    public static final float DEFAULT_QUEUE_MEM_USAGE_PCT = 1f;
    // 100 GiB
    public static final long DEFAULT_DISK_USAGE = 107374182400L;
    
    public static final int DEFAULT_PREFETCH_SIZE = 10;
    public static final int DEFAULT_MULTITENANT_MAX_JOURNAL_SIZE = 16;
    public static final boolean DEFAULT_RECOVER_JOURNAL = true;
    public static final int DEFAULT_MULTITENANT_INDEX_CACHE_SIZE = 20;
    
    /**
     * Kept consistent with the enum, where HIGHEST is documented as the default.
     */
    public static final DurabilityGuarantee DEFAULT_DURABILITY_GUARANTEE = DurabilityGuarantee.HIGHEST;

    private QueueServerConfig() {
    }    

    /**
     * Writes into the caller's props and returns it. A null update leaves props unchanged. Values
     * go through HTTPServerConfig.toValue, so each setting is stored as a string.
     */
    public static Properties toProperties(QueueServerConfigurationUpdate update, Properties props) {
        if (update == null) {
            return props;
        }
        props.setProperty(KEY_PORT, HTTPServerConfig.toValue(update.getPort()));
        props.setProperty(KEY_MAX_TASK_TPOOL_SIZE, HTTPServerConfig.toValue(update.getMaxTaskThreads()));
        props.setProperty(KEY_MEM_USAGE_PCT, HTTPServerConfig.toValue(update.getMemoryUsagePercent()));
        props.setProperty(KEY_QUEUE_MEM_USAGE_PCT, HTTPServerConfig.toValue(update.getQueueMemoryUsagePercent()));
        props.setProperty(KEY_DISK_USAGE, HTTPServerConfig.toValue(update.getDiskUsage()));
        props.setProperty(KEY_WAIT_FOR_SPACE, HTTPServerConfig.toValue(update.getWaitForSpace()));
        return props;
    }
    
    /**
     * HIGHEST is passed as the fallback when the container property is not set.
     */
    public static DurabilityGuarantee getDurabiltyGuarantee(ContainerConfig config) {
        return config.getEnumContainerProperty(KEY_DURABILITY_GUARANTEE, DurabilityGuarantee.class,
                DEFAULT_DURABILITY_GUARANTEE);
    }

    /**
     * Supported durability guarantees for a queue.
     */
    public static enum DurabilityGuarantee {
        
        /** 
         * Highest durability (default).
         */
        HIGHEST,
        
        /** 
         * High durability.
         */
        HIGH
    }
}
