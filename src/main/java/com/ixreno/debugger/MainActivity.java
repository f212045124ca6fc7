/*
 * Home screen with three cards that open the BLE peripheral, classic Bluetooth and NFC emulation
 * pages. Each card has an availability line that is recomputed on every resume from the Bluetooth
 * adapter, the package manager features and the NFC adapter.
 */
package com.ixreno.debugger;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

/**
 * 首页：三个功能入口（BLE 外设、经典蓝牙、NFC 标签模拟），各带一行可用性说明。
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ScreenInsets.apply(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        findViewById(R.id.cardBle).setOnClickListener(v -> open(BlePeripheralActivity.class));
        findViewById(R.id.cardClassicBt).setOnClickListener(v -> open(ClassicBtActivity.class));
        findViewById(R.id.cardNfc).setOnClickListener(v -> open(NfcEmulatorActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bluetooth or NFC may have been switched in the system settings while away.
        renderAvailability();
    }

    private void open(Class<?> screen) {
        startActivity(new Intent(this, screen));
    }

    private void renderAvailability() {
        PackageManager pm = getPackageManager();
        BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bm == null ? null : bm.getAdapter();

        // The BLE page needs an adapter, the BLE feature and multiple-advertisement support; if
        // any one is missing the line shows unavailable.
        boolean ble = adapter != null && pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && adapter.isMultipleAdvertisementSupported();
        setLine(R.id.tvBleAvailability, ble ? R.string.ble_available : R.string.ble_unavailable, ble);

        boolean btOn = adapter != null && adapter.isEnabled();
        // Three states: no adapter, adapter off, adapter on; only on is shown in the ok color.
        setLine(R.id.tvClassicBtAvailability, adapter == null ? R.string.bt_unavailable
                : btOn ? R.string.bt_available : R.string.bt_disabled, btOn);

        // Host card emulation needs both the system feature and an NFC adapter.
        boolean hce = pm.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)
                && NfcAdapter.getDefaultAdapter(this) != null;
        setLine(R.id.tvNfcAvailability, hce ? R.string.hce_available : R.string.hce_unsupported, hce);
    }

    /**
     * Sets the line's text, with the ok color when the feature is usable and the warning color
     * otherwise.
     */
    private void setLine(int viewId, int text, boolean ok) {
        TextView line = findViewById(viewId);
        line.setText(text);
        line.setTextColor(ContextCompat.getColor(this, ok ? R.color.state_ok : R.color.state_warn));
    }
}
