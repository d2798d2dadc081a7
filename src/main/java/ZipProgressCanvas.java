/**
 * Shows extraction status and drives the extractor by key code: -7 sets aborted, requests garbage
 * collection and returns to the saved screen, and -5 calls start.
 */
public final class ZipProgressCanvas extends MessageCanvas {

    private final ZipExtractor extractor;

    public ZipProgressCanvas(ZipExtractor extractor) {
        super(Main.closeImg, "Распаковка");
        this.extractor = extractor;
    }

    public final void keyPressed(int key) {
        if (key == -7) {
            extractor.aborted = true;
            ZipExtractor.collectGarbage();
            DisplayHelper.setScreen(DisplayHelper.getSavedDisplayable());
        } else if (key == -5) {
            extractor.start();
        }
    }
    
}
