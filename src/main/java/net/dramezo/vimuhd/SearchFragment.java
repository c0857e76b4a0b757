/*
 * Supplies leanback search results. Typed or submitted text is held back 300 ms on a Handler, and
 * then SearchExecutor fills the results adapter. Clicking a type 6 result opens its details under
 * request 103, and a Play result from there starts PlayerActivity. Clicking any other result
 * finishes the activity with that row's resultCode. onCreate must run first to build the adapter,
 * the query runnable and the image loader, and onDestroy shuts the loader down.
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

import app.filesystem.FileIndex;
import content.paging.ContentPagingManager;
import net.dramezo.videoplayer.PlayerActivity;
import tv.SearchExecutor;
import app.ui.ImageLoaderHolder;
import app.ui.ItemCardView;
import app.ui.ItemRow;

public class SearchFragment extends androidx.leanback.app.SearchFragment implements androidx.leanback.app.SearchFragment.SearchResultProvider {
	private static final String TAG = "SearchFragment";
    private ArrayObjectAdapter resultsAdapter;
    /**
     * Schedules the one reusable QueryRunnable, so at most one search is pending at a time.
     */
    private Handler handler = new Handler();
    private QueryRunnable queryLoader;
    private ImageLoaderHolder imageLoader;

    private void loadQuery(String query) {
        Log.i(TAG, "Load query: "+query);
        // Empty text schedules nothing and leaves earlier results in place. Removing the pending
        // run before posting means typing a, ab and abc within 300 ms runs only one search, for
        // abc.
        if (!TextUtils.isEmpty(query)) {
            queryLoader.setQuery(query);
            handler.removeCallbacks(queryLoader);
            handler.postDelayed(queryLoader, 300);
        }
    }

    @Override
    public boolean onQueryTextChange(String s) {
        loadQuery(s);
        // Both callbacks return true to mark the text as handled.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        loadQuery(s);
        return true;
    }

    @Override
    public ObjectAdapter getResultsAdapter() {
        return resultsAdapter;
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Details screen (request 103) asked to play the item (result 101)
    	if(requestCode == 103 && resultCode == 101){
    		 
    		// item.path is parsed as the playback URI and item.name is forced as the title;
    		// contenttype is added only when known.
    		FileIndex.FileEntry item=data.getParcelableExtra("item");
    		final Intent playVideoIntent = new Intent(getActivity(), PlayerActivity.class);
    		playVideoIntent.setAction(Intent.ACTION_VIEW);
    		playVideoIntent.setData(Uri.parse(item.path));
    		if(item.contentType!=null)
    			playVideoIntent.putExtra("contenttype", item.contentType);
	        playVideoIntent.putExtra("forcename",item.name);
	        // The player runs under request 101, and this method ignores its result.
	        startActivityForResult(playVideoIntent, 101);
	        getActivity().overridePendingTransition(R.anim.fadein,R.anim.fadeout);
    	}
    	
    }
    
    private class QueryRunnable implements Runnable {

        /**
         * volatile, so run() sees the latest value from setQuery even though it runs later, when
         * the handler delivers it.
         */
        private volatile String query;

        public void setQuery(String query) {
            this.query = query;
        }

        @Override
        public void run() {
            ContentPagingManager appState = ContentPagingManager.getInstance();
            // Searches whatever query is current when the run happens, writing into the same
            // adapter that getResultsAdapter returns.
            SearchExecutor.search(query, resultsAdapter, getActivity(), appState, imageLoader);
            
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One adapter serves the fragment's whole life, because SearchExecutor and
        // getResultsAdapter both use this instance.
        resultsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setSearchResultProvider(this);
        setOnItemViewClickedListener(createItemListener());

        queryLoader = new QueryRunnable();
        androidx.leanback.app.BackgroundManager backgroundManager = androidx.leanback.app.BackgroundManager.getInstance(getActivity());
        backgroundManager.attach(getActivity().getWindow());

        imageLoader = new ImageLoaderHolder(getActivity().getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the loader created in onCreate.
        imageLoader.shutdown();
    }

    protected OnItemViewClickedListener createItemListener() {
        return new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(final Presenter.ViewHolder itemViewHolder, final Object item,
                           RowPresenter.ViewHolder rowViewHolder,
                           Row row) {
                // Every clicked item must be an ItemRow; the cast throws for anything else.
                ItemRow irow = (ItemRow)item;                
                // Type 6 rows open the details screen with request 103. The "hero" name matches
                // the details fragment's shared element helper.
                if(irow.entry.type==6){
                	Intent intent = new Intent(getActivity(), FileDetailsActivity.class);
                	intent.putExtra("item", irow.entry);
                	Bundle bundle = null;
                	// The scene transition is best effort. If the view is not an ItemCardView or
                	// the call fails, bundle stays null and the details screen opens without the
                	// transition.
                	try{                	                
                		bundle = androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation(
                			getActivity(),
                			((ItemCardView) itemViewHolder.view).getMainImageView(),
                			"hero").toBundle();
                	} catch(Exception e){
                		
                	}
                	startActivityForResult(intent, 103, bundle);
                	return;
                } else {
                	// Other rows end the search and give the row's resultCode to the caller.
                	getActivity().setResult(irow.resultCode);
            		getActivity().finish();
            		Log.e(TAG,"Finish search");
                }
            }
        };
    }
}
