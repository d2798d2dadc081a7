/*
 * Drives Main to send files over Bluetooth and checks that the bytes arriving in Phone.RECEIVED
 * match. Each round writes seeded random data, picks the first device found, waits for the whole
 * file, confirms the message and expects the files list. A last round deletes the source after the
 * device list appears, and expects a message and a return to that list.
 */
import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class BluetoothTest {

    /** Chooses sending for the file and the first device found; gives the device list. */
    private static List send(Main main, File dir, String name) throws Exception {
        // Issues send on the file's list, then selects in the list of ways to send that follows.
        main.commandAction(Main.send, Phone.open(dir, name));
        List via = Phone.waitFor(List.class);
        main.fileOperations.commandAction(List.SELECT_COMMAND, via);
        // Waits for a list whose title starts with "Bl" and holds at least one entry.
        Phone.waitUntil("a device found", () -> Phone.current() instanceof List
                && ((List) Phone.current()).size() > 0 && ((List) Phone.current()).getTitle().startsWith("Bl"));
        return (List) Phone.current();
    }

    private static void choose(List devices) throws Exception {
        // Takes the list's listener and that listener's sendCommand through Phone.field, then
        // fires the command on the list.
        CommandListener sender = (CommandListener) Phone.field(devices, javax.microedition.lcdui.Displayable.class, "listener");
        sender.commandAction((Command) Phone.field(sender, BluetoothFileSender.class, "sendCommand"), devices);
    }

    @Test
    public void sendsAFileToTheReceivingDevice() throws Exception {
        Main main = Phone.start();
        File dir = Phone.folder(Phone.E, "bt");
        for (int size : new int[] {23, 120000}) {
            // The first round uses a name given as Unicode escapes, the second a Latin one.
            String name = size == 23 ? "\u0444\u043e\u0442\u043e.bin" : "photo.bin"; // a Cyrillic name, then a Latin one
            byte[] data = new byte[size];
            new Random(7).nextBytes(data);
            Files.write(new File(dir, name).toPath(), data);
            // An old copy is removed so the length wait can only be met by this send.
            new File(Phone.RECEIVED, name).delete();

            choose(send(main, dir, name));
            File received = new File(Phone.RECEIVED, name);
            Phone.waitUntil("file received", () -> received.length() == data.length);
            assertArrayEquals(data, Files.readAllBytes(received.toPath()));
            Phone.waitFor(CloseableMessage.class).keyPressed(-5);
            Phone.waitShown(main.filesList);
        }

        // The device list is reached first and the file deleted afterwards, so choosing the device
        // has to fail with a message.
        List devices = send(main, dir, "photo.bin");
        new File(dir, "photo.bin").delete();
        choose(devices);
        Phone.waitFor(CloseableMessage.class).keyPressed(-5);
        Phone.waitShown(devices);
    }
}
