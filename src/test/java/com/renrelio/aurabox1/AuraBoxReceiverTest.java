package com.renrelio.aurabox1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.renrelio.aurabox1.activity.DeviceConnectActivity;
import com.renrelio.aurabox1.bluetooth.DeviceManager;
import com.renrelio.aurabox1.bluetooth.SPPService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import stubs.AuraBoxDevice;

/** The manifest receiver starts SPP in the background and confirms a box's pairing. */
@RunWith(RobolectricTestRunner.class)
public class AuraBoxReceiverTest {

    /**
     * setup takes the launcher through create, start and resume, so the app counts as running.
     */
    private static DeviceConnectActivity openApp() {
        return Robolectric.buildActivity(DeviceConnectActivity.class).setup().get();
    }

    private static void a2dp(Application app, BluetoothDevice device, int state) {
        Intent intent = new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(BluetoothProfile.EXTRA_STATE, state);
        app.sendBroadcast(intent);
        // The condition is true at once, so the loop is skipped and only the closing idle runs:
        // the receiver handles the broadcast before the caller asserts.
        TestApp.waitFor(() -> true);
    }

    /** A device in reach that is not the box stand-in (which alone reads the shared link). */
    private static BluetoothDevice device(String name, String address) {
        // The address alone tells devices apart here; a null name stands for a device whose name
        // is not known yet.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
        return device;
    }

    private static void announce(Application app, BluetoothDevice device, String action) {
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** Whether the app passed the system's news on to its own screens under that action. */
    private static boolean relayed(Application app, String action) {
        // The shadow records every broadcast, the test's own too, but those use the system's
        // actions, so only the app's relays carry these action names.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    private static Boolean confirmation(BluetoothDevice device) {
        // Null means no confirmation was ever set on that device, which is what the phone's check
        // relies on.
        return ((ShadowBluetoothDevice) Shadow.extract(device)).getPairingConfirmation();
    }

    @Test
    public void foundPairedBoxConnects() throws Exception {
        Application app = TestApp.start();
        DeviceConnectActivity launcher = openApp();
        // Its name looks like a box's, yet it is never paired, so it may only be listed.
        BluetoothDevice stranger = device("AuraBox-light", "00:11:22:33:44:77");
        AuraBoxDevice box = new AuraBoxDevice();
        box.pair();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        // Waiting for the relay makes sure discovery has started before any device is announced.
        TestApp.waitFor(() -> relayed(app, "com.renrelio.aurabox.activity.DeviceConnectActivity.DISCOVERY.STARTED"));

        announce(app, stranger, BluetoothDevice.ACTION_FOUND); // in range, never paired: only listed
        // One entry in the discovery list shows the stranger was recorded.
        TestApp.waitFor(() -> DeviceManager.getInstance().getDiscoveryDevices().size() == 1);
        assertNull(SPPService.getInstance().getDevice()); // connect() would have set it at once

        box.announce(app, BluetoothDevice.ACTION_FOUND);
        // Finding the paired box is what starts the connection; the test waits until SPP reports
        // connected.
        TestApp.waitFor(() -> SPPService.getInstance().getState() == SPPService.STATE_CONNECTED);
        assertEquals(AuraBoxDevice.ADDRESS, DeviceManager.getInstance().getCurrentDevice().getAddress());
        // Once connected, the launcher finishes, which the test waits for.
        TestApp.waitFor(launcher::isFinishing); // the launcher goes home
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        TestApp.waitFor(() -> relayed(app, "com.renrelio.aurabox.activity.DeviceConnectActivity.DISCOVERY.FINISHED"));
        box.close();
    }

    @Test
    public void a2dpConnectionStartsSppOnlyForABoxWhileTheAppRunsAndPairingIsConfirmed() throws Exception {
        Application app = TestApp.start();
        AuraBoxDevice box = new AuraBoxDevice();
        box.pair();
        // With the app quit, an A2DP connection must not start SPP.
        AuroBoxApplication.getInstance().quitApplication(); // the app is not running
        a2dp(app, box.getDevice(), BluetoothProfile.STATE_CONNECTED);
        assertNull(SPPService.getInstance().getDevice()); // connect() would have set it at once
        // pairing requests are answered even then: a box's is confirmed, another device's left alone
        BluetoothDevice phone = device("Phone", "00:11:22:33:44:66");
        box.announce(app, BluetoothDevice.ACTION_PAIRING_REQUEST);
        announce(app, phone, BluetoothDevice.ACTION_PAIRING_REQUEST);
        // One idle lets both pairing requests be handled before their results are read.
        TestApp.waitFor(() -> true);
        assertEquals(Boolean.TRUE, confirmation(box.getDevice()));
        // Only the box gets a confirmation; the phone's stays unset.
        assertNull(confirmation(phone));

        openApp();
        // With the app open again, these three must still not connect: a phone, a device with no
        // name and the box still in CONNECTING.
        a2dp(app, phone, BluetoothProfile.STATE_CONNECTED);
        a2dp(app, device(null, "00:11:22:33:44:88"), BluetoothProfile.STATE_CONNECTED); // name not known yet
        a2dp(app, box.getDevice(), BluetoothProfile.STATE_CONNECTING);
        assertNull(SPPService.getInstance().getDevice());

        // Only the box reaching CONNECTED starts SPP, and its address is the one SPP holds.
        a2dp(app, box.getDevice(), BluetoothProfile.STATE_CONNECTED);
        TestApp.waitFor(() -> SPPService.getInstance().getState() == SPPService.STATE_CONNECTED);
        assertEquals(AuraBoxDevice.ADDRESS, SPPService.getInstance().getDevice().getAddress());
        box.close();
    }

    @Test
    public void aclConnectionOfABoxStartsSpp() throws Exception {
        Application app = TestApp.start();
        AuraBoxDevice box = new AuraBoxDevice();
        box.pair();
        openApp();
        // An ACL link from a device with no name yet starts nothing.
        announce(app, device(null, "00:11:22:33:44:88"), BluetoothDevice.ACTION_ACL_CONNECTED); // name not known yet
        TestApp.waitFor(() -> true);
        assertNull(SPPService.getInstance().getDevice());
        // The box's own ACL link is enough to connect, without A2DP or discovery.
        box.announce(app, BluetoothDevice.ACTION_ACL_CONNECTED);
        TestApp.waitFor(() -> SPPService.getInstance().getState() == SPPService.STATE_CONNECTED);
        assertEquals(AuraBoxDevice.ADDRESS, DeviceManager.getInstance().getCurrentDevice().getAddress());
        box.close();
    }
}
