/*
 * Keeps one HiveMQ MQTT 5 client per device ID in a shared concurrent map and drives its
 * lifecycle. initClient builds and synchronously connects a client with the stored broker and
 * credentials, stores it, and subscribes it to a per-device command topic and a customer broadcast
 * topic. Incoming commands go to MessageProcessor, while any broadcast disables the gateway and
 * disconnects that device. Connect and disconnect listeners update the shared connected flag and
 * the sync control, and the disconnect listener schedules a reconnect only while the device is
 * still in the map and the gateway is enabled.
 */
package com.zallaren.bluetoothheadsetconnector.mqtt;

import com.zallaren.bluetoothheadsetconnector.AppPreferences;
import com.zallaren.bluetoothheadsetconnector.BTHeadsetModel;
import com.zallaren.bluetoothheadsetconnector.MainActivity;
import com.zallaren.bluetoothheadsetconnector.Utility;
import com.hivemq.client.mqtt.MqttClientState;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import com.hivemq.client.mqtt.mqtt5.Mqtt5ClientBuilder;
import com.hivemq.client.mqtt.mqtt5.lifecycle.Mqtt5ClientConnectedContext;
import com.hivemq.client.mqtt.mqtt5.lifecycle.Mqtt5ClientDisconnectedContext;
import com.hivemq.client.util.TypeSwitch;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class MQTTManager {
    /**
     * Maps device ID to client; a device enters only after its connect call succeeds, and
     * disconnect removes it first, which is what stops automatic reconnection.
     */
    public static ConcurrentHashMap<String, Mqtt5Client> clients = new ConcurrentHashMap<>();
    /**
     * Runs command handling off the MQTT callback thread; gatewayDisableExecutor does the same for
     * broadcast-triggered disconnects, and executorService does it for outgoing publishes.
     */
    static ExecutorService executor = Executors.newFixedThreadPool(10);
    static ExecutorService gatewayDisableExecutor = Executors.newFixedThreadPool(10);
    static Logger logger = Logger.getLogger(MQTTManager.class);
    public static ExecutorService executorService = Executors.newFixedThreadPool(5);
    /**
     * One flag shared by all clients, set by whichever client connected or disconnected last.
     */
    public static boolean connected = false;

    public static void initClient(BTHeadsetModel btHeadsetModel, String deviceId) {
        try {
            // An existing client is reused without reconnecting; in either case thing data is
            // published below if that client is connected.
            if (!clients.containsKey(deviceId)) {
                String pasword = "";
                if (Utility.isNullOrEmpty(AppPreferences.secretPassword(MainActivity.context))) {
                    pasword = AppPreferences.password(MainActivity.context);
                } else {
                    pasword = AppPreferences.secretPassword(MainActivity.context);
                }
                // The identifier joins the lowercased device ID and the customer ID, e.g. device
                // AB12 for customer 7 gives ab12,7.
                Mqtt5ClientBuilder mqtt5ClientBuilder = Mqtt5Client.builder()
                        .identifier(deviceId.toLowerCase() + "," + AppPreferences.customerID(MainActivity.context))
                        .serverHost(AppPreferences.brokerUrl(MainActivity.context))
                        .serverPort(AppPreferences.brokerPort(MainActivity.context))
                        .addConnectedListener(context -> TypeSwitch.when(context)
                                .is(Mqtt5ClientConnectedContext.class, onConnected -> {
                                    connectCallback(onConnected, btHeadsetModel);
                                }))
                        .addDisconnectedListener(context -> TypeSwitch.when(context)
                                .is(Mqtt5ClientDisconnectedContext.class, onDisconnect -> {
                                    disconnectCallback(onDisconnect, deviceId);
                                }));
                Mqtt5Client client = null;
                if (Boolean.parseBoolean(AppPreferences.isSSL(MainActivity.context))) {
                    client = mqtt5ClientBuilder.sslWithDefaultConfig().build();
                } else {
                    client = mqtt5ClientBuilder.build();
                }
                // Blocks until the broker accepts or rejects; on failure the exception skips the
                // put, so the device never enters the map. cleanStart false asks the broker to
                // keep the session, and keep-alive is 20 seconds.
                client.toBlocking()
                        .connectWith()
                        .simpleAuth()
                        .username(AppPreferences.customerID(MainActivity.context))
                        .password(pasword.getBytes())
                        .applySimpleAuth()
                        .cleanStart(false)
                        .keepAlive(20)
                        .send();
                clients.put(deviceId, client);

                // Subscriptions are made only for a newly created client, after the put, because
                // subscribe looks the client up in the map.
                subscribe(deviceId);
            } else {
                logger.info("client is already connected");
            }
            if (clients.get(deviceId).getState().isConnected()) {
                ThingsUtility.prepareAndPublishThingData(btHeadsetModel);
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    private static void disconnectCallback(Mqtt5ClientDisconnectedContext onDisconnect, String deviceId) {
        try {
            connected = false;
            MainActivity.enableDisableSyncNow();
            // A device removed by disconnect, or a gateway disabled by a broadcast, gets no
            // reconnect, leaving the client closed.
            if (clients.containsKey(deviceId)) {
                if (AppPreferences.isGatewayEnabled(MainActivity.context)) {
                    // Credentials are reread from preferences here, preferring the secret
                    // password, so a changed password is used; the reconnect is scheduled one
                    // second later.
                    onDisconnect.getReconnector()
                            .connectWith()
                            .simpleAuth()
                            .username(AppPreferences.customerID(MainActivity.context))
                            .password((Utility.isNullOrEmpty(AppPreferences.secretPassword(MainActivity.context)) ? AppPreferences.password(MainActivity.context) : AppPreferences.secretPassword(MainActivity.context)).getBytes())
                            .applySimpleAuth()
                            .keepAlive(20)
                            .applyConnect()
                            .reconnect(true)
                            .delay(1, TimeUnit.SECONDS);
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    private static void connectCallback(Mqtt5ClientConnectedContext contextOnConnected, BTHeadsetModel btHeadsetModel) {
        try {
            connected = true;
            // A successful connection or reconnection re-enables the gateway and republishes the
            // device's thing data.
            AppPreferences.isGatewayEnabled(MainActivity.context, true);
            MainActivity.enableDisableSyncNow();
            ThingsUtility.prepareAndPublishThingData(btHeadsetModel);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    private static void subscribe(String thingId) {
        try {
            clients.get(thingId).toAsync().
                    subscribeWith()
                    .topicFilter("CONNECTORTODEVICE/" + thingId + "/" + AppPreferences.customerID(MainActivity.context))
                    .callback(publish -> {
                        String data = new String(publish.getPayloadAsBytes(), StandardCharsets.UTF_8);
                        executor.submit(() -> {
                            MessageProcessor.processMessage(data, thingId);
                        });
                    }).send();
            clients.get(thingId).toAsync().
                    subscribeWith()
                    .topicFilter("broadcast/" + AppPreferences.customerID(MainActivity.context))
                    .callback(publish -> {
                        String data = new String(publish.getPayloadAsBytes(), StandardCharsets.UTF_8);
                        gatewayDisableExecutor.submit(() -> {
                            AppPreferences.isGatewayEnabled(MainActivity.context, false);
                            disconnect(thingId);
                        });
                    }).send();
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * synchronized covers only the hand-off to the pool; the send runs later on one of five
     * threads and is silently dropped if, at that moment, the device has left the map or is not
     * CONNECTED. All devices publish to the single DEVICETOCONNECTOR topic.
     */
    synchronized public static void publish(String deviceId, String data) {
        try {
            executorService.submit(() -> {
                if (clients != null && clients.containsKey(deviceId)) {
                    if (clients.get(deviceId).getState() == MqttClientState.CONNECTED) {
                        logger.info("Publishing data: " + data);
                        clients.get(deviceId).toBlocking()
                                .publishWith()
                                .topic("DEVICETOCONNECTOR")
                                .payload(data.getBytes())
                                .send();
                    }
                }

            });
        } catch (Exception e) {
            logger.error(e);
        }
    }

    public static void disconnect(String deviceId) {
        try {
            if (clients != null && clients.containsKey(deviceId)) {
                Mqtt5Client client = clients.get(deviceId);
                // Removing the entry before the blocking disconnect makes the disconnect listener
                // find no entry and skip reconnection.
                clients.remove(deviceId);
                client.toBlocking().disconnect();
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    public static void disconnect() {
        try {
            if (clients != null) {
                // The concurrent map's key set tolerates removal during iteration, so each device
                // is disconnected in turn without ConcurrentModificationException.
                for (String deviceId : clients.keySet())
                    disconnect(deviceId);
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

}
