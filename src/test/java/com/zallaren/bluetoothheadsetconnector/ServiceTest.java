/*
 * Runs the foreground service, headset tracking and per-headset MQTT clients against a local
 * broker. A console helper logged in as account 1001 reads the app's thingData reports. Tests fake
 * Bluetooth headsets through TestSupport, start the logged-in service, and then check the reported
 * JSON and the static maps BTConnection.thingsData and MQTTManager.clients. Other tests cover
 * stopping and restarting the service, the poll thread started by Sync Now, TLS brokers, broker
 * takeover and the gateway-disabled broadcast, boot start, and the Bluetooth broadcasts that
 * update a tracked headset.
 */
package com.zallaren.bluetoothheadsetconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import com.zallaren.bluetoothheadsetconnector.mqtt.MQTTManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** The service, headset tracking and the MQTT link, against mosquitto (started by .ci/run). */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private MainActivity main;
    private TestSupport.Console console;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        main = TestSupport.startMain().get();
        console = new TestSupport.Console("1001", "pass1001");
    }

    @After
    public void tearDown() {
        console.close();
    }

    @Test
    public void aConnectedHeadsetIsTrackedAndReportedOverItsOwnClient() throws Exception {
        TestSupport.headset("00:11:22:AA:BB:01", "Evolve", true, 80);
        TestSupport.startLoggedInService(main);
        JSONObject data = console.next("thingData", 15).getJSONObject("data");
        assertEquals("001122aabb01", data.getString("thingId"));
        // The default name is the headset's Bluetooth name with "BT " in front, while model
        // carries the Bluetooth name alone.
        assertEquals("BT Evolve", data.getString("name"));
        assertEquals("Evolve", data.getString("model"));
        assertEquals("1001", data.getString("customerId"));
        // Property values are strings, so the battery level of 80 is reported as "80".
        assertEquals("80", property(data, "BatteryPercent"));
        assertEquals("00:11:22:AA:BB:01", property(data, "MAC Address"));
        assertEquals("Evolve", property(data, "Bluetooth Name"));
        // Each headset gets its own MQTT client, identified as the thing id and the customer id
        // joined by a comma.
        assertEquals("001122aabb01,1001",
                MQTTManager.clients.get("001122aabb01").getConfig().getClientIdentifier().get().toString());
        TestSupport.await("the name on the main screen", 5,
                () -> "BT Evolve".equals(MainActivity.deviceName.getText().toString()));
        // Once the headset is tracked, the main screen shows its name and Sync Now turns disabled.
        TestSupport.await("Sync Now to grey", 5, () -> !main.findViewById(R.id.syncNow).isEnabled());
    }

    @Test
    public void aDisconnectedHeadsetIsDroppedBesideAConnectedOne() throws Exception {
        TestSupport.headset("00:11:22:AA:BB:02", "Evolve", true, 80);
        // A battery level of -1 gives a headset with no battery reading, whose report must lack
        // BatteryPercent.
        BluetoothDevice second = TestSupport.headset("00:11:22:AA:BB:03", "Pro", true, -1);
        // A name stored for this thing in thingNamesConsole replaces the default "BT " name in its
        // report.
        AppPreferences.thingNamesConsole(main, new JSONObject().put("001122aabb03", "Desk 3"));
        TestSupport.startLoggedInService(main);
        JSONObject withoutBattery;
        // The two headsets' reports arrive in no fixed order, so reports are read until the second
        // headset's appears.
        do {
            withoutBattery = console.next("thingData", 15).getJSONObject("data");
        } while (!withoutBattery.getString("thingId").equals("001122aabb03"));
        assertEquals("Desk 3", withoutBattery.getString("name"));
        assertNull(property(withoutBattery, "BatteryPercent"));

        // After the second headset is marked disconnected and a sync is forced, its client and
        // tracked entry must go, while the first headset stays connected on both sides.
        shadowOf(second).setConnected(false);
        TestSupport.syncNowWhenSleeping(main);
        TestSupport.await("the disconnected headset to be dropped", 10,
                () -> !MQTTManager.clients.containsKey("001122aabb03") && !BTConnection.thingsData.containsKey("001122aabb03"));
        assertTrue(MQTTManager.clients.get("001122aabb02").getState().isConnected());
        assertTrue(BTConnection.thingsData.get("001122aabb02").isConnected());
    }

    @Test
    public void aStoppedServiceLetsGoAndStartsAgain() throws Exception {
        TestSupport.headset("00:11:22:AA:BB:07", "Evolve", true, 80);
        ServiceController<ServerService> service = TestSupport.startLoggedInService(main);
        assertNotNull(console.next("thingData", 15));
        // The poll thread is captured before destroy, so the test can later check that this exact
        // thread ends.
        Thread firstPoll = TestSupport.pollThread();
        // Destroying the service must unregister its receiver for ACL connections.
        service.destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)));

        TestSupport.startLoggedInService(main);
        assertNotNull("reported again", console.next("thingData", 15));
        // The restart alone is not relied on to stop the old poll thread; an interrupt must make
        // it end within 5 seconds.
        firstPoll.interrupt();
        firstPoll.join(5000);
        assertFalse("the first poll thread ends", firstPoll.isAlive());
    }

    @Test
    public void syncNowStartsThePollThreadWhenNoneRuns() throws Exception {
        // With no service started there is no poll thread; syncNow, called with a null view,
        // starts one.
        assertNull(TestSupport.pollThread());
        main.syncNow(null);
        assertTrue(TestSupport.pollThread().isAlive());
    }

    @Test
    public void aTlsBrokerAnswerConnectsOverTls() throws Exception {
        // After the login, isSSL and the port are overridden by hand, so initClient connects to
        // the broker's TLS listener and the client carries an SSL config.
        TestSupport.loggedIn(main, "1002", "pass1002");
        AppPreferences.isSSL(main, "true");
        AppPreferences.brokerPort(main, 8883);
        BTHeadsetModel headset = new BTHeadsetModel("001122aabb04");
        MQTTManager.initClient(headset, headset.getThingId());
        assertTrue(MQTTManager.clients.get("001122aabb04").getState().isConnected());
        assertTrue(MQTTManager.clients.get("001122aabb04").getConfig().getSslConfig().isPresent());
    }

    @Test
    public void onlyAnEnabledGatewayReconnectsAndABroadcastDisablesIt() throws Exception {
        TestSupport.headset("00:11:22:AA:BB:05", "Evolve", true, 80);
        TestSupport.startLoggedInService(main);
        console.awaitSubscribed();
        // The app client's identifier, in the thing-id,customer-id form, reused by takeOver.
        String clientId = "001122aabb05,1001";

        // While the gateway is enabled, a taken-over client reconnects and reports thingData
        // again.
        takeOver(clientId);
        assertNotNull("reconnected", console.next("thingData", 10));

        // The message "disabled" on broadcast/1001 drops the client and clears the gateway flag,
        // and no report follows within 3 seconds.
        console.publish("broadcast/1001", "disabled");
        TestSupport.await("the client to be dropped", 10, () -> !MQTTManager.clients.containsKey("001122aabb05"));
        assertFalse(AppPreferences.isGatewayEnabled(main));
        assertNull("no reconnect", console.next("thingData", 3));

        // A forced sync resubscribes and enables the gateway again. With the flag then cleared by
        // hand, a second takeover leaves the client disconnected, with no report.
        TestSupport.syncNowWhenSleeping(main);
        console.awaitSubscribed();
        assertTrue(AppPreferences.isGatewayEnabled(main));
        AppPreferences.isGatewayEnabled(main, false);
        takeOver(clientId);
        assertNull("no reconnect", console.next("thingData", 3));
        assertFalse(MQTTManager.clients.get("001122aabb05").getState().isConnected());
    }

    @Test
    public void bootCompletedStartsTheServiceAndOtherActionsDoNot() {
        // Screen-on is broadcast and user-present is passed straight to RestartAppIntentReceiver,
        // and neither may start a service. Only boot completed starts ServerService.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        new RestartAppIntentReceiver().onReceive(main, new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(ServerService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bluetoothBroadcastsUpdateTrackedHeadsets() throws Exception {
        TestSupport.startLoggedInService(main);
        TestSupport.syncNowWhenSleeping(main);
        // The headset is created after the service is running, so it becomes tracked only through
        // the ACL connected broadcast.
        BluetoothDevice device = TestSupport.headset("00:11:22:AA:BB:06", "Evolve", true, -1);
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED), device);
        BTHeadsetModel headset = BTConnection.thingsData.get("001122aabb06");
        assertTrue(headset.isConnected());
        assertEquals("00:11:22:AA:BB:06", headset.getMacAdress());

        // The service's own battery and name-changed actions update the tracked model in place.
        broadcast(new Intent(ServerService.BATTERY_LEVEL_CHANGED).putExtra(ServerService.BATTERY_LEVEL, 42), device);
        assertEquals(42, headset.getBattery());
        broadcast(new Intent(ServerService.ACTION_NAME_CHANGED).putExtra(BluetoothDevice.EXTRA_NAME, "Evolve 2"), device);
        assertEquals("Evolve 2", headset.getName());
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED), device);
        assertFalse(headset.isConnected());
        // STATE_CONNECTING already counts as connected; STATE_DISCONNECTED counts as not
        // connected.
        broadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTING), device);
        assertTrue(headset.isConnected());
        broadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED), device);
        assertFalse(headset.isConnected());
    }

    /**
     * Attaches the device as EXTRA_DEVICE, then runs the main looper, so registered receivers have
     * handled the broadcast before the caller asserts.
     */
    private static void broadcast(Intent intent, BluetoothDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        ShadowLooper.idleMainLooper();
    }

    /** Another client with the same id: the broker drops the app's client. */
    private static void takeOver(String clientId) {
        // The client is built on the app's broker and credentials and is left connected, so the
        // takeover lasts for the rest of the test.
        Mqtt5BlockingClient other = Mqtt5Client.builder().identifier(clientId)
                .serverHost("localhost").serverPort(1883).buildBlocking();
        other.connectWith().simpleAuth().username("1001").password("pass1001".getBytes()).applySimpleAuth().send();
    }

    /**
     * Finds the entry whose label matches in the data's properties array and returns its value as
     * a string, or null when no entry has that label.
     */
    private static String property(JSONObject data, String label) throws Exception {
        JSONArray properties = data.getJSONArray("properties");
        for (int i = 0; i < properties.length(); i++) {
            if (label.equals(properties.getJSONObject(i).getString("label"))) {
                return properties.getJSONObject(i).getString("value");
            }
        }
        return null;
    }
}
