/*
 * Declares no members of its own; it only extends ContentConnection.
 */
import javax.microedition.io.ContentConnection;

public interface StreamContent extends ContentConnection
{
}
