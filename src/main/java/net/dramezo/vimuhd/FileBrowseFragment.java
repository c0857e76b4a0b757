/*
 * Shows the current folder of the shared ContentPagingManager as a leanback vertical grid, laid
 * out by the "hd_layout" preference. onCreate reads that preference, builds the adapter and
 * restores or opens the bookmark named by the "index" argument. Each setCurrentPath call rebuilds
 * the adapter, loads the manager's current listing, moves the selection to the manager's cursor
 * and hides the spinner shown in onViewCreated. Clicking a directory swaps in a fresh folder
 * adapter and opens it through the manager; clicking a file starts FileDetailsActivity from the
 * parent fragment. A poster file in the current folder, if present, is drawn into the leanback
 * background on each start and after each selection update.
 */
package net.dramezo.vimuhd;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.leanback.app.ProgressBarManager;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;

import base.BaseFragment;
import tv.LeanbackImageTarget;
import app.filesystem.FileIndex.FileEntry;
import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;
import net.dramezo.explorer.upnp.UpnpBrowser;
import content.paging.ContentPagingManager;
import app.share.ThumbnailNames;
import app.ui.ArtworkRequestHandler;
import app.ui.FixedRowSource;
import app.ui.FolderRowSource;
import app.ui.ImageLoaderHolder;
import app.ui.ItemCardView;
import app.ui.ItemRow;
import app.ui.RowAdapter;
import app.ui.UrlUtils;

public class FileBrowseFragment extends BaseFragment {
    private String currentPath = "";
    private UpnpBrowser upnpDevice = null;
    /**
     * Bookmark index from the "index" argument; while it stays -1, restoreOrOpenBookmark does
     * nothing.
     */
    private int argIndex = -1;
    /**
     * Set by setSelectedIndex and when a file (not a directory) is clicked; -1 until then.
     */
    private int selectedIndex = -1;
    /**
     * Created in onCreate around the activity's BackgroundManager; loadPoster draws the poster
     * into it.
     */
    private Target imageTarget;
    /**
     * Top of the manager's path stack as of the last setCurrentPath; kept unchanged when the stack
     * is empty.
     */
    private String lastPath = "";
    private RowAdapter adapter;
    private SharedPreferences prefs;
    /**
     * Overwritten by readLayoutPreference: XSMALL for both list layouts, SMALL for the folder
     * layout.
     */
    private int zoomFactor = FocusHighlight.ZOOM_FACTOR_SMALL;

    /**
     * Shown in onViewCreated and hidden by setCurrentPath, so the spinner covers the wait for the
     * first listing.
     */
    ProgressBarManager progressBarManager = new ProgressBarManager();
    /**
     * Cursor position that could not yet be selected because it ran past the listing; -1 means
     * nothing is pending.
     */
    private int pendingPosition = -1;
    /**
     * Wall-clock time of the last onStop, or -1 while the fragment has not been stopped since the
     * last onStart.
     */
    private long stopTimeMillis = -1;

    private ImageLoaderHolder imageLoader;
    /**
     * 0 for the folder grid, 1 for list, 2 for double list, as set by readLayoutPreference.
     */
    private int layoutMode;
    private int columnCount;

    /**
     * Reads layoutMode and zoomFactor, so readLayoutPreference must run first. The folder layout uses
     * 6 columns and the list layouts use 1 or 2. imageLoader must already exist for
     * FolderRowSource.
     */
    private void setupAdapter() {
        // The false argument turns off the focus dimmer, so only the zoom marks the focused item.
        VerticalGridPresenter gridPresenter = new VerticalGridPresenter(zoomFactor, false);
        setGridPresenter(gridPresenter);

        Presenter itemPresenter = null;
        switch (layoutMode) {
        // Covers layoutMode 0 and any other value.
        default:
            itemPresenter = new FolderRowSource(ContentPagingManager
                    .getInstance(), imageLoader);
            columnCount = 6;
            break;

        case 1:
            itemPresenter = new FixedRowSource(1);
            columnCount = 1;
            break;

        case 2:
            itemPresenter = new FixedRowSource(2);
            columnCount = 2;
            break;
        }

        adapter = new RowAdapter(itemPresenter);
        setAdapter(adapter);
        gridPresenter.setNumberOfColumns(columnCount);

        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(
                    Presenter.ViewHolder itemViewHolder, Object item,
                    RowPresenter.ViewHolder rowViewHolder, Row row) {
                // Every item this grid shows is taken to be an ItemRow; any other item type ends
                // in a ClassCastException.
                ItemRow ir = (ItemRow) item;
                FileBrowseFragment.this.onItemClicked(ir, itemViewHolder.view);
            }
        });
    }

    /**
     * Looks up the poster name in the current folder and, for type values 0, 1, 3, 5 and 7 only,
     * loads that file into imageTarget; any other type, a missing poster or a null folder leaves
     * the background as it is, and all errors are only printed.
     */
    private void loadPoster() {
        ContentPagingManager ncm = ContentPagingManager.getInstance();
        if (ncm != null) {
            try {
                if (ncm.getCurrentFolder() != null) {
                    FileEntry f = ncm.getCurrentFolder().findByName(ThumbnailNames.getPosterName());
                    if (f != null) {
                        switch (f.type) {
                        case 0:
                        case 1:
                        case 3:
                        case 5:
                        case 7:
                            try {
                                ArtworkRequestHandler ah = new ArtworkRequestHandler();
                                String key = "http://localhost/"
                                        + UrlUtils.encode(
                                                f.parentPath + "/" + f.name);
                                ArtworkRequestHandler.ArtworkInfo ai =
                                        new ArtworkRequestHandler.ArtworkInfo();
                                String filePath = ncm.resolveUri(f).toString();
                                ai.filePaths.add(filePath);
                                // Registers the resolved file location under the key so the
                                // handler can serve the request made for that key below.
                                ah.putArtwork(key, ai);

                                // The handler is the downloader, so Picasso's request for the key
                                // is answered from the registered file path rather than over the
                                // network.
                                Picasso il =
                                        new Picasso.Builder(
                                                getActivity().getApplicationContext())
                                                .downloader(ah)
                                                .listener(
                                                        new Picasso.Listener() {

                                                            @Override
                                                            public void onImageLoadFailed(
                                                                    Picasso loader,
                                                                    Uri uri,
                                                                    Exception error) {
                                                                error.printStackTrace();
                                                            }
                                                        }).build();
                                il.load(key).into(imageTarget);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when the manager exists and went back a folder. The new RowAdapter is set on the
     * view only; the adapter field still holds the one built by setupAdapter.
     */
    boolean goBack() {
        if (ContentPagingManager.getInstance() == null)
            return false;
        if (ContentPagingManager.getInstance().goBack()) {
            FolderRowSource fps = new FolderRowSource
                    (ContentPagingManager.getInstance(), imageLoader);
            setAdapter(new RowAdapter(fps));

            return true;
        } else
            return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // getArguments must be non-null here, or onCreate throws.
        argIndex = getArguments().getInt("index", -1);
        imageLoader = new ImageLoaderHolder(getActivity()
                .getApplicationContext());

        // Order matters: prefs is already set for readLayoutPreference, imageLoader exists for
        // setupAdapter's FolderRowSource, and argIndex is read before restoreOrOpenBookmark.
        readLayoutPreference();
        setupAdapter();
        restoreOrOpenBookmark();

        // The parent must be a VimuHDFragment, or this cast throws.
        VimuHDFragment vhdf = (VimuHDFragment) getParentFragment();
        vhdf.setSearchAction(true);

        androidx.leanback.app.BackgroundManager backgroundManager = androidx.leanback.app.BackgroundManager.getInstance(getActivity());
        // Built here, after the bookmark has opened; the first loadPoster that uses it runs in
        // onStart.
        imageTarget = new LeanbackImageTarget(backgroundManager);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the loader created in onCreate, which every FolderRowSource of this fragment
        // shares.
        imageLoader.shutdown();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Six hours is 21,600,000 ms. restoreOrOpenBookmark reloads the saved folder, or the bookmark
        // itself when none is saved.
        if (stopTimeMillis > 0) {
            long curtime = System.currentTimeMillis();
            // Reopen the source after being stopped for more than six hours
            if (curtime - stopTimeMillis > 1000 * 60 * 60 * 6) {
                restoreOrOpenBookmark();
            }
            // Reset so a later onStart with no onStop in between does not measure against an old
            // stop time.
            stopTimeMillis = -1;
        }
        loadPoster();
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStart compares against this to decide whether the folder must be reopened.
        stopTimeMillis = System.currentTimeMillis();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The spinner only appears if the listing is still pending after 100 ms.
        progressBarManager.setInitialDelay(100);
        ProgressBar p = new ProgressBar(view.getContext(),
                null, android.R.attr.progressBarStyleLarge);
        p.getIndeterminateDrawable().setColorFilter
                (getResources().getColor(R.color.progress_circle),
                        PorterDuff.Mode.SRC_ATOP);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        // The root view must be a ViewGroup; the spinner is added to it, centred, over the grid.
        ViewGroup vg = (ViewGroup) view;
        vg.addView(p, lp);
        progressBarManager.setProgressBarView(p);
        progressBarManager.setRootView(vg);
        progressBarManager.show();

        // Tells the hosting fragment that this fragment's content is ready to show.
        getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());

    }

    /**
     * Refreshes all rows, then retries any cursor position that could not be selected when the
     * listing was set.
     */
    public void onItemChanged(String path) {
        adapter.refreshAll();
        if (pendingPosition >= 0)
            updateSelection(true);
    }

    String getCurrentPath() {
        return currentPath;
    }

    int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Selects that position of the grid, as a search hit chosen in the current folder.
     */
    void setSelectedIndex(int index) {
        selectedIndex = index;
        setSelectedPosition(index);
    }

    /**
     * Refreshes the row at selectedIndex in whichever adapter is shown, which may be one set by
     * goBack or onItemClicked; errors are only printed.
     */
    void scrollToSelected() {
        try {
            RowAdapter ra = (RowAdapter) getAdapter();
            ra.refreshItem(selectedIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the grid selection to the manager's cursor. With updateRow false it clears any pending
     * position and clamps a cursor past the end to the last item, keeping that as pending: with 10
     * items and cursor 12, position 9 is selected and pendingPosition becomes 9. With updateRow
     * true it acts only while the cursor fits the listing and the grid still sits on the pending
     * position; if the folder grows to 15 items while 9 is selected, pending is cleared and 12 is
     * selected.
     */
    void updateSelection(boolean updateRow) {
        ContentPagingManager ncm = ContentPagingManager.getInstance();
        if (ncm != null) {
            int pos = ncm.getCursorPosition();
            try {
                if (updateRow) {
                    // Returning early here and below also skips loadPoster.
                    if (ncm.getCurrentFolder().getCount() <= pos)
                        return;

                    if (getSelectedPosition() != pendingPosition)
                        return;

                    pendingPosition = -1;
                } else {
                    pendingPosition = -1;
                    // An empty folder clamps to -1, which also leaves pendingPosition at -1.
                    if (ncm.getCurrentFolder().getCount() <= pos)
                        pendingPosition = pos = ncm.getCurrentFolder().getCount() - 1;
                }
            } catch (Exception e) {
            }

            setSelectedPosition(pos);
        }
        loadPoster();
    }

    /**
     * Any value other than "list" or "double_list", including a missing preference, gives the
     * folder grid.
     */
    void readLayoutPreference() {
        String lp = prefs.getString("hd_layout", "");
        if (lp.equals("list")) {
            layoutMode = 1;
            zoomFactor = FocusHighlight.ZOOM_FACTOR_XSMALL;
        } else if (lp.equals("double_list")) {
            layoutMode = 2;
            zoomFactor = FocusHighlight.ZOOM_FACTOR_XSMALL;
        } else {
            layoutMode = 0;
            zoomFactor = FocusHighlight.ZOOM_FACTOR_SMALL;
        }
    }

    /**
     * Prefers the manager's saved state for the bookmark and opens the bookmark itself only when
     * nothing could be restored; does nothing without a bookmark index or a manager.
     */
    void restoreOrOpenBookmark() {
        ContentPagingManager pcm = ContentPagingManager.getInstance();
        if (argIndex >= 0 && pcm != null) {
            if (!pcm.restoreState(argIndex))
                pcm.openBookmark(argIndex);
        }
    }

    public void setCurrentPath(String path) {
        // Each call builds a new adapter and presenter from the current layoutMode, so the adapter
        // field and the shown adapter agree again after goBack or a folder click.
        setupAdapter();
        ContentPagingManager pcm = ContentPagingManager.getInstance();
        // The manager is not null-checked here, so it must exist before this is called.
        adapter.setListing(pcm.getCurrentFolder());
        String[] sa = pcm.getPathStack();
        if (sa.length > 0)
            lastPath = sa[sa.length - 1];
        currentPath = path;

        updateSelection(false);
        progressBarManager.hide();
    }

    /**
     * The ItemRow's position is the index passed to openItem for directories and stored as
     * selectedIndex for files.
     */
    public void onItemClicked(ItemRow ir, View view) {
        ContentPagingManager pcm = ContentPagingManager.getInstance();
        int position = ir.position;
        FileEntry ne = ir.entry;

        try {
            if (ne.isDirectory) {
                FolderRowSource fps = new FolderRowSource(
                        pcm, imageLoader);
                // The new, empty adapter is shown before openItem so the old listing is not left
                // on screen.
                setAdapter(new RowAdapter(fps));
                pcm.openItem(position);
            } else {
                selectedIndex = position;
                Intent i = new Intent(getActivity(),
                        FileDetailsActivity.class);
                i.putExtra("item", ne);
                Bundle b = null;
                try {
                    // Only an ItemCardView gives a shared "hero" image transition; for any other
                    // view b stays null and the activity opens without one.
                    ItemCardView icv = (ItemCardView) view;
                    b = androidx.core.app.ActivityOptionsCompat.
                            makeSceneTransitionAnimation(getActivity(), icv.getMainImageView(),
                                    "hero").toBundle();

                } catch (Exception e) {
                }
                // Started from the parent fragment so that the result for request code 101 goes to
                // the parent.
                getParentFragment().startActivityForResult(i,
                        101,
                        b);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
