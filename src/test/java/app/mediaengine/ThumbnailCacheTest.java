/*
 * ThumbnailCache is a shared instance obtained with getInstance(context) and dropped with
 * release(), which the @After hook calls so each test starts fresh. getThumbnail(path, time, flag)
 * returns a stream of encoded image data. With the flag true it only looks in the cache and gives
 * null on a miss; with false it has the native engine make the thumbnail.
 */
package app.mediaengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.File;
import java.io.InputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Thumbnails made by the native engine and kept on disk. */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailCacheTest {
    static final String SAMPLE = "file://" + new File(System.getProperty("test.media"), "sample.mkv").getPath();

    @After
    public void release() {
        ThumbnailCache.release();
    }

    @Test
    public void makesAJpegOnceAndKeepsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ThumbnailCache cache = ThumbnailCache.getInstance(context);
        // Nothing is cached yet, so the cache-only lookup gives null.
        assertNull(cache.getThumbnail(SAMPLE, 1500, true));
        Bitmap bitmap = BitmapFactory.decodeStream(cache.getThumbnail(SAMPLE, 1500, false));
        // The image made at 1500 decodes to 320 by 240.
        assertEquals(320, bitmap.getWidth());
        assertEquals(240, bitmap.getHeight());

        // a new instance finds it on disk without making it again
        ThumbnailCache.release();
        // The new instance must read the image from disk; try-with-resources closes the stream
        // over the cached file.
        try (InputStream cached = ThumbnailCache.getInstance(context).getThumbnail(SAMPLE, 1500, true)) {
            assertNotNull(BitmapFactory.decodeStream(cached));
        }
        // A file that does not exist gives null even when making is allowed.
        assertNull(ThumbnailCache.getInstance(context).getThumbnail(SAMPLE + ".missing", 0, false));
    }

    /** Without a disk cache (its folder can't be made) making a thumbnail and releasing throw nothing. */
    @Test
    public void noDiskCacheMakesThumbnailsWithoutFailing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A plain file named "thumbs" in the cache dir stops a folder of that name from being
        // made, which leaves the cache with no disk storage.
        assertTrue(new File(context.getCacheDir(), "thumbs").createNewFile());
        ThumbnailCache.getInstance(context).getThumbnail(SAMPLE, 1500, false);
        ThumbnailCache.release();
    }
}
