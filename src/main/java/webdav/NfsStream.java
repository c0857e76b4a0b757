/*
 * Reads a file by URL through the native MediaEngineJNI file calls. Each opened stream gets its
 * own native handle, which is seeked to the start offset and released when the stream closes. The
 * length is found by opening a separate handle, asking its size and closing it; a successful
 * result is cached in the source.
 */
package webdav;

import app.stream2.DataSource;
import errors.CacheException;
import net.dramezo.videoplayer.mediaengine.MediaEngineJNI;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * nfs:// file, or smb:// file with v=2, read through the native engine's file calls. Every stream
 * has a native handle of its own, closed with the stream.
 */
public class NfsStream implements DataSource {

    private String url;
    /**
     * -1 means not yet known; the first successful length() call fills it in.
     */
    private long length = -1;

    public NfsStream(String url) {
        this.url = url;
    }

    /**
     * Copies native reads into caller arrays through a direct buffer of its own. It owns the
     * handle until it is closed.
     */
    private class NativeFileStream extends InputStream {

        private int handle;
        /**
         * Direct, so the native side can write into it. Each read is capped at its 256 KiB
         * capacity.
         */
        private final ByteBuffer buffer = ByteBuffer.allocateDirect(256 * 1024);

        NativeFileStream(int handle) {
            this.handle = handle;
        }

        @Override
        public int read() throws IOException {
            // Single-byte reads go through the array path, and the byte is masked to 0 to 255 so
            // it cannot be confused with -1.
            byte[] b = new byte[1];
            int res = read(b, 0, 1);
            return res == -1 ? -1 : b[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // A closed stream has handle -1, so any read after close fails.
            if (handle < 0) {
                throw new IOException("closed");
            }
            if (len == 0) {
                return 0;
            }
            // Worked example: a request for 1,000,000 bytes asks the engine for 262,144, and the
            // caller receives at most that many. Zero or a negative result is reported as end of
            // stream.
            int n = MediaEngineJNI.readNativeFile(handle, buffer, Math.min(len, buffer.capacity()));
            if (n <= 0) {
                return -1;
            }
            // The position is reset to 0 so the copy takes the n bytes from the start of the
            // buffer.
            buffer.clear();
            buffer.get(b, off, n);
            return n;
        }

        @Override
        public void close() {
            // Safe to call twice; the handle is released only once and then marked -1.
            if (handle >= 0) {
                MediaEngineJNI.closeNativeFile(handle);
                handle = -1;
            }
        }
    }

    /**
     * A negative handle from the engine becomes a CacheException.
     */
    private int open() throws CacheException {
        int handle = MediaEngineJNI.openNativeFile(url);
        if (handle < 0) {
            throw new CacheException();
        }
        return handle;
    }

    /**
     * Nothing to release here; each stream frees its own handle.
     */
    @Override
    public void close() {
    }

    @Override
    public InputStream openStreamAt(long position) throws CacheException {
        int handle = open();
        // Offset 0 needs no seek. Any other offset must be reached exactly, otherwise the fresh
        // handle is closed before the failure is thrown, so it does not leak.
        if (position > 0 && MediaEngineJNI.seekNativeFile(handle, position) != position) {
            MediaEngineJNI.closeNativeFile(handle);
            throw new CacheException();
        }
        return new NativeFileStream(handle);
    }

    @Override
    public boolean canSkip() {
        return false;
    }

    @Override
    public String getMimeType() {
        return null;
    }

    @Override
    public InputStream getInputStream() throws CacheException {
        return openStreamAt(0);
    }

    @Override
    public String getPath() {
        return url;
    }

    @Override
    public long length() throws CacheException {
        // The size call uses a handle of its own that is closed straight away. A negative size is
        // stored, so the next call tries again.
        if (length < 0) {
            int handle = open();
            length = MediaEngineJNI.sizeNativeFile(handle);
            MediaEngineJNI.closeNativeFile(handle);
            if (length < 0) {
                throw new CacheException();
            }
        }
        return length;
    }
}
