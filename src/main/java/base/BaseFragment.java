/*
 * The host BrowseFragment reaches this page through getMainFragmentAdapter and is told once its
 * view exists. setGridPresenter must run before onCreateView, which builds the grid holder and
 * binds an adapter given earlier; until then setAdapter only stores it. The selected position is
 * tracked from the grid so a later setAdapter or a new view restores it.
 */
package base;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.leanback.app.BrowseFragment;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

/**
 * Grid page for the main area of a BrowseFragment: one VerticalGridPresenter over an
 * ObjectAdapter, inside a FrameLayout root so that subclasses can add views on top of it.
 */
public class BaseFragment extends Fragment implements BrowseFragment.MainFragmentAdapterProvider {
    private final BrowseFragment.MainFragmentAdapter<BaseFragment> mainFragmentAdapter =
            new BrowseFragment.MainFragmentAdapter<BaseFragment>(this);
    private VerticalGridPresenter gridPresenter;
    private VerticalGridPresenter.ViewHolder gridViewHolder;
    private ObjectAdapter adapter;
    private OnItemViewClickedListener clickedListener;
    /**
     * -1 means nothing selected yet, so no position is restored.
     */
    private int selectedPosition = -1;

    private final OnItemViewSelectedListener selectedListener = new OnItemViewSelectedListener() {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                   RowPresenter.ViewHolder rowViewHolder, Row row) {
            // Takes the index from the grid view, since the callback gives the item but not its
            // position.
            if (gridViewHolder != null)
                selectedPosition = gridViewHolder.getGridView().getSelectedPosition();
        }
    };

    public void setGridPresenter(VerticalGridPresenter presenter) {
        gridPresenter = presenter;
        gridPresenter.setOnItemViewSelectedListener(selectedListener);
        // A click listener given before the presenter is applied here.
        gridPresenter.setOnItemViewClickedListener(clickedListener);
    }

    public void setAdapter(ObjectAdapter adapter) {
        this.adapter = adapter;
        if (gridViewHolder != null) {
            gridPresenter.onBindViewHolder(gridViewHolder, adapter);
            // After rebinding, the saved position is put back; e.g. with item 7 selected, a new
            // adapter opens on item 7.
            if (selectedPosition >= 0)
                gridViewHolder.getGridView().setSelectedPosition(selectedPosition);
        }
    }

    public ObjectAdapter getAdapter() {
        return adapter;
    }

    public void setOnItemViewClickedListener(OnItemViewClickedListener listener) {
        clickedListener = listener;
        if (gridPresenter != null)
            gridPresenter.setOnItemViewClickedListener(listener);
    }

    @Override
    public BrowseFragment.MainFragmentAdapter getMainFragmentAdapter() {
        return mainFragmentAdapter;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // Before a grid with an adapter exists, the position is only stored and applied by the
        // next setAdapter.
        if (gridViewHolder != null && gridViewHolder.getGridView().getAdapter() != null)
            gridViewHolder.getGridView().setSelectedPosition(position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        // Throws NullPointerException unless setGridPresenter ran first.
        gridViewHolder = gridPresenter.onCreateViewHolder(root);
        root.addView(gridViewHolder.view);
        if (adapter != null)
            setAdapter(adapter);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host is absent when the page is not inside a BrowseFragment; then nothing is told.
        if (mainFragmentAdapter.getFragmentHost() != null)
            mainFragmentAdapter.getFragmentHost().notifyViewCreated(mainFragmentAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the holder makes setAdapter and setSelectedPosition only store values until a
        // new view is created.
        gridViewHolder = null;
    }
}
