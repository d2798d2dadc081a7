/**
 * Turns Huffman code lengths into a decoding table and uses it to read symbols from a BitInput; a
 * static block makes two shared tables from fixed arrays of 288 and 32 lengths. build counts codes
 * per length, gives each a canonical code left-aligned in 16 bits, and throws InflateException
 * unless the codes exactly fill the 16-bit space. Each entry holds symbol<<4 | length, placed at
 * the bit-reversed code and repeated every 1<<length slots, so any peeked bits index straight to a
 * symbol; a negative entry instead gives a sub-table offset and its width. decode takes bits from
 * bitBuffer and tops it up with two input bytes at a time.
 */
public final class HuffmanTable {
    private short[] table;
    public static HuffmanTable fixedLiteral;
    public static HuffmanTable fixedDistance;

    static {
        try {
            int count;
            byte[] lengths = new byte[288];

            for (count = 0; count < 144; lengths[count++] = 8) {}

            while (count < 256) {
                lengths[count++] = 9;
            }

            while (count < 280) {
                lengths[count++] = 7;
            }

            while (count < 288) {
                lengths[count++] = 8;
            }

            fixedLiteral = new HuffmanTable(lengths);
            lengths = new byte[32];

            for (count = 0; count < 32; lengths[count++] = 5) {}

            fixedDistance = new HuffmanTable(lengths);
        } catch (InflateException e) {
            ;
        }
    }

    public HuffmanTable(byte[] lengths) throws InflateException {
        this.build(lengths);
    }

    // Builds a 512-entry primary table plus sub-tables for codes longer than 9 bits.
    private void build(byte[] lengths) throws InflateException {
        int[] counts = new int[16];
        int[] nextCode = new int[16];

        int code;
        byte len;
        for (code = 0; code < lengths.length; ++code) {
            if ((len = lengths[code]) > 0) {
                ++counts[len];
            }
        }

        code = 0;
        int tableSize = 512;

        for (int bits = 1; bits <= 15; ++bits) {
            nextCode[bits] = code;
            code += counts[bits] << 16 - bits;
            if (bits >= 10) {
                tableSize += (code & 130944) - (nextCode[bits] & 130944) >> 16 - bits;
            }
        }

        if (code == 65536) {
            this.table = new short[tableSize];
            int subTable = 512;
            int index = 15;

            while (true) {
                if (index < 10) {
                    for (index = 0; index < lengths.length; ++index) {
                        if ((len = lengths[index]) != 0) {
                            code = nextCode[len];
                            int reversed = reverse(code);
                            if (len <= 9) {
                                do {
                                    this.table[reversed] = (short) (index << 4 | len);
                                    reversed += 1 << len;
                                } while (reversed < 512);
                            } else {
                                int entry = this.table[reversed & 511];
                                int limit = 1 << (entry & 15);
                                do {
                                    this.table[-(entry >> 4) | reversed >> 9] = (short) (index << 4 | len);
                                    reversed += 1 << len;
                                } while (reversed < limit);
                            }

                            nextCode[len] = code + (1 << 16 - len);
                        }
                    }

                    return;
                }

                int end = code & 130944;
                int start = (code -= counts[index] << 16 - index) & 130944;
                int slot = start;

                while (slot < end) {
                    this.table[reverse(slot)] = (short) (-subTable << 4 | index);
                    subTable += 1 << index - 9;
                    slot += 128;
                }

                index--;
            }
        } else {
            throw new InflateException("");
        }
    }

    // Returns the decoded symbol, or -1 when not enough input bits are available.
    public final int decode(BitInput input) throws InflateException {
        int peek;
        short entry;
        int subTable;
        int width;
        if ((peek = input.availableBits >= 9 ? input.bitBuffer & 511 : (input.position != input.end ? (input.bitBuffer |= (input.buffer[input.position++] & 255 | (input.buffer[input.position++] & 255) << 8) << (input.availableBits += 16) - 16) & 511 : -1)) >= 0) {
            if ((entry = this.table[peek]) >= 0) {
                input.bitBuffer >>>= entry & 15;
                input.availableBits -= entry & 15;
                return entry >> 4;
            } else {
                subTable = -(entry >> 4);
                width = entry & 15;
                if ((peek = input.availableBits >= width ? input.bitBuffer & (1 << width) - 1 : (input.position != input.end ? (input.bitBuffer |= ((input.buffer[input.position++] & 255 | (input.buffer[input.position++] & 255) << 8) << (input.availableBits += 16) - 16)) & (1 << width) - 1 : -1)) >= 0) {
                    entry = this.table[subTable | peek >> 9];
                    input.bitBuffer >>>= entry & 15;
                    input.availableBits -= entry & 15;
                    return entry >> 4;
                } else {
                    peek = input.availableBits;
                    if ((width = (input.availableBits >= peek ? input.bitBuffer & (1 << peek) - 1 : (input.position != input.end ? (input.bitBuffer |= ((input.buffer[input.position++] & 255 | (input.buffer[input.position++] & 255) << 8) << (input.availableBits += 16) - 16)) & (1 << peek) - 1 : -1))) >= 0 && ((entry = this.table[subTable | width >> 9]) & 15) <= peek) {
                        input.bitBuffer >>>= entry & 15;
                        input.availableBits -= entry & 15;
                        return entry >> 4;
                    } else {
                        return -1;
                    }
                }
            }
        } else {
            peek = input.availableBits;
            if ((width = (input.availableBits >= peek ? input.bitBuffer & (1 << peek) - 1 : (input.position != input.end ? (input.bitBuffer |= ((input.buffer[input.position++] & 255 | (input.buffer[input.position++] & 255) << 8) << (input.availableBits += 16) - 16)) & (1 << peek) - 1 : -1))) >= 0 && (entry = this.table[width]) >= 0 && (entry & 15) <= peek) {
                input.bitBuffer >>>= entry & 15;
                input.availableBits -= entry & 15;
                return entry >> 4;
            } else {
                return -1;
            }
        }
    }

    private static short reverse(int value) {
        return (short) ("\0\10\4\14\2\12\6\16\1\11\5\15\3\13\7\17".charAt(value & 15) << 12 | "\0\10\4\14\2\12\6\16\1\11\5\15\3\13\7\17".charAt(value >> 4 & 15) << 8 | "\0\10\4\14\2\12\6\16\1\11\5\15\3\13\7\17".charAt(value >> 8 & 15) << 4 | "\0\10\4\14\2\12\6\16\1\11\5\15\3\13\7\17".charAt(value >> 12));
    }
}
