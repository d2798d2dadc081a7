/**
 * Input of the DEFLATE decoders. Bits are taken from the low end of bitBuffer; the decoders refill
 * it themselves two bytes at a time, low byte first, from buffer[position..end).
 */
public final class BitInput {

	public int availableBits;
	public int bitBuffer;
	public int position;
	public int end;
	public byte[] buffer = new byte[0];

	/**
	 * The decoders always read two bytes, so an odd chunk is padded with a zero byte; only the
	 * last chunk of a stream may have an odd length.
	 */
	public final void setInput(byte[] data, int off, int len) {
		int padded = len + (len & 1);
		if (buffer.length < padded) {
			buffer = new byte[padded];
		}
		System.arraycopy(data, off, buffer, 0, len);
		if (padded != len) {
			buffer[len] = 0;
		}
		position = 0;
		end = padded;
	}

	/**
	 * Returns the next n bits (n up to 16), or -1 when the input runs short.
	 */
	public final int getBits(int n) {
		if (availableBits < n) {
			if (position == end) {
				return -1;
			}
			bitBuffer |= ((buffer[position++] & 0xff) | (buffer[position++] & 0xff) << 8) << availableBits;
			availableBits += 16;
		}
		int bits = bitBuffer & ((1 << n) - 1);
		bitBuffer >>>= n;
		availableBits -= n;
		return bits;
	}

	/**
	 * Drops the bits up to the next byte boundary.
	 */
	public final void alignToByte() {
		bitBuffer >>>= availableBits & 7;
		availableBits &= ~7;
	}

	/**
	 * Whole bytes left: those still in the bit buffer and those not read yet. Valid after
	 * alignToByte().
	 */
	public final int getAvailableBytes() {
		return (availableBits >> 3) + end - position;
	}

	/**
	 * Copies up to n whole bytes, first from the bit buffer, and returns how many were copied.
	 */
	public final int copyBytes(byte[] dst, int off, int n) {
		int copied = 0;
		while (copied < n && availableBits >= 8) {
			dst[off + copied++] = (byte) bitBuffer;
			bitBuffer >>>= 8;
			availableBits -= 8;
		}
		int rest = Math.min(n - copied, end - position);
		System.arraycopy(buffer, position, dst, off + copied, rest);
		position += rest;
		return copied + rest;
	}

	public final void reset() {
		availableBits = 0;
		bitBuffer = 0;
		position = 0;
		end = 0;
	}
}
