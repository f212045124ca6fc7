/*
 * Records the CCCD bytes each client wrote, keyed by characteristic and then by device, behind one
 * monitor. Arrays are copied on the way in and out, so callers never share a stored array.
 * describe turns a value into a hex-plus-meaning label.
 */
package com.ixreno.debugger.ble;

import java.util.HashMap;
import java.util.Map;

/** 按特征、再按设备保存各客户端写入的 CCCD 值。 */
final class CccdValues {

    private final Map<String, Map<String, byte[]>> values = new HashMap<>();

    synchronized void put(String characteristicKey, String deviceId, byte[] value) {
        // A null value is stored as an empty array, and get later returns it empty rather than as
        // 00 00.
        values.computeIfAbsent(characteristicKey, ignored -> new HashMap<>())
                .put(deviceId, value == null ? new byte[0] : value.clone());
    }

    synchronized byte[] get(String characteristicKey, String deviceId) {
        Map<String, byte[]> byDevice = values.get(characteristicKey);
        byte[] value = byDevice == null ? null : byDevice.get(deviceId);
        // An unknown characteristic or device reads as 00 00, the disabled value.
        return value == null ? new byte[] { 0x00, 0x00 } : value.clone();
    }

    synchronized void removeDevice(String deviceId) {
        // Inner maps stay in place even when this leaves them empty.
        for (Map<String, byte[]> byDevice : values.values()) {
            byDevice.remove(deviceId);
        }
    }

    synchronized void clear() {
        values.clear();
    }

    static String describe(byte[] value) {
        String meaning;
        // Only two-byte values with a zero second byte are interpreted, e.g. {0x03,0x00} gives "03
        // 00 · Notify + Indicate"; null gives "(空) · 非标准值".
        if (value == null || value.length != 2 || value[1] != 0) {
            meaning = "非标准值";
        } else {
            switch (value[0]) {
                case 0: meaning = "关闭"; break;
                case 1: meaning = "Notify"; break;
                case 2: meaning = "Indicate"; break;
                case 3: meaning = "Notify + Indicate"; break;
                default: meaning = "非标准值";
            }
        }
        String hex = value == null || value.length == 0 ? "(空)" : BleUtil.hex(value);
        return hex + " · " + meaning;
    }
}
