/*
 * Keeps one process-wide cache of LocalFileCacheEntry records keyed by file id. get loads an entry
 * from disk on its first lookup and keeps it in memory afterward, create picks the smallest unused
 * numeric id, and rename moves an entry to a new key.
 */
package app.filecache;

import app.emoji.panel.EmoticonText;

import java.util.HashMap;

/**
 * 负责处理文本消息存储为文件
 */
public final class FileCacheManager {
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile FileCacheManager instance;

    public static FileCacheManager getInstance() {
        if (instance == null) {
            synchronized (FileCacheManager.class) {
                if (instance == null) {
                    instance = new FileCacheManager();
                }
            }
        }
        return instance;
    }

    private HashMap<String, LocalFileCacheEntry> entries;

    private FileCacheManager() {
        entries = new HashMap<String, LocalFileCacheEntry>();
    }

    public final LocalFileCacheEntry get(String fileId) {
        LocalFileCacheEntry entry = entries.get(fileId);
        if (entry != null) {
            if (!(entry instanceof LocalFileCacheEntry)) {
                EmoticonText.logError();
                return null;
            }
        } else {
            entry = new LocalFileCacheEntry();
            entry.fileId = fileId;
            entry.readFromFile();
            entries.put(fileId, entry);
        }
        return entry;
    }

    public final void rename(String oldKey, String newKey) {
        LocalFileCacheEntry old = entries.get(oldKey);
        if (old != null) {
            // The old key stays mapped to null rather than being removed, so a later get of that
            // key finds null and reloads an entry from disk.
            entries.put(oldKey, null);
            entries.put(newKey, old);
        }
    }

    public final LocalFileCacheEntry create(String sourcePath) {
        LocalFileCacheEntry ret = new LocalFileCacheEntry();
        // 如果重复多次,一个天文数字
        int count = 100 * 1000 * 1000;
        // Tries ids "0", "1" and upward, and stops at the first with no local file: if files for 0
        // and 1 exist, the entry gets "2".
        for (int i = 0; i < count; ++i) {
            ret.fileId = String.valueOf(i);
            if (!ret.isLocalFileExist()) {
                break;
            }
        }
        // If a file still exists here, all 100,000,000 ids are taken, so it logs and returns null.
        if (ret.isLocalFileExist()) {
            EmoticonText.logError();
            return null;
        }
        ret.sourcePath = sourcePath;
        entries.put(ret.fileId, ret);
        return ret;
    }
}
