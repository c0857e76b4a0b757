package app.ui;

import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;

import java.util.ArrayList;

import app.filesystem.FileIndex;

public class OptionAdapter extends ObjectAdapter {

    private ArrayList<ItemRow> items = new ArrayList<ItemRow>();

    public OptionAdapter(Presenter presenter) {
        super(presenter);
    }

    @Override
    public Object get(int pos) {
        if (pos >= 0 && pos < items.size())
            return items.get(pos);
        else
            return null;
    }

    @Override
    public int size() {
        return items.size();
    }

    /**
     * pos is only stored in the row; the row is always appended at the end, not inserted at pos.
     */
    public void addItemAt(int pos, FileIndex.FileEntry item)
    {
        items.add(new ItemRow(pos, item));
    }

    public void addItem(FileIndex.FileEntry item)
    {
        items.add(new ItemRow(items.size(), item));
    }

    /**
     * Rows added since the last call are not shown until observers are notified here.
     */
    public void refresh()
    {
        notifyChanged();
    }
}
