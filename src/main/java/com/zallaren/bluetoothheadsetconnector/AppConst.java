/*
 * Holds constants shared across the app: the name of the encrypted preference store, MQTT broker
 * ports, an HTTP status code, a wait interval, a date-time pattern, a key-derivation algorithm
 * name, and many string labels such as thingId and actionJob. The class has no state and no
 * methods. Every value is a public static final field that other classes read directly.
 */
package com.zallaren.bluetoothheadsetconnector;

public class AppConst {


    /**
     * AppPreferences.init passes this as the file name of the encrypted store, so changing it
     * opens a different, empty store.
     */
    public static final String PREFERENCENAME = "42GearsBlockCameraPref";
    /**
     * 8883 is the standard port for MQTT over TLS, and 1883 is the standard port for plain MQTT.
     */
    public static final int SSL_BROKERPORT = 8883;
    /**
     * AppPreferences.brokerPort returns this when no port has been stored.
     */
    public static final int DEFAULT_BROKERPORT = 1883;
    public static final String GATEWAY_DISABLED = "GATEWAY DISABLED";
    public static final String GATEWAY_DISABLED_TOPIC = "broadcast";
    public static final String INVALID_PASSWORD = "INVALID PASSWORD";
    public static final String INVALID_REQUEST = "INVALID REQUEST";
    /**
     * 200 is the HTTP OK status.
     */
    public static final int RESPONSE_STATUS_OK = 200;
    /**
     * 10 * 1000 gives 10000.
     */
    public static final int LOGIN_WAIT_INTERVAL = 10 * 1000;
    public static final String URL_GETBROKER = "https://*DOMAIN*/mqttgateway/brokerurl";

    public static final String DEVICE_DATETIME = "DeviceDateTime";
    public static final String DEVICE_TIMEZONE = "DeviceTimeZone";

    public static final String THING_ID = "thingId";
    public static final String PINGREQ = "PINGREQ";
    public static final String PINGRES = "PINGRES";
    public static final String SUBTOPIC = "subTopic";
    public static final String CUSTOMERID = "customerId";
    public static final String CONNECTORTODEVICE = "CONNECTORTODEVICE";
    public static final String DEVICETOCONNECTOR = "DEVICETOCONNECTOR";
    public static final String ACATIONJOBRESPONSE = "actionJobResponse";
    public static final String IS_SUCCESS = "isSuccess";
    public static final String REASON = "reason";
    public static final String ACTIONNAME = "actionName";
    public static final String ACTIONJOB = "actionJob";
    public static final String GATEWAYPASSWORD = "gatewayPassword";
    public static final String REGISTRATION_FAILED = "registrationFailed";
    public static final String CONNECTOR_NAME = "connectorName";
    public static final String SECRET_PASSWORD = "secretPassword";
    /**
     * SimpleDateFormat-style pattern: two-digit month, day and year, then 24-hour hours, minutes
     * and seconds.
     */
    public static final String PATTERN_DATE_TIME = "MM/dd/yy HH:mm:ss";
    public static final String CONNECTOR_VERSION = "connectorVersion";
    public static final String DEVICE_NAME = "deviceName";
    public static final String GROUP_PATH = "groupPath";
    /**
     * Unlike most labels here, these three contain spaces and capitals, so a reader must match
     * them exactly as written.
     */
    public  static final String BULB_ON="Bulb On";
    public static final String BLUETOOTH_NAME="Bluetooth Name";
    public  static final String BRIGHTNESS="Brightness";
    public static final String NAME_CHANGE="nameChange";
    public static final String NAME_CHANGE_JOB_PAYLOAD="nameChangeJobPayload";
    public static final String NAME_CHANGE_RESPONSE="nameChangeResponse";
    public static final String JOBDETAILS="jobDetails";

    public static final String PROPERTIES = "properties";
    public static final String PROPERTY_PAYLOAD = "propertyPayload";
    public static final String INPUTS = "inputs";
    public static final String DATA = "data";
    public static final String UPDATE = "update";
    public static final String UPDATE_RESPONSE = "updateResponse";
    public static final String PROPERTYJOB = "propertyJob";
    public static final String PROPERTYJOBRESPONSE = "propertyJobResponse";

    /**
     * This is the Java cryptography algorithm name for PBKDF2 key derivation with HMAC-SHA1, in
     * the form SecretKeyFactory.getInstance accepts.
     */
    public static final String ALGO_NAME_NEW = "PBKDF2WithHmacSHA1";

    public  static final String ACTION_PAYLOAD = "actionPayload";

    public static final String DELETE_DEVICE = "DeleteDevice";
    public static final String DELETE_DEVICE_RESPONSE = "DeleteDeviceResponse";
}
