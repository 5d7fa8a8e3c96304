/*
 * Gson model of the filter answer; vno is a number sent as text, which UpdateFilterIpService
 * parses and compares with the kept version.
 */
package com.telvolio.webapp.modes;

import java.util.List;

/**
 * The app server's ad-filter list: code "200" with the list of version vno, "0" when the kept
 * list is the newest.
 */
public class FilterMode {
    private String code;
    private String vno;
    private List<String> datas;

    public String getCode() {
        return code;
    }

    public String getVno() {
        return vno;
    }

    public List<String> getDatas() {
        return datas;
    }
}
