/*
 * Adapts leanback's Presenter to typed cards: subclasses build the card in onCreateView and fill
 * it in bindCard, while the final create and bind methods wrap the view and cast the arguments.
 */
package app.ui;

import android.content.Context;
import android.view.ViewGroup;

import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.Presenter;

import app.card.CardItem;

/**
 * A presenter of CardItems on cards of type T, made by onCreateView and bound by bindCard.
 */
public abstract class BaseCardPresenter<T extends BaseCardView> extends Presenter {

    private final Context context;

    public BaseCardPresenter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    protected abstract BaseCardView onCreateView();

    public abstract void bindCard(CardItem item, T cardView);

    @Override
    public final ViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ViewHolder(onCreateView());
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // The unchecked casts hold only if every item is a CardItem and onCreateView returns a T;
        // otherwise a ClassCastException follows.
        bindCard((CardItem) item, (T) viewHolder.view);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
