/*
 * Immutable record of a track's header, format, flags, duration in microseconds, and its index
 * among trackCount tracks, exposed through TrackInfoSource and plain getters. endsBefore()
 * compares the duration strictly with a time: a 5,000,000 us track ends before 6,000,000 but not
 * before 5,000,000.
 */
package app.stream;

public class TrackInfo implements TrackInfoSource
{
    public final TrackHeader header;
    public final TrackFormat format;
    public final long durationUs;
    public final TrackFlags flags;
    public final int trackIndex;
    public final int trackCount;

    public TrackInfo(long durationUs, TrackFormat format, TrackHeader header, TrackFlags flags, int trackIndex, int trackCount)
    {
        this.durationUs = durationUs;
        this.format = format;
        this.header = header;
        this.flags = flags;
        this.trackIndex = trackIndex;
        this.trackCount = trackCount;
    }

    @Override
    public TrackHeader getHeader() {
        return header;
    }

    @Override
    public TrackFlags getFlags() {
        return flags;
    }

    public TrackFormat getFormat(){
        return format;
    }
    public long getDurationUs(){
        return durationUs;
    }
    public boolean endsBefore(long timeUs)
    {
        return durationUs < timeUs;
    }
}
