package com.renmenia.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.renmenia.bluetooth.model.DeviceInfo;

public class BaseBluetoothManager {
    static {
        // Loads the renmenia library at class init; without it both native calls throw
        // UnsatisfiedLinkError.
        System.loadLibrary("renmenia");
    }

    public native boolean sendCMDToBlue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int dataType, int timeSlot);

    public native Object parsingData(DeviceInfo deviceInfo, byte[] data);
}
