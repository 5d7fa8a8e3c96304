/*
 * Declares one GET of show.json with a uid and access token, whose JSON answer Gson parses into
 * User.
 */
package com.telvolio.webapp.api;

import com.telvolio.webapp.modes.User;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Weibo's user API.
 */
public interface UserApi {
    @GET("show.json")
    Call<User> getUserInfo(@Query("uid") String uid, @Query("access_token") String access_token);
}
