/*
 * Keeps one BLE GATT connection per watched address, used only to poll the remote signal strength,
 * and turns each result into a status line. `watch` opens a `Reader`, which is both the connection
 * callback and the per-device state, and starts a repeating two-second tick on the main looper.
 * Each tick polls every reader, reports through `onChanged` and reschedules itself while any
 * reader is registered. On failure a reader closes its connection but stays in the map, so
 * `summary` can still show the reason. `unwatch` and `clear` remove readers and close them.
 */
package com.ixreno.debugger.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class ConnectedRssiMonitor {
    private final Context context;
    private final Runnable onChanged;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Reader> readers = new HashMap<>();

    ConnectedRssiMonitor(Context context, Runnable onChanged) {
        this.context = context;
        this.onChanged = onChanged;
    }

    void watch(BluetoothDevice device, String address) {
        // A second watch for the same address neither reopens nor resets the existing reader.
        if (readers.containsKey(address)) return;
        Reader reader = new Reader(address);
        // Registered before `connectGatt` so that `current()` accepts callbacks from the new
        // connection.
        readers.put(address, reader);
        try {
            // Callbacks arrive on the `main` handler, the same thread that runs `tick`.
            reader.gatt = device.connectGatt(context, false, reader, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, main);
            if (reader.gatt == null) reader.fail("系统暂不支持读取");
        } catch (SecurityException ignored) {
            reader.fail("缺少蓝牙连接权限");
        } catch (RuntimeException e) {
            Log.w("BLE_RSSI", "Cannot attach RSSI reader", e);
            reader.fail("系统暂不支持读取");
        }
        // Removing before posting keeps a single tick chain when several devices are watched.
        main.removeCallbacks(tick);
        main.post(tick);
    }

    void unwatch(String address) {
        Reader reader = readers.remove(address);
        if (reader != null) reader.close();
        if (readers.isEmpty()) main.removeCallbacks(tick);
    }

    void clear() {
        main.removeCallbacks(tick);
        ArrayList<Reader> held = new ArrayList<>(readers.values());
        // Once the map is cleared, `current()` rejects any late callbacks from these connections.
        readers.clear();
        for (Reader reader : held) reader.close();
    }

    /**
     * No reader gives the generic reading text. A reader with no sample shows its state. A recent
     * sample with no error state shows live. Any other sample is shown as the last value, marked
     * unavailable.
     */
    String summary(String address) {
        Reader reader = readers.get(address);
        if (reader == null) return "RSSI：读取中";
        long now = SystemClock.elapsedRealtime();
        if (reader.sample == null) return "RSSI：" + reader.state;
        if (reader.state == null && reader.sample.isRecent(now)) return "RSSI " + reader.sample.describe(now);
        return "上次 RSSI " + reader.sample.describe(now) + " · 当前暂不可用";
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.elapsedRealtime();
            for (Reader reader : new ArrayList<>(readers.values())) reader.poll(now);
            onChanged.run();
            // When the last reader is gone the chain is not rescheduled, so polling stops.
            if (!readers.isEmpty()) main.postDelayed(this, 2000L);
        }
    };

    private final class Reader extends BluetoothGattCallback {
        final String address;
        final long openedAt = SystemClock.elapsedRealtime();
        BluetoothGatt gatt;
        boolean ready;
        boolean pending;
        long requestedAt;
        int failures;
        RssiSample sample;
        String state = "读取中";

        Reader(String address) {
            this.address = address;
        }

        /**
         * Drops callbacks from a reader that was unwatched or replaced, or whose connection was
         * already closed.
         */
        boolean current(BluetoothGatt active) {
            return readers.get(address) == this && gatt == active;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt active, int status, int newState) {
            if (!current(active)) return;
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                ready = true;
                // Requests the first reading at once instead of waiting up to two seconds for the
                // next tick.
                poll(SystemClock.elapsedRealtime());
            } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                fail("暂不可用，请重新连接后重试");
            }
            onChanged.run();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt active, int rssi, int status) {
            // The `pending` check discards replies that arrive after a timeout or after `close`.
            if (!current(active) || !pending) return;
            pending = false;
            if (status == BluetoothGatt.GATT_SUCCESS && RssiSample.isValid(rssi)) {
                // The sample is stamped with the request time, not the reply time.
                sample = new RssiSample(rssi, requestedAt);
                failures = 0;
                state = null;
            } else {
                readFailed();
            }
            onChanged.run();
        }

        void poll(long now) {
            BluetoothGatt active = gatt;
            if (active == null) return;
            // Give up when the connection or an outstanding read takes 8 s or longer
            if ((!ready && now - openedAt >= 8000L)
                    || (pending && now - requestedAt >= 8000L)) {
                fail("读取超时，请重新连接后重试");
                return;
            }
            if (!ready || pending) return;
            // Only one read is outstanding at a time; while it is pending, ticks only check the
            // timeout.
            pending = true;
            requestedAt = now;
            try {
                if (!active.readRemoteRssi()) {
                    pending = false;
                    readFailed();
                }
            } catch (SecurityException ignored) {
                fail("缺少蓝牙连接权限");
            } catch (RuntimeException e) {
                Log.w("BLE_RSSI", "Cannot read RSSI", e);
                fail("系统暂不支持读取");
            }
        }

        void readFailed() {
            state = "暂未取得，正在重试";
            // Three failures in a row close the reader; any successful read resets the count to 0.
            if (++failures >= 3) fail("暂不可用，请重新连接后重试");
        }

        void fail(String reason) {
            // The reader stays registered with a non-null state, and later polls return early
            // because `gatt` is null.
            state = reason;
            close();
        }

        void close() {
            BluetoothGatt active = gatt;
            // Nulling `gatt` first makes `current()` reject any later callbacks from this
            // connection.
            gatt = null;
            pending = false;
            ready = false;
            if (active == null) return;
            try {
                active.close();
            } catch (RuntimeException e) {
                Log.w("BLE_RSSI", "Cannot close RSSI reader", e);
            }
        }
    }
}
