package com.renrelio.aurabox1.bluetooth.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.WindowManager;

import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.TestApp;
import com.renrelio.aurabox1.activity.LightActivity;
import com.renrelio.aurabox1.bluetooth.SPPService;
import com.renrelio.aurabox1.bluetooth.SppProc;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import stubs.AuraBoxDevice;
import stubs.UpdateServer;

/** The firmware update from the countdown page's 0x90 button to the box holding the file. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    private UpdateServer server;
    private AuraBoxDevice box;
    private Application app;
    private ServiceController<UpdateService> updateService;
    private LightActivity light;

    @After
    public void tearDown() {
        SPPService.getInstance().stop();
        if (box != null)
            box.close();
        if (server != null)
            server.stop();
    }

    /** Wi-Fi on, the update server up serving the firmware as that version, the box connected. */
    private void connectOverWifi(byte[] firmware, int version) throws Exception {
        app = TestApp.start();
        FileService.getInstance().setFileBean(null); // a static: the info of an earlier test
        wifiOn();
        serve(firmware, version);
        box = TestApp.connectBox();
        // on connecting over Wi-Fi the app fetches the update info
        TestApp.waitFor(() -> FileService.getInstance().getFileBean() != null);
    }

    private void wifiOn() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The update server (a new one in place of any earlier) serves the firmware as that version. */
    private void serve(byte[] firmware, int version) throws Exception {
        if (server != null)
            server.stop();
        server = new UpdateServer(firmware, version);
        server.useAsProxy();
    }

    /** Android delivers the app's next started service intent (to this action) to UpdateService. */
    private void deliver(String action) {
        TestApp.waitFor(() -> peekStarted() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(action, intent.getAction());
        assertEquals(UpdateService.class.getName(),
                app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        if (updateService == null)
            updateService = Robolectric.buildService(UpdateService.class, intent).create();
        updateService.withIntent(intent).startCommand(0, 1);
    }

    private Intent peekStarted() {
        return shadowOf(app).peekNextStartedService();
    }

    /** The host's pipe wakes the box up to a second after each frame the app writes: a transfer outlasts 5 s. */
    private static void waitLong(BooleanSupplier condition) {
        for (int i = 0; i < 3; i++) {
            try {
                TestApp.waitFor(condition);
                return;
            } catch (AssertionError e) {
                // not yet
            }
        }
        TestApp.waitFor(condition);
    }

    /** Presses 0x90 on LightActivity's countdown page; the box's version answer goes to UpdateService. */
    private void press0x90() {
        if (light == null) {
            light = Robolectric.buildActivity(LightActivity.class).setup().get();
            ((ViewPager) light.findViewById(R.id.pager)).setCurrentItem(7);
            TestApp.waitFor(() -> light.findViewById(R.id.bt_0x90) != null);
        }
        shadowOf(app).clearStartedServices();
        light.findViewById(R.id.bt_0x90).performClick();
        deliver(UpdateService.ACTION_UPDATE_SERVICE_GET_DEVICE_VERSION_ACK);
    }

    private void readVersion(int deviceVersion, int storedFileVersion, int fileState) {
        box.setVersion(deviceVersion, storedFileVersion, fileState);
        press0x90();
    }

    /** Waits for a download that UpdateService may have started; the file it stored, or null. */
    private byte[] downloaded(int version) throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof FileService.DownloadFileThread)
                t.join(10000);
        File file = new File(Environment.getExternalStorageDirectory(), "AuraBox/update/update_" + version + ".upd");
        return file.exists() ? Files.readAllBytes(file.toPath()) : null;
    }

    @Test
    public void pressing0x90OnCountdownPageSendsTheServedFirmwareToTheBox() throws Exception {
        byte[] firmware = new byte[200]; // four packets, the last one short
        new Random(17).nextBytes(firmware);
        connectOverWifi(firmware, 5);
        // on connecting over Wi-Fi the app also reads the box's update address and shows it
        TestApp.waitFor(() -> AuraBoxDevice.UPDATE_ADDRESS.equals(ShadowToast.getTextOfLatestToast()));
        box.setVersion(1, 0xFFFF, 0); // runs version 1, holds no file

        press0x90();
        deliver(UpdateService.ACTION_UPDATE_SERVICE_SEND_UPDATE_INFO);
        waitLong(() -> box.isFileComplete());
        assertArrayEquals(firmware, box.getReceivedFile());
        assertEquals(5, box.getStoredFileVersion());
        assertEquals(1, box.getFileState()); // its checksum matches
    }

    @Test
    public void versionAnswerDecidesBetweenPromptWaitAndDownload() throws Exception {
        byte[] firmware = new byte[100];
        new Random(5).nextBytes(firmware);
        connectOverWifi(firmware, 5);

        // a complete file stored: the user is asked, and yes tells the box to update from it
        readVersion(1, 4, 1);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(app.getString(R.string.bluetooth_update_message), shadowOf(prompt).getMessage().toString());
        // over other apps from a service, in the window type that a target of 25 may use
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, prompt.getWindow().getAttributes().type);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitLong(() -> box.getCommands().contains(SppProc.CMD_TYPE.SPP_SYS_UPDATE_FILE_INFO.value()));
        assertFalse(prompt.isShowing());

        // a stored file that is not complete: no prompt, no download
        ShadowDialog.reset();
        readVersion(1, 4, 0);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(downloaded(5));

        // no file stored, the server's version not newer than the box's: nothing to fetch
        readVersion(5, 0xFFFF, 0);
        assertNull(downloaded(5));
        assertNull(ShadowDialog.getLatestDialog());

        // no file stored, the server's version newer: the file is fetched, then its info goes out
        readVersion(4, 0xFFFF, 0);
        assertArrayEquals(firmware, downloaded(5));
        TestApp.waitFor(() -> peekStarted() != null);
        assertEquals(UpdateService.ACTION_UPDATE_SERVICE_SEND_UPDATE_INFO, peekStarted().getAction());
    }

    @Test
    public void boxResumingAFileThePhoneLacksMakesTheAppFetchInfoAndFile() throws Exception {
        byte[] firmware = new byte[150];
        new Random(22).nextBytes(firmware);
        app = TestApp.start();
        FileService.getInstance().setFileBean(null);
        serve(firmware, 5);
        box = TestApp.connectBox(); // not over Wi-Fi: no update info read
        wifiOn();
        box.askUpdateData(5, 2); // the box holds part of version 5; the phone has no such file
        deliver(UpdateService.ACTION_UPDATE_SERVICE_SEND_UPDATE_INFO);
        waitLong(() -> box.isFileComplete());
        assertArrayEquals(firmware, box.getReceivedFile());
    }

    @Test
    public void onlyAWholeDownloadMatchingItsInfoIsKeptAndSent() throws Exception {
        byte[] firmware = new byte[100];
        new Random(1).nextBytes(firmware);
        connectOverWifi(firmware, 5);

        // the server's file changed after the app read its info: not the one the info's SHA-1 names
        byte[] changed = firmware.clone();
        changed[0]++;
        serve(changed, 5);
        readVersion(4, 0xFFFF, 0);
        assertNull(downloaded(5));
        assertNull(peekStarted());

        // the file the info names again, and part of it left by a download cut off in an earlier run
        serve(firmware, 5);
        File part = new File(Environment.getExternalStorageDirectory(), "AuraBox/update/update_5.upd");
        Files.write(part.toPath(), Arrays.copyOf(firmware, 40));
        readVersion(4, 0xFFFF, 0);
        assertArrayEquals(firmware, downloaded(5));
        TestApp.waitFor(() -> peekStarted() != null);
        assertEquals(UpdateService.ACTION_UPDATE_SERVICE_SEND_UPDATE_INFO, peekStarted().getAction());
    }
}
