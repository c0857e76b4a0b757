package app.filesystem;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.util.Arrays;
import java.util.List;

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
                List<File> list = Arrays.asList(files);
                sort(list, File::getName, File::length, File::lastModified);
                for (File file : list) {
                    FileIndex.FileEntry item = new FileIndex.FileEntry();
                    item.name = file.getName();
                    item.path = file.getPath();
                    item.type = 0; // local source
                    item.isDirectory = file.isDirectory();
                    item.hidden = file.isHidden();
                    item.size = file.length();
                    index.addItem(item);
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
