/*
 * Builds each line in code as a focusable horizontal LinearLayout of icon, name and note, so
 * binding finds them as children 0, 1 and 2, and a change to that order must be made in both
 * methods. Binding fills them from the ItemRow's entry, taking the grid's placeholder icons from
 * FolderRowSource instead of loading artwork. Sizes are given in dp and converted with the display
 * density.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import app.filesystem.FileIndex;
import net.dramezo.vimuhd.R;

/**
 * Presents folder entries as list lines for the list layouts: the entry's placeholder icon, its
 * name and a note (the watched percent, or a file's size). Mode 1 is the one-column list, mode 2
 * the double list with two narrower columns.
 */
public class FixedRowSource extends Presenter {
    /**
     * Only 2 selects the narrow 330 dp line; any other value gives the 660 dp line.
     */
    private final int mode;

    public FixedRowSource(int mode) {
        this.mode = mode;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        Resources res = context.getResources();
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setFocusable(true);
        line.setFocusableInTouchMode(true);
        // The empty state set matches every state, so it is added after the focused one to serve
        // as the fallback.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_focused},
                new ColorDrawable(res.getColor(R.color.list_item_focused)));
        background.addState(new int[]{}, new ColorDrawable(res.getColor(R.color.list_item_normal)));
        line.setBackground(background);
        int unit = dp(res, 8);
        line.setPadding(unit, unit / 2, unit, unit / 2);
        // A fixed 48 dp height with 4 dp of padding above and below leaves 40 dp for the 36 dp
        // icon.
        line.setLayoutParams(new ViewGroup.LayoutParams(dp(res, mode == 2 ? 330 : 660), dp(res, 48)));

        ImageView icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        line.addView(icon, new LinearLayout.LayoutParams(dp(res, 36), dp(res, 36)));

        TextView name = new TextView(context);
        name.setSingleLine(true);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        name.setTextColor(res.getColor(R.color.list_item_text));
        name.setPadding(unit, 0, unit, 0);
        // Width 0 with weight 1 gives the name whatever the icon and note leave, so a long name is
        // cut short instead of pushing the note off the line.
        line.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView note = new TextView(context);
        note.setSingleLine(true);
        note.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        note.setTextColor(res.getColor(R.color.list_item_note));
        line.addView(note, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(line);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        LinearLayout line = (LinearLayout) viewHolder.view;
        FileIndex.FileEntry entry = ((ItemRow) item).entry;
        Context context = line.getContext();
        ((ImageView) line.getChildAt(0)).setImageResource(FolderRowSource.getPlaceholderRes(entry));
        ((TextView) line.getChildAt(1)).setText(entry.name);
        String note = "";
        // The first case that holds wins: 100 or more reads as watched, above 0 as e.g. "42%",
        // else a file with a positive size shows its short size, and a folder or size 0 leaves the
        // note empty.
        if (entry.percent >= 100)
            note = context.getString(R.string.list_watched);
        else if (entry.percent > 0)
            note = entry.percent + "%";
        else if (!entry.isDirectory && entry.size > 0)
            note = Formatter.formatShortFileSize(context, entry.size);
        ((TextView) line.getChildAt(2)).setText(note);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ((ImageView) ((LinearLayout) viewHolder.view).getChildAt(0)).setImageDrawable(null);
    }

    /**
     * E.g. 8 dp at density 1.5 is 12 px; rounding keeps sizes whole.
     */
    private static int dp(Resources res, int dp) {
        return Math.round(dp * res.getDisplayMetrics().density);
    }
}
