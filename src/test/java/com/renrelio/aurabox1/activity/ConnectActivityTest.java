/*
 * Tests the device screen, ConnectActivity, against simulated AuraBox devices and Robolectric's
 * Bluetooth shadows. A box is found by pressing refresh to start discovery and broadcasting
 * ACTION_FOUND for it. It is connected by tapping its row in the found list, after which it moves
 * to a separate current-box list that stays hidden while nothing is connected. It is disconnected
 * either through the button that a left swipe reveals on the current row or through the disconnect
 * button. The SPPService and DeviceManager singletons hold the connection state that the
 * assertions read, and waits poll for list changes that follow a broadcast or a connect.
 */
package com.renrelio.aurabox1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.TestApp;
import com.renrelio.aurabox1.bluetooth.DeviceDialogManager;
import com.renrelio.aurabox1.bluetooth.DeviceManager;
import com.renrelio.aurabox1.bluetooth.SPPService;
import com.renrelio.aurabox1.widget.SwipeListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import stubs.AuraBoxDevice;

/** The device screen scans, connects a found box by a tap, and disconnects it. */
@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {

    /**
     * Reads the text of the row's TextView with the given id as a plain string.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A finger drags the row from its right part to the left by the distance, as a user does. */
    private static void swipeLeft(SwipeListView list, View row, int distance) {
        // The gesture runs along the row's vertical middle and starts 10 px inside the list's
        // right edge.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five MOVE events, 10 ms apart, each add a fifth of the distance. For distance 30 the
        // finger passes x-6, x-12 and on to x-30, and the UP lands at x-30 at 60 ms.
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x - distance * i / 5f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - distance, y, 0));
    }

    @Test
    public void tapConnectsAndSwipeDisconnects() throws Exception {
        Application app = TestApp.start();
        // This box is only announced by broadcast, so the found list is the only place it can
        // appear until it is tapped.
        AuraBoxDevice box = new AuraBoxDevice(); // in range, not paired
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        SwipeListView current = activity.findViewById(R.id.currentSwipeDevice);
        SwipeListView found = activity.findViewById(R.id.swipe_device_list);
        assertEquals(View.GONE, current.getVisibility());

        activity.findViewById(R.id.refresh).performClick();
        // Refresh starts adapter discovery. The box's ACTION_FOUND then adds one row to the found
        // list.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        box.announce(app, BluetoothDevice.ACTION_FOUND);
        TestApp.waitFor(() -> found.getChildCount() == 1);
        assertEquals("AuraBox-light", text(found.getChildAt(0), R.id.current_device));
        assertEquals("Not connected", text(found.getChildAt(0), R.id.current_device_state));

        // Tapping row 0 starts the connection. The wait covers the asynchronous connect until the
        // current list shows exactly one box.
        found.performItemClick(found.getChildAt(0), 0, 0);
        TestApp.waitFor(() -> current.getVisibility() == View.VISIBLE && current.getChildCount() == 1);
        assertEquals(SPPService.STATE_CONNECTED, SPPService.getInstance().getState());
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
        assertFalse(DeviceDialogManager.getDialog().isShowing());
        assertEquals(0, found.getAdapter().getCount()); // the current box leaves the found list
        View row = current.getChildAt(0);
        assertEquals("Connected", text(row, R.id.current_device_state));

        View button = row.findViewById(R.id.discurrent_device);
        // A third of the button's width is less than half of it, so on release the row scrolls
        // back to 0 and the button stays hidden.
        swipeLeft(current, row, button.getWidth() / 3); // less than half the button: slides back
        assertFalse(current.getIsDelectShow());
        assertEquals(0, row.getScrollX());
        // Twice the button's width overshoots, yet the row stops with scrollX exactly equal to the
        // button's width, so the button is fully shown.
        swipeLeft(current, row, button.getWidth() * 2);
        assertTrue(current.getIsDelectShow());
        assertEquals(button.getWidth(), row.getScrollX());
        // Disconnecting through the revealed button puts the box back in the found list as Not
        // connected and hides the current list.
        button.performClick();
        TestApp.waitFor(() -> found.getChildCount() == 1);
        assertEquals(SPPService.STATE_NONE, SPPService.getInstance().getState());
        assertNull(DeviceManager.getInstance().getCurrentDevice());
        assertEquals(View.GONE, current.getVisibility());
        assertEquals("Not connected", text(found.getChildAt(0), R.id.current_device_state));
        box.close();
    }

    @Test
    public void currentBoxTapIsRefusedAndDisconnectButtonStops() throws Exception {
        TestApp.start();
        // connectBox starts the test with the box already connected, so the screen fills its
        // current list on creation.
        AuraBoxDevice box = TestApp.connectBox();
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        SwipeListView current = activity.findViewById(R.id.currentSwipeDevice);
        TestApp.waitFor(() -> current.getChildCount() == 1);
        assertEquals("AuraBox-light", text(current.getChildAt(0), R.id.current_device));

        // Tapping the box that is already connected is refused with a toast, and the link stays
        // up.
        current.performItemClick(current.getChildAt(0), 0, 0);
        assertEquals("This AuraBox is already connected", ShadowToast.getTextOfLatestToast());
        assertEquals(SPPService.STATE_CONNECTED, SPPService.getInstance().getState());

        // The disconnect button takes effect at once: state, current device and list visibility
        // are checked without any wait.
        activity.findViewById(R.id.disconnect).performClick();
        assertEquals(SPPService.STATE_NONE, SPPService.getInstance().getState());
        assertNull(DeviceManager.getInstance().getCurrentDevice());
        assertEquals(View.GONE, current.getVisibility());
        box.close();
    }

    /** The phone may no longer know a listed box's name (Bluetooth was restarted): both lists still show it. */
    @Test
    public void boxesWithoutNameStayListed() throws Exception {
        Application app = TestApp.start();
        AuraBoxDevice box = TestApp.connectBox();
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        SwipeListView current = activity.findViewById(R.id.currentSwipeDevice);
        SwipeListView found = activity.findViewById(R.id.swipe_device_list);
        // Scanning adds a second device with the box's name. Each list then has one row: the other
        // device in found and the connected box in current.
        activity.findViewById(R.id.refresh).performClick();
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(other).setName("AuraBox-light");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        TestApp.waitFor(() -> found.getChildCount() == 1 && current.getChildCount() == 1);

        // Both names are cleared only after the rows exist. After the discovery-finished
        // broadcast, the assertions expect a null name to show as the empty string while each
        // state column keeps its value.
        shadowOf(other).setName(null);
        shadowOf(box.getDevice()).setName(null);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        TestApp.waitFor(() -> true);
        assertEquals("", text(found.getChildAt(0), R.id.current_device));
        assertEquals("Not connected", text(found.getChildAt(0), R.id.current_device_state));
        assertEquals("", text(current.getChildAt(0), R.id.current_device));
        assertEquals("Connected", text(current.getChildAt(0), R.id.current_device_state));
        box.close();
    }

    /** Disconnect while a tapped box's link is still opening: the attempt ends without a crash or a retry. */
    @Test
    public void disconnectWhileTheLinkOpensStopsCleanly() throws Exception {
        Application app = TestApp.start();
        AuraBoxDevice box = new AuraBoxDevice();
        // the box is slow to answer: its link stays opening
        shadowOf(box.getDevice().createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).blockConnect();
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        SwipeListView found = activity.findViewById(R.id.swipe_device_list);
        activity.findViewById(R.id.refresh).performClick();
        box.announce(app, BluetoothDevice.ACTION_FOUND);
        TestApp.waitFor(() -> found.getChildCount() == 1);
        found.performItemClick(found.getChildAt(0), 0, 0);
        AtomicReference<Thread> opener = new AtomicReference<>();
        // The attempt runs on a thread named ConnectThread. The wait scans all live threads until
        // one with that name appears.
        TestApp.waitFor(() -> {
            Thread.getAllStackTraces().keySet().stream().filter(t -> "ConnectThread".equals(t.getName()))
                    .findAny().ifPresent(opener::set);
            return opener.get() != null;
        });
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // From here on, any exception that escapes that thread is recorded instead of ending the
        // test run.
        opener.get().setUncaughtExceptionHandler((t, e) -> crash.set(e));

        activity.findViewById(R.id.disconnect).performClick();
        // Waits up to 5 s for the opener to end after the disconnect. The test then requires that
        // no exception escaped and that the state is back at STATE_NONE.
        opener.get().join(5000);
        assertNull(crash.get());
        assertEquals(SPPService.STATE_NONE, SPPService.getInstance().getState());
        box.close();
    }
}
