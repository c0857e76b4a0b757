/*
 * Carries one frame from MatroskaParser to its sink.
 */
package app.matroska;

/**
 * One frame of a Matroska block: its track, its bytes, and its time and duration in ms.
 */
public class MkvFrame {
	public int trackNumber;
	public byte[] data;
	public long timecode;
	public long duration;
}
