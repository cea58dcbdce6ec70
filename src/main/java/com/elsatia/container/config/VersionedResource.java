package com.elsatia.container.config;

import com.elsatia.util.ObjectUtil;

/*
 * A resource with a name and version.
 */
public interface VersionedResource {
    Object getName();

    int getVersion();

    public static final class Util {
        
        private Util() {
        }

        /*
         * Returns a true if vr1 supercedes vr2
         */
        public static boolean supercedes(VersionedResource vr1, VersionedResource vr2) {
            // Both names must match, and the version must be strictly higher. Equal versions mean
            // neither resource supersedes the other.
            return ObjectUtil.equals(vr1.getName(), vr2.getName()) && vr1.getVersion() > vr2.getVersion();
        }
    }
}
