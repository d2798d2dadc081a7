/**
 * Holds an int initialized to 1 and reports it as an unsigned long.
 */
public final class UnsignedCounter {
	private int value;
	
	public UnsignedCounter(){
		initialize();
	}	
	
	public final void initialize() {
		value = 1;
	}

	public final long getUnsignedValue() {
		return value & 0xFFFFFFFFL;
	}
}
