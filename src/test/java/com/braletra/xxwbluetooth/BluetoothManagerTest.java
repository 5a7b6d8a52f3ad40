package com.braletra.xxwbluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.braletra.xxwbluetooth.enums.State;
import com.braletra.xxwbluetooth.impl.CallBack;
import com.renmenia.bluetooth.model.DeviceInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import stub.thermometer.Thermometer;

@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {
    private static final String LEFT = "AA:BB:CC:DD:EE:FF";
    private static final String RIGHT = "11:22:33:44:55:66";

    private final List<String> states = new ArrayList<>();
    private final List<String> readings = new ArrayList<>();
    /**
     * Collects the records of every batch from either side, with no side tag, so counts here mix
     * both sides.
     */
    private final List<DeviceInfo> history = new ArrayList<>();
    private Application application;
    private BluetoothManager manager;
    private Thermometer left;
    private Thermometer right;

    @Before
    public void bluetoothOnAndAllowed() {
        application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        left = new Thermometer(LEFT, "L", 90, 3650, "2.0", "B1");
        right = new Thermometer(RIGHT, "R", 80, 3640, "2.1", "B2");
        manager = newManager();
    }

    /**
     * Also called on its own after setIsBluetoothSupported(false), so that a manager exists while
     * the adapter reports no Bluetooth support.
     */
    private BluetoothManager newManager() {
        BluetoothManager bluetoothManager = new BluetoothManager(application);
        bluetoothManager.setCallBack(new CallBack() {
            public void onBlueStartConnect() {
            }

            public void onBlueStopConnect() {
            }

            public void onStateChange(State state, boolean isLeft) {
                states.add((isLeft ? "L:" : "R:") + state);
            }

            public void onDataChange(DeviceInfo deviceInfo, boolean isLeft) {
                readings.add((isLeft ? "L:" : "R:") + deviceInfo.getTemperature() + "@" + deviceInfo.getTime());
            }

            public void onHistoryNotify(List<DeviceInfo> arrayList, boolean isLeft) {
                history.addAll(arrayList);
            }
        });
        return bluetoothManager;
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static int scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size();
    }

    /**
     * The latest frame written through the first GATT opened to that thermometer, as [code,
     * argument high byte, argument low byte].
     */
    private byte[] written(Thermometer thermometer) {
        return shadowOf(shadowOf(thermometer.device).getBluetoothGatts().get(0)).getLatestWrittenBytes();
    }

    @Test
    public void bothSidesAreFoundConnectedAndReportReadings() {
        assertTrue(manager.startConnect(LEFT, RIGHT));
        left.advertise();
        right.advertise();
        // 500 ms covers several 100 ms advertise rounds plus the delayed connect, discovery and
        // descriptor callbacks of both sides.
        idleFor(500);
        left.sendReading(36.5, 40, 21, 100);
        right.sendReading(36.25, 41, 21, 101);
        idleFor(0);

        // Both sides enter FINDING at startConnect, and the left side must reach CONNECTED before
        // the right side starts connecting.
        assertEquals(List.of("L:FINDING", "R:FINDING", "L:CONNECTING", "L:CONNECTED", "R:CONNECTING", "R:CONNECTED"), states);
        // Only the last two entries are compared, since readings may also hold earlier
        // onDataChange calls.
        assertEquals(List.of("L:36.5@100", "R:36.25@101"), readings.subList(readings.size() - 2, readings.size()));
        assertEquals(State.CONNECTED, manager.getRightDeviceState());
        assertEquals(100, manager.getLeftDevice().getTime());
        assertEquals("R", manager.getRightDevice().getName());
    }

    @Test
    public void theTimerAsksEvery3sUntilBatteryCalibrationHistorySizeAndVersionsAreIn() {
        manager.startConnectLeftDevice(LEFT);
        left.advertise();
        idleFor(0);
        // Each 3 s tick writes the next query with a zero argument, 0x01 battery through 0x05
        // hardware version; the first is already written by the idleFor(0) right after connecting.
        for (int command = 0x01; command <= 0x05; command++) {
            assertArrayEquals(new byte[]{(byte) command, 0, 0}, written(left));
            idleFor(3000);
        }
        DeviceInfo info = manager.getLeftDevice();
        assertEquals(90, info.getBattery());
        assertEquals(3650, info.getCalibrationTemp());
        assertEquals(0, info.getHistoryDataCount());
        assertEquals("2.0", info.getFirmwareVersion());
        assertEquals("B1", info.getHardwareVersion());
        // A zero next-task time means the main looper is empty. The timer stopped once all five
        // answers were in, and the advertise loop stopped reposting once a client connected.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void commandsWriteTheirFrameToAConnectedSideOnly() {
        manager.startConnectLeftDevice(LEFT);
        // A record stored before connecting plus the reading below gives two records: length 2 ×
        // 10 bytes = 20, count 2.
        left.record(35.5, 30, 20, 7);
        left.advertise();
        idleFor(0);
        left.sendReading(36.75, 45.5, -1.25, 9);
        // Only the left side was requested, and its scan ended once it was found; the right side
        // was never started, so it stays NO_DEVICE.
        assertEquals(0, scans());
        assertEquals(State.NO_DEVICE, manager.getRightDeviceState());

        assertTrue(manager.getHistoryDataSize(true));
        idleFor(0);
        assertEquals(20, manager.getLeftDevice().getHistoryDataLength());
        assertEquals(2, manager.getLeftDevice().getHistoryDataCount());

        // 0x0101 is split into high byte 1 and low byte 1, i.e. offset 257, past both records, so
        // that batch is empty. Offset 1 then returns just the second record, the reading at time
        // 9, which leaves history with one entry.
        assertTrue(manager.getHistoryData(true, 0x0101));
        assertArrayEquals(new byte[]{0x09, 1, 1}, written(left));
        assertTrue(manager.getHistoryData(true, 1));
        idleFor(0);
        assertEquals(1, history.size());
        // −1.25 travels as the signed hundredths value −125, so a negative ambient temperature
        // survives the int16 encoding.
        assertEquals(-1.25, history.get(0).getEnvTemperature(), 0);
        assertEquals(45.5, history.get(0).getHumidity(), 0);
        assertEquals(9, history.get(0).getTime());

        assertTrue(manager.getCalibrateTemp(true));
        assertArrayEquals(new byte[]{0x02, 0, 0}, written(left));
        // Clearing answers with a 0x06 frame, which resets the history length and count to 0.
        assertTrue(manager.clearData(true));
        idleFor(0);
        assertEquals(0, manager.getLeftDevice().getHistoryDataCount());

        // The right side never connected, so every command for it returns false.
        assertFalse(manager.getHistoryDataSize(false));
        assertFalse(manager.getHistoryData(false, 0));
        assertFalse(manager.getCalibrateTemp(false));
        assertFalse(manager.clearData(false));
    }

    @Test
    public void startConnectRefusesWithAToast() {
        // A null left address and an empty right address are both refused, with the toast asserted
        // verbatim.
        assertFalse(manager.startConnect(null, ""));
        assertEquals("没有找到需要连接的设备", ShadowToast.getTextOfLatestToast());

        // Denying only fine location is enough to refuse, and both sides report NO_PERMISSION.
        shadowOf(application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertFalse(manager.startConnect(LEFT, RIGHT));
        assertEquals("请开启相关权限", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("L:NO_PERMISSION", "R:NO_PERMISSION"), states);

        // With the adapter off, the call is refused before any scan starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(manager.startConnect(LEFT, RIGHT));
        assertEquals("蓝牙未打开，请打开后再尝试连接", ShadowToast.getTextOfLatestToast());
        assertEquals(0, scans());

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // A new manager is built after support is switched off, and that one's startConnect is
        // refused.
        assertFalse(newManager().startConnect(LEFT, RIGHT));
        assertEquals("当前设备暂不支持蓝牙", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noDeviceFoundBeforeTheScanTimesOut() {
        // With a 5000 ms scan time, the scan is still running at 4999 ms and gone at exactly 5000
        // ms, which then records NO_FOUND.
        manager.setScanMillis(5000);
        manager.startConnectRightDevice(RIGHT);
        idleFor(4999);
        assertEquals(1, scans());
        idleFor(1);
        assertEquals(0, scans());
        assertEquals(List.of("R:FINDING", "R:NO_FOUND"), states);

        // Bluetooth is switched off during the scan, with no BLE scanning while off: the timeout still ends it.
        manager.startConnectLeftDevice(LEFT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        idleFor(5000);
        assertEquals(List.of("R:FINDING", "R:NO_FOUND", "L:FINDING", "L:NO_FOUND"), states);
    }

    @Test
    public void aDroppedSideIsDisconnectedAndAResetSideHasNoDevice() {
        manager.startConnect(LEFT, RIGHT);
        left.advertise();
        right.advertise();
        idleFor(500);
        // A disconnection while connected leaves the side in DISCONNECT with its serial port
        // closed.
        right.drop();
        idleFor(0);
        assertEquals(State.DISCONNECT, manager.getRightDeviceState());
        assertFalse(manager.mRightDevice.isSerialPortOpen());

        // Reset clears the left address, so later commands to the left side return false.
        manager.resetLeftDevice();
        assertEquals(State.NO_DEVICE, manager.getLeftDeviceState());
        assertFalse(manager.mLeftDevice.isAddressNotNullOrEmpty());
        assertFalse(manager.getCalibrateTemp(true));
    }

    @Test
    public void onDestroyStopsTheTimerTheScanAndTheConnections() {
        manager.startConnect(LEFT, RIGHT);
        left.advertise();
        idleFor(0);
        BluetoothGatt gatt = shadowOf(left.device).getBluetoothGatts().get(0);
        // onDestroy runs right after the left side connects. A further 60 s of looper time writes
        // nothing new, so the latest frame is still the first 0x01 query; the scan still looking
        // for the right side is stopped, and the left GATT is closed.
        manager.onDestroy();
        idleFor(60000);
        assertArrayEquals(new byte[]{0x01, 0, 0}, written(left));
        assertEquals(0, scans());
        assertTrue(shadowOf(gatt).isClosed());
    }
}
