/*
 * Checks the structure of incoming MQTT message text and builds the thingData message that
 * announces a headset. validateData is the gate MessageProcessor.processMessage calls before
 * parsing; at the first failed rule it logs at info level and returns false.
 * prepareAndPublishThingData reads the cached BTHeadsetModel and the stored customer id, then
 * publishes one message for the model's thingId.
 */
package com.zallaren.bluetoothheadsetconnector.mqtt;

import com.zallaren.bluetoothheadsetconnector.AppPreferences;
import com.zallaren.bluetoothheadsetconnector.BTHeadsetModel;
import com.zallaren.bluetoothheadsetconnector.MainActivity;
import com.zallaren.bluetoothheadsetconnector.Utility;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThingsUtility {
    static Logger logger = Logger.getLogger(ThingsUtility.class);
    /**
     * Rules in order: non-empty text, a JSON object, a non-empty "subTopic", a present "data" that
     * is a JSON object. "propertyJob" also needs propertyPayload and jobDetails keys, and
     * "actionJob" needs actionPayload and jobDetails; any other subTopic passes on the base checks
     * alone. Example: {"subTopic":"actionJob","data":{"actionPayload":{}}} fails with 'jobDetails'
     * missing.
     */
    public static boolean validateData(String message) {
        try {
            if (Utility.isNullOrEmpty(message)) {
                logger.info("Message empty");
                return false;
            }
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(message);
            } catch (JSONException e) {
                logger.info("Message should be JSONObject");
                return false;
            }

            if (!jsonObject.has("subTopic") || Utility.isNullOrEmpty(jsonObject.getString("subTopic"))) {
                logger.info("'subTopic' missing");
                return false;
            }

            // Checks presence only; whether data is an object is tested separately below, with its
            // own log line.
            if (!jsonObject.has("data") || Utility.isNullOrEmpty(jsonObject.getString("data"))) {
                logger.info("'data' missing");
                return false;
            }

            String subTopic = jsonObject.getString("subTopic");
            JSONObject data;
            try {
                data = jsonObject.getJSONObject("data");
            } catch (Exception e) {
                logger.info("data should be JSONObject");
                return false;
            }

            if (subTopic.equals("propertyJob")) {

                if (!data.has("propertyPayload")) {
                    logger.info("'propertyPayload' missing");
                    return false;
                }

                if (!data.has("jobDetails")) {
                    logger.info("'jobDetails' missing");
                    return false;
                }

            } else if (subTopic.equals("actionJob")) {

                if (!data.has("actionPayload")) {
                    logger.info("'actionPayload' missing");
                    return false;
                }

                if (!data.has("jobDetails")) {
                    logger.info("'jobDetails' missing");
                    return false;
                }

            }

            return true;

        } catch (Exception e) {
            logger.error(e);
            return false;
        }
    }

    /**
     * Publishes {"subTopic":"thingData","data":{name, thingId, customerId, connectorName,
     * connectorVersion, model, properties}}, where properties is an array of read-only string
     * entries. The battery entry is added only when battery is not -1, so the array holds four or
     * five entries.
     */
    public static void prepareAndPublishThingData(final BTHeadsetModel btHeadsetModel) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("subTopic", "thingData");
            JSONObject childJson = new JSONObject();
            childJson.put("name", btHeadsetModel.getName());
            childJson.put("thingId", btHeadsetModel.getThingId());
            // Strips all whitespace, line breaks included, from the stored customer id.
            childJson.put("customerId", AppPreferences.customerID(MainActivity.context).replaceAll("\\s+", "").replaceAll("\n", "").replaceAll("\r", ""));
            childJson.put("connectorName", "BT Headset Connector");
            childJson.put("connectorVersion", "1.0.4");
            childJson.put("model", btHeadsetModel.getModel());

            final JSONArray jsonArray = new JSONArray();
            if(btHeadsetModel.getBattery()!= -1){
                // Each entry is built with double-brace initialization, and values go in as
                // strings, so battery 85 becomes "85".
                jsonArray.put(new JSONObject() {
                    {
                        put("label", "BatteryPercent");
                        put("readOnly", "true");
                        put("type", "string");
                        put("value", ""+btHeadsetModel.getBattery());
                        put("SUREMDM_PROPERTY", "BatteryPercent");
                    }
                });
            }
            jsonArray.put(new JSONObject() {
                {
                    put("label", "MAC Address");
                    put("readOnly", "true");
                    put("type", "string");
                    put("value", btHeadsetModel.getMacAdress());
                    put("SUREMDM_PROPERTY", "MAC Address");
                }
            });
            jsonArray.put(new JSONObject() {
                {
                    put("label", "DeviceDateTime");
                    put("readOnly", "true");
                    put("type", "string");
                    put("value", Utility.isNullOrEmpty(Utility.getDeviceTime()) ? "" : Utility.getDeviceTime());
                    put("SUREMDM_PROPERTY", "DeviceDateTime");
                }
            });
            jsonArray.put(new JSONObject() {
                {
                    put("label", "DeviceTimeZone");
                    put("readOnly", "true");
                    put("type", "string");
                    put("value", Utility.isNullOrEmpty(Utility.getTimeZone()) ? "" : Utility.getTimeZone());
                    put("SUREMDM_PROPERTY", "DeviceTimeZone");
                }
            });
            // Unlike the entries above, this one has only four keys, without the fifth key the
            // others carry.
            jsonArray.put(new JSONObject() {
                {
                    put("label", "Bluetooth Name");
                    put("readOnly", "true");
                    put("type", "string");
                    put("value", btHeadsetModel.getBluetoothName());
                }
            });

            childJson.put("properties", jsonArray);
            jsonObject.put("data", childJson);
            // Published for the model's own thingId; any failure while building or sending is only
            // logged.
            MQTTManager.publish(btHeadsetModel.getThingId(), jsonObject.toString());
        } catch (Exception e) {
            logger.error(e);
        }
    }
}
