/**
 * Authentication data that a PacketConnection answers OBEX challenges with.
 */
public final class Credentials {

	private byte[] secret;
	private Login login;

	public final byte[] getSecret() {
		return secret;
	}

	public final Login getLogin() {
		return login;
	}
}
