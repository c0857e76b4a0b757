/*
 * Makes image cards themed with IconCardTheme and gives each card the branding background color.
 * onCreateView goes through createCardView, so the superclass onCreateView that throws is not used
 * for cards made here.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;

import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.ImageCardView;

import net.dramezo.vimuhd.R;

public class BrandedCardPresenter extends ImageCardPresenter
{
    public BrandedCardPresenter(Context context, OnCardClickListener clickListener)
    {
        super(context, R.style.IconCardTheme, clickListener);
    }

    /**
     * The color is resolved through the theme-wrapped context the superclass constructor set up.
     */
    private void applyBranding(ImageCardView cardView, int colorId) {
        Resources res = getContext().getResources();
        cardView.setBackgroundColor(res.getColor(colorId));
    }

    @Override
    protected BaseCardView onCreateView() {
        return createCardView();
    }

    @Override
    protected ImageCardView createCardView() {
        ImageCardView cardView = super.createCardView();
        applyBranding(cardView, R.color.atv_branding);
        return cardView;
    }
}
