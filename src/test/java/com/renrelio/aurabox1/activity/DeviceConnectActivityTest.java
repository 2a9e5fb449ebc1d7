/*
 * Tests the launcher screen, DeviceConnectActivity. The tests cover scanning, first-run database
 * setup, connecting a found box, connecting at launch to a box already linked over A2DP, a failed
 * connect, and running without the location permission. launch resolves the package's launch
 * intent and builds the activity from it, so each test starts the screen the way the system would.
 * A successful connect shows as the activity finishing and starting LightActivity, with SPPService
 * and DeviceManager holding the link. Every test calls TestApp.start first.
 */
package com.renrelio.aurabox1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.TestApp;
import com.renrelio.aurabox1.bluetooth.DeviceDialogManager;
import com.renrelio.aurabox1.bluetooth.DeviceManager;
import com.renrelio.aurabox1.bluetooth.SPPService;
import com.renrelio.aurabox1.sqlite.DesiginData;
import com.renrelio.aurabox1.sqlite.DesignDao;
import com.renrelio.aurabox1.sqlite.PrepareDatabase;
import com.renrelio.aurabox1.util.PermissionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import stubs.AuraBoxDevice;

/** The launcher screen scans, connects a found box by a tap and goes home. */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectActivityTest {

    private static DeviceConnectActivity launch(Application app) {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms that the package's launch intent names this activity before building it.
        assertEquals(DeviceConnectActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(DeviceConnectActivity.class, launch).setup().get();
    }

    @Test
    public void scanTapConnectsAndGoesHome() throws Exception {
        Application app = TestApp.start();
        AuraBoxDevice box = new AuraBoxDevice(); // a new box, not paired yet
        DeviceConnectActivity activity = launch(app);

        // On first run, the search button writes the built-in gallery into a new database behind a
        // dialog. The test waits for that dialog to close before it checks the database and
        // announces devices.
        activity.findViewById(R.id.bluetooth_discover).performClick();
        // first run: the built-in gallery is written into a new database, then the dialog closes
        TestApp.waitFor(() -> !activity.getDialog().isShowing());
        assertTrue(PrepareDatabase.checkDataBase());
        // The built-in design with timestamp 1 is the one named Heart.
        DesiginData heart = DesignDao.queryBeanByTimeStamp(1);
        assertEquals("Heart", heart.getName());

        box.announce(app, BluetoothDevice.ACTION_FOUND);
        BluetoothDevice phone = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(phone).setName("Phone");
        // A device with a different name is also found, yet the adapter holds only the AuraBox
        // row.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
        ListView list = activity.findViewById(R.id.device_list);
        TestApp.waitFor(() -> list.getChildCount() == 1);
        assertEquals(1, list.getAdapter().getCount()); // only the AuraBox is listed
        TextView name = list.getChildAt(0).findViewById(R.id.item_device_list_name);
        assertEquals("AuraBox-light", name.getText().toString());

        // Tapping the row connects the box. The activity finishes once the link is up, so the wait
        // polls isFinishing.
        list.performItemClick(list.getChildAt(0), 0, 0);
        TestApp.waitFor(activity::isFinishing);
        assertEquals(SPPService.STATE_CONNECTED, SPPService.getInstance().getState());
        assertEquals(AuraBoxDevice.ADDRESS, DeviceManager.getInstance().getCurrentDevice().getAddress());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(LightActivity.class.getName(), home.getComponent().getClassName());
        Robolectric.buildActivity(LightActivity.class, home).setup(); // home sends the clock mode over SPP
        // Waits until the box has recorded mode 0, which is what the home screen sends on
        // creation.
        TestApp.waitFor(() -> box.getMode() == 0);

        DeviceConnectActivity again = launch(app); // the next start, still connected, goes straight home
        assertTrue(again.isFinishing());
        assertEquals(LightActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        box.close();
    }

    /** A found box whose name the phone no longer knows keeps its row when a nameless device is found. */
    @Test
    public void boxWithoutNameStaysListed() throws Exception {
        Application app = TestApp.start();
        AuraBoxDevice box = new AuraBoxDevice();
        DeviceConnectActivity activity = launch(app);
        activity.findViewById(R.id.bluetooth_discover).performClick();
        TestApp.waitFor(() -> !activity.getDialog().isShowing());
        box.announce(app, BluetoothDevice.ACTION_FOUND);
        ListView list = activity.findViewById(R.id.device_list);
        TestApp.waitFor(() -> list.getChildCount() == 1);

        // The name is cleared after the box's row exists, and then a device without a name is
        // found. Row 0 must still show an empty name and Not connected.
        shadowOf(box.getDevice()).setName(null);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
                ShadowBluetoothDevice.newInstance("00:11:22:33:44:66")));
        TestApp.waitFor(() -> true);
        assertEquals("", ((TextView) list.getChildAt(0).findViewById(R.id.item_device_list_name)).getText().toString());
        assertEquals("Not connected",
                ((TextView) list.getChildAt(0).findViewById(R.id.item_device_list_state)).getText().toString());
        box.close();
    }

    @Test
    public void a2dpConnectedBoxAtLaunchConnectsAndGoesHome() throws Exception {
        Application app = TestApp.start();
        AuraBoxDevice box = new AuraBoxDevice();
        // The box is paired and reported as connected over A2DP, so launching alone, with no scan
        // or tap, must connect SPP to it.
        box.pair();
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        ShadowBluetoothA2dp connected = Shadow.extract(a2dp);
        // a headset that has not told its name yet, then the box
        connected.addDevice(ShadowBluetoothDevice.newInstance("00:11:22:33:44:88"), BluetoothProfile.STATE_CONNECTED);
        connected.addDevice(box.getDevice(), BluetoothProfile.STATE_CONNECTED);
        // The adapter hands over this A2DP proxy when the activity asks for that profile.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.A2DP, a2dp);

        DeviceConnectActivity activity = launch(app);
        TestApp.waitFor(activity::isFinishing);
        assertEquals(SPPService.STATE_CONNECTED, SPPService.getInstance().getState());
        assertEquals(AuraBoxDevice.ADDRESS, DeviceManager.getInstance().getCurrentDevice().getAddress());
        box.close();
    }

    @Test
    public void failedConnectStaysOnTheScreen() throws Exception {
        Application app = TestApp.start();
        AuraBoxDevice box = new AuraBoxDevice();
        // the box drops out of reach: its link can no longer be opened
        box.getDevice().createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")).close();
        DeviceConnectActivity activity = launch(app);
        activity.findViewById(R.id.bluetooth_discover).performClick();
        box.announce(app, BluetoothDevice.ACTION_FOUND);
        TestApp.waitFor(() -> true);
        ListView list = activity.findViewById(R.id.device_list);
        // The row view is passed as null; position 0 is the announced box.
        list.performItemClick(null, 0, 0);
        // The connecting dialog is already showing right after the tap, with no wait.
        assertTrue(DeviceDialogManager.getDialog().isShowing());

        // The failure arrives asynchronously as a Connection failed toast. After it, the dialog is
        // closed, the screen stays open, and there is no current device.
        TestApp.waitFor(() -> "Connection failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(DeviceDialogManager.getDialog().isShowing());
        assertFalse(activity.isFinishing());
        assertNull(DeviceManager.getInstance().getCurrentDevice());
    }

    @Test
    public void withoutPermissionsAsksThenEntersHomeWithoutDevice() throws Exception {
        Application app = TestApp.start();
        // Denying fine location makes the permission check fail, so no scan can start.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        DeviceConnectActivity activity = launch(app);
        // the search button asks for the permissions instead of scanning
        activity.findViewById(R.id.bluetooth_discover).performClick();
        // The request carries REQUEST_CODE_PERMISSIONS, which is the code the denial below is
        // reported back with.
        assertEquals(PermissionUtils.REQUEST_CODE_PERMISSIONS,
                shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertFalse(activity.getDialog().isShowing());
        // a denial shows the hint whose OK opens the app's settings page
        activity.onRequestPermissionsResult(PermissionUtils.REQUEST_CODE_PERMISSIONS,
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> true);
        // The OK button of the denial hint starts the app's details page in the system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        // Enter home finishes the screen and starts LightActivity even though no box is connected.
        activity.findViewById(R.id.enter_home).performClick();
        assertTrue(activity.isFinishing());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(LightActivity.class.getName(), home.getComponent().getClassName());
    }
}
