// Stand-in for the APK expansion downloader library (not served by any registry): names and
// locates an app's expansion (OBB) files, "main|patch.<versionCode>.<packageName>.obb" in the
// app's OBB directory.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;

public class Helpers {

    public static String getExpansionAPKFileName(Context context, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
    }

    public static String generateSaveFileName(Context context, String fileName) {
        return context.getObbDir() + File.separator + fileName;
    }
}
