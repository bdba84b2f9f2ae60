/*
 * Checks the main screen against the stored preferences. It covers the fixed texts on a fresh
 * start, and how the status label's colours and the Sync Now button follow the enrolled flag and
 * MQTTManager.connected. It also checks that permissions are requested only on the first start,
 * and that values stored through one activity are shown by a newly started one. Screen state is
 * read through MainActivity's static fields, with each test starting from TestSupport.resetApp.
 */
package com.zallaren.bluetoothheadsetconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.zallaren.bluetoothheadsetconnector.mqtt.MQTTManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
    }

    @Test
    public void mainScreenShowsVersionStatusAndDeviceName() {
        TestSupport.startMain();
        assertEquals("Version 1.0.4", MainActivity.version.getText().toString());
        assertEquals("• Not Enrolled", MainActivity.status.getText().toString());
        assertEquals("Device Name", MainActivity.deviceName.getText().toString());
    }

    @Test
    public void statusColoursAndSyncNowFollowEnrolmentAndConnection() {
        MainActivity main = TestSupport.startMain().get();
        Button syncNow = main.findViewById(R.id.syncNow);
        // Not enrolled: FireBrick text on a Salmon background, and Sync Now stays enabled.
        assertColours(R.color.FireBrick, R.color.Salmon);
        assertTrue(syncNow.isEnabled());

        // With the app both enrolled and connected, a newly started activity shows the green
        // enrolled status, and Sync Now is disabled with LightGrey text.
        AppPreferences.isEnrolled(main, true);
        MQTTManager.connected = true;
        main = TestSupport.startMain().get();
        syncNow = main.findViewById(R.id.syncNow);
        assertEquals("• Enrolled", MainActivity.status.getText().toString());
        assertColours(R.color.DarkGreen, R.color.Enrolled);
        assertFalse(syncNow.isEnabled());
        assertEquals(ContextCompat.getColor(main, R.color.LightGrey), syncNow.getCurrentTextColor());
    }

    @Test
    public void firstStartAsksForPermissionsOnce() {
        MainActivity first = TestSupport.startMain().get();
        assertNotNull(shadowOf(first).getLastRequestedPermission());
        // On first start, a runtime permission is requested, and the first activity started for a
        // result is the all-files access settings screen.
        assertEquals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(first).getNextStartedActivityForResult().intent.getAction());
        // Takes every remaining started-for-result intent, so that only requests made by the
        // second activity can be seen afterwards.
        while (shadowOf(first).getNextStartedActivityForResult() != null) {
            // the runtime permission request, taken like the all-files one
        }

        MainActivity second = TestSupport.startMain().get();
        // A second start requests no permission and opens no settings screen, so the first start's
        // outcome is remembered.
        assertNull(shadowOf(second).getLastRequestedPermission());
        assertNull(shadowOf(second).getNextStartedActivityForResult());
    }

    @Test
    public void preferencesSurviveANewMainActivity() {
        MainActivity main = TestSupport.startMain().get();
        TestSupport.account(main, "1001", "pass1001");
        AppPreferences.isEnrolled(main, true);

        TestSupport.startMain();
        // The account id, password, server path and enrolled state written through the first
        // activity are read back after a new one starts.
        assertEquals("1001", AppPreferences.customerID(MainActivity.context));
        assertEquals("pass1001", AppPreferences.password(MainActivity.context));
        assertEquals(TestSupport.GATEWAY, AppPreferences.url(MainActivity.context));
        assertEquals("• Enrolled", MainActivity.status.getText().toString());
    }

    /**
     * Compares the status label's text colour, and the colour of its ColorDrawable background,
     * with the two colour resources resolved through the application context.
     */
    private static void assertColours(int text, int background) {
        assertEquals(ContextCompat.getColor(RuntimeEnvironment.getApplication(), text), MainActivity.status.getCurrentTextColor());
        assertEquals(ContextCompat.getColor(RuntimeEnvironment.getApplication(), background),
                ((ColorDrawable) MainActivity.status.getBackground()).getColor());
    }
}
