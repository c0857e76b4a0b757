/*
 * Plays an HTTP response as a seekable source while downloading it only once. The constructor
 * reads the first 512 KiB into headBuffer. A FillThread then copies the rest into a 5 MiB ring,
 * where each byte sits at its absolute stream offset modulo the ring length. Each reader from
 * openStreamAt serves offsets below the head size from headBuffer and later offsets from the ring,
 * and waits while too little is buffered ahead of it. Readers and the fill thread share the
 * position fields under lock, and the fill thread pauses when it gets far ahead of consumedPos, so
 * the download only moves on as readers do.
 */
package app.stream2;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import errors.CacheException;
import errors.ProxyException;

/**
 * HttpStream with Ring buffer.
 */

public class BufferedHttpStream implements DataSource {

    /**
     * Stays -1 when URLConnection reports no length; read uses it only when it is positive.
     */
    private long contentLength = -1;
    private String url;

    /**
     * Holds stream bytes 0 to 524287 for the object's whole life, so the ring never serves those
     * offsets; its length also caps each fill step and each ring copy.
     */
    private byte headBuffer[] = new byte[512*1024];
    /**
     * Stream offset X is stored at index X % 5242880, so a ring slot is overwritten every 5 MiB of
     * stream.
     */
    private byte ringBuffer[] = new byte[10 * 512*1024];

    private int readPos;
    /**
     * Ring index of the next byte the fill thread stores; it starts at the head size, so before
     * the first wrap ring indexes equal stream offsets.
     */
    private int writePos;
    /**
     * Absolute stream offset just past the last stored byte, counting the head bytes; only the
     * fill thread raises it.
     */
    private long bufferedEnd;
    /**
     * Highest offset reached by any reader, shared by all of them; the fill thread throttles
     * against it.
     */
    private long consumedPos;

    private boolean stopped = false;
    // Set by the fill thread at the end of the source; readers then drain up to bufferedEnd.
    private volatile boolean ended = false;

    /**
     * Guards readPos, writePos, bufferedEnd and consumedPos between the fill thread and readers.
     */
    private Object lock = new Object();

    /**
     * Assigned only after the head fill succeeds, just before the fill thread starts.
     */
    private InputStream source = null;
    private FillThread fillThread = null;

    /**
     * Copies the source into the ring until end of stream, a read error or requestStop. The first
     * two of these set ended.
     */
    private class FillThread extends Thread {
        private boolean stopRequested = false;
        /**
         * The interrupt cuts short the fill thread's 100 ms throttle sleep so it sees the flag
         * promptly.
         */
        public void requestStop() {
            stopRequested = true;
            interrupt();
        }

        public void run() {
            if (source == null) return;
            while (!stopRequested) {

                // Waits while the thread is more than 5242880 - 786432 = 4456448 bytes ahead of
                // consumedPos, so unread ring slots are not overwritten.
                while (bufferedEnd > consumedPos + ringBuffer.length - 32*3*8*1024) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) { }

                    if (stopRequested) break;
                }

                int val;
                int  safeLen;

                synchronized(lock) {

                    // Bounds the read to the ring's array end, or to readPos when readPos lies
                    // ahead, so one read never crosses the array end.
                    if (readPos > writePos) {
                        val = readPos - writePos;
                    } else {
                        val = ringBuffer.length - writePos;
                    }

                    if (val > headBuffer.length) {
                        safeLen = headBuffer.length;
                    } else {
                        safeLen = val;
                    }
                }

                try {
                    // The network read runs outside the lock so readers are not blocked while it
                    // waits.
                    val = source.read(ringBuffer, writePos, safeLen);
                } catch (IOException ex) {
                    ended = true;
                    return;
                }

                if (val == -1) {
                    ended = true;
                    return;
                }

                synchronized(lock) {
                    bufferedEnd += val;

                    writePos += val;
                    // Wraps to index 0 only on an exact hit, which the bound above guarantees.
                    if (writePos == ringBuffer.length) writePos = 0;
                }
            }
        }
    }

    /**
     * One reader with its own offset; several can be open at once over the shared buffers.
     */
    private class PositionStream extends InputStream {

        private long offset;

        public PositionStream(long offset) {
            this.offset = offset;
        }

        /**
         * Loops on 0, which the array read returns while waiting for data, so this blocks until a
         * byte arrives or the stream ends.
         */
        public int read() {
            byte[] b = new byte[1];
            int res = 0;
            do {
                res = read(b, 0, 1);
            } while(res == 0);
            return res == -1 ? -1 : b[0] & 0xFF;
        }

        public int read(byte[] b, int off, int len) {

            // Once stopped is set by close, every open reader returns -1.
            if (stopped) return -1;

            if (contentLength > 0 && offset >= contentLength) {
                return -1;
            }

            if (offset < headBuffer.length) {

                int size = len;

                // Clamps at the head's end, e.g. offset 524000 with len 1000 returns 288 bytes and
                // the next call reads from the ring.
                if (size > headBuffer.length - (int)offset) {
                    size = headBuffer.length - (int)offset;
                }

                System.arraycopy(headBuffer, (int)offset, b, off, size);

                offset += size;
                return size;

            } else {

                int pos;
                int val;
                int safeLen;

                synchronized(lock) {

                    // Offsets older than the oldest byte the ring still holds jump forward:
                    // bufferedEnd 6000000 gives 6000000 - 5242880 + 524288 = 1281408, so a reader
                    // at 1000000 continues from 1281408.
                    if (offset < bufferedEnd - ringBuffer.length + headBuffer.length) {
                        offset = bufferedEnd - ringBuffer.length + headBuffer.length;
                    }

                    if (offset < 0) offset = 0;

                    // Raising consumedPos before a possible wait keeps the fill thread's throttle
                    // in step with this reader.
                    consumedPos = (offset > consumedPos) ? offset : consumedPos;
                    readPos = readPos % ringBuffer.length;

                    pos = (int)(offset % ringBuffer.length);
                }

                if (ended && offset >= bufferedEnd) return -1;
                // Until the end is reached, a read waits for more than 524288 bytes buffered ahead
                // and returns 0 after 100 ms; callers of this method must treat 0 as retry.
                if (!ended && bufferedEnd - offset <= headBuffer.length) {
                    try { Thread.sleep(100); } catch (InterruptedException e) {}
                    return 0;
                }

                synchronized(lock) {
                    val = ringBuffer.length - pos;

                    // The copy length is the least of the bytes to the array end, the head size,
                    // len and the bytes buffered ahead, e.g. pos 5242000 with len 4096 copies 880.
                    if (val >= headBuffer.length) {
                        safeLen = headBuffer.length;
                    } else {
                        safeLen = val;
                    }

                    if (safeLen > len) {
                        safeLen = len;
                    }

                    if (safeLen > bufferedEnd - offset) {
                        safeLen = (int)(bufferedEnd - offset);
                    }

                    System.arraycopy(ringBuffer, pos, b, off, safeLen);

                    System.out.println("Write: " +  safeLen +" - " + offset);

                    offset += safeLen;
                    consumedPos = (offset > consumedPos) ? offset : consumedPos;
                    readPos = readPos % ringBuffer.length;
                }

                return safeLen;
            }
        }

        public long skip(long n) {
            // The offset moves without bounds checks; the next read clamps it as above.
            offset = offset + n;
            return n;
        }
    }

    /**
     * Serves the first 64386 bytes of headBuffer from position 0, whatever offset was asked for,
     * then reports end of stream.
     */
    private class FakeStream extends InputStream {

        final int size = 64386;
        int pos = 0;

        public int read() {
            byte[] b = new byte[1];
            int res = 0;
            do {
                res = read(b, 0, 1);
            } while(res == 0);
            return res == -1 ? -1 : b[0] & 0xFF;
        }

        public int read(byte[] b, int off, int len) {

            if (stopped) return -1;

            if (pos >= size) return -1;

            int n = len;
            if (n > size - pos) n = size - pos;

            System.arraycopy(headBuffer, this.pos, b, off, n);

            this.pos += n;

            return n;
        }

        public long skip(long n) {
            this.pos += n;
            return n;
        }
    }

    /**
     * Blocks until the first 524288 bytes arrive; a shorter response throws CacheException and no
     * fill thread is started.
     */
    public BufferedHttpStream(String url) throws CacheException, ProxyException {

        this.url = url;

        URLConnection connection = null;
        InputStream is = null;

        try {
            URL u = new URL(this.url);
            connection = u.openConnection();
            connection.setRequestProperty("User-Agent", "DrameZo/1.0");
            contentLength = connection.getContentLength();

            is = connection.getInputStream();
            System.out.println("Starting HTTP stream: " + url.toString() + " Lenght: " + contentLength);

            System.out.println("Fill start buffer");

            int len = 0;
            int readLen = 0;

            //Fill begin buffer
            do {
                // Reads repeat because one read may return fewer bytes than asked.
                readLen = is.read(headBuffer, len, headBuffer.length - len);

                if (readLen == -1) break;

                len += readLen;

            } while (len < headBuffer.length);

            if (len < headBuffer.length) {
                System.out.println("Not enough buffer to process");
                throw new CacheException();
            }

            System.out.println("Begin buffered... Start streaming");

            readPos = 0;
            writePos = headBuffer.length;
            consumedPos = 0;
            bufferedEnd = headBuffer.length;

            source = is;
            fillThread = new FillThread();
            fillThread.start();

        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            throw new ProxyException(this.url);
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new CacheException();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            throw new ProxyException(this.url);
        }
    }

    @Override
    public void close() {
        System.out.println("Stream release");
        // Every reader returns -1 from its next read, and the fill thread leaves its loop.
        stopped = true;
        if (fillThread != null) fillThread.requestStop();
    }

    @Override
    public InputStream openStreamAt(long offset) {

        // While less than 10 MiB is buffered, offsets past 25 MiB get a FakeStream, e.g. offset 30
        // MiB when bufferedEnd is 2 MiB.
        if (bufferedEnd < 10 * 1024*1024 && offset > 25 * 1024*1024) {
            System.out.println("Fake stream request: " + offset);
            return new FakeStream();
        }

        return new PositionStream(offset);
    }

    @Override
    public boolean canSkip() {
        return false;
    }

    @Override
    public String getMimeType() {
        return null;
    }

    @Override
    public InputStream getInputStream() {
        return openStreamAt(0);
    }

    @Override
    public String getPath() {
        return url;
    }

    @Override
    public long length() {
        // An unknown length is reported as 1000000000000 instead of -1.
        return (contentLength == -1) ? 1000000000000L : contentLength;
    }
}
