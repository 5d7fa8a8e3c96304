/*
 * Gson model; unlike AdveMode its delay is text, so readers must parse it and handle a missing or
 * non-numeric value.
 */
package com.telvolio.webapp.modes;

/**
 * A third-party ad, carried by the "threeAd" event.
 */
public class Threeparty {
    private String ad_pic;
    private String ad_url;
    private String ad_delay_time; // ms

    public String getAd_pic() {
        return ad_pic;
    }

    public String getAd_url() {
        return ad_url;
    }

    public String getAd_delay_time() {
        return ad_delay_time;
    }
}
