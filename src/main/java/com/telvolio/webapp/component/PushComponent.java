/*
 * Forwards push-service calls to classes looked up by name at run time. Each method loads
 * PushUtils or JPush, finds a static method by its exact parameter types, and invokes it with a
 * null receiver. Every reflective failure, from a missing class to an exception thrown inside the
 * call, is printed and swallowed, so callers get neither a result nor an error. setJPushTagResult
 * goes the other way: it posts a callback script into the WebView.
 */
package com.telvolio.webapp.component;

import android.content.Context;
import android.view.ViewGroup;

import com.telvolio.kmtvabc.R;
import com.telvolio.webapp.browser.JavaScriptUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

public class PushComponent {

    /**
     * Static call, so invoke gets null as its receiver; the context is the only argument.
     */
    static public void hwInit(Context context) {
        try {
            Class<?> clazz = Class.forName("com.jsyh.pushlibrary.PushUtils");
            Method method = clazz.getMethod("hwInit", Context.class); // 1个参数
            method.invoke(null, context);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes no arguments; any value the reflective call returns is dropped.
     */
    static public void hwGetToken() {
        try {
            Class<?> clazz = Class.forName("com.jsyh.pushlibrary.PushUtils");
            Method method = clazz.getMethod("hwGetToken");
            method.invoke(null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    static public void registMiPush(Context context, boolean isOpen, int big_small, int debug_release) {
        try {
            // The id and key come from string resources before the lookup. A missing resource
            // throws Resources.NotFoundException, which none of the catches below handles.
            String miPushAppId = context.getResources().getString(R.string.mi_app_id);
            String miPushAppKey = context.getResources().getString(R.string.mi_app_key);
            Class<?> clazz = Class.forName("com.jsyh.pushlibrary.PushUtils");
            // boolean.class and int.class, the primitive types, must match the target signature;
            // invoke unboxes the boxed arguments.
            Method method = clazz.getMethod("registMiPush", Context.class, String.class, String.class, boolean.class, int.class, int.class);
            method.invoke(null, context, miPushAppId, miPushAppKey, isOpen, big_small, debug_release);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Subscribes to a single tag, passed through unchanged.
     */
    static public void miSubscribeTag(Context context, String tag) {
        try {
            Class<?> clazz = Class.forName("com.jsyh.pushlibrary.PushUtils");
            Method method = clazz.getMethod("miSubscribeTag", Context.class, String.class);
            method.invoke(null, context, tag);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    static public void jpushInt(Context context, boolean isOpen, int big_small, int debug_release) {
        try {
            // Uses the JPush class rather than PushUtils, and its method is named init; the flags
            // pass through as given.
            Class<?> clazz = Class.forName("com.jsyh.pushlibrary.JPush");
            Method method = clazz.getMethod("init", Context.class, boolean.class, int.class, int.class);
            method.invoke(null, context, isOpen, big_small, debug_release);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    static public void stopJpush(final Context context) {
        // Runs on a new thread, so the caller returns before the push service has stopped, and
        // failures appear only in the log.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Class<?> clazz = Class.forName("com.jsyh.pushlibrary.JPush");
                    Method method = clazz.getMethod("stopPush", Context.class); // 1个参数
                    method.invoke(null, context);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    static public void jpushSetTag(Context context, Set<String> tagSet, String alias) {
        try {
            Class<?> clazz = Class.forName("com.jsyh.pushlibrary.JPush");
            // Set.class must match the declared parameter type exactly; invoke accepts any Set
            // implementation as the argument.
            Method method = clazz.getMethod("setTags", Context.class, Set.class, String.class);
            method.invoke(null, context, tagSet, alias);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public static void setJPushTagResult(Context context, ViewGroup fragmentContainer, String callback, String errorCode) {
       // Posts the script built by geneciCallbackFunction(callback, errorCode) into the WebView
       // under fragmentContainer.
       JavaScriptUtils.postJsInWebView(context,fragmentContainer,
        JavaScriptUtils.geneciCallbackFunction(callback,errorCode));
    }


}
