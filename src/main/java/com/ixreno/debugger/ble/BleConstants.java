/*
 * Gathers the bit masks used to read and describe characteristic properties and permissions, plus
 * UUID strings for common services, characteristics and descriptors. Most UUIDs are built during
 * class initialization by passing a 16-bit SIG number through BleUtil.expandShort. That works here
 * because BleUtil's format string is a compile-time constant. The UART-style UUIDs are literal
 * 128-bit strings. The CCCD byte arrays hold the little-endian values a client writes to switch
 * notification or indication on or off.
 */
package com.ixreno.debugger.ble;

/**
 * 蓝牙 SIG 标准 UUID 及属性/权限位掩码常量。
 *
 * <p>BLE UUID 基本格式为 {@code 0000XXXX-0000-1000-8000-00805F9B34FB}，其中可以把
 * 16 位短 UUID 直接带入该基础格式。</p>
 */
public final class BleConstants {

    /**
     * Private constructor: the class only carries constants and is never instantiated.
     */
    private BleConstants() {
    }

    // -------- GATT 属性位掩码（用于 BluetoothGattCharacteristic.getProperties()）--------
    public static final int PROPERTY_BROADCAST = 0x01;
    /**
     * Each property is a separate single bit, so capabilities combine with | and are tested with
     * &; BleUtil.propertiesText names them in this bit order.
     */
    public static final int PROPERTY_READ = 0x02;
    public static final int PROPERTY_WRITE_NO_RESPONSE = 0x04;
    public static final int PROPERTY_WRITE = 0x08;
    public static final int PROPERTY_NOTIFY = 0x10;
    public static final int PROPERTY_INDICATE = 0x20;
    public static final int PROPERTY_SIGNED_WRITE = 0x40;
    public static final int PROPERTY_EXTENDED_PROPS = 0x80;

    /** 所有属性位的合集。 */
    public static final int PROPERTY_ALL = PROPERTY_BROADCAST | PROPERTY_READ
            | PROPERTY_WRITE_NO_RESPONSE | PROPERTY_WRITE | PROPERTY_NOTIFY
            | PROPERTY_INDICATE | PROPERTY_SIGNED_WRITE | PROPERTY_EXTENDED_PROPS;

    // -------- GATT 权限位掩码（用于 BluetoothGattCharacteristic.getPermissions()）--------
    public static final int PERMISSION_READ = 0x01;
    /**
     * Permission bits skip 0x08, so read flags sit in the low nibble and write flags start at
     * 0x10; e.g. PERMISSION_READ | PERMISSION_WRITE equals 0x11.
     */
    public static final int PERMISSION_READ_ENCRYPTED = 0x02;
    public static final int PERMISSION_READ_ENCRYPTED_MITM = 0x04;
    public static final int PERMISSION_WRITE = 0x10;
    public static final int PERMISSION_WRITE_ENCRYPTED = 0x20;
    public static final int PERMISSION_WRITE_ENCRYPTED_MITM = 0x40;
    public static final int PERMISSION_WRITE_SIGNED = 0x80;
    public static final int PERMISSION_WRITE_SIGNED_MITM = 0x100;

    // 授权读/写权限位
    public static final int PERMISSION_READ_AUTHORIZATION = 0x200;
    /**
     * Authorization bits sit above the signed-write bits; BleUtil.permissionsText reports them as
     * READ_AUTH and WRITE_AUTH.
     */
    public static final int PERMISSION_WRITE_AUTHORIZATION = 0x400;

    // -------- UUID --------

    /**
     * UART 透传 / NUS（Nordic UART Service）UUID。Nordic 自定义，不是蓝牙 SIG
     * 标准。RX 用于接收写入，TX 用于向外发送。
     */
    public static final String UUID_NUS_SERVICE = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E";
    /**
     * These three share one 128-bit base and differ only in the first group. They are written in
     * uppercase, while strings from expandShort keep the base part lowercase, so comparing the two
     * styles as raw text depends on letter case; parsing them with java.util.UUID does not.
     */
    public static final String UUID_NUS_RX = "6E400002-B5A3-F393-E0A9-E50E24DCCA9E";
    public static final String UUID_NUS_TX = "6E400003-B5A3-F393-E0A9-E50E24DCCA9E";

    /**
     * Client Characteristic Configuration Descriptor（CCCD），用于启用 notification/indication。
     */
    public static final String UUID_CCCD = BleUtil.expandShort(0x2902);
    /**
     * CCCD values are 16-bit little-endian words. The first byte carries the flags, 0x01 for
     * notification and 0x02 for indication, and the second byte stays zero. CccdValues.describe
     * relies on that layout.
     */
    public static final byte[] CCCD_DISABLED = {0x00, 0x00};
    public static final byte[] CCCD_NOTIFY = {0x01, 0x00};
    public static final byte[] CCCD_INDICATE = {0x02, 0x00};

    // -------- 标准 GATT 服务 --------
    public static final String UUID_GENERIC_ACCESS = BleUtil.expandShort(0x1800);
    /**
     * Each expandShort call puts the 16-bit number into the base format, e.g. 0x1801 gives
     * 00001801-0000-1000-8000-00805f9b34fb.
     */
    public static final String UUID_GENERIC_ATTRIBUTE = BleUtil.expandShort(0x1801);
    public static final String UUID_IMMEDIATE_ALERT = BleUtil.expandShort(0x1802);
    public static final String UUID_LINK_LOSS = BleUtil.expandShort(0x1803);
    public static final String UUID_TX_POWER = BleUtil.expandShort(0x1804);
    public static final String UUID_CURRENT_TIME = BleUtil.expandShort(0x1805);
    public static final String UUID_REFERENCE_TIME_UPDATE = BleUtil.expandShort(0x1806);
    public static final String UUID_NEXT_DST_CHANGE = BleUtil.expandShort(0x1807);
    public static final String UUID_GLUCOSE = BleUtil.expandShort(0x1808);
    public static final String UUID_HEALTH_THERMOMETER = BleUtil.expandShort(0x1809);
    /**
     * Hex letters in the short part come out uppercase, e.g. 0x180A gives
     * 0000180A-0000-1000-8000-00805f9b34fb.
     */
    public static final String UUID_DEVICE_INFORMATION = BleUtil.expandShort(0x180A);
    public static final String UUID_HEART_RATE = BleUtil.expandShort(0x180D);
    public static final String UUID_PHONE_ALERT_STATUS = BleUtil.expandShort(0x180E);
    public static final String UUID_BATTERY = BleUtil.expandShort(0x180F);
    public static final String UUID_BLOOD_PRESSURE = BleUtil.expandShort(0x1810);
    public static final String UUID_ALERT_NOTIFICATION = BleUtil.expandShort(0x1811);
    public static final String UUID_HUMAN_INTERFACE_DEV = BleUtil.expandShort(0x1812);
    public static final String UUID_SCAN_PARAMETERS = BleUtil.expandShort(0x1813);
    public static final String UUID_RUNNING_SPEED_CADENCE = BleUtil.expandShort(0x1814);
    /**
     * Service numbers here are not contiguous; values such as 0x1815 and 0x1817 have no constant.
     */
    public static final String UUID_CYCLING_SPEED_CADENCE = BleUtil.expandShort(0x1816);
    public static final String UUID_CYCLING_POWER = BleUtil.expandShort(0x1818);
    public static final String UUID_USER_DATA = BleUtil.expandShort(0x181C);
    public static final String UUID_WEIGHT_SCALE = BleUtil.expandShort(0x181D);
    public static final String UUID_BOND_MANAGEMENT = BleUtil.expandShort(0x181E);
    public static final String UUID_CONTINUOUS_GLUCOSE = BleUtil.expandShort(0x181F);

    // -------- Generic Access 特征 --------
    public static final String UUID_DEVICE_NAME = BleUtil.expandShort(0x2A00);
    /**
     * Characteristics use the same base format as services and descriptors, so a UUID string alone
     * does not say which kind it names; only the section it is declared in does.
     */
    public static final String UUID_APPEARANCE = BleUtil.expandShort(0x2A01);
    public static final String UUID_PERIPHERAL_PRIVACY = BleUtil.expandShort(0x2A02);
    public static final String UUID_RECONNECTION_ADDRESS = BleUtil.expandShort(0x2A03);
    public static final String UUID_PERIPHERAL_PREF_CONN = BleUtil.expandShort(0x2A04);

    // -------- Generic Attribute 特征 --------
    public static final String UUID_SERVICE_CHANGED = BleUtil.expandShort(0x2A05);

    // -------- Immediate Alert --------
    public static final String UUID_ALERT_LEVEL = BleUtil.expandShort(0x2A06);

    // -------- Tx Power 服务 --------
    public static final String UUID_TX_POWER_LEVEL = BleUtil.expandShort(0x2A07);

    // -------- Current Time 服务 --------
    public static final String UUID_DATE_TIME = BleUtil.expandShort(0x2A08);
    public static final String UUID_DAY_OF_WEEK = BleUtil.expandShort(0x2A09);
    /**
     * Entries within a section are not sorted by number, e.g. 0x2A0C comes before 0x2A0A, so look
     * constants up by name rather than by order.
     */
    public static final String UUID_EXACT_TIME_256 = BleUtil.expandShort(0x2A0C);
    public static final String UUID_DAY_DATE_TIME = BleUtil.expandShort(0x2A0A);

    // -------- Device Information 特征 --------
    public static final String UUID_FIRMWARE_REVISION = BleUtil.expandShort(0x2A26);
    public static final String UUID_HARDWARE_REVISION = BleUtil.expandShort(0x2A27);
    public static final String UUID_SOFTWARE_REVISION = BleUtil.expandShort(0x2A28);
    public static final String UUID_SYSTEM_ID = BleUtil.expandShort(0x2A23);
    public static final String UUID_MANUFACTURER_NAME = BleUtil.expandShort(0x2A29);
    public static final String UUID_PNP_ID = BleUtil.expandShort(0x2A50);
    public static final String UUID_MODEL_NUMBER = BleUtil.expandShort(0x2A24);
    public static final String UUID_SERIAL_NUMBER = BleUtil.expandShort(0x2A25);

    // -------- Battery --------
    public static final String UUID_BATTERY_LEVEL = BleUtil.expandShort(0x2A19);

    // -------- Heart Rate --------
    public static final String UUID_HEART_RATE_MEASURE = BleUtil.expandShort(0x2A37);
    public static final String UUID_BODY_SENSOR_LOCATION = BleUtil.expandShort(0x2A38);
    public static final String UUID_HEART_RATE_CTRL = BleUtil.expandShort(0x2A39);

    // -------- Health Thermometer --------
    public static final String UUID_TEMP_MEASUREMENT = BleUtil.expandShort(0x2A1C);
    public static final String UUID_TEMP_TYPE = BleUtil.expandShort(0x2A1D);
    public static final String UUID_BLOOD_PRESSURE_MEAS = BleUtil.expandShort(0x2A35);

    // -------- Glucose --------
    public static final String UUID_GLUCOSE_MEASUREMENT = BleUtil.expandShort(0x2A18);

    // -------- 描述符常用 --------
    /**
     * Characteristic Extended Properties Descriptor（0x2900）：2 字节位描述符。
     * Bit 0 = Reliable Write，Bit 1 = Writable Auxiliaries。
     */
    public static final String UUID_CHARACTERISTIC_EXTENDED_PROPS = BleUtil.expandShort(0x2900);
    /**
     * Descriptor numbers 0x2900 to 0x290E follow; 0x2902, the CCCD, is declared separately above
     * as UUID_CCCD.
     */
    public static final String UUID_CHARACTERISTIC_USER_DESC = BleUtil.expandShort(0x2901);
    public static final String UUID_CHARACTERISTIC_PRESENTATION_FMT = BleUtil.expandShort(0x2904);
    public static final String UUID_CHARACTERISTIC_AGGREGATE_FMT = BleUtil.expandShort(0x2905);
    /** Valid Range Descriptor（0x2906）：一对（下限, 上限）数值，用于宣告特征值的有效区间。 */
    public static final String UUID_VALID_RANGE = BleUtil.expandShort(0x2906);
    /** External Report Reference Descriptor（0x2907）：与特征值关联的外部报告（HID）。 */
    public static final String UUID_EXTERNAL_REPORT_REFERENCE = BleUtil.expandShort(0x2907);
    /** HID Report Reference Descriptor（0x2908）：关联 Report ID 与报告类型（Input/Output/Feature）。 */
    public static final String UUID_REPORT_REFERENCE = BleUtil.expandShort(0x2908);
    /** Number of Digitals Descriptor（0x2909）：Digital 特征支持的引脚数。 */
    public static final String UUID_NUMBER_OF_DIGITALS = BleUtil.expandShort(0x2909);
    /**
     * Like the rest, these are only strings; nothing in this class attaches them to a
     * characteristic or gives them a value.
     */
    public static final String UUID_VALUE_TRIGGER_SETTING = BleUtil.expandShort(0x290A);

    // -------- Environmental Sensing 描述符 --------
    public static final String UUID_ENVIRONMENTAL_SENSING_CONFIG = BleUtil.expandShort(0x290B);
    public static final String UUID_ENVIRONMENTAL_SENSING_MEAS = BleUtil.expandShort(0x290C);
    public static final String UUID_ENVIRONMENTAL_SENSING_TRIG = BleUtil.expandShort(0x290D);
    public static final String UUID_TIME_TRIGGER_SETTING = BleUtil.expandShort(0x290E);
}
