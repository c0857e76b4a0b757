/*
 * Builds the main TV browse screen: a header column of storage roots, saved network shares, a
 * network lookup entry and an options entry, each opening a page fragment through
 * RowFragmentFactory. loadHeaders registers every root with a ContentPagingManager, whose paging
 * callbacks update the current FileBrowseFragment, the title and the background. Mount and eject
 * broadcasts and changes to the share or sdcard preferences rebuild the headers, after a short
 * delay while started or on the next onStart while stopped. Items chosen in a browse page are
 * opened by openItem or openPlaylist, and player results come back through onActivityResult to
 * record completion or reopen the selected item. The nested SettingsFragment shows option cards
 * loaded from a raw JSON resource and stores layout and sort choices in the default shared
 * preferences.
 */
package net.dramezo.vimuhd;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.BrowseFragment;
import androidx.leanback.app.RowsFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.PageRow;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.SinglePresenterSelector;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import app.base.TextResources;
import app.card.CardItem;
import app.filesystem.FileIndex;
import app.mediaengine.ThumbnailCache;
import app.mediastore.MediaStoreScanner;
import playlist.Playlist;
import app.share.StorageMountScanner;
import app.ui.BrandedCardPresenter;
import app.ui.HeaderPresenter;
import app.ui.ImageCardPresenter;
import app.ui.OptionsDefinition;
import app.ui.OptionsRow;
import androidx.core.content.res.ResourcesCompat;
import content.paging.ContentPagingManager;
import diagnostics.DiagnosticsDialog;
import com.google.gson.Gson;
import net.dramezo.explorer.upnp.GTVUPnPServiceImpl;
import net.dramezo.explorer.upnp.UpnpBrowser;
import net.dramezo.videoplayer.PhotoPlayerActivity;
import net.dramezo.videoplayer.PlayerActivity;
import net.dramezo.videoplayer.PlaylistManagerActivity;
import net.dramezo.videoproxy.MediaProxyService;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Serves as the paging listener for its own ContentPagingManager and as a preference listener that
 * is registered in onCreate and removed in onDestroy.
 */
public class VimuHDFragment extends BrowseFragment
        implements ContentPagingManager.PagingListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set when the discovery service binds after onStart and cleared on disconnect; it is handed
     * to mediaSources and to the media scanner if either exists at that moment.
     */
    UpnpBrowser upnpService = null;
    /**
     * Created on the first loadHeaders call, so methods that use it without a null check, such as
     * updateBackground and openItem, depend on headers having loaded first.
     */
    ContentPagingManager mediaSources = null;
    private MediaStoreScanner mediaScanner = null;
    SharedPreferences prefs;

    /**
     * True until onStart and again after onStop; while it is true, reload requests only set
     * pendingReload instead of posting loadHeaders.
     */
    boolean stopped = true;
    boolean pendingReload = false;

    /**
     * Obtained in setupBrowseUi, then released and nulled in onDestroy; RowFragmentFactory holds
     * its own reference to the same instance.
     */
    BackgroundManager backgroundManager;
    private DisplayMetrics metrics;

    /**
     * The browse page built most recently by RowFragmentFactory, or null when the selected header
     * is discovery or options.
     */
    FileBrowseFragment currentFragment = null;
    private IntentFilter mountFilter;
    private IntentFilter ejectFilter;
    private MountReceiver mountReceiver;
    /**
     * Header id of the browse root opened last or matched by a saved share path, -1 when there is
     * none; onPause saves it as tabindex and loadHeaders uses it to restore the selection.
     */
    private int selectedIndex = -1;

    /**
     * Time in milliseconds of the previous exit press, 0 before the first one; onBackPressedExit
     * compares against it.
     */
    long lastBackPressTime = 0;
    /**
     * Holds one PageRow per header, cleared and refilled by each loadHeaders call.
     */
    private ArrayObjectAdapter rowsAdapter;

    @TargetApi(30)
    private void requestManageStoragePermission() {
        try {
            Log.i("VimuHDFragment", "Requesting manage permission");
            Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
            intent.addCategory("android.intent.category.DEFAULT");
            // The data URI has the form package:<package name>, so the settings screen opens on
            // this application's own entry.
            intent.setData(Uri.parse(String.format("package:%s", getActivity().getApplicationContext().getPackageName())));
            startActivityForResult(intent, 104);
        } catch (Exception e) {
            Log.i("VimuHDFragment", "Requesting manage permission variant 2");
            e.printStackTrace();
            try {
                Intent intent = new Intent();
                intent.setAction("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION");
                startActivityForResult(intent, 104);
            } catch (Exception e2) {
                Log.e("VimuHDFragment", "Requesting manage permission failed 2");
                e2.printStackTrace();
            }

        }
    }

    @TargetApi(23)
    private void requestReadPermission(){
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                "android.permission.READ_EXTERNAL_STORAGE")) {

            Toast.makeText(getActivity(), R.string.need_read_permission, Toast.LENGTH_LONG).show();

        } else {

            requestPermissions(
                    new String[]{"android.permission.READ_EXTERNAL_STORAGE"},
                    1);
        }
    }

    /**
     * Attaches the shared background manager to the activity window with the plain background
     * colour and records the display metrics.
     */
    private void setupBrowseUi() {

        backgroundManager = BackgroundManager.getInstance(getActivity());
        backgroundManager.attach(getActivity().getWindow());
        backgroundManager.setColor(getResources().getColor(R.color.atv_bg));
        metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    /**
     * Configures the header column and prepares the entrance transition; startEntranceTransition
     * is called later from the delayed header load in onCreate, after the rows exist.
     */
    private void setupRowsAdapter() {

        setHeadersState(HEADERS_ENABLED);
        setHeadersTransitionOnBackEnabled(false);
        setBrandColor(getResources().getColor(R.color.atv_branding));
        setSearchAffordanceColor(getResources().getColor(R.color.atv_branding));

        SinglePresenterSelector headerPresenter = new SinglePresenterSelector(new HeaderPresenter());

        setHeaderPresenterSelector(headerPresenter);
        prepareEntranceTransition();

    }

    /**
     * Appends a header row.
     * @param id Root identificator.
     * @param label Header label.
     * @param groupId Bookmark group id, or -1.
     * @param iconRes Icon resource id
     */
    private void addHeaderRow(long id, String label, int groupId, int iconRes) {
        // The header carries the id that RowFragmentFactory switches on, so the id given here
        // decides which page opens when the row is selected.
        HeaderPresenter.HeaderItem header = new HeaderPresenter.HeaderItem(id, label, groupId, iconRes);
        PageRow row = new PageRow(header);
        rowsAdapter.add(row);

    }

    @Override
    public void onPartial(String path) {
        if(currentFragment != null)
            currentFragment.onItemChanged(path);

    }

    @Override
    public void onComplete(String path) {
        if(currentFragment != null)
            currentFragment.setCurrentPath(path);
        String[] s = mediaSources.getPathStack();
        if(s.length > 0)
            setTitle(s[s.length - 1]);
        updateBackground();
    }

    @Override
    public void onPathChanged(String path) {
    }

    @TargetApi(30)
    private boolean isManageStorageGranted() {
        return Environment.isExternalStorageManager(); // api 30
    }

    /**
     * Checks the runtime read permission; every caller calls it only on API 23 and above.
     */
    private boolean hasReadPermission() {
        return (ContextCompat
                .checkSelfPermission(getActivity(), "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED);

    }

    /**
     * Loads file browse root rows, including:
     *  - Integrated storage (if enabled)
     *  - USB or SDCard storages
     *  - Saved network bookmarks
     *  - Network lookup
     *  - Settings
     * @param selectPath specified path, which should be selected.
     */
    private void loadHeaders(String selectPath) {
        long pathId;
        // The manager is created once and reused on later reloads. It receives the current UPnP
        // service, which is still null if the service has not bound yet; onServiceConnected
        // supplies it in that case.
        if(mediaSources == null) {
            mediaSources = ContentPagingManager.create(getActivity(), this);
            mediaSources.setUpnpServer(upnpService);
            mediaSources.setPaused(false);
        }
        mediaSources.useSearchBookmark();
        // Existing header rows are cleared, so each call rebuilds the whole column from the
        // preferences, the mounted storages and the saved shares.
        rowsAdapter.clear();

        // The internal storage row appears only while the show_sdcard preference is on;
        // onSharedPreferenceChanged watches that key and triggers a rebuild when it changes.
        if (prefs.getBoolean("show_sdcard", false)) {
            pathId = mediaSources.addRootBookmark(0, getResources().getString(R.string.int_storage), "/sdcard/", "", "", "");
            addHeaderRow(pathId, getResources().getString(R.string.int_storage), -1, R.drawable.headers_home);
            if (Build.VERSION.SDK_INT >= 23 && !hasReadPermission()) {
                requestReadPermission();
            }
        }
        ArrayList<StorageMountScanner.ExternalStorage> extStorages = StorageMountScanner.getExternalStorages();
        if (extStorages.size() > 0) {
            // When any external volume is present, the read permission is checked again,
            // independently of the internal storage row.
            if (Build.VERSION.SDK_INT >= 23 && !hasReadPermission()) {
                requestReadPermission();
            }
            int iconRes;
            String label;
            // On API 30 and above, all-files access is requested unless the package name ends with
            // vimuhd; an access already granted is only logged.
            if (Build.VERSION.SDK_INT >= 30 && !getActivity().getApplicationContext().getPackageName().endsWith("vimuhd")) {
                if(!isManageStorageGranted()) {
                    requestManageStoragePermission();
                } else {
                    Log.i("VimuHDFragment", "Manage permission granted");
                }
            }
            for (StorageMountScanner.ExternalStorage e : extStorages) {
                // Kind 1 is labelled "SD CARD" and 2 uses the volume label or "CIFS". Anything
                // else is "USB", with the label in brackets when there is one, e.g. "USB
                // (BACKUP)".
                if (e.kind == 1) {
                    label = "SD CARD";
                    pathId = mediaSources.addRootBookmark(0, "SD CARD", e.path, "", "", "");
                    iconRes = R.drawable.headers_sdcard;
                } else if (e.kind == 2) {
                    label = (e.label.length() > 0) ? e.label : "CIFS";
                    pathId = mediaSources.addRootBookmark(0, label, e.path, "", "", "");
                    iconRes = R.drawable.headers_windows;
                } else {
                    label = "USB";
                    if (e.label.length() > 0) {
                        label = label + " (" + e.label + ")";
                    }
                    pathId = mediaSources.addRootBookmark(0, label, e.path, "", "", "");
                    iconRes = R.drawable.headers_usb;
                }
                addHeaderRow(pathId, label, -1, iconRes);
            }
        }
        // loadSmbShares returns an empty array when nothing is saved or the JSON fails to parse,
        // so the loop below then adds no rows.
        JSONArray arr = loadSmbShares();
        int groupId, arrType;
        String arrName, arrShare, arrDomain, arrPass, arrUser;

        // Each saved share is a JSON array [name, share, domain, user, pass, type, groupId]. Only
        // name and share are required; missing later fields fall back to "", type 1 and group -1.
        // For example, ["Films", "<share>"] becomes a type 1 bookmark with no group and empty
        // domain, user and pass. An entry without name or share throws and is skipped, so one bad
        // entry does not drop the others.
        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONArray cur = arr.getJSONArray(i);
                arrName = cur.getString(0);
                arrShare = cur.getString(1);
                try {
                    arrDomain = cur.getString(2);
                } catch (JSONException e) {
                    arrDomain = "";
                }
                try {
                    arrUser = cur.getString(3);
                } catch (JSONException e) {
                    arrUser = "";
                }
                try {
                    arrPass = cur.getString(4);
                } catch (JSONException e) {
                    arrPass = "";
                }
                try {
                    arrType = cur.getInt(5);
                } catch (JSONException e) {
                    arrType = 1; // samba
                }
                try {
                    groupId = cur.getInt(6);
                } catch (JSONException e) {
                    groupId = -1; // no group
                }
                pathId = mediaSources.addBookmark(arrType, arrName, groupId, arrShare, arrDomain, arrUser, arrPass);
                int iconRes = -1;
                // Only a share string equal to selectPath sets selectedIndex; a storage path
                // passed in from a mount event matches only if the same string is also saved as a
                // share.
                if(selectPath != null && selectPath.equals(arrShare)) {
                    selectedIndex = (int) pathId;
                }
                // Types other than 1, 3, 5 and 7 keep iconRes at -1, which is passed on as the
                // header icon.
                switch (arrType) {
                    case 1: // SMB
                        iconRes = R.drawable.headers_windows;
                        break;
                    case 3: // web
                        iconRes = R.drawable.headers_web;
                        break;
                    case 5: // NFS
                        iconRes = R.drawable.headers_nfs;
                        break;
                    case 7: // web
                        iconRes = R.drawable.headers_web;
                        break;
                }
                addHeaderRow(pathId, arrName, groupId, iconRes);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The fixed ids 10002 and 10004 are the values RowFragmentFactory maps to the discovery
        // and options pages; any other id opens a file browse page.
        addHeaderRow(10002, getResources().getString(R.string.action_net_lookup), -1, R.drawable.headers_network);
        addHeaderRow(10004, getResources().getString(R.string.action_options), -1, R.drawable.headers_settings);

        // When no share matched, the tab index saved by onPause is used instead.
        if(selectedIndex < 0) {
            selectedIndex = prefs.getInt("tabindex", -1);
        }
        // The selection moves only when the value lies inside the current row count. For example,
        // with five rows a value of 3 passes and setSelectedPosition receives 2, while a value of
        // 5 or more leaves the selection unchanged.
        if(selectedIndex >= 0 && selectedIndex < rowsAdapter.size() ) {
            setSelectedPosition(selectedIndex - 1);
        }

    }

    /**
     * Builds the page for each PageRow header. Before choosing, it clears the background and
     * forgets the previous browse page, so the discovery and options pages leave currentFragment
     * null.
     */
    private class RowFragmentFactory extends BrowseFragment.FragmentFactory {
        private final BackgroundManager backgroundManager;

        RowFragmentFactory(
                BackgroundManager backgroundManager) {

            this.backgroundManager = backgroundManager;
        }

        @Override
        public Fragment createFragment(Object row) {

            Row listRow = (Row) row;
            backgroundManager.setDrawable(null);
            currentFragment = null;
            switch ((int) listRow.getHeaderItem().getId()) {

                case 10002:
                    setTitle(getString(R.string.discovery_fragment));
                    return new DiscoveryFragment();

                case 10004:
                    setTitle(getString(R.string.action_options));
                    return new SettingsFragment();

                default:
                    // Any other id is a bookmark id; it is remembered as the selected tab and
                    // passed to the new browse page as its index argument.
                    selectedIndex = (int) listRow.getHeaderItem().getId();
                    currentFragment = new FileBrowseFragment();
                    Bundle args = new Bundle();
                    args.putInt("index", selectedIndex);
                    currentFragment.setArguments(args);
                    setTitle("");
                    return currentFragment;
            }
        }

    }

    /**
     * Shows or hides the search icon. When shown, it opens SearchActivity with request code 103,
     * and onActivityResult treats a non-negative result code from it as a position to select in
     * the browse page.
     */
    void setSearchAction(boolean enabled) {
        if(enabled) {
            setOnSearchClickedListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(),
                            SearchActivity.class);
                    startActivityForResult(intent, 103);
                }
            });
        } else {
            setOnSearchClickedListener(null);
        }
    }

    /**
     * Bound in onStart against the application context and unbound in onDestroy.
     */
    private ServiceConnection upnpConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // On connect, device discovery starts at once. The service is then passed to the media
            // scanner and to mediaSources, whichever exist. The scanner is created here only if
            // onStart has not already made one and the fragment is still attached.
            upnpService = ((GTVUPnPServiceImpl.UpnpServiceBinder) binder).getService();
            upnpService.searchDevices();
            if(mediaScanner == null) {
                Activity activity = getActivity();
                if(activity != null) {
                    mediaScanner = new MediaStoreScanner(activity.getApplicationContext());
                    if (upnpService != null)
                        mediaScanner.setUpnpBrowser(upnpService);
                }
            }
            if(mediaSources != null)
                mediaSources.setUpnpServer(upnpService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            upnpService = null;
        }
    };

    /**
     * Receives the media mounted and eject broadcasts registered in onCreate. While stopped, both
     * only schedule a reload; otherwise loadHeaders is posted on the main looper after 1500 ms for
     * a mount and 3500 ms for an eject.
     */
    private class MountReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            final String somePath = intent.getData().toString().replace("file://", "");
            Handler h;
            if(intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
                Log.d("VimuHDFragment", "MOUNT ACTIVITY! " + intent.getAction() + " " + somePath);
                if(stopped)
                    scheduleReload();
                else {
                    h = new Handler(Looper.getMainLooper());
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Any exception from the delayed reload is printed and dropped, so it
                            // does not escape the posted runnable.
                            try {
                                loadHeaders(somePath);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 1500);
                }
            } else if(intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
                Log.d("VimuHDFragment", "UNMOUNT ACTIVITY! " + intent.getAction() + " " + somePath);
                if(stopped)
                    scheduleReload();
                else {
                    h = new Handler(Looper.getMainLooper());
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                loadHeaders(somePath);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 3500);
                }
            }
        }

    }

    /**
     * Picks the background for the bookmark at the manager's current index; when there is no
     * bookmark, the background is left as it is.
     */
    void updateBackground(){
        int imageRes, type;

        imageRes = -1;
        ContentPagingManager.Bookmark bookmark = mediaSources.getBookmark(mediaSources.getBookmarkIndex());
        if(bookmark != null) {
            type = bookmark.type;
            // Types without an image here keep imageRes at -1 and clear the background, unless a DLNA
            // logo loads.
            switch(type) {
                case 1: // SMB
                    imageRes = R.drawable.headers_windows_hr;
                    break;
                case 7:
                case 3: // web
                    imageRes = R.drawable.headers_web_hr;
                    break;
                case 4: // DLNA
                    imageRes = R.drawable.headers_dlna_hr;
                    break;
                case 5: // NFS
                    imageRes = R.drawable.headers_nfs_hr;
                    break;
            }
            Drawable image = null;
            // For a DLNA bookmark, a logo stored in app-private files under dlna_logo_id_ followed
            // by the group id is tried first; if opening it throws, image stays null and the
            // bundled DLNA image is used.
            if(type == 4) {
                FileInputStream fis;
                try {
                    fis = getActivity().openFileInput("dlna_logo_id_" + bookmark.groupId);
                    Bitmap loadedBitmap = BitmapFactory.decodeStream(fis);
                    image = new BitmapDrawable(loadedBitmap);
                } catch (Exception e) {
                }
            }
            if(image == null && imageRes >= 0)
                image = getResources().getDrawable(imageRes);
            if(image != null) {
                // The image is layered over a solid background colour and inset 1520 px from the
                // left, 680 px from the top and 50 px from the right and bottom, which places it
                // in the lower right area of the window.
                Drawable[] d = new Drawable[2];
                d[0] = new ColorDrawable(getResources().getColor(R.color.atv_bg));
                d[1] = image;
                LayerDrawable layerDrawable = new LayerDrawable(d);
                layerDrawable.setLayerInset(1, 1520, 680, 50, 50);
                backgroundManager.setDrawable(layerDrawable);

            } else {
                backgroundManager.setDrawable(null);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        int pos;
        if(requestCode == 103) {
            // The search result code is the position to select; a negative code means nothing was
            // chosen.
            if(resultCode >= 0) {
                if(currentFragment != null)
                    currentFragment.setSelectedIndex(resultCode);
                startHeadersTransition(false);
            }
        }
        // Result codes from an activity started with request 101 act on the browse page's selected
        // position: 101 opens it again, 105 opens it with resume, 102 plays the folder as a
        // playlist, and 103 and 104 store completion as 100 or 0 before reloading completions.
        if(requestCode == 101) {
            if(currentFragment == null)
                return;
            pos = currentFragment.getSelectedIndex();
            switch (resultCode) {
                case 101:
                    // The result code becomes the next request code, so a reopen with 101 returns
                    // to this branch again, while a request of 105 only reaches the shared steps
                    // at the end.
                    openItem(pos, resultCode, false);
                    break;
                case 102:
                    openPlaylist(pos);
                    break;
                case 103:
                    mediaSources.saveCompletion(pos, 100);
                    mediaSources.loadCompletions();
                    break;
                case 104:
                    mediaSources.saveCompletion(pos, 0);
                    mediaSources.loadCompletions();
                    break;
                case 105:
                    openItem(pos, resultCode, true);
                    break;
            }
        }
        if(requestCode == 104) {
            if (Build.VERSION.SDK_INT >= 30) {
                if (isManageStorageGranted()) {
                    Log.i("VimuHDFragment", "Manage permission granted");
                } else {
                    Log.w("VimuHDFragment", "Manage permission denied");
                }
            }
        }
        if(mediaSources != null)
            mediaSources.loadCompletions();
        if(currentFragment != null)
            currentFragment.scrollToSelected();
    }

    /**
     * Starts a viewer for an entry of the current folder. Playlists go to PlaylistManagerActivity
     * without a result, photos (mediaType 4) go to PhotoPlayerActivity, and everything else goes
     * to PlayerActivity; the last two use returnCode as the request code.
     */
    public void openItem(int adapterPosition, int returnCode, boolean needsResume) {
        String path;
        FileIndex.FileEntry entry;
        Intent intent;
        Uri itemUri;

        try {
            // If the browse page is missing or cannot report a path, an empty path is used for the
            // watchedpath extra.
            path = currentFragment.getCurrentPath();
        } catch(Exception e) {
            e.printStackTrace();
            path = "";
        }
        entry = mediaSources.getCurrentFolder().getEntry(adapterPosition);

        itemUri = mediaSources.resolveUri(entry);

        if(mediaSources.getCurrentFolder().isPlaylist(entry)) {
            intent = new Intent(getActivity(), PlaylistManagerActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(itemUri);
            startActivity(intent);
        } else {
            if(entry.mediaType == 4) {
                intent = new Intent(getActivity(), PhotoPlayerActivity.class);

                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(itemUri);
                startActivityForResult(intent, returnCode);

            } else {
                intent = new Intent(getActivity(), PlayerActivity.class);

                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(itemUri);
                // Extras pass the content type when known, the entry name as forcename for entry
                // types 4 and 6, the name and folder as watchedname and watchedpath, the resume
                // flag, and a subtitle path when the entry has one.
                if(entry.contentType != null)
                    intent.putExtra("contenttype", entry.contentType);
                if(entry.type == 4 || entry.type == 6) {
                    intent.putExtra("forcename", entry.name);
                }
                intent.putExtra("watchedname", entry.name);
                intent.putExtra("watchedpath", path);
                intent.putExtra("needresume", needsResume);
                if(entry.subtitlePath != null)
                    intent.putExtra("forcedsrt", entry.subtitlePath);
                startActivityForResult(intent, returnCode);
            }
        }
        // The fade transition applies to whichever activity was just started.
        getActivity().overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getProgressBarManager().disableProgressBar();
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        prefs.registerOnSharedPreferenceChangeListener(this);

        setupBrowseUi();

        setupRowsAdapter();

        rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter()) ;
        setAdapter(rowsAdapter);

        // Headers load 200 ms later on this thread's looper, and then the entrance transition
        // prepared in setupRowsAdapter starts.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadHeaders(null);
                startEntranceTransition();
            }
        }, 200);

        getMainFragmentRegistry().registerFragment(PageRow.class, new RowFragmentFactory(backgroundManager));

        // Called for its side effect of creating the shared thumbnail cache, which onDestroy
        // releases.
        ThumbnailCache.getInstance(getActivity().getApplicationContext());

        // Mount and eject use separate filters with the file data scheme, matching the file URI
        // that the receiver strips; the same receiver is registered for both.
        mountReceiver = new MountReceiver();
        mountFilter = new IntentFilter();
        mountFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        ejectFilter = new IntentFilter();
        ejectFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        mountFilter.addDataScheme("file");
        ejectFilter.addDataScheme("file");

        // A registration failure is printed and ignored, and the headers then refresh only through
        // the other reload triggers.
        try {
            getActivity().registerReceiver(mountReceiver, mountFilter);
            getActivity().registerReceiver(mountReceiver, ejectFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        try {
            getActivity().unregisterReceiver(mountReceiver);
        } catch (Exception e){
            Log.d("VimuHDFragment",e.getLocalizedMessage());
        }
        try {
            mediaSources.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        backgroundManager.release();
        backgroundManager = null;
        try {
            getActivity().getApplicationContext().unbindService(upnpConnection);
        } catch (Exception e) {
        }
        upnpConnection = null;
        ThumbnailCache.release();
    }

    @Override
    public void onPause() {

        super.onPause();
        if(mediaSources != null)
            mediaSources.setPaused(true);
        Log.d("VimuHDFragment", "Saving current tabindex: " + selectedIndex);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putInt("tabindex", selectedIndex);
        prefEditor.commit();
        if(mediaSources != null)
            mediaSources.saveState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("VimuHDFragment", "Permission Granted, Now you can use local drive .");
                    Handler h = new Handler(Looper.getMainLooper());
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                loadHeaders(null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 1500);
                } else {
                    Log.i("VimuHDFragment", "Permission Denied, You cannot use local drive .");
                    Toast.makeText(getActivity(),R.string.need_read_permission,Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mediaSources != null)
            mediaSources.setPaused(false);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        boolean reloadRows = false;
        if(key.equals("smb_shares")) {
            reloadRows = true;
            Toast.makeText(getActivity(),R.string.edit_bookmark_tip, Toast.LENGTH_LONG).show();
        }
        if(key.equals("show_sdcard")) {
            reloadRows = true;
        }
        if(reloadRows) {
            if (stopped) {
                scheduleReload();
            } else {
                Handler h = new Handler(Looper.getMainLooper());
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadHeaders(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 1500);
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        stopped = false;
        getActivity().getApplicationContext().bindService(new Intent(getActivity().getApplicationContext(),
                        GTVUPnPServiceImpl.class),
                upnpConnection, Context.BIND_AUTO_CREATE);
        if(mediaScanner == null) {
            mediaScanner = new MediaStoreScanner(getActivity().getApplicationContext());
            if (upnpService != null)
                mediaScanner.setUpnpBrowser(upnpService);
        }
        if(pendingReload) {
            pendingReload = false;
            loadHeaders(null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
        try {
            mediaScanner.stop();
        } catch (Exception e) {
        }
        mediaScanner = null;
    }

    /**
     * Builds a playlist from the current folder, hands it to the media proxy service, and then
     * opens the photo viewer or the playlist manager on it.
     */
    public void openPlaylist(int clickedPosition) {
        ServiceConnection playlistConnection;
        String path;
        FileIndex.FileEntry current, entry;
        int i, startIndex;
        boolean imagePlaylist;

        try {
            path = currentFragment.getCurrentPath();
        } catch(Exception e) {
            e.printStackTrace();
            path = "";
        }
        try {
            FileIndex folderIndex = mediaSources.getCurrentFolder();
            current = folderIndex.getEntry(clickedPosition);
            // A position with no entry does nothing.
            if(current == null)
                return;
            // The clicked entry decides the kind: an image (mediaType 4) collects only images, and
            // anything else collects only mediaType 1 and 2 entries. Hidden entries are always
            // left out.
            imagePlaylist = (current.mediaType == 4);


            final Playlist playlist = new Playlist("Files", "", "");
            startIndex = 0;
            int j = 0;
            // j counts the collected items, so startIndex is the clicked entry's place within the
            // playlist. For example, entries [video, image, hidden video, video] with position 3
            // clicked give two items and startIndex 1. A clicked entry that is not collected
            // leaves startIndex at 0.
            for (i = 0; i < folderIndex.getCount(); i++) {
                entry = folderIndex.getEntry(i);
                if(!entry.hidden && (imagePlaylist && (entry.mediaType == 4) || !imagePlaylist && (entry.mediaType == 1 || entry.mediaType == 2) ) ) {
                    if(i == clickedPosition)
                        startIndex = j;
                    playlist.addItem(
                            entry.type == 4?entry.name:null,
                            entry.name,
                            mediaSources.resolveUri(entry),
                            entry.contentType,
                            entry.name,
                            path,
                            null,
                            null);
                    j++;
                }

            }
            // An empty playlist ends here without binding the service.
            if(playlist.getItemCount() == 0)
                return;

            final int startIndex2 = startIndex;

            // Initiate the service connection and start playing playlist.
            playlistConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name,
                                               IBinder binder) {
                    MediaProxyService svc = ((MediaProxyService.LocalBinder)
                            binder).getService();
                    if(svc == null) {
                        Log.e("VimuHDFragment", "Error accessing Playlist service");
                        return;
                    }
                    // Without a playlist controller, the service is unbound and nothing is opened.
                    if(svc.getPlaylistController() == null) {
                        getActivity().getApplicationContext().unbindService(this);
                        Log.e("VimuHDFragment", "No playlist manager in service");
                        return;
                    }
                    svc.getPlaylistController().setPlaylist(playlist);
                    getActivity().getApplicationContext().unbindService(this);
                    Intent intent;
                    if(imagePlaylist)
                        intent = new Intent(getActivity(), PhotoPlayerActivity.class);
                    else
                        intent = new Intent(getActivity(), PlaylistManagerActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("pls://"));
                    if(startIndex2 > 0) {
                        intent.putExtra("startindex", startIndex2);
                        Log.d("VimuHDFragment", "Put extra index: " + startIndex2);
                    }
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                }
            };

            getActivity().getApplicationContext().bindService(new Intent(
                            getActivity(), MediaProxyService.class),
                    playlistConnection, Context.BIND_AUTO_CREATE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Options page shown for header 10004. It holds one card row laid out two rows high, whose
     * cards come from a raw JSON resource; card ids pick the layout, sort, diagnostics or
     * preferences action.
     */
    public static class SettingsFragment extends RowsFragment implements ImageCardPresenter.OnCardClickListener {
        private final ArrayObjectAdapter rowsAdapter;

        private CardItem sortItem = null;
        private CardItem layoutItem = null;
        private SharedPreferences prefs = null;

        public SettingsFragment() {
            ListRowPresenter rowPresenter = new ListRowPresenter();
            rowPresenter.setNumRows(2);
            rowsAdapter = new ArrayObjectAdapter(rowPresenter);
            setAdapter(rowsAdapter);
        }

        /**
         * Wraps the option cards in an OptionsRow, using a branded card presenter that reports
         * clicks to this fragment.
         */
        private ListRow buildRows(final OptionsDefinition opts) {

            ListRow row;

            BrandedCardPresenter presenter =
                    new BrandedCardPresenter(getActivity(),
                            this);
            ArrayObjectAdapter listRowAdapter =
                    new ArrayObjectAdapter(presenter);
            for(CardItem p : opts.getItems())
                listRowAdapter.add(p);
            HeaderItem header =
                    new HeaderItem(opts.getTitle());

            row = new OptionsRow(header, listRowAdapter, opts);

            return row;
        }

        private void loadOptions() {
            // Returns early when the fragment is detached, because the rest reads resources and
            // notifies the fragment host.
            if(!isAdded())
                return;
            InputStream is = getResources().openRawResource(R.raw.vimu_options);
            String json = TextResources.readStream(is);
            OptionsDefinition opts = new Gson().fromJson(json, OptionsDefinition.class);
            int cardId;
            // Keeps the layout (-1) and sort (-2) cards so updateLabels can relabel them, and
            // gives cards -3 and -4 localised labels; other ids keep the labels from the JSON.
            for(CardItem p : opts.getItems()) {
                cardId = p.getId();
                switch(cardId) {
                    case -1:
                        layoutItem = p;
                        continue;
                    case -2:
                        sortItem = p;
                        continue;
                    case -3:
                        p.setLabel(getResources().getString(R.string.action_settings));
                        continue;
                    case -4:
                        p.setLabel(getResources().getString(R.string.action_diag));
                        continue;
                }

            }
            opts.setTitle(getResources().getString(R.string.action_options));
            rowsAdapter.add(buildRows(opts));
            // Tells the hosting browse fragment that the page's data is ready, and then fills in
            // the current choices.
            getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
            updateLabels();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After 200 ms the options load and, if the fragment is still attached, the
                    // background becomes the server image, inset the same way as the browse
                    // backgrounds.
                    loadOptions();
                    if(isAdded()) {
                        Drawable[] d = new Drawable[2];
                        d[0] = new ColorDrawable(getResources().getColor(R.color.atv_bg));
                        d[1] = ResourcesCompat.getDrawable(getResources(), R.drawable.vimu_server, null);
                        LayerDrawable layerDrawable = new LayerDrawable(d);
                        layerDrawable.setLayerInset(1, 1520, 680, 50, 50);
                        BackgroundManager.getInstance(getActivity()).setDrawable(layerDrawable);
                    }
                }
            }, 200);

            // Turns off the parent's search icon; the cast requires the parent fragment to be a
            // VimuHDFragment.
            VimuHDFragment parent = (VimuHDFragment) getParentFragment();
            parent.setSearchAction(false);
        }

        void updateLabels() {
            // Appends the current choices to the layout and sort card labels. sort_type values 1
            // to 6 map to their own strings, and any other value reads as name ascending.
            int sortType = prefs.getInt("sort_type", 0);
            int sortLabel, layoutLabel;

            switch(sortType) {
                case 1:
                    sortLabel = R.string.sort_name_des;
                    break;
                case 2:
                    sortLabel = R.string.sort_size_asc;
                    break;
                case 3:
                    sortLabel = R.string.sort_size_des;
                    break;
                case 4:
                    sortLabel = R.string.sort_date_asc;
                    break;
                case 5:
                    sortLabel = R.string.sort_date_des;
                    break;
                case 6:
                    sortLabel = R.string.sort_rand;
                    break;
                default:
                    sortLabel = R.string.sort_name_asc;
                    break;
            }

            // hd_layout values list and double_list have their own strings; anything else,
            // including unset, reads as grid.
            String browseLayout = prefs.getString("hd_layout", "");
            if (browseLayout.equals("list"))
                layoutLabel = R.string.layout_type_list;
            else if (browseLayout.equals("double_list"))
                layoutLabel = R.string.layout_type_doublelist;
            else
                layoutLabel = R.string.layout_type_grid;

            if(layoutItem != null)
                layoutItem.setLabel(getResources().getString(R.string.layout_type) + " " +
                                getResources().getString(layoutLabel));
            if(sortItem != null)
                sortItem.setLabel(getResources().getString(R.string.sort_order) + " " +
                        getResources().getString(sortLabel));
            // Signals a change over positions 0 to 2 so the relabelled cards are rebound.
            rowsAdapter.notifyArrayItemRangeChanged(0, 3);
        }

        public void saveLayout(String layout) {
            // Commits the layout under hd_layout synchronously and then refreshes the labels.
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putString("hd_layout", layout);
            prefEditor.commit();
            updateLabels();
        }

        public void showLayoutDialog() {
            Resources rsc = getResources();
            final CharSequence[] items = {
                    rsc.getString(R.string.layout_type_grid),
                    rsc.getString(R.string.layout_type_list),
                    rsc.getString(R.string.layout_type_doublelist)};
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(rsc.getString(R.string.layout_type));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    String layout;
                    // Dialog positions 0, 1 and 2 map to grid, list and double_list, the same
                    // strings updateLabels recognises.
                    switch(item) {
                        case 0:
                            layout = "grid";
                            break;
                        case 1:
                            layout = "list";
                            break;
                        case 2:
                            layout = "double_list";
                            break;
                        default:
                            layout = "grid";
                            break;
                    }
                    saveLayout(layout);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }

        public void saveSortType(int index) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putInt("sort_type", index);
            prefEditor.commit();
            updateLabels();
        }

        public void showSortDialog() {
            Resources rsc = getResources();
            final CharSequence[] items = {
                    rsc.getString(R.string.sort_name_asc),
                    rsc.getString(R.string.sort_name_des),
                    rsc.getString(R.string.sort_size_asc),
                    rsc.getString(R.string.sort_size_des),
                    rsc.getString(R.string.sort_date_asc),
                    rsc.getString(R.string.sort_date_des),
                    rsc.getString(R.string.sort_rand)};
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(rsc.getString(R.string.sort_type));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    int index;
                    // The chosen position is stored unchanged, so the dialog order has to match
                    // the sort_type cases in updateLabels; for example, position 4 stores 4, which
                    // is shown as date ascending.
                    switch(item) {
                        case 0:
                            index = 0;
                            break;
                        case 1:
                            index = 1;
                            break;
                        case 2:
                            index = 2;
                            break;
                        case 3:
                            index = 3;
                            break;
                        case 4:
                            index = 4;
                            break;
                        case 5:
                            index = 5;
                            break;
                        case 6:
                            index = 6;
                            break;
                        default:
                            index = 0;
                            break;
                    }
                    saveSortType(index);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }

        void showDiagnostics() {
            DiagnosticsDialog dlg = new DiagnosticsDialog(getActivity());
            dlg.show();

        }

        void openPreferences() {
            Intent i = new Intent(getActivity(), PreferencesActivity.class);
            startActivity(i);

        }

        @Override
        public void onItemClick(int id) {
            switch (id) {
                case -1:
                    showLayoutDialog();
                    break;
                case -2:
                    showSortDialog();
                    break;
                case -4:
                    showDiagnostics();
                    break;
                default:
                    openPreferences();
                    break;

            }
        }

    }

    /**
     * Retrieves saved SMB shares as JSONArray.
     */
    JSONArray loadSmbShares() {

        JSONArray arr = new JSONArray();
        // An unset or empty smb_shares value, or one that fails to parse, yields an empty array.
        if(!prefs.getString("smb_shares","").equals("")) {
            try {
                arr = new JSONArray(prefs.getString("smb_shares",""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return arr;
    }

    /**
     * Schedules full reload for the next start, used while the fragment is stopped.
     */
    public void scheduleReload() {
        pendingReload = true;
    }

    /**
     * Retrieves local service object connected to discovery provider.
     */
    UpnpBrowser getUpnpService() {
        return upnpService;
    }

    /**
     * Handles the 'Back' button: exits when pressed twice within 3 seconds.
     */
    public void onBackPressedExit() {
        // A browse page whose goBack returns true consumes the press, so the exit check runs only
        // when there is no browse page or goBack returns false.
        if(currentFragment != null) {
            if(currentFragment.goBack()) {
                return;
            }
        }
        // A press more than 3000 ms after the last one (or the first press) only shows the toast.
        // Every press restarts the window.
        long currentTime = System.currentTimeMillis();
        long timeDiff = currentTime - lastBackPressTime;
        Activity activity = getActivity();
        // For example, presses at 10000 ms and 12500 ms differ by 2500, so the second press
        // finishes the activity; a gap of 3001 ms would only show the toast again.
        if(timeDiff > 3000) {
            Toast.makeText(activity, R.string.sure_to_exit, Toast.LENGTH_SHORT).show();
        } else {
            activity.finish();
        }
        lastBackPressTime = currentTime;
    }
}
