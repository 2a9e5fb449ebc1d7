// Stand-in for the AuraBox speaker (10x10 LED box), which can't be had here. It is a Robolectric
// BluetoothDevice that takes Robolectric's shared RFCOMM socket, decodes the app's SPP frames
// (1, length, type, data, checksum, 2; bytes 1, 2, 3 escaped as 3,4 / 3,5 / 3,6), keeps what it
// was told and answers like the box: a check reply to each command, alarm, sleep, version and
// update address on the reads, and after update info it pulls the firmware file packet by packet.
package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import com.renrelio.aurabox1.bluetooth.SppProc.CMD_TYPE;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class AuraBoxDevice {
    public static final String NAME = "AuraBox-light";
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final String UPDATE_ADDRESS = "http://updates.example/upd/aurabox/firmware_dev.txt";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int ASK_UPDATE_DATA = 0x95;

    private final BluetoothDevice device;
    private final InputStream fromApp;  // what the app wrote
    private final OutputStream toApp;   // what the app will read
    private final InputStream appIn;    // the app's end, to see when it has read a reply
    private final Thread reader;
    private volatile boolean running = true;

    // What the box holds; -1 = never told.
    private int mode = -1, colour = -1, level = -1, temperatureUnit = -1, animationInterval = -1;
    private byte[] grid;
    private final Map<Integer, byte[]> frames = new TreeMap<>();
    private byte[] alarm = new byte[4];   // hour, minute, scene, 0xff on / 0 off
    private byte[] sleep = new byte[3];   // minutes, scene, 0xff on / 0 off
    private final List<Integer> notifications = new ArrayList<>();
    private final List<Integer> commands = new ArrayList<>();
    private int deviceVersion = 1, storedFileVersion = 0xFFFF, fileState = 0;
    private int updateAnswer = -1;        // the last update file info byte: 0 update, 1 not
    private byte[] file;                  // firmware being received
    private long fileChecksum;
    private BitSet packets = new BitSet();

    public AuraBoxDevice() {
        this(NAME, ADDRESS);
    }

    public AuraBoxDevice(String name, String address) {
        device = ShadowBluetoothDevice.newInstance(address);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
        try {
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            fromApp = shadow.getOutputStreamSink();
            toApp = shadow.getInputStreamFeeder();
            appIn = socket.getInputStream();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        reader = new Thread(this::readLoop, "AuraBoxDevice");
        reader.setDaemon(true);
        reader.start();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Pairs the box: bonded, and in the adapter's bonded devices. */
    public void pair() {
        ((ShadowBluetoothDevice) Shadow.extract(device)).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter.getBondedDevices() != null)
            bonded.addAll(adapter.getBondedDevices());
        bonded.add(device);
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setBondedDevices(bonded);
    }

    /**
     * Sends the system broadcast the phone gives about this box, e.g. BluetoothDevice.ACTION_FOUND
     * (in range of a scan), ACTION_ACL_CONNECTED or ACTION_PAIRING_REQUEST.
     */
    public void announce(Context context, String action) {
        Intent intent = new Intent(action);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(BluetoothDevice.EXTRA_NAME, device.getName());
        context.sendBroadcast(intent);
    }

    /** Asks, as after a cut transfer, for that firmware version's packets from order on (start flag 1). */
    public void askUpdateData(int version, int order) {
        send(encode(ASK_UPDATE_DATA, new byte[]{1, (byte) version, (byte) (version >> 8),
                (byte) order, (byte) (order >> 8), (byte) (order >> 16), (byte) (order >> 24)}));
    }

    /** Stops the reader; the app then sees the link drop once it reads. */
    public void close() {
        running = false;
        reader.interrupt();
    }

    public synchronized void setAlarm(int hour, int minute, int scene, boolean on) {
        alarm = new byte[]{(byte) hour, (byte) minute, (byte) scene, (byte) (on ? 0xff : 0)};
    }

    public synchronized void setSleep(int minutes, int scene, boolean on) {
        sleep = new byte[]{(byte) minutes, (byte) scene, (byte) (on ? 0xff : 0)};
    }

    /** storedFileVersion 0xFFFF = no file stored; fileState 1 = stored file complete, 0 = not. */
    public synchronized void setVersion(int deviceVersion, int storedFileVersion, int fileState) {
        this.deviceVersion = deviceVersion;
        this.storedFileVersion = storedFileVersion;
        this.fileState = fileState;
    }

    public synchronized int getMode() { return mode; }
    public synchronized int getColour() { return colour; }
    public synchronized int getLevel() { return level; }
    /** 0 Celsius, 1 the other unit. */
    public synchronized int getTemperatureUnit() { return temperatureUnit; }
    /** The 50 packed grid bytes last sent (two 4-bit cells a byte), or null. */
    public synchronized byte[] getGrid() { return grid == null ? null : grid.clone(); }
    /** Animation frames by index, 50 packed bytes each. */
    public synchronized Map<Integer, byte[]> getFrames() { return new TreeMap<>(frames); }
    /** In 100 ms units. */
    public synchronized int getAnimationInterval() { return animationInterval; }
    public synchronized byte[] getAlarm() { return alarm.clone(); }
    public synchronized byte[] getSleep() { return sleep.clone(); }
    public synchronized List<Integer> getNotifications() { return new ArrayList<>(notifications); }
    /** Types of all frames received, in order. */
    public synchronized List<Integer> getCommands() { return new ArrayList<>(commands); }
    public synchronized int getStoredFileVersion() { return storedFileVersion; }
    public synchronized int getUpdateAnswer() { return updateAnswer; }
    public synchronized int getFileState() { return fileState; }
    /** The firmware bytes received so far (null before any update info). */
    public synchronized byte[] getReceivedFile() { return file == null ? null : file.clone(); }
    public synchronized boolean isFileComplete() {
        return file != null && packets.cardinality() == (file.length + 63) / 64;
    }

    private void readLoop() {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        boolean inFrame = false;
        while (running) {
            int b;
            try {
                // The app never flushes, and a pipe's read only looks again once a second: poll.
                while (running && fromApp.available() == 0)
                    Thread.sleep(5);
                b = fromApp.read();
            } catch (InterruptedException e) {
                return;
            } catch (IOException e) {
                // The pipe names the app's last writing thread "dead" once it ends; keep listening.
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ie) {
                    return;
                }
                continue;
            }
            if (b == -1)
                return;
            if (b == 1) {
                frame.reset();
                inFrame = true;
            } else if (b == 2 && inFrame) {
                inFrame = false;
                byte[] raw = unescape(frame.toByteArray());
                if (raw != null)
                    handle(raw);
            } else if (inFrame) {
                frame.write(b);
            }
        }
    }

    /** Bytes between 1 and 2 without escapes, or null when an escape, the length or the sum is wrong. */
    static byte[] unescape(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i++) {
            if (in[i] != 3) {
                out.write(in[i]);
            } else if (i + 1 < in.length && in[i + 1] >= 4 && in[i + 1] <= 6) {
                out.write(in[++i] - 3);
            } else {
                return null;
            }
        }
        byte[] raw = out.toByteArray();
        if (raw.length < 5 || (raw[0] & 0xff) + ((raw[1] & 0xff) << 8) != raw.length - 2)
            return null;
        int sum = 0;
        for (int i = 0; i < raw.length - 2; i++)
            sum = (sum + (raw[i] & 0xff)) & 0xffff;
        if (sum != (raw[raw.length - 2] & 0xff) + ((raw[raw.length - 1] & 0xff) << 8))
            return null;
        return raw;
    }

    /** A whole frame, 1 ... 2, with type and data escaped. */
    static byte[] encode(int type, byte[] data) {
        byte[] raw = new byte[data.length + 5];
        raw[0] = (byte) (data.length + 3);
        raw[1] = (byte) ((data.length + 3) >> 8);
        raw[2] = (byte) type;
        System.arraycopy(data, 0, raw, 3, data.length);
        int sum = 0;
        for (int i = 0; i < raw.length - 2; i++)
            sum += raw[i] & 0xff;
        raw[raw.length - 2] = (byte) sum;
        raw[raw.length - 1] = (byte) (sum >> 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        for (byte b : raw) {
            if (b >= 1 && b <= 3) {
                out.write(3);
                out.write(b + 3);
            } else {
                out.write(b);
            }
        }
        out.write(2);
        return out.toByteArray();
    }

    private void handle(byte[] raw) {
        int type = raw[2] & 0xff;
        byte[] data = Arrays.copyOfRange(raw, 3, raw.length - 2);
        List<byte[]> replies = new ArrayList<>();
        synchronized (this) {
            commands.add(type);
            CMD_TYPE cmd = null;
            for (CMD_TYPE t : CMD_TYPE.values())
                if (t.value() == type)
                    cmd = t;
            if (cmd == null || cmd == CMD_TYPE.SPP_COMMAND_CHECK)
                return; // the app's own acks (of 0x91, 0x95) get no answer
            byte[] payload = new byte[0];
            switch (cmd) {
                case SPP_SET_BOX_MODE: mode = data[0]; break;
                case SPP_SET_BOX_RGB: colour = data[0]; break;
                case SPP_SET_BOX_COLOR: grid = Arrays.copyOfRange(data, 4, 54); break;
                case SPP_SET_MUL_BOX_COLOR:
                    animationInterval = data[5] & 0xff;
                    frames.put(data[4] & 0xff, Arrays.copyOfRange(data, 6, 56));
                    break;
                case SPP_LIGHT_ADJUST_LEVEL: level = data[0] & 0xff; break;
                case SPP_SET_TEM: temperatureUnit = data[0]; break;
                case SPP_SET_SLEEP_TIME: sleep = Arrays.copyOf(data, 3); break;
                case SPP_SET_SLEEP_SCENE: sleep[1] = data[0]; sleep[2] = data[1]; break;
                case SPP_GET_SLEEP_TIME: payload = sleep.clone(); break;
                case SPP_SET_ALARM_TIME_SCENE: alarm = Arrays.copyOf(data, 4); break;
                case SPP_GET_ALARM_TIME_SCENE: payload = alarm.clone(); break;
                case SPP_SET_ANDROID_ANCS: notifications.add(data[0] & 0xff); break;
                case SPP_GET_SYS_VIERSION:
                    payload = new byte[]{(byte) deviceVersion, (byte) (deviceVersion >> 8),
                            (byte) storedFileVersion, (byte) (storedFileVersion >> 8), (byte) fileState};
                    break;
                case SPP_SYS_GET_UPDATE_ADDR:
                    byte[] url = UPDATE_ADDRESS.getBytes();
                    payload = new byte[url.length + 1];
                    payload[0] = (byte) url.length;
                    System.arraycopy(url, 0, payload, 1, url.length);
                    break;
                case SPP_SYS_DEVICE_UPDATE: // version 2, size 4, checksum 4, low bytes first
                    int size = (int) le(data, 2, 4);
                    storedFileVersion = (int) le(data, 0, 2);
                    fileState = 0;
                    fileChecksum = le(data, 6, 4);
                    file = new byte[size];
                    packets = new BitSet();
                    if (size > 0) // start flag 1, file version, packet order 0
                        replies.add(encode(ASK_UPDATE_DATA, new byte[]{1, data[0], data[1], 0, 0, 0, 0}));
                    break;
                case SPP_SYS_UPDATE_DATA: // order 4 bytes, then up to 64 bytes of the file
                    payload = Arrays.copyOf(data, 4);
                    long order = le(data, 0, 4);
                    if (file != null && order * 64 < file.length) {
                        int n = (int) Math.min(data.length - 4, file.length - order * 64);
                        System.arraycopy(data, 4, file, (int) order * 64, n);
                        packets.set((int) order);
                        if (isFileComplete()) {
                            long sum = 0;
                            for (byte b : file)
                                sum += b & 0xff;
                            fileState = (sum & 0xffffffffL) == fileChecksum ? 1 : 0;
                        }
                    }
                    break;
                case SPP_SYS_UPDATE_FILE_INFO: updateAnswer = data[0]; break;
                default: // system time: acknowledged only
                    break;
            }
            byte[] check = new byte[payload.length + 2];
            check[0] = (byte) type;
            check[1] = 0x55;
            System.arraycopy(payload, 0, check, 2, payload.length);
            replies.add(0, encode(CMD_TYPE.SPP_COMMAND_CHECK.value(), check));
        }
        for (byte[] reply : replies)
            send(reply);
    }

    private static long le(byte[] data, int from, int count) {
        long v = 0;
        for (int i = count - 1; i >= 0; i--)
            v = (v << 8) + (data[from + i] & 0xff);
        return v;
    }

    /** The app decodes only the last frame of one read, so each waits until the one before is read. */
    private void send(byte[] frame) {
        try {
            for (int i = 0; i < 200 && appIn.available() > 0; i++)
                Thread.sleep(10);
            toApp.write(frame);
            toApp.flush();
        } catch (IOException | InterruptedException e) {
            // the app's reading thread has ended: nobody listens any more
        }
    }
}
