/*
 * Serves reads of one source through a fixed pool of equal-size byte slots, each holding one
 * block-aligned slice of that source. open replaces the single static instance when the uri
 * changes, and the constructor sizes the pool, loads the first and last block, and starts a
 * Prefetcher thread. CacheStream.read and writeTo map a position to its block offset, then either
 * use a slot already holding that offset or claim one through acquireBlock and load it with
 * fillBlock. writeTo also records that offset in lastReadOffset, which the Prefetcher follows to
 * load the one or two blocks after it. Slot state lives in parallel arrays guarded by cacheLock,
 * and the shared source stream is moved only under streamLock.
 */
package app.stream2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;
import errors.CacheException;
import errors.ProxyException;

/**
 * Only one cache exists at a time, keyed by uri. It holds blockSize-aligned slices of one source,
 * loads the first and last block up front, and prefetches ahead of the last offset read through
 * writeTo.
 */
public class BlockCache implements DataSource {
	
	//CURRENT CACHE ELEMENTS
	private static BlockCache instance=null; 			
	/**
	 * Uri the current instance was opened for; open compares against it to decide whether to reuse
	 * the instance, and destroy resets it.
	 */
	private static String sourceKey=""; 				
	
	//For detect cache movement(or scrubbing)
	private static  long lastReadOffset=-1;				
	
	/**
	 * Both sizes are static and reset by open before each constructor runs, so they describe the
	 * current instance only; open sets 16 slots of 1 MiB each (16*1024*1024 / 1048576).
	 */
	private static int blockSize=1024*1024*1;			
	private static int blockCount=10;
	
	/**
	 * cacheLock guards the slot arrays and is the monitor for every wait and notifyAll; streamLock
	 * lets only one fillBlock at a time move or read the shared source stream.
	 */
	private static Object cacheLock=new Object();
	private static Object streamLock=new Object();
	
	
	//CURRENT CACHE STATE
	private byte[][] blocks;
	/**
	 * Source offset held by each slot, -1 when the slot holds none.
	 */
	private long[] blockOffsets;
	/**
	 * Slot state: 0 free, 1 loading, 2 loaded; readers wait on cacheLock while a slot they need is
	 * 1.
	 */
	private int[] blockStates;
	/**
	 * accessCounter value at the slot's last use; acquireBlock evicts the lowest.
	 */
	private int[] blockStamps;
	private long totalLength;
	/**
	 * Example: totalLength 2,500,000 with 1,048,576-byte blocks gives lastBlockSize 402,848 and
	 * lastBlockOffset 2,097,152.
	 */
	private long lastBlockSize;
	private long lastBlockOffset;
	/**
	 * Advanced by writeTo and wrapped back to 1; slot choice itself comes from acquireBlock and
	 * does not read it.
	 */
	private int nextBlockIndex;
	private AtomicInteger accessCounter;
	
	private InputStream stream;
	/**
	 * Source offset the shared stream will return next; fillBlock compares it with the wanted
	 * offset to decide whether to reposition.
	 */
	private long streamPosition;
	private Prefetcher prefetcher;
	private DataSource source;
	private boolean destroyed=false;
	
	class Prefetcher extends Thread {
		
		private boolean stopRequested=false;
	
		/**
		 * Clears any earlier stop request and starts the thread only when it is not alive.
		 */
		public void ensureRunning(){
			if(!isAlive()){
				stopRequested=false;
				start();
			}					
		}
		
		/**
		 * The interrupt wakes the thread out of cacheLock.wait so it rechecks stopRequested and
		 * leaves the loop.
		 */
		public void requestStop(){
			stopRequested=true;
			interrupt();
		}				
	
		/**
		 * After a read has set lastReadOffset, claims a slot for the block after it, or the one
		 * after that when the next one is already loading or loaded, and downloads it; when both
		 * are present or lie at or past the last block, it waits on cacheLock until the next
		 * notifyAll.
		 */
		public void run(){			
			int blockIndex;
			long nextBlockOffset;			
			while(!stopRequested){				
				if(lastReadOffset>0){
					blockIndex=-1;
					//Preload next block after read offset
					synchronized(cacheLock){						
						// Example: with lastReadOffset 3,145,728 and 1 MiB blocks it looks for
						// 4,194,304 and, if that is present, for 5,242,880.
						nextBlockOffset=lastReadOffset+blockSize;
						// The constructor loads the last block, so offsets at or past
						// lastBlockOffset are never prefetched.
						if(nextBlockOffset<lastBlockOffset){							
							boolean waitRequired=false;
							for(int k=0;k<blockCount;k++){
								if((blockOffsets[k]==nextBlockOffset)&&
								   ((blockStates[k]==1)||(blockStates[k]==2))){				
										//Next block is present, try the one after it
										waitRequired=true;
										nextBlockOffset+=blockSize;										
										if(nextBlockOffset<lastBlockOffset){											
											waitRequired=false;
											for(int kb=0;kb<blockCount;kb++){
												if((blockOffsets[kb]==nextBlockOffset)&&
												   ((blockStates[kb]==1)||(blockStates[kb]==2))){														
														System.out.println("Second block already here wait");
														waitRequired=true; 														
														break;
												}
											}
										}
										break;
								}										
							}
							// acquireBlock may release cacheLock while it waits for a slot that is
							// not loading; it marks the chosen slot loading before the offset is
							// set here.
							if(!waitRequired){
								blockIndex=acquireBlock();
								blockOffsets[blockIndex]=nextBlockOffset;								
							}
						}	
					}
					//Download block
					if(blockIndex!=-1){
						try{
							// Runs outside cacheLock, so readers of other slots are not blocked by
							// the download; fillBlock notifies waiters when it ends.
							fillBlock(blockIndex,0);
						}catch(ProxyException e){
							e.printStackTrace();
							// fillBlock has freed the slot, so the prefetcher treats this offset as
							// absent and requests it again.
						}catch(CacheException el){
							el.printStackTrace();
						}
					}else{					
						synchronized (cacheLock) {
							try {
								// Woken by notifyAll from fillBlock, freeSlot or destroy, or by
								// the interrupt from requestStop.
								cacheLock.wait();
							} catch (InterruptedException el) {								
							}
						}
					}
				}else{
					// Waits like above instead of spinning until such a read.
					synchronized (cacheLock) {
						try {
							cacheLock.wait();
						} catch (InterruptedException el) {
						}
					}
				}
			}
		}
	}
	
	/**
	 * Called by open with cacheLock held, so the two initial downloads also run under it. A source
	 * shorter than one block gives lastBlockOffset 0, so slots 0 and 1 then hold the same offset.
	 */
	private BlockCache(DataSource cacheSource) throws CacheException,
			ProxyException {

		//CACHE ALLOCATION
		blocks = new byte[blockCount][];
		blockOffsets = new long[blockCount];
		blockStates = new int[blockCount];
		blockStamps = new int[blockCount];
		totalLength = 0;
		lastBlockSize = 0;
		lastBlockOffset = 0;
		nextBlockIndex = 0;
		accessCounter = new AtomicInteger(0);
		stream = null;
		streamPosition = 0;
		prefetcher = null;
		source = cacheSource;

		for (int k = 0; k < blockCount; k++) {
			blocks[k] = new byte[blockSize];
			blockStates[k] = 0;
			blockOffsets[k] = -1;
			blockStamps[k] = 0;
		}

		//Opening length
		totalLength = cacheSource.length();
		// A length that is an exact multiple of blockSize makes the last block a full one rather
		// than empty.
		lastBlockSize = totalLength % blockSize;		
		if (lastBlockSize == 0)
			lastBlockSize = blockSize;
		lastBlockOffset = totalLength - lastBlockSize;		

		//Set initial blocks
		blockStates[0] = 1;
		blockOffsets[0] = 0;

		blockStates[1] = 1;
		blockOffsets[1] = lastBlockOffset;

		blockStamps[0] = accessCounter.incrementAndGet();
		blockStamps[1] = accessCounter.incrementAndGet();
		nextBlockIndex = 2;

		//Open source
		stream=cacheSource.getInputStream();
		streamPosition=0;		

		//Download two blocks
		fillBlock(0, 0);
		fillBlock(1, 0);

		//Avoid block 0 removing						
		blockStamps[0] = 10000;
		prefetcher = new Prefetcher();
		prefetcher.ensureRunning();
	}	

	//Takes the least recently used block that is not loading; waits until one is free
	private int acquireBlock() {
		int mincounter = 1000000000;
		int minblock = -1;		
		for (int k = 0; k < blockCount; k++) {
			if (blockStamps[k] < mincounter){				
				if (blockStates[k] != 1) { 
					mincounter = blockStamps[k];
					minblock = k;
				}
			}
		}

		// Every slot is loading; the rescan after each notify finds one once a fillBlock or
		// freeSlot ends.
		while (minblock==-1) {
			try {
				cacheLock.wait();
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
			for (int k = 0; k < blockCount; k++) {
				if (blockStamps[k] < mincounter){				
					if (blockStates[k] != 1) { 
						mincounter = blockStamps[k];
						minblock = k;
					}
				}
			}
		} 

		// Marking the slot loading before returning stops another caller from claiming it and
		// makes readers of its new offset wait.
		blockStates[minblock] = 1;
		return minblock;
	}
	
	/**
	 * On IOException it closes the stream, nulls it so the next attempt reopens at the slot's
	 * offset, and calls itself with retry+1; a failure at retry 5, the sixth attempt, frees the
	 * slot and throws CacheException. Other exceptions free the slot at once. Success stamps the
	 * slot, marks it loaded and notifies all waiters.
	 */
	private void fillBlock(int blockIndex,int retry) throws CacheException,ProxyException{		
		try {
			synchronized (cacheLock) {
				// After destroy it returns without loading and leaves the slot state unchanged;
				// waiters that wake check destroyed themselves.
				if (destroyed) {					
					cacheLock.notifyAll();
					return;
				}
			}						
			// Set by the caller under cacheLock before the call.
			long readOffset = blockOffsets[blockIndex];
			synchronized (streamLock) {
				if (stream == null) {
					stream = source.openStreamAt(readOffset); 
					streamPosition=readOffset;
				} else {
					// Realign the stream to readOffset. Without canSkip it is reopened there; a skip
					// that falls short is retried, which reopens it there.
					if (streamPosition> readOffset) {
						if(source.canSkip()){							 
							if(stream.skip(readOffset-streamPosition)!=readOffset-streamPosition) throw new IOException();
						}else{
							stream.close();
							stream = source.openStreamAt(readOffset);
						}
						streamPosition=readOffset;
					} else {
						// After a block is read the stream sits at the next block's offset, so
						// sequential loads need no repositioning.
						if (streamPosition < readOffset) {
							System.out.println("***Skip stream +"+(readOffset - streamPosition));
							if(source.canSkip()){							 
								if(stream.skip(readOffset - streamPosition)!=readOffset - streamPosition) throw new IOException();
							}else{
								stream.close();
								stream = source.openStreamAt(readOffset);
							}				
							streamPosition=readOffset;
						}
					}
				}
				//Loop reading
				int blockDataSize = (int) ((readOffset == lastBlockOffset) ? lastBlockSize
						: blockSize);
				int blockDataRead = 0;
				int readByte;
	
				// InputStream.read may return fewer bytes than asked, so it loops until the block
				// is full; an early end of stream becomes an IOException and goes to the retry
				// path.
				while (blockDataRead < blockDataSize) {
					readByte = stream.read(blocks[blockIndex],
							blockDataRead, blockDataSize - blockDataRead);
					if (readByte == -1) {
						throw new IOException();
					}
					blockDataRead += readByte;
				}
				streamPosition+=blockDataSize;
			}
			blockStamps[blockIndex] = accessCounter.incrementAndGet();
			blockStates[blockIndex] = 2;
		} catch (IOException e) {
			System.out.println("IOError! Retry count: "+retry);
			e.printStackTrace();
			synchronized (cacheLock){
				if (retry>=5){
					freeSlot(blockIndex);
					throw new CacheException();
				}
			}
			System.out.println("Closing is on error.");
			try{
				stream.close();
			}catch(Exception el){
				el.printStackTrace();
			}
			// A null stream makes the retry open a fresh one at readOffset through openStreamAt.
			stream=null;
			System.out.println("Trying re-download.");
			fillBlock(blockIndex,retry+1);
		} catch (Exception e) {
			System.out.println("Download block exception: "+e.getLocalizedMessage());
			freeSlot(blockIndex);
			throw new CacheException();
		}
		synchronized (cacheLock) {
			cacheLock.notifyAll();
		}
	}

	/** Frees the slot of a block that failed to load, so waiters and later reads load it anew. */
	private void freeSlot(int blockIndex) {
		synchronized (cacheLock) {
			blockOffsets[blockIndex]=-1;
			blockStates[blockIndex]=0;
			cacheLock.notifyAll();
		}
	}
	
	/**
	 * Holds cacheLock throughout, so lookup, destruction of the old instance and construction of
	 * the new one happen as one step. A source that StreamFactory cannot open gives null and
	 * leaves no current instance.
	 */
	public  static DataSource open(String uri) throws CacheException, ProxyException{
		synchronized (cacheLock) {			
			if (sourceKey.equals(uri)) {     	
				//We already in that resource 				
				return instance;
			} else {				
				//This is new content
				//Drop old resource				
				if (instance != null) {					
					instance.close();
					instance.destroy();
					instance = null;
				}												
				//Open new resource
				DataSource source=StreamFactory.openLocation(uri);	
				if(source==null){
					return null;
				}
				blockSize = 1024 * 1024 * 1;
				blockCount = 16 * 1024 * 1024 / blockSize;
				
				System.out.println("Cache size set to: " + blockSize + " x "
						+ blockCount);
				instance = new BlockCache(source);							
				sourceKey = uri;
				// Leaves the new Prefetcher waiting until writeTo serves a block of this source.
				lastReadOffset = -1;				
				return instance;
			}
		}
	}
	
	//Closing source
	public void close() {
		
	}
	
	//Getting stream at specific position
	public InputStream openStreamAt(long position) throws CacheException {
		InputStream dataStream=new CacheStream();
		try{
			dataStream.skip(position);
		}catch(IOException e){
			throw new CacheException();
		}
		return dataStream;
	}
	
	//Returns true if stream can skip without release resources
	public boolean canSkip() {		
		return false;
	}
	
	//Returns Mime type of source or null for detect by file extension
	public String getMimeType() {		
		return source.getMimeType();
	}
	
	//Getting common input stream
	public InputStream getInputStream() {
		return new CacheStream();		
	}
	
	//Return path or url of source
	public String getPath() {		
		return source.getPath();
	}
	
	public long length(){
		return totalLength;
	}
	
	/**
	 * destroyed is set first so fillBlock and both read paths stop. It then closes the stream,
	 * stops the Prefetcher, closes the source, and points slots 1 and up at slot 0's array so
	 * their buffers can be collected. The final notifyAll wakes every waiter so it sees destroyed.
	 */
	public void destroy(){
		destroyed=true;
		try {
			stream.close();
		} catch (Exception e) {
			System.out.println("Cant close stream:"+e.getMessage());
		}
		if (prefetcher!=null){
			prefetcher.requestStop();
		}
		source.close();	
		sourceKey="";
		lastReadOffset=-1;
		for(int k=1;k<blocks.length;k++){			
			blocks[k]=blocks[0];
		}
		System.gc();
		synchronized(cacheLock){
			cacheLock.notifyAll();
		}
		System.out.println("Cache destroyed");
	}	
	
	
	/**
	 * Each stream keeps its own position, while all streams share the instance's slots.
	 */
	public class CacheStream extends InputStream {

		long position = 0;
		/**
		 * When set, read slows reads that run ahead of lastReadOffset.
		 */
		boolean synced=false;		
		
		public void setSynced(boolean synced) {	
			this.synced=synced;
		}		
		
		/**
		 * Writes from position to the end of its block and returns the count, or -1 at the end or
		 * after destroy. Example: position 1,500,000 with 1 MiB blocks gives readOffset 1,048,576,
		 * blockOffset 451,424 and blockLength 597,152.
		 */
		public int writeTo(OutputStream os) throws IOException{
			if (destroyed || position >= totalLength) {
				if(destroyed){
					System.out.println("Cache released.");
				}
				return -1;
			}

			long readOffset = (position / blockSize) * blockSize;					
			lastReadOffset = readOffset;
			int blockOffset = (int) (position % blockSize);
			int blockLength;

			int blockIndex = -1, useBlock = -1;			
			if(readOffset==lastBlockOffset){
				blockLength=(int)(lastBlockSize-blockOffset);
			}else{
				blockLength=blockSize-blockOffset;
			}

			synchronized (cacheLock) {
				// After each wake the slot may have been freed or given to another offset, so the
				// offset is checked again; setting k to -1 restarts the scan at slot 0.
				for (int k = 0; k < blockCount; k++) {
					if (blockOffsets[k] == readOffset) {
						blockIndex = k;
						//We have this block. Wait while it is loading
						while (blockStates[blockIndex] == 1){
							try {								
								cacheLock.wait();
								if (blockOffsets[blockIndex]==readOffset && destroyed){
									System.out.println("Cache destroyed while waiting! End stream!");
									return -1;
								}
							} catch (InterruptedException ie) {	
								System.out.println("Stream interrupted");
								return -1;
							}	
						}
						if (blockOffsets[blockIndex]==readOffset){
							useBlock = blockIndex;
							blockStamps[useBlock] = accessCounter
									.incrementAndGet();
							break;
						}
						//Block was reused meanwhile, search again
						k = -1;
					}
				}
			}


			if (useBlock != -1) {				
				// Copies after releasing cacheLock.
				os.write(blocks[useBlock], blockOffset, blockLength);				
				position += blockLength;
				blockStamps[useBlock] = accessCounter.incrementAndGet();
				return blockLength;
			}

			// Block not found, download to next block
			try {				
				synchronized (cacheLock) {					
					// Claiming the slot and setting its offset under cacheLock means other callers
					// asking for this offset find the slot and wait for it rather than loading it
					// twice.
					useBlock = acquireBlock();
					blockOffsets[useBlock] = readOffset;
					nextBlockIndex++;
					if (nextBlockIndex==blockCount){
						nextBlockIndex=1;
					}
				}

				// Downloads outside cacheLock; fillBlock notifies waiters when done.
				fillBlock(useBlock,0);
				
			} catch (ProxyException e) {
				e.printStackTrace();
				throw new IOException();
			} catch(CacheException el){
				el.printStackTrace();
				throw new IOException();
			}
			// After destroy fillBlock returns without filling the block.
			if (destroyed) return -1;
									
			os.write(blocks[useBlock], blockOffset, blockLength);				

			synchronized (cacheLock) {
				position += blockLength;
				return blockLength;
			}											
		}
		
		/**
		 * Masking with 0xff returns the byte as 0 to 255, so a byte of value -1 cannot be confused
		 * with end of stream.
		 */
		public int read() throws IOException {
			System.out.println("LOW SPEED READ!!!");
			byte[] oneByte=new byte[1];
			int res;
			while(true){
				res=read(oneByte,0,1);
				if(res!=0) break;								
			}			
			if(res==-1){
				return -1;
			}
			return oneByte[0] & 0xff;
		}

		/**
		 * Copies at most up to the end of the current block and returns the count. Unlike writeTo
		 * it does not set lastReadOffset, so it does not steer the Prefetcher.
		 */
		public int read(byte[] buf, int offset, int len) throws IOException {
			if (destroyed || position >= totalLength) {
				return -1;
			}
			
			long readOffset = (position / blockSize) * blockSize;					
			// Example: with lastReadOffset 2 MiB, a read in the block at 4 MiB lies more than one
			// and fewer than ten blocks ahead, so it sleeps 500 ms and returns a single byte; the
			// block right after lastReadOffset is not slowed.
			if (synced && (lastReadOffset!=-1) 
					&& (readOffset>lastReadOffset+blockSize)
					&& (readOffset<lastReadOffset+blockSize*10)){
				System.out.println("Synced to direct");
				try {
					Thread.sleep(500);
					len=1;
				} catch (InterruptedException e) {
					System.out.println("Cache read interrupted");
					return -1;
				}  
			}
			
			int blockOffset = (int) (position % blockSize);
			int blockLength;

			int blockIndex = -1, useBlock = -1;			
			if(readOffset==lastBlockOffset){
				blockLength=(int)(lastBlockSize-blockOffset);
			}else{
				blockLength=blockSize-blockOffset;
			}
			// Keeps the copy inside one block, since the next block may be in another slot or
			// absent.
			if (len>blockLength){
				len=blockLength;
			}			

			synchronized (cacheLock) {
				for (int k = 0; k < blockCount; k++) {
					if (blockOffsets[k] == readOffset) {
						blockIndex = k;
						//We have this block. Wait while it is loading
						while (blockStates[blockIndex] == 1){
							try {
								cacheLock.wait();
								if (destroyed){
									System.out.println("Cache moved while waiting! End stream!");
									return -1;
								}
							} catch (InterruptedException ie) {	
								System.out.println("Stream interrupted");
								return -1;
							}	
						}
						if (blockOffsets[blockIndex]==readOffset) {
							useBlock = blockIndex;
							System.arraycopy(blocks[useBlock], blockOffset,
									buf, offset, len);							
							position += len;
							blockStamps[useBlock] = accessCounter
									.incrementAndGet();
							return len;
						}
						//Block was reused meanwhile, search again
						k = -1;
					}
				}
			}

			// Block not found, download to next block
			try {				
				synchronized (cacheLock) {					
					useBlock = acquireBlock();
					blockOffsets[useBlock] = readOffset;
				}

				fillBlock(useBlock,0);
				
			} catch (ProxyException e) {
				e.printStackTrace();
				throw new IOException();
			} catch(CacheException el){
				el.printStackTrace();
				throw new IOException();
			}
			// After destroy fillBlock returns without filling the block.
			if (destroyed) return -1;
									
			synchronized(cacheLock){
				System.arraycopy(blocks[useBlock], blockOffset, buf, offset,
						len);
				position += len;
				return len;
			}			
		}
		
		/**
		 * Only moves position; reads that start at or past totalLength then return -1.
		 */
		public long skip(long dist){ 
			position+=dist;
			return dist;
		}
	}	
}
