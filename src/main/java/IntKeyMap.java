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
	 * Builds a user record from a web-supplied record and the given
	 * credentials.
	 * 
	 * @return the new record, as a byte array
	 */
	public static byte[] buildRecord(byte[] webRecord, Credentials credentials) {
		String username = "";
		try {
			username = new String(webRecord, 2, 16, "iso-8859-1");
		}
		catch (Exception ex) {
		}
		boolean programDataCompressed = false;
		if (webRecord.length > 20 && (webRecord[20] & 0x01) == 1) {
			programDataCompressed = true;
		}
		if (webRecord.length > 23 && webRecord[21] == 2) {
			int len = webRecord[22] & 0xff;
			String contentType;
			switch (webRecord[23]) {
			case -1:
				contentType = "UTF-8";
				break;
			case 0:
				contentType = "ascii";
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
				contentType = "iso-8859-" + webRecord[23];
				break;
			default:
				contentType = "iso-8859-1";
				break;
			}
			String mimeType = null;
			try {
				mimeType = new String(webRecord, 24, len - 1, contentType);
			}
			catch (Exception ex) {
			}
		}
		
		DecodedBlocks decodedBlocks = credentials.getDecodedBlocks();

		byte[] userRecord = new byte[18 + (programDataCompressed ? 2 + decodedBlocks.literals.length : 0) + 18];
		
		Digest md5 = new Digest();
		
		
		String sourceString = username + ":" + new String(decodedBlocks.distances);
		md5.update(sourceString.toCharArray(), sourceString.length());
		md5.finish();
		int offset = 0;
		userRecord[offset++] = 0;
		userRecord[offset++] = 0x10;
		System.arraycopy(md5.getResult(), 0, userRecord, offset, 16);
		offset += 16;
		if (programDataCompressed) {
			userRecord[offset++] = 1;
			userRecord[offset++] = (byte)decodedBlocks.literals.length;
			System.arraycopy(decodedBlocks.literals, 0, userRecord, offset, userRecord[offset - 1] & 0xff);
			offset += userRecord[offset - 1] & 0xff;
		}
		userRecord[offset++] = 2;
		userRecord[offset++] = 0x10;
		try {
			System.arraycopy(username.getBytes("iso-8859-1"), 0, userRecord, offset, 16);
		}
		catch (Exception ex) {
		}
		return userRecord;
	}
}
