/*
 * Reads a whole file through a FileConnection, turns its RTF markup into plain text and shows the
 * text in a Form titled with the file name, with Main's back command. toText scans the bytes once.
 * It tracks brace depth, the depth of a group whose text is dropped, and how many fallback
 * characters to drop after a Unicode escape.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

// Просмотр текста RTF-документа

public final class RtfViewer {

	/** Groups of these destinations hold no document text. */
	private static final String[] SKIPPED = { "fonttbl", "colortbl", "stylesheet", "info" };

	private String url;

	public RtfViewer(String url) {
		this.url = url;
	}

	public final void show() throws IOException {
		FileConnection connection = (FileConnection) Connector.open(url, Connector.READ);
		InputStream in = connection.openInputStream();
		// The buffer is sized from fileSize. The loop stops when the buffer is full or read
		// returns -1, and read keeps the count actually filled.
		byte[] data = new byte[(int) connection.fileSize()];
		int read = 0, n;
		while (read < data.length && (n = in.read(data, read, data.length - read)) > 0) {
			read += n;
		}
		in.close();
		connection.close();
		Form form = new Form(url.substring(url.lastIndexOf('/') + 1));
		form.addCommand(Main.back);
		form.setCommandListener(Main.getMain());
		form.append(new StringItem(null, toText(data, read)));
		DisplayHelper.setScreen(form);
	}

	/**
	 * Drops braces and control words; par is a line break, 'hh a CP1251 byte and uN the character
	 * N (the replacement character after it is skipped).
	 */
	public static String toText(byte[] data, int length) {
		CharsetTable cp1251 = new CharsetTable("CP1251");
		StringBuffer text = new StringBuffer();
		// skipDepth is 0 when no group is being skipped, otherwise the depth of the group being
		// skipped.
		int depth = 0, skipDepth = 0, skipChars = 0;
		for (int i = 0; i < length; i++) {
			char c = (char) (data[i] & 0xff);
			if (c == '{') {
				depth++;
				continue;
			}
			if (c == '}') {
				// The post-decrement compares the depth before closing. A skipped group opened at
				// depth 2 sets skipDepth 2, and its own closing brace clears it.
				if (depth-- == skipDepth) {
					skipDepth = 0;
				}
				continue;
			}
			// Escapes such as \\ or \{ are neither hex nor control words, so they fall through and
			// are appended as text.
			if (c == '\\' && i + 1 < length) {
				c = (char) data[++i];
				if (c == '*' && skipDepth == 0) {
					skipDepth = depth;
				}
				// \'hh reads two hex digits, maps them through CP1251 and then continues as an
				// ordinary character.
				if (c == '\'' && i + 2 < length) {
					c = cp1251.decode(Integer.parseInt(new String(data, i + 1, 2), 16));
					i += 2;
				} else if (c >= 'a' && c <= 'z') {
					int start = i;
					while (i + 1 < length && data[i + 1] >= 'a' && data[i + 1] <= 'z') {
						i++;
					}
					String word = new String(data, start, i + 1 - start);
					int numberStart = i + 1;
					// A numeric parameter may carry a minus sign; one space after it is a
					// delimiter and is consumed.
					while (i + 1 < length && (data[i + 1] == '-' || (data[i + 1] >= '0' && data[i + 1] <= '9'))) {
						i++;
					}
					String number = new String(data, numberStart, i + 1 - numberStart);
					if (i + 1 < length && data[i + 1] == ' ') {
						i++;
					}
					for (int k = 0; k < SKIPPED.length; k++) {
						if (skipDepth == 0 && SKIPPED[k].equals(word)) {
							skipDepth = depth;
						}
					}
					if (skipDepth != 0) {
						continue;
					}
					if (word.equals("par")) {
						text.append('\n');
					} else if (word.equals("u") && number.length() > 0) {
						text.append((char) Integer.parseInt(number));
						skipChars = 1;
					}
					continue;
				}
			} else if (c == '\r' || c == '\n') {
				// Source line breaks are not text; only par produces a newline.
				continue;
			}
			if (skipDepth != 0) {
				continue;
			}
			if (skipChars > 0) {
				skipChars--;
			} else {
				text.append(c);
			}
		}
		return text.toString();
	}
}
