/**
 * Receives the key codes of a canvas, including those made from touch gestures.
 */
public interface KeyHandler {
    public abstract void handleKey(int keyCode);
}
