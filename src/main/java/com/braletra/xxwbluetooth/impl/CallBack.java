/*
 * Reports device events upward per side, with isLeft naming the device; the plugin implements it.
 */
package com.braletra.xxwbluetooth.impl;

import com.renmenia.bluetooth.model.DeviceInfo;
import com.braletra.xxwbluetooth.enums.State;

import java.util.List;

public interface CallBack {
     void onBlueStartConnect();

     void onBlueStopConnect();

     void onStateChange(State state, boolean isLeft);

     void onDataChange(DeviceInfo deviceInfo, boolean isLeft);

     void onHistoryNotify(List<DeviceInfo> arrayList, boolean isLeft);
}
