package app.stream;

/**
 * Format of a track, as TrackInfo carries it.
 */
public class TrackFormat {
}
