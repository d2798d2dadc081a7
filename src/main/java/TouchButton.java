/*
 * Holds a button image and its top-left position, and tests whether a point hits it; the position
 * stays at 0,0 until setPosition is called.
 */
import javax.microedition.lcdui.Image;

public final class TouchButton {
	public Image image;

	private int posX;
	private int posY;
	
	public TouchButton(String text,Image image){
		this.image=image;
	}
	
	public final void setPosition(int x,int y){
		posX=x;
		posY=y;
	}
	
	public final boolean contains(int x,int y){
		// Both edges count as inside, so an image 20 pixels wide at x 10 accepts x from 10 to 30.
		if(x<=posX+image.getWidth()&&x>=posX&&y<=posY+image.getHeight()&&y>=posY){
			return true;
		}else{
			return false;
		}
	}
	
}
