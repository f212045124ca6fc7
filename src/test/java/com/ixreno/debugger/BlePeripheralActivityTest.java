package com.ixreno.debugger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.ixreno.debugger.ble.BleConfig;
import com.ixreno.debugger.ble.BleConstants;
import com.ixreno.debugger.ble.BleGattServerManager;
import com.ixreno.debugger.ble.BleUtil;
import com.ixreno.debugger.ble.PresetUuids;
import com.ixreno.debugger.ble.model.BleCharacteristic;
import com.ixreno.debugger.ble.model.BleService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingGattServer.class, BlePeripheralActivityTest.RecordingAdvertiser.class})
public class BlePeripheralActivityTest {
    private static final UUID DEMO_SERVICE = UUID.fromString("9F6B0001-3C2A-4E1D-8B5F-1A2B3C4D5E6F");
    private static final UUID DEMO_CHAR = UUID.fromString("9F6B0002-3C2A-4E1D-8B5F-1A2B3C4D5E6F");
    private static final UUID CCCD = UUID.fromString(BleConstants.UUID_CCCD);

    private Application app;
    private BluetoothAdapter adapter;
    private BlePeripheralActivity activity;
    private BleGattServerManager manager;
    private BleConfig config;
    private final Set<BluetoothGattService> answered = Collections.newSetFromMap(new IdentityHashMap<>());

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        activity = Robolectric.buildActivity(BlePeripheralActivity.class).setup().get();
        manager = ReflectionHelpers.getField(activity, "manager");
        config = ReflectionHelpers.getField(activity, "config");
    }

    @Test
    public void profileFillsTreeAndServerRegistersIt() {
        importProfile("心率监测 (HeartRate)");
        assertEquals(3, tree().getChildCount());
        assertEquals("Heart Rate", text(tree().getChildAt(0), R.id.tvSvcName));

        type(R.id.etDeviceName, "BLE-Test");
        type(R.id.etMtu, "185");
        startServer();
        assertEquals("BLE-Test", adapter.getName());
        assertEquals(185, config.getDesiredMtu());
        assertEquals("服务端运行中 · 未广播", text(R.id.tvServerState));
        for (BleService s : config.getServices()) assertTrue(manager.isServiceRegistered(s.getUuid()));
        assertEquals("已注册", text(tree().getChildAt(2), R.id.tvSvcReg));

        // A profile chosen while running replaces the registered tree.
        importProfile("电池 (Battery)");
        registerAll();
        assertTrue(manager.isServiceRegistered(BleConstants.UUID_BATTERY));
        assertFalse(manager.isServiceRegistered(BleConstants.UUID_HEART_RATE));

        click(R.id.btnServer);
        assertFalse(manager.isRunning());
        assertEquals("服务未启动 · 未广播", text(R.id.tvServerState));
    }

    @Test
    public void advertisingStartsStopsAndRetriesWithoutTheName() {
        click(R.id.btnAdv);
        assertFalse(manager.isAdvertising());
        Spinner mode = activity.findViewById(R.id.spAdvertiseMode);
        for (int i = 0; i < mode.getCount(); i++) if ("LOW_LATENCY".equals(mode.getItemAtPosition(i))) mode.setSelection(i);
        startServer();
        click(R.id.btnAdv);
        idle();
        assertTrue(manager.isAdvertising());
        assertEquals("停止广播", text(R.id.btnAdv));
        assertEquals(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY, RecordingAdvertiser.settings.getMode());
        click(R.id.btnAdv);
        assertFalse(manager.isAdvertising());
        click(R.id.btnServer);

        type(R.id.etDeviceName, "A-Very-Long-Debugger-Name-2026");
        startServer();
        click(R.id.btnAdv);
        idle();
        idle();
        assertTrue(manager.isAdvertising());
        assertFalse(((SwitchCompat) activity.findViewById(R.id.swIncludeName)).isChecked());
        boolean retried = false;
        for (BleConfig.LogEntry e : config.getLogs()) retried |= e.message.contains("尝试不带名称重试");
        assertTrue(retried);
    }

    @Test
    public void centralReadsWritesSubscribesAndDisconnects() {
        importProfile("全属性调试 (Demo)");
        startServer();
        BluetoothDevice central = adapter.getRemoteDevice("11:22:33:44:55:66");
        shadowOf(server()).notifyConnection(central);
        idle();
        assertEquals("已连接主机：1", text(R.id.tvConnCount));
        assertTrue(text(R.id.tvBleInfo).contains("\n11:22:33:44:55:66 · RSSI"));

        BluetoothGattServerCallback cb = shadowOf(server()).getGattServerCallback();
        BluetoothGattCharacteristic ch = server().getService(DEMO_SERVICE).getCharacteristic(DEMO_CHAR);
        cb.onCharacteristicWriteRequest(central, 1, ch, false, true, 0, new byte[] {1, 2, 3, 4, 5});
        RecordingGattServer shadow = recorder();
        shadow.clearResponses();
        cb.onCharacteristicWriteRequest(central, 2, ch, true, true, 3, new byte[] {9, 9, 9, 9});
        cb.onExecuteWrite(central, 3, true);
        idle();
        assertArrayEquals(new byte[] {1, 2, 3, 9, 9, 9, 9}, demoChar().getValue());
        assertTrue(charValueText().startsWith("值：01 02 03 09 09 09 09"));
        // A Prepare Write Response echoes the fragment; the Execute Write is answered.
        assertArrayEquals(new byte[] {9, 9, 9, 9}, shadow.getResponses().get(0));
        assertEquals(List.of(BluetoothGatt.GATT_SUCCESS, BluetoothGatt.GATT_SUCCESS),
                shadow.statuses.subList(shadow.statuses.size() - 2, shadow.statuses.size()));

        shadow.clearResponses();
        cb.onCharacteristicReadRequest(central, 3, 2, ch);
        cb.onCharacteristicReadRequest(central, 4, 8, ch);
        assertArrayEquals(new byte[] {3, 9, 9, 9, 9}, shadow.getResponses().get(0));
        assertEquals(BluetoothGatt.GATT_INVALID_OFFSET, (int) shadow.statuses.get(shadow.statuses.size() - 1));

        BluetoothGattDescriptor userDesc = ch.getDescriptor(UUID.fromString(BleConstants.UUID_CHARACTERISTIC_USER_DESC));
        cb.onDescriptorWriteRequest(central, 5, userDesc, false, true, 0, "Hi".getBytes());
        BluetoothGattDescriptor cccd = ch.getDescriptor(CCCD);
        cb.onDescriptorWriteRequest(central, 6, cccd, false, true, 0, new byte[] {1, 0});
        cb.onMtuChanged(central, 247);
        idle();
        assertArrayEquals("Hi".getBytes(), demoChar().getDescriptors().get(0).getValue());
        assertEquals(1, manager.subscriberCount(DEMO_CHAR.toString()));
        assertTrue(charValueText().contains("订阅主机：1 台\nCCCD 值：\n11:22:33:44:55:66： 01 00 · Notify"));
        assertTrue(text(R.id.tvBleInfo).contains("11:22:33:44:55:66 · MTU 247"));
        shadow.clearResponses();
        cb.onDescriptorReadRequest(central, 7, 0, cccd);
        assertArrayEquals(new byte[] {1, 0}, shadow.getResponses().get(0));

        shadowOf(server()).notifyDisconnection(central);
        idle();
        assertEquals("已连接主机：0", text(R.id.tvConnCount));
        assertEquals(0, manager.subscriberCount(DEMO_CHAR.toString()));
    }

    @Test
    public void servicesAreQuickAddedCustomisedDisabledAndDeleted() {
        ((Spinner) activity.findViewById(R.id.spQuickService)).setSelection(0);
        click(R.id.btnQuickAdd);
        assertEquals("Battery Service", config.getServices().get(0).getName());

        ((Spinner) activity.findViewById(R.id.spQuickService)).setSelection(PresetUuids.QUICK_SERVICES.size());
        click(R.id.btnQuickAdd);
        Dialog dialog = ShadowDialog.getLatestDialog();
        pickCustomUuid(dialog, "FFF0");
        ((TextView) dialog.findViewById(R.id.etSvcName)).setText("My Svc");
        confirm(dialog);
        BleService custom = config.getServices().get(1);
        assertEquals(BleUtil.expandShort(0xFFF0), custom.getUuid());
        assertEquals("My Svc", custom.getName());
        assertEquals(BleConstants.PROPERTY_READ | BleConstants.PROPERTY_WRITE | BleConstants.PROPERTY_NOTIFY,
                custom.getCharacteristics().get(0).getProperties());

        click(R.id.btnQuickAdd);
        dialog = ShadowDialog.getLatestDialog();
        pickCustomUuid(dialog, "not-a-uuid");
        confirm(dialog);
        assertTrue(dialog.isShowing());
        assertNotNull(((TextInputLayout) dialog.findViewById(R.id.tilCustomUuid)).getError());
        assertEquals(2, config.getServices().size());
        dialog.dismiss();

        startServer();
        tree().getChildAt(0).findViewById(R.id.btnSvcToggle).performClick();
        registerAll();
        assertFalse(manager.isServiceRegistered(BleConstants.UUID_BATTERY));
        assertTrue(manager.isServiceRegistered(custom.getUuid()));
        assertEquals("已停用", text(tree().getChildAt(0), R.id.tvSvcReg));

        tree().getChildAt(0).findViewById(R.id.btnSvcDelete).performClick();
        confirm(ShadowDialog.getLatestDialog());
        assertEquals(1, config.getServices().size());
        assertEquals(1, tree().getChildCount());
    }

    @Test
    public void characteristicsAndDescriptorsAreAddedAndDeleted() {
        config.getServices().add(new BleService(BleUtil.expandShort(0xFFE0), "Custom"));
        startServer();
        tree().getChildAt(0).findViewById(R.id.btnAddChar).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spPreset)).setSelection(15); // Battery Level
        ((CheckBox) ((ViewGroup) dialog.findViewById(R.id.gridProps)).getChildAt(4)).setChecked(true); // NOTIFY
        ((Spinner) dialog.findViewById(R.id.spPerm)).setSelection(1); // read only
        ((TextView) dialog.findViewById(R.id.etValue)).setText("0A0B");
        confirm(dialog);
        registerAll();
        BleCharacteristic added = config.getServices().get(0).getCharacteristics().get(0);
        assertEquals("Battery Level", added.getName());
        BluetoothGattCharacteristic gatt = server().getService(UUID.fromString(BleUtil.expandShort(0xFFE0)))
                .getCharacteristic(UUID.fromString(BleConstants.UUID_BATTERY_LEVEL));
        assertEquals(BleConstants.PROPERTY_READ | BleConstants.PROPERTY_NOTIFY, gatt.getProperties());
        assertEquals(BleConstants.PERMISSION_READ, gatt.getPermissions());
        assertArrayEquals(new byte[] {0x0A, 0x0B}, gatt.getValue());
        assertNotNull(gatt.getDescriptor(CCCD));

        charRow().findViewById(R.id.btnAddDesc).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.etValue)).setText("41");
        confirm(dialog);
        registerAll();
        assertEquals(PresetUuids.addableDescriptors().get(0).uuid, added.getDescriptors().get(0).getUuid());
        assertEquals("值：41  \"A\"", text(charRow(), R.id.tvDescValue));

        charRow().findViewById(R.id.btnDeleteDesc).performClick();
        confirm(ShadowDialog.getLatestDialog());
        assertTrue(added.getDescriptors().isEmpty());
        charRow().findViewById(R.id.btnDeleteChar).performClick();
        confirm(ShadowDialog.getLatestDialog());
        registerAll();
        assertTrue(config.getServices().get(0).getCharacteristics().isEmpty());
        assertNull(server().getService(UUID.fromString(BleUtil.expandShort(0xFFE0)))
                .getCharacteristic(UUID.fromString(BleConstants.UUID_BATTERY_LEVEL)));
    }

    @Test
    public void editedValuesAndButtonsPushToSubscribers() {
        importProfile("全属性调试 (Demo)");
        startServer();
        BluetoothDevice central = adapter.getRemoteDevice("11:22:33:44:55:77");
        shadowOf(server()).notifyConnection(central);
        BluetoothGattCharacteristic ch = server().getService(DEMO_SERVICE).getCharacteristic(DEMO_CHAR);
        shadowOf(server()).getGattServerCallback()
                .onDescriptorWriteRequest(central, 1, ch.getDescriptor(CCCD), false, true, 0, new byte[] {3, 0});
        idle();

        charRow().findViewById(R.id.btnEditValue).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.etValue)).setText("zz");
        confirm(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(0, demoChar().getValue().length);
        ((Spinner) dialog.findViewById(R.id.spTestData)).setSelection(3); // FF
        idle();
        assertEquals("FF", ((TextView) dialog.findViewById(R.id.etValue)).getText().toString());
        ((TextView) dialog.findViewById(R.id.etValue)).setText("01 02");
        confirm(dialog);
        assertArrayEquals(new byte[] {1, 2}, demoChar().getValue());
        assertTrue(charValueText().startsWith("值：01 02"));

        charRow().findViewById(R.id.btnNotify).performClick();
        charRow().findViewById(R.id.btnIndicate).performClick();
        assertEquals(List.of("N 11:22:33:44:55:77 01 02", "N 11:22:33:44:55:77 01 02",
                "I 11:22:33:44:55:77 01 02"), recorder().pushes);
    }

    /** Test shadow: keeps the settings that the app hands to the advertiser; the real code still runs. */
    @Implements(BluetoothLeAdvertiser.class)
    public static class RecordingAdvertiser extends ShadowBluetoothLeAdvertiser {
        static AdvertiseSettings settings;

        @Filter(order = Filter.Order.BEFORE)
        protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data,
                AdvertiseData scanResponse, AdvertiseCallback callback) {
            RecordingAdvertiser.settings = settings;
        }
    }

    private void importProfile(String name) {
        List<String> names = new ArrayList<>(PresetUuids.profileNames());
        ((Spinner) activity.findViewById(R.id.spPreset)).setSelection(names.indexOf(name) + 1);
        idle();
    }

    private void startServer() {
        click(R.id.btnServer);
        assertTrue(manager.isRunning());
        registerAll();
    }

    private BluetoothGattServer server() {
        return ReflectionHelpers.getField(manager, "server");
    }

    private RecordingGattServer recorder() {
        return Shadow.extract(server());
    }

    /** The stack's part: answer every service the app added, which makes it add the next one. */
    private void registerAll() {
        for (boolean more = true; more; ) {
            more = false;
            for (BluetoothGattService s : new ArrayList<>(server().getServices())) {
                if (answered.add(s)) {
                    shadowOf(server()).getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, s);
                    more = true;
                }
            }
        }
        idle();
    }

    private BleCharacteristic demoChar() {
        return config.getServices().get(0).getCharacteristics().get(0);
    }

    private View charRow() {
        return ((ViewGroup) tree().getChildAt(0).findViewById(R.id.svcChars)).getChildAt(0);
    }

    private String charValueText() {
        return text(charRow(), R.id.tvCharValue);
    }

    private static void pickCustomUuid(Dialog dialog, String uuid) {
        Spinner preset = dialog.findViewById(R.id.spPreset);
        preset.setSelection(preset.getCount() - 1);
        ((TextView) dialog.findViewById(R.id.etCustomUuid)).setText(uuid);
    }

    private static void confirm(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private ViewGroup tree() {
        return activity.findViewById(R.id.treeContainer);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void type(int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
