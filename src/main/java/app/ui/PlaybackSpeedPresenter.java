/*
 * Shows playback speeds as single-line text rows, coloring the row whose speed equals the shared
 * SpeedSelection. buildSpeedOptions gives every option the same selection object, so changing its
 * speed and binding again moves the highlight. The colors are read from resources whenever a view
 * holder is made. Each text view's setSelected override switches between the normal and hovered
 * shades and sets bold while the row is selected.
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

public class PlaybackSpeedPresenter extends Presenter {

    private int selectedColor;
    private int hoveredSelectedColor;
    private int normalColor;
    private int hoveredNormalColor;

    public PlaybackSpeedPresenter() {
        // These defaults are used only until the first onCreateViewHolder overwrites them from
        // resources.
        this.selectedColor = Color.WHITE;
        this.hoveredSelectedColor = Color.WHITE;
        this.normalColor = Color.rgb(160, 160, 160);
        this.hoveredNormalColor = Color.rgb(160, 160, 160);
    }

    static public SpeedOption[] buildSpeedOptions(SpeedSelection selection)
    {
        // 1.0x comes first, then the speeds run from 2.0x down to 0.25x.
        SpeedOption[] items = new SpeedOption[8];
        items[0] = new SpeedOption("1.0x", 1.0F, selection);
        items[1] = new SpeedOption("2.0x", 2.0F, selection);
        items[2] = new SpeedOption("1.75x", 1.75F, selection);
        items[3] = new SpeedOption("1.5x", 1.5F, selection);
        items[4] = new SpeedOption("1.25x", 1.25F, selection);
        items[5] = new SpeedOption("0.75x", 0.75F, selection);
        items[6] = new SpeedOption("0.5x", 0.5F, selection);
        items[7] = new SpeedOption("0.25x", 0.25F, selection);
        return items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // The four fields are shared by every holder this presenter makes, so each new holder
        // reloads them from resources.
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
                // The current color shows whether this row is the chosen speed. For example, a row
                // bound with selectedColor turns hoveredSelectedColor on setSelected(true) and
                // goes back to selectedColor on false. A normal row moves between normalColor and
                // hoveredNormalColor.
                boolean isSelectedAtm = (currentColor == selectedColor) || (currentColor == hoveredSelectedColor);
                int newColor = isSelectedAtm ? (selected ? hoveredSelectedColor : selectedColor) : (selected ? hoveredNormalColor : normalColor);
                setTextColor(newColor);
            }
        };
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);
        layout.setPadding(50, 0, 100, 0);
        text.setTypeface(null, Typeface.NORMAL);
        // A new row starts as not chosen; onBindViewHolder sets the real color.
        text.setTextColor(this.normalColor);
        text.setSingleLine();
        text.setGravity(Gravity.LEFT);

        layout.addView(text);

        return new ViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        FrameLayout layout = (FrameLayout) (viewHolder.view);
        AppCompatTextView view = (AppCompatTextView) layout.getChildAt(0);

        SpeedOption option = (SpeedOption) item;
        // A null item leaves the view's text and color as they were.
        int newColor = normalColor;

        String title = null;
        if (option != null) {
            title = option.label;
            // Exact float equality works here because both values come from the same literals. For
            // example, a selection of 1.25F matches items[4] only.
            if (option.speed == option.selection.speed)
                newColor = selectedColor;

            view.setTextColor(newColor);
            view.setText(title);
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }

    static public class SpeedOption {
        public String label;
        public float speed;
        /**
         * This is the same object for every option from one buildSpeedOptions call.
         */
        SpeedSelection selection;

        public SpeedOption(String label, float speed, SpeedSelection selection)
        {
            this.label = label;
            this.speed = speed;
            this.selection = selection;
        }
    }

    static public class SpeedSelection {
        public float speed;
        public SpeedSelection(float speed)
        {
            this.speed = speed;
        }
    }
}
