/*
 * Bridges to share and login classes loaded by name. The created objects are kept in static fields
 * so later activity-result callbacks reach the same instance. shareSina must run before
 * handleWeiboResponse, and login before setLoginResult; otherwise those result calls do nothing.
 * Once a user id and token are available, handleLoginResult fetches the profile with Retrofit,
 * reshapes it into a parameter map, and passes it to MainActivity.loginSuccess together with the
 * forward and callback values saved by login.
 */
package com.telvolio.webapp.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.telvolio.webapp.activity.MainActivity;
import com.telvolio.webapp.api.UserApi;
import com.telvolio.webapp.config.AppSettings;
import com.telvolio.webapp.modes.SHARE_MEDIA;
import com.telvolio.webapp.modes.User;
import com.telvolio.webapp.utils.LogUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboComponent {

    /**
     * Share object from the most recent shareSina; each share replaces it.
     */
    private static Object weiboObj;
    private static Object weiboLoginObj;
    private static Class<?> weiboClass;
    private static Class<?> loginClass;
    private static final String TAG = "weibo";
    /**
     * Saved by login and read back in handleLoginResult; a second login before the first completes
     * overwrites them.
     */
    public static String mforword;
    public static String mcallback;

    public static void shareSina(Activity activity, String appId, String content, String title, String url, String redirectUrl, int isopen, int is_h5) {
        try {
            weiboClass = Class.forName("com.momo.weimo.WeiboShare");

            // The constructor takes the arguments in a different order from this method: content,
            // title, url, redirectUrl, then appId, isopen, is_h5.
            weiboObj = weiboClass.getDeclaredConstructor(String.class, String.class, String.class, String.class, String.class, int.class, int.class
            ).newInstance(content, title, url, redirectUrl, appId, isopen, is_h5);
            Method shareSina = weiboClass.getMethod("shareSina", Activity.class);
            shareSina.invoke(weiboObj, activity);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public static void handleWeiboResponse(Context context, Intent data) {
        try {
            // Does nothing unless shareSina has already created the share object in this process.
            if (weiboClass != null && weiboObj != null) {
                Method handleWeiboResponse = weiboClass.getMethod("handleWeiboResponse", Context.class, Intent.class);
                handleWeiboResponse.invoke(weiboObj, context, data);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public static void login(Activity activity, String weiboKey, String forWord, String callback) {
        try {
            loginClass = Class.forName("com.momo.weimo.WeiboLogin");
            Constructor constructor = loginClass.getDeclaredConstructor();
            weiboLoginObj = constructor.newInstance();
            Method login = loginClass.getMethod("login", Activity.class, String.class);

            // Stored before the login call, so they are set by the time the login result arrives.
            mforword = forWord;
            mcallback = callback;
            login.invoke(weiboLoginObj, activity, weiboKey);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public static void setLoginResult(int requestCode, int resultCode, Intent data) {
        try {
            // Does nothing unless login has already created the login object.
            if (loginClass != null && weiboLoginObj != null) {
                Method loginResultListener = loginClass.getMethod("loginResultListener", int.class, int.class, Intent.class);
                loginResultListener.invoke(weiboLoginObj, requestCode, resultCode, data);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

    }

    /**
     * context must be a MainActivity, since both callbacks cast it. A new Retrofit client is built
     * on each call from the configured weiboApiUrl.
     */
    public static void handleLoginResult(Context context, final String userID, final String token, final String expires_in) {
        Retrofit.Builder builder = new Retrofit.Builder();
        Retrofit retrofit = builder.baseUrl(AppSettings.getInstance(context).weiboApiUrl).addConverterFactory(GsonConverterFactory.create()).build();
        UserApi weiboApi = retrofit.create(UserApi.class);

        //创建call对象
        Call<User> userCall = weiboApi.getUserInfo(userID, token);

        // enqueue sends the request in the background and delivers one of the two callbacks later.
        userCall.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                Gson gson = new Gson();

                try {
                    // The body is converted back to JSON with Gson so fields can be read by their
                    // JSON names. A null body makes toJson return "null", which JSONObject rejects
                    // with JSONException, ending in loginError.
                    JSONObject jsonObject = new JSONObject(gson.toJson(response.body()));

                    Log.d(TAG, "onResponse: userinfo = " + response.body().toString() + "\n" + jsonObject.toString());

                    Map visitParams = new HashMap<String, Object>();
                    visitParams.put("nickname", jsonObject.get("screen_name"));

                    String sex = jsonObject.getString("gender");

                    // Gender codes m, f and n become display labels; any other value is stored
                    // unchanged.
                    if (sex.equals("m")) {
                        sex = "男";
                    } else if (sex.equals("f")) {
                        sex = "女";
                    } else if (sex.equals("n")) {
                        sex = "未知";
                    }

                    visitParams.put("sex", sex);

                    visitParams.put("head_imgurl", jsonObject.get("avatar_large"));
                    visitParams.put("city", jsonObject.get("location"));
                    visitParams.put("access_token", token);
                    // The expires_in value is stored under the key refreshToken.
                    visitParams.put("refreshToken", expires_in);
                    visitParams.put("userid", userID);
                    // The string form of idstr is the id passed to loginSuccess, with
                    // SHARE_MEDIA.SINA as the platform.
                    LogUtils.log(TAG, jsonObject.get("idstr").toString());
                    ((MainActivity) context).loginSuccess(0, mforword, mcallback, SHARE_MEDIA.SINA, jsonObject.get("idstr").toString(), visitParams);

                } catch (JSONException e) {
                    e.printStackTrace();
                    ((MainActivity) context).loginError("登录失败");
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                ((MainActivity) context).loginError(call.toString());
            }
        });

    }

}
