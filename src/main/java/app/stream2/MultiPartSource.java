/*
 * Joins numbered parts into one source. From a path containing "_0.IFO" it opens "_1.VOB",
 * "_2.VOB" and so on through StreamFactory until one fails to open, and sums their lengths.
 * PartsStream reads the parts in order, moving to the start of the next part when the current one
 * ends, and openStreamAt first finds the part that holds the requested offset.
 */
package app.stream2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import errors.CacheException;
import errors.ProxyException;

public class MultiPartSource implements DataSource {
	
	long totalLength;
	long[] partLengths;
	int partCount;
	ArrayList<DataSource> parts;	
	String path;
	
	public MultiPartSource(String _path) throws ProxyException{
		path=_path;
		// The first part must open, or the whole source is rejected.
		DataSource part=StreamFactory.openLocation(path.replace("_0.IFO","_"+1+".VOB"));		
		if(part==null){
			throw new ProxyException(path);
		}		
		parts=new ArrayList<DataSource>();
		int counter=1;
		// Adds the part already opened, then tries the next number; the first null ends the list.
		do{
			parts.add(part);
			counter++;
			part=StreamFactory.openLocation(path.replace("_0.IFO","_"+counter+".VOB"));
		}while(part!=null);
		partCount=parts.size();
		System.out.println("FOUND VOBS: "+partCount);
		totalLength=0;
		partLengths=new long[partCount];
		for (int k=0;k<partCount;k++){
			try {
				partLengths[k]=parts.get(k).length();
				totalLength+=partLengths[k];
			} catch (CacheException e) {				
				// A part whose length cannot be read rejects the whole source.
				throw new ProxyException(path);
			}	
		}
		System.out.println("TOTAL SIZE: "+totalLength);						
	}

	/**
	 * Does not close the parts.
	 */
	@Override
	public void close() {		
	}

	@Override
	public boolean canSkip() {
		return false;
	}

	@Override
	public String getMimeType() {
		return "video/mpeg";
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public long length() {
		return totalLength;
	}

	@Override
	public InputStream openStreamAt(long position) throws CacheException, ProxyException {		
		return new PartsStream(position);
	}

	@Override
	public InputStream getInputStream() throws CacheException {
		return new PartsStream();
	}
	
	class PartsStream extends InputStream {
		InputStream current;
		int partIndex;
		
		public PartsStream() throws CacheException{
			try {
				partIndex=0;
				current=parts.get(0).getInputStream();
			} catch (ProxyException e) {				
				throw new CacheException();
			} catch (CacheException el){				
				throw new CacheException();
			}			
		}
		
		/**
		 * Example: part lengths 1000, 2000 and 1500 with position 2500 skip part 0 (pos becomes
		 * 1000) and open part 1 at offset 1500. A position at or past totalLength opens the last
		 * part at that same unadjusted position.
		 */
		public PartsStream(long position) throws CacheException, ProxyException{
			if (position>=totalLength){
				partIndex=partCount-1;
				current=parts.get(partIndex).openStreamAt(position);
			}else{			
				int k=0;
				long pos=0;
				while(true){					
					if (pos+partLengths[k]>position){
						partIndex=k;
						pos=position-pos;						
						try {
							current=parts.get(partIndex).openStreamAt(pos);
							break;
						} catch (ProxyException e) {
							throw new CacheException();						
						} catch (CacheException el){
							throw new CacheException();
						}
					}
					pos+=partLengths[k];
					k++;
					if (k==partCount){
						throw new CacheException();						
					}
				}
			}
		}
		
		
		/**
		 * At the end of a part it closes it, opens the next part from its start and returns that
		 * part's first byte; a failure to open ends the stream with -1.
		 */
		public int read() throws IOException{
			int res=current.read();
			if (res==-1){				
				partIndex++;
				if (partIndex>=partCount){
					return -1;
				}
				try {
					current.close();
					current=parts.get(partIndex).getInputStream();
					return current.read();
				} catch (ProxyException e) {
					return -1;
				} catch (CacheException el){
					return -1;
				}				
			}else{
				return res;
			}
		}
		
		/**
		 * Same switching as read(); a next part that opens but yields nothing returns -1 at once.
		 */
		public int read(byte[] dst,int offset,int len) throws IOException{
			int res=current.read(dst, offset, len);
			if (res==-1){				
				partIndex++;
				if (partIndex>=partCount){
					return -1;
				}
				try {
					current.close();
					current=parts.get(partIndex).getInputStream();
					return current.read(dst, offset,len);
				} catch (ProxyException e) {
					return -1;
				} catch (CacheException el){
					return -1;
				}
			}else{
				return res;
			}						
		}	
		
		/** Closes the part being read; the parts read before it were closed on the way. */
		public void close() throws IOException{
			current.close();
		}
	}	

	
	
}
