/*
 * Answers each command APDU a reader sends to this card-emulation service by passing it to a
 * Type4NdefTag that onCreate wires to NdefStore, and records diagnostics about every exchange.
 * processCommandApdu opens a session on the first command after creation or deactivation, counts
 * commands and READ BINARY requests, and times the tag's answer. It then posts log lines and a
 * merged write toast to the main-thread handler. onDeactivated snapshots the counters, clears the
 * session fields and resets the tag, so the next reader must select the application again. Posted
 * lambdas capture only locals or copies, never the mutable fields.
 */
package com.ixreno.debugger.nfc;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.ixreno.debugger.R;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public final class NdefHostApduService extends HostApduService {

    /**
     * Static, so session numbers keep rising across service instances within one process.
     */
    private static int nextSession;

    private final Handler diagnostics = new Handler(Looper.getMainLooper());
    private NdefStore store;
    private Type4NdefTag tag;
    /**
     * -1 means the current command wrote nothing. The write callback sets it and
     * processCommandApdu consumes it after every command.
     */
    private int pendingWriteBytes = -1;
    private boolean sessionActive;
    private int session;
    private int commands;
    private int readRequests;
    private long lastResponseAtNanos;
    private byte[] lastResponse;
    // 短时间内的多次写入合并为一次 toast，显示最后一次写入的字节数。
    private final AtomicInteger pendingToastBytes = new AtomicInteger(-1);
    /**
     * Reads and clears the pending count. A later write within 400 ms reschedules this runnable,
     * so a burst of UPDATE BINARY commands gives one toast showing the last length.
     */
    private final Runnable writeToast = () -> {
        int bytes = pendingToastBytes.getAndSet(-1);
        if (bytes >= 0) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.ndef_written_toast, bytes), Toast.LENGTH_LONG).show();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        store = new NdefStore(this);
        // The tag calls these suppliers itself: the message and writability at each application
        // SELECT, and the fault mode on every command.
        tag = new Type4NdefTag(store::loadMessage, store::isWritable, bytes -> {
            store.saveWrittenMessage(bytes);
            pendingWriteBytes = bytes.length;
        }, store::getFaultMode);
        diagnostics.post(() -> HceEventLog.add("HCE 服务已创建"));
    }

    @Override
    public byte[] processCommandApdu(byte[] command, Bundle extras) {
        long started = SystemClock.elapsedRealtimeNanos();
        long wallStamp = System.currentTimeMillis();
        // The first command after creation or onDeactivated starts a new numbered session with
        // zeroed counters.
        if (!sessionActive) {
            sessionActive = true;
            session = ++nextSession;
            commands = 0;
            readRequests = 0;
        }
        int sessionNumber = session;
        int commandNumber = ++commands;
        // 0xB0 is the READ BINARY instruction. It is counted before the tag answers, so rejected
        // or malformed reads are counted too.
        if (command != null && command.length > 1 && (command[1] & 0xff) == 0xB0) {
            readRequests++;
        }
        byte[] response;
        RuntimeException failure = null;
        try {
            // While disabled, every command gets 69 85. The tag is reset each time, so re-enabling
            // needs a fresh SELECT.
            if (!store.isEnabled()) {
                tag.reset();
                response = new byte[] {0x69, (byte) 0x85};
            } else {
                response = tag.respond(command);
            }
        } catch (RuntimeException ex) {
            // Any runtime failure inside the tag becomes 6F 00 and drops all tag state. The
            // exception is logged later on the main thread.
            tag.reset();
            response = new byte[] {0x6F, 0x00};
            failure = ex;
        }
        // “多少 ms 响应”在微秒精度上测，下面格式化再换算。
        lastResponseAtNanos = SystemClock.elapsedRealtimeNanos();
        // For example, 1,234,567 ns elapsed gives 1234 µs, which is logged as 1.234 ms.
        long micros = (lastResponseAtNanos - started) / 1000;
        // Copies are kept so the deferred log shows the bytes exactly as they were at this point.
        byte[] commandCopy = command == null ? null : command.clone();
        byte[] responseCopy = response == null ? null : response.clone();
        lastResponse = responseCopy;
        RuntimeException loggedFailure = failure;
        diagnostics.post(() -> {
            // “应用处理”是服务收到命令到生成响应之间的软件耗时。
            if (loggedFailure != null) {
                Log.e("NDEF_HCE", "APDU processing failed", loggedFailure);
            }
            HceEventLog.addAt(wallStamp, String.format(Locale.US,
                    "会话 #%d / APDU #%d · SW=%s · 应用处理 %.3f ms\nC > %s\nR < %s\n"
                            + "R 为应用生成的响应，不代表读端已收到",
                    sessionNumber, commandNumber, statusWord(responseCopy), micros / 1000.0,
                    commandCopy == null ? "(null)" : Type4NdefTag.hex(commandCopy),
                    responseCopy == null ? "(无响应，读端将超时)" : Type4NdefTag.hex(responseCopy)));
        });
        // Read and cleared per command, so each write is reported once, with the message length of
        // the last UPDATE BINARY.
        int writtenBytes = pendingWriteBytes;
        pendingWriteBytes = -1;
        if (writtenBytes >= 0) {
            diagnostics.post(() -> {
                HceEventLog.addAt(wallStamp, "读卡器已写入标签内容：" + writtenBytes
                        + " 字节（多段写入以最后状态为准；编辑器“保存内容”可覆盖）");
                pendingToastBytes.set(writtenBytes);
                diagnostics.removeCallbacks(writeToast);
                // Cancelling before re-posting debounces the toast.
                diagnostics.postDelayed(writeToast, 400);
            });
        }
        // A null from the NO_RESPONSE fault mode is passed through unchanged.
        return response;
    }

    @Override
    public void onDeactivated(int reason) {
        long wallStamp = System.currentTimeMillis();
        int sessionNumber = session;
        int commandCount = commands;
        int reads = readRequests;
        byte[] lastResponseCopy = lastResponse;
        // 距最近一次响应生成的毫秒数；本会话没有生成过响应时为 -1。
        long inactiveMs = lastResponseAtNanos == 0
                ? -1
                : (SystemClock.elapsedRealtimeNanos() - lastResponseAtNanos) / 1_000_000;
        // Clearing lastResponseAtNanos to 0 lets the next deactivation report -1 if no response
        // follows.
        sessionActive = false;
        lastResponse = null;
        lastResponseAtNanos = 0;
        tag.reset();
        diagnostics.post(() -> {
            String cause = reason == DEACTIVATION_LINK_LOSS ? "读卡连接已断开（LINK_LOSS）"
                    : reason == DEACTIVATION_DESELECTED ? "读卡器已切换应用（DESELECTED）" : "未知断连原因";
            HceEventLog.addAt(wallStamp, "会话 #" + sessionNumber + " · " + cause + " · reason=" + reason
                    + "\n本轮 APDU=" + commandCount + "，READ BINARY 请求=" + reads
                    + "，最近生成响应 SW=" + (lastResponseCopy == null ? "无" : statusWord(lastResponseCopy))
                    + "\n距最近响应生成=" + inactiveMs
                    + " ms；断连原因码不能确定是超时、射频中断还是读端主动断开");
        });
    }

    /**
     * Formats the last two bytes as the status word, e.g. {0x90, 0x00} gives "90 00"; null or
     * shorter arrays give "无".
     */
    private static String statusWord(byte[] response) {
        if (response == null || response.length < 2) {
            return "无";
        }
        return String.format(Locale.US, "%02X %02X",
                response[response.length - 2] & 0xFF, response[response.length - 1] & 0xFF);
    }
}
