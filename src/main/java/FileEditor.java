/*
 * Lets the user choose how to open a text file, and then rewrites a chosen span of that file after
 * editing. The constructor opens the file and shows a setup form. For an empty file the form asks
 * only for an encoding; otherwise it also asks for a view mode and a font size. The form's save
 * command uses these choices to pick a shared character table and then either starts a FilePager
 * for page-by-page reading or loads the whole file into a TextEditor. Saving replaces the text
 * between offset and offset+length with the edited text, building a new file from a hidden
 * temporary copy of the old one.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

public final class FileEditor implements CommandListener {

/**
 * The selected index is stored as encodingIndex and passed on to FilePager and to the save
 * routines.
 */
public static final String[] encodings = { "", "",
			"" };

	private ChoiceGroup fontSizeChoice;
	private ChoiceGroup encodingChoice;
	private ChoiceGroup modeChoice;
	private Form form;
	private Main main;
	private String path;
	
	/**
	 * Every constructor call sets this, so getInstance returns the most recently created editor.
	 */
	private static FileEditor instance;
	/**
	 * 0 while a single page is edited in the InputBox, 1 while the whole file is in the
	 * TextEditor; commandAction uses it to decide which text nextCommand saves.
	 */
	private byte mode = 1;
	private InputStream input;
	private OutputStreamWriter writer;
	/**
	 * Opened by initForm and closed by closeEditor; each save points it at the renamed temporary
	 * copy and then back at the rewritten file.
	 */
	private FileConnection connection;
	public Font font;
	/**
	 * Set once the user chooses page view; after that, back and save reopen a FilePager instead of
	 * returning to the file list.
	 */
	private boolean directOpen = false;
	/**
	 * Together with length, the span that the next save replaces, counted in bytes by saveBytes
	 * and in characters by saveChars.
	 */
	private long offset;
	private TextEditor editor;
	private long length;
	/**
	 * Shared with FilePager, which copies it when it is built; readText, writeString and the
	 * pager's byte decoding all use it.
	 */
	public static CharsetTable charCodec;
	private InputBox textPage;
	private FilePager pager;
	private int encodingIndex;
	
	public Command editCommand = new Command("", Command.SCREEN, 0);
	/**
	 * nextCommand saves whatever is being edited, while saveCommand on the setup form applies the
	 * choices.
	 */
	public Command nextCommand = new Command("", Command.BACK, 0);
        public Command backCommand = new Command("", Command.BACK, 0);
        public Command saveCommand = new Command("", Command.OK, 0);

	public FileEditor(String filePath) {
		main = Main.getMain();
		path = filePath;
		instance = this;
		initForm();
	}

	private void initForm() {
		try {
			// Opened for writing because this same connection is later renamed, hidden and deleted
			// while saving.
			connection = (FileConnection) Connector.open(path,
					Connector.READ_WRITE);
			// A zero-length file has nothing to page through, so its form asks only for the
			// encoding, and save then opens an empty page straight away.
			if (connection != null&&connection.fileSize()==0) {
				form = new Form("");
				form.setCommandListener(this);
				form.addCommand(saveCommand);
				form.addCommand(backCommand);
				encodingChoice = new ChoiceGroup(
						"Кодировка текста", ChoiceGroup.EXCLUSIVE,
						encodings, null);
				form.append(encodingChoice);
				DisplayHelper.setScreen(form);
				return;
			}
			form = new Form("");
			form.setCommandListener(this);
			form.addCommand(saveCommand);
			form.addCommand(backCommand);

			encodingChoice = new ChoiceGroup("Кодировка текста",
					ChoiceGroup.POPUP, encodings, null);
			form.append(encodingChoice);

			String[] appMod = {
			"", ""};

			modeChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE,
					appMod, null);
			form.append(modeChoice);

			String[] fontSize = { "", "",
					"" };
			fontSizeChoice = new ChoiceGroup(
					"Размер шрифта", ChoiceGroup.POPUP, fontSize,
					null);
			form.append(fontSizeChoice);

			DisplayHelper.setScreen(form);

		} catch (Exception e) {
			// Any failure while opening the file or building the form is reported through
			// Main.message with the exception text.
			Main.message(e.toString(), 0);
		}
	}

	/**
	 * Reads the whole file through a separate read-only connection and turns each byte into one
	 * character with charCodec, so the result has as many characters as the file has bytes; on an
	 * error, the text read so far is returned.
	 */
	private String readText() {
		StringBuffer text = new StringBuffer();
		try {
			FileConnection conn = (FileConnection) Connector.open(path,
					Connector.READ);
			DataInputStream input = conn.openDataInputStream();
			long len = conn.fileSize();
			char ch;
			// For example, a 500-byte file gives a 500-character string, which applyChoices stores
			// as length, so a later saveBytes skips all 500 original bytes.
			for (int i = 0; i < len; i++) {
				ch = charCodec.decode(input.readUnsignedByte());
				text.append(ch);
			}
			input.close();
			conn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("Text readed from " + path + "text:"
				+ text.toString());
		return text.toString();
	}

	private void save(String newText, long offset, long length) {
		try { // shown before the save, so the screen that follows the save stays
			DisplayHelper.runInBackground(new GaugeForm("Сохранение...")).join();
		} catch (InterruptedException e) {
		}
		// Index 1 writes through UTF-8 streams and counts offset and length in characters; every
		// other index writes one byte per character through charCodec.
		switch (encodingIndex) {
		case 1:
			saveChars(newText, offset, length);
			break;
		default:
			saveBytes(newText, offset,length);
			break;
		}

	}

	/**
	 * Builds the new file as the original bytes before offset, then the encoded newText, then the
	 * original bytes after offset+length. For example, with a 1000-byte file, offset 200 and
	 * length 100, it copies 200 bytes, writes the new text, skips 100 bytes and copies the last
	 * 700.
	 */
	private void saveBytes(String newText, long offset, long length) {
		try {
			FileConnection newConnection;
			int step = 0;
			int allRead = 0;
			int BUFF_SIZE = 1024 * 100;
			int TEMP_BUFF_SIZE = BUFF_SIZE;
			byte[] buff = new byte[BUFF_SIZE];
			String name = connection.getName();
			String url = connection.getURL();
			FileConnection tempConn = (FileConnection) Connector
					.open("file://" + connection.getPath() + name + ".tmp");
			// A temporary file left by an earlier save is removed first, so the rename below does
			// not clash with it.
			if (tempConn.exists()) {
				tempConn.delete();
			}
			tempConn.close();
			// The original is renamed and hidden rather than copied, so the new file can be
			// created under the original URL while the old bytes stay readable.
			connection.rename(name + ".tmp");
			connection.setHidden(true);
			// The connection is reopened on the renamed file, which is the source for all the
			// reads below.
			connection = (FileConnection) Connector.open("file://" + connection.getPath() + name + ".tmp");
			newConnection = (FileConnection) Connector.open(url);
			newConnection.create();
			OutputStream output = newConnection.openOutputStream();
			input = connection.openInputStream();
			//beginning of file
			while (allRead < offset) {
				// The last chunk is cut to exactly the bytes left before offset, so nothing from
				// the replaced span gets copied.
				if (offset - allRead < TEMP_BUFF_SIZE) {
					TEMP_BUFF_SIZE = (int) (offset - allRead);
				}
				step = input.read(buff,0,TEMP_BUFF_SIZE);
				// If the file is shorter than offset, the copy stops early instead of looping.
				if (step == -1) {
					break;
				}
				allRead += step;
				output.write(buff,0,step);
			}
			//changed text
			writeString(newText, output);
			//end
			input.skip(length);
			byte[] buffer = new byte[BUFF_SIZE];
			allRead = 0;
			// Measured on the temporary copy, which still has the original size; in the example
			// above this is 1000 - 200 - 100 = 700 trailing bytes.
			long rest = connection.fileSize() - offset - length;
			while (allRead < rest) {
				if (rest - allRead < TEMP_BUFF_SIZE) {
					TEMP_BUFF_SIZE = (int) (rest - allRead);
				}

				step = input.read(buffer,0,TEMP_BUFF_SIZE);
				if (step == -1) {
					break;
				}
				allRead += step;
				output.write(buffer,0,step);
			}
			output.close();
			input.close();
			newConnection.close();
			// The hidden copy is deleted only after the new file has been fully written and
			// closed; the connection then points back at the rewritten file.
			connection.delete();
			connection = (FileConnection) Connector.open(url);
		} catch (Exception e) {
			Main.message(
					"Ошибка при сохранении текста:" + e.toString(), 0);
			e.printStackTrace();
		}
	}

	/**
	 * Does the same rebuild as saveBytes, but reads and writes UTF-8, so offset and length count
	 * characters rather than bytes; for example, offset 10 copies the first ten characters however
	 * many bytes they take.
	 */
	private void saveChars(String newText, long offset, long length) {
		try {
			FileConnection newConnection;
			String name = connection.getName();
			String url = connection.getURL();
			int allRead = 0;
			int step = 0;
			int BUFF_SIZE = 1024 * 100;
			int TEMP_BUFF_SIZE = BUFF_SIZE;
			char[] buff = new char[BUFF_SIZE];
			FileConnection tempConn = (FileConnection) Connector
					.open("file://" + connection.getPath() + name + ".tmp");
			if (tempConn.exists()) {
				tempConn.delete();
			}
			tempConn.close();
			connection.rename(name + ".tmp");
			connection.setHidden(true);
			connection = (FileConnection) Connector.open("file://" + connection.getPath() + name + ".tmp");
			newConnection = (FileConnection) Connector.open(url);
			newConnection.create();
			OutputStream output = newConnection.openOutputStream();
			writer = new OutputStreamWriter(output, "UTF-8");
			input = connection.openInputStream();
			InputStreamReader reader = new InputStreamReader(input, "UTF-8");
			//beginning
			while (step != -1 && allRead < offset) {
				if (offset - allRead < TEMP_BUFF_SIZE) {
					TEMP_BUFF_SIZE = (int) offset - allRead;
					// The buffer is reallocated at the smaller size for the final chunk before
					// offset.
					buff = new char[TEMP_BUFF_SIZE];
				}
				step = reader.read(buff,0,TEMP_BUFF_SIZE);
				allRead += step;
				// Math.max stops an end-of-stream result of -1 from being passed on as a negative
				// count.
				writer.write(buff, 0, Math.max(step, 0));
			}
			//write text
			writer.write(newText);
			//end
			reader.skip(length);
			char[] buffer = new char[TEMP_BUFF_SIZE];
			allRead = 0;
			long rest = connection.fileSize() - offset - length;
			int count;
			while (allRead < rest) {
				count = reader.read(buffer);
				if (count == -1) {
					break;
				}
				allRead += count;
				writer.write(buffer, 0, count);
			}
			// The writer is closed before the raw stream so that its encoder flushes any buffered
			// characters into the file.
			writer.close();
			input.close();
			output.close();
			reader.close();
			newConnection.close();
			connection.delete();
			connection = (FileConnection) Connector.open(url);

		} catch (Exception e) {
			Main.message(
					"Ошибка при сохранении текста:" + e.toString(), 0);
			e.printStackTrace();
		}

	}

	/**
	 * Writes one byte per character, because OutputStream.write keeps only the low eight bits of
	 * what charCodec.encode returns; errors propagate to the calling save routine.
	 */
	private static boolean writeString(String newText, OutputStream output)
			throws Exception {
		int len = newText.length();
		for (int i = 0; i < len; i++) {
			char c = newText.charAt(i);
			output.write(charCodec.encode(c));
		}
		return true;
	}

	/**
	 * Shows one page of text for editing and records which span of the file it came from. length =
	 * fin - offset, so a page read from 120 up to 180 gives length 60, and saving replaces those
	 * 60 units with the edited text.
	 */
	public final void openPage(String s, long offset, long fin) {

		// Index 1 keeps whatever table charCodec already holds.
		switch (encodingIndex) {
		case 0:
			charCodec = new CharsetTable("");
			break;
		case 2:
			charCodec = new CharsetTable("");
			break;
		case 3:
			charCodec = new CharsetTable("");
		    break;
		}
			
		textPage = new InputBox(s);
		this.offset = offset;

		length = fin - offset;
		DisplayHelper.setScreen(textPage);
		// Mode 0 makes nextCommand save the InputBox text rather than the full editor's text.
		mode = 0;
	}

	/**
	 * Only the save branch checks which screen sent the command; back and next are handled the
	 * same way from any screen.
	 */
	public final void commandAction(Command cmd, Displayable disp) {

		if (cmd == backCommand) {
			textPage = null;
			// If page view was chosen, leaving the edit opens a fresh pager on the first page;
			// otherwise the file list is shown.
			if (directOpen) {
				pager = new FilePager(path, font, encodingIndex);
			} else {
				DisplayHelper.setScreen(DisplayHelper.getFilesList());
			}
		}
		
		if (cmd == nextCommand) {
			if (mode == 0) {
                            String str = textPage.getInput();
                            // The page is saved over exactly the span recorded by openPage before
                            // the pager is reopened, so the new pager reads the rewritten file.
                            save(str, offset, length);
				textPage = null;
				if (directOpen) {
					pager = new FilePager(path, font, encodingIndex);
				} else {
					DisplayHelper.setScreen(DisplayHelper.getFilesList());
				}

			} else if (mode == 1) {
				// In full-editor mode offset is 0 and length is the character count from readText,
				// so the whole file is replaced.
				save(editor.getText(), offset, length);
				if (directOpen) {
					pager = new FilePager(path, font, encodingIndex);
				} else {
					DisplayHelper.setScreen(DisplayHelper.getFilesList());
				}
			}
		}
		
		if (disp == form && cmd == saveCommand) {
			try {
				// An empty file opens an empty page with the span 0..0, so the first save writes
				// the typed text into the empty file.
				if (connection.fileSize() == 0) {
					encodingIndex = encodingChoice.getSelectedIndex();
					this.openPage("", 0, 0);
				} else {
					applyChoices();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Applies the choices in this order: font, character table, then view mode, because both the
	 * pager and the editor are started with the font and table already set.
	 */
	private void applyChoices() {
		switch (fontSizeChoice.getSelectedIndex()) {
		case 0:
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM);
			break;
		case 1:
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_SMALL);
			break;
		case 2:
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_LARGE);
			break;
		}


		encodingIndex = encodingChoice.getSelectedIndex();

		switch (encodingIndex) {
		case 0:
			charCodec = new CharsetTable("");
			break;
		case 2:
			charCodec = new CharsetTable("");
			break;
		case 3:
			charCodec = new CharsetTable("");
		    break;
		}

		// Page view hands control to a FilePager and sets directOpen, so a later back or save
		// returns to it; editor view loads the whole file at once.
		switch (modeChoice.getSelectedIndex()) {
		case 0:
			directOpen = true;
			pager = new FilePager(path, font, encodingIndex);
			return;
		case 1:
			System.out.println("Opening editor...");
			mode = 1;
			editor = new TextEditor(DisplayHelper.getDisplay(), path);
			editor.addCommand(editCommand);
			editor.addCommand(nextCommand);
			editor.addCommand(backCommand);
			editor.commandListener = this;
			// The editor is shown before the file is read, and its text is filled in once readText
			// returns.
			DisplayHelper.setScreen(editor);
			String text=readText();
                        editor.setText(text);
			// length counts the characters just read, which for readText equals the file's byte
			// count.
			offset = 0; length = text.length();
			return;

		}

	}

	public static FileEditor getInstance() {
		return instance;
	}

	/**
	 * Closes the file connection, ignoring errors, returns to the file list and shuts any open
	 * pager. directOpen is cleared so that a later back command no longer reopens a pager.
	 */
	public final void closeEditor() {
		try {
			connection.close();
		} catch (Exception ex) {
		}
		DisplayHelper.setScreen(main.filesList);
		directOpen = false;

		if (pager != null) {
			pager.close();
                        main.textViewer.pager=null;
		}
	}

}
