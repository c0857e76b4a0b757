/*
 * Lists SMB directories and shares, and builds SMB urls that carry credentials in the query part.
 * configure sets the domain, user and password, and a '$' domain prefix sets the useSmb2 flag.
 * load runs a background task that tries openDirectory through FileListing when useSmb2 is set.
 * Otherwise, or after a failure that added no entries, it lists with jcifs SmbFile. Both paths
 * fill the shared cache index, which onPostExecute hands to callback with a status code, while
 * listShares and listServers call jcifs directly without credentials.
 */
package app.filesystem;

import android.os.AsyncTask;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import listing.FileListing;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class SmbFileSystem extends BaseFileSystem {
    public SmbFileSystem() {
        // jcifs.Config is static and process-wide, so every construction sets this property for
        // all jcifs use in the app.
        jcifs.Config.setProperty("jcifs.smb.client.disablePlainTextPasswords", "true");
    }

    /**
     * Replaced at the start of each background load and read in onPostExecute; openDirectory adds
     * to it as well, so it must be set before that call.
     */
    private FileIndex cache = null;
    private boolean useSmb2 = false;
    /**
     * Set to true when openDirectory adds an entry, and nothing in this class sets it back to
     * false; it gates the fallback in load and the v=2 flag in toUrl.
     */
    private boolean hasEntries = false;

    static public String buildUrl(String server, String domain, String username, String password, boolean useSmb2) {
        String smbUrl = "smb://" + ((server.length() > 6 &&
                server.substring(0, 6).equals("smb://")) ? server.substring(6) : server);
        if (!username.equals("")) {
            smbUrl += "?";
            if (!domain.equals("")) {
                // Each value is URL-encoded, so an & or = inside it becomes a percent escape and
                // does not split the query.
                smbUrl += "d=" + URLEncoder.encode(domain)+"&";
            }
            if (!password.equals("")) {
                smbUrl += "p=" + URLEncoder.encode(password)+"&";
            }
            smbUrl += "u=" + URLEncoder.encode(username);
            if (useSmb2) {
                smbUrl += "&v=2";
            }
        } else {
            if (useSmb2) {
                smbUrl += "?v=2";
            }
        }
        return smbUrl;
    }

    /**
     * Returns null both when the list is empty and when a MalformedURLException or SmbException is caught,
     * so callers cannot tell the two apart. Every slash is removed from each returned string.
     */
    static public String[] listShares(String server) {
        String[] result = null;
        try {
            // No authentication object is passed to SmbFile here.
            String smbUrl = "smb://" + server;
            SmbFile serverFile = new SmbFile(smbUrl);
            SmbFile[] shareFiles = serverFile.listFiles();
            if (shareFiles.length == 0) {
                return null;
            }
            result = new String[shareFiles.length];
            for (int i = 0; i < shareFiles.length; i++) {
                result[i] = shareFiles[i].getName().replace("/", "");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (SmbException se) {
            se.printStackTrace();
        }
        return result;
    }

    static public String[] listServers() {
        String[] result = null;
        try {
            SmbFile serverFile = new SmbFile("smb://");
            SmbFile[] shareFiles = serverFile.listFiles();
            if (shareFiles.length == 0) {
                return null;
            }
            result = new String[shareFiles.length];
            for (int i = 0; i < shareFiles.length; i++) {
                result[i] = shareFiles[i].getName().replace("/", "");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (SmbException se) {
            se.printStackTrace();
        }
        return result;
    }

    @Override
    public String toUrl(String path) {
        // The v=2 flag here comes from useSmb2 and hasEntries. It is added only while SMB2 is
        // configured and once a FileListing listing on this instance has added an entry.
        return buildUrl(path, this.domain, this.username, this.password, this.useSmb2 && this.hasEntries);
    }

    /**
     * A domain starting with '$' selects the FileListing path in load, and the domain is stored
     * without the '$'. Example: "$WG" sets useSmb2, and domain becomes "WG". domain
     * must not be null.
     */
    public void configure(String domain, String username, String password) {
        this.domain = domain;
        if (this.domain.length() > 0 && this.domain.charAt(0) == '$') {
            this.useSmb2=true;
            this.domain = domain.substring(1);
        } else {
            // Every call resets the flag, so reconfiguring with a domain that lacks '$' turns the
            // FileListing path off again.
            this.useSmb2=false;
        }
        this.username = username;
        this.password = password;
    }

    /*
     * List files
     */
    /* The following class is defined only to hold the result of the background task.
       Status: 0 ok, 1 authentication error, 2 network error */
    private class SmbLoadResult {
        public SmbLoadResult(int status, String message) {
            this.status = status;
            this.message = message;
        }

        public int status;
        public String message;
    }

    /**
     * Called from load's background thread; it needs cache already set, and closes it only when
     * every entry was added.
     */
    SmbLoadResult openDirectory(String smbPath) {
        SmbLoadResult result = null;
        if ((smbPath != null) & (smbPath.length() > 1) &&
                smbPath.charAt(smbPath.length() - 1) == '/') {
            smbPath = smbPath.substring(0, smbPath.length() - 1);
        }
        Log.i("SMB", "Open SMB: "+smbPath);
        try {
            FileListing listing = FileListing.fromSmb(smbPath, domain, username, password);
            List<FileListing.ListingEntry> entries = listing.getEntries();
            // A sortOrder outside 0 to 6 keeps the order of getEntries, and Collections.sort keeps
            // equal entries in that order too.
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
                    Collections.shuffle(entries);
                    break;
            }
            for (FileListing.ListingEntry file : entries) {
                FileIndex.FileEntry item = new FileIndex.FileEntry();
                item.name = file.name;
                item.isDirectory = file.isDirectory;
                item.path = smbPath + "/" + file.name;
                item.type = 1; // SMB source
                item.size = file.size;
                cache.addItem(item);
                // Set per entry, so a listing that fails after adding some entries still leaves
                // hasEntries true and stops load from falling back to SmbFile.
                hasEntries = true;
            }
            cache.close();
            result = new SmbLoadResult(0, null);
        } catch (FileListing.ListingException e) {
            e.printStackTrace();
            result = new SmbLoadResult(1, null);
        } catch (FileListing.ListingIoException e1) {
            e1.printStackTrace();
            result = new SmbLoadResult(2, null);
        } catch (FileListing.ListingNotFoundException e3) {
            e3.printStackTrace();
            result = new SmbLoadResult(2, null);
        } catch (FileListing.ListingAuthException e4) {
            e4.printStackTrace();
            result = new SmbLoadResult(1, null);
        }
        return result;
    }

    /**
     * Tries FileListing first when useSmb2 is set, then falls back to SmbFile. The result and cache
     * go to callback on the main thread.
     */
    @Override
    public void load(String dir) {
        Log.i("SMB", "Load SMB directory");
        new AsyncTask<String, String, SmbLoadResult>() {
            @Override
            protected SmbLoadResult doInBackground(String... dirs) {
                Log.i("SMB", "Starting background SMB load");
                SmbLoadResult result = new SmbLoadResult(2, null);
                String smbPath = dirs[0];
                // Replaced here on the background thread, before either listing path adds to it.
                cache = new FileIndex(smbPath);
                // Taken only after configure saw a '$' domain; a status 0 result returns at once
                // without trying SmbFile.
                if (useSmb2) {
                    try {
                        result = openDirectory(smbPath);
                        if (result.status == 0) {
                            return result;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.i("SMB", "Could not connect SMB2 protocol");
                    }
                    // Once any FileListing listing on this instance has added an entry, a failed
                    // one is returned as is with no SmbFile attempt. Since hasEntries is not
                    // reset, this holds for every later load too.
                    if (hasEntries) {
                        return result;
                    }
                }
                // A fresh status 2 replaces any FileListing result, so only the SmbFile attempt's
                // outcome is reported from here on.
                result = new SmbLoadResult(2, null);
                try {
                    NtlmPasswordAuthentication auth = null;
                    // With an empty username auth stays null, and the domain and password are not
                    // used.
                    if (!username.equals("")) {
                        auth = new NtlmPasswordAuthentication(domain, username, password);
                    }
                    // The path is used as given: unlike openDirectory, no trailing slash is
                    // stripped here.
                    SmbFile smbSubdir = new SmbFile(smbPath, auth);
                    SmbFile[] subfiles;
                    try {
                        subfiles = smbSubdir.listFiles();
                        // A sortOrder outside 0 to 6 leaves the order that listFiles returned.
                        switch(sortOrder) {
                            case 0: // name ascending
                                // The raw Comparator casts each Object back to SmbFile and
                                // compares names ignoring case. Arrays.sort on objects is stable,
                                // so equal names keep their listed order.
                                Arrays.sort(subfiles, new Comparator() {
                                    @Override
                                    public int compare(Object obj1, Object obj2) {
                                        SmbFile file1 = (SmbFile)obj1;
                                        SmbFile file2 = (SmbFile)obj2;
                                        return file1.getName().compareToIgnoreCase(file2.getName());
                                    }
                                });
                                break;
                            case 1: // name descending
                                Arrays.sort(subfiles, new Comparator() {
                                    @Override
                                    public int compare(Object obj1, Object obj2) {
                                        SmbFile file1 = (SmbFile)obj1;
                                        SmbFile file2 = (SmbFile)obj2;
                                        return file2.getName().compareToIgnoreCase(file1.getName());
                                    }
                                });
                                break;
                            case 2: // size ascending
                                Arrays.sort(subfiles, new Comparator() {
                                    @Override
                                    public int compare(Object obj1, Object obj2) {
                                        // A SmbException here makes the pair compare as equal. Such
                                        // inconsistent results can make Arrays.sort throw
                                        // IllegalArgumentException, which is reported by the
                                        // RuntimeException catch below.
                                        try {
                                            SmbFile file1 = (SmbFile) obj1;
                                            SmbFile file2 = (SmbFile) obj2;
                                            return new Long(file1.length()).compareTo(new Long(file2.length()));
                                        } catch (SmbException se) {
                                            se.printStackTrace();
                                            return 0;
                                        }
                                    }
                                });
                                break;
                            case 3: // size descending
                                // Size ascending with the operands swapped; a SmbException
                                // likewise makes the pair compare as equal.
                                Arrays.sort(subfiles, new Comparator() {
                                    @Override
                                    public int compare(Object obj1, Object obj2) {
                                        try {
                                            SmbFile file1 = (SmbFile) obj1;
                                            SmbFile file2 = (SmbFile) obj2;
                                            return new Long(file2.length()).compareTo(new Long(file1.length()));
                                        } catch (SmbException se) {
                                            se.printStackTrace();
                                            return 0;
                                        }
                                    }
                                });
                                break;
                            case 4: // modification time ascending
                                Arrays.sort(subfiles, new Comparator() {
                                    @Override
                                    public int compare(Object obj1, Object obj2) {
                                        try {
                                            SmbFile file1 = (SmbFile) obj1;
                                            SmbFile file2 = (SmbFile) obj2;
                                            return new Long(file1.lastModified()).compareTo(new Long(file2.lastModified()));
                                        } catch (SmbException se) {
                                            se.printStackTrace();
                                            return 0;
                                        }
                                    }
                                });
                                break;
                            case 5: // modification time descending
                                Arrays.sort(subfiles, new Comparator() {
                                    @Override
                                    public int compare(Object obj1, Object obj2) {
                                        try {
                                            SmbFile file1 = (SmbFile) obj1;
                                            SmbFile file2 = (SmbFile) obj2;
                                            return new Long(file2.lastModified()).compareTo(new Long(file1.lastModified()));
                                        } catch (SmbException se) {
                                            se.printStackTrace();
                                            return 0;
                                        }
                                    }
                                });
                                break;
                            case 6: // random
                                // Arrays.asList is backed by subfiles, so shuffling the list
                                // reorders the array itself.
                                Collections.shuffle(Arrays.asList(subfiles));
                                break;
                        }
                        for (SmbFile subfile : subfiles) {
                            FileIndex.FileEntry item = new FileIndex.FileEntry();
                            item.name = subfile.getName();
                            // getPath gives the child's full smb url, which becomes the entry
                            // path.
                            item.path = subfile.getPath();
                            item.type = 1; // SMB source
                            // This line is outside the inner try. A SmbException thrown here ends the
                            // whole listing through the SmbException catch below.
                            item.size = subfile.length();
                            try {
                                item.isDirectory = subfile.isDirectory();
                                // A directory name ending in '/' loses that slash: "docs/" becomes
                                // "docs".
                                if (item.isDirectory) {
                                    if (item.name.charAt(item.name.length() - 1) == '/') {
                                        item.name = item.name.substring(0, item.name.length() - 1);
                                    }
                                }
                            } catch (SmbException se) {
                                se.printStackTrace();
                            }
                            cache.addItem(item);
                        }
                        // An exception thrown in the loop skips this close, and the callback still
                        // gets the partly filled cache.
                        cache.close();
                        result = new SmbLoadResult(0, null);
                    } catch (SmbAuthException sae) {
                        result = new SmbLoadResult(1, null);
                        Log.e("SMB", "SMB Auth error!");
                    } catch (SmbException e) {
                        e.printStackTrace();
                        // The cause's class name and message are preferred when a cause exists.
                        // The text reads as the simple class name, a space and the message, and
                        // the status stays 2.
                        Throwable smbe = e.getCause();
                        if (smbe != null) {
                            result.message = smbe.getClass().getSimpleName() + " " + smbe.getLocalizedMessage();
                        } else {
                            result.message = e.getClass().getSimpleName() + " " + e.getLocalizedMessage();
                        }
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    result.message = "MalformedURLException " + e.getLocalizedMessage();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    result.message = "Runtime " + e.getLocalizedMessage();
                }
                return result;
            }

            @Override
            protected void onPostExecute(SmbLoadResult result) {
                // Runs on the main thread and passes the cache field as it stands at that moment,
                // together with the status and message.
                callback.onResult(SmbFileSystem.this, cache, result.status, result.message);
            }
        }.executeOnExecutor(executor, dir);
    }
}
