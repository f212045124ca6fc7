/*
 * Turns the app's NDEF card-emulation service on or off and reports whether it is supported and
 * enabled. Enabled means two states agree: a flag in NdefStore and the package manager setting for
 * the NdefHostApduService component. setEnabled writes the flag first, then the component, and
 * restores the old flag if the component change throws.
 */
package com.ixreno.debugger.nfc;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

public final class HceController {
    private final Context context;
    private final NdefStore store;

    public HceController(Context context) {
        this.context = context.getApplicationContext();
        store = new NdefStore(context);
    }

    public ComponentName component() {
        return new ComponentName(context, NdefHostApduService.class);
    }

    public NfcAdapter adapter() {
        return NfcAdapter.getDefaultAdapter(context);
    }

    public boolean isEnabled() {
        // A component still in its default state fails this check; only an explicit ENABLED
        // setting, as setEnabled writes, counts.
        return store.isEnabled()
                && context.getPackageManager().getComponentEnabledSetting(component())
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    public boolean isSupported() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)
                && adapter() != null;
    }

    public void setEnabled(boolean enabled) {
        // Only enabling is checked against device support; disabling goes ahead regardless.
        if (enabled && !isSupported()) throw new IllegalStateException("当前设备不支持 NFC HCE");
        boolean previous = store.isEnabled();
        store.setEnabled(enabled);
        try {
            context.getPackageManager().setComponentEnabledSetting(component(),
                    enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (RuntimeException exception) {
            store.setEnabled(previous);
            throw exception;
        }
    }
}
