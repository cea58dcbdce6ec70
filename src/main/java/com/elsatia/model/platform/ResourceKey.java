package com.elsatia.model.platform;

/**
 * Key of an account resource, written {@code <TYPE>:<id>} where TYPE is an
 * {@link AccountResourceType} name, for example {@code CERTIFICATE:1234}.
 */
public final class ResourceKey {

    private static final char SEPARATOR = ':';

    private final AccountResourceType _type;

    private ResourceKey(AccountResourceType type) {
        _type = type;
    }

    /**
     * @return true when the given string is a resource key: a known type, the separator and a
     *         non-empty id
     */
    public static boolean isResourceKey(String key) {
        return parseType(key) != null;
    }

    /**
     * @throws IllegalArgumentException if the given string is not a resource key
     */
    public static ResourceKey valueOf(String key) {
        AccountResourceType type = parseType(key);
        if (type == null) {
            throw new IllegalArgumentException("Not a resource key: " + key);
        }
        return new ResourceKey(type);
    }

    private static AccountResourceType parseType(String key) {
        int sep = (key != null) ? key.indexOf(SEPARATOR) : -1;
        if (sep <= 0 || sep == key.length() - 1) {
            return null;
        }
        String name = key.substring(0, sep);
        for (AccountResourceType type : AccountResourceType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }

    public AccountResourceType getType() {
        return _type;
    }
}
