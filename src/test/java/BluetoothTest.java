import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class BluetoothTest {

    @Test
    public void sendsAFileToTheReceivingDevice() throws Exception {
        Main main = Phone.start();
        File dir = Phone.folder(Phone.E, "bt");
        for (int size : new int[] {23, 120000}) {
            byte[] data = new byte[size];
            new Random(7).nextBytes(data);
            Files.write(new File(dir, "photo.bin").toPath(), data);
            new File(Phone.RECEIVED, "photo.bin").delete();

            main.commandAction(Main.send, Phone.open(dir, "photo.bin"));
            List via = Phone.waitFor(List.class);
            main.fileOperations.commandAction(List.SELECT_COMMAND, via);
            Phone.waitUntil("a device found", () -> Phone.current() instanceof List
                    && ((List) Phone.current()).size() > 0 && ((List) Phone.current()).getTitle().startsWith("Bl"));
            List devices = (List) Phone.current();
            CommandListener sender = (CommandListener) Phone.field(devices, javax.microedition.lcdui.Displayable.class, "listener");
            sender.commandAction((Command) Phone.field(sender, BluetoothFileSender.class, "sendCommand"), devices);
            File received = new File(Phone.RECEIVED, "photo.bin");
            Phone.waitUntil("file received", () -> received.length() == data.length);
            assertArrayEquals(data, Files.readAllBytes(received.toPath()));
            Phone.waitFor(CloseableMessage.class).keyPressed(-5);
            Phone.waitShown(main.filesList);
        }
    }
}
