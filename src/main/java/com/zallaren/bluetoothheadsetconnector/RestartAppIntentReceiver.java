/*
 * Starts ServerService once the device finishes booting; it reacts to no other broadcast.
 */
package com.zallaren.bluetoothheadsetconnector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.apache.log4j.Logger;

public class RestartAppIntentReceiver extends BroadcastReceiver {
    Logger logger = org.apache.log4j.Logger.getLogger(RestartAppIntentReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // Any other action is ignored.
            if(Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                Intent serviceIntent = new Intent(context, ServerService.class);
                logger.info("Service is started");
                // From O on, the service is started as a foreground service. Earlier releases use
                // a plain start.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android 8 the service is started with startForegroundService, because
                    // plain service starts from the background are restricted there.
                    context.startForegroundService(serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
            }
        } catch (Exception e) {
            Utility.logError(logger, e);
        }
    }
}
