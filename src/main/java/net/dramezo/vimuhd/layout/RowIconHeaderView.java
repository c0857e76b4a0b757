/*
 * Row header text view that shrinks its compound drawables to fit a maximum box while keeping each
 * one's aspect ratio. setCompoundDrawablesWithMaxSize resets the drawables to their natural size,
 * stores the limits and scales them; a limit of zero or less turns off that side's cap, and
 * drawables are never enlarged. With a 60×60 limit, a 120×80 icon becomes 60×40 and a 40×100 icon
 * becomes 24×60.
 */
package net.dramezo.vimuhd.layout;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import net.dramezo.vimuhd.R;

public final class RowIconHeaderView extends TextView {
    private int maxIconWidth = 60;
    private int maxIconHeight = 60;

    public RowIconHeaderView(Context context, AttributeSet attrs) {
        // Uses the theme's rowHeaderStyle attribute as the default style.
        this(context, attrs, R.attr.rowHeaderStyle);
    }

    public RowIconHeaderView(Context context,
                             AttributeSet attrs,
                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void scaleCompoundDrawables() {
        Drawable[] d = getCompoundDrawables();
        for (int i = 0; i < d.length; i++) {
            if (d[i] == null)
                continue;

            Rect r = d[i].getBounds();
            float ratio = (float) r.height() / (float) r.width();

            float nw = r.width(), nh = r.height();
            // Width is capped first and height second, so the result fits both limits even when
            // the width cap alone leaves it too tall.
            if (maxIconWidth > 0 && nw > maxIconWidth) {
                nw = maxIconWidth;
                nh = nw * ratio;
            }

            if (maxIconHeight > 0 && nh > maxIconHeight) {
                nh = maxIconHeight;
                nw = nh / ratio;
            }

            r.right = r.left + Math.round(nw);
            r.bottom = r.top + Math.round(nh);
            d[i].setBounds(r);
        }
        // setCompoundDrawables, unlike the intrinsic-bounds variant, keeps the bounds just set on
        // each drawable.
        setCompoundDrawables(d[0], d[1], d[2], d[3]);
    }

    public void setCompoundDrawablesWithMaxSize(
            Drawable left, Drawable top,
            Drawable right, Drawable bottom,
            int maxWidth, int maxHeight) {

        // Intrinsic bounds are applied first, so scaling starts from each drawable's natural size
        // rather than from an earlier scaled size.
        super.setCompoundDrawablesWithIntrinsicBounds
                (left, top, right, bottom);
        maxIconWidth = maxWidth;
        maxIconHeight = maxHeight;
        scaleCompoundDrawables();
    }

}
