import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Draws the image centred plus a pan offset, under a header holding the caption and close icon.
 * keyHandler must be set before keys arrive.
 */
public final class ImageViewCanvas extends GameCanvas {

     public  KeyHandler keyHandler;
    private Graphics graphics = getGraphics();
    private Image image;
    private String caption;
    private int offsetX=0;
    private int offsetY=0;
    private int lastX=-1; // -1 while no press on this screen awaits its release
    private int lastY=0;

    



    public ImageViewCanvas( ) {
        super( false );        
        setFullScreenMode( true );
        graphics = getGraphics(); // full-screen mode may replace the buffer

    }


    public final void setContent(Image image,String caption) {
        this.image=image;
        this.caption=caption;
        offsetX=offsetY=0;
    }

    public final void drawScene() {
        graphics.setColor(255,255,255);
        graphics.fillRect(0,0,getWidth(),getHeight());
        graphics.setColor(Theme.headerColor);
        // The image is drawn before the header so the header covers it.
        graphics.drawImage(image, getWidth() / 2+offsetX, getHeight() / 2+offsetY, Graphics.VCENTER | Graphics.HCENTER);
        // The header is the taller of the close icon and the small font.
        graphics.fillRect(0,0,getWidth(),(Main.closeImg.getHeight() > Theme.smallFont.getHeight()) ? Main.closeImg.getHeight() : Theme.smallFont.getHeight() );
        graphics.setFont(Theme.smallFont);
        graphics.setColor(Theme.textColor);
        graphics.drawString(caption, 0, 0, Graphics.TOP | Graphics.LEFT );
        graphics.drawImage(Main.closeImg,getWidth(),0,Graphics.RIGHT|Graphics.TOP);
        graphics.setColor(Theme.headerColor);
        graphics.drawRect(0,0,getWidth()-1,getHeight()-1);
        flushGraphics();
    }

    public final void panRight() {
        // Each step pans 20% of the width; 240 gives 48.
        offsetX=(int) (offsetX+getWidth()*0.2);
        drawScene();
      
    }

    public final void panLeft() {
        offsetX=(int) (offsetX-getWidth()*0.2);
        drawScene();
    }

    public final void panDown() {
        offsetY=(int) (offsetY+getHeight()*0.2);
        drawScene();
    }

    public final void panUp() {
        offsetY=(int) (offsetY-getHeight()*0.2);
        drawScene();
    }

    public final void keyPressed( int keyCode ) {
        keyHandler.handleKey(keyCode);
        
    }

    public final void pointerPressed(int x,int y) {
        lastX=x;
        lastY=y;
    }

    /**
     * Pans by the release point minus the press point. Offsets have no bound. The release of a
     * press that another screen got does nothing.
     */
    public final void pointerReleased(int x,int y) {
        if(lastX<0) {
            return;
        }
         // a tap on the close icon acts like key -7, on release, so no screen behind gets the release
         if(x>=getWidth()-Main.closeImg.getWidth()&&y<=Main.closeImg.getHeight()) {
             keyPressed(-7);
             return;
         }
        offsetX+=x-lastX;
        offsetY+=y-lastY;
        lastX=-1;
        drawScene();
    }
}
