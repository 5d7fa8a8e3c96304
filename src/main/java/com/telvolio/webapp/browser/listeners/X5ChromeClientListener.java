/*
 * Callback for a page's title as the browser receives it.
 */
package com.telvolio.webapp.browser.listeners;

import com.telvolio.webapp.browser.x5.X5Browser;

public interface X5ChromeClientListener {
    void receivedTitleListener(X5Browser browser, String title);
}
