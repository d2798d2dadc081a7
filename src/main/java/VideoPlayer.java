/*
 * play() shows the canvas and starts a thread whose run() builds a player for mediaUrl and binds
 * its video to the canvas. It then keeps redrawing progress from the media time until running
 * turns false. Canvas keys reach handleKey and the two menu images reach onElementSelected, and
 * both act on the shared player field. closePlayer is the only method that clears running and
 * closes the player; run sets running back to true before its loop, so a later play redraws again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

// Видеоплеер с полноэкранным интерфейсом

public final class VideoPlayer implements Runnable, PlayerListener, KeyHandler {

	/**
	 * Plays a media URL full screen on a VideoCanvas, with play and stop menu items.
	 */
	public ImageHolder playButton = new ImageHolder(Main.playerImages[0]);
	public ImageHolder stopButton = new ImageHolder(Main.playerImages[1]);
	/**
	 * Cleared by closePlayer to end run's redraw loop; volatile, so the drawing thread sees the
	 * change.
	 */
	public volatile boolean running = true;
	public VideoCanvas canvas;
	public Player player;
	/**
	 * Null when the media has no video control; the zoom methods then catch the exception and show
	 * it.
	 */
	public VideoControl videoControl;
	public Thread thread;
	public String mediaUrl;

	/**
	 * The canvas sends its keys and menu selections back to this object.
	 */
	public VideoPlayer() {
		this.canvas = new VideoCanvas();
		this.canvas.handler = this;
		this.canvas.menuListener = this;
		this.canvas.setFullScreenMode(true);
		this.canvas.addMenuItem(this.playButton);
		this.canvas.addMenuItem(this.stopButton);
	}
	
	public final void play(String url) {
		this.mediaUrl = url;
		DisplayHelper.setScreen(this.canvas);
		// A playing clip is stopped and rewound before the new thread creates the next player.
		if (this.player != null && this.player.getState() == Player.STARTED) {
			this.rewind();
		}
		try {
			this.thread = new Thread(this);
			this.thread.start();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	public final void run() {
		try {
			if (this.player != null && this.player.getState() == Player.STARTED) {
				this.rewind();
			}
			this.player = Manager.createPlayer(this.mediaUrl);
			this.player.prefetch();
			this.player.realize();
			this.player.addPlayerListener(this);
			this.player.getControl("RateControl");
			this.videoControl = (VideoControl)this.player.getControl("VideoControl");
			if (this.videoControl != null) {
				// Direct video draws on the canvas; the picture is centred.
				this.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this.canvas);
				this.videoControl.setVisible(true);
				this.videoControl.setDisplayLocation((this.canvas.width - this.videoControl.getDisplayWidth()) / 2, (this.canvas.height - this.videoControl.getDisplayHeight()) / 2);
			}
			this.canvas.setMedia(this.player.getDuration(), this.player);
			this.player.start();
		} catch (MediaException mediaException) {
			Main.message(mediaException.getMessage(), 0);
		} catch (Exception exception) {
			Main.message(exception.toString(), 0);
			exception.printStackTrace();
		}
		// The loop is entered even after a start error. It draws nothing while the player is null
		// or closed, and it spins until closePlayer clears running.
		this.running = true;
		while (this.running) {
			Player shown = this.player; // closePlayer may clear the field meanwhile
			if (shown == null || shown.getState() == Player.CLOSED) continue;
			this.canvas.drawProgress(shown.getMediaTime());
		}
	}
	
	private void startPlayer() {
		try {
			this.player.start();
		} catch (MediaException mediaException) {
			Main.message(mediaException.toString(), 0);
			mediaException.printStackTrace();
		}
	}
	
	private void rewind() {
	try {
		if (this.player != null) {
			this.player.stop();
			this.player.setMediaTime(0);
		}
	} catch (MediaException mediaException) {}
	}
	
	/**
	 * After stopping, the media time is set to the value just read, so start continues from there.
	 */
	private void pausePlayer() {
		try {
			this.player.stop();
			this.player.setMediaTime(this.player.getMediaTime());
		} catch (MediaException mediaException) {}
	}
	
	/**
	 * Any state other than STARTED starts playback.
	 */
	private void togglePause() {
		if (this.player.getState() == Player.STARTED) {
			this.pausePlayer();
		} else {
			this.startPlayer();
		}
	}
	
	/**
	 * The jump happens only when more than the step remains, so with 5 s left a 10 s step does
	 * nothing.
	 */
	private void seekForward(int micros) {
		try {
			if (this.player.getMediaTime() < this.player.getDuration() - micros) {
				this.player.setMediaTime(this.player.getMediaTime() + micros);
			}
		} catch (MediaException mediaException) {}
	}
	
	/**
	 * Moves back only when more than the step has played; it never clamps to zero.
	 */
	private void seekBack(int micros) {
		try {
			if (this.player.getMediaTime() > micros) {
				this.player.setMediaTime(this.player.getMediaTime() - micros);
			}
		} catch (MediaException mediaException) {}
	}

	/**
	 * running is cleared before the player is released; errors are ignored.
	 */
	private void closePlayer() {
		try {
			this.running = false;
			if (this.player != null) {
				this.player.stop(); this.player.close(); this.player = null;
			}
		} catch (Exception exception) {}
	}

	/**
	 * Scales the picture and centres it again: 176×144 doubled on a 240×320 canvas becomes 352×288
	 * at (-56, 16).
	 */
	private void zoomIn(int factor) {
		try {
			this.videoControl.setDisplaySize(this.videoControl.getDisplayWidth() * factor, this.videoControl.getDisplayHeight() * factor);
			this.videoControl.setDisplayLocation((this.canvas.width - this.videoControl.getDisplayWidth()) / 2, (this.canvas.height - this.videoControl.getDisplayHeight()) / 2);
			this.canvas.setFullScreenMode(true);
		} catch (Exception exception) {
			Main.message(exception.toString(), 0);
		}
	}

	/**
	 * Halves with integer division, so odd sizes round down, 175 becoming 87, before centring.
	 */
	private void zoomOut(int factor) {
		try {
			this.videoControl.setDisplaySize(this.videoControl.getDisplayWidth() / factor, this.videoControl.getDisplayHeight() / factor);
			this.videoControl.setDisplayLocation((this.canvas.width - this.videoControl.getDisplayWidth()) / 2, (this.canvas.height - this.videoControl.getDisplayHeight()) / 2);
			this.canvas.setFullScreenMode(true);
		} catch (Exception exception) {
			Main.message(exception.toString(), 0);
		}
	}

	public final void handleKey(int key) {
		switch (key) {
			case -1: {
				this.zoomIn(2);
				break;
			}
			case -2: {
				this.zoomOut(2);
				break;
			}
			case -3: {
				// Steps here are in microseconds: ten seconds.
				this.seekBack(10000000);
				break;
			}
			case -4: {
				this.seekForward(10000000);
				break;
			}
			case -5: {
				this.togglePause();
				break;
			}
			case -7: {
				this.closePlayer();
				DisplayHelper.setScreen(DisplayHelper.getFilesList());
				break;
			}
			// The menu toggles only on canvases that report pointer events.
			case Canvas.KEY_STAR: {
				if (!this.canvas.hasPointerEvents()) return;
				this.canvas.toggleMenu();
			}
		}
	}

	/**
	 * Player events are ignored, so at end of media run's loop keeps drawing the last position.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
	}
	
	/**
	 * Zero-pads on the left up to width; longer values stay whole.
	 */
	private static String padNumber(long n, int width) {
		StringBuffer buf = new StringBuffer(String.valueOf(n));
		while (buf.length() < width) {
			buf.insert(0, '0');
		}
		return buf.toString();
	}
	
	public static String formatTime(long micros) {
		// Uses units of 100000 µs, ten to a displayed second: 100,000,000 µs is 1000 units, shown
		// as "01:40".
		long unitTime = micros / 100000L;
		long minutes = unitTime / 600L;
		long seconds = unitTime % 600L / 10L;
		return new StringBuffer().append(VideoPlayer.padNumber(minutes, 2)).append(":").append(VideoPlayer.padNumber(seconds, 2)).toString();
	}
	
	/**
	 * The stop image rewinds to zero but leaves the player open.
	 */
	public final void onElementSelected(ImageHolder element) {
		if (element == this.playButton) {
			this.togglePause();
		} else if (element == this.stopButton) {
			this.rewind();
		}
		System.out.println("Element selected!");
	}
	
}
