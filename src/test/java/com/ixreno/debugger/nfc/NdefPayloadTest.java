/*
 * Unit tests for NdefPayload's byte layout: short and long records, URI prefix codes, the
 * 4094-byte capacity limit, and decode returning null or counting extra records. The expected
 * bytes are worked out by hand.
 */
package com.ixreno.debugger.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.Arrays;

public class NdefPayloadTest {

    @Test
    public void textAndUriRoundTrip() {
        byte[] text = NdefPayload.encode(NdefPayload.Kind.TEXT, "你好", "zh");
        // Short record: MB|ME|SR|TNF=1, type 'T', status 0x02, "zh", UTF-8 text.
        assertArrayEquals(new byte[] {(byte) 0xD1, 1, 9, 'T', 2, 'z', 'h',
                (byte) 0xE4, (byte) 0xBD, (byte) 0xA0, (byte) 0xE5, (byte) 0xA5, (byte) 0xBD}, text);
        NdefPayload.Decoded d = NdefPayload.decode(text);
        assertEquals(NdefPayload.Kind.TEXT, d.kind);
        assertEquals("zh", d.language);
        assertEquals("你好", d.content);
        assertEquals(0, d.additionalRecords);

        // The longest matching prefix wins: "https://www." is code 0x02, not 0x04.
        byte[] uri = NdefPayload.encode(NdefPayload.Kind.URI, "https://www.example.com", "");
        // Byte 4 is the first payload byte, which holds the prefix code after the 3-byte header
        // and the 1-byte type.
        assertEquals(0x02, uri[4]);
        assertEquals("https://www.example.com", NdefPayload.decode(uri).content);
        assertEquals(NdefPayload.Kind.URI, NdefPayload.decode(uri).kind);

        // Over 255 payload bytes: long record with a four-byte length.
        char[] chars = new char[300];
        Arrays.fill(chars, 'x');
        byte[] mailto = NdefPayload.encode(NdefPayload.Kind.URI, "mailto:" + new String(chars), "");
        // D1 without the short-record bit gives C1.
        assertEquals((byte) 0xC1, mailto[0]);
        // The "mailto:" prefix becomes one code byte, so the payload is 1 + 300 = 301 bytes,
        // written big-endian as 0, 0, 1, 45.
        assertArrayEquals(new byte[] {0, 0, 1, 45}, Arrays.copyOfRange(mailto, 2, 6));
        // With four length bytes the type sits at index 6, so the prefix code moves to index 7.
        assertEquals(0x06, mailto[7]);
        assertEquals("mailto:" + new String(chars), NdefPayload.decode(mailto).content);
    }

    @Test
    public void capacityIsTheTagsMessageSize() {
        char[] chars = new char[4084];
        Arrays.fill(chars, 'a');
        // Long record: 7 header bytes plus 1 status, 2 language and 4084 text bytes make 4094. One
        // more character must throw.
        assertEquals(4094, NdefPayload.encode(NdefPayload.Kind.TEXT, new String(chars), "zh").length);
        IllegalArgumentException tooLong = assertThrows(IllegalArgumentException.class,
                () -> NdefPayload.encode(NdefPayload.Kind.TEXT, new String(chars) + "a", "zh"));
        assertEquals(true, tooLong.getMessage().contains("4094"));
        assertThrows(IllegalArgumentException.class,
                () -> NdefPayload.encode(NdefPayload.Kind.TEXT, "x", "中文"));
    }

    @Test
    public void malformedMessagesDecodeToNull() {
        assertNull(NdefPayload.decode(new byte[0]));
        // Payload length larger than the bytes that follow.
        assertNull(NdefPayload.decode(new byte[] {(byte) 0xD1, 1, 8, 'T', 2, 'z', 'h', 'A'}));
        // Language length past the payload, unknown URI prefix, invalid UTF-8, no MB flag.
        assertNull(NdefPayload.decode(new byte[] {(byte) 0xD1, 1, 4, 'T', 0x3F, 'z', 'h', 'A'}));
        assertNull(NdefPayload.decode(new byte[] {(byte) 0xD1, 1, 2, 'U', (byte) 0xFF, 'a'}));
        assertNull(NdefPayload.decode(new byte[] {(byte) 0xD1, 1, 5, 'T', 2, 'z', 'h', (byte) 0xC3, 0x28}));
        assertNull(NdefPayload.decode(new byte[] {0x51, 1, 4, 'T', 2, 'z', 'h', 'A'}));

        // A second record is counted, not decoded.
        byte[] first = NdefPayload.encode(NdefPayload.Kind.TEXT, "A", "en");
        // Clearing the end flag on the first record and the begin flag on the second makes a valid
        // two-record message.
        first[0] &= ~0x40;
        byte[] second = NdefPayload.record('U', new byte[] {0x03, 'x'});
        second[0] &= ~0x80;
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        // Only the first record is decoded; the URI record after it adds one to additionalRecords.
        assertEquals(1, NdefPayload.decode(both).additionalRecords);
    }
}
