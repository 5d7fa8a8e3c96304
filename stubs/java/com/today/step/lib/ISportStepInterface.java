package com.today.step.lib;

import android.os.Binder;
import android.os.IBinder;

/**
 * Stand-in for the step library's service interface: TodayStepService's binder, in this process.
 */
public interface ISportStepInterface {
    int getCurrentTimeSportStep();

    abstract class Stub extends Binder implements ISportStepInterface {
        public static ISportStepInterface asInterface(IBinder binder) {
            // A binder from another process gives null here, whereas an AIDL-generated asInterface
            // wraps it in a proxy.
            return binder instanceof ISportStepInterface ? (ISportStepInterface) binder : null;
        }
    }
}
