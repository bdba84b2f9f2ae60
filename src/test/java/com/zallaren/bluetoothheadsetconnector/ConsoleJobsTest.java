/*
 * Drives the app's handling of console jobs from end to end. Each setup resets the app, starts the
 * main screen, registers one connected headset at 80% battery, starts the logged-in service and
 * waits until the console helper sees the app subscribe. The tests then publish JSON jobs on the
 * headset's topic and read the replies by subtopic. They cover update, nameChange, DeleteDevice,
 * secretPassword and registrationFailed, the rejection of malformed payloads, and the log file.
 * Results are read through static state such as MainActivity's views, BTConnection.thingsData,
 * MQTTManager.clients and AppPreferences.
 */
package com.zallaren.bluetoothheadsetconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zallaren.bluetoothheadsetconnector.mqtt.MQTTManager;
import com.zallaren.bluetoothheadsetconnector.mqtt.ThingsUtility;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The console's jobs, sent over mosquitto (started by .ci/run) to a headset's subscription. */
@RunWith(RobolectricTestRunner.class)
public class ConsoleJobsTest {
    /**
     * The thing id is the headset's MAC "00:11:22:AA:BB:10" in lower case with the colons removed,
     * which is the form the app uses for the headset created in setUp.
     */
    private static final String THING = "001122aabb10";
    /**
     * Jobs are published under account 1001, the same account the console helper logs in with.
     */
    private static final String TOPIC = "CONNECTORTODEVICE/" + THING + "/1001";
    private MainActivity main;
    private TestSupport.Console console;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        main = TestSupport.startMain().get();
        console = new TestSupport.Console("1001", "pass1001");
        TestSupport.headset("00:11:22:AA:BB:10", "Evolve", true, 80);
        TestSupport.startLoggedInService(main);
        // A job published before the app's client has subscribed would not reach it, so setup
        // blocks here until the subscription is seen.
        console.awaitSubscribed();
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so the console helper's broker connection
        // is always closed.
        console.close();
    }

    @Test
    public void updateAnswersWithTheHeadsetsPropertiesAndEnrols() throws Exception {
        // The jobDetails value "job-1" must come back unchanged in the updateResponse, together
        // with the headset's current properties.
        console.publish(TOPIC, "{\"subTopic\":\"update\",\"data\":{\"thingId\":\"" + THING + "\",\"jobDetails\":\"job-1\"}}");
        JSONObject data = console.next("updateResponse", 10).getJSONObject("data");
        assertEquals(THING, data.getString("thingId"));
        assertTrue(data.getBoolean("isSuccess"));
        assertEquals("job-1", data.getString("jobDetails"));
        JSONObject properties = data.getJSONObject("properties");
        // 80 is the battery level given to the headset in setUp.
        assertEquals(80, properties.getInt("BatteryPercent"));
        assertTrue(properties.has("Media Volume Info"));
        assertTrue(properties.has("DeviceDateTime"));
        assertTrue(properties.has("DeviceTimeZone"));
        // Answering an update also marks the app as enrolled. The wait allows for the label
        // changing after the reply has already arrived.
        TestSupport.await("• Enrolled", 5, () -> "• Enrolled".equals(MainActivity.status.getText().toString()));

        // An update without jobDetails is still answered, and jobDetails comes back as an empty
        // string rather than being left out.
        console.publish(TOPIC, "{\"subTopic\":\"update\",\"data\":{\"thingId\":\"" + THING + "\"}}");
        assertEquals("", console.next("updateResponse", 10).getJSONObject("data").getString("jobDetails"));
    }

    @Test
    public void nameChangeRenamesTheHeadsetUntilAnEmptyName() throws Exception {
        console.publish(TOPIC, nameChange("Desk Headset"));
        JSONObject data = console.next("nameChangeResponse", 10).getJSONObject("data");
        assertTrue(data.getBoolean("isSuccess"));
        assertEquals("Desk Headset", data.getJSONObject("nameChangeJobPayload").getString("deviceName"));
        // The new name must reach the main screen, and after a forced sync the next thingData
        // report must carry it too.
        TestSupport.await("the new name on the main screen", 5,
                () -> "Desk Headset".equals(MainActivity.deviceName.getText().toString()));
        TestSupport.syncNowWhenSleeping(main);
        assertEquals("Desk Headset", console.next("thingData", 10).getJSONObject("data").getString("name"));

        // An empty name is refused with isSuccess false, and the tracked headset keeps its earlier
        // name.
        console.publish(TOPIC, nameChange(""));
        assertFalse(console.next("nameChangeResponse", 10).getJSONObject("data").getBoolean("isSuccess"));
        assertEquals("Desk Headset", BTConnection.thingsData.get(THING).getName());
    }

    @Test
    public void deleteDeviceAnswersThenDropsTheHeadsetAndTheAccount() throws Exception {
        console.publish(TOPIC, "{\"subTopic\":\"DeleteDevice\",\"data\":{\"thingId\":\"" + THING + "\"}}");
        JSONObject data = console.next("DeleteDeviceResponse", 10).getJSONObject("data");
        assertEquals(THING, data.getString("thingId"));
        // The reply names both the thing and the account it belonged to, even though the account
        // is cleared next.
        assertEquals("1001", data.getString("customerId"));
        // The relaunch of the main screen is reset's last step, after the account is cleared.
        TestSupport.await("the main screen relaunched", 10, () -> relaunch() != null && relaunch().getComponent() != null);
        // Besides the relaunch, the account id, password, server path, login flag, the tracked
        // headset and its MQTT client are all gone.
        assertNull(AppPreferences.customerID(main));
        assertFalse(BTConnection.thingsData.containsKey(THING));
        assertFalse(MQTTManager.clients.containsKey(THING));
        assertNull(AppPreferences.password(main));
        assertNull(AppPreferences.url(main));
        assertFalse(AppPreferences.isLoginDone(main));
        assertEquals(MainActivity.class.getName(), relaunch().getComponent().getClassName());
    }

    /**
     * Peeks rather than takes the next started activity, so the await and the final assertion can
     * both read the same intent.
     */
    private static Intent relaunch() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    @Test
    public void secretPasswordIsStoredAndRegistrationFailureDisconnects() throws Exception {
        console.publish(TOPIC, "{\"subTopic\":\"secretPassword\",\"data\":{\"thingId\":\"" + THING + "\",\"secretPassword\":\"s3cret\"}}");
        // A secretPassword job stores the value in the preferences and also leaves the app
        // enrolled.
        TestSupport.await("the secret password", 10, () -> "s3cret".equals(AppPreferences.secretPassword(main)));
        TestSupport.await("• Enrolled", 5, () -> "• Enrolled".equals(MainActivity.status.getText().toString()));

        // A registrationFailed job shows a toast with the reason appended ("Registration failed
        // limit"). It also removes the headset's client and sets the license-exceeded flag.
        console.publish(TOPIC, "{\"subTopic\":\"registrationFailed\",\"data\":{\"thingId\":\"" + THING + "\",\"reason\":\"limit\"}}");
        TestSupport.await("the toast", 10, () -> ShadowToast.showedToast("Registration failed limit"));
        TestSupport.await("the disconnect", 10, () -> !MQTTManager.clients.containsKey(THING));
        assertTrue(AppPreferences.isLicenseExceeded(main));
    }

    @Test
    public void malformedMessagesAreRejectedAndAnsweredByNothing() throws Exception {
        // Each rejected payload breaks one rule: null, not JSON, no subTopic, a blank subTopic, no
        // data, or data that is not an object. For propertyJob and actionJob, the jobDetails or
        // the matching payload object is missing. Only the last payload, with both present,
        // passes.
        assertFalse(ThingsUtility.validateData(null));
        assertFalse(ThingsUtility.validateData("not json"));
        assertFalse(ThingsUtility.validateData("{\"data\":{}}"));
        assertFalse(ThingsUtility.validateData("{\"subTopic\":\" \",\"data\":{\"a\":1}}"));
        assertFalse(ThingsUtility.validateData("{\"subTopic\":\"update\"}"));
        assertFalse(ThingsUtility.validateData("{\"subTopic\":\"update\",\"data\":\"x\"}"));
        assertFalse(ThingsUtility.validateData("{\"subTopic\":\"propertyJob\",\"data\":{\"jobDetails\":\"j\"}}"));
        assertFalse(ThingsUtility.validateData("{\"subTopic\":\"propertyJob\",\"data\":{\"propertyPayload\":{}}}"));
        assertFalse(ThingsUtility.validateData("{\"subTopic\":\"actionJob\",\"data\":{\"jobDetails\":\"j\"}}"));
        assertFalse(ThingsUtility.validateData("{\"subTopic\":\"actionJob\",\"data\":{\"actionPayload\":{}}}"));
        assertTrue(ThingsUtility.validateData("{\"subTopic\":\"actionJob\",\"data\":{\"actionPayload\":{},\"jobDetails\":\"j\"}}"));

        // The same invalid payloads sent over the broker must bring no reply within 3 seconds and
        // must leave the app not enrolled.
        console.publish(TOPIC, "not json");
        console.publish(TOPIC, "{\"subTopic\":\"update\",\"data\":\"x\"}");
        assertNull(console.next("updateResponse", 3));
        assertFalse(AppPreferences.isEnrolled(main));
    }

    @Test
    public void theLogFileHoldsTheAppsEncryptedLines() throws Exception {
        // The log path comes from the first appender on the root logger, which is expected to be
        // the FileAppender that Logs adds.
        File log = new File(((FileAppender) Logger.getRootLogger().getAllAppenders().nextElement()).getFile());
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The file must contain the encrypted form of "Startt" (trimmed) and never the plain word,
        // so lines reach the file only in encrypted form.
        assertTrue(text.contains(Utility.encrypt("Startt").trim()));
        assertFalse(text.contains("Startt"));
    }

    /**
     * The name is put into the JSON unescaped, so it must not contain quotes or backslashes.
     */
    private static String nameChange(String name) {
        return "{\"subTopic\":\"nameChange\",\"data\":{\"thingId\":\"" + THING
                + "\",\"nameChangeJobPayload\":{\"deviceName\":\"" + name + "\"}}}";
    }
}
