/*
 * Holds one RSSI reading together with the time it was taken, and cannot be changed after
 * construction. The constructor rejects readings outside the valid dBm range, and callers pass the
 * current time to ask whether the reading is recent or to build a label that shows its age.
 */
package com.ixreno.debugger.ble;

/**
 * 一次 RSSI 采样 = (读到的 dBm 值, 测量时间戳)，不可变。
 */
public final class RssiSample {

    public final int dbm;
    private final long measuredAtMillis;

    public RssiSample(int dbm, long measuredAtMillis) {
        if (!isValid(dbm)) {
            throw new IllegalArgumentException("Invalid RSSI: " + dbm);
        }
        this.dbm = dbm;
        this.measuredAtMillis = measuredAtMillis;
    }

    /**
     * 距离 now 6 秒内算"刚读过"
     */
    public boolean isRecent(long now) {
        return ageMillis(now) < 6000L;
    }

    /**
     * 展示文本。距采样少于 1 秒显示"刚刚"
     */
    public String describe(long now) {
        long ageSec = ageMillis(now) / 1000;
        String ageText = ageSec == 0 ? "刚刚" : ageSec + " 秒前";
        return dbm + " dBm · " + ageText;
    }

    private long ageMillis(long now) {
        // Negative ages are clamped to zero, so a timestamp later than now counts as just
        // measured.
        return Math.max(0L, now - measuredAtMillis);
    }

    /**
     * 有效范围为 -127 ~ 20 dBm
     */
    public static boolean isValid(int dbm) {
        return dbm >= -127 && dbm <= 20;
    }
}
