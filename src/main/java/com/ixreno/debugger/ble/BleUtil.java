/*
 * Converts between the forms a BLE debugging screen needs. It turns 16-bit numbers into full UUID
 * strings and back into short labels, and byte arrays into spaced hex and printable text. It also
 * parses free-form hex input into bytes and turns property or permission masks into word lists.
 * The methods keep no state and share only BASE_UUID and the masks in BleConstants.
 */
package com.ixreno.debugger.ble;

import java.util.Locale;

/**
 * 纯工具：UUID 格式化、十六进制编解码、属性名映射。所有方法均为静态方法且无
 * 副作用。
 */
public final class BleUtil {

    /** BLE 基础 UUID 格式，可把 16 位短 UUID 代入中间 4 个字符位。 */
    public static final String BASE_UUID = "0000%04X-0000-1000-8000-00805f9b34fb";

    private BleUtil() {
    }

    /** 将 16 位短 UUID 展开为标准 128 位 UUID 字符串。 */
    public static String expandShort(int uuid16) {
        // Masks to 16 bits, so 0x12902 expands like 0x2902 and negative input cannot widen the
        // field.
        return String.format(Locale.US, BASE_UUID, uuid16 & 0xFFFF);
    }

    /** 判断该 UUID 是否落在蓝牙基础 UUID 空间内（16 位 SIG UUID 扩展而来）。 */
    public static boolean isBaseUuid(String uuid) {
        if (uuid == null) return false;
        String u = uuid.toLowerCase(Locale.US);
        // Only the shared suffix is checked, not the leading 0000, so any UUID on this base
        // passes, including a 32-bit form; case is ignored.
        return u.endsWith("-0000-1000-8000-00805f9b34fb");
    }

    /** 短展示格式：有标准基础 UUID 时展示 0xXXXX，否则转为大写展示。 */
    public static String shortUuid(String uuid) {
        if (uuid == null) return "";
        if (isBaseUuid(uuid)) {
            // Characters 4..7 hold the 16-bit part, e.g. 0000180f-0000-1000-8000-00805f9b34fb
            // becomes 0x180F.
            return "0x" + uuid.substring(4, 8).toUpperCase(Locale.US);
        }
        return uuid.toUpperCase(Locale.US);
    }

    /** 以空格分隔的十六进制字符串，例如 “FF 00 AB”。空字节数组返回 ""。 */
    public static String hex(byte[] data) {
        if (data == null || data.length == 0) return "";
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) sb.append(' ');
            // & 0xFF stops negative bytes from sign-extending, so (byte) 0xAB prints as AB, not
            // FFFFFFAB.
            sb.append(String.format(Locale.US, "%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * 解析十六进制输入：接受 “FF00AB”、“FF 00 AB”、“FF,00,AB”、“0xFF 0x00”
     * 及混合形式。返回的字节数组仅在输入合规时有效，否则返回长度 0。
     */
    public static byte[] parseHex(String input) {
        if (input == null) return new byte[0];
        // Strips every 0x in any case, plus whitespace, colons, commas and semicolons; so "0x1
        // 0x2" collapses to "12" and parses as the single byte 0x12.
        String clean = input.replaceAll("(?i)0x", "").replaceAll("[\\s:,;]", "");
        if (clean.isEmpty()) return new byte[0];
        // Odd digit counts get a leading zero, e.g. ABC becomes 0ABC and yields {0x0A, 0xBC}.
        if ((clean.length() % 2) != 0) clean = "0" + clean;
        byte[] out = new byte[clean.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(clean.charAt(i * 2), 16);
            int lo = Character.digit(clean.charAt(i * 2 + 1), 16);
            // One non-hex character empties the whole result, so the return value alone cannot
            // tell bad input from empty input.
            if (hi < 0 || lo < 0) return new byte[0];
            out[i] = (byte) ((hi << 4) + lo);
        }
        return out;
    }

    /** ASCII 视图：可打印字符原样输出，其余显示为 ‘.’。 */
    public static String ascii(byte[] data) {
        if (data == null) return "";
        StringBuilder sb = new StringBuilder(data.length);
        for (byte b : data) {
            int v = b & 0xFF;
            // Only 0x20..0x7E count as printable; control bytes and all bytes from 0x7F upward
            // become '.'.
            sb.append((v >= 0x20 && v < 0x7F) ? (char) v : '.');
        }
        return sb.toString();
    }

    /** 将属性位掩码转换为空格分隔的属性名串。 */
    public static String propertiesText(int props) {
        StringBuilder sb = new StringBuilder();
        if ((props & BleConstants.PROPERTY_BROADCAST) != 0) sb.append("BROADCAST ");
        if ((props & BleConstants.PROPERTY_READ) != 0) sb.append("READ ");
        if ((props & BleConstants.PROPERTY_WRITE_NO_RESPONSE) != 0) sb.append("WRITE_NR ");
        if ((props & BleConstants.PROPERTY_WRITE) != 0) sb.append("WRITE ");
        if ((props & BleConstants.PROPERTY_NOTIFY) != 0) sb.append("NOTIFY ");
        if ((props & BleConstants.PROPERTY_INDICATE) != 0) sb.append("INDICATE ");
        if ((props & BleConstants.PROPERTY_SIGNED_WRITE) != 0) sb.append("SIGNED ");
        if ((props & BleConstants.PROPERTY_EXTENDED_PROPS) != 0) sb.append("EXT ");
        // Each name carries a trailing space that trim removes; e.g. 0x12 gives "READ NOTIFY" and
        // 0 gives "NONE".
        String s = sb.toString().trim();
        return s.isEmpty() ? "NONE" : s;
    }

    /** 将权限位掩码转换为空格分隔的权限名串。 */
    public static String permissionsText(int perms) {
        StringBuilder sb = new StringBuilder();
        if ((perms & BleConstants.PERMISSION_READ) != 0) sb.append("READ ");
        if ((perms & BleConstants.PERMISSION_READ_ENCRYPTED) != 0) sb.append("READ_ENC ");
        if ((perms & BleConstants.PERMISSION_READ_ENCRYPTED_MITM) != 0) sb.append("READ_ENC_MITM ");
        if ((perms & BleConstants.PERMISSION_WRITE) != 0) sb.append("WRITE ");
        if ((perms & BleConstants.PERMISSION_WRITE_ENCRYPTED) != 0) sb.append("WRITE_ENC ");
        if ((perms & BleConstants.PERMISSION_WRITE_ENCRYPTED_MITM) != 0) sb.append("WRITE_ENC_MITM ");
        if ((perms & BleConstants.PERMISSION_WRITE_SIGNED) != 0) sb.append("WRITE_SIGNED ");
        if ((perms & BleConstants.PERMISSION_WRITE_SIGNED_MITM) != 0) sb.append("WRITE_SIGNED_MITM ");
        if ((perms & BleConstants.PERMISSION_READ_AUTHORIZATION) != 0) sb.append("READ_AUTH ");
        if ((perms & BleConstants.PERMISSION_WRITE_AUTHORIZATION) != 0) sb.append("WRITE_AUTH ");
        String s = sb.toString().trim();
        // Bits not named above are ignored, so a mask with none of the known bits gives "OPEN";
        // e.g. 0x11 gives "READ WRITE".
        return s.isEmpty() ? "OPEN" : s;
    }
}
