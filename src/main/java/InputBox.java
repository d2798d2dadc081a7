/*
 * A text box holding up to 307200 characters of any kind. It starts empty and reports its back and
 * next commands to the shared FileEditor instance.
 */
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class InputBox extends TextBox {
	
	public InputBox (String title) {
		super(null, title, 307200, TextField.ANY);
		// add commands
		this.addCommand(FileEditor.getInstance().backCommand);
		this.addCommand(FileEditor.getInstance().nextCommand);
		this.setCommandListener(FileEditor.getInstance());

	}

	public final String getInput () {
		return getString();
	}
}
