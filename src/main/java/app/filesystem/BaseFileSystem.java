package app.filesystem;

import android.net.Uri;
import android.os.AsyncTask;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.function.ToLongFunction;

/**
 * Lists the folders of one kind of source. load runs in the background and reports to the
 * listener, on the main thread, a FileIndex with a status: 0 ok, 1 authentication error, 2 network
 * or read error, 3 partial (more entries follow in a later report).
 */
public abstract class BaseFileSystem {

    public interface Listener {
        void onResult(BaseFileSystem sender, FileIndex index, int status, String message);
    }

    protected String domain = "";
    protected String username = "";
    protected String password = "";
    /** 0/1 name, 2/3 size, 4/5 modification time, ascending/descending; 6 random */
    protected int sortOrder = 0;
    protected Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
    protected Listener callback;
    protected volatile boolean cancelled = false;

    /**
     * Types: 0 local, 1 SMB, 3 WebDAV, 4 UPnP, 5 NFS, 6 search of the media index, 7 WebDAV over
     * SSL.
     */
    public static BaseFileSystem create(int type, int sortOrder) {
        BaseFileSystem fileSystem;
        switch (type) {
            case 0: fileSystem = new LocalFileSystem(); break;
            case 1: fileSystem = new SmbFileSystem(); break;
            case 3:
            case 7: fileSystem = new WebDavFileSystem(); break;
            case 4: fileSystem = new UpnpFileSystem(); break;
            case 5: fileSystem = new NfsFileSystem(); break;
            case 6: fileSystem = new SearchFileSystem(); break;
            default: throw new IllegalArgumentException("No file system of type " + type);
        }
        fileSystem.sortOrder = sortOrder;
        return fileSystem;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public void setListener(Listener listener) {
        this.callback = listener;
    }

    /**
     * The location of path for a player or a stream, with the credentials it needs.
     */
    public abstract String toUrl(String path);

    public abstract void load(String path);

    public String resolvePath(String path) {
        return toUrl(path);
    }

    public Uri resolveUri(FileIndex.FileEntry entry) {
        return Uri.parse(resolvePath(entry.path));
    }

    /**
     * Puts the entries of a listing in the sort order.
     */
    protected <T> void sort(List<T> entries, Function<T, String> name, ToLongFunction<T> size, ToLongFunction<T> modified) {
        Comparator<T> order = null;
        switch (sortOrder) {
            case 0: order = (a, b) -> name.apply(a).compareToIgnoreCase(name.apply(b)); break;
            case 1: order = (a, b) -> name.apply(b).compareToIgnoreCase(name.apply(a)); break;
            case 2: order = Comparator.comparingLong(size); break;
            case 3: order = Comparator.comparingLong(size).reversed(); break;
            case 4: order = Comparator.comparingLong(modified); break;
            case 5: order = Comparator.comparingLong(modified).reversed(); break;
            case 6: Collections.shuffle(entries); break;
        }
        if (order != null) {
            entries.sort(order);
        }
    }

    /**
     * Stops a load that reports in several parts; the receiver also ignores a cancelled loader.
     */
    public void cancel() {
        cancelled = true;
    }
}
