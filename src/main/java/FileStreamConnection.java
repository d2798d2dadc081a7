/*
 * Marker type: a Generic Connection Framework Connection that adds no methods of its own.
 */
import javax.microedition.io.Connection;

public interface FileStreamConnection extends Connection {
}
