import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.StreamConnection;

/**
 * Packet based connection over a stream connection.
 *
 */
public final class PacketConnection implements FileStreamConnection {
	/** Upper bound on packet size that the peer has indicated it can handle. */
	public int maxPacketSize = 8192;
	
	private StreamConnection connection;
	private long sessionId = -1;
	private InputStream input;
	private OutputStream output;
	private Credentials credentials = null;
	private byte[] challenge = null;
	
	public PacketConnection (StreamConnection c) throws IOException {
		connection = c;
		
		output = connection.openOutputStream();
		input = connection.openInputStream();
	}
	
	/**
	 * Close this connection forcibly
	 */
	public final void close () throws IOException {
		input.close();
		output.close();
		connection.close();
	}
	
	public final IntKeyMap newMessage () {
		return new IntKeyMap();
	}
	
	public final IntKeyMap connect (IntKeyMap request) throws IOException {
		byte[] content;
		ByteArrayOutputStream buffer;
		IntKeyMap reply = null;
		
		buffer = new ByteArrayOutputStream();
		buffer.write(0x10);
		buffer.write(0x00);
		buffer.write(new byte[] { (byte) 0x20, (byte) 0x00 });
		buffer.write(encodeMessage(request));
		
		sendPacket(0x80, buffer.toByteArray());
		content = receivePacket();
		
		if (content.length < 7)
			throw new IOException("Connection not accepted "
					+ Integer.toHexString(0xFF & content[0]));
		
		maxPacketSize = 0xFFFF & (((0xFF & content[5]) << 8)
				| (0xFF & content[6]));
		reply = decodeMessage(content, 7);
		
		byte[] authResponse, authChallenge;
		
		// Catch response and verify it
		if ((authResponse = (byte[]) reply.get(0x4E)) != null) {
			if (credentials != null) {
				authenticate(authResponse);
			}
		}
		
		// Catch challenge, answer it
		if ((authChallenge = (byte[]) reply.get(0x4D)) != null) {
			// If we remember credentials
			if (credentials != null) {
				byte[] auth = IntKeyMap.buildAuthResponse(authChallenge, credentials);
				
				buffer = new ByteArrayOutputStream();
				buffer.write(0x10);
				buffer.write(0x00);
				buffer.write(new byte[] { (byte) 0x20, (byte) 0x00 });
				request.put(0x4E, auth);
				buffer.write(encodeMessage(request));
				
				sendPacket(0x80, buffer.toByteArray());
				content = receivePacket();
				
				if (content.length > 7) {
					maxPacketSize = 0xFFFF & (((0xFF & content[5]) << 8)
							| (0xFF & content[6]));
					reply = decodeMessage(content, 7);
				}
			}
		}
		if (content[0] != (byte) 0xA0)
			throw new IOException("Connection not accepted "
					+ Integer.toHexString(0xFF & content[0]));
		
		if (reply.get(0xCB) != null) {
			sessionId = (Long) reply.get(0xCB);
		}
		
		return reply;
	}
	
	/**
	 * Layout:
	 *  o byte[16] - digest at offset 2
	 *  o optional 0x01, length, byte[length] - realm
	 *  o optional 0x02, length, byte[16] - challenge
	 */
	public final void authenticate (byte[] opt) throws IOException {
		int i = 18;
		byte[] authId = new byte[16], realm = null;
		
		if (opt == null || opt.length < 19) {
			throw new IOException("Authentication failure");
		}
		
		// AuthID
		System.arraycopy(opt, 2, authId, 0, 16);
		
		// realm
		if (opt[18] == 0x01) {
			if (opt.length < 20 || opt[19] < 0 || 20 + opt[19] > opt.length) {
				throw new IOException("Authentication failure");
			}
			realm = new byte[opt[19]];
			System.arraycopy(opt, 20, realm, 0, realm.length);
			i += 2 + realm.length;
		}
		
		byte[] credKey = credentials.getSecret();
		
		if (opt.length > i) {
			if (opt[i] == 0x02) {
				if (2 + i + 16 > opt.length) {
					throw new IOException("Authentication failure");
				}
				challenge = new byte[16];
				System.arraycopy(opt, 2 + i, challenge, 0, 16);
			}
		}
		
		if (challenge == null) {
			throw new IOException("Authentication failure");
		}
		
		String digestInput = null;
		Digest encoder = null;
		try {
			// Auth data
			digestInput = new String(challenge, 0, 16, "iso-8859-1") + ":"
					+ new String(credKey, 0, credKey.length, "iso-8859-1");
			encoder = new Digest();
			encoder.update(digestInput.toCharArray(), digestInput.length());
			encoder.finish();
			byte[] cryptAuth = encoder.getResult();
			// Compare
			String expected = new String(authId, "iso-8859-1");
			String encoded = new String(cryptAuth, "iso-8859-1");
			if (!encoded.equals(expected)) {
				throw new IOException("Authentication failure");
			}
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
	}
	
	public final IntKeyMap disconnect (IntKeyMap request) throws IOException {
		byte[] content;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		buffer.write(encodeMessage(request));
		
		sendPacket(0x81, buffer.toByteArray());
		content = receivePacket();
		
		if (content[0] != (byte) 0xA0)
			throw new IOException("Disconnection error");
		return decodeMessage(content, 3);
	}
	
	public final ObexOperation request (IntKeyMap request) throws IOException {
		return new ObexOperation(this, request, 2);
	}
	
	public final void sendPacket (int opCode, byte[] packet) throws IOException {
		int extra = (sessionId != -1) ? 5 : 0;
		byte[] all = new byte[packet.length + 3 + extra];
		
		// Set header to first 3 bytes
		all[0] = (byte) opCode;
		all[1] = (byte) ((all.length >> 8) & 0xFF);
		all[2] = (byte) (all.length & 0xFF);
		
		// Add connection ID if we have one
		if (sessionId != -1) {
			all[3] = (byte) 0xCB;
			all[4] = (byte) ((sessionId >> 24) & 0xFF);
			all[5] = (byte) ((sessionId >> 16) & 0xFF);
			all[6] = (byte) ((sessionId >> 8) & 0xFF);
			all[7] = (byte) ((sessionId >> 0) & 0xFF);
		}
		// Copy payload
		System.arraycopy(packet, 0, all, all.length - packet.length, packet.length);
		
		// Opcode 0x85 keeps its first two payload bytes right after the packet header
		if (opCode == 0x85) {
			byte b1 = packet[0];
			byte b2 = packet[1];
			System.arraycopy(all, 3, all, 5, all.length - packet.length - 3);
			all[3] = b1;
			all[4] = b2;
		}
		
		output.write(all);
		output.flush();
	}
	
	public final byte[] receivePacket () throws IOException {
		byte[] hdrPacket = new byte[3];
		byte[] content;
		int off = 0;
		
		// Read header
		while (off < 3) {
			int n = input.read(hdrPacket, off, 3 - off);
			if (n < 0) {
				throw new IOException("Connection closed");
			}
			off += n;
		}
		
		// Read content
		final int expectedLength = 0xFFFF & (((hdrPacket[1] & 0xFF) << 8) | (hdrPacket[2] & 0xFF));
		if (expectedLength < 3) {
			throw new IOException("Invalid packet length " + expectedLength);
		}
		content = new byte[expectedLength];
		System.arraycopy(hdrPacket, 0, content, 0, 3);
		
		while (off < expectedLength) {
			int n = input.read(content, off, expectedLength - off);
			if (n < 0) {
				throw new IOException("Connection closed");
			}
			off += n;
		}
		
		return content;
	}
	
	private static void writeInt32 (OutputStream buffer, long val) {
		byte[] res = new byte[4];
		res[0] = (byte) ((val >> 24) & 0xFF);
		res[1] = (byte) ((val >> 16) & 0xFF);
		res[2] = (byte) ((val >> 8) & 0xFF);
		res[3] = (byte) ((val) & 0xFF);
		
		try {
			buffer.write(res);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static long readInt32 (byte[] data, int offset) {
		long r = 0;
		
		for (int i = 0; i < 4; i++) {
			r <<= 8;
			r |= (0xFF & data[offset++]);
		}
		return r;
	}
	
	public static byte[] encodeMessage (final IntKeyMap map) {
		if (map == null) return new byte[0];
		
		ByteArrayOutputStream buffer;
		int[] keys;
		int bodyIndex = -1;
		Object value;
		
		buffer = new ByteArrayOutputStream();
		
		keys = map.getKeys();
		
		// Write properties
		for (int i = 0; i < keys.length + (bodyIndex != -1 ? 1 : 0); i++) {
			if (i == keys.length) {
				value = map.get(keys[bodyIndex]);
				i = bodyIndex;
			} else if (keys[i] == 0x48 || keys[i] == 0x49) {
				// body header is written last
				bodyIndex = i;
				continue;
			} else {
				value = map.get(keys[i]);
			}
			
			try {
				buffer.write(keys[i]);
				
				switch (keys[i]) {
					case 0x01:
					case 0x05:
						String str = (String) value;
						// UTF-16 big-endian, ending in a null character
						byte[] utf16 = new byte[str.length() * 2 + 2];
						
						for (int k = 0; k < utf16.length; k++) {
							utf16[k] = 0;
						}
						for (int k = 0; k < str.length(); k++) {
							utf16[k * 2] = (byte) (str.charAt(k) >> 8);
							utf16[k * 2 + 1] = (byte) str.charAt(k);
						}
						writeUInt16(buffer, 3 + utf16.length);
						buffer.write(utf16);
						break;
					case 0x42:
						str = (String) value;
						writeUInt16(buffer, 3 + str.length() + 1);
						buffer.write(str.getBytes("iso-8859-1"));
						buffer.write(new byte[] { '\u0000' });
						break;
					case 0xC0:
					case 0xC3:
						writeInt32(buffer, (Long) value);
						break;
					default:
						byte[] data = (byte[]) value;
						writeUInt16(buffer, 3 + data.length);
						buffer.write(data);
						break;
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			
			if (i == bodyIndex) break;
		}
		
		return buffer.toByteArray();
	}
	
	/**
	 * Decode OBEX message.
	 *
	 * @param message byte array to decode
	 * @param startOffset packet body start offset in array
	 * @return structure with fields and files
	 * @see IntKeyMap
	 */
	public static IntKeyMap decodeMessage (byte[] message, int startOffset) {
		IntKeyMap rs;
		int len, prop;
		
		rs = new IntKeyMap();
		
		for (int i = startOffset; i < message.length; i += len) {
			prop = 0xFF & message[i];
			if (prop == 0xC0 || prop == 0xC3 || prop == 0xCB) {
				if (i + 5 > message.length) break;
			} else if (i + 3 > message.length) {
				break;
			}
			len = 0xFFFF & (((0xFF & message[i + 1]) << 8) | (0xFF & message[i + 2]));
			if (prop != 0xC0 && prop != 0xC3 && prop != 0xCB
					&& (len < 3 || i + len > message.length)) {
				break;
			}
			switch (prop) {
				case 0x01:
				case 0x05:
					try {
						byte[] node = new byte[(len - 2 - 3) / 2];
						for (int k = 0; k < node.length; k++) {
							node[k] = message[i + 3 + 1 + k * 2];
						}
						
						rs.put(prop, new String(node, "UTF-8"));
					} catch (Exception e) {
						System.err.println(len + " " + i + " "
								+ message.length);
						e.printStackTrace();
					}
					break;
				case 0x42:
					try {
						String data;
						if (message[i + len - 1] != 0) {
							data = new String(message, i + 3, len - 3,
									"iso-8859-1");
						} else {
							data = new String(message, i + 3, len - 1 - 3,
									"iso-8859-1");
						}
						rs.put(prop, data);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					break;
				case 0xC0:
				case 0xC3:
				case 0xCB:
					rs.put(prop, new Long(readInt32(message, i + 1)));
					len = 5;
					break;
				default:
					if (len > 3) {
						try {
							byte[] data = new byte[len - 3];
							System.arraycopy(message, i + 3, data, 0, len - 3);
							rs.put(prop, data);
						} catch (Exception e) {
							System.err.println("Error in parsing "
									+ Integer.toHexString(prop));
							for (int k = i; k < message.length; k++)
								System.err.print(Integer.toHexString(0xFF & message[k])
										+ " ");
							System.err.println();
						}
					}
					break;
			}
		}
		
		return rs;
	}
	
	/**
	 * Write 16 bits unsigned integer.
	 *
	 * @param buffer buffer to write
	 * @param val value to write
	 */
	private static void writeUInt16 (ByteArrayOutputStream buffer, int val) {
		byte[] res = new byte[2];
		res[0] = (byte) ((val >> 8) & 0xFF);
		res[1] = (byte) ((val) & 0xFF);
		
		try {
			buffer.write(res);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Max size of packet as specified in CONNECT operation.
	 *
	 * @return maximum size for packet
	 */
	public final int getMaxPacketSize () {
		return maxPacketSize;
	}
	
	
	public final Credentials getCredentials () {
		return credentials;
	}
}
