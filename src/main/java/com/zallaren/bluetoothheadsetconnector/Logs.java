package com.zallaren.bluetoothheadsetconnector;

import android.os.Environment;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import java.io.File;

/**
 * Sets up log4j once: every logger writes to a log file on external storage, which is why the app
 * asks for all-files access. The lines stay as Utility writes them (encrypted).
 */
public class Logs {
    private static boolean configured = false;

    public static synchronized void configureLogger() {
        if (configured) {
            return;
        }
        try {
            File logFile = new File(Environment.getExternalStorageDirectory(), "BluetoothHeadsetConnector.log");
            Logger.getRootLogger().addAppender(new FileAppender(
                    new PatternLayout("%d{MM/dd/yy HH:mm:ss} %-5p %c{1} - %m%n"), logFile.getAbsolutePath(), true));
            configured = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
