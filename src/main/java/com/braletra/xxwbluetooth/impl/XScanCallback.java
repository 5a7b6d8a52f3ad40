/*
 * Adapts Android's LE ScanCallback to BluetoothCallBack, forwarding single results, batches and
 * failures.
 */
package com.braletra.xxwbluetooth.impl;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

public class XScanCallback extends ScanCallback {
    private final BluetoothCallBack callBack;

    public XScanCallback(BluetoothCallBack bluetoothCallBack) {
        callBack = bluetoothCallBack;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        // A null listener is allowed; events are then ignored.
        if (callBack != null) callBack.onScanResult(callbackType, result);
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        if (callBack != null) callBack.onBatchScanResults(results);
    }

    @Override
    public void onScanFailed(int errorCode) {
        if (callBack != null) callBack.onScanFailed(errorCode);
    }
}
