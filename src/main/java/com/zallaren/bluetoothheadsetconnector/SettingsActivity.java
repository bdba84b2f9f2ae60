/*
 * Shows and edits three stored settings: account ID, gateway password and server path, all kept in
 * AppPreferences. Each row opens a dialog from getDialog. The OK handler is attached once the
 * dialog is shown, so empty input keeps the dialog open with an error. A changed value is saved,
 * the MQTT connection is dropped and MainActivity.startService is called. Changing an existing
 * account ID also wipes the other stored settings through clearData. A static flag follows the
 * activity lifecycle to report whether the screen is visible.
 */
package com.zallaren.bluetoothheadsetconnector;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zallaren.bluetoothheadsetconnector.mqtt.MQTTManager;

import org.apache.log4j.Logger;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Set true in onCreate, onResume and onRestart, and false in onPause, onStop and onDestroy, so
     * other classes can check it without a reference to the activity.
     */
    public static boolean isVisible = false;
    TextView accountId;
    TextView gatewayPassword;
    TextView serverPath;
    TextView enterServerPath;
    TextView enterAccountId;
    TextView enterGatewayPassword;
    ImageView back;
    Logger logger;
    {
        logger = Logger.getLogger(SettingsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        try {

            isVisible = true;
            accountId = findViewById(R.id.accountId);
            enterAccountId = findViewById(R.id.enterAccId);
            gatewayPassword = findViewById(R.id.gatewayPassword);
            enterGatewayPassword = findViewById(R.id.enterGatewayPassword);
            serverPath = findViewById(R.id.serverPath);
            enterServerPath = findViewById(R.id.enterServerPath);
            back = findViewById(R.id.backSettings);
            LinearLayout accountIdLayout = findViewById(R.id.accountIdLayout);
            LinearLayout gatewayPasswordLayout = findViewById(R.id.gatewayPasswordLayout);
            LinearLayout serverPathLayout = findViewById(R.id.serverPathLayout);
            // When nothing is stored, the row shows a prompt instead of a value.
            enterAccountId.setText(Utility.isNullOrEmpty(AppPreferences.customerID(this)) ? "Enter Account ID" : AppPreferences.customerID(this));
            // A stored password is shown masked. The prompt text keeps plain input so it stays
            // readable.
            if (!Utility.isNullOrEmpty(AppPreferences.password(this))) {
                enterGatewayPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                enterGatewayPassword.setText(AppPreferences.password(this));
            } else {
                enterGatewayPassword.setText("Enter Gateway Password");
            }
            enterServerPath.setText(Utility.isNullOrEmpty(AppPreferences.url(this)) ? "Enter Server Path" : AppPreferences.url(this));

            accountIdLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final EditText input = new EditText(SettingsActivity.this);
                    // Only digits can be typed for the account ID.
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    input.setText(Utility.isNullOrEmpty(AppPreferences.customerID(SettingsActivity.this)) ? "" : AppPreferences.customerID(SettingsActivity.this));
                    final AlertDialog dialogBox = getDialog("Enter Account ID", input);
                    // The positive button exists only after the dialog is shown, so its listener
                    // is replaced in onShow. Replacing the button's own View listener skips the
                    // automatic dismiss, which lets an empty entry show setError and keep the
                    // dialog open.
                    dialogBox.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {

                            Button button = dialogBox.getButton(AlertDialog.BUTTON_POSITIVE);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    if (Utility.isNullOrEmpty(input.getText().toString())) {
                                        input.setError("Please enter the Account ID");
                                    } else {
                                        // The stored value is read through
                                        // ServerService.serverContext but written through this
                                        // activity. Nothing is saved or restarted when the entered
                                        // ID equals the stored one.
                                        if (Utility.isNullOrEmpty(AppPreferences.customerID(ServerService.serverContext)) || !input.getText().toString().equals(AppPreferences.customerID(ServerService.serverContext))) {
                                            enterAccountId.setText(input.getText().toString());
                                            // Only replacing an existing account ID wipes
                                            // password, secret password, server path and the login
                                            // flag. A first-time entry keeps whatever else is
                                            // stored.
                                            if (!Utility.isNullOrEmpty(AppPreferences.customerID(ServerService.serverContext)))
                                                clearData();
                                            AppPreferences.customerID(SettingsActivity.this, input.getText().toString());
                                            // The new value is stored before
                                            // MQTTManager.disconnect and MainActivity.startService
                                            // run.
                                            MQTTManager.disconnect();
                                            MainActivity.startService(SettingsActivity.this);
                                        }
                                        // Closes the dialog for both a changed and an unchanged
                                        // value; the error branch above is the only path that
                                        // leaves it open.
                                        dialogBox.dismiss();
                                    }
                                }
                            });
                        }
                    });
                    dialogBox.show();
                }

            });
            gatewayPasswordLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final EditText input = new EditText(SettingsActivity.this);
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    input.setText(Utility.isNullOrEmpty(AppPreferences.password(SettingsActivity.this)) ? "" : AppPreferences.password(SettingsActivity.this));
                    final AlertDialog dialogBox = getDialog("Enter Gateway Password", input);
                    dialogBox.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {

                            Button button = dialogBox.getButton(AlertDialog.BUTTON_POSITIVE);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    if (Utility.isNullOrEmpty(input.getText().toString())) {
                                        input.setError("Please enter the Gateway Password");
                                    } else {
                                        // Saving also needs an empty secretPassword. For example,
                                        // if a secret password is stored, pressing OK just closes
                                        // the dialog and the old password stays.
                                        if ((Utility.isNullOrEmpty(AppPreferences.password(ServerService.serverContext)) || !input.getText().toString().equals(AppPreferences.password(ServerService.serverContext))) && Utility.isNullOrEmpty(AppPreferences.secretPassword(SettingsActivity.this))) {
                                            enterGatewayPassword.setText(input.getText().toString());
                                            enterGatewayPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                            AppPreferences.password(SettingsActivity.this, input.getText().toString());
                                            MQTTManager.disconnect();
                                            MainActivity.startService(SettingsActivity.this);
                                            dialogBox.dismiss();
                                        }
                                        // Also reached after the save branch has already dismissed
                                        // the dialog.
                                        dialogBox.dismiss();
                                    }
                                }
                            });
                        }
                    });
                    dialogBox.show();
                }
            });

            // The server path input keeps the default text type with no masking or digit limit.
            serverPathLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final EditText input = new EditText(SettingsActivity.this);
                    input.setText(Utility.isNullOrEmpty(AppPreferences.url(SettingsActivity.this)) ? "" : AppPreferences.url(SettingsActivity.this));
                    final AlertDialog dialogBox = getDialog("Enter Server Path", input);
                    dialogBox.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            Button button = dialogBox.getButton(AlertDialog.BUTTON_POSITIVE);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    if (Utility.isNullOrEmpty(input.getText().toString())) {
                                        input.setError("Please enter the Server Path");
                                    } else {
                                        if (Utility.isNullOrEmpty(AppPreferences.url(ServerService.serverContext)) || !input.getText().toString().equals(AppPreferences.url(ServerService.serverContext))) {
                                            enterServerPath.setText(input.getText().toString());
                                            AppPreferences.url(SettingsActivity.this, input.getText().toString());
                                            MQTTManager.disconnect();
                                            MainActivity.startService(SettingsActivity.this);
                                        }
                                        dialogBox.dismiss();
                                    }
                                }
                            });
                        }
                    });
                    dialogBox.show();

                }
            });
            back.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The back icon reuses the same navigation as the
                                            // system back action.
                                            onBackPressed();
                                        }
                                    }
            );

        } catch (Exception e) {
            Utility.logError(logger, e);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            finish();
        } catch (Exception e) {
            Utility.logError(logger, e);
        }
    }

    /**
     * Resets the visible rows to their prompts and clears the stored secret password, password,
     * server path and login flag. The account ID is not touched, because the caller stores the new
     * one right after.
     */
    private void clearData() {
        try {
            enterGatewayPassword.setText("Enter Gateway Password");
            // Switches back to plain input so the prompt text is not masked.
            enterGatewayPassword.setInputType(InputType.TYPE_CLASS_TEXT);
            enterServerPath.setText("Enter Server Path");
            AppPreferences.isLoginDone(this, false);
            AppPreferences.secretPassword(this, null);
            AppPreferences.password(this, null);
            AppPreferences.url(this, null);
        } catch (Exception e) {
            Utility.logError(logger, e);
        }
    }

    /**
     * The positive button gets a null listener so the caller can attach its own in onShow, while
     * Cancel just cancels. Returns null after logging if building the dialog throws.
     */
    private AlertDialog getDialog(String title, EditText editText) {
        try {
            AlertDialog dialogBox = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setPositiveButton("OK", null)
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).create();
            // The caller's EditText becomes the dialog content, so the caller can read its text
            // and set errors on it.
            dialogBox.setView(editText);
            return dialogBox;
        } catch (Exception e) {
            Utility.logError(logger, e);
            return null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the screen visible again when it returns to the foreground.
        isVisible = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isVisible = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared as soon as the screen loses focus, before it stops.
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
}
