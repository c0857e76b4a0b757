package app.stream2;

import java.io.InputStream;
import errors.CacheException;
import errors.ProxyException;

/**
 * Contract for a byte source the block cache reads from. Positions and lengths are byte offsets
 * from the start of the source; canSkip false means the caller reopens the stream instead of
 * skipping.
 */
public interface DataSource{
	
	//Closing source
	public void close();
	
	//Getting stream at specific position: used by cache
	public InputStream openStreamAt(long position) throws CacheException,ProxyException;	
	
	//Returns true if stream can skip without release resources
	public boolean canSkip(); 		
	
	//Returns Mime type of source or null for detect by file extension
	public String getMimeType();	 
	
	//Getting common input stream
	public InputStream getInputStream() throws CacheException,ProxyException;	
	
	
	//Return path or url of source
	public String getPath();	
	
	//Length in bytes
	public long length() throws CacheException;
	
}



//Cache stream special features:
// automatic pre-loading of next block
