package com.zallaren.bluetoothheadsetconnector;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application (named in the manifest). Keeps the application context so that code
 * without an activity, such as MessageProcessor, can start a screen.
 */
public class ApplicationClass extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
