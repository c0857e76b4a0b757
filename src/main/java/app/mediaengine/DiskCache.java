/*
 * Wraps a DiskLruCache with one value per entry, so every stream is read from and written to index
 * 0. get hands out an Entry around the cache's snapshot, and put copies a stream into an editor
 * and commits it. maxBytes bounds the total size on disk, and appVersion goes to DiskLruCache,
 * which drops existing entries when it changes.
 */
package app.mediaengine;

import com.jakewharton.disklrucache.DiskLruCache;

import hashing.PathHasher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Size-limited disk cache of byte streams (least recently used entries go first), on
 * DiskLruCache. Keys may be any text: they are stored under their MD5 (PathHasher.hash).
 */
public class DiskCache {
    private final DiskLruCache cache;

    private DiskCache(DiskLruCache cache) {
        this.cache = cache;
    }

    public static DiskCache open(File dir, int appVersion, long maxBytes) throws IOException {
        return new DiskCache(DiskLruCache.open(dir, appVersion, 1, maxBytes));
    }

    /**
     * The entry stored under key, or null when there is none.
     */
    public Entry get(String key) throws IOException {
        DiskLruCache.Snapshot snapshot = cache.get(PathHasher.hash(key));
        return snapshot == null ? null : new Entry(snapshot);
    }

    /**
     * Stores the rest of in under key. Nothing is stored while another put of the same key runs.
     */
    public void put(String key, InputStream in) throws IOException {
        DiskLruCache.Editor editor = cache.edit(PathHasher.hash(key));
        if (editor == null)
            return;
        OutputStream out = editor.newOutputStream(0);
        try {
            // out is closed before the commit so all bytes are written; if the copy or the commit
            // throws, finally closes out and aborts the edit so no partial entry is kept, and
            // after a commit the abort does nothing.
            IoUtils.copy(in, out);
            out.close();
            editor.commit();
        } finally {
            IoUtils.closeQuietly(out);
            editor.abortUnlessCommitted();
        }
    }

    public void close() {
        try {
            cache.close();
        } catch (IOException ignored) {
        }
    }

    public static class Entry {
        private final DiskLruCache.Snapshot snapshot;

        Entry(DiskLruCache.Snapshot snapshot) {
            this.snapshot = snapshot;
        }

        public InputStream getInputStream() {
            return snapshot.getInputStream(0);
        }
    }
}
