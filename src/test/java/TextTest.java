/*
 * Exercises the text paths reached from the files list. FileEditor's start form picks an encoding
 * and a mode; the file is then shown page by page in PageCanvas, typed into an InputBox, or edited
 * in the full-screen TextEditor. Each test checks the bytes written back to disk. Files are
 * written and read as ISO-8859-1, so each char stands for one byte and expected contents can be
 * compared exactly. Private fields are reached through Phone.field to see the pager's offset, the
 * editor in use and a form's listener.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class TextTest {

    /**
     * Each line is 38 bytes, CR LF included, and carries its own number. So every line is
     * distinct, a page's text occurs once in the file, and 200 lines make 7600 bytes.
     */
    private static String lines(int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            text.append(String.format("Line %03d: the quick brown fox jumps.\r\n", i));
        }
        return text.toString();
    }

    /** Opens the file through Main and answers FileEditor's form with the given encoding and mode. */
    private static FileEditor open(Main main, File dir, String name, int encoding, int mode) throws Exception {
        main.commandAction(SelectionCanvas.selectCommand, Phone.open(dir, name));
        Form form = Phone.waitFor(Form.class);
        FileEditor editor = FileEditor.getInstance();
        // A negative mode leaves both choices as the form shows them.
        if (mode >= 0) {
            ((ChoiceGroup) form.get(0)).setSelectedIndex(encoding, true);
            ((ChoiceGroup) form.get(1)).setSelectedIndex(mode, true);
        }
        // saveCommand on the start form is what moves on to the view the chosen mode selects.
        editor.commandAction(editor.saveCommand, form);
        return editor;
    }

    private static String read(File file) throws Exception {
        // ISO-8859-1 maps each byte to the char of the same value, so the result compares directly
        // with strings built by lines().
        return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
    }

    @Test
    public void editedPageReplacesExactlyThatPage() throws Exception {
        Main main = Phone.start();
        File dir = Phone.folder(Phone.C, "pages");
        File file = new File(dir, "doc.txt");
        String original = lines(200);
        Files.write(file.toPath(), original.getBytes("ISO-8859-1"));
        FileEditor editor = open(main, dir, "doc.txt", 0, 0);
        PageCanvas page = Phone.waitFor(PageCanvas.class);
        // pageFull is static on PageCanvas, so the wait reads the class and not the instance.
        Phone.waitUntil("first page", () -> PageCanvas.pageFull);
        page.keyPressed(-2);
        Phone.waitUntil("second page", () -> PageCanvas.getPageText().contains("Line 006"));
        String shown = PageCanvas.getPageText();
        // -5 opens an InputBox holding exactly the shown page's text.
        page.keyPressed(-5);
        InputBox box = Phone.waitFor(InputBox.class);
        assertEquals(shown, box.getString());
        box.setString("EDITED");
        editor.commandAction(editor.nextCommand, box);
        Phone.waitFor(PageCanvas.class);

        // Since each line is unique, indexOf finds the page's only place, and start > 0 shows it
        // is not the first page. The expected file swaps only that span: replacing a 300-byte page
        // with the 6 bytes of EDITED makes the file 294 bytes shorter.
        int start = original.indexOf(shown);
        assertTrue(start > 0);
        assertEquals(original.substring(0, start) + "EDITED" + original.substring(start + shown.length()), read(file));
    }

    @Test
    public void twoBytePagesGoBackToThePreviousPage() throws Exception {
        Main main = Phone.start();
        File dir = Phone.folder(Phone.C, "wide");
        // UTF-16BE gives every character two bytes, 15200 bytes for 200 lines.
        Files.write(new File(dir, "wide.txt").toPath(), lines(200).getBytes("UTF-16BE"));
        Object pager = Phone.field(open(main, dir, "wide.txt", 1, 0), FileEditor.class, "pager");
        PageCanvas page = Phone.waitFor(PageCanvas.class);
        // The pager's private offset must pass 0 before the first page is taken as read.
        Phone.waitUntil("first page", () -> (Long) Phone.field(pager, FilePager.class, "offset") > 0 && PageCanvas.pageFull);
        page.keyPressed(-2);
        Phone.waitUntil("second page", () -> PageCanvas.getPageText().contains("Line 006"));
        String second = PageCanvas.getPageText();
        page.keyPressed(-2);
        Phone.waitUntil("third page", () -> !PageCanvas.getPageText().equals(second));
        // Two pages forward and one back must give back the identical text, not a page starting at
        // a shifted place.
        page.keyPressed(-1);
        Phone.waitUntil("second page again", () -> PageCanvas.getPageText().equals(second));
    }

    @Test
    public void emptyFileGetsTheTypedText() throws Exception {
        Main main = Phone.start();
        File dir = Phone.folder(Phone.C, "newfile");
        File file = new File(dir, "new.txt");
        // The file is zero-length. With mode -1 the start form is saved as shown, and the test
        // expects an InputBox for new text.
        file.createNewFile();
        FileEditor editor = open(main, dir, "new.txt", 0, -1);
        InputBox box = Phone.waitFor(InputBox.class);
        box.setString("typed text");
        editor.commandAction(editor.nextCommand, box);
        // Polls, since the file may be written after commandAction returns.
        Phone.waitUntil("text saved", () -> read(file).equals("typed text"));
    }

    /** Opens the full-screen editor, past the settings screen that its first start shows. */
    private static TextEditor fullScreen(Main main, File dir, String name, int encoding) throws Exception {
        // Read before opening, because only a first start, while no settings exist, shows the
        // settings form.
        boolean first = !Settings.exists();
        // Mode 1 picks the full-screen editor, which FileEditor keeps in its private editor field.
        TextEditor text = (TextEditor) Phone.field(open(main, dir, name, encoding, 1), FileEditor.class, "editor");
        if (first) {
            // shown over the settings, the editor gets a layout and gives the settings screen back
            Phone.waitUntil("settings", () -> text.visibleLines > 0 && Phone.current() instanceof Form
                    && "Настройки редактора".equals(((Form) Phone.current()).getTitle()));
            Thread.sleep(300); // until the settings screen that the editor gave back is current
            // The form's private listener is called directly with a null command to get past the
            // settings.
            Form settings = (Form) Phone.current();
            ((javax.microedition.lcdui.CommandListener) Phone.field(settings,
                    javax.microedition.lcdui.Displayable.class, "listener")).commandAction(null, settings);
        }
        Phone.waitShown(text);
        // Returns only once the editor's mode is 2, the state in which the tests below send their
        // keys.
        Phone.waitUntil("edit mode", () -> text.mode == 2);
        return text;
    }

    @Test
    public void fullScreenEditorSavesItsTextInPlaceOfTheFile() throws Exception {
        Main main = Phone.start();
        File dir = Phone.folder(Phone.C, "editor");
        File file = new File(dir, "e.txt");
        Files.write(file.toPath(), lines(3).getBytes("ISO-8859-1"));
        TextEditor text = fullScreen(main, dir, "e.txt", 0);
        FileEditor editor = FileEditor.getInstance();
        assertEquals("Line 001: the quick brown fox jumps.\r", text.lines.elementAt(1));
        // Two presses of the 2 key must leave a b in the text, which is checked after saving.
        text.keyPressed(TextEditor.KEY_NUM2);
        text.keyPressed(TextEditor.KEY_NUM2);
        editor.commandAction(editor.nextCommand, text);
        Phone.waitShown(main.filesList);
        // The saved bytes equal the editor's text, CR LF line ends included.
        assertEquals(text.getText(), read(file));
        assertTrue(read(file).contains("b") && read(file).endsWith("jumps.\r\n"));
    }

    @Test
    public void fullScreenEditorSavesInUtf8WhenThatEncodingIsChosen() throws Exception {
        Main main = Phone.start();
        File dir = Phone.folder(Phone.C, "utf8");
        File file = new File(dir, "u.txt");
        Files.write(file.toPath(), lines(3).getBytes("ISO-8859-1"));
        TextEditor text = fullScreen(main, dir, "u.txt", 1);
        // U+0436 has no ISO-8859-1 byte, so the file matches getText only when written as UTF-8,
        // where it takes two bytes.
        text.setText(text.getText() + "\u0436");
        FileEditor.getInstance().commandAction(FileEditor.getInstance().nextCommand, text);
        Phone.waitShown(main.filesList);
        assertEquals(text.getText(), new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Saving must leave no second file in the folder.
        assertEquals(1, dir.list().length);
    }

    @Test
    public void fullScreenEditorEditsTheLineShownUnderStylusAndKeys() throws Exception {
        Main main = Phone.start();
        File dir = Phone.folder(Phone.C, "stylus");
        StringBuilder forty = new StringBuilder("x\n");
        for (int i = 1; i < 40; i++) {
            forty.append(String.format("line%02d text\n", i));
        }
        Files.write(new File(dir, "forty.txt").toPath(), forty.toString().getBytes("ISO-8859-1"));
        TextEditor text = fullScreen(main, dir, "forty.txt", 0);
        // A row is the font height plus one pixel. The stylus points below aim at row middles as n
        // * row + row / 2.
        int row = text.textFont.getHeight() + 1, width = text.getWidth();
        assertTrue(text.textTop + text.visibleLines * row <= text.getHeight() - text.bottomBarHeight);

        text.keyPressed(TextEditor.KEY_NUM2);
        text.keyPressed(-6); // backspace
        text.keyPressed(TextEditor.KEY_NUM2);
        for (int i = 0; i < 5; i++) {
            text.keyPressed(TextEditor.KEY_NUM7);
        }
        assertEquals("a7x", text.lines.elementAt(0));
        assertEquals(1, text.textOffsetX);

        // A drag in the scrollbar strip moves the view, and the 2 typed next must land in the line
        // at lineIndex. Those lines hold no a, so dropping the first a gives back the original:
        // for lineIndex 17, aline17 text becomes line17 text.
        text.pointerPressed(width - 2, row + row / 2); // the scrollbar strip
        text.pointerDragged(width - 2, 150);
        text.pointerReleased(width - 2, 150);
        text.keyPressed(TextEditor.KEY_NUM2);
        assertEquals(String.format("line%02d text", text.lineIndex), ((String) text.lines.elementAt(text.lineIndex)).replaceFirst("a", ""));

        // A drag from column 0 of one row to x 40 a row lower must start the selection at x 1 and
        // end it one line further down.
        text.pointerPressed(1, 2 * row + row / 2); // column 0 of the second row
        text.pointerDragged(40, 3 * row + row / 2);
        text.pointerReleased(40, 3 * row + row / 2);
        assertEquals(1, text.selStartX);
        assertEquals(text.selStartLine + 1, text.selEndLine);
        text.keyPressed(-3);

        text.pointerPressed(width - 10, 3 * row + row / 2);
        text.pointerDragged(width - 10, 5); // into the title bar
        text.pointerReleased(width - 10, 5);
        text.keyPressed(TextEditor.KEY_NUM2);
        assertEquals("a", text.lines.elementAt(0));
        assertEquals(0, text.topLine);

        // With the QWERTY setting on, 127 is taken as Delete; the setting is switched off again
        // right after.
        text.settings.qwertyKeyboard = true;
        text.keyPressed(-3);
        text.keyPressed(127); // Delete
        text.settings.qwertyKeyboard = false;
        assertEquals("", text.lines.elementAt(0));

        text.pointerPressed(width - 2, text.getHeight() - 2); // Меню
        text.pointerPressed(width - 2, text.menuY + text.menuHeight); // the menu's bottom edge: its last item
        text.pointerReleased(width - 2, text.menuY + text.menuHeight);
        Phone.waitShown(main.filesList);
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
