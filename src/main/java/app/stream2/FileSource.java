/*
 * Serves a local file as a DataSource. The constructor URL-decodes the path and rejects a missing
 * path or one that is not a regular file, and each openStreamAt opens a new FileInputStream
 * skipped to the wanted position. canSkip is false, so BlockCache repositions by reopening.
 */
package app.stream2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import errors.CacheException;
import errors.ProxyException;

public class FileSource implements DataSource {

	private File file=null;
	
	public FileSource(String uri) throws ProxyException{
		try{
			// URLDecoder turns %xx escapes and '+' into characters; a decoding failure leaves uri
			// as given.
			uri=URLDecoder.decode(uri);
		}catch(Exception e){
			e.printStackTrace();
		}
		file=new File(uri);
		if (!(file.exists())||!(file.isFile())){
			throw new ProxyException(uri);
		}		
	}
	
	@Override
	public void close(){
		// After close, getPath returns "" and length returns 0.
		file=null;
	}

	//Checked exceptions are passed on undeclared
	@Override
	public InputStream openStreamAt(long position) {
		try{
			InputStream s;
			try{
				s=new FileInputStream(file);
				if (position>0){
					s.skip(position);
				}
			}catch(FileNotFoundException e){
				e.printStackTrace();
				throw new ProxyException((file!=null)?file.getAbsolutePath():"Unknown");
			} catch (IOException e) {
				e.printStackTrace();
				throw new CacheException();
			} catch (NullPointerException e){
				throw new CacheException();
			}
			return s;
		}catch(Throwable t){
			throw sneakyThrow(t);
		}
	}

	@Override
	public boolean canSkip() {
		return false;
	}

	@Override
	public String getMimeType() {
		return null;
	}

	@Override
	public InputStream getInputStream() {
		return openStreamAt(0);
	}

	@Override
	public String getPath() {		
		return (file==null)?"":file.getPath();
	}

	@Override
	public long length() {
		return (file==null)?0:file.length();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T{
		throw (T)thrown;
	}

}
