package com.fenvalor;

/** Must match the FileProvider authority declared in the manifest. */
public final class FenvalorFileProviderAuthority {
    private FenvalorFileProviderAuthority() {
    }

    public static String forPackage(String packageName) {
        return packageName + ".fenvalor.fileprovider";
    }
}
