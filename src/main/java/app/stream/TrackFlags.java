/*
 * Holds an immutable pair of enabled and forced flags for a track.
 */
package app.stream;

public class TrackFlags
{
    public final boolean enabled;
    public final boolean forced;

    public TrackFlags(boolean enabled, boolean forced)
    {
        this.enabled = enabled;
        this.forced = forced;
    }
}
