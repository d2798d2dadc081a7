/**
 * Key codes of a qwerty keyboard.
 */
public final class KeyMap {

	/**
	 * The printable character of a key code, or '\uffff' for keys without one.
	 */
	public static char getChar(int keyCode) {
		if (keyCode < 32 || keyCode == 127 || keyCode >= 0xffff) {
			return '\uffff';
		}
		return (char) keyCode;
	}

	/**
	 * 8 backspace, 127 delete, -5 enter, 9 tab; -1 for any other key.
	 */
	public static int getSpecialKey(int keyCode) {
		switch (keyCode) {
		case 8:
		case 127:
		case -5:
		case 9:
			return keyCode;
		default:
			return -1;
		}
	}
}
