/*
 * Drives NfcEmulatorActivity and NdefHostApduService together under Robolectric, with NFC and host
 * card emulation declared and the adapter enabled. Tests edit the NDEF draft through the spinners
 * and text fields, then check the size line, the preview, NdefStore contents and the service's
 * APDU answers. A reader write is replayed as SELECT commands followed by an UPDATE, and the test
 * checks that the written message reaches the editor. HceEventLog is cleared before each activity
 * is built because its calls are static and its text outlives a single test.
 */
package com.ixreno.debugger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixreno.debugger.nfc.HceEventLog;
import com.ixreno.debugger.nfc.NdefDemos;
import com.ixreno.debugger.nfc.NdefHostApduService;
import com.ixreno.debugger.nfc.NdefPayload;
import com.ixreno.debugger.nfc.NdefStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCardEmulation;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NfcEmulatorActivityTest {
    /**
     * Command bytes the tests send to the service before reads and writes; every exchange below
     * starts with this one.
     */
    private static final byte[] SELECT_AID = hex("00A4040007D276000085010100");
    private static final byte[] SELECT_CC = hex("00A4000C02E103");
    private static final byte[] SELECT_NDEF = hex("00A4000C02E104");

    private Application app;
    private NfcEmulatorActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        // The log must be cleared before the activity is created so entries from earlier tests
        // cannot satisfy the contains() check on the synced-write line.
        HceEventLog.clear();
        activity = Robolectric.buildActivity(NfcEmulatorActivity.class).setup().get();
    }

    @Test
    public void editDraftShowsSizePreviewAndSavedState() {
        // Kind position 1 is URI, as the saved kind assertion below confirms.
        select(R.id.spNdefKind, 1);
        type(R.id.etNdefContent, "https://example.com/x");
        assertEquals("18 / 4094 字节 · 未保存", text(R.id.tvNdefDraft));
        assertTrue(text(R.id.tvNdefPreview).startsWith("D1 01 0E 55 04 65 78"));
        activity.findViewById(R.id.btnNdefSave).performClick();
        assertEquals("18 / 4094 字节 · 已保存", text(R.id.tvNdefDraft));
        assertEquals(NdefPayload.Kind.URI, new NdefStore(app).getKind());

        select(R.id.spNdefKind, 0);
        char[] big = new char[4085];
        Arrays.fill(big, 'a');
        // With a two-letter language, 4084 characters already fill the 4094-byte capacity, so 4085
        // is one byte over. Both preview and save are then refused.
        type(R.id.etNdefContent, new String(big));
        assertTrue(text(R.id.tvNdefDraft).contains("超过标签容量"));
        assertEquals(app.getString(R.string.ndef_invalid_preview), text(R.id.tvNdefPreview));
        assertFalse(activity.findViewById(R.id.btnNdefSave).isEnabled());
        // The language is set to a non-ASCII value and the content is changed, so the size check
        // passes and only the language error remains.
        type(R.id.etNdefLanguage, "中文");
        type(R.id.etNdefContent, "ok");
        assertTrue(text(R.id.tvNdefDraft).contains("语言代码无效"));
    }

    @Test
    public void demosAndRandomCardAreAppliedAndSaved() {
        NdefDemos.Demo max = NdefDemos.find("文字 · 最大容量");
        // The demo spinner's position is the demo's index plus one, so position 0 is not a demo.
        // Selecting a demo saves it at once, without pressing save.
        select(R.id.spNdefDemo, NdefDemos.all().indexOf(max) + 1);
        byte[] saved = new NdefStore(app).loadMessage();
        assertEquals(4094, saved.length);
        assertArrayEquals(max.message(max.content()), saved);
        assertTrue(text(R.id.tvNdefDemoDetails).startsWith("文字 · 最大容量"));

        NdefDemos.Demo raw = NdefDemos.find("链接 · 非法前缀码");
        select(R.id.spNdefDemo, NdefDemos.all().indexOf(raw) + 1);
        // This demo is saved from its own bytes with empty content, so an invalid prefix code
        // still reaches the store unchanged.
        assertArrayEquals(raw.message(""), new NdefStore(app).loadMessage());

        // Every demo is reachable by a distinct visible name; invisible characters are escaped.
        java.util.Set<String> names = new java.util.HashSet<>();
        for (NdefDemos.Demo demo : NdefDemos.all()) assertTrue(!demo.name.isEmpty() && names.add(demo.name));
        // Escapes are written as literal backslash sequences, so a newline becomes the two
        // characters backslash and n.
        assertEquals("a\\nb\\r\\t\\u200B\\0", NdefDemos.visibleContent("a\nb\r\t\u200B\0"));

        select(R.id.spNdefKind, 1);
        // The random card takes the current kind, which is URI here, and stores a card link plus
        // its own demo name.
        activity.findViewById(R.id.btnNdefCardRandom).performClick();
        assertTrue(new NdefStore(app).getContent().startsWith("https://cards.example.com/id/"));
        assertEquals("卡片 · 链接随机 ID", new NdefStore(app).getDemoName());
    }

    @Test
    public void emulationStartsAndStops() {
        // The toggle enables and disables this component and sets or clears it as the preferred
        // service, so both states are checked.
        ComponentName service = new ComponentName(app, NdefHostApduService.class);
        activity.findViewById(R.id.btnHceToggle).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(service));
        assertEquals(service, ShadowCardEmulation.getPreferredService());
        assertEquals(app.getString(R.string.hce_running), text(R.id.tvHceStatus));
        assertEquals(app.getString(R.string.hce_role_listen_only), text(R.id.tvHceRole));

        activity.findViewById(R.id.btnHceToggle).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(service));
        assertNull(ShadowCardEmulation.getPreferredService());
        assertEquals(app.getString(R.string.hce_stopped), text(R.id.tvHceStatus));
    }

    @Test
    public void readerReadsTheSavedMessageAndFaultsChangeAnswers() {
        type(R.id.etNdefContent, "读卡测试");
        activity.findViewById(R.id.btnHceToggle).performClick();
        // The expected message is whatever NdefStore holds after emulation starts, which is what
        // the service is expected to serve.
        byte[] message = new NdefStore(app).loadMessage();
        // The service is built apart from the activity, so its answers can only reflect state the
        // activity has stored.
        NdefHostApduService hce = Robolectric.buildService(NdefHostApduService.class).create().get();

        assertArrayEquals(hex("9000"), hce.processCommandApdu(SELECT_AID, null));
        assertArrayEquals(hex("9000"), hce.processCommandApdu(SELECT_CC, null));
        // A 15-byte read of the file selected by SELECT_CC must return these fifteen bytes
        // followed by 9000.
        assertArrayEquals(hex("000F20010000FF0406E10410000000" + "9000"),
                hce.processCommandApdu(hex("00B000000F"), null));
        assertArrayEquals(hex("9000"), hce.processCommandApdu(SELECT_NDEF, null));
        byte[] nlen = hce.processCommandApdu(hex("00B0000002"), null);
        // The first two bytes of the NDEF file are read as a big-endian length and must equal the
        // stored message size.
        assertEquals(message.length, ((nlen[0] & 0xFF) << 8) | (nlen[1] & 0xFF));
        // Reads from offset 2 with the expected length in one byte. The reply is the message
        // followed by a status word, so only the leading message.length bytes are compared.
        byte[] read = hce.processCommandApdu(new byte[] {0, (byte) 0xB0, 0, 2, (byte) message.length}, null);
        assertArrayEquals(message, Arrays.copyOf(read, message.length));

        select(R.id.spNdefFault, 6); // READ_DENIED
        hce.processCommandApdu(SELECT_AID, null);
        hce.processCommandApdu(SELECT_NDEF, null);
        assertArrayEquals(hex("6986"), hce.processCommandApdu(hex("00B0000002"), null));
        select(R.id.spNdefFault, 1); // NO_RESPONSE
        // Under this fault the service returns null instead of any status bytes.
        assertNull(hce.processCommandApdu(SELECT_AID, null));

        // Emulation switched off: the service refuses everything.
        select(R.id.spNdefFault, 0);
        // Stopping emulation after resetting the fault makes every later command answer 6985,
        // including the first SELECT.
        activity.findViewById(R.id.btnHceToggle).performClick();
        assertArrayEquals(hex("6985"), hce.processCommandApdu(SELECT_AID, null));
    }

    @Test
    public void readerWriteIsSyncedIntoTheEditorAndDiagnosticsCopied() {
        activity.findViewById(R.id.btnHceToggle).performClick();
        NdefHostApduService hce = Robolectric.buildService(NdefHostApduService.class).create().get();
        byte[] written = NdefPayload.encode(NdefPayload.Kind.TEXT, "来自读卡器", "en");
        // The returned APDU is kept so the same write can be retried later against a read-only
        // tag.
        byte[] update = readerWrites(hce, written);

        assertEquals("来自读卡器", text(R.id.etNdefContent));
        assertEquals("en", text(R.id.etNdefLanguage));
        // The saved-state line reports the byte count of the reader's message, not of anything
        // typed locally.
        assertEquals(app.getString(R.string.ndef_active_written, written.length), text(R.id.tvNdefSaved));
        assertTrue(HceEventLog.text().contains(app.getString(R.string.ndef_write_synced_log, "Text", written.length)));

        // URI + Text: the URI is loaded and the tag line keeps its note on the other record.
        byte[] uri = NdefPayload.encode(NdefPayload.Kind.URI, "https://example.com/w", "");
        byte[] two = Arrays.copyOf(uri, uri.length + written.length);
        System.arraycopy(written, 0, two, uri.length, written.length);
        // The written TEXT record follows the URI record.
        two[0] = (byte) 0x91; // MB, no ME
        two[uri.length] = (byte) 0x51; // ME, no MB
        readerWrites(hce, two);
        assertEquals("https://example.com/w", text(R.id.etNdefContent));
        // The extra argument 1 is the count of records after the decoded one.
        assertEquals(app.getString(R.string.ndef_active_written_multi, two.length, 1), text(R.id.tvNdefSaved));

        // Read-only tag: the write is refused.
        ((androidx.appcompat.widget.SwitchCompat) activity.findViewById(R.id.swNdefWritable)).setChecked(false);
        hce.processCommandApdu(SELECT_AID, null);
        hce.processCommandApdu(SELECT_NDEF, null);
        // The same UPDATE that earlier got 9000 is now refused with 6986 because the writable
        // switch is off.
        assertArrayEquals(hex("6986"), hce.processCommandApdu(update, null));

        ViewGroup actions = activity.findViewById(R.id.boxOverlayActions);
        // The first overlay action copies a diagnostic report to the clipboard, which records
        // where the content came from.
        actions.getChildAt(0).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(ClipboardManager.class);
        String report = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(report.startsWith("应用调试助手"));
        assertTrue(report.contains("当前内容来源：读卡器写入"));
    }

    /** A reader's UPDATE BINARY of NLEN + message; returns the APDU. */
    private static byte[] readerWrites(NdefHostApduService hce, byte[] message) {
        // Layout is 5 header bytes, a 2-byte length, then the message. Byte 1 is D6, byte 4 holds
        // the data length, byte 5 stays zero and byte 6 holds the message length. This means the
        // message must stay under 254 bytes.
        byte[] update = new byte[5 + 2 + message.length];
        update[1] = (byte) 0xD6;
        update[4] = (byte) (2 + message.length);
        update[6] = (byte) message.length;
        System.arraycopy(message, 0, update, 7, message.length);
        hce.processCommandApdu(SELECT_AID, null);
        hce.processCommandApdu(SELECT_NDEF, null);
        assertArrayEquals(hex("9000"), hce.processCommandApdu(update, null));
        // Runs main-looper work due within one second so the editor sync from the write has
        // finished before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return update;
    }

    private void select(int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        // Spinner selection callbacks are posted to the main looper, so it is idled before the
        // resulting state is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(int field, String value) {
        ((TextView) activity.findViewById(field)).setText(value);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static byte[] hex(String s) {
        byte[] out = new byte[s.length() / 2];
        // Each pair of hex digits becomes one byte; a trailing odd character is ignored.
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return out;
    }
}
