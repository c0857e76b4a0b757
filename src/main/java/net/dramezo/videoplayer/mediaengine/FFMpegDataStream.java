package net.dramezo.videoplayer.mediaengine;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import app.stream2.DataSource;

import errors.CacheException;
import errors.ProxyException;

import webdav.ContentSource;
import webdav.SmbStream;
import webdav.WebDavSource;

/**
 *         Data source for the native ffmpeg interface, backed by SMB, WebDAV or content:// sources.
 */
public class FFMpegDataStream {

    public static final String TAG = "FFMpegDataStream";

    /**
     * Current open stream; it is null until a source opens and is replaced whenever a seek reopens
     * the source.
     */
    private InputStream mIs = null;

    private DataSource mFile;
    /**
     * Source length in bytes, used for SEEK_END, the AVSEEK_SIZE query and the overflow checks; a
     * value of 0 turns off the SEEK_CUR end check.
     */
    private long mSize = 0;
    /**
     * Byte offset of the open stream, kept in step with reads, skips and reopens so that seeks can
     * measure the gap from here.
     */
    private long mPosition = 0;

    private final static int BUFFER_SIZE = 1024 * 1024; // 1 MiB
    /**
     * Transfer buffer handed out by getBuffer; readData writes at most its capacity into it.
     */
    private ByteBuffer mBuffer = ByteBuffer.allocate(BUFFER_SIZE);

    /**
     * Shared by all instances and incremented on each createDataStream call.
     */
    private static int mLastIndex = 0;


    /**
     * Moves the read position to pos; mFile must be set. A forward jump on an open, skippable
     * stream is skipped rather than reopened. For example, going from 1,000,000 to 5,000,000 is a
     * 4,000,000-byte gap, which is below 10,485,760. Backward jumps, and skips that stop short,
     * reopen.
     */
    public void changeInputStreamPosition(long pos) throws IOException, CacheException, ProxyException {
        // Skip forward on the open stream when the gap is below 10 MiB, otherwise reopen at the target
        if (mFile.canSkip() && pos >= mPosition && mIs != null && pos - mPosition < 10485760L) {
            // skip may move fewer bytes than requested, so the position advances only by the count
            // actually skipped.
            mPosition += mIs.skip(pos - mPosition);
            if (mPosition == pos)
                return;
        }
        // The old stream is closed before a new one is opened at the target offset, so only one
        // stream is held at a time.
        if (null != mIs)
            mIs.close();
        mIs = mFile.openStreamAt(pos);
        mPosition = pos;
    }



    /**
     * Tries at most one source type, chosen by prefix. A ProxyException is logged and a
     * CacheException is printed, and if no source object was made the constructor throws.
     */
    private FFMpegDataStream(String filename, Context ctx) throws Exception {
        mIs = null;

        DataSource tf = null;

        // Check file exist
        try {
            // Prefixes are matched case-insensitively and the first match wins, so a URL never
            // reaches a second source type.
            if (filename.toLowerCase().startsWith("smb://")) {
                try {
                    // URLs flagged with v=2 are rejected here
                    if (filename.indexOf("&v=2") > 0 || filename.indexOf("?v=2") > 0)
                        throw new Exception();
                    SmbStream sbs = new SmbStream(filename);
                    tf = sbs;
                    mSize = sbs.length();
                    mIs = sbs.getInputStream();
                    mFile = tf;
                } catch (ProxyException e) {
                    Log.d(TAG, "File not found: " + filename);
                }
            }
            else
            if (filename.toLowerCase().startsWith("dav")) {
                try {
                    WebDavSource dav = new WebDavSource(filename);
                    tf = dav;
                    mSize = dav.length();
                    mIs = dav.getInputStream();
                    mFile = tf;
                } catch (ProxyException e) {
                    Log.d(TAG, "File not found: " + filename);
                }
            }
            else
            if (filename.length() > 10 && filename.toLowerCase().startsWith("content://")) {
                try {
                    ContentSource fc = new ContentSource(filename, ctx);
                    tf = fc;
                    mSize = fc.length();
                    mIs = fc.getInputStream();
                    mFile = tf;
                } catch (ProxyException e) {
                    Log.d(TAG, "File not found: " + filename);
                }

            }
        }
        catch (CacheException e) {
            e.printStackTrace();
        }

        // Success rests on tf alone: an unmatched prefix, or a source constructor that threw, ends
        // in an exception here.
        if (tf == null) {
            throw new Exception();
        }

    }

    /**
     * Returns null instead of throwing when no source could be opened, so callers must check the
     * result.
     */
    public static FFMpegDataStream createDataStream(String filename, Context ctx) {
        mLastIndex++;
        FFMpegDataStream stream = null;
        try {
            stream = new FFMpegDataStream(filename, ctx);
        } catch(Exception e) {
            Log.i(TAG, "No datastream for: " + filename);
        }

        return stream;
    }


    public void close() {
        if (mFile != null) {
            mFile.close();
        }
    }

    public ByteBuffer getBuffer() {
        return mBuffer;
    }

    /**
     * Reads up to len bytes into the start of the shared buffer. Returns the count read, 0 at end
     * of stream, or -1 when no stream is open or the read fails. For example, a request of
     * 4,000,000 is cut to 1,048,576.
     */
    public int readData(int len) {
        if (mIs == null)
            return (-1);

        int bytesRead = 0;

        if (len > mBuffer.capacity())
            len = mBuffer.capacity();
        mBuffer.position(0);
        try {
            // The read goes straight into the backing array and bypasses the ByteBuffer, so its
            // position has to be set afterwards.
            bytesRead = mIs.read(mBuffer.array(), mBuffer.arrayOffset(), len);
            if (bytesRead == -1)
                return (0);
            byte[] sub = new byte[10];
            mBuffer.get(sub, 0, 10);
            if (bytesRead == -1) bytesRead = 0;
            // The position ends at the number of bytes read, which marks the end of valid data for
            // the caller.
            mBuffer.position(bytesRead);
            mPosition += bytesRead;
        } catch (IOException e) {
            e.printStackTrace();
            return (-1);
        }
        return bytesRead;
    }



    /**
     * Whence follows the ffmpeg convention: 0 is absolute, 1 relative and 2 from the end, and
     * 0x10000 asks for the size. Returns the resulting position, or -1 on an error or a rejected
     * target.
     */
    public long seek(long pos, int whence) {
        if (mFile == null) {
            Log.e(TAG, "Fail! no file!");
            return -1;
        }
        try {
            switch (whence) {
                case 0: // SEEK_SET
                    // A negative absolute target counts back from the end; with a size of 1,000, a
                    // pos of -100 becomes 900.
                    if (pos < 0) pos = pos + mSize;
                    changeInputStreamPosition(pos);
                    break;
                case 1: // SEEK_CUR
                    pos = mPosition + pos;
                    // A relative target at or past the end fails only when the size is known; with
                    // mSize 0, any target is attempted.
                    if (mSize > 0 && pos >= mSize) {
                        Log.e(TAG, "Seek overflow");
                        return -1;
                    }
                    changeInputStreamPosition(pos);
                    break;
                case 2: // SEEK_END
                    // Here pos is an offset from the end. With a size of 1,000, -200 gives 800 and
                    // -5,000 is clamped to 0, while 0 gives 1,000 and fails.
                    pos = mSize + pos;
                    if (pos < 0) {
                        // here seek to 0
                        pos = 0;
                    } else
                    if (pos >= mSize) {
                        Log.e(TAG, "Seek end overflow");
                        return -1;
                    }
                    changeInputStreamPosition(pos);
                    break;
                case 0x10000:  // AVSEEK_SIZE
                    return mSize;
                // An unknown whence is only logged, and the unchanged current position is
                // returned.
                default:
                    Log.e(TAG, "No detect");
            }
            return mPosition;
        } catch (ProxyException | CacheException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Any source or I/O error while repositioning ends here with -1.
        return -1;
    }

    public long size() {
        return mSize;
    }
}
