package webdav;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import app.stream2.DataSource;
import errors.CacheException;
import errors.ProxyException;

import java.io.IOException;
import java.io.InputStream;

/**
 * content:// source read through the ContentResolver.
 */
public class ContentSource implements DataSource {

    /**
     * Kept as a string and parsed again on each call.
     */
    private String uri;
    private ContentResolver resolver;
    /**
     * Fixed at construction; it is never refreshed.
     */
    private long length;

    /**
     * The descriptor is opened only to read the length and is closed again by try-with-resources
     * before the constructor returns.
     */
    public ContentSource(String uri, Context ctx) throws ProxyException {
        this.uri = uri;
        this.resolver = ctx.getContentResolver();
        // The length is -1 when the provider cannot tell it.
        try (AssetFileDescriptor fd = resolver.openAssetFileDescriptor(Uri.parse(uri), "r")) {
            if (fd == null) {
                throw new ProxyException(uri);
            }
            length = fd.getLength();
        } catch (IOException | SecurityException e) {
            throw new ProxyException(uri);
        }
    }

    @Override
    public void close() {
    }

    @Override
    public InputStream openStreamAt(long position) throws CacheException, ProxyException {
        // Each call opens its own stream, so the caller owns it and must close it. Reaching
        // position N costs reading or skipping N bytes from the start.
        try {
            InputStream s = resolver.openInputStream(Uri.parse(uri));
            if (s == null) {
                throw new ProxyException(uri);
            }
            // skip may stop short, so it is repeated until position is reached.
            long skipped = 0;
            while (skipped < position) {
                long n = s.skip(position - skipped);
                // A skip that makes no progress before the position is reached is treated as
                // running past the end. The stream is closed first so it is not left open.
                if (n <= 0) {
                    s.close();
                    throw new CacheException();
                }
                skipped += n;
            }
            return s;
        } catch (IOException | SecurityException e) {
            throw new ProxyException(uri);
        }
    }

    @Override
    public boolean canSkip() {
        // Reports false, so callers are not told they can skip cheaply.
        return false;
    }

    @Override
    public String getMimeType() {
        // The type comes from the provider for each call and may be null.
        return resolver.getType(Uri.parse(uri));
    }

    @Override
    public InputStream getInputStream() throws CacheException, ProxyException {
        return openStreamAt(0);
    }

    @Override
    public String getPath() {
        return uri;
    }

    @Override
    public long length() {
        return length;
    }
}
