/*
 * Drives the file manager end to end on an emulated phone. Each test starts it with Phone.start,
 * writes pictures or HTML files into a folder on a phone root, and opens them from the file list.
 * It then acts as a user would, with key codes, taps and drags. Results are read from the screen
 * now shown and from private fields through Phone.field, so renaming such a field breaks these
 * tests only at run time. Covered are the picture viewer, the HTML reader's links, history and
 * paging, the settings panel's record store, and the about screen.
 */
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
import org.microemu.MIDletBridge;

public class ViewersTest {

    /**
     * Writes an RGB picture of the given size with all pixels black; only its width and height
     * matter to the tests.
     */
    private static void png(File file, int width, int height) throws Exception {
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
    }

    private static String caption(ImageViewCanvas view) throws Exception {
        return (String) Phone.field(view, ImageViewCanvas.class, "caption");
    }

    /** Waits for the page to be shown and parsed up to the given text. */
    private static PageCanvas page(String title, String text) throws Exception {
        // Both conditions are needed: the title tells which page is current, and the static page
        // text tells that parsing has reached the given words on it.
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
        // Whatever key 54 does to the view, key -2 must show the folder's next entry with offsetX
        // back at 0, and key -1 must return to the first picture.
        view.keyPressed(54);
        view.keyPressed(-2);
        assertEquals(list.getEntryText(2), caption(view));
        assertEquals(0, Phone.field(view, ImageViewCanvas.class, "offsetX"));
        view.keyPressed(-1);
        assertEquals(first, caption(view));
        view.keyPressed(35);
        Phone.waitShown(main.filesList);
        // Rows are taken as 24 pixels tall below a 26-pixel top, so with entry 1 selected both
        // taps land at y 50. Two taps on one row open the entry, as the select command did above.
        Phone.tap(60, 26 + 24 * list.getSelectedIndex()); // opened by touch: a double tap on its row
        Phone.tap(60, 26 + 24 * list.getSelectedIndex());
        Phone.waitUntil("picture again", () -> Phone.current() instanceof ImageViewCanvas && Phone.current() != view);
        ImageViewCanvas again = (ImageViewCanvas) Phone.current();
        assertEquals("0 0", Phone.field(again, ImageViewCanvas.class, "offsetX") + " " + Phone.field(again, ImageViewCanvas.class, "offsetY"));
        // Dragging from 88,110 to 108,120 moves the pointer 20 right and 10 down. The offset
        // follows it exactly, giving 20 10.
        Phone.drag(88, 110, 108, 120);
        assertEquals("20 10", Phone.field(again, ImageViewCanvas.class, "offsetX") + " " + Phone.field(again, ImageViewCanvas.class, "offsetY"));
        // Closing the viewer goes back to the file list and must leave the program's own MIDlet
        // current, which the last check shows.
        Phone.tap(view.getWidth() - 2, 2); // the close icon
        Phone.waitShown(main.filesList);
        assertTrue(MIDletBridge.getCurrentMIDlet() == main);
    }

    @Test
    public void htmlPagesShowTextFollowLinksAndClose() throws Exception {
        Main main = Phone.start();
        File dir = Phone.folder(Phone.C, "site");
        png(new File(dir, "pic.png"), 40, 30);
        new File(dir, "sub").mkdir();
        Files.write(new File(dir, "sub/index.htm").toPath(), "<title>Sub</title>Index <a href=\"../b.htm\">Up</a>".getBytes());
        Files.write(new File(dir, "a.htm").toPath(), ("<html><title>Page A</title><h1>Head</h1>One<br>Two &lt;b&gt;"
                + "<ul><li>Item</li></ul><a href=\"b.htm\">To B</a> <a href=\"sub/\">Folder</a> <a href=\"pic.png\">Pic</a>").getBytes());
        StringBuilder b = new StringBuilder("<title>Page B</title>");
        for (int i = 0; i < 60; i++) {
            b.append("Row ").append(i).append("<br>");
        }
        Files.write(new File(dir, "b.htm").toPath(), b.toString().getBytes());

        main.commandAction(SelectionCanvas.selectCommand, Phone.open(dir, "a.htm"));
        PageCanvas a = page("Page A", "Pic ");
        // The title is kept out of the body text. The h1 and br tags start new lines, &lt; and
        // &gt; become angle brackets, and the list item gets a bullet character.
        assertTrue(PageCanvas.getPageText().startsWith("\nHeadOne\nTwo <b>\u25cfItem\nTo B"));
        // links maps an Integer, counted from 1 in page order, to an Object[]. Element 0 is the
        // label, and elements 2 and 3 are the x and y of the link's box; entry 1 here is To B.
        Object[] link = (Object[]) ((java.util.Hashtable<?, ?>) Phone.field(a, PageCanvas.class, "links")).get(1);
        Phone.tap((Integer) link[2] + 2, (Integer) link[3] + 5); // below the link's top row
        PageCanvas pageB = page("Page B", "Row 0");
        assertTrue(PageCanvas.getPageText().startsWith("Row 0\n"));
        // Key -6 goes to the file list while the page stays alive. The webReader menu element then
        // shows that same PageCanvas again.
        pageB.keyPressed(-6);
        Phone.waitShown(main.filesList);
        main.commandElementSelected(Main.webReader);
        Phone.waitShown(pageB);
        // The page's command object is the HtmlReader holding the history: its right button goes
        // back to Page A, and its left button forward again to Page B.
        HtmlReader reader = (HtmlReader) pageB.commands;
        reader.onButton((TouchButton) Phone.field(reader, HtmlReader.class, "rightButton")); // back
        a = page("Page A", "Pic ");
        ((HtmlReader) a.commands).onButton((TouchButton) Phone.field(a.commands, HtmlReader.class, "leftButton"));
        page("Page B", "Row 0");
        Phone.tap(a.getWidth() - 2, 2); // the close icon
        Phone.waitShown(main.filesList);
        assertTrue(MIDletBridge.getCurrentMIDlet() == main);

        main.commandAction(SelectionCanvas.selectCommand, Phone.open(dir, "a.htm"));
        a = page("Page A", "Pic ");
        // Each key -4 moves the link focus on by one, starting before the first link, and -5
        // follows the focused link. Two presses pick Folder, whose sub/ target opens
        // sub/index.htm.
        a.keyPressed(-4);
        a.keyPressed(-4);
        a.keyPressed(-5);
        PageCanvas sub = page("Sub", "Up");
        sub.keyPressed(-4);
        sub.keyPressed(-5);
        page("Page B", "Row 0").keyPressed(35);
        Phone.waitShown(main.filesList);

        main.commandAction(SelectionCanvas.selectCommand, Phone.open(dir, "a.htm"));
        a = page("Page A", "Pic ");
        // Three presses focus the Pic link, which opens the picture viewer. Key -7 there returns
        // to the same page object a.
        for (int i = 0; i < 3; i++) {
            a.keyPressed(-4);
        }
        a.keyPressed(-5);
        Phone.waitFor(ImageViewCanvas.class).keyPressed(-7);
        Phone.waitShown(a);

        // a tap where two links' boxes meet follows one of them
        Files.write(new File(dir, "two.htm").toPath(), "<h1>Site A</h1><a href=sub/index.htm>BBBBBBBB</a><br><a href=a.htm>CCCCCCCC</a>".getBytes());
        main.commandAction(SelectionCanvas.selectCommand, Phone.open(dir, "two.htm"));
        // With no title element, the page takes its file name as its title.
        PageCanvas two = page("two.htm", "CCCCCCCC");
        // The tap is at the top y of link 2, where link 1's box also reaches. The test expects
        // link 1, sub/index.htm, to be followed.
        Phone.tap(40, (Integer) ((Object[]) ((java.util.Hashtable<?, ?>) Phone.field(two, PageCanvas.class, "links")).get(2))[3]);
        page("Sub", "Up");
        Phone.tap(two.getWidth() - 2, 2); // the close icon
        Phone.waitShown(main.filesList);
    }

    @Test
    public void htmlTagsNamedLikeLinksNestedLabelsAndPicturesThatStartTheNextPage() throws Exception {
        Main main = Phone.start();
        File dir = Phone.folder(Phone.C, "tags");
        // The abbr tag starts with the letter a, as a link tag does, yet its content must show as
        // plain text. The only link, entry 1, takes its label from the bold text nested in it.
        Files.write(new File(dir, "c.htm").toPath(), "<title>Tags</title><abbr>ab</abbr> text <a href=\"b.htm\"><b>Bold</b></a> end".getBytes());
        main.commandAction(SelectionCanvas.selectCommand, Phone.open(dir, "c.htm"));
        PageCanvas page = page("Tags", "end");
        assertTrue(PageCanvas.getPageText().startsWith("ab text Bold"));
        assertEquals("Bold", ((Object[]) ((java.util.Hashtable<?, ?>) Phone.field(page, PageCanvas.class, "links")).get(1))[0]);
        page.keyPressed(-7);

        png(new File(dir, "tall.png"), 100, 150);
        StringBuilder html = new StringBuilder("<title>Tall</title>");
        for (int i = 0; i < 10; i++) {
            html.append("Row ").append(i).append("<br>");
        }
        html.append("<img src=\"tall.png\">After");
        Files.write(new File(dir, "tall.htm").toPath(), html.toString().getBytes());
        main.commandAction(SelectionCanvas.selectCommand, Phone.open(dir, "tall.htm"));
        page = page("Tall", "Row " + (10 - 1));
        Phone.waitUntil("first page", () -> PageCanvas.pageFull);
        page.keyPressed(-2);
        // offsetStack holds where each page starts in the source. After key -2 its top must equal
        // the index of the img tag, so the second page begins with the picture.
        assertEquals((long) html.indexOf("<img"), ((java.util.Stack<?>) Phone.field(page.commands, HtmlReader.class, "offsetStack")).peek());
        assertTrue((Integer) Phone.field(page, PageCanvas.class, "cursorY") > 150); // below the picture
        page.keyPressed(-7);
    }

    @Test
    public void longHtmlPagesLoseNoTextForwardAndBack() throws Exception {
        Main main = Phone.start();
        File dir = Phone.folder(Phone.C, "long");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            text.append("word").append(i).append(' ');
        }
        Files.write(new File(dir, "long.htm").toPath(), ("<title>Long</title>" + text).getBytes());
        main.commandAction(SelectionCanvas.selectCommand, Phone.open(dir, "long.htm"));
        PageCanvas page = page("Long", "word0 ");
        Phone.waitUntil("first page", () -> PageCanvas.pageFull);
        java.util.List<String> pages = new java.util.ArrayList<>();
        // Each page's text is kept before key -2 moves on. The loop stops when the reader reports
        // endOfFile, and the page shown then is added after the loop.
        do {
            pages.add(PageCanvas.getPageText());
            page.keyPressed(-2);
        } while (!(Boolean) Phone.field(page.commands, HtmlReader.class, "endOfFile"));
        pages.add(PageCanvas.getPageText());
        assertTrue(pages.size() > 2);
        // Joining the pages and removing the line breaks that layout added must give back the
        // exact source, so no word is dropped or shown twice at a page boundary.
        assertEquals(text.toString(), String.join("", pages).replace("\n", ""));
        // The last page is already shown, so going back starts at index size-2, and each key -1
        // must restore the text recorded for that page.
        for (int i = pages.size() - 2; i >= 0; i--) {
            page.keyPressed(-1);
            assertEquals(pages.get(i), PageCanvas.getPageText());
        }
        page.keyPressed(-7);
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
        // Choosing size 0 stores byte 0 in record 1 of the setting store. loadIconSetting maps it
        // back to /16x16/, replacing the /24x24/ set just before.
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
