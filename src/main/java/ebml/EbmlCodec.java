/*
 * Finds how many bytes the shortest EBML coding of a value needs, at most 8.
 */
package ebml;

/**
 * Sizes of EBML coded integers.
 */
public class EbmlCodec {
	/**
	 * Bytes that the shortest coding of value takes; a value of all one bits is reserved, so
	 * 127 already takes two bytes.
	 */
	public static int codedSizeLength(long value) {
		int length = 1;
		// The length grows while the value reaches the all-ones code of that length, so 126 fits
		// in one byte and 127 needs two.
		while (length < 8 && value >= (1L << (7 * length)) - 1) {
			length++;
		}
		return length;
	}
}
