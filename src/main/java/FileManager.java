/*
 * Runs file operations chosen by an action string. performAction opens a FileConnection for the
 * given URL into currentFile, then either acts at once or builds a screen (name input, delete
 * confirmation, properties form, send list) whose commands return through commandAction.
 * currentFile is shared state that each operation overwrites, so a command acts on whichever
 * connection was stored last. Copy stores a source path and name, and a later paste or move joins
 * the name to the folder opened then and passes both to FileCopyTask. A delete removes either
 * currentFile alone or a queued batch of names under one base path.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Stack;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class FileManager implements CommandListener {

	private Main owner;

	/**
	 * Recreated by each name-input action. commandAction reads its text, and the create methods
	 * show it again when the name already exists so it can be retyped.
	 */
	private TextBox nameInput;

	/**
	 * Static, so it is shared by every instance. It is added to name inputs and the send list, and
	 * commandAction answers it by returning to the owner's file list.
	 */
	public static Command backCommand = new Command("Назад", Command.BACK, 1);

	public static Command formBackCommand = new Command("Назад",
			Command.BACK, 1);

	/**
	 * commandAction handles this command with the same batch-or-single rule as the confirm key in
	 * DeleteConfirmation.
	 */
	public static Command deleteCommand = new Command("Удалить",
			Command.OK, 0);

	/**
	 * These commands are recreated for each screen, and commandAction compares by reference, so
	 * only the most recently created instance matches.
	 */
	private Command createDirCommand;

	private Command createFileCommand;

	private MessageCanvas confirmDialog;

	private Command renameCommand;

	private Command okCommand;

	/**
	 * Replaced by performAction, deletePath, the create methods and each step of a recursive
	 * delete.
	 */
	private FileConnection currentFile;

	/**
	 * Indices 0, 1 and 2 map to readable, writable and hidden, and okCommand reads them back.
	 */
	private ChoiceGroup attributesGroup;

	/**
	 * Full source URL, set by copy and send. A trailing "/" marks a folder for paste and move.
	 */
	private String selectedPath;

	/**
	 * Last path segment of the copied source, which keeps a folder's trailing "/".
	 */
	private String selectedName;

	private String targetPath;

	/**
	 * Entry names relative to pendingBasePath. When either field is null, a confirmed delete
	 * removes only currentFile.
	 */
	private Stack pendingItems;

	private String pendingBasePath;

	public FileCopyTask transfer;

	private List actionList;

	public FileManager(Main owner) {
		this.owner = owner;
		transfer = new FileCopyTask(owner);
	}

	/**
	 * Only builds the box, with a 256-character limit and a back command. Each caller adds its own
	 * OK command and shows the box.
	 */
	private void showNameInput(String text, String title) {
		this.nameInput = new TextBox(title, text, 256, TextField.ANY);
		this.nameInput.addCommand(backCommand);
		this.nameInput.setCommandListener(this);
	}

	/**
	 * The path is opened before the action is checked. If opening fails, the error is shown and no
	 * action runs. Unknown action strings do nothing after the open.
	 */
	public final void performAction(String path,String action) {
		try {
			this.currentFile = (FileConnection) Connector.open(path);
		} catch (Exception ex) {
			Main.message("Ошибка: "+ex, 0);
			System.out.println("Ошибка: "+ex);
			return;
		}

		// =============================
		// УДАЛИТЬ
		// =============================
		if (action.equals("delete")) {
			// Entries whose name ends in "..." are refused here, just as in rename and copy.
			if(this.currentFile.getName().endsWith("...")){
				Main.message("Невозможно выполнить операцию",2);
				return;
			}
			// Clearing the batch makes the later confirmation delete only currentFile.
			this.pendingItems = null;
			this.confirmDialog = new DeleteConfirmation(this);
			this.confirmDialog.drawText("Вы действивтельно хотите удалить "
					+ this.currentFile.getName());
			this.confirmDialog.drawOkButton();
			DisplayHelper.setScreen(this.confirmDialog);
			return;
		}

		// =============================
		// ПЕРЕИМЕНОВАТЬ
		// =============================
		if (action.equals("rename")) {
			if(currentFile.getName().endsWith("...")){
				Main.message("Невозможно выполнить операцию",2);
				return;
			}
			try {
				String name;
				if (this.currentFile.isDirectory()) {
					// A folder name ends in "/", which is dropped so the user edits the bare name:
					// "docs/" becomes "docs".
					name = this.currentFile.getName().substring(0,this.currentFile.getName().length() - 1);
				} else {
					name = this.currentFile.getName();
				}

				showNameInput(name, "Новое имя для " + name);
				this.renameCommand = new Command("Переименовать", Command.OK, 0);
				this.nameInput.addCommand(this.renameCommand);
				this.nameInput.setCommandListener(this);

				DisplayHelper.setScreen(this.nameInput);
			} catch (Exception ex) {
				return;
			}
			return;
		}

		// =============================
		// СОЗДАТЬ ПАПКУ
		// =============================
		if (action.equals("createDir")) {
			showNameInput("Новая", "Имя новго файла: ");

			this.createDirCommand = new Command("Создать", Command.OK, 0);
			this.nameInput.addCommand(this.createDirCommand);
			this.nameInput.setCommandListener(this);
			DisplayHelper.setScreen(this.nameInput);
			return;
		}

		// =============================
		// СОЗДАТЬ ФАЙЛ
		// =============================
		if (action.equals("createFile")) {
			showNameInput(".txt","Имя новго файла: ");
			this.createFileCommand = new Command("Создать", Command.OK, 0);
			this.nameInput.addCommand(this.createFileCommand);
			this.nameInput.setCommandListener(this);
			DisplayHelper.setScreen(this.nameInput);
			return;
		}

		// =============================
		// КОПИРОВАТЬ
		// =============================
		if (action.equals("copy")) {
			if(currentFile.getName().endsWith("...")){
				Main.message("Невозможно выполнить операцию!!!",2);
				return;
			}
			this.selectedPath = path;
			System.out.println(selectedPath);
			this.selectedName = path.substring(path.lastIndexOf('/', path.length() - 2) + 1);
			System.out.println(selectedName);
			return;
		}

		// =============================
		// ВСТАВИТЬ
		// =============================
		if (action.equals("paste")) {
			this.targetPath = toFileUrl(this.currentFile)+ selectedName;
			pasteSelected();
			return;
		}

		// =============================
		// ОТПРАВИТЬ
		// =============================
		if (action.equals("send")) {
			// Paths ending in "/" are folders, and only files may be sent.
			if(path.endsWith("/") || path.endsWith("...")){
				Main.message("Отправлять можно только файлы!!!",2);
				return;
			}
			this.selectedPath = path;
			Image bluetooth = null;
			try{
				// If the icon fails to load it stays null, and the list entry is added without an
				// image.
				bluetooth =  Image.createImage("/images/bt.png");
			}catch (Exception e) {
				
			}
			actionList = new List("Отправить через ... ",List.IMPLICIT);
			actionList.setSelectCommand(List.SELECT_COMMAND);
			actionList.addCommand(backCommand);
			actionList.append("Bluetooth", bluetooth);
			actionList.setCommandListener(this);
			DisplayHelper.setScreen(actionList);
			
			return;
		}

		// =============================
		// СВОЙСТВА
		// =============================
		if (action.equals("pereference")) {
			// There are three layouts. Folders show disk figures, folder size and attributes;
			// names ending in "..." show disk figures only; files show size, date and attributes.
			// okCommand later writes the attribute choices back to currentFile.
			try {

				Form fileForm = new Form("Свойства "+ this.currentFile.getName());

				this.okCommand = new Command("ОК", Command.OK, 0);

				fileForm.addCommand(this.okCommand);

				fileForm.addCommand(formBackCommand);
				fileForm.setCommandListener(this);

				StringItem totalSpace;
				StringItem availableSpace;
				StringItem usedSpace;

				if (this.currentFile.isDirectory()) {

					totalSpace = new StringItem("Места на диске: ",
							formatMegabytes(currentFile.totalSize()));

					availableSpace = new StringItem(
							"Свободно места на диске: ", formatMegabytes(currentFile
									.availableSize()));

					// Used space is total minus available, both taken from the same connection.
					usedSpace = new StringItem("Занято места на диске: ",
							formatMegabytes((this.currentFile.totalSize())
									- this.currentFile.availableSize()));
					StringItem dirSize = new StringItem("Размер папки: ",
							formatSize(this.currentFile.directorySize(true)));

					// The order of this array fixes the indices that okCommand reads.
					String[] items = { "Чтение", "Запись", "Скрыт" };
					this.attributesGroup = new ChoiceGroup("Антрибуты",
							Choice.MULTIPLE, items, null);
					
					if(this.currentFile.canRead()){
						this.attributesGroup.setSelectedIndex(0, true);
					}
					
					if(this.currentFile.canWrite()){
						this.attributesGroup.setSelectedIndex(1, true);
					}
					
					if(this.currentFile.isHidden()){
						this.attributesGroup.setSelectedIndex(2, true);
					}					

					fileForm.append(totalSpace);
					fileForm.append(availableSpace);
					fileForm.append(usedSpace);
					fileForm.append(dirSize);
					fileForm.append(this.attributesGroup);

				} else if(this.currentFile.getName().endsWith("...")){
					
					totalSpace = new StringItem("Места на диске: ",
							formatMegabytes(currentFile.totalSize()));

					availableSpace = new StringItem(
							"Свободно места на диске: ", formatMegabytes(currentFile
									.availableSize()));

					usedSpace = new StringItem("Занято места на диске: ",
							formatMegabytes((this.currentFile.totalSize())
									- this.currentFile.availableSize()));

					fileForm.append(totalSpace);
					fileForm.append(availableSpace);
					fileForm.append(usedSpace);
					
				}else {

					totalSpace = new StringItem("Размер файла: ",
							formatSize(this.currentFile.fileSize()));

					availableSpace = new StringItem("Дата изменения: ",
							formatDate());

					String[] items = { "Чтение", "Запись", "Скрыт" };
					this.attributesGroup = new ChoiceGroup("Антрибуты",
							Choice.MULTIPLE, items, null);
					
					if(this.currentFile.canRead()){
						this.attributesGroup.setSelectedIndex(0, true);
					}
					
					if(this.currentFile.canWrite()){
						this.attributesGroup.setSelectedIndex(1, true);
					}
					
					if(this.currentFile.isHidden()){
						this.attributesGroup.setSelectedIndex(2, true);
					}
					
					fileForm.append(totalSpace);
					fileForm.append(availableSpace);
					fileForm.append(this.attributesGroup);
					
				}
				DisplayHelper.setScreen(fileForm);
			} catch (IOException ex) {
				Main.message("Ошибка: "+ex, 0);
			}
			return;
		}

		// =============================
		// ПЕРЕМЕСТИТЬ
		// =============================
		if (action.equals("remove")) {
			try{
				// Uses the same target rule as paste. Any exception from building the target or
				// starting the move is dropped without a message.
				this.targetPath = toFileUrl(this.currentFile)+ this.selectedName;
				moveSelected();
			}catch (Exception e) {
			}
			return;
		}
		
	}

	/**
	 * Sizes under 1024 are shown in bytes. Larger sizes use integer
	 * division by 1024 before the cast, so the result always ends in ".0": 2560 gives "2.0 кб".
	 */
	private static String formatSize(long size) {
		if (size < 1024) {
			return size + " байт";
		}
		return (double) (size / 1024L) + " кб";
	}

	/**
	 * Decimal megabytes with integer division: 2,500,000 gives "2 Мб", and anything under
	 * 1,000,000 gives "0 Мб".
	 */
	private static String formatMegabytes(long size) {
		return size / 1000000L +" Мб";
	}

	/**
	 * Formats currentFile's last-modified time as "H:M:S, day Month year" in the default time
	 * zone. Calendar.MONTH is zero-based, which matches the array index.
	 */
	private String formatDate() {
		String[] months = { "Январь", "Февраль", "Март", "Апрель", "Май",
				"Июнь", "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь",
				"Декабрь" };
		// No zero padding: 9:05:03 prints as "9:5:3".
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(this.currentFile.lastModified()));
		StringBuffer date = new StringBuffer();
		date.append(calendar.get(Calendar.HOUR_OF_DAY));
		date.append(':');
		date.append(calendar.get(Calendar.MINUTE));
		date.append(':');
		date.append(calendar.get(Calendar.SECOND));
		date.append(',');
		date.append(' ');
		date.append(calendar.get(Calendar.DAY_OF_MONTH));
		date.append(' ');
		date.append(months[calendar.get(Calendar.MONTH)]);
		date.append(' ');
		date.append(calendar.get(Calendar.YEAR));
		return date.toString();
	}

	/**
	 * Shows the prompt and stores the batch. Nothing is deleted until the user confirms. total is
	 * used only in the prompt text.
	 */
	public final void startBatchDelete(Stack items, String basePath, int total) {
		this.confirmDialog = new DeleteConfirmation(this);
		this.confirmDialog
		.drawText("Вы действивтельно хотите удалить " + total
				+ " объектов?");
		this.confirmDialog.drawOkButton();
		DisplayHelper.setScreen(this.confirmDialog);

		this.pendingBasePath = basePath;
		this.pendingItems = items;
	}

	/**
	 * Pops each name, deletes base path plus name, and redraws progress from the starting count
	 * and the items left; with 5 items, the first redraw is (5, 4). Needs confirmDialog from
	 * startBatchDelete. Both batch fields are cleared at the end so that the next confirmation
	 * deletes a single item.
	 */
	public final void deleteBatch() {
		int totalItems = this.pendingItems.size();

		while (!this.pendingItems.empty()) {
			deletePath(this.pendingBasePath+ this.pendingItems.pop());

			this.confirmDialog.drawProgress(totalItems,this.pendingItems.size());
		}
		this.pendingItems = null;
		this.pendingBasePath = null;
	}

	/**
	 * If the open fails, only the exception message is shown and nothing is deleted.
	 */
	public final void deletePath(String path) {
		try {
			this.currentFile = (FileConnection) Connector.open(path);
			deleteCurrent();
		} catch (Exception ex) {
			Main.message(ex.getMessage(), 0);
		}
	}

	/**
	 * Files are deleted directly, and folders go through deleteDirectory, which leaves currentFile
	 * on the folder itself. The listing is then refreshed to the deleted item's parent path, so
	 * during a recursive delete each child also triggers a refresh.
	 */
	public final void deleteCurrent() {
		try {
			if (this.currentFile.isDirectory()) {
				deleteDirectory();
			} else {
				currentFile.delete();
			}
			owner.displayFolder(this.currentFile.getPath());
			System.out.println("Удалено "+ this.currentFile.getName());
			currentFile.close();
		} catch (Exception ex) {
			Main.message("Ошибка: "+ex, 0);
		}
	}

	/**
	 * Deletes depth-first. It lists all entries, hidden ones included, closes the folder
	 * connection, deletes each child through deleteCurrent (which recurses for subfolders), then
	 * deletes the folder once it is empty.
	 */
	private void deleteDirectory() {
		try {
			// Taken before the loop because each child replaces currentFile.
			String basePath = toFileUrl(this.currentFile);
			Enumeration children = this.currentFile.list("*", true);
			this.currentFile.close();

			while (children.hasMoreElements()) {
				String itemName = (String) children.nextElement();
				this.currentFile = (FileConnection) Connector.open(basePath+ itemName);
				deleteCurrent();
			}

			// The folder must be reopened, since its connection was closed and currentFile now
			// holds the last child.
			this.currentFile = (FileConnection) Connector.open(basePath);
			this.currentFile.delete();
		} catch (Exception ex) {
			Main.message("Ошибка: "+ex, 0);
		}
	}

	/**
	 * FileConnection.rename takes a bare name in the same folder, not a path. The parent folder
	 * to refresh is read before the rename.
	 */
	private void renameCurrent(String name) {
		try {
			String folder = this.currentFile.getPath();
			this.currentFile.rename(name);
			this.owner.displayFolder(folder);
		} catch (IOException ex) {
			Main.message("Ошибка: "+ex, 0);
			try {
				this.currentFile.close();
			} catch (IOException e) {
			}
		} catch (Exception ex) {
			Main.message("Ошибка: "+ex, 0);
		}
	}

	/**
	 * Expects a URL ending in "/". If the entry already exists, the name box comes back with an
	 * error; otherwise the folder is made and its parent listing is refreshed.
	 */
	public final void createDirectory(String path) {
		try {
			this.currentFile = (FileConnection) Connector.open(path);
			if (this.currentFile.exists()) {
				DisplayHelper.setScreen(this.nameInput);
				Main.message("Ошибка. Такая папка уже существует",
						0);
			} else {
				this.currentFile.mkdir();
				owner.displayFolder(this.currentFile.getPath());
			}
			this.currentFile.close();
		} catch (Exception ex) {
			Main.message("Ошибка: "+ex, 0);
		}
	}

	/**
	 * Works like createDirectory but makes an empty file. On a name clash it shows a warning
	 * instead of an error.
	 */
	private void createFile(String path) {
		try {
			this.currentFile = (FileConnection) Connector.open(path);
			if (this.currentFile.exists()) {
				DisplayHelper.setScreen(this.nameInput);
				Main.message("Такой файл уже существует",2);
			} else {
				this.currentFile.create();
				owner.displayFolder(this.currentFile.getPath());
			}
			this.currentFile.close();
		} catch (IOException e) {
			Main.message("Ошибка: "+e, 0);
		} catch (Exception ex) {
			Main.message("Ошибка: "+ex, 0);
		}
	}

	/**
	 * A trailing "/" on the source selects folder copy, otherwise file copy. Returns at once if
	 * nothing was copied.
	 */
	private synchronized void pasteSelected() {
		if (this.selectedPath == null)
			return;
		if (this.selectedPath.endsWith("/"))
			transfer.startFolderCopy(this.selectedPath, this.targetPath);
		else
			transfer.startFileCopy(this.selectedPath, this.targetPath);
	}

	/**
	 * Uses the same folder-or-file rule as pasteSelected but starts a move.
	 */
	private synchronized void moveSelected() {
		if (this.selectedPath.endsWith("/"))
			transfer.startFolderMove(this.selectedPath, this.targetPath);
		else
			transfer.startFileMove(this.selectedPath, this.targetPath);
	}

	/**
	 * Each branch is tested in turn by reference, with no else between them.
	 */
	public final void commandAction(Command c, Displayable d) {
		if(c == deleteCommand){
			Main.message("Идёт удаление...", 1);
			if (this.pendingItems != null
					&& this.pendingBasePath != null) {
				this.deleteBatch();
			} else {
				this.deleteCurrent();
			}
		}
		// =============================
		// СОЗДАТЬ ФАЙЛ
		// =============================
		if (c == this.createFileCommand) {
			// The new name is joined to the folder the owner is showing, not to currentFile.
			createFile(this.owner.currentURL()
					+ this.nameInput.getString());
		}

		// =============================
		// СОЗДАТЬ ПАПКУ
		// =============================
		if (c == this.createDirCommand) {
			// The trailing "/" turns the name into a folder URL for createDirectory.
			createDirectory(this.owner.currentURL()
					+ this.nameInput.getString() + "/");
		}

		// =============================
		// ПЕРЕИМЕНОВАТЬ
		// =============================
		if (c == this.renameCommand) {
			// Renames the connection opened by the rename action, using the bare name typed.
			renameCurrent(this.nameInput.getString());
		}

		// =============================
		// НАЗАД
		// =============================
		if (c == backCommand)
			DisplayHelper.setScreen(this.owner.filesList);
		if (c == formBackCommand)
			DisplayHelper.setScreen(this.owner.filesList);
		
		// Comes from the send list, whose only entry, at index 0, is Bluetooth.
		if(c == List.SELECT_COMMAND){
			switch (this.actionList.getSelectedIndex()) {
			case 0:
				try{
					new BluetoothFileSender(this.owner,this.selectedPath);
				}catch (Error e){
					Main.message("Ошибка "+e, 0);
				}
				break;

			default:
				break;
			}
		}

		// =============================
		// OK
		// =============================
		if (c == this.okCommand) {
			// Each box is written back both ways, so a cleared box clears that attribute. The
			// screen does not change afterwards.
			try {
				if(this.attributesGroup.isSelected(0)){
					this.currentFile.setReadable(true);
				}
				else{
					this.currentFile.setReadable(false);
				}
				
				if(this.attributesGroup.isSelected(1)){
					this.currentFile.setWritable(true);
				}
				else{
					this.currentFile.setWritable(false);
				}
				
				if(this.attributesGroup.isSelected(2)){
					this.currentFile.setHidden(true);
				}
				else{
					this.currentFile.setHidden(false);
				}
			} catch (IOException ex) {
				Main.message("Ошибка: "+ex, 0);
			}
			return;
		}
	}

	private static String toFileUrl(FileConnection conn) {
		return "file://" + conn.getPath() + conn.getName();
	}
	
	/**
	 * These static accessors let DeleteConfirmation read private state.
	 */
	public static Main getOwner(FileManager fm) {
		return fm.owner;
	}

	public static Stack getPendingItems(FileManager fm) {
		return fm.pendingItems;
	}

	public static String getPendingBasePath(FileManager fm) {
		return fm.pendingBasePath;
	}
}
