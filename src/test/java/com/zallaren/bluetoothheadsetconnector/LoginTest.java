/*
 * Tests login against the local test gateway at TestSupport.GATEWAY. The first test stores an
 * account, starts the service through MainActivity, and checks the broker settings the gateway
 * returns and the service's foreground notification. The second calls
 * BrokerValidator.validateCreds directly, once for each kind of gateway answer, and checks the
 * toast and the login flag each time.
 */
package com.zallaren.bluetoothheadsetconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.zallaren.bluetoothheadsetconnector.mqtt.BrokerValidator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Logins through the gateway stand-in (stubs/gateway.py on localhost:8443, started by .ci/run). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        main = TestSupport.startMain().get();
    }

    @Test
    public void loginStoresTheBrokerAndStartsTheService() throws Exception {
        TestSupport.account(main, "1001", "pass1001");
        // The start time lets the test check that the "Initiating..." toast appears no sooner than
        // AppConst.LOGIN_WAIT_INTERVAL milliseconds after the service is asked to start.
        long start = System.currentTimeMillis();
        MainActivity.startService(main);
        TestSupport.await("Initiating...", 20, () -> ShadowToast.showedToast("Initiating..."));
        assertTrue(System.currentTimeMillis() - start >= AppConst.LOGIN_WAIT_INTERVAL);
        assertTrue(AppPreferences.isLoginDone(main));
        // Account 1001 is answered with a plain broker on localhost:1883, and isSSL is stored as
        // the string "false", not a boolean.
        assertEquals("false", AppPreferences.isSSL(main));
        assertEquals("localhost", AppPreferences.brokerUrl(main));
        assertEquals(1883, AppPreferences.brokerPort(main));

        // The service that MainActivity requested is then started by hand, so its foreground
        // notification and started flag can be read.
        ServerService service = TestSupport.startRequestedService().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Bluetooth Connector", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Running", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(ServerService.isServerStarted);
    }

    @Test
    public void eachGatewayAnswerIsHandled() throws Exception {
        // Account 1002 is answered with a TLS broker, so isSSL becomes "true" and the port 8883.
        login("1002", "pass1002", TestSupport.GATEWAY);
        TestSupport.await("the TLS login", 10, () -> AppPreferences.isLoginDone(main));
        assertEquals("true", AppPreferences.isSSL(main));
        assertEquals(8883, AppPreferences.brokerPort(main));

        // Four refusals, each leaving isLoginDone false: a wrong password, a disabled gateway, an
        // unknown account, and a server path on port 1 where nothing answers.
        refused("1001", "wrong", TestSupport.GATEWAY, "INVALID PASSWORD!");
        refused("1003", "pass1003", TestSupport.GATEWAY, "GATEWAY DISABLED!");
        refused("9999", "pass9999", TestSupport.GATEWAY, "Invalid request");
        refused("1001", "pass1001", "localhost:1", "No response from server...");
    }

    private void login(String id, String password, String serverPath) {
        AppPreferences.customerID(main, id);
        AppPreferences.password(main, password);
        AppPreferences.url(main, serverPath);
        // The login flag is cleared before each attempt, so a success left from an earlier attempt
        // cannot satisfy a later wait.
        AppPreferences.isLoginDone(main, false);
        BrokerValidator.validateCreds(main);
    }

    private void refused(String id, String password, String serverPath, String toast) throws Exception {
        login(id, password, serverPath);
        TestSupport.await(toast, 10, () -> ShadowToast.showedToast(toast));
        assertFalse(AppPreferences.isLoginDone(main));
    }
}
