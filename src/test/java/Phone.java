import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;

/**
 * The program started once per test JVM under MicroEmulator (Headless, in this JVM), with the
 * roots C:/ and E:/ under user.home and the receiving Bluetooth device saving into "received".
 */
public final class Phone {

    public static final File HOME = new File(System.getProperty("user.home"));
    public static final File C = new File(HOME, ".microemulator/filesystem/C:");
    public static final File E = new File(HOME, ".microemulator/filesystem/E:");
    public static final File RECEIVED = new File(HOME, "received");
    private static Main main;

    public static synchronized Main start() throws Exception {
        if (main == null) {
            new File(C, "Settings").mkdirs();
            E.mkdirs();
            File jad = new File(HOME, "test.jad");
            try (FileWriter w = new FileWriter(jad)) {
                w.write("MIDlet-Name: FileManager\nMIDlet-Vendor: Sample Studio\nMIDlet-Version: 1.0.0\n"
                        + "MIDlet-1: FileManager, /24x24/root.png, Main\n");
            }
            stub.Phone.startDevices(RECEIVED);
            org.microemu.app.Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem",
                    "--appclassloader", "system", "Main", "--propertiesjad", jad.getPath()});
            main = Main.getMain();
        }
        return main;
    }

    static Object field(Object owner, Class<?> type, String name) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    public static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Waits up to 20 s for the current screen to be of the given class. */
    public static <T> T waitFor(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            Displayable d = current();
            if (type.isInstance(d)) {
                return type.cast(d);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("screen " + type.getSimpleName() + " not shown; current: " + current());
    }

    public static void waitShown(Object screen) throws Exception {
        waitUntil("screen " + screen, () -> current() == screen);
    }

    public static void waitUntil(String what, Condition condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what + "; current: " + current());
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** A fresh folder on a root, emptied if it exists. */
    public static File folder(File root, String name) throws IOException {
        File dir = new File(root, name);
        if (dir.exists()) {
            Files.walk(dir.toPath()).sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
                    .forEach(File::delete);
        }
        dir.mkdirs();
        return dir;
    }

    /** Shows a folder in the files list as the program does, and selects the entry with that text. */
    public static SelectionCanvas open(File dir, String select) throws Exception {
        String root = dir.getAbsolutePath().substring(C.getParent().length());
        main.displayFolder(root.replace(File.separatorChar, '/') + "/");
        SelectionCanvas list = main.filesList;
        waitShown(list);
        if (select != null) {
            selectEntry(list, select);
        }
        return list;
    }

    private static org.microemu.DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    /** A tap as the screen gives it: the release goes to whatever screen is shown by then. */
    public static void tap(int x, int y) throws Exception {
        drag(x, y, x, y);
    }

    /** A press, moves in four steps when the points differ, and the release, as the screen gives them. */
    public static void drag(int x1, int y1, int x2, int y2) throws Exception {
        display().pointerPressed(x1, y1);
        Thread.sleep(300);
        for (int i = 1; i <= 4 && (x1 != x2 || y1 != y2); i++) {
            display().pointerDragged(x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
            Thread.sleep(50);
        }
        display().pointerReleased(x2, y2);
        Thread.sleep(300);
    }

    public static void selectEntry(SelectionCanvas list, String text) {
        while (list.getSelectedIndex() > 0) {
            list.keyPressed(-1);
        }
        for (int i = 0; i < list.getEntryCount(); i++) {
            if (list.getEntryText(list.getSelectedIndex()).equals(text)) {
                return;
            }
            list.keyPressed(-2);
        }
        throw new AssertionError("no entry " + text);
    }
}
