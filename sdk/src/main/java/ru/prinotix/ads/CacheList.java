package ru.prinotix.ads;

import java.io.File;
import java.util.HashMap;

/**
 * Maps absolute file paths to CacheFileInfo in a process-wide HashMap; adding info for a path that
 * is already present replaces the old entry.
 */
enum CacheList {

    INSTANCE;

    public static CacheList getInstance() {
        return INSTANCE;
    }

    private HashMap<String, CacheFileInfo> files = new HashMap<String,CacheFileInfo>();

    public CacheFileInfo getFileInfo(String path) {
        // The path must be absolute to match a key.
        return files.get(path);
    }

    public CacheFileInfo getFileInfo(File file) {
        return files.get(file.getAbsolutePath());
    }

    public void addFileInfo(CacheFileInfo info) {
        files.put(info.getFile().getAbsolutePath(), info);
    }
}
