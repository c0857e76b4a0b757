/*
 * Each header is a RowIconHeaderView whose text is the row's header name and whose left compound
 * drawable, capped at ICON_SIZE, is looked up anew on every bind. Only headers of the HeaderItem
 * subclass here get an icon; plain leanback headers show text alone. Selection dims and brightens
 * the view through the select level.
 */
package app.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowHeaderPresenter;

import java.io.InputStream;

import net.dramezo.vimuhd.layout.RowIconHeaderView;

/**
 * Presents the home screen's headers: the label with its icon on the left, scaled into the row.
 * A header of a DLNA bookmark shows the server logo saved as "dlna_logo_id_<groupId>" when there
 * is one.
 */
public class HeaderPresenter extends RowHeaderPresenter {
    private static final int ICON_SIZE = 48;

    /**
     * A header with the bookmark group it belongs to (-1 for none) and its icon (-1 for none).
     */
    public static class HeaderItem extends androidx.leanback.widget.HeaderItem {
        public final int groupId;
        public final int iconRes;

        public HeaderItem(long id, String name, int groupId, int iconRes) {
            super(id, name);
            this.groupId = groupId;
            this.iconRes = iconRes;
        }
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        RowIconHeaderView view = new RowIconHeaderView(parent.getContext(), null);
        view.setFocusable(true);
        // A third of the icon size, 16, between icon and text.
        view.setCompoundDrawablePadding(ICON_SIZE / 3);
        return new RowHeaderPresenter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        RowIconHeaderView view = (RowIconHeaderView) viewHolder.view;
        // A null item or a row without a header clears the text.
        androidx.leanback.widget.HeaderItem header = item == null ? null : ((Row) item).getHeaderItem();
        view.setText(header == null ? null : header.getName());
        Drawable icon = null;
        if (header instanceof HeaderItem)
            icon = loadIcon(view.getContext(), (HeaderItem) header);
        view.setCompoundDrawablesWithMaxSize(icon, null, null, null, ICON_SIZE, ICON_SIZE);
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }

    /**
     * Unselected headers are dimmed; the selected one is fully opaque.
     */
    @Override
    protected void onSelectLevelChanged(RowHeaderPresenter.ViewHolder holder) {
        // The select level runs from 0 to 1, so alpha goes from 0.5 to 1; halfway, 0.5, gives
        // 0.75.
        holder.view.setAlpha(0.5f + 0.5f * holder.getSelectLevel());
    }

    private static Drawable loadIcon(Context context, HeaderItem header) {
        if (header.groupId >= 0) {
            // Group 3 reads the private file "dlna_logo_id_3"; when it is missing openFileInput
            // throws and the icon falls back to iconRes.
            try (InputStream in = context.openFileInput("dlna_logo_id_" + header.groupId)) {
                return new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(in));
            } catch (Exception e) {
                // no saved logo: the icon below
            }
        }
        // Zero or below means no resource, so the header shows text only.
        return header.iconRes > 0 ? context.getResources().getDrawable(header.iconRes, null) : null;
    }
}
