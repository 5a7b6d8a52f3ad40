/*
 * Lists connection states, each with a description and an int value from 0 to 8 in declaration
 * order; the plugin only logs the state it receives.
 */
package com.braletra.xxwbluetooth.enums;

public enum State {
    NO_DEVICE("无连接设备",0),
    NO_PERMISSION("无权限",1),

    NOT_START("未开始连接",2),
    FINDING("搜寻设备中",3),
    NO_FOUND("没有搜索到设备",4),

    CONNECTING("连接中",5),
    CONNECTED("已连接",6),
    DISCONNECT("已断开",7),
    FAILED("连接失败",8);

    private String desc = "";
    private int value = 0;
    private State(String desc,int value) {
        this.value = value;
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
    public int getValue() {
        return value;
    }
}
