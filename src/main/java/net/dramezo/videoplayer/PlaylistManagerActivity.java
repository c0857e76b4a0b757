/*
 * Plays a playlist one item at a time, launching PlayerActivity for each entry and acting on the
 * result code it returns. onCreate gets the playlist from one of three sources. A pls: URI reuses
 * whatever playlist the service's PlaylistController already holds; a filelist intent carries
 * parallel string lists; any other URI is loaded off the main thread by PlaylistLoader. New
 * playlists wait in pendingPlaylist until bindAndPlay binds MediaProxyService and hands them to
 * the controller. Each player result comes back through onActivityResult into bindAndPlay, which
 * moves the controller and starts the next player, or ends this activity when no item is chosen.
 */
package net.dramezo.videoplayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;

import app.filesystem.PlaylistLoader;
import net.dramezo.videoproxy.MediaProxyService;
import net.dramezo.vimuhd.R;
import playlist.Playlist;
import playlist.PlaylistController;

public class PlaylistManagerActivity extends Activity {
	
	/**
	 * Stays true until the playlist ends; it is saved as old, so a recreated activity knows not to
	 * start again.
	 */
	private boolean playlistRunning = true;
	/**
	 * A newly built playlist waiting for the service connection; it is handed to the controller
	 * once and then cleared.
	 */
	private Playlist pendingPlaylist = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Start position for the first launched item only; -1 means none.
	 */
	private int startFrom = -1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The player's result code selects the next item; the request code is not used.
		bindAndPlay(resultCode, data);
	}

	/**
	 * Each call binds the service anew, and every path of the connection callback unbinds it.
	 * Result codes: -1 starts at the current item, after an optional seek to the startindex extra;
	 * 1, 2 and 4 advance; 3 goes back; 0 and any other code leave the index at -1.
	 */
	private void bindAndPlay(final int resultCode, final Intent data) {

		Intent bindIntent = new Intent(this, MediaProxyService.class);

		final ServiceConnection connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className,
                                           IBinder binder) {
                MediaProxyService proxyService = ((MediaProxyService.LocalBinder) binder).getService();
                PlaylistController plsManager = proxyService.getPlaylistController();

                // Without a controller nothing can play, so the activity closes.
                if (plsManager == null) {
                    Log.e("DrameZoPlsActivity", "Manager is empty! Exit playlist playback");
                    finish();
                    unbindService(this);
                    return;
                }

                // A pending playlist replaces the controller's current one; without one, the
                // existing playlist is reused, which is how pls: URIs play.
                if (pendingPlaylist != null) {
                    plsManager.setPlaylist(pendingPlaylist);
                    pendingPlaylist = null;
                }

                Playlist playlist = plsManager.getPlaylist();

                int plsIndex = -1;
                if (resultCode != 0) {
                    if (playlist != null) {

                        if (resultCode == -1) {
                            int fromIndex = getIntent().getIntExtra(
                                    "startindex",
                                    0);
                            Log.d("DrameZoPlsActivity", "Read extra index: "
                                    + fromIndex);
                            // Only positive indexes seek; 0 keeps the controller's current
                            // position.
                            if (fromIndex > 0) {
                                plsManager.seek(fromIndex);
                            }
                            plsIndex = plsManager.current();
                        } else if (resultCode == 1 || resultCode == 2
                                || resultCode == 4) {
                            plsIndex = plsManager.next();
                        } else if (resultCode == 3) {
                            plsIndex = plsManager.previous();
                        }
                    }
                }

                Playlist.PlaylistItem item = null;

                if (playlist != null) {
                    item = playlist.getItem(plsIndex);
                }

                System.out.println("Run playlist item index: " + plsIndex);

                // With no item to play, the controller's playlist is cleared and this activity
                // finishes with the player's result code and data, passing them on to its own
                // caller.
                if (item == null) {

                    plsManager.setPlaylist(null);

                    setResult(resultCode, data);
                    finish();
                    overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                    playlistRunning = false;
                    unbindService(this);
                    return;
                }

                Uri uri = item.uri;
                String type = item.contentType;
                String name = item.name;
                String title = item.title;
                String watchedName = item.watchedName;
                String watchedPath = item.watchedPath;
                String subtitlePath = item.subtitlePath;
                String altSoundPath = item.altSoundPath;

                // The item fields were copied into locals above, so the launch below no longer
                // needs the binding.
                unbindService(this);

                if (title == null) {
                    title = name;
                }

                System.out.println("Run playlist item: " + title + " - "
                        + uri.toString());

                // For an untitled third item of ten this shows "Track #3" and "(3/10)"; the title
                // falls back to this only when name is also null.
                try {
                    Toast.makeText(
                            PlaylistManagerActivity.this,
                                    (title != null ?
                                                title : "Track #" + (plsIndex+1))
                                            + "\n(" + (plsIndex + 1)
                                            + "/" + playlist.getItemCount() + ")",
                            Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Intent newIntent = new Intent(PlaylistManagerActivity.this,
                        PlayerActivity.class);
                newIntent.setAction(android.content.Intent.ACTION_VIEW);
                newIntent.setData(uri);

                if (type != null)
                    newIntent.putExtra("contenttype", type);
                if (name != null)
                    newIntent.putExtra("forcename", name);

                // The playlist marker and both watched extras are set for every item, even when
                // the watched values are null.
                newIntent.putExtra("playlist", true);
                newIntent.putExtra("watchedname", watchedName);
                newIntent.putExtra("watchedpath", watchedPath);

                if (subtitlePath != null && !subtitlePath.equals("")) {
                    newIntent.putExtra("forcedsrt", subtitlePath);
                }

                if (altSoundPath != null && !altSoundPath.equals("")) {
                    newIntent.putExtra("extsound", altSoundPath);
                }

                // Playlist flag bits map to player extras: 1 forcedirect, 2 forcelive, 4
                // forceresume, the same bits set when the playlist was built.
                if ((playlist.getFlags() & 1) != 0) {
                    newIntent.putExtra("forcedirect", true);
                }
                if ((playlist.getFlags() & 2) != 0) {
                    newIntent.putExtra("forcelive", true);
                }
                if ((playlist.getFlags() & 4) != 0) {
                    newIntent.putExtra("forceresume", true);
                }
                String[] headers = playlist.getHeaders();
                if (headers != null) {
                    newIntent.putExtra("headers", headers);
                }

                // The first item launched consumes startFrom, which is then reset so later items
                // start normally.
                if (startFrom >= 0) {
                    newIntent.putExtra("startfrom", startFrom);
                    startFrom = -1;
                }

                // Started for result, so the player's exit code returns to onActivityResult.
                PlaylistManagerActivity.this
                        .startActivityForResult(newIntent, 0);
                overridePendingTransition(R.anim.fadein, 0);
            }

            public void onServiceDisconnected(ComponentName className) {
                            }
        };
		bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);
	}

    /**
     * Builds a playlist from the asusfilelist URL list, with optional parallel name, subtitle and
     * alternate sound lists; an empty or missing URL list closes the activity.
     */
    private void buildPlaylistFromFilelist(Intent i) {
        ArrayList<String> urls = i.getStringArrayListExtra(
                "asusfilelist");

        if (urls == null) {
            Log.d("DrameZoPlsActivity", "No filelist found!");
            finish();
            return;
        }

        if (urls.size() == 0) {
            Log.d("DrameZoPlsActivity", "Url list empty!");
            finish();
            return;
        }

        try {
            ArrayList<String> names = i.getStringArrayListExtra(
                    "asusnamelist");
            boolean hasNames = true;
            // An optional list is used only if it has at least one entry per URL; for example, 3
            // URLs with 2 names means no names at all, not names for the first two.
            if (names == null || names.size() < urls.size()) {
                hasNames = false;
            } else {
                Log.d("DrameZoPlsActivity", "Filenames exist");
            }
            ArrayList<String> srts = i.getStringArrayListExtra(
                    "asussrtlist");

            boolean hasSrts = true;
            if (srts == null || srts.size() < urls.size()) {
                hasSrts = false;
            } else {
                Log.d("DrameZoPlsActivity", "SRT exist");
            }

            ArrayList<String> altSound = i.getStringArrayListExtra(
                    "asusaltsoundlist");

            boolean hasAltSound = true;
            if (altSound == null || altSound.size() < urls.size()) {
                hasAltSound = false;
            } else {
                Log.d("DrameZoPlsActivity", "Alt sound exist");
            }

            Log.d("DrameZoPlsActivity", "Construct playlist from filelist");

            Playlist playlist = new Playlist("Filelist", "", "",
                    i.getBooleanExtra(
                            "plscontinuous", false));

            // Only bits 1 and 2 can be set here; forceresume is not read for file lists.
            int flags = 0;
            if ((i.getBooleanExtra("forcedirect", false))) {
                flags |= 1;
            }
            if ((i.getBooleanExtra("forcelive", false))) {
                flags |= 2;
            }
            playlist.setFlags(flags);
            String[] headers = i.getStringArrayExtra("headers");
            if (headers != null) {
                playlist.setHeaders(headers);
            }

            for (int j = 0; j < urls.size(); j++) {
                playlist.addItem(hasNames ? names.get(j) : null, null, Uri.parse(urls
                                .get(j)),
                        null, "", "", hasSrts ? srts.get(j) : null, hasAltSound ? altSound.get(j) : null);
            }

            pendingPlaylist = playlist;
            // -1 starts playback at the current item of the new playlist.
            bindAndPlay(-1, null);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Shows a progress dialog and loads the playlist on a background thread; afterwards it either
     * closes on failure or starts playback with the result.
     */
    private void loadPlaylistFromUrl(Uri i) {
        String rurl = i.toString();

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Working");
        progressDialog.setMessage("Processing playlist...");
        progressDialog.show();
        new AsyncTask<String, Boolean, Playlist>() {

            @Override
            protected Playlist doInBackground(String... urls) {
                String url = urls[0];
                String head = "";
                String tail = "";

                int baseEnd = url.indexOf('?');
                if (baseEnd != -1) {
                    head = url.substring(0, baseEnd);
                    if (url.length() > ++baseEnd) {
                        tail = url.substring(baseEnd);
                    }
                } else {
                    head = url;
                }
                int slashPos = head.lastIndexOf('/');
                if (slashPos == -1) {
                    head = head + "/";
                } else {
                    head = head.substring(0, ++slashPos);
                }
                Log.d("DrameZoPlsActivity", "PLS URL:" + url);
                Log.d("DrameZoPlsActivity", "PLS HEAD:" + head);
                Log.d("DrameZoPlsActivity", "PLS TAIL:" + tail);
                // Same bit layout that bindAndPlay turns back into player extras.
                int flags = 0;
                if (getIntent().getBooleanExtra("forcelive", false)) {
                    flags |= 2;
                }
                if (getIntent().getBooleanExtra("forcedirect", false)) {
                    flags |= 1;
                }
                if (getIntent().getBooleanExtra("forceresume", false)) {
                    flags |= 4;
                }

                PlaylistLoader plsParser = new PlaylistLoader();
                return plsParser.load(url,
                        head,
                        tail, flags);
            }

            @Override
            protected void onPostExecute(Playlist result) {
                // The dialog is cancelled in both branches, before the activity finishes or
                // playback starts.
                if (result == null) {
                    Log.d("DrameZoPlsActivity", "Playlist failed!!!");
                    progressDialog.cancel();
                    finish();
                    return;
                }
                pendingPlaylist = result;
                progressDialog.cancel();
                bindAndPlay(-1, null);
            }
        }.execute(rurl);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // On API 26 and later the proxy service is started as well as bound; failures are
            // ignored.
            if (Build.VERSION.SDK_INT>=26) {
                Intent serviceIntent = new Intent(this,
                        MediaProxyService.class);
                this.startService(serviceIntent);
            }
        } catch (Exception e) {}

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Read before the restore check, so it is set on every creation; a restored activity has
        // launched its first item already and drops it.
        startFrom = getIntent().getIntExtra("startfrom", -1);

        Log.d("DrameZoPlsActivity", "ON-CREATE MANAGER");
        // A restored activity whose saved old flag is true, or missing, does nothing more here; a
        // playlist still in progress goes on only through onActivityResult.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("old", true)) {
                startFrom = -1;
                return;
            }
        }
        Log.d("DrameZoPlsActivity", "FIRST RUNNING MANAGER");
        Intent i = getIntent();

        Uri location = i.getData();
        // A pls: URI carries no playlist of its own; playback goes on with the controller's
        // existing one.
        if (location != null && location.getScheme() != null) {
            if (location.getScheme().equals("pls")) {
                bindAndPlay(-1, null);
                return;
            }
        }
        if (i.getType() != null) {
            if (i.getType().equals(
                    "application/vnd.dramezo.filelist")) {
                buildPlaylistFromFilelist(i);
                return;
            }
        }

        // Any other intent is loaded as a playlist from its URI.
        loadPlaylistFromUrl(location);
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Read by onCreate on restore; false only after the playlist has ended.
		outState.putBoolean("old", playlistRunning);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and does nothing; this activity finishes itself from its own code
		// paths instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
