/*
 * Builds one Picasso instance whose downloader is an ArtworkRequestHandler, so image requests
 * resolve through registered artwork entries. registerArtwork stores an entry and returns that
 * same Picasso, so the caller can load the URI straight away.
 */
package app.ui;

import android.content.Context;
import android.preference.PreferenceManager;

import com.squareup.picasso.Picasso;

public class ImageLoaderHolder {

    public Picasso picasso;
    public ArtworkRequestHandler artworkHandler;

    public ImageLoaderHolder(Context context)
    {
        artworkHandler = new ArtworkRequestHandler();
        try {
            // If reading the preference throws, the trace is printed and the handler keeps its
            // default of generating thumbnails.
            boolean genTns = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("gen_thumbnails", true);
            artworkHandler.setGenerateThumbnails(genTns);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        picasso = new Picasso.Builder(context).downloader(artworkHandler).build();
    }

    public Picasso registerArtwork(String uri, ArtworkRequestHandler.ArtworkInfo artwork)
    {
        artworkHandler.putArtwork(uri, artwork);
        return picasso;
    }

    public void shutdown()
    {
        picasso.shutdown();
    }
}
