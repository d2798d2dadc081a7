/*
 * Opens a connection through Connector, casts it to StreamConnection and returns it wrapped in a
 * PacketConnection.
 */
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

// Вспомогательный класс для открытия соединений

public final class ConnectionOpener
{

	public static Connection open(String url) throws IOException {
		return new PacketConnection((StreamConnection)Connector.open(url));
	}

}
