/*
 * Keeps one shared instance that starts and binds a step-counting service found by class name. It
 * turns the returned binder into the service's interface through the nested Stub's asInterface.
 * openStep must run first; until onServiceConnected fires, isOpenStport is false and
 * getCurrentTimeSportStep returns -1. stopStep sends a stop broadcast and, when bound, drops the
 * interface and later unbinds.
 */
package com.telvolio.webapp.component;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

import com.telvolio.webapp.utils.LogUtils;

import java.lang.reflect.Method;

/**
 * Process-wide bridge to a step service loaded through reflection. sportStepInterface stays null
 * until the service binds.
 */
public class SportStepCommponent {
    /**
     * volatile so the double-checked lock in getStepInstance never hands out a partly built
     * instance.
     */
    private static volatile SportStepCommponent singleSportStep;
    private Object sportStepInterface;
    /**
     * Non-null from openStep until stopStep; it keeps openStep from starting and binding a second
     * time.
     */
    private ServiceConnection conn;
    private Context context;

    private SportStepCommponent() {
    }

    public static SportStepCommponent getStepInstance() {
        // The first check skips the lock once the instance exists; the second, under the lock,
        // stops two threads from each creating one.
        if (singleSportStep == null) {
            synchronized (SportStepCommponent.class) {
                if (singleSportStep == null)
                    singleSportStep = new SportStepCommponent();
            }
        }

        return singleSportStep;
    }

    public void openStep(final Activity context){
        this.context=context;
        try {
            if (conn == null) {
                // If the class is missing, conn stays null, so a later openStep tries again.
                Class<?> todayStepServiceClass = Class.forName("com.today.step.lib.TodayStepService");
                Intent intent = new Intent(context, todayStepServiceClass);
                // The service is started as well as bound, so it can keep running after unbinding.
                context.startService(intent);
                conn = new ServiceConnection() {
                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }

                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        try {
                            initSportStepInterface(service);
                        } catch (Exception e) {
                            // Any reflection failure shows a short toast and leaves
                            // sportStepInterface null, so step reads return -1.
                            Toast.makeText(context, "--------", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                };
                // BIND_AUTO_CREATE creates the service if needed; onServiceConnected arrives
                // later, not during this call.
                context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void stopStep(final Activity context) {
        Intent broadCast = new Intent();
        // Both branches send the same flag "2" broadcast. When bound, the interface and the
        // connection are cleared at once, so a later openStep binds again, and the old connection
        // is released one second later on a new thread.
        if (sportStepInterface != null) {
            if (conn != null) {
                broadCast.putExtra("flag", "2");
                broadCast.setAction("com.telvolio.webapp.activity.MainActivity");
                context.sendBroadcast(broadCast);
                final ServiceConnection boundConn = conn;
                conn = null;
                sportStepInterface = null;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Waits one second, then unbinds the copied connection; the field conn
                            // was already cleared above.
                            Thread.sleep(1000);
                            context.unbindService(boundConn);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                }).start();
            }
        } else {
            broadCast.putExtra("flag", "2");
            broadCast.setAction("com.telvolio.webapp.activity.MainActivity");
            context.sendBroadcast(broadCast);
        }
    }

    /**
     * True only once the binder has been turned into the interface, not merely after openStep.
     */
    public boolean isOpenStport(){
        if (sportStepInterface!=null){
            return true;
        }else
            return false;
    }

    /**
     * Scans the interface's nested classes for the Stub by its binary name, with '$' before Stub,
     * logging each name. If none matches, the interface stays null and no error is thrown.
     */
    private void initSportStepInterface(IBinder binder) throws Exception {
        Class<?> iSportStepInterfaceClass = Class.forName("com.today.step.lib.ISportStepInterface");
        Class[] declaredClasses = iSportStepInterfaceClass.getDeclaredClasses();
        Class stub = null;
        for (Class c : declaredClasses) {
            LogUtils.log(c.getName());
            if (c.getName().equals("com.today.step.lib.ISportStepInterface$Stub")) {
                stub = c;
            }
        }
        if (stub != null) {
            Method asInterface = stub.getMethod("asInterface", IBinder.class);
            sportStepInterface = asInterface.invoke(null, binder);
        }
    }

    public int getCurrentTimeSportStep() throws Exception {
        if (sportStepInterface!=null) {
            Class<?> iSportStepInterfaceClass = Class.forName("com.today.step.lib.ISportStepInterface");
            // The method is looked up on every call and invoked on the proxy object; the cast
            // unboxes the Integer it returns.
            Method getCurrentTimeSportStepMethod = iSportStepInterfaceClass.getMethod("getCurrentTimeSportStep");
            return (int) getCurrentTimeSportStepMethod.invoke(sportStepInterface);
        }else{
            // -1 means not bound, which callers can tell apart from a real count of 0; reflection
            // errors propagate through throws Exception.
            return -1;
        }
    }

}
