/*
 * Builds zip archives in an emulated phone folder with the JDK's ZipOutputStream and opens each
 * one from the file list. The tests then check the program's extraction: every written file must
 * match its original byte for byte, or a damaged archive must end the run marked as failed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ZipTest {

    private static byte[] text(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; out.size() < size; i++) {
            byte[] line = ("line " + i + " of compressible text, " + (i % 7) + "\n").getBytes();
            out.write(line, 0, Math.min(line.length, size - out.size()));
        }
        return out.toByteArray();
    }

    private static void add(ZipOutputStream zip, String name, byte[] data, boolean stored) throws Exception {
        ZipEntry entry = new ZipEntry(name);
        // ZipOutputStream needs the size and CRC-32 of a STORED entry before putNextEntry.
        // Deflated entries get these values written after their data instead.
        if (stored) {
            CRC32 crc = new CRC32();
            crc.update(data);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            entry.setCrc(crc.getValue());
        }
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    private static ZipExtractor openArchive(Main main, File dir, String name) throws Exception {
        SelectionCanvas list = Phone.open(dir, name);
        main.commandAction(SelectionCanvas.selectCommand, list);
        ZipProgressCanvas canvas = Phone.waitFor(ZipProgressCanvas.class);
        ZipExtractor extractor = (ZipExtractor) Phone.field(canvas, ZipProgressCanvas.class, "extractor");
        // After key -5 the tests only wait, so the extractor is returned for them to poll its
        // fields.
        canvas.keyPressed(-5);
        return extractor;
    }

    @Test
    public void extractsStoredAndDeflatedEntriesIntoFolderNamedAfterArchive() throws Exception {
        Main main = Phone.start();
        File dir = Phone.folder(Phone.E, "zip");
        byte[] random = new byte[150000];
        new Random(1).nextBytes(random);
        // Random bytes barely shrink under deflate while the text does, so both kinds of deflated
        // data are covered. The set also has a five-byte entry, a stored entry at index 3 and the
        // empty directory entry a/.
        byte[][] contents = {text(120000), random, text(5), "stored entry".getBytes(), text(33000)};
        String[] names = {"big.txt", "a/b/random.bin", "a/tiny.txt", "a/stored.txt", "c/mid.txt"};
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "pack.zip")))) {
            zip.putNextEntry(new ZipEntry("a/"));
            for (int i = 0; i < names.length; i++) {
                add(zip, names[i], contents[i], i == 3);
            }
        }
        openArchive(main, dir, "pack.zip");
        // pack.zip is extracted into pack/ beside it, and the list then shows that folder.
        Phone.waitUntil("extracted folder shown", () -> main.filesList.getEntryCount() > 0
                && main.currentURL().equals("file:///E:/zip/pack/"));
        for (int i = 0; i < names.length; i++) {
            assertArrayEquals(names[i], contents[i], Files.readAllBytes(new File(dir, "pack/" + names[i]).toPath()));
        }
    }

    @Test
    public void extractsEveryEntryOfACentralDirectoryOver32Kilobytes() throws Exception {
        Main main = Phone.start();
        File dir = Phone.folder(Phone.E, "zipmany");
        // Each central directory record is 46 bytes plus its name, here 95 to 97 characters. So
        // 300 entries take about 43 KB, past 32 KB.
        String pad = new String(new char[90]).replace('\0', 'n');
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "many.zip")))) {
            for (int i = 0; i < 300; i++) {
                add(zip, pad + i + ".txt", text(i + 1), false);
            }
        }
        openArchive(main, dir, "many.zip");
        Phone.waitUntil("extracted folder shown", () -> main.filesList.getEntryCount() > 0
                && main.currentURL().equals("file:///E:/zipmany/many/"));
        assertArrayEquals(text(300), Files.readAllBytes(new File(dir, "many/" + pad + "299.txt").toPath()));
    }

    @Test
    public void damagedDeflateDataEndsInFailure() throws Exception {
        Main main = Phone.start();
        File dir = Phone.folder(Phone.E, "zipbad");
        File file = new File(dir, "bad.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            add(zip, "x.txt", text(20000), false);
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        // A local header is 30 bytes plus the name, with no extra field written here, so offset 35
        // is the first byte of deflated data.
        bytes[30 + "x.txt".length()] = (byte) 0xFF; // first deflate block: reserved type 3
        Files.write(file.toPath(), bytes);
        ZipExtractor extractor = openArchive(main, dir, "bad.zip");
        // zipUrl is cleared when the run ends. failed must then be set, and the progress canvas
        // stays on screen.
        Phone.waitUntil("extraction ends", () -> extractor.zipUrl == null);
        assertTrue(extractor.failed);
        assertEquals(ZipProgressCanvas.class, Phone.current().getClass());
    }
}
