/*
 * Binds CardItem data onto leanback ImageCardView cards: title, subtitle, an optional drawable
 * image loaded through Picasso, and a click handler that reports the item's position. The given
 * context is wrapped in the style resource, so the views and resources used here come from that
 * theme. Subclasses supply card creation by overriding onCreateView.
 */
package app.ui;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.annotation.StyleRes;
import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.ImageCardView;

import app.card.CardItem;
import com.squareup.picasso.Picasso;

public class ImageCardPresenter extends BaseCardPresenter<ImageCardView> {

    private OnCardClickListener clickListener;

    public interface OnCardClickListener {
        void onItemClick(int position);
    }

    public ImageCardPresenter(Context context, @StyleRes int styleResId, OnCardClickListener clickListener) {
        // Wrapping the context means an ImageCardView built from getContext() inflates with this
        // style.
        super(new ContextThemeWrapper(context, styleResId));
        this.clickListener = clickListener;
    }

    /**
     * Calling this on this class always throws; subclasses that make cards override it, as
     * BrandedCardPresenter does.
     */
    protected BaseCardView onCreateView() {
        throw new AbstractMethodError();
    }

    protected ImageCardView createCardView() {
        return new ImageCardView(getContext());
    }

    @Override
    public void bindCard(CardItem item, ImageCardView cardView) {

        // The item is stored as the view's tag so code holding only the view can get back its
        // item.
        cardView.setTag(item);
        cardView.setTitleText(item.getTitle());
        cardView.setContentText(item.getSubtitle());
        if (item.getImageName() != null) {
            // The image name is looked up as a drawable resource name in the app's own package.
            int resid = getContext().getResources().getIdentifier(item.getImageName(), "drawable", getContext().getPackageName());
            Picasso.with(getContext()).load(resid).into(cardView.getMainImageView());
        }
        // The position is captured at bind time, so a click reports the position the item had when
        // bound. A null listener makes clicks do nothing.
        int pos = item.getPosition();
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(pos);
                }
            }
        });
    }
}
