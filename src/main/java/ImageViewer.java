/*
 * Shows one image file on a canvas and steps to the previous or next image in the same folder. The
 * open method reads the file into an Image and calls scanSiblings to store neighbouring image URLs
 * in adjacentUrls. It then hands the image and its name to the canvas. handleKey maps keys to
 * panning, to open on a stored neighbour, or back to the file list. The constructor registers this
 * object as the canvas's key handler and makes the canvas current.
 */
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Display image scene.
 *
 */
public final class ImageViewer implements KeyHandler {
	private Image image;
	private ImageViewCanvas view;
	private FileConnection file;
	private FileConnection directory;
	private InputStream input;
	/**
	 * Index 0 holds the previous image URL and index 1 the next; both stay null until a scan sets
	 * them.
	 */
	private String[] adjacentUrls = new String[2];
	
	public ImageViewer () {
		view = new ImageViewCanvas();
		view.keyHandler = this;
		
		DisplayHelper.setScreen(view);
	}
	
	public final void open (String url) {
		String name;
		
		try {
			file = (FileConnection) Connector.open(url, Connector.READ);
			input = file.openInputStream();
			image = Image.createImage(input);
			name = file.getName();
			
			// Must run before file is closed, because scanSiblings reads the file's name and path.
			scanSiblings();
			
			file.close();
			input.close();
			
			view.setContent(image, name);
			view.drawScene();
		} catch (Exception e) {
			Main.message(e.toString(), 0);
			e.printStackTrace();
			return;
		} catch (OutOfMemoryError e) {
			Main.message(e.toString(), 0);
			return;
		}
	}
	
	/**
	 * Get urls of adjacent files (in current folder)
	 * 
	 * @return array of urls
	 */
	private String[] scanSiblings () {
		String name = null, lastFile = null;
		boolean next = true;
		
		try {
			name = file.getName();
			directory = (FileConnection) Connector.open(
					"file://" + file.getPath());
			
			Enumeration e = directory.list();
			while (e.hasMoreElements() && next) {
				String f = (String) e.nextElement(), lf;
				
				lf = f.toLowerCase();
				if (!lf.endsWith(".jpg") && !lf.endsWith(".jpeg")
						&& !lf.endsWith(".png") && !lf.endsWith(".gif")
						&& !lf.endsWith(".bmp")) {
					continue;
				}
				
				if (f.equals(name)) {
					// Previous is the last image seen before the current one, or the current file
					// itself when it comes first. Example: for the listing a.png, b.jpg, c.gif
					// with current a.png, previous is a.png and next is b.jpg.
					adjacentUrls[0] = (lastFile != null) ? "file://"
							+ directory.getPath() + directory.getName()
							+ lastFile : "file://" + directory.getPath()
							+ directory.getName() + f;
					
					// When no entries follow, or only non-image entries follow, next wraps to the
					// current file itself.
					if (!e.hasMoreElements()) {
						adjacentUrls[1] = "file://" + directory.getPath()
								+ directory.getName() + name;
						next = false;
					}
					while (e.hasMoreElements() && next) {
						f = (String) e.nextElement();
						lf = f.toLowerCase();
						if (lf.endsWith(".jpg") || lf.endsWith(".jpeg")
								|| lf.endsWith(".png") || lf.endsWith(".gif")
								|| lf.endsWith(".bmp")) {
							adjacentUrls[1] = "file://" + directory.getPath()
									+ directory.getName() + f;
							next = false;
							break;
						}
						if (!e.hasMoreElements()) {
							adjacentUrls[1] = "file://" + directory.getPath()
									+ directory.getName() + name;
							next = false;
							break;
						}
					}
				} // if (f.equals(name))
				// Only image entries reach this line, because non-images hit continue earlier, so
				// lastFile is always an image.
				lastFile = f;
			} // foreach file in folder
			
			directory.close();
			directory = null;
			
			// Drain the rest of the listing
			while (e.hasMoreElements()) {
				e.nextElement();
			}
			
		} catch (Exception e) {
			Main.message("Ошибка: " + e, 0);
		}
		
		return adjacentUrls;
	}
	
	public final void handleKey (final int command) {
		switch (command) {
		case Canvas.KEY_NUM2:
			view.panUp();
			break;
		case Canvas.KEY_NUM4:
			view.panLeft();
			break;
		case Canvas.KEY_NUM8:
			view.panDown();
			break;
		case Canvas.KEY_NUM6:
			view.panRight();
			break;
		case -1: // previous image
			open(adjacentUrls[0]);
			break;
		case -2: // next image
			open(adjacentUrls[1]);
			break;
		case -6: // soft key
			DisplayHelper.setScreen(DisplayHelper.getFilesList());
			break;
		case -7: // soft key
			DisplayHelper.setScreen(DisplayHelper.getFilesList());
			return;
		case Canvas.KEY_STAR:
			view.repaint();
			break;
		case Canvas.KEY_POUND:
			DisplayHelper.setScreen(DisplayHelper.getFilesList());
			break;
		}
	}
}
