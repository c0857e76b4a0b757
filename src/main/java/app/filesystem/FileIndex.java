package app.filesystem;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The listing of one folder (or of one search), in the order its loader added the entries. A
 * loader may hand it on while still adding to it (a partial result); close marks it complete.
 */
public class FileIndex {

    private static final String[] VIDEO = {"3gp", "avi", "divx", "flv", "ifo", "iso", "m2ts", "m2v", "m4v", "mkv", "mov", "mp4", "mpeg", "mpg", "mts", "ogm", "rmvb", "ts", "vob", "webm", "wmv"};
    private static final String[] AUDIO = {"aac", "ac3", "ape", "dts", "flac", "m4a", "mka", "mp3", "ogg", "opus", "wav", "wma"};
    private static final String[] IMAGE = {"bmp", "gif", "jpeg", "jpg", "png", "webp"};
    private static final String[] PLAYLIST = {"m3u", "pls"};

    private final String path;
    private final ArrayList<FileEntry> entries = new ArrayList<>();
    private boolean closed = false;

    public FileIndex(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * The entry's parent is this folder, and a file without a media type gets the one its
     * extension names.
     */
    public synchronized void addItem(FileEntry entry) {
        entry.parentPath = path;
        if (!entry.isDirectory && entry.mediaType == 0) {
            entry.mediaType = mediaTypeOf(entry.name);
        }
        entries.add(entry);
    }

    public synchronized void close() {
        closed = true;
    }

    public synchronized int getCount() {
        return entries.size();
    }

    /**
     * Null past the end.
     */
    public synchronized FileEntry getEntry(int position) {
        return position >= 0 && position < entries.size() ? entries.get(position) : null;
    }

    /**
     * The first entry of that name, ignoring case, or null.
     */
    public synchronized FileEntry findByName(String name) {
        for (FileEntry entry : entries) {
            if (entry.name != null && entry.name.equalsIgnoreCase(name)) {
                return entry;
            }
        }
        return null;
    }

    public boolean isPlaylist(FileEntry entry) {
        return !entry.isDirectory && contains(PLAYLIST, extensionOf(entry.name));
    }

    /**
     * 1 video, 2 audio, 4 image, 0 anything else.
     */
    public static int mediaTypeOf(String name) {
        String ext = extensionOf(name);
        if (contains(VIDEO, ext)) return 1;
        if (contains(AUDIO, ext)) return 2;
        if (contains(IMAGE, ext)) return 4;
        return 0;
    }

    private static String extensionOf(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static boolean contains(String[] list, String ext) {
        for (String s : list) {
            if (s.equals(ext)) return true;
        }
        return false;
    }

    /**
     * One entry of a listing. It travels to the details screen as the "item" extra.
     */
    public static class FileEntry implements Parcelable {
        public String name;
        /** where it is: a local path or a URL (smb://, nfs://, dav://, http:// ...) */
        public String path;
        public String parentPath;
        /** source type: 0 local, 1 SMB, 3 WebDAV, 4 UPnP, 5 NFS, 6 search, 7 WebDAV over SSL */
        public int type;
        /** 1 video, 2 audio, 4 image */
        public int mediaType;
        public boolean isDirectory;
        public boolean hidden;
        public long size;
        /** completion in percent, from the completion table */
        public int percent;
        public String contentType;
        public String subtitlePath;
        /** artwork: a cover URL or path */
        public String filePath;
        public String info;

        public FileEntry() {
        }

        protected FileEntry(Parcel in) {
            name = in.readString();
            path = in.readString();
            parentPath = in.readString();
            type = in.readInt();
            mediaType = in.readInt();
            isDirectory = in.readInt() != 0;
            hidden = in.readInt() != 0;
            size = in.readLong();
            percent = in.readInt();
            contentType = in.readString();
            subtitlePath = in.readString();
            filePath = in.readString();
            info = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(name);
            out.writeString(path);
            out.writeString(parentPath);
            out.writeInt(type);
            out.writeInt(mediaType);
            out.writeInt(isDirectory ? 1 : 0);
            out.writeInt(hidden ? 1 : 0);
            out.writeLong(size);
            out.writeInt(percent);
            out.writeString(contentType);
            out.writeString(subtitlePath);
            out.writeString(filePath);
            out.writeString(info);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<FileEntry> CREATOR = new Creator<FileEntry>() {
            @Override
            public FileEntry createFromParcel(Parcel in) {
                return new FileEntry(in);
            }

            @Override
            public FileEntry[] newArray(int size) {
                return new FileEntry[size];
            }
        };
    }
}
