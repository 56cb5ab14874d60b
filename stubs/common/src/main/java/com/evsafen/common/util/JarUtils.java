// Stand-in for the maker's shared library (com.evsafen.common.util): the jar version of a class.
package com.evsafen.common.util;

public class JarUtils {
    public static String getVersion(Class<?> type, String defaultVersion) {
        Package pkg = type.getPackage();
        String version = pkg == null ? null : pkg.getImplementationVersion();
        return version != null ? version : defaultVersion;
    }
}
