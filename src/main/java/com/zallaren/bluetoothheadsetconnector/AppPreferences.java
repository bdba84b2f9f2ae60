/*
 * Stores app settings in an EncryptedSharedPreferences file, whose keys are encrypted with
 * AES256-SIV and whose values with AES256-GCM under an AES256-GCM master key. init must run first,
 * because every helper uses the static prefs field. If init fails, prefs stays null: every getter
 * then falls back to its default through the caught exception, and every setter only logs. Each
 * setting is a pair of overloaded static methods, where the one-argument form reads and the
 * two-argument form writes, through private typed helpers that commit synchronously. Two name maps
 * are kept as JSON text.
 */
package com.zallaren.bluetoothheadsetconnector;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.util.Set;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class AppPreferences {
    static Logger logger = Logger.getLogger(AppPreferences.class);

    static SharedPreferences prefs;
    static MasterKey key;


    /**
     * The application context is used for both the key and the store, because the static prefs
     * field outlives any Activity that calls this.
     */
    public static void init(Context context) {
        try {
            key = new MasterKey.Builder(context.getApplicationContext())
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            prefs = EncryptedSharedPreferences.create(context.getApplicationContext(),
                    AppConst.PREFERENCENAME,
                    key,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

        } catch (Exception e) {
            Utility.logError(logger, e);
        }
    }

    /**
     * Returns defVal when prefs is null, and also when the key holds a value of another type and
     * the read throws.
     */
    private static boolean getBoolean(Context context, String key, boolean defVal) {
        try {
            return prefs.getBoolean(key, defVal);
        } catch (Exception e) {
            Utility.logError(logger, e);
            return defVal;
        }
    }

    /**
     * commit writes on the calling thread before it returns, unlike apply, so a following read
     * sees the value.
     */
    private static void setBoolean(Context context, String key, boolean value) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            editor.commit();
        } catch (Exception e) {
            Utility.logError(logger, e);
        }
    }


    private static String getString(Context context, String key, String defVal) {
        try {
            return prefs.getString(key, defVal);
        } catch (Exception e) {
            Utility.logError(logger, e);
            return defVal;
        }
    }

    private static void setString(Context context, String key, String value) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.commit();
        } catch (Exception e) {
            Utility.logError(logger, e);
        }
    }

    private static int getInt(Context context, String key, int defVal) {
        try {
            return prefs.getInt(key, defVal);
        } catch (Exception e) {
            Utility.logError(logger, e);
            return defVal;
        }
    }

    private static void setInt(Context context, String key, int value) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.commit();
        } catch (Exception e) {
            Utility.logError(logger, e);
        }
    }

    private static void setList(Context context, String key, Set<String> value) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet(key, value);
            editor.commit();
        } catch (Exception e) {
            Utility.logError(logger, e);
        }
    }

    /**
     * On failure the caller's default set comes back unchanged. A successful read returns whatever
     * the store holds.
     */
    private static Set<String> getList(Context context, String key, Set<String> deletedDevices) {
        try {
            return prefs.getStringSet(key, deletedDevices);
        } catch (Exception e) {
            Utility.logError(logger, e);
        }
        return deletedDevices;
    }


    private static final String PREF_CUSTOMER_ID = "customerID";

    /**
     * This read and the other String reads default to null, so callers must handle a missing
     * value.
     */
    public static String customerID(Context context) {
        return getString(context, PREF_CUSTOMER_ID, null);
    }

    public static void customerID(Context context, String id) {
        setString(context, PREF_CUSTOMER_ID, id);
    }

    private static final String PREF_PASSWORD = "password";

    public static String password(Context context) {
        return getString(context, PREF_PASSWORD, null);
    }

    public static void password(Context context, String key) {
        setString(context, PREF_PASSWORD, key);
    }

    private static final String PREF_SECRET_PASSWORD = "secretPassword";

    public static String secretPassword(Context context) {
        return getString(context, PREF_SECRET_PASSWORD, null);
    }

    public static void secretPassword(Context context, String secretPassword) {
        setString(context, PREF_SECRET_PASSWORD, secretPassword);
    }

    private static final String PREF_URL = "url";

    public static String url(Context context) {
        return getString(context, PREF_URL, null);
    }

    public static void url(Context context, String key) {
        setString(context, PREF_URL, key);
    }

    private static final String PREF_IS_SSL = "isSSL";

    /**
     * The SSL flag is kept as a String rather than a boolean, and null means it was never set.
     */
    public static String isSSL(Context context) {
        return getString(context, PREF_IS_SSL, null);
    }

    public static void isSSL(Context context, String key) {
        setString(context, PREF_IS_SSL, key);
    }

    private static final String PREF_IS_LOGIN_DONE = "islogindone";

    public static void isLoginDone(Context context, boolean value) {
        setBoolean(context, PREF_IS_LOGIN_DONE, value);
    }

    public static boolean isLoginDone(Context context) {
        return getBoolean(context, PREF_IS_LOGIN_DONE, false);
    }

    private static final String PREF_BROKER_URL = "brokerUrl";

    public static String brokerUrl(Context context) {
        return getString(context, PREF_BROKER_URL, null);
    }

    public static void brokerUrl(Context context, String brokerurl) {
        setString(context, PREF_BROKER_URL, brokerurl);
    }

    private static final String PREF_BROKER_PORT = "brokerPort";

    public static int brokerPort(Context context) {
        // With nothing stored, the default is AppConst.DEFAULT_BROKERPORT, which is 1883.
        return getInt(context, PREF_BROKER_PORT, AppConst.DEFAULT_BROKERPORT);
    }

    public static void brokerPort(Context context, int brokerPort) {
        setInt(context, PREF_BROKER_PORT, brokerPort);
    }

    private static final String PREF_GATEWAY_ENABLED = "isGatewayEnabled";

    public static boolean isGatewayEnabled(Context context) {
        // This flag alone defaults to true. The other boolean settings default to false.
        return getBoolean(context, PREF_GATEWAY_ENABLED, true);
    }

    public static void isGatewayEnabled(Context context, boolean isGatewayEnabled) {
        setBoolean(context, PREF_GATEWAY_ENABLED, isGatewayEnabled);
    }

    private static final String PREF_IS_CONNECTED = "isConnected";

    public static boolean isConnected(Context context) {
        return getBoolean(context, PREF_IS_CONNECTED, false);
    }

    public static void isConnected(Context context, boolean isConnected) {
        setBoolean(context, PREF_IS_CONNECTED, isConnected);
    }

    private static final String PREF_IS_LICENSE_EXCEEDED = "isLicenseExceeded";

    public static boolean isLicenseExceeded(Context context) {
        return getBoolean(context, PREF_IS_LICENSE_EXCEEDED, false);
    }

    public static void setLicenseExceeded(Context context, boolean isLicenseExceeded) {
        setBoolean(context, PREF_IS_LICENSE_EXCEEDED, isLicenseExceeded);
    }

    private static final String PREF_THING_NAMES = "thingNames";

    /**
     * Missing, empty or unparseable text all yield a new empty JSONObject, so callers can call has
     * and put without null checks.
     */
    public static JSONObject thingNames(Context context) {
        try {
            String thingsNamesStr = getString(context, PREF_THING_NAMES, null);
            // Text that Utility.isNullOrEmpty rejects skips parsing and falls through to the empty
            // object.
            if (!Utility.isNullOrEmpty(thingsNamesStr))
                return new JSONObject(thingsNamesStr);
        } catch (Exception e) {
            Utility.logError(logger, e);
        }
        return new JSONObject();
    }

    /**
     * A null map throws on toString, and the catch only logs it, so nothing is written.
     */
    public static void thingNames(Context context, JSONObject thingNames) {
        try {
            setString(context, PREF_THING_NAMES, thingNames.toString());
        } catch (Exception e) {
            Utility.logError(logger, e);
        }
    }

    private static final String PREF_THING_NAMES_CONSOLE = "thingNamesConsole";

    /**
     * Second name map. BTConnection prefers an entry here over the generated "BT " name when it
     * fills thingNames.
     */
    public static JSONObject thingNamesConsole(Context context) {
        try {
            String thingsNamesStr = getString(context, PREF_THING_NAMES_CONSOLE, null);
            if (!Utility.isNullOrEmpty(thingsNamesStr))
                return new JSONObject(thingsNamesStr);
        } catch (Exception e) {
            Utility.logError(logger, e);
        }
        return new JSONObject();
    }

    public static void thingNamesConsole(Context context, JSONObject thingNames) {
        try {
            setString(context, PREF_THING_NAMES_CONSOLE, thingNames.toString());
        } catch (Exception e) {
            Utility.logError(logger, e);
        }
    }

    private static final String PREF_IS_ENROLLED = "isEnrolled";

    public static boolean isEnrolled(Context context) {
        return getBoolean(context, PREF_IS_ENROLLED, false);
    }

    public static void isEnrolled(Context context, boolean isEnrolled) {
        setBoolean(context, PREF_IS_ENROLLED, isEnrolled);
    }

    private static final String PREF_HAVE_PERMISSION = "havePermissions";

    public static boolean havePermissions(Context context) {
        return getBoolean(context, PREF_HAVE_PERMISSION, false);
    }

    public static void havePermissions(Context context, boolean havePermissions) {
        setBoolean(context, PREF_HAVE_PERMISSION, havePermissions);
    }

}
