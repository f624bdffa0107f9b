/*
 * Tests SDK creation through the Unity manager: device registration on first run, the stored
 * device id reused on the next start, and creation without a network. Creation status goes from 1
 * to 3 in both the online and offline tests, but only online does it create a recorder and start
 * recording.
 */
package com.zenravex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;

import app.metrics.TestHost;

import com.zenravex.unity.ZenraVexManagement;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class ZenraVexTest {
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost(5, 60, 60, "E");
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void registersDeviceWithItsVulkanGpuStoresItsIdAndNextStartSendsIt() throws Exception {
        // 51200 free blocks of 4096 bytes: 200 MB of storage.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 51200);
        new ZenraVexManagement(host.activity, "dev1", "proj1", true, false, "https://policy.example/privacy");

        JSONObject register = host.server.received("/device/register").get(0).json();
        assertEquals("dev1", register.getString("developer"));
        assertEquals("unity", register.getString("sdk"));
        // The gpu field must hold the native Vulkan vendor query's result, and the test requires
        // that result to differ from Build.HARDWARE.
        String gpu = NativeGpuInfo.getVulkanGpuVendor();
        assertNotNull(gpu);
        assertEquals(gpu, register.getString("gpu"));
        assertNotEquals(Build.HARDWARE, gpu);
        assertEquals(200, register.getInt("storageFreeMB"));
        // The device id is kept under AVClearViewDeviceId in the activity's private preferences
        // and must be one the server has registered.
        String deviceId = host.activity.getPreferences(Context.MODE_PRIVATE).getString("AVClearViewDeviceId", "");
        assertTrue(host.server.devices.contains(deviceId));
        assertEquals(3, ZenraVex.creationStatus);
        assertTrue(ZenraVex.instance.recorder.recording);

        // The game's next start, in a new process.
        ZenraVex.instance.recorder.abortRecording();
        // Clearing the instance and status acts like a new process while the preferences remain,
        // so creation finds the stored id and sends session/start instead of registering again.
        ZenraVex.instance = null;
        ZenraVex.creationStatus = 1;
        new ZenraVexManagement(host.activity, "dev1", "proj1", true, false, "https://policy.example/privacy");

        // Still one register request across both starts.
        assertEquals(1, host.server.received("/device/register").size());
        JSONObject start = host.server.received("/device/session/start").get(0).json();
        assertEquals(deviceId, start.getString("device"));
        assertEquals(200, start.getInt("storageFreeMB"));
        assertTrue(ZenraVex.instance.recorder.recording);
    }

    @Test
    public void offlineCreateOnlyMarksCreationDone() {
        ConnectivityManager cm = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without Wi-Fi or cellular transport, creation sends no request and leaves the recorder
        // null, yet still sets status 3.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());

        new ZenraVexManagement(host.activity, "dev1", "proj1", true, false, "https://policy.example/privacy");

        assertEquals(3, ZenraVex.creationStatus);
        assertNull(ZenraVex.instance.recorder);
        assertTrue(host.server.received(null).isEmpty());
    }
}
