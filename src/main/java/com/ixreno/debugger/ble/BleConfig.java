/*
 * Holds the editable state of a BLE peripheral setup: a service list, the device name, a requested
 * MTU and advertising flags, plus a bounded, newest-first log. Log writes may come from any thread
 * and are serialized on logLock. The registered LogListener is then called through a Handler on
 * the main looper, so UI code gets additions and clears in the order they were posted. The
 * settings and the service list are plain fields with no locking.
 */
package com.ixreno.debugger.ble;

import android.os.Handler;
import android.os.Looper;

import com.ixreno.debugger.ble.model.BleService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 持有用户可配置的 BLE 数据（服务列表、设备信息、广播参数）以及操作日志。
 *
 * <p>日志通过 {@link LogListener} 推送到 UI 层。</p>
 */
public class BleConfig {

    /**
     * Upper bound on stored entries; log drops the oldest entries from the tail once the list
     * grows past it.
     */
    public static final int MAX_LOGS = 500;

    /** 日志类型，UI 会据此着色。 */
    public enum Level { READ, WRITE, NOTIFY, INDICATE, ERROR, INFO, CONNECT }

    /** 单条日志。不可变结构，可在主线程随意读取。 */
    public static final class LogEntry {
        public final long timestamp;
        public final Level level;
        public final String tag;
        public final String message;

        public LogEntry(long timestamp, Level level, String tag, String message) {
            this.timestamp = timestamp;
            this.level = level;
            this.tag = tag;
            this.message = message;
        }
    }

    /** 日志监听器，回调投递到主线程。 */
    public interface LogListener {
        void onLogAdded(LogEntry entry, int totalSize);

        void onLogsCleared();
    }

    private final List<BleService> services = new ArrayList<>();

    /** 日志，新的在头部（最新在上）。对外只暴露不可变视图。 */
    private final List<LogEntry> logs = new ArrayList<>();
    /**
     * Read-only wrapper that still tracks the live list, which is why getLogs copies it under the
     * lock instead of returning it.
     */
    private final List<LogEntry> logsView = Collections.unmodifiableList(logs);
    private final Object logLock = new Object();

    private LogListener logListener;
    /**
     * Bound to the main looper at construction, so listener callbacks run on the UI thread
     * whichever thread calls log or clearLogs.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    // -------- 设备信息 / 广播参数 --------
    private String deviceName = "BLE-Debugger";
    private int desiredMtu = 23;

    private boolean connectable = true;
    /**
     * Defaults come from the constants at the end of the class: low-latency mode, high transmit
     * power, timeout 0, name included and transmit power left out.
     */
    private int advertiseMode = ADVERTISE_MODE_LOW_LATENCY;
    private int advertiseTxPower = ADVERTISE_TX_HIGH;
    private int advertiseTimeout = 0;
    private boolean includeTxPower = false;
    private boolean includeName = true;

    public List<BleService> getServices() {
        return services;
    }

    public LogListener getLogListener() {
        return logListener;
    }

    public void setLogListener(LogListener listener) {
        this.logListener = listener;
    }

    /** 当前日志列表（不可变快照，新在头部）。 */
    public List<LogEntry> getLogs() {
        // Copied under the lock, so a log() from another thread never changes a list being read.
        synchronized (logLock) {
            return Collections.unmodifiableList(new ArrayList<>(logsView));
        }
    }

    /**
     * Stamps the entry with wall-clock time, inserts it at index 0 and trims the tail back to
     * MAX_LOGS, all under the lock. The size is captured inside the lock so the listener gets the
     * count that matched this insertion; e.g. the 501st entry evicts the oldest and reports 500.
     */
    public void log(Level level, String tag, String message) {
        LogEntry entry = new LogEntry(System.currentTimeMillis(), level, tag, message);
        int size;
        synchronized (logLock) {
            logs.add(0, entry); // 新的放前面
            while (logs.size() > MAX_LOGS) {
                logs.remove(logs.size() - 1);
            }
            size = logs.size();
        }
        // The listener is read into a local once, so the posted callback targets the listener set
        // at this moment even if setLogListener changes it before the post runs.
        LogListener listener = logListener;
        if (listener != null) {
            main.post(() -> listener.onLogAdded(entry, size));
        }
    }

    /**
     * Empties the stored log, then posts onLogsCleared. onLogAdded callbacks posted earlier still
     * run ahead of it on the main thread.
     */
    public void clearLogs() {
        synchronized (logLock) {
            logs.clear();
        }
        LogListener listener = logListener;
        if (listener != null) {
            main.post(listener::onLogsCleared);
        }
    }

    // ---------- 设备/广播参数 ----------

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        // Null or empty input restores the default name instead of storing a blank one.
        this.deviceName = (deviceName == null || deviceName.isEmpty()) ? "BLE-Debugger" : deviceName;
    }

    public int getDesiredMtu() {
        return desiredMtu;
    }

    public void setDesiredMtu(int desiredMtu) {
        // Clamps to 23..517, e.g. 10 becomes 23 and 600 becomes 517.
        this.desiredMtu = Math.max(23, Math.min(517, desiredMtu));
    }

    public boolean isConnectable() {
        return connectable;
    }

    public void setConnectable(boolean connectable) {
        this.connectable = connectable;
    }

    public int getAdvertiseMode() {
        return advertiseMode;
    }

    public void setAdvertiseMode(int advertiseMode) {
        this.advertiseMode = advertiseMode;
    }

    public int getAdvertiseTxPower() {
        return advertiseTxPower;
    }

    public void setAdvertiseTxPower(int advertiseTxPower) {
        this.advertiseTxPower = advertiseTxPower;
    }

    public int getAdvertiseTimeout() {
        return advertiseTimeout;
    }

    public void setAdvertiseTimeout(int advertiseTimeout) {
        this.advertiseTimeout = advertiseTimeout;
    }

    public boolean isIncludeTxPower() {
        return includeTxPower;
    }

    public void setIncludeTxPower(boolean includeTxPower) {
        this.includeTxPower = includeTxPower;
    }

    public boolean isIncludeName() {
        return includeName;
    }

    public void setIncludeName(boolean includeName) {
        this.includeName = includeName;
    }

    // ---------- 常量 ----------
    public static final int ADVERTISE_MODE_LOW_LATENCY = 2;
    public static final int ADVERTISE_MODE_BALANCED = 1;
    public static final int ADVERTISE_MODE_LOW_POWER = 0;

    public static final int ADVERTISE_TX_ULTRA_LOW = 0;
    public static final int ADVERTISE_TX_LOW = 1;
    public static final int ADVERTISE_TX_MEDIUM = 2;
    public static final int ADVERTISE_TX_HIGH = 3;
}
