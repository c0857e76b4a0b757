/*
 * Runs one low-priority thread, started by the constructor, that repeats passes until no share is
 * pending or stop is called. Each pass reads the share list from the preferences, and index picks
 * a UPnP search or a folder walk, inserting rows tagged with a revision in seconds. Only a
 * complete scan sets the revision columns, which takes the share out of pendingIds. Incomplete
 * shares make the thread wait RETRY_MS before the next pass, less if setUpnpBrowser wakes it; when
 * none are left, the thread ends.
 */
package app.mediastore;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

import app.filesystem.BaseFileSystem;
import app.filesystem.FileIndex;
import app.filesystem.SmbFileSystem;
import app.filesystem.WebDavFileSystem;
import net.dramezo.explorer.upnp.UpnpBrowser;

/**
 * The media indexer. From its creation until stop it fills mediaindex_<id> for every saved share
 * (pref smb_shares, media id in slot 6) whose index is enabled and not built yet: new, or reset
 * by a refresh. UPnP shares (type 4) are searched on their server, one media class after the
 * other; the other shares are walked folder by folder through their file system. Rows are stored
 * with the scan's revision, and rows of older scans are purged once a scan is complete. A share
 * that can't be reached yet (server not discovered, no UPnP browser) is tried again later.
 */
public class MediaStoreScanner {

    private static final String TAG = "MediaStoreScanner";
    private static final long RETRY_MS = 60000;
    /**
     * Seconds to wait for one search page or folder listing; a timeout leaves the share
     * incomplete.
     */
    private static final long PAGE_TIMEOUT_S = 60;
    private static final int PAGE_SIZE = 100;
    // content_type 0 video, 1 audio, 2 image, as the revision columns of root_table
    private static final String[] UPNP_CLASSES = {"object.item.videoItem", "object.item.audioItem", "object.item.imageItem"};

    private final Context context;
    private final MediaDatabaseHelper database;
    private final Thread thread;
    /**
     * volatile because it is set on the caller's thread and read on the scanner's.
     */
    private volatile UpnpBrowser upnpBrowser;
    private volatile boolean stopped = false;
    /**
     * Guarded by this; a setUpnpBrowser call made during a pass sets it, so the wait that follows
     * is skipped and the call is not lost.
     */
    private boolean wake = false;

    public MediaStoreScanner(Context context) {
        this.context = context;
        this.database = new MediaDatabaseHelper(context);
        // The thread starts at once, so context and database are assigned before it.
        thread = new Thread(this::run, TAG);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Also wakes a scan that waits for the browser.
     */
    public synchronized void setUpnpBrowser(UpnpBrowser upnpBrowser) {
        this.upnpBrowser = upnpBrowser;
        wake = true;
        notifyAll();
    }

    public synchronized void stop() {
        // notifyAll ends the retry wait, and the interrupt ends a page or listing poll, which
        // leaves run through InterruptedException.
        stopped = true;
        notifyAll();
        thread.interrupt();
    }

    private void run() {
        try {
            while (!stopped) {
                boolean left = false;
                // pending is read again every pass, so shares reset by a refresh or indexed in the
                // meantime are picked up.
                Set<Integer> pending = pendingIds();
                JSONArray shares = new JSONArray(PreferenceManager.getDefaultSharedPreferences(context).getString("smb_shares", "[]"));
                for (int i = 0; i < shares.length() && !stopped; i++) {
                    JSONArray share = shares.getJSONArray(i);
                    // Slots of a share: 1 address, 2 domain, 3 user, 4 password, 5 type (1 when
                    // absent), 6 media id (-1 when absent).
                    int id = share.optInt(6, -1);
                    if (pending.contains(id)) {
                        try {
                            // left turns true when any share stays incomplete; a share that throws
                            // a RuntimeException is logged and not counted, so on its own it does
                            // not keep the thread running.
                            left |= !index(id, share.optInt(5, 1), share.getString(1), share.optString(2, ""), share.optString(3, ""), share.optString(4, ""));
                        } catch (RuntimeException e) {
                            Log.e(TAG, "Can't index " + id, e);
                        }
                    }
                }
                // With nothing left the thread returns and does not check again.
                if (!left) {
                    return;
                }
                synchronized (this) {
                    // A wake set since the last wait skips this one; otherwise the thread waits up
                    // to RETRY_MS or until notified.
                    if (!stopped && !wake) wait(RETRY_MS);
                    wake = false;
                }
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (Exception e) {
            // Any other failure, such as bad JSON in smb_shares, ends the thread.
            Log.e(TAG, "Indexing failed", e);
        }
    }

    /**
     * Media ids whose index is enabled and not complete for every media class.
     */
    private Set<Integer> pendingIds() {
        Set<Integer> ids = new HashSet<>();
        SQLiteDatabase db = database.getReadableDatabase();
        // A share stays pending until all three revision columns are non-zero.
        Cursor c = db.query("root_table", new String[]{"_id"}, "index_enabled <> 0 AND (current_revision_indexed_video = 0 OR current_revision_indexed_audio = 0 OR current_revision_indexed_image = 0)", null, null, null, null);
        while (c.moveToNext()) {
            ids.add(c.getInt(0));
        }
        c.close();
        db.close();
        return ids;
    }

    /**
     * Returns false when the share could not be indexed completely; it is tried again later.
     */
    private boolean index(int id, int type, String address, String domain, String user, String password) throws InterruptedException {
        Log.i(TAG, "Indexing " + id + ": " + address);
        // The scan's start in seconds; rows inserted now carry it, and purgeRevisionsUpTo(revision
        // - 1) then keeps only these rows.
        long revision = System.currentTimeMillis() / 1000L;
        database.createIndexTable(id);
        SQLiteDatabase db = database.getWritableDatabase();
        boolean complete;
        try {
            // Type 4 is UPnP; every other type goes through walk. The database is closed even when
            // the scan throws.
            complete = type == 4 ? searchUpnp(db, id, address, revision) : walk(db, id, type, address, domain, user, password, revision);
        } finally {
            db.close();
        }
        // Only a complete scan marks all three media classes as indexed and drops older rows; an
        // incomplete one leaves the earlier rows in place.
        if (complete) {
            for (int contentType = 0; contentType < 3; contentType++) {
                database.updateRevision(id, contentType, revision, revision);
            }
            database.purgeRevisionsUpTo(id, revision - 1);
        }
        return complete;
    }

    /**
     * One search reply: its items and lastIndex, which becomes the next request's start; a
     * negative value ends the paging.
     */
    private static class Page {
        ArrayList<UpnpBrowser.ItemInfo> items;
        long lastIndex;
    }

    /**
     * address is "<udn>/<containerId>", as the UPnP bookmark stores it.
     */
    private boolean searchUpnp(SQLiteDatabase db, int id, String address, long revision) throws InterruptedException {
        // Read once so the whole search uses one browser; without one the share waits for a later
        // pass.
        UpnpBrowser browser = upnpBrowser;
        if (browser == null) {
            return false;
        }
        // Example: "uuid:abc/12" gives udn "uuid:abc" and container "12"; with no slash the whole
        // address is the udn and container "0" is searched.
        int slash = address.indexOf('/');
        String udn = slash < 0 ? address : address.substring(0, slash);
        String containerId = slash < 0 ? "0" : address.substring(slash + 1);
        for (int contentType = 0; contentType < UPNP_CLASSES.length; contentType++) {
            long start = 0;
            // Each page is awaited before the next is asked for, so requests never overlap.
            while (start >= 0) {
                // A new queue per request, so a late reply to an earlier, timed-out page cannot be
                // taken for this one; it holds one page and offer drops any more.
                final BlockingQueue<Page> result = new ArrayBlockingQueue<>(1);
                boolean sent = browser.searchContent(udn, containerId, "upnp:class derivedfrom \"" + UPNP_CLASSES[contentType] + "\"", start, PAGE_SIZE,
                        (deviceId, container, startIndex, containers, items, lastIndex) -> {
                            Page page = new Page();
                            page.items = items;
                            page.lastIndex = lastIndex;
                            result.offer(page);
                        });
                // A request that was not sent, a timeout, a reply without items or a stop all
                // count as incomplete.
                Page page = sent ? result.poll(PAGE_TIMEOUT_S, TimeUnit.SECONDS) : null;
                if (page == null || page.items == null || stopped) {
                    return false;
                }
                for (UpnpBrowser.ItemInfo item : page.items) {
                    // The second line is "artist - album", just one of them, or empty; e.g. artist
                    // "X" and no album give "X".
                    String ext = (item.artist != null ? item.artist : "") + (item.artist != null && item.album != null ? " - " : "") + (item.album != null ? item.album : "");
                    database.insertMediaItem(db, id, contentType, item.title, ext, item.url, item.albumArtUri, revision);
                }
                start = page.lastIndex;
            }
        }
        return true;
    }

    private static class Listing {
        FileIndex index;
        int status;
    }

    /**
     * Lists each folder of the share through the file system of its type, and stores its videos,
     * music and pictures with the folder's name as their second line.
     */
    private boolean walk(SQLiteDatabase db, int id, int type, String address, String domain, String user, String password, long revision) throws InterruptedException {
        String root;
        switch (type) {
            // The root URL by share type; any other type uses the address as it is.
            case 1: root = "smb://" + address; break;
            case 3: root = "dav://" + address; break;
            case 5: root = "nfs://" + address; break;
            case 7: root = "davs://" + address; break;
            default: root = address; break;
        }
        // Breadth-first: the root is listed first, and subfolders go to the tail in the order they
        // are found.
        ArrayDeque<String> folders = new ArrayDeque<>();
        folders.add(root);
        while (!folders.isEmpty()) {
            if (stopped) {
                return false;
            }
            // A new file system for every folder, configured with the share's credentials, so each
            // listing has its own listener and queue.
            BaseFileSystem fileSystem = BaseFileSystem.create(type, 0);
            if (fileSystem instanceof SmbFileSystem) {
                ((SmbFileSystem) fileSystem).configure(domain, user, password);
            }
            if (fileSystem instanceof WebDavFileSystem) {
                ((WebDavFileSystem) fileSystem).setCredentials(user, password);
            }
            final BlockingQueue<Listing> result = new ArrayBlockingQueue<>(1);
            fileSystem.setListener((sender, index, status, message) -> {
                // Status 3 replies are passed over and the wait goes on; the first other reply is
                // taken, and only status 0 counts as a listing.
                if (status != 3) {
                    Listing listing = new Listing();
                    listing.index = index;
                    listing.status = status;
                    result.offer(listing);
                }
            });
            fileSystem.load(folders.poll());
            Listing listing = result.poll(PAGE_TIMEOUT_S, TimeUnit.SECONDS);
            // A failed or missing listing of any folder makes the whole share incomplete, even
            // after rows were stored.
            if (listing == null || listing.status != 0) {
                return false;
            }
            String path = listing.index.getPath();
            String folderName = path.replaceAll("/+$", "");
            folderName = folderName.substring(folderName.lastIndexOf('/') + 1);
            for (int i = 0; i < listing.index.getCount(); i++) {
                FileIndex.FileEntry entry = listing.index.getEntry(i);
                if (entry.isDirectory) {
                    folders.add(entry.path);
                } else if (entry.mediaType == 1 || entry.mediaType == 2 || entry.mediaType == 4) {
                    // File media types 1, 2 and 4 map to content types 0 video, 1 audio and 2
                    // image.
                    int contentType = entry.mediaType == 1 ? 0 : entry.mediaType == 2 ? 1 : 2;
                    // The resolved path is stored as the item's url, and entry.filePath goes in
                    // the argument that holds album art for UPnP items.
                    database.insertMediaItem(db, id, contentType, entry.name, folderName, fileSystem.resolvePath(entry.path), entry.filePath, revision);
                }
            }
        }
        return true;
    }
}
