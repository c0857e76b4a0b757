/*
 * Runs a leanback search screen whose results come from SearchExecutor. Text changes and submits
 * share one Handler and one QueryRunnable. Each new text cancels the pending run, so 300 ms after
 * typing stops, the latest query is searched into rowsAdapter together with the paging manager
 * singleton and the image loader. A clicked entry of type 6 opens FileDetailsActivity, and any
 * other row finishes the host activity with the row's result code. If the details screen returns
 * 101 for request 103, its entry is played in PlayerActivity. onCreate builds the adapter,
 * runnable and loader that every later call needs.
 */
package net.dramezo.vimuhd;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;

import content.paging.ContentPagingManager;

import app.filesystem.FileIndex;

import app.ui.ImageLoaderHolder;
import app.ui.ItemCardView;
import app.ui.ItemRow;

import net.dramezo.videoplayer.PlayerActivity;

import tv.SearchExecutor;

public class SearchOldFragment extends androidx.leanback.app.SearchFragment implements androidx.leanback.app.SearchFragment.SearchResultProvider {

    /**
     * Handler() binds to the looper of the thread that creates the fragment, so searches run on
     * that thread.
     */
    private Handler handler = new Handler();
    private ArrayObjectAdapter rowsAdapter;
    /**
     * A single runnable is reused for every query, and only its query field changes between posts.
     */
    private QueryRunnable queryRunnable;
    private ImageLoaderHolder imageLoader;


    private void loadQuery(String query) {
        Log.i("SearchFragment", "Load query: " + query);
        // Null or empty text is ignored, so clearing the box leaves the previous results shown.
        if (!TextUtils.isEmpty(query)) {
            queryRunnable.setQuery(query);
            // Debounce: only the last query within the delay is run
            handler.removeCallbacks(queryRunnable);
            // Example: "ab" and then "abc" within 300 ms replaces the query and drops the first
            // post, so only one search for "abc" runs.
            handler.postDelayed(queryRunnable, 300);
        }
    }


    protected OnItemViewClickedListener createItemClickedListener() {

        return new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                ItemRow itemRow  = (ItemRow) item;
                if (itemRow.entry.type == 6)
                {
                    Intent fileDetailsIntent = new Intent(getActivity(), FileDetailsActivity.class);
                    fileDetailsIntent.putExtra("item", itemRow.entry);
                    Bundle options = null;
                    // If the view is not an ItemCardView or the transition cannot be built,
                    // options stays null and the details screen opens without the shared "hero"
                    // animation.
                    try {
                        options = androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                                ((ItemCardView) itemViewHolder.view).getMainImageView(),
                                "hero").toBundle();
                    } catch (Exception ex) {

                    }
                    startActivityForResult(fileDetailsIntent, 103, options);
                } else
                {
                    // The row's result code goes back to whoever started the hosting activity.
                    getActivity().setResult(itemRow.resultCode);
                    getActivity().finish();
                    Log.i("SearchFragment","Finish search");
                }
            }
        };
    }

    @Override
    public boolean onQueryTextChange(String query) {
        loadQuery(query);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        loadQuery(query);
        return true;
    }

    @Override
    public ObjectAdapter getResultsAdapter() {
        return rowsAdapter;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a 101 result from the details request is acted on, and data must then carry an
        // "item" FileEntry.
        if (requestCode == 103)
        {
            if (resultCode == 101) {
                FileIndex.FileEntry entry = data.getParcelableExtra("item");
                Intent intent = new Intent(getActivity(), PlayerActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                // The entry path becomes the data URI, the content type is added only when known,
                // and "forcename" carries the entry name.
                intent.setData(Uri.parse(entry.path));
                String conType = entry.contentType;
                if (conType != null) {
                    intent.putExtra("contenttype", conType);
                }
                intent.putExtra("forcename", entry.name);
                startActivityForResult(intent, 101);
                getActivity().overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // getResultsAdapter returns this adapter, and each search fills it.
        rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setSearchResultProvider(this);
        setOnItemViewClickedListener(createItemClickedListener());

        queryRunnable = new QueryRunnable();
        androidx.leanback.app.BackgroundManager backgroundManager = androidx.leanback.app.BackgroundManager.getInstance(getActivity());
        backgroundManager.attach(this.getActivity().getWindow());
        imageLoader = new ImageLoaderHolder(getActivity().getApplicationContext());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // This drops a pending query so no search starts after the fragment is destroyed.
        handler.removeCallbacks(queryRunnable);
        imageLoader.shutdown();
    }

    private class QueryRunnable implements Runnable {
        /**
         * Being volatile, it lets run read the value stored by the most recent setQuery.
         */
        private volatile String query;

        public QueryRunnable() {
        }

        public void setQuery(String query) {
            this.query = query;
        }

        @Override
        public void run()
        {
            ContentPagingManager cpm = ContentPagingManager.getInstance();
            // The query is read when the runnable fires, not when it was posted.
            SearchExecutor.search(query, rowsAdapter, getActivity(), cpm, imageLoader);
        }
    }
}
