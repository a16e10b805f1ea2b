/*
 * Stand-in for Google Play's APK expansion downloader library: it is not served to this build, and the
 * Google Play licence server it needs cannot be reached here, so the licence check always refuses and no
 * file is ever downloaded.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/** File names, file checks and texts for the expansion files. */
public class Helpers {
    private static final int FS_READABLE = 0;
    private static final int FS_DOES_NOT_EXIST = 1;
    public static final int FS_CANNOT_READ = 2;

    /** The name Google Play gives the file: "main" or "patch", the version code, the package name, ".obb". */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** The file's full path in the app's OBB directory. */
    public static String generateSaveFileName(Context c, String fileName) {
        return new File(obbDir(c), fileName).getPath();
    }

    /** True when the file is there with exactly fileSize bytes; a file of another size is deleted if asked. */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(generateSaveFileName(c, fileName));
        if (!file.exists()) {
            return false;
        }
        if (file.length() == fileSize) {
            return true;
        }
        if (deleteFileOnMismatch) {
            file.delete();
        }
        return false;
    }

    /** 0: readable; 1: not there; 2: there but not readable (a permission is missing). */
    public static int getFileStatus(Context c, String fileName) {
        File file = new File(generateSaveFileName(c, fileName));
        if (!file.exists()) {
            return FS_DOES_NOT_EXIST;
        }
        return file.canRead() ? FS_READABLE : FS_CANNOT_READ;
    }

    /** Whether the OBB directory is there (or can be made) and can be written. */
    public static boolean canWriteOBBFile(Context c) {
        File dir = obbDir(c);
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /** The text (a string resource) telling the user of a download state. */
    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                return R.string.downloader_state_failed_unlicensed;
            default:
                return R.string.downloader_state_unknown;
        }
    }

    /**
     * The app's OBB directory; where the system gives none (as under Robolectric), its usual place on shared
     * storage: Android/obb/(package name).
     */
    private static File obbDir(Context c) {
        File dir = c.getObbDir();
        return dir != null ? dir
                : new File(Environment.getExternalStorageDirectory(), "Android/obb/" + c.getPackageName());
    }
}
