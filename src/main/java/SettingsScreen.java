/*
 * Builds the settings screens and handles their commands: a main list that leads to an icon-size
 * list or a device-info form. Choosing an icon size sets Main.imageDir, stores the choice as one
 * byte in the "setting" record store and calls startApp again. loadIconSetting reads that byte
 * back.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SettingsScreen implements CommandListener {

    private List menu;
    private List iconSizeList;
    /**
     * onMenuSelect matches these exact strings, so the items and the handler must stay in step.
     */
    private String[] menuItems = { Main.ICON_SIZE, Main.INFO };
    private Image[] menuIcons;

    public final Displayable buildMenu() {
	menu = new List(Main.MANAGEMENT_PANEL, List.IMPLICIT, menuItems, menuIcons);
	menu.setCommandListener(this);
	menu.addCommand(Main.back);
	return menu;
    }

    private Displayable buildIconSizeMenu() {

	try {
	    iconSizeList = new List(Main.ICON_SIZE, List.IMPLICIT);
	    // Item order matters: commandAction maps index 0 to 16x16 and index 1 to 24x24.
	    iconSizeList.append("16x16", Image.createImage("/16x16/dir.png"));
	    iconSizeList.append("24x24", Image.createImage("/24x24/dir.png"));
	    iconSizeList.setCommandListener(this);
	    iconSizeList.addCommand(Main.back);

	} catch (Exception e) {
	    // If either icon fails to load, null is returned instead of the list.
	    return null;
	}
	return iconSizeList;
    }

    private void onMenuSelect(String item) {
	if (item.equals(Main.ICON_SIZE)) {
	    DisplayHelper.setScreen(buildIconSizeMenu());
	}

	if (item.equals(Main.INFO)) {
	    DisplayHelper.setScreen(buildInfoForm());
	}
    }

    private static void saveIconSetting(byte[] save) {

	try {
	    RecordStore rs = RecordStore.openRecordStore("setting", true);

	    // Keeps a single record: the first save adds it, and later saves overwrite the first
	    // record ID the enumeration returns.
	    if (rs.getNumRecords() == 0) {
		int result = rs.addRecord(save, 0, save.length);
		System.out.println(result);
	    } else {
		RecordEnumeration re = rs.enumerateRecords(null, null, false);
		rs.setRecord(re.nextRecordId(), save, 0, save.length);
		re.destroy();
	    }
	    rs.closeRecordStore();
	} catch (Exception e) {
	    Main.message(e.toString(), 0);
	    e.printStackTrace();
	}
    }

    private Displayable buildInfoForm() {

	// Built anew on each open, so the memory figures reflect that moment and are divided by 1024
	// into kilobytes.
	String info = "Устройство: " + System.getProperty("microedition.platform") + "\r\n";
	info = info + "ОЗУ: " + (Runtime.getRuntime().totalMemory() / 1024) + " кб. " + "\r\n";
	info = info + "Свободно: " + (Runtime.getRuntime().freeMemory() / 1024) + " кб." + "\r\n";
	info = info + "Количество цветов дисплея:" + (DisplayHelper.getDisplay().numColors()) + "\r\n";
	info = info + "Конфигурация платформы Java:" + System.getProperty("microedition.configuration") + "\r\n";
	info = info + "Профиль Java: " + System.getProperty("microedition.profiles");
	Form infoForm = new Form("Информация об устройстве");
	infoForm.append(info);
	infoForm.setCommandListener(this);
	infoForm.addCommand(Main.back);
	return infoForm;

    }

    public static void loadIconSetting() {

	try {

	    // Opened without create, so before the first save this throws and imageDir keeps its
	    // current value.
	    RecordStore rs = RecordStore.openRecordStore("setting", false);
	    
	    if (rs.getNumRecords() != 0) {

		// Reads ID 1, the ID the first addRecord in a new store gets.
		final int RECORD_ID = 1; //первая запись хранилища
		byte[] data = rs.getRecord(RECORD_ID);
		System.out.println("Reading RMS RecordID " + RECORD_ID + ":" + data[0]);

		// Byte 0 selects 16x16 and 1 selects 24x24; any other value leaves imageDir unchanged.
		if (data[0] == 0) {
		    Main.imageDir = "/16x16/";

		} else if (data[0] == 1) {
		    Main.imageDir = "/24x24/";
		}
	    }
	    rs.closeRecordStore();
	}

	catch (Exception e) {
	}
    }

    public final void commandAction(Command c, Displayable d) {

	if (d == menu) {
	    if (c == Main.back) {
		DisplayHelper.setScreen(Main.getMain().rootList);
	    } else if (c == List.SELECT_COMMAND) {
		onMenuSelect(menu.getString(menu.getSelectedIndex()));
	    }
	} else if (d == iconSizeList) {
	    if (c == Main.back) {
		DisplayHelper.setScreen(menu);
	    } else if (c == List.SELECT_COMMAND) {
		System.out.print("Select ico size:");

		if (iconSizeList.getSelectedIndex() == 0) {
		    Main.imageDir="/16x16/";
		    saveIconSetting(new byte[]{0});
		    System.out.println("16x16");
		} else if (iconSizeList.getSelectedIndex() == 1) {
		    Main.imageDir="/24x24/";
		    saveIconSetting(new byte[]{1});
		    System.out.println("24x24");
		}
		Main.getMain().startApp();
	    }
	} else if (c == Main.back) {
	    DisplayHelper.setScreen(menu);
	}
    }
}
