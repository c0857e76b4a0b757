/*
 * Shows network sources in a Leanback rows screen and lets the user add, edit, delete or reindex
 * saved shares. Rows come from the parent fragment's UPnP service, from SMB servers found by
 * listing domains and by an mDNS callback, from fixed "add" tiles, and from a JSON list of saved
 * shares kept under the "smb_shares" preference. onCreate loads the shares and registers a
 * preference listener, then after 500 ms startDiscovery builds the rows and starts the searches,
 * which append servers to the shared smbRow adapter on the main thread. Saving or deleting a share
 * rewrites the preference, and the listener reloads the list and rebuilds every row.
 */
package net.dramezo.vimuhd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.RowsFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import app.filesystem.SmbDiscovery;
import app.filesystem.SmbFileSystem;
import app.mediastore.MediaDatabaseHelper;
import app.share.NfsEditDialog;
import app.share.SmbEditDialog;
import app.share.WebDavEditDialog;
import servers.ServerLogoGuesser;
import app.ui.HeaderPresenter;

import java.util.ArrayList;

import net.dramezo.videoplayer.PlayerActivity;

import org.json.JSONArray;
import org.json.JSONException;

/*
 * A fragment containing a list of rows with different media discovery plugins
 * Supported protocols are dlna, smb, nfs, webdav
 */
public class DiscoveryFragment extends RowsFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        SmbDiscovery.ResolvedCallback {

    /**
     * Log tag shared by the discovery and startup messages.
     */
    private static String DISCOVERY_TAG = "Discovery fragment";

    /**
     * Created in startDiscovery from the parent's UPnP service; its adapter becomes the DLNA row,
     * so it must exist before buildRows for that row to appear.
     */
    private net.dramezo.explorer.upnp.DeviceDiscoveryPresenter upnpManager;
    /**
     * Started in startDiscovery with this fragment as its resolve callback and stopped in
     * onDestroy.
     */
    private SmbDiscovery mdnsDiscovery;
    /**
     * Collects the server names found by discoverServers; a new list is made on each call.
     */
    private ArrayList<String> smbServers;
    ArrayObjectAdapter smbRow;
    /**
     * Holds the same adapter object that upnpManager returns, so devices it adds show up in the
     * DLNA row.
     */
    ArrayObjectAdapter dlnaRow;
    /**
     * Stays null until attachWindowBackground runs; the selection listener calls it on every focus
     * change.
     */
    BackgroundManager backgroundManager = null;

    Drawable defaultBackground;
    /**
     * Full-screen image shown while an SMB tile is focused.
     */
    Drawable smbBackground;

    /**
     * Parsed "smb_shares" list; each entry is an array with the name at element 0, an optional
     * type at element 5 and an optional id at element 6.
     */
    private JSONArray shares;
    private SharedPreferences prefs = null;
    /**
     * Set in onCreate when the saved list is empty at creation time.
     */
    private boolean noSharesYet = false;

    private void initBackground() {
        // Prepare background manager
        attachWindowBackground();
    }

    /**
     * Builds up to four rows in this order: DLNA (only when upnpManager exists), SMB, the fixed
     * add/open tiles, and the saved bookmarks. The whole adapter is replaced each time, so it also
     * serves as the refresh after the share list changes.
     */
    private void buildRows() {
        DiscoveryItem obj;
        ArrayObjectAdapter discoveryRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());

        DiscoveryPresenter dPresenter = new DiscoveryPresenter();
        if (upnpManager != null) {
            dlnaRow = upnpManager.getAdapter();
            // The header id is one less than the number of rows added so far, so here it is -1,
            // and the SMB header gets 0 with a DLNA row or -1 without one.
            HeaderPresenter.HeaderItem dlnaHeader = new HeaderPresenter.HeaderItem(
                    discoveryRowsAdapter.size() - 1, getResources().getString(R.string.disc_upnpdlna), -1, R.drawable.headers_dlna);
            discoveryRowsAdapter.add(new ListRow(dlnaHeader, dlnaRow));

        }

        // smbRow is kept in a field because discovery results are appended to it after the rows
        // are shown. It starts with only the "add SMB share" tile, and a rebuild keeps it with
        // the servers found so far.
        if (smbRow == null) smbRow = new ArrayObjectAdapter(dPresenter);
        HeaderPresenter.HeaderItem smbHeader = new HeaderPresenter.HeaderItem(
                discoveryRowsAdapter.size() - 1, getResources().getString(R.string.disc_smb), -1, R.drawable.headers_windows);
        // The add tile goes in only when the adapter is empty, so a rebuild does not add a second
        // copy in front of discovered servers.
        if (smbRow.size() == 0) smbRow.add(new DiscoveryItem(getResources().getString(R.string.disc_smb_man), "//newsmb//", "", getActivity().getResources().getDrawable(R.drawable.headers_windows)));
        discoveryRowsAdapter.add(new ListRow(smbHeader, smbRow));

        // A new adapter each rebuild, holding the three fixed tiles whose marker paths the click
        // listener matches.
        ArrayObjectAdapter otherRowsAdapter = new ArrayObjectAdapter(dPresenter);

        HeaderPresenter.HeaderItem webHeader = new HeaderPresenter.HeaderItem(
                discoveryRowsAdapter.size() - 1, getResources().getString(R.string.disc_others), -1, R.drawable.headers_web);
        otherRowsAdapter.add(new DiscoveryItem(getResources().getString(R.string.disc_add_nfs), "//newnfs//", "", getActivity().getResources().getDrawable(R.drawable.headers_nfs)));
        otherRowsAdapter.add(new DiscoveryItem(getResources().getString(R.string.disc_add_webdav), "//newwdav//", "", getActivity().getResources().getDrawable(R.drawable.headers_web)));
        otherRowsAdapter.add(new DiscoveryItem(getResources().getString(R.string.disc_open_url), "//newurl//", "", getActivity().getResources().getDrawable(R.drawable.headers_web)));

        discoveryRowsAdapter.add(new ListRow(webHeader, otherRowsAdapter));

        // Now add saved shares from preferences
        ArrayObjectAdapter mediaRowsAdapter = new ArrayObjectAdapter(dPresenter);
        // Media part
        HeaderPresenter.HeaderItem mediaHeader = new HeaderPresenter.HeaderItem(
                discoveryRowsAdapter.size() - 1, getResources().getString(R.string.disc_bookmarks), -1, R.drawable.headers_network);
        int logoId;

        // Each tile's path carries the share's position i, so a click can find the entry again; an
        // entry that fails to parse is skipped but later entries still use their own position.
        for (int i = 0; i < shares.length(); i++) {
            try {
                JSONArray share = shares.getJSONArray(i);
                String smbName = share.getString(0);
                // Entries with fewer than six elements have no type and count as SMB.
                int type = 1;

                try {
                    type = share.getInt(5);
                } catch (JSONException ex) {
                    //do nothing
                }

                // Type codes pick the icon: 1 SMB, 3 and 7 WebDAV, 4 DLNA, 5 NFS.
                switch (type) {
                    case 1: {
                        obj = new DiscoveryItem(smbName, "//edit//" + i, "", getActivity().getResources().getDrawable(R.drawable.headers_windows));
                        break;
                    }

                    case 3:
                    case 7:
                        obj = new DiscoveryItem(smbName, "//edit//" + i, "", getActivity().getResources().getDrawable(R.drawable.headers_web));
                        break;

                    case 4:
                        int resId = R.drawable.headers_dlna;
                        logoId = -1;
                        try {
                            // For DLNA bookmarks element 6 becomes the item's logoId, which the
                            // presenter uses to look for a stored logo file; without it the id
                            // stays -1 and the plain icon is shown.
                            logoId = share.getInt(6);
                        } catch (JSONException ex) {
                        }

                        obj = new DiscoveryItem(smbName, "//edit//" + i, "", getActivity().getResources().getDrawable(resId), logoId);
                        break;

                    case 5:
                        obj = new DiscoveryItem(smbName, "//edit//" + i, "", getActivity().getResources().getDrawable(R.drawable.headers_nfs));
                        break;

                    default:
                        // unknown share type: -1 is not a valid resource id
                        obj = new DiscoveryItem(smbName, "//edit//" + i, "", getActivity().getResources().getDrawable(-1));
                        break;
                }

                mediaRowsAdapter.add(obj);

            } catch (JSONException e) {
                // A broken entry is logged and left out of the row.
                e.printStackTrace();
            }
        }
        discoveryRowsAdapter.add(new ListRow(mediaHeader, mediaRowsAdapter));

        // Display row adapter
        setAdapter(discoveryRowsAdapter);
    }

    /* Reindex the media group linked to this share */
    private void refreshIndex(int index) {
        // Element 6 of the share entry holds the media group id; a short entry or a parse error
        // means there is nothing to reindex.
        int mediaId;

        try {
            if (shares.getJSONArray(index).length() > 6) {
                mediaId = shares.getJSONArray(index).getInt(6);
            } else {
                mediaId = -1;
            }
        } catch (JSONException ex) {
            mediaId = -1;
            ex.printStackTrace();
        }

        if (mediaId == -1) {
            return;
        }


        // Re-enables indexing for that media group; with an id of -1 the method returned above and
        // the database is not touched.
        new MediaDatabaseHelper(getActivity().getApplicationContext()).enableIndex(mediaId);

    }

    /**
     * Binds the Leanback background to the activity window; a failure is logged and the fragment
     * goes on without it.
     */
    private void attachWindowBackground() {
        try {
            backgroundManager = BackgroundManager.getInstance(getActivity());
            backgroundManager.attach(getActivity().getWindow());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void bindListeners() {
        setOnItemViewClickedListener(createItemClickedListener());
        setOnItemViewSelectedListener(createItemSelectedListener());
    }

    public void showNewNfsDialog() {
        new NfsEditDialog(getActivity()).show();
    }

    public void showNewSmbDialog() {
        new SmbEditDialog(getActivity()).show();
    }

    public void showSmbShareDialog(String uri, String shareName) {
        new SmbEditDialog(getActivity(), uri, shareName).show();
    }

    public void showNewWebdavDialog() {
        new WebDavEditDialog(getActivity()).show();
    }

    /**
     * Decides by share type which editor opens, or removes the entry at smb_index. Types and media
     * group ids are read for every entry first, with type 1 for entries shorter than six elements
     * and -1 for entries shorter than seven, and smb_index must be a valid position in shares.
     */
    public void handleShareAction(int smb_index, boolean isDelete) {
        int[] shareTypes = new int[shares.length()];
        int[] mediaGroups = new int[shares.length()];


        for (int i = 0; i < shares.length(); i++) {
            try {
                JSONArray oldsmb = shares.getJSONArray(i);
                if (oldsmb.length() > 6) {
                    mediaGroups[i] = shares.getJSONArray(i).getInt(6);
                } else {
                    mediaGroups[i] = -1;
                }

                if (oldsmb.length() > 5) {
                    shareTypes[i] = shares.getJSONArray(i).getInt(5);
                } else {
                    shareTypes[i] = 1;
                }

            } catch (JSONException ex) {
                // A parse error on an entry makes it count as SMB.
                shareTypes[i] = 1;
            }
        }

        // Edit path: types 1, 3/7 and 5 open the matching dialog with the index; other types open
        // nothing.
        if (!isDelete) {
            Dialog dialog = null;

            if (shareTypes[smb_index] == 1) {
                dialog = new SmbEditDialog(getActivity(), smb_index);
            } else if (shareTypes[smb_index] == 3 || shareTypes[smb_index] == 7) {
                dialog = new WebDavEditDialog(getActivity(), smb_index);
            } else if (shareTypes[smb_index] == 4) {
                // DLNA bookmarks cannot be edited, so only a message is shown.
                Toast.makeText(getActivity(), R.string.upnp_no_edit, Toast.LENGTH_LONG).show();
            } else if (shareTypes[smb_index] == 5) {
                dialog = new NfsEditDialog(getActivity(), smb_index);
            }


            if (dialog != null) {
                dialog.show();
            }
        } else {
            // Delete path: copies every entry except smb_index in order, so for three shares and
            // index 1 the new list holds old entries 0 and 2.
            JSONArray newShares = new JSONArray();

            for (int i = 0; i < smb_index; i++) {
                try {
                    newShares.put(shares.getJSONArray(i));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            for (int i = smb_index + 1; i < shares.length(); i++) {
                try {
                    newShares.put(shares.getJSONArray(i));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            // Replaces the in-memory list before writing it, so shares and the stored string
            // match.
            shares = newShares;
            //apply new shares
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("smb_shares", shares.toString());
            // Writing the key notifies the registered listener, which reloads the list and
            // rebuilds the rows so the "//edit//" indices match the new positions.
            editor.commit();

            // Only a share that had a media group (id 0 or more) has its index dropped from the
            // media database.
            if (mediaGroups[smb_index] >= 0) {
                new MediaDatabaseHelper().deleteIndex(mediaGroups[smb_index]);
            }


        }
    }

    /**
     * Sends a click to a handler by the item's path: the fixed marker paths open the matching
     * "add" dialog, "//edit//N" opens an edit/delete/reindex menu for saved share N, any other
     * path is a discovered SMB server, and UPnP devices open a browser dialog.
     */
    protected OnItemViewClickedListener createItemClickedListener() {
        return new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                if (item instanceof DiscoveryItem) {
                    DiscoveryItem discoveryItem = (DiscoveryItem) item;

                    final String path = discoveryItem.path;
                    final String extra = discoveryItem.extra;

                    if (path.equals("//newsmb//")) {
                        showNewSmbDialog();
                    } else if (path.equals("//newnfs//")) {
                        showNewNfsDialog();
                    } else if (path.equals("//newwdav//")) {
                        showNewWebdavDialog();
                    } else if (path.equals("//newurl//")) {
                        showOpenUrlDialog();
                    } else if (path.contains("//edit//")) {
                        String indexString = path.substring("//edit//".length());
                        final int smb_index;
                        smb_index = Integer.parseInt(indexString);
                        if (smb_index >= 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                            builder.setTitle(discoveryItem.title);
                            // Menu positions map to actions: 0 edit, 1 delete, 2 reindex.
                            builder.setItems(new String[]{getResources().getString(R.string.context_edit_smb),
                                    getResources().getString(R.string.context_delete_smb),
                                    getResources().getString(R.string.context_refresh_index)},
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == 0) {
                                                handleShareAction(smb_index, false);
                                            } else if (which == 1) {
                                                handleShareAction(smb_index, true);
                                            } else if (which == 2) {
                                                refreshIndex(smb_index);
                                            }
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();


                        }

                    } else {
                        // Discovered servers carry the server path in path and a name in extra,
                        // which prefill a new SMB share dialog.
                        showSmbShareDialog(path, extra);
                    }
                } else if (item instanceof net.dramezo.explorer.upnp.UpnpBrowser.DeviceInfo) {
                    try {
                        // The device's udn, name and icon go to the browser dialog; any failure
                        // while opening it is logged.
                        net.dramezo.explorer.upnp.UpnpBrowser.DeviceInfo di = (net.dramezo.explorer.upnp.UpnpBrowser.DeviceInfo) item;
                        if (di != null) {
                            net.dramezo.explorer.upnp.UpnpBrowserDialog upnpDialog = new net.dramezo.explorer.upnp.UpnpBrowserDialog(getActivity());
                            upnpDialog.setDeviceId(di.udn);
                            upnpDialog.setDialogTitle(di.friendlyName);
                            upnpDialog.setLogo(di.icon);
                            upnpDialog.show();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * Picks the window background for the focused tile: the SMB image for the add-SMB tile and for
     * items whose path has no "//", a server logo when the UPnP device name maps to one, and the
     * default layered image otherwise.
     */
    protected OnItemViewSelectedListener createItemSelectedListener() {
        return new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {

                if (item instanceof DiscoveryItem) {
                    DiscoveryItem discoveryItem = (DiscoveryItem) item;
                    String path = discoveryItem.path;

                    // Discovered servers have no "//" in their path, unlike the marker and
                    // "//edit//" tiles, so they get the SMB background as well.
                    if (path.contains("//newsmb//") || !path.contains("//")) {
                        backgroundManager.setDrawable(smbBackground);
                        return;
                    }
                } else if (item instanceof net.dramezo.explorer.upnp.UpnpBrowser.DeviceInfo) {
                    net.dramezo.explorer.upnp.UpnpBrowser.DeviceInfo di = (net.dramezo.explorer.upnp.UpnpBrowser.DeviceInfo) item;
                    // The guess is taken from the friendly name; a null type or a negative logo id
                    // falls through to the default background.
                    String serverType = ServerLogoGuesser.guessServerType(di.friendlyName);
                    if (serverType != null) {
                        int guessLogoId = ServerLogoGuesser.guessLogoId(serverType);
                        if (guessLogoId >= 0) {
                            backgroundManager.setDrawable(ResourcesCompat.getDrawable(getResources(), guessLogoId, null));
                            return;
                        }

                    }
                }
                backgroundManager.setDrawable(defaultBackground);
            }
        };
    }

    /**
     * Always leaves shares non-null: a missing key gives an empty list, and text that fails to
     * parse leaves the empty list set on the line above.
     */
    public void loadShares() {
        shares = new JSONArray();
        String shares_str = prefs.getString("smb_shares", "");
        if (!shares_str.equals("")) {
            try {
                shares = new JSONArray(prefs.getString("smb_shares", ""));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Asks for a stream address in a one-line text field and opens it in the player.
     */
    public void showOpenUrlDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.open_live);
        builder.setMessage(R.string.live_url);

        final EditText input = new EditText(getActivity());
        input.setLines(1);
        builder.setView(input);

        String button_ok_str = getResources().getString(R.string.ok);
        String cancel_str = getResources().getString(R.string.cancel);

        builder.setPositiveButton(button_ok_str, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                // Empty input just closes the dialog; anything else is parsed as a Uri and sent
                // with ACTION_VIEW.
                if (value.length() > 0) {
                    Intent i = new Intent(getActivity(), PlayerActivity.class);
                    i.setAction(Intent.ACTION_VIEW);

                    i.setData(Uri.parse(value));
                    getActivity().startActivity(i);

                }
                dialog.cancel();
            }
        });
        builder.setNegativeButton(cancel_str, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                {
                    dialog.cancel();
                }
            }
        });


        builder.show();
    }

    /**
     * Runs an SMB listing off the main thread and posts each found server to the main thread,
     * where it is appended to smbRow after the tiles already there.
     */
    void discoverServers() {
        smbServers = new ArrayList<>();

        new AsyncTask<String, String, String[]>() {
            @Override
            protected String[] doInBackground(String... params) {
                // The names returned here are searched as domains for servers.
                String[] domains = SmbFileSystem.listServers();

                if (domains == null || domains.length == 0) {
                    // With no result, the two default workgroup names are searched instead.
                    domains = new String[]{"MSHOME", "WORKGROUP"};
                }

                try {
                    // An exception in any domain is caught outside the loop, so it also ends the
                    // search of the domains that follow.
                    for (String domain : domains) {
                        Log.d(DISCOVERY_TAG, "Looking in " + domain);
                        String[] servers = SmbFileSystem.listShares(domain);

                        if (servers != null) {
                            Log.d(DISCOVERY_TAG, "Found servers " + servers.length);
                            for (String server : servers) {
                                smbServers.add(server);

                                // Adapters are changed only on the main thread; the item shows "
                                // server (domain)" and keeps the server name as both path and
                                // extra.
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            DiscoveryItem smbItem = new DiscoveryItem("  " + server + " (" + domain + ")", server, server, getActivity().getResources().getDrawable(R.drawable.headers_windows));
                                            smbRow.add(smbItem);
                                            // Announces the one new item at the end of the row.
                                            smbRow.notifyArrayItemRangeChanged(smbRow.size() - 1, 1);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    }


                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(String[] result) {
            }
        }.execute("");


        new AsyncTask<String, String, String[]>() {
            @Override
            protected String[] doInBackground(String... params) {
                String[] res = null;
                Log.i(DISCOVERY_TAG, "Start mdns discover");
                return res;
            }

            @Override
            protected void onPostExecute(String[] result) {
            }
        }.execute("");


    }

    /**
     * Loads shares and builds the two backgrounds, attaches the window background, listens for
     * preference changes and binds the row listeners, then defers discovery by 500 ms. It also
     * turns off the parent's search action, which needs the parent fragment to be a
     * VimuHDFragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // Layer 0 fills with the background color and layer 1 is the server image.
        Drawable[] layers = new Drawable[2];
        layers[0] = new ColorDrawable(getResources().getColor(R.color.atv_bg));
        layers[1] = ResourcesCompat.getDrawable(getResources(), R.drawable.vimu_server, null);

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        // The insets are left 1520, top 680, right 50, bottom 50, so on 1920 by 1080 bounds the
        // image gets a 350 by 350 area in the lower right corner.
        layerDrawable.setLayerInset(1, 1520, 680, 50, 50);
        defaultBackground = layerDrawable;

        smbBackground = ResourcesCompat.getDrawable(getResources(), R.drawable.smb_server_bgr, null);

        // Must run before buildRows, which reads shares without a null check.
        loadShares();

        initBackground();

        // From here on any preference write reloads shares and rebuilds rows.
        prefs.registerOnSharedPreferenceChangeListener(this);

        bindListeners();

        if (shares.length() == 0) {
            noSharesYet = true;
        }

        (new Handler(android.os.Looper.getMainLooper())).postDelayed(
                new Runnable() {
                    // Runs on the main thread after the delay; any exception from startup is
                    // logged instead of thrown.
                    public void run() {
                        try {
                            startDiscovery();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                , 500);

        ((VimuHDFragment) getParentFragment()).setSearchAction(false);
    }

    /**
     * Undoes the registration from onCreate and stops the mDNS search if it was started.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
        if (mdnsDiscovery != null) {
            mdnsDiscovery.stop();
        }
    }

    /**
     * Needs the parent's UPnP service; without it nothing is built or started and false is
     * returned, so the rows stay empty.
     */
    boolean startDiscovery() {

        net.dramezo.explorer.upnp.UpnpBrowser helper = ((VimuHDFragment) getParentFragment()).getUpnpService();
        if (helper != null) {
            upnpManager = new net.dramezo.explorer.upnp.DeviceDiscoveryPresenter(getActivity().getApplicationContext(), helper, getView());
        } else {
            Log.e(DISCOVERY_TAG, "Helper not connected!!!!");
            return false;
        }

        mdnsDiscovery = new SmbDiscovery();

        // Rows, and so smbRow, exist before any search starts, so results always have an adapter
        // to go into.
        buildRows();

        // Called from the main-thread handler, so this block runs at once; it starts UPnP, mDNS
        // and the domain listing.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                upnpManager.startDiscovery();
                mdnsDiscovery.start(getActivity().getApplicationContext(), DiscoveryFragment.this);
                discoverServers();
            }
        });

        // Tells the hosting Leanback fragment that this page's data is ready to show.
        getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());

        return true;
    }

    /**
     * Resolve callback from the mDNS search; the item is built and added on the main looper
     * because the adapter must change on the main thread.
     */
    @Override
    public void onResolved(final String name, final String path) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // Skips results that arrive before any rows have been built.
                if (smbRow != null) {
                    DiscoveryItem smbItem = new DiscoveryItem("  " + name, name, path, getActivity().getResources().getDrawable(R.drawable.headers_windows));
                    smbRow.add(smbItem);
                    smbRow.notifyArrayItemRangeChanged(smbRow.size() - 1, 1);
                }
            }
        };
        mainHandler.post(myRunnable);
    }


    /**
     * Any key change, not only "smb_shares", reloads the list and rebuilds every row.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        loadShares();

        buildRows();
    }


    /**
     * Binds DiscoveryItem objects to the discovery_item layout, using a stored logo file when one
     * exists and the item's icon otherwise.
     */
    private class DiscoveryPresenter extends Presenter {

        /**
         * Shared by all holders and overwritten on each create and bind, so they point at whatever
         * view was handled last.
         */
        private ImageView iconView;
        private TextView titleView;

        @Override
        public void onBindViewHolder(Presenter.ViewHolder vh, Object item) {
            // The views of this holder, not of the last one created.
            titleView = (TextView) vh.view.findViewById(R.id.discovery_item_text);
            iconView = (ImageView) vh.view.findViewById(R.id.discovery_item_img);

            titleView.setText(((DiscoveryItem) item).title);
            int id = ((DiscoveryItem) item).logoId;
            // Only items with a logo id of 0 or more look for a file "dlna_logo_id_N" in
            // app-private storage; any error falls back to the icon.
            if (id >= 0) {
                try {
                    Bitmap bmp = BitmapFactory.decodeStream(vh.view.getContext().openFileInput("dlna_logo_id_" + id));
                    iconView.setImageBitmap(bmp);
                    return;
                } catch (Exception ex) {
                    //do nothing here;
                }
            }

            // Used for every item without a loaded logo file, which covers all non-DLNA tiles.
            iconView.setImageDrawable(((DiscoveryItem) item).icon);

        }

        @Override
        public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; the row lays the view out when the holder is attached.
            View v = inflater.inflate(R.layout.discovery_item, null);

            titleView = (TextView) v.findViewById(R.id.discovery_item_text);
            iconView = (ImageView) v.findViewById(R.id.discovery_item_img);

            return new Presenter.ViewHolder(v);
        }

        @Override
        public void onUnbindViewHolder(Presenter.ViewHolder vh) {
        }
    }

    /**
     * One tile's data; path doubles as the action key that the click and selection listeners
     * match.
     */
    public class DiscoveryItem {
        public String title;
        /**
         * Either a marker such as "//newsmb//", "//edit//N" for a saved share, or a discovered
         * server name or path.
         */
        public String path;
        /**
         * Passed with path as the share name when a discovered server is clicked; empty for the
         * fixed and saved tiles.
         */
        public String extra;
        Drawable icon;
        /**
         * -1 means there is no stored logo file, and the presenter shows icon.
         */
        int logoId;

        public DiscoveryItem(String title, String path, String extra, Drawable icon) {
            this.title = title;
            this.path = path;
            this.extra = extra;
            this.icon = icon;
            this.logoId = -1;
        }

        public DiscoveryItem(String title, String path, String extra, Drawable icon, int logoId) {
            this.title = title;
            this.path = path;
            this.extra = extra;
            this.icon = icon;
            this.logoId = logoId;
        }

    }
}
