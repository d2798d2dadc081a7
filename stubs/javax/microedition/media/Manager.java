/*
 * Stand-in for the phone's media system (JSR-135). MicroEmulator's own Manager gives no player
 * for a file and this machine has no sound device, so players come from StandInPlayer: silent,
 * with the duration the JDK can read from the media. It must precede microemu-midp on the
 * classpath.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

public final class Manager {

    /** Opens a locator through the phone's own connections (file:// goes to its JSR-75 roots). */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        InputConnection connection = (InputConnection) Connector.open(locator, Connector.READ);
        try {
            return createPlayer(connection.openInputStream(), locator.substring(locator.lastIndexOf('.') + 1));
        } finally {
            connection.close();
        }
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = stream.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new StandInPlayer(bytes.toByteArray(), type);
    }
}
