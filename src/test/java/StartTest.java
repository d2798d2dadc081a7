import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsRootsAndOpensARootFolder() throws Exception {
        Main main = Phone.start();
        File dir = Phone.folder(Phone.C, "start");
        new File(dir, "sub").mkdir();
        Files.write(new File(dir, "b.txt").toPath(), "b".getBytes());
        main.displayRoots();
        SelectionCanvas roots = main.rootList;
        Phone.waitShown(roots);
        assertEquals("C:/", roots.getEntryText(0));
        assertEquals("E:/", roots.getEntryText(1));
        assertEquals(Main.MANAGEMENT_PANEL, roots.getEntryText(2));
        roots.keyPressed(-3); // Left and Right with an empty bottom bar do nothing
        roots.keyPressed(-4);
        roots.keyPressed(-6); // the roots' only command is a soft key: no menu opens for fire
        roots.keyPressed(-5);

        main.commandAction(SelectionCanvas.selectCommand, roots);
        SelectionCanvas files = main.filesList;
        Phone.waitShown(files);
        Phone.selectEntry(files, "start/");
        main.commandAction(SelectionCanvas.selectCommand, files);
        assertEquals("...", files.getEntryText(0));
        assertEquals("sub/", files.getEntryText(1));
        assertEquals("b.txt", files.getEntryText(2));

        // closing the highlighted second link leaves the highlight on the link that remains
        ScreenImage first = new ScreenImage(roots, Main.filesong), second = new ScreenImage(files, Main.filetxt);
        files.addBottomItem(first);
        files.addBottomItem(second);
        files.keyPressed(-4);
        files.removeBottomItem(second);
        files.keyPressed(-4);
        files.keyPressed(-7);
        Phone.waitShown(roots);
        files.removeBottomItem(first);
    }
}
