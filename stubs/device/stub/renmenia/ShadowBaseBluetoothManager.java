// Stand-in for the thermometer maker's native library "renmenia", which can't be had here: a
// Robolectric shadow of BaseBluetoothManager's two native methods, named in robolectric.properties
// (instrumentedPackages=com.renmenia.bluetooth makes its System.loadLibrary a no-op).
//
// Its plain protocol. A command frame is [code, argument high byte, argument low byte]:
//   0x01 battery, 0x02 calibration temperature, 0x03 history size, 0x04 firmware version,
//   0x05 hardware version, 0x06 clear the history, 0x09 history records from offset = argument.
// The device answers on the notify characteristic with a frame that starts with the same code:
//   0x01 [level], 0x02 [calibration, int16], 0x03 [history length in bytes, uint16; record count,
//   uint16], 0x04 and 0x05 [ASCII text], 0x06 [] (length and count become 0), 0x09 [n, n records].
// 0x07 is a reading that the device sends by itself: [temperature, humidity, ambient temperature,
// each int16 in hundredths; time, uint32 seconds]. A history record is laid out the same way.
// All numbers are big-endian.
package stub.renmenia;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.renmenia.bluetooth.BaseBluetoothManager;
import com.renmenia.bluetooth.model.DeviceInfo;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BaseBluetoothManager.class)
public class ShadowBaseBluetoothManager {
    public static final int RECORD_SIZE = 10;

    @Implementation
    protected boolean sendCMDToBlue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int dataType, int timeSlot) {
        if (gatt == null || characteristic == null) {
            return false;
        }
        characteristic.setValue(new byte[]{(byte) dataType, (byte) (timeSlot >> 8), (byte) timeSlot});
        return gatt.writeCharacteristic(characteristic);
    }

    /** Fills deviceInfo from one frame and returns it, or returns a history batch's records. */
    @Implementation
    protected Object parsingData(DeviceInfo deviceInfo, byte[] data) {
        ByteBuffer in = ByteBuffer.wrap(data, 1, data.length - 1);
        switch (data[0]) {
            case 0x01:
                deviceInfo.setBattery(in.get() & 0xff);
                break;
            case 0x02:
                deviceInfo.setCalibrationTemp(in.getShort());
                break;
            case 0x03:
                deviceInfo.setHistoryDataLength(in.getShort() & 0xffff);
                deviceInfo.setHistoryDataCount(in.getShort() & 0xffff);
                break;
            case 0x04:
                deviceInfo.setFirmwareVersion(new String(data, 1, data.length - 1, StandardCharsets.US_ASCII));
                break;
            case 0x05:
                deviceInfo.setHardwareVersion(new String(data, 1, data.length - 1, StandardCharsets.US_ASCII));
                break;
            case 0x06:
                deviceInfo.setHistoryDataLength(0);
                deviceInfo.setHistoryDataCount(0);
                break;
            case 0x07:
                readRecord(in, deviceInfo);
                break;
            case 0x09:
                List<DeviceInfo> records = new ArrayList<>();
                for (int n = in.get() & 0xff; n > 0; n--) {
                    DeviceInfo record = new DeviceInfo();
                    readRecord(in, record);
                    records.add(record);
                }
                return records;
            default:
                break;
        }
        return deviceInfo;
    }

    private static void readRecord(ByteBuffer in, DeviceInfo info) {
        info.setTemperature(in.getShort() / 100.0);
        info.setHumidity(in.getShort() / 100.0);
        info.setEnvTemperature(in.getShort() / 100.0);
        info.setTime(in.getInt() & 0xffffffffL);
    }
}
