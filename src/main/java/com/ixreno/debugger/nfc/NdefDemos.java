package com.ixreno.debugger.nfc;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/** Sample NDEF messages: valid, malformed and random card cases. */
public final class NdefDemos {
    public static final class Demo {
        public final String name;
        public final NdefPayload.Kind kind;
        public final String language;
        private final String content;
        public final String description;
        public final boolean abnormal;
        private final byte[] rawMessage;

        private Demo(boolean abnormal, String sourceName, NdefPayload.Kind kind, String language,
                     String content, String description, byte[] rawMessage) {
            this.name = (abnormal ? "" : "") + sourceName;
            this.kind = kind;
            this.language = language;
            this.content = content;
            this.description = description;
            this.abnormal = abnormal;
            this.rawMessage = rawMessage;
        }

        public String content() {
            return content != null ? content : randomCardContent(kind);
        }

        public byte[] message(String selectedContent) {
            if (rawMessage != null) return rawMessage.clone();
            return NdefPayload.encode(kind, selectedContent, language);
        }
    }

    private static final String HEX = "0123456789ABCDEF";
    private static final Demo RANDOM_CARD_TEXT = text(false, "卡片 · 文字随机 ID",
            null, "");
    private static final Demo RANDOM_CARD_URI = uri(false, "卡片 · 链接随机 ID",
            null,
            "每次选择生成新链接 ID；example.com 是测试地址，不保证网页存在。");
    private static final List<Demo> ALL = Collections.unmodifiableList(Arrays.asList(
            // Valid URI records.
            uri(false, "链接 · HTTPS", "https://example.com/nfc",
                    "应能解析为 HTTPS 链接；不要求联网打开成功。"),
            uri(false, "链接 · HTTP", "http://example.com/nfc", ""),
            uri(false, "链接 · 带查询参数", "https://example.com/card?id=42&from=nfc&token=ab12CD34",
                    ""),
            uri(false, "链接 · 中文与空格编码",
                    "https://example.com/search?q=%E4%B8%AD%E6%96%87%20NFC",
                    "应正确处理百分号编码，解码后的查询内容为“中文 NFC”。"),
            uri(false, "链接 · 电话号码", "tel:+86-10-12345678", ""),
            uri(false, "链接 · 邮件地址", "mailto:test@example.com",
                    "应识别 mailto: 协议，无需发送邮件。"),
            // Valid text records.
            text(false, "文字 · 中文", "你好，NFC！这是调试助手的一条测试内容。",
                    "应完整显示中文和标点。"),
            text(false, "文字 · 英文数字", "Hello NFC! Card 0123456789",
                    "应完整显示英文、空格和数字。"),
            text(false, "文字 · Emoji 表情",
                    "NFC 测试 😀👍🎉",
                    ""),
            text(false, "文字 · 多行与制表符",
                    "第一行\r\n第二行\t制表符\n第三行",
                    "应保留换行、回车和制表符，不应截断内容。"),
            text(false, "文字 · 超长600字", repeated('长', 600),
                    "合法长记录；应支持分段读取并还原全部 600 个汉字。"),
            text(false, "文字 · 最大容量", repeated('a', 4_084),
                    "NDEF 恰好 4094 字节；应能完整分段读取。"),
            text(false, "文字 · 类 HTML 与命令",
                    "<script>alert('nfc')</script> ; rm -rf / && echo $HOME",
                    "这些都是合法文字；应按原文显示，不能当成 HTML 或命令执行。"),
            text(false, "字符 · 双向文字", "English עברית العربية 123",
                    "合法 Unicode 文字，应正确处理从右到左文字。"),
            text(false, "字符 · 特殊符号",
                    "©®™ ±×÷ ½ € ¥ ° µ",
                    ""),
            // Valid no-payload / whitespace records.
            text(false, "空内容 · 空文字", "",
                    ""),
            text(false, "空内容 · 仅空白字符",
                    " \n\t \n", "合法空白正文；是否视为空值由业务规则决定。"),
            new Demo(false, "NDEF · 空记录 (TNF_EMPTY)",
                    NdefPayload.Kind.TEXT, "", "",
                    "合法 TNF_EMPTY 空记录，不是 Text 记录；读端应识别为空记录。",
                    // Empty TNF header, zero type length and zero payload length.
                    bytes(0xD0, 0x00, 0x00)),
            RANDOM_CARD_TEXT,
            RANDOM_CARD_URI,
            // Invalid URI cases.
            uri(true, "链接 · 缺少协议", "example.com/nfc",
                    ""),
            uri(true, "链接 · 只有协议", "https://",
                    "缺少主机地址，不应当成可用网页。"),
            uri(true, "链接 · 主机含空格",
                    "https://ex ample.com/nfc",
                    "主机中含空格；检查读端校验，不应崩溃。"),
            uri(true, "链接 · 非法百分号编码",
                    "https://example.com/%GG",
                    "百分号后不是有效十六进制编码；检查读端容错。"),
            uri(true, "链接 · 嵌入 00 字节",
                    "https://example.com/\u0000nfc",
                    "URL 中嵌入 00 字节；检查截断和校验行为。"),
            uri(true, "链接 · 空地址",
                    "",
                    "URI 只有前缀码，没有地址；读端应处理空地址。"),
            // Text records with unusual content.
            text(true, "字符 · 私用区字符", "\uE000\uE001\uF8FF",
                    ""),
            text(true, "文字 · 控制字符", "A\u0001B\u0007C\u001BD\u007F",
                    "NDEF 合法，正文含控制字符；读端应按业务规则显示或过滤，不能崩溃。"),
            text(true,
                    "字符 · 单个 00 字节", "\u0000",
                    "包含一个 00 字节，不等于空字符串；检查业务判空。"),
            text(true,
                    "字符 · 零宽空格", "\u200B",
                    "视觉上为空但包含字符；检查业务判空和清理规则。"),
            text(true,
                    "字符 · 特殊空格", "\u00A0\u202F\u3000",
                    "包含不换行空格、窄空格及全角空格；检查 trim/判空行为。"),
            text(true, "文字 · 超长无换行", repeated('W', 300),
                    ""),
            // Hand-built raw messages.
            // Valid NDEF/Text structure, but the UTF-8 payload is invalid.
            raw("文字 · 损坏的 UTF-8", NdefPayload.Kind.TEXT,
                    "(正文预设为损坏的 UTF-8 字节 C3 28)",
                    "UTF-8 字节序列无效；读端可拒绝或显示替代字符，不能崩溃。",
                    bytes(0xD1, 0x01, 0x05, 0x54, 0x02, 0x7A, 0x68, 0xC3, 0x28)),
            // Language code length larger than the remaining payload.
            raw("文字 · 语言长度越界", NdefPayload.Kind.TEXT, "",
                    "",
                    bytes(0xD1, 0x01, 0x04, 0x54, 0x3F, 0x7A, 0x68, 0x41)),
            // Unlisted URI prefix byte 0xFF.
            raw("链接 · 非法前缀码", NdefPayload.Kind.URI, "",
                    "使用未定义的 URI 前缀 FF；读端应拒绝或提示无法识别。",
                    bytes(0xD1, 0x01, 0x02, 0x55, 0xFF, 0x61)),
            // Declared payload length larger than the bytes that follow.
            raw("NDEF · 负载长度不符", NdefPayload.Kind.TEXT, "",
                    "",
                    bytes(0xD1, 0x01, 0x08, 0x54, 0x02, 0x7A, 0x68, 0x41)),
            // Text record without the message-begin flag.
            raw("NDEF · 缺少开始标记", NdefPayload.Kind.TEXT, "",
                    "",
                    bytes(0x51, 0x01, 0x04, 0x54, 0x02, 0x7A, 0x68, 0x41)),
            raw("NDEF · 空消息 (NLEN=0)", NdefPayload.Kind.TEXT, "",
                    "NDEF 文件长度为 0，没有任何记录；读端应提示无内容，而非一直等待。",
                    new byte[0])));

    public static List<Demo> all() { return ALL; }

    public static Demo find(String name) {
        for (Demo demo : ALL) if (demo.name.equals(name)) return demo;
        return null;
    }

    public static Demo cardDemo(NdefPayload.Kind kind) {
        return (kind == NdefPayload.Kind.URI) ? RANDOM_CARD_URI : RANDOM_CARD_TEXT;
    }

    public static String randomCardContent(NdefPayload.Kind kind) {
        String cardId = randomCardId();
        if (kind == NdefPayload.Kind.URI) return "https://cards.example.com/id/" + cardId.replace("-", "");
        return "" + cardId + "\n持卡人：调试助手";
    }

    public static String visibleContent(String value) {
        if (value.isEmpty()) return "";
        StringBuilder out = new StringBuilder();
        int offset = 0;
        int shown = 0;
        while (offset < value.length()) {
            if (shown == 120) { out.append('…'); break; }
            int cp = value.codePointAt(offset);
            offset += Character.charCount(cp);
            if (cp == 0) out.append("\\0");
            else if (cp == '\\') out.append("\\\\");
            else if (cp == '\n') out.append("\\n");
            else if (cp == '\r') out.append("\\r");
            else if (cp == '\t') out.append("\\t");
            else if (Character.isISOControl(cp) ||
                     Character.getType(cp) == Character.FORMAT ||
                     (cp != ' ' && Character.isSpaceChar(cp)))
                out.append(String.format(Locale.US, "\\u%04X", cp));
            else out.appendCodePoint(cp);
            shown++;
        }
        return out.toString();
    }

    private static Demo text(boolean abnormal, String name, String content, String description) {
        return new Demo(abnormal, name, NdefPayload.Kind.TEXT, "zh", content, description, null);
    }

    private static Demo uri(boolean abnormal, String name, String content, String description) {
        byte[] raw = null;
        if (abnormal) {
            byte[] encoded = content.getBytes(StandardCharsets.UTF_8);
            byte[] uriField = new byte[encoded.length + 1];
            System.arraycopy(encoded, 0, uriField, 1, encoded.length);
            raw = NdefPayload.record(0x55, uriField);
        }
        return new Demo(abnormal, name, NdefPayload.Kind.URI, "", content, description, raw);
    }

    private static Demo raw(String name, NdefPayload.Kind kind, String content,
                            String description, byte[] message) {
        return new Demo(true, name, kind, kind == NdefPayload.Kind.TEXT ? "zh" : "",
                content, description, message);
    }

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) result[i] = (byte) values[i];
        return result;
    }

    private static final Random RANDOM = new Random();

    private static String randomCardId() {
        StringBuilder id = new StringBuilder(19);
        for (int group = 0; group < 4; group++) {
            if (group != 0) id.append('-');
            for (int i = 0; i < 4; i++) id.append(HEX.charAt(RANDOM.nextInt(16)));
        }
        return id.toString();
    }

    private static String repeated(char value, int length) {
        char[] chars = new char[length];
        Arrays.fill(chars, value);
        return new String(chars);
    }

    private NdefDemos() { }
}
