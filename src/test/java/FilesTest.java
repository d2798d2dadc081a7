/*
 * Runs the file manager through Main's commands against real folders under Phone.E: browsing,
 * renaming and creating, copying and moving single and marked entries, cancelling, deleting,
 * properties, cutting a byte range, touch input on the list and setting wallpaper. Helpers write
 * random files, answer FileManager's name boxes and mark entries. Results that appear after a
 * command returns are polled with Phone.waitUntil.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Random;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class FilesTest {

    private static File write(File dir, String name, int size) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        // The data is seeded by size, so files of equal size hold equal bytes.
        new Random(size).nextBytes(data);
        Files.write(file.toPath(), data);
        return file;
    }

    private static Command command(String name) throws Exception {
        // Looks up a named Command field of FileManager on the running program's fileOperations.
        return (Command) Phone.field(Phone.start().fileOperations, FileManager.class, name);
    }

    /** Answers FileManager's name box with a name. */
    private static void name(String text, String command) throws Exception {
        TextBox box = Phone.waitFor(TextBox.class);
        box.setString(text);
        Phone.start().fileOperations.commandAction(command(command), box);
    }

    /** Waits for a copy or move thread's files, then for it to show its folder. */
    private static void done(String what, Phone.Condition condition) throws Exception {
        Phone.waitUntil(what, condition);
        // The files can appear before the thread has finished; the pause lets it change the screen
        // before the next command.
        Thread.sleep(500);
    }

    private static void mark(SelectionCanvas list, String... names) {
        for (String name : names) {
            Phone.selectEntry(list, name);
            // Key code 48 on the selected entry marks it.
            list.keyPressed(48);
        }
    }

    @Test
    public void browsesFoldersUpToTheRootsAndRefusesAMissingPath() throws Exception {
        Main main = Phone.start();
        File dir = Phone.folder(Phone.E, "browse");
        write(dir, "inner/x.txt", 3);
        SelectionCanvas list = Phone.open(dir, "inner/");
        main.commandAction(SelectionCanvas.selectCommand, list);
        // Entry 0 is the parent link, so the first file is at 1.
        assertEquals("x.txt", list.getEntryText(1));
        write(dir, "inner/y.txt", 3);
        main.commandAction(Main.refresh, list);
        // After refresh the list holds the parent link, x.txt and y.txt.
        assertEquals(3, list.getEntryCount());
        Phone.selectEntry(list, "...");
        main.commandAction(SelectionCanvas.selectCommand, list);
        assertEquals("file:///E:/browse/", main.currentURL());
        // The first back goes from the browse folder to the root of E:, and the second goes to the
        // list of roots.
        main.commandAction(Main.back, list);
        assertEquals("file:///E:/", main.currentURL());
        main.commandAction(Main.back, list);
        Phone.waitShown(main.rootList);

        main.commandAction(Main.epath, Phone.open(dir, null));
        TextBox path = Phone.waitFor(TextBox.class);
        path.setString("/E:/browse/missing/");
        // A path that does not exist gives a message; the same box then accepts an existing path.
        main.commandAction(Main.enter, path);
        Phone.waitFor(CloseableMessage.class);
        path.setString("/E:/browse/inner/");
        main.commandAction(Main.enter, path);
        Phone.waitShown(main.filesList);
        assertEquals("file:///E:/browse/inner/", main.currentURL());

        main.commandAction(Main.openWith, Phone.open(new File(dir, "inner"), "x.txt"));
        Phone.waitUntil("open with", () -> Phone.current() instanceof SelectionCanvas && Phone.current() != main.filesList);
        SelectionCanvas openWith = (SelectionCanvas) Phone.current();
        // Entry 2 of the open-with list is Main.UnZiper; selecting the current entry opens a Form,
        // and FileEditor holds the file's URL.
        assertEquals(Main.UnZiper, openWith.getEntryText(2));
        main.commandAction(SelectionCanvas.selectCommand, openWith);
        Phone.waitFor(Form.class);
        assertEquals("file:///E:/browse/inner/x.txt", Phone.field(FileEditor.getInstance(), FileEditor.class, "path"));
    }

    @Test
    public void renamesAndCreatesFoldersAndFilesRefusingTakenNames() throws Exception {
        Main main = Phone.start();
        File dir = Phone.folder(Phone.E, "names");
        write(dir, "old.txt", 5);
        main.commandAction(Main.rename, Phone.open(dir, "old.txt"));
        name("new.txt", "renameCommand");
        Phone.waitUntil("renamed", () -> new File(dir, "new.txt").isFile() && !new File(dir, "old.txt").exists());
        // The list title stays the folder path after the rename.
        assertEquals("/E:/names/", Phone.field(main.filesList, SelectionCanvas.class, "title"));

        main.commandAction(Main.createDir, Phone.open(dir, null));
        name("made", "createDirCommand");
        Phone.waitUntil("folder made", () -> new File(dir, "made").isDirectory());
        main.commandAction(Main.createFile, Phone.open(dir, null));
        name("made.txt", "createFileCommand");
        Phone.waitUntil("file made", () -> new File(dir, "made.txt").isFile());
        // A created file is empty.
        assertEquals(0, new File(dir, "made.txt").length());

        main.commandAction(Main.createFile, Phone.open(dir, null));
        name("new.txt", "createFileCommand");
        // new.txt already exists, so a message appears and is confirmed. The 5-byte file is left
        // as it was, and the name box is offered again.
        Phone.waitFor(CloseableMessage.class).keyPressed(-5);
        assertEquals(5, new File(dir, "new.txt").length());
        name("other.txt", "createFileCommand");
        Phone.waitUntil("second name made", () -> new File(dir, "other.txt").isFile());
    }

    @Test
    public void copiesAndMovesAFileAndAFolderWithASubfolder() throws Exception {
        Main main = Phone.start();
        File root = Phone.folder(Phone.E, "copy");
        File src = new File(root, "src"), copies = new File(root, "copies"), moved = new File(root, "moved");
        copies.mkdirs();
        moved.mkdirs();
        File file = write(src, "a.bin", 150000);
        write(src, "tree/top.txt", 10);
        // A folder with a file and a subfolder checks that copying recurses.
        File deep = write(src, "tree/sub/deep.txt", 20);

        main.commandAction(Main.copy, Phone.open(src, "a.bin"));
        main.commandAction(Main.paste, Phone.open(copies, null));
        done("file copied", () -> new File(copies, "a.bin").length() == 150000);
        main.commandAction(Main.copy, Phone.open(src, "tree/"));
        main.commandAction(Main.paste, Phone.open(copies, null));
        // The second wait still checks a.bin, so the folder copy must not disturb the earlier
        // copy.
        done("copies", () -> new File(copies, "a.bin").length() == 150000
                && new File(copies, "tree/sub/deep.txt").length() == 20 && new File(copies, "tree/top.txt").length() == 10);
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(copies, "a.bin").toPath()));
        assertArrayEquals(Files.readAllBytes(deep.toPath()), Files.readAllBytes(new File(copies, "tree/sub/deep.txt").toPath()));

        main.commandAction(Main.cut, Phone.open(src, "a.bin"));
        // After cut, Main.remove pastes into the target folder as a move.
        main.commandAction(Main.remove, Phone.open(moved, null));
        done("file moved", () -> !file.exists() && new File(moved, "a.bin").length() == 150000);
        main.commandAction(Main.cut, Phone.open(src, "tree/"));
        main.commandAction(Main.remove, Phone.open(moved, null));
        // A moved folder must vanish from the source with its whole tree.
        Phone.waitUntil("folder moved", () -> !new File(src, "tree").exists()
                && new File(moved, "tree/sub/deep.txt").length() == 20 && new File(moved, "tree/top.txt").length() == 10);
    }

    @Test
    public void copiesAndMovesThreeMarkedEntries() throws Exception {
        Main main = Phone.start();
        File root = Phone.folder(Phone.E, "marked");
        File src = new File(root, "src"), copies = new File(root, "copies"), moved = new File(root, "moved");
        copies.mkdirs();
        moved.mkdirs();
        write(src, "m1.txt", 11);
        write(src, "m2.txt", 12);
        write(src, "mdir/in.txt", 13);

        SelectionCanvas list = Phone.open(src, null);
        // Marks two files and a folder, so the marked path handles both kinds.
        mark(list, "m1.txt", "m2.txt", "mdir/");
        main.commandAction(Main.copy, list);
        main.commandAction(Main.paste, Phone.open(copies, null));
        done("copies", () -> new File(copies, "m1.txt").length() == 11
                && new File(copies, "m2.txt").length() == 12 && new File(copies, "mdir/in.txt").length() == 13);

        list = Phone.open(src, null);
        mark(list, "m1.txt", "m2.txt", "mdir/");
        main.commandAction(Main.cut, list);
        main.commandAction(Main.remove, Phone.open(moved, null));
        // Moving empties the source folder.
        Phone.waitUntil("moved", () -> src.list().length == 0 && new File(moved, "m1.txt").length() == 11
                && new File(moved, "m2.txt").length() == 12 && new File(moved, "mdir/in.txt").length() == 13);
    }

    @Test
    public void movingMarkedEntriesKeepsThoseThatCannotBeCopiedAndPasteTakesTheLatestCopy() throws Exception {
        Main main = Phone.start();
        File root = Phone.folder(Phone.E, "clash");
        File src = new File(root, "src"), dst = new File(root, "dst");
        write(src, "same.txt", 7);
        write(src, "gone.txt", 8);
        write(src, "free.txt", 9);
        write(dst, "same.txt", 3);
        SelectionCanvas list = Phone.open(src, null);
        mark(list, "same.txt", "gone.txt", "free.txt");
        main.commandAction(Main.cut, list);
        // gone.txt is deleted after the cut, so it cannot be moved; same.txt already exists in dst
        // and is kept in src.
        new File(src, "gone.txt").delete();
        main.commandAction(Main.remove, Phone.open(dst, null));
        // listCut is false once the marked move has ended.
        done("moved", () -> !main.listCut && new File(dst, "free.txt").length() == 9);
        assertEquals(7, new File(src, "same.txt").length());
        // The file already in dst is not overwritten.
        assertEquals(3, new File(dst, "same.txt").length());

        list = Phone.open(dst, null);
        mark(list, "same.txt", "free.txt");
        main.commandAction(Main.copy, list);
        // A single copy after a marked copy replaces it, so the paste writes only the 7-byte
        // same.txt from src.
        main.commandAction(Main.copy, Phone.open(src, "same.txt"));
        File later = Phone.folder(root, "later");
        main.commandAction(Main.paste, Phone.open(later, null));
        done("single copy pasted", () -> new File(later, "same.txt").length() == 7);
        assertEquals(1, later.list().length);

        list = Phone.open(dst, null);
        mark(list, "same.txt", "free.txt");
        main.commandAction(Main.cut, list);
        // The same applies to cut: the later single cut wins, so only same.txt moves and its
        // source is removed.
        main.commandAction(Main.cut, Phone.open(src, "same.txt"));
        File moved = Phone.folder(root, "moved");
        main.commandAction(Main.remove, Phone.open(moved, null));
        done("single cut moved", () -> new File(moved, "same.txt").length() == 7 && !new File(src, "same.txt").exists());
        assertEquals(1, moved.list().length);
    }

    @Test
    public void cancellingACopyOrMoveReturnsToTheListAndKeepsTheSource() throws Exception {
        Main main = Phone.start();
        File root = Phone.folder(Phone.E, "cancel");
        File src = new File(root, "src"), dst = new File(root, "dst");
        write(src, "keep/after.txt", 5);
        dst.mkdirs();
        File pipe = new File(src, "pipe");
        for (String mode : new String[] {"copy", "move"}) {
            // mkfifo needs a POSIX system. Reading the named pipe blocks until a writer sends
            // data, which keeps the copy running while the test cancels it.
            new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
            SelectionCanvas list = Phone.open(src, null);
            if (mode.equals("copy")) {
                Phone.selectEntry(list, "pipe");
                main.commandAction(Main.copy, list);
                main.commandAction(Main.paste, Phone.open(dst, null));
            } else {
                mark(list, "keep/", "pipe"); // the pipe, marked last, is moved first
                main.commandAction(Main.cut, list);
                main.commandAction(Main.remove, Phone.open(dst, null));
            }
            try (java.io.FileOutputStream writer = new java.io.FileOutputStream(pipe)) {
                writer.write(1);
                // Key -7 on the progress screen cancels while the pipe is still open.
                Phone.waitFor(FileCopyTask.CopyProgress.class).keyPressed(-7);
            }
            // After a cancel, listCut is false and the files list is shown, in both modes.
            Phone.waitUntil(mode + " ended", () -> !main.listCut && Phone.current() == main.filesList);
            assertTrue(pipe.exists() && new File(src, "keep/after.txt").exists());
            pipe.delete();
            // A partial copy left in dst is removed before the next round.
            new File(dst, "pipe").delete();
        }
    }

    @Test
    public void deletesAFileAFolderTreeAndThreeMarkedEntriesAfterConfirmation() throws Exception {
        Main main = Phone.start();
        File dir = Phone.folder(Phone.E, "delete");
        File file = write(dir, "f.txt", 1);
        write(dir, "tree/a/b.txt", 1);
        // A dot-file in the tree checks that deletion also removes hidden entries.
        write(dir, "tree/a/.hidden", 1);
        write(dir, "x1.txt", 1);
        write(dir, "x2.txt", 1);
        write(dir, "xdir/x3.txt", 1);

        SelectionCanvas list = Phone.open(dir, null);
        mark(list, "x1.txt", "x2.txt");
        main.commandAction(Main.delete, list);
        // Key -7 declines; the files list returns to the same folder and nothing is deleted.
        Phone.waitFor(DeleteConfirmation.class).keyPressed(-7);
        assertEquals("/E:/delete/", Phone.field(main.filesList, SelectionCanvas.class, "title"));
        main.commandAction(Main.delete, Phone.open(dir, "f.txt"));
        Phone.waitFor(DeleteConfirmation.class).keyPressed(-5);
        assertFalse(file.exists());
        assertTrue(new File(dir, "x1.txt").exists());
        main.commandAction(Main.delete, Phone.open(dir, "tree/"));
        Phone.waitFor(DeleteConfirmation.class).keyPressed(-5);
        // The whole tree, with its hidden file, is removed.
        assertFalse(new File(dir, "tree").exists());

        list = Phone.open(dir, null);
        mark(list, "x1.txt", "x2.txt", "xdir/");
        main.commandAction(Main.delete, list);
        Phone.waitFor(DeleteConfirmation.class).keyPressed(-5);
        // Batch deletion of two files and a folder leaves the folder empty.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void propertiesShowFileAndFolderAndWriteAttributesBack() throws Exception {
        Main main = Phone.start();
        File dir = Phone.folder(Phone.E, "props");
        File file = write(dir, "p.bin", 4096);
        write(dir, "sub/q.bin", 2048);

        main.commandAction(Main.pereference, Phone.open(dir, "p.bin"));
        Form form = Phone.waitFor(Form.class);
        // 4096 bytes are shown as 4.0 with the kilobyte unit.
        assertEquals("4.0 кб", ((StringItem) form.get(0)).getText());
        ChoiceGroup attributes = (ChoiceGroup) form.get(2);
        // Attribute 1 is set for this writable file; clearing it and confirming removes the
        // owner's write permission.
        assertTrue(attributes.isSelected(1));
        attributes.setSelectedIndex(1, false);
        main.fileOperations.commandAction(command("okCommand"), form);
        assertFalse(Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OWNER_WRITE));

        main.commandAction(Main.pereference, Phone.open(dir, "sub/"));
        Phone.waitUntil("folder properties", () -> Phone.current() instanceof Form && Phone.current() != form);
        Form folder = (Form) Phone.current();
        assertEquals("Размер папки: ", ((StringItem) folder.get(3)).getLabel());
        // The folder size counts the 2048 bytes in sub/q.bin.
        assertEquals("2.0 кб", ((StringItem) folder.get(3)).getText());
    }

    @Test
    public void cutsAByteRangeIntoAFileInThePathChosen() throws Exception {
        Main main = Phone.start();
        File dir = Phone.folder(Phone.E, "cutsrc");
        File target = Phone.folder(Phone.E, "cutdst");
        File source = write(dir, "data.bin", 30000);
        main.commandAction(Main.recut, Phone.open(dir, "data.bin"));
        FileCutter cutter = main.fileCutter;
        Phone.waitShown(cutter.cutForm);
        cutter.commandAction(cutter.selectPathCommand, cutter.selectPathItem);
        // The path is picked through savethis in the chosen folder and is stored without a leading
        // slash.
        main.commandAction(Main.savethis, Phone.open(target, null));
        Phone.waitShown(cutter.cutForm);
        assertEquals("E:/cutdst/", cutter.pathField.getString());
        // Start and end are in kilobytes: 2 to 12 means bytes 2048 to 12288, which is 10240 bytes.
        cutter.startField.setString("2");
        cutter.endField.setString("12");
        cutter.nameField.setString("part.bin");
        cutter.commandAction(cutter.startCommand, cutter.cutForm);
        File part = new File(target, "part.bin");
        Phone.waitUntil("range written", () -> part.length() == 10240);
        byte[] all = Files.readAllBytes(source.toPath());
        assertArrayEquals(java.util.Arrays.copyOfRange(all, 2048, 12288), Files.readAllBytes(part.toPath()));
        Phone.waitShown(main.filesList);
        // An end of 1000 KB lies past the 30000-byte file, so the cut stops at the end: 30000 -
        // 2048 = 27952 bytes.
        cutter.endField.setString("1000");
        cutter.nameField.setString("tail.bin");
        cutter.commandAction(cutter.startCommand, cutter.cutForm);
        File tail = new File(target, "tail.bin");
        Phone.waitUntil("tail written", () -> tail.length() == 30000 - 2048);
        assertArrayEquals(java.util.Arrays.copyOfRange(all, 2048, 30000), Files.readAllBytes(tail.toPath()));
    }

    /** The y of a files-list row: a 14-pixel title, then rows of 24. */
    private static int row(int index) {
        // The result is the middle of a row: row(0) is 26 and row(1) is 50.
        return 26 + 24 * index;
    }

    @Test
    public void listTapsMarkMoveAndOpenOnceAndCloseIconsKeepTheProgram() throws Exception {
        Main main = Phone.start();
        File dir = Phone.folder(Phone.E, "taps");
        write(dir, "sub/b.txt", 1);
        write(dir, "sub/c.txt", 1);
        write(dir, "d.txt", 1);
        SelectionCanvas list = Phone.open(dir, null);
        // A tap below the last entry leaves the selection at 0.
        Phone.tap(80, 180); // below the last entry
        assertEquals(0, list.getSelectedIndex());
        // Dragging up on a list shorter than the screen does not scroll.
        Phone.drag(80, 150, 80, 60); // up on a list shorter than the screen
        assertEquals(0, Phone.field(list, SelectionCanvas.class, "scrollOffset"));

        main.commandAction(Main.delete, Phone.open(dir, "d.txt"));
        // Closing the question shows the list again, leaves the file and keeps the program
        // running.
        Phone.tap(Phone.waitFor(DeleteConfirmation.class).getWidth() - 2, 2); // the question's close icon
        Phone.waitShown(main.filesList);
        assertTrue(new File(dir, "d.txt").exists() && MIDletBridge.getCurrentMIDlet() == main);

        Phone.selectEntry(list, "sub/");
        // The pause keeps earlier taps from pairing with these. Two taps on the selected row open
        // it once, and the new folder starts with nothing marked and entry 0 selected.
        Thread.sleep(2000);
        Phone.tap(60, row(list.getSelectedIndex()));
        Phone.tap(60, row(list.getSelectedIndex()));
        Phone.waitUntil("sub opened", () -> main.currentURL().endsWith("/taps/sub/"));
        assertEquals(0, list.getSelectedCount());
        assertEquals(0, list.getSelectedIndex());
        Phone.tap(170, 214); // Назад
        Phone.waitUntil("back", () -> main.currentURL().equals("file:///E:/taps/"));

        Thread.sleep(2000);
        Phone.tap(60, row(1));
        Thread.sleep(1300); // a double tap two seconds after the first tap, within two of the latest
        // Row 0 is the parent link, so the double tap opens E:.
        Phone.tap(60, row(0));
        Phone.tap(60, row(0));
        Phone.waitUntil("parent opened", () -> main.currentURL().equals("file:///E:/"));
    }

    @Test
    public void dragsScrollByTheRowsDraggedAndGoBackOnce() throws Exception {
        Main main = Phone.start();
        File dir = Phone.folder(Phone.E, "drags");
        for (int i = 0; i < 21; i++) {
            write(dir, "n" + i + ".txt", 1);
        }
        write(dir, "a/b/c.txt", 1);
        SelectionCanvas list = Phone.open(dir, null);
        // A drag 96 pixels up moves 4 rows of 24, so scrollOffset becomes 4.
        Phone.drag(88, 200, 88, 104);
        assertEquals(4, Phone.field(list, SelectionCanvas.class, "scrollOffset"));
        Phone.tap(10, 214); // Меню
        // The y falls 5 pixels into the popup row of the copy command.
        int y = list.popupY + (Integer) Phone.field(list, SelectionCanvas.class, "popupRowHeight")
                * ((java.util.Vector<?>) Phone.field(list, SelectionCanvas.class, "commands")).indexOf(Main.copy) + 5;
        Phone.tap(40, y);
        Phone.tap(40, y); // Копировать, chosen by touch
        // Choosing copy by touch leaves no entry marked.
        assertEquals(0, list.getSelectedCount());
        Phone.open(new File(dir, "a/b"), null);
        // A drag that ends on the back key goes up exactly one folder, from a/b to a.
        Phone.drag(160, 210, 172, 216); // into Назад
        assertEquals("file:///E:/drags/a/", main.currentURL());
    }

    @Test
    public void picturesBecomeTheWallpaperFile() throws Exception {
        Main main = Phone.start();
        File dir = Phone.folder(Phone.E, "wall.d");
        File picture = write(dir, "w.png", 300);
        File old = write(new File(Phone.C, "Settings"), "UserWP_1.jpg", 10);
        main.commandAction(Main.backgroundImage, Phone.open(dir, "w.png"));
        File wallpaper = new File(Phone.C, "Settings/UserWP_1.png");
        Phone.waitUntil("wallpaper", () -> wallpaper.length() == 300);
        // The wallpaper takes the picture's extension and its bytes, and the earlier jpg wallpaper
        // is removed.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(wallpaper.toPath()));
        assertFalse(old.exists());
        Phone.waitShown(main.filesList);
    }
}
