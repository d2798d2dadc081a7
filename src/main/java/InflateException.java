/**
 * Thrown when DEFLATE data cannot be decoded.
 */
public final class InflateException extends Exception {

	public InflateException() {
		super();
	}

	public InflateException(String message) {
		super(message);
	}
}
