/*
 * Checks the stored server URL, customer ID and password against the server and, on success, saves
 * the MQTT broker address for later connections. validateCreds runs the request on a new thread
 * and calls getBroker to build and post the JSON body. It then sorts the reply by the error
 * markers it contains; any other reply is parsed as a colon-separated SSL flag, host and port.
 */
package com.zallaren.bluetoothheadsetconnector.mqtt;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.zallaren.bluetoothheadsetconnector.AppPreferences;
import com.zallaren.bluetoothheadsetconnector.MainActivity;
import com.zallaren.bluetoothheadsetconnector.Utility;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class BrokerValidator extends AppCompatActivity {

    static Logger logger = Logger.getLogger(BrokerValidator.class);

    public static void validateCreds(Context context) {
        // A separate thread keeps the blocking HTTP call off the caller's thread, since Android
        // forbids network access on the main thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    String response = getBroker(AppPreferences.url(context), AppPreferences.customerID(context), AppPreferences.password(context));
                    // Markers are tested in this order, so a reply containing more than one takes
                    // the first branch that matches.
                    if (Utility.isNullOrEmpty(response)) {
                        logger.info("Login: No response from API");
                        MainActivity.showToast("No response from server...");
                    } else if (response.contains("INVALID REQUEST")) {
                        logger.info("Invalid request");
                        MainActivity.showToast("Invalid request");
                    } else if (response.contains("INVALID PASSWORD")) {
                        logger.info("Login: Invalid credentials");
                        MainActivity.showToast("INVALID PASSWORD!");
                    }else if (response.contains("GATEWAY DISABLED")) {
                        logger.info("Login: Gateway disabled");
                        MainActivity.showToast("GATEWAY DISABLED!");
                    } else {
                        String[] dns;
                        response = Utility.formatBrokerIPResponse(response);
                        if (!Utility.isNullOrEmpty(response)) {
                            // A reply such as true:hostname:8883 splits into the SSL flag text,
                            // host and port; the flag is stored as text and later read with
                            // Boolean.parseBoolean.
                            dns = response.split(":");
                            if (dns.length > 1) {
                                AppPreferences.isSSL(context, dns[0]);
                                AppPreferences.brokerUrl(context, dns[1]);
                                AppPreferences.brokerPort(context, Integer.parseInt(dns[2]));
                                // Login is marked done and the connected flag is reset to false
                                // once the broker details are stored.
                                AppPreferences.isLoginDone( context, true);
                                AppPreferences.isConnected(MainActivity.context, false);
                            }else{
                                MainActivity.showToast("INVALID PASSWORD!");
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error("run: exceptionn : " + e);
                }
            }
        };
        thread.start();
    }

    private static String getBroker(String domain, String customerId, String password) {
        String response = null;
        try {
            JSONObject requestJson = new JSONObject();
            // The customer ID is Base64-encoded twice and the password is sent only as its SHA-512
            // hex digest; the domain is substituted into a fixed HTTPS path.
            requestJson.put("customerId", Utility.getBase64(Utility.getBase64(customerId)));
            requestJson.put("gatewayPassword", Utility.getSHA512(password));
            response = Utility.postAPI("https://*DOMAIN*/mqttgateway/brokerurl".replace("*DOMAIN*", domain), requestJson);
        } catch (Exception e) {
            logger.error(e);
        }
        return response;
    }


}
