/*
 * A ListRow that also keeps the OptionsDefinition its cards came from.
 */
package app.ui;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

/**
 * The options page's row of cards, with the definition it was built from.
 */
public class OptionsRow extends ListRow {
    private final OptionsDefinition definition;

    /**
     * The header and adapter go to ListRow unchanged.
     */
    public OptionsRow(HeaderItem header, ObjectAdapter adapter, OptionsDefinition definition) {
        super(header, adapter);
        this.definition = definition;
    }
}
