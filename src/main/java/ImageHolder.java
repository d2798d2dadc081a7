/*
 * Mutable holder for one Image, so the image it holds can be swapped later.
 */
import javax.microedition.lcdui.Image;

public final class ImageHolder {
    public Image image;
    public ImageHolder(Image img)
    {
	image=img;
    }
}
