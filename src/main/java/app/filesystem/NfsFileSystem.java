/*
 * Lists one NFS directory in the background and hands the result to the shared callback. load
 * normalizes the path and asks FileListing.fromNfs for the entries. It orders them by the
 * inherited sortOrder, copies each into a new FileIndex and closes it. onPostExecute then passes
 * the index and a status code to callback on the main thread. Listing exceptions become status 1
 * or 2, and toUrl returns paths unchanged through passThrough.
 */
package app.filesystem;

import android.os.AsyncTask;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import listing.FileListing;

/**
 * Uses the inherited username, password, sortOrder, callback and executor and keeps no fields of
 * its own, so each load builds a fresh index.
 */
public class NfsFileSystem extends BaseFileSystem {

    /*
     The URL is passed on unchanged; user and password are not embedded.
     */
    public static String passThrough(String url, String user, String pass) {
        return url;
    }

    @Override
    public String toUrl(String path) {
        return passThrough(path, this.username, this.password);
    }

    /*
     * List files
     */

    /* The following class is defined only to hold the result of the background task.
       Status: 0 ok, 1 authentication error, 2 network error */
    private class NfsLoadResult {
        public NfsLoadResult(int status, String message) {
            this.status = status;
            this.message = message;
        }

        public int status;
        public String message;
    }

    @Override
    public void load(String dir) {
        // Created on the calling thread, filled by doInBackground and read in onPostExecute; it is
        // keyed by dir as passed in, before the slash normalization below.
        final FileIndex index = new FileIndex(dir);

        new AsyncTask<String, String, NfsLoadResult>() {
            @Override
            protected NfsLoadResult doInBackground(String... dirs) {
                // Status 2 is only a default: the try and each of its catches replace it.
                NfsLoadResult result = new NfsLoadResult(2, null);;
                String nfsPath = dirs[0];

                try {
                    if (nfsPath.length() > 1 && nfsPath.charAt(nfsPath.length() - 1) == '/') {
                        nfsPath = nfsPath.substring( 0, nfsPath.length() - 1 );
                    }
                    if (nfsPath.substring(6).contains("/")) {
                        nfsPath += "/";
                    }
                    FileListing listing = FileListing.fromNfs(nfsPath);
                    List<FileListing.ListingEntry> entries = listing.getEntries();
                    // A sortOrder outside 0 to 6 leaves the entries in the order getEntries
                    // returned. Collections.sort is stable, so entries that compare equal also
                    // keep that order.
                    switch(sortOrder) {
                        case 0: // name ascending
                            Collections.sort(entries, new Comparator<FileListing.ListingEntry>() {
                                @Override
                                public int compare(FileListing.ListingEntry file1, FileListing.ListingEntry file2) {
                                    return file1.name.compareToIgnoreCase(file2.name);
                                }
                            });
                            break;
                        case 1: // name descending
                            Collections.sort(entries, new Comparator<FileListing.ListingEntry>() {
                                @Override
                                public int compare(FileListing.ListingEntry file1, FileListing.ListingEntry file2) {
                                    return file2.name.compareToIgnoreCase(file1.name);
                                }
                            });
                            break;
                        case 2: // size ascending
                            Collections.sort(entries, new Comparator<FileListing.ListingEntry>() {
                                @Override
                                public int compare(FileListing.ListingEntry file1, FileListing.ListingEntry file2) {
                                    // Long.compareTo returns the sign directly, so a large size
                                    // gap cannot overflow the way subtracting two longs could.
                                    return new Long(file1.size).compareTo(new Long(file2.size));
                                }
                            });
                            break;
                        case 3: // size descending
                            Collections.sort(entries, new Comparator<FileListing.ListingEntry>() {
                                @Override
                                public int compare(FileListing.ListingEntry file1, FileListing.ListingEntry file2) {
                                    return new Long(file2.size).compareTo(new Long(file1.size));
                                }
                            });
                            break;
                        case 4: // modification time ascending
                            Collections.sort(entries, new Comparator<FileListing.ListingEntry>() {
                                @Override
                                public int compare(FileListing.ListingEntry file1, FileListing.ListingEntry file2) {
                                    return new Long(file1.modified).compareTo(new Long(file2.modified));
                                }
                            });
                            break;
                        case 5: // modification time descending
                            Collections.sort(entries, new Comparator<FileListing.ListingEntry>() {
                                @Override
                                public int compare(FileListing.ListingEntry file1, FileListing.ListingEntry file2) {
                                    return new Long(file2.modified).compareTo(new Long(file1.modified));
                                }
                            });
                            break;
                        case 6: // random
                            // Collections.shuffle uses a new random order on each load.
                            Collections.shuffle(entries);
                            break;
                    }
                    for (FileListing.ListingEntry subfile : entries) {
                        FileIndex.FileEntry item = new FileIndex.FileEntry();
                        item.name = subfile.name;
                        item.isDirectory = subfile.isDirectory;
                        item.path = nfsPath + (nfsPath.endsWith("/") ? "" : "/") + subfile.name;
                        Log.e("NFS FS", "dramezo f path: " + nfsPath + " " + subfile.name + " -> " + item.path);
                        item.type = 5; // NFS source
                        item.size = subfile.size;
                        index.addItem(item);
                    }
                    // A listing exception skips this close, but the callback still receives the
                    // index with whatever was added before it.
                    index.close();
                    result = new NfsLoadResult(0, null);
                } catch (FileListing.ListingException e) {
                    e.printStackTrace();
                    result = new NfsLoadResult(1, null);
                } catch (FileListing.ListingIoException e) {
                    e.printStackTrace();
                    result = new NfsLoadResult(2, null);
                } catch (FileListing.ListingNotFoundException e) {
                    e.printStackTrace();
                    result = new NfsLoadResult(2, null);
                } catch (FileListing.ListingAuthException e) {
                    e.printStackTrace();
                    result = new NfsLoadResult(1, null);
                }
                return result;
            }

            @Override
            protected void onPostExecute(NfsLoadResult result) {
                // Runs on the main thread after doInBackground and passes the outer instance and
                // the index captured in load.
                callback.onResult(NfsFileSystem.this, index, result.status, result.message);
            }
        }.executeOnExecutor(executor, dir);
    }
}
