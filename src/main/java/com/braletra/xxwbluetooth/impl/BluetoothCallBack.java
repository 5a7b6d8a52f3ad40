/*
 * Joins GATT client events and LE scan events into one listener interface. XBluetoothGattCallback
 * forwards seven connection, service, characteristic and descriptor events to it. XScanCallback
 * forwards the three scan events. One implementation can thus handle both the scan and the link it
 * leads to.
 */
package com.braletra.xxwbluetooth.impl;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanResult;

import java.util.List;

public interface BluetoothCallBack {

    void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

    void onServicesDiscovered(BluetoothGatt thisGatt, int status);

    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    /**
     * The three scan methods match the Android ScanCallback methods that XScanCallback forwards.
     */
    void onScanResult(int callbackType, ScanResult result);

    void onScanFailed(int errorCode);

    void onBatchScanResults(List<ScanResult> results);
}
