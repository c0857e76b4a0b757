package net.dramezo.vimuhd;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.leanback.app.p_2;
import androidx.leanback.widget.e_2;
import androidx.leanback.widget.g1_2;
import androidx.leanback.widget.l1_2;
import androidx.leanback.widget.m0_2;
import androidx.leanback.widget.o1_2;
import androidx.leanback.widget.p0_2;
import androidx.leanback.widget.u0_2;

import app.filesystem.FileIndex;
import content.paging.ContentPagingManager;
import net.dramezo.videoplayer.PlayerActivity;
import tv.SearchExecutor;
import app.ui.ImageLoaderHolder;
import app.ui.ItemCardView;
import app.ui.ItemRow;

public class SearchFragment extends p_2 implements p_2.i_2 {
	private static final String TAG = "SearchFragment";
    private e_2 resultsAdapter;
    private Handler handler = new Handler();
    private QueryRunnable queryLoader;
    private ImageLoaderHolder searchProvider;

    /**
     * Debounces typing. Each call drops any pending search, so only a query left unchanged for 300
     * ms runs. Empty queries are ignored and earlier results stay.
     */
    private void loadQuery(String query) {
        Log.i(TAG, "Load query: "+query);
        if (!TextUtils.isEmpty(query)) {
            queryLoader.setQuery(query);
            handler.removeCallbacks(queryLoader);
            // run() reads the field when it fires, so the newest text set before the delay is
            // used.
            handler.postDelayed(queryLoader, 300);
        }
    }

    @Override
    public boolean a(String s) {
        loadQuery(s);
        return true;
    }

    @Override
    public boolean b(String s) {
        loadQuery(s);
        return true;
    }

    @Override
    public p0_2 c() {
        return resultsAdapter;
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Details screen (request 103) asked to play the item (result 101)
    	if(requestCode == 103 && resultCode == 101){
    		 
    		// data is the details activity's own intent returned via setResult, so it still
    		// carries "item".
    		FileIndex.FileEntry item=data.getParcelableExtra("item");
    		final Intent playVideoIntent = new Intent(getActivity(), PlayerActivity.class);
    		playVideoIntent.setAction(Intent.ACTION_VIEW);
    		playVideoIntent.setData(Uri.parse(item.path));
    		if(item.contentType!=null)
    			playVideoIntent.putExtra("contenttype", item.contentType);
	        playVideoIntent.putExtra("forcename",item.name);
	        startActivityForResult(playVideoIntent, 101);
	        getActivity().overridePendingTransition(R.anim.fadein,R.anim.fadeout);
    	}
    	
    }
    
    private class QueryRunnable implements Runnable {

        private volatile String query;

        public void setQuery(String query) {
            this.query = query;
        }

        @Override
        public void run() {
            ContentPagingManager appState = ContentPagingManager.getInstance();
            SearchExecutor.search(query, resultsAdapter, getActivity(), appState, searchProvider);
            
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resultsAdapter = new e_2(new m0_2());
        p(this);
        n(createItemListener());

        queryLoader = new QueryRunnable();
        androidx.leanback.app.b_2 backgroundManager = androidx.leanback.app.b_2.i(getActivity());
        backgroundManager.a(getActivity().getWindow());

        searchProvider = new ImageLoaderHolder(getActivity().getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        searchProvider.shutdown();
    }

    protected u0_2 createItemListener() {
        return new u0_2() {
            @Override
            public void a(final g1_2.a_2 itemViewHolder, final Object item,
                           o1_2.b_2 rowViewHolder,
                           l1_2 row) {
                ItemRow irow = (ItemRow)item;                
                // Type 6 rows open the details screen with request 103. The "hero" name matches
                // the details fragment's background helper.
                if(irow.entry.type==6){
                	Intent intent = new Intent(getActivity(), FileDetailsActivity.class);
                	intent.putExtra("item", irow.entry);
                	Bundle bundle = null;
                	try{                	                
                		bundle = androidx.core.app.b_2.a(
                			getActivity(),
                			((ItemCardView) itemViewHolder.b0_3).getMainImageView(),
                			"hero").b();
                	} catch(Exception e){
                		
                	}
                	startActivityForResult(intent, 103, bundle);
                	return;
                } else {
                	// Other rows end the search, returning the row's own result code.
                	getActivity().setResult(irow.resultCode);
            		getActivity().finish();
            		Log.e(TAG,"Finish search");
                }
            }
        };
    }
}
