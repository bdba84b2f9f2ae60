/*
 * A mutable record of one headset's state, keyed by thingId. BTConnection fills it on each poll
 * and MQTTManager.initClient receives it.
 */
package com.zallaren.bluetoothheadsetconnector;

public class BTHeadsetModel {
    private String macAdress,bluetoothName;
    private int mediaVolumn;
    /**
     * -1 means the battery level is unknown. It stays -1 until a real reading arrives.
     */
    private int battery = -1;
    private String model;
    private String thingId;
    private boolean isConnected;
    private String name;


    public String getThingId() {
        return thingId;
    }

    public int getBattery() {
        return battery;
    }

    public int getMediaVolumn() {
        return mediaVolumn;
    }

    /**
     * thingId is the only value set at construction. The name, model, MAC and connection fields
     * stay null or false until their setters run.
     */
    public BTHeadsetModel(String thingId) {
        this.thingId = thingId;
    }


    public void setThingId(String thingId) {
        this.thingId = thingId;
    }


    /**
     * -1 is ignored, so a failed read keeps the last known level instead of erasing it.
     */
    public void setBattery(int battery) {
        if(battery!=-1)
            this.battery = battery;
    }

    public void setMediaVolumn(int mediaVolumn) {
        this.mediaVolumn = mediaVolumn;
    }



    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }
    public void setMacAdress(String macAdress) {
        this.macAdress = macAdress;
    }
    public String getMacAdress() {
        return macAdress;
    }

    public void setBluetoothName(String bluetoothName) {
        this.bluetoothName = bluetoothName;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }
}
