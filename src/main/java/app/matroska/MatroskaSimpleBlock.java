/*
 * Wraps an element's raw bytes with a scratch buffer, timestamp and frame sizes fields.
 */
package app.matroska;

import ebml.MatroskaElement;
import buffer.ScratchBuffer;

public class MatroskaSimpleBlock extends MatroskaElement{
	protected ScratchBuffer scratch=new ScratchBuffer();
	protected long timestamp=0L;
	protected int[] frameSizes = null;
	public MatroskaSimpleBlock(byte[] data){
		super(data);
	}
}
