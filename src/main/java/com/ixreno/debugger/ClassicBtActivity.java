/*
 * Runs a classic Bluetooth RFCOMM test bench screen. Buttons, switches and spinners are turned
 * into calls on ClassicBtManager, and the data comes back two ways: its Callback methods, and a
 * 500 ms main-thread tick that redraws connection rows and local adapter details. Every action
 * that touches the radio goes through ensureReadyThen. While a permission request or a
 * Bluetooth-enable request is on screen, the action waits in pendingAction, and the result
 * callback runs it. Log entries gathered by the BleConfig sink arrive through LogListener and are
 * listed in a RecyclerView inside the LogOverlay panel.
 */
package com.ixreno.debugger;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixreno.debugger.adapter.LogAdapter;
import com.ixreno.debugger.ble.BleConfig;
import com.ixreno.debugger.ble.BleUtil;
import com.ixreno.debugger.classic.ClassicBtManager;
import com.ixreno.debugger.widget.LogOverlay;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * 经典蓝牙（RFCOMM/SPP）测试台。
 * 将本机模拟为经典蓝牙串口设备（服务端/客户端）。
 * 启动服务等操作按需申请权限。
 */
public class ClassicBtActivity extends AppCompatActivity
        implements BleConfig.LogListener, ClassicBtManager.Callback {

    /**
     * Returned when the first preset is selected, and compared in uuidDisplayText to tag the shown
     * UUID as the SPP standard.
     */
    private static final UUID UUID_SPP =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Position 1 is the custom entry: setupSpinners shows the custom UUID field only for it, and
     * quietSelectedUuid returns UUID_SPP only for position 0.
     */
    private static final String[] UUID_PRESETS = {"SPP 标准 (串口 00001101)", "自定义 UUID"};
    /**
     * doSend treats position 1 as HEX mode and any other position as UTF-8 text.
     */
    private static final String[] SEND_MODES = {"文本", "HEX"};
    /**
     * The entry at position p stands for p + 1 connections, and onServerButton passes that to
     * setMaxConnections.
     */
    private static final String[] MAX_CONN_OPTIONS = {"1", "2", "3", "4", "5", "6", "7"};

    /**
     * renderInfo appends an explanatory note when the local address equals this value.
     */
    private static final String HIDDEN_MAC = "02:00:00:00:00:00";

    /**
     * Created in onCreate with logSink and this activity as its callback; every Bluetooth action
     * and all connection data shown here go through it.
     */
    private ClassicBtManager manager;
    /**
     * Shared log list for the manager and the overlay; its listener is registered only after
     * setupLogOverlay has created logAdapter, which onLogAdded uses.
     */
    private BleConfig logSink;
    private LogAdapter logAdapter;

    // 顶部状态
    private TextView tvBtState, tvBtConnCount, tvBtInfo;
    private View dotBtServer;
    private MaterialButton btnBtServer, btnDiscoverable;
    // 服务配置
    private TextInputEditText etSvcName, etCustomUuid;
    private TextInputLayout tilCustomUuid;
    private Spinner spUuidPreset, spMaxConn, spSendMode;
    private SwitchCompat swSecure, swEcho, swRejectNew, swPauseRead;
    // 发现
    private MaterialButton btnScan;
    private LinearLayout foundContainer, bondedContainer;
    private TextView tvEmptyFound, tvEmptyBonded;
    // 连接
    private LinearLayout connContainer;
    private TextView tvEmptyConns;
    // 发送
    private TextInputEditText etSend, etBulkKb, etInterval;
    private MaterialButton btnSend, btnBulk;
    private SwitchCompat swPeriodic;

    private LogOverlay logOverlay;
    private RecyclerView rvBtLogs;
    /**
     * One inflated row per live connection, keyed by the manager's Connection token and matched by
     * identity in refreshConnections; the LinkedHashMap keeps rows in the order they were added.
     */
    private final Map<ClassicBtManager.Connection, View> connRows = new LinkedHashMap<>();

    /**
     * Schedules statTick and periodicSend on the main looper; onPause and onDestroy remove both.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /** 周期刷新：连接流量与本机信息 */
    private final Runnable statTick = new Runnable() {
        @Override
        public void run() {
            refreshConnections();
            renderInfo();
            // Reposts itself, so the single post in onResume keeps a 500 ms refresh running until
            // onPause removes it.
            ui.postDelayed(this, 500);
        }
    };
    private final Runnable periodicSend = new Runnable() {
        @Override
        public void run() {
            // With the switch off, the chain ends without reposting; turning the switch on again
            // starts a new chain from the listener in wireButtons.
            if (swPeriodic.isChecked()) {
                // Sends only when the manager reports at least one connection, and passes false so
                // that an empty box raises no toast on every tick.
                if (!manager.getConnectionSnapshots().isEmpty()) doSend(false);
                // The delay is read again on each tick, so an edited interval applies from the
                // next send onward.
                ui.postDelayed(this, intervalMs());
            }
        }
    };

    /**
     * Registered in a field initializer, so registration happens during construction, before the
     * activity is started, as the Activity Result API requires.
     */
    private final ActivityResultLauncher<String[]> permLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), grants -> {
                boolean all = true;
                // Any denied or missing grant fails the whole request; an empty result map leaves
                // all set to true.
                for (Boolean g : grants.values()) if (!Boolean.TRUE.equals(g)) all = false;
                // After a full grant, the parked action still has to pass the Bluetooth-enabled
                // check in enableBluetoothThen before it runs.
                if (all && this.pendingAction != null) enableBluetoothThen(this.pendingAction);
                else if (!all) toast(getString(R.string.perm_required));
            });

    private final ActivityResultLauncher<Intent> btLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
                // Runs the parked action only when the user accepted the enable request; a
                // cancelled request shows a toast instead.
                if (r.getResultCode() == RESULT_OK && this.pendingAction != null) this.pendingAction.run();
                else toast("蓝牙未开启，无法运行");
            });
    /**
     * Action waiting on a permission or enable dialog; each later action that must also wait
     * overwrites it, so the latest request is the one that runs.
     */
    private Runnable pendingAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classic_bt);
        ScreenInsets.apply(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The sink is created before the manager because the manager takes it as its log target.
        logSink = new BleConfig();
        manager = new ClassicBtManager(this, logSink);
        manager.setCallback(this);

        // Order matters: the spinner, overlay and button setup all use fields filled by bindViews,
        // and the overlay setup creates logAdapter before the log listener is attached.
        bindViews();
        setupSpinners();
        setupLogOverlay();
        wireButtons();

        logSink.setLogListener(this);
        updateStatusViews();
        renderInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Receivers registered here are released in onDestroy, not in onPause.
        manager.registerReceivers();
        // post rather than postDelayed gives an immediate first refresh; statTick then repeats
        // itself.
        ui.post(statTick);
        // onPause removed the chain, so it is restarted here only if the switch is still on. A
        // switch restored after recreation has already posted it: remove that first, so one runs.
        ui.removeCallbacks(periodicSend);
        if (swPeriodic.isChecked()) ui.postDelayed(periodicSend, intervalMs());
        // Device lists are read only when permissions are already held, so resuming never opens a
        // permission dialog.
        if (hasPermissions()) refreshDeviceLists();
        updateStatusViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ui.removeCallbacks(statTick);
        ui.removeCallbacks(periodicSend);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ui.removeCallbacks(statTick);
        ui.removeCallbacks(periodicSend);
        // Leaving the screen stops a running server, as the help text tells the user.
        if (manager.isRunning()) manager.stopServer();
        manager.unregisterReceivers();
    }

    @Override
    public void onBackPressed() {
        // 日志面板展开时先收起
        if (logOverlay != null && logOverlay.isExpanded()) {
            logOverlay.collapse();
            return;
        }
        super.onBackPressed();
    }

    // ---------- init ----------

    private void bindViews() {
        tvBtState = findViewById(R.id.tvBtState);
        dotBtServer = findViewById(R.id.dotBtServer);
        tvBtConnCount = findViewById(R.id.tvBtConnCount);
        tvBtInfo = findViewById(R.id.tvBtInfo);
        btnBtServer = findViewById(R.id.btnBtServer);
        btnDiscoverable = findViewById(R.id.btnDiscoverable);

        etSvcName = findViewById(R.id.etSvcName);
        etCustomUuid = findViewById(R.id.etCustomUuid);
        tilCustomUuid = findViewById(R.id.tilCustomUuid);
        spUuidPreset = findViewById(R.id.spUuidPreset);
        spMaxConn = findViewById(R.id.spMaxConn);
        spSendMode = findViewById(R.id.spSendMode);
        swSecure = findViewById(R.id.swSecure);
        swEcho = findViewById(R.id.swEcho);
        swRejectNew = findViewById(R.id.swRejectNew);
        swPauseRead = findViewById(R.id.swPauseRead);

        btnScan = findViewById(R.id.btnScan);
        foundContainer = findViewById(R.id.foundContainer);
        bondedContainer = findViewById(R.id.bondedContainer);
        tvEmptyFound = findViewById(R.id.tvEmptyFound);
        tvEmptyBonded = findViewById(R.id.tvEmptyBonded);

        connContainer = findViewById(R.id.connContainer);
        tvEmptyConns = findViewById(R.id.tvEmptyConns);

        etSend = findViewById(R.id.etSend);
        etBulkKb = findViewById(R.id.etBulkKb);
        etInterval = findViewById(R.id.etInterval);
        btnSend = findViewById(R.id.btnSend);
        btnBulk = findViewById(R.id.btnBulk);
        swPeriodic = findViewById(R.id.swPeriodic);
    }

    private void setupSpinners() {
        spUuidPreset.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, UUID_PRESETS));
        spUuidPreset.setSelection(0);
        spUuidPreset.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // While SPP is selected the custom field is hidden, and quietSelectedUuid ignores
                // its text at position 0.
                tilCustomUuid.setVisibility(pos == 1 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> p) {
            }
        });
        spMaxConn.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, MAX_CONN_OPTIONS));
        spMaxConn.setSelection(2); // 3
        spSendMode.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, SEND_MODES));
        spSendMode.setSelection(0);
    }

    private void setupLogOverlay() {
        logOverlay = findViewById(R.id.logOverlay);
        logOverlay.attachBadge(findViewById(R.id.tvLogBadge));
        // The badge count and the clear action both act on logSink, the same list the menu's clear
        // item empties.
        logOverlay.setCountProvider(() -> logSink.getLogs().size());
        logOverlay.setClearAction(() -> logSink.clearLogs());
        logOverlay.setEmptyText(getString(R.string.no_logs));
        // The RecyclerView is built in code and handed to the overlay as its body, so it has no id
        // in the layout.
        rvBtLogs = new RecyclerView(this);
        rvBtLogs.setLayoutManager(new LinearLayoutManager(this));
        logAdapter = new LogAdapter(this);
        rvBtLogs.setAdapter(logAdapter);
        logOverlay.setBody(rvBtLogs);
    }

    private void wireButtons() {
        btnBtServer.setOnClickListener(v -> onServerButton());
        btnDiscoverable.setOnClickListener(v -> requestDiscoverable());
        btnScan.setOnClickListener(v -> onScanButton());

        // The Send button passes true, so an empty input or a missing connection is reported by
        // toast.
        btnSend.setOnClickListener(v -> doSend(true));
        btnBulk.setOnClickListener(v -> sendBulk());

        // Each switch forwards its new state straight to the manager on every change.
        swEcho.setOnCheckedChangeListener((b, c) -> manager.setEchoEnabled(c));
        swRejectNew.setOnCheckedChangeListener((b, c) -> manager.setRejectNew(c));
        swPauseRead.setOnCheckedChangeListener((b, c) -> manager.setPauseRead(c));
        swPeriodic.setOnCheckedChangeListener((b, c) -> {
            // Removing first keeps at most one periodicSend chain alive, even when the switch is
            // toggled quickly.
            ui.removeCallbacks(periodicSend);
            if (c) ui.postDelayed(periodicSend, intervalMs());
        });
    }

    // ---------- actions ----------

    private void onServerButton() {
        // The button toggles: a running server is stopped without any permission check.
        if (manager.isRunning()) {
            manager.stopServer();
            updateStatusViews();
            return;
        }
        ensureReadyThen(() -> {
            UUID svc = currentUuid();
            // currentUuid has already shown a toast for an invalid custom UUID, so the start is
            // simply abandoned.
            if (svc == null) return;
            String name = textOf(etSvcName).trim();
            // A blank or whitespace-only name falls back to the default service name.
            if (name.isEmpty()) name = "BT-Debugger";
            // Position 0 gives 1 connection and position 6 gives 7; the default position 2 gives
            // 3.
            manager.setMaxConnections(spMaxConn.getSelectedItemPosition() + 1);
            manager.startServer(name, svc, swSecure.isChecked());
            updateStatusViews();
        });
    }

    private void onScanButton() {
        // While discovery runs, the same button cancels it; onScanStateChanged resets the label
        // later.
        if (manager.isDiscovering()) {
            manager.cancelDiscovery();
            return;
        }
        ensureReadyThen(() -> {
            // The label changes only when startDiscovery reports success, and the lists are
            // redrawn at once from the manager's current data.
            if (manager.startDiscovery()) {
                btnScan.setText("停止搜索");
                refreshDeviceLists();
            }
        });
    }

    private void requestDiscoverable() {
        ensureReadyThen(() -> {
            Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            // Asks the system for 300 seconds of discoverability through its own dialog.
            i.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            try {
                startActivity(i);
            } catch (SecurityException e) {
                toast("请求可被发现失败: " + e.getMessage());
            }
        });
    }

    // ---------- permissions ----------

    private String[] requiredPerms() {
        // Android 12 and later use the runtime Bluetooth permissions; older versions need fine
        // location for discovery.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private boolean hasPermissions() {
        for (String p : requiredPerms())
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    /**
     * Entry point for every radio action: first permissions, then an enabled adapter, then the
     * action itself, with pendingAction holding the action across each dialog.
     */
    private void ensureReadyThen(Runnable action) {
        if (!hasPermissions()) {
            pendingAction = action;
            permLauncher.launch(requiredPerms());
            return;
        }
        enableBluetoothThen(action);
    }

    private void enableBluetoothThen(Runnable action) {
        BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter a = bm == null ? null : bm.getAdapter();
        // No BluetoothManager or no adapter means the device has no Bluetooth, and the action is
        // dropped.
        if (a == null) {
            toast(getString(R.string.bt_not_available));
            return;
        }
        if (a.isEnabled()) {
            action.run();
        } else {
            pendingAction = action;
            // On Android 12 and later the enable request throws SecurityException without
            // BLUETOOTH_CONNECT, so that case is caught and reported.
            try {
                btLauncher.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            } catch (SecurityException e) {
                toast(getString(R.string.perm_required));
            }
        }
    }

    // ---------- Callback ----------

    @Override
    public void onServerStarted() {
        updateStatusViews();
    }

    @Override
    public void onServerStopped() {
        updateStatusViews();
        // refreshConnections also drops the rows of any tokens the manager no longer reports.
        refreshConnections();
    }

    @Override
    public void onConnectionsChanged() {
        refreshConnections();
    }

    @Override
    public void onScanStateChanged(boolean scanning) {
        btnScan.setText(scanning ? "停止搜索" : "开始搜索");
    }

    @Override
    public void onDeviceListChanged() {
        refreshDeviceLists();
    }

    @Override
    public void onScanModeChanged() {
        renderInfo();
    }

    @Override
    public void onError(String tag, String msg) {
        // A null message is shown as empty text after the tag.
        toast("[" + tag + "] " + (msg == null ? "" : msg));
    }

    @Override
    public void onLogAdded(BleConfig.LogEntry entry, int totalSize) {
        // The whole list is handed to the adapter again rather than inserting the new entry; the
        // view then jumps to the first row.
        logAdapter.setLogs(logSink.getLogs());
        logOverlay.refresh();
        rvBtLogs.scrollToPosition(0);
    }

    @Override
    public void onLogsCleared() {
        // Re-reads the list from the sink so the adapter matches the cleared state.
        logAdapter.setLogs(logSink.getLogs());
        logOverlay.refresh();
    }

    // ---------- status rendering ----------

    private void updateStatusViews() {
        // Also re-renders the info block and the connection rows, so callers need only this one
        // call after a start or stop.
        boolean running = manager.isRunning();
        tvBtState.setText(running ? "RFCOMM 服务运行中" : getString(R.string.server_stopped));
        dotBtServer.setBackgroundResource(running ? R.drawable.chip_round : R.drawable.chip_round_off);
        btnBtServer.setText(running ? "停止服务" : "启动服务");
        renderInfo();
        refreshConnections();
    }

    private void renderInfo() {
        StringBuilder sb = new StringBuilder();
        String addr = manager.getLocalAddress();
        sb.append("本机：");
        // A null address is taken to mean Bluetooth is off or the permission is missing.
        if (addr == null) {
            sb.append("蓝牙未开启或无权限");
        } else {
            sb.append(addr);
            if (HIDDEN_MAC.equals(addr)) {
                sb.append("（系统隐藏，真实 MAC 见 设置→关于手机→状态信息）");
            }
            String name = manager.getLocalName();
            if (name != null && !name.isEmpty()) sb.append(" · ").append(name);
        }

        sb.append("\n模式：").append(manager.getScanModeText());
        sb.append("\n服务 UUID：").append(uuidDisplayText());

        // Snapshots are read here and again in refreshConnections; both write the connection
        // count.
        List<ClassicBtManager.ConnInfo> conns = manager.getConnectionSnapshots();
        sb.append("\n已连接：");
        if (conns.isEmpty()) {
            // With no connections, the text tells a running but idle server apart from a stopped
            // one.
            sb.append(manager.isRunning() ? "无" : "（未启动）");
        } else {
            List<String> lines = new ArrayList<>();
            for (ClassicBtManager.ConnInfo c : conns) {
                // Each line reads address (name) [role] · signal; the name part is left out when
                // it is empty.
                lines.add(c.address + (c.name.isEmpty() ? "" : " (" + c.name + ")")
                        + " [" + (c.clientSide ? "客户端" : "服务端") + "]"
                        + " · " + c.signalStrength);
            }
            sb.append('\n').append(TextUtils.join("\n", lines));
        }

        tvBtInfo.setText(sb.toString());
        tvBtConnCount.setText("连接: " + conns.size());
    }

    private void refreshDeviceLists() {
        renderDeviceList(foundContainer, manager.getFoundDevices(), tvEmptyFound, "未搜索到设备");
        renderDeviceList(bondedContainer, manager.getBondedDevices(), tvEmptyBonded, "暂无已配对设备");
    }

    private void renderDeviceList(LinearLayout container, List<BluetoothDevice> devices,
                                  TextView empty, String emptyText) {
        // The container is cleared and every row inflated again on each call, so device rows keep
        // no state between refreshes.
        container.removeAllViews();
        for (BluetoothDevice d : devices) {
            View v = LayoutInflater.from(this).inflate(R.layout.item_bt_device, container, false);
            String name = ClassicBtManager.safeName(d);
            String addr = ClassicBtManager.safeAddress(d);
            String bond;
            // Reading the bond state can throw SecurityException without permission; the row then
            // shows a fixed message instead of failing.
            try {
                bond = ClassicBtManager.bondText(d.getBondState());
            } catch (SecurityException e) {
                bond = "未授权读取配对状态";
            }
            ((TextView) v.findViewById(R.id.tvDevName)).setText(name.isEmpty() ? "(未广播名称)" : name);
            ((TextView) v.findViewById(R.id.tvDevMeta)).setText(
                    addr + " · " + bond + " · " + ClassicBtManager.deviceClassText(d));
            // The lambda captures this device, so each row opens its own dialog.
            v.setOnClickListener(x -> showDeviceDialog(d));
            container.addView(v);
        }
        empty.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
        empty.setText(emptyText);
    }

    private void showDeviceDialog(BluetoothDevice d) {
        String name = ClassicBtManager.safeName(d);
        String addr = ClassicBtManager.safeAddress(d);
        new AlertDialog.Builder(this)
                .setTitle((name.isEmpty() ? "" : name + "  ") + addr)
                .setMessage("客户端连接使用当前“服务 UUID/安全”设置；未配对设备通常需要先配对。")
                .setPositiveButton("客户端连接", (x, y) -> {
                    // The UUID and the secure switch are read at click time, so changes made after
                    // the dialog opened are used.
                    UUID svc = currentUuid();
                    if (svc == null) return;
                    manager.connectAsClient(addr, svc, swSecure.isChecked());
                })
                .setNeutralButton("配对", (x, y) -> manager.createBond(d))
                .setNegativeButton("复制 MAC", (x, y) -> {
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // When the clipboard service is null the copy is skipped, but the toast still
                    // shows.
                    if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("mac", addr));
                    toast("MAC 已复制: " + addr);
                })
                .show();
    }

    /**
     * Compares rows against the manager's snapshot instead of rebuilding them, so existing rows
     * keep their views across 500 ms ticks.
     */
    private void refreshConnections() {
        List<ClassicBtManager.ConnInfo> conns = manager.getConnectionSnapshots();

        // 移除已断开的行
        Iterator<Map.Entry<ClassicBtManager.Connection, View>> it = connRows.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ClassicBtManager.Connection, View> e = it.next();
            boolean alive = false;
            for (ClassicBtManager.ConnInfo c : conns) {
                // Identity comparison: a row survives only while the very same Connection object
                // is reported.
                if (c.token == e.getKey()) {
                    alive = true;
                    break;
                }
            }
            if (!alive) {
                connContainer.removeView(e.getValue());
                // Removing through the iterator avoids a ConcurrentModificationException while the
                // map is being walked.
                it.remove();
            }
        }

        for (ClassicBtManager.ConnInfo c : conns) {
            View row = connRows.get(c.token);
            if (row == null) {
                row = LayoutInflater.from(this).inflate(R.layout.item_bt_connection, connContainer, false);
                // The close listener captures this snapshot's token, the same object the row is
                // keyed by for as long as the row exists.
                row.findViewById(R.id.btnConnClose).setOnClickListener(x -> manager.closeConnection(c.token));
                connRows.put(c.token, row);
                connContainer.addView(row);
            }
            ((TextView) row.findViewById(R.id.tvConnPeer)).setText(
                    c.address + (c.name.isEmpty() ? "" : " (" + c.name + ")")
                            + "  [" + (c.clientSide ? "客户端" : "服务端") + "]");
            ((TextView) row.findViewById(R.id.tvConnStats)).setText(
                    "RX " + humanBytes(c.rxBytes) + " · TX " + humanBytes(c.txBytes));
            ((TextView) row.findViewById(R.id.tvConnRssi)).setText(c.signalStrength);
        }

        // The count is written here as well as in renderInfo, because Callback events call this
        // method without renderInfo.
        tvEmptyConns.setVisibility(conns.isEmpty() ? View.VISIBLE : View.GONE);
        tvBtConnCount.setText("连接: " + conns.size());
    }

    // ---------- send ----------

    private void doSend(boolean fromUser) {
        String text = textOf(etSend);
        // An empty box gives zero bytes in text mode; in HEX mode whatever parseHex returns is
        // used as is.
        byte[] data = spSendMode.getSelectedItemPosition() == 1
                ? BleUtil.parseHex(text) : text.getBytes(StandardCharsets.UTF_8);
        // Zero bytes never reach the manager; only user-driven sends report this, with a hex hint
        // in HEX mode.
        if (data.length == 0) {
            if (fromUser)
                toast("发送内容为空" + (spSendMode.getSelectedItemPosition() == 1 ? "（HEX 无效）" : ""));
            return;
        }
        // sendToAll returns a count, and zero is reported as no active connection.
        int n = manager.sendToAll(data);
        if (n == 0 && fromUser) toast("没有活动连接");
    }

    private void sendBulk() {
        int kb;
        try {
            kb = Integer.parseInt(textOf(etBulkKb).trim());
        } catch (Exception e) {
            // Blank or non-numeric input falls back to 16 KB.
            kb = 16;
        }
        // Clamped to 1..512 KB: for example, 0 becomes 1 and 1000 becomes 512.
        kb = Math.max(1, Math.min(512, kb));
        int n = manager.sendBulk(kb);
        if (n == 0) toast("没有活动连接");
    }

    private int intervalMs() {
        try {
            int v = Integer.parseInt(textOf(etInterval).trim());
            // For example, 50 becomes 100 and 90000 becomes 60000; non-numeric text gives 1000 ms.
            return Math.max(100, Math.min(60000, v));
        } catch (Exception e) {
            return 1000;
        }
    }

    // ---------- menu ----------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 to 3 are matched in onOptionsItemSelected.
        menu.add(0, 1, 0, "清空日志").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, 2, 0, "使用说明").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, 3, 0, "关于").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow finishes the activity rather than navigating to a parent screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == 1) {
            logSink.clearLogs();
            return true;
        } else if (id == 2) {
            new AlertDialog.Builder(this)
                    .setTitle("经典蓝牙测试台使用说明")
                    .setMessage("1. 启动服务：本机以 SPP（UUID 00001101 或自定义）监听，对端串口应用即可搜索连接；\n"
                            + "2. 可被发现：让对端搜到本机（默认 120 秒，这里申请 300 秒）；\n"
                            + "3. 回显模式：收到什么原样返回，用于对端收发链路自测；\n"
                            + "4. 故障注入：拒绝新连接 / 暂停读取（对端写入将阻塞），测异常处理；\n"
                            + "5. 客户端连接：从搜索/已配对列表连向对端 SPP 服务；\n"
                            + "6. 发送支持文本/HEX、周期发送与大包（吞吐测试）；\n"
                            + "7. 断开用连接行的“断开”按钮；退出页面会停止服务。")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return true;
        } else if (id == 3) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage("经典蓝牙 RFCOMM/SPP 测试台\n"
                            + "将本机模拟为经典蓝牙串口设备（服务端/客户端），用于调试其他经典蓝牙应用。\n\n"
                            + "Android 8.0+ · 无需签名即可安装")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ---------- helpers ----------

    private UUID currentUuid() {
        // Adds a toast for user-driven starts and connects; uuidDisplayText calls the quiet form
        // instead, so the 500 ms refresh never raises a toast.
        UUID u = quietSelectedUuid();
        if (u == null)
            toast("UUID 无效: " + textOf(etCustomUuid).trim()
                    + "（示例 00001101-0000-1000-8000-00805F9B34FB）");
        return u;
    }

    private UUID quietSelectedUuid() {
        if (spUuidPreset.getSelectedItemPosition() == 0) return UUID_SPP;
        String v = textOf(etCustomUuid).trim();
        // A four-character entry is read as a hex number and passed to BleUtil.expandShort; a
        // parse failure falls through to the full-string attempt.
        if (v.length() == 4) {
            try {
                return UUID.fromString(BleUtil.expandShort(Integer.parseInt(v, 16)));
            } catch (Exception ignored) {
            }
        }
        // Any other length, or a four-character entry that failed, is tried as a full UUID string;
        // failure yields null.
        try {
            return UUID.fromString(v);
        } catch (Exception e) {
            return null;
        }
    }

    private String uuidDisplayText() {
        // A non-null UUID from the manager takes precedence over the spinner selection.
        UUID u = manager.getServiceUuid() != null ? manager.getServiceUuid() : quietSelectedUuid();
        if (u == null) return "无效（自定义 UUID 待修正）";
        String s = u.toString().toUpperCase(Locale.US);
        if (UUID_SPP.equals(u)) return s + "（SPP 标准）";
        return s;
    }

    private static String humanBytes(long b) {
        // For example, 900 gives 900 B, 1536 gives 1.5 KB and 3145728 gives 3.00 MB.
        if (b < 1024) return b + " B";
        if (b < 1024 * 1024) return String.format(Locale.US, "%.1f KB", b / 1024.0);
        return String.format(Locale.US, "%.2f MB", b / (1024.0 * 1024.0));
    }

    private String textOf(TextInputEditText e) {
        // A null Editable is read as empty text, so callers can trim and parse without a null
        // check.
        return e.getText() == null ? "" : e.getText().toString();
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
}
