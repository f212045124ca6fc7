/*
 * Holds the static catalogues that feed the pickers for adding services, characteristics and
 * descriptors: known UUIDs with readable names, property bits, permission presets, sample
 * payloads, and builders for ready-made services. Quick-service templates and named profiles wrap
 * Supplier lambdas, so each selection constructs new BleService and BleCharacteristic objects
 * instead of handing out one shared mutable instance. Every service and characteristic those
 * builders create is flagged with setPreset(true). The helpers ch, batteryService,
 * deviceInfoService and demoService are used by both the quick templates and the profiles, so
 * editing one helper changes both. nameFor maps a UUID back to its display name and falls back to
 * a short UUID form.
 */
package com.ixreno.debugger.ble;

import com.ixreno.debugger.ble.model.BleCharacteristic;
import com.ixreno.debugger.ble.model.BleDescriptor;
import com.ixreno.debugger.ble.model.BleService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * BLE 测试工具的"预设词典"集合 —— 供 UI 在新增 Service / Characteristic / Descriptor
 * 时提供下拉选择，同时为导入的模板打上 isPreset 标记。
 */
public final class PresetUuids {

    /**
     * The private constructor prevents instances, because the class exposes only static tables and
     * static helpers.
     */
    private PresetUuids() {
    }

    /**
     * 预设项：标准 UUID + 可读名称
     */
    public static final class UuidItem {
        /**
         * This is the full UUID string; nameFor compares it case-insensitively, so the letter case
         * stored here does not affect lookup.
         */
        public final String uuid;
        public final String name;

        public UuidItem(String uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }

        @Override
        public String toString() {
            // The picker label is the readable name followed by the shortened UUID that
            // BleUtil.shortUuid produces.
            return name + "  (" + BleUtil.shortUuid(uuid) + ")";
        }
    }

    /**
     * 预设特征属性位
     */
    public static final class PropertyOption {
        public final String name;
        /**
         * This holds one property bit from BleConstants; templates combine such bits with the |
         * operator, as the UART RX and demo characteristics do.
         */
        public final int bit;

        public PropertyOption(String name, int bit) {
            this.name = name;
            this.bit = bit;
        }
    }

    /**
     * 预设权限模板
     */
    public static final class PermTemplate {
        public final String name;
        /**
         * The whole bitmask is applied when the template is chosen; toString renders it through
         * BleUtil.permissionsText so the label shows which bits it carries.
         */
        public final int permissions;

        public PermTemplate(String name, int permissions) {
            this.name = name;
            this.permissions = permissions;
        }

        @Override
        public String toString() {
            return name + "  [" + BleUtil.permissionsText(permissions) + "]";
        }
    }

    /**
     * 预设测试数据（十六进制）
     */
    public static final class TestData {
        public final String name;
        /**
         * The array is stored exactly as passed, so every reader of this entry shares the same
         * instance.
         */
        public final byte[] data;

        public TestData(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            // The hex rendering of the bytes follows the name, so entries whose names match can
            // still be told apart by their payload.
            return name + "  [" + BleUtil.hex(data) + "]";
        }
    }

    /**
     * 可个性化的"服务模板"：选择后按预设携带一组带默认值的特征
     */
    public static final class ServiceTemplate {
        public final String name;
        /**
         * This is called each time the template is picked and returns a list of services. It is
         * null for CUSTOM_SERVICE, so callers must check for null before calling get().
         */
        public final Supplier<List<BleService>> builder;

        public ServiceTemplate(String name, Supplier<List<BleService>> builder) {
            this.name = name;
            this.builder = builder;
        }

        @Override
        public String toString() {
            // Only the name is shown, so rendering the label never runs the builder.
            return name;
        }
    }

    // ===== 标准服务 UUID =====

    public static final List<UuidItem> SERVICES = Arrays.asList(
            new UuidItem(BleConstants.UUID_GENERIC_ACCESS, "Generic Access"),
            new UuidItem(BleConstants.UUID_GENERIC_ATTRIBUTE, "Generic Attribute"),
            new UuidItem(BleConstants.UUID_IMMEDIATE_ALERT, "Immediate Alert"),
            new UuidItem(BleConstants.UUID_LINK_LOSS, "Link Loss"),
            new UuidItem(BleConstants.UUID_TX_POWER, "Tx Power"),
            new UuidItem(BleConstants.UUID_CURRENT_TIME, "Current Time Service"),
            new UuidItem(BleConstants.UUID_GLUCOSE, "Glucose"),
            new UuidItem(BleConstants.UUID_HEALTH_THERMOMETER, "Health Thermometer"),
            new UuidItem(BleConstants.UUID_DEVICE_INFORMATION, "Device Information"),
            new UuidItem(BleConstants.UUID_HEART_RATE, "Heart Rate"),
            new UuidItem(BleConstants.UUID_PHONE_ALERT_STATUS, "Phone Alert Status"),
            new UuidItem(BleConstants.UUID_BATTERY, "Battery Service"),
            new UuidItem(BleConstants.UUID_BLOOD_PRESSURE, "Blood Pressure"),
            new UuidItem(BleConstants.UUID_ALERT_NOTIFICATION, "Alert Notification"),
            new UuidItem(BleConstants.UUID_HUMAN_INTERFACE_DEV, "Human Interface Device (HID)"),
            new UuidItem(BleConstants.UUID_SCAN_PARAMETERS, "Scan Parameters"),
            new UuidItem(BleConstants.UUID_RUNNING_SPEED_CADENCE, "Running Speed and Cadence"),
            new UuidItem(BleConstants.UUID_CYCLING_SPEED_CADENCE, "Cycling Speed and Cadence"),
            new UuidItem(BleConstants.UUID_CYCLING_POWER, "Cycling Power"),
            new UuidItem(BleConstants.UUID_USER_DATA, "User Data"),
            new UuidItem(BleConstants.UUID_WEIGHT_SCALE, "Weight Scale"),
            new UuidItem(BleConstants.UUID_BOND_MANAGEMENT, "Bond Management"),
            new UuidItem(BleConstants.UUID_CONTINUOUS_GLUCOSE, "Continuous Glucose Monitoring"),
            new UuidItem(BleConstants.UUID_NUS_SERVICE, "Nordic UART (NUS)"),
            new UuidItem(BleUtil.expandShort(0xFFE0), "Custom 0xFFE0")
    );

    // ===== 标准特征 UUID =====

    public static final List<UuidItem> CHARACTERISTICS = Arrays.asList(
            new UuidItem(BleConstants.UUID_DEVICE_NAME, "Device Name"),
            new UuidItem(BleConstants.UUID_APPEARANCE, "Appearance"),
            new UuidItem(BleConstants.UUID_PERIPHERAL_PREF_CONN, "Peripheral Preferred Connection Parameters"),
            new UuidItem(BleConstants.UUID_SERVICE_CHANGED, "Service Changed"),
            new UuidItem(BleConstants.UUID_ALERT_LEVEL, "Alert Level"),
            new UuidItem(BleConstants.UUID_TX_POWER_LEVEL, "Tx Power Level"),
            new UuidItem(BleConstants.UUID_DATE_TIME, "Date Time"),
            new UuidItem(BleConstants.UUID_MANUFACTURER_NAME, "Manufacturer Name String"),
            new UuidItem(BleConstants.UUID_MODEL_NUMBER, "Model Number String"),
            new UuidItem(BleConstants.UUID_SERIAL_NUMBER, "Serial Number String"),
            new UuidItem(BleConstants.UUID_FIRMWARE_REVISION, "Firmware Revision String"),
            new UuidItem(BleConstants.UUID_HARDWARE_REVISION, "Hardware Revision String"),
            new UuidItem(BleConstants.UUID_SOFTWARE_REVISION, "Software Revision String"),
            new UuidItem(BleConstants.UUID_SYSTEM_ID, "System ID"),
            new UuidItem(BleConstants.UUID_PNP_ID, "PnP ID"),
            new UuidItem(BleConstants.UUID_BATTERY_LEVEL, "Battery Level"),
            new UuidItem(BleConstants.UUID_HEART_RATE_MEASURE, "Heart Rate Measurement"),
            new UuidItem(BleConstants.UUID_BODY_SENSOR_LOCATION, "Body Sensor Location"),
            new UuidItem(BleConstants.UUID_HEART_RATE_CTRL, "Heart Rate Control Point"),
            new UuidItem(BleConstants.UUID_TEMP_MEASUREMENT, "Temperature Measurement"),
            new UuidItem(BleConstants.UUID_TEMP_TYPE, "Temperature Type"),
            new UuidItem(BleConstants.UUID_BLOOD_PRESSURE_MEAS, "Blood Pressure Measurement"),
            new UuidItem(BleConstants.UUID_GLUCOSE_MEASUREMENT, "Glucose Measurement"),
            new UuidItem(BleConstants.UUID_NUS_RX, "Nordic UART RX (Write)"),
            new UuidItem(BleConstants.UUID_NUS_TX, "Nordic UART TX (Notify)")
    );

    // ===== 标准描述符 UUID =====

    public static final List<UuidItem> DESCRIPTORS = Arrays.asList(
            new UuidItem(BleConstants.UUID_CCCD, "Client Characteristic Config (CCCD 0x2902)"),
            new UuidItem(BleConstants.UUID_CHARACTERISTIC_USER_DESC, "Characteristic User Description (0x2901)"),
            new UuidItem(BleConstants.UUID_CHARACTERISTIC_EXTENDED_PROPS, "Characteristic Extended Properties (0x2900)"),
            new UuidItem(BleConstants.UUID_CHARACTERISTIC_PRESENTATION_FMT, "Server Characteristic Presentation Format (0x2904)"),
            new UuidItem(BleConstants.UUID_CHARACTERISTIC_AGGREGATE_FMT, "Characteristic Aggregate Format (0x2905)"),
            new UuidItem(BleConstants.UUID_VALID_RANGE, "Valid Range (0x2906)"),
            new UuidItem(BleConstants.UUID_EXTERNAL_REPORT_REFERENCE, "External Report Reference (0x2907)"),
            new UuidItem(BleConstants.UUID_REPORT_REFERENCE, "Report Reference (0x2908)"),
            new UuidItem(BleConstants.UUID_NUMBER_OF_DIGITALS, "Number of Digitals (0x2909)"),
            new UuidItem(BleConstants.UUID_ENVIRONMENTAL_SENSING_CONFIG, "ES Configuration (0x290B)"),
            new UuidItem(BleConstants.UUID_ENVIRONMENTAL_SENSING_MEAS, "ES Measurement (0x290C)"),
            new UuidItem(BleConstants.UUID_ENVIRONMENTAL_SENSING_TRIG, "ES Trigger Setting (0x290D)"),
            new UuidItem(BleConstants.UUID_TIME_TRIGGER_SETTING, "Time Trigger Setting (0x290E)")
    );

    // ===== 特征属性位 =====

    public static final List<PropertyOption> PROPERTY_OPTIONS = Arrays.asList(
            new PropertyOption("BROADCAST", BleConstants.PROPERTY_BROADCAST),
            new PropertyOption("READ", BleConstants.PROPERTY_READ),
            new PropertyOption("WRITE_NO_RESPONSE", BleConstants.PROPERTY_WRITE_NO_RESPONSE),
            new PropertyOption("WRITE", BleConstants.PROPERTY_WRITE),
            new PropertyOption("NOTIFY", BleConstants.PROPERTY_NOTIFY),
            new PropertyOption("INDICATE", BleConstants.PROPERTY_INDICATE),
            new PropertyOption("SIGNED_WRITE", BleConstants.PROPERTY_SIGNED_WRITE),
            new PropertyOption("EXTENDED_PROPS", BleConstants.PROPERTY_EXTENDED_PROPS)
    );

    // ===== 权限模板 =====

    public static final List<PermTemplate> PERMISSION_TEMPLATES = Arrays.asList(
            new PermTemplate("", 0x11),
            new PermTemplate("只读 (Read Only)", 0x01),
            new PermTemplate("只写 (Write Only)", 0x10),
            new PermTemplate("", 0x22),
            new PermTemplate("", 0x44),
            new PermTemplate("", 0x80),
            new PermTemplate("", 0x100),
            new PermTemplate("", 0x82),
            new PermTemplate("", 0x0600),
            new PermTemplate("", 0x0644)
    );

    // ===== 测试数据 =====

    public static final List<TestData> TEST_DATA = Arrays.asList(
            new TestData("空 (Empty)", new byte[0]),
            new TestData("", new byte[]{0x00}),
            new TestData("", new byte[]{(byte) 0xFF}),
            new TestData("", new byte[]{0x01}),
            new TestData("OFF (0x00)", new byte[]{0x00}),
            new TestData("", new byte[]{0x55}),
            new TestData("", new byte[]{0x00, 0x48}),
            new TestData("", new byte[]{}),
            new TestData("", new byte[]{0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07}),
            new TestData("", new byte[]{0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F}),
            new TestData("Hello", "Hello".getBytes())
    );

    // ===== 快速增加服务 =====

    public static final List<ServiceTemplate> QUICK_SERVICES = Arrays.asList(
            t("电池服务 (Battery)", () -> single(batteryService(85))),
            t("设备信息 (Device Information)", () -> single(deviceInfoService("Acme", "BLE-Debugger", "1.0.0"))),
            t("心率 (Heart Rate)", () -> {
                // The heart rate template has a notify measurement, a readable sensor location and
                // a writable control point, and all three values start empty.
                BleService s = new BleService(BleConstants.UUID_HEART_RATE, "Heart Rate");
                s.setPreset(true);
                s.getCharacteristics().add(ch(BleConstants.UUID_HEART_RATE_MEASURE, "HR Measurement",
                        BleConstants.PROPERTY_NOTIFY, BleConstants.PERMISSION_READ, new byte[]{}));
                s.getCharacteristics().add(ch(BleConstants.UUID_BODY_SENSOR_LOCATION, "Body Sensor Location",
                        BleConstants.PROPERTY_READ, BleConstants.PERMISSION_READ, new byte[]{}));
                s.getCharacteristics().add(ch(BleConstants.UUID_HEART_RATE_CTRL, "HR Control Point",
                        BleConstants.PROPERTY_WRITE, BleConstants.PERMISSION_WRITE, new byte[]{}));
                // single wraps the service in a growable list, which matches the list type the
                // profile builders return.
                return single(s);
            }),
            t("体温计 (Health Thermometer)", () -> {
                // The temperature measurement uses INDICATE rather than NOTIFY, while the
                // temperature type is read only.
                BleService s = new BleService(BleConstants.UUID_HEALTH_THERMOMETER, "Health Thermometer");
                s.setPreset(true);
                s.getCharacteristics().add(ch(BleConstants.UUID_TEMP_MEASUREMENT, "Temperature Measurement",
                        BleConstants.PROPERTY_INDICATE, BleConstants.PERMISSION_READ, new byte[]{}));
                s.getCharacteristics().add(ch(BleConstants.UUID_TEMP_TYPE, "Temperature Type",
                        BleConstants.PROPERTY_READ, BleConstants.PERMISSION_READ, new byte[]{}));
                return single(s);
            }),
            t("Nordic UART (NUS)", () -> {
                // The UART service has one characteristic that clients write to and one that
                // notifies them.
                BleService s = new BleService(BleConstants.UUID_NUS_SERVICE, "Nordic UART");
                s.setPreset(true);
                // RX sets both WRITE_NO_RESPONSE and WRITE so a client may use either write type,
                // and its permission allows writing only.
                s.getCharacteristics().add(ch(BleConstants.UUID_NUS_RX, "UART RX",
                        BleConstants.PROPERTY_WRITE_NO_RESPONSE | BleConstants.PROPERTY_WRITE,
                        BleConstants.PERMISSION_WRITE, new byte[0]));
                // TX has only the NOTIFY property, so data flows to the client through
                // notifications instead of reads.
                s.getCharacteristics().add(ch(BleConstants.UUID_NUS_TX, "UART TX",
                        BleConstants.PROPERTY_NOTIFY, BleConstants.PERMISSION_READ, new byte[0]));
                return single(s);
            }),
            t("全属性特征 (调试用)", () -> single(demoService()))
    );

    /**
     * This entry marks building a service by hand. Its builder is null, so unlike the
     * QUICK_SERVICES entries it must not be passed to get().
     */
    public static final ServiceTemplate CUSTOM_SERVICE = new ServiceTemplate("自定义服务…", null);

    /**
     * This short factory keeps the QUICK_SERVICES table compact.
     */
    private static ServiceTemplate t(String name, Supplier<List<BleService>> builder) {
        return new ServiceTemplate(name, builder);
    }

    /**
     * The result is an ArrayList rather than a fixed-size list, so callers can add more services
     * to it.
     */
    private static List<BleService> single(BleService s) {
        List<BleService> list = new ArrayList<>();
        list.add(s);
        return list;
    }

    // ===== 预置 Profile（一次性导入多个服务） =====

    private static final Map<String, Supplier<List<BleService>>> PROFILE_BUILDERS;

    static {
        // A LinkedHashMap keeps insertion order, so profileNames lists profiles in the order they
        // are put below.
        Map<String, Supplier<List<BleService>>> profiles = new LinkedHashMap<>();

        // This profile imports three services at once: heart rate, battery and device information.
        // Its heart rate service is built separately from the quick template, although the content
        // is the same.
        profiles.put("心率监测 (HeartRate)", () -> {
            List<BleService> list = new ArrayList<>();
            BleService hr = new BleService(BleConstants.UUID_HEART_RATE, "Heart Rate");
            hr.setPreset(true);
            hr.getCharacteristics().add(ch(BleConstants.UUID_HEART_RATE_MEASURE, "HR Measurement",
                    BleConstants.PROPERTY_NOTIFY, BleConstants.PERMISSION_READ, new byte[]{}));
            hr.getCharacteristics().add(ch(BleConstants.UUID_BODY_SENSOR_LOCATION, "Body Sensor Location",
                    BleConstants.PROPERTY_READ, BleConstants.PERMISSION_READ, new byte[]{}));
            hr.getCharacteristics().add(ch(BleConstants.UUID_HEART_RATE_CTRL, "HR Control Point",
                    BleConstants.PROPERTY_WRITE, BleConstants.PERMISSION_WRITE, new byte[]{}));
            list.add(hr);
            // The battery level 85 ends up as the single value byte of the Battery Level
            // characteristic.
            list.add(batteryService(85));
            // The model string here differs from the one used by the device information quick
            // template and profile.
            list.add(deviceInfoService("Acme", "HR-Monitor", "1.0"));
            return list;
        });

        // A fresh list is built on every call, so callers may add to the returned list without
        // affecting later builds.
        profiles.put("电池 (Battery)", () -> {
            List<BleService> list = new ArrayList<>();
            list.add(batteryService(85));
            return list;
        });

        profiles.put("设备信息 (DeviceInfo)", () -> {
            List<BleService> list = new ArrayList<>();
            list.add(deviceInfoService("Acme", "BLE-Debugger", "1.0.0"));
            return list;
        });

        // This builds the same UART service as the quick template, but the code is written twice,
        // so an edit to one leaves the other unchanged.
        profiles.put("Nordic UART (NUS)", () -> {
            List<BleService> list = new ArrayList<>();
            BleService uart = new BleService(BleConstants.UUID_NUS_SERVICE, "Nordic UART");
            uart.setPreset(true);
            uart.getCharacteristics().add(ch(BleConstants.UUID_NUS_RX, "UART RX",
                    BleConstants.PROPERTY_WRITE_NO_RESPONSE | BleConstants.PROPERTY_WRITE,
                    BleConstants.PERMISSION_WRITE, new byte[0]));
            uart.getCharacteristics().add(ch(BleConstants.UUID_NUS_TX, "UART TX",
                    BleConstants.PROPERTY_NOTIFY, BleConstants.PERMISSION_READ, new byte[0]));
            list.add(uart);
            return list;
        });

        // It uses the same UUIDs as the plain thermometer template, but both characteristics carry
        // PERMISSION_READ_ENCRYPTED_MITM instead of plain PERMISSION_READ.
        profiles.put("医疗安全 (MedicalSecure)", () -> {
            List<BleService> list = new ArrayList<>();
            BleService therm = new BleService(BleConstants.UUID_HEALTH_THERMOMETER, "Health Thermometer (Secure)");
            therm.setPreset(true);
            therm.getCharacteristics().add(ch(BleConstants.UUID_TEMP_MEASUREMENT, "Temperature Measurement",
                    BleConstants.PROPERTY_INDICATE, BleConstants.PERMISSION_READ_ENCRYPTED_MITM, new byte[]{}));
            therm.getCharacteristics().add(ch(BleConstants.UUID_TEMP_TYPE, "Temperature Type",
                    BleConstants.PROPERTY_READ, BleConstants.PERMISSION_READ_ENCRYPTED_MITM, new byte[]{}));
            list.add(therm);
            return list;
        });

        // The demo profile and the demo quick template both call demoService, so they always stay
        // identical.
        profiles.put("全属性调试 (Demo)", () -> single(demoService()));

        // The field is assigned once, after every put has run, and nothing else in this class
        // writes to the map.
        PROFILE_BUILDERS = profiles;
    }

    /**
     * 返回所有可用的 Profile 名称
     */
    public static List<String> profileNames() {
        // The keys are copied into a new list, so callers can modify the result without touching
        // the registry; order follows insertion.
        List<String> names = new ArrayList<>();
        for (String name : PROFILE_BUILDERS.keySet()) {
            names.add(name);
        }
        return names;
    }

    /**
     * 构建指定 Profile 对应的服务列表
     */
    public static List<BleService> buildProfile(String profileName) {
        // An unknown name, including null, finds no builder and yields an empty list instead of an
        // exception.
        Supplier<List<BleService>> builder = PROFILE_BUILDERS.get(profileName);
        if (builder == null) {
            return new ArrayList<>();
        }
        // Each call runs the supplier again, so repeated imports of the same profile produce
        // independent service objects.
        return builder.get();
    }

    /**
     * 返回可添加的描述符列表（排除 CCCD）
     */
    public static List<UuidItem> addableDescriptors() {
        // A new list is built from DESCRIPTORS, keeping their order and dropping any entry whose
        // UUID equals UUID_CCCD, ignoring case.
        List<UuidItem> list = new ArrayList<>();
        for (UuidItem item : DESCRIPTORS) {
            if (!item.uuid.equalsIgnoreCase(BleConstants.UUID_CCCD)) {
                list.add(item);
            }
        }
        return list;
    }

    public static String nameFor(String uuid, List<UuidItem> items) {
        // A null uuid returns at once, so BleUtil.shortUuid is never called with null.
        if (uuid == null) {
            return "";
        }
        // The first case-insensitive match wins; for example, a lower-case Battery Level UUID
        // looked up in CHARACTERISTICS still resolves to "Battery Level".
        for (UuidItem item : items) {
            if (item.uuid.equalsIgnoreCase(uuid)) {
                return item.name;
            }
        }
        // When nothing matches, the shortened UUID is returned instead of an empty name.
        return BleUtil.shortUuid(uuid);
    }

    // ===== 模板构造辅助 =====

    private static BleCharacteristic ch(String uuid, String name, int properties, int permissions, byte[] value) {
        // Every template characteristic passes through here, which is what marks it as preset. The
        // constructor takes the name last, after the value.
        BleCharacteristic c = new BleCharacteristic(uuid, properties, permissions, value, name);
        c.setPreset(true);
        return c;
    }

    private static BleService demoService() {
        // The demo service, its two characteristics and its custom descriptor all use 128-bit
        // UUIDs that differ only in the first group.
        BleService s = new BleService("9F6B0001-3C2A-4E1D-8B5F-1A2B3C4D5E6F", "Demo Service");
        s.setPreset(true);
        // One characteristic enables read, both write types, notify and indicate, so each of these
        // operations can be tried against a single target.
        BleCharacteristic c = ch("9F6B0002-3C2A-4E1D-8B5F-1A2B3C4D5E6F", "All-Property Char",
                BleConstants.PROPERTY_READ | BleConstants.PROPERTY_WRITE_NO_RESPONSE | BleConstants.PROPERTY_WRITE
                        | BleConstants.PROPERTY_NOTIFY | BleConstants.PROPERTY_INDICATE,
                BleConstants.PERMISSION_READ | BleConstants.PERMISSION_WRITE,
                new byte[]{});
        // The user description text is encoded explicitly as UTF-8 bytes.
        c.getDescriptors().add(new BleDescriptor(BleConstants.UUID_CHARACTERISTIC_USER_DESC,
                BleConstants.PERMISSION_READ, "Demo uint32 value".getBytes(StandardCharsets.UTF_8),
                "Characteristic User Description"));
        c.getDescriptors().add(new BleDescriptor(BleConstants.UUID_CHARACTERISTIC_PRESENTATION_FMT,
                BleConstants.PERMISSION_READ, new byte[]{}, "Characteristic Presentation Format"));
        c.getDescriptors().add(new BleDescriptor(BleConstants.UUID_VALID_RANGE,
                BleConstants.PERMISSION_READ, BleUtil.parseHex(""), "Valid Range"));
        // This custom descriptor is both readable and writable, unlike the standard descriptors
        // above it, which are read only.
        c.getDescriptors().add(new BleDescriptor("9F6B0003-3C2A-4E1D-8B5F-1A2B3C4D5E6F",
                BleConstants.PERMISSION_READ | BleConstants.PERMISSION_WRITE,
                "Demo".getBytes(StandardCharsets.UTF_8), "Custom Demo Descriptor"));
        s.getCharacteristics().add(c);
        // The second characteristic has only write properties and write permission, giving a
        // target for trying a read on a characteristic that does not allow it.
        BleCharacteristic wo = ch("9F6B0004-3C2A-4E1D-8B5F-1A2B3C4D5E6F", "Write Only · 不支持读取",
                BleConstants.PROPERTY_WRITE_NO_RESPONSE | BleConstants.PROPERTY_WRITE,
                BleConstants.PERMISSION_WRITE, new byte[]{});
        s.getCharacteristics().add(wo);
        return s;
    }

    /**
     * level is narrowed to one byte. Values above 127 become negative Java bytes with the same
     * bits; for example, 200 is stored as -56.
     */
    private static BleService batteryService(int level) {
        BleService s = new BleService(BleConstants.UUID_BATTERY, "Battery Service");
        s.setPreset(true);
        s.getCharacteristics().add(ch(BleConstants.UUID_BATTERY_LEVEL, "Battery Level",
                BleConstants.PROPERTY_READ | BleConstants.PROPERTY_NOTIFY, BleConstants.PERMISSION_READ,
                new byte[]{(byte) level}));
        return s;
    }

    /**
     * The three strings are encoded with getBytes() in the platform default charset, whereas
     * demoService names UTF-8 explicitly.
     */
    private static BleService deviceInfoService(String manu, String model, String fw) {
        BleService s = new BleService(BleConstants.UUID_DEVICE_INFORMATION, "Device Information");
        s.setPreset(true);
        s.getCharacteristics().add(ch(BleConstants.UUID_MANUFACTURER_NAME, "Manufacturer Name",
                BleConstants.PROPERTY_READ, BleConstants.PERMISSION_READ, manu.getBytes()));
        s.getCharacteristics().add(ch(BleConstants.UUID_MODEL_NUMBER, "Model Number",
                BleConstants.PROPERTY_READ, BleConstants.PERMISSION_READ, model.getBytes()));
        s.getCharacteristics().add(ch(BleConstants.UUID_FIRMWARE_REVISION, "Firmware Revision",
                BleConstants.PROPERTY_READ, BleConstants.PERMISSION_READ, fw.getBytes()));
        // The hardware revision is fixed here rather than taken as a parameter like the other
        // strings.
        s.getCharacteristics().add(ch(BleConstants.UUID_HARDWARE_REVISION, "Hardware Revision",
                BleConstants.PROPERTY_READ, BleConstants.PERMISSION_READ, "1.0".getBytes()));
        return s;
    }
}
