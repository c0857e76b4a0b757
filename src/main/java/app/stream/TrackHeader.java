package app.stream;

/**
 * Header of a track, as TrackInfo carries it.
 */
public class TrackHeader {
}
