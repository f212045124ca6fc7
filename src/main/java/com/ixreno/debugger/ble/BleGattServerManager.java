/*
 * Runs the phone as a BLE peripheral. It opens a GATT server, registers the enabled services from
 * the config, advertises, and answers the reads, writes and CCCD subscriptions of connected hosts.
 * startServer must succeed before startAdvertising, push or updateValue do anything. Registration
 * is a chain: each system onServiceAdded callback polls the next service from pendingAdd.
 * Characteristic, CCCD and subscriber lookups share lowercase-UUID keys that are filled while the
 * tree is built and cleared on every rebuild or stop. Binder-thread callbacks update this state
 * directly and post UI notifications to the main looper, copying host writes back into the
 * BleCharacteristic and BleDescriptor models.
 */
package com.ixreno.debugger.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixreno.debugger.ble.model.BleCharacteristic;
import com.ixreno.debugger.ble.model.BleDescriptor;
import com.ixreno.debugger.ble.model.BleService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GATT Server + 广播管理。
 * 注意：主机（Central）是别的手机/设备；本类是“当前手机”作为从机端的逻辑。
 */
public class BleGattServerManager {

    /**
     * Listener for the UI. Every call this class makes is posted to the main-thread handler,
     * except onSignalStrengthChanged, which runs whenever ConnectedRssiMonitor invokes the lambda
     * given in the constructor.
     */
    public interface ServerCallback {
        void onServerReady();
        void onServiceAdded(String serviceName, boolean ok, String status);
        /**
         * count is read from getConnectedCount inside the posted runnable, so it is the total at
         * the time the main thread runs it, not at connect time.
         */
        void onDeviceConnected(int count, String address);
        void onDeviceDisconnected(int count, String address);
        void onAdvertisingStarted();
        void onAdvertisingFailed(String reason);
        void onAdvertisingStopped();
        /**
         * The argument is the uppercase form produced by fromKey. onValueUpdated instead receives
         * UUID.toString(), which is lowercase.
         */
        void onSubscriptionsChanged(String charUuidNorm);
        void onValueUpdated(String charUuidNorm);
        /** 已连接主机信号强度周期刷新，供 UI 重绘 */
        void onSignalStrengthChanged();
        /** 主机与服务端协商后的 MTU 变化 */
        void onMtuChanged(String address, int mtu);
        void onError(String where, String message);
    }

    /**
     * Holds the application context so the manager does not keep the calling Activity alive.
     */
    private final Context context;
    private final BleConfig config;
    /**
     * Every ServerCallback post and every rssiMonitor watch/unwatch goes through this handler, so
     * those run in posting order on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * manager and adapter are refreshed by prepare. server is non-null only between a successful
     * openGattServer and stopServer. advertiser is fetched again on each startAdvertising.
     */
    private BluetoothManager manager;
    private BluetoothAdapter adapter;
    private BluetoothGattServer server;
    private BluetoothLeAdvertiser advertiser;

    /** 已连接到本服务端的主机（对端“主机”集合）。 */
    private final Set<BluetoothDevice> connectedDevices = new HashSet<>();
    /** char uuid(lower) -> 订阅者集合（配置后的 CCCD 开启状态） */
    private final Map<String, Set<BluetoothDevice>> subscribers = new ConcurrentHashMap<>();
    /** 已在系统中成功注册的服务 UUID（小写）。 */
    private final Set<String> registeredServices = new HashSet<>();

    /** 原生特征缓存：uuid(lower) -> 特征 */
    private final Map<String, BluetoothGattCharacteristic> gattChars = new HashMap<>();
    /** CCCD 描述符缓存：char uuid(lower) -> CCCD */
    private final Map<String, BluetoothGattDescriptor> gattCccd = new HashMap<>();
    /** 每订阅者（主机）独立维护的 CCCD 配置——对标蓝牙协议：配置是按连接存的，
     * 换一个主机需要单独再写一次 CCCD。用 设备地址 区分，这样多主机同时订阅时各开各的，互不干扰。 */
    private final CccdValues cccdValues = new CccdValues();
    /** 原生描述符 → 其持有的 {@link BleDescriptor} 模型。用于描述符写入后把值同步到模型。 */
    private final Map<BluetoothGattDescriptor, BleDescriptor> descriptorModels = new ConcurrentHashMap<>();
    /** 每个已连接主机实际协商到的 MTU：地址 -> mtu。 */
    private final Map<String, Integer> deviceMtu = new ConcurrentHashMap<>();

    /** 对已连接主机的 RSSI 轮询。 */
    private final ConnectedRssiMonitor rssiMonitor;

    /**
     * volatile because these flags are written on synchronized public methods and binder callback
     * threads, and read from both.
     */
    private volatile boolean running = false;
    private volatile boolean advertising = false;
    private ServerCallback callback;

    /** 当前待注册的服务队列（addService 是异步的，依赖 onServiceAdded 回调再加下一个）。 */
    private Deque<BluetoothGattService> pendingAdd = new ArrayDeque<>();

    /**
     * The same instance must be passed to stopAdvertising, so it is a field rather than created
     * per start.
     */
    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            // advertising turns true only when the stack confirms the start, so the guard in
            // startAdvertising does not block a start whose result is still pending.
            advertising = true;
            config.log(BleConfig.Level.INFO, "ADV",
                    "广播已启动 (mode=" + modeName(config.getAdvertiseMode())
                            + ", tx=" + txName(config.getAdvertiseTxPower()) + ")");
            main.post(() -> { if (callback != null) callback.onAdvertisingStarted(); });
        }

        @Override public void onStartFailure(int errorCode) {
            advertising = false;
            String reason = advertiseErrorText(errorCode);
            // 自动回退：数据过大最常见于广播中带设备名，尝试不带名称再来一次
            if (errorCode == ADVERTISE_FAILED_DATA_TOO_LARGE && config.isIncludeName()) {
                config.log(BleConfig.Level.ERROR, "ADV", "广播数据过大(设备名太长)，尝试不带名称重试");
                config.setIncludeName(false);
                // advertising was just set false, so the posted startAdvertising passes its guard
                // and rebuilds the packet without the device name.
                main.post(this::retryWithoutName);
            } else {
                config.log(BleConfig.Level.ERROR, "ADV", "广播启动失败: " + reason);
                main.post(() -> { if (callback != null) callback.onAdvertisingFailed(reason); });
            }
        }

        private void retryWithoutName() { startAdvertising(); }
    };

    /**
     * The RSSI lambda reads callback when it fires, so a listener set later with setCallback still
     * receives signal updates.
     */
    public BleGattServerManager(Context context, BleConfig config) {
        this.context = context.getApplicationContext();
        this.config = config;
        // RSSI 刷新时通知 UI
        this.rssiMonitor = new ConnectedRssiMonitor(this.context,
                () -> { if (callback != null) callback.onSignalStrengthChanged(); });
    }

    public void setCallback(ServerCallback cb) { this.callback = cb; }
    public boolean isRunning() { return running; }
    public boolean isAdvertising() { return advertising; }

    /**
     * connectedDevices is a plain HashSet mutated on binder threads, so every read and write in
     * this class synchronizes on it.
     */
    public int getConnectedCount() {
        synchronized (connectedDevices) {
            return connectedDevices.size();
        }
    }

    /**
     * Before prepare has run, this lazily fetches the manager and asks it for the adapter on each
     * call without storing it. After prepare, the cached adapter is returned.
     */
    private BluetoothAdapter currentAdapter() {
        if (adapter == null && manager == null) {
            manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        return adapter != null ? adapter : (manager == null ? null : manager.getAdapter());
    }

    public String getLocalName() {
        BluetoothAdapter a = currentAdapter();
        if (a == null) return null;
        // getName and getAddress throw SecurityException when the Bluetooth connect permission is
        // missing; the caller then gets null.
        try { return a.getName(); } catch (SecurityException e) { return null; }
    }

    public String getLocalAddress() {
        BluetoothAdapter a = currentAdapter();
        if (a == null) return null;
        try { return a.getAddress(); } catch (SecurityException e) { return null; }
    }

    /** 当前已连接主机的列表（地址 + 名称 + MTU + RSSI）。 */
    public List<String> getConnectedSummaries() {
        // Each line is the address, then " (name)" only when the name is non-empty, then " · MTU
        // n" only after onMtuChanged stored a positive value for that address, then the RSSI
        // summary. A host with no name and no MTU exchange yields "address · rssi-summary".
        List<String> result = new ArrayList<>();
        synchronized (connectedDevices) {
            for (BluetoothDevice d : connectedDevices) {
                String addr = safeAddress(d);
                StringBuilder line = new StringBuilder(addr);
                String name = safeName(d);
                if (!name.isEmpty()) line.append(" (").append(name).append(')');
                Integer mtu = deviceMtu.get(addr);
                if (mtu != null && mtu > 0) line.append(" · MTU ").append(mtu);
                // 附上该主机的 RSSI 摘要
                line.append(" · ").append(rssiMonitor.summary(addr));
                result.add(line.toString());
            }
        }
        return result;
    }

    /** 指定服务是否已在系统中注册成功。 */
    public boolean isServiceRegistered(String serviceUuid) {
        // Lowercasing makes the match case-insensitive. A UUID appears here only after
        // onServiceAdded reported GATT_SUCCESS, not when addService was merely accepted.
        return serviceUuid != null && registeredServices.contains(key(serviceUuid));
    }

    /** 指定特征当前的订阅主机数。 */
    public int subscriberCount(String charUuid) {
        // Counts hosts whose last CCCD write for this characteristic had the notify or indicate
        // bit set.
        Set<BluetoothDevice> set = subscribers.get(key(charUuid));
        return set == null ? 0 : set.size();
    }

    /**
     * 指定特征当前各已连接主机的 CCCD 值，每台主机一行；无已连接主机时描述默认状态。
     */
    public String getCccdSummary(String charUuid) {
        // One line per connected host, using that host's own stored CCCD bytes. With no hosts
        // connected, the fixed default text is returned instead of an empty string.
        List<String> lines = new ArrayList<>();
        synchronized (connectedDevices) {
            for (BluetoothDevice d : connectedDevices) {
                String addr = safeAddress(d);
                byte[] v = cccdValues.get(key(charUuid), addr);
                lines.add(addr + "： " + CccdValues.describe(v));
            }
        }
        if (lines.isEmpty()) return "值：00 00 · 关闭（默认）";
        return "值：\n" + String.join("\n", lines);
    }

    /* ==================== 启动 / 停止 ==================== */

    public boolean prepare() {
        // Called by startServer on every start, so manager and adapter are re-read each time.
        // Returns false without touching the server if Bluetooth is off.
        manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            notifyError("prepare", "BluetoothManager unavailable");
            return false;
        }
        adapter = manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            notifyError("prepare", "蓝牙未开启");
            return false;
        }
        return true;
    }

    /** 启动 GATT Server 并注册全部已 enable 的服务/特征。 */
    @SuppressLint("MissingPermission")
    public synchronized void startServer() {
        // Repeated calls while running are ignored; stopServer must run first.
        if (running) return;
        if (!prepare()) return;

        if (!adapter.isMultipleAdvertisementSupported()) {
            config.log(BleConfig.Level.INFO, "SERVER",
                    "设备不完全支持 BLE Peripheral (多广播)，部分功能可能受限");
        }

        // All per-session maps are reset before the server opens, so callbacks of the new session
        // never see CCCD values, MTUs or cached characteristics from an earlier one.
        rssiMonitor.clear();
        connectedDevices.clear();
        subscribers.clear();
        cccdValues.clear();
        descriptorModels.clear();
        gattChars.clear();
        gattCccd.clear();
        registeredServices.clear();
        deviceMtu.clear();

        // 把设备名写入系统蓝牙
        adapter.setName(config.getDeviceName());

        // From here on gattCallback can be invoked on a binder thread, which is why the maps were
        // cleared first.
        server = manager.openGattServer(context, gattCallback);
        if (server == null) {
            notifyError("startServer", "打开 GATT Server 失败");
            return;
        }
        // running must be true before addNextPendingService, which returns at once while it is
        // false.
        running = true;

        // 构建待注册队列并开始逐个注册（异步！）
        pendingAdd = buildPendingServices();
        config.log(BleConfig.Level.INFO, "SERVER", "GATT Server 已打开，开始注册服务…");
        addNextPendingService();

        // Posted right after the first addService, before any service is confirmed; per-service
        // results arrive later through onServiceAdded.
        main.post(() -> { if (callback != null) callback.onServerReady(); });
    }

    /** 停止广播 + 移除全部服务 + 关闭 Server。 */
    @SuppressLint("MissingPermission")
    public synchronized void stopServer() {
        // Advertising stops first, so no new host can be invited to connect while the services are
        // being torn down.
        stopAdvertising();
        // With running false, a pending onServiceAdded chain stops at the guard in
        // addNextPendingService, and push/updateValue refuse to send.
        running = false;
        rssiMonitor.clear();

        if (server != null) {
            try {
                // Errors while removing services are swallowed, so close is still attempted and
                // server is still nulled.
                for (BluetoothGattService s : server.getServices()) {
                    server.removeService(s);
                }
            } catch (Exception ignore) { }
            try { server.close(); } catch (Exception ignore) { }
            server = null;
        }
        // Subscribers, CCCD values and MTUs are dropped together with the device set, because the
        // server and its connections are gone.
        synchronized (connectedDevices) { connectedDevices.clear(); }
        subscribers.clear();
        cccdValues.clear();
        descriptorModels.clear();
        gattChars.clear();
        gattCccd.clear();
        registeredServices.clear();
        deviceMtu.clear();
        config.log(BleConfig.Level.INFO, "SERVER", "GATT Server 已停止");
    }

    /**
     * 编辑服务树之后调用：不重启服务端、不停止广播，移除系统中的全部服务并按当前配置重新注册。
     *
     * <p>始终先 removeService 整棵树——被禁用的服务也要确保从系统里消失。</p>
     */
    @SuppressLint("MissingPermission")
    public synchronized void applyServices() {
        // Does nothing unless the server is running; edits made while stopped are picked up by the
        // next startServer.
        if (!running || server == null) return;
        try {
            // Iterates a copy, so removeService cannot change the list being walked.
            for (BluetoothGattService s : new ArrayDeque<>(server.getServices())) {
                server.removeService(s);
            }
        } catch (Exception ignore) { }
        // Connected devices and their MTUs stay, since the links survive. Subscriptions and CCCD
        // values are cleared because the old characteristic and descriptor objects are replaced,
        // so hosts must write the CCCD again before they get notifications.
        gattChars.clear();
        gattCccd.clear();
        subscribers.clear();
        cccdValues.clear();
        descriptorModels.clear();
        registeredServices.clear();
        config.log(BleConfig.Level.INFO, "SERVER", "正在应用变更后的服务树…");
        // Disabled services are left out of the new queue, and the removal above has already taken
        // them out of the system.
        pendingAdd = buildPendingServices();   // 内部已跳过 disabled 的
        addNextPendingService();
    }

    /* ==================== 广播控制 ==================== */

    /** 按配置开始广播。 */
    @SuppressLint("MissingPermission")
    public synchronized void startAdvertising() {
        // The advertiser needs the adapter that prepare loaded during startServer.
        if (!running) {
            notifyError("startAdvertising", "请先启动服务端");
            return;
        }
        // Only a confirmed start blocks a second call; see onStartSuccess.
        if (advertising) return;

        // Fetched on each start, and null on devices without peripheral mode.
        advertiser = adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            notifyError("startAdvertising", "设备不支持 BLE 广播 (Peripheral mode)");
            return;
        }

        // All advertising parameters come from the config at call time, so changing them needs a
        // stop and a new start.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(config.getAdvertiseMode())
                .setTxPowerLevel(config.getAdvertiseTxPower())
                .setConnectable(config.isConnectable())
                .setTimeout(config.getAdvertiseTimeout())
                .build();

        // 广播包：设备名(可关) + 发射功率(可关)；扫描响应为空
        AdvertiseData advData = new AdvertiseData.Builder()
                .setIncludeDeviceName(config.isIncludeName())
                .setIncludeTxPowerLevel(config.isIncludeTxPower())
                .build();
        // The advertising packet carries no service UUIDs, so a host has to connect and run
        // discovery to see the services.
        AdvertiseData scanResponse = new AdvertiseData.Builder().build();

        try {
            // The outcome is reported asynchronously to advertiseCallback; only exceptions thrown
            // here are reported through notifyError.
            advertiser.startAdvertising(settings, advData, scanResponse, advertiseCallback);
        } catch (Exception e) {
            notifyError("startAdvertising", e.getMessage());
        }
    }

    @SuppressLint("MissingPermission")
    public synchronized void stopAdvertising() {
        // stopAdvertising is called on the stack only after a confirmed start; the flag is cleared
        // in every case.
        if (advertiser != null && advertising) {
            try { advertiser.stopAdvertising(advertiseCallback); } catch (Exception ignore) { }
        }
        advertising = false;
    }

    /* ==================== 通知 / 数据变更推送（安卓做从机回传数据） ==================== */

    /**
     * 更新特征值，并按其属性自动选择 Notify/Indicate 推送给已订阅的主机。
     * 这就是“安卓侧做从机回传数据”的核心入口。
     */
    public void updateValue(String charUuid, byte[] newValue) {
        // The native characteristic and the model are updated even when nothing is pushed. After
        // stopServer, gattChars is empty, so only the model changes and the value is used by the
        // next build.
        BluetoothGattCharacteristic c = gattChars.get(key(charUuid));
        if (c != null) c.setValue(newValue);
        // 同步回模型
        BleCharacteristic m = findModelChar(charUuid);
        if (m != null) m.setValue(newValue);

        if (!running || server == null) return;
        if (c != null && hasSubscribers(charUuid)) {
            // Examples: NOTIFY alone or NOTIFY|INDICATE sends a notification; INDICATE alone sends
            // an indication; neither bit means the characteristic has no CCCD and so no
            // subscribers.
            int props = c.getProperties();
            // 优先 Notify；无 Notify 但有 Indicate 则用 Indicate
            boolean indicate = (props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                    && (props & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
            push(charUuid, newValue, indicate);
        }
    }

    /** 显式推送 Notify/Indicate 给已订阅的主机。 */
    @SuppressLint("MissingPermission")
    public void push(String charUuid, byte[] value, boolean indicate) {
        // Unlike updateValue, push reports an error when the server is stopped or the UUID is not
        // in the current tree.
        if (!running || server == null) {
            notifyError("push", "服务端未运行");
            return;
        }
        BluetoothGattCharacteristic c = gattChars.get(key(charUuid));
        if (c == null) {
            notifyError("push", "找不到特征值 " + BleUtil.shortUuid(charUuid));
            return;
        }
        // The value is set on the native characteristic before notifyCharacteristicChanged,
        // because the characteristic object carries the value that is sent.
        c.setValue(value);
        BleCharacteristic m = findModelChar(charUuid);
        if (m != null) m.setValue(value);

        // Targets are every host whose CCCD enables notify or indicate. The same indicate flag is
        // used for all of them, whichever bit each host set.
        Set<BluetoothDevice> targets = subscribers.get(key(charUuid));
        int sent = 0;
        if (targets != null && !targets.isEmpty()) {
            // Locks the same set object as handleCccdWrite and removeSubscriber, so a concurrent
            // subscribe or disconnect cannot change it mid-loop.
            synchronized (targets) {
                for (BluetoothDevice d : targets) {
                    try {
                        // sent counts calls the stack accepted; the delivery result arrives later
                        // in onNotificationSent.
                        if (server.notifyCharacteristicChanged(d, c, indicate)) sent++;
                    } catch (SecurityException e) {
                        notifyError("push", e.getMessage());
                    }
                }
            }
        }
        config.log(indicate ? BleConfig.Level.INDICATE : BleConfig.Level.NOTIFY,
                BleUtil.shortUuid(charUuid),
                (indicate ? "Indicate " : "Notify ") + BleUtil.hex(value)
                        + " -> " + sent + " 台主机"
                        + (sent == 0 ? " (无订阅，请确认主机已开启 Notify/Indicate)" : ""));
    }

    public boolean hasSubscribers(String charUuid) {
        Set<BluetoothDevice> s = subscribers.get(key(charUuid));
        return s != null && !s.isEmpty();
    }

    /* ==================== 服务树构建 ==================== */

    private Deque<BluetoothGattService> buildPendingServices() {
        // Keeps the config order, so services are registered in the order they appear in the
        // service tree.
        Deque<BluetoothGattService> deque = new ArrayDeque<>();
        int disabled = 0;
        for (BleService svc : config.getServices()) {
            if (!svc.isEnabled()) { // 停用的服务完全跳过，不出现在远程服务发现里
                disabled++;
                config.log(BleConfig.Level.INFO, "SERVER", svc.getName() + " 已停用，跳过注册");
                continue;
            }
            // GAP/GATT 服务由系统自动提供，跳过
            if (BleConstants.UUID_GENERIC_ACCESS.equalsIgnoreCase(svc.getUuid())
                    || BleConstants.UUID_GENERIC_ATTRIBUTE.equalsIgnoreCase(svc.getUuid())) {
                config.log(BleConfig.Level.INFO, "SERVER",
                        svc.getName() + " 由系统自动提供，跳过注册");
                continue;
            }
            deque.add(buildService(svc));
        }
        // 没有任何要注册的服务时，显式打一条 0 服务提示
        if (deque.isEmpty()) {
            String reason = disabled > 0 ? "全部已停用" : "服务树为空";
            config.log(BleConfig.Level.INFO, "SERVER",
                    "注册的服务数为 0（" + reason + "）：手机仍可广播/被连接，"
                            + "主机服务发现将为空 —— 用于模拟无 GATT 服务场景");
        }
        return deque;
    }

    private BluetoothGattService buildService(BleService svc) {
        // A non-primary service is registered as secondary; both types get the same characteristic
        // building.
        int type = svc.isPrimary()
                ? BluetoothGattService.SERVICE_TYPE_PRIMARY
                : BluetoothGattService.SERVICE_TYPE_SECONDARY;
        BluetoothGattService gs = new BluetoothGattService(UUID.fromString(svc.getUuid()), type);
        for (BleCharacteristic ch : svc.getCharacteristics()) {
            gs.addCharacteristic(buildCharacteristic(ch));
        }
        return gs;
    }

    private BluetoothGattCharacteristic buildCharacteristic(BleCharacteristic ch) {
        // Properties and permissions are passed straight through as Android bit masks from the
        // model.
        BluetoothGattCharacteristic gc = new BluetoothGattCharacteristic(
                UUID.fromString(ch.getUuid()), ch.getProperties(), ch.getPermissions());
        gc.setValue(ch.getValue());
        // If two characteristics share a UUID, the one built later replaces the earlier in this
        // map, so push and updateValue reach only that one.
        gattChars.put(key(ch.getUuid()), gc);

        // Notify/Indicate 需要 CCCD
        if (ch.hasNotifyOrIndicate()) {
            // Any characteristic with notify or indicate gets a readable and writable CCCD,
            // starting disabled, ahead of its model descriptors. Reads of it are answered per host
            // from cccdValues.
            BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(
                    UUID.fromString(BleConstants.UUID_CCCD),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
            cccd.setValue(BleConstants.CCCD_DISABLED);
            gc.addDescriptor(cccd);
            // Registered by identity so handleCccdWrite can map an incoming descriptor object back
            // to its characteristic key.
            gattCccd.put(key(ch.getUuid()), cccd);
        }

        for (BleDescriptor d : ch.getDescriptors()) {
            BluetoothGattDescriptor gd = new BluetoothGattDescriptor(
                    UUID.fromString(d.getUuid()), d.getPermissions());
            gd.setValue(d.getValue());
            gc.addDescriptor(gd);
            // 登记映射，供描述符写入时同步回模型
            descriptorModels.put(gd, d);
        }
        return gc;
    }

    /** 逐个注册服务（系统异步）。 */
    private void addNextPendingService() {
        // Issues at most one successful addService per call; the next one is started by
        // onServiceAdded. Example: queue [A, B, C] with B returning false gives A registered, B
        // reported as failed, and C added at once without waiting.
        if (!running || server == null) return;
        if (pendingAdd.isEmpty()) {
            config.log(BleConfig.Level.INFO, "SERVER", "服务注册流程结束 (已注册 "
                    + registeredServices.size() + " 个)");
            return;
        }
        // poll removes the head, so a failed service is never retried in this pass.
        BluetoothGattService next = pendingAdd.poll();
        try {
            boolean ok = server.addService(next);
            if (!ok) {
                String name = nameOf(next.getUuid().toString());
                config.log(BleConfig.Level.ERROR, "SERVER", "注册服务失败: " + name);
                main.post(() -> { if (callback != null) callback.onServiceAdded(name, false, "addService 返回 false"); });
                // 出错也继续尝试下一个
                addNextPendingService();
            }
        } catch (Exception e) {
            notifyError("addService", e.getMessage());
            addNextPendingService();
        }
    }

    /* ==================== GATT Server 回调 ==================== */

    private final BluetoothGattServerCallback gattCallback = new BluetoothGattServerCallback() {

        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(final BluetoothDevice device, int status, int newState) {
            // Every state other than STATE_CONNECTED is handled as a disconnect.
            String addr = safeAddress(device);
            String name = safeName(device);
            String label = name.isEmpty() ? addr : addr + " (" + name + ")";
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                synchronized (connectedDevices) { connectedDevices.add(device); }
                config.log(BleConfig.Level.CONNECT, "CONN", "主机已连接: " + label
                        + " (共 " + getConnectedCount() + " 台)");
                // The RSSI watch runs later on the main thread, so it rechecks running and
                // membership; a disconnect or stopServer in between must not start polling a gone
                // host.
                main.post(() -> {
                    // 从机端对每个已连主机做 RSSI 轮询
                    synchronized (connectedDevices) {
                        if (running && connectedDevices.contains(device)) rssiMonitor.watch(device, addr);
                    }
                    if (callback != null) callback.onDeviceConnected(getConnectedCount(), addr);
                });
            } else {
                // Subscriptions, this host's CCCD values and its MTU are dropped, so a
                // reconnecting host starts unsubscribed with no MTU shown.
                synchronized (connectedDevices) { connectedDevices.remove(device); }
                removeSubscriber(device);
                deviceMtu.remove(addr);
                config.log(BleConfig.Level.CONNECT, "CONN", "主机已断开: " + label
                        + " (共 " + getConnectedCount() + " 台)");
                main.post(() -> {
                    // unwatch is posted after any earlier watch post for the same host, so the
                    // main thread sees them in order.
                    rssiMonitor.unwatch(addr);
                    if (callback != null) callback.onDeviceDisconnected(getConnectedCount(), addr);
                });
            }
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            // Called once per accepted addService. registeredServices only ever gains UUIDs that
            // the stack confirmed.
            String name = nameOf(service.getUuid().toString());
            boolean ok = (status == BluetoothGatt.GATT_SUCCESS);
            if (ok) {
                registeredServices.add(key(service.getUuid().toString()));
                config.log(BleConfig.Level.INFO, "SERVER", "服务已注册: " + name);
            } else {
                config.log(BleConfig.Level.ERROR, "SERVER",
                        "服务注册失败: " + name + " (status=" + status + ")");
            }
            final String statusStr = ok ? "OK" : "status=" + status;
            main.post(() -> { if (callback != null) callback.onServiceAdded(name, ok, statusStr); });
            // 链式注册下一个
            addNextPendingService();
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                                BluetoothGattCharacteristic characteristic) {
            // Shared by all hosts; the value is whatever was last set by a write, push,
            // updateValue or the build.
            byte[] value = characteristic.getValue();
            // 支持长特征读取：按主机请求的偏移返回对应片段，偏移越界时回 INVALID_OFFSET
            int status;
            byte[] body;
            // Long reads: with a 30-byte value, offset 22 returns bytes 22..29 (8 bytes), offset
            // 30 returns an empty body with success, and offset 31 or a null value returns
            // GATT_INVALID_OFFSET.
            if (offset > 0) {
                if (value != null && offset <= value.length) {
                    body = new byte[value.length - offset];
                    System.arraycopy(value, offset, body, 0, body.length);
                    status = BluetoothGatt.GATT_SUCCESS;
                } else {
                    body = new byte[0];
                    status = BluetoothGatt.GATT_INVALID_OFFSET;
                }
            } else {
                // A null value is answered as an empty success rather than an error.
                body = value != null ? value : new byte[0];
                status = BluetoothGatt.GATT_SUCCESS;
            }
            // The response repeats the requested offset, as the ATT read response expects.
            server.sendResponse(device, requestId, status, offset, body);
            config.log(BleConfig.Level.READ, BleUtil.shortUuid(characteristic.getUuid().toString()),
                    "READ  " + safeAddress(device) + "  " + BleUtil.hex(body));
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                BluetoothGattCharacteristic characteristic, boolean preparedWrite,
                boolean responseNeeded, int offset, byte[] value) {
            // 支持长特征写入（分包续写）：prepared 写入按 offset 拼接到现有内容上，
            // 而不是让续写包覆盖前面的内容。
            byte[] newValue = value;
            // Only prepared writes with a positive offset are merged; every other write replaces
            // the whole value.
            if (preparedWrite && offset > 0 && characteristic.getValue() != null) {
                byte[] old = characteristic.getValue();
                // 与特征读一致：偏移超出当前值长度时回 INVALID_OFFSET
                if (offset > old.length) {
                    if (responseNeeded) {
                        server.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET,
                                offset, new byte[0]);
                    }
                    config.log(BleConfig.Level.ERROR, BleUtil.shortUuid(characteristic.getUuid().toString()),
                            "WRITE " + safeAddress(device) + "  offset=" + offset + " 越界 (当前长度 "
                                    + old.length + ")");
                    return;
                }
                // Example: current value 10 bytes, prepared offset 8 with 5 bytes gives max(10,
                // 13) = 13 bytes: bytes 0..7 from the old value, 8..12 from this fragment.
                byte[] merged = new byte[Math.max(old.length, value.length + offset)];
                System.arraycopy(old, 0, merged, 0, old.length);
                System.arraycopy(value, 0, merged, offset, value.length);
                newValue = merged;
            }
            // The merged value is stored as each fragment arrives, so reads during a long write
            // already see the partial result.
            characteristic.setValue(newValue);
            // 同步到模型
            syncValueToModel(characteristic.getUuid().toString(), newValue);

            if (responseNeeded) {
                // The response echoes the received fragment, which a prepared write's sender checks.
                server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            }
            config.log(BleConfig.Level.WRITE, BleUtil.shortUuid(characteristic.getUuid().toString()),
                    "WRITE " + safeAddress(device) + "  " + BleUtil.hex(value));
            // The UUID passed here is the lowercase UUID.toString() form.
            main.post(() -> { if (callback != null) callback.onValueUpdated(characteristic.getUuid().toString()); });
        }

        // Each fragment has already been stored by onCharacteristicWriteRequest, so this sends
        // only a success status, with offset 0 and no data.
        @SuppressLint("MissingPermission")
        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            // Prepared fragments were merged as they arrived; the request only needs its response.
            server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset,
                                            BluetoothGattDescriptor descriptor) {
            // CCCD 按订阅者按设备独立返回
            boolean isCccd = descriptor.getUuid().toString().equalsIgnoreCase(BleConstants.UUID_CCCD);
            // CCCD reads return the bytes this host last wrote for that characteristic, looked up
            // by its address. Other descriptors return the single value shared by all hosts.
            byte[] value = isCccd
                    ? cccdValues.get(key(descriptor.getCharacteristic().getUuid().toString()),
                                     safeAddress(device))
                    : descriptor.getValue();
            // 与特征读一致：按偏移返回片段，支持读取超过 ATT MTU 的描述符值
            int status;
            byte[] body;
            // Same offset rules as characteristic reads: offset equal to the length gives an empty
            // success, and a larger offset gives GATT_INVALID_OFFSET.
            if (offset > 0) {
                if (value != null && offset <= value.length) {
                    body = new byte[value.length - offset];
                    System.arraycopy(value, offset, body, 0, body.length);
                    status = BluetoothGatt.GATT_SUCCESS;
                } else {
                    body = new byte[0];
                    status = BluetoothGatt.GATT_INVALID_OFFSET;
                }
            } else {
                body = value != null ? value : new byte[0];
                status = BluetoothGatt.GATT_SUCCESS;
            }
            server.sendResponse(device, requestId, status, offset, body);
            config.log(BleConfig.Level.READ, BleUtil.shortUuid(descriptor.getUuid().toString()),
                    "DESC READ " + safeAddress(device) + (isCccd ? " (CCCD)" : "") + "  " + BleUtil.hex(body));
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded,
                int offset, byte[] value) {
            // The shared native value is overwritten for CCCDs too, but CCCD reads ignore it and
            // use cccdValues.
            String descUuid = descriptor.getUuid().toString();
            descriptor.setValue(value);
            if (descUuid.equalsIgnoreCase(BleConstants.UUID_CCCD)) {
                // Subscription state changes only here, so a host that never writes the CCCD never
                // receives notifications.
                handleCccdWrite(device, descriptor, value);   // 内部已 log
            } else {
                // 普通描述符：把写入的值同步回模型
                BleDescriptor model = descriptorModels.get(descriptor);
                // 防御性拷贝，避免回调缓冲被复用
                final byte[] stored = value == null ? new byte[0] : value.clone();
                // The log is written at once on the callback thread; the model update waits for
                // the main thread.
                config.log(BleConfig.Level.WRITE, BleUtil.shortUuid(descUuid),
                        "DESC WRITE " + safeAddress(device) + "  " + BleUtil.hex(value));
                // 模型更新与 UI 回调放到主线程
                main.post(() -> {
                    // 描述符可能已随服务树重建被解绑——仅在映射仍指向同一模型时更新
                    if (model != null && descriptorModels.get(descriptor) == model) {
                        // stored is a copy, so later reuse of the callback buffer does not change
                        // the model.
                        model.setValue(stored);
                        if (callback != null) callback.onValueUpdated(descUuid);
                    }
                });
            }
            if (responseNeeded) {
                // Both CCCD and other descriptor writes are acknowledged with success and the
                // written bytes echoed back.
                server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            }
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            // Only failures are logged; successful deliveries leave no record.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                config.log(BleConfig.Level.ERROR, "PUSH", "推送失败 " + safeAddress(device)
                        + " status=" + status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            // Kept per address for the connection summaries and dropped on disconnect.
            String addr = safeAddress(device);
            deviceMtu.put(addr, mtu);
            // The config holds one MTU for all hosts, so the latest negotiation wins. Example:
            // host A negotiates 247 and then B negotiates 185, so config has 185 while deviceMtu
            // keeps both.
            config.setDesiredMtu(mtu);   // 同步到配置
            config.log(BleConfig.Level.INFO, "MTU",
                    "MTU 协商为 " + mtu + " (" + addr + ")");
            main.post(() -> { if (callback != null) callback.onMtuChanged(addr, mtu); });
        }
    };

    /* ==================== CCCD 处理 ==================== */

    /**
     * 处理 CCCD 写入，决定 Notify/Indicate 订阅状态。
     * 用设备地址确定 CCCD 行，避免多主机订阅时互相覆盖（见 {@link CccdValues}）。
     */
    @SuppressLint("MissingPermission")
    private void handleCccdWrite(BluetoothDevice device, BluetoothGattDescriptor descriptor, byte[] value) {
        // 根据 descriptor 找到对应特征
        String charUuid = null;
        // Reverse lookup by object identity. A descriptor from a tree replaced by applyServices is
        // not found, so the write is only logged and changes no subscription.
        for (Map.Entry<String, BluetoothGattDescriptor> e : gattCccd.entrySet()) {
            if (e.getValue() == descriptor) { charUuid = e.getKey(); break; }
        }
        // Examples: 01 00 means notify, 02 00 indicate, 03 00 both (logged as NOTIFY), 00 00 off.
        // A null or empty value counts as off and unsubscribes the host.
        boolean notify = value != null && value.length >= 1
                && (value[0] & 0x01) != 0;   // bit0 = Notify
        boolean indicate = value != null && value.length >= 1
                && (value[0] & 0x02) != 0;   // bit1 = Indicate

        if (charUuid != null) {
            // 记录本主机（设备地址）的 CCCD 真实值——查询/读取均由此回放
            cccdValues.put(charUuid, safeAddress(device), value);

            // The per-characteristic set is a plain HashSet, so every add and remove here
            // synchronizes on it, as push and removeSubscriber do.
            Set<BluetoothDevice> set = subscribers.computeIfAbsent(charUuid, k -> new HashSet<>());
            if (notify || indicate) {
                synchronized (set) { set.add(device); }
            } else {
                synchronized (set) { set.remove(device); }
            }
        }
        // The log shows the uppercase UUID, or just "CCCD" when the descriptor could not be
        // mapped.
        config.log(BleConfig.Level.NOTIFY, charUuid == null ? "CCCD" : BleUtil.shortUuid(fromKey(charUuid)),
                "CCCD WRITE " + safeAddress(device) + "  " + BleUtil.hex(value) + " -> "
                        + (notify ? "NOTIFY" : indicate ? "INDICATE" : "OFF"));
        if (charUuid != null) {
            // Listeners receive the uppercase form of the UUID.
            final String cu = fromKey(charUuid);
            main.post(() -> { if (callback != null) callback.onSubscriptionsChanged(cu); });
        }
    }

    private void removeSubscriber(BluetoothDevice device) {
        // Called on disconnect. It clears the per-address CCCD rows and removes the device from
        // every characteristic's subscriber set.
        String addr = safeAddress(device);
        cccdValues.removeDevice(addr);   // 断开时清掉该设备自己的 CCCD 配置
        for (Set<BluetoothDevice> s : subscribers.values()) {
            synchronized (s) {
                s.remove(device);
            }
        }
    }

    private void syncValueToModel(String charUuid, byte[] value) {
        // Only the model is updated here; the native characteristic was already set by the caller.
        BleCharacteristic m = findModelChar(charUuid);
        if (m != null) m.setValue(value);
    }

    private BleCharacteristic findModelChar(String charUuid) {
        // Linear search over all services, disabled ones included, returning the first
        // case-insensitive match in config order.
        String nk = key(charUuid);
        for (BleService svc : config.getServices()) {
            for (BleCharacteristic ch : svc.getCharacteristics()) {
                if (key(ch.getUuid()).equals(nk)) return ch;
            }
        }
        return null;
    }

    private String nameOf(String uuidStr) {
        // When nameFor falls back to the short UUID itself, that short form alone is returned;
        // otherwise the short UUID is appended after the known name.
        String known = PresetUuids.nameFor(uuidStr, PresetUuids.SERVICES);
        return known.equals(BleUtil.shortUuid(uuidStr))
                ? known
                : known + " " + BleUtil.shortUuid(uuidStr);
    }

    /* ==================== 工具 ==================== */

    private void notifyError(String where, String message) {
        // The log gets "(null)" for a missing message, but the callback receives the original
        // null.
        config.log(BleConfig.Level.ERROR, where, message == null ? "(null)" : message);
        main.post(() -> { if (callback != null) callback.onError(where, message); });
    }

    @SuppressLint("MissingPermission")
    /** 读取 device 地址可能抛 SecurityException，统一兜底 */
    private static String safeAddress(BluetoothDevice d) {
        // "?" for a null device and "(hidden)" when the address cannot be read. These strings are
        // used as map keys, so all hidden devices share one CCCD and MTU row.
        if (d == null) return "?";
        try { return d.getAddress(); } catch (SecurityException e) { return "(hidden)"; }
    }

    private static String safeName(BluetoothDevice d) {
        // Never returns null, so callers can test isEmpty directly.
        if (d == null) return "";
        try { String n = d.getName(); return n == null ? "" : n; }
        catch (SecurityException e) { return ""; }
    }

    private static String key(String uuid) {
        // Locale.US keeps lowercasing independent of the device locale; a null UUID becomes "",
        // which matches no stored key.
        return uuid == null ? "" : uuid.toLowerCase(Locale.US);
    }

    /** 内部小写 key 还原为大写 UUID 形式。 */
    private static String fromKey(String keyStr) {
        // Inverse of key for display and callbacks.
        return keyStr == null ? "" : keyStr.toUpperCase(Locale.US);
    }

    private static String modeName(int mode) {
        // Values outside the three known modes are shown as the raw number.
        switch (mode) {
            case AdvertiseSettings.ADVERTISE_MODE_LOW_POWER: return "LOW_POWER";
            case AdvertiseSettings.ADVERTISE_MODE_BALANCED: return "BALANCED";
            case AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY: return "LOW_LATENCY";
            default: return String.valueOf(mode);
        }
    }

    private static String txName(int tx) {
        // Values outside the four known levels are shown as the raw number.
        switch (tx) {
            case AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW: return "ULTRA_LOW";
            case AdvertiseSettings.ADVERTISE_TX_POWER_LOW: return "LOW";
            case AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM: return "MEDIUM";
            case AdvertiseSettings.ADVERTISE_TX_POWER_HIGH: return "HIGH";
            default: return String.valueOf(tx);
        }
    }

    private static String advertiseErrorText(int errorCode) {
        // Used for both the log and the onAdvertisingFailed reason; unknown codes keep the raw
        // number.
        switch (errorCode) {
            case AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE: return "广播数据过大 (DATA_TOO_LARGE)";
            case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS: return "广播实例已满 (TOO_MANY_ADVERTISERS)";
            case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED: return "广播已在运行 (ALREADY_STARTED)";
            case AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR: return "内部错误 (INTERNAL_ERROR)";
            case AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED: return "设备不支持 Peripheral 广播 (FEATURE_UNSUPPORTED)";
            default: return "未知错误 (code=" + errorCode + ")";
        }
    }
}
