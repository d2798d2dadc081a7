/*
 * Holds a displayable screen and an image together in two public fields set by the constructor.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class ScreenImage {

	public Displayable screen;
	public Image image;

	public ScreenImage(Displayable screen, Image image) {
		this.screen = screen;
		this.image = image;
	}

	
}
