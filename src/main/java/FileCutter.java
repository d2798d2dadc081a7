/*
 * Cuts a byte range out of a file on the device into a new file. One of the two show methods
 * records the source path and builds a form whose fields give the start and end in kilobytes and
 * the destination folder and name. The start command then runs this object on a new thread, where
 * run reads those fields, converts kilobytes to bytes and calls copyFile. copyFile shows a
 * progress form, skips to the range start and copies in blocks of up to 100 KB, after which run
 * shows the destination folder in the browser. The forms, fields, connections and streams are
 * shared instance fields, so a show method must be called before starting.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class FileCutter implements CommandListener, Runnable, ItemCommandListener {

    public Main browser;
    public Form cutForm;
    public Command backCommand = new Command("Назад", Command.BACK, 3);
    public Command cancelCommand = new Command("Отмена", Command.BACK, 3);
    public Command startCommand = new Command("ОК", Command.OK, 0);
    public TextField startField;
    public TextField endField;
    public TextField pathField;
    public TextField nameField;
    public Command selectPathCommand = new Command("ОК", Command.OK, 0);
    public StringItem selectPathItem;
    /**
     * Source file URL saved by a show method and read by run on the worker thread.
     */
    public String filePath;

    public FileConnection destFile, sourceFile;
    public InputStream inputStream;
    public OutputStream outputStream;
    /**
     * Block buffer for copyFile; it is replaced by a smaller array for the last block and set to
     * null when copying ends.
     */
    public byte[] buffer;
    /**
     * Copies the given byte range of a file into the given destination.
     *
     * @param begin first byte of the range.
     * @param end end of the range.
     * @param fileName name of the source file.
     * @param destFileName name of destination file.
     **/
    private void copyFile(long begin, long end, String fileName, String destFileName) {
        try {
            // A local progress form, separate from the cutForm field; it offers Back and Cancel
            // while the copy runs.
            Form cutForm = new Form("Ждите ...");
            cutForm.addCommand(backCommand);
            cutForm.addCommand(cancelCommand);
            cutForm.setCommandListener(this);
            DisplayHelper.setScreen(cutForm);
            destFile = (FileConnection) Connector.open(destFileName);
            // do not copy if file already exists
            if (destFile.exists()) {
                Main.message("Файл: " + destFileName + " существует", 2);
                return;
            }
            // create destination file
            destFile.create();
            // Open a stream to write to the destination file.
            outputStream = destFile.openOutputStream();
            // open sourceFile
            sourceFile = (FileConnection) Connector.open(fileName);
            // Open a stream to read the source file.
            inputStream = sourceFile.openInputStream();
            // Positions the source stream at the range start in bytes; run passes kilobytes times
            // 1024, so a start of 5 KB skips 5120 bytes.
            inputStream.skip(begin);

            // Read the data in 100 KB blocks
            int blocksCount = 0, n = 100 * 1024;
            boolean next = true;

            buffer = new byte[n];

            System.out.println("Резка начата");
            // The gauge maximum is the range length in KB, on the same scale as the values set
            // from the destination size in the loop.
            Gauge copyProgress = new Gauge("Процесс: ", false,
                    (int) ((end - begin) / 1024), 1);
            StringItem nameItem = new StringItem("Режется файл: ", sourceFile.getName());
            StringItem sizeItem = new StringItem("Размер: ", (end - begin) / 1024 + " кб");

            cutForm.append(nameItem);
            cutForm.append(sizeItem);
            cutForm.append(copyProgress);
            DisplayHelper.setScreen(cutForm);

            do {
                blocksCount++;
                // the last block is shortened to the end of the range
                int decreasedStep = (int) (n * blocksCount - (end - begin));
                // For a 250 KB range (256000 bytes), blocks 1 and 2 give negative values and block
                // 3 gives 307200 - 256000 = 51200, so the final read asks for 102400 - 51200 =
                // 51200 bytes and the requested total is exactly 256000.
                if (decreasedStep > 0) {
                    n = n - decreasedStep;
                    buffer = new byte[n];
                    next = false;
                }
                int count = inputStream.read(buffer, 0, n);
                // Stops early when the source ends before the range does.
                if (count < 0) break;
                // Write the data to the output stream.
                outputStream.write(buffer, 0, count);
                // Progress comes from the destination file's size as reported by its connection,
                // in KB.
                copyProgress.setValue((int) (destFile.fileSize() / 1024));
            } while (next);
            System.out.println("Разрен файл " + destFile.getName());
            // release
            buffer = null;
            // close files
            inputStream.close();
            outputStream.close();
            inputStream = null;
            outputStream = null;
            sourceFile.close();
            sourceFile = null;
            destFile.close();
            destFile = null;
        } catch (Exception e) {
            // Exceptions from opening, reading or writing end the copy and are shown to the user
            // with the exception message.
            Main.message("Ошибка при копировании файла: " + e.getMessage(), 0);
        } catch (Error e) {
            // Errors such as OutOfMemoryError from allocating the block buffer are caught and
            // shown as well.
            Main.message("Критическая ошибка: " + e, 0);
        }
    }

    public FileCutter(Main browser) {
        this.browser = browser;
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == startCommand) {
            // Copying runs on a new thread through run, so the command handler returns at once and
            // the progress gauge can update.
            new Thread(this).start();
        }
        if (c == backCommand) {
            // Back returns to the browser's file list from both the cut form and the progress
            // form.
            DisplayHelper.setScreen(browser.filesList);
        }

    }

    public final void commandAction(Command c, Item item) {
        // Выбрать путь
        if (c == selectPathCommand && item == selectPathItem) {
            // Hands path selection to the browser: its file list gains the savethis command and
            // then the roots are listed.
            browser.filesList.addCommand(Main.savethis);
            browser.displayRoots();
        }
    }

    /*
     * Показывает диалог режения файла и запоминает его путь
     */
    public final void showCutForm(String path) {
        // Paths ending in '/' or '...' are refused with a message, so only other entries reach the
        // form.
        if (path.endsWith("/") || path.endsWith("...")) {
            Main.message("Резать можно только файлы!!!", 2);
        } else {
            this.filePath = path;
            this.cutForm = new Form("Вырезать");
            cutForm.addCommand(startCommand);
            cutForm.addCommand(backCommand);
            cutForm.setCommandListener(this);
            startField = new TextField("Начало (кб): ", "0", 10, TextField.NUMERIC);
            endField = new TextField("Конец (кб): ", "1000", 10, TextField.NUMERIC);
            pathField = new TextField("Путь: ", "E:/", 1000, TextField.ANY);
            nameField = new TextField("Имя: ", path.substring(path.lastIndexOf('/') + 1), 1000, TextField.ANY);
            cutForm.append(startField);
            cutForm.append(endField);
            cutForm.append(nameField);
            cutForm.append(pathField);
            selectPathItem = new StringItem(null, "Выбрать путь", Item.BUTTON);
            selectPathItem.setDefaultCommand(selectPathCommand);
            selectPathItem.setItemCommandListener(this);
            cutForm.append(selectPathItem);
            DisplayHelper.setScreen(cutForm);
        }
    }

    /**
     * Builds the same form as showCutForm, but with a label naming the path and with the start and
     * end KB prefilled from the arguments.
     */
    public final void showCutFormRange(String path, int start, int end) {
        if (path.endsWith("/") | path.endsWith("...")) {
            Main.message("Резать можно только файлы!!!", 2);
        } else {
            this.filePath = path;
            this.cutForm = new Form("Вырезать");
            cutForm.addCommand(startCommand);
            cutForm.addCommand(backCommand);
            cutForm.setCommandListener(this);
            cutForm.append("Обрезать " + path);
            startField = new TextField("Начало (кб): ", String.valueOf(start), 10, TextField.NUMERIC);
            endField = new TextField("Конец (кб): ", String.valueOf(end), 10, TextField.NUMERIC);
            pathField = new TextField("Путь: ", "E:/", 1000, TextField.ANY);
            nameField = new TextField("Имя: ", path.substring(path.lastIndexOf('/') + 1), 1000, TextField.ANY);
            cutForm.append(startField);
            cutForm.append(endField);
            cutForm.append(nameField);
            cutForm.append(pathField);
            selectPathItem = new StringItem(null, "Выбрать путь", Item.BUTTON);
            selectPathItem.setDefaultCommand(selectPathCommand);
            selectPathItem.setItemCommandListener(this);
            cutForm.append(selectPathItem);
            DisplayHelper.setScreen(cutForm);
        }
    }

    public final void run() {
        this.copyFile(Long.parseLong(startField.getString()) * 1024,
                Long.parseLong(endField.getString()) * 1024,
                filePath, "file:///" + pathField.getString() + nameField.getString());
        // Runs after copyFile returns, whatever the outcome, and shows the destination folder
        // prefixed with '/'.
        browser.displayFolder('/' + pathField.getString());
    }
}
