package app.filesystem;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import net.dramezo.explorer.upnp.UpnpBrowser;

/**
 * Lists a container of a UPnP/DLNA media server (type 4). Paths are "upnp://<udn>/<containerId>";
 * the server's folders keep such paths and its items get their own URL. The container is browsed
 * page by page: each page is reported as partial (3), the empty page that ends it as done (0).
 */
public class UpnpFileSystem extends BaseFileSystem {

    private static final int PAGE_SIZE = 100;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private UpnpBrowser upnpBrowser;
    private boolean live = false;

    public void setUpnpBrowser(UpnpBrowser upnpBrowser) {
        this.upnpBrowser = upnpBrowser;
    }

    /**
     * Items of a live server are streams without an end: they are played through the live buffer
     * (httplive://, httpslive://).
     */
    public void setLive(boolean live) {
        this.live = live;
    }

    @Override
    public String toUrl(String path) {
        return path;
    }

    @Override
    public void load(String path) {
        FileIndex index = new FileIndex(path);
        String location = path.startsWith("upnp://") ? path.substring(7) : path;
        int slash = location.indexOf('/');
        String udn = slash < 0 ? location : location.substring(0, slash);
        String containerId = slash < 0 || slash == location.length() - 1 ? "0" : location.substring(slash + 1);
        browsePage(index, udn, containerId, 0);
    }

    private void browsePage(final FileIndex index, final String udn, String containerId, long start) {
        boolean sent = upnpBrowser != null && upnpBrowser.browse(udn, containerId, true, start, PAGE_SIZE, new UpnpBrowser.BrowseListener() {
            @Override
            public void onBrowseResult(String id, ArrayList<UpnpBrowser.ContainerInfo> containers, ArrayList<UpnpBrowser.ItemInfo> items, long lastIndex) {
                if (cancelled) {
                    return;
                }
                // null lists: the request failed
                if (containers == null) {
                    report(index, 2, null);
                    return;
                }
                for (UpnpBrowser.ContainerInfo container : containers) {
                    FileIndex.FileEntry entry = new FileIndex.FileEntry();
                    entry.name = container.title;
                    entry.path = "upnp://" + udn + "/" + container.id;
                    entry.type = 4; // UPnP source
                    entry.isDirectory = true;
                    entry.filePath = container.albumArtUri;
                    entry.info = container.description;
                    index.addItem(entry);
                }
                for (UpnpBrowser.ItemInfo item : items) {
                    FileIndex.FileEntry entry = new FileIndex.FileEntry();
                    entry.name = item.title;
                    entry.path = live ? item.url.replaceFirst("^(https?)://", "$1live://") : item.url;
                    entry.type = 4; // UPnP source
                    entry.contentType = item.mimeType;
                    entry.mediaType = mediaTypeOf(item.mimeType);
                    entry.subtitlePath = item.subtitleUrl;
                    entry.filePath = item.albumArtUri;
                    entry.info = item.description;
                    index.addItem(entry);
                }
                if (lastIndex < 0) {
                    index.close();
                    report(index, 0, null);
                } else {
                    report(index, 3, null);
                    browsePage(index, udn, id, lastIndex);
                }
            }
        });
        if (!sent) {
            report(index, 2, "UPnP server not found");
        }
    }

    private static int mediaTypeOf(String mimeType) {
        if (mimeType.startsWith("image/")) return 4;
        if (mimeType.startsWith("audio/")) return 2;
        if (mimeType.startsWith("video/") || mimeType.equals("application/fakehls")) return 1;
        return 0;
    }

    private void report(final FileIndex index, final int status, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(UpnpFileSystem.this, index, status, message);
            }
        });
    }
}
