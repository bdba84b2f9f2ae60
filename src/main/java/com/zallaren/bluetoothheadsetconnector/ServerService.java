/*
 * Keeps a foreground service running that records Bluetooth device connection, name and battery
 * changes in the shared BTConnection.thingsData map, keyed by the device MAC address with colons
 * removed and in lower case. onStartCommand posts an ongoing notification and requests the headset
 * profile proxy, which mProfileListener later stores. It then registers bluetoothReceiver,
 * recreates the MQTT publishing pool if needed and starts BTConnection. onDestroy undoes these
 * steps. Static fields expose the application context, adapter, proxy and audio manager to other
 * classes, so they are only populated while a started instance exists.
 */
package com.zallaren.bluetoothheadsetconnector;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zallaren.bluetoothheadsetconnector.mqtt.MQTTManager;

import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class ServerService extends Service {
    /**
     * Assigned in onStartCommand rather than onCreate, so it stays null until the first start
     * command arrives.
     */
    static Logger logger;
    public static boolean isServerStarted = false;
    /**
     * Holds the application context from the latest start command; SettingsActivity reads
     * preferences through it, and it is null before the service has started.
     */
    public static Context serverContext = null;
    /**
     * Filled asynchronously by mProfileListener after getProfileProxy, so it is still null right
     * after onStartCommand returns; cleared again on proxy disconnect and in onDestroy.
     */
    public static BluetoothHeadset mBluetoothHeadset;
    public static BluetoothDevice mBluetoothDevice;
    public static BluetoothAdapter mBluetoothAdapter;
    public static AudioManager audioManager;
    /**
     * String values of system Bluetooth broadcast actions and extras, written as literals instead
     * of framework constants.
     */
    public static final String ACTION_NAME_CHANGED = "android.bluetooth.device.action.NAME_CHANGED";
    public static final String BATTERY_LEVEL_CHANGED = "android.bluetooth.device.action.BATTERY_LEVEL_CHANGED";
    public static final String BATTERY_LEVEL = "android.bluetooth.device.extra.BATTERY_LEVEL";
    public static final String EXTRA_NAME = "android.bluetooth.device.extra.NAME";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("create ", "onCreate  first line");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger = Logger.getLogger(ServerService.class);
        super.onStartCommand(intent, flags, startId);
        Utility.logInfo(logger, "onStartCommand first line");
        Notification notification;
        serverContext = getApplicationContext();
        // Set on every start command; onDestroy sets it back to false.
        isServerStarted = true;
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8.0 and later a notification must name a channel, so the channel-id
            // builder is used; older releases use the single-argument builder.
            notification = new NotificationCompat.Builder(this, "com.zallaren.suremdm.nix_channel.test")
                    .setContentTitle("Bluetooth Connector")
                    .setContentText("Running")
                    .setSmallIcon(R.drawable.ic_launcher_foreground)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .build();
        } else {

            notification = new NotificationCompat.Builder(this)
                    .setContentTitle("Bluetooth Connector")
                    .setContentText("Running")
                    .setSmallIcon(R.drawable.ic_launcher_foreground)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true).build();
        }
        // Runs before any Bluetooth setup, so the service is in the foreground with its ongoing
        // notification under id 101 before the slower work starts.
        startForeground(101, notification);

        audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The proxy is not returned here; it arrives later through
        // mProfileListener.onServiceConnected.
        mBluetoothAdapter.getProfileProxy(this, mProfileListener, BluetoothProfile.HEADSET);
        Utility.logInfo(logger, "Server started");
        // The receiver gets both low-level ACL link events and headset profile state changes, so
        // one device can update its entry through either path.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(ACTION_NAME_CHANGED);
        intentFilter.addAction(BATTERY_LEVEL_CHANGED);
        intentFilter.addAction(BATTERY_LEVEL);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, intentFilter);
        // onDestroy shut down the publishing pool of an earlier run of the service.
        if (MQTTManager.executorService.isShutdown())
            MQTTManager.executorService = Executors.newFixedThreadPool(5);
        BTConnection.startConnectionService();

        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again.
        return Service.START_STICKY;

    }

    @Override
    public void onDestroy() {
        Utility.logInfo(logger, "server destroyed");
        super.onDestroy();
        // Teardown stops connection processing first, then shutdownNow interrupts running publish
        // tasks, then the receiver and headset proxy are released.
        BTConnection.stopConnectionService();
        MQTTManager.executorService.shutdownNow();
        unregisterReceiver(bluetoothReceiver);
        mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
        mBluetoothHeadset = null;
        isServerStarted = false;
    }

    @Override
    public IBinder onBind(Intent intentP) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Utility.logInfo(logger, "server destroyed");
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receives the headset proxy asynchronously; events for any other profile are ignored.
     */
    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                Utility.logInfo(logger, "Connecting HeadsetService...");
                mBluetoothHeadset = (BluetoothHeadset) proxy;
            }
        }


        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                Utility.logInfo(logger, "Unexpected Disconnect of HeadsetService...");
                mBluetoothHeadset = null;
            }
        }
    };

    /**
     * Each action is checked separately and mapped to a connection flag. A headset state change
     * reads EXTRA_STATE, ACL connected gives true, and both ACL disconnected and
     * disconnect-requested give false.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                changeConnectionStateBTDevice(intent, true, true);
            }
            if (ACTION_NAME_CHANGED.equals(action)) {
                changeNameBtDevice(intent);
            }
            if (BATTERY_LEVEL_CHANGED.equals(action)) {
                changeBatteryLevel(intent);
            }
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                changeConnectionStateBTDevice(intent, true, false);
            }
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                changeConnectionStateBTDevice(intent, false, false);
            }
            if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                changeConnectionStateBTDevice(intent, false, false);
            }
        }
    };

    /**
     * Updates only devices already in thingsData; a name change for an unknown device is dropped.
     * Any failure, such as a missing device extra, is logged and ignored.
     */
    private void changeNameBtDevice(Intent intent) {
        try {
            String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
            int connectionState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
            BluetoothDevice mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String macAddressBt = mDevice.getAddress();
            // Builds the map key, for example "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff".
            String thingId = macAddressBt.replaceAll(":", "").toLowerCase();
            if (BTConnection.thingsData.containsKey(thingId)) {
                BTHeadsetModel btHeadsetModel = BTConnection.thingsData.get(thingId);
                btHeadsetModel.setName(name);
                BTConnection.thingsData.put(thingId, btHeadsetModel);
            }
        } catch (Exception e) {
            Utility.logError(logger, e);
        }

    }

    /**
     * Unlike the name handler, this creates a new model when the device is unknown, so a battery
     * broadcast alone can add an entry.
     */
    private void changeBatteryLevel(Intent intent) {
        try {
            BluetoothDevice mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String macAddressBt = mDevice.getAddress().replaceAll(":", "");
            String thingId = macAddressBt.toLowerCase();
            BTHeadsetModel btModel = new BTHeadsetModel(thingId);
            if (BTConnection.thingsData.containsKey(thingId))
                btModel = BTConnection.thingsData.get(thingId);
            // Reads the level through the raw extras and casts it to Integer; a missing bundle or
            // wrong type throws and ends in the catch.
            btModel.setBattery((Integer) intent.getExtras().get(BATTERY_LEVEL));
            BTConnection.thingsData.put(thingId, btModel);
        } catch (Exception e) {
            Utility.logError(logger, e);
        }
    }

    /**
     * Works out the connected state and upserts the device entry. When isHeadset is true, the flag
     * comes from the intent instead of isConnectedBt.
     */
    private void changeConnectionStateBTDevice(Intent intent, boolean isConnectedBt, boolean isHeadset) {
        try {
            BluetoothDevice mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String macAddressBt = mDevice.getAddress();
            String thingId = macAddressBt.replaceAll(":", "");
            thingId = thingId.toLowerCase();
            boolean isConnected = true;
            if (isHeadset) {
                int connectionState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
                Utility.logInfo(logger, connectionState + "");
                // Any headset state other than STATE_DISCONNECTED counts as connected, so
                // STATE_CONNECTING and STATE_DISCONNECTING also give true.
                if (connectionState != BluetoothHeadset.STATE_DISCONNECTED)
                    isConnected = true;
                else isConnected = false;
            }
            else isConnected = isConnectedBt;
            // Used only when thingsData has no entry for this key; otherwise the stored model is
            // updated in place.
            BTHeadsetModel btHeadsetModel = new BTHeadsetModel(thingId);

            if (BTConnection.thingsData.containsKey(thingId))
                btHeadsetModel = BTConnection.thingsData.get(thingId);
            btHeadsetModel.setMacAdress(macAddressBt);
            btHeadsetModel.setConnected(isConnected);
            // The name comes from Utility.getDisplayName(), not from the intent, so a connection
            // event overwrites any name stored by changeNameBtDevice.
            btHeadsetModel.setName(Utility.getDisplayName());
            BTConnection.thingsData.put(thingId, btHeadsetModel);
        } catch (Exception e) {
            Utility.logError(logger, e);
        }
    }
}
