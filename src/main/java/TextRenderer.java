/*
 * Creates an image as wide as the line (at least 1 pixel) and as tall as the font, and draws the
 * line on it in black at the top left.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a line of text into an image.
 */
public final class TextRenderer {

	public static Image render(String line, Font font) {
		Image image = Image.createImage(Math.max(1, font.stringWidth(line)), font.getHeight());
		Graphics g = image.getGraphics();
		g.setFont(font);
		g.setColor(0);
		g.drawString(line, 0, 0, Graphics.TOP | Graphics.LEFT);
		return image;
	}
}
