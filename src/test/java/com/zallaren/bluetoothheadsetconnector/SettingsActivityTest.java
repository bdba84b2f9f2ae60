/*
 * Tests the settings screen, where the account id, gateway password and server path are each
 * entered through an AlertDialog opened by tapping their row. The helpers open that dialog, type
 * into its EditText and confirm or cancel. The tests check that values are stored in
 * AppPreferences and shown again, that blank input is refused, that cancel stores nothing, and
 * that changing a set account id clears the rest of the account. They also check that a stored
 * secret password keeps the gateway password from changing.
 */
package com.zallaren.bluetoothheadsetconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        main = TestSupport.startMain().get();
    }

    @Test
    public void settingsAreEnteredStoredAndShownAgain() throws Exception {
        // Tapping Settings finishes the main screen and starts SettingsActivity, which is then
        // built from that same intent.
        main.findViewById(R.id.settings).performClick();
        assertTrue(main.isFinishing());
        SettingsActivity settings = open(shadowOf(main).getNextStartedActivity());
        // With nothing stored, each row shows its hint text.
        assertEquals("Enter Account ID", text(settings, R.id.enterAccId));
        assertEquals("Enter Gateway Password", text(settings, R.id.enterGatewayPassword));
        assertEquals("Enter Server Path", text(settings, R.id.enterServerPath));

        // Once all three values are set, a login follows. The password row shows the value masked
        // by a PasswordTransformationMethod.
        enter(settings, R.id.accountIdLayout, "1001");
        enter(settings, R.id.gatewayPasswordLayout, "pass1001");
        enter(settings, R.id.serverPathLayout, TestSupport.GATEWAY);
        assertEquals("1001", text(settings, R.id.enterAccId));
        assertTrue(((TextView) settings.findViewById(R.id.enterGatewayPassword)).getTransformationMethod()
                instanceof PasswordTransformationMethod);
        TestSupport.await("the login", 10, () -> AppPreferences.isLoginDone(settings));

        // Back finishes the settings screen and starts MainActivity again.
        settings.findViewById(R.id.backSettings).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // A new settings screen shows the stored values, and the password row's underlying text is
        // the stored password.
        SettingsActivity again = open(new Intent(main, SettingsActivity.class));
        assertEquals("1001", text(again, R.id.enterAccId));
        assertEquals("pass1001", text(again, R.id.enterGatewayPassword));
        assertEquals(TestSupport.GATEWAY, text(again, R.id.enterServerPath));
    }

    @Test
    public void emptyValuesAreRefusedAndCancelChangesNothing() {
        SettingsActivity settings = open(new Intent(main, SettingsActivity.class));
        // Rows and their error messages are paired by index.
        int[] rows = {R.id.accountIdLayout, R.id.gatewayPasswordLayout, R.id.serverPathLayout};
        String[] errors = {"Please enter the Account ID", "Please enter the Gateway Password", "Please enter the Server Path"};
        for (int i = 0; i < rows.length; i++) {
            // Two spaces count as empty: OK keeps the dialog open and sets the row's error on the
            // input.
            AlertDialog dialog = type(settings, rows[i], "  ");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(dialog.isShowing());
            assertEquals(errors[i], input(dialog).getError().toString());

            // Cancel closes the dialog without storing anything; the looper run lets the dismissal
            // take effect.
            dialog = type(settings, rows[i], "typed");
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertFalse(dialog.isShowing());
        }
        assertNull(AppPreferences.customerID(settings));
        assertNull(AppPreferences.password(settings));
        assertNull(AppPreferences.url(settings));
        assertEquals("Enter Account ID", text(settings, R.id.enterAccId));
    }

    @Test
    public void changingASetAccountIdClearsTheAccount() {
        SettingsActivity settings = open(new Intent(main, SettingsActivity.class));
        // Setting the account id when none is stored keeps the password and server path that
        // already exist.
        AppPreferences.password(settings, "pass1001");
        AppPreferences.url(settings, "localhost:1");
        enter(settings, R.id.accountIdLayout, "1001");
        assertEquals("pass1001", AppPreferences.password(settings));
        assertEquals("localhost:1", AppPreferences.url(settings));

        // Changing an already set id to another value clears the password, secret password, server
        // path and login flag, and those rows go back to their hints.
        AppPreferences.secretPassword(settings, "s3cret");
        AppPreferences.isLoginDone(settings, true);
        enter(settings, R.id.accountIdLayout, "1002");
        assertEquals("1002", AppPreferences.customerID(settings));
        assertNull(AppPreferences.password(settings));
        assertNull(AppPreferences.secretPassword(settings));
        assertNull(AppPreferences.url(settings));
        assertFalse(AppPreferences.isLoginDone(settings));
        assertEquals("Enter Gateway Password", text(settings, R.id.enterGatewayPassword));
        assertEquals("Enter Server Path", text(settings, R.id.enterServerPath));
    }

    @Test
    public void aStoredSecretPasswordKeepsTheGatewayPassword() {
        SettingsActivity settings = open(new Intent(main, SettingsActivity.class));
        AppPreferences.password(settings, "pass1001");
        AppPreferences.secretPassword(settings, "s3cret");
        // With a secret password stored, OK closes the dialog but leaves the gateway password
        // unchanged.
        AlertDialog dialog = enter(settings, R.id.gatewayPasswordLayout, "other");
        assertFalse(dialog.isShowing());
        assertEquals("pass1001", AppPreferences.password(settings));
    }

    private static SettingsActivity open(Intent intent) {
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static String text(SettingsActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /**
     * The dialog's custom view is the EditText that the value is typed into.
     */
    private static EditText input(AlertDialog dialog) {
        return (EditText) shadowOf(dialog).getView();
    }

    /**
     * Taps the row, runs the main looper so the dialog appears, checks that it is showing, and
     * types the value without confirming it.
     */
    private static AlertDialog type(SettingsActivity settings, int row, String value) {
        settings.findViewById(row).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        input(dialog).setText(value);
        return dialog;
    }

    /**
     * Types the value, then presses OK; the caller checks whether the dialog stayed open.
     */
    private static AlertDialog enter(SettingsActivity settings, int row, String value) {
        AlertDialog dialog = type(settings, row, value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }
}
