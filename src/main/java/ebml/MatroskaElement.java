/*
 * Wraps a payload array that is stored as given, not copied, and reports its length as the element
 * size.
 */
package ebml;

/**
 * A Matroska element held in memory: its payload, without the id and size header.
 */
public class MatroskaElement {
	protected byte[] data;

	public MatroskaElement(byte[] data) {
		this.data = data;
	}

	public long getSize() {
		return data.length;
	}
}
