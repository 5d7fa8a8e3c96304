/*
 * Login platforms passed to MainActivity.loginSuccess; SINA is the only one.
 */
package com.telvolio.webapp.modes;

public enum SHARE_MEDIA {
    SINA
}
