import java.io.IOException;
import java.io.OutputStream;

/**
 * One OBEX request on a PacketConnection. The output stream sends its bytes as Body headers in
 * packets of the request's opcode, the first packet carrying the request's own headers; close()
 * sends the final packet with End-of-Body.
 */
public final class ObexOperation {

	private PacketConnection connection;
	private IntKeyMap headers;
	private int opCode;
	private byte[] body;
	private int bodyLength;
	private boolean closed;

	public ObexOperation(PacketConnection connection, IntKeyMap headers, int opCode) {
		this.connection = connection;
		this.headers = headers;
		this.opCode = opCode;
	}

	public final OutputStream openOutputStream() {
		// Room left for the packet header, a connection id, the first packet's headers and the
		// body header.
		body = new byte[connection.getMaxPacketSize() - 3 - 5 - PacketConnection.encodeMessage(headers).length - 3];
		return new OutputStream() {
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				while (len > 0) {
					int n = Math.min(len, body.length - bodyLength);
					System.arraycopy(b, off, body, bodyLength, n);
					bodyLength += n;
					off += n;
					len -= n;
					if (bodyLength == body.length) {
						send(0x48, opCode, 0x90);
					}
				}
			}

			public void close() throws IOException {
				ObexOperation.this.close();
			}
		};
	}

	private void send(int bodyHeader, int code, int expected) throws IOException {
		IntKeyMap message = headers != null ? headers : new IntKeyMap();
		byte[] chunk = new byte[bodyLength];
		System.arraycopy(body, 0, chunk, 0, bodyLength);
		message.put(bodyHeader, chunk);
		connection.sendPacket(code, PacketConnection.encodeMessage(message));
		headers = null;
		bodyLength = 0;
		byte[] reply = connection.receivePacket();
		if (reply[0] != (byte) expected) {
			throw new IOException("OBEX error " + Integer.toHexString(0xFF & reply[0]));
		}
	}

	public final void close() throws IOException {
		if (!closed) {
			closed = true;
			send(0x49, opCode | 0x80, 0xA0);
		}
	}
}
