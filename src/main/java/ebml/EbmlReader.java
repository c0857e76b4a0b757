/*
 * Decodes EBML integers in two steps: readVintAt reads the length from the first byte, then the
 * value, and records the length in lastLength. readSignedVintAt reads that field to re-center the
 * value, so it depends on being called right after readVintAt.
 */
package ebml;

/**
 * Reads EBML variable-size integers (the element sizes and lace sizes of Matroska) out of a
 * byte array. The length in bytes of the last integer read is left in lastLength.
 */
public class EbmlReader {
	/**
	 * Shared by every caller and overwritten on each read, so it is only meaningful directly after
	 * a read.
	 */
	public static int lastLength = 0;

	public static long readVint(byte[] data) {
		return readVintAt(data, 0);
	}

	/**
	 * The leading zero bits of the first byte give the length; the marker bit after them is not
	 * part of the value.
	 */
	public static long readVintAt(byte[] data, int offset) {
		int first = data[offset] & 0xff;
		int length = 1;
		int mask = 0x80;
		while (length < 8 && (first & mask) == 0) {
			length++;
			mask >>= 1;
		}
		// Here mask is the marker bit, so mask - 1 keeps only the value bits below it. For
		// example, first byte 0x41 gives length 2, mask 0x40 and high bits 0x01.
		long value = first & (mask - 1);
		for (int i = 1; i < length; i++) {
			value = (value << 8) | (data[offset + i] & 0xff);
		}
		lastLength = length;
		return value;
	}

	/**
	 * Signed form used by EBML lacing: the value range is shifted so that its middle is zero.
	 */
	public static long readSignedVintAt(byte[] data, int offset) {
		long value = readVintAt(data, offset);
		// Subtracts the middle of the range. For a one-byte integer that is 2^6 - 1 = 63, so raw
		// values 0 to 126 become -63 to 63.
		return value - ((1L << (7 * lastLength - 1)) - 1);
	}
}
