/*
 * Copies or moves files and folders through FileConnection on a background thread, showing a
 * progress screen while each file streams. A start method stores the paths, picks a mode and
 * starts a new thread on this object. Its run then dispatches by mode to copyFile or the recursive
 * copyFolderContents. For moves, each source is deleted after its copy returns without throwing.
 * The worker thread, the progress polling thread and the progress screen's key handler share the
 * running flag, the buffer and the open streams and connections, and clearing running or buffer
 * stops their loops.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Stack;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileCopyTask extends Thread {

    /**
     * Checked by every copy and listing loop, cleared by the cancel key, and set back to true each
     * time run starts.
     */
    public boolean running = true;
    private Main main;
    private CopyProgress progress;

    //buffer
    public byte[] buffer;
    /**
     * The open streams and connections of the file being copied are kept in fields so the progress
     * screen's key handler can close them from another thread.
     */
    private InputStream input;
    private OutputStream output;
    private FileConnection source;
    private FileConnection destination;

    //соединение для обхода директорий
    private FileConnection connection;

    private String destBase, sourceBase; //базы директорий источника и приемника для списка файлов
    /**
     * Entries are names appended to sourceBase and destBase, and the list modes take them from the
     * top, so the last one pushed is handled first.
     */
    private Stack pending; // очередь заданий на копирование для списка файлов
    /**
     * Set by a start method before the thread starts, and read once by run to choose the
     * operation.
     */
    private int mode; // режим работы;
    private static final int copyListMode = 1; //режим "копировать список файлов и папок"
    private static final int copyFolderMode = 2; //режим "скопировать папку"
    private static final int moveListMode = 3; //режим "переместить список файлов"

    /**
     * These modes handle a single file, or move a whole folder, using sourcePath/destPath or
     * folderSource/folderDest.
     */
    private static final int copyFileMode = 4;
    private static final int moveFileMode = 5;
    private static final int moveFolderMode = 6;

    //поля для задания операции
    private String folderSource, folderDest;
    public String sourcePath, destPath;
    private Thread worker;

    /**
     * Runs on the thread a start method created and performs exactly one operation; every branch
     * ends by showing a folder in main.
     */
    public final void run() {
	running = true;
	switch (mode) {
	case copyListMode:
	    try {
		while (!pending.empty() && running) {
		    connection = (FileConnection) Connector.open(sourceBase + pending.peek());
		    if (connection.isDirectory()) {
			// Java evaluates arguments left to right, so peek is read before pop and both paths
			// name the same entry, which then leaves the stack.
			copyFolderContents(destBase + pending.peek(), sourceBase + pending.pop());
		    } else {
			copyFile(destBase + pending.peek(), sourceBase + pending.pop());
		    }
		}
		// Reached only if the whole loop finished without an exception.
		main.listCopied = false;
		main.displayFolder(destBase);
	    } catch (Exception e) {
		Main.message("Ошибка " + e, 0);
	    }
	    main.displayFolder(destBase.substring(destBase.indexOf('/') + 2));
	    break;

	case copyFolderMode:
	    try {
		// The IOException is dropped here because copyFolderContents has already shown its
		// message.
		copyFolderContents(folderDest, folderSource);
	    } catch (IOException e) {
	    }
	    main.displayFolder(folderDest.substring(folderDest.indexOf('/') + 2));
	    break;

	case moveListMode:
	    FileManager fileManager = new FileManager(main);
	    // Unlike the copy list, an entry stays on the stack until deletePath pops it. A failing
	    // entry is popped in the catch, so the loop goes on with the next one.
	    while (!pending.empty() && running) {
		try {
		    connection = (FileConnection) Connector.open(sourceBase + pending.peek());
		    if (connection.isDirectory())
			copyFolderContents(destBase + pending.peek(), sourceBase + pending.peek());
		    else
		    copyFile(destBase + pending.peek(), sourceBase + pending.peek());
		    // Reached only when the copy did not throw, so a failed or cancelled copy leaves the
		    // source in place.
		    fileManager.deletePath(sourceBase + pending.pop());
		} catch (IOException e) {
		    pending.pop();
		    Main.message("Ошибка: " + e.getMessage(), 0);
		}
	    }
	    main.listCut = false;
	    main.displayFolder(destBase.substring(destBase.indexOf('/') + 2));
	    break;

	case copyFileMode:
	    try {
		copyFile(destPath, sourcePath);
	    } catch (IOException e) {
		//ничего не делаем.
	    }
	    main.displayFolder(destPath.substring(destPath.indexOf('/') + 2, destPath.lastIndexOf('/') + 1));
	    break;

	case moveFileMode:
	    try {
		FileManager fileManager1 = new FileManager(main);
		copyFile(destPath, sourcePath);
		// Deleted only after copyFile returns, and a cancel throws, so a cancelled move keeps its
		// source.
		fileManager1.deletePath(sourcePath);
	    } catch (IOException e) {
		Main.message("Ошибка: " + e.getMessage(), 0);
	    }
	    main.listCopied = false;
	    main.displayFolder(destPath.substring(destPath.indexOf('/') + 2, destPath.lastIndexOf('/') + 1));
	    break;

	case moveFolderMode:
	    try {
		FileManager fileManager1 = new FileManager(main);
		// The target folder is created before the source is listed.
		main.fileOperations.createDirectory(folderDest);
		connection = (FileConnection) Connector.open(folderSource);
		Enumeration list = connection.list();
		String file;
		while (list.hasMoreElements() && running) {
		    file = (String) list.nextElement();
		    // The loop keeps walking the enumeration after the folder connection is closed and the
		    // field is reopened on each entry.
		    connection.close();
		    connection = (FileConnection) Connector.open(folderSource + file);
		    if (connection.isDirectory()) {
			// Subfolders are copied whole here, then removed like the files.
			copyFolderContents(folderDest + file, folderSource + file);
		    } else {
			copyFile(folderDest + file, folderSource + file);
		    }
		    // Each entry is removed right after its own copy. A throw jumps to the catch, so the
		    // remaining entries and the source folder stay.
		    fileManager1.deletePath(folderSource + file);
		    file = null;
		}
		list = null;
		connection.close();
		// The source folder itself is deleted last, after its entries.
		fileManager1.deletePath(folderSource);
	    } catch (Exception e) {
		Main.message("Ошибка при копировании папки " + e.getMessage(), 0);
	    }
	    main.displayFolder(folderDest.substring(folderDest.indexOf('/') + 2));
	    break;
	}
    }

    public FileCopyTask(Main main) {
	this.main = main;
    }

    /**
     * Argument order is destination first, then source. If the target already exists it throws
     * without opening the source; a cancel throws too, so a move keeps its source.
     */
    public final synchronized void copyFile(String to, String from) throws IOException {
	try {

	    // Each file gets a fresh progress screen, so a folder copy shows one screen per file.
	    progress = new CopyProgress();
	    DisplayHelper.setScreen(progress);
	    destination = (FileConnection) Connector.open(to);

	    if (destination.exists()) {
		String fileName = to.substring(to.lastIndexOf('/'));
		throw new IOException("Такой файл" + fileName + "существует!");

	    }
	    source = (FileConnection) Connector.open(from);
	    input = source.openInputStream();
	    destination.create();
	    output = destination.openOutputStream();
	    // A new 100 KB buffer is allocated per call. While it is non-null it also keeps the
	    // progress thread polling.
	    int BUF_SIZE = 102400; // 100 кб
	    buffer = new byte[BUF_SIZE];
	    System.out.println("Копирование начато");
	    // Size is shown in kilobytes using integer division by 1000, so a 2500-byte file reads as
	    // 2 кб.
	    progress.drawText("Копируется файл: " + source.getName() + "\nРазмер: " + String.valueOf((source.fileSize()) / 1000) + " кб");
	    // Started after buffer is set, so the polling loop in CopyProgress.run does not exit at
	    // once.
	    new Thread(progress).start();
	    int bytesRead;
	    // Each pass writes only the bytes actually read. The loop ends at end of stream or as soon
	    // as running is cleared.
	    while (running && (bytesRead = input.read(buffer, 0, BUF_SIZE)) != -1) {
		output.write(buffer, 0, bytesRead);
	    }
	    if (!running) {
		throw new IOException("Копирование прервано");
	    }
	    System.out.println("Скопирован файл " + destination.getName());
	    // Setting buffer to null ends the progress thread's polling loop.
	    buffer = null;
	    input.close();
	    output.close();
	    input = null;
	    output = null;
	    source.close();
	    source = null;
	    destination.close();
	    destination = null;
	} catch (Error e) {
	    e.printStackTrace();
	}
    }

    /**
     * Inner screen for one file. Its thread polls file sizes and its key handler cancels the copy
     * through the outer fields.
     */
    public final class CopyProgress extends MessageCanvas implements Runnable {

	public CopyProgress() {
	    super(Main.closeImg, "Копирование...");
	}

	public final void run() {

	    // Polls every 100 ms, passing the source size and the growing destination size, until
	    // copyFile or the cancel key sets buffer to null.
	    while (buffer != null) {
		try {
		    progress.drawProgress(source.fileSize(), destination.fileSize());
		} catch (IOException ex) {
		}
		try {
		    Thread.sleep(100);
		} catch (Exception ignored) {
		}
	    }
	}

	public final void keyPressed(int i) {
	    if (i == -7) { // правая софт-клавиша
		try {
		    // Clearing running makes the read loop stop and copyFile throw. Exceptions from
		    // closing, including fields already null, are ignored.
		    running = false;
		    buffer = null;
		    input.close();
		    output.close();
		    input = null;
		    output = null;
		    source.close();
		    source = null;
		    destination.close();
		    destination = null;
		    Thread.yield();
		} catch (Exception e) {
		}
	    }
	}
    }

    /**
     * Each start method stores its paths, sets mode and then starts a new thread on this object;
     * the fields must be set before start because run reads them.
     */
    public final void startCopyList(Stack pending, String sourceBase, String destBase) {
	this.pending = pending;
	this.sourceBase = sourceBase;
	this.destBase = destBase;
	mode = copyListMode;
	worker = new Thread(this);
	worker.start();
    }

    public final void startMoveList(Stack pending, String sourceBase, String destBase) {
	this.pending = pending;
	this.sourceBase = sourceBase;
	this.destBase = destBase;
	mode = moveListMode;
	worker = new Thread(this);
	worker.start();
    }

    public final synchronized void startFolderCopy(String folderSource, String dest) {
	this.folderSource = folderSource;
	this.folderDest = dest;
	mode = copyFolderMode;
	worker = new Thread(this);
	worker.start();
    }

    /**
     * Parameters here are source then destination, the reverse of copyFile's order.
     */
    public final synchronized void startFileCopy(String sourcePath, String destPath) {
	this.destPath = destPath;
	this.sourcePath = sourcePath;
	mode = copyFileMode;
	worker = new Thread(this);
	worker.start();

    }

    public final synchronized void startFolderMove(String folderSource, String dest) {
	this.folderSource = folderSource;
	this.folderDest = dest;
	mode = moveFolderMode;
	worker = new Thread(this);
	worker.start();
    }

    public final synchronized void startFileMove(String sourcePath, String destPath) {
	this.destPath = destPath;
	this.sourcePath = sourcePath;
	mode = moveFileMode;
	worker = new Thread(this);
	worker.start();
    }

    //метод для рекурссивного копирования всех файлов из директории.
    private void copyFolderContents(String dirTo, String dirFrom) throws IOException {
	// Names from list are appended directly, so dirTo and dirFrom must end with '/'. Subfolders
	// recurse and files go to copyFile.
	try {
	    main.fileOperations.createDirectory(dirTo);
	    connection = (FileConnection) Connector.open(dirFrom);
	    //Получаем файлы и папки из current папки
	    Enumeration list = connection.list();
	    String file;
	    while (list.hasMoreElements() && running) {
		file = (String) list.nextElement();
		connection.close();
		connection = (FileConnection) Connector.open(dirFrom + file);
		if (connection.isDirectory()) {
		    copyFolderContents(dirTo + file, dirFrom + file);
		} else {
		    copyFile(dirTo + file, dirFrom + file);
		}
		file = null;
	    }
	    list = null;
	    connection.close();
	} catch (Exception e) {
	    Main.message("Ошибка при копировании папки " + e.getMessage(), 0);
	    throw new IOException(e.getMessage());
	}
    }
}
