package com.unicom.xiaowo.account.shield;

import android.content.Context;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Keeps the Unicom SDK package that UniAccountHelper runs. The package is a zip (a jar holding
 * the SDK's classes.dex) with a "version" entry. The bundled one is the asset
 * {@value #ASSET}; the one in use is stored under the app's files, extracted read-only into the
 * code cache by version, and loaded with a DexClassLoader whose parent is this SDK's loader.
 */
final class SdkLoader {
    static final String ASSET = "uniaccount_sdk.jar";
    private static final String DIR = "uniaccount";
    /**
     * One loader is shared by all callers. It stays null until createLoader runs, and loadSdk sets
     * it back to null on failure.
     */
    private static DexClassLoader loader;

    private SdkLoader() {
    }

    static DexClassLoader getLoader() {
        return loader;
    }

    static void setLoader(DexClassLoader classLoader) {
        loader = classLoader;
    }

    static InputStream openAssetSdk(Context context) {
        try {
            // A missing asset answers null instead of throwing.
            return context.getAssets().open(ASSET);
        } catch (IOException e) {
            return null;
        }
    }

    private static File storedSdk(Context context) {
        return new File(new File(context.getFilesDir(), DIR), ASSET);
    }

    static InputStream openStoredSdk(Context context) throws IOException {
        File file = storedSdk(context);
        // Answers null when nothing is stored; readBytes passes that null on.
        return file.isFile() ? new FileInputStream(file) : null;
    }

    static byte[] readBytes(InputStream in) {
        return in == null ? null : IoUtils.readBytes(in);
    }

    /**
     * The package's "version" entry, or "" when there is no package or no such entry.
     */
    static String getVersion(byte[] sdk) {
        // Callers use the answer as a folder name under the code cache.
        if (sdk == null) {
            return "";
        }
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(sdk))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if ("version".equals(entry.getName())) {
                    // trim drops surrounding whitespace, e.g. "2.1\n" becomes "2.1".
                    return new String(IoUtils.readBytes(zip), "UTF-8").trim();
                }
            }
        } catch (IOException e) {
            UniLog.logError("sdk version: " + e.getMessage());
        }
        return "";
    }

    static void saveSdk(Context context, byte[] sdk) throws IOException {
        File file = storedSdk(context);
        file.getParentFile().mkdirs();
        // Overwrites any stored package. The extracted copy changes only when the version text
        // changes.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(sdk);
        }
    }

    private static File versionsDir(Context context) {
        return new File(context.getCodeCacheDir(), DIR);
    }

    /**
     * Copies the stored package to a read-only file of its version (dynamic code must not be
     * writable) and gives its path.
     */
    static String extractSdk(Context context) throws IOException {
        byte[] sdk = readBytes(openStoredSdk(context));
        File dir = new File(versionsDir(context), getVersion(sdk));
        File file = new File(dir, ASSET);
        // Extraction happens once per version. A new package that carries an old version text
        // reuses the earlier file.
        if (!file.isFile()) {
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(sdk);
            }
            // Must come after the write, since a read-only file can't be opened for writing.
            file.setReadOnly();
        }
        return file.getAbsolutePath();
    }

    static void createLoader(Context context, String path) {
        // The optimized output goes into the version folder, so cleanOldSdk removes it along with
        // the package.
        File optimized = new File(path).getParentFile();
        // The parent is this class's loader, so the SDK resolves shared classes through it. No
        // native library path is given.
        loader = new DexClassLoader(path, optimized.getAbsolutePath(), null, SdkLoader.class.getClassLoader());
    }

    /**
     * Loads the SDK's entry class; a package without it leaves no loader.
     */
    static void loadSdk(Context context) {
        try {
            // Only checks that the class exists. Needs createLoader to have run first.
            loader.loadClass("com.unicom.xiaowo.login.UniAuthHelper");
        } catch (ClassNotFoundException e) {
            UniLog.logError("sdk class missing: " + e.getMessage());
            loader = null;
        }
    }

    /**
     * Deletes the extracted packages of every other version.
     */
    static void cleanOldSdk(Context context) throws IOException {
        // Keeps only the folder named after the stored package's version.
        String current = getVersion(readBytes(openStoredSdk(context)));
        File[] versions = versionsDir(context).listFiles();
        for (int i = 0; versions != null && i < versions.length; i++) {
            if (!versions[i].getName().equals(current)) {
                IoUtils.deleteRecursively(versions[i]);
            }
        }
    }
}
