/*
 * Stand-in for the phone's media system (JSR-135): no served artifact has this control.
 * Only the members the program calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface RateControl extends Control {
    int getMaxRate();

    int getRate();

    int setRate(int millirate);
}
