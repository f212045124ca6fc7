/*
 * Keeps a static, newest-first list of timestamped NFC event lines capped at 60, and notifies
 * registered listeners after each add or clear. Readers can take the whole list newest-first, the
 * newest 20, or the whole list oldest-first, with entries separated by blank lines.
 */
package com.ixreno.debugger.nfc;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/** Small process-local audit trail for NFC host-card interactions. */
public final class HceEventLog {
    private static final int MAX_ENTRIES = 60;
    private static final int PREVIEW_ENTRIES = 20;
    /**
     * The head is the newest entry, because addAt pushes to the front and trims from the back.
     */
    private static final Deque<String> entries = new ArrayDeque<>();
    private static final Set<Runnable> listeners = new LinkedHashSet<>();

    private HceEventLog() {}

    public static void add(String message) { addAt(System.currentTimeMillis(), message); }

    /** Records an event stamped with the given time, keeping only the newest entries. */
    public static void addAt(long timestamp, String message) {
        // Only the time of day with milliseconds is kept, e.g. 09:05:03.120, in the device's
        // default time zone.
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date(timestamp));
        entries.addFirst(time + "  " + message);
        while (entries.size() > MAX_ENTRIES) entries.removeLast();
        notifyListeners();
    }

    public static void clear() { entries.clear(); notifyListeners(); }
    public static int size() { return entries.size(); }

    public static String text() {
        return String.join("\n\n", entries);
    }

    /** The newest few entries. */
    public static String preview() {
        StringBuilder out = new StringBuilder();
        int count = 0;
        for (String entry : entries) {
            // count is compared before it increments, so entries 0 to 19 are appended and reaching
            // the 21st ends the loop.
            if (count++ == PREVIEW_ENTRIES) break;
            if (out.length() > 0) out.append("\n\n");
            out.append(entry);
        }
        return out.toString();
    }

    /** Returns the stored newest-first events as oldest-first for reading exchanges in order. */
    public static String chronologicalText() {
        StringBuilder out = new StringBuilder();
        Iterator<String> iterator = entries.descendingIterator();
        while (iterator.hasNext()) {
            if (out.length() > 0) out.append("\n\n");
            out.append(iterator.next());
        }
        return out.toString();
    }

    public static void listen(Runnable listener) { listeners.add(listener); }
    public static void remove(Runnable listener) { listeners.remove(listener); }

    private static void notifyListeners() {
        // Iterating over a copy lets a listener call listen or remove while it is being notified
        // without breaking the loop.
        for (Runnable listener : new LinkedHashSet<>(listeners)) listener.run();
    }
}
