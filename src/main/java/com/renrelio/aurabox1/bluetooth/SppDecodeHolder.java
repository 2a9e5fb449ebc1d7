/*
 * Builds and parses the framed byte protocol exchanged with the device over the SPP link, and
 * reacts to each decoded reply. Outgoing commands pass through encodeCmd, which lays out start
 * byte, little-endian length, type, data, 16-bit checksum and end byte, then escapes the inner
 * bytes. Incoming chunks go through decodeData, which picks one frame out of the chunk, unescapes
 * it and then either handles an acknowledgement or a device-initiated command. Replies become
 * app-internal broadcasts, a service start, a toast, or further writes through SPPService. The
 * firmware-update branches share the static fileName and version with FileService's static packet
 * counter and pause flag.
 */
package com.renrelio.aurabox1.bluetooth;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.renrelio.aurabox1.AuroBoxApplication;
import com.renrelio.aurabox1.bluetooth.update.FileService;
import com.renrelio.aurabox1.util.DLog;
import com.renrelio.aurabox1.util.SharedPerferenceUtils;
import com.renrelio.aurabox1.util.StringUtils;
import com.renrelio.aurabox1.util.ToastUtils;

public class SppDecodeHolder {
    public static final String TAG = "octopus.SppDecodeHolder";
    /**
     * Set only when a 0x95 frame of at least 11 bytes arrives, as "update_" plus version; the 0x94
     * acknowledgement reuses it, so before the first such 0x95 frame it is still null there.
     */
    private static String fileName;
    /**
     * Little-endian version from bytes 5 and 6 of the last 0x95 frame; 05 01 gives 0x0105 = 261.
     */
    private static int version;

    /**
     * Handles one received chunk; both static methods are synchronized on the class, so the shared
     * static fields are touched by one thread at a time.
     */
    public static synchronized void decodeData(byte[] bytes, int count) {
        if (bytes == null)
            return;
        if (count == 0)
            return;
        byte[] originBytes = bytes;
        // Only the first count bytes are valid; a count larger than bytes.length throws
        // ArrayIndexOutOfBoundsException in the copy below.
        byte[] bs = new byte[count];
        for (int i = 0; i < count; i++) {
            bs[i] = originBytes[i];
        }
        DLog.i(TAG, "收到的数据 : " + StringUtils.getHex(bs));
        if (bs.length < 5) {
            return;
        }
        // Each 1 moves startIndex, and each later 2 copies the span from startIndex through that 2
        // into cmdBytes. The copy advances startIndex past the 2, so a second 2 with no new 1
        // yields a span not starting with 1, which unescape rejects. Only the last span found
        // survives.
        int startIndex = -1;
        byte[] cmdBytes = null;
        for (int i = 0; i < bs.length; i++) {
            if (bs[i] == 1) {
                startIndex = i;
                continue;
            }
            if (bs[i] == 2) {
                if (startIndex >= 0 && i > 0) {
                    if (i > startIndex) {
                        // The span is inclusive at both ends: a 1 at index 2 and a 2 at index 9
                        // give an 8-byte cmdBytes.
                        cmdBytes = new byte[i - startIndex + 1];
                        int indexR = 0;
                        for (indexR = 0; indexR < cmdBytes.length; indexR++) {
                            cmdBytes[indexR] = bs[startIndex];
                            startIndex++;
                        }
                    }
                }
            }
        }
        if (cmdBytes == null)
            return;

        // Escape pairs are turned back into bytes before any field is read, because fields are
        // found by fixed offsets.
        byte[] receiveBytes = unescape(cmdBytes);
        if (receiveBytes == null)
            return;
        if (receiveBytes.length < 6)
            return;

        DLog.i(TAG, "接收的原始数据 : " + StringUtils.getHex(receiveBytes));
        // An escape cut off at the end of the span drops the closing 2 in unescape, which is
        // rejected here.
        if (receiveBytes[0] != 1 || receiveBytes[receiveBytes.length - 1] != 2)
            return;
        // Bytes 1 and 2 hold the length little-endian; -1 comes back only when the frame is too
        // short to hold both bytes.
        int DataLength = getIntInByteArray(receiveBytes, 1);
        if (DataLength == -1) {
            return;
        }

        // Byte 3 is the command type; acknowledgement frames share one type and carry the
        // acknowledged command in byte 4.
        int cmd = getByteInByteArray(receiveBytes, 3);
        if (cmd == SppProc.CMD_TYPE.SPP_COMMAND_CHECK.value()) {
            // Byte 5 is the status: only 0x55 counts as success, and any other value skips the
            // whole acknowledgement switch.
            int iSuccessed = getByteInByteArray(receiveBytes, 5);// 判断设备命令执行状态
            boolean isSuccessed = iSuccessed == 0x55;// 是否成功
            int cmdType = getByteInByteArray(receiveBytes, 4);// 命令类型
            DLog.e(TAG, "接收的命令类型是 : " + cmdType, null);
            if (isSuccessed) {
                // cmdType is masked to 0 to 255, so the case values 0x90 and above match the raw
                // bytes instead of negative Java bytes.
                switch (cmdType) {
                    case 0x3E:// 获取睡眠信息
                        // Bytes 6 to 8 are needed. Only three bytes are copied, so the fourth byte
                        // of sleepData stays 0.
                        if (receiveBytes.length < 9)
                            break;
                        byte sleepData[] = new byte[4];
                        for (int i = 0; i < 3; i++) {
                            sleepData[i] = receiveBytes[i + 6];
                        }
                        DLog.i(TAG, "睡眠的信息 : " + StringUtils.getHex(sleepData));
                        // setPackage limits delivery to receivers inside this app's own package.
                        Intent intentSleep = new Intent("com.renrelio.aurabox.activity.AlarmActivity.ACTION.SLEEP_DATA");
                        intentSleep.setPackage(AuroBoxApplication.getInstance().getPackageName());
                        intentSleep.putExtra("com.renrelio.aurabox.activity.AlarmActivity.EXTRA.SLEEP_DATA", sleepData);
                        AuroBoxApplication.getInstance().sendBroadcast(intentSleep);
                        break;
                    case 0x42:// 获取闹钟信息
                        if (receiveBytes.length < 10)
                            break;
                        // Bytes 6 to 9 are copied as they are; the length check keeps the copy
                        // inside the frame.
                        byte alarmData[] = new byte[4];
                        for (int i = 0; i < 4; i++) {
                            alarmData[i] = receiveBytes[i + 6];
                        }
                        DLog.i(TAG, "获取的闹钟信息 : " + StringUtils.getHex(alarmData));
                        Intent intentAlarm = new Intent("com.renrelio.aurabox.activity.AlarmActivity.DATACOME");
                        intentAlarm.setPackage(AuroBoxApplication.getInstance().getPackageName());
                        intentAlarm.putExtra("com.renrelio.aurabox.activity.AlarmActivity.DATACOME.EXTRA", alarmData);
                        AuroBoxApplication.getInstance().sendBroadcast(intentAlarm);
                        break;
                    case 0x31:// 获取灯光信息 标识码：0x31
                        // getByteInByteArray returns -1 when byte 6 is missing; the value is only
                        // logged.
                        int redBrightValue = getByteInByteArray(receiveBytes, 6);
                        DLog.i(TAG, "获取的灯光亮度 : " + redBrightValue);
                        break;
                    case 0x90:// 获取设备号信息 表示码：0x90
                        if (receiveBytes.length < 11)
                            break;
                        // Layout: bytes 6 and 7 device version, 8 and 9 stored update-file
                        // version, byte 10 stored-file state. All three go to the update service
                        // as extras.
                        byte deviceVersionBytes[] = new byte[2];
                        for (int i = 0; i < deviceVersionBytes.length; i++) {
                            deviceVersionBytes[i] = receiveBytes[6 + i];
                        }

                        byte storeFileVersionBytes[] = new byte[2];
                        for (int i = 0; i < storeFileVersionBytes.length; i++) {
                            storeFileVersionBytes[i] = receiveBytes[8 + i];
                        }

                        byte storeFileState = receiveBytes[10];

                        DLog.i(TAG, "获取的设备号信息 : " + StringUtils.getHex(deviceVersionBytes));

                        Intent versionAckIntent = new Intent("com.renrelio.aurabox.bluetooth.new.UpdateService.ACTION_UPDATE_SERVICE_GET_DEVICE_VERSION_ACK");
                        versionAckIntent.setPackage(AuroBoxApplication.getInstance().getPackageName());
                        versionAckIntent.putExtra("com.renrelio.aurabox.bluetooth.UpdateService.EXTRA_UPDATE_SERVICE_GET_DEVICE_VERSION_ACK", deviceVersionBytes);
                        versionAckIntent.putExtra("com.renrelio.aurabox.bluetooth.UpdateService.EXTRA_UPDATE_SERVICE_GET_DEVICE_STORE_FILE_VERSION_ACK", storeFileVersionBytes);
                        versionAckIntent.putExtra("com.renrelio.aurabox.bluetooth.UpdateService.EXTRA_UPDATE_SERVICE_GET_DEVICE_STORE_FILE_STATE_ACK", storeFileState);
                        DLog.i(TAG, "启动服务 : ACTION_UPDATE_SERVICE_GET_DEVICE_VERSION_ACK===" + storeFileState);
                        AuroBoxApplication.getInstance().startService(versionAckIntent);
                        break;
                    // Here 0x91 is the device acknowledging the version message. The same number
                    // in the non-acknowledgement branch is the device's upgrade request.
                    case 0x91:// 系统版本号信息 ACK
                        DLog.i(TAG, "发送系统版本号信息 ACK");
                        break;
                    case 0x92:// 完成接收升级文件
                        DLog.i(TAG, "接收到设备完成接收升级文件");
                        break;
                    case 0x93:
                        // 设备更新信息 ACK
                        DLog.i(TAG, "0x93的 ACK 这个命令发送设备更新信息, 该 ACK 无实际意义");
                        break;
                    case 0x94:// 升级文件信息 ACK
                        DLog.i(TAG, "升级文件信息 ACK : " + StringUtils.getHex(receiveBytes));
                        if (receiveBytes.length < 10)
                            break;
                        // Bytes 6 to 9 are the number of the last packet the device confirmed; the
                        // next packet sent is that number plus one.
                        byte temp_packet[] = new byte[4];
                        for (int i = 0; i < temp_packet.length; i++) {
                            temp_packet[i] = receiveBytes[6 + i];
                        }
                        long packet_order = FileService.covert4ByteArray2Number(temp_packet);
                        // The confirmed number is stored in FileService's static field before it
                        // is incremented.
                        FileService.packet_order = packet_order;
                        DLog.i(TAG, "已收到序号 :  " + FileService.packet_order);
                        packet_order += 1;
                        byte[] packet_order_array = FileService.covertNumber24ByteArray(packet_order);
                        // fileName comes from the last 0x95 frame, so packets are read from that
                        // version's update file.
                        byte[] file_data = FileService.getInstance().get64ByteFromUpdateFileByOrder(packet_order, fileName);
                        // When a 0x95 pause has set isOver, the chunk is still read but nothing is
                        // sent, which stops the chain of data packets.
                        if (!FileService.isOver) {
                            // Outgoing payload is the 4-byte packet number followed by the file
                            // chunk.
                            byte[] temp_array = new byte[file_data.length + 4];
                            for (int i = 0; i < temp_array.length; i++) {
                                if (i < 4) {
                                    temp_array[i] = packet_order_array[i];
                                } else {
                                    temp_array[i] = file_data[i - 4];
                                }
                            }
                            DLog.i(TAG, "发送数据包 次序 : " + packet_order);
                            SPPService.getInstance().write(CmdManager.getUpdateDataFileSendCmd(temp_array));
                        }
                        break;
                    case 0x96:
                        // 获取 XML 文件的Url
                        DLog.i(TAG, "获取 XML 文件的Url");
                        if (receiveBytes.length < 7)
                            break;
                        // Byte 6 is the URL length, read unsigned, and bytes 7 onward the text. A
                        // 12-byte frame allows at most 5 bytes, so the copy stays in bounds.
                        int length = receiveBytes[6] & 0xFF;
                        if (length > receiveBytes.length - 7)
                            break;
                        byte[] urls = new byte[length];
                        for (int i = 0; i < urls.length; i++) {
                            urls[i] = receiveBytes[i + 7];
                        }
                        // decodeData runs on SPPService's reading thread, which has no Looper
                        // to toast on: the toast goes to the main thread.
                        final String url = new String(urls);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showLongToast(url);
                            }
                        });
                        break;
                }
            }
        } else {
            // Non-acknowledgement frames are commands started by the device; only 0x95 and 0x91
            // are handled.
            switch (cmd) {
                case 0x95:
                    DLog.i(TAG, "收到 0x95 命令");
                    // The acknowledgement is written before the length check, so even a short 0x95
                    // frame gets an answer.
                    byte[] receiveCmd = CmdManager.getUpdateDataAckCmd();
                    SPPService.getInstance().write(receiveCmd);// 发送更新数据 ACK
                    if (receiveBytes.length < 11)
                        break;
                    // Byte 4 is the start/pause flag: 1 clears FileService.isOver, 0 sets it, and
                    // any other value leaves it unchanged.
                    byte startPauseFlag = receiveBytes[4];
                    if (startPauseFlag == (byte) 0x1) {
                        DLog.i(TAG, "启动");
                        FileService.isOver = false;
                    } else if (startPauseFlag == (byte) 0x0) {
                        DLog.i(TAG, "暂停");
                        FileService.isOver = true;
                    }
                    int temp1 = 0x0000ff & receiveBytes[5];
                    int temp2 = 0x0000ff & receiveBytes[6];
                    version = temp1 + (temp2 << 8);
                    DLog.i(TAG, "断点续传的版本号0x95 : version : " + version);
                    // All-zero bytes 7 to 10 start a transfer from the first packet. That packet
                    // is sent without checking that the file exists or that the transfer is
                    // unpaused.
                    if (receiveBytes[7] == 0 && receiveBytes[8] == 0 && receiveBytes[9] == 0 && receiveBytes[10] == 0) {
                        byte[] packet_order_array = new byte[4];
                        for (int i = 0; i < packet_order_array.length; i++) {
                            packet_order_array[i] = receiveBytes[7 + i];
                        }
                        long packet_order = FileService.covert4ByteArray2Number(packet_order_array);
                        fileName = "update_" + version + ".upd";
                        byte[] data = FileService.getInstance().get64ByteFromUpdateFileByOrder(packet_order, fileName);
                        byte[] file_data = new byte[data.length + packet_order_array.length];
                        for (int i = 0; i < file_data.length; i++) {
                            if (i < 4) {
                                file_data[i] = packet_order_array[i];
                            } else {
                                file_data[i] = data[i - 4];
                            }
                        }
                        DLog.i(TAG, "序号数组 order_array : " + StringUtils.getHex(packet_order_array));
                        DLog.i(TAG, "数据数组 data : " + StringUtils.getHex(data));
                        DLog.i(TAG, "发送数据数组 file_data : " + StringUtils.getHex(file_data));
                        DLog.i(TAG, "startPauseFlag == (byte)0x1 : " + (startPauseFlag == (byte) 0x1));
                        DLog.i(TAG, "发送数据包 次序 : " + packet_order);
                        SPPService.getInstance().write(CmdManager.getUpdateDataFileSendCmd(file_data));
                    } else {
                        DLog.e(TAG, "FileService.fileBean==" + FileService.fileBean, null);
                        fileName = "update_" + version + ".upd";
                        boolean isExist = FileService.getInstance().isUpdateFileExist(fileName);
                        DLog.i(TAG, "文件是否存在 " + isExist + " ,  FileService.isOver : " + FileService.isOver);
                        // When the file is present and not paused, the requested packet itself is
                        // resent, not the next one as in the 0x94 path. When it is absent,
                        // prepareFile is called and nothing is sent.
                        if (isExist) {
                            if (!FileService.isOver) {
                                byte temp_packet_bytes[] = new byte[4];
                                for (int i = 0; i < temp_packet_bytes.length; i++) {
                                    temp_packet_bytes[i] = receiveBytes[i + 7];
                                }
                                long packet_order = FileService.covert4ByteArray2Number(temp_packet_bytes);
                                byte[] data = FileService.getInstance().get64ByteFromUpdateFileByOrder(packet_order, fileName);
                                byte[] file_data = new byte[data.length + temp_packet_bytes.length];
                                for (int i = 0; i < file_data.length; i++) {
                                    if (i < 4) {
                                        file_data[i] = temp_packet_bytes[i];
                                    } else {
                                        file_data[i] = data[i - 4];
                                    }
                                }
                                DLog.i(TAG, "序号数组 order_array : " + StringUtils.getHex(temp_packet_bytes));
                                DLog.i(TAG, "数据数组 data : " + StringUtils.getHex(data));
                                DLog.i(TAG, "发送数据数组 file_data : " + StringUtils.getHex(file_data));
                                DLog.i(TAG, "startPauseFlag == (byte)0x1 : " + (startPauseFlag == (byte) 0x1));
                                DLog.i(TAG, "发送数据包 次序 : " + packet_order);
                                SPPService.getInstance().write(CmdManager.getUpdateDataFileSendCmd(file_data));
                            }
                        } else {
                            DLog.i(TAG, "准备文件");
                            FileService.getInstance().prepareFile();
                        }
                    }
                    break;
                case 0x91:
                    DLog.i(TAG, "获取到设备申请升级信息");
                    // The app acknowledges the device's upgrade request and saves the flag in
                    // preferences.
                    byte[] temp = CmdManager.getUpdateApplyAckCmd();
                    SPPService.getInstance().write(temp);
                    DLog.i(TAG, "获取到设备申请升级信息 : " + StringUtils.getHex(temp));
                    DLog.e(TAG, "获取到设备申请升级信息 : " + StringUtils.getHex(temp), null);
                    SharedPerferenceUtils.saveIsUpdateDeviceSoftware(true);
                    break;
            }
        }
    }

    /**
     * Builds one outgoing frame: 1, length low, length high, type, data, checksum low, checksum
     * high, 2. A null data array gives a 7-byte frame with no payload.
     */
    public static synchronized byte[] encodeCmd(SppProc.CMD_TYPE cmd, byte[] data) {
        DLog.i(TAG, "初级数据 : " + StringUtils.getHex(data));
        int TYPE = cmd.value();
        boolean hasData = false;
        if (data != null) {
            hasData = true;
        }
        byte[] originBytes = null;
        if (hasData) {
            originBytes = new byte[data.length + 7];
        } else {
            originBytes = new byte[7];
        }
        originBytes[0] = 1;
        // length
        originBytes[1] = (byte) ((originBytes.length - 4) & 0xFF);
        originBytes[2] = (byte) ((originBytes.length - 4) >>> 8 & 0xFF);
        originBytes[3] = (byte) (TYPE & 0XFF);
        if (hasData) {
            for (int i = 0; i < data.length; i++) {
                originBytes[i + 4] = data[i];
            }
        }
        // The 16-bit sum covers index 1 through the slot at length-3, which is still 0 when
        // summed. For a type value of 0x3E and data {0x01}, the sum is 0x04 + 0x00 + 0x3E + 0x01 =
        // 0x43, stored as 43 00.
        int sum = 0;
        for (int i = 1; i < originBytes.length - 2; i++) {
            sum = (sum + (originBytes[i] & 0XFF)) & 0XFFFF;
        }
        originBytes[originBytes.length - 3] = (byte) (sum & 0xFF);
        originBytes[originBytes.length - 2] = (byte) (sum >>> 8 & 0XFF);
        originBytes[originBytes.length - 1] = 2;
        // 封装处理
        byte[] bytes = new byte[originBytes.length * 2];
        int index = 0;
        bytes[index++] = 1;
        for (int i = 1; i < originBytes.length - 1; i++) {
            if (originBytes[i] == 1) {
                bytes[index++] = 3;
                bytes[index++] = 4;
            } else if (originBytes[i] == 2) {
                bytes[index++] = 3;
                bytes[index++] = 5;
            } else if (originBytes[i] == 3) {
                bytes[index++] = 3;
                bytes[index++] = 6;
            } else {
                bytes[index++] = originBytes[i];
            }
        }
        bytes[index++] = 2;
        // Trimmed to the bytes actually written; data {0x02} is sent as 03 05 inside the frame.
        byte[] finalBytes = new byte[index];
        for (index = 0; index < finalBytes.length; index++) {
            finalBytes[index] = bytes[index];
        }
        DLog.i(TAG, "发送最终数据 : " + StringUtils.getHex(finalBytes));
        DLog.e(TAG, "发送的命令类型是 : " + cmd.value(), null);
        return finalBytes;
    }

    /**
     * Reverses encodeCmd's escaping. It returns null unless the span starts with 1, ends with 2
     * and is at least 3 bytes long, and its output is never longer than its input.
     */
    private static byte[] unescape(byte[] bytes) {
        if (bytes[0] != 1 || bytes[bytes.length - 1] != 2) {
            return null;
        }
        if (bytes.length < 3) {
            return null;
        }
        // The boundary bytes are not 3, so they are copied through unchanged and the caller can
        // still check them.
        byte[] receiveBytes = new byte[bytes.length];
        int index = 0;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == 3) {
                if (i + 1 >= bytes.length) {
                    break;
                } else {
                    if (bytes[i + 1] == 4) {
                        receiveBytes[index++] = 1;
                    } else if (bytes[i + 1] == 5) {
                        receiveBytes[index++] = 2;
                    } else if (bytes[i + 1] == 6) {
                        receiveBytes[index++] = 3;
                    } else {
                        // unknown escape: drop both bytes
                        i += 1;
                        continue;
                    }
                }
                i += 1;
            } else {
                receiveBytes[index++] = bytes[i];
            }
        }
        byte[] bytesTemp = new byte[index];
        for (int i = 0; i < bytesTemp.length; i++) {
            bytesTemp[i] = receiveBytes[i];
        }
        return bytesTemp;
    }

    /**
     * Reads two bytes little-endian: 05 01 gives 1 * 256 + 5 = 261. It returns -1 if either byte
     * lies past the end of the array.
     */
    private static int getIntInByteArray(byte[] bytes, int index) {
        int value1 = getByteInByteArray(bytes, index);
        int value2 = getByteInByteArray(bytes, index + 1);
        if (value1 == -1 || value2 == -1)
            return -1;
        int value = value2 * (0xFF + 1) + value1;
        return value;
    }

    /**
     * Returns the byte as an unsigned value from 0 to 255, or -1 for a null array or an index at
     * or past the end. -1 therefore never collides with a real byte value.
     */
    private static int getByteInByteArray(byte[] bytes, int index) {
        if (bytes == null) {
            return -1;
        }

        if (bytes.length <= index) {
            return -1;
        } else {
            return bytes[index] & 0xFF;
        }
    }

}
