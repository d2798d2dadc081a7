import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class TextTest {

    private static String lines(int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            text.append(String.format("Line %03d: the quick brown fox jumps.\r\n", i));
        }
        return text.toString();
    }

    /** Opens the file through Main and answers FileEditor's form with the given mode. */
    private static FileEditor open(Main main, File dir, String name, int mode) throws Exception {
        main.commandAction(SelectionCanvas.selectCommand, Phone.open(dir, name));
        Form form = Phone.waitFor(Form.class);
        FileEditor editor = FileEditor.getInstance();
        if (mode >= 0) {
            ((ChoiceGroup) form.get(1)).setSelectedIndex(mode, true);
        }
        editor.commandAction(editor.saveCommand, form);
        return editor;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
    }

    @Test
    public void editedPageReplacesExactlyThatPage() throws Exception {
        Main main = Phone.start();
        File dir = Phone.folder(Phone.C, "pages");
        File file = new File(dir, "doc.txt");
        String original = lines(200);
        Files.write(file.toPath(), original.getBytes("ISO-8859-1"));
        FileEditor editor = open(main, dir, "doc.txt", 0);
        PageCanvas page = Phone.waitFor(PageCanvas.class);
        Phone.waitUntil("first page", () -> PageCanvas.pageFull);
        page.keyPressed(-2);
        Phone.waitUntil("second page", () -> PageCanvas.getPageText().contains("Line 006"));
        String shown = PageCanvas.getPageText();
        page.keyPressed(-5);
        InputBox box = Phone.waitFor(InputBox.class);
        assertEquals(shown, box.getString());
        box.setString("EDITED");
        editor.commandAction(editor.nextCommand, box);
        Phone.waitFor(PageCanvas.class);

        int start = original.indexOf(shown);
        assertTrue(start > 0);
        assertEquals(original.substring(0, start) + "EDITED" + original.substring(start + shown.length()), read(file));
    }

    @Test
    public void emptyFileGetsTheTypedText() throws Exception {
        Main main = Phone.start();
        File dir = Phone.folder(Phone.C, "newfile");
        File file = new File(dir, "new.txt");
        file.createNewFile();
        FileEditor editor = open(main, dir, "new.txt", -1);
        InputBox box = Phone.waitFor(InputBox.class);
        box.setString("typed text");
        editor.commandAction(editor.nextCommand, box);
        Phone.waitUntil("text saved", () -> read(file).equals("typed text"));
    }

    @Test
    public void fullScreenEditorSavesItsTextInPlaceOfTheFile() throws Exception {
        Main main = Phone.start();
        File dir = Phone.folder(Phone.C, "editor");
        File file = new File(dir, "e.txt");
        Files.write(file.toPath(), lines(3).getBytes("ISO-8859-1"));
        FileEditor editor = open(main, dir, "e.txt", 1);
        TextEditor text = (TextEditor) Phone.field(editor, FileEditor.class, "editor");
        // shown over the settings, the editor gets a layout and gives the settings screen back
        Phone.waitUntil("settings", () -> text.visibleLines > 0 && Phone.current() instanceof Form
                && "Настройки редактора".equals(((Form) Phone.current()).getTitle()));
        Thread.sleep(300); // until the settings screen that the editor gave back is current
        Form settings = (Form) Phone.current();
        ((javax.microedition.lcdui.CommandListener) Phone.field(settings,
                javax.microedition.lcdui.Displayable.class, "listener")).commandAction(null, settings);
        Phone.waitShown(text);
        assertEquals("Line 001: the quick brown fox jumps.\r", text.lines.elementAt(1));
        Phone.waitUntil("edit mode", () -> text.mode == 2);
        text.keyPressed(TextEditor.KEY_NUM2);
        text.keyPressed(TextEditor.KEY_NUM2);
        editor.commandAction(editor.nextCommand, text);
        Phone.waitShown(main.filesList);
        assertEquals(text.getText(), read(file));
        assertTrue(read(file).contains("b") && read(file).endsWith("jumps.\r\n"));
    }

    @Test
    public void rtfShowsItsText() throws Exception {
        Main main = Phone.start();
        File dir = Phone.folder(Phone.C, "rtf");
        Files.write(new File(dir, "r.rtf").toPath(), ("{\\rtf1\\ansi{\\fonttbl{\\f0 Arial;}}"
                + "{\\*\\generator Writer;}\\f0 Hello {\\b bold}\\par \\'e0\\'c1 \\u1071? end}").getBytes("ISO-8859-1"));
        main.commandAction(SelectionCanvas.selectCommand, Phone.open(dir, "r.rtf"));
        Form form = Phone.waitFor(Form.class);
        assertEquals("Hello bold\n\u0430\u0411 \u042f end", ((StringItem) form.get(0)).getText());
    }
}
