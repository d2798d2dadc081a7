import java.util.Stack;

public final class WebHistory {
	
	public static Stack history = new Stack();
	public static int position = 0;

	public static String forward() {
		if ((position + 1 < history.size())) {
			return entryAt(position++);
		} else {
			return null;
		}
	}
	
	public static String back() {
		if ((position - 1 > 0)) {
			return entryAt(position--);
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
		System.out.println("In WebHistory added element:" + h);
		history.addElement(h);
		++position;
	}
}
