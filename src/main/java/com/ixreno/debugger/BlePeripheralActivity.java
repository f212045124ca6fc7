/*
 * Runs a BLE peripheral test page. The user edits the device settings, the advertising settings
 * and a tree of services, characteristics and descriptors, all held in one BleConfig that
 * BleGattServerManager also reads. Start actions go through ensureReadyThen: it requests runtime
 * permissions, then asks to enable Bluetooth, then runs the deferred action, which copies the form
 * into config with applyConfigFields before starting. Manager and log callbacks come back to this
 * activity and redraw the status, info and tree views. Every tree edit goes through afterTreeEdit,
 * so a running server re-registers its services before the tree is rebuilt from config.
 */
package com.ixreno.debugger;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridLayout;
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
import com.ixreno.debugger.ble.BleConstants;
import com.ixreno.debugger.ble.BleGattServerManager;
import com.ixreno.debugger.ble.BleUtil;
import com.ixreno.debugger.ble.PresetUuids;
import com.ixreno.debugger.ble.model.BleCharacteristic;
import com.ixreno.debugger.ble.model.BleDescriptor;
import com.ixreno.debugger.ble.model.BleService;
import com.ixreno.debugger.widget.LogOverlay;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * BLE 外设（GATT Server）测试台：配置设备与广播参数、编辑服务树、服务已连接的主机。
 * 启动服务等操作按需申请权限。
 */
public class BlePeripheralActivity extends AppCompatActivity
        implements BleGattServerManager.ServerCallback, BleConfig.LogListener {

    /**
     * Order matters: the selected spinner position is passed unchanged to config.setAdvertiseMode,
     * and the config value is used as the initial position, so index 0 is LOW_POWER and 2 is
     * LOW_LATENCY.
     */
    private static final String[] ADVERTISE_MODES = {"LOW_POWER", "BALANCED", "LOW_LATENCY"};
    /**
     * Indexed the same way as ADVERTISE_MODES: the spinner position is the tx power level stored
     * in config, so 3 selects HIGH.
     */
    private static final String[] TX_POWERS = {"ULTRA_LOW", "LOW", "MEDIUM", "HIGH"};

    /**
     * Built in onCreate around the same config instance, so the services and settings it uses are
     * the ones this screen edits and renders.
     */
    private BleGattServerManager manager;
    /**
     * Holds the device settings, the service list and the log entries; the tree, the log panel and
     * the form all read from it.
     */
    private BleConfig config;
    private LogAdapter logAdapter;

    // 顶部状态
    private View dotServer;
    private TextView tvServerState, tvConnCount, tvBleInfo;
    private MaterialButton btnServer, btnAdv;
    // 设备与广播
    private TextInputEditText etDeviceName, etMtu;
    private Spinner spAdvertiseMode, spTxPower, spPreset, spQuickService;
    private SwitchCompat swConnectable, swIncludeName, swIncludeTx;
    // 服务树
    private LinearLayout treeContainer;
    private TextView tvEmptyServices;
    /** Services whose rows are folded; every service starts expanded. */
    private final Set<BleService> collapsed = new HashSet<>();

    private LogOverlay logOverlay;
    private RecyclerView rvLogs;
    /** The last action deferred by a permission or enable-Bluetooth prompt. */
    private Runnable pendingAction;

    /**
     * Runs after the system permission prompt. On success it goes on to the Bluetooth-enabled
     * check instead of running the action directly, because permission alone does not mean the
     * adapter is on.
     */
    private final ActivityResultLauncher<String[]> permLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), grants -> {
                // All are granted only when no value is false; for example {CONNECT=true,
                // ADVERTISE=false} gives false and shows the permission toast.
                boolean all = !grants.containsValue(false);
                if (all && pendingAction != null) enableBluetoothThen(pendingAction);
                else if (!all) toast(getString(R.string.perm_required));
            });

    /**
     * The deferred action runs only when the user accepts the enable-Bluetooth prompt with
     * RESULT_OK; a refusal or a missing action shows the toast.
     */
    private final ActivityResultLauncher<Intent> btLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
                if (r.getResultCode() == RESULT_OK && pendingAction != null) pendingAction.run();
                else toast("蓝牙未开启，无法运行");
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_peripheral);
        ScreenInsets.apply(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Config must exist before the manager, which takes it in its constructor, and before
        // setupConfigViews, which fills the form from it.
        config = new BleConfig();
        manager = new BleGattServerManager(this, config);
        manager.setCallback(this);

        bindViews();
        setupConfigViews();
        setupLogOverlay();
        wireButtons();

        // Registered only after setupLogOverlay has created logAdapter and logOverlay, because
        // onLogAdded uses both and would fail on null if a log arrived earlier.
        config.setLogListener(this);
        updateStatusViews();
        renderTree();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the page closes the GATT server, as on the classic Bluetooth page.
        if (manager.isRunning()) manager.stopServer();
    }

    @Override
    public void onBackPressed() {
        // 日志面板展开时先收起
        if (logOverlay != null && logOverlay.isExpanded()) {
            // Back first folds the expanded log panel and keeps the page open; a second back
            // leaves.
            logOverlay.collapse();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar up arrow closes this page the same way as back, so onDestroy stops a
            // running server.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ---------- init ----------

    private void bindViews() {
        dotServer = findViewById(R.id.dotServer);
        tvServerState = findViewById(R.id.tvServerState);
        tvConnCount = findViewById(R.id.tvConnCount);
        tvBleInfo = findViewById(R.id.tvBleInfo);
        btnServer = findViewById(R.id.btnServer);
        btnAdv = findViewById(R.id.btnAdv);

        etDeviceName = findViewById(R.id.etDeviceName);
        etMtu = findViewById(R.id.etMtu);
        spAdvertiseMode = findViewById(R.id.spAdvertiseMode);
        spTxPower = findViewById(R.id.spTxPower);
        swConnectable = findViewById(R.id.swConnectable);
        swIncludeName = findViewById(R.id.swIncludeName);
        swIncludeTx = findViewById(R.id.swIncludeTx);
        spPreset = findViewById(R.id.spPreset);
        spQuickService = findViewById(R.id.spQuickService);

        treeContainer = findViewById(R.id.treeContainer);
        tvEmptyServices = findViewById(R.id.tvEmptyServices);
    }

    /**
     * Copies the current config into the form widgets and builds the spinner adapters; it reads
     * only, and nothing goes back to config until applyConfigFields.
     */
    private void setupConfigViews() {
        etDeviceName.setText(config.getDeviceName());
        etMtu.setText(String.valueOf(config.getDesiredMtu()));
        // Spinner positions equal the BleConfig ADVERTISE_MODE_* and ADVERTISE_TX_* values.
        spAdvertiseMode.setAdapter(adapter(ADVERTISE_MODES));
        spAdvertiseMode.setSelection(config.getAdvertiseMode());
        spTxPower.setAdapter(adapter(TX_POWERS));
        spTxPower.setSelection(config.getAdvertiseTxPower());
        swConnectable.setChecked(config.isConnectable());
        swIncludeName.setChecked(config.isIncludeName());
        swIncludeTx.setChecked(config.isIncludeTxPower());

        // The hint sits at index 0, so each profile name keeps its spinner position as its index
        // in this list.
        List<String> profiles = new ArrayList<>();
        profiles.add("选择要导入的 Profile…");
        profiles.addAll(PresetUuids.profileNames());
        spPreset.setAdapter(adapter(profiles));
        spPreset.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // Position 0 is the hint; resetting to it lets the same profile be imported again.
                if (pos == 0) return;
                // importProfile replaces the whole service list rather than adding to it.
                importProfile(profiles.get(pos));
                spPreset.setSelection(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> p) {
            }
        });

        // Copied so that appending the custom entry leaves the shared QUICK_SERVICES list
        // unchanged; the custom entry is always last.
        List<PresetUuids.ServiceTemplate> quick = new ArrayList<>(PresetUuids.QUICK_SERVICES);
        quick.add(PresetUuids.CUSTOM_SERVICE);
        spQuickService.setAdapter(adapter(quick));
    }

    /**
     * The log RecyclerView is created in code and handed to the overlay as its body. The badge
     * count is read through a lambda, so it reflects the log size at each refresh.
     */
    private void setupLogOverlay() {
        logOverlay = findViewById(R.id.logOverlay);
        logOverlay.attachBadge(findViewById(R.id.tvLogBadge));
        logOverlay.setCountProvider(() -> config.getLogs().size());
        logOverlay.setClearAction(() -> config.clearLogs());
        logOverlay.setEmptyText(getString(R.string.no_logs));
        rvLogs = new RecyclerView(this);
        rvLogs.setLayoutManager(new LinearLayoutManager(this));
        logAdapter = new LogAdapter(this);
        rvLogs.setAdapter(logAdapter);
        logOverlay.setBody(rvLogs);
    }

    private void wireButtons() {
        btnServer.setOnClickListener(v -> onServerButton());
        btnAdv.setOnClickListener(v -> onAdvButton());
        findViewById(R.id.btnQuickAdd).setOnClickListener(v -> {
            // The spinner adapter was built from ServiceTemplate items, so the cast holds for
            // every entry, including the custom one.
            PresetUuids.ServiceTemplate t = (PresetUuids.ServiceTemplate) spQuickService.getSelectedItem();
            // CUSTOM_SERVICE is matched by identity and opens the full add-service dialog instead
            // of a preset builder.
            if (t == PresetUuids.CUSTOM_SERVICE) {
                showAddServiceDialog();
                return;
            }
            // The builder makes new services that are appended, so pressing add twice with the
            // same template adds the services twice.
            config.getServices().addAll(t.builder.get());
            afterTreeEdit();
        });
    }

    // ---------- actions ----------

    private void onServerButton() {
        // Stopping needs no permission or Bluetooth check. The tree is redrawn because every
        // enabled service label changes to not started.
        if (manager.isRunning()) {
            manager.stopServer();
            updateStatusViews();
            renderTree();
            return;
        }
        // Starting is deferred until permissions are granted and Bluetooth is on; the form is
        // written to config first, so the server uses the values shown.
        ensureReadyThen(() -> {
            applyConfigFields();
            manager.startServer();
            updateStatusViews();
        });
    }

    private void onAdvButton() {
        // Stopping updates the status at once. Starting does not, because onAdvertisingStarted or
        // onAdvertisingFailed reports the result later.
        if (manager.isAdvertising()) {
            manager.stopAdvertising();
            updateStatusViews();
            return;
        }
        ensureReadyThen(() -> {
            applyConfigFields();
            manager.startAdvertising();
        });
    }

    /** 把配置区的输入写入 BleConfig（启动服务端或广播前）。 */
    private void applyConfigFields() {
        // Device name is trimmed, so surrounding spaces never reach the advertised name.
        config.setDeviceName(textOf(etDeviceName).trim());
        try {
            config.setDesiredMtu(Integer.parseInt(textOf(etMtu).trim()));
        } catch (NumberFormatException ignored) {
            // A blank or non-numeric MTU keeps the configured value.
        }
        // Writes back what config holds after the parse, so the field never keeps text that was
        // not applied; for example "abc" reverts to the previous MTU.
        etMtu.setText(String.valueOf(config.getDesiredMtu()));
        config.setAdvertiseMode(spAdvertiseMode.getSelectedItemPosition());
        config.setAdvertiseTxPower(spTxPower.getSelectedItemPosition());
        config.setConnectable(swConnectable.isChecked());
        config.setIncludeName(swIncludeName.isChecked());
        config.setIncludeTxPower(swIncludeTx.isChecked());
    }

    /**
     * Replaces all services with the profile. The collapsed set is cleared because it would
     * otherwise keep references to services that were removed.
     */
    private void importProfile(String name) {
        config.getServices().clear();
        config.getServices().addAll(PresetUuids.buildProfile(name));
        collapsed.clear();
        afterTreeEdit();
    }

    /** 服务树被编辑后：服务端运行中则重新注册，再重绘。 */
    private void afterTreeEdit() {
        if (manager.isRunning()) manager.applyServices();
        renderTree();
    }

    // ---------- permissions ----------

    private String[] requiredPerms() {
        // Android 12+ needs the runtime CONNECT/ADVERTISE permissions; older versions grant the
        // legacy Bluetooth permissions at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE};
        }
        // An empty list makes hasPermissions true and skips the permission prompt.
        return new String[0];
    }

    /**
     * True only when every required permission is granted; with none required the loop is empty
     * and the result is true.
     */
    private boolean hasPermissions() {
        for (String p : requiredPerms())
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    /**
     * The action is stored in pendingAction because the permission result arrives later in
     * permLauncher's callback.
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
        // A missing BluetoothManager or adapter means the device has no Bluetooth; the action is
        // dropped after the toast.
        BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter a = bm == null ? null : bm.getAdapter();
        if (a == null) {
            toast(getString(R.string.bt_not_available));
            return;
        }
        if (a.isEnabled()) {
            action.run();
        } else {
            // Stored for btLauncher, which runs it once the user turns Bluetooth on.
            pendingAction = action;
            try {
                // On Android 12 and later the enable request needs BLUETOOTH_CONNECT, so a missing
                // grant surfaces as SecurityException and is reported as the permission toast.
                btLauncher.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            } catch (SecurityException e) {
                toast(getString(R.string.perm_required));
            }
        }
    }

    // ---------- ServerCallback ----------

    @Override
    public void onServerReady() {
        updateStatusViews();
    }

    /**
     * The arguments are unused; the redraw reads each service's registration state from the
     * manager.
     */
    @Override
    public void onServiceAdded(String serviceName, boolean ok, String status) {
        renderTree();
    }

    /**
     * Connection changes update the counters and the subscriber and CCCD lines, which are drawn in
     * the tree.
     */
    @Override
    public void onDeviceConnected(int count, String address) {
        updateStatusViews();
        renderTree();
    }

    @Override
    public void onDeviceDisconnected(int count, String address) {
        updateStatusViews();
        renderTree();
    }

    @Override
    public void onAdvertisingStarted() {
        // The manager may have dropped the name to fit the packet; the switch follows it.
        swIncludeName.setChecked(config.isIncludeName());
        updateStatusViews();
    }

    @Override
    public void onAdvertisingFailed(String reason) {
        toast("广播失败: " + reason);
        updateStatusViews();
    }

    @Override
    public void onAdvertisingStopped() {
        updateStatusViews();
    }

    /**
     * Rebuilds the whole tree so the subscriber count and CCCD summary under each notify or
     * indicate characteristic stay current.
     */
    @Override
    public void onSubscriptionsChanged(String charUuidNorm) {
        renderTree();
    }

    @Override
    public void onValueUpdated(String charUuidNorm) {
        renderTree();
    }

    /**
     * Only the info text depends on signal strength, so the tree is not rebuilt.
     */
    @Override
    public void onSignalStrengthChanged() {
        renderInfo();
    }

    /**
     * The per-host summaries come from the manager, so renderInfo alone shows the new MTU.
     */
    @Override
    public void onMtuChanged(String address, int mtu) {
        renderInfo();
    }

    @Override
    public void onError(String where, String message) {
        // A null message is shown as an empty string after the bracketed location.
        toast("[" + where + "] " + (message == null ? "" : message));
    }

    // ---------- LogListener ----------

    @Override
    public void onLogAdded(BleConfig.LogEntry entry, int totalSize) {
        // The adapter is reset with the whole config log list rather than the single entry, and
        // the list is scrolled back to its first row.
        logAdapter.setLogs(config.getLogs());
        logOverlay.refresh();
        rvLogs.scrollToPosition(0);
    }

    @Override
    public void onLogsCleared() {
        logAdapter.setLogs(config.getLogs());
        logOverlay.refresh();
    }

    // ---------- status rendering ----------

    private void updateStatusViews() {
        // Button captions, the status line and the status dot come from the manager's two flags;
        // renderInfo then refreshes the address and connection lines.
        boolean running = manager.isRunning();
        boolean adv = manager.isAdvertising();
        tvServerState.setText(getString(running ? R.string.server_running : R.string.server_stopped)
                + " · " + getString(adv ? R.string.advertising : R.string.not_advertising));
        dotServer.setBackgroundResource(running ? R.drawable.chip_round : R.drawable.chip_round_off);
        btnServer.setText(running ? R.string.stop_server : R.string.start_server);
        btnAdv.setText(adv ? R.string.stop_advertising : R.string.start_advertising);
        renderInfo();
    }

    private void renderInfo() {
        StringBuilder sb = new StringBuilder("本机：");
        String addr = manager.getLocalAddress();
        // A null local address is shown as Bluetooth off or no permission; the local name is added
        // only when it is non-empty.
        if (addr == null) {
            sb.append("蓝牙未开启或无权限");
        } else {
            sb.append(addr);
            String name = manager.getLocalName();
            if (name != null && !name.isEmpty()) sb.append(" · ").append(name);
        }
        List<String> hosts = manager.getConnectedSummaries();
        sb.append("\n已连接主机：");
        // With no hosts the line tells a stopped server apart from a running one with no
        // connections.
        if (hosts.isEmpty()) sb.append(manager.isRunning() ? "无" : "（未启动）");
        else sb.append('\n').append(TextUtils.join("\n", hosts));
        tvBleInfo.setText(sb.toString());
        tvConnCount.setText(getString(R.string.connected_clients, manager.getConnectedCount()));
    }

    // ---------- GATT tree ----------

    private void renderTree() {
        // The tree is rebuilt from config on every call, so rows keep no state of their own; only
        // the collapsed set survives a redraw.
        treeContainer.removeAllViews();
        List<BleService> services = config.getServices();
        tvEmptyServices.setVisibility(services.isEmpty() ? View.VISIBLE : View.GONE);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (BleService svc : services) {
            View row = inflater.inflate(R.layout.item_gatt_service, treeContainer, false);
            boolean open = !collapsed.contains(svc);
            ((TextView) row.findViewById(R.id.tvSvcArrow)).setText(open ? "▼" : "▶");
            ((TextView) row.findViewById(R.id.tvSvcName)).setText(svc.getName());
            ((TextView) row.findViewById(R.id.tvSvcUuid)).setText(BleUtil.shortUuid(svc.getUuid()));
            TextView reg = row.findViewById(R.id.tvSvcReg);
            boolean registered = manager.isServiceRegistered(svc.getUuid());
            // Label precedence: disabled wins, then not started, then registered or not. For
            // example an enabled service while the server is stopped shows not started.
            reg.setText(!svc.isEnabled() ? "已停用" : !manager.isRunning() ? "未启动"
                    : registered ? "已注册" : "未注册");
            // Color: a registered service is always shown in the ok color, even when disabled; an
            // enabled, unregistered service on a running server is shown as a warning; anything
            // else uses the hint color.
            reg.setTextColor(ContextCompat.getColor(this, registered ? R.color.state_ok
                    : svc.isEnabled() && manager.isRunning() ? R.color.state_warn : R.color.text_hint));
            row.findViewById(R.id.svcHeader).setOnClickListener(v -> {
                // Remove returns false when the service was expanded, so the same click either
                // expands or collapses it.
                if (!collapsed.remove(svc)) collapsed.add(svc);
                renderTree();
            });
            row.findViewById(R.id.svcBody).setVisibility(open ? View.VISIBLE : View.GONE);

            MaterialButton toggle = row.findViewById(R.id.btnSvcToggle);
            toggle.setText(svc.isEnabled() ? "停用" : "启用");
            toggle.setOnClickListener(v -> {
                // Toggling only flips the flag; afterTreeEdit re-registers on a running server so
                // the change takes effect.
                svc.setEnabled(!svc.isEnabled());
                afterTreeEdit();
            });
            row.findViewById(R.id.btnSvcDelete).setOnClickListener(v -> confirm(R.string.delete_service, () -> {
                // services is the live config list, so removing from it is the edit itself.
                services.remove(svc);
                afterTreeEdit();
            }));
            row.findViewById(R.id.btnAddChar).setOnClickListener(v -> showAddCharacteristicDialog(svc));

            LinearLayout chars = row.findViewById(R.id.svcChars);
            for (BleCharacteristic ch : svc.getCharacteristics()) chars.addView(characteristicRow(svc, ch, chars));
            // An empty characteristic list gets a hint row so the open service body is not blank.
            if (svc.getCharacteristics().isEmpty()) chars.addView(hint(R.string.no_characteristics));
            treeContainer.addView(row);
        }
    }

    private View characteristicRow(BleService svc, BleCharacteristic ch, LinearLayout parent) {
        View row = LayoutInflater.from(this).inflate(R.layout.item_gatt_characteristic, parent, false);
        ((TextView) row.findViewById(R.id.tvCharName)).setText(ch.getName());
        ((TextView) row.findViewById(R.id.tvCharUuid)).setText(BleUtil.shortUuid(ch.getUuid()));
        ((TextView) row.findViewById(R.id.tvCharProps)).setText(
                getString(R.string.properties) + "：" + BleUtil.propertiesText(ch.getProperties()));
        ((TextView) row.findViewById(R.id.tvCharPerms)).setText(
                getString(R.string.permissions) + "：" + BleUtil.permissionsText(ch.getPermissions()));
        // Subscriber and CCCD lines are added only for characteristics that can notify or
        // indicate.
        StringBuilder value = new StringBuilder("值：").append(valueText(ch.getValue()));
        if (ch.hasNotifyOrIndicate()) {
            value.append("\n订阅主机：").append(manager.subscriberCount(ch.getUuid())).append(" 台")
                    .append("\nCCCD ").append(manager.getCccdSummary(ch.getUuid()));
        }
        ((TextView) row.findViewById(R.id.tvCharValue)).setText(value);

        View notify = row.findViewById(R.id.btnNotify);
        View indicate = row.findViewById(R.id.btnIndicate);
        // Each push button is shown only when its property bit is set in the characteristic.
        notify.setVisibility((ch.getProperties() & BleConstants.PROPERTY_NOTIFY) != 0 ? View.VISIBLE : View.GONE);
        indicate.setVisibility((ch.getProperties() & BleConstants.PROPERTY_INDICATE) != 0 ? View.VISIBLE : View.GONE);
        // Pushes the characteristic's current stored value; the last argument picks notify (false)
        // or indicate (true).
        notify.setOnClickListener(v -> manager.push(ch.getUuid(), ch.getValue(), false));
        indicate.setOnClickListener(v -> manager.push(ch.getUuid(), ch.getValue(), true));
        row.findViewById(R.id.btnEditValue).setOnClickListener(v -> showValueDialog(ch));
        row.findViewById(R.id.btnDeleteChar).setOnClickListener(v -> confirm(R.string.delete_characteristic, () -> {
            // Removes from the service's own list, which also drops its descriptors from the tree.
            svc.getCharacteristics().remove(ch);
            afterTreeEdit();
        }));
        row.findViewById(R.id.btnAddDesc).setOnClickListener(v -> showAddDescriptorDialog(ch));

        LinearLayout descs = row.findViewById(R.id.charDescs);
        for (BleDescriptor d : ch.getDescriptors()) {
            View dr = LayoutInflater.from(this).inflate(R.layout.item_gatt_descriptor, descs, false);
            ((TextView) dr.findViewById(R.id.tvDescName)).setText(d.getName());
            ((TextView) dr.findViewById(R.id.tvDescUuid)).setText(BleUtil.shortUuid(d.getUuid()));
            ((TextView) dr.findViewById(R.id.tvDescValue)).setText("值：" + valueText(d.getValue()));
            dr.findViewById(R.id.btnDeleteDesc).setOnClickListener(v -> confirm(R.string.delete_descriptor, () -> {
                ch.getDescriptors().remove(d);
                afterTreeEdit();
            }));
            descs.addView(dr);
        }
        if (ch.getDescriptors().isEmpty()) descs.addView(hint(R.string.no_descriptors));
        return row;
    }

    /**
     * Null and zero-length values both show the empty placeholder; otherwise the hex is followed
     * by the ASCII form in quotes.
     */
    private static String valueText(byte[] value) {
        if (value == null || value.length == 0) return "(空)";
        return BleUtil.hex(value) + "  \"" + BleUtil.ascii(value) + "\"";
    }

    private TextView hint(int text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(ContextCompat.getColor(this, R.color.text_hint));
        return tv;
    }

    // ---------- dialogs ----------

    private void showAddServiceDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_add_service, null);
        setupUuidPicker(view, PresetUuids.SERVICES);
        showDialog(R.string.add_service, view, () -> {
            // Returning false from this supplier keeps the dialog open so the UUID error can be
            // corrected.
            PresetUuids.UuidItem picked = pickedUuid(view, PresetUuids.SERVICES, "Custom Service");
            if (picked == null) return false;
            String name = textOf(view.findViewById(R.id.etSvcName)).trim();
            // A blank name falls back to the preset's name, or to Custom Service for a custom
            // UUID.
            BleService svc = new BleService(picked.uuid, name.isEmpty() ? picked.name : name);
            if (((CheckBox) view.findViewById(R.id.cbAutoChar)).isChecked()) {
                // The optional characteristic gets a random UUID, read, write and notify
                // properties, read and write permissions, and an empty value.
                svc.getCharacteristics().add(new BleCharacteristic(UUID.randomUUID().toString(),
                        BleConstants.PROPERTY_READ | BleConstants.PROPERTY_WRITE | BleConstants.PROPERTY_NOTIFY,
                        BleConstants.PERMISSION_READ | BleConstants.PERMISSION_WRITE, new byte[0],
                        "自动特征 (读/写/通知)"));
            }
            config.getServices().add(svc);
            afterTreeEdit();
            return true;
        });
    }

    private void showAddCharacteristicDialog(BleService svc) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_add_characteristic, null);
        setupUuidPicker(view, PresetUuids.CHARACTERISTICS);
        GridLayout grid = view.findViewById(R.id.gridProps);
        List<CheckBox> boxes = new ArrayList<>();
        for (PresetUuids.PropertyOption option : PresetUuids.PROPERTY_OPTIONS) {
            CheckBox box = new CheckBox(this);
            box.setText(option.name);
            // Only READ starts checked. Checkboxes are added in PROPERTY_OPTIONS order, which the
            // confirm step relies on to map each box back to its bit.
            box.setChecked(option.bit == BleConstants.PROPERTY_READ);
            boxes.add(box);
            grid.addView(box);
        }
        Spinner spPerm = view.findViewById(R.id.spPerm);
        spPerm.setAdapter(adapter(PresetUuids.PERMISSION_TEMPLATES));
        setupTestData(view);
        showDialog(R.string.add_characteristic, view, () -> {
            PresetUuids.UuidItem picked = pickedUuid(view, PresetUuids.CHARACTERISTICS, "Custom Characteristic");
            byte[] value = valueOf(view);
            if (picked == null || value == null) return false;
            int props = 0;
            for (int i = 0; i < boxes.size(); i++) {
                // Box i maps to option i; for example READ and NOTIFY checked give PROPERTY_READ |
                // PROPERTY_NOTIFY, and no boxes checked give 0, which is accepted.
                if (boxes.get(i).isChecked()) props |= PresetUuids.PROPERTY_OPTIONS.get(i).bit;
            }
            // The spinner was built from PERMISSION_TEMPLATES with no hint entry, so the selected
            // position indexes the list directly.
            int perms = PresetUuids.PERMISSION_TEMPLATES.get(spPerm.getSelectedItemPosition()).permissions;
            svc.getCharacteristics().add(new BleCharacteristic(picked.uuid, props, perms, value, picked.name));
            afterTreeEdit();
            return true;
        });
    }

    private void showAddDescriptorDialog(BleCharacteristic ch) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_add_descriptor, null);
        // Fetched once so the picker and pickedUuid index the same list.
        List<PresetUuids.UuidItem> items = PresetUuids.addableDescriptors();
        setupUuidPicker(view, items);
        Spinner spPerm = view.findViewById(R.id.spPerm);
        spPerm.setAdapter(adapter(PresetUuids.PERMISSION_TEMPLATES));
        showDialog(R.string.add_descriptor, view, () -> {
            PresetUuids.UuidItem picked = pickedUuid(view, items, "Custom Descriptor");
            byte[] value = valueOf(view);
            if (picked == null || value == null) return false;
            int perms = PresetUuids.PERMISSION_TEMPLATES.get(spPerm.getSelectedItemPosition()).permissions;
            ch.getDescriptors().add(new BleDescriptor(picked.uuid, perms, value, picked.name));
            afterTreeEdit();
            return true;
        });
    }

    private void showValueDialog(BleCharacteristic ch) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_value, null);
        ((TextInputEditText) view.findViewById(R.id.etValue)).setText(BleUtil.hex(ch.getValue()));
        setupTestData(view);
        showDialog(R.string.edit, view, () -> {
            byte[] value = valueOf(view);
            if (value == null) return false;
            // updateValue stores the value and pushes it to subscribed hosts.
            manager.updateValue(ch.getUuid(), value);
            renderTree();
            return true;
        });
    }

    /** Shows a dialog whose confirm button closes it only when onConfirm accepts the input. */
    private void showDialog(int title, View view, BooleanSupplier onConfirm) {
        // The positive button gets a null listener here and a real one after show, because the
        // builder's listener always dismisses; getButton only returns it once the dialog is shown.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(R.string.confirm, null)
                .setNegativeButton(R.string.cancel, null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (onConfirm.getAsBoolean()) dialog.dismiss();
        });
    }

    private void confirm(int message, Runnable action) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.delete, (d, w) -> action.run())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** UUID 下拉：预设项 + 末尾的“自定义 UUID”，选中后者时显示输入框。 */
    private void setupUuidPicker(View view, List<PresetUuids.UuidItem> items) {
        // Presets and the custom label share one Object list, so the custom entry sits at index
        // items.size().
        List<Object> entries = new ArrayList<>(items);
        entries.add(getString(R.string.custom_uuid));
        Spinner sp = view.findViewById(R.id.spPreset);
        sp.setAdapter(adapter(entries));
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // The custom UUID field is shown only when the last, custom entry is selected.
                view.findViewById(R.id.tilCustomUuid).setVisibility(pos == items.size() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> p) {
            }
        });
    }

    /**
     * The chosen preset, or the custom UUID (a 4-hex short form expands) named customName; null
     * after showing the error when the custom UUID is invalid.
     */
    private PresetUuids.UuidItem pickedUuid(View view, List<PresetUuids.UuidItem> items, String customName) {
        int pos = ((Spinner) view.findViewById(R.id.spPreset)).getSelectedItemPosition();
        // Any position before the custom entry is a preset and is returned without validation.
        if (pos < items.size()) return items.get(pos);
        String v = textOf(view.findViewById(R.id.etCustomUuid)).trim();
        String uuid = null;
        try {
            // Four characters are read as a 16-bit short UUID, so FFE0 becomes 0xFFE0 and is
            // expanded; non-hex text throws NumberFormatException, which is an
            // IllegalArgumentException and is caught too. Blank or other text goes through
            // UUID.fromString and fails the same way.
            uuid = v.length() == 4 ? BleUtil.expandShort(Integer.parseInt(v, 16)) : UUID.fromString(v).toString();
        } catch (IllegalArgumentException ignored) {
            // Reported below.
        }
        TextInputLayout til = view.findViewById(R.id.tilCustomUuid);
        // A valid UUID clears any earlier error on the field.
        til.setError(uuid == null ? "UUID 无效（示例 FFE0 或 0000FFE0-0000-1000-8000-00805F9B34FB）" : null);
        return uuid == null ? null : new PresetUuids.UuidItem(uuid, customName);
    }

    /** The hex in etValue; empty input is the empty value, invalid input shows an error and gives null. */
    private byte[] valueOf(View view) {
        String text = textOf(view.findViewById(R.id.etValue));
        // An empty result counts as invalid only when the text was not blank; blank or
        // whitespace-only input gives the empty value.
        byte[] value = BleUtil.parseHex(text);
        boolean invalid = value.length == 0 && !text.trim().isEmpty();
        ((TextInputLayout) view.findViewById(R.id.tilValue)).setError(invalid ? "HEX 无效" : null);
        return invalid ? null : value;
    }

    private void setupTestData(View view) {
        List<Object> entries = new ArrayList<>();
        entries.add("选择测试数据…");
        entries.addAll(PresetUuids.TEST_DATA);
        Spinner sp = view.findViewById(R.id.spTestData);
        sp.setAdapter(adapter(entries));
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // Position 0 is the hint; later positions are offset by one into TEST_DATA.
                if (pos == 0) return;
                ((TextInputEditText) view.findViewById(R.id.etValue))
                        .setText(BleUtil.hex(PresetUuids.TEST_DATA.get(pos - 1).data));
            }

            @Override
            public void onNothingSelected(AdapterView<?> p) {
            }
        });
    }

    // ---------- helpers ----------

    private <T> ArrayAdapter<T> adapter(List<T> items) {
        return new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items);
    }

    private ArrayAdapter<String> adapter(String[] items) {
        return new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items);
    }

    private String textOf(TextInputEditText e) {
        // A null Editable is read as an empty string, so callers can trim without a null check.
        return e.getText() == null ? "" : e.getText().toString();
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
}
