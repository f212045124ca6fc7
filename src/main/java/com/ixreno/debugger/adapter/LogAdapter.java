/*
 * Feeds a RecyclerView with BleConfig.LogEntry rows, each a colored header of time, level and tag
 * above the message text. The owner pushes whole lists through setLogs, which copies them and
 * rebinds everything. onBindViewHolder picks a color through colorFor and formats the header with
 * the shared time formatter. Colors are resolved once in the constructor, and the Context is not
 * kept after that.
 */
package com.ixreno.debugger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixreno.debugger.R;
import com.ixreno.debugger.ble.BleConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 日志列表：按日志类型着色显示。
 */
public class LogAdapter extends RecyclerView.Adapter<LogAdapter.VH> {

    private final List<BleConfig.LogEntry> items = new ArrayList<>();
    /**
     * Formats millisecond clock time in the default time zone, e.g. 14:05:09.042; the date is
     * dropped.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);

    private final int colorRead;
    private final int colorWrite;
    private final int colorNotify;
    private final int colorError;
    private final int colorInfo;
    private final int colorConnect;

    /**
     * Resolves each level color once, so binding does no resource lookups.
     */
    public LogAdapter(Context context) {
        colorRead = ContextCompat.getColor(context, R.color.log_read);
        colorWrite = ContextCompat.getColor(context, R.color.log_write);
        colorNotify = ContextCompat.getColor(context, R.color.log_notify);
        colorError = ContextCompat.getColor(context, R.color.log_error);
        colorInfo = ContextCompat.getColor(context, R.color.log_info);
        colorConnect = ContextCompat.getColor(context, R.color.log_connect);
    }

    /**
     * Replaces the rows with a copy of logs, so later changes to the caller's list are not seen
     * until setLogs runs again. Null just clears the rows, and every call rebinds all visible
     * rows.
     */
    public void setLogs(List<BleConfig.LogEntry> logs) {
        items.clear();
        if (logs != null) {
            items.addAll(logs);
        }
        notifyDataSetChanged();
    }

    /**
     * NOTIFY and INDICATE share one color, and INFO plus any level without its own case fall back
     * to the info color.
     */
    private int colorFor(BleConfig.Level level) {
        switch (level) {
            case READ:
                return colorRead;
            case WRITE:
                return colorWrite;
            case NOTIFY:
            case INDICATE:
                return colorNotify;
            case ERROR:
                return colorError;
            case CONNECT:
                return colorConnect;
            case INFO:
            default:
                return colorInfo;
        }
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_log, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH h, int position) {
        BleConfig.LogEntry e = items.get(position);
        int color = colorFor(e.level);
        h.tag.setTextColor(color);
        // %-7s pads the level name with trailing spaces to seven characters so tags line up, e.g.
        // WRITE becomes "WRITE  ". INDICATE has eight letters and is printed unpadded. A null tag
        // prints as nothing after the separator.
        h.tag.setText(String.format(Locale.US, "[%s] %-7s · %s",
                timeFormat.format(e.timestamp), e.level, e.tag == null ? "" : e.tag));
        h.msg.setText(e.message == null ? "" : e.message);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches the two text views of item_log so each bind skips findViewById.
     */
    static class VH extends RecyclerView.ViewHolder {
        final TextView tag;
        final TextView msg;

        VH(View v) {
            super(v);
            tag = v.findViewById(R.id.tvLogTag);
            msg = v.findViewById(R.id.tvLogMsg);
        }
    }
}
