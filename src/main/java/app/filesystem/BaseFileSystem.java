package app.filesystem;

import android.net.Uri;
import android.os.AsyncTask;

import java.util.concurrent.Executor;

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
            case 4: fileSystem = new UpnpFileSystem(); break;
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
     * Stops a load that reports in several parts; the receiver also ignores a cancelled loader.
     */
    public void cancel() {
        cancelled = true;
    }
}
