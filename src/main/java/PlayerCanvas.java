/*
 * Full-screen player screen for the shared MusicPlayer. It shows file name, position and total
 * time, a seek bar with optional cut-range markers, and two rows of four control buttons taken
 * from Main.playerImages. resume starts a thread that redraws the progress area every 100 ms until
 * pause sets the stopped flag, while drawFrame paints the static frame. refreshInfo must run
 * before progress is drawn so pixelScale and the texts are set. Touches are turned into key codes
 * and handed to playerHandler, the same path hardware keys take through keyPressed.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class PlayerCanvas extends GameCanvas implements Runnable {

	public Main main = Main.getMain();

	public static int screenHeight;

	public static int screenWidth;

	private MusicPlayer playerController = main.musicPlayer;

	private Graphics graphics = getGraphics();

	private Image cutLabel;
	
	private Image markerImage;
	
	private Image[] buttonImages;
	
	private int bottomOffset = 15;
	
	private int padding = 5;
	
	private int labelOffset;
	
	private int barHeight = 5;

	private int barWidth;

	private int barX;

	private int barY;

	private int buttonY;

	private int step = 3;

	/**
	 * Left edge of the scrolling title text, moved by sliderStep on each call of centerTextX.
	 */
	private int sliderX = labelOffset;

	private int sliderStep = step;

	private String timeText = new String();

	private String titleText = new String();

	private String totalTime = new String();

	private String durationText;

	private String endTimeText;

	private String startTimeText;

	/**
	 * Media time units per seek-bar pixel; refreshInfo leaves it unchanged for streams, and the
	 * seek bar and cut ranges are not drawn for them.
	 */
	private double pixelScale = 0;

	private int highlightColor = 0xAA00;

	private int backgroundColor = 0;

	private int lineHeight = Theme.largeFont.getHeight();

	public KeyHandler playerHandler;

	/**
	 * Checked by the redraw loop; pause sets it, and resume clears it and starts a new loop
	 * thread.
	 */
	private boolean stopped = false;

	/**
	 * Press position; pointerReleased acts only when the release lands on exactly the same pixel,
	 * so any drag cancels the tap.
	 */
	private int pointerX;

	private int pointerY;
	
	public PlayerCanvas() {
		super(false);
		setFullScreenMode(true);
		graphics = getGraphics(); // full-screen mode may replace the buffer
		screenHeight = this.getHeight();
		screenWidth = this.getWidth();
		try {
			buttonImages = Main.playerImages;
			cutLabel = Image.createImage("/cutLabel.png");
			markerImage = Image.createImage("/marker.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		barWidth = screenWidth - padding * 2;
		// The cut label is centred on the bar, so labelOffset is how far it sticks out above and
		// below; e.g. a 15-pixel label on the 5-pixel bar gives 5.
		labelOffset = (cutLabel.getHeight() - barHeight) / 2;
		barX = padding;
		// The bar sits bottomOffset plus that overhang above the bottom edge, and the button rows
		// are drawn upward from buttonY, half a marker height above the bar.
		barY = screenHeight - labelOffset - bottomOffset;
		buttonY = barY - markerImage.getHeight() / 2;
	}

	public final void refreshInfo() {
		titleText = playerController.getFileName();
		if (!playerController.streaming) {
			totalTime = playerController.getDurationText();
			timeText = playerController.getBitrate();
			// The duration is divided by the bar width in long arithmetic before it becomes a
			// double; e.g. 180000000 microseconds over a 230-pixel bar gives 782608.
			pixelScale = playerController.player.getDuration() / barWidth;
		}
	}

	private void startThread() {
		new Thread(this).start();
	}

	public final void run() {
		while (!stopped) {
			try {
				// Exceptions from drawing are swallowed so that one failed frame does not end the
				// loop.
				if (!stopped) {
					drawProgress();
				}
			} catch (Exception e) {
			}
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
			if (stopped) {
				break;
			}
		}
	}

	public final void drawFrame() {
		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(Theme.headerColor);
		graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);

		// The header strip is as tall as the taller of the small font and the close icon.
		graphics.fillRect(0, 0, screenWidth,
				Theme.smallFont.getHeight() < Main.closeImg.getHeight() ? Main.closeImg
						.getHeight()
						: Theme.smallFont.getHeight());
		graphics.setFont(Theme.smallFont);
		graphics.setColor(0);
		graphics.drawString("AM Player", 0, 2, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(Main.minimazeImg, screenWidth - Main.closeImg.getWidth(), 0,
				Graphics.TOP | Graphics.RIGHT);
		graphics.drawImage(Main.closeImg, screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
		graphics.setColor(highlightColor);

		drawButtons();
	}

	private void drawButtons() {
		// The rows are centred as if every button had the width of the first image.
		int initialX = (screenWidth - buttonImages[0].getWidth() * 4) / 2;
		int sumX = initialX;
		int sumY = buttonY;
		// On devices without pointer events no buttons are drawn.
		if (!hasPointerEvents()) {
			return;
		}
		for (int i = 0; i < 4; i++) {
			graphics.drawImage(buttonImages[i], sumX, sumY - buttonImages[i].getHeight(),
					Graphics.BOTTOM | Graphics.LEFT);
			sumX += buttonImages[i].getWidth();
		}
		sumX = initialX;
		for (int i = 4; i < 8; i++) {
			graphics.drawImage(buttonImages[i], sumX, sumY,
					Graphics.BOTTOM | Graphics.LEFT);
			sumX += buttonImages[i].getWidth();
		}
	}

	private void drawProgress() {
		try {
			graphics.setColor(0);
			// Clears five text lines below the header before the title and times are redrawn.
			graphics.fillRect(1,
					Theme.smallFont.getHeight() < Main.closeImg.getHeight() ? Main.closeImg
							.getHeight()
							: Theme.smallFont.getHeight(), screenWidth - 2,
					lineHeight * 5);
			graphics.setColor(highlightColor);
			graphics.setFont(Theme.smallFont);
			graphics.drawString(titleText + " " + timeText,
					centerTextX(titleText + " " + timeText), lineHeight * 2,
					Graphics.TOP | Graphics.LEFT);

			graphics.setColor(highlightColor);
			// Position, seek bar and cut ranges are drawn only while the player exists and is
			// neither unrealized nor closed.
			if (playerController.player != null
					&& playerController.player.getState() != Player.UNREALIZED
					&& playerController.player.getState() != Player.CLOSED) {

				if (!playerController.streaming) {
					graphics.drawString(main.musicPlayer.getPositionText() + " / "
							+ totalTime, padding, lineHeight * 3, Graphics.TOP
							| Graphics.LEFT);
				} else {
					graphics.drawString("Воспроизведение PFS", 0, lineHeight * 3,
							Graphics.TOP | Graphics.LEFT);
				}

				if (!playerController.streaming) {
					// Media time is converted to pixels through pixelScale; e.g. 90000000 at
					// 782608 per pixel gives 115, about half of a 230-pixel bar.
					drawSeekBar((int) (playerController.player.getMediaTime() / pixelScale));
				}

				if (!playerController.streaming && playerController.cutFrom > 0) {
					drawStartRange();
				}
				if (!playerController.streaming && playerController.cutTo > 0) {
					drawEndRange();
				}

			}

			// The duration and bounds texts come from updateDuration, setStartTime and setEndTime,
			// so those must be called when the cut points change; an open start shows 00:00 and an
			// open end shows the total time.
			if (playerController.cutFrom > 0 || playerController.cutTo > 0) {
				graphics.setColor(0xFF, 0xFF, 0);
				graphics.drawString("Длительность " + durationText, padding, lineHeight * 4,
						Graphics.TOP | Graphics.LEFT);
				String boundsText = new String();
				if (playerController.cutFrom > 0 && playerController.cutTo > 0) {
					boundsText = startTimeText + "-" + endTimeText;
				} else if (playerController.cutFrom > 0) {
					boundsText = startTimeText + "-" + totalTime;
				} else if (playerController.cutTo > 0) {
					boundsText = "00:00" + "-" + endTimeText;
				}
				graphics.drawString(boundsText, padding, lineHeight * 5, Graphics.TOP
						| Graphics.LEFT);
			}
			flushGraphics();
		} catch (Exception e) {
		}
	}

	private void drawSeekBar(int mediaTime) {
		graphics.setColor(0);
		graphics.fillRect(1, buttonY, screenWidth - 2, screenHeight - buttonY - 1);
		graphics.setColor(0xFFFFFF);
		graphics.fillRoundRect(barX, barY, barWidth, barHeight, 3, 3);
		graphics.setColor(0xB5EEFF);
		graphics.fillRoundRect(barX, barY, barWidth, barHeight / 4, 5, 5);
		graphics.setColor(0xE0F8FF);
		graphics.fillRoundRect(barX, barY + barHeight / 4, barWidth, barHeight / 4, 5, 5);
		graphics.setColor(highlightColor);
		graphics.fillRoundRect(barX, barY, mediaTime, barHeight, 3, 3);
		// The marker follows the filled length but is clamped so its right edge stays within
		// screenWidth minus padding.
		graphics.drawImage(markerImage, 
				mediaTime + markerImage.getWidth() > screenWidth - padding ? screenWidth - padding
						- markerImage.getWidth()
						: mediaTime, barY + barHeight / 4,
				Graphics.LEFT | Graphics.VCENTER);
	}

	private void drawStartRange() {
		graphics.setColor(0x64, 0x64, 0x64);
		// The grey part covers the bar from its left edge up to cutFrom, and the label is centred
		// at that length shifted by padding.
		int barLength = (int) (playerController.cutFrom / pixelScale);
		graphics.fillRoundRect(barX, barY, barLength, barHeight, 2, 2);
		graphics.drawImage(cutLabel, barLength + padding, barY + barHeight / 2,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	private void drawEndRange() {
		graphics.setColor(0x64, 0x64, 0x64);
		int barLength = (int) (playerController.cutTo / pixelScale);
		// The grey part covers the bar from cutTo to its right end.
		graphics.fillRoundRect(barX + barLength, barY, barWidth - barLength, barHeight, 2,
				2);
		graphics.drawImage(cutLabel, barLength + padding, barY + barHeight / 2,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Length of the selected range: cutTo minus cutFrom, cutFrom to the end, or start to cutTo; a
	 * cut point of zero counts as unset, and with neither set the result is empty.
	 */
	private String getRemainingTime() {
		if (playerController.cutFrom > 0) {
			if (playerController.cutTo > 0) {
				return MusicPlayer.formatTime(playerController.cutTo
						- playerController.cutFrom);
			} else {
				return MusicPlayer.formatTime(playerController.player.getDuration()
						- playerController.cutFrom);
			}
		} else if (playerController.cutTo > 0) {
			return MusicPlayer.formatTime(playerController.cutTo);
		} else {
			return "";
		}
	}

	public final void updateDuration() {
		durationText = getRemainingTime();
	}

	public final void setEndTime(long mills) {
		endTimeText = MusicPlayer.formatTime(mills);
	}

	public final void setStartTime(long mills) {
		startTimeText = MusicPlayer.formatTime(mills);
	}

	private int centerTextX(String text) {
		int realLength = 0;
		// Text wider than the screen scrolls: sliderX moves left by step on each call until the
		// whole text width has passed, then moves right until it reaches labelOffset again. Text
		// that fits sits at padding.
		if ((realLength = Theme.smallFont.stringWidth(text)) > screenWidth) {
			sliderX -= sliderStep;
			if (-sliderX > realLength) {
				sliderStep = -step;
			}
			if (sliderX >= labelOffset) {
				sliderStep = step;
			}
			return sliderX;
		}
		return padding;

	}

	public final void pause() {
		stopped = true;
	}

	public final void resume() {
		stopped = false;
		startThread();
	}

	public final void keyPressed(int keyCode) {
		playerHandler.handleKey(keyCode);
	}

	public final void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
		highlightButton(x, y);
	}

	public final void pointerReleased(int x, int y) {
		if (!(pointerY == y && pointerX == x)) {
			return;
		}
		// прогресс
		if (y <= barY + barHeight && y >= barY && x <= barWidth + padding
				&& x >= padding) {
			// A tap on the bar seeks proportionally; e.g. x=120 with padding 5 and 782608 per
			// pixel seeks to about 90000000.
			playerController.setPosition((long) ((x - padding) * pixelScale));
		}
		// крестик
		if (x >= screenWidth - Main.closeImg.getWidth() && y <= Main.closeImg.getHeight()) {
			// The close and minimize icons are forwarded as key codes -7 and -6 to the same
			// handler that real keys reach.
			keyPressed(-7);
		}
		// "вернуть вниз"
		if (x >= screenWidth - Main.closeImg.getWidth() - Main.minimazeImg.getWidth()
				&& x <= screenWidth - Main.closeImg.getWidth() && y <= Main.minimazeImg.getHeight()) {
			keyPressed(-6);
		}

		// кнопки управления
		handleButtonPress(x, y);
		// Redraws the buttons over the outline that the press drew.
		drawButtons();
		flushGraphics();
	}

	private void highlightButton(int x, int y) {

		int initialX = (screenWidth - buttonImages[0].getWidth() * 4) / 2;
		int sumX = initialX;
		int sumY = buttonY;
		// первый ряд
		if (y <= sumY - buttonImages[0].getHeight() * 1
				&& y >= sumY - buttonImages[0].getHeight() * 2) {
			for (int i = 0; i < 4; i++) {
				if (x >= sumX && x <= sumX + buttonImages[i].getWidth()) {
					graphics.setColor(highlightColor);
					graphics.drawRoundRect(sumX, sumY - buttonImages[i].getHeight() * 2,
							buttonImages[i].getWidth(), buttonImages[i].getHeight(), 3,
							3);
					this.flushGraphics();
				}
				sumX += buttonImages[i].getWidth();
			}
		}
		// второй ряд
		sumX = initialX;
		if (y >= sumY - buttonImages[0].getHeight() * 1 && y <= sumY) {
			for (int i = 4; i < 8; i++) {
				if (x >= sumX && x <= sumX + buttonImages[i].getWidth()) {
					graphics.setColor(highlightColor);
					graphics.drawRoundRect(sumX, sumY - buttonImages[i].getHeight(),
							buttonImages[i].getWidth(), buttonImages[i].getHeight(), 3,
							3);
					this.flushGraphics();
				}
				sumX += buttonImages[i].getWidth();
			}
		}
	}

	private void handleButtonPress(int x, int y) {
		int initialX = (screenWidth - buttonImages[0].getWidth() * 4) / 2;
		int sumX = initialX;
		int sumY = buttonY;
		// первый ряд
		if (y <= sumY - buttonImages[0].getHeight() * 1
				&& y >= sumY - buttonImages[0].getHeight() * 2) {
			for (int i = 0; i < 4; i++) {
				if (x >= sumX && x <= sumX + buttonImages[i].getWidth()) {
					// Each button index maps to a key code passed through keyPressed, so touches
					// reuse playerHandler's key handling.
					switch (i) {
					case 0:
						keyPressed(-5);
						break;
					case 1:
						keyPressed(-10);
						break;
					case 2:
						keyPressed(-1);
						break;
					case 3:
						keyPressed(-2);
						break;
					}
				}
				sumX += buttonImages[i].getWidth();

			}
		}
		sumX = initialX;
		if (y >= sumY - buttonImages[0].getHeight() * 1 && y <= sumY) {
			for (int i = 4; i < 8; i++) {
				if (x >= sumX && x <= sumX + buttonImages[i].getWidth()) {
					switch (i) {
					case 4:
						keyPressed(KEY_NUM0);
						break;
					case 5:
						keyPressed(KEY_NUM7);
						break;
					case 6:
						keyPressed(KEY_NUM9);
						break;
					case 7:
						keyPressed(KEY_NUM8);
						break;
					}
				}
				sumX += buttonImages[i].getWidth();
			}
		}
	}
}
