/*
 * Checks that the home screen reports Bluetooth LE, classic Bluetooth and NFC host card emulation
 * availability from the device's features and adapter state, and that tapping each card starts the
 * matching screen. Robolectric's package manager and Bluetooth adapter shadows set the features
 * and adapter state before each MainActivity is built. The started activities are read back from
 * the activity shadow's queue in click order.
 */
package com.ixreno.debugger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void homeShowsAvailabilityAndOpensScreens() {
        Application app = RuntimeEnvironment.getApplication();
        // All three features must be declared before the activity is built, since the availability
        // lines tested next are filled in at setup.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app.getString(R.string.ble_available), text(home, R.id.tvBleAvailability));
        // The adapter has not been enabled yet at this point, so the classic Bluetooth line shows
        // the disabled text even though the feature flags are set.
        assertEquals(app.getString(R.string.bt_disabled), text(home, R.id.tvClassicBtAvailability));
        assertEquals(app.getString(R.string.hce_available), text(home, R.id.tvNfcAvailability));

        BluetoothManager bm = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(bm.getAdapter()).setEnabled(true);
        // A fresh activity is needed after enabling the adapter because the first one already
        // rendered the disabled state and is not re-checked.
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app.getString(R.string.bt_available), text(home, R.id.tvClassicBtAvailability));

        home.findViewById(R.id.cardBle).performClick();
        // Each next() call takes one entry off the queue of started intents, so every click must
        // be followed by exactly one check to keep the order aligned.
        assertEquals(BlePeripheralActivity.class.getName(), next(home));
        home.findViewById(R.id.cardClassicBt).performClick();
        assertEquals(ClassicBtActivity.class.getName(), next(home));
        home.findViewById(R.id.cardNfc).performClick();
        assertEquals(NfcEmulatorActivity.class.getName(), next(home));
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Takes the next queued started intent and returns its target class name.
     */
    private static String next(MainActivity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }
}
