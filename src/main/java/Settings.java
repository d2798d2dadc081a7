/*
 * Holds the TextEditor options, loads them from record 1 of the store "editor" and edits four of
 * them with check boxes. OK copies the boxes back, saves, lays the editor out again and shows it.
 * applied is set after a full load or an OK; until then, onShow sends an editor shown earlier back
 * to the form.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

/**
 * TextEditor settings, kept in the record store "editor".
 */
public final class Settings implements CommandListener {

	public boolean qwertyKeyboard;
	public boolean showLineNumbers;
	public boolean fullScreen = true;
	public boolean drawAsImages;
	/** The left soft key erases and the right one opens the menu, as the bottom bar shows. */
	public int menuKey = -7;
	public int backspaceKey = -6;

	private boolean applied;
	private Display display;
	private TextEditor editor;
	private Form form;
	private ChoiceGroup flags;
	private Command okCommand = new Command("ОК", Command.OK, 0);

	public static boolean exists() {
		try {
			// Opening without creating throws when the store is absent, so any exception counts as
			// no settings.
			RecordStore rs = RecordStore.openRecordStore("editor", false);
			rs.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public final void load() {
		try {
			RecordStore rs = RecordStore.openRecordStore("editor", false);
			// Record layout is four booleans and then two ints, in the same order save writes
			// them; changing one side requires changing the other.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			qwertyKeyboard = in.readBoolean();
			showLineNumbers = in.readBoolean();
			fullScreen = in.readBoolean();
			drawAsImages = in.readBoolean();
			menuKey = in.readInt();
			backspaceKey = in.readInt();
			rs.closeRecordStore();
			// Reached only if the whole record was read; on failure the fields keep whatever they
			// held and the trace is printed.
			applied = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(qwertyKeyboard);
			out.writeBoolean(showLineNumbers);
			out.writeBoolean(fullScreen);
			out.writeBoolean(drawAsImages);
			out.writeInt(menuKey);
			out.writeInt(backspaceKey);
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("editor", true);
			// The first record added to a new store gets id 1, which is the id load and later
			// saves use.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			// Save errors are shown to the user instead of being thrown.
			Main.message(e.toString(), 0);
		}
	}

	public final void show(Display display, TextEditor editor) {
		this.display = display;
		this.editor = editor;
		form = new Form("Настройки редактора");
		flags = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[] { "Клавиатура QWERTY",
				"Номера строк", "Полный экран", "Текст картинками" }, null);
		// The flag order matches the labels and the indices 0 to 3 that commandAction reads back.
		flags.setSelectedFlags(new boolean[] { qwertyKeyboard, showLineNumbers, fullScreen, drawAsImages });
		form.append(flags);
		form.addCommand(okCommand);
		form.setCommandListener(this);
		display.setCurrent(form);
	}

	/**
	 * An editor shown before its settings were applied gets a layout and the settings screen again.
	 */
	public final void onShow() {
		// A null form means show has not run, so there is nothing to return to.
		if (!applied && form != null) {
			editor.computeLayout();
			display.setCurrent(form);
		}
	}

	public final void commandAction(Command c, Displayable d) {
		boolean[] selected = new boolean[4];
		flags.getSelectedFlags(selected);
		qwertyKeyboard = selected[0];
		showLineNumbers = selected[1];
		fullScreen = selected[2];
		drawAsImages = selected[3];
		save();
		// Set even if save failed, so the choices still apply for this session.
		applied = true;
		editor.computeLayout();
		display.setCurrent(editor);
	}
}
