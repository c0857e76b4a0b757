/*
 * Pairs one listing entry with its index, which doubles as resultCode.
 */
package app.ui;

import app.filesystem.FileIndex;

/**
 * One entry of a listing as a row item, with its position in the listing. The search screen
 * returns resultCode to the home screen, which selects that position.
 */
public class ItemRow {
    public final int position;
    public final FileIndex.FileEntry entry;
    public final int resultCode;

    public ItemRow(int position, FileIndex.FileEntry entry) {
        this.position = position;
        this.entry = entry;
        // resultCode is always the position, so a result of 5 selects listing entry 5.
        this.resultCode = position;
    }
}
