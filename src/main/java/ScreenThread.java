/*
 * Thread that shows a screen when run, taking that screen from a static field shared by all
 * instances.
 */
import javax.microedition.lcdui.Displayable;

public final class ScreenThread extends Thread {
    public static Displayable screen;

    public ScreenThread(Displayable d) {
        screen = d;
    }

    public final void run() {
        System.out.println("Отображено в Thread: " + screen.toString());
        DisplayHelper.setScreen(screen);
    }
}
