/*
 * Builds a leanback details screen for one file entry taken from the host activity's intent. The
 * screen offers play, continue, play-all and watched actions, and reports the chosen action as the
 * activity result. onCreate sets up the overview presenter, the background manager and the
 * shared-element transition, then starts DetailsLoadTask; onStop cancels the task and onStart
 * reruns it if no adapter was installed. The task reads the resume position, builds the actions
 * and fetches the poster off the main thread. onPostExecute then installs the adapter and loads
 * the background image.
 */
package net.dramezo.vimuhd;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.leanback.app.DetailsFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.OnActionClickedListener;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper;

import diagnostics.DatabaseHelper;
import app.filesystem.FileIndex;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import content.paging.ContentPagingManager;
import tv.LeanbackImageTarget;
import app.ui.ArtworkRequestHandler;
import ui.DetailsPresenter;
import app.ui.FolderRowSource;
import app.ui.UrlUtils;

import java.io.IOException;

public class FileDetailsFragment extends DetailsFragment {
    private static final String TAG = "VideoDetailsFragment";

    /**
     * Poster size in pixels passed to Picasso resize; the image is then center-cropped to fill
     * this 134x200 box.
     */
    private static final int DETAIL_THUMB_WIDTH = 134;
    private static final int DETAIL_THUMB_HEIGHT = 200;

	/**
	 * Current background load. onStart replaces it when a cancelled run never installed the
	 * adapter.
	 */
	private DetailsLoadTask loadTask;

    private androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter overviewPresenter;
    private FullWidthDetailsOverviewSharedElementHelper sharedElementHelper;
    private DisplayMetrics displayMetrics;
    /**
     * Picasso target that passes the loaded background bitmap to the BackgroundManager attached in
     * onCreate.
     */
    private Target backgroundTarget;
    
    private FileIndex.FileEntry item;
    /**
     * Resolves the item's URI for the resume lookup and supplies artwork info for both the poster
     * and the background.
     */
    private ContentPagingManager appState=null;
    
    /**
     * Returns the stored start value for the video's resume key, or -1 when there is none. It
     * opens the database writable because a miss also prunes old rows. The caller treats the value
     * as seconds, so 3725 is shown as 01:02:05.
     */
    private int getResumePosition(Uri vid){
    	
    	String value = getResumeKey(vid);
    	
    	Log.d(TAG,"Checking resume: "+value);
    	DatabaseHelper dbHelper = new DatabaseHelper(getActivity().getApplicationContext());
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	// Only the first matching row is read, so duplicate rows for one key are ignored.
    	Cursor c = db.query("resume", new String[]{"start"}, "url=?", new String[]{value}, null, null, null);
    	
    	Log.d(TAG,"Resumes found:"+c.getCount());
    	if(c.getCount() > 0){
    		c.moveToFirst();
    		int p = c.getInt(0);
    		c.close();
    		db.close();
    		return p;
    	}
    	// Pruning happens only on a miss, so a lookup that finds its entry deletes nothing. The
    	// cutoff is the current time in whole seconds minus 2592000 (30*24*3600).
    	c.close();
    	// Drop resume entries not viewed for 30 days
    	db.delete("resume", "lastviewed < ?", new String[]{(((int)(System.currentTimeMillis()/1000))-30*24*3600)+""});
    	db.close();
    	return -1;
    }
    
    /**
     * Picks the key for the resume table. With resume_by_filename on, only the last path segment
     * is used, so the same file name matches in any folder; otherwise the full URI string is used.
     * A URI with no path segments falls back to the full string.
     */
    private String getResumeKey(Uri vid){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
    	String value;
    	if(prefs.getBoolean("resume_by_filename", false)){
        	value = vid.getLastPathSegment();
        	if(value==null){
        		value = vid.toString();
        	}
    	} else {
        	value = vid.toString();
    	}
		return value;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate DetailsFragment");
        super.onCreate(savedInstanceState);
        // Wraps DetailsPresenter. The load task later sets this presenter's color and action
        // listener and registers it for the overview row.
        overviewPresenter = new FullWidthDetailsOverviewRowPresenter(new DetailsPresenter());

        // Attaching to the window lets backgroundTarget change the screen background once the task
        // loads the image.
        androidx.leanback.app.BackgroundManager backgroundManager = androidx.leanback.app.BackgroundManager.getInstance(getActivity());
        backgroundManager.attach(getActivity().getWindow());
        backgroundTarget = new LeanbackImageTarget(backgroundManager);

        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Filled by the caller's "item" extra. The same intent is handed back as the
        // result, so callers can read "item" from it.
        item=getActivity().getIntent().getParcelableExtra("item");
    	appState = ContentPagingManager.getInstance();
    	
    	// finish() only schedules the close, so the rest of onCreate still runs and starts the
    	// load task.
    	if(appState==null){
    		Log.e(TAG, "Activity leaked");
    		getActivity().finish();
    	}
    	
        loadTask = (DetailsLoadTask) new DetailsLoadTask().execute(new Object());
    	// The shared element name "hero" must match the name the search fragment passes when it
    	// launches this screen.
    	sharedElementHelper = new FullWidthDetailsOverviewSharedElementHelper();
    	sharedElementHelper.setSharedElementEnterTransition(getActivity(), "hero");
    	overviewPresenter.setListener(sharedElementHelper);
    	overviewPresenter.setParticipatingEntranceTransition(false);
        prepareEntranceTransition();
        // Clicks on row items are swallowed; actions go through the listener set in onPostExecute
        // instead.
        setOnItemViewClickedListener(new EmptySelectionListener());
    }

    @Override
    public void onStart(){
    	super.onStart();
    	// A load cancelled in onStop before it installed the adapter runs again.
    	if(loadTask.isCancelled() && getAdapter()==null){
    		loadTask = (DetailsLoadTask) new DetailsLoadTask().execute(new Object());
    	}
    }

    @Override
    public void onStop(){
    	// cancel(true) interrupts doInBackground and makes AsyncTask skip onPostExecute, so a
    	// screen stopped mid-load has no adapter until onStart reruns the task.
    	loadTask.cancel(true);
    	super.onStop();
    }
    
    /**
     * Builds the details row on a worker thread, including a blocking poster fetch, and hands it
     * to onPostExecute. The two fields carry the background Picasso instance and URI from the
     * worker thread to onPostExecute.
     */
    private class DetailsLoadTask extends AsyncTask<Object, Integer, DetailsOverviewRow> {

        private Picasso picasso;
		private String backgroundUri;
        
        @Override
        protected DetailsOverviewRow doInBackground(Object... params) {
        	
        	// These locals shadow the fragment fields for the rest of the method.
        	ContentPagingManager appState = FileDetailsFragment.this.appState;
        	FileIndex.FileEntry item = FileDetailsFragment.this.item;
            // item_movie is only the initial image; the poster or the placeholder replaces it
            // below.
            DetailsOverviewRow detailsRow = new DetailsOverviewRow(item);
            detailsRow.setImageDrawable(FileDetailsFragment.this.getResources().getDrawable(R.drawable.item_movie));
        	
        	int prevPos = 0;
        	// Any failure while resolving the URI or reading the database leaves prevPos at 0.
        	// That hides the continue action, just as the -1 returned for no entry does.
        	try{
        		prevPos = getResumePosition(appState.resolveUri(item));
        	} catch (Exception e){
        		
        	}
        	
        	// Splits seconds into zero-padded h:m:s. For 3725, minutes are 62, hours 1 and seconds
        	// 5; minutes then become 2, giving 01:02:05. Hours are not capped, so 100 hours or
        	// more prints three digits.
        	if(prevPos>0){
        		int prevPosm = prevPos / 60;
        		int prevPosh = prevPosm / 60;
        		int prevPoss = prevPos % 60;
        		prevPosm = prevPosm % 60;
        		String prevPosStr = (prevPosh<10?"0":"")+prevPosh+":"+(prevPosm<10?"0":"")+prevPosm+":"+(prevPoss<10?"0":"")+prevPoss;
        		// Added first, so Continue appears before Play when a position exists. Its id 105
        		// becomes the result code.
        		detailsRow.addAction(new Action(
                        105L, getResources()
                                .getString(R.string.filecontext_continue)+" "+prevPosStr, ""));
        	}
        	
            detailsRow.addAction(new Action(
                    101L, getResources()
                            .getString(R.string.filecontext_play), ""));
            // Type 6 entries get only Play (and Continue) and use their own filePath as poster
            // artwork. Other types also get play-all and the two watched actions, with artwork
            // info from FolderRowSource.
            ArtworkRequestHandler.ArtworkInfo afiles = null;
            if(item.type!=6){
	            detailsRow.addAction(new Action(
	                    102L, getResources()
	                            .getString(R.string.filecontext_playall), ""));
	            afiles = FolderRowSource.createArtworkInfo(item, appState);
	            
	            detailsRow.addAction(new Action(
	                    103L, getResources()
	                            .getString(R.string.filecontext_markwatched), ""));
	            detailsRow.addAction(new Action(
	                    104L, getResources()
	                            .getString(R.string.filecontext_marknotwatched), ""));
            } else {
            	// An empty or null filePath leaves afiles null, and the placeholder is shown
            	// instead.
            	if(item.filePath != null && item.filePath.length()>0){
	        		afiles = new ArtworkRequestHandler.ArtworkInfo();
	            	afiles.filePaths.add(item.filePath);
            	}
            }

        	// Placeholder chosen per item. It serves as the image when there is no artwork, and as
        	// Picasso's placeholder and error image.
        	int thumbres = FolderRowSource.getPlaceholderRes(item);
        	
        	if(afiles == null){
            	detailsRow.setImageDrawable(FileDetailsFragment.this.getActivity().getResources().getDrawable(thumbres));
            }else{
            try {
            	
            	ArtworkRequestHandler ahandler = new ArtworkRequestHandler();
            	// The localhost URL is only a key. putArtwork maps it to the artwork info, and the
            	// handler is installed as Picasso's downloader.
            	String uri = "http://"+"localhost"+"/"+UrlUtils.encode(item.path+"/"+item.name);
            	ahandler.putArtwork(uri, afiles);
            	
            	try{
            		// gen_thumbnails defaults to true. A failure reading it is printed, and the
            		// handler keeps its own setting.
            		ahandler.setGenerateThumbnails(PreferenceManager.getDefaultSharedPreferences(FileDetailsFragment.this.getActivity()).getBoolean("gen_thumbnails", true));
            	}catch(Exception e){
            		e.printStackTrace();
            	}
            	
                // get() loads synchronously, which Picasso allows only off the main thread, as
                // here. A separate Picasso instance is built for the poster.
                Bitmap poster = new Picasso.Builder(FileDetailsFragment.this.getActivity().getApplicationContext())
                .downloader(ahandler).listener(new Picasso.Listener()  {
                    @Override
                    public void onImageLoadFailed(Picasso loader, Uri uri, Exception ex) {
                    	ex.printStackTrace();
                    }
                }).build().load(uri)
                		.resize(DETAIL_THUMB_WIDTH, DETAIL_THUMB_HEIGHT)
                        .centerCrop()
                        .placeholder(FileDetailsFragment.this.getActivity().getResources().getDrawable(thumbres))
                        .error(FileDetailsFragment.this.getActivity().getResources().getDrawable(thumbres)).get();
                
                detailsRow.setImageBitmap(FileDetailsFragment.this.getActivity(),poster);
            } catch (IOException e) {
                e.printStackTrace();
            }
            }
            
            // Background artwork is built separately from the poster, for type 6 entries too.
            ArtworkRequestHandler.ArtworkInfo vfile = FolderRowSource.createArtworkInfo(item, appState);
            
            // With a resume position, the background frame is taken at that point, converted from
            // seconds to milliseconds, so 90 becomes 90000.
            if(vfile!=null && prevPos>0){
            	vfile.thumbnailOffset=prevPos*1000;
            }
            
        	ArtworkRequestHandler handler = new ArtworkRequestHandler();
        	// Uses the same key form as the poster, but with its own handler.
        	backgroundUri = "http://"+"localhost"+"/"+UrlUtils.encode(item.path+"/"+item.name);
        	handler.putArtwork(backgroundUri, vfile);
        	
        	try{
        		handler.setGenerateThumbnails(PreferenceManager.getDefaultSharedPreferences(FileDetailsFragment.this.getActivity()).getBoolean("gen_thumbnails", true));
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        	
            // Built here but used only in onPostExecute, which loads backgroundUri into backgroundTarget.
            picasso = new Picasso.Builder(FileDetailsFragment.this.getActivity().getApplicationContext())
            .downloader(handler).listener(new Picasso.Listener()  {
                @Override
                public void onImageLoadFailed(Picasso loader, Uri uri, Exception ex) {
                	ex.printStackTrace();
                }
            }).build();
            
            return detailsRow;
        }

        @Override
        protected void onPostExecute(DetailsOverviewRow detailRow) {
            // Runs on the main thread only for a task that was not cancelled. It configures the
            // shared overview presenter, wraps the row in a one-row adapter and starts the
            // asynchronous background load.
            ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
            FileDetailsFragment.this.overviewPresenter.setBackgroundColor(FileDetailsFragment.this.getResources().getColor(R.color.atv_branding));
            // Each known action finishes the activity with its id as the result code and the
            // incoming intent as data. Only Play adds the fade animation, and ids other than 101
            // to 105 do nothing.
            FileDetailsFragment.this.overviewPresenter.setOnActionClickedListener(new OnActionClickedListener() {
                @Override
                public void onActionClicked(Action action) {
                	
                	Activity act = getActivity();
                	if(action.getId()==101L){
                		act.setResult(101, act.getIntent());
                		act.finish();
                		act.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                	} else if(action.getId()==105L){
                		act.setResult(105, act.getIntent());
                		act.finish();
                	} else if(action.getId()==102L){
                		act.setResult(102, act.getIntent());
                		act.finish();
                	} else if(action.getId()==103L){
                		act.setResult(103, act.getIntent());
                		act.finish();
                	} else if(action.getId()==104L){
                		act.setResult(104, act.getIntent());
                		act.finish();
                	}
                }
            });
            
            // Presenters are chosen by row class, so the overview row is drawn by the full-width
            // presenter set up in onCreate.
            presenterSelector.addClassPresenter(DetailsOverviewRow.class,
                    FileDetailsFragment.this.overviewPresenter);

            presenterSelector.addClassPresenter(ListRow.class, new ListRowPresenter());

            ArrayObjectAdapter arrayAdapter =
                    new ArrayObjectAdapter(presenterSelector);

            arrayAdapter.add(detailRow);
            // onStart checks whether this adapter is set to decide whether a cancelled load must
            // run again.
            FileDetailsFragment.this.setAdapter(arrayAdapter);
            // into() is asynchronous; the image reaches backgroundTarget, which sets the screen
            // background.
            picasso.load(backgroundUri).into(FileDetailsFragment.this.backgroundTarget);
        }
    }
    
    
    private final class EmptySelectionListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder viewHolder, Object item,
                       RowPresenter.ViewHolder rowViewHolder, Row row) {
        	// Clicks on the details screen items are ignored
        }
    }
    
}
