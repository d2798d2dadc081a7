/**
 * Holds a user name and a password as byte arrays, both null until set.
 */
public final class Login {
	
	public byte[] userName;
	public byte[] password;
	
}
