/*
 * Runs a background thread that polls bonded Bluetooth devices every 30 seconds. Each device
 * reported as connected is stored as the current device and given a thingId, which is its MAC with
 * colons removed, in lowercase. Its display name comes from the console map if that map has an
 * entry, and is "BT " plus its Bluetooth name otherwise. The names are saved, and a BTHeadsetModel
 * in the static thingsData map is created or updated. A second pass rechecks every tracked entry:
 * connected entries go to MQTTManager.initClient, and disconnected entries that have an MQTT
 * client are disconnected and dropped. The static start, interrupt and stop methods control one
 * running thread through the volatile keeprunning and instance fields.
 */
package com.zallaren.bluetoothheadsetconnector;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.zallaren.bluetoothheadsetconnector.mqtt.MQTTManager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class BTConnection extends Thread {
    /**
     * stopConnectionService clears this, and run checks it at the top of each pass.
     */
    private static volatile boolean keeprunning = true;
    static Logger logger = Logger.getLogger(BTConnection.class);
    /**
     * Holds the most recently started thread. run compares itself against this to know when it has
     * been replaced.
     */
    private static volatile BTConnection instance = null;
    /**
     * Keyed by thingId and filled by run. An entry is removed only when it is disconnected and
     * MQTTManager has a client for it.
     */
    public static HashMap<String, BTHeadsetModel> thingsData = new HashMap<>();

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothAdapter.LeScanCallback mScanCallback;
    private Handler mHandler;
    private final int REQUEST_ENABLE_BT = 1;
    private final int SCAN_PERIOD = 10000;
    public static String currentDevice;
    public static BluetoothDevice currentDeviceObj;
    private final static UUID BATTERY_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private final static UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    @Override
    public void run() {
        setPriority(Thread.MAX_PRIORITY);
        // A thread that a later start has replaced ends as well.
        while (keeprunning && instance == this) {

            try {
                // getBondedDevices lists paired devices whether connected or not, so each one is
                // tested with isBTConnected below.
                Set<BluetoothDevice> connectedDevices =
                        ServerService.mBluetoothAdapter.getBondedDevices();
                if (connectedDevices.size() > 0) {
                    for (BluetoothDevice device : connectedDevices) {
                        boolean isConnected = isBTConnected(device);
                        String macAddress = device.getAddress();
                        // Stripping the colons and lowercasing gives twelve hex digits. The same
                        // form is rebuilt in the second pass to match keys.
                        String thingId = macAddress.replaceAll(":", "").toLowerCase();

                        if (isConnected) {
                            // When several devices are connected, the last one iterated ends up as
                            // the current device.
                            currentDevice = thingId;
                            currentDeviceObj = device;
                            JSONObject thingNames = AppPreferences.thingNames(ServerService.serverContext);
                            // A console name for this thingId wins. Otherwise the name is "BT "
                            // plus the device's Bluetooth name.
                            if (!AppPreferences.thingNamesConsole(ServerService.serverContext).has(thingId)) {
                                thingNames.put(thingId, "BT " + device.getName());
                            } else
                                thingNames.put(thingId, AppPreferences.thingNamesConsole(ServerService.serverContext).getString(thingId));

                            // The map is saved right after the put, so the getString below always
                            // finds thingId.
                            AppPreferences.thingNames(ServerService.serverContext, thingNames);
                            String deviceName = thingNames.getString(thingId);
                            BTHeadsetModel btHeadsetModel;
                            // An existing model is reused, so its fields carry over between polls.
                            if (thingsData.containsKey(thingId)) {
                                btHeadsetModel = thingsData.get(thingId);
                            } else {
                                btHeadsetModel = new BTHeadsetModel(thingId);
                            }
                            btHeadsetModel.setModel(device.getName());
                            btHeadsetModel.setName(deviceName);
                            btHeadsetModel.setConnected(true);
                            btHeadsetModel.setMacAdress(macAddress);
                            // getBattery reads currentDeviceObj, which was just set to this
                            // device. A -1 result leaves the stored level unchanged.
                            btHeadsetModel.setBattery(getBattery());
                            btHeadsetModel.setBluetoothName(device.getName());
                            // The UI is refreshed only when the activity exists and is visible.
                            if (MainActivity.getInstance() != null && MainActivity.isVisible)
                                MainActivity.getInstance().setDeviceName();
                            thingsData.put(thingId, btHeadsetModel);
                        }
                    }
                }


                // An explicit iterator lets entries be removed during the loop without a
                // ConcurrentModificationException.
                for (Iterator<String> iterator = thingsData.keySet().iterator(); iterator.hasNext(); ) {
                    String thingId = iterator.next();
                    BTHeadsetModel btHeadsetModel = thingsData.get(thingId);
                    // Each entry is tested with its own bonded device; none means not connected.
                    BluetoothDevice entryDevice = null;
                    // If the device is no longer bonded, entryDevice stays null and isBTConnected
                    // returns false.
                    for (BluetoothDevice device : connectedDevices) {
                        if (device.getAddress().replaceAll(":", "").toLowerCase().equals(thingId))
                            entryDevice = device;
                    }
                    btHeadsetModel.setConnected(isBTConnected(entryDevice));
                    if(btHeadsetModel.isConnected()){
                        MQTTManager.initClient(btHeadsetModel,btHeadsetModel.getThingId());
                    }else {
                        // A disconnected entry with no MQTT client stays in thingsData, marked not
                        // connected.
                        if (MQTTManager.clients.containsKey(thingId)) {
                            currentDeviceObj=null;
                            MQTTManager.disconnect(thingId);
                            iterator.remove();

                        }
                    }
                }


                // Sleeps 30 seconds. interruptOrStartBTConnection can cut this short to force an
                // immediate pass.
                Thread.sleep(1000 * 30);

            } catch (Exception ex) {
                // This catches the InterruptedException from the sleep, so the loop runs again at
                // once. It also catches the IllegalStateException from isBTConnected, which ends
                // the rest of that pass.
                Utility.logError(logger, ex);
            }


        }
    }

    /**
     * Calls getBatteryLevel through reflection on currentDeviceObj. A null device or a missing
     * method is caught and yields -1, which BTHeadsetModel.setBattery ignores.
     */
    public static int getBattery() {
        try {
            Method m = currentDeviceObj.getClass().getMethod("getBatteryLevel");
            return (int) m.invoke(currentDeviceObj);
        } catch (Exception ex) {
            Utility.logError(logger, ex);
        }
        return -1;
    }

    /**
     * A null device returns false without reflection. A reflection failure is rethrown as
     * IllegalStateException, not swallowed.
     */
    public static boolean isBTConnected(BluetoothDevice device) {
        boolean isConnected = false;
        try {

            if (device != null) {
                Method m = device.getClass().getMethod("isConnected", (Class[]) null);
                isConnected = (boolean) m.invoke(device, (Object[]) null);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return isConnected;
    }

    /**
     * Replacing instance makes any older thread fail its loop check and exit after its current
     * pass or sleep.
     */
    public static void startConnectionService() {
        try {
            keeprunning = true;
            instance = new BTConnection();
            instance.start();
        } catch (Exception ex) {

            Utility.logError(logger, ex);

        }
    }

    /**
     * The thread is interrupted only while it is in TIMED_WAITING, that is, in its sleep, so a
     * pass in progress is not cut off. With no instance, a new thread is started.
     */
    public static void interruptOrStartBTConnection() {
        try {

            if (instance != null) {
                if (instance.getState() == Thread.State.TIMED_WAITING)
                    instance.interrupt();
            } else {
                startConnectionService();
            }
        } catch (Exception ex) {
            Utility.logError(logger, ex);
        }
    }

    /**
     * No interrupt is sent, so a sleeping thread can take up to 30 seconds to notice and exit.
     */
    public static void stopConnectionService() {
        keeprunning = false;
        instance = null;
    }
}
