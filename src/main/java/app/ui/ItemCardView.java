/*
 * A plain leanback ImageCardView under its own type, which FolderRowSource creates and casts back.
 */
package app.ui;

import android.content.Context;

import androidx.leanback.widget.ImageCardView;

/**
 * The card of one listing entry: its artwork, name and info line.
 */
public class ItemCardView extends ImageCardView {

    public ItemCardView(Context context) {
        super(context);
    }
}
