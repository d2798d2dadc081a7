/*
 * Draws a video player's elapsed time and seek bar into the canvas buffer and turns taps on the
 * bar into seeks. setMedia must be called before drawProgress or a tap, since it sets the
 * total-time text, the scale and the player.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class VideoCanvas extends MenuCanvas implements Runnable {

    private Player player;
    private Graphics bufferGraphics = getGraphics();
    public int height;
    public int width;

    public KeyHandler handler;
    private int seekBarHeight = 7;
    private int barY;
    private int barX;
    private int barWidth;
    private double msPerPixel = 0;
    private String totalTimeText;
    private int margin = 5;

    public VideoCanvas() {
	super(Main.closeImg, "VM Player");
	barColor = 0x000000;
	textColor = 0xFFFFFF;
	height = getHeight();
	width = getWidth();
	// The bar is 6 px narrower than the screen, leaving 3 px on each side, and sits margin pixels
	// above the bottom bar.
	barWidth = width - 6;
	barX = (width - barWidth) / 2;
	barY = height - seekBarHeight - barHeight - margin;
	clearBar();
	flushGraphics(0, titleBarHeight, width, height - titleBarHeight);
    }

    public final void setMedia(long totalTime, Player player) {
	totalTimeText = VideoPlayer.formatTime(totalTime);
	// Long division is done before widening to double, so 10000 ms on a 234-pixel bar gives 42.0
	// ms per pixel.
	msPerPixel = totalTime / barWidth;
	this.player = player;
    }

    private void clearBar() {
	bufferGraphics.setColor(barColor);
	bufferGraphics.fillRect(0, titleBarHeight, width, height - titleBarHeight);
    }

    public final void drawProgress(long time) {
	int fullTimePos;
	bufferGraphics.setColor(barColor);
	bufferGraphics.fillRect(0, titleBarHeight, width, font.getHeight());
	bufferGraphics.setColor(textColor);
	bufferGraphics.drawString(VideoPlayer.formatTime(time) + '/' + totalTimeText, width / 2, titleBarHeight, Graphics.HCENTER | Graphics.TOP);
	// Fill width in pixels: at 4200 ms with 42 ms per pixel the bar fills 100 px.
	fullTimePos = (int) ((time) / msPerPixel);
	bufferGraphics.setColor(255, 255, 255);
	bufferGraphics.fillRoundRect(barX, barY, barWidth, seekBarHeight, 2, 2);
	bufferGraphics.setColor(100, 100, 255);
	bufferGraphics.fillRoundRect(barX, barY, fullTimePos, seekBarHeight, 2, 2);
	// Only the time row and the bar are flushed, not the whole screen.
	flushGraphics(0, titleBarHeight, width, Font.getDefaultFont().getHeight());
	flushGraphics(barX, barY, barWidth, seekBarHeight);
    }

    public final void run() {

    }

    public final void keyPressed(int i) {
	handler.handleKey(i);
    }

    public final void keyReleased(int i) {
    }

    public final void onPointer(int x, int y) {
	// The bounds are strict, so taps on the bar's edges or anywhere else toggle the menu instead
	// of seeking.
	if ((x > barX && x < barX + barWidth) &&
		(y > barY && y < barY + seekBarHeight)) {
	    try {
		// The tap's offset from barX times ms per pixel gives the seek time, so 50 px at 42 ms per
		// pixel seeks to 2100 ms.
		player.setMediaTime(((long) (((x - barX) * msPerPixel))));
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	} else {
	    toggleMenu();
	}
    }
}
