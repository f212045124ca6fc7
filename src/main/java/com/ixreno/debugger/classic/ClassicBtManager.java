/*
 * Manages classic Bluetooth RFCOMM links: a server side that accepts inbound sockets, a client
 * side that dials out, and discovery, bonding and scan-mode tracking driven by system broadcasts.
 * Every live socket, inbound or outbound, is wrapped in a Connection, kept in the shared
 * connections list and served by its own reader thread. A Connection removes itself from that list
 * when it shuts down. Fault-injection flags (echo, reject, pause reading, connection limit) are
 * volatile fields that the accept, connect and reader threads re-read on every pass. Results reach
 * the UI only through Callback methods posted to the main looper, plus log lines written through
 * BleConfig.
 */
package com.ixreno.debugger.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.ixreno.debugger.ble.BleConfig;
import com.ixreno.debugger.ble.BleUtil;
import com.ixreno.debugger.ble.RssiSample;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <b>经典蓝牙（RFCOMM / SPP）</b>：服务端监听、客户端连出、设备搜索与配对。
 * <p>
 * 线程模型：所有跨线程回调经主线程 {@link Callback}；
 * 一条「接受」线程持 {@link BluetoothServerSocket}.accept 阻塞等待，每条连接再配一条「读取」线程，
 * 写入由单锁串行化。
 */
public class ClassicBtManager {

    /**
     * Every method is invoked from a Runnable posted to the main-thread Handler, so
     * implementations may touch UI directly even when the event came from an accept, connect or
     * reader thread.
     */
    public interface Callback {
        /** 服务端（RFCOMM 监听）已启动 */
        void onServerStarted();
        /** 服务端已停止 */
        void onServerStopped();
        /** 设备列表发生变化（发现新设备或配对状态变化），可重拉 */
        void onDeviceListChanged();
        /** 扫描状态变更 */
        void onScanStateChanged(boolean scanning);
        /** 经典蓝牙连接列表发生变化（新增接入 / 断开） */
        void onConnectionsChanged();
        /** 蓝牙适配器的「扫描（可连接/可被发现）模式」发生变化，UI 应刷新显示 {@link #getScanModeText()} */
        void onScanModeChanged();
        /** 错误（含 op 标签，便于 UI 区分来源） */
        void onError(String op, String message);
    }

    /** 单条经典蓝牙连接（主机视角）。 */
    public final class Connection {
        /**
         * One socket per Connection; closing it in shutdown is what unblocks a reader thread stuck
         * in read().
         */
        final BluetoothSocket socket;
        final BluetoothDevice device;
        final boolean clientSide; // true=我主动连出的；false=对端连进来的
        final String address;
        /**
         * Filled from the device name at construction; empty when the name is null or hidden by a
         * missing permission.
         */
        volatile String peerName = "";
        private OutputStream out;
        /**
         * Reader thread created in start(); it stays null if the output stream could not be
         * opened.
         */
        private Thread reader;
        /**
         * Checked by the read loop on every iteration and by write(); once true it is never reset,
         * so a Connection object is single-use.
         */
        volatile boolean closed = false;
        /** 累计收/发字节数 */
        volatile long rxBytes = 0;
        volatile long txBytes = 0;
        // 写互斥：单 OutputStream 多线程 write 不安全
        private final Object outLock = new Object();

        /**
         * Address and name are captured once here, so later permission changes do not alter what
         * snapshots show for this link.
         */
        Connection(BluetoothSocket socket, BluetoothDevice device, boolean clientSide) {
            this.socket = socket;
            this.device = device;
            this.clientSide = clientSide;
            this.address = safeAddress(device);
            this.peerName = safeName(device);
        }

        /**
         * Must run after the Connection is in the connections list, because a failure here calls
         * shutdown, which removes it from that list. Until this succeeds out is null and write()
         * returns false.
         */
        void start() {
            try {
                out = socket.getOutputStream();
            } catch (IOException e) {
                shutdown("打开输出流失败: " + e.getMessage());
                return;
            }
            // The thread name carries the peer address, so several concurrent links can be told
            // apart in thread dumps.
            reader = new Thread(this::readLoop, "rfcomm-io-" + address);
            reader.start();
        }

        /**
         * Runs on the per-connection reader thread until closed, end of stream or an I/O error.
         * Each chunk read is counted, logged and optionally echoed back.
         */
        private void readLoop() {
            InputStream in;
            try {
                in = socket.getInputStream();
            } catch (IOException e) {
                shutdown("打开输入流失败: " + e.getMessage());
                return;
            }
            // Reads are chunked at 1024 bytes, so a 3000-byte burst can show up as several RX log
            // lines (for example 1024, 1024 and 952 bytes), depending on how the stream delivers
            // it.
            byte[] buf = new byte[1024];
            while (!closed) {
                // 故障注入：暂停读取——不消费输入流，对端写满接收窗口后其写入阻塞（模拟卡顿）
                if (pauseRead) {
                    // Sleeps 400 ms on this Connection's monitor and then re-checks both closed
                    // and pauseRead, so clearing the flag resumes reading within about 400 ms
                    // without needing a notify.
                    synchronized (this) {
                        try { wait(400); } catch (InterruptedException ignored) {}
                    }
                    continue;
                }
                try {
                    // n is -1 when the peer closes its side. An IOException here after a local
                    // shutdown is expected, because closing the socket aborts the blocking read.
                    int n = in.read(buf); // blocking
                    if (n < 0) {
                        shutdown("对端正常关闭");
                        break;
                    }
                    // A zero-length read carries no data, so nothing is counted or echoed.
                    if (n == 0) continue;
                    rxBytes += n;
                    log(BleConfig.Level.READ, address,
                            "RX " + n + "B ← " + peerTag(device) + "  " + preview(Arrays.copyOf(buf, n)));
                    // 故障注入：回显（把收到的原样写回）
                    if (echoEnabled) {
                        // The echo is written from the reader thread through the same locked
                        // write() the UI uses. A failed echo therefore shuts the link down just
                        // like a failed send.
                        write(Arrays.copyOf(buf, n));
                    }
                } catch (IOException e) {
                    if (!closed) shutdown("读取断开: " + e.getMessage());
                    break;
                }
            }
        }

        /** 写本连接（串行化）。失败即断开。 */
        boolean write(byte[] data) {
            // A write before start() has opened the stream, or after shutdown, is refused without
            // touching the socket.
            if (closed || out == null) return false;
            try {
                // Write and flush are done together under one lock, so a 4 KB echo and a 4 KB UI
                // send cannot interleave their bytes on the stream.
                synchronized (outLock) {
                    out.write(data);
                    out.flush();
                    // Counted only after the write and flush both succeeded, under the lock that
                    // the echoing reader thread and the UI share.
                    txBytes += data.length;
                }
                return true;
            } catch (IOException e) {
                // Any write error is treated as a dead link. The caller gets false, and sendToAll
                // then leaves that connection out of its count.
                shutdown("写入失败，连接断开: " + e.getMessage());
                return false;
            }
        }

        /**
         * Shared teardown for peer close, read or write errors, manual close and server stop. The
         * early return makes repeated calls no-ops after the first one.
         */
        void shutdown(String reason) {
            if (closed) return;
            // Set before closing the socket, so the reader thread, woken by the resulting
            // IOException, sees closed and does not call shutdown a second time.
            closed = true;
            try { socket.close(); } catch (IOException ignored) {}
            // Removing from the copy-on-write list is safe while other threads iterate it; their
            // iterators keep the old array.
            connections.remove(this);
            log(BleConfig.Level.CONNECT, "CONN",
                    "连接已断开: " + peerTag(device) + " (" + reason + "，剩余 " + connections.size() + " 条)");
            // Posted rather than called directly, because shutdown can run on a reader, accept or
            // connect thread.
            post(() -> { if (callback != null) callback.onConnectionsChanged(); });
        }
    }

    /** 连接的只读快照，用于 UI 渲染（不会被写线程并发改变）。{@code token} 标识真实连接，供关闭/发送定位。 */
    public static final class ConnInfo {
        public final String address;
        public final String name;
        public final boolean clientSide;
        public final long rxBytes;
        public final long txBytes;
        /** 生成快照时取得的信号强度文案（来自最近一次搜索到的 RSSI，非实时） */
        public final String signalStrength;
        /** 指向对应真实连接，用于 {@link #closeConnection} 等按对象操作 */
        public final Connection token;

        /**
         * Values are copied once from the volatile fields, so the rx/tx counts stay fixed even
         * while the reader keeps receiving.
         */
        ConnInfo(Connection c, String signalStrength) {
            this.token = c;
            this.address = c.address;
            this.name = c.peerName;
            this.clientSide = c.clientSide;
            this.rxBytes = c.rxBytes;
            this.txBytes = c.txBytes;
            this.signalStrength = signalStrength;
        }
    }

    private final Context context;
    /**
     * Bound to the main looper; post() uses it to hand every callback and error to the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BleConfig log;
    private Callback callback;

    private BluetoothAdapter adapter;

    // === 服务端 ===
    private BluetoothServerSocket serverSocket;
    private Thread acceptThread;
    private volatile boolean running = false;
    /**
     * Non-null only between a successful startServer and the next stopServer.
     */
    private volatile UUID serviceUuid;

    // === 故障注入 ===
    private volatile boolean echoEnabled = false;     // 回显：把收到的原样写回
    private volatile boolean rejectNew = false;       // accept 后立即关闭（模拟拒绝新连接）
    private volatile boolean pauseRead = false;       // 不消费读流（模拟卡顿 / 背压）
    /**
     * Default of three simultaneous links, enforced both by the accept loop and by outbound
     * connects.
     */
    private volatile int maxConnections = 3;          // 最大并发连接数（≤7，经典蓝牙微微网上限）

    // === 连接池 ===
    private final CopyOnWriteArrayList<Connection> connections = new CopyOnWriteArrayList<>();

    // === 扫描 ===
    private final LinkedHashMap<String, BluetoothDevice> found = new LinkedHashMap<>();
    /** 发现期间抓到的信号强度（含时间戳以算“N 秒前”）；经典蓝牙无连接 RSSI，仅能给出该近期搜索值 */
    private final Map<String, RssiSample> discoveryRssi = new LinkedHashMap<>();
    /**
     * Guards against registering the same receiver twice, or unregistering one that was never
     * registered.
     */
    private boolean receiversRegistered = false;

    public ClassicBtManager(Context context, BleConfig log) {
        // Keeps the application context, so a manager that outlives an Activity does not hold onto
        // it.
        this.context = context.getApplicationContext();
        this.log = log;
    }

    public void setCallback(Callback cb) { this.callback = cb; }
    public boolean isRunning() { return running; }

    /** 服务端已启动时返回正在监听的 UUID，否则为 null */
    public UUID getServiceUuid() { return serviceUuid; }

    // === 故障注入开关 ===

    /** 开/关回显：开启后，连接收到的数据会被原样写回对端 */
    public void setEchoEnabled(boolean enabled) {
        this.echoEnabled = enabled;
        log(BleConfig.Level.INFO, "FAULT", "回显模式: " + (enabled ? "开（原样返回 RX 数据）" : "关"));
    }

    /** 开/关拒绝新连接：开启后，新接入的连接会被立即关闭（模拟拒绝新连接） */
    public void setRejectNew(boolean enabled) {
        this.rejectNew = enabled;
        log(BleConfig.Level.INFO, "FAULT", "拒绝新连接: " + (enabled ? "开（accept 后立即断开）" : "关"));
    }

    /** 开/关暂停读取：开启后不消费输入流，对端写满接收窗口后其写入阻塞（模拟卡顿 / 背压） */
    public void setPauseRead(boolean enabled) {
        this.pauseRead = enabled;
        log(BleConfig.Level.INFO, "FAULT", "暂停读取: " + (enabled ? "开（不消费输入流，对端写入将阻塞）" : "关"));
    }

    /** 设置最大并发经典蓝牙连接数（1~7，受微微网上限约束） */
    public void setMaxConnections(int n) { this.maxConnections = Math.max(1, Math.min(7, n)); }

    /**
     * Looks up the adapter lazily and caches it. While no BluetoothManager or adapter is available
     * it stays null, and the lookup is retried on the next call.
     */
    private BluetoothAdapter adapterOrNull() {
        if (adapter == null) {
            BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            adapter = bm == null ? null : bm.getAdapter();
        }
        return adapter;
    }

    /** 本机蓝牙名，无权限时 null */
    public String getLocalName() {
        try { BluetoothAdapter a = adapterOrNull(); return a == null ? null : a.getName(); }
        catch (SecurityException e) { return null; }
    }

    /** 本机蓝牙 MAC，无权限时 null */
    public String getLocalAddress() {
        try { BluetoothAdapter a = adapterOrNull(); return a == null ? null : a.getAddress(); }
        catch (SecurityException e) { return null; }
    }

    public boolean isBluetoothOn() {
        try { BluetoothAdapter a = adapterOrNull(); return a != null && a.isEnabled(); }
        catch (SecurityException e) { return false; }
    }

    /**
     * 本机蓝牙「扫描（可连接/可被发现）模式」的友好描述。
     * - 可连接+可被发现 = 23（{@link BluetoothAdapter#SCAN_MODE_CONNECTABLE_DISCOVERABLE}）；
     * - 仅可连接 = 21；不可连接 = 20；无适配器/无权限单独标注。
     */
    @SuppressWarnings("deprecation")
    public String getScanModeText() {
        try {
            BluetoothAdapter a = adapterOrNull();
            if (a == null) return "未知";
            // The SCAN_MODE constants map to fixed labels; any other value is shown as a number by
            // the default branch.
            switch (a.getScanMode()) {
                case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE: return "可连接+可被发现";
                case BluetoothAdapter.SCAN_MODE_CONNECTABLE:              return "仅可连接（不可被发现）";
                case BluetoothAdapter.SCAN_MODE_NONE:                     return "不可连接";
                default:                                                  return "模式 " + a.getScanMode();
            }
        } catch (SecurityException e) {
            return "(无权限)";
        }
    }

    // =========================================================
    //  服务端：监听 SPP 入站
    // =========================================================

    /**
     * 启动 RFCOMM 服务端监听。对端用 {@code serviceUuid} 连接。
     *
     * @param secure true=安全连接（需已配对）；false=非安全连接（免配对）
     */
    public synchronized void startServer(String serviceName, UUID serviceUuid, boolean secure) {
        // A second start while already listening is ignored. Because the method is synchronized,
        // it cannot overlap with stopServer.
        if (running) return;
        BluetoothAdapter a = adapterOrNull();
        if (a == null || !a.isEnabled()) {
            error("startServer", "蓝牙未开启");
            return;
        }
        try {
            // The secure variant needs an existing bond with the peer; the insecure variant allows
            // unpaired peers. Both register an SDP record under serviceName and serviceUuid.
            serverSocket = secure
                    ? a.listenUsingRfcommWithServiceRecord(serviceName, serviceUuid)
                    : a.listenUsingInsecureRfcommWithServiceRecord(serviceName, serviceUuid);
        } catch (IOException e) {
            error("startServer", "打开 RFCOMM 服务失败: " + e.getMessage());
            return;
        } catch (SecurityException e) {
            error("startServer", "缺少蓝牙权限: " + e.getMessage());
            return;
        }
        // running is set only after the server socket opened, so acceptLoop never sees a null
        // serverSocket at its first accept.
        running = true;
        this.serviceUuid = serviceUuid;
        log(BleConfig.Level.INFO, "SERVER", "RFCOMM 服务已启动 (SDP \"" + serviceName + "\", "
                + BleUtil.shortUuid(serviceUuid.toString()) + ", "
                + (secure ? "安全(需配对)" : "非安全(免配对)") + ")");
        // accept() blocks, so it runs on its own thread; startServer itself returns immediately.
        acceptThread = new Thread(this::acceptLoop, "rfcomm-accept");
        acceptThread.start();
        post(() -> { if (callback != null) callback.onServerStarted(); });
    }

    /**
     * Accept loop: each inbound socket is rejected by the reject flag, rejected by the connection
     * limit, or wrapped as a server-side Connection. The loop ends on the first IOException or
     * SecurityException.
     */
    private void acceptLoop() {
        while (running) {
            try {
                // Blocks until a peer connects, or until stopServer closes serverSocket, which
                // makes this throw IOException.
                BluetoothSocket s = serverSocket.accept(); // blocking
                BluetoothDevice dev = s.getRemoteDevice();
                String tag = peerTag(dev);
                // 故障注入：拒绝新连接——接受后立即关闭（对端会看到连接随即断开）
                if (rejectNew) {
                    // Closing right after accept makes the link drop immediately for the peer,
                    // instead of the peer waiting for a connect timeout.
                    try { s.close(); } catch (IOException ignored) {}
                    log(BleConfig.Level.ERROR, "FAULT", "已拒绝新连接并立即断开: " + tag);
                    continue;
                }
                // The count includes client-side connections too. For example, with a limit of 3,
                // one outbound link and two inbound links, a fourth peer is closed here.
                if (connections.size() >= maxConnections) {
                    try { s.close(); } catch (IOException ignored) {}
                    log(BleConfig.Level.ERROR, "CONN", "连接数已达上限 " + maxConnections + "，关闭新连接: " + tag);
                    continue;
                }
                // Adding to the list and starting the reader happen before the log line, so the
                // logged total already includes this link.
                addConnection(new Connection(s, dev, false));
                log(BleConfig.Level.CONNECT, "CONN",
                        "主机已接入: " + tag + " (共 " + connections.size() + " 条，服务端接受)");
            } catch (IOException e) {
                // accept() failing on its own (e.g. Bluetooth switched off) stops the server, so that
                // startServer can listen again.
                if (running) {
                    // Reached when accept fails while the server is meant to be running. After a
                    // deliberate stopServer, running is already false, so this branch is skipped
                    // and the loop just exits.
                    log(BleConfig.Level.INFO, "SERVER", "监听已关闭 (" + e.getMessage() + ")");
                    // Resets running, serviceUuid and the socket, so a later startServer is not
                    // blocked by the early return for running.
                    stopServer();
                }
                break;
            } catch (SecurityException e) {
                error("accept", e.getMessage());
                break;
            }
        }
    }

    /** 停止服务端监听并断开所有连接 */
    public synchronized void stopServer() {
        // Cleared first so the accept loop, woken by the socket close below, exits without calling
        // stopServer again.
        running = false;
        serviceUuid = null;
        if (serverSocket != null) {
            // Closing the server socket is the only thing that unblocks the thread waiting in
            // accept().
            try { serverSocket.close(); } catch (IOException ignored) {}
            serverSocket = null;
        }
        // Every connection is torn down, including links this side opened as a client, not only
        // inbound ones.
        for (Connection c : connections) c.shutdown("服务端停止");
        // Each shutdown already removed its own entry; the clear makes sure the list is empty
        // afterwards anyway.
        connections.clear();
        log(BleConfig.Level.INFO, "SERVER", "RFCOMM 服务已停止");
        post(() -> { if (callback != null) callback.onServerStopped(); });
    }

    // =========================================================
    //  作为客户端连出
    // =========================================================

    /**
     * 以客户端身份主动连出到经典蓝牙设备，对端需已在同一 UUID 上监听。
     *
     * @param address     目标 MAC
     * @param serviceUuid 约定的服务 UUID
     * @param secure      true=安全（需已配对）；false=不安全（免配对）
     */
    public void connectAsClient(String address, UUID serviceUuid, boolean secure) {
        // Checks the adapter and the MAC on the caller's thread, then does the blocking connect on
        // a new thread. The outcome is reported only through the log and the callbacks.
        BluetoothAdapter a = adapterOrNull();
        if (a == null || !a.isEnabled()) { error("connect", "蓝牙未开启"); return; }
        // Any running discovery is stopped before connecting, because an active inquiry competes
        // with connection setup on the same radio.
        try { if (a.isDiscovering()) a.cancelDiscovery(); } catch (SecurityException ignored) {}
        BluetoothDevice dev;
        try {
            dev = a.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            error("connect", "MAC 地址无效: " + address);
            return;
        }
        final String tag = peerTag(dev);
        log(BleConfig.Level.INFO, "CONN", "正在作为客户端连接 " + tag + " …");
        // A new thread is started for every call, so two calls to the same address can create two
        // separate links.
        new Thread(() -> {
            BluetoothSocket s = null;
            try {
                s = secure ? dev.createRfcommSocketToServiceRecord(serviceUuid)
                           : dev.createInsecureRfcommSocketToServiceRecord(serviceUuid);
                // Blocks until the peer accepts on the same UUID, or until it fails with
                // IOException.
                s.connect(); // blocking
                // The limit is checked only after the connect succeeded, so the peer may briefly
                // see a link that is then closed.
                if (connections.size() >= maxConnections) {
                    try { s.close(); } catch (IOException ignored) {}
                    log(BleConfig.Level.ERROR, "CONN", "连接数已达上限 " + maxConnections + "，放弃 " + tag);
                    return;
                }
                addConnection(new Connection(s, dev, true));
                log(BleConfig.Level.CONNECT, "CONN", "客户端连接已建立: " + tag);
            } catch (IOException e) {
                // s is null when socket creation itself threw; otherwise the half-made socket is
                // closed so it is not left open.
                if (s != null) try { s.close(); } catch (IOException ignored) {}
                log(BleConfig.Level.ERROR, "CONN", "客户端连接失败: " + tag + " — " + e.getMessage()
                        + "（未配对时请先配对；对端需已在相同 UUID 上监听）");
            } catch (SecurityException e) {
                if (s != null) try { s.close(); } catch (IOException ignored) {}
                error("connect", e.getMessage());
            }
        }, "rfcomm-connect").start();
    }

    /** 加入连接池并通知 UI */
    private void addConnection(Connection c) {
        // Added to the list before start(), so a start() failure can find the entry and remove it
        // through shutdown.
        connections.add(c);
        // Starts this link's reader thread; the caller returns without waiting for it.
        c.start();
        post(() -> { if (callback != null) callback.onConnectionsChanged(); });
    }

    /** 向所有连接发送数据。返回成功写入的连接数。 */
    public int sendToAll(byte[] data) {
        // A null or empty payload returns 0 and writes no TX log line.
        if (data == null || data.length == 0) return 0;
        int sent = 0;
        // Writes go one connection at a time on the caller's thread, so a link whose peer has
        // stopped reading can block the writes to the links after it.
        for (Connection c : connections) {
            if (c.write(data)) sent++;
        }
        log(BleConfig.Level.WRITE, "TX", "TX " + data.length + "B → " + sent + " 条连接  " + preview(data));
        return sent;
    }

    /**
     * 故障注入：发送大包——生成指定体积的数据（内容为 00-FF 循环）后发给全部连接。
     *
     * @param kb 体积（KB），限定 1~512
     * @return 成功写入的连接数
     */
    public int sendBulk(int kb) {
        // Clamps the size to 1..512 KB: kb=0 becomes 1 (1024 bytes) and kb=1000 becomes 512
        // (524288 bytes).
        int sizeKb = Math.max(1, Math.min(512, kb));
        byte[] data = new byte[sizeKb * 1024];
        // Each byte is its index masked to 8 bits, so byte 255 is 0xFF and byte 257 is 0x01, which
        // gives the repeating 00-FF pattern.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i & 0xFF);
        int sent = sendToAll(data);
        if (sent > 0) {
            log(BleConfig.Level.INFO, "TX", "大包 " + sizeKb + "KB 已发送至 " + sent + " 条连接（内容为 00-FF 循环）");
        }
        return sent;
    }

    /** 主动断开某条连接 */
    public void closeConnection(Connection c) {
        // Works on the token taken from a ConnInfo. A link that has already closed is ignored by
        // shutdown's guard.
        c.shutdown("手动断开");
    }

    /** 返回当前所有连接的只读快照（信号强度按对端地址取发现期最近一次 RSSI）。 */
    public List<ConnInfo> getConnectionSnapshots() {
        // Builds a fresh list on each call, so the caller may keep or change it without affecting
        // the live connections.
        List<ConnInfo> list = new ArrayList<>();
        for (Connection c : connections) {
            list.add(new ConnInfo(c, getSignalStrength(c.address)));
        }
        return list;
    }

    // =========================================================
    //  扫描（经典蓝牙发现）
    // =========================================================

    /**
     * 取某经典蓝牙对端的“最近一次搜索到的信号强度”。
     * <p>
     * 经典蓝牙连接没有实时 RSSI，因此这里给出的是扫描时从发现广播带出、按对端地址缓存的最近一次值（见
     * {@link #discoveryRssi}）。对端从未被发现过时返回提示文案。
     *
     * @param address 对端蓝牙地址（通常是连接的 MAC）
     * @return RSSI 描述文案，或无数据提示
     */
    public String getSignalStrength(String address) {
        // Looks up the sample by the exact address string, so links whose address came back as "?"
        // or "(hidden)" never match a cached sample.
        RssiSample s = discoveryRssi.get(address);
        if (s == null) return "RSSI：暂无数据（可先搜索设备）";
        return "RSSI " + s.describe(SystemClock.elapsedRealtime()) + " · 最近搜索，非实时";
    }

    /** 开始扫描附近经典蓝牙设备。 */
    public boolean startDiscovery() {
        BluetoothAdapter a = adapterOrNull();
        if (a == null || !a.isEnabled()) { error("scan", "蓝牙未开启"); return false; }
        // Only the device list is cleared; cached RSSI samples from earlier scans stay, so a link
        // can still show an older reading.
        found.clear();
        try {
            boolean ok = a.startDiscovery();
            log(BleConfig.Level.INFO, "SCAN", ok ? "开始搜索经典蓝牙设备…" : "启动搜索失败（部分机型需开启位置服务）");
            return ok;
        } catch (SecurityException e) {
            error("scan", "缺少搜索权限: " + e.getMessage());
            return false;
        }
    }

    public boolean cancelDiscovery() {
        try {
            BluetoothAdapter a = adapterOrNull();
            // Returns false when nothing is discovering, even though the call itself succeeded.
            return a != null && a.isDiscovering() && a.cancelDiscovery();
        } catch (SecurityException e) {
            return false;
        }
    }

    public boolean isDiscovering() {
        try { BluetoothAdapter a = adapterOrNull(); return a != null && a.isDiscovering(); }
        catch (SecurityException e) { return false; }
    }

    public List<BluetoothDevice> getFoundDevices() {
        // Copies under the same lock the broadcast receiver takes, so the caller gets a stable
        // list in discovery order.
        synchronized (found) { return new ArrayList<>(found.values()); }
    }

    /** 已配对设备 */
    public List<BluetoothDevice> getBondedDevices() {
        try {
            BluetoothAdapter a = adapterOrNull();
            Set<BluetoothDevice> s = a == null ? null : a.getBondedDevices();
            // An absent adapter, a null set or a SecurityException all become an empty list, so
            // callers never get null.
            return s == null ? new ArrayList<>() : new ArrayList<>(s);
        } catch (SecurityException e) { return new ArrayList<>(); }
    }

    /** 与某设备配对（异步，结果走广播 BOND_STATE_CHANGED） */
    public void createBond(BluetoothDevice device) {
        try {
            // Returns at once; the actual bond result arrives later as ACTION_BOND_STATE_CHANGED
            // in the receiver.
            boolean ok = device.createBond();
            log(BleConfig.Level.INFO, "BOND", (ok ? "已发起配对: " : "配对请求未受理（可能已配对）: ") + peerTag(device));
        } catch (SecurityException e) {
            error("bond", "缺少配对权限: " + e.getMessage());
        }
    }

    /** 注册扫描/配对/扫描模式广播 */
    public void registerReceivers() {
        // Calling this twice in a row is harmless; the second call returns before building a
        // filter.
        if (receiversRegistered) return;
        IntentFilter f = new IntentFilter();
        f.addAction(BluetoothDevice.ACTION_FOUND);
        f.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        f.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        f.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        f.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        // Registered as not exported, so only the system and this app can deliver these actions to
        // it.
        ContextCompat.registerReceiver(context, receiver, f, ContextCompat.RECEIVER_NOT_EXPORTED);
        receiversRegistered = true;
    }

    /** 解注册广播 */
    public void unregisterReceivers() {
        if (!receiversRegistered) return;
        // An IllegalArgumentException, thrown when the receiver is not registered, is ignored; the
        // flag is reset either way.
        try { context.unregisterReceiver(receiver); } catch (IllegalArgumentException ignored) {}
        receiversRegistered = false;
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            // Handles five actions: found devices update the list and RSSI cache, discovery start
            // and end toggle scan state, and bond and scan-mode changes prompt the UI to refresh.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice dev = deviceOf(intent);
                if (dev == null) return;
                String addr = safeAddress(dev);
                // Keyed by address, so a device found again replaces its entry but keeps its
                // original place in the list order.
                synchronized (found) { found.put(addr, dev); }
                // 顺手缓存该次发现的 RSSI（带时间戳，供连接时显示“最近一次搜索信号”）
                if (intent.hasExtra(BluetoothDevice.EXTRA_RSSI)
                        && BluetoothAdapter.checkBluetoothAddress(addr)) {
                    // Short.MIN_VALUE is the fallback when the extra cannot be read; the isValid
                    // check then decides whether the reading is stored.
                    short dbm = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                    if (RssiSample.isValid(dbm)) {
                        discoveryRssi.put(addr, new RssiSample(dbm, SystemClock.elapsedRealtime()));
                    }
                }
                // Posted for every found device, so the UI may reload its list many times during
                // one scan.
                post(() -> { if (callback != null) callback.onDeviceListChanged(); });
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                int n;
                // Reads the count under the found lock, the same lock getFoundDevices uses.
                synchronized (found) { n = found.size(); }
                log(BleConfig.Level.INFO, "SCAN", "搜索结束，共发现 " + n + " 台设备");
                post(() -> { if (callback != null) callback.onScanStateChanged(false); });
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                post(() -> { if (callback != null) callback.onScanStateChanged(true); });
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice dev = deviceOf(intent);
                // -1 is the fallback when the extra is missing; bondText then renders it as a raw
                // number.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                log(BleConfig.Level.INFO, "BOND", peerTag(dev) + " " + bondText(state));
                post(() -> { if (callback != null) callback.onDeviceListChanged(); });
            } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
                // 扫描模式变化时通知 UI，让「扫描模式」行刷新
                post(() -> { if (callback != null) callback.onScanModeChanged(); });
            }
        }
    };

    @SuppressWarnings("deprecation")
    private static BluetoothDevice deviceOf(Intent intent) {
        // From API 33 the typed getParcelableExtra overload is used; older releases fall back to
        // the untyped, deprecated one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
        }
        return intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    }

    // === 工具 ===

    /** 设备地址 + 名称（如 "AA:BB:.. (Mate 60)"），无名时只有地址 */
    static String peerTag(BluetoothDevice d) {
        // Used in logs and callbacks; a null device becomes "?" instead of throwing.
        if (d == null) return "?";
        String addr = safeAddress(d);
        String name = safeName(d);
        // When the name is empty, only the address is shown, without an empty pair of parentheses.
        return name.isEmpty() ? addr : (addr + " (" + name + ")");
    }

    public static String safeAddress(BluetoothDevice d) {
        if (d == null) return "?";
        // A SecurityException is turned into a placeholder string, so callers always get non-null
        // text.
        try { return d.getAddress(); }
        catch (SecurityException e) { return "(hidden)"; }
    }

    public static String safeName(BluetoothDevice d) {
        if (d == null) return "";
        try { String n = d.getName(); return n == null ? "" : n; }
        catch (SecurityException e) { return ""; }
    }

    public static String bondText(int state) {
        if (state == BluetoothDevice.BOND_BONDED) return "已配对";
        if (state == BluetoothDevice.BOND_BONDING) return "配对中…";
        if (state == BluetoothDevice.BOND_NONE) return "未配对";
        // Any other value, such as the -1 fallback from the receiver, comes out as "状态 -1".
        return "状态 " + state;
    }

    /** BluetoothClass 设备类别大类 → 简短文案，无权限/无类别返回空串。 */
    public static String deviceClassText(BluetoothDevice d) {
        if (d == null) return "";
        try {
            BluetoothClass bc = d.getBluetoothClass();
            if (bc == null) return "";
            switch (bc.getMajorDeviceClass()) {
                case BluetoothClass.Device.Major.COMPUTER:        return "电脑";
                case BluetoothClass.Device.Major.PHONE:           return "手机";
                case BluetoothClass.Device.Major.NETWORKING:      return "网络";
                case BluetoothClass.Device.Major.AUDIO_VIDEO:     return "音视频";
                case BluetoothClass.Device.Major.PERIPHERAL:      return "外设";
                case BluetoothClass.Device.Major.IMAGING:         return "成像";
                case BluetoothClass.Device.Major.WEARABLE:        return "穿戴";
                case BluetoothClass.Device.Major.TOY:             return "玩具";
                case BluetoothClass.Device.Major.HEALTH:          return "健康";
                case BluetoothClass.Device.Major.UNCATEGORIZED:   return "未分类";
                case BluetoothClass.Device.Major.MISC:            return "杂项";
                default:
                    // An unlisted major class comes out in hex, for example 0x1f00 as "类 0x1f00".
                    return "类 0x" + Integer.toHexString(bc.getMajorDeviceClass());
            }
        } catch (SecurityException e) { return ""; }
    }

    /**
     * Builds a log preview from at most the first 32 bytes. A 40-byte buffer gives 32 bytes of hex
     * followed by "…(共 40 字节)".
     */
    private static String preview(byte[] data) {
        int max = 32;
        int n = Math.min(data.length, max);
        byte[] head = n == data.length ? data : Arrays.copyOf(data, n);
        StringBuilder sb = new StringBuilder(BleUtil.hex(head));
        if (data.length > n) sb.append(" …(共 ").append(data.length).append(" 字节)");
        String ascii = BleUtil.ascii(head);
        // The quoted text is added only when the head is non-empty and its ascii rendering
        // contains no '.', so any '.' in that text, including a real one, leaves it out.
        if (n > 0 && !ascii.contains(".")) sb.append("  |\"").append(ascii).append("\"");
        return sb.toString();
    }

    /**
     * Every callback goes through here, so Callback methods always run on the main thread.
     */
    private void post(Runnable r) { main.post(r); }

    private void log(BleConfig.Level lv, String op, String detail) {
        log.log(lv, op, detail);
    }

    private void error(String op, String message) {
        // A null message is logged as "(null)", but the callback still receives the original null.
        log(BleConfig.Level.ERROR, op, message == null ? "(null)" : message);
        post(() -> { if (callback != null) callback.onError(op, message); });
    }
}
