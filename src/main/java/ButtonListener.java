/**
 * Callback taking the pressed TouchButton; HtmlReader compares it against its own four buttons.
 */
public interface ButtonListener {
    public abstract void onButton(TouchButton button);
}
