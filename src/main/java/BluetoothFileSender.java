/*
 * Sends one file to a nearby Bluetooth device. The constructor builds the device list and progress
 * form and starts an inquiry at once, and deviceDiscovered fills the list. Choosing Send,
 * optionally after a rename dialog, opens the file for reading and searches the chosen device for
 * the service in serviceUuids. servicesDiscovered keeps a connection URL and starts run on a new
 * thread, which opens a PacketConnection session, sends name and size headers, then streams the
 * file in blocks while a gauge advances. fileConnection, fileName and serviceUrl are written by
 * the UI and discovery callbacks and read by that thread, and cancelled lets the thread tell a
 * user cancel from a real failure.
 */
import java.io.IOException;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class BluetoothFileSender extends Thread implements CommandListener, DiscoveryListener, Runnable {


    /**
     * The single service UUID passed to searchServices; the true argument marks "1105" as a short
     * UUID.
     */
    private UUID[] serviceUuids = {new UUID("1105", true)};
    private Main main;
    private Command minimizeCommand;
    private Command backCommand = new Command("Назад", Command.BACK, 3);
    private Command closeCommand;
    private Command sendCommand;
    private Command sendRenamedCommand;
    private Command searchCommand;
    private Command cancelCommand = new Command("Отмена", Command.STOP, 3);
    private List deviceList;
    /**
     * Maps each friendly name shown in deviceList to its RemoteDevice. The target is found by the
     * selected list string, so two devices with the same name both resolve to whichever was
     * discovered last.
     */
    private Hashtable devicesByName;
    private LocalDevice localDevice;
    private DiscoveryAgent discoveryAgent;
    public Form progressForm;
    private TextBox renameBox;
    private Gauge progressGauge;
    private FileConnection fileConnection;
    private DataInputStream input;
    private OutputStream output;
    private String fileUrl;
    private Image btIcon;
    private String serviceUrl;
    private String fileName;
    /**
     * Never assigned in this class, so searchServices always receives null for the attribute set.
     */
    private int[] attrSetIds;
    private PacketConnection obexSession;
    /**
     * Set by the cancel command before cleanup closes the streams, so the failure that run then
     * meets returns quietly instead of showing an error.
     */
    private boolean cancelled;

    /**
     * Setup failures are reported with Main.message and construction goes on; if the local device
     * cannot be obtained, discoveryAgent stays null and the call in startInquiry fails into that
     * method's own catch.
     */
    public BluetoothFileSender(Main main, String fileUrl) {
        this.main = main;
        this.fileUrl = fileUrl;

        try {
            btIcon = Image.createImage("/images/bt.png");
        } catch (Exception ex) {
            Main.message("Ошибка " + ex, 0);
        }

        minimizeCommand = new Command("Свернуть", Command.BACK, 3);
        sendCommand = new Command("Отправить", Command.OK, 0);
        searchCommand = new Command("Поиск", Command.OK, 2);

        sendRenamedCommand = new Command("Отправить с переименованием", Command.OK, 1);

        devicesByName = new Hashtable();

        try {
            localDevice = LocalDevice.getLocalDevice();
            discoveryAgent = localDevice.getDiscoveryAgent();
        } catch (Exception ex) {
            Main.message("Ошибка " + ex, 0);
        }

        deviceList = new List(
                "Bluetooth устройства",
                List.IMPLICIT
        );

        // A select in the IMPLICIT list fires sendCommand, so picking a device sends without
        // renaming.
        deviceList.setSelectCommand(sendCommand);
        deviceList.addCommand(backCommand);
        deviceList.addCommand(sendRenamedCommand);
        deviceList.addCommand(searchCommand);
        deviceList.setCommandListener(this);

        progressForm = new Form("Отправка... ");
        progressForm.addCommand(backCommand);
        progressForm.addCommand(minimizeCommand);
        progressForm.addCommand(cancelCommand);
        progressForm.setCommandListener(this);

        startInquiry();
    }

    /**
     * Clears the list and starts a fresh general inquiry; devicesByName is replaced, so names from
     * an earlier search cannot match a new selection.
     */
    private void startInquiry() {

        try {
            deviceList.setTitle("Идёт поиск...");
            deviceList.deleteAll();
            DisplayHelper.setScreen(deviceList);
            devicesByName = new Hashtable();
            discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
        } catch (Exception ex) {
            Main.message("Ошибка " + ex, 0);
        }

    }

    /**
     * run executes on this new thread, not on the thread this object itself extends, so the
     * discovery callback that calls this returns at once.
     */
    private void startTransfer() {
        Thread thread = new Thread(this);
        thread.start();

    }

    /**
     * Prefills the box with the opened file's name; any failure, such as fileConnection still
     * being null after a failed open, is swallowed and leaves the current screen as it is.
     */
    private void showNameDialog() {

        try {
            renameBox = new TextBox("Укажите имя:", fileConnection.getName(), 100, TextField.ANY);
            renameBox.addCommand(backCommand);
            renameBox.addCommand(sendCommand);
            renameBox.setCommandListener(this);
            DisplayHelper.setScreen(renameBox);
        } catch (Exception ex) {
        }

    }

    /**
     * Called by the discovery agent for each device found; getFriendlyName(true) asks the remote
     * device, and a failure there skips that device with an error message.
     */
    public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass deviceClass) {

        try {
            String friendlyName = btDevice.getFriendlyName(true);
            devicesByName.put(friendlyName, btDevice);
            deviceList.append(friendlyName, btIcon);
            DisplayHelper.setScreen(deviceList);
        } catch (Exception ex) {
            Main.message("Ошибка " + ex, 0);
        }

    }

    /**
     * Restores the title that startInquiry replaced with the searching notice.
     */
    public final void inquiryCompleted(int discType) {
        deviceList.setTitle("Blutooth устройства");
        DisplayHelper.setScreen(deviceList);
    }

    public final void serviceSearchCompleted(int transID, int respCode) {
    }

    /**
     * Each record overwrites serviceUrl, so the last one that yields a URL is kept; the transfer
     * starts once per call, after the loop.
     */
    public final void servicesDiscovered(int transID, ServiceRecord[] records) {

        for (int i = 0; i < records.length; i++) {

            try {
                serviceUrl = records[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            } catch (Exception ex) {
                Main.message("Error " + ex, 0);
            }

        }

        startTransfer();
    }

    /**
     * backCommand is shared by the list, the progress form and the rename box, so each branch also
     * checks displayable. Exceptions in the send, rename and cancel branches are swallowed, while
     * the search branch sits outside that try.
     */
    public final void commandAction(Command command, Displayable displayable) {

        // Minimizing leaves the transfer thread running and marks the file list with Main.sending,
        // which run removes when it ends.
        if (command == minimizeCommand) {
            main.filesList.addCommand(Main.sending);
            DisplayHelper.setScreen(main.filesList);
        }

        if ((command == backCommand) && (displayable == deviceList)) {
            DisplayHelper.setScreen(main.filesList);
        }

        if ((command == backCommand) && (displayable == progressForm)) {
            DisplayHelper.setScreen(deviceList);
        }

        if ((command == backCommand) && (displayable == renameBox)) {
            DisplayHelper.setScreen(deviceList);
        }

        try {

            if (command == sendCommand) {

                if (displayable == deviceList) {
                    // The file is opened read-only here so run can take its name, size and stream;
                    // the selected string is looked up in devicesByName to get the device to
                    // search.
                    fileConnection = (FileConnection) Connector.open(fileUrl, Connector.READ);
                    fileName = fileConnection.getName();
                    discoveryAgent.searchServices(attrSetIds, serviceUuids, (RemoteDevice) devicesByName.get(deviceList.getString(deviceList.getSelectedIndex())), this);
                }

                // The rename path has already opened the file, so only the typed name replaces
                // fileName; the device is still the one selected in deviceList.
                if (displayable == renameBox) {
                    fileName = renameBox.getString();
                    discoveryAgent.searchServices(attrSetIds, serviceUuids, (RemoteDevice) devicesByName.get(deviceList.getString(deviceList.getSelectedIndex())), this);
                }

            }

            if (command == sendRenamedCommand) {

                if (displayable == deviceList) {

                    // A failed open is ignored here; showNameDialog then fails as well and the
                    // list stays on screen.
                    try {
                        fileConnection = (FileConnection) Connector.open(fileUrl, Connector.READ);
                        fileName = fileConnection.getName();
                    } catch (Exception ex) {
                    }

                    showNameDialog();

                }

            }

            // cancelled must be set before cleanup, because closing the session and streams makes
            // the transfer thread throw, and its catch checks this flag.
            if (command == cancelCommand) {
                cancelled = true;
                DisplayHelper.setScreen(main.filesList);
                cleanup();
            }


        } catch (Exception ex) {
        }


        if (command == searchCommand) {
            startInquiry();
        }

    }

    /**
     * Closes the session and streams and drops the three screens. All steps share one try, so an
     * exception from one close skips every step after it.
     */
    private void cleanup() {

        try {

            if (obexSession != null) {
                obexSession.close();
                obexSession = null;
            }

            if (output != null) {
                output.close();
                output = null;
            }

            if (fileConnection != null) {
                fileConnection.close();
                fileConnection = null;
            }

            if (input != null) {
                input.close();
                input = null;
            }

            if (deviceList != null) {
                deviceList = null;
            }

            if (renameBox != null) {
                renameBox = null;
            }

            if (progressForm != null) {
                progressForm = null;
            }

        } catch (Exception ex) {
        }
        

    }

    /**
     * Runs on the thread from startTransfer and needs fileConnection, fileName and serviceUrl
     * already set; it ends either by closing everything and reporting success or in one of the
     * catch branches.
     */
    public final void run() {
        try {
            
                DisplayHelper.setScreen(progressForm);
                input = fileConnection.openDataInputStream();
                obexSession = (PacketConnection) ConnectionOpener.open(serviceUrl);
                // The map returned by connect is reused as the request's header set: key 1 holds
                // the chosen name and key 195 the size in bytes as a Long.
                IntKeyMap headers = obexSession.connect(obexSession.newMessage());
                headers.put(1, fileName);
                headers.put(195, new Long(fileConnection.fileSize()));
                ObexOperation obexOperation = obexSession.request(headers);
                // Bytes written to this stream form the body of the request.
                output = obexOperation.openOutputStream();
                // The form shows the file's own name, not a renamed fileName.
                StringItem nameItem = new StringItem("Имя файла: ", fileConnection.getName());
                StringItem sizeItem = new StringItem("Размер файла", fileConnection.fileSize() / 1024L + " кб");
                // The gauge counts kilobytes with a maximum of size/1024 + 1; a 120000-byte file
                // gives 117 + 1 = 118.
                progressGauge = new Gauge("Передача: ", false, (int) (fileConnection.fileSize() / 1024L) + 1, 1);
                progressGauge.setValue(0);
                progressForm.append(nameItem);
                progressForm.append(sizeItem);
                progressForm.append(progressGauge);
                DisplayHelper.setScreen(progressForm);
                int blocks_sent = 0;
                int buf_size = 1024 * 50;

                byte[] buf = new byte[buf_size];
                boolean havenext = true;
                do {
                    blocks_sent++;
                    int difference;
                    // The block that would pass the end of the file is cut to what remains, and it
                    // ends the loop. For 120000 bytes, blocks 1 and 2 read 51200 each, and block 3
                    // gives 153600 - 120000 = 33600, so 17600 bytes are read. For an exact
                    // multiple such as 102400, block 2 gives 0, which is not above zero, so a
                    // third block of 0 bytes ends the loop; an empty file sends one empty block.
                    if ((difference = (int) (buf_size * blocks_sent - fileConnection.fileSize())) > 0) {
                        buf = new byte[buf_size -= difference];
                        havenext = false;
                    }
                    // readFully throws EOFException, an IOException, if the file holds fewer bytes
                    // than fileSize reported, and that goes to the IOException branch.
                    input.readFully(buf, 0, buf_size);
                    output.write(buf);
                    // After full blocks the value is the number of kilobytes sent, for example 2 ×
                    // 51200 / 1024 = 100.
                    progressGauge.setValue(blocks_sent * buf_size / 1024);
                } while (havenext);
                // Streams, operation and session are closed in order before cleanup, which then
                // finds the file and stream fields null and is left with the session and the
                // screens.
                input.close();
                fileConnection.close();
                fileConnection = null;
                input = null;
                output.close();
                output = null;
                fileUrl = null;
                obexOperation.close();
                obexSession.disconnect(null);
                obexSession.close();
                cleanup();
                main.filesList.removeCommand(Main.sending);
                Main.message("Объект передан!", 1);
                // The message returns to the list, even while getCurrent still gave the progress form.
                DisplayHelper.savedDisplayable = main.filesList;
            
            
        } catch (IOException ex ) {
            // The marker is removed on every failure, a cancel included.
            main.filesList.removeCommand(Main.sending);

            if (cancelled) return; // "Отмена" closed the connection and cleaned up
            // The list is shown before cleanup because cleanup sets deviceList to null.
            DisplayHelper.setScreen(deviceList);
            Main.message("Ошибка при передаче " + ex, 0);
            DisplayHelper.savedDisplayable = deviceList; // as after a send: the message returns to the list
            cleanup();
        } catch (Exception ex) {
            // Other failures, such as fileConnection being null, end the same way but leave
            // savedDisplayable unchanged.
            main.filesList.removeCommand(Main.sending);
            if (cancelled) return;

            DisplayHelper.setScreen(deviceList);

            Main.message("Ошибка " + ex, 0);
            cleanup();
        }

    }

}
