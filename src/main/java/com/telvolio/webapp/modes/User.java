/*
 * Gson model of the user fields; it has no getters, so only reflection, as Gson uses, reaches
 * them.
 */
package com.telvolio.webapp.modes;

/**
 * The fields of Weibo's users/show.json that the login reads.
 */
public class User {
    private String idstr;
    private String screen_name;
    private String gender;
    private String location;
    private String avatar_large;
}
