/*
 * Full-screen canvas with a title bar (text left, icon right) and a bottom menu bar of image items
 * that a tap near the bottom edge opens and closes. pointerPressed routes taps. While the menu is
 * open, a tap is hit-tested against the items, laid out left to right from x=2, and the matching
 * ImageHolder goes to menuListener. A tap over the title icon becomes a close key press, and any
 * other tap goes to onPointer, which subclasses can override. Drawing goes to the off-screen
 * buffer and appears only after flushGraphics.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class MenuCanvas extends GameCanvas {
	public Graphics graphics = getGraphics();
	private String title = new String();
	private Image iconImage;
	public Font font;
	/**
	 * Key code that a tap on the title-bar icon is forwarded to keyPressed with.
	 */
	private int closeKey = -7;
	public int barColor = 0xFCFFC4;
	public int textColor = 0;
	public int titleBarHeight;
	public int titleBarColor = 0xB4B4B4;
	public int barHeight = 24;
	public int titleTextColor = 0;
	public VideoPlayer menuListener;
	public Vector menuItems;
	public boolean menuOpen = false;

	public void setTitle(String s) {
		title = s;
		graphics.setColor(titleBarColor);
		graphics.fillRect(0, 0, getWidth(), titleBarHeight);
		graphics.setColor(titleTextColor);
		graphics.drawString(title, 0, 0, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(iconImage, getWidth(), 0, Graphics.TOP | Graphics.RIGHT);
		flushGraphics(0, 0, getWidth(), titleBarHeight);
	}

	public void onPointer(int x, int y) {
	}

	public void pointerPressed(int x, int y) {
		if (menuOpen) {
			handleMenuClick(x, y);
		}
		// Возможно пользователь нажал на панель для открытия меню
		if (y > getHeight() - 10) {
			toggleMenu();
			return;
		}
		// или на крестик ?
		if (y <= iconImage.getHeight() && x >= getWidth() - iconImage.getWidth()) {
			keyPressed(closeKey);
		} else {
			onPointer(x, y);
		}
	}

	public MenuCanvas(Image icon, String text) {
		super(false);
		setFullScreenMode(true);
		graphics = getGraphics(); // full-screen mode may replace the buffer
		title = text;
		iconImage = icon;
		menuItems = new Vector();
		font = Font.getDefaultFont();
		// The title bar is as tall as the taller of font and icon; e.g. a 16-pixel font and a
		// 20-pixel icon give 20.
		titleBarHeight = font.getHeight() > icon.getHeight() ? font.getHeight() : icon
				.getHeight();
		setFullScreenMode(true);

		graphics.setColor(barColor);
		graphics.fillRect(0, 0, getWidth(), getHeight());

		graphics.setColor(titleBarColor);
		graphics.fillRect(0, 0, getWidth(), titleBarHeight);
		graphics.setColor(textColor);
		graphics.drawString(title, 0, 0, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(icon, getWidth(), 0, Graphics.TOP | Graphics.RIGHT);
		flushGraphics();
	}

	public final void drawMenu() {
		graphics.setColor(titleBarColor);
		graphics.fillRoundRect(0, getHeight() - barHeight, getWidth(), barHeight, 2, 2);
		int sumWidth = 2;
		for (int i = 0; i < menuItems.size(); i++) {
			graphics.drawImage(((ImageHolder) menuItems.elementAt(i)).image, sumWidth,
					getHeight() - barHeight, Graphics.TOP | Graphics.LEFT);
			sumWidth += ((ImageHolder) menuItems.elementAt(i)).image.getWidth();
		}
	}

	public final void handleMenuClick(int x, int y) {
		int sumWidth = 2;
		if (y >= getHeight() - barHeight && menuItems.size() > 0) {
			for (int i = 0; i < menuItems.size(); i++) {
				// Item i spans the open interval from sumWidth to sumWidth plus its width, so a
				// tap exactly on a border selects nothing.
				if (sumWidth < x
						&& ((ImageHolder) menuItems.elementAt(i)).image.getWidth()
								+ sumWidth > x) {
					menuListener.onElementSelected((ImageHolder) menuItems
							.elementAt(i));
				}
				sumWidth += ((ImageHolder) menuItems.elementAt(i)).image.getWidth();
			}
		}
	}

	public final void toggleMenu() {
		if (!menuOpen) {
			drawMenu();
		} else {
			// заливка
			graphics.setColor(barColor);
			// Closing repaints the bar area with the background colour; anything that was drawn
			// under the bar is not restored.
			graphics.fillRect(0, getHeight() - barHeight, getWidth(), barHeight);
		}
		menuOpen = !menuOpen;
		flushGraphics(0, getHeight() - barHeight, getWidth(), barHeight);
	}

	public final void addMenuItem(ImageHolder ih) {
		menuItems.addElement(ih);
	}

}
