/*
 * Keeps one shared browsing session over a list of bookmarks. Each bookmark holds a source type, a
 * root path and credentials. Opening a bookmark, opening an item, going back and reloading all end
 * in loadPage. loadPage builds a loader for the selected bookmark's type, cancels the previous
 * loader and starts an asynchronous load on the shared thread pool. onResult accepts a result only
 * from the newest loader, only while not paused, and only when the listed path still equals the
 * top of the stack. It then stores the folder, tells the listener and merges viewing percentages
 * from the completion table. saveState and restoreState keep the stack as JSON in shared
 * preferences.
 */
package content.paging;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import app.filesystem.BaseFileSystem;
import app.filesystem.FileIndex;
import app.filesystem.FileIndex.FileEntry;
import app.filesystem.UpnpFileSystem;
import app.filesystem.WebDavFileSystem;
import app.filesystem.SmbFileSystem;

import diagnostics.DatabaseHelper;

import hashing.PathHasher;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.dramezo.explorer.upnp.UpnpBrowser;
import net.dramezo.vimuhd.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Navigation is a stack of entries under the selected bookmark, and the top entry is the current
 * folder. Loads run asynchronously, and their results arrive through onResult.
 */
public class ContentPagingManager implements BaseFileSystem.Listener {

    /**
     * Set by create and cleared by destroy, so getInstance returns null before create and after
     * destroy.
     */
    static private ContentPagingManager instance = null;
    Context context;
    /**
     * Held only around push and pop on navStack.
     */
    Object stackLock = new Object();

    UpnpBrowser upnpServer = null;

    PagingListener listener;
    SharedPreferences prefs;

    BaseFileSystem currentLoader;

    FileIndex currentFolder = null;

    /**
     * Starts true, so onResult drops every result until setPaused(false) is called.
     */
    boolean paused = true;

    private Stack<NavEntry> navStack = new Stack<>();
    /**
     * Index into bookmarks that loadPage, saveState and restoreState use to pick the active
     * bookmark.
     */
    private int bookmarkIndex = 0;
    private ArrayList<Bookmark> bookmarks = new ArrayList<>();
    DatabaseHelper database;

    SourceRegistry sources = new SourceRegistry();
    /**
     * Five fixed threads with an unbounded queue, so at most five load tasks run at once and any
     * others wait; each thread lowers itself to background priority through PriorityThreadFactory.
     */
    ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 5, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new PriorityThreadFactory(android.os.Process.THREAD_PRIORITY_BACKGROUND));

    /**
     * Replaces any earlier instance, so the last call to create wins.
     */
    public static ContentPagingManager create(Context context, PagingListener listener) {
        instance = new ContentPagingManager(context, listener);
        return instance;
    }
    public static void destroy() { instance = null; }
    public static ContentPagingManager getInstance() { return instance; }

    private ContentPagingManager(Context context, PagingListener listener) {
        this.context = context;
        // Default preferences from the application context; they hold "sort_type" and the saved
        // navigation state under "cpm".
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        this.listener = listener;
        database = new DatabaseHelper(context);

    }


    /**
     * The listener hears the new path before the load starts; its exceptions are caught on their
     * own so a failing listener does not stop the load.
     */
    private void loadPage(String path) {
        try {
            listener.onPathChanged(path);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Bookmark bookmark = bookmarks.get(bookmarkIndex);

            // When "sort_type" was never stored, sort type 0 is passed to the factory.
            BaseFileSystem loader = BaseFileSystem.create(bookmark.type, prefs.getInt("sort_type", 0));
            loader.setExecutor(executor);

            // The type codes match the scheme prefixes in addBookmark. If create returns a class
            // that does not match a cast below, the ClassCastException is caught at the end, and
            // no load starts.
            switch (bookmark.type) {
                case 1:
                    ((SmbFileSystem) loader).configure(bookmark.query, bookmark.user, bookmark.password);
                    break;
                case 3:
                case 7:
                    ((WebDavFileSystem) loader).setCredentials(bookmark.user, bookmark.password);
                    break;
                case 4:
                    ((UpnpFileSystem) loader).setUpnpBrowser(upnpServer);
                    ((UpnpFileSystem) loader).setLive(bookmark.query.equals("live"));
                    break;
                default:
                    break;
            }



            loader.setListener(this);
            // The old loader is cancelled before the new one starts, so only one load per manager
            // is meant to be in flight.
            if (this.currentLoader != null) {
                this.currentLoader.cancel();
            }
            loader.load(path);
            // Only this newest loader's callbacks pass the sender check in onResult.
            this.currentLoader = loader;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The log shows the stack size before the push.
     */
    private void pushNavEntry(NavEntry navEntry) {
        android.util.Log.d("ContentPagingManager", "NAVSTACK++: " + navStack.size());
        synchronized (stackLock) {
            navStack.push(navEntry);
        }
        loadPage(navEntry.path);
    }

    public void setUpnpServer(UpnpBrowser upnpServer) {
        this.upnpServer = upnpServer;
        // Passes the browser on to the registry as well.
        if (sources != null) { sources.setUpnpServer(upnpServer); }
    }

    // stores the completion percentage of an item in the current folder
    public void saveCompletion(int position, int value) {
        // The row is keyed by the hash of the top-of-stack path plus the entry name. Deleting
        // first leaves at most one row per pair. A value of 0 or less only deletes, which clears
        // progress. For example, saving 40 replaces any earlier row with 40, and saving 0 leaves
        // no row.
        try {
            if (currentFolder == null) {
                return;
            }
            FileEntry file = currentFolder.getEntry(position);

            SQLiteDatabase db = database.getWritableDatabase();
            String pathHash = PathHasher.hash(getCurrentPath());
            String name = file.name;
            db.delete("completion", "path_hash = ? AND name = ?", new String[]{
                    pathHash, name
            });

            if (value > 0)
                db.execSQL("INSERT INTO completion (path_hash, name, percent, lastviewed) VALUES (?,?,?,?)", new Object[] {
                        pathHash,
                        name,
                        value,
                        (int) (System.currentTimeMillis() / 1000L)
                });

            // The in-memory entry also changes when the value is 0 or less, so the list shows the
            // new value without a reload.
            file.percent = value;
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResult(BaseFileSystem sender, FileIndex folderIndex, int result, String message) {
        // Results from a cancelled or replaced loader end here.
        if (sender != this.currentLoader) {
            Log.w("ContentPagingManager", "On complete: Callback filesystem not match");
            return;
        }

        try {
            android.util.Log.d("ContentPagingManager", navStack.size() > 0 ? "On complete: " + folderIndex.getPath() + " - " + navStack.peek().path : "On complete: " + folderIndex.getPath() + " - stack empty");
            // A result for a folder the user has already left fails the path check and is dropped,
            // and currentFolder keeps its older listing.
            if (!paused && navStack.size() > 0 && navStack.peek().path.equals(folderIndex.getPath())) {
                currentFolder = folderIndex;

                // result 3: partial listing, 2: display error, 1: authentication error
                if (result == 3) {
                    android.util.Log.d("ContentPagingManager", "Completed partial: " + folderIndex.getPath());
                    listener.onPartial(folderIndex.getPath());
                } else {
                    if (result == 2) {
                        // When a message is given, it is added on a new line in parentheses after
                        // the localized text.
                        Toast.makeText(context, context.getResources().getString(R.string.net_cant_display) + " " + (message != null ? "\n(" + message + ")" : ""), Toast.LENGTH_LONG).show();
                    } else if (result == 1) {
                        Toast.makeText(context, R.string.net_auth_error, Toast.LENGTH_LONG).show();
                    }
                    android.util.Log.d("ContentPagingManager", "Completed: " + folderIndex.getPath());
                    // Error results still reach onComplete after their toast, so the listener
                    // always leaves its loading state.
                    listener.onComplete(folderIndex.getPath());
                }

                // Percentages are merged after the listener is told, into the same entry objects
                // it now holds.
                loadCompletions();
            } else {
                android.util.Log.d("ContentPagingManager", "Complete not processed: pause: " + paused + " - St.size: " + navStack.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int addBookmark(int type, String title, int groupId, String path, String domain, String user, String password) {
        sources.addSource(type, title, path, domain, user, password);

        Bookmark bookmark = new Bookmark();

        bookmark.type = type;
        bookmark.groupId = groupId;
        bookmark.name = title;
        bookmark.query = domain;
        bookmark.user = user;
        bookmark.password = password;

        switch (type) {
            case 1: bookmark.path = "smb://" + path; break;
            case 3: bookmark.path = "dav://" + path; break;
            case 4: bookmark.path = "upnp://" + path; break;
            case 5: bookmark.path = "nfs://" + path; break;
            case 7: bookmark.path = "davs://" + path; break;
            default: bookmark.path = path; break;
        }
        bookmarks.add(bookmark);
        return bookmarks.size() - 1;
    }

    /**
     * Root bookmarks carry group id -1.
     */
    public int addRootBookmark(int type, String name, String path, String domain, String user, String password) {
        return addBookmark(type, name, -1, path, domain, user, password);
    }

    public Uri resolveUri(FileEntry file) {

        // Uses whichever loader ran last; before any load, currentLoader is null and this throws.
        return currentLoader.resolveUri(file);
    }

    public String resolvePath(String uri) {

        return currentLoader.resolvePath(uri);
    }

    public Bookmark getBookmark(int id) {
        try {
            // An id out of range returns null instead of throwing.
            return bookmarks.get(id);
        } catch (Exception e) { return null; }
    }

    public int getBookmarkIndex() {
        return bookmarkIndex;
    }

    public int getCursorPosition() {

        // openItem writes the opened row into the parent entry before pushing the child, so after
        // goBack this returns the row the user last opened.
        return navStack.size() > 0 ? navStack.peek().cursorPosition : 0;
    }

    public FileIndex getCurrentFolder() {

        return currentFolder;
    }

    public String getCurrentPath() {
        return navStack.size() > 0 ? navStack.peek().path : "";
    }

    public String[] getPathStack() {
        if (navStack.size() == 0) return new String[] {};

        int i = 0;
        String[] path = new String[navStack.size()];
        // A Stack iterates from bottom to top, so the titles run from the bookmark root to the
        // current folder.
        for (NavEntry navEntry : navStack) {
            path[i++] = navEntry.title;
        }
        return path;
    }


    // resets and enables search bookmark
    public void useSearchBookmark() {
        // The whole list is replaced, so earlier bookmark indexes stop being valid; only index 0
        // remains, of type 6 with an empty path.
        bookmarks = new ArrayList<>();
        Bookmark bookmark = new Bookmark();
        bookmark.type = 6;
        bookmark.name = "Search";

        bookmarks.add(bookmark);
        sources.clear();
    }

    public void openBookmark(int index)
    {
        Log.i("ContentPagingManager", "Loading bookmark index: " + index);

        // The old navigation history is discarded. An index past the end falls back to 0. An empty
        // bookmark list still throws on get.
        navStack = new Stack<>();
        if (bookmarks.size() <= index) { index = 0;}
        bookmarkIndex = index;

        Bookmark bookmark = bookmarks.get(index);

        NavEntry navEntry = new NavEntry();
        navEntry.title = bookmark.name;
        navEntry.path = bookmark.path;
        pushNavEntry(navEntry);
    }

    public void loadCompletions() {
        FileIndex folder = getCurrentFolder();
        if (folder == null) return;

        String path = getCurrentPath();


        // Uses the same path hash as saveCompletion, so rows written there for this folder are
        // found here.
        String pathHash = PathHasher.hash(path);

        SQLiteDatabase db = database.getWritableDatabase();
        Cursor cursor = db.query("completion", new String[]{"name", "percent"},"path_hash=?", new String[]{pathHash},null, null, null);
        Log.d("ContentPagingManager", "Completions found: " + cursor.getCount() + " at " + pathHash);

        if (cursor.getCount() > 0) {
            for (boolean next = cursor.moveToFirst(); next; next = cursor.moveToNext()) {

                // Rows whose name is not in the current listing are skipped.
                FileEntry f = folder.findByName( cursor.getString(0) );

                if (f != null) {
                    f.percent = cursor.getInt(1);
                }
            }

        }
        cursor.close();
        db.close();
    }

    // stack navigation

    public boolean goBack() {
        android.util.Log.d("ContentPagingManager", "NAVSTACK--: " + navStack.size());
        // The root entry is never popped, so with one entry the method returns false and the
        // caller decides what back means.
        if (navStack.size() > 1) {
            try {
                synchronized (stackLock) {
                    navStack.pop();
                }
                loadPage(navStack.peek().path);
                return true;
            } catch (EmptyStackException ex) {}
        }
        return false;
    }

    public void openItem(int position) {
        // Requires a loaded folder; with currentFolder still null this throws.
        FileEntry file = currentFolder.getEntry(position);

        NavEntry navEntry = new NavEntry();
        navEntry.title = file.name;
        navEntry.path = file.path;

        if (navStack.size() > 0) {
            navStack.peek().cursorPosition = position;
        }

        pushNavEntry(navEntry);
    }

    /**
     * Drops the context, listener and database helper; code that reaches them afterward throws,
     * and loadPage and saveCompletion catch that.
     */
    public void release() {
        this.context = null;
        this.listener = null;
        database = null;

    }

    public boolean reloadCurrent() {
        try {
            // The cursor of the top entry goes back to 0. With an empty stack, peek throws, and
            // the method returns false.
            navStack.peek().cursorPosition = 0;
            loadPage(navStack.peek().path);
            return true;
        } catch (Exception e) {}
        return false;
    }

    public boolean restoreState(int bookmark) {
        try {
            String state = prefs.getString("cpm", "");

            if (state.isEmpty()) {
                Log.d("ContentPagingManager", "No restored data");
                return false;
            }
            Log.d("ContentPagingManager", "Trying restore");



            JSONObject data = new JSONObject(state);

            int bookmarkID = data.getInt("bookmark");


            String bookmarkPath = data.getString("path");

            if (bookmark != bookmarkID || !bookmarks.get(bookmarkID).path.equals(bookmarkPath)) {
                return false;
            }

            JSONArray pages = data.getJSONArray("stack");

            Stack<NavEntry> navStack = new Stack<>();

            for (int s = 0; s < pages.length(); s++) {
                JSONObject pageData = pages.getJSONObject(s);
                NavEntry navEntry = new NavEntry();
                navEntry.path = pageData.getString("path");
                navEntry.title = pageData.getString("name");
                navEntry.cursorPosition = pageData.getInt("cursorPointer");
                Log.d("ContentPagingManager", "Page: " + navEntry.title + " - " + navEntry.cursorPosition + " - " + navEntry.path);
                // Entries were saved from bottom to top, so pushing them in array order rebuilds
                // the same stack.
                navStack.push(navEntry);
            }

            // The live stack changes only after every entry has parsed, so a bad entry leaves the
            // current navigation untouched.
            this.navStack = navStack;
            this.bookmarkIndex = bookmarkID;

            // reloadCurrent sets the restored top entry's cursor to 0; the cursors of the entries
            // below are kept.
            reloadCurrent();
            return true;


        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void saveState() {
        // Writes {"bookmark", "path", "stack": [{"path", "name", "cursorPointer"}]} under "cpm";
        // commit writes it synchronously before the method returns.
        JSONObject data = new JSONObject();
        try {

            data.put("bookmark", bookmarkIndex);

            data.put("path", bookmarks.get(bookmarkIndex).path);

            JSONArray pages = new JSONArray();


            for(NavEntry navEntry : navStack) {

                JSONObject pageData = new JSONObject();
                pageData.put("path", navEntry.path);
                pageData.put("name", navEntry.title);
                pageData.put("cursorPointer", navEntry.cursorPosition);

                pages.put(pageData);
            }
            data.put("stack", pages);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("cpm", data.toString());
            editor.commit();

            Log.d("ContentPagingManager", "Stack: " + data.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }


    /**
     * onPathChanged fires before each load, onPartial fires for result 3, and onComplete fires for
     * every other accepted result.
     */
    public interface PagingListener {
        void onComplete(String folderPath);

        void onPartial(String folderPath);

        void onPathChanged(String path);
    }

    /**
     * One level of navigation; cursorPosition is the row to highlight when this folder is shown
     * again.
     */
    private class NavEntry {
        String title;
        String path;
        int cursorPosition = 0;

    }

    /**
     * Type codes match the scheme prefixes in addBookmark, plus 6 for the search bookmark.
     */
    public class Bookmark {
        public int type = 0;
        public int groupId = -1;
        public String name = "";
        public String path = "";
        public String query = "";
        public String user = "";
        public String password = "";
    }

    /**
     * Wraps each task so that its new thread sets its own OS priority first; a failure to set it
     * is ignored and the task still runs.
     */
    public class PriorityThreadFactory implements ThreadFactory {

        private final int myPriority;

        public PriorityThreadFactory(int priority) {

            myPriority = priority;

        }//PriorityThreadFactory

        public Thread newThread(Runnable r) {

            Runnable wrapperRunnable = new Runnable() {

                public void run() {

                    try {

                        android.os.Process.setThreadPriority(myPriority);

                    } catch (Throwable t) { }//catch

                    r.run();

                }

            };

            return new Thread(wrapperRunnable);

        }//newThread



    }//ThreadFactory


}
