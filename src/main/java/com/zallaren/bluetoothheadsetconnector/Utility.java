/*
 * Collects static helpers shared across the app: blank-string checks, device time and time-zone
 * text, a JSON POST over HttpURLConnection, Base64 and SHA-512 encoding, display-name lookup from
 * stored preferences, and AES encryption used to hide log text. At class load the cipher key and
 * IV are derived from the package name, and the salt from a fixed byte array. encrypt relies on
 * all three, and logInfo and logError pass every message through encrypt before writing it. Most
 * methods catch their own exceptions, log them, and return null, an empty string or the input
 * instead of throwing.
 */
package com.zallaren.bluetoothheadsetconnector;

import android.content.Context;
import android.icu.text.SimpleDateFormat;
import android.icu.util.TimeZone;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.spec.KeySpec;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class Utility {
    /**
     * Declared before the key fields so it is already set when their initializers call helpers
     * whose catch blocks log through it, since static fields initialize in textual order.
     */
    static Logger logger = Logger.getLogger(Utility.class);
    private static final String TAG = "CamLock";
    public static final String ALGO_NAME_NEW = "PBKDF2WithHmacSHA1";
    public static final int KEY_LENGTH = 256;
    public static final int COUNT = 20;

    /**
     * Base64 encoding then decoding round-trips the derived key string, so this ends up holding
     * its UTF-8 bytes; for the 16-character package-derived key that is 16 bytes.
     */
    static byte[] CYPHER_KEY = fromBase64StringToBinary(toBase64String(Utility.getKeyFromPackageName()));
    /**
     * The same key with every 'c' changed to 't' serves as the CBC IV; AES needs exactly 16 IV
     * bytes, which a 16-character key supplies.
     */
    static byte[] CYPHER_VECTOR = fromBase64StringToBinary(toBase64String(Utility.getKeyFromPackageName().replaceAll("c", "t")));

    /**
     * processKey shifts each byte down by 2, so the stored salt differs from the literal
     * characters written here.
     */
    public static final byte[] SALT = processKey(new byte[]{'S','A','L','T','_','P','H','1'});

    /**
     * True for null, "" and whitespace-only text such as "   ".
     */
    public static boolean isNullOrEmpty(String strValue) {
        return (strValue == null || strValue.equals("") || strValue.trim().length() == 0);
    }

    /**
     * Removes every double quote, so a JSON string reply wrapped in quotes comes back bare; a null
     * response throws inside the try and yields null.
     */
    public static String formatBrokerIPResponse(String response) {
        try{
            return response.replaceAll("\"", "");
        }
        catch (Exception e){
            logError(logger,e);
        }
        return null;
    }


    /**
     * Builds the zone ID followed by its short name, choosing the daylight or standard name by
     * whether the current instant is in daylight time, e.g. "America/New_York (EDT) " with a
     * trailing space; null if anything fails.
     */
    public static String getTimeZone() {
        String timeZone = null;
        try {
            TimeZone tz = TimeZone.getDefault();
            timeZone = tz.getID() + " (" + tz.getDisplayName(tz.inDaylightTime(new Date()), TimeZone.SHORT) + ") ";
        } catch (Exception e) {
            logError(logger,e);
        }
        return timeZone;
    }

    /**
     * Formats the current moment as two-digit month/day/year and 24-hour time, or returns null on
     * failure.
     */
    public static String getDeviceTime() {
        try {
            Date today = new Date();
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
            return format.format(today);
        } catch (Exception e) {
            logError(logger,e);
        }
        return null;
    }

    /**
     * Sends body as a JSON POST and returns the response body text, or null on an unaccepted
     * status code or any exception.
     */
    public static String postAPI(String strUrl, JSONObject body) {
        try {
            URL url = new URL(strUrl);

            HttpURLConnection http = (HttpURLConnection) url.openConnection();

            http.setRequestMethod("POST");
            http.setDoOutput(true);

            http.setRequestProperty("Content-Type", "application/json");
            http.setRequestProperty("Accept", "application/json, text/plain, /");
            OutputStream os = new BufferedOutputStream(http.getOutputStream());

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(body.toString());
            writer.flush();
            writer.close();
            os.close();
            http.connect();
            int res = http.getResponseCode();
            // Integer division accepts codes 200 to 399: 204/200 and 302/200 are both 1, while
            // 404/200 is 2 and 199/200 is 0.
            if (res / 200 == 1) {
                BufferedReader br = new BufferedReader(new InputStreamReader(http.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String output;
                // readLine drops line breaks, so a multi-line body comes back joined into one
                // line.
                while ((output = br.readLine()) != null) {
                    sb.append(output);
                }
                br.close();
                return sb.toString();
            } else {
                logInfo(logger,"api failed "+http.getResponseCode());
            }
        } catch (Exception e) {
            logError(logger,e);
        }
        return null;
    }

    /**
     * Base64.DEFAULT wraps output into lines, so newlines are removed to give one unbroken string;
     * a null val or encoding failure returns "".
     */
    public static String getBase64(String val) {
        String coded = "";
        try {
            byte[] data = val.getBytes("UTF-8");
            coded = Base64.encodeToString(data, Base64.DEFAULT).replace("\n", "");
        } catch (Exception e) {
            logError(logger,e);
        }
        return coded;
    }

    public static String getSHA512(String val) {
        String sha512Coded = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            // getBytes uses the platform default charset here, unlike getBase64, which forces
            // UTF-8.
            byte[] hash = md.digest(val.getBytes());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < hash.length; i++) {
                // Adding 0x100 forces three hex digits so dropping the first keeps any leading
                // zero: byte 0x0a gives 266, "10a", then "0a". The 64 digest bytes become 128
                // lowercase hex characters.
                sb.append(Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1));
            }
            sha512Coded = new String(sb);
        } catch (Exception e) {
            logError(logger,e);
        }
        return sha512Coded;
    }


    /**
     * True only when the server URL, customer ID and password preferences are all non-blank; false
     * if any is blank or reading them throws.
     */
    public static boolean haveAllDetails(Context context) {
        boolean haveAllDetails = false;
        try {
            if (!Utility.isNullOrEmpty(AppPreferences.url(context))
                    && !Utility.isNullOrEmpty(AppPreferences.customerID(context))
                    && !Utility.isNullOrEmpty(AppPreferences.password(context))
            ) {
                haveAllDetails = true;
            }
        } catch (Exception e) {
            logError(logger,e);
        }
        return haveAllDetails;
    }


    /**
     * Looks up a name for BTConnection.currentDevice first in the console name map, then in the
     * regular name map, falling back to "Device Name" when there is no current device, no entry,
     * or an exception.
     */
    public static String getDisplayName() {
        String disPlayName = "Device Name";
        try {
            if (Utility.isNullOrEmpty(BTConnection.currentDevice))
                return disPlayName;
            JSONObject thingnamesConsole = AppPreferences.thingNamesConsole(ServerService.serverContext);
            if (thingnamesConsole.has(BTConnection.currentDevice)) {
                disPlayName = thingnamesConsole.getString(BTConnection.currentDevice);
            } else {
                JSONObject thingnames = AppPreferences.thingNames(MainActivity.context);
                if (thingnames.has(BTConnection.currentDevice)) {
                    disPlayName = thingnames.getString(BTConnection.currentDevice);
                }
            } }catch (Exception e){
            logError(logger, e);
        }
        return disPlayName;
    }



    /**
     * Subtracts 2 from each byte in place and returns the same array, so the caller's array is
     * changed; bytes wrap on underflow, e.g. 1 becomes -1.
     */
    public static byte[] processKey(byte[] keyBytes) {
        try {
            for (int i = 0; i < keyBytes.length; i++) {
                keyBytes[i] -= 2;
            }
        } catch (Exception e) {
            logger.error(e);
        }
        return keyBytes;
    }


    /**
     * Derives a 256-bit AES key with PBKDF2-HMAC-SHA1 over the package-derived key string, SALT
     * and 20 iterations, then encrypts with AES/CBC/PKCS5Padding under the fixed IV, so equal
     * inputs give equal output. Blank input or any failure returns plainText unchanged.
     */
    public static String encrypt(String plainText) {
        try{
            if(!isNullOrEmpty(plainText)){
                SecretKeyFactory factory = SecretKeyFactory.getInstance(Utility.ALGO_NAME_NEW);
                KeySpec spec = new PBEKeySpec(Utility.bytesToString(Utility.CYPHER_KEY).toCharArray(),
                        Utility.SALT, Utility.COUNT, Utility.KEY_LENGTH);
                SecretKey secretKey = factory.generateSecret(spec);

                SecretKeySpec secret = new SecretKeySpec(secretKey.getEncoded(), "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(Utility.CYPHER_VECTOR));
                // plainText.getBytes uses the default charset, and toBase64String uses
                // Base64.DEFAULT, so long results contain line breaks.
                return Utility.toBase64String(cipher.doFinal(plainText.getBytes()));
            }
        }catch(Exception ex){
            logger.error(ex);
        }
        return plainText;
    }

    /**
     * Returns null for null or zero-length arrays rather than an empty string.
     */
    public static String toBase64String(byte[] stringBytes) {
        try{
            if(stringBytes != null && stringBytes.length > 0){
                return Base64.encodeToString(stringBytes,Base64.DEFAULT);
            }
        }catch(Exception ex){
            logger.error(ex);
        }
        return null;
    }

    /**
     * Encodes the UTF-8 bytes of the text; null, empty or whitespace-only text returns null.
     */
    public static String toBase64String(String stringBytes) {
        try{
            if(!isNullOrEmpty(stringBytes)){
                return Base64.encodeToString(Utility.stringToBytes(stringBytes),Base64.DEFAULT);
            }
        }catch(Exception ex){
            logger.error(ex);
        }
        return null;
    }

    /**
     * Decodes as UTF-8, falling back to the platform charset only if UTF-8 is reported
     * unsupported; null or empty input gives null.
     */
    public static String bytesToString(byte[] bytes) {
        if(bytes != null && bytes.length > 0){
            try{
                return new String(bytes,"UTF-8");
            }catch(UnsupportedEncodingException uex){
                return new String(bytes);
            }
        }
        return null;
    }

    /**
     * Joins the first two package segments, strips digits, and repeats the text until it reaches
     * 16 characters.
     */
    public static String getKeyFromPackageName(){
        String key = null;
        // The package name is read at run time, so moving the class to another package changes the
        // key, the IV and thus every encrypted log line.
        String packagename = new Utility().getClass().getPackage().getName();
        try{
            String[] items = packagename.split("\\."); // returns com gears42 <packagename>
            key = items[0] + items[1];
            key = key.replaceAll("[0-9]","");
            // Each pass doubles the string and cuts it to 16 characters, so an 11-character key
            // becomes 22 and then 16 after one pass.
            while(key.length() < 16){
                key += key;
                key = key.substring(0,16);
            }
        }catch(Exception ex){
            logger.error(ex);
        }
        return key;
    }

    /**
     * Reverse of toBase64String(String): blank input or a decoding failure returns null.
     */
    public static byte[] fromBase64StringToBinary(String stringToDecrypt) {
        try{
            if(!isNullOrEmpty(stringToDecrypt)){
                return Base64.decode(Utility.stringToBytes(stringToDecrypt),Base64.DEFAULT);
            }
        }catch(Exception ex){
            logger.error(ex);
        }
        return null;
    }

    /**
     * Unlike bytesToString, whitespace-only text also returns null because isNullOrEmpty trims.
     */
    public static byte[] stringToBytes(String string) {
        if(!isNullOrEmpty(string)){
            try{
                return string.getBytes("UTF-8");
            }catch(UnsupportedEncodingException uex){
                return string.getBytes();
            }
        }
        return null;
    }

    /**
     * Logs at info level only after encrypting, so the log holds Base64 ciphertext; if encryption
     * fails, encrypt hands back the message as is.
     */
    public static void logInfo(Logger logger,String logMessage){
        try{
            logger.info(Utility.encrypt(logMessage));
        }catch(Exception ex){
            logger.error(ex);
        }
    }

    /**
     * Captures the full stack trace as text and logs it encrypted, so reading it requires the same
     * key, salt and IV.
     */
    public static void logError(Logger logger,Throwable th){
        try{
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            th.printStackTrace(pw);
            String sStackTrace = sw.toString(); // stack trace as a string, details of line that has caused exception
            logger.error(Utility.encrypt(sStackTrace));
        }catch(Exception ex){
            logger.error(ex);
        }
    }
}
