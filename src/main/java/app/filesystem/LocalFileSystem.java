package app.filesystem;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists a folder of the device's own storage (type 0).
 */
public class LocalFileSystem extends BaseFileSystem {

    @Override
    public String toUrl(String path) {
        return Uri.fromFile(new File(path)).toString();
    }

    @Override
    public void load(String dir) {
        final FileIndex index = new FileIndex(dir);

        new AsyncTask<String, Void, Integer>() {
            @Override
            protected Integer doInBackground(String... dirs) {
                File[] files = new File(dirs[0]).listFiles();
                // missing, not a folder, or not readable
                if (files == null) {
                    return 2;
                }
                Comparator<File> order = null;
                switch (sortOrder) {
                    case 0: order = (a, b) -> a.getName().compareToIgnoreCase(b.getName()); break;
                    case 1: order = (a, b) -> b.getName().compareToIgnoreCase(a.getName()); break;
                    case 2: order = (a, b) -> Long.compare(a.length(), b.length()); break;
                    case 3: order = (a, b) -> Long.compare(b.length(), a.length()); break;
                    case 4: order = (a, b) -> Long.compare(a.lastModified(), b.lastModified()); break;
                    case 5: order = (a, b) -> Long.compare(b.lastModified(), a.lastModified()); break;
                    case 6: Collections.shuffle(Arrays.asList(files)); break;
                }
                if (order != null) {
                    Arrays.sort(files, order);
                }
                for (File file : files) {
                    FileIndex.FileEntry item = new FileIndex.FileEntry();
                    item.name = file.getName();
                    item.path = file.getPath();
                    item.type = 0; // local source
                    item.isDirectory = file.isDirectory();
                    item.hidden = file.isHidden();
                    item.size = file.length();
                    index.add(item);
                }
                index.close();
                return 0;
            }

            @Override
            protected void onPostExecute(Integer status) {
                callback.onResult(LocalFileSystem.this, index, status, null);
            }
        }.executeOnExecutor(executor, dir);
    }
}
