/*
 * Parses an EBML stream in which every element is an id, a size and a body. All reading goes
 * through one buffered stream whose file offset is kept in pos; seek either skips forward in it or
 * reopens the source at the new offset. Header elements are read whole into memory and walked with
 * Element, while advance streams the clusters one element at a time and hands each block to
 * deliver, which splits it into MkvFrames for the sink. init must run before startParsing, advance
 * and seekTo.
 */
package app.matroska2;

import app.matroska.MatroskaBlock;
import app.matroska.MkvFrame;
import app.matroska.TrackEntry;
import app.matroska.TrackType;
import app.stream2.DataSource;
import app.stream2.StreamFactory;
import ebml.EbmlReader;
import errors.CacheException;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads a Matroska file: init() reads the header elements (segment info, tracks, chapters and
 * the cue index, also where the seek head places them after the clusters); startParsing() and
 * advance() then walk the clusters, handing each frame to the sink.
 */
public class MatroskaParser {
	/**
	 * Called from deliver on the thread that calls advance; returning false makes advance return
	 * false at once, and the block's remaining frames are dropped.
	 */
	public interface SampleSink {
		/** false stops the parsing. */
		boolean onSample(MkvFrame frame);
	}

	/** A chapter: its start in ms and its title. */
	public static class Cue {
		public long time;
		public String title;
	}

	/**
	 * Element ids as readId returns them, marker bits included, so they compare directly with what
	 * is read.
	 */
	private static final int ID_EBML = 0x1A45DFA3;
	private static final int ID_DOCTYPE = 0x4282;
	private static final int ID_SEGMENT = 0x18538067;
	private static final int ID_SEEKHEAD = 0x114D9B74;
	private static final int ID_SEEK = 0x4DBB;
	private static final int ID_SEEKID = 0x53AB;
	private static final int ID_SEEKPOSITION = 0x53AC;
	private static final int ID_INFO = 0x1549A966;
	private static final int ID_TIMECODESCALE = 0x2AD7B1;
	private static final int ID_TITLE = 0x7BA9;
	private static final int ID_TRACKS = 0x1654AE6B;
	private static final int ID_TRACKENTRY = 0xAE;
	private static final int ID_TRACKNUMBER = 0xD7;
	private static final int ID_TRACKTYPE = 0x83;
	private static final int ID_CODECID = 0x86;
	private static final int ID_CODECPRIVATE = 0x63A2;
	private static final int ID_CODECNAME = 0x258688;
	private static final int ID_LANGUAGE = 0x22B59C;
	private static final int ID_NAME = 0x536E;
	private static final int ID_FLAGDEFAULT = 0x88;
	private static final int ID_VIDEO = 0xE0;
	private static final int ID_PIXELWIDTH = 0xB0;
	private static final int ID_PIXELHEIGHT = 0xBA;
	private static final int ID_CHAPTERS = 0x1043A770;
	private static final int ID_EDITIONENTRY = 0x45B9;
	private static final int ID_CHAPTERATOM = 0xB6;
	private static final int ID_CHAPTERTIMESTART = 0x91;
	private static final int ID_CHAPTERDISPLAY = 0x80;
	private static final int ID_CHAPSTRING = 0x85;
	private static final int ID_CUES = 0x1C53BB6B;
	private static final int ID_CUEPOINT = 0xBB;
	private static final int ID_CUETIME = 0xB3;
	private static final int ID_CUETRACKPOSITIONS = 0xB7;
	private static final int ID_CUECLUSTERPOSITION = 0xF1;
	private static final int ID_CLUSTER = 0x1F43B675;
	private static final int ID_TIMECODE = 0xE7;
	private static final int ID_SIMPLEBLOCK = 0xA3;
	private static final int ID_BLOCKGROUP = 0xA0;
	private static final int ID_BLOCK = 0xA1;
	private static final int ID_BLOCKDURATION = 0x9B;

	/** A forward jump up to this far reads on in the open stream instead of reopening it. */
	private static final long MAX_SKIP = 256 * 1024;

	/** The chapters, in file order. */
	public List<Cue> cues = new ArrayList<Cue>();

	private final String location;
	private final boolean cache;
	private DataSource source = null;
	/**
	 * in is the open stream and pos the file offset of its next byte; every read, skip and openAt
	 * keeps pos in step, and firstCluster and the seek targets rely on that.
	 */
	private InputStream in = null;
	private long pos = 0;
	/**
	 * 0 when the source gives no length; readBytes and the seek-head check test against it only
	 * when it is positive.
	 */
	private long length = 0;

	/**
	 * File offset of the segment's body; SeekPosition and CueClusterPosition values are relative
	 * to it.
	 */
	private long segmentStart = 0;
	/**
	 * Stays -1 until init meets the first cluster; the header loop in init runs until it is set.
	 */
	private long firstCluster = -1;
	/**
	 * Nanoseconds per timecode tick, so ticks * timecodeScale / 1000000 gives ms; with the
	 * default, one tick is one ms.
	 */
	private long timecodeScale = 1000000;
	private String title = null;
	private ArrayList<TrackEntry> tracks = new ArrayList<TrackEntry>();
	/** Cue index: time in ms to the position of the cluster that holds it. */
	private TreeMap<Long, Long> seekIndex = new TreeMap<Long, Long>();

	private SampleSink sink = null;
	/**
	 * Set by a cluster's Timecode child before its blocks, and passed to
	 * MatroskaBlock.getTimestamp for every block that follows.
	 */
	private long clusterTimecode = 0;

	public MatroskaParser(String location, boolean cache) {
		this.location = location;
		this.cache = cache;
	}

	public void init() throws IOException {
		source = StreamFactory.openSource(location, cache);
		if (source == null) {
			throw new IOException("Cannot open " + location);
		}
		try {
			length = source.length();
		} catch (CacheException e) {
			throw new IOException("No length: " + location, e);
		}
		openAt(0);

		// The file must start with the EBML header; its body is read whole, only DocType is looked
		// at, and every other child is passed over.
		if (readId() != ID_EBML) {
			throw new IOException("Not an EBML stream");
		}
		Element header = new Element(readBytes(readSize()));
		String docType = null;
		while (header.next()) {
			if (header.id == ID_DOCTYPE) {
				docType = header.string();
			}
		}
		// A header without DocType leaves docType null and fails here too.
		if (!"matroska".equals(docType) && !"webm".equals(docType)) {
			throw new IOException("Not a Matroska stream: " + docType);
		}
		if (readId() != ID_SEGMENT) {
			throw new IOException("No segment");
		}
		// The segment's size is read and dropped, even when unknown; the rest of the file is taken
		// as its body, which begins at segmentStart.
		readSize();
		segmentStart = pos;

		// The header elements up to the first cluster, then those the seek head places later
		HashMap<Integer, Long> seeks = new HashMap<Integer, Long>();
		ArrayList<Integer> done = new ArrayList<Integer>();
		// Reads the segment's children in order until the first cluster: header elements are
		// parsed and recorded in done, other elements are skipped by their size. Only a cluster
		// may have an unknown size, since anything else could not be skipped; the cluster's start
		// offset is kept so startParsing can come back to its id.
		while (firstCluster < 0) {
			long start = pos;
			int id = readId();
			long size = readSize();
			if (id == ID_CLUSTER) {
				firstCluster = start;
			} else if (size < 0) {
				throw new IOException("Element of unknown size: " + Integer.toHexString(id));
			} else if (isHeaderElement(id)) {
				readHeaderElement(id, new Element(readBytes(size)), seeks);
				done.add(id);
			} else {
				skip(size);
			}
		}
		// Fills in header elements that the seek head places after the first cluster. An entry is
		// passed over when its id is not a header element, it was already read, it points at or
		// before the first cluster, or it lies past a known length. Example: segmentStart 40 and a
		// SeekPosition of 900000 give at = 900040.
		for (Map.Entry<Integer, Long> seek: seeks.entrySet()) {
			int id = seek.getKey();
			long at = segmentStart + seek.getValue();
			if (!isHeaderElement(id) || done.contains(id) || at <= firstCluster || (length > 0 && at >= length)) {
				continue;
			}
			seek(at);
			// The element is read only when the id found there matches the entry; otherwise the
			// entry is dropped.
			if (readId() == id) {
				readHeaderElement(id, new Element(readBytes(readSize())), seeks);
				done.add(id);
			}
		}
	}

	private static boolean isHeaderElement(int id) {
		return id == ID_SEEKHEAD || id == ID_INFO || id == ID_TRACKS || id == ID_CHAPTERS || id == ID_CUES;
	}

	/**
	 * Dispatches each child by the pair of parent id and child id, ignoring all others. Cue times
	 * are converted with the timecodeScale known when Cues is read, so Info must come first for
	 * its scale to apply.
	 */
	private void readHeaderElement(int id, Element e, HashMap<Integer, Long> seeks) {
		while (e.next()) {
			if (id == ID_SEEKHEAD && e.id == ID_SEEK) {
				readSeek(e.children(), seeks);
			} else if (id == ID_INFO && e.id == ID_TIMECODESCALE) {
				timecodeScale = e.uint();
			} else if (id == ID_INFO && e.id == ID_TITLE) {
				title = e.string();
			} else if (id == ID_TRACKS && e.id == ID_TRACKENTRY) {
				tracks.add(readTrack(e.children()));
			} else if (id == ID_CHAPTERS && e.id == ID_EDITIONENTRY) {
				readEdition(e.children());
			} else if (id == ID_CUES && e.id == ID_CUEPOINT) {
				readCuePoint(e.children());
			}
		}
	}

	/**
	 * Keeps one Seek entry; one without SeekPosition is dropped, and for a repeated id the first
	 * position wins. SeekID holds the raw id bytes, so its uint equals the id as readId returns
	 * it.
	 */
	private void readSeek(Element e, HashMap<Integer, Long> seeks) {
		int id = 0;
		long position = -1;
		while (e.next()) {
			if (e.id == ID_SEEKID) {
				id = (int) e.uint();
			} else if (e.id == ID_SEEKPOSITION) {
				position = e.uint();
			}
		}
		if (position >= 0 && !seeks.containsKey(id)) {
			seeks.put(id, position);
		}
	}

	private TrackEntry readTrack(Element e) {
		TrackEntry t = new TrackEntry();
		while (e.next()) {
			switch (e.id) {
				case ID_TRACKNUMBER: t.trackNumber = (int) e.uint(); break;
				case ID_TRACKTYPE: t.type = (byte) e.uint(); break;
				case ID_CODECID: t.codecId = e.string(); break;
				case ID_CODECNAME: t.format = e.string(); break;
				case ID_CODECPRIVATE: t.codecPrivate = e.bytes(); break;
				case ID_LANGUAGE: t.language = e.string(); break;
				case ID_NAME: t.name = e.string(); break;
				// FlagDefault 0 clears the true that TrackEntry.isDefault starts with.
				case ID_FLAGDEFAULT: t.isDefault = e.uint() != 0; break;
				case ID_VIDEO:
					Element v = e.children();
					while (v.next()) {
						if (v.id == ID_PIXELWIDTH) {
							t.width = (int) v.uint();
						} else if (v.id == ID_PIXELHEIGHT) {
							t.height = (int) v.uint();
						}
					}
					break;
			}
		}
		// Subtitle tracks whose codec is not a text one, including those with no codec id, become
		// EMBEDDED_SUBTITLE, so callers can tell them apart by type alone.
		if (t.type == TrackType.SUBTITLE && (t.codecId == null || !t.codecId.startsWith("S_TEXT/"))) {
			t.type = TrackType.EMBEDDED_SUBTITLE;
		}
		return t;
	}

	/**
	 * Chapter atoms of every edition go into one list in file order; atoms nested inside an atom
	 * are not walked. ChapterTimeStart is in ns, so 90000000000 becomes 90000 ms. The title comes
	 * from the first ChapterDisplay that yields a ChapString, the last string within it.
	 */
	private void readEdition(Element e) {
		while (e.next()) {
			if (e.id != ID_CHAPTERATOM) {
				continue;
			}
			Cue cue = new Cue();
			Element atom = e.children();
			while (atom.next()) {
				if (atom.id == ID_CHAPTERTIMESTART) {
					cue.time = atom.uint() / 1000000;
				} else if (atom.id == ID_CHAPTERDISPLAY && cue.title == null) {
					Element display = atom.children();
					while (display.next()) {
						if (display.id == ID_CHAPSTRING) {
							cue.title = display.string();
						}
					}
				}
			}
			cues.add(cue);
		}
	}

	/**
	 * Maps the cue time in ms to the absolute cluster offset; with several track positions, the
	 * last CueClusterPosition wins. Example: CueTime 2000 at the default scale gives 2000 ms. A
	 * point missing either value is dropped, and a later point with the same time replaces an
	 * earlier one.
	 */
	private void readCuePoint(Element e) {
		long time = -1;
		long cluster = -1;
		while (e.next()) {
			if (e.id == ID_CUETIME) {
				time = e.uint() * timecodeScale / 1000000;
			} else if (e.id == ID_CUETRACKPOSITIONS) {
				Element p = e.children();
				while (p.next()) {
					if (p.id == ID_CUECLUSTERPOSITION) {
						cluster = p.uint();
					}
				}
			}
		}
		if (time >= 0 && cluster >= 0) {
			seekIndex.put(time, segmentStart + cluster);
		}
	}

	/** Seeking needs the cue index and a source of known length. */
	public boolean isSeekable() {
		return !seekIndex.isEmpty() && length > 0;
	}

	/**
	 * The title prints as null when Info had none; type is masked so EMBEDDED_SUBTITLE prints as
	 * 145 rather than a negative number.
	 */
	public String describe() {
		StringBuilder s = new StringBuilder("Matroska '" + title + "', " + tracks.size() + " tracks, "
				+ cues.size() + " chapters, " + seekIndex.size() + " cue points");
		for (TrackEntry t: tracks) {
			s.append("\n track ").append(t.trackNumber).append(": type ").append(t.type & 0xff)
					.append(' ').append(t.codecId).append(' ').append(t.language);
		}
		return s.toString();
	}

	/**
	 * A new array each call, but it holds the parser's own TrackEntry objects.
	 */
	public TrackEntry[] getTracks() {
		return tracks.toArray(new TrackEntry[tracks.size()]);
	}

	public String getTitle() {
		return title;
	}

	public void setSink(SampleSink sink) {
		this.sink = sink;
	}

	/**
	 * Goes back to the first cluster's id, so advance starts by entering that cluster.
	 */
	public void startParsing() throws IOException {
		seek(firstCluster);
	}

	/**
	 * Reads on to the next block of the clusters and hands its frames to the sink. false at the
	 * end of the stream or when the sink asks to stop.
	 */
	public boolean advance() throws IOException {
		// Segment and Cluster are entered rather than skipped: their size is read and dropped and
		// the loop goes on with their first child, so clusters of unknown size still work. Other
		// elements are read or skipped whole, and the loop returns only after a block or at the
		// end of the stream.
		while (true) {
			int id;
			try {
				id = readId();
			} catch (EOFException e) {
				// End of stream counts only when it comes at the first byte of an id; an EOF
				// inside an element is thrown on to the caller.
				close();
				return false;
			}
			long size = readSize();
			if (id == ID_SEGMENT || id == ID_CLUSTER) {
				// go on with the children
				continue;
			} else if (id == ID_TIMECODE) {
				// Timecode is a big-endian unsigned integer of size bytes.
				clusterTimecode = uint(readBytes(size), 0, (int) size);
			} else if (id == ID_SIMPLEBLOCK) {
				return deliver(readBytes(size), 0);
			} else if (id == ID_BLOCKGROUP) {
				// Only the group's last Block and BlockDuration are used; BlockDuration defaults
				// to 0, and a group without a Block is passed over.
				Element group = new Element(readBytes(size));
				byte[] block = null;
				long duration = 0;
				while (group.next()) {
					if (group.id == ID_BLOCK) {
						block = group.bytes();
					} else if (group.id == ID_BLOCKDURATION) {
						duration = group.uint();
					}
				}
				if (block != null) {
					return deliver(block, duration);
				}
			} else if (size < 0) {
				throw new IOException("Element of unknown size: " + Integer.toHexString(id));
			} else {
				skip(size);
			}
		}
	}

	/**
	 * Every frame of a laced block gets the same track, time and duration. With no sink the frames
	 * are dropped and true is returned, so parsing goes on.
	 */
	private boolean deliver(byte[] data, long duration) {
		MatroskaBlock block = new MatroskaBlock(data);
		block.parseHeader();
		// The block's timestamp is scaled to ms like cue times; at the default scale a value of
		// 1500 stays 1500 ms.
		long time = block.getTimestamp(clusterTimecode, timecodeScale) * timecodeScale / 1000000;
		for (int i = 0; i < block.getFrameCount(); i++) {
			MkvFrame f = new MkvFrame();
			f.trackNumber = block.getTrackNumber();
			f.data = block.getFrame(i);
			f.timecode = time;
			f.duration = duration * timecodeScale / 1000000;
			if (sink != null && !sink.onSample(f)) {
				return false;
			}
		}
		return true;
	}

	/** Goes on reading at the cluster that holds ms, by the cue index. */
	public void seekTo(long ms) throws IOException {
		// floorEntry gives the last cue at or before ms, so with cues at 0 and 10000 and ms 7000
		// reading restarts at the cluster of the 0 cue; before the first cue it restarts at the
		// first cluster. Frames earlier than ms are delivered again.
		Map.Entry<Long, Long> cue = seekIndex.floorEntry(ms);
		seek(cue != null ? cue.getValue() : firstCluster);
	}

	// Reading the source

	private void openAt(long position) throws IOException {
		// The old stream is closed first; an open failure of any kind becomes an IOException and
		// leaves in null, so the next seek reopens rather than skipping.
		close();
		try {
			in = new BufferedInputStream(source.openStreamAt(position), 64 * 1024);
		} catch (Exception e) {
			throw new IOException("Cannot read " + location, e);
		}
		pos = position;
	}

	/**
	 * Does nothing when no stream is open; a close failure is printed and the stream is dropped
	 * anyway.
	 */
	private void close() {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			in = null;
		}
	}

	private void seek(long position) throws IOException {
		// A forward jump of at most MAX_SKIP reads on; a backward or longer jump, or a closed
		// stream, reopens at the offset.
		if (in != null && position >= pos && position - pos <= MAX_SKIP) {
			skip(position - pos);
		} else {
			openAt(position);
		}
	}

	private void skip(long n) throws IOException {
		// A long skip reopens at the target instead of reading through.
		if (n > MAX_SKIP) {
			openAt(pos + n);
			return;
		}
		while (n > 0) {
			// skip may return 0 before the end; a single read then tells a stall from end of
			// stream, and its byte counts as skipped.
			long k = in.skip(n);
			if (k <= 0) {
				if (in.read() < 0) {
					throw new EOFException();
				}
				k = 1;
			}
			n -= k;
			pos += k;
		}
	}

	private int read() throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException();
		}
		pos++;
		return b;
	}

	private byte[] readBytes(long size) throws IOException {
		// With a known length, a size reaching past the end is refused before any array is
		// allocated. read may return fewer bytes than asked, hence the loop until all size bytes
		// are in.
		if (size < 0 || (length > 0 && pos + size > length)) {
			throw new EOFException("Element past the end: " + size);
		}
		byte[] data = new byte[(int) size];
		int done = 0;
		while (done < data.length) {
			int n = in.read(data, done, data.length - done);
			if (n < 0) {
				throw new EOFException();
			}
			done += n;
		}
		pos += done;
		return data;
	}

	/** An element id, its marker bits kept. */
	private int readId() throws IOException {
		// Ids are 1 to 4 bytes long. Example: a first byte of 0x1A gives length 4, so three more
		// bytes follow and form 0x1A45DFA3.
		int first = read();
		int length = vintLength(first);
		if (length == 0 || length > 4) {
			throw new IOException("Bad element id at " + (pos - 1));
		}
		int id = first;
		for (int i = 1; i < length; i++) {
			id = (id << 8) | read();
		}
		return id;
	}

	/** An element size, or -1 for "unknown". */
	private long readSize() throws IOException {
		// The length marker bit is masked off the first byte: for length 2, 0xff >> 2 = 0x3f keeps
		// six value bits. All value bits set is the reserved unknown size, e.g. 0xFF gives length
		// 1 and value 127 = 2^7 - 1, so -1 is returned.
		int first = read();
		int length = vintLength(first);
		if (length == 0) {
			throw new IOException("Bad element size at " + (pos - 1));
		}
		long size = first & (0xff >> length);
		for (int i = 1; i < length; i++) {
			size = (size << 8) | read();
		}
		return size == (1L << (7 * length)) - 1 ? -1 : size;
	}

	/**
	 * Reads size bytes big-endian; a zero-size element gives 0.
	 */
	private static long uint(byte[] data, int offset, int size) {
		long value = 0;
		for (int i = 0; i < size; i++) {
			value = (value << 8) | (data[offset + i] & 0xff);
		}
		return value;
	}

	/** Length of an EBML integer from its first byte; 0 if it is no valid start. */
	private static int vintLength(int first) {
		// An int holds 24 zero bits above a byte, so leading zeros minus 23 is the position of the
		// first 1 bit: 0x81 gives 1, 0x40 gives 2, 0x01 gives 8.
		return first == 0 ? 0 : Integer.numberOfLeadingZeros(first) - 23;
	}

	/** Walks the children of an element read into memory. */
	private static class Element {
		private final byte[] data;
		private final int end;
		/**
		 * next is the offset of the next child's id; id, start and size describe the current child
		 * once next() has returned true.
		 */
		private int next;
		int id;
		private int start;
		private int size;

		Element(byte[] data) {
			this(data, 0, data.length);
		}

		private Element(byte[] data, int offset, int end) {
			this.data = data;
			this.next = offset;
			this.end = end;
		}

		/**
		 * Stops at the end, on an invalid id, and when the id would reach the end, so a truncated
		 * tail ends the walk rather than throwing. EbmlReader reads the size vint and leaves its
		 * byte count in lastLength; the body is clamped to what is left, so a child claiming more
		 * than its parent ends at the parent's end.
		 */
		boolean next() {
			if (next >= end) {
				return false;
			}
			int length = vintLength(data[next] & 0xff);
			if (length == 0 || length > 4 || next + length >= end) {
				return false;
			}
			id = 0;
			for (int i = 0; i < length; i++) {
				id = (id << 8) | (data[next + i] & 0xff);
			}
			long value = EbmlReader.readVintAt(data, next + length);
			start = next + length + EbmlReader.lastLength;
			size = (int) Math.min(value, end - start);
			next = start + size;
			return true;
		}

		/**
		 * Walks the current child's body over the same array, without copying.
		 */
		Element children() {
			return new Element(data, start, start + size);
		}

		long uint() {
			return MatroskaParser.uint(data, start, size);
		}

		/**
		 * Trailing zero bytes (padding) are dropped before decoding as UTF-8.
		 */
		String string() {
			int n = size;
			while (n > 0 && data[start + n - 1] == 0) {
				n--;
			}
			return new String(data, start, n, StandardCharsets.UTF_8);
		}

		/**
		 * A copy, so the caller does not hold on to the whole parent array.
		 */
		byte[] bytes() {
			byte[] b = new byte[size];
			System.arraycopy(data, start, b, 0, size);
			return b;
		}
	}
}
