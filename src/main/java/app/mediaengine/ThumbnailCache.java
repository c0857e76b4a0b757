/*
 * Serves video thumbnails from a disk cache, creating them through the native engine on a miss. A
 * lazily created singleton owns one DiskCache in a thumbs folder under the app cache directory. On
 * a miss, getThumbnail renders into a direct buffer, stores the bytes under its key and returns a
 * stream read back from the cache.
 */
package app.mediaengine;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import net.dramezo.videoplayer.mediaengine.FFMpegDataStream;
import net.dramezo.videoplayer.mediaengine.MediaEngineJNI;

public class ThumbnailCache {
	private static ThumbnailCache instance = null;
	
	private DiskCache cache;
	
	private ThumbnailCache(Context context) {
        try {
			File cacheDir = new File(context.getCacheDir().getPath()+"/thumbs/");
			cacheDir.mkdirs();
			// 50*1048576l is 52,428,800 bytes. If opening fails, cache stays null; every later
			// cache call sits inside a catch-all, so getThumbnail then returns null rather than
			// throwing.
			cache = DiskCache.open(cacheDir, 1, 50*1048576l);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void release() {
		if (instance != null && instance.cache != null) 
			instance.cache.close();
		instance = null;
	}
	
	public static ThumbnailCache getInstance(Context context) {
		if (instance == null) {
			instance = new ThumbnailCache(context);
		}		
		return instance;
	}
	
	public InputStream getThumbnail(String source, long offset, boolean cacheOnly) {
		// Offset 30 on "a.mkv" gives key "a.mkv||30"; an offset of 0 or less uses the source
		// alone, and the key keeps the undecoded URL form.
		String key = (offset>0)?source+"||"+offset:source;
		InputStream stream = null;
		try {
			stream = cache.get(key).getInputStream();
		} catch (Exception e) {
		}
		if (stream != null) {
			Log.d("Cache", "Cached!");
			return stream;
		}
		
		if (cacheOnly)
			return null;
		
		final ByteBuffer buffer = ByteBuffer.allocateDirect(1048576);
		FFMpegDataStream datastream = FFMpegDataStream.createDataStream(source, null);

		if (source.startsWith("file://"))
			source = URLDecoder.decode(source.substring(7) );
		
		// The result is the byte count written into the 1 MiB buffer; limit and position then
		// frame exactly those bytes for the stream.
		int result = MediaEngineJNI.genThumbnail(source, datastream, buffer, offset);
		if (result >= 0) {
			buffer.limit(result);
			buffer.position(0);			
			InputStream is = new BufferInputStream(buffer);
			try {
				cache.put(key, is);
				try {
					return cache.get(key).getInputStream();
				} catch (Exception ignored) {				
				}
			} catch (Exception e) {
				Log.w("METhumb", "Failed thumbnail stream for: "+source);
			}
		}
		if (result <= 0) {
			Log.e("Cache", "Failed create thumbnail");
		}
		
		return null;
	}	
	
	private class BufferInputStream extends InputStream {
		ByteBuffer buffer;
		
		public BufferInputStream(ByteBuffer buffer) {
			this.buffer = buffer;
		}
		
		@Override
		public int read() {
			if (!this.buffer.hasRemaining()) {
				return -1;
			}
			return this.buffer.get() & 0xFF;
		}
		
		@Override
		public int read(byte[] buffer,  int offset, int length) {
			if (!this.buffer.hasRemaining()) {
				return -1;
			}
			int left = Math.min(length, this.buffer.remaining());
			this.buffer.get(buffer, offset, left);
			return left;	
		}
	}
	
}
