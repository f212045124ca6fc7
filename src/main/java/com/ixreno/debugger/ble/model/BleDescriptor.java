package com.ixreno.debugger.ble.model;

/** 用户配置的一个描述符。 */
public class BleDescriptor {

    private final String uuid;
    private final int permissions;
    private final String name;
    private byte[] value;

    public BleDescriptor(String uuid, int permissions, byte[] value, String name) {
        this.uuid = uuid;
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

    public int getPermissions() {
        return permissions;
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }
}
