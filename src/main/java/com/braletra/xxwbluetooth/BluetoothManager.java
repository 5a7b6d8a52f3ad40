/*
 * Manages Bluetooth LE links to two peripherals, a left and a right, each held in its own
 * XBluetoothDevice. startConnect checks the adapter, the enabled state and the permissions,
 * records the target addresses and starts an unfiltered low-latency scan with a timeout.
 * onScanResult matches results by address and opens one GATT connection at a time. Service
 * discovery stores the serial-port and OAD characteristics, chained descriptor writes enable
 * notifications, and a handler-posted timer then sends query commands until each device's info is
 * filled. Scan and GATT events arrive through the BluetoothCallBack methods, and every state
 * change is reported to the CallBack.
 */
package com.braletra.xxwbluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.renmenia.bluetooth.BaseBluetoothManager;
import com.renmenia.bluetooth.model.DeviceInfo;
import com.braletra.xxwbluetooth.enums.State;
import com.braletra.xxwbluetooth.impl.BluetoothCallBack;
import com.braletra.xxwbluetooth.impl.CallBack;
import com.braletra.xxwbluetooth.impl.XBluetoothGattCallback;
import com.braletra.xxwbluetooth.impl.XScanCallback;
import com.braletra.xxwbluetooth.model.XBluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothManager extends BaseBluetoothManager implements BluetoothCallBack {

    private Context mContext;
    /**
     * Created by the no-argument constructor, so it is bound to the constructing thread's Looper;
     * both the scan timeout and the polling timer run on that thread.
     */
    private Handler handler;
    /**
     * startConnect and stopScan call this without a null check, and onDestroy calls stopScan, so
     * setCallBack must run before any of them.
     */
    private CallBack callBack;

    /**
     * Scan timeout in milliseconds; 60000 gives a 60-second scan.
     */
    private long scanMillis = 60000;

    private final BluetoothAdapter bluetoothAdapter;
    private final XScanCallback mScanCallback;
    private final XBluetoothGattCallback mBluetoothGattCallback;
    /**
     * Stays an empty list, so the scan reports every advertiser and matching by address happens in
     * onScanResult.
     */
    private List<ScanFilter> mScanFilters;
    private ScanSettings mScanSettings;

    /**
     * Per-side connection record holding the address, state, GATT handle, characteristics and
     * DeviceInfo; both fields are final and created in the constructor.
     */
    public final XBluetoothDevice mLeftDevice;
    public final XBluetoothDevice mRightDevice;

    /**
     * Set only by startConnect; while false, scan, connection, discovery and connect calls for
     * that side are ignored.
     */
    private boolean isConnectingLeft = false;
    private boolean isConnectingRight = false;

    /**
     * With no adapter, a toast is shown and the scan filters and settings are left null;
     * startConnect then returns false before they would be used.
     */
    public BluetoothManager(Context context) {
        this.mContext = context;
        handler = new Handler();
        this.mLeftDevice = new XBluetoothDevice(State.NO_DEVICE);
        this.mRightDevice = new XBluetoothDevice(State.NO_DEVICE);
        this.mScanCallback = new XScanCallback(this);
        this.mBluetoothGattCallback = new XBluetoothGattCallback(this);
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(context, "当前设备暂不支持蓝牙", Toast.LENGTH_SHORT).show();
        } else {
            initScanFilters();
            initScanSettings();
        }
    }

    /**
     * Clears every pending runnable (the timeout and the polling timer) before stopping the scan,
     * so neither fires after teardown; stopScan also reports onBlueStopConnect.
     */
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        stopScan();
        mLeftDevice.reset();
        mRightDevice.reset();
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Passing null for the right side clears isConnectingRight, so later callbacks for an earlier
     * right-side attempt are ignored.
     */
    public boolean startConnectLeftDevice(String leftDeviceAddress) {
        return startConnect(leftDeviceAddress, null);
    }

    public boolean startConnectRightDevice(String rightDeviceAddress) {
        return startConnect(null, rightDeviceAddress);
    }

    /**
     * Each failed check pairs the onBlueStartConnect call with onBlueStopConnect and returns
     * false; true means a scan was started.
     */
    public boolean startConnect(String leftDeviceAddress, String rightDeviceAddress) {
        this.callBack.onBlueStartConnect();
        if (bluetoothAdapter == null) {
            Toast.makeText(mContext, "当前设备暂不支持蓝牙", Toast.LENGTH_SHORT).show();
            this.callBack.onBlueStopConnect();
            return false;
        }
        if (!bluetoothAdapter.isEnabled()) {
            Toast.makeText(mContext, "蓝牙未打开，请打开后再尝试连接", Toast.LENGTH_SHORT).show();
            this.callBack.onBlueStopConnect();
            return false;
        }
        if (!hasPermission()) {
            // Both sides are marked NO_PERMISSION, whichever side was asked for.
            updateState(State.NO_PERMISSION, true);
            updateState(State.NO_PERMISSION, false);
            Toast.makeText(mContext, "请开启相关权限", Toast.LENGTH_SHORT).show();
            this.callBack.onBlueStopConnect();
            return false;
        }
        // A null or empty address counts as not requested; for example ("AA:BB:CC:DD:EE:FF", "")
        // connects only the left side.
        isConnectingLeft = leftDeviceAddress != null && leftDeviceAddress.length() != 0;
        isConnectingRight = rightDeviceAddress != null && rightDeviceAddress.length() != 0;
        if (!isConnectingLeft && !isConnectingRight) {
            Toast.makeText(mContext, "没有找到需要连接的设备", Toast.LENGTH_SHORT).show();
            this.callBack.onBlueStopConnect();
            return false;
        }
        if (isConnectingLeft) {
            // The address must be stored before scanning, because onScanResult and the GATT
            // callbacks identify each side by comparing against it.
            mLeftDevice.setAddress(leftDeviceAddress);
            updateState(State.FINDING, true);
        }
        if (isConnectingRight) {
            mRightDevice.setAddress(rightDeviceAddress);
            updateState(State.FINDING, false);
        }
        connect();

        return true;
    }

    /**
     * Starts the scan and schedules scanTimeOutTimer; a matching result or the timeout later ends
     * the scan through stopScan.
     */
    private void connect() {
        Log.i("tags", "开始扫描蓝牙");
        bluetoothAdapter.getBluetoothLeScanner().startScan(mScanFilters, mScanSettings, mScanCallback);
        handler.postDelayed(scanTimeOutTimer, scanMillis);
    }

    public void stopScan() {
        // Removing the timeout first keeps it from firing after a scan that was stopped early; the
        // scanner is null-checked because getBluetoothLeScanner returns null while Bluetooth is
        // off.
        handler.removeCallbacks(scanTimeOutTimer);
        if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
        }
        this.callBack.onBlueStopConnect();
    }

    /**
     * All four permissions must be granted; a single denial makes startConnect fail.
     */
    private boolean hasPermission() {
        return checkSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private int checkSelfPermission(String permission) {
        // Before API 23 permissions are granted at install time, so they are treated as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? mContext.checkSelfPermission(permission) : PackageManager.PERMISSION_GRANTED;
    }

    private void initScanSettings() {
        if (mScanSettings == null) {
            // Low-latency mode scans continuously for the fastest discovery; on API 23 and above,
            // aggressive matching with every match reported makes each advertisement reach
            // onScanResult.
            ScanSettings.Builder builder = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            // 6.0以上的系统才进行设置
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            }
            mScanSettings = builder.build();
        }
    }

    private void initScanFilters() {
        if (mScanFilters == null) {
            mScanFilters = new ArrayList<>();
        }
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        Log.i("tags", "onScanResult: " + callbackType);
        // With no result, the scan is stopped only when neither side is wanted.
        if (result == null) {
            Log.i("tags", "");
            if (!isConnectingLeft && !isConnectingRight) {
                stopScan();
            }
        } else {
            BluetoothDevice device = result.getDevice();
            if (device.getAddress().equals(mLeftDevice.getAddress()) && isConnectingLeft) {
                // Keeps a single GATT connection in progress; the left side stays FINDING until a
                // later scan result arrives once the right side has left CONNECTING.
                if (getRightDeviceState() == State.CONNECTING) {
                    return;
                }
                updateState(State.CONNECTING, true);
                mLeftDevice.setBluetoothDevice(device);
                mLeftDevice.getDeviceInfo().setSystemID(device.getAddress());
                mLeftDevice.getDeviceInfo().setName(device.getName());
                connectBlueTooth(true);

                // When the right side is also wanted, the scan keeps running to find it.
                if (!isConnectingRight) {
                    stopScan();
                }

            } else if (device.getAddress().equals(mRightDevice.getAddress()) && isConnectingRight) {
                if (getLeftDeviceState() == State.CONNECTING) {
                    return;
                }
                updateState(State.CONNECTING, false);
                mRightDevice.setBluetoothDevice(device);
                mRightDevice.getDeviceInfo().setSystemID(device.getAddress());
                mRightDevice.getDeviceInfo().setName(device.getName());
                connectBlueTooth(false);

                if (!isConnectingLeft) {
                    stopScan();
                }
            } else {
                // Results from other devices serve only to stop the scan once every wanted side is
                // CONNECTED; for example, with only the right side wanted and already CONNECTED,
                // the first unrelated advertisement stops it.
                if (isConnectingLeft && !isConnectingRight && mLeftDevice.getState() == State.CONNECTED) {
                    stopScan();
                }
                if (!isConnectingLeft && isConnectingRight && mRightDevice.getState() == State.CONNECTED) {
                    stopScan();
                }
                if (!isConnectingLeft && !isConnectingRight) {
                    stopScan();
                }
                if (isConnectingLeft && isConnectingRight && mLeftDevice.getState() == State.CONNECTED && mRightDevice.getState() == State.CONNECTED) {
                    stopScan();
                }
            }
        }
    }

    /**
     * Synchronized because it is reached from both scan results and GATT discovery callbacks. A
     * side is connected only while the other side is not CONNECTING; an existing GATT handle is
     * reused through connect() instead of opening a second one. Otherwise connectGatt with
     * autoConnect true lets the system connect whenever the device becomes reachable, and the
     * handle is stored for later calls.
     */
    private synchronized void connectBlueTooth(boolean isLeft) {
        Log.i("tags", "connectBlueTooth: " + isLeft);
        Log.i("tags", mLeftDevice.getState() + " " + mRightDevice.getState());
        if (isLeft) {
            if (!isConnectingLeft) return;
            // The BluetoothDevice is set only by a matching scan result, so a call from
            // onServicesDiscovered before the other side was found returns here and the scan
            // result connects it later.
            if (mLeftDevice.getBluetoothDevice() == null) return;
            if (mRightDevice.getState() == State.CONNECTED || mRightDevice.getState() != State.CONNECTING) {
                if (mLeftDevice.getState() == State.CONNECTED) return;
                if (mLeftDevice.getBluetoothGatt() != null) {
                    Log.i("tags", "");
                    mLeftDevice.getBluetoothGatt().connect();
                    return;
                }
                BluetoothGatt gatt = mLeftDevice.getBluetoothDevice().connectGatt(mContext, true, mBluetoothGattCallback);
                mLeftDevice.setBluetoothGatt(gatt);
            }
        } else {
            if (!isConnectingRight) return;
            if (mRightDevice.getBluetoothDevice() == null) return;
            if (mLeftDevice.getState() == State.CONNECTED || mLeftDevice.getState() != State.CONNECTING) {
                if (mRightDevice.getState() == State.CONNECTED) return;
                if (mRightDevice.getBluetoothGatt() != null) {
                    Log.i("tags", "");
                    mRightDevice.getBluetoothGatt().connect();
                    return;
                }
                BluetoothGatt gatt = mRightDevice.getBluetoothDevice().connectGatt(mContext, true, mBluetoothGattCallback);
                mRightDevice.setBluetoothGatt(gatt);
            }
        }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
    }

    @Override
    public void onScanFailed(int errorCode) {
    }

    /**
     * The status argument is ignored. A connected state leads only to service discovery, and the
     * side stays CONNECTING until onServicesDiscovered marks it CONNECTED. Any other state marks
     * the matching side DISCONNECT and clears its OAD and serial flags, so the descriptor-write
     * chain starts over on the next connection.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.i("tags", "onConnectionStateChange: " + gatt.getDevice().getAddress() + " " + status + " " + newState);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            gatt.discoverServices();
        } else {
            boolean isLeft = gatt.getDevice().getAddress().equals(mLeftDevice.getAddress());
            boolean isRight = gatt.getDevice().getAddress().equals(mRightDevice.getAddress());
            if (isLeft && isConnectingLeft) {
                updateState(State.DISCONNECT, true);
                mLeftDevice.setOADOpen(false);
                mLeftDevice.setSerialPortOpen(false);
            }
            if (isRight && isConnectingRight) {
                updateState(State.DISCONNECT, false);
                mRightDevice.setOADOpen(false);
                mRightDevice.setSerialPortOpen(false);
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Any device other than the left one is treated as the right one, guarded only by
        // isConnectingRight.
        boolean isLeft = gatt.getDevice().getAddress().equals(mLeftDevice.getAddress());
        if (isLeft && isConnectingLeft) {
            initDeviceServices(gatt, mLeftDevice);
            updateState(State.CONNECTED, true);
            // The second side is connected only after the first side's discovery completes, which
            // keeps one GATT connection in progress at a time.
            if (isConnectingRight) connectBlueTooth(false);
        } else if (!isLeft && isConnectingRight) {
            initDeviceServices(gatt, mRightDevice);
            updateState(State.CONNECTED, false);
            if (isConnectingLeft) connectBlueTooth(true);
        }
    }


    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    /**
     * A missing service is stored as null and its characteristics are left untouched. With the OAD
     * service, block writes use no-response, and enabling notification on the identify
     * characteristic issues the descriptor write whose completion in onDescriptorWrite opens the
     * serial port and then starts polling.
     */
    private void initDeviceServices(BluetoothGatt gatt, XBluetoothDevice device) {
        BluetoothGattService serviceSerialPort = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
        device.setServiceSerialPort(serviceSerialPort);
        if (serviceSerialPort != null) {
            device.setCharacteristicWrite(serviceSerialPort.getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")));
            device.setCharacteristicNotify(serviceSerialPort.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")));
        }

        BluetoothGattService serviceOAD = gatt.getService(UUID.fromString("f000ffc0-0451-4000-b000-000000000000"));
        device.setServiceOAD(serviceOAD);
        if (serviceOAD != null) {
            device.setCharIdentify(serviceOAD.getCharacteristic(UUID.fromString("f000ffc1-0451-4000-b000-000000000000")));
            device.setCharBlock(serviceOAD.getCharacteristic(UUID.fromString("f000ffc2-0451-4000-b000-000000000000")));
            device.getCharBlock().setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            enableNotification(gatt, device.getCharIdentify(), true);
            device.clearTryCount();
        }
    }

    /**
     * Enabling takes two steps: the local notification switch, then writing the standard Client
     * Characteristic Configuration descriptor (0x2902) on the peripheral. It returns false at the
     * first failed step; true means only that the write was queued, and its completion arrives in
     * onDescriptorWrite.
     */
    private boolean enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
        boolean success = gatt.setCharacteristicNotification(characteristic, enable);
        if (!success) {
            return false;
        }
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (clientConfig == null) {
            return false;
        }

        boolean isSetValue;
        if (enable) {
            isSetValue = clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            isSetValue = clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }

        boolean isSuccess = false;
        if (isSetValue) {
            isSuccess = gatt.writeDescriptor(clientConfig);
        }
        return isSuccess;
    }

    /**
     * Same two steps as enableNotification but writes the indication value, and discards every
     * result.
     */
    private void enableIndication(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
        if (gatt.setCharacteristicNotification(characteristic, enable)) {
            BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            if (clientConfig != null) {
                clientConfig.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                gatt.writeDescriptor(clientConfig);
            }
        }
    }

    /**
     * The side is chosen by address, and anything that is not the left device is treated as the
     * right. parsingData gets the side's current DeviceInfo and the raw bytes; a DeviceInfo result
     * replaces the stored one and goes to onDataChange, and any other result is cast to List and
     * passed to onHistoryNotify.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        boolean isLeft = gatt.getDevice().getAddress().equals(mLeftDevice.getAddress());
        Log.i("tags", "蓝牙收到原始数据: " + isLeft);
        if (isLeft) {
            Object result = parsingData(mLeftDevice.getDeviceInfo(), characteristic.getValue());
            if (result instanceof DeviceInfo) {
                mLeftDevice.setDeviceInfo((DeviceInfo) result);
                if (callBack != null) {
                    callBack.onDataChange(mLeftDevice.getDeviceInfo(), true);
                }
            } else {
                callBack.onHistoryNotify((List) result, true);
            }
        } else {
            Object result = parsingData(mRightDevice.getDeviceInfo(), characteristic.getValue());
            if (result instanceof DeviceInfo) {
                mRightDevice.setDeviceInfo((DeviceInfo) result);
                if (callBack != null) {
                    callBack.onDataChange(mRightDevice.getDeviceInfo(), false);
                }
            } else {
                callBack.onHistoryNotify((List) result, false);
            }
        }
    }

    /**
     * The status argument is ignored. Android GATT allows one outstanding operation, so steps are
     * chained here. The first completion, from the OAD notification write, finds the serial flag
     * false, so it enables indication on the notify characteristic and sets the flag. The second
     * completion, from that write, finds it true and restarts the polling timer.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (gatt.getDevice().getAddress().equals(mLeftDevice.getAddress())) {
            if (mLeftDevice.isSerialPortOpen()) {
                // 串口服务打开以后，自动获取电量等数据
                handler.removeCallbacks(timer);
                handler.post(timer);
            } else {
                // 开启串口服务
                enableIndication(gatt, mLeftDevice.getCharacteristicNotify(), true);
                mLeftDevice.setSerialPortOpen(true);
            }
        } else if (gatt.getDevice().getAddress().equals(mRightDevice.getAddress())) {
            if (mRightDevice.isSerialPortOpen()) {
                // 串口服务打开以后，自动获取电量等数据
                handler.removeCallbacks(timer);
                handler.post(timer);
            } else {
                // 开启串口服务
                enableIndication(gatt, mRightDevice.getCharacteristicNotify(), true);
                mRightDevice.setSerialPortOpen(true);
            }
        }
    }

    /**
     * Each tick sends at most one query per side and reposts itself after 3000 ms while data is
     * missing. The left side is served first: while its info is incomplete the tick returns early,
     * so the right side is queried only after the left is complete. For example, with the left
     * complete and the right missing its battery, the right's battery query is sent and the timer
     * runs again 3 s later. It stops rescheduling once neither CONNECTED side has anything
     * missing.
     */
    private Runnable timer = new Runnable() {
        @Override
        public void run() {
            if (mLeftDevice.getState() == State.CONNECTED) {
                if (!getData(mLeftDevice)) {
                    handler.postDelayed(this, 3000);
                    return;
                }
            }
            if (mRightDevice.getState() == State.CONNECTED) {
                if (!getData(mRightDevice)) {
                    handler.postDelayed(this, 3000);
                }
            }
        }
    };

    public DeviceInfo getLeftDevice() {
        return mLeftDevice == null ? null : mLeftDevice.getDeviceInfo();
    }

    public DeviceInfo getRightDevice() {
        return mRightDevice == null ? null : mRightDevice.getDeviceInfo();
    }

    public boolean getHistoryData(boolean isLeft, int count) {
        return getHistoryData(isLeft ? mLeftDevice : mRightDevice, count);
    }

    /**
     * Frame is [command, count high byte, count low byte], using only the low 16 bits of count;
     * count 300 becomes 0x01, 0x2C.
     */
    public boolean getHistoryData(XBluetoothDevice device, int count) {
        return writeToGattCharacteristic(device, new byte[]{0x09, (byte) (count >> 8), (byte) count});
    }

    public boolean getHistoryDataSize(boolean isLeft) {
        return getHistoryDataSize(isLeft ? mLeftDevice : mRightDevice);
    }

    public boolean getHistoryDataSize(XBluetoothDevice device) {
        // Commands without parameters fill both parameter bytes with zero.
        return writeToGattCharacteristic(device, new byte[]{0x03, 0, 0});
    }

    private boolean getCalibrateTemp(XBluetoothDevice device) {
        return writeToGattCharacteristic(device, new byte[]{0x02, 0, 0});
    }

    public boolean getCalibrateTemp(boolean isLeft) {
        return getCalibrateTemp(isLeft ? mLeftDevice : mRightDevice);
    }

    /**
     * Needs the device, its write characteristic and its GATT handle. The value is set on the
     * shared characteristic and then written; true means the write was queued, and false comes
     * back when any of those is null or the stack refuses the write, for example while another
     * GATT operation is pending.
     */
    private boolean writeToGattCharacteristic(XBluetoothDevice device, byte[] value) {
        if (device != null && device.getCharacteristicWrite() != null && device.getBluetoothGatt() != null) {
            if (device.getCharacteristicWrite().setValue(value)) {
                return device.getBluetoothGatt().writeCharacteristic(device.getCharacteristicWrite());
            }
        }
        return false;
    }

    private void getData(boolean isLeft, int command) {
        writeToGattCharacteristic(isLeft, command);
    }

    // Falls back to the right device when the left one is not ready
    private boolean writeToGattCharacteristic(boolean isLeft, int command) {
        if (isLeft) {
            if (mLeftDevice != null && mLeftDevice.getCharacteristicWrite() != null && mLeftDevice.getBluetoothGatt() != null) {
                return sendCMDToBlue(mLeftDevice.getBluetoothGatt(), mLeftDevice.getCharacteristicWrite(), command, 0);
            }
        }
        if (mRightDevice != null && mRightDevice.getCharacteristicWrite() != null && mRightDevice.getBluetoothGatt() != null) {
            return sendCMDToBlue(mRightDevice.getBluetoothGatt(), mRightDevice.getCharacteristicWrite(), command, 0);
        }
        return false;
    }

    /**
     * Fields are checked in a fixed order, and each call queries only the first one missing and
     * returns false. The sentinels are 0 for battery and calibration temperature, -1 for both
     * history count and length together, and null or empty for the versions. For example, battery
     * 80 and calibration 0 sends the calibration query. The write result is not checked, so a lost
     * query is sent again on the next tick; true means every field is present.
     */
    private boolean getData(XBluetoothDevice device) {
        if (device.getDeviceInfo().getBattery() == 0) {
            getBattery(device);
            return false;
        } else if (device.getDeviceInfo().getCalibrationTemp() == 0) {
            getCalibrateTemp(device);
            return false;
        } else if (device.getDeviceInfo().getHistoryDataCount() == -1 && device.getDeviceInfo().getHistoryDataLength() == -1) {
            getHistoryDataSize(device);
            return false;
        } else if (device.getDeviceInfo().getFirmwareVersion() == null || device.getDeviceInfo().getFirmwareVersion().equals("")) {
            getFirmwareVersion(device);
            return false;
        } else if (device.getDeviceInfo().getHardwareVersion() == null || device.getDeviceInfo().getHardwareVersion().equals("")) {
            getHardwareVersion(device);
            return false;
        } else {
            return true;
        }
    }

    private boolean getHardwareVersion(XBluetoothDevice device) {
        return writeToGattCharacteristic(device, new byte[]{0x05, 0, 0});
    }

    private boolean getFirmwareVersion(XBluetoothDevice device) {
        return writeToGattCharacteristic(device, new byte[]{0x04, 0, 0});
    }

    private boolean getBattery(XBluetoothDevice device) {
        return writeToGattCharacteristic(device, new byte[]{0x01, 0, 0});
    }

    public boolean clearData(boolean isLeft) {
        return clearData(isLeft ? mLeftDevice : mRightDevice);
    }

    private boolean clearData(XBluetoothDevice device) {
        return writeToGattCharacteristic(device, new byte[]{0x06, 0, 0});
    }

    /**
     * Runs scanMillis after connect. Only sides still FINDING become NO_FOUND; sides already
     * CONNECTING or later keep their state.
     */
    private Runnable scanTimeOutTimer = new Runnable() {
        @Override
        public void run() {
            stopScan();
            if (mLeftDevice.getState() == State.FINDING) {
                updateState(State.NO_FOUND, true);
            }
            if (mRightDevice.getState() == State.FINDING) {
                updateState(State.NO_FOUND, false);
            }
        }
    };

    /**
     * Synchronized so that a state update and its notification stay paired when called from
     * different callback threads; the callback receives the state read back from the device after
     * the update.
     */
    private synchronized void updateState(State state, boolean isLeft) {
        if (isLeft) {
            mLeftDevice.updateState(state);
            notifyStateChange(mLeftDevice, true);
        } else {
            mRightDevice.updateState(state);
            notifyStateChange(mRightDevice, false);
        }
    }

    private void notifyStateChange(XBluetoothDevice device, boolean isLeft) {
        if (this.callBack != null) {
            this.callBack.onStateChange(device.getState(), isLeft);
        }
    }

    public State getLeftDeviceState() {
        return mLeftDevice.getState();
    }

    public State getRightDeviceState() {
        return mRightDevice.getState();
    }

    /**
     * Affects only scans started afterwards; a timeout already posted keeps its old delay.
     */
    public void setScanMillis(long scanMillis) {
        this.scanMillis = scanMillis;
    }

    /**
     * Resets only the device record; the isConnecting flags, the scan and any pending timers are
     * left as they are.
     */
    public void resetRightDevice() {
        mRightDevice.reset();
    }

    public void resetLeftDevice() {
        mLeftDevice.reset();
    }
}
