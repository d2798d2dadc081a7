/*
 * Stand-in for the phone's media system (JSR-135): no served artifact has this control.
 * Only the members the program calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VideoControl extends Control {
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height);

    int getDisplayWidth();

    int getDisplayHeight();

    void setVisible(boolean visible);
}
