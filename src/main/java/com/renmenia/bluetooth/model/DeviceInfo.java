/*
 * DeviceInfo holds one device's readings and descriptive values in plain mutable fields, together
 * with a growable byte buffer. Bytes are appended one at a time with setByte, read back as an
 * array with getData, checked with isEmpty and emptied with clear. The buffer and the other fields
 * are independent: clearing bytes resets nothing else.
 */
package com.renmenia.bluetooth.model;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfo {
    private String name;
    private int calibrationTemp;
    private int battery;
    private String systemID;
    private String firmwareVersion;
    private String hardwareVersion;
    /**
     * Starts at -1 rather than 0, and so does the history count below, until the matching setter
     * stores a value.
     */
    private int historyDataLength = -1;// 历史数据长度
    private int historyDataCount = -1;// 历史数据条数
    private double temperature;
    private double humidity;
    private double envTemperature;
    private long time;

    /**
     * 不用关注下面这两个属性的功能
     */
    private boolean isCanSendMsg = true;
    /**
     * Keeps bytes in the order setByte added them, boxed as Byte objects, and grows without limit
     * until clear is called.
     */
    private List<Byte> bytes = new ArrayList<>();

    public void setByte(byte b) {
        bytes.add(b);
    }

    /**
     * Empties only the byte buffer; readings such as temperature or battery keep their values.
     */
    public void clear() {
        bytes.clear();
    }

    public boolean isEmpty() {
        return bytes.isEmpty();
    }

    /**
     * Copies the buffer into a new array in append order, so after setByte(1) then setByte(2) it
     * returns {1, 2}. An empty buffer yields a zero-length array, and later setByte calls leave an
     * array already returned unchanged.
     */
    public byte[] getData() {
        byte[] bt = new byte[bytes.size()];
        for (int i = 0; i < bytes.size(); i++)
            bt[i] = bytes.get(i);

        return bt;
    }

    public boolean isCanSendMsg() {
        return isCanSendMsg;
    }

    public void setCanSendMsg(boolean canSendMsg) {
        isCanSendMsg = canSendMsg;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCalibrationTemp() {
        return calibrationTemp;
    }

    public void setCalibrationTemp(int calibrationTemp) {
        this.calibrationTemp = calibrationTemp;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public String getSystemID() {
        return systemID;
    }

    public void setSystemID(String systemID) {
        this.systemID = systemID;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public int getHistoryDataLength() {
        return historyDataLength;
    }

    public void setHistoryDataLength(int historyDataLength) {
        this.historyDataLength = historyDataLength;
    }

    public int getHistoryDataCount() {
        return historyDataCount;
    }

    public void setHistoryDataCount(int historyDataCount) {
        this.historyDataCount = historyDataCount;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public double getHumidity() {
        return humidity;
    }

    public void setHumidity(double humidity) {
        this.humidity = humidity;
    }

    public double getEnvTemperature() {
        return envTemperature;
    }

    public void setEnvTemperature(double envTemperature) {
        this.envTemperature = envTemperature;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
