/*
 * Reads a resource over HTTP with commons-httpclient. The constructor sends one GET, requires
 * status 200, takes the response Content-Length as the length and aborts before reading the body.
 * Each openStreamAt or getInputStream sends a new GET whose returned stream aborts the request and
 * releases its connection on close. One MultiThreadedHttpConnectionManager serves every request
 * and is shut down by close.
 */
package app.stream2;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import com.google.common.io.ByteStreams;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import errors.CacheException;
import errors.ProxyException;

public class HttpSource implements DataSource {

	private String url;
	private long length=-1;
	private MultiThreadedHttpConnectionManager connectionManager;
	private HttpClient httpClient;
	
	public HttpSource(String _url) throws CacheException,ProxyException{
		// URLs shorter than six characters are rejected as ProxyException before any request.
		if (_url.length()<6){ //Invalid url
			throw new ProxyException(_url);
		}		
		url=_url;
		//Detect size
		
		connectionManager=new MultiThreadedHttpConnectionManager();	
		httpClient=new HttpClient(connectionManager);		
		httpClient.setConnectionTimeout(5000);
		//Downloading...		
		GetMethod request=new GetMethod(url);				        	
		try {
			int res=httpClient.executeMethod(request);			
			if (res!=HttpStatus.SC_OK){
				System.out.println("Res:"+res);
				throw new ProxyException(url);				
			}
			// getResponseContentLength returns -1 when the response has no Content-Length, so
			// length then stays -1.
			length=request.getResponseContentLength();
			System.out.println("HTTPS: size "+length);			
			// Aborting stops the body download; the finally block returns the connection to the
			// manager on every path.
			request.abort();
		} catch (HttpException e) {
			e.printStackTrace();
			throw new ProxyException(_url);			
		} catch (IOException el){
			el.printStackTrace();
			// Protocol errors become ProxyException, while other I/O errors become CacheException.
			throw new CacheException();
		}finally{
			request.releaseConnection();
		}
	}
	
	//Closing source
	public void close(){
		connectionManager.shutdown();
	}
	
	
	//Getting stream at specific position
	public InputStream openStreamAt(long position) throws CacheException{
		GetMethod request=new GetMethod(url);
		// Open-ended Range from position; a server that ignores it answers 200 from byte 0, so the
		// bytes before position are skipped, and any other status carries no part of the resource.
		request.setRequestHeader(new Header("Range","bytes="+position+"-"));				
		InputStream s;
		try {
			int res=httpClient.executeMethod(request);
			
			System.out.println("Res: "+res);
			if (res!=HttpStatus.SC_PARTIAL_CONTENT && res!=HttpStatus.SC_OK){
				request.abort();
				request.releaseConnection();
				throw new CacheException();
			}
			request.getResponseHeaders();			
			// Aborting before releasing drops the connection instead of reading out the rest of
			// the body, and the finally releases it even if abort throws.
			s = new FilterInputStream(request.getResponseBodyAsStream()){
				public void close(){
					try{
						request.abort();
					}finally{
						request.releaseConnection();
					}
				}				
			};
			// skipFully throws EOFException when the body ends before position, which is caught
			// below and turned into CacheException.
			if (res==HttpStatus.SC_OK) ByteStreams.skipFully(s, position);
		} catch (HttpException e) {			
			e.printStackTrace();
			throw new CacheException();
		} catch (IOException el){			
			el.printStackTrace();
			throw new CacheException();
		} catch (Exception ea){			
			ea.printStackTrace();
			throw new CacheException();
		}
		return s;
	}
	
	//Returns true if stream can skip without release resources
	public boolean canSkip(){
		return false;
	}
	
	//Returns Mime type of source or null for detect by file extension
	public String getMimeType(){
		return null;
	}
	
	//Getting common input stream
	public InputStream getInputStream() throws CacheException{
		// Plain GET from the start; only status 200 is accepted.
		GetMethod request=new GetMethod(url);
		try {
			if (httpClient.executeMethod(request)!=HttpStatus.SC_OK){
				request.abort();
				request.releaseConnection();
				throw new CacheException();
			}
			return new FilterInputStream(request.getResponseBodyAsStream()){
				public void close(){
					try{
						request.abort();
					}finally{
						request.releaseConnection();
					}
				}				
			};			
		} catch (HttpException e) {			
			e.printStackTrace();
			throw new CacheException();
		} catch (IOException el){
			el.printStackTrace();
			throw new CacheException();
		} catch (Exception ex){
			ex.printStackTrace();
			throw new CacheException();
		}		
	}
	
	//Return path or url of source
	public String getPath(){
		return url;
	}

	/**
	 * Returns -1 when the constructor got no Content-Length.
	 */
	public long length() {
		return length;
	}
	
}
