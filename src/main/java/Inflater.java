/**
 * Raw DEFLATE (RFC 1951) decoder that ZipExtractor drives: init once, then reset, setInput and
 * inflate for each entry. Decoding stops when the input given is used up and resumes where it
 * stopped with the next setInput.
 */
public final class Inflater {

	/**
	 * A step that runs out of input returns and leaves state as it was. The next inflate call
	 * after setInput resumes there, so partial progress lives in fields, not in local variables.
	 */
	private static final int HEADER = 0, STORED_LENGTH = 1, STORED = 2, DYNAMIC_HEADER = 3,
			CODES = 4, LENGTH_EXTRA = 5, DISTANCE = 6, DISTANCE_EXTRA = 7, DONE = 8;

	/**
	 * These tables are indexed by length code minus 257 (0..28) or by distance code (0..29). Code
	 * 285 gives 258 with no extra bits.
	 */
	private static final int[] LENGTH_BASE = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27,
			31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258 };
	private static final int[] LENGTH_EXTRA_BITS = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
			3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0 };
	private static final int[] DISTANCE_BASE = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97,
			129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385,
			24577 };
	private static final int[] DISTANCE_EXTRA_BITS = { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6,
			6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13 };

	private final BitInput input = new BitInput();
	private SlidingWindow window;
	private DeflateDecoder blockHeader;
	private HuffmanTable literals, distances;
	private int state;
	private boolean lastBlock;
	private int storedLeft, code, length;
	/**
	 * Counts bytes produced since reset; a distance larger than this would reach before the start
	 * of the entry.
	 */
	private long written;

	/**
	 * Only raw DEFLATE data is read, so the flag is kept for the callers' sake.
	 */
	public Inflater(boolean nowrap) {
	}

	/**
	 * Wrapping by windowMask needs windowSize to be a power of two; 32768, for example, gives a
	 * mask of 0x7fff.
	 */
	public final void init(int windowSize) {
		window = new SlidingWindow();
		window.windowSize = windowSize;
		window.windowMask = windowSize - 1;
		window.buffer = new byte[windowSize];
	}

	/**
	 * Uses the window, so init must have run first.
	 */
	public final void reset() {
		window.reset();
		input.reset();
		state = HEADER;
		lastBlock = false;
		written = 0;
	}

	public final void setInput(byte[] buf, int off, int len) {
		input.setInput(buf, off, len);
	}

	public final int inflate(byte[] out, int off, int len) throws InflateException {
		int done = 0;
		while (true) {
			if (window.count > 0) {
				done += window.drainTo(out, off + done, len - done);
			}
			// Returns fewer than len bytes only when decode could add nothing, because input ran
			// out or the stream ended.
			if (done == len || !decode()) {
				return done;
			}
		}
	}

	/**
	 * Decodes into the window until it is nearly full; false when nothing more can be done with
	 * the input given.
	 */
	private boolean decode() throws InflateException {
		// before lets every early return report whether this call added any bytes.
		int before = window.count;
		int bits;
		// 258 is the longest match, so a whole match always fits in the free space.
		while (window.getFreeSpace() >= 258) {
			switch (state) {
			case HEADER:
				// After the final block's end code, DONE falls to the default case, which stops
				// decoding.
				if (lastBlock) {
					state = DONE;
					break;
				}
				if ((bits = input.getBits(3)) < 0) {
					return window.count > before;
				}
				lastBlock = (bits & 1) != 0;
				if ((bits >> 1) == 0) {
					// A stored block starts at a byte boundary, so the rest of the current byte is
					// dropped.
					input.alignToByte();
					state = STORED_LENGTH;
				} else if ((bits >> 1) == 1) {
					literals = HuffmanTable.fixedLiteral;
					distances = HuffmanTable.fixedDistance;
					state = CODES;
				} else if ((bits >> 1) == 2) {
					blockHeader = new DeflateDecoder();
					state = DYNAMIC_HEADER;
				} else {
					throw new InflateException("Bad block type");
				}
				break;
			case STORED_LENGTH:
				// LEN and NLEN need 4 bytes together; checking first keeps getBits(16) from
				// failing after only half has been read.
				if (input.getAvailableBytes() < 4) {
					return window.count > before;
				}
				storedLeft = input.getBits(16);
				if ((storedLeft ^ 0xffff) != input.getBits(16)) {
					throw new InflateException("Bad stored length");
				}
				state = STORED;
				break;
			case STORED:
				if (storedLeft == 0) {
					state = HEADER;
					break;
				}
				// Copies up to storedLeft bytes from input; 0 means the input is used up.
				int n = window.readFrom(input, storedLeft);
				if (n == 0) {
					return window.count > before;
				}
				storedLeft -= n;
				written += n;
				break;
			case DYNAMIC_HEADER:
				// DeflateDecoder keeps its own progress, so a header split across inputs resumes.
				if (!blockHeader.decode(input)) {
					return window.count > before;
				}
				literals = blockHeader.getLiterals();
				distances = blockHeader.getDistances();
				state = CODES;
				break;
			case CODES:
				if ((code = literals.decode(input)) < 0) {
					return window.count > before;
				}
				if (code < 256) {
					window.writeByte(code);
					written++;
				} else if (code == 256) {
					state = HEADER;
				} else if (code <= 285) {
					// For example, code 265 becomes index 8: base 11 with one extra bit gives a
					// length of 11 or 12.
					code -= 257;
					state = LENGTH_EXTRA;
				} else {
					throw new InflateException("Bad length code");
				}
				break;
			case LENGTH_EXTRA:
				if ((bits = input.getBits(LENGTH_EXTRA_BITS[code])) < 0) {
					return window.count > before;
				}
				length = LENGTH_BASE[code] + bits;
				state = DISTANCE;
				break;
			case DISTANCE:
				if ((code = distances.decode(input)) < 0) {
					return window.count > before;
				}
				// Codes 30 and 31 have no table entries.
				if (code > 29) {
					throw new InflateException("Bad distance code");
				}
				state = DISTANCE_EXTRA;
				break;
			case DISTANCE_EXTRA:
				if ((bits = input.getBits(DISTANCE_EXTRA_BITS[code])) < 0) {
					return window.count > before;
				}
				// For example, code 4 has base 5 and one extra bit, which gives a distance of 5 or
				// 6.
				int distance = DISTANCE_BASE[code] + bits;
				if (distance > written || distance > window.windowSize) {
					throw new InflateException("Bad distance");
				}
				// The source is writePos minus distance, wrapped by windowMask into the circular
				// window.
				window.copyMatch((window.writePos - distance) & window.windowMask, length);
				written += length;
				state = CODES;
				break;
			default:
				return window.count > before;
			}
		}
		return true;
	}

	public final void end() {
		// After this call, init must run again before the Inflater is reused.
		window = null;
	}
}
