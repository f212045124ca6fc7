package com.ixreno.debugger.ble.model;

import com.ixreno.debugger.ble.BleConstants;

import java.util.ArrayList;
import java.util.List;

/** 用户配置的一个特征：属性位、权限位、当前值及其描述符。 */
public class BleCharacteristic {

    private final String uuid;
    private final int properties;
    private final int permissions;
    private final String name;
    private final List<BleDescriptor> descriptors = new ArrayList<>();
    private byte[] value;
    private boolean preset;

    public BleCharacteristic(String uuid, int properties, int permissions, byte[] value, String name) {
        this.uuid = uuid;
        this.properties = properties;
        this.permissions = permissions;
        this.value = value;
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public int getProperties() {
        return properties;
    }

    public int getPermissions() {
        return permissions;
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    /** 返回内部列表本身，调用方直接增删描述符。 */
    public List<BleDescriptor> getDescriptors() {
        return descriptors;
    }

    /** 带 Notify 或 Indicate 属性的特征需要 CCCD。 */
    public boolean hasNotifyOrIndicate() {
        return (properties & (BleConstants.PROPERTY_NOTIFY | BleConstants.PROPERTY_INDICATE)) != 0;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }
}
