/**
 * Builds a MessageCanvas with the close image, body text and an OK button; any key press restores
 * the saved displayable.
 */
public final class CloseableMessage extends MessageCanvas {

    public CloseableMessage(String msg, String body) {
        super(Main.closeImg, msg);
        drawText(body);
        drawOkButton();
    }

    public final void keyPressed(int i) {
        DisplayHelper.setScreen(DisplayHelper.getSavedDisplayable());
    }
}
