/*
 * A full-screen canvas that draws a header with a title and an icon, wrapped text, an OK button
 * and a progress bar. These drawing methods share the font, the header height and the top edge.
 * Each one flushes only the area it changes. Taps on the icon or on the button are passed on as
 * key presses -7 and -5.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class MessageCanvas extends GameCanvas {
    private Font font;
    public int headerHeight;
    private String title = new String();
    public int borderColor = 0;
    public int textColor = 0;
    public int headerColor = 16580548;
    public int buttonColor = 11842740;
    private Image icon;
    private int buttonHeight = 10, buttonWidth = 20;
    private int screenHeight;
    private int progressY;
    private int top;
    private int textOffset;
    private int progressHeight = 10;

    public MessageCanvas(Image icon, String title) {
        super(false);
        this.title = title;
        this.icon = icon;
        setFullScreenMode(true);
        screenHeight = getHeight();
        font = Font.getDefaultFont();
        // The header takes the taller of one font line and the icon, so both fit; for example,
        // font 16 and icon 20 give 20.
        headerHeight = font.getHeight() > this.icon.getHeight() ? font.getHeight() : this.icon.getHeight();
        // The bar's bottom edge is set once from the starting button height of 10; for example,
        // height 320 gives 290, so the bar fills rows 280 to 290. Later changes to buttonHeight do
        // not move it.
        progressY = getHeight() - buttonHeight - 20;
        top = 0;
        drawHeader();
    }

    public final void drawHeader() {
        Graphics g = getGraphics();
        g.setColor(headerColor);
        // The whole screen below top is repainted with the background, which wipes earlier text.
        // Only the header strip is flushed here, so the rest appears at the next full flush.
        g.fillRect(0, top, getWidth(), screenHeight);
        g.setColor(buttonColor);
        g.fillRect(0,top, getWidth(), headerHeight);
        g.setColor(textColor);
        g.setFont(font);
        g.drawString(title, 1, top, g.TOP | g.LEFT);
        g.setColor(borderColor);
        g.drawRect(0, top, getWidth(), screenHeight);
        g.drawImage(icon, getWidth(), top, g.TOP | g.RIGHT);
        flushGraphics(0,top,getWidth(),headerHeight);
    }

    public final void drawText(String text) {
        drawHeader();
        Graphics g = getGraphics();
        g.setColor(borderColor);
        int textX = 0;
        int textY = 0;
        for (int i = 0; i < text.length(); i++) {
            // A character goes on the current line if it fits, and otherwise starts a new line.
            // The room check looks at textY before it grows, so the last line can start just above
            // the bottom. Drawing stops at the first wrap that has no room left.
            if ((text.charAt(i) == '\n') && (headerHeight + textY < screenHeight)) {
                textX = 0;
                textY += font.getHeight();
            } else if (font.charWidth(text.charAt(i)) + textX < getWidth()) {
                g.drawChar(text.charAt(i), textX, top + headerHeight + textY, g.TOP | g.LEFT);
                textX += font.charWidth(text.charAt(i));
            } else if (headerHeight + textY < screenHeight) {
                textX = 0;
                textY += font.getHeight();
                g.drawChar(text.charAt(i), textX, top + headerHeight + textY, g.TOP | g.LEFT);
                textX += font.charWidth(text.charAt(i));
            } else {
                break;
            }
        }
        // textOffset is never reset, so it sums the wrapped height of every drawText call.
        textOffset += textY;
        flushGraphics();
    }

    public final void drawOkButton() {
        Graphics g = getGraphics();
        // The button height follows the font height, and pointerPressed reads this updated value
        // for its hit area.
        buttonHeight = font.getHeight();
        g.setColor(buttonColor);
        g.fillRect((getWidth() - buttonWidth) / 2, getHeight() - buttonHeight - 10, buttonWidth, buttonHeight);
        g.setColor(borderColor);
        g.drawRect((getWidth() - buttonWidth) / 2, getHeight() - buttonHeight - 10, buttonWidth, buttonHeight);
        g.drawString("OK", getWidth() / 2, getHeight() - buttonHeight - 10, Graphics.TOP | Graphics.HCENTER);
        flushGraphics((getWidth() - buttonWidth) / 2, getHeight() - buttonHeight - 10, buttonWidth, buttonHeight);
    }

    public final void drawProgress(long totalSize, long loaded) {
        Graphics g = getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(1, progressY - progressHeight, getWidth() - 2, progressHeight);
        g.setColor(0xAA);
        // The filled width scales with loaded over totalSize; for example, width 242, total 1000
        // and loaded 250 give 240 / 1000 * 250 = 60 pixels.
        g.fillRect(1, progressY - progressHeight, (int) (((double) (getWidth() - 2) / totalSize) * loaded), progressHeight);
        flushGraphics(1, progressY - progressHeight, getWidth() - 2, progressHeight);
    }

    public void pointerPressed(int x, int y) {
        System.out.println(x + " " + y);
        // A hit needs the tap inside the icon-sized square at the top right, or strictly inside
        // the centred button box.
        if ((y <= top + icon.getHeight()) && (y >= top) && (x >= getWidth() - icon.getWidth())) {
            keyPressed(-7);
        } else if ((x > (getWidth() - buttonWidth) / 2) && (x < (getWidth() + buttonWidth) / 2) && (y > getHeight() - buttonHeight - 10) && (y < getHeight() - 10)) {
            keyPressed(-5);
        }
    }
}
