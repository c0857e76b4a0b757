/*
 * Opens a native folder handle, maps a negative errno result to one of four exceptions, then reads
 * pipe-separated records until null and parses each into a ListingEntry. The handle is always
 * closed, even when parsing fails. The SMB and NFS entry points differ only in the credentials
 * they pass.
 */
package listing;

import java.util.ArrayList;
import java.util.List;

import net.dramezo.videoplayer.mediaengine.MediaEngineJNI;

/**
 * The entries of one folder of an smb:// (SMB2 and later) or nfs:// share, listed through the
 * native engine's folder calls.
 */
public class FileListing {
    // negative errno values the native folder calls return
    private static final int EPERM = 1, ENOENT = 2, EIO = 5, EACCES = 13, ENOTDIR = 20,
            ENETUNREACH = 101, ECONNRESET = 104, ETIMEDOUT = 110, ECONNREFUSED = 111, EHOSTUNREACH = 113;

    /**
     * Filled only inside list, before the listing is returned.
     */
    private final List<ListingEntry> entries = new ArrayList<>();

    /**
     * The public order is domain, user, pass, but list takes user, pass, domain; keep the two in
     * step when editing.
     */
    public static FileListing fromSmb(String url, String domain, String user, String pass)
            throws ListingException, ListingIoException, ListingNotFoundException, ListingAuthException {
        return list(url, user, pass, domain);
    }

    public static FileListing fromNfs(String url)
            throws ListingException, ListingIoException, ListingNotFoundException, ListingAuthException {
        // NFS takes no login, so empty credentials are passed.
        return list(url, "", "", "");
    }

    public List<ListingEntry> getEntries() {
        return entries;
    }

    private static FileListing list(String url, String user, String pass, String domain)
            throws ListingException, ListingIoException, ListingNotFoundException, ListingAuthException {
        // A value of zero or more is a handle for the next and close calls; a negative value is a
        // negated errno.
        int id = MediaEngineJNI.openNativeFSDirectory(url, user, pass, domain);
        String message = url + ": error " + (-id);
        // The switch negates the result, so for example -13 becomes 13 (EACCES) and throws
        // ListingAuthException.
        switch (-id) {
            case 0:
                break;
            case EPERM:
            case EACCES:
                throw new ListingAuthException(message);
            case ENOENT:
            case ENOTDIR:
                throw new ListingNotFoundException(message);
            case EIO:
            case ENETUNREACH:
            case ECONNRESET:
            case ETIMEDOUT:
            case ECONNREFUSED:
            case EHOSTUNREACH:
                throw new ListingIoException(message);
            // A handle above zero makes -id negative and lands here, where id < 0 is false, so it
            // goes on. An unlisted negative errno such as -22 throws ListingException.
            default:
                if (id < 0)
                    throw new ListingException(message);
        }
        FileListing listing = new FileListing();
        // The finally block closes the handle even if a record fails to parse or the loop throws.
        try {
            String item;
            // "d|size|modifiedMs|name" for a folder, "f|..." for a file
            while ((item = MediaEngineJNI.nextItemNativeFSDirectory(id)) != null) {
                // A limit of 4 keeps any later pipes in the name. "f|1024|0|a|b.mkv" gives the
                // name "a|b.mkv".
                String[] fields = item.split("\\|", 4);
                ListingEntry entry = new ListingEntry();
                entry.isDirectory = fields[0].equals("d");
                // A malformed number throws NumberFormatException, which is unchecked, out of the
                // method after the handle is closed.
                entry.size = Long.parseLong(fields[1]);
                entry.modified = Long.parseLong(fields[2]);
                entry.name = fields[3];
                listing.entries.add(entry);
            }
        } finally {
            MediaEngineJNI.closeNativeFSDirectory(id);
        }
        return listing;
    }

    /**
     * Plain mutable record filled from one native record.
     */
    public static class ListingEntry {
        public String name;
        public boolean isDirectory;
        public long size;
        /** Milliseconds since the epoch. */
        public long modified;
    }

    /** The listing failed for another reason than those below. */
    public static class ListingException extends Exception {
        public ListingException(String message) {
            super(message);
        }
    }

    /** The server could not be reached or the transfer failed. */
    public static class ListingIoException extends Exception {
        public ListingIoException(String message) {
            super(message);
        }
    }

    /** The folder does not exist. */
    public static class ListingNotFoundException extends Exception {
        public ListingNotFoundException(String message) {
            super(message);
        }
    }

    /** The server refused the login. */
    public static class ListingAuthException extends Exception {
        public ListingAuthException(String message) {
            super(message);
        }
    }
}
