/*
 * Stand-in for the receiving device (another phone or a PC) on BlueCove's emulated Bluetooth
 * stack: it registers the OBEX Object Push service, accepts connections, answers CONNECT, PUT and
 * DISCONNECT as OBEX does and saves each object under its Name header in its folder.
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.MicroeditionConnector;

public final class ObexReceiver implements Runnable {

    private static final int MAX_PACKET = 4096;
    private final File folder;
    private StreamConnectionNotifier notifier;

    public ObexReceiver(File folder) {
        this.folder = folder;
    }

    /** Starts the device on its own Bluetooth stack and returns once its service is registered. */
    public synchronized void start() throws InterruptedException {
        Thread thread = new Thread(this, "receiving device");
        thread.setDaemon(true);
        thread.start();
        while (notifier == null) {
            wait();
        }
    }

    public void run() {
        try {
            BlueCoveImpl.useThreadLocalBluetoothStack();
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
            StreamConnectionNotifier service = (StreamConnectionNotifier) MicroeditionConnector.open(
                    "btspp://localhost:0000110500001000800000805F9B34FB;name=OBEX Object Push");
            synchronized (this) {
                notifier = service;
                notifyAll();
            }
            while (true) {
                StreamConnection connection = service.acceptAndOpen();
                try {
                    serve(connection.openInputStream(), connection.openOutputStream());
                } catch (IOException e) {
                    System.out.println("Receiver: " + e);
                } finally {
                    connection.close();
                }
            }
        } catch (java.io.InterruptedIOException closed) {
            // the stack shuts down with the program
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void serve(InputStream input, OutputStream output) throws IOException {
        DataInputStream in = new DataInputStream(input);
        String name = null;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while (true) {
            int opcode = in.readUnsignedByte();
            byte[] packet = new byte[in.readUnsignedShort() - 3];
            in.readFully(packet);
            int reply = 0xA0;
            if (opcode == 0x80) { // CONNECT: version, flags, maximum packet length
                // Every CONNECT gets success, OBEX version 1.0 and a fixed 4096-byte maximum
                // packet, whatever the client offered in its own fields.
                output.write(new byte[] {(byte) 0xA0, 0, 7, 0x10, 0, MAX_PACKET >> 8, (byte) MAX_PACKET});
                output.flush();
                continue;
            }
            if (opcode == 0x02 || opcode == 0x82) {
                for (int i = 0; i < packet.length; ) {
                    // Only the Name, Body and End of Body headers are used, and all others, such
                    // as Type or Length, are skipped by their size. Any opcode besides CONNECT,
                    // PUT and DISCONNECT still gets a plain success reply, unlike a real OBEX
                    // server.
                    int id = packet[i] & 0xFF;
                    int length = (id & 0xC0) == 0xC0 ? 5 : (id & 0xC0) == 0x80 ? 2
                            : ((packet[i + 1] & 0xFF) << 8) | (packet[i + 2] & 0xFF);
                    if (id == 0x01 && length > 5) {
                        name = new String(packet, i + 3, length - 5, StandardCharsets.UTF_16BE);
                    } else if (id == 0x48 || id == 0x49) {
                        body.write(packet, i + 3, length - 3);
                    }
                    i += length;
                }
                if (opcode == 0x02) {
                    reply = 0x90;
                } else {
                    File file = new File(folder, new File(name).getName());
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        body.writeTo(out);
                    }
                    System.out.println("Receiver saved " + file + " (" + body.size() + " bytes)");
                    body.reset();
                }
            }
            output.write(new byte[] {(byte) reply, 0, 3});
            output.flush();
            if (opcode == 0x81) { // DISCONNECT
                return;
            }
        }
    }
}
