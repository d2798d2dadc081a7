/*
 * Keeps a browsing history of strings in a shared static stack. The position counts entries up to
 * and including the current one, so adding an entry first drops every entry after it.
 */
import java.util.Stack;

public final class WebHistory {
	
	public static Stack history = new Stack();
	public static int position = 0;

	public static String forward() {
		if ((position < history.size())) {
			return entryAt(position++);
		} else {
			return null;
		}
	}
	
	public static String back() {
		if ((position - 1 > 0)) {
			// position drops by one, and the entry returned is the new current one; for example,
			// position 3 becomes 2 and index 1 is returned.
			return entryAt(--position - 1);
		} else {
			return null;
		}
	}
	
	private static String entryAt(int i) {
		if (history.size() != 0) {
			return (String)history.elementAt(i);
		} else {
			return null;
		}
	}
	
	public static void add(String h) {
		// A page opened from the history is already its current entry.
		if (position > 0 && h.equals(entryAt(position - 1))) return;
		System.out.println("In WebHistory added element:" + h);
		history.setSize(position);
		history.addElement(h);
		++position;
	}
}
