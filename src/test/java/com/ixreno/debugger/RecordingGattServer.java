/*
 * Replaces Robolectric's Bluetooth GATT server shadow so tests can see what a peripheral sent.
 * Every response status is appended to statuses before the stock shadow handles the response.
 * Every characteristic push is appended to pushes as a line of the form "I" or "N", device
 * address, then the characteristic's current value in hex. Both lists are package-visible and
 * never cleared here.
 */
package com.ixreno.debugger;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;

import com.ixreno.debugger.ble.BleUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.util.ArrayList;
import java.util.List;

/** Test shadow: records response statuses and Notify/Indicate pushes, which the stock shadow drops. */
@Implements(BluetoothGattServer.class)
public class RecordingGattServer extends ShadowBluetoothGattServer {
    final List<Integer> statuses = new ArrayList<>();
    final List<String> pushes = new ArrayList<>();

    @Implementation
    @Override
    protected boolean sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
        // The status is recorded before delegating, so it is kept even if the stock shadow rejects
        // the response.
        statuses.add(status);
        return super.sendResponse(device, requestId, status, offset, value);
    }

    @Implementation
    protected boolean notifyCharacteristicChanged(BluetoothDevice device,
            BluetoothGattCharacteristic characteristic, boolean confirm) {
        // Indications (confirm true) are marked "I" and notifications "N". The value is read from
        // the characteristic at push time, so later changes to it do not alter the recorded line.
        pushes.add((confirm ? "I " : "N ") + device.getAddress() + " " + BleUtil.hex(characteristic.getValue()));
        // Always reports success and never calls the stock shadow.
        return true;
    }
}
