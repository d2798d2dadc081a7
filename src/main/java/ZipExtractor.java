/*
 * Extracts a ZIP archive into a folder named after it, beside the archive. The constructor shows a
 * confirm prompt on a ZipProgressCanvas, whose key handler calls start to run the work on a new
 * thread or sets aborted to stop it. openArchive reads the trailing end record and the central
 * directory into centralDir and the index centralDirOffsets. unzipAll then walks that index and,
 * for each file entry, makes the path with createFile and copies or inflates the data with
 * extractEntry. failed and aborted are shared by the canvas and the worker thread and decide what
 * run shows when the work ends.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;

public final class ZipExtractor implements Runnable {

    public FileConnection currentFile;
    public byte[] fileData;
    /**
     * Slot 0 holds the entry count; slots 1 to n hold each entry's byte offset within centralDir.
     */
    public int[] centralDirOffsets;
    public byte[] centralDir;
    public byte[] buffer;
    public byte[] localHeader;
    public String zipUrl;
    /**
     * Cycles from 0 to 8 across all entries and is passed to drawProgress with 8, so it is not
     * tied to any entry's size.
     */
    public int blockCounter;
    public boolean aborted;
    public boolean failed = false;
    public ZipProgressCanvas progressScreen;

    public ZipExtractor(String s) {
        zipUrl = s;
        progressScreen = new ZipProgressCanvas(this);
        progressScreen.drawText("Распаковать " + zipUrl.substring(zipUrl.lastIndexOf('/') + 1) + '?');
        progressScreen.drawOkButton();
        DisplayHelper.setScreen(progressScreen);
    }

    /**
     * Work buffers are allocated here and released at the end, so the memory is held only while
     * extracting.
     */
    public final void run() {
        buffer = new byte[0x8000];
        localHeader = new byte[30];
        aborted = false;
        failed = false;
        unzipAll(zipUrl);
        if (!aborted & !failed) {
            Main.getMain().displayFolder(zipUrl.substring(7, zipUrl.lastIndexOf('.')) + "/");
        } else if (failed) {
            // On failure the canvas keeps the error text; an aborted run shows nothing here
            // because the key handler has already left the screen.
            progressScreen.drawText("Ошибка!");
        }
        fileData = null;
        centralDirOffsets = null;
        centralDir = null;
        buffer = null;
        localHeader = null;
        zipUrl = null;
        System.gc();
        if (!failed)
            collectGarbage();
    }

    public static void collectGarbage() {
        System.gc();
    }

    /**
     * Does nothing once failed is set, so after a failed run the OK key no longer restarts
     * extraction.
     */
    public final void start() {
        if (!failed) {
            progressScreen.drawText("Распаковка...");
            new Thread(this).start();
        }
    }

    private void unzipAll(String archiveUrl) {
        OutputStream outfile;

        outfile = null;

        Inflater inflater = null;

        try {

            inflater = new Inflater(true);

        } catch (Exception ex) {
            failed = true;
            ex.printStackTrace();
            return;
        }
        StreamConnection streamConnection;
        if ((streamConnection = openArchive(archiveUrl)) == null) {
            failed = true;
            return;
        }


        // Create path with folder name same as archive
        String destPath = archiveUrl.substring(0, archiveUrl.length() - 4) + "/";

        try {
            currentFile = (FileConnection) Connector.open(destPath);

            if (!currentFile.exists()) {
                currentFile.mkdir();
            }
            currentFile.close();
        } catch (IOException ex) {
            failed = true;
            ex.printStackTrace();
            return;
        }

        // fileData is the output buffer handed to extractEntry for every entry.
        fileData = new byte[0x8000];
        inflater.init(0x8000);
        int filesIndex = 1;
        try {
            // Entries are visited in central directory order. The loop ends, rather than skipping,
            // at the first entry whose uncompressed size plus 10000 exceeds 0xffffff, that is
            // above 16767215 bytes, or once aborted is set.
            while ((filesIndex <= centralDirOffsets[0]) && !aborted && (0xffffff >= readInt(centralDir, centralDirOffsets[filesIndex] + 24) + 10000)) {
                int cdr;
                String fileName;
                int nameLength = readShort(centralDir, (cdr = centralDirOffsets[filesIndex]) + 28) & 0xffff;
                fileName = readString(centralDir, cdr + 46, nameLength);
                // Names ending in '/' are directory entries and get no file; createFile builds the
                // parent folders of files.
                if (!fileName.endsWith("/")) {
                    currentFile = createFile(destPath, fileName);
                    progressScreen.drawText("Распаковывается " + fileName);
                    // createFile returns null for a rejected or uncreatable path, and that entry
                    // is skipped.
                    if (currentFile != null) {
                        outfile = currentFile.openOutputStream();
                       
                        // A failure inside extractEntry sets failed, but the loop goes on with the
                        // next entry and run reports the error at the end.
                        extractEntry(streamConnection, centralDir, cdr, fileData, 0, outfile, inflater);
                        outfile.close();
                        currentFile.close();
                    }
                }
                filesIndex++;
            }
            streamConnection.close();
        } catch (IOException ex) {
            failed = true;
            ex.printStackTrace();
            System.out.println("Error unzip()");
        }
        inflater.end();
    }

    /**
     * From the central header, offset 42 is the local header's position, 20 the compressed size
     * and 24 the uncompressed size. Returns the bytes written, or 0 for an empty entry, an abort
     * or a failure.
     */
    private int extractEntry(StreamConnection streamConnection, byte[] centralDir, int centralFileHeader, byte[] outBuffer, int offset, OutputStream outputStream, Inflater inflater) {

        try {
            int bytesHandled = 0;
            int localFileHeader = readInt(centralDir, centralFileHeader + 42);
            int bytesLeft = readInt(centralDir, centralFileHeader + 20);
            int srcSize = readInt(centralDir, centralFileHeader + 24);
            if (srcSize == 0) {
                return 0;
            }
            // One inflater serves every entry, so it is reset before each.
            inflater.reset();
            InputStream inputStream = streamConnection.openInputStream();

            // The stream cannot seek back, so it is opened once to read the 30-byte local header
            // and again to skip that header plus its own name and extra field, whose lengths may
            // differ from the central copies.
            inputStream.skip(localFileHeader);
            inputStream.read(localHeader, 0, 30);
            inputStream.close();
            inputStream = streamConnection.openInputStream();

            // skip the local header, the file name and the extra field
            inputStream.skip(localFileHeader + 30 + (readShort(localHeader, 26) & 0xffff) + (readShort(localHeader, 28) & 0xffff));
            // Equal compressed and uncompressed sizes are taken as stored data and copied as they
            // are; any other entry is inflated.
            if (bytesLeft == srcSize) {
                while (true) {

                    // Reads at most what remains: a 70000-byte entry through the 32768-byte buffer
                    // is read as 32768, 32768 and 4464 when each read fills its request.
                    int bytesRead = inputStream.read(outBuffer, offset, Math.min(outBuffer.length - offset, srcSize - bytesHandled));
                    if (bytesRead < 0) {
                        break;
                    }
                    outputStream.write(outBuffer, offset, bytesRead);
                    bytesHandled += bytesRead;
                    if (++blockCounter > 8) {
                        blockCounter = 0;
                    }
                    progressScreen.drawProgress(8L, blockCounter);
                    // An abort returns at once; the loop in unzipAll then stops on aborted.
                    if (aborted) {
                        return 0;
                    }
                    if ((bytesRead <= 0) || (bytesHandled >= srcSize)) {
                        break;
                    }
                }
                inputStream.close();
                return bytesHandled;
            } else {
                try {
                    do {

                        // Feeds at most 32768 compressed bytes per pass, fewer for the tail, and a
                        // -1 from read becomes 0.
                        int chunk = Math.max(inputStream.read(buffer, 0, bytesLeft >= 0x8000 ? 0x8000 : bytesLeft), 0);
                        inflater.setInput(buffer, 0, chunk);
                        bytesLeft -= chunk;
                        int bytesRead;
                        do {

                            bytesRead = inflater.inflate(outBuffer, offset, outBuffer.length - offset);
                            outputStream.write(outBuffer, offset, bytesRead);
                            bytesHandled += bytesRead;
                            if (++blockCounter > 8) {
                                blockCounter = 0;
                            }
                            progressScreen.drawProgress(8L, blockCounter);
                            if (aborted) {
                                return 0;
                            }
                            // A completely filled output buffer means more output may be pending
                            // for the same input, so inflate is called again; a partial fill moves
                            // on to the next input.
                            if (bytesRead != outBuffer.length - offset) {
                                break;
                            }
                        } while (true);
                        // Ends once the written total reaches the uncompressed size or a pass
                        // produced nothing.
                        if ((bytesHandled >= srcSize) || (bytesRead == 0)) {
                            break;
                        }
                    } while (true);
                    inputStream.close();
                    return bytesHandled;
                } catch (InflateException ex) {
                    failed = true;
                    return 0;
                }
            }
        } catch (IOException ex) {
            failed = true;
            return 0;
        }
    }

    /**
     * Returns the connection with centralDir and centralDirOffsets filled, or null when the
     * archive cannot be opened or parsed; any exception, such as an index past a truncated
     * directory, also gives null.
     */
    private StreamConnection openArchive(String archiveUrl) {
        StreamConnection streamConnection;
        InputStream inputStream;
        try {
            streamConnection = (StreamConnection) Connector.open(archiveUrl);
            inputStream = streamConnection.openInputStream();
        } catch (IOException ex) {
            return null;
        }

        try {
            byte[] tmpBuffer = new byte[22];
            int l;
            // When available reports 0, the length is measured by skipping as far as possible, and
            // the stream is reopened to start again.
            if ((l = inputStream.available()) == 0) {
                if ((l = (int) inputStream.skip(0xfffffff)) > 0) {
                    inputStream.close();
                    inputStream = streamConnection.openInputStream();
                } else {
                    l = 0;
                }
            }
            // The end record is taken to be exactly the last 22 bytes, so an archive with a
            // trailing comment fails the signature check.
            if ((l -= 22) < 0) {
                return null;
            }
            inputStream.skip(l);
            inputStream.read(tmpBuffer, 0, 22);
            if (readInt(tmpBuffer, 0) != 101010256) {
                return null;
            }
            // In the end record, offset 16 gives where the central directory starts, 12 its size
            // and 8 the entry count.
            int centralDirStart = readInt(tmpBuffer, 16);
            inputStream.close();
            (inputStream = streamConnection.openInputStream()).skip(centralDirStart);
            centralDir = new byte[readInt(tmpBuffer, 12)];
            centralDirOffsets = new int[readShort(tmpBuffer, 8) + 1];
            inputStream.read(centralDir, 0, centralDir.length);

            int entryCount = 1;
            for (int entryOffset = 0, entry = 1; entry < centralDirOffsets.length; entry++) {
                // Each entry must start with the fixed header signature, or the whole archive is
                // rejected.
                if (readInt(centralDir, entryOffset) != 33639248) {
                    return null;
                }
                // The next entry lies past the 46-byte header and its name, extra field and
                // comment; a 9-byte name with neither of the others puts it 55 bytes on.
                centralDirOffsets[entryCount++] = entryOffset;
                // header, file name, extra field and file comment
                entryOffset += 46 + (readShort(centralDir, entryOffset + 28) & 0xffff)
                        + (readShort(centralDir, entryOffset + 30) & 0xffff)
                        + (readShort(centralDir, entryOffset + 32) & 0xffff);
            }
            // entryCount starts at 1, so the stored count is entryCount - 1.
            centralDirOffsets[0] = entryCount-1;
            inputStream.close();
            return streamConnection;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Creates each parent folder and then the file under destPath. For a/b/c.txt, indexOf returns
     * 1 then 3, so offset becomes 2 then 4 and the folders destPath + a/ and destPath + a/b/ are
     * made; the next search gives -1 + 1 = 0 and ends the loop. An existing file is reused, not
     * recreated.
     */
    private FileConnection createFile(String destPath, String filePath) {

        int offset = 0;

        if (!isRelativeInside(filePath)) {
            return null;
        }

        try {
            while ((offset = filePath.indexOf('/', offset) + 1) > 0) {
                currentFile = (FileConnection) Connector.open(destPath + filePath.substring(0, offset));
                if (!currentFile.exists()) {
                    currentFile.mkdir();
                }
                currentFile.close();
            }

            currentFile = (FileConnection) Connector.open(destPath + filePath);
            if (!currentFile.exists()) {
                currentFile.create();
            }
        } catch (IOException ex) {
            return null;
        }
        return currentFile;
    }

    /**
     * Rejects a leading / or \ and any segment, split on either slash, that lowercases to ..,
     * %2e., .%2e or %2e%2e; a/../b and a\%2E%2e\b fail, while a/b..c passes.
     */
    private static boolean isRelativeInside(String filePath) {
        if (filePath.startsWith("/") || filePath.startsWith("\\")) {
            return false;
        }
        int start = 0;
        int length = filePath.length();
        // i runs one past the end so the last segment is checked too.
        for (int i = 0; i <= length; i++) {
            if (i == length || filePath.charAt(i) == '/' || filePath.charAt(i) == '\\') {
                String segment = filePath.substring(start, i).toLowerCase();
                if (segment.equals("..") || segment.equals("%2e.") || segment.equals(".%2e") || segment.equals("%2e%2e")) {
                    return false;
                }
                start = i + 1;
            }
        }
        return true;
    }

    /**
     * Little-endian: bytes 0x10 0x27 0x00 0x00 give 10000.
     */
    private static int readInt(byte[] rawData, int offset) {
        return (rawData[offset] & 255) | ((rawData[offset + 1] & 255) << 8) | ((rawData[offset + 2] & 255) << 16) | ((rawData[offset + 3] & 255) << 24);
    }

    /**
     * Little-endian and signed, which is why callers mask with 0xffff: bytes 0xff 0xff give -1
     * here and 65535 after masking.
     */
    private static short readShort(byte[] rawData, int offset) {
        return (short) ((rawData[offset] & 255) | ((rawData[offset + 1] & 255) << 8));
    }

    /**
     * Bytes below 128 map to the same char, and higher bytes are moved up by fixed arithmetic. For
     * example 0x80 gives 0x80 - 0x70 + 1024 = 0x410, 0xe0 gives 0xe0 - 0xa0 + 1024 = 0x440, 240
     * gives 0x401, 241 gives 0x451, and any other high byte gives -992 + 1024 = 32, a space.
     */
    private static String readString(byte[] rawData, int offset, int length) {
        int chr;
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            if ((chr = rawData[offset + i] & 255) >= 128) {
                if (chr < 0xb0) {
                    chr -= 0x70;
                } else if (chr >= 0xe0 && chr < 0xf0) {
                    chr -= 0xa0;
                } else if (chr == 240) {
                    chr = 0x001;
                } else if (chr == 241) {
                    chr = 0x051;
                } else {
                    chr = 0xfffffc20;
                }
                chr += 1024;
            }
            chars[i] = (char) chr;
        }
        return new String(chars);
    }
}
