/*
 * Read access to a track's header and flags, as implemented by TrackInfo.
 */
package app.stream;

public interface TrackInfoSource
{
    TrackHeader getHeader();
    TrackFlags getFlags();
}
