/*
 * Keeps this app's NDEF emulation service in front while an activity is visible, and stops the
 * phone's own tag reading from taking over. activate asks CardEmulation to prefer the service,
 * retrying on the main thread. On Android 15 and later it then turns off reader polling; if that
 * is refused or the device is older, it falls back to foreground dispatch, which routes detected
 * tags back to the same activity. deactivate undoes whichever of these took effect and returns
 * mode to INACTIVE, and the boolean fields record what must be undone.
 */
package com.ixreno.debugger.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.CardEmulation;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/** Encapsulates Android version differences for keeping card emulation in the foreground. */
public final class HceForegroundSession {
    public enum Mode { INACTIVE, LISTEN_ONLY, DISPATCH_ONLY, UNAVAILABLE }

    private final Activity activity;
    private final HceController controller;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so deactivate can cancel a pending retry with removeCallbacks.
     */
    private final Runnable retryPreference = this::preferService;
    private NfcAdapter adapter;
    private boolean active;
    private boolean preferred;
    private boolean discoveryChanged;
    private boolean dispatchEnabled;
    private int preferenceAttempts;
    private Mode mode = Mode.INACTIVE;

    public HceForegroundSession(Activity activity, HceController controller) {
        this.activity = activity;
        this.controller = controller;
    }

    public Mode getMode() { return mode; }

    public void activate() {
        // Repeat calls while active do nothing; with no NFC adapter the session stays INACTIVE.
        if (active) return;
        adapter = controller.adapter();
        if (adapter == null) return;
        active = true;
        preferenceAttempts = 0;
        preferService();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            try {
                // Set before the call so that, if it throws partway, restoreDiscovery still
                // attempts the reset.
                discoveryChanged = true;
                // Polling disabled (0), listen technologies kept unchanged (high bit).
                adapter.setDiscoveryTechnology(activity, 0, Integer.MIN_VALUE);
                mode = Mode.LISTEN_ONLY;
                HceEventLog.add("已请求关闭本机读卡轮询，保留卡模拟监听（仅模拟页前台生效）");
                return;
            } catch (RuntimeException exception) {
                Log.w("NDEF_HCE", "Cannot disable NFC polling; using foreground dispatch", exception);
                restoreDiscovery();
                HceEventLog.add("系统未接受读卡轮询设置，改用兼容防跳转模式");
            }
        }

        // SINGLE_TOP delivers the dispatch intent to the running activity instead of stacking a
        // new copy.
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // From Android 12 a PendingIntent must declare its mutability; it is mutable so the system
        // can add the detected tag to the intent.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, flags);
        try {
            adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
            dispatchEnabled = true;
            mode = Mode.DISPATCH_ONLY;
            HceEventLog.add("已启用兼容防跳转：拦截本机标签识别；对方仍需使用 Reader Mode");
        } catch (RuntimeException exception) {
            Log.w("NDEF_HCE", "Cannot intercept NFC tag dispatch", exception);
            mode = Mode.UNAVAILABLE;
            HceEventLog.add("未能启用本机读卡防护，请在对方手机打开 Reader Mode");
        }
    }

    public void deactivate() {
        active = false;
        // Cancels a queued preference retry so it cannot run after the session ends.
        handler.removeCallbacks(retryPreference);
        if (dispatchEnabled) {
            try { adapter.disableForegroundDispatch(activity); }
            catch (RuntimeException exception) { Log.w("NDEF_HCE", "Cannot release foreground dispatch", exception); }
            dispatchEnabled = false;
        }
        restoreDiscovery();
        if (preferred) {
            try { CardEmulation.getInstance(adapter).unsetPreferredService(activity); }
            catch (RuntimeException exception) { Log.w("NDEF_HCE", "Cannot release preferred service", exception); }
            preferred = false;
        }
        mode = Mode.INACTIVE;
    }

    private void preferService() {
        if (!active || preferred) return;
        preferenceAttempts++;
        try { preferred = CardEmulation.getInstance(adapter).setPreferredService(activity, controller.component()); }
        catch (RuntimeException exception) { Log.w("NDEF_HCE", "Cannot prefer NDEF service", exception); }
        if (preferred) HceEventLog.add("NDEF 模拟服务已获得前台优先路由");
        else if (preferenceAttempts < 3) handler.postDelayed(retryPreference, 400L);
        else HceEventLog.add("未能设置前台优先路由，请检查同 AID 模拟应用或默认钱包冲突");
    }

    private void restoreDiscovery() {
        // Resets only when activate changed the discovery technologies, which happens only on
        // Android 15 and later.
        if (!discoveryChanged || Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return;
        try { adapter.resetDiscoveryTechnology(activity); discoveryChanged = false; }
        catch (RuntimeException exception) { Log.w("NDEF_HCE", "Cannot reset discovery technologies", exception); }
    }
}
