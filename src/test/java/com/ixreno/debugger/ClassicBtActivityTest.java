package com.ixreno.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixreno.debugger.ble.BleConfig;
import com.ixreno.debugger.classic.ClassicBtManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ClassicBtActivityTest {
    private Application app;
    private BluetoothAdapter adapter;
    private ActivityController<ClassicBtActivity> controller;
    private ClassicBtActivity activity;
    private ClassicBtManager manager;
    private final List<BluetoothSocket> peers = new ArrayList<>();
    private final List<Thread> acceptThreads = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        controller = Robolectric.buildActivity(ClassicBtActivity.class).setup();
        activity = controller.get();
        manager = ReflectionHelpers.getField(activity, "manager");
    }

    @After
    public void endPeerThreads() throws IOException {
        // Closing a shadow socket wakes no blocked thread: end the reads and the accepts here.
        for (BluetoothSocket s : peers) shadowOf(s).getInputStreamFeeder().close();
        for (Thread t : acceptThreads) t.interrupt();
    }

    @Test
    public void serverAcceptsPeersAndCustomUuidsAreChecked() {
        startServer();
        assertEquals("RFCOMM 服务运行中", text(R.id.tvBtState));
        assertEquals("00001101-0000-1000-8000-00805f9b34fb", manager.getServiceUuid().toString());
        connectPeer("00:11:22:33:44:01");
        View row = ((ViewGroup) activity.findViewById(R.id.connContainer)).getChildAt(0);
        assertEquals("00:11:22:33:44:01 (Peer)  [服务端]", text(row, R.id.tvConnPeer));
        assertEquals("连接: 1", text(R.id.tvBtConnCount));

        click(R.id.btnBtServer);
        waitFor(() -> connRows() == 0);
        assertEquals(app.getString(R.string.server_stopped), text(R.id.tvBtState));

        select(R.id.spUuidPreset, 1);
        type(R.id.etCustomUuid, "ABCD");
        startServer();
        assertEquals("0000abcd-0000-1000-8000-00805f9b34fb", manager.getServiceUuid().toString());
        click(R.id.btnBtServer);

        type(R.id.etCustomUuid, "xyz");
        click(R.id.btnBtServer);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("UUID 无效: xyz"));
        assertFalse(manager.isRunning());
    }

    @Test
    public void discoveryListsDevicesAndTheDeviceDialogActs() throws Exception {
        click(R.id.btnScan);
        assertEquals("停止搜索", text(R.id.btnScan));
        BluetoothDevice found = device("00:11:22:33:44:02");
        shadowOf(found).setCreatedBond(true);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, found).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
        BluetoothDevice bonded = device("00:11:22:33:44:03");
        shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(bonded));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, bonded)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        idle();
        ViewGroup foundList = activity.findViewById(R.id.foundContainer);
        assertEquals(1, foundList.getChildCount());
        assertEquals("Peer", text(foundList.getChildAt(0), R.id.tvDevName));
        View bondedRow = ((ViewGroup) activity.findViewById(R.id.bondedContainer)).getChildAt(0);
        assertTrue(text(bondedRow, R.id.tvDevMeta).startsWith("00:11:22:33:44:03 · 已配对"));
        assertEquals(View.GONE, activity.findViewById(R.id.tvEmptyFound).getVisibility());

        dialogButton(foundList.getChildAt(0), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(logs().get(0).message.startsWith("已发起配对: 00:11:22:33:44:02"));
        dialogButton(foundList.getChildAt(0), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("00:11:22:33:44:02", app.getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());
        dialogButton(foundList.getChildAt(0), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> connRows() == 1);
        peers.add(ReflectionHelpers.getField(manager.getConnectionSnapshots().get(0).token, "socket"));
        View row = ((ViewGroup) activity.findViewById(R.id.connContainer)).getChildAt(0);
        assertTrue(text(row, R.id.tvConnPeer).endsWith("[客户端]"));
        assertTrue(text(row, R.id.tvConnRssi).matches("RSSI -60 dBm · (刚刚|\\d+ 秒前) · 最近搜索，非实时"));

        click(R.id.btnDiscoverable);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
        assertEquals(300, request.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
    }

    @Test
    public void sendsTextHexAndBulkAndCountsTraffic() throws Exception {
        startServer();
        BluetoothSocket peer = connectPeer("00:11:22:33:44:04");
        type(R.id.etSend, "hello");
        click(R.id.btnSend);
        assertEquals("hello", read(peer, 5));
        select(R.id.spSendMode, 1);
        type(R.id.etSend, "48 49");
        click(R.id.btnSend);
        assertEquals("HI", read(peer, 2));
        type(R.id.etSend, "zz");
        click(R.id.btnSend);
        assertEquals("发送内容为空（HEX 无效）", ShadowToast.getTextOfLatestToast());
        type(R.id.etBulkKb, "1");
        click(R.id.btnBulk);
        assertEquals(1024, read(peer, 1024).length());

        shadowOf(peer).getInputStreamFeeder().write("abc".getBytes(StandardCharsets.UTF_8));
        View row = ((ViewGroup) activity.findViewById(R.id.connContainer)).getChildAt(0);
        waitFor(() -> text(row, R.id.tvConnStats).equals("RX 3 B · TX 1.0 KB"));
        row.findViewById(R.id.btnConnClose).performClick();
        waitFor(() -> connRows() == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvEmptyConns).getVisibility());
    }

    @Test
    public void periodicSendKeepsOneChainAcrossRecreation() {
        ((SwitchCompat) activity.findViewById(R.id.swPeriodic)).setChecked(true);
        activity = controller.recreate().get();
        manager = ReflectionHelpers.getField(activity, "manager");
        startServer();
        connectPeer("00:11:22:33:44:08");
        type(R.id.etSend, "t");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(3, manager.getConnectionSnapshots().get(0).txBytes);
    }

    @Test
    public void faultInjectionEchoesRejectsLimitsAndPauses() throws Exception {
        select(R.id.spMaxConn, 0);
        startServer();
        BluetoothSocket peer = connectPeer("00:11:22:33:44:05");
        ((SwitchCompat) activity.findViewById(R.id.swEcho)).setChecked(true);
        shadowOf(peer).getInputStreamFeeder().write("ping".getBytes(StandardCharsets.UTF_8));
        assertEquals("ping", read(peer, 4));

        peers.add(shadowOf(serverSocket()).deviceConnected(device("00:11:22:33:44:06")));
        waitFor(() -> logs().get(0).message.startsWith("连接数已达上限 1"));
        ((SwitchCompat) activity.findViewById(R.id.swRejectNew)).setChecked(true);
        peers.add(shadowOf(serverSocket()).deviceConnected(device("00:11:22:33:44:07")));
        waitFor(() -> logs().get(0).message.startsWith("已拒绝新连接并立即断开"));
        assertEquals(1, manager.getConnectionSnapshots().size());

        ((SwitchCompat) activity.findViewById(R.id.swEcho)).setChecked(false);
        ((SwitchCompat) activity.findViewById(R.id.swPauseRead)).setChecked(true);
        // The reader was already blocked in read(): it takes one more chunk before pausing.
        shadowOf(peer).getInputStreamFeeder().write('a');
        waitFor(() -> manager.getConnectionSnapshots().get(0).rxBytes == 5);
        shadowOf(peer).getInputStreamFeeder().write('b');
        Thread.sleep(600);
        assertEquals(5, manager.getConnectionSnapshots().get(0).rxBytes);
        ((SwitchCompat) activity.findViewById(R.id.swPauseRead)).setChecked(false);
        waitFor(() -> manager.getConnectionSnapshots().get(0).rxBytes == 6);
    }

    @Test
    public void logPanelAndMenu() {
        ((SwitchCompat) activity.findViewById(R.id.swEcho)).setChecked(true);
        ((SwitchCompat) activity.findViewById(R.id.swEcho)).setChecked(false);
        idle();
        TextView badge = activity.findViewById(R.id.tvLogBadge);
        assertEquals("日志 2", badge.getText().toString());
        badge.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panelLog).getVisibility());
        assertEquals(View.GONE, badge.getVisibility());
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.bodyOverlay)).getChildAt(0);
        RecyclerView.ViewHolder newest = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(newest, 0);
        assertEquals("回显模式: 关", ((TextView) newest.itemView.findViewById(R.id.tvLogMsg)).getText().toString());
        assertEquals(app.getColor(R.color.log_info),
                ((TextView) newest.itemView.findViewById(R.id.tvLogTag)).getCurrentTextColor());

        click(R.id.btnOverlayClear);
        idle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvOverlayEmpty).getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.panelLog).getVisibility());
        assertFalse(activity.isFinishing());

        ((SwitchCompat) activity.findViewById(R.id.swEcho)).setChecked(true);
        shadowOf(activity).clickMenuItem(1);
        idle();
        assertEquals("日志 0", badge.getText().toString());
        shadowOf(activity).clickMenuItem(2);
        assertTrue(dialogText(android.R.id.message).startsWith("1. 启动服务"));
        shadowOf(activity).clickMenuItem(3);
        assertTrue(dialogText(android.R.id.message).startsWith("经典蓝牙 RFCOMM/SPP 测试台"));

        // A callback thread may log while the UI walks the list it was handed.
        BleConfig sink = ReflectionHelpers.getField(activity, "logSink");
        sink.log(BleConfig.Level.INFO, "T", "a");
        sink.log(BleConfig.Level.INFO, "T", "b");
        Iterator<BleConfig.LogEntry> walk = sink.getLogs().iterator();
        walk.next();
        sink.log(BleConfig.Level.INFO, "T", "c");
        assertEquals("a", walk.next().message);
    }

    private void startServer() {
        click(R.id.btnBtServer);
        waitFor(manager::isRunning);
        acceptThreads.add(ReflectionHelpers.getField(manager, "acceptThread"));
    }

    private BluetoothSocket connectPeer(String address) {
        int before = connRows();
        BluetoothSocket s = shadowOf(serverSocket()).deviceConnected(device(address));
        peers.add(s);
        waitFor(() -> connRows() == before + 1);
        return s;
    }

    private BluetoothServerSocket serverSocket() {
        return ReflectionHelpers.getField(manager, "serverSocket");
    }

    private BluetoothDevice device(String address) {
        BluetoothDevice d = adapter.getRemoteDevice(address);
        shadowOf(d).setName("Peer");
        return d;
    }

    private List<BleConfig.LogEntry> logs() {
        return ((BleConfig) ReflectionHelpers.getField(activity, "logSink")).getLogs();
    }

    private int connRows() {
        return ((ViewGroup) activity.findViewById(R.id.connContainer)).getChildCount();
    }

    private void dialogButton(View deviceRow, int which) {
        deviceRow.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static String read(BluetoothSocket peer, int n) throws Exception {
        InputStream sink = shadowOf(peer).getOutputStreamSink();
        byte[] buf = new byte[n];
        for (int got = 0; got < n; ) got += sink.read(buf, got, n - got);
        return new String(buf, StandardCharsets.ISO_8859_1);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void select(int id, int position) {
        ((Spinner) activity.findViewById(id)).setSelection(position);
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

    /** Background accept/read threads post to the main looper: run it until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
    }
}
