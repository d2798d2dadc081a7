/*
 * Plays audio files on a PlayerCanvas and lets the user mark a span to cut out. play() starts a
 * worker thread whose run() chooses between a fresh start, pause and resume. startPlayback() first
 * tries a player built straight from the URL; if that throws, streamFile() feeds the file in
 * heap-sized chunks, one player per chunk, chained through playerUpdate() and the bufferDone flag.
 * buildUrlList() fills urls with the neighbouring audio files, which keys and end of media use.
 * Keys 7 and 9 set cutFrom and cutTo, and key 8 turns them into byte offsets for FileCutter.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VolumeControl;

// Аудиоплеер: воспроизведение файлов и нарезка фрагментов mp3/aac/wav

public final class MusicPlayer
implements CommandListener, Runnable, PlayerListener, KeyHandler
{

	private Main main;

	public Command backCommand;
	public Command okCommand;
	public InputStream inputStream;
	public FileConnection fileConnection;
	private FileConnection dirConnection;
	private String mediaUrl;
	private Gauge rateGauge;
	private Gauge volumeGauge;
	private RateControl rateControl;
	private VolumeControl volumeControl;
	public Player player;
	public Thread playThread;
	/**
	 * URL the current player was built from; run compares mediaUrl with it to tell a new file from
	 * a pause toggle.
	 */
	private String lastUrl;
	public PlayerCanvas canvas;
	/**
	 * Index 0 holds the previous and index 1 the next audio file as full file URLs; they are not
	 * reset, so if the current file is not listed the old values stay.
	 */
	public String []urls = new String[2];
	/**
	 * True while streamFile feeds chunks; clearing it ends both the chunk loop and its wait.
	 */
	public boolean streaming = false;
	/**
	 * Set by playerUpdate when a chunk player reaches end of media, and polled by streamFile
	 * before it starts the next chunk.
	 */
	public boolean bufferDone;
	public ByteArrayInputStream byteStream;
	private int chunkSize;
	private byte []buffer;
	/**
	 * One second in microseconds; cutAndSave divides media times by it, so cut points count in
	 * whole seconds.
	 */
	public int unitMicros = 1000000;
	/**
	 * Cut marks as media times in microseconds; -1 means unset, which startPlayback restores for
	 * each new file.
	 */
	public long cutFrom;
	public long cutTo;

	public MusicPlayer() {
	}

	/**
	 * Must run before play, because play and run use the canvas created here.
	 */
	public final void init() {
		this.main = Main.getMain();
		this.canvas = new PlayerCanvas();
		this.canvas.playerHandler = this;
		DisplayHelper.setScreen(this.canvas);
	}

	/**
	 * When a file is being streamed, play clears the flag so the streaming thread leaves its loop.
	 * It then joins that thread and closes its player before starting a new thread; errors during
	 * this shutdown are dropped.
	 */
	public final void play(String url) {
		if (url == null) return;
		this.mediaUrl = url;
		this.canvas.pause();
		if (this.streaming) {
			this.streaming = false;
			try {
				if (this.playThread != null) this.playThread.join();
				this.closePlayer();
			} catch (Exception exception) {}
		}
		this.playThread = new Thread(this);
		this.playThread.start();
	}

	public final void run() {
		this.canvas.drawFrame();
		this.canvas.flushGraphics();
		// A missing or closed player, or a new URL, starts playback afresh; the same URL toggles
		// pause and resume.
		if (this.player == null || this.player.getState() == Player.CLOSED) {
			this.startPlayback();
			return;
		}
		if (!this.mediaUrl.equals(this.lastUrl)) {
			this.startPlayback();
			return;
		}
		this.canvas.resume();
		if (this.player.getState() == Player.STARTED) {
			this.pausePlayer();
			return;
		}
		this.resumePlayer();
	}

	/**
	 * lastUrl is set before the player is created, so a URL that fails still counts as current for
	 * run. On any exception playback falls back to streamFile on the same URL, after the
	 * Main.player command is added to the file list.
	 */
	private void startPlayback() {
		this.cutFrom = this.cutTo = -1;
		if (this.byteStream != null) {
			try {
				this.byteStream.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			this.byteStream = null;
		}
		if (this.buffer != null) {
			this.buffer = null;
		}
		this.buildUrlList();
		try {
			this.lastUrl = this.mediaUrl;
			if (this.player != null) { this.player.stop(); }
			if (this.player != null) { this.player.close(); }
			this.player = Manager.createPlayer(this.mediaUrl);
			this.player.prefetch();
			this.player.addPlayerListener(this);
			this.player.start();
			this.canvas.refreshInfo();
			this.canvas.resume();
			// The list item is created once and is pointed again at the current canvas on every
			// start.
			if (Main.soundLink == null) {
				Main.soundLink = new ScreenImage(this.canvas, Main.filesong);
			}
			Main.soundLink.screen = this.canvas;
			this.main.filesList.addBottomItem(Main.soundLink);
		} catch (Exception exception) {
			this.main.filesList.addCommand(Main.player);
			this.streamFile(this.mediaUrl);
		}
	}

	// читает файл частями и проигрывает каждую часть отдельным плеером
	private void streamFile(String media) {
		this.streaming = true;
		this.canvas.refreshInfo();
		this.canvas.resume();
		try {
			this.fileConnection = (FileConnection)Connector.open(media, Connector.READ);
			this.inputStream = this.fileConnection.openInputStream();
			String fileName = this.fileConnection.getName();
			// WAV gets the MIME type audio/x-wave; any other extension is used as the subtype as it
			// stands.
			String extension = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length());
			if (extension.equals("wav")) {
				extension = "x-wave";
			}
			String contentType = "audio/".concat(extension);
			boolean firstChunk = true;
			long totalRead = 0;
			// The cast is applied before the division: with 2,000,000 bytes free, each chunk is
			// 500,000 bytes.
			this.chunkSize = (int)Runtime.getRuntime().freeMemory() / 4;
			// The loop ends when the bytes read reach the file size, when read returns -1, or when
			// streaming is cleared; the last chunk's player keeps playing after return.
			while (totalRead < this.fileConnection.fileSize() && this.streaming) {
				this.buffer = null;
				this.buffer = new byte[this.chunkSize];
				int read = this.inputStream.read(this.buffer);
				if (read < 0) break;
				totalRead += read;
				this.byteStream = new ByteArrayInputStream(this.buffer, 0, read);
				// The next chunk is read while the previous one plays. From the second chunk on,
				// the loop waits in 10 ms steps until that player reports end of media.
				if (!firstChunk) {
					do {
						if (this.bufferDone) break;
						Thread.sleep(10);
					} while (this.streaming);
				}
				// The finished chunk player is closed before the cancel check, so a stop request
				// leaves it closed.
				if (this.player != null) this.player.close();
				if (!this.streaming) {
					return;
				}
				this.player = Manager.createPlayer(this.byteStream, contentType);
				this.player.realize();
				this.player.prefetch();
				this.player.start();
				// The listener's END_OF_MEDIA sets bufferDone for the next round, which is why the
				// flag is reset below.
				this.player.addPlayerListener(this);
				firstChunk = false;
				this.byteStream = null;
				this.bufferDone = false;
			}
			return;
		} catch (OutOfMemoryError outOfMemoryError) {
			// On heap exhaustion the player, stream and connection are closed and the chunk is
			// released.
			Main.message(new StringBuffer().append("Ошибка: ").append(outOfMemoryError).append("  не хватает heap памяти.").toString(), 0);
			this.closePlayer();
			this.buffer = null;
		} catch (Exception exception) {
			Main.message(new StringBuffer().append("Ошибка в PFS: ").append(exception).toString(), 0);
		} catch (Error error) {
			Main.message(new StringBuffer().append("Критическая шибка в PFS: ").append(error).toString(), 0);
		}
	}

	// находит предыдущий и следующий аудиофайл в той же папке
	private String[] buildUrlList() {
		try {
			boolean first = true;
			String firstItem = null;
			String currentFile = this.getFileName();
			// The folder is the media URL cut just after its last slash.
			this.dirConnection = (FileConnection)Connector.open(this.mediaUrl.substring(0, this.mediaUrl.lastIndexOf('/') + 1), Connector.READ);
			Enumeration e = this.dirConnection.list();
			while (e.hasMoreElements() && first) {
				String fileName = (String)e.nextElement();
				String lower = fileName.toLowerCase();
				// Only names ending in .mp3, .aac, .midi, .mid, .kar or .wav count, in any letter
				// case.
				if (!lower.endsWith(".mp3") && !lower.endsWith(".aac") && !lower.endsWith(".midi") && !lower.endsWith(".mid") && !lower.endsWith(".kar") && !lower.endsWith(".wav") && !lower.endsWith(".kar")) continue;
				if (fileName.equals(currentFile)) {
					// The audio entry seen just before becomes urls[0]; for the folder's first
					// audio file the file itself is used, so "previous" replays it.
					if (firstItem != null) {
						this.urls[0] = "file://".concat(String.valueOf(this.dirConnection.getPath())).concat(this.dirConnection.getName()).concat(firstItem);
					} else {
						this.urls[0] = "file://".concat(String.valueOf(this.dirConnection.getPath())).concat(this.dirConnection.getName()).concat(fileName);
					}
					// If nothing follows, or only non-audio entries follow, urls[1] is the current
					// file itself, so end of media replays it.
					if (!e.hasMoreElements()) {
						this.urls[1] = "file://".concat(String.valueOf(this.dirConnection.getPath())).concat(this.dirConnection.getName()).concat(currentFile);
						first = false;
					}
					while (e.hasMoreElements() && first) {
						fileName = (String)e.nextElement();
						lower = fileName.toLowerCase();
						if (!lower.endsWith(".mp3") && !lower.endsWith(".aac") && !lower.endsWith(".midi") && !lower.endsWith(".mid") && !lower.endsWith(".kar") && !lower.endsWith(".wav") && !lower.endsWith(".kar")) {
							if (e.hasMoreElements()) continue;
							this.urls[1] = "file://".concat(String.valueOf(this.dirConnection.getPath())).concat(this.dirConnection.getName()).concat(currentFile);
							first = false;
							continue;
						}
						this.urls[1] = "file://".concat(String.valueOf(this.dirConnection.getPath())).concat(this.dirConnection.getName()).concat(fileName);
						first = false;
					}
				}
				// Non-audio entries skip this line, so until the current file is found firstItem
				// names the last audio file seen.
				firstItem = fileName;
			}
			this.dirConnection.close();
			this.dirConnection = null;
			while (e.hasMoreElements()) {
				e.nextElement();
			}
		} catch (Exception exception) {
			Main.message(new StringBuffer().append("Ошибка: ").append(exception).toString(), 0);
			exception.printStackTrace();
		}
		System.out.println(new StringBuffer().append("Method list complited: ").append(this.urls[0]).append(" ").append(this.urls[1]).toString());
		return this.urls;
	}

	/**
	 * Left-pads with zeros up to width; longer values stay whole, so 125 minutes prints as 125.
	 */
	private static String padNumber(long n, int width) {
		StringBuffer buf = new StringBuffer(String.valueOf(n));
		while (buf.length() < width) {
			buf.insert(0, '0');
		}
		return buf.toString();
	}

	/**
	 * micros / 100000 counts tenths of a second: 754,300,000 µs gives 7543 tenths, that is 12
	 * minutes and 34 seconds, shown as 12:34. An unknown duration of -1 truncates to 00:00.
	 */
	public static String formatTime(long micros) {
		long unitTime = micros / 100000L;
		long minutes = unitTime / 600L;
		long seconds = unitTime % 600L / 10L;
		return new StringBuffer().append(MusicPlayer.padNumber(minutes, 2)).append(":").append(MusicPlayer.padNumber(seconds, 2)).toString();
	}

	public final String getDurationText() {
		try {
			if (this.player != null && !this.streaming) {
				return MusicPlayer.formatTime(this.player.getDuration());
			}
			return "Определение";
		} catch (Exception e) {
			return "Определение";
		}
	}

	/**
	 * Each streamed chunk has its own player whose time restarts at zero, so no position is shown
	 * while streaming.
	 */
	public final synchronized String getPositionText() {
		if (this.player != null && !this.streaming) {
			return MusicPlayer.formatTime(this.player.getMediaTime());
		}
		if (this.streaming) {
			return "";
		}
		return "Определяется";
	}

	public final String getFileName() {
		return this.mediaUrl.substring(this.mediaUrl.lastIndexOf('/') + 1, this.mediaUrl.length());
	}

	/**
	 * After stopping, the media time is set to the value just read, so a later start continues
	 * from the same point.
	 */
	private void pausePlayer() {
		try {
			this.player.stop();
			this.player.setMediaTime(this.player.getMediaTime());
		} catch (MediaException exception) {
			exception.printStackTrace();
		}
	}

	private void resumePlayer() {
		try {
			this.player.start();
		} catch (MediaException exception) {
			exception.printStackTrace();
		}
	}

	private void togglePlayPause() {
		System.out.println("Play or pause");
		if (this.player != null && this.player.getState() == Player.STARTED) {
			this.pausePlayer();
		} else if (this.player != null) {
			this.resumePlayer();
		}
	}

	/**
	 * The jump happens only when more than the step remains: with 5 s left, a 10 s step does
	 * nothing.
	 */
	private void seekForward(int seconds) {
		try {
			if (this.player.getMediaTime() < this.player.getDuration() - seconds * 1000000) {
				this.player.setMediaTime(this.player.getMediaTime() + seconds * 1000000);
			}
		} catch (MediaException exception) {
			Main.message(new StringBuffer().append("Ошибка: ").append(exception).toString(), 0);
		}
	}

	/**
	 * Moves back only when more than the step has played; at 7 s a 10 s step does nothing rather
	 * than going to zero.
	 */
	private void seekBack(int seconds) {
		try {
			if (this.player.getMediaTime() > seconds * 1000000) {
				this.player.setMediaTime(this.player.getMediaTime() - seconds * 1000000);
			}
		} catch (MediaException exception) {
			Main.message(new StringBuffer().append("Ошибка: ").append(exception).toString(), 0);
		}
	}

	/**
	 * Stops and rewinds to zero but keeps the player open, unlike closePlayer.
	 */
	private void stopPlayer() {
		try {
			if (this.player != null) this.player.stop();
			if (this.player != null) this.player.setMediaTime(0);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * RateControl rates are in thousandths of a percent, so a maximum of 200000 gives a gauge from
	 * 0 to 200. If the player lacks either control, the exception is caught and shown.
	 * commandAction applies the gauge values.
	 */
	private void showSettings() {
		try {
			Form form = new Form("Настройка звука");
			this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
			this.rateControl = (RateControl)this.player.getControl("RateControl");
			this.rateGauge = new Gauge("Скорость", true, this.rateControl.getMaxRate() / 1000, 0);
			this.rateGauge.setValue(this.rateControl.getRate() / 1000);
			this.volumeGauge = new Gauge("Громкость", true, 100, 0);
			this.volumeGauge.setValue(this.volumeControl.getLevel());
			form.append(this.volumeGauge);
			this.okCommand = new Command("ОК", Command.OK, 0);
			this.backCommand = new Command("Назад", Command.BACK, 1);
			form.append(this.rateGauge);
			form.addCommand(this.okCommand);
			form.addCommand(this.backCommand);
			form.setCommandListener(this);
			DisplayHelper.setScreen(form);
		} catch (Exception exception) {
			Main.message(new StringBuffer().append("Ошибка: ").append(exception).toString(), 0);
		}
	}

	/**
	 * Marks only non-streamed URLs ending in .mp3, .aac or .wav, with case counting; otherwise it
	 * returns -1 and leaves cutFrom unchanged.
	 */
	private long markCutStart() {
		if (this.streaming) return -1;
		if (!this.mediaUrl.endsWith(".mp3") && !this.mediaUrl.endsWith(".aac") && !this.mediaUrl.endsWith(".wav")) return -1;
		this.cutFrom = this.player.getMediaTime();
		System.out.println(new StringBuffer().append("Cut from:").append(this.cutFrom).toString());
		return this.player.getMediaTime();
	}

	private long markCutEnd() {
		if (this.streaming) return -1;
		if (!this.mediaUrl.endsWith(".mp3") && !this.mediaUrl.endsWith(".aac") && !this.mediaUrl.endsWith(".wav")) return -1;
		this.cutTo = this.player.getMediaTime();
		System.out.println(new StringBuffer().append("Cut to:").append(this.cutTo).toString());
		return this.player.getMediaTime();
	}

	/**
	 * Assumes a constant byte rate. fileUnit is bytes per whole second: 4,000,000 bytes over 200 s
	 * gives 20,000. A start of 30,500,000 µs counts as 30 s, which is 600,000 bytes, passed on as
	 * 585 KB. An unset or zero mark means the file's start or end.
	 */
	private void cutAndSave() {
		try {
			this.fileConnection = (FileConnection)Connector.open(this.mediaUrl);
			long fileSize = this.fileConnection.fileSize();
			this.fileConnection.close();
			long fileUnit = fileSize / (this.player.getDuration() / this.unitMicros);
			int startBytes = this.cutFrom > 0L ? (int)((this.cutFrom / this.unitMicros) * fileUnit) : 0;
			int endBytes = this.cutTo > 0L ? (int)((this.cutTo / this.unitMicros) * fileUnit) : (int)fileSize;
			// The player is only stopped, so it can go on after the cut form.
			this.player.stop();
			this.main.fileCutter = new FileCutter(this.main);
			this.main.fileCutter.showCutFormRange(this.mediaUrl, startBytes / 1024, endBytes / 1024);
		} catch (Exception exception) {
			exception.printStackTrace();
			Main.message(exception.getMessage(), 0);
		}
	}

	/**
	 * size * 8000 / duration in µs equals bytes × 8 / seconds / 1000: 4,000,000 bytes over
	 * 200,000,000 µs gives 160 kbit/s. If the file cannot be opened, size stays 0.
	 */
	public final synchronized String getBitrate() {
		if (this.player == null) return "";
		if (this.streaming) return "";
		if (!this.mediaUrl.endsWith(".mp3") && !this.mediaUrl.endsWith(".aac") && !this.mediaUrl.endsWith(".wav")) return "";
		long size = 0;
		try {
			this.fileConnection = (FileConnection)Connector.open(this.mediaUrl, Connector.READ);
			size = this.fileConnection.fileSize();
			this.fileConnection.close();
		} catch (Exception exception) {}
		return new StringBuffer().append(size * 8000L / this.player.getDuration()).append(" кбит/с").toString();
	}

	/**
	 * Codes -1 and -2 play urls[0] and urls[1]; -3 and -4 seek 10 s; -5 toggles pause; -6 shows
	 * the file list and playback goes on; -7 closes the player; -10 stops and rewinds.
	 */
	public final void handleKey(int key) {
		System.out.println(new StringBuffer().append("Pressed:").append(key).toString());
		switch (key) {
			case -1: {
				this.play(this.urls[0]);
				break;
			}
			case -2: {
				this.play(this.urls[1]);
				break;
			}
			case -3: {
				this.seekBack(10);
				break;
			}
			case -4: {
				this.seekForward(10);
				break;
			}
			case -5: {
				this.togglePlayPause();
				break;
			}
			case Canvas.KEY_NUM7: {
				// A start mark is refused at or after an existing end mark: with cutTo at 60 s,
				// pressing 7 at 70 s does nothing.
				if (this.cutTo != -1 && this.player.getMediaTime() >= this.cutTo) return;
				this.markCutStart();
				this.canvas.setStartTime(this.cutFrom);
				this.canvas.updateDuration();
				break;
			}
			case Canvas.KEY_NUM9: {
				// An end mark is refused at or before an existing start mark.
				if (this.cutFrom != -1 && this.cutFrom >= this.player.getMediaTime()) return;
				this.markCutEnd();
				this.canvas.setEndTime(this.cutTo);
				this.canvas.updateDuration();
				break;
			}
			case Canvas.KEY_NUM8: {
				this.cutAndSave();
				break;
			}
			case Canvas.KEY_NUM0: {
				this.main.musicPlayer.showSettings();
				break;
			}
			case Canvas.KEY_NUM1: {
				new HelpScreen(this.main).showHelp("/help/songplayer.txt");
				break;
			}
			case -6: {
				DisplayHelper.setScreen(DisplayHelper.getFilesList());
				break;
			}
			case -7: {
				this.exitPlayer();
				break;
			}
			case -10: {
				this.stopPlayer();
			}
		}
	}

	/**
	 * Back returns to the canvas without applying anything; OK converts the rate gauge back to
	 * RateControl units first.
	 */
	public final void commandAction(Command cmd, Displayable d) {
		if (cmd == this.backCommand) {
			DisplayHelper.setScreen(this.canvas);
		}
		if (cmd == this.okCommand) {
			this.rateControl.setRate(this.rateGauge.getValue() * 1000);
			this.volumeControl.setLevel(this.volumeGauge.getValue());
			DisplayHelper.setScreen(this.canvas);
		}
	}

	/**
	 * During streaming, END_OF_MEDIA only tells streamFile that the chunk has ended. Otherwise it
	 * plays urls[1], which for the folder's last file is that file itself.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		if (event == PlayerListener.END_OF_MEDIA && this.streaming) {
			this.bufferDone = true;
		} else if (event == PlayerListener.END_OF_MEDIA) {
			this.play(this.urls[1]);
		}
	}

	/**
	 * Setting bufferDone also releases a streamFile wait at once.
	 */
	private void closePlayer() {
		try {
			if (this.player != null && this.player.getState() != Player.CLOSED) this.player.stop();
			if (this.player != null && this.player.getState() != Player.CLOSED) this.player.close();
			if (this.inputStream != null) this.inputStream.close();
			if (this.fileConnection != null) this.fileConnection.close();
			this.streaming = false;
			this.bufferDone = true;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public final void setPosition(long pos) {
		try {
			this.player.setMediaTime(pos);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Removes the file-list item that points at this canvas and closes playback, then clears the
	 * canvas and Main's reference to this player; any error is dropped.
	 */
	private void exitPlayer() {
		try {
			Main.getMain().filesList.removeBottomItem(Main.soundLink);
			DisplayHelper.setScreen(DisplayHelper.getFilesList());
			this.canvas.pause();
			this.streaming = false;
			this.closePlayer();
			this.canvas = null;
			this.main.musicPlayer = null;
		} catch (Exception exception) {}
	}

}
