/*
 * Binds a file entry to the text area of a leanback details screen.
 */
package ui;

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;

import app.filesystem.FileIndex;

/**
 * The text beside the poster on the details screen: the entry's name, where it is and its info.
 */
public class DetailsPresenter extends AbstractDetailsDescriptionPresenter {

    @Override
    protected void onBindDescription(ViewHolder viewHolder, Object item) {
        // The item must be a FileIndex.FileEntry; any other type fails here with a
        // ClassCastException.
        FileIndex.FileEntry entry = (FileIndex.FileEntry) item;
        viewHolder.getTitle().setText(entry.name);
        // Falls back to the entry's own path when it has no parent path.
        viewHolder.getSubtitle().setText(entry.parentPath != null ? entry.parentPath : entry.path);
        viewHolder.getBody().setText(entry.info);
    }
}
