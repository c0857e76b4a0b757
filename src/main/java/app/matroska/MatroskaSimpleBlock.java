package app.matroska;

import ebml.MatroskaElementBase;
import buffer.ScratchBuffer;

public class MatroskaSimpleBlock extends MatroskaElementBase{
	protected ScratchBuffer scratch=new ScratchBuffer();
	protected long timestamp=0L;
	protected int[] frameSizes = null;
	public MatroskaSimpleBlock(byte[] data){
		super(data);
	}
}
