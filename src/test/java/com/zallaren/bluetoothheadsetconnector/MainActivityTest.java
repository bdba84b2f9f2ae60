package com.zallaren.bluetoothheadsetconnector;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void mainScreenShowsVersionStatusAndDeviceName() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Version 1.0.4", MainActivity.version.getText().toString());
        assertEquals("• Not Enrolled", MainActivity.status.getText().toString());
        assertEquals("Device Name", MainActivity.deviceName.getText().toString());
    }
}
