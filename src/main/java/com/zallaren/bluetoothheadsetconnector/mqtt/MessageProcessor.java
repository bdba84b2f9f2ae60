/*
 * Dispatches incoming MQTT messages for a Bluetooth headset "thing" by their subTopic, and for
 * most of them publishes a reply on the same thingId. processMessage validates and parses the
 * message, then passes its "data" object to one handler per subTopic. The handlers update the
 * shared BTConnection.thingsData map, AppPreferences entries and MainActivity status. Replies are
 * built as {"subTopic": ..., "data": ...} objects and sent through MQTTManager.publish. Each
 * method catches Exception and only logs it, so errors from a bad message are not thrown back to
 * the caller.
 */
package com.zallaren.bluetoothheadsetconnector.mqtt;

import android.content.Intent;
import android.media.AudioManager;

import com.zallaren.bluetoothheadsetconnector.AppPreferences;
import com.zallaren.bluetoothheadsetconnector.ApplicationClass;
import com.zallaren.bluetoothheadsetconnector.BTConnection;
import com.zallaren.bluetoothheadsetconnector.BTHeadsetModel;
import com.zallaren.bluetoothheadsetconnector.MainActivity;
import com.zallaren.bluetoothheadsetconnector.ServerService;
import com.zallaren.bluetoothheadsetconnector.SettingsActivity;
import com.zallaren.bluetoothheadsetconnector.Utility;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class MessageProcessor {
    static Logger logger = Logger.getLogger(MessageProcessor.class);
    /**
     * Runs validateData first, so only messages with a non-empty subTopic and a "data" object
     * reach the switch; an unknown subTopic falls to default and is ignored. Example:
     * {"subTopic":"nameChange","data":{...}} goes to changeBTName with the caller's thingId.
     */
    public static void processMessage(String message,final String thingId) {
        try {
            if (ThingsUtility.validateData(message)) {
                JSONObject jsonObject = new JSONObject(message);
                String subTopic = jsonObject.getString("subTopic");
                JSONObject data = jsonObject.getJSONObject("data");
                // Split data based on subTopic
                switch (subTopic) {
                    case "registrationFailed":
                        processRegistrationFailed(data);
                        break;
                    case "update":
                       updateProperties(data,thingId);
                        break;
                    case "DeleteDevice":
                        deleteBTDevice(data,thingId);
                        break;
                    case "nameChange":
                        changeBTName(data,thingId);
                        break;
                    // This case has no break, so it continues into default, which only breaks.
                    case "secretPassword":
                        processSecretPassword(data);
                    default:
                        break;

                }
            } else {
                logger.info("Invalid message");
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Acts only when data carries a non-empty "thingId", but the reply and all removals use the
     * thingId parameter. The reply goes out before teardown. Teardown runs only while thingsData
     * still holds the thing, so a repeated delete publishes a second reply but clears nothing
     * more.
     */
    private static void deleteBTDevice(JSONObject data, String thingId) {
        try {
            if (data != null && data.has("thingId") && !Utility.isNullOrEmpty(data.getString("thingId"))) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("thingId", thingId);
                jsonObject.put("customerId", AppPreferences.customerID(MainActivity.context));
                JSONObject jObject = new JSONObject();
                jObject.put("subTopic", "DeleteDeviceResponse");
                jObject.put("data", jsonObject);
                // Send delete device Response
                MQTTManager.publish(thingId, jObject.toString());
                // Blocks the calling thread for two seconds between publishing the reply and the
                // disconnect below.
                Thread.sleep(2000);
                // Disconnect and remove BT deviceInfo in things Data
                if(BTConnection.thingsData.containsKey(thingId)) {
                    // Order: drop the cached model, disconnect and forget the MQTT client, then
                    // clear stored credentials and names in reset.
                    BTConnection.thingsData.remove(thingId);
                    MQTTManager.disconnect(thingId);
                    MQTTManager.clients.remove(thingId);
                    reset(thingId);
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Publishes a nameChangeResponse after the work below, echoing the incoming data with an added
     * isSuccess flag. isSuccess turns true only once the new name is written to the console name
     * map; a missing or empty deviceName leaves it false.
     */
    private static void changeBTName(JSONObject data,String thingId) {
        //{"subTopic":"nameChange","data":{"nameChangeJobPayload":{"deviceName":"Name Change"},"thingId":"b0015fc08259d82aca22cb96490c5084ecde313f"}}
        boolean isSuccess=false;
        try {
            if (data.has("thingId") && data.has("nameChangeJobPayload")) {
                JSONObject nameChangeJobPayload = data.getJSONObject("nameChangeJobPayload");
                if(nameChangeJobPayload.has("deviceName")&& !Utility.isNullOrEmpty(nameChangeJobPayload.getString("deviceName"))) {
                    // Trimmed after the emptiness check, so " Desk " is stored as "Desk".
                    String name = nameChangeJobPayload.getString("deviceName").trim();
                    BTHeadsetModel btHeadsetModel = BTConnection.thingsData.get(thingId);
                    // If thingsData holds no model for thingId, this throws a
                    // NullPointerException. The catch logs it and the reply reports isSuccess
                    // false.
                    btHeadsetModel.setName(name);
                    JSONObject jsonObject = AppPreferences.thingNamesConsole(ServerService.serverContext);
                    if(jsonObject.has(thingId)) {
                        jsonObject.remove(thingId);
                    }
                    jsonObject.put(thingId,name);
                    AppPreferences.thingNamesConsole(ServerService.serverContext,jsonObject);
                    isSuccess=true;
                    BTConnection.thingsData.put(thingId, btHeadsetModel);
                    // Refreshes the on-screen name only when the main activity exists and is
                    // showing.
                    if(MainActivity.getInstance() != null && MainActivity.isVisible) {
                        MainActivity.getInstance().setDeviceName();
                    }
                    logger.info("BT device name changed to " + name + " for mac address " + btHeadsetModel.getMacAdress());
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }
        // Runs even when the block above failed, and adds isSuccess to the caller's own data
        // object before sending it back.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("subTopic", "nameChangeResponse");
            data.put("isSuccess", isSuccess);
            jsonObject.put("data", data);
            MQTTManager.publish(thingId, jsonObject.toString());
        } catch (Exception e) {
            logger.error(e);
        }


    }

    /**
     * Clears the license-exceeded flag, marks the app enrolled and refreshes the status, then
     * reports the headset's properties in an updateResponse. Media volume is read fresh from the
     * music stream, while battery comes from the cached model and is left out when it is -1.
     * Example reply data: {"thingId":id,"properties":{"Media Volume
     * Info":7,...},"isSuccess":true,"jobDetails":"..."}. jobDetails is "" when the request had
     * none.
     */
    private static void updateProperties(final JSONObject data,final String thingId) {
        String jobDetails ="";
        boolean isSuccess=false;
        final JSONObject propertiesValue = new JSONObject();
        try {
            AppPreferences.setLicenseExceeded(MainActivity.context,false);
            AppPreferences.isEnrolled(MainActivity.context,true);
            MainActivity.setStatus();
            if(data.has("jobDetails")){
                jobDetails = data.getString("jobDetails");
            }
            // Update Battery information from btHeadsetModel already updated and sync to server
            BTHeadsetModel btHeadsetModel = BTConnection.thingsData.get(thingId);
            btHeadsetModel.setMediaVolumn(ServerService.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            logger.info("Processing Update");
            propertiesValue.put("Media Volume Info",btHeadsetModel.getMediaVolumn());
            if(btHeadsetModel.getBattery()!=-1)
                propertiesValue.put("BatteryPercent",btHeadsetModel.getBattery());
            propertiesValue.put("DeviceDateTime",Utility.isNullOrEmpty(Utility.getDeviceTime()) ? "" : Utility.getDeviceTime());
            propertiesValue.put("DeviceTimeZone",!Utility.isNullOrEmpty(Utility.getTimeZone()) ? Utility.getTimeZone() : "");
            BTConnection.thingsData.put(thingId, btHeadsetModel);
            isSuccess=true;
        } catch (Exception e) {
            logger.error(e);
        }
        // Copies into effectively final locals, because the anonymous JSONObject below can only
        // capture those.
        boolean finalIsSuccess = isSuccess;
        String finalJobDetails = jobDetails;
        try {
            sendJobResponse("updateResponse",
                    new JSONObject() {
                        {
                            put("thingId", thingId);
                            put("properties", propertiesValue);
                            put("isSuccess", finalIsSuccess);
                            put("jobDetails", finalJobDetails);
                        }
                    },thingId);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Stores the pushed secret password, then clears license-exceeded, marks the app enrolled and
     * refreshes the status. It sends no reply, and a missing or empty password changes nothing.
     */
    private static void processSecretPassword(JSONObject msgObject) {
        try {
            if(msgObject.has("thingId") && msgObject.has("secretPassword")&& !Utility.isNullOrEmpty(msgObject.getString("secretPassword"))){
                AppPreferences.secretPassword(MainActivity.context,msgObject.getString("secretPassword"));
                AppPreferences.setLicenseExceeded(MainActivity.context,false);
                AppPreferences.isEnrolled(MainActivity.context,true);
                MainActivity.setStatus();
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Shows the reason in a toast, sets license-exceeded and disconnects the thingId taken from
     * the data itself, since this handler gets no thingId parameter.
     */
    private static void processRegistrationFailed(JSONObject msgObject) {
        try {
            if(msgObject.has("thingId") && msgObject.has("reason")&& !Utility.isNullOrEmpty(msgObject.getString("reason"))){
                String thingId = msgObject.getString("thingId");
                MainActivity.showToast("Registration failed "+msgObject.getString("reason"));
                // Mark the license as exceeded and disconnect this thing
                AppPreferences.setLicenseExceeded(MainActivity.context,true);
                MQTTManager.disconnect(thingId);
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Wraps data in the {"subTopic", "data"} envelope and publishes it for thingId; errors are
     * only logged.
     */
    private static void sendJobResponse(String topic,JSONObject data,String thingId) {
        /*
         * { "subTopic": "topic name", "data": JSONObject }
         */
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("subTopic", topic);
            jsonObject.put("data", data);
            MQTTManager.publish(thingId, jsonObject.toString());
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Undoes enrollment after a delete. It sets the login flag false, nulls the stored
     * credentials, URLs and customer id, and drops thingId from both name maps. Writes go through
     * ServerService.serverContext or MainActivity.context as shown.
     */
    private static void reset(final String thingId) {
        try {
            AppPreferences.isLoginDone(ServerService.serverContext, false);
            AppPreferences.secretPassword(ServerService.serverContext, null);
            AppPreferences.password(ServerService.serverContext, null);
            AppPreferences.url(ServerService.serverContext, null);
            AppPreferences.customerID(ServerService.serverContext, null);
            AppPreferences.brokerUrl(ServerService.serverContext, null);
            AppPreferences.isEnrolled(MainActivity.context, false);
            JSONObject thingName = AppPreferences.thingNames(MainActivity.context);
            thingName.remove(thingId);
            AppPreferences.thingNames(MainActivity.context, thingName);
            JSONObject thingNamesConsole = AppPreferences.thingNamesConsole(MainActivity.context);
            if(thingNamesConsole.has(thingId)) {
                thingNamesConsole.remove(thingId);
                AppPreferences.thingNamesConsole(MainActivity.context,thingNamesConsole);
            }
            // Brings MainActivity forward only if it or SettingsActivity is visible.
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from the application context
            // rather than an activity.
            if(MainActivity.isVisible || SettingsActivity.isVisible) {
                Intent i = new Intent(ApplicationClass.getAppContext(), MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ApplicationClass.getAppContext().startActivity(i);
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }




}
