package com.ixreno.debugger.ble.model;

import java.util.ArrayList;
import java.util.List;

/** 用户配置的一个 GATT 服务：新建时启用、为主服务。 */
public class BleService {

    private final String uuid;
    private final String name;
    private final List<BleCharacteristic> characteristics = new ArrayList<>();
    private boolean enabled = true;
    private boolean primary = true;
    private boolean preset;

    public BleService(String uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isPrimary() {
        return primary;
    }

    /** 返回内部列表本身，调用方直接增删特征。 */
    public List<BleCharacteristic> getCharacteristics() {
        return characteristics;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }
}
