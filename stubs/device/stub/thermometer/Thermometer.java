// Stand-in for one BLE thermometer, on Robolectric's Bluetooth shadows. It advertises to the active
// scans, offers the serial port and OAD services when connected, answers the command frames written
// to it from its own state in the protocol that stub.renmenia.ShadowBaseBluetoothManager describes,
// and sends readings. Like a radio, it delivers every GATT callback later, through the main looper.
package stub.thermometer;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import stub.renmenia.ShadowBaseBluetoothManager;

/**
 * Each instance wires itself to one Robolectric device: the constructor registers connected as the
 * GATT connection interceptor, and connected keeps the client's callback, puts Radio in its place
 * and publishes both services, so every later callback passes through Radio before the client sees
 * it. Radio copies a write's value before posting, and only writes to the fff2 characteristic
 * reach answer, whose reply frames send posts as notifications on fff1. A 0x09 batch holds at most
 * four records from the argument's offset; with six records, offset 4 gives records 4 and 5 in a
 * 22-byte frame. sendReading and drop need a connected client first, since gatt and client stay
 * null until then.
 */
public class Thermometer {
    private static final int RECORDS_PER_FRAME = 4;

    public final BluetoothDevice device;
    private final int battery;
    private final int calibrationTemp;
    private final String firmwareVersion;
    private final String hardwareVersion;
    /** Encoded records, oldest first. */
    private final List<byte[]> history = new ArrayList<>();

    private final BluetoothGattService serialPort = service("0000fff0-0000-1000-8000-00805f9b34fb");
    private final BluetoothGattService oad = service("f000ffc0-0451-4000-b000-000000000000");
    private final BluetoothGattCharacteristic write = characteristic(serialPort, "0000fff2-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_WRITE);
    private final BluetoothGattCharacteristic notify = characteristic(serialPort, "0000fff1-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    private final BluetoothGattCharacteristic identify = characteristic(oad, "f000ffc1-0451-4000-b000-000000000000", BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE);
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback client;

    public Thermometer(String mac, String name, int battery, int calibrationTemp, String firmwareVersion, String hardwareVersion) {
        this.device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        this.battery = battery;
        this.calibrationTemp = calibrationTemp;
        this.firmwareVersion = firmwareVersion;
        this.hardwareVersion = hardwareVersion;
        characteristic(oad, "f000ffc2-0451-4000-b000-000000000000", BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    /** Comes in range: advertises to the running scans every 100 ms until a client connects. */
    public void advertise() {
        main.post(() -> {
            if (gatt != null) {
                return;
            }
            ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
            for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
            }
            main.postDelayed(this::advertise, 100);
        });
    }

    /** Adds a record to its history, as a reading taken while nobody listened. */
    public void record(double temperature, double humidity, double envTemperature, long time) {
        history.add(ByteBuffer.allocate(ShadowBaseBluetoothManager.RECORD_SIZE).putShort((short) Math.round(temperature * 100))
                .putShort((short) Math.round(humidity * 100)).putShort((short) Math.round(envTemperature * 100))
                .putInt((int) time).array());
    }

    /** Takes a reading: it joins the history and is sent to the connected client. */
    public void sendReading(double temperature, double humidity, double envTemperature, long time) {
        record(temperature, humidity, envTemperature, time);
        send(ByteBuffer.allocate(1 + ShadowBaseBluetoothManager.RECORD_SIZE).put((byte) 0x07).put(history.get(history.size() - 1)));
    }

    /** Goes out of range while connected. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private void connected(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        client = shadow.getGattCallback();
        shadow.setGattCallback(new Radio());
        shadow.addDiscoverableService(serialPort);
        shadow.addDiscoverableService(oad);
        shadow.allowCharacteristicNotification(notify);
        shadow.allowCharacteristicNotification(identify);
        shadow.notifyConnection(device.getAddress());
    }

    private void answer(byte[] command) {
        int argument = ((command[1] & 0xff) << 8) | (command[2] & 0xff);
        switch (command[0]) {
            case 0x01:
                send(ByteBuffer.allocate(2).put((byte) 0x01).put((byte) battery));
                break;
            case 0x02:
                send(ByteBuffer.allocate(3).put((byte) 0x02).putShort((short) calibrationTemp));
                break;
            case 0x03:
                send(ByteBuffer.allocate(5).put((byte) 0x03).putShort((short) (history.size() * ShadowBaseBluetoothManager.RECORD_SIZE))
                        .putShort((short) history.size()));
                break;
            case 0x04:
            case 0x05:
                byte[] text = (command[0] == 0x04 ? firmwareVersion : hardwareVersion).getBytes(StandardCharsets.US_ASCII);
                send(ByteBuffer.allocate(1 + text.length).put(command[0]).put(text));
                break;
            case 0x06:
                history.clear();
                send(ByteBuffer.allocate(1).put((byte) 0x06));
                break;
            case 0x09:
                List<byte[]> batch = history.subList(Math.min(argument, history.size()), Math.min(argument + RECORDS_PER_FRAME, history.size()));
                ByteBuffer frame = ByteBuffer.allocate(2 + batch.size() * ShadowBaseBluetoothManager.RECORD_SIZE).put((byte) 0x09).put((byte) batch.size());
                batch.forEach(frame::put);
                send(frame);
                break;
            default:
                break;
        }
    }

    private void send(ByteBuffer frame) {
        byte[] value = frame.array();
        main.post(() -> {
            notify.setValue(value);
            client.onCharacteristicChanged(gatt, notify);
        });
    }

    private static BluetoothGattService service(String uuid) {
        return new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    /** A characteristic of the service; one that notifies has its client configuration descriptor. */
    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** Sits between Robolectric's GATT and the client: delivers each callback later, and answers writes. */
    private class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            main.post(() -> client.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            main.post(() -> client.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            main.post(() -> client.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] command = characteristic.getValue().clone();
            main.post(() -> client.onCharacteristicWrite(gatt, characteristic, status));
            if (characteristic == write) {
                answer(command);
            }
        }
    }
}
