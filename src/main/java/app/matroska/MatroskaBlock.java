/*
 * Parses a Matroska block's header from the element's raw bytes and slices its frames out of them.
 * parseHeader reads the track number as a variable-length integer, a 16-bit relative timecode and
 * a flags byte, then, when lacing is set, one of three lacing tables. It fills laceSizes and moves
 * dataOffset to the first frame byte. getFrame, getFrameCount, getTrackNumber, isKeyFrame and
 * getTimestamp return parsed values only after parseHeader has run. dataOffset only grows, so a
 * second parseHeader call would add the header length again.
 */
package app.matroska;

import ebml.MatroskaElement;
import ebml.EbmlReader;
import ebml.EbmlCodec;

public class MatroskaBlock extends MatroskaElement{
	private boolean keyFrame;
	/**
	 * Null means one unlaced frame. Otherwise there is one size per laced frame, so the array is
	 * one longer than the stored count byte.
	 */
	protected int[] laceSizes=null;
	/**
	 * Index in data of the first frame byte. parseHeader and the lacing readers add the bytes they
	 * consume to it.
	 */
	protected int dataOffset=0;
	protected int timecode=0;
	protected int trackNumber=0;
	public MatroskaBlock(byte[] data){
		super(data);
	}
	/**
	 * Adds the block's signed relative timecode to the cluster timecode, and the time scale is not
	 * used: cluster 1000 with timecode -5 gives 995.
	 */
	public long getTimestamp(long l_cluster_timecode,long l_time_scale){
		return l_cluster_timecode+this.timecode;
	}
	public byte[] getFrame(int frame){
		if (this.laceSizes==null){
			if (frame!=0){
				throw new IllegalArgumentException("Tried to read laced frame on non-laced Block. MatroskaBlock.getFrame(frame > 0)");
			}
			byte[] result=new byte[this.data.length-this.dataOffset];
			System.arraycopy(this.data,this.dataOffset,result,0,(this.data.length-this.dataOffset));
			return result;
		}
		// A frame starts after all earlier laced frames: with sizes {10,20,30} and dataOffset 6,
		// frame 2 starts at 36.
		int frameOffset=this.dataOffset;
		for (int i=0;i<frame;i++){
			frameOffset+=this.laceSizes[i];
		}
		if (this.laceSizes[frame] < 0 ){
			return new byte[0];
		}
		// A negative size, or a frame running past the array, yields an empty array instead of an
		// exception.
		if (frameOffset < 0 || frameOffset > this.data.length || this.laceSizes[frame] > this.data.length - frameOffset){
			return new byte[0];
		}
		byte[] result=new byte[ this.laceSizes[frame] ];
		try{
			System.arraycopy(this.data,frameOffset,result,0,this.laceSizes[frame]);
		}catch(ArrayIndexOutOfBoundsException e){
			System.out.println(e.getMessage());
			return new byte[0];
		}
		return result;
	}
	public int getFrameCount(){
		if (this.laceSizes==null){
			return 1;
		}
		return this.laceSizes.length;
	}
	public int getTrackNumber(){
		return this.trackNumber;
	}
	public boolean isKeyFrame(){
		return this.keyFrame;
	}
	public void parseHeader(){
		short l_timecode_high;
		short l_timecode_low;
		short l_flags;
		// The track number is the variable-length integer at the very start of data.
		this.trackNumber=(int) EbmlReader.readVint(this.data);
		// header bytes follow the coded track number
		int l_pos=EbmlCodec.codedSizeLength(this.trackNumber);
		this.dataOffset+=l_pos;
		l_timecode_high=(short) (this.data[l_pos++] & 0xff);
		l_timecode_low=(short) (this.data[l_pos++] & 0xff);
		// The two bytes are joined big-endian and cast to short, so 0xFF,0xFE becomes -2.
		if ((l_timecode_high != 0) || (l_timecode_low != 0)) {
			this.timecode = (short) ((l_timecode_high << 8) | l_timecode_low);
		}
		l_flags=this.data[l_pos++];
		// The top flag bit marks a keyframe.
		if ((l_flags & 0x80)>0){
			this.keyFrame=true;
		}else{
			this.keyFrame=false;
		}
		// Bits 1 and 2 pick the lacing: 0 none, 2 Xiph, 4 fixed, 6 EBML.
		int lacingType=l_flags & 0x06;
		// Counts the two timecode bytes and the flags byte.
		this.dataOffset+=3;
		if (lacingType!=0){
			// The byte holds the frame count minus one, which is why every lace array has one
			// extra entry.
			short l_frame_count=(short) (this.data[l_pos++] & 0xff);
			this.dataOffset++;
			// EBML lacing
			if (lacingType==6){
				this.laceSizes=readEbmlLacing(l_pos,l_frame_count);
			}
			// Xiph lacing
			else if (lacingType==2){
				this.laceSizes=readXiphLacing(l_pos,l_frame_count);
			}
			// fixed-size lacing
			else if (lacingType==4){
				this.laceSizes=new int[l_frame_count+1];
				// Splits the bytes after the header evenly. Size 100, offset 7 and count byte 2
				// give 93/3 = 31 each, and integer division drops any remainder.
				this.laceSizes[0]=(int) (this.getSize()-this.dataOffset)/(l_frame_count+1);
				for (int i=0;i<l_frame_count;i++){
					this.laceSizes[i+1]=this.laceSizes[0];
				}
											
			}
			else{
				throw new RuntimeException("Unsupported lacing type flag.");
			}
		}
	}
	
	/**
	 * The first size is an unsigned vint and each later size is a signed delta from the one
	 * before: 100 then -20 gives 80. The last frame gets what is left of the element size. Each
	 * step relies on EbmlReader.lastLength being set by the read just before it.
	 */
	public int[] readEbmlLacing( int p_offset, short p_frames ) {
		int[] l_array=new int[p_frames+1];
		l_array[p_frames] = (int) this.getSize();
		long l_size;
		l_size = EbmlReader.readVintAt( this.data, p_offset );
		l_array[0] = (int) l_size;
		int l_pos = p_offset + EbmlReader.lastLength;
		l_array[p_frames]-=l_array[0];
		l_size = l_array[0];
		for ( int i = 0; i < p_frames - 1; i++ ) {
			l_size += EbmlReader.readSignedVintAt(this.data, l_pos);
			l_pos+=EbmlReader.lastLength;
			l_array[i + 1] = (int) l_size;
			l_array[p_frames] -= l_array[i + 1];
		}
		// The lace table bytes are added to dataOffset before the subtraction, so the last size
		// excludes all header bytes.
		this.dataOffset+=l_pos-p_offset;
		l_array[p_frames] -= this.dataOffset;
		return l_array;
	}

	/**
	 * Each size is a run of 255 bytes ended by a byte below 255, added up: 255,255,10 gives 520.
	 * The entries start at 0, and the last one is derived from what remains.
	 */
	public int[] readXiphLacing( int p_offset, short p_frames ) {
		int[] l_array=new int[p_frames+1];
		l_array[p_frames] = (int) this.getSize();
		short l_val;
		for ( int i = 0; i < p_frames; i++ ) {
			l_val = 255;
			while ( l_val == 255 ) {
				l_val = (short) (this.data[p_offset] & 0xff);
				this.dataOffset++;
				l_array[i] += l_val;
				p_offset++;
			}
			l_array[p_frames] -= l_array[i];
		}
		l_array[p_frames] -= this.dataOffset;
		return l_array;
	}
}
