/**
 * MD5 (RFC 1321) of the low bytes of the characters given: update, finish, then getResult.
 */
public final class Digest {

	/**
	 * Left-rotation amounts, four per round: step i uses entry (i >> 4) * 4 + (i & 3), so step 17
	 * takes 9.
	 */
	private static final int[] SHIFTS = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };
	private static final int[] SINES = new int[64];

	static {
		for (int i = 0; i < 64; i++) {
			// Holds floor(|sin(i + 1)| * 2^32); the long cast keeps values of 2^31 and above
			// before they wrap into the int.
			SINES[i] = (int) (long) Math.floor(Math.abs(Math.sin(i + 1)) * 4294967296.0);
		}
	}

	private int[] state = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
	private byte[] block = new byte[64];
	private int blockLength;
	private long byteCount;
	private byte[] result;

	public final void update(char[] data, int length) {
		for (int i = 0; i < length; i++) {
			add((byte) data[i]);
		}
	}

	private void add(byte b) {
		block[blockLength++] = b;
		byteCount++;
		if (blockLength == 64) {
			transform();
			blockLength = 0;
		}
	}

	public final void finish() {
		// The bit count is taken before padding because add() also counts every padding byte into
		// byteCount.
		long bits = byteCount * 8;
		add((byte) 0x80);
		// Stops at 56 so the 8-byte length fills the block and triggers the last transform; if
		// 0x80 lands at byte 56 or later, the zeros wrap through a whole extra block.
		while (blockLength != 56) {
			add((byte) 0);
		}
		for (int i = 0; i < 8; i++) {
			add((byte) (bits >>> (8 * i)));
		}
		result = new byte[16];
		for (int i = 0; i < 16; i++) {
			// Output is low byte first: byte i is byte (i & 3) of word i >> 2.
			result[i] = (byte) (state[i >> 2] >>> (8 * (i & 3)));
		}
	}

	public final byte[] getResult() {
		return result;
	}

	private void transform() {
		int[] x = new int[16];
		for (int i = 0; i < 64; i++) {
			// Block bytes are read as 16 little-endian words.
			x[i >> 2] |= (block[i] & 0xff) << (8 * (i & 3));
		}
		int a = state[0], b = state[1], c = state[2], d = state[3];
		for (int i = 0; i < 64; i++) {
			int f, g;
			if (i < 16) {
				f = (b & c) | (~b & d);
				g = i;
			} else if (i < 32) {
				f = (d & b) | (~d & c);
				g = (5 * i + 1) & 15;
			} else if (i < 48) {
				f = b ^ c ^ d;
				g = (3 * i + 5) & 15;
			} else {
				f = c ^ (b | ~d);
				g = (7 * i) & 15;
			}
			// a, b, c and d rotate one place per step, and b gains the rotated sum.
			int sum = a + f + SINES[i] + x[g];
			int shift = SHIFTS[(i >> 4) * 4 + (i & 3)];
			a = d;
			d = c;
			c = b;
			b += (sum << shift) | (sum >>> (32 - shift));
		}
		state[0] += a;
		state[1] += b;
		state[2] += c;
		state[3] += d;
	}
}
