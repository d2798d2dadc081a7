/*
 * Shared static appearance settings: header and text colours, plus plain proportional fonts in
 * medium and small sizes.
 */
import javax.microedition.lcdui.Font;

public final class Theme {

	public static int headerColor = 0xB4B4B4;
        
        public static int textColor = 0x000000;

	public static Font largeFont = Font.getFont ( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM ) ;
	public static Font smallFont = Font.getFont ( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL ) ;
}
