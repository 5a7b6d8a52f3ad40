/*
 * Bridges the Flutter method channel "xxwbluetooth" to a BluetoothManager that talks to a left and
 * a right device. Dart calls start the manager, connect both addresses and read the latest reading
 * of each side. The manager reports readings and history batches back through CallBack. Results
 * for linkBluetooth and getHistory are stored and answered later from those callbacks on the main
 * looper. History is pulled one request at a time, left side first; onDataChange, onHistoryNotify
 * and sendHistoryCmd share isFetchHistoryData, the two count fields and the two history lists.
 */
package com.braletra.xxwbluetooth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.renmenia.bluetooth.model.DeviceInfo;
import com.braletra.xxwbluetooth.enums.State;
import com.braletra.xxwbluetooth.impl.CallBack;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XxwbluetoothPlugin implements MethodChannel.MethodCallHandler, CallBack {
    /** Plugin registration. */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        MethodChannel channel = new MethodChannel(registrar.messenger(), "xxwbluetooth");
        channel.setMethodCallHandler(new XxwbluetoothPlugin(registrar.activity()));
    }

    /**
     * Set only by initBluetooth, and linkBluetooth, getDeviceInfo and stopScan dereference it, so
     * initBluetooth must come before them.
     */
    private BluetoothManager manager;
    private Context context;
    private String leftMac, rightMac;
    /**
     * Latest reading per side with a non-zero time, null until the first such reading arrives.
     */
    private DeviceInfo leftData, rightData;
    /**
     * Pending linkBluetooth result, answered once and then cleared when both sides have a reading.
     */
    private MethodChannel.Result hasDataResultCallback;
    private MethodChannel.Result historyDataCallback;

    /**
     * True while a history run waits for batches, which keeps canFetchHistory from starting a
     * second run.
     */
    private boolean isFetchHistoryData = false;

    /**
     * Entry counts taken at the start of a run; the run continues until each list holds at least
     * this many.
     */
    private int leftHistoryDataLen=0;
    private int rightHistoryDataLen=0;
    private List<DeviceInfo> leftHisData = new ArrayList<>();
    private List<DeviceInfo> rightHisData = new ArrayList<>();

    public XxwbluetoothPlugin(Context context) {
        this.context = context;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Log.i("tags","call method: "+call.method);
        switch (call.method) {
            case "initBluetooth":
                manager = new BluetoothManager(context);
                manager.setCallBack(this);
                result.success("{\"code\":\"success\"}");
                break;
            case "linkBluetooth":
                // The arguments must be a list of at least two addresses, left then right, each
                // given as hex pairs without separators.
                List<String> macs = (List<String>) call.arguments;
                leftMac = macTransfer(macs.get(0));
                rightMac = macTransfer(macs.get(1));
                manager.startConnect(leftMac, rightMac);

                // No reply here; onDataChange answers it once both sides have reported.
                hasDataResultCallback = result;
                break;
            case "getDeviceInfo":
                // If either side has no reading yet, the NullPointerException is caught before
                // left and right are added and "code" is removed, so the reply is "{}".
                JSONObject info = new JSONObject();
                try {
                    info.put("code","success");
                    JSONObject leftInfo = new JSONObject();
                    leftInfo.put("dianliang",leftData.getBattery());
                    leftInfo.put("gujian",leftData.getFirmwareVersion());
                    leftInfo.put("wendu",leftData.getTemperature());
                    leftInfo.put("name",leftData.getName());
                    leftInfo.put("mac",manager.mLeftDevice.getAddress());
                    leftInfo.put("yingjian",leftData.getHardwareVersion());

                    JSONObject rightInfo = new JSONObject();
                    rightInfo.put("dianliang", rightData.getBattery());
                    rightInfo.put("gujian", rightData.getFirmwareVersion());
                    rightInfo.put("wendu", rightData.getTemperature());
                    rightInfo.put("name", rightData.getName());
                    rightInfo.put("mac",manager.mRightDevice.getAddress());
                    rightInfo.put("yingjian", rightData.getHardwareVersion());
                    info.put("left",leftInfo);
                    info.put("right",rightInfo);
                }catch (Exception e) {
                    e.printStackTrace();
                    info.remove("code");
                }
                result.success(info.toString());
                break;
            case "getData":
                // A side with no reading maps to an empty object through dataInfo2Map.
                JSONObject data = new JSONObject();

                try {
                    data.put("left",dataInfo2Map(leftData));
                    data.put("right",dataInfo2Map(rightData));
                }catch (Exception e) {
                    e.printStackTrace();
                }
                result.success(data.toString());
                break;
            case "getHistory":
                // No reply yet; the run that answers it starts from the next onDataChange that
                // passes canFetchHistory.
                historyDataCallback = result;
                break;
            case "stopScan":
                manager.stopScan();
                result.success("{\"code\":\"success\"}");
                break;
            case "closeKeyboard":
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
                result.success("{\"code\":\"success\"}");
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * Resets both lists and takes the target counts from the current readings, then sends the
     * first request.
     */
    private void fetchHistoryData() {
        if(!canFetchHistory()) {
            return;
        }
        isFetchHistoryData = true;
        leftHistoryDataLen = leftData.getHistoryDataCount();
        rightHistoryDataLen = rightData.getHistoryDataCount();
        leftHisData.clear();
        rightHisData.clear();
        sendHistoryCmd();
    }

    /**
     * Each call sends at most one request, for the left device from index leftHisData.size() until
     * its count is reached, then for the right. onHistoryNotify appends each batch and calls back
     * here. Example: counts 3 and 2 with one entry per batch give left requests 0, 1, 2, then
     * right 0, 1, and the sixth call builds the reply.
     */
    private void sendHistoryCmd() {
        if(leftHisData.size()<leftHistoryDataLen) {
            boolean res = manager.sendCMDToBlue(manager.mLeftDevice.getBluetoothGatt(), manager.mLeftDevice.getCharacteristicWrite(), 0x09, leftHisData.size());
            Log.i("tags", "左设备历史消息：" + leftHisData.size() + " : " + res);
            // A request that is not sent ends the run; the next reading starts it again.
            if(!res) isFetchHistoryData=false;
        }else if(rightHisData.size()<rightHistoryDataLen) {
            boolean res =manager.sendCMDToBlue(manager.mRightDevice.getBluetoothGatt(),manager.mRightDevice.getCharacteristicWrite(),0x09,rightHisData.size());
            Log.i("tags","右设备历史消息："+rightHisData.size()+" : "+res);
            if(!res) isFetchHistoryData=false;
        }else{
            // Both lists are complete; this is also reached at once when both counts are zero.
            isFetchHistoryData=false;

            JSONArray leftArray = new JSONArray();
            for(DeviceInfo deviceInfo:leftHisData) {
                leftArray.put(dataInfo2Map(deviceInfo));
            }
            JSONArray rightArray = new JSONArray();
            for(DeviceInfo deviceInfo:rightHisData) {
                rightArray.put(dataInfo2Map(deviceInfo));
            }

            final JSONObject res = new JSONObject();
            // Cleared before the reply is posted, so the stored result is answered only once, and
            // so canFetchHistory blocks another run until a new getHistory arrives.
            final MethodChannel.Result historyResult = historyDataCallback;
            historyDataCallback = null;
            try {
                res.put("Thermometer_L",leftArray);
                res.put("Thermometer_R",rightArray);
                // Posted to the main looper so the Flutter result is answered on the main thread,
                // whatever thread delivered the last batch.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        historyResult.success(res.toString());
                    }
                });
            }catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Allows a run only when none is in progress, a getHistory result is waiting, and each side
     * has a reading whose history length is positive.
     */
    private boolean canFetchHistory() {
        if(isFetchHistoryData) {
            return false;
        }
        if(historyDataCallback==null) {
            return false;
        }
        if(leftData == null || leftData.getHistoryDataLength()<=0) {
            return false;
        }
        if(rightData == null || rightData.getHistoryDataLength()<=0) {
            return false;
        }
        return true;
    }

    @Override
    public void onStateChange(State state, boolean isLeft) {
        Log.i("tags","状态被修改："+isLeft+" : "+state);
    }

    @Override
    public void onDataChange(DeviceInfo info, boolean isLeft) {
        Log.i("tags", "获取到数据：" + isLeft + " at time:");
        // Readings with time 0 are dropped and leave the stored data unchanged.
        if(info.getTime()==0) {
            return;
        }
        if(isLeft) leftData = info;
        else rightData = info;

        if(leftData != null && rightData != null) {
            if(hasDataResultCallback!=null) {
                final MethodChannel.Result linkResult = hasDataResultCallback;
                hasDataResultCallback=null;
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        linkResult.success("{\"state\":\"success\"}");
                    }
                });
            }
        }
        // Tried on every accepted reading, so a waiting getHistory starts once both sides qualify.
        fetchHistoryData();
    }

    @Override
    public void onHistoryNotify(List<DeviceInfo> arrayList, boolean isLeft) {
        // Batches are appended to the side chosen by isLeft, with no check against the requested
        // index; the next request uses the new list size.
        Log.i("tags", "history data：" + isLeft + " length: " + arrayList.size() + " at time: " + new Date().getTime());
        if (isLeft) {
            leftHisData.addAll(arrayList);
            Log.i("tags", "history left length: " + leftHisData.size());
        } else {
            rightHisData.addAll(arrayList);
            Log.i("tags", "history right length: " + rightHisData.size());
        }
        sendHistoryCmd();

    }

    private JSONObject dataInfo2Map(DeviceInfo deviceInfo) {
        JSONObject map = new JSONObject();
        if(deviceInfo==null) {
            return map;
        }
        try {
            map.put("shidu",deviceInfo.getHumidity());
            map.put("shiwen",deviceInfo.getEnvTemperature());
            map.put("wendu",deviceInfo.getTemperature());
            map.put("time",deviceInfo.getTime());
            map.put("history",deviceInfo.getHistoryDataLength());
        }catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Splits the string into two-character groups joined by colons, e.g. "A1B2C3" becomes
     * "A1:B2:C3"; an odd last character is dropped ("ABC" gives "AB") and an empty string gives
     * "".
     */
    private String macTransfer(String mac) {
        StringBuilder sb = new StringBuilder();
        int n = mac.length()/2;
        for(int i=0;i<n;i++) {
            sb.append(mac.substring(i*2,(i+1)*2));
            if(i!=n-1) sb.append(":");
        }
        return sb.toString();
    }

    @Override
    public void onBlueStartConnect() {

    }

    @Override
    public void onBlueStopConnect() {

    }
}
