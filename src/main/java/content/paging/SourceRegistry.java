/*
 * Keeps a list of source entries, each with a type, a title, credentials and a URL that gets a
 * scheme prefix based on its type. It also holds a UPnP browser reference and its own background
 * thread pool. ContentPagingManager adds a source for every bookmark, clears the list when it
 * switches to the search bookmark, and passes on the browser.
 */
package content.paging;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.dramezo.explorer.upnp.UpnpBrowser;

public class SourceRegistry {
    private class SourceEntry {
        public int type = 0;
        public String title = "";
        public String url = "";
        public String domain = "";
        public String user = "";
        public String password = "";
    }

    /**
     * Unbounded queue with one core thread; its threads lower themselves to background priority
     * through the nested factory.
     */
    ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 4, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new SourceRegistry.PriorityThreadFactory(android.os.Process.THREAD_PRIORITY_BACKGROUND));
    UpnpBrowser upnpServer = null;
    private ArrayList<SourceEntry> sources = new ArrayList<>();

    public int addSource(int type, String title, String url, String domain, String user, String password) {

        SourceEntry source = new SourceEntry();

        source.type = type;
        source.title = title;
        source.domain = domain;
        source.user = user;
        source.password = password;

        sources.add(source);

        switch (type) {
            case 1: url = "smb://" + url; break;
            case 3: url = "dav://" + url; break;
            case 4: url = "upnp://" + url; break;
            case 5: url = "nfs://" + url; break;
            case 7: url = "davs://" + url; break;
        }

        source.url = url;

        return sources.size() - 1;
    }

    public void clear() {
        sources.clear();
    }

    public void setUpnpServer(UpnpBrowser upnpServer) {
        this.upnpServer = upnpServer;
    }


    /**
     * Each new thread first tries to set its OS priority, ignores any failure, and then runs the
     * task.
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
