/*
 * Screen for building an NDEF message (text or URI, typed by hand or taken from a demo), saving it
 * to NdefStore and switching tag emulation on or off through HceController. Every edit runs
 * updateDraft, which re-encodes the editor into draftMessage and then calls refreshStatus.
 * refreshStatus sets the status views, turns HceForegroundSession on only while the screen is
 * resumed, emulation runs and NFC is on, and calls updateSavedView. When a reader has written a
 * new message into the store, updateSavedView copies it back into the editor. The applyingDemo
 * flag blocks updateDraft while several widgets are set in code. Event-log entries reach the
 * overlay through a debounced redraw.
 */
package com.ixreno.debugger;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.ixreno.debugger.nfc.HceController;
import com.ixreno.debugger.nfc.HceEventLog;
import com.ixreno.debugger.nfc.HceForegroundSession;
import com.ixreno.debugger.nfc.NdefDemos;
import com.ixreno.debugger.nfc.NdefPayload;
import com.ixreno.debugger.nfc.NdefStore;
import com.ixreno.debugger.nfc.Type4NdefTag;
import com.ixreno.debugger.widget.LogOverlay;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class NfcEmulatorActivity extends AppCompatActivity {
    private Spinner kindSpinner;
    private Spinner demoSpinner;
    private Spinner faultSpinner;
    private TextInputEditText contentInput;
    private TextInputEditText languageInput;
    private TextView statusView;
    private TextView roleView;
    private TextView draftView;
    private TextView previewView;
    private TextView savedView;
    private TextView demoDetailsView;
    private SwitchCompat writableSwitch;
    private MaterialButton toggleButton;
    private MaterialButton saveButton;
    private TextView logView;
    private LogOverlay logOverlay;
    private NdefStore store;
    private HceController controller;
    private HceForegroundSession foregroundSession;
    /**
     * Encoded bytes of the current editor state, or null when encoding threw; null disables saving
     * and starting emulation.
     */
    private byte[] draftMessage;
    private NdefDemos.Demo activeDemo;
    /**
     * Content text the active demo produced; updateDraft compares the input with it to notice user
     * edits that should detach the demo.
     */
    private String demoContent;
    /**
     * Private copy of the reader-written message already pushed into the editor, so each distinct
     * write syncs once; null while the stored content is not reader-written.
     */
    private byte[] syncedWrittenMessage;
    /**
     * True while applyDemo or fillEditor set several widgets in a row; each setSelection or
     * setText would otherwise run updateDraft on half-updated fields, for example a new kind with
     * old content, and drop activeDemo.
     */
    private boolean applyingDemo;
    private boolean resumed;
    private boolean logRefreshPending;
    /**
     * Redraws the log text, the overlay and the saved-content line, and clears the pending flag
     * first so a new event arriving during the redraw schedules another one.
     */
    private final Runnable renderLog = () -> {
        logRefreshPending = false;
        String text = HceEventLog.preview();
        logView.setText(text.isEmpty() ? getString(R.string.hce_log_empty) : text);
        logOverlay.refresh();
        updateSavedView();
    };
    /**
     * Debounces log events: the first event schedules a redraw 200 ms later and later events in
     * that window do nothing, so a burst of 50 entries gives one redraw.
     */
    private final Runnable logListener = () -> {
        if (!logRefreshPending) {
            logRefreshPending = true;
            logView.postDelayed(renderLog, 200);
        }
    };
    /**
     * NFC adapter state changes only re-run refreshStatus, which also turns the foreground session
     * on or off.
     */
    private final BroadcastReceiver nfcReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            refreshStatus();
        }
    };

    /**
     * Instance state, when present, takes priority over the store for kind, content, language and
     * demo. The writable switch and the fault mode are always read from the store.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_nfc_emulator);
        ScreenInsets.apply(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        store = new NdefStore(this);
        controller = new HceController(this);
        foregroundSession = new HceForegroundSession(this, controller);
        kindSpinner = findViewById(R.id.spNdefKind);
        demoSpinner = findViewById(R.id.spNdefDemo);
        faultSpinner = findViewById(R.id.spNdefFault);
        contentInput = findViewById(R.id.etNdefContent);
        languageInput = findViewById(R.id.etNdefLanguage);
        statusView = findViewById(R.id.tvHceStatus);
        roleView = findViewById(R.id.tvHceRole);
        draftView = findViewById(R.id.tvNdefDraft);
        previewView = findViewById(R.id.tvNdefPreview);
        savedView = findViewById(R.id.tvNdefSaved);
        demoDetailsView = findViewById(R.id.tvNdefDemoDetails);
        writableSwitch = findViewById(R.id.swNdefWritable);
        toggleButton = findViewById(R.id.btnHceToggle);
        saveButton = findViewById(R.id.btnNdefSave);

        kindSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.ndef_kinds)));
        kindSpinner.setSelection(state == null ? store.getKind().ordinal() : state.getInt("kind"));
        contentInput.setText(state == null ? store.getContent() : state.getString("content"));
        languageInput.setText(state == null ? store.getLanguage() : state.getString("language"));
        activeDemo = NdefDemos.find(state == null ? store.getDemoName() : state.getString("demo"));
        // Taking the restored content as the demo content lets a restored demo stay active until
        // the user edits the text.
        demoContent = value(contentInput);
        kindSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateDraft();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Position 0 is a hint entry, so demo positions are shifted by one against
        // NdefDemos.all().
        List<String> demoNames = new ArrayList<>();
        demoNames.add(getString(R.string.ndef_demo_hint));
        for (NdefDemos.Demo demo : NdefDemos.all()) demoNames.add(demo.name);
        demoSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, demoNames));
        demoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) return;
                applyDemo(NdefDemos.all().get(position - 1));
                // Resetting to the hint lets the same demo be picked again; the resulting callback
                // with position 0 returns at once.
                demoSpinner.setSelection(0);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        // One watcher serves both fields, so every keystroke re-encodes the draft.
        TextWatcher draftWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { updateDraft(); }
            @Override public void afterTextChanged(Editable s) {}
        };
        contentInput.addTextChangedListener(draftWatcher);
        languageInput.addTextChangedListener(draftWatcher);

        saveButton.setOnClickListener(v -> saveDraft(true));
        toggleButton.setOnClickListener(v -> toggleEmulation());
        findViewById(R.id.btnNdefCardRandom).setOnClickListener(v -> applyDemo(NdefDemos.cardDemo(kind())));
        // The initial state is set before the listener is attached, so it is neither written back
        // nor logged.
        writableSwitch.setChecked(store.isWritable());
        writableSwitch.setOnCheckedChangeListener((button, checked) -> {
            store.setWritable(checked);
            HceEventLog.add(getString(checked ? R.string.ndef_writable_on_log : R.string.ndef_writable_off_log));
            refreshStatus();
        });
        List<String> faultLabels = new ArrayList<>();
        // Labels follow enum order, so a spinner position maps straight to
        // FaultMode.values()[position].
        for (Type4NdefTag.FaultMode mode : Type4NdefTag.FaultMode.values()) {
            faultLabels.add(faultLabel(mode));
        }
        faultSpinner.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, faultLabels));
        faultSpinner.setSelection(store.getFaultMode().ordinal());
        faultSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position,
                                                 long id) {
                Type4NdefTag.FaultMode mode = Type4NdefTag.FaultMode.values()[position];
                // The spinner also reports its initial selection; this check keeps an unchanged
                // mode from being stored and logged again.
                if (mode == store.getFaultMode()) return;
                store.setFaultMode(mode);
                HceEventLog.add(getString(R.string.ndef_fault_log, faultLabel(mode)));
                refreshStatus();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        findViewById(R.id.btnNfcSettings).setOnClickListener(v -> openNfcSettings());
        setupLogOverlay();
        updateDraft();
    }

    /**
     * Builds the overlay body: a note above a scrolling, selectable monospace TextView, which is
     * the logView that renderLog fills.
     */
    private void setupLogOverlay() {
        logOverlay = findViewById(R.id.logOverlay);
        logOverlay.attachBadge(findViewById(R.id.tvLogBadge));
        logOverlay.setTitle(getString(R.string.hce_log_title));
        logOverlay.setEmptyText(getString(R.string.hce_log_empty));
        logOverlay.setCountProvider(HceEventLog::size);
        logOverlay.setClearAction(HceEventLog::clear);
        logOverlay.addAction(getString(R.string.hce_copy_diagnostics), this::copyDiagnostics);
        logView = new TextView(this);
        logView.setTypeface(Typeface.MONOSPACE);
        logView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        logView.setTextColor(0xFFE0E0E0);
        logView.setTextIsSelectable(true);
        ScrollView scroller = new ScrollView(this);
        scroller.addView(logView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // 6 dp in pixels; at density 2.0 this gives 12 px below the note.
        int gap = Math.round(6 * getResources().getDisplayMetrics().density);
        TextView notice = new TextView(this);
        notice.setText(getString(R.string.hce_log_note));
        notice.setTextColor(0xFFA0A0A0);
        notice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        notice.setPadding(0, 0, 0, gap);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.addView(notice, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 lets the scroller take all height the note leaves.
        body.addView(scroller, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        logOverlay.setBody(body);
    }

    /**
     * The immediate render shows entries logged while the screen was stopped. The listener and the
     * receiver are removed again in onStop.
     */
    @Override protected void onStart() {
        super.onStart();
        HceEventLog.listen(logListener);
        renderLog.run();
        ContextCompat.registerReceiver(this, nfcReceiver, new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * Back first closes an expanded log overlay and only then leaves the screen.
     */
    @Override public void onBackPressed() {
        if (logOverlay != null && logOverlay.isExpanded()) logOverlay.collapse();
        else super.onBackPressed();
    }

    @Override protected void onResume() {
        super.onResume();
        // Set before refreshStatus so the foreground session can be turned on.
        resumed = true;
        HceEventLog.add("模拟页进入前台");
        refreshStatus();
    }

    @Override protected void onPause() {
        // Cleared and followed by an explicit deactivate, because no refreshStatus runs while the
        // screen is paused.
        resumed = false;
        HceEventLog.add("模拟页离开前台，将释放临时读卡防护和前台优先路由");
        foregroundSession.deactivate();
        super.onPause();
    }

    /**
     * Tag-discovery intents delivered here are only logged; nothing else handles them.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            HceEventLog.add("已拦截本机标签识别跳转。请让对方手机使用 Reader Mode，再分开两机重新贴合");
        }
    }

    /**
     * The pending flag must be reset together with removing the callback; left true, logListener
     * would never schedule a redraw after the next onStart.
     */
    @Override protected void onStop() {
        HceEventLog.remove(logListener);
        logView.removeCallbacks(renderLog);
        logRefreshPending = false;
        unregisterReceiver(nfcReceiver);
        super.onStop();
    }

    /**
     * The keys match those read back in onCreate.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        state.putInt("kind", kindSpinner.getSelectedItemPosition());
        state.putString("content", value(contentInput));
        state.putString("language", value(languageInput));
        state.putString("demo", activeDemo == null ? null : activeDemo.name);
        super.onSaveInstanceState(state);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Position 1 means URI and any other position means TEXT, the same mapping applyDemo and
     * fillEditor use when selecting.
     */
    private NdefPayload.Kind kind() {
        return kindSpinner.getSelectedItemPosition() == 1 ? NdefPayload.Kind.URI : NdefPayload.Kind.TEXT;
    }

    /**
     * Every mode not listed, including the normal one, gets the normal-tag label.
     */
    private static String faultLabel(Type4NdefTag.FaultMode mode) {
        switch (mode) {
            case NO_RESPONSE: return "无响应 · 读端超时";
            case ALL_COMMANDS_FAIL: return "全部命令失败 · 6F00";
            case SELECT_APPLICATION_DENIED: return "SELECT NDEF 应用被拒 · 6A82";
            case SELECT_CC_DENIED: return "SELECT CC 文件被拒 · 6A82";
            case SELECT_NDEF_DENIED: return "SELECT NDEF 文件被拒 · 6A82";
            case READ_DENIED: return "READ BINARY 被拒 · 6986";
            case CORRUPT_CC: return "CC 损坏（CCLEN=0）";
            case TINY_CAPACITY: return "CC 声明容量不足（8 字节）";
            default: return "正常标签";
        }
    }

    /**
     * Does nothing while widgets are set in code. A demo stays attached only while kind, content
     * and trimmed language still match it; a language of "en " still matches a demo with "en". A
     * manual draft is encoded from the fields, and a demo draft comes from the demo's own message
     * builder.
     */
    private void updateDraft() {
        if (applyingDemo) return;
        if (activeDemo != null && (kind() != activeDemo.kind
                || !value(contentInput).equals(demoContent)
                || !value(languageInput).trim().equals(activeDemo.language))) {
            activeDemo = null;
        }
        demoDetailsView.setText(activeDemo == null ? getString(R.string.ndef_demo_manual)
                : getString(R.string.ndef_demo_details, activeDemo.name,
                activeDemo.description, NdefDemos.visibleContent(value(contentInput))));
        demoDetailsView.setTextColor(ContextCompat.getColor(this,
                activeDemo != null && activeDemo.abnormal ? R.color.state_bad : R.color.text_secondary));
        findViewById(R.id.tilNdefLanguage).setVisibility(kind() == NdefPayload.Kind.TEXT ? View.VISIBLE : View.GONE);
        try {
            draftMessage = activeDemo == null ? NdefPayload.encode(kind(), value(contentInput), value(languageInput).trim())
                    : activeDemo.message(value(contentInput));
            // The draft counts as saved only when every field, the demo name and the encoded bytes
            // all equal what the store holds.
            boolean saved = kind() == store.getKind()
                    && value(contentInput).equals(store.getContent())
                    && value(languageInput).trim().equals(store.getLanguage())
                    && Objects.equals(activeDemo == null ? null : activeDemo.name, store.getDemoName())
                    && Arrays.equals(draftMessage, store.loadMessage());
            draftView.setText(getString(R.string.ndef_size, draftMessage.length, Type4NdefTag.MAX_MESSAGE_SIZE,
                    getString(saved ? R.string.ndef_saved : R.string.ndef_unsaved)));
            draftView.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            previewView.setText(Type4NdefTag.hex(draftMessage));
        } catch (IllegalArgumentException e) {
            draftMessage = null;
            draftView.setText(e.getMessage());
            draftView.setTextColor(ContextCompat.getColor(this, R.color.state_bad));
            previewView.setText(R.string.ndef_invalid_preview);
        }
        saveButton.setEnabled(draftMessage != null);
        // Runs last so the toggle button sees the new draftMessage.
        refreshStatus();
    }

    /**
     * Returns false without writing when the draft is invalid. After saving, updateDraft runs
     * again so the saved or unsaved marker updates.
     */
    private boolean saveDraft(boolean showToast) {
        if (draftMessage == null) return false;
        store.save(kind(), value(contentInput), value(languageInput).trim(), draftMessage,
                activeDemo == null ? null : activeDemo.name);
        HceEventLog.add(getString(R.string.ndef_save_log, kind().name(), draftMessage.length));
        if (showToast) Toast.makeText(this, R.string.ndef_saved_toast, Toast.LENGTH_SHORT).show();
        updateDraft();
        return true;
    }

    /**
     * Sets kind, language and content under the applyingDemo guard, then encodes once and saves at
     * once. The finally block resets the flag even if a setter throws. Only a successful save is
     * logged and shown in a toast.
     */
    private void applyDemo(NdefDemos.Demo demo) {
        applyingDemo = true;
        try {
            activeDemo = demo;
            demoContent = demo.content();
            kindSpinner.setSelection(demo.kind == NdefPayload.Kind.URI ? 1 : 0);
            languageInput.setText(demo.language);
            contentInput.setText(demoContent);
        } finally { applyingDemo = false; }
        updateDraft();
        if (!saveDraft(false)) return;
        HceEventLog.add(getString(R.string.ndef_demo_log, demo.name, draftMessage.length));
        Toast.makeText(this, getString(R.string.ndef_demo_applied, demo.name), Toast.LENGTH_SHORT).show();
    }

    /**
     * Stopping turns the foreground session off before turning the controller off. Starting saves
     * the draft first, so the emulated message matches the editor. Controller exceptions become a
     * toast, and the status is refreshed either way.
     */
    private void toggleEmulation() {
        try {
            if (controller.isEnabled()) {
                foregroundSession.deactivate();
                controller.setEnabled(false);
                HceEventLog.add(getString(R.string.hce_stopped));
            } else {
                // Starting stops silently when NFC is unsupported or off, or the draft is invalid;
                // the short-circuit skips adapter() when isSupported is false.
                if (!controller.isSupported() || !controller.adapter().isEnabled() || !saveDraft(false)) return;
                controller.setEnabled(true);
                HceEventLog.add(getString(R.string.hce_started_log));
            }
        } catch (RuntimeException e) {
            Toast.makeText(this, getString(R.string.hce_toggle_error, e.getMessage()), Toast.LENGTH_LONG).show();
        }
        refreshStatus();
    }

    /**
     * Example: supported, NFC off and running gives the waiting-for-NFC title. The toggle always
     * allows stopping, but allows starting only with NFC supported and on and a valid draft.
     */
    private void refreshStatus() {
        boolean supported = controller.isSupported();
        boolean nfcEnabled = supported && controller.adapter().isEnabled();
        boolean running = controller.isEnabled();
        int title = !supported ? R.string.hce_unsupported
                : !nfcEnabled ? (running ? R.string.hce_waiting_nfc : R.string.hce_nfc_off)
                : running ? R.string.hce_running : R.string.hce_stopped;
        statusView.setText(title);
        statusView.setTextColor(ContextCompat.getColor(this, running && nfcEnabled ? R.color.state_ok : R.color.text_secondary));
        toggleButton.setText(running ? R.string.hce_stop : R.string.hce_start);
        toggleButton.setEnabled(running || (supported && nfcEnabled && draftMessage != null));
        updateSavedView();
        // The session is active only in the resumed, running, NFC-on state; any other state turns
        // it off.
        if (resumed && running && nfcEnabled) foregroundSession.activate();
        else foregroundSession.deactivate();
        int roleText = R.string.hce_role_inactive;
        // Modes not listed here keep the inactive role text.
        switch (foregroundSession.getMode()) {
            case LISTEN_ONLY: roleText = R.string.hce_role_listen_only; break;
            case DISPATCH_ONLY: roleText = R.string.hce_role_compat; break;
            case UNAVAILABLE: roleText = R.string.hce_role_unavailable; break;
            default: break;
        }
        roleView.setText(roleText);
    }

    /**
     * Runs on every log redraw and status refresh. Content not written by a reader shows kind and
     * size and clears the sync marker.
     */
    private void updateSavedView() {
        byte[] saved = store.loadMessage();
        boolean writtenByReader = store.isWrittenByReader();
        savedView.setTextColor(ContextCompat.getColor(this,
                writtenByReader ? R.color.state_ok : R.color.text_secondary));
        if (!writtenByReader) {
            syncedWrittenMessage = null;
            savedView.setText(getString(R.string.ndef_active_content, store.getKind().name(), saved.length));
            return;
        }
        // Sync the editor only once per newly written message.
        if (Arrays.equals(saved, syncedWrittenMessage)) return;
        // Recorded before fillEditor, whose updateDraft calls refreshStatus and comes back here;
        // the equality check above then returns at once instead of syncing again.
        syncedWrittenMessage = saved.clone();
        NdefPayload.Decoded written = NdefPayload.decode(saved);
        // A message the decoder cannot map to the editor is shown only by its size and logged as
        // unsupported; the editor is left as it was.
        if (written != null) {
            fillEditor(written);
            savedView.setText(written.additionalRecords == 0
                    ? getString(R.string.ndef_active_written, saved.length)
                    : getString(R.string.ndef_active_written_multi, saved.length,
                    written.additionalRecords));
            HceEventLog.add(written.additionalRecords == 0
                    ? getString(R.string.ndef_write_synced_log, written.recordType, saved.length)
                    : getString(R.string.ndef_write_synced_multi_log, written.recordType, saved.length,
                    written.additionalRecords));
        } else {
            savedView.setText(getString(R.string.ndef_active_written_raw, saved.length));
            HceEventLog.add(getString(R.string.ndef_write_unsupported_log, saved.length));
        }
    }

    /**
     * Puts a decoded written message into the editor as a manual draft (no demo), with the same
     * guard-then-encode-once order as applyDemo.
     */
    private void fillEditor(NdefPayload.Decoded written) {
        applyingDemo = true;
        try {
            activeDemo = null;
            kindSpinner.setSelection(written.kind == NdefPayload.Kind.URI ? 1 : 0);
            languageInput.setText(written.language);
            contentInput.setText(written.content);
        } finally {
            applyingDemo = false;
        }
        updateDraft();
    }

    /**
     * Tries the NFC settings screen, then general wireless settings, and shows a toast only if
     * neither can be opened.
     */
    private void openNfcSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            } catch (ActivityNotFoundException ignored) {
                Toast.makeText(this, R.string.hce_settings_unavailable, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Copies a plain-text report: app version, device, Android release, NFC and emulation state,
     * writable flag, fault mode, content source and foreground mode, followed by the event log
     * from oldest to newest.
     */
    private void copyDiagnostics() {
        String version = "未知";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // From API 28 the long version code is read; older versions use the int field.
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
            version = info.versionName + " (" + code + ")";
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        NfcAdapter adapter = controller.adapter();
        boolean nfcEnabled = adapter != null && adapter.isEnabled();
        StringBuilder report = new StringBuilder();
        report.append("应用调试助手 ").append(version).append('\n');
        report.append("设备：").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append('\n');
        report.append("系统：Android ").append(Build.VERSION.RELEASE)
                .append(" / API ").append(Build.VERSION.SDK_INT).append('\n');
        report.append("NFC 开启：").append(nfcEnabled).append('\n');
        report.append("模拟已启用：").append(controller.isEnabled()).append('\n');
        report.append("允许读卡器写入：").append(store.isWritable()).append('\n');
        report.append("故障模拟：").append(store.getFaultMode()).append('\n');
        if (store.isWrittenByReader()) {
            report.append("当前内容来源：读卡器写入").append('\n');
        }
        report.append("前台保护：").append(foregroundSession.getMode()).append('\n');
        report.append("说明：R 为应用生成的响应，不能确认读端已收到；以下记录按时间从旧到新排列。\n\n");
        report.append(HceEventLog.chronologicalText());

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Without a clipboard service nothing is copied and no toast is shown.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("NFC 诊断记录", report.toString()));
            Toast.makeText(this, R.string.hce_diagnostics_copied, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A null Editable is read as an empty string, so callers can call equals and trim safely.
     */
    private static String value(TextInputEditText input) {
        return input.getText() == null ? "" : input.getText().toString();
    }
}
