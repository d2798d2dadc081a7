/*
 * Static helpers around the MIDlet's Display: setScreen records the screen that was current before
 * switching so getSavedDisplayable can return to it, and runInBackground starts a ScreenThread for
 * a screen at maximum priority.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class DisplayHelper {
	public static Displayable savedDisplayable;

	public static Display getDisplay() {
		return Display.getDisplay(Main.getMain());
	}

	public static void setScreen(Displayable d) {
		Display display = getDisplay();
		savedDisplayable = display.getCurrent();
		display.setCurrent(d);
	}

	public static Displayable getSavedDisplayable() {
		return savedDisplayable;
	}

	public static Displayable getFilesList() {
		return Main.getMain().filesList;
	}

	public static Thread runInBackground(Displayable d) {
		Thread thread = new Thread(new ScreenThread(d));
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
		return thread;
	}
}
