package com.zallaren.bluetoothheadsetconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import com.zallaren.bluetoothheadsetconnector.mqtt.MQTTManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.AndroidKeyStore;

/**
 * Shared set-up for the Robolectric tests: the keystore stand-in, the app's static state between
 * tests, headsets, and the console's side of the broker (mosquitto, started by .ci/run).
 */
final class TestSupport {
    static final String GATEWAY = "localhost:8443";
    static final Set<BluetoothDevice> bonded = new HashSet<>();

    private TestSupport() {
    }

    /** Call first in each test: a fresh key store, no poll thread, no MQTT clients, no headsets. */
    static void resetApp() throws Exception {
        AndroidKeyStore.register();
        Thread poll = pollThread();
        BTConnection.stopConnectionService();
        if (poll != null) {
            poll.interrupt();
            poll.join(5000);
        }
        for (String thingId : new ArrayList<>(MQTTManager.clients.keySet())) {
            MQTTManager.disconnect(thingId);
        }
        BTConnection.thingsData.clear();
        BTConnection.currentDevice = null;
        BTConnection.currentDeviceObj = null;
        ServerService.isServerStarted = false;
        MQTTManager.connected = false;
        bonded.clear();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
    }

    static Thread pollThread() {
        try {
            Field instance = BTConnection.class.getDeclaredField("instance");
            instance.setAccessible(true);
            return (Thread) instance.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the poll thread sleeps between passes, then taps Sync Now. */
    static void syncNowWhenSleeping(MainActivity main) throws InterruptedException {
        await("the poll thread to sleep", 40,
                () -> pollThread() != null && pollThread().getState() == Thread.State.TIMED_WAITING);
        main.syncNow(null);
    }

    static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Creates and starts the service that the app asked Android for, as Android would. */
    static ServiceController<ServerService> startRequestedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("the app asked for no service", intent);
        assertEquals(ServerService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(ServerService.class, intent).create().startCommand(0, 1);
    }

    /** Logged in with the plain broker, the main screen asks for the service and Android starts it. */
    static ServiceController<ServerService> startLoggedInService(MainActivity main) throws InterruptedException {
        loggedIn(main, "1001", "pass1001");
        MainActivity.startService(main);
        await("the service request", 5,
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        return startRequestedService();
    }

    /** The account as the settings screen stores it. */
    static void account(Context context, String id, String password) {
        AppPreferences.customerID(context, id);
        AppPreferences.password(context, password);
        AppPreferences.url(context, GATEWAY);
    }

    /** A login as BrokerValidator stores it, for the plain broker. */
    static void loggedIn(Context context, String id, String password) {
        account(context, id, password);
        AppPreferences.isSSL(context, "false");
        AppPreferences.brokerUrl(context, "localhost");
        AppPreferences.brokerPort(context, 1883);
        AppPreferences.isLoginDone(context, true);
    }

    /** Pairs a headset (bonded); battery -1 leaves the level unknown. */
    static BluetoothDevice headset(String address, String name, boolean connected, int battery) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setConnected(connected);
        shadowOf(device).setBatteryLevel(battery);
        bonded.add(device);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(bonded));
        return device;
    }

    /** Runs the main looper until the condition holds, failing after the given seconds. */
    static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The console: reads DEVICETOCONNECTOR and publishes to the app's topics. */
    static final class Console implements AutoCloseable {
        final Mqtt5BlockingClient client;
        final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();

        Console(String user, String password) {
            client = Mqtt5Client.builder().identifier("console-" + System.nanoTime())
                    .serverHost("localhost").serverPort(1883).buildBlocking();
            client.connectWith().simpleAuth().username(user).password(password.getBytes()).applySimpleAuth().send();
            client.toAsync().subscribeWith().topicFilter("DEVICETOCONNECTOR").callback(publish -> {
                try {
                    received.add(new JSONObject(new String(publish.getPayloadAsBytes(), StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).send().join();
        }

        void publish(String topic, String message) {
            client.publishWith().topic(topic).payload(message.getBytes(StandardCharsets.UTF_8)).send();
        }

        /** The next message with this subTopic, running the main looper while waiting. */
        JSONObject next(String subTopic, int seconds) throws Exception {
            long end = System.currentTimeMillis() + seconds * 1000L;
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                JSONObject message = received.poll(50, TimeUnit.MILLISECONDS);
                if (message != null && subTopic.equals(message.optString("subTopic"))) {
                    return message;
                }
            }
            return null;
        }

        /**
         * Waits for a headset's thingData, which initClient sends after asking for its
         * subscriptions, then a moment for the broker to take them; drops what came meanwhile.
         */
        void awaitSubscribed() throws Exception {
            assertNotNull(next("thingData", 15));
            Thread.sleep(1000);
            received.clear();
        }

        @Override
        public void close() {
            client.disconnect();
        }
    }
}
