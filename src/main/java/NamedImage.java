import javax.microedition.lcdui.Image;

/**
 * Pairs a label with an icon image, both set by the constructor.
 */
public final class NamedImage {
	public NamedImage(String label,Image icon){
		this.label=label;
		this.icon=icon;
	}
public Image icon;
public String label;
}
