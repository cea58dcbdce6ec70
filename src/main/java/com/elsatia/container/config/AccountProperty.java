package com.elsatia.container.config;

/**
 * Keys of the account properties (account.properties and conf/account.id).
 */
public enum AccountProperty {

    /** Elapsed-time warning threshold for low-latency processes; also read as a container property. */
    LOWLATENCY_WARN_THRESHOLD("lowlatency.warnThreshold"),
    /** Time zone id used for the account's schedules. */
    DEFAULT_SCHEDULE_TIMEZONE("defaultScheduleTimeZone"),
    /** Container id the account runs under, stored in conf/account.id. */
    EFFECTIVE_CONTAINERID("effectiveContainerId"),
    /** Container name the account shows in a multi-tenant container. */
    NAME("name");

    private static final String PREFIX = "com.elsatia.container.";

    private final String _key;

    AccountProperty(String name) {
        _key = PREFIX + name;
    }

    /**
     * @return the full property key
     */
    public String getKey() {
        return _key;
    }
}
