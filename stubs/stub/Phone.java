/*
 * Start of the program on this machine: the receiving device (ObexReceiver) on one emulated
 * Bluetooth stack, the phone's own stack as the default for the MIDlet's threads, then
 * MicroEmulator (its window, or Headless with the first argument "--headless").
 */
package stub;

import java.io.File;
import java.util.Arrays;

import javax.bluetooth.LocalDevice;

import com.intel.bluetooth.BlueCoveImpl;

public final class Phone {

    /** Starts the receiving device saving into folder and makes the phone's stack the default. */
    public static void startDevices(File folder) throws Exception {
        folder.mkdirs();
        new ObexReceiver(folder).start();
        BlueCoveImpl.useThreadLocalBluetoothStack();
        LocalDevice.getLocalDevice();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
    }

    public static void main(String[] args) throws Exception {
        startDevices(new File(System.getProperty("receiver.dir", "received")));
        if (args.length > 0 && args[0].equals("--headless")) {
            org.microemu.app.Headless.main(Arrays.copyOfRange(args, 1, args.length));
        } else {
            org.microemu.app.Main.main(args);
        }
        // The configuration and profile a phone reports: the suite's own. Set once MicroEmulator has
        // started, as its window sets its defaults then.
        System.setProperty("microedition.configuration", "CLDC-1.1");
        System.setProperty("microedition.profiles", "MIDP-2.0");
    }
}
