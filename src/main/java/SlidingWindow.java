/**
 * Circular 32768-byte window: single bytes and copies of earlier bytes are written at writePos,
 * bulk input comes from a BitInput through readFrom, and drainTo hands out the oldest undrained
 * bytes. count tracks bytes written but not yet drained. Positions wrap through windowMask because
 * the size is a power of two.
 */
public final class SlidingWindow {
	 public int windowSize = 32768;

	 public int windowMask = windowSize - 1;

	 public byte[] buffer = new byte[windowSize];

	 public int writePos = 0;

	 public int count = 0;

	public final void writeByte(int b)  {
	   // Throws when count already equals windowSize before this write.
	   if ( count++ == windowSize ) {
	       throw new IllegalStateException( "Window full" );
	   }

	   buffer[writePos++] = (byte) b;
	   writePos &= windowMask;
	}

	 public final void copyMatch(int distance, int length) {
	    count += length;

	    while ( length-- > 0 ) {
	    	// distance is an absolute index into buffer, not an offset back from writePos; copying
	    	// byte by byte lets a source that overlaps the destination repeat bytes just written.
	    	buffer[writePos++] = buffer[distance++];
	    	writePos &= windowMask;
	    	distance &= windowMask;
	    }
	 }

	public final int readFrom(BitInput in, int n) {
	    // Reads no more than requested, than the free space, or than the bytes the input has
	    // available.
	    n = Math.min( Math.min( n, windowSize - count ), in.getAvailableBytes());

	    int tailSpace = windowSize - writePos;
	    int rn;

	    if ( n > tailSpace ) {
	        // wrap around the end of the buffer when the tail is filled completely
	        if ( (rn = in.copyBytes( buffer, writePos, tailSpace ) ) == tailSpace ) {
	            rn += in.copyBytes( buffer, 0, n - tailSpace );
	        }
	    } else {
	        rn = in.copyBytes( buffer, writePos, n );
	    }

	    writePos = (writePos + rn) & windowMask;
	    count += rn;

	    return rn;
	}

	public final int getFreeSpace() {
		return windowSize - count;
	}
	
	public final int drainTo(byte[] out, int off, int len){
	    int freeTail = writePos;
	    if ( len > count ) {
	        len = count;
	    } else {
	        freeTail = (writePos - count + len) & windowMask;
	    }

	    int rc = len;
	    int rs;

	    // The drained chunk ends at freeTail; when it wraps, its first rs bytes come from the end
	    // of buffer. E.g. an end of 100 and len 300 copy 200 bytes from index 32568, then 100
	    // bytes from index 0.
	    if( ( rs = len - freeTail ) > 0 ) {
	        System.arraycopy( buffer, windowSize - rs, out, off, rs );
	        off += rs;
	        len = freeTail;
	    }
	    System.arraycopy( buffer, freeTail - len, out, off, len );
	    count -= rc;
	    if ( count < 0 ) {
	        throw new IllegalStateException();
	    }
	    return rc;
	}

	public final void reset() {
	    writePos = 0;
	    count = 0;
	}
}
