/*
 * Pages through a local HTML file one screen at a time, decoding bytes with a CharsetTable built
 * for "CP1251" and pushing text, links, images and line breaks onto a PageCanvas. The constructor
 * builds the canvas and starts a background thread whose run() opens the file and fills the first
 * page. After that, handleKey and onButton drive paging, link selection and history. Every
 * character goes through readChar, which keeps a byte offset; a stack of page start offsets lets
 * the reader go back by reopening the stream and skipping forward. Following a link or a history
 * entry releases this reader and opens a new HtmlReader, while image links open in an
 * ImageViewCanvas and other URLs go to platformRequest.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Stack;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class HtmlReader implements Runnable, KeyHandler, ButtonListener {

    /**
     * Stays open for the reader's whole life, because going back or backing off an image reopens
     * the input stream from it.
     */
    private FileConnection fileConnection;
    private DataInputStream inputStream;
    private PageCanvas canvas;
    /**
     * Turns each byte into one char, so offset counts bytes as well as characters, which skip()
     * relies on.
     */
    private CharsetTable decoder;

    /**
     * Raw characters of the current page, tags included; readTag tests its tail and readImage
     * measures back from its last '<'.
     */
    private StringBuffer textBuffer;
    private String path;
    private boolean endOfFile = false;
    private char pending; // read but left for the next page, as it did not fit
    private boolean skipWhitespace = true;
    /**
     * Byte position of the next character to be delivered, counting the pending one as not yet
     * read.
     */
    private long offset = 0;
    private volatile boolean loading = true; // the first page is read on the reader's own thread

    /**
     * Start offset of each page shown so far, as Long objects; the top is the page on screen.
     */
    private Stack offsetStack = new Stack();

    /**
     * Matched as prefixes of the whole tag including '>', so only the bare forms count: "<h1>"
     * breaks the line, "<h1 class=x>" does not.
     */
    private final String[] blockTags = new String[] {
            "<br>", "</li>", "</p>", "</p>", "<tr>", "</tr>",
            "<h1>", "<h2>", "<h3>", "<h4>", "</div>", "</span>"
    };

    private final String[] listTags = new String[] {
            "<li>"
    };

    /**
     * Set after a forced line break so that adjacent block tags give one break, not several.
     */
    private boolean atLineStart;

    private TouchButton rightButton, leftButton, upButton, downButton;

    public HtmlReader(String url) {
        super();
        this.path = url;
        System.out.println(url);
        canvas = new PageCanvas(url.substring(url.lastIndexOf('/') + 1, url.length()));
        canvas.commands = this;
        canvas.handler = this;
        decoder = new CharsetTable("CP1251");
        try {
            // All four buttons are created before any is added, so if any image fails to load no
            // button is added.
            if(canvas.hasPointerEvents()) {
                rightButton = new TouchButton("", Image.createImage("/right.png"));
                leftButton = new TouchButton("", Image.createImage("/left.png"));
                upButton = new TouchButton("", Image.createImage("/up.png"));
                downButton = new TouchButton("", Image.createImage("/down.png"));
                canvas.addComponent(upButton);
                canvas.addComponent(downButton);
                canvas.addComponent(leftButton);
                canvas.addComponent(rightButton);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Parsing the first page off the UI thread lets the constructor return at once; input is
        // ignored until loading clears.
        Thread reader = new Thread(this);
        reader.setPriority(Thread.MIN_PRIORITY);
        reader.start();
    }

    public final void showReader() {
        // The shared ScreenImage is created only once and then points at the reader shown.
        if (Main.webReader == null)
            Main.webReader = new ScreenImage(canvas, Main.fileweb);
        Main.webReader.screen = canvas;
        Main.getMain().filesList.addBottomItem(Main.webReader);
        DisplayHelper.setScreen(canvas);
    }

    public final void run() {
        try {
            // An exception here is only printed and parsing still goes ahead.
            fileConnection = (FileConnection) Connector.open(path, Connector.READ);
            if (!fileConnection.exists()) {
                fileConnection.close();
                canvas.appendText("Такого файла не существует!");
                canvas.flushGraphics();
                loading = false;
                return;
            }
            inputStream = fileConnection.openDataInputStream();
            WebHistory.add(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        parseContent();
        loading = false;
    }

    private void parseContent() {

        // Pushed before reading, so the entry is where this page starts; at end of file nothing is
        // pushed.
        if (!endOfFile)
            offsetStack.push(new Long(offset));
        // The loading message is flushed to the screen and then cleared so the page text starts on
        // a fresh canvas.
        canvas.reset();
        canvas.appendText("Загрузка...");
        canvas.flushGraphics();
        canvas.reset();
        atLineStart = false;

        textBuffer = new StringBuffer();
        char ch;
        // Stops when the page is full (a flag shared through PageCanvas), at end of file, or when
        // readChar returns '\0'.
        while (!PageCanvas.pageFull && (ch = nextChar()) != '\0' && !endOfFile) {
            if (ch == '<') {
                System.out.println("Find tag:");
                readTag();
            } else if (ch == '&') {
                System.out.println("Find specialsymbol:");
                String escape = readEntity();
                // Only these three entity names produce output; any other entity is consumed and
                // dropped.
                if (escape.startsWith("nbsp"))
                    canvas.appendChar(' ', false);
                if (escape.startsWith("lt"))
                    canvas.appendChar('<', false);
                if (escape.startsWith("gt"))
                    canvas.appendChar('>', false);
            } else if (skipWhitespace && ch != '\n' && ch != '\r') {
                // A false return means the character did not fit on this page.
                if (canvas.appendChar(ch, false)) {
                    atLineStart = false;
                    System.out.print(ch);
                } else {
                    if (atLineStart)
                        atLineStart = false;
                    // Example: the stream has handed over byte 812, so offset is 813; it drops to
                    // 812, which becomes the next page's start, and the next readChar returns the
                    // pending char and sets offset back to 813.
                    pending = ch;
                    offset--;
                    break;
                }
            }
        }
        System.out.println();
        try {
            long size = fileConnection.fileSize();
            // Progress is bytes delivered against file size, since each byte is one char.
            canvas.drawProgress(offset, size);
        } catch (Exception e) {
            e.printStackTrace();
        }
        canvas.drawComponents();
        canvas.flushGraphics();
    }

    private char readChar() {
        try {
            offset++;
            // The carried-over character comes out before any new byte, and offset still rises by
            // one to balance the earlier decrement.
            if (pending != 0) { char c = pending; pending = 0; return c; }
            return decoder.decode(inputStream.readUnsignedByte());
        } catch (EOFException ex) {
            endOfFile = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return '\0';
    }

    private char nextChar() {
        char ch = readChar();
        // Only characters actually delivered are recorded in textBuffer.
        if (ch == '\0' || endOfFile)
            return '\0';
        textBuffer.append(ch);
        return ch;
    }

    private String readTag() {
        String body;
        // The '<' is already read: file streams cannot go back to it.
        StringBuffer bodyBuf = new StringBuffer("<");
        try {
            char ch;
            System.out.print("Reading tag:<");
            // The tag text is tested against textBuffer, which already holds the '<' from
            // nextChar, after every character.
            while ((ch = readChar()) != '\0' && ch != '>' && !endOfFile) {
                textBuffer.append(ch);
                bodyBuf.append(ch);
                System.out.print(ch);
                // The trailing space is needed, so tags such as "<abbr>" or "<a>" are not taken as
                // links.
                if (textBuffer.toString().endsWith("<a ")) {
                    // The returned text starts with "<a" followed by what came after the space, up
                    // to and including "</a>".
                    body = readContainer("a");
                    readLinkTag(body);
                    break;
                } else if (textBuffer.toString().endsWith("<title")) {
                    body = readContainer("title");
                    // For "<title>News</title>" this keeps the text between the first '>' and the
                    // last '<', "News".
                    body = body.substring(body.indexOf('>') + 1, body.lastIndexOf('<'));
                    canvas.title = body;
                    canvas.reset(); // the header was drawn before the title was read
                    break;
                } else if (textBuffer.toString().endsWith("<img")) {
                    readImage();
                    // An image counts as a line start, so a block tag right after it adds no extra
                    // break.
                    atLineStart = true;
                    break;
                } else if (textBuffer.toString().endsWith("<style")) {
                    // Style and script bodies are consumed whole so none of their text reaches the
                    // canvas.
                    readContainer("style");
                    break;
                } else if (textBuffer.toString().endsWith("<script")) {
                    readContainer("script");
                    break;
                }
            }
            // For a plain tag ch is the closing '>', so bodyBuf holds the whole tag for the prefix
            // tests below.
            bodyBuf.append(ch);
            textBuffer.append(ch);
            System.out.print(ch + "\r\n");
            for (int i = 0; i < blockTags.length; i++) {
                if (bodyBuf.toString().startsWith(blockTags[i])) {
                    // Example: "</p><br>" gives one break, since the first sets atLineStart and
                    // only appended text clears it.
                    if (!atLineStart)
                        canvas.appendChar('\n', true);
                    atLineStart = true;
                }
            }
            for (int i = 0; i < listTags.length; i++) {
                if (bodyBuf.toString().startsWith(listTags[i])) {
                    canvas.appendChar('●', true);
                }
            }
            return bodyBuf.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String readContainer(String closeSequence) {
        char ch = '\0';
        StringBuffer sb = new StringBuffer();
        System.out.println("\r\nReading contener:");
        // Starts with "<" and the tag name so the result reads like the original opening of the
        // element.
        sb.append('<' + closeSequence);
        // The closing sequence is tested before each read, so reading stops right after "</name>";
        // at end of file it returns what was read.
        while (!sb.toString().endsWith("</" + closeSequence + ">")
                && !endOfFile && (ch = readChar()) != '\0') {
            textBuffer.append(ch);
            sb.append(ch);
        }
        textBuffer.append(ch);
        System.out.println(sb.toString());
        return sb.toString();
    }

    private String readEntity() {
        char ch;
        StringBuffer sb = new StringBuffer();
        // The ';' ends the name but is not kept, so "&nbsp;" returns "nbsp".
        while (!endOfFile && (ch = readChar()) != '\0' && ch != ';') {
            textBuffer.append(ch);
            sb.append(ch);
        }
        return sb.toString();
    }

    private void readLinkTag(String body) {
        try {
            String link;
            System.out.println("Tag A read. read parametrs...");
            System.out.println(body);
            // Example: for "<ahref=\"x.htm\">Go</a>", start lands on the quote, end is the next
            // quote, and the link becomes "x.htm".
            int startInx = body.indexOf("href=");
            startInx = startInx + 5;
            int endInx;
            if (body.charAt(startInx) == '"') {
                endInx = body.indexOf('"', startInx + 1);
                startInx++;
            } else if (body.charAt(startInx) == '\'') {
                endInx = body.indexOf('\'', startInx + 1);
                startInx++;
            } else {
                // An unquoted value ends at the first space or '>', whichever comes first.
                int ind = body.indexOf('>', startInx + 1);
                endInx = body.indexOf(' ', startInx + 1);
                if (endInx == -1)
                    endInx = ind;
                else if (ind < endInx)
                    endInx = ind;
            }
            int labelStart = body.indexOf('>');
            // The last four characters are the "</a>" closing sequence, so the label is everything
            // between the first '>' and it.
            String label = body.substring(labelStart + 1, body.length() - 4);
            // Nested tags are cut out one at a time, e.g. "Go <b>here</b>" becomes "Go here".
            while (label.indexOf('<') != -1) {
                int in1 = label.indexOf('<');
                int in2 = label.indexOf('>', in1);
                label = label.substring(0, in1) + label.substring(in2 + 1, label.length());
                System.out.println(label);
            }
            link = body.substring(startInx, endInx);

            System.out.println(label + ' ' + link);
            canvas.addLink(label, link);
            System.out.println("Tag A reading end...");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readImage() {
        StringBuffer ref = new StringBuffer();
        char chr;
        // The rest of the tag up to '>' goes into ref only, not textBuffer, which is why the
        // back-off below adds ref's length and one for '>'.
        while ((chr = readChar()) != '\0' && (chr != '>') && !endOfFile)
            ref.append(chr);
        String src = getAttribute("src", ref.toString());
        System.out.println("\nEnd reading img.");
        try {
            // Image paths are resolved against the page's folder like page links.
            FileConnection fc = (FileConnection) Connector.open(resolveUrl(src), Connector.READ);
            DataInputStream istrm = fc.openDataInputStream();
            Image img = Image.createImage(istrm);
            istrm.close();
            fc.close();
            if (canvas.appendImage(img)) return;
            // The image would fit on an empty screen but not in the space left, so the page ends
            // here and the stream goes back to the tag's '<', where the next page starts.
            if (canvas.getHeight() > img.getHeight() && canvas.getWidth() > img.getWidth()) {
                PageCanvas.markPageFull();
                // Example: textBuffer ends in "<img", giving 4, ref is " src=a.png", giving 10,
                // plus 1 for '>' is 15 bytes back to the '<'.
                int l = textBuffer.length() - textBuffer.toString().lastIndexOf('<') + ref.length() + 1;
                offset = offset - l;
                inputStream.close();
                // The stream only reads forward, so returning to an earlier byte means reopening
                // it and skipping.
                inputStream = fileConnection.openDataInputStream();
                inputStream.skip(offset);
                System.out.println("Изображение не влазит!");
                return;
            }
            canvas.addLink("рис", src);
        } catch (IOException e) {
            canvas.addLink("рис", src);
        } catch (Error e) {
            canvas.addLink("рис", src);
        }
    }

    /**
     * Example: " src='p.gif' alt=x" finds the quote right after "src=" and returns "p.gif";
     * unquoted " src=p.gif" runs to the end of the string.
     */
    private static String getAttribute(String attName, String tagSrcIn) {
        String attToken = attName + "=";
        int start = tagSrcIn.indexOf(attToken);
        int endDelim = start + attToken.length();
        int endInx = 0;
        if (tagSrcIn.charAt(endDelim) == '"') {
            endInx = tagSrcIn.indexOf('"', endDelim + 1);
            start = endDelim + 1;
        } else if (tagSrcIn.charAt(endDelim) == '\'') {
            endInx = tagSrcIn.indexOf('\'', endDelim + 1);
            start = endDelim + 1;
        } else {
            int l = tagSrcIn.length();
            endInx = tagSrcIn.indexOf(' ', endDelim + 1);
            if (endInx == -1)
                endInx = l;
            else if (l < endInx)
                endInx = l;
            start = endDelim;
        }
        return tagSrcIn.substring(start, endInx);
    }

    private void continueParsing() {
        // At end of file nothing happens, so the last page stays on screen.
        if (!endOfFile)
            parseContent();
    }

    private void rewindToPrevious() {
        // The top being 0 means the first page is shown and there is nothing earlier.
        if (offsetStack.empty() || ((Long) offsetStack.peek()).longValue() == 0)
            return;
        try {
            long off = 0L;
            // With starts [0, 812, 1630], popping twice drops the current page and takes 812,
            // which parseContent then pushes again, leaving [0, 812].
            if (!offsetStack.empty())
                off = ((Long) offsetStack.pop()).longValue();
            if (!offsetStack.empty()) {
                off = ((Long) offsetStack.pop()).longValue();
            }
            offset = off;
            endOfFile = false;
            // The pending character belongs to the page being left, so it is discarded.
            pending = 0;
            System.out.println(" Offset (Previewer):" + off);
            inputStream.close();
            inputStream = fileConnection.openDataInputStream();
            inputStream.skip(off);
        } catch (Exception e) {
        }
        parseContent();
    }

    private void releaseStreams() {
        try {
            // After this the reader has no canvas and cannot be shown again; callers only call it
            // when they leave it.
            fileConnection.close();
            inputStream.close();
            textBuffer = null;
            canvas = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a single leading "../" only. With the page in ".../a/b/", "../x.png" becomes
     * ".../a/x.png".
     */
    public String resolveUrl(String adressfile) {
        String pathFile = path.substring(0, path.lastIndexOf('/') + 1);
        if (adressfile.startsWith("../")) {
            adressfile = adressfile.substring(3, adressfile.length());
            // Dropping the trailing '/' and then cutting after the previous '/' moves up one
            // folder.
            String slesh = pathFile.substring(0, pathFile.lastIndexOf('/'));
            slesh = slesh.substring(0, slesh.lastIndexOf('/') + 1);
            pathFile = slesh;
        }
        return pathFile + adressfile;
    }

    private void followLink() {
        String go = canvas.getSelectedUrl();
        String sel = go.toLowerCase();
        System.out.println(sel);
        // The lowercased copy makes the extension test case-insensitive, while the original string
        // is used to open the file.
        if (!go.startsWith("http://") && !go.startsWith("www.") && go.indexOf('@') == -1
                && (sel.endsWith(".gif") || sel.endsWith(".jpg") || sel.endsWith(".png")
                || sel.endsWith(".jpeg") || sel.endsWith(".bmp"))) {
            final String imageLink = go;
            // handles keys while the linked image is shown
            new KeyHandler() {
                private ImageViewCanvas viewer;

                {
                    String url = resolveUrl(imageLink);
                    System.out.println("Открытие изображения:" + url + " Открывается файл:" + canvas.getSelectedUrl());
                    viewer = new ImageViewCanvas();
                    viewer.keyHandler = this;
                    try {
                        FileConnection fc = (FileConnection) Connector.open(url, Connector.READ);
                        DataInputStream istrm = fc.openDataInputStream();
                        viewer.setContent(Image.createImage(istrm), "Web изображение");
                        viewer.drawScene();
                        DisplayHelper.setScreen(viewer);
                    } catch (Exception e) {
                        System.out.println("Dont opened:" + e.toString());
                    } catch (Error e) {
                        System.out.println("Dont opened:" + e.toString());
                    }
                }

                public final void handleKey(int i) {
                    switch (i) {
                        // -7 returns to the saved displayable; the digit keys 2, 4, 6 and 8 pan
                        // the image, and other keys are ignored.
                        case -7:
                            viewer = null;
                            DisplayHelper.setScreen(DisplayHelper.getSavedDisplayable());
                            break;
                        case Canvas.KEY_NUM2:
                            viewer.panUp();
                            return;
                        case Canvas.KEY_NUM4:
                            viewer.panLeft();
                            return;
                        case Canvas.KEY_NUM6:
                            viewer.panRight();
                            return;
                        case Canvas.KEY_NUM8:
                            viewer.panDown();
                            return;
                        default:
                            break;
                    }
                }
            };
            return;
        }
        // Anything not treated as web or mail is resolved as a file path next to this page.
        if (!(go.startsWith("http") || go.startsWith("www.") || go.indexOf('@') != -1)) {
            go = resolveUrl(go);
            if (go.endsWith("/")) {
                // For a folder link the first of these names that exists is appended; if none
                // exists the folder path is opened as is.
                String[] indexNames = new String[]{"index.htm", "index.html", "default.htm", "default.html"};
                try {
                    for (int i = 0; i < indexNames.length; i++) {
                        String path = go + indexNames[i];
                        FileConnection fc = (FileConnection) Connector.open(path, Connector.READ);
                        if (fc.exists()) {
                            go += indexNames[i];
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            System.out.println("Переход по ссылке:" + go + " Открывается файл:" + canvas.getSelectedUrl());
            // This reader's streams are closed before the new reader takes over the screen.
            releaseStreams();
            new HtmlReader(go).showReader();
        } else {

            try {
                // Web and mail addresses are handed to the platform through the MIDlet's
                // platformRequest.
                Main.getMain().platformRequest(go);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each negative code and a digit key (2, 4, 5, 6, 8) share an action.
     */
    public final void handleKey(int i) {
        if (loading) return; // keys wait until the first page is read
        switch (i) {
            case -4:
            case Canvas.KEY_NUM6:
                canvas.selectNextLink();
                break;

            case -3:
            case Canvas.KEY_NUM4:
                canvas.selectPrevLink();
                break;

            case -5:
            case Canvas.KEY_NUM5:
                // Following happens only when selectedLink is non-zero.
                if (canvas.selectedLink != 0) {
                    followLink();
                }
                break;

            case -2:
            case Canvas.KEY_NUM8:
                continueParsing();
                break;

            case -1:
            case Canvas.KEY_NUM2:
                rewindToPrevious();
                break;

            case -6:
                // Leaves streams open so the reader, kept as the files list's bottom item, can be
                // shown again.
                DisplayHelper.setScreen(DisplayHelper.getFilesList());
                break;

            case -7:
            case Canvas.KEY_POUND:
                // Closes the file and removes the bottom item, so this reader cannot be shown
                // again.
                releaseStreams();
                Main.getMain().filesList.removeBottomItem(Main.webReader);
                DisplayHelper.setScreen(DisplayHelper.getFilesList());
        }
    }

    /*implements ButtonListener*/
    public final void onButton(TouchButton b) {
        if (loading) return;
        // The up and down buttons change the font size by 2. The side buttons release this reader
        // and show the history entry, when there is one.
        if (b == downButton)
            canvas.switchFontSize(-2);
        else if (b == upButton)
            canvas.switchFontSize(2);
        else {
            // The left button takes WebHistory.forward() and any other, here the right one, takes
            // back(); null means no entry that way, so the current page stays.
            String url = (b == leftButton) ? WebHistory.forward() : WebHistory.back();
            if (url == null) return;
            releaseStreams();
            new HtmlReader(url).showReader();
        }
    }
}
