/**
 * Reads the code-length header of a dynamic Huffman block and expands it into one array of
 * literal/length and distance code lengths. decode is a resumable state machine that keeps every
 * counter in fields. When input runs out it returns false, and a later call with more input
 * continues at the same step. It returns true once all lengths are read, and only then do
 * getLiterals and getDistances build a HuffmanTable from their slices of output.
 */
public final class DeflateDecoder {

	/**
	 * Indexed by repeat symbol minus 16 and combined with REPEAT_EXTRA_BITS: symbol 16 repeats 3-6
	 * times, 17 repeats 3-10 times and 18 repeats 11-138 times. For example, 18 with extra bits 5
	 * writes 16 zeros.
	 */
	private static final int[] REPEAT_BASE = {
		3, 3,  11
	};

	private static final int[] REPEAT_EXTRA_BITS = {
		2, 3, 7
	};

	/**
	 * Step to resume at: 0-2 read the three counts, 3 the code-length code lengths, 4 a length
	 * symbol, 5 a repeat's extra bits.
	 */
	private int state;
	private int literalCount, distanceCount, codeLengthCount;
	private int totalCount;
	private int index;
	private int repeatSymbol;
	/**
	 * Length that a repeat copies; symbols 17 and 18 set it to 0, so a later 16 also repeats
	 * zeros.
	 */
	private byte lastLength;

	private byte[] codeLengths;
	private HuffmanTable table;
	private byte[] output;

	public final boolean decode(BitInput input) throws InflateException {
		while (true) {
			// Cases fall through without break, so one call runs as far as the input allows.
			switch (state) {
			case 0:
				// When fewer bits are buffered, two bytes are loaded above the existing bits; at
				// end of input, -1 makes the call stop with state unchanged.
				if (input.availableBits >= 5)
					literalCount = input.bitBuffer & 31;
				else
					literalCount =
						input.position == input.end
					       ? -1
					       : ((input.bitBuffer |=                                                              ((input.buffer[input.position++] & 0xff) | (input.buffer[input.position++] & 0xff) << 8) << (input.availableBits += 16) - 16)  & 31)
					       & 31;
				if (literalCount < 0) return false;
				literalCount += 257;

				input.bitBuffer >>>= 5;
				input.availableBits -= 5;

				state = 1;
			case 1:
				if (input.availableBits >= 5)
					distanceCount = input.bitBuffer & 31;
				else
					distanceCount =
						input.position == input.end
					       ? -1
					       : ((input.bitBuffer |=                                                              ((input.buffer[input.position++] & 0xff) | (input.buffer[input.position++] & 0xff) << 8) << (input.availableBits += 16) - 16)  & 31)
					       & 31;
				if (distanceCount < 0) return false;
				distanceCount += 1;

				input.bitBuffer >>>= 5;
				input.availableBits -= 5;

				totalCount = literalCount + distanceCount;
				output = new byte[totalCount];
				state = 2;
			case 2:
				if (input.availableBits >= 4)
					codeLengthCount = input.bitBuffer     & 15;
				else
					codeLengthCount =
						input.position == input.end
					       ? -1
					       : ((input.bitBuffer |=                                                              ((input.buffer[input.position++] & 0xff) | (input.buffer[input.position++] & 0xff) << 8) << (input.availableBits += 16) - 16)  & 15)
					       & 15;
				if (codeLengthCount < 0) return false;
				codeLengthCount += 4;

				input.bitBuffer >>>= 4;
				input.availableBits -= 4;

				codeLengths = new byte[19];
				index = 0;
				state = 3;
			case 3:
				while (index < codeLengthCount) {
					int symbol;
					if (input.availableBits >= 3)
						symbol = input.bitBuffer      & 7;
					else
						symbol =
							input.position == input.end
						       ? -1
						       : ((input.bitBuffer |=                                                              ((input.buffer[input.position++] & 0xff) | (input.buffer[input.position++] & 0xff) << 8) << (input.availableBits += 16) - 16)  & 7)
						       & 7;
					if (symbol < 0) return false;

					input.bitBuffer >>>= 3;
					input.availableBits -= 3;

					// Lengths arrive in a fixed permuted order; entries past codeLengthCount stay
					// 0.
					codeLengths[CODE_LENGTH_ORDER[index++]] = (byte) symbol;
				}

				table = new HuffmanTable(codeLengths);
				codeLengths = null;

				index = 0;
				state = 4;
			case 4:
				{
					int symbol;
					// A negative result means the table ran out of input; it also fails the mask
					// test and is returned as false below.
					while (((symbol = table.decode(input)) & ~15) == 0) { // while symbol in 0-15
						output[index++] = lastLength = (byte) symbol;
						if (index == totalCount) return true;
					}
					if (symbol < 0) return false;

					if (symbol >= 17) // symbol 17 or 18
						lastLength = 0;
					else // symbol 16
						if (index == 0)
							throw new InflateException();
					repeatSymbol = symbol - 16;
					state = 5;
				}
			case 5:
				int bits;
				{
					int repeatTimes; 	int bitCount = REPEAT_EXTRA_BITS[repeatSymbol];
					if (input.availableBits >= bitCount)
						bits = input.bitBuffer & ((1 << bitCount) - 1);
					else
						bits =
							input.position == input.end
						       ? -1
						       : ((input.bitBuffer |=                                                              ((input.buffer[input.position++] & 0xff) | (input.buffer[input.position++] & 0xff) << 8) << (input.availableBits += 16) - 16) & ((1 << bitCount) - 1))
						       & ((1 << bitCount) - 1);
					if (bits < 0) return false;
					input.bitBuffer >>>= bitCount;
					input.availableBits -= bitCount;

					repeatTimes = bits + REPEAT_BASE[repeatSymbol];
					// A repeat may not run past the combined literal and distance lengths.
					if (index + repeatTimes > totalCount)
						throw new InflateException();
					while ((repeatTimes--) > 0)
						output[index++] = lastLength;

					if (index == totalCount) return true;
				}
				state = 4;
			}
		}
	}

	private static final int[] CODE_LENGTH_ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };

	/**
	 * Valid only after decode returns true; takes the first literalCount lengths.
	 */
	public final HuffmanTable getLiterals() throws InflateException {
		byte[] codeLengths = new byte[literalCount];
		System.arraycopy(output, 0,
				 codeLengths, 0,
				 literalCount);
		return new HuffmanTable(codeLengths);
	}

	public final HuffmanTable getDistances() throws InflateException {
		byte[] codeLengths = new byte[distanceCount];
		System.arraycopy(output, literalCount,
				 codeLengths, 0,
				 distanceCount);
		return new HuffmanTable(codeLengths);
	}

}
