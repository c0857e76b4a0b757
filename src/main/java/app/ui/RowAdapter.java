/*
 * Wraps a FileIndex without copying it: size and get read the current listing on each call, get
 * creating a new ItemRow every time, and the refresh methods tell the grid to read again.
 */
package app.ui;

import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;

import app.filesystem.FileIndex;

/**
 * Adapts a folder listing to the browse grid: item i is an ItemRow of the listing's entry i, so
 * grid positions are listing positions. Until a listing is set it is empty.
 */
public class RowAdapter extends ObjectAdapter {
    private FileIndex listing;

    public RowAdapter(Presenter presenter) {
        super(presenter);
    }

    public void setListing(FileIndex listing) {
        this.listing = listing;
        notifyChanged();
    }

    @Override
    public int size() {
        return listing == null ? 0 : listing.getCount();
    }

    @Override
    public Object get(int position) {
        // A null entry from the listing gives null, as does any position before a listing is set.
        FileIndex.FileEntry entry = listing == null ? null : listing.getEntry(position);
        return entry == null ? null : new ItemRow(position, entry);
    }

    /**
     * After entries were added to the listing or changed.
     */
    public void refreshAll() {
        notifyChanged();
    }

    public void refreshItem(int position) {
        // Out-of-range positions are ignored, e.g. 10 in a listing of 10 entries.
        if (position >= 0 && position < size())
            notifyItemRangeChanged(position, 1);
    }
}
