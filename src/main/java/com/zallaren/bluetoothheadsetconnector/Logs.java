package com.zallaren.bluetoothheadsetconnector;

import android.os.Environment;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

import java.io.File;

/**
 * Sets up log4j once: every logger writes to a rolling log file on external storage, which is why
 * the app asks for all-files access. The lines stay as Utility writes them (encrypted).
 */
public class Logs {
    public static final String LOG_FILE_NAME = "BluetoothHeadsetConnector.log";
    private static boolean configured = false;

    public static synchronized void configureLogger() {
        if (configured) {
            return;
        }
        try {
            File logFile = new File(Environment.getExternalStorageDirectory(), LOG_FILE_NAME);
            RollingFileAppender appender = new RollingFileAppender(
                    new PatternLayout("%d{MM/dd/yy HH:mm:ss} %-5p %c{1} - %m%n"), logFile.getAbsolutePath(), true);
            appender.setMaxFileSize("5MB");
            appender.setMaxBackupIndex(2);
            Logger.getRootLogger().addAppender(appender);
            configured = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
