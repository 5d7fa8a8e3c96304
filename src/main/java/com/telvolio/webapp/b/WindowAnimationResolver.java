/*
 * Turns a number into a platform window-animation style resource: 1 gives the dialog style, 2
 * translucent, 3 toast, and any other value, including 0 or a negative one, the default animation.
 */
package com.telvolio.webapp.b;

/**
 * Maps the settings' windowAnimationType to a window-animation style.
 */
public class WindowAnimationResolver {
    public int resolve(int type) {
        switch (type) {
            case 1:
                return android.R.style.Animation_Dialog;
            case 2:
                return android.R.style.Animation_Translucent;
            case 3:
                return android.R.style.Animation_Toast;
            default:
                return android.R.style.Animation;
        }
    }
}
