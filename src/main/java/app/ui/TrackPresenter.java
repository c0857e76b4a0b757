/*
 * Shows media tracks as single-line text rows. A row is colored as chosen when its index matches
 * the shared TrackSelection's primary index for type 0, or its secondary index for type 1. As in
 * PlaybackSpeedPresenter, colors are read from resources when a holder is made, and setSelected
 * switches the shade and bold weight from the current text color.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.leanback.widget.Presenter;

import net.dramezo.vimuhd.R;

public class TrackPresenter extends Presenter {

    private int selectedColor;
    private int hoveredSelectedColor;
    private int normalColor;
    private int hoveredNormalColor;

    static public class TrackOption {
        public int index;
        public String label;
        public int type;
        /**
         * With a null selection, the option is always drawn in the normal color.
         */
        public TrackSelection selection = null;
    }

    static public class TrackSelection {
        /**
         * A -1 index matches only an option whose index is also -1.
         */
        public int primaryIndex = -1;
        public int secondaryIndex = -1;
    }

    public TrackPresenter() {
        selectedColor = Color.WHITE;
        hoveredSelectedColor = Color.WHITE;
        normalColor = Color.rgb(160, 160, 160);
        hoveredNormalColor = Color.rgb(160, 160, 160);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        selectedColor = parent.getResources().getColor(R.color.track_selected_yes);
        hoveredSelectedColor = parent.getResources().getColor(R.color.track_hovered_selected_yes);
        normalColor = parent.getResources().getColor(R.color.track_selected_no);
        hoveredNormalColor = parent.getResources().getColor(R.color.track_hovered_selected_no);

        FrameLayout layout = new FrameLayout(parent.getContext());

        AppCompatTextView text = new AppCompatTextView(parent.getContext()) {
            @Override
            public void setSelected(boolean selected) {
                super.setSelected(selected);
                this.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
                int currentColor = getCurrentTextColor();
                // A row counts as chosen if its color is either chosen shade; setSelected(true)
                // then picks the hovered variant, and false picks the plain one.
                boolean isSelectedAtm = (currentColor == selectedColor) || (currentColor == hoveredSelectedColor);
                int newColor = isSelectedAtm ? (selected? hoveredSelectedColor : selectedColor) : (selected? hoveredNormalColor : normalColor);
                setTextColor(newColor);
            }
        };
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);
        layout.setPadding(50, 0, 100, 0);
        text.setTypeface(null, Typeface.NORMAL);
        text.setTextColor(this.normalColor);
        text.setSingleLine();
        text.setGravity(Gravity.LEFT);

        layout.addView(text);

        return new ViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        FrameLayout layout = (FrameLayout)(viewHolder.view);
        AppCompatTextView view = (AppCompatTextView)layout.getChildAt(0);

        TrackOption option = (TrackOption)item;
        // Unlike the speed presenter, item is read without a null check, so it must be a non-null
        // TrackOption.
        String title = option.label;
        int newColor = normalColor;
        if (option.selection != null) {
            // Types other than 0 and 1 are never highlighted. For example, type 1 with index 2 and
            // secondaryIndex 2 gets selectedColor.
            if ((option.type == 0 && (option.index == option.selection.primaryIndex))
                    || (option.type == 1 && (option.index == option.selection.secondaryIndex)))
                newColor = selectedColor;
        }

        // The color is set on every bind, so a recycled view loses any hovered shade left from the
        // option it showed before.
        view.setTextColor(newColor);
        view.setText(title);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
