/**
 * Plain holder; fields are public and set without checks.
 */
public final class DecodedBlocks {
	
	public byte[] literals;
	public byte[] distances;
	
}
