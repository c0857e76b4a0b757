/*
 * Receives Picasso's image callbacks and hands each loaded bitmap to a leanback BackgroundManager.
 * Failed and pending loads are ignored.
 */
package tv;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.leanback.app.BackgroundManager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Puts a loaded image behind the screen as its background; a failed load leaves the background.
 */
public class LeanbackImageTarget implements Target {

    private final BackgroundManager backgroundManager;

    public LeanbackImageTarget(BackgroundManager backgroundManager) {
        this.backgroundManager = backgroundManager;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // The bitmap replaces whatever background the manager showed before. Only the manager
        // given at construction is ever updated.
        backgroundManager.setBitmap(bitmap);
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }
}
