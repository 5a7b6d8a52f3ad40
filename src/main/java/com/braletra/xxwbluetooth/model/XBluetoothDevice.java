/*
 * Holds the state of one Bluetooth LE link: the device, its GATT handle, the serial-port and OAD
 * services with their characteristics, two open flags, a retry counter and lazily created device
 * info. Callers fill it through setters, read the characteristics back when exchanging data, and
 * call reset to release the GATT connection and return every field to its empty state. The retry
 * counter is raised by tryCountAdd and tested by isDidBest.
 */
package com.braletra.xxwbluetooth.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.renmenia.bluetooth.model.DeviceInfo;
import com.braletra.xxwbluetooth.enums.State;

public class XBluetoothDevice {
    private String address;

    private State state;

    private BluetoothDevice bluetoothDevice;

    private BluetoothGattService serviceSerialPort;

    private BluetoothGattCharacteristic characteristicWrite;

    private BluetoothGattCharacteristic characteristicNotify;


    private BluetoothGattService serviceOAD;

    private DeviceInfo deviceInfo;

    private BluetoothGatt bluetoothGatt;



    private BluetoothGattCharacteristic charIdentify;

    private BluetoothGattCharacteristic charBlock;

    private boolean isOADOpen;

    private boolean isSerialPortOpen;

    public boolean isOADOpen() {
        return isOADOpen;
    }

    public void setOADOpen(boolean OADOpen) {
        isOADOpen = OADOpen;
    }

    public boolean isSerialPortOpen() {
        return isSerialPortOpen;
    }

    public void setSerialPortOpen(boolean serialPortOpen) {
        isSerialPortOpen = serialPortOpen;
    }

    /**
     * Raised only by tryCountAdd and set back to 0 by clearTryCount or reset; nothing caps it.
     */
    private int tryCount;

    /**
     * With this constructor, address and bluetoothDevice stay null, so isAddressNotNullOrEmpty
     * returns false until setAddress is called.
     */
    public XBluetoothDevice(State state){
        this.state = state;
    }

    /**
     * With this constructor, state stays null until updateState is called.
     */
    public XBluetoothDevice(BluetoothDevice bluetoothDevice){
        this.bluetoothDevice = bluetoothDevice;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public BluetoothGattService getServiceSerialPort() {
        return serviceSerialPort;
    }

    public void setServiceSerialPort(BluetoothGattService serviceSerialPort) {
        this.serviceSerialPort = serviceSerialPort;
    }

    public BluetoothGattCharacteristic getCharacteristicWrite() {
        return characteristicWrite;
    }

    public void setCharacteristicWrite(BluetoothGattCharacteristic characteristicWrite) {
        this.characteristicWrite = characteristicWrite;
    }

    public BluetoothGattCharacteristic getCharacteristicNotify() {
        return characteristicNotify;
    }

    public void setCharacteristicNotify(BluetoothGattCharacteristic characteristicNotify) {
        this.characteristicNotify = characteristicNotify;
    }

    public BluetoothGattService getServiceOAD() {
        return serviceOAD;
    }

    public void setServiceOAD(BluetoothGattService serviceOAD) {
        this.serviceOAD = serviceOAD;
    }

    /**
     * Created on the first call and again after reset nulls it, so this getter does not return
     * null.
     */
    public DeviceInfo getDeviceInfo() {
        if (deviceInfo == null){
            deviceInfo = new DeviceInfo();
        }
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }

    public BluetoothGattCharacteristic getCharIdentify() {
        return charIdentify;
    }

    public void setCharIdentify(BluetoothGattCharacteristic charIdentify) {
        this.charIdentify = charIdentify;
    }

    public BluetoothGattCharacteristic getCharBlock() {
        return charBlock;
    }

    public void setCharBlock(BluetoothGattCharacteristic charBlock) {
        this.charBlock = charBlock;
    }

    public void tryCountAdd() {
       this.tryCount = this.tryCount + 1;
    }


    /**
     * Compares with ==, so it is true only at exactly 5: five tryCountAdd calls from 0 give true,
     * and a sixth gives 6 and false again.
     */
    public boolean isDidBest(){
        return this.tryCount == 5;
    }

    public void clearTryCount() {
         tryCount = 0;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void updateState(State state) {
        this.state = state;
    }

    public State getState(){
        return this.state;
    }

    /**
     * After reset the address is "", so this returns false until a new address is set.
     */
    public boolean isAddressNotNullOrEmpty(){
        return this.address != null && this.address.length() > 0;
    }

    public String getAddress(){
        return address;
    }

    /**
     * When a GATT handle exists, it is disconnected and then closed before the field is nulled, so
     * later getBluetoothGatt calls return null.
     */
    public void reset() {
        if (bluetoothGatt != null){
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }

        // Set to the empty string, not null, so getAddress returns "" after reset.
        address = "";
        state = State.NO_DEVICE;
        bluetoothGatt = null;
        bluetoothDevice = null;
        serviceSerialPort = null;
        characteristicWrite = null;
        characteristicNotify = null;
        serviceOAD = null;
        charIdentify = null;
        charBlock = null;

        isOADOpen = false;
        isSerialPortOpen = false;

        tryCount = 0;

        // Dropped here rather than cleared in place; the next getDeviceInfo call builds a new
        // empty instance.
        deviceInfo = null;
    }
}
