/*
 * Declares the two app-server calls, both GETs relative to serverUrl with one query parameter,
 * whose JSON answers Gson parses into AdveMode and FilterMode.
 */
package com.telvolio.webapp.api;

import com.telvolio.webapp.modes.AdveMode;
import com.telvolio.webapp.modes.FilterMode;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The app's own server.
 */
public interface ServerApi {
    @GET("advert")
    Call<AdveMode> getAdvert(@Query("app_id") String appId);

    @GET("filter")
    Call<FilterMode> getFilterList(@Query("vno") String vno);
}
