/**
 * Authentication data that a PacketConnection answers OBEX challenges with.
 */
public final class Credentials {

	private byte[] secret;
	private DecodedBlocks decodedBlocks;

	public final byte[] getSecret() {
		return secret;
	}

	public final DecodedBlocks getDecodedBlocks() {
		return decodedBlocks;
	}
}
