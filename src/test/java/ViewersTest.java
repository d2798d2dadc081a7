import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ViewersTest {

    private static void png(File file, int width, int height) throws Exception {
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
    }

    private static String caption(ImageViewCanvas view) throws Exception {
        return (String) Phone.field(view, ImageViewCanvas.class, "caption");
    }

    /** Waits for the page to be shown and parsed up to the given text. */
    private static PageCanvas page(String title, String text) throws Exception {
        Phone.waitUntil("page " + title, () -> Phone.current() instanceof PageCanvas
                && title.equals(((PageCanvas) Phone.current()).title) && PageCanvas.getPageText().contains(text));
        return (PageCanvas) Phone.current();
    }

    @Test
    public void picturesShowWalkTheFolderAndReturnToTheList() throws Exception {
        Main main = Phone.start();
        File dir = Phone.folder(Phone.E, "pictures");
        png(new File(dir, "one.png"), 30, 20);
        png(new File(dir, "two.png"), 20, 30);
        SelectionCanvas list = Phone.open(dir, null);
        String first = list.getEntryText(1);
        Phone.selectEntry(list, first);
        main.commandAction(SelectionCanvas.selectCommand, list);
        ImageViewCanvas view = Phone.waitFor(ImageViewCanvas.class);
        Phone.waitUntil("picture", () -> first.equals(caption(view)));
        view.keyPressed(-2);
        assertEquals(list.getEntryText(2), caption(view));
        view.keyPressed(-1);
        assertEquals(first, caption(view));
        view.keyPressed(35);
        Phone.waitShown(main.filesList);
    }

    @Test
    public void htmlPagesShowTextFollowLinksAndClose() throws Exception {
        Main main = Phone.start();
        File dir = Phone.folder(Phone.C, "site");
        png(new File(dir, "pic.png"), 40, 30);
        new File(dir, "sub").mkdir();
        Files.write(new File(dir, "sub/index.htm").toPath(), "<title>Sub</title>Index".getBytes());
        Files.write(new File(dir, "a.htm").toPath(), ("<html><title>Page A</title><h1>Head</h1>One<br>Two &lt;b&gt;"
                + "<ul><li>Item</li></ul><a href=\"b.htm\">To B</a> <a href=\"sub/\">Folder</a> <a href=\"pic.png\">Pic</a>").getBytes());
        StringBuilder b = new StringBuilder("<title>Page B</title>");
        for (int i = 0; i < 60; i++) {
            b.append("Row ").append(i).append("<br>");
        }
        Files.write(new File(dir, "b.htm").toPath(), b.toString().getBytes());

        main.commandAction(SelectionCanvas.selectCommand, Phone.open(dir, "a.htm"));
        PageCanvas a = page("Page A", "Pic ");
        assertTrue(PageCanvas.getPageText().startsWith("\nHeadOne\nTwo <b>\u25cfItem\nTo B"));
        a.keyPressed(-4);
        a.keyPressed(-5);
        PageCanvas pageB = page("Page B", "Row 0");
        assertTrue(PageCanvas.getPageText().startsWith("Row 0\n"));
        pageB.keyPressed(-2);
        Phone.waitUntil("next page", () -> !PageCanvas.getPageText().contains("Row 0\n"));
        pageB.keyPressed(-1);
        Phone.waitUntil("previous page", () -> PageCanvas.getPageText().contains("Row 0\n"));
        pageB.keyPressed(-7);
        Phone.waitShown(main.filesList);

        main.commandAction(SelectionCanvas.selectCommand, Phone.open(dir, "a.htm"));
        a = page("Page A", "Pic ");
        a.keyPressed(-4);
        a.keyPressed(-4);
        a.keyPressed(-5);
        page("Sub", "Index").keyPressed(35);
        Phone.waitShown(main.filesList);

        main.commandAction(SelectionCanvas.selectCommand, Phone.open(dir, "a.htm"));
        a = page("Page A", "Pic ");
        for (int i = 0; i < 3; i++) {
            a.keyPressed(-4);
        }
        a.keyPressed(-5);
        Phone.waitFor(ImageViewCanvas.class).keyPressed(-7);
        Phone.waitShown(a);
    }

    @Test
    public void managementPanelStoresTheIconSizeAndShowsDeviceInformation() throws Exception {
        Main main = Phone.start();
        main.displayRoots();
        SelectionCanvas roots = main.rootList;
        Phone.waitShown(roots);
        Phone.selectEntry(roots, Main.MANAGEMENT_PANEL);
        main.commandAction(SelectionCanvas.selectCommand, roots);
        List panel = Phone.waitFor(List.class);
        panel.setSelectedIndex(0, true);
        javax.microedition.lcdui.CommandListener settings = (javax.microedition.lcdui.CommandListener)
                Phone.field(panel, javax.microedition.lcdui.Displayable.class, "listener");
        settings.commandAction(List.SELECT_COMMAND, panel);
        Phone.waitUntil("icon sizes", () -> Phone.current() instanceof List && Phone.current() != panel);
        List sizes = (List) Phone.current();
        sizes.setSelectedIndex(0, true);
        settings.commandAction(List.SELECT_COMMAND, sizes);
        RecordStore store = RecordStore.openRecordStore("setting", false);
        assertEquals(0, store.getRecord(1)[0]);
        store.closeRecordStore();
        Main.imageDir = "/24x24/";
        SettingsScreen.loadIconSetting();
        assertEquals("/16x16/", Main.imageDir);
        sizes.setSelectedIndex(1, true);
        settings.commandAction(List.SELECT_COMMAND, sizes);

        panel.setSelectedIndex(1, true);
        settings.commandAction(List.SELECT_COMMAND, panel);
        Phone.waitUntil("information", () -> Phone.current() instanceof Form);
        assertTrue(((StringItem) ((Form) Phone.current()).get(0)).getText().startsWith("Устройство: "));
    }

    @Test
    public void aboutShowsTheAboutText() throws Exception {
        Main main = Phone.start();
        main.displayRoots();
        Phone.waitShown(main.rootList);
        Phone.selectEntry(main.rootList, "О программе");
        main.commandAction(SelectionCanvas.selectCommand, main.rootList);
        Form about = Phone.waitFor(Form.class);
        assertTrue(((StringItem) about.get(0)).getText().startsWith("Файловый менеджер"));
    }
}
