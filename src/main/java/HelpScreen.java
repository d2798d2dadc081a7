/*
 * Reads a UTF-8 text resource one character at a time into a single string. It then shows that
 * string as one medium proportional-font item on a Помощь form, which carries the shared back
 * command and sends its commands to Main.
 */
import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

// Экран помощи из текстового ресурса

public final class HelpScreen {

	public Main main;

	public HelpScreen(Main main) {
		this.main = main;
	}

	public final void showHelp(String path) {
		try {
			InputStreamReader reader = new InputStreamReader(this.getClass().getResourceAsStream(path), "UTF8");
			StringBuffer buffer = new StringBuffer();
			int chr;
			while ((chr = reader.read()) != -1) {
				buffer.append((char)chr);
			}
			Form form = new Form("Помощь");
			form.addCommand(Main.back);
			form.setCommandListener(this.main);
			StringItem item = new StringItem(null, buffer.toString());
			item.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
			form.append(item);
			reader.close();
			DisplayHelper.setScreen(form);
		} catch (IOException exception) {
			// When reading fails, Main.message reports the error and no form is shown.
			Main.message(new StringBuffer().append("Ошибка: ").append(exception).toString(), 0);
		}
	}

}
