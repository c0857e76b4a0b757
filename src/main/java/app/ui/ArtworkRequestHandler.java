/*
 * Serves image streams to Picasso as its Downloader, using artwork entries registered with
 * putArtwork and keyed by the full URI string. For a known URI, load tries each file path in list
 * order through StreamFactory and returns the first stream that opens. If none opens, it asks
 * ThumbnailCache for the thumbnail id, passing the generate flag inverted. Entries must be
 * registered before Picasso requests that URI. An unknown URI, or one whose sources all fail,
 * gives null.
 */
package app.ui;

import android.net.Uri;
import android.util.Log;

import com.squareup.picasso.Downloader;
import app.mediaengine.ThumbnailCache;
import app.stream2.DataSource;
import app.stream2.StreamFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ArtworkRequestHandler implements Downloader {

    public static class ArtworkInfo
    {
        public ArrayList<String> filePaths;
        public String thumbnailId;
        public long thumbnailOffset;

        public ArtworkInfo()
        {
            filePaths = new ArrayList<String>();
            thumbnailId = null;
            // The offset is only read in load once thumbnailId is non-null, so an info without a
            // thumbnail id never uses this -1.
            thumbnailOffset = -1;
        }
    }

    private java.util.Map<String, ArtworkInfo> artworkByUri;
    private boolean generateThumbnails = true;

    public ArtworkRequestHandler()
    {
        // The map is synchronized because entries are put from the caller's thread while Picasso
        // calls load on its own loader threads.
        artworkByUri = java.util.Collections.synchronizedMap(new HashMap<String, ArtworkInfo>());
    }

    public void setGenerateThumbnails(boolean enable)
    {
        generateThumbnails = enable;
    }

    public void putArtwork(String uri, ArtworkInfo artwork)
    {
        // A second put for the same URI string replaces the earlier entry.
        artworkByUri.put(uri, artwork);
    }

    @Override
    public Response load(Uri uri, int networkPolicy) {
        String requestedStr = uri.toString();
        Log.i("Picasso", "Load artwork: " + requestedStr);
        // The key is the exact URI string, so a registered string that differs only in encoding
        // will not match.
        ArtworkInfo artwork = artworkByUri.get(requestedStr);
        if (artwork != null) {
            if (artwork.filePaths != null)
                for (String file: artwork.filePaths)
                {
                    try {
                        DataSource dataSource = StreamFactory.openLocation(file);
                        // A null source skips to the next path instead of ending the request.
                        if (dataSource == null)
                            continue;
                        InputStream stream = dataSource.getInputStream();
                        // Picasso's Response takes the stream, a not-from-cache flag and -1 for an
                        // unknown length; Picasso reads the stream.
                        return new Response(stream, false, -1);
                    }
                    catch(Exception c)
                    {
                        // An exception on one path only logs, so with paths A and B where A
                        // throws, B is still tried.
                        Log.w("Picasso", "Failed file: " + file + "(" + c.getClass().toString() + ")");
                    }
                }

            if (artwork.thumbnailId != null)
            {
                Log.d("Picasso", "Request thumbnail: " + artwork.thumbnailId);
                try{
                    InputStream bmp = ThumbnailCache.getInstance(null).getThumbnail(artwork.thumbnailId, artwork.thumbnailOffset, !generateThumbnails);
                    if (bmp != null)
                        return new Response(bmp, false, -1);
                }
                catch(Exception c)
                {
                    Log.w("Picasso", "Failed thumbnail: " + artwork.thumbnailId + "(" + c.getClass().toString() + ")");
                }
            }
        }

        // Reached for an unregistered URI, or when every file path and the thumbnail gave no
        // stream.
        return null;
    }

    @Override
    public void shutdown() {

    }
}
