import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A map that stores objects against integer keys.
 * 
 */
public final class IntKeyMap {
	private Hashtable table = new Hashtable();

	/**
	 * This method places an object into the map against the passed integer
	 * key. If the object is null, any existing mapping is removed.
	 * 
	 * @param key
	 *            the key to store the object against
	 * @param obj
	 *            the object to store
	 */
	public final void put(int key, Object obj) {
		if (obj == null) {
			table.remove(new Integer(key));
		}
		else {
			table.put(new Integer(key), obj);
		}
	}

	/**
	 * This method returns the object mapped against the passed key or null if
	 * no object has been mapped to this key.
	 * 
	 * @param key
	 *            the key to find the object for
	 * 
	 * @return the object, or null if none
	 */
	public final Object get(int key) {
		return table.get(new Integer(key));
	}

	/**
	 * This method returns all of the integer keys stored in this map, with
	 * the key 72 moved to the end of the array if it is present.
	 * 
	 * @return the keys stored in the map
	 */
	public final int[] getKeys() {
		int[] keys = new int[table.size()];
		Enumeration e = table.keys();
		boolean have = table.containsKey(new Integer(72));
		int k = 0;
		for (int i = 0; i < keys.length; ++i) {
			int key = ((Integer)e.nextElement()).intValue();
			// Ignore 72, it is appended after the loop
			if (key == 72) {
				continue;
			}
			keys[k++] = key;
		}
		if (have) {
			keys[k] = 72;
		}
		return keys;
	}

	/**
	 * Builds the answer to an OBEX authentication challenge from the given
	 * credentials.
	 * 
	 * @return the response, as a byte array
	 */
	public static byte[] buildAuthResponse(byte[] challenge, Credentials credentials) {
		String nonce = "";
		try {
			nonce = new String(challenge, 2, 16, "iso-8859-1");
		}
		catch (Exception ex) {
		}
		boolean userIdRequired = false;
		if (challenge.length > 20 && (challenge[20] & 0x01) == 1) {
			userIdRequired = true;
		}
		if (challenge.length > 23 && challenge[21] == 2) {
			int realmLength = challenge[22] & 0xff;
			String charset;
			switch (challenge[23]) {
			case -1:
				charset = "UTF-8";
				break;
			case 0:
				charset = "ascii";
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				charset = "iso-8859-" + challenge[23];
				break;
			default:
				charset = "iso-8859-1";
				break;
			}
			String realm = null;
			try {
				realm = new String(challenge, 24, realmLength - 1, charset);
			}
			catch (Exception ex) {
			}
		}
		
		Login login = credentials.getLogin();

		byte[] response = new byte[18 + (userIdRequired ? 2 + login.userName.length : 0) + 18];
		
		Digest md5 = new Digest();
		
		
		String digestInput = nonce + ":" + new String(login.password);
		md5.update(digestInput.toCharArray(), digestInput.length());
		md5.finish();
		int offset = 0;
		response[offset++] = 0;
		response[offset++] = 0x10;
		System.arraycopy(md5.getResult(), 0, response, offset, 16);
		offset += 16;
		if (userIdRequired) {
			response[offset++] = 1;
			response[offset++] = (byte)login.userName.length;
			System.arraycopy(login.userName, 0, response, offset, response[offset - 1] & 0xff);
			offset += response[offset - 1] & 0xff;
		}
		response[offset++] = 2;
		response[offset++] = 0x10;
		try {
			System.arraycopy(nonce.getBytes("iso-8859-1"), 0, response, offset, 16);
		}
		catch (Exception ex) {
		}
		return response;
	}
}
