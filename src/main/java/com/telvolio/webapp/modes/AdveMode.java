/*
 * Gson model of the advert answer; it is Serializable, so JsonUtils can turn it into preference
 * text. Datas carries the picture, name and target URL, a video flag and a delay in milliseconds.
 * old_name is the only field with a setter, so it is the only one changed after parsing.
 */
package com.telvolio.webapp.modes;

import java.io.Serializable;

/**
 * The app server's answer to the advert call: code "200" with the ad in datas, "0" when the app
 * has no ad.
 */
public class AdveMode implements Serializable {
    private String code;
    private Datas datas;

    public String getCode() {
        return code;
    }

    public Datas getDatas() {
        return datas;
    }

    public static class Datas implements Serializable {
        private int ad_type; // 1：开屏广告 2：弹窗广告
        private String ad_pic;
        private String ad_name;
        private String ad_url;
        private int is_video;
        private long ad_delay_time; // ms
        private String old_name;

        public int getAd_type() {
            return ad_type;
        }

        public String getAd_pic() {
            return ad_pic;
        }

        public String getAd_name() {
            return ad_name;
        }

        public String getAd_url() {
            return ad_url;
        }

        public int getIs_video() {
            return is_video;
        }

        public long getAd_delay_time() {
            return ad_delay_time;
        }

        public String getOld_name() {
            return old_name;
        }

        public void setOld_name(String old_name) {
            this.old_name = old_name;
        }
    }
}
