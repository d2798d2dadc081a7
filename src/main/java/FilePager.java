/*
 * Shows a text file one screen at a time on a PageCanvas and lets the user step forward, step back
 * or open the current page for editing. A background thread opens the file and loads the first
 * page. Each later page carries on from where the stream stopped, and the start offset of each
 * loaded page is pushed on a stack, so going back reopens the stream and skips to an earlier
 * start. The offset counts characters read, and how a character is read depends on the encoding
 * index: two bytes for 1, UTF-8 for 3, and one byte through the shared character table otherwise.
 * Keys and touch buttons both end up in handleKey.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.util.Stack;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class FilePager implements KeyHandler, Runnable, ButtonListener {

    private PageCanvas canvas;
    private InputStreamReader reader;
    private DataInputStream input;
    private FileConnection connection;
    /**
     * Number of characters consumed from the start of the file; a pending character is counted
     * once, at the start of the page that shows it.
     */
    private long offset = 0;
    /**
     * Start offsets of the pages shown, oldest at the bottom; the top is the current page's start
     * unless the last load began at end of file.
     */
    private Stack offsetStack = new Stack();
    private String path;
    private StringBuffer textBuffer;
    /**
     * Copied from FileEditor.charCodec when the pager is built, so it is the table chosen at that
     * moment.
     */
    private CharsetTable charCodec;
    private int encoding;
    /**
     * Set when a read reaches end of file; it stops forward loads and stack pushes until goBack
     * clears it.
     */
    private boolean eof = false;
    private char pending; // read but left for the next page, as it did not fit
    private TouchButton upButton;
    private TouchButton downButton;
    private TouchButton okButton;


    public FilePager(String filePath, Font textFont, int encoding) {

        /*Load file*/
        path = filePath;
        this.encoding = encoding;
        System.out.println(filePath);
        /*Create/init Canvas */
        canvas = new PageCanvas(filePath.substring(filePath.lastIndexOf('/') + 1, filePath.length()), textFont);
        canvas.commands = this;
        canvas.handler = this;

        charCodec = FileEditor.charCodec;

        try {
            // Touch buttons are added only on screens with pointer events; if an image fails to
            // load, the error is logged and the pager carries on with keys alone.
            if (canvas.hasPointerEvents()) {
                upButton = new TouchButton("", Image.createImage("/up.png"));
                downButton = new TouchButton("", Image.createImage("/down.png"));
                okButton = new TouchButton("", Image.createImage("/ok.png"));
                canvas.addComponent(upButton);
                canvas.addComponent(downButton);
                canvas.addComponent(okButton);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        DisplayHelper.setScreen(canvas);
        /* Set recently(last) opened screen to filesList*/
        if (Main.textReader == null) {
            Main.textReader = new ScreenImage(canvas, Main.filetxt);
        }
        Main.textReader.screen = canvas;
        Main.getMain().filesList.addBottomItem(Main.textReader);
        /*Load and show first page*/
        new Thread(this).start();
    }

    public final void run() {
        try {
            this.connection = (FileConnection) Connector.open(path, Connector.READ);
            input = this.connection.openDataInputStream();
            // Only encoding 3 needs a Reader; the other encodings read from the data stream
            // directly.
            if (encoding == 3) {
                reader = new InputStreamReader(input, "UTF-8");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        loadPage();

    }

    private void loadPage() {
        // Once end of file is reached no start is pushed, so pressing forward again at the end
        // does not pile up duplicate entries.
        if (!eof) {
            offsetStack.push(new Long(offset));
        }

        // A loading notice is painted, then cleared again before the page text is laid out.
        canvas.reset();
        canvas.appendText("Загрузка...");
        canvas.repaint();
        //flush all charactes read before
        canvas.reset();
        textBuffer = new StringBuffer();
        //appending text
        char ch = 0;
        // Characters are appended until the canvas reports the page full, appendChar refuses one,
        // or readAndAppend returns the '\0' end marker.
        do {
            if (PageCanvas.pageFull) {
                break;
            }
            ch = readAndAppend();
        } while (ch != '\0' && !eof && canvas.appendChar(ch, true) && eof == false);
        // The character read when the page filled is kept for the next page, and offset is stepped
        // back so it marks where that page starts; readChar counts it again when it hands it out.
        if (PageCanvas.pageFull && ch != '\0') { pending = ch; offset--; }


        try {
            // Progress is shown against the file size in bytes, so with two-byte characters
            // (encoding 1) the character offset is doubled.
            canvas.drawProgress(encoding == 1 ? offset * 2 : offset, connection.fileSize());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        System.out.println("Page readed. Offset:" + offset);
        canvas.drawComponents();
        canvas.flushGraphics();
    }

    /**
     * Returns the next character and advances offset. On end of file it sets eof and returns '\0',
     * and it also returns '\0' after any other read error.
     */
    private char readChar() {
        try {
            offset++;
            // A pending character is handed out before anything new is read.
            if (pending != 0) { char c = pending; pending = 0; return c; }
            if (encoding == 1) {
                // DataInputStream.readChar consumes two bytes, high byte first.
                return input.readChar();
            } else if (encoding == 3) {
                int c = reader.read();
                if (c < 0) {
                    throw new EOFException();
                }
                return (char) c;
            } else {
                return charCodec.decode(input.readUnsignedByte());
            }
        } catch (EOFException ex) {
            eof = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return '\0';
    }

    private char readAndAppend() {
        char ch = readChar();
        // '\0', end of file and the value 0xffff all end the page without adding anything to the
        // buffer.
        if (ch == '\0' || eof || ch == 0xffff) {
            return '\0';
        }
        textBuffer.append(ch);
        return ch;
    }

    /**
     * Moving forward needs no seeking, because loadPage carries on from the stream's current
     * position.
     */
    private void reloadPage() {
        if (!eof) {
            loadPage();
        }
    }

    /**
     * Returns to the page before the current one. For example, if pages started at 0, 500 and 1000
     * and the third is shown, the two pops leave l = 500 and only 0 on the stack, and loadPage
     * pushes 500 again. On the first page the top is 0, so nothing happens.
     */
    private void goBack() {
        long l = 0;
        if (!offsetStack.empty() && ((Long) offsetStack.peek()).longValue() != 0) {
            try {
                if (!offsetStack.empty()) {
                    l = ((Long) offsetStack.pop()).longValue();
                }
                if (!offsetStack.empty()) {
                    l = ((Long) offsetStack.pop()).longValue();
                }
                offset = l;
                System.out.println("Offset:" + l);
                eof = false;
                pending = 0;
                // The streams cannot rewind, so the file is reopened and the target start is
                // skipped to: l characters through a new UTF-8 reader for encoding 3, or l bytes
                // (2*l for encoding 1) otherwise.
                input.close();
                input = connection.openDataInputStream();
                if (encoding == 3) {
                    reader = new InputStreamReader(input, "UTF-8");
                }
                if (encoding == 3) {
                    reader.skip(l);
                } else {
                    input.skip(encoding == 1 ? l * 2 : l); // two bytes a character
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            loadPage();
        }
    }

    /**
     * Releases the connection, the streams and the canvas content; any error here is only logged.
     */
    public final void close() {
        try {
            connection.close();
            input.close();
            if (reader != null) {
                reader.close();
            }
            textBuffer = null;
            if (canvas != null) {
                canvas.clearContent();
            }
            canvas = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps a key code to an action; codes not listed are ignored.
     */
    public final void handleKey(int cmd) {
        switch (cmd) {
            /*Previous page*/
            case -1:
            case Canvas.KEY_NUM2:
                goBack();
                break;
            case Canvas.KEY_NUM4:
            case -3:
                canvas.selectPrevLink();
                break;
            case -4:
            case Canvas.KEY_NUM6:
                canvas.selectNextLink();
                break;
            /*Next page*/
            case Canvas.KEY_NUM8:
            case -2:
                reloadPage();
                break;
            /*Edit current page*/
            case Canvas.KEY_NUM5:
                // KEY_NUM5 edits only with encoding 0, while the -5 code edits with any encoding
                // except 3. Both pass the page text to FileEditor.openPage with the stack top as
                // the start and the current offset as the end, so a page from 500 to 820 becomes a
                // span of 320.
                if (encoding == 0) {
                    String str = PageCanvas.getPageText();
                    close();
                    Main.getMain().textViewer.openPage(str, (Long) offsetStack.peek(), offset);
                }
                break;
            /*Edit current page*/
            case -5:
                if (encoding != 3) {
                    String str = PageCanvas.getPageText();
                    close();
                    Main.getMain().textViewer.openPage(str, (Long) offsetStack.peek(), offset);
                }
                break;
            // This only switches to the file list, leaving the pager and its file open.
            case -6:
                DisplayHelper.setScreen(Main.getMain().filesList);
                break;
            /*Back to main window(filesList)*/
            case -7:
                close();
                Main.getMain().filesList.removeBottomItem(Main.textReader);
                DisplayHelper.setScreen(DisplayHelper.getFilesList());
                break;
            // KEY_POUND also closes the current FileEditor instance and its connection.
            case Canvas.KEY_POUND:
                close();
                FileEditor.getInstance().closeEditor();
                Main.getMain().filesList.removeBottomItem(Main.textReader);
                break;
        }


    }

    /**
     * Up and down act as the previous-page and next-page keys, and OK acts as the KEY_NUM5 edit
     * key.
     */
    public final void onButton(TouchButton btn) {
        if (btn == upButton) {
            handleKey(-1);

        } else if (btn == downButton) {
            handleKey(-2);
        } else if (btn == okButton) {
            handleKey(Canvas.KEY_NUM5);

        }
    }
}
