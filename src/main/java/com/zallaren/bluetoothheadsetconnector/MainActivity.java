/*
 * Shows the Bluetooth connector's status screen and starts its background server. onCreate stores
 * the activity, the application context and the views in static fields, so static helpers called
 * from other threads (setStatus, showToast, enableDisableSyncNow) can post UI updates to the main
 * looper. It asks for storage, Bluetooth and location permissions, configures log4j, creates the
 * notification channel and fills in the name, enrollment status and sync button. If login is
 * already recorded, startService validates on a worker thread and launches ServerService. The
 * lifecycle callbacks keep isVisible up to date, and a HANDLER_MESSAGE routed to
 * handleContextMessage closes the activity.
 */
package com.zallaren.bluetoothheadsetconnector;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zallaren.bluetoothheadsetconnector.mqtt.BrokerValidator;
import com.zallaren.bluetoothheadsetconnector.mqtt.MQTTManager;

import org.apache.log4j.Logger;

public class MainActivity extends AppCompatActivity implements ContextHandlerIx {
    public static final int HANDLER_MESSAGE = 101;
    public static final String CHANNEL_ID = "com.zallaren.suremdm.nix_channel.test";
    public static final String CHANNEL_NAME = "Things Server Channel";
    /**
     * True from onCreate, onResume or onRestart until onPause, onStop or onDestroy;
     * enableDisableSyncNow reads it before touching the button.
     */
    public static boolean isVisible = false;
    private static final ContextHandler<MainActivity> handler = new ContextHandler<MainActivity>();
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1;
    /**
     * These static views are assigned in onCreate, so setStatus needs onCreate to have run first;
     * afterwards they point at the most recently created activity's views.
     */
    public static TextView deviceName;
    public static TextView status;
    public static TextView version;
    Button syncNow;
    /**
     * The application context, not the activity, so static helpers can use it after the activity
     * is gone; it is null until the first onCreate.
     */
    public static Context context;
    static Logger logger;
    /**
     * Cleared in onDestroy, so getInstance returns null before the first onCreate and after
     * destruction.
     */
    static MainActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler.setReference(this);
        setContentView(R.layout.activity_main);
        isVisible = true;
        context = getApplicationContext();
        instance = this;
        // Must come before every AppPreferences read below, starting with havePermissions.
        AppPreferences.init(context);
        deviceName = findViewById(R.id.deviceName);
        status = findViewById(R.id.status);
        version = findViewById(R.id.version);
        syncNow = findViewById(R.id.syncNow);
        // In this file the flag is set only in requestPermission, which does anything only on
        // Android 11+, so on older releases these requests repeat on every launch.
        if (!AppPreferences.havePermissions(context)) {
            // From Android 11 onwards Manage all files access has to be requested from Settings explicitly
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Despite its name, this list is used from Android 11 upwards and differs from the
                // older one only by BLUETOOTH_CONNECT; the request is asynchronous, so
                // requestPermission runs right after it without waiting for an answer.
                requestPermissions(REQUIRED_SDK_PERMISSIONS_10NABOVE, REQUEST_CODE_ASK_PERMISSIONS);
            } else {
                requestPermissions(REQUIRED_SDK_PERMISSIONS, REQUEST_CODE_ASK_PERMISSIONS);
            }
            requestPermission();
        }
        // The logger is configured before the static logger field is assigned on the next line;
        // the helpers below log through that field.
        Logs.configureLogger(); // Configure logs
        logger = org.apache.log4j.Logger.getLogger(MainActivity.class);
        Utility.logInfo(logger, "Startt");
        createNotificationChannel();
        version.setText("Version 1.0.4");
        setDeviceName();
        setStatus();
        setSyncNow();
        // Starts the background flow only if a login was already recorded; the worker thread
        // checks again before starting the server.
        if (AppPreferences.isLoginDone(context)) {
            startService(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
        isVisible = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        isVisible = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isVisible = false;
    }

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Posts to the main looper so it can be called from any thread, while the text is still set on
     * the UI thread.
     */
    public void setDeviceName() {
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    deviceName.setText(Utility.getDisplayName());
                }
            });
        } catch (Exception e) {
            Utility.logError(logger, e);
        }
    }

    private static String[] REQUIRED_SDK_PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.MANAGE_EXTERNAL_STORAGE // For ANDROID 11 HERE WE SHOULD ALLOW EXTERNAL PERMISSION FROM SETTING
    };
    private static String[] REQUIRED_SDK_PERMISSIONS_10NABOVE = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.MANAGE_EXTERNAL_STORAGE // For ANDROID 11 HERE WE SHOULD ALLOW EXTERNAL PERMISSION FROM SETTING
    };
    private static final String[] BLE_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    private static final String[] ANDROID_12_BLE_PERMISSIONS = new String[]{
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Request permissions required for connecting to BLE devices.
     */
    public static void requestBlePermissions(Activity activity, int requestCode) {
        // From Android 12 the scan and connect permissions replace location as the Bluetooth
        // runtime permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(activity, ANDROID_12_BLE_PERMISSIONS, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, BLE_PERMISSIONS, requestCode);
        }
    }

    /**
     * Returns the set of required permissions
     */
    private String[] getRequiredPermissions() {
        // Both the device release and the app's target must reach a level; for example, a device
        // on API 31 running an app targeting 30 fails the first test, passes the second and gets
        // only ACCESS_FINE_LOCATION.
        int targetSdkVersion = getApplicationInfo().targetSdkVersion;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && targetSdkVersion >= Build.VERSION_CODES.S) {
            return new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            };
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && targetSdkVersion >= Build.VERSION_CODES.Q) {
            return new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
        } else {
            return new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
        }
    }

    /**
     * Create NotificationChannel Server Service Channel, but only on API 26+ because
     * the NotificationChannel class is new and not in the support library
     */
    private void createNotificationChannel() {
        try {
            // Channels exist only from API 26; creating a channel that already exists with the
            // same values does nothing, so calling this on every onCreate is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel serviceChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                NotificationManager manager = getSystemService(NotificationManager.class);
                manager.createNotificationChannel(serviceChannel);
            }
        } catch (Exception e) {
            Utility.logError(logger, e);
        }
    }

    /**
     * From Android 11 all-files access can only be granted in Settings, so this opens that screen
     * for this package.
     */
    private void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
                startActivityForResult(intent, 2296);
                // The flag is recorded as soon as Settings opens, whatever the user chooses there,
                // so the next launch skips both permission steps.
                AppPreferences.havePermissions(context, true);
            } catch (Exception e) {
                // If the per-package screen cannot be opened, the general all-files-access list is
                // shown instead; this path does not set the flag, so the next launch asks again.
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                startActivityForResult(intent, 2296);
            }
        }
    }

    @Override
    public void handleContextMessage(Message msg) {
        // Only HANDLER_MESSAGE is handled; any other message is ignored.
        switch (msg.what) {
            case HANDLER_MESSAGE: // close this activity
            {
                try {
                    finish();
                } catch (Throwable throwable) {
                    logger.error(throwable);
                }
            }
            break;
        }
    }

    public void settings(View view) {
        try {
            Intent i = new Intent(this, SettingsActivity.class);
            startActivity(i);
            // Finishing triggers onDestroy, which clears instance, so getInstance returns null
            // while settings are open.
            finish();
        } catch (Exception e) {
            Utility.logError(logger, e);
        }
    }

    public void syncNow(View view) {
        try {
            BTConnection.interruptOrStartBTConnection();
        } catch (Exception e) {
            Utility.logError(logger, e);
        }
    }

    /**
     * Start service
     *
     * @param context of app
     */
    public static void startService(Context context) {
        // Runs on a new thread because credential validation and the sleep would otherwise block
        // the caller, which is often the UI thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    // Nothing happens until all details are present; without a login it validates,
                    // waits LOGIN_WAIT_INTERVAL, then checks the login again before starting
                    // anything.
                    if (Utility.haveAllDetails(context)) {
                        if (!AppPreferences.isLoginDone(MainActivity.context)) {
                            BrokerValidator.validateCreds(context);
                            Thread.sleep(AppConst.LOGIN_WAIT_INTERVAL);
                        }
                        // The isServerStarted check prevents a second start of ServerService when
                        // it is already running.
                        if (AppPreferences.isLoginDone(context) && !ServerService.isServerStarted) {
                            // showToast posts to the main looper, since a toast cannot be shown
                            // from this worker thread.
                            MainActivity.showToast("Initiating...");
                            Intent serverServiceIntent = new Intent(context, ServerService.class);
                            context.startService(serverServiceIntent);
                        }
                    }
                } catch (Exception e) {
                    Utility.logError(logger, e);
                }
            }
        }.start();

    }

    /**
     * Static so that code without an activity reference can refresh the label; it uses the static
     * views and context from the last onCreate.
     */
    public static void setStatus() {
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The label turns red on salmon when not enrolled and dark green on the
                    // Enrolled color when enrolled.
                    if(!AppPreferences.isEnrolled(context)) {
                        status.setText("• Not Enrolled");
                        status.setBackgroundColor(ContextCompat.getColor(context, R.color.Salmon));
                        status.setTextColor(ContextCompat.getColor(context, R.color.FireBrick));
                    } else {
                        status.setText("• Enrolled");
                        status.setBackgroundColor(ContextCompat.getColor(context, R.color.Enrolled));
                        status.setTextColor(ContextCompat.getColor(context, R.color.DarkGreen));
                    }
                }
            });
        } catch (Exception e) {
            Utility.logError(logger, e);
        }
    }

    public static void showToast(String msg) {
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            Utility.logError(logger, e);
        }
    }

    public void setSyncNow() {
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // While MQTTManager reports a connection the button is disabled and grey;
                    // otherwise it is enabled and steel blue.
                    if(MQTTManager.connected) {
                        syncNow.setEnabled(false);
                        syncNow.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.LightGrey));
                    } else {
                        syncNow.setEnabled(true);
                        syncNow.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.SteelBlue));
                    }
                }
            });
        } catch (Exception e) {
            Utility.logError(logger, e);
        }
    }

    public static void enableDisableSyncNow() {
        try {
            // Skips the refresh when no instance exists or it is not visible; the button is
            // otherwise refreshed only when onCreate calls setSyncNow.
            if(getInstance() != null && isVisible) {
                getInstance().setSyncNow();
            }
        } catch (Exception e) {
            Utility.logError(logger, e);
        }
    }


}
