/*
 * Keeps the emulator's settings and tag message in the private SharedPreferences file
 * "ndef_emulator". Editor text is stored as Base64 of its UTF-8 bytes, together with kind,
 * language and demo name. The NDEF message bytes are stored Base64 under "message" and come either
 * from the editor through save or from a reader through saveWrittenMessage. The
 * "written_by_reader" flag records which. Setters use apply, so reads see the new values at once
 * while the disk write happens later.
 */
package com.ixreno.debugger.nfc;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/** Persists the originally selected content and the latest NDEF message actually present on the tag. */
public final class NdefStore {

    private final SharedPreferences preferences;

    /**
     * Only the application context is kept, whatever context the caller passes.
     */
    public NdefStore(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences("ndef_emulator", Context.MODE_PRIVATE);
    }

    public NdefPayload.Kind getKind() {
        String value = preferences.getString("kind", NdefPayload.Kind.TEXT.name());
        // Any stored value other than "URI", including unknown names, reads as TEXT.
        return NdefPayload.Kind.URI.name().equals(value) ? NdefPayload.Kind.URI : NdefPayload.Kind.TEXT;
    }

    public String getContent() {
        String encoded = preferences.getString("content_base64", null);
        // A value that is not valid Base64 falls back to the legacy "content" key; the default
        // text is used when neither key exists.
        if (encoded != null) {
            try {
                return new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ignored) {
                // Fall back to the legacy plain-text value below.
            }
        }
        return preferences.getString("content", "你好，NFC！");
    }

    public String getLanguage() {
        return preferences.getString("language", "zh");
    }

    public String getDemoName() {
        return preferences.getString("demo_name", null);
    }

    public boolean isEnabled() {
        return preferences.getBoolean("enabled", false);
    }

    public void setEnabled(boolean enabled) {
        preferences.edit().putBoolean("enabled", enabled).apply();
    }

    public boolean isWritable() {
        return preferences.getBoolean("writable", true);
    }

    public void setWritable(boolean writable) {
        preferences.edit().putBoolean("writable", writable).apply();
    }

    public boolean isWrittenByReader() {
        return preferences.getBoolean("written_by_reader", false);
    }

    public Type4NdefTag.FaultMode getFaultMode() {
        try {
            // valueOf throws for a name that matches no FaultMode constant.
            return Type4NdefTag.FaultMode.valueOf(
                    preferences.getString("fault", Type4NdefTag.FaultMode.NONE.name()));
        } catch (IllegalArgumentException | NullPointerException ex) {
            // 存档值不是有效的枚举成员时回落到正常模式。
            return Type4NdefTag.FaultMode.NONE;
        }
    }

    public void setFaultMode(Type4NdefTag.FaultMode mode) {
        preferences.edit().putString("fault", mode.name()).apply();
    }

    /**
     * Removes the legacy key and clears the reader-written flag in the same edit. content must be
     * non-null because its bytes are taken.
     */
    public void save(NdefPayload.Kind kind, String content, String language,
                     byte[] message, String demoName) {
        preferences.edit().putString("kind", kind.name())
                .remove("content")
                .putString("content_base64",
                        Base64.encodeToString(content.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
                .putString("demo_name", demoName)
                .putString("language", language)
                .putString("message", Base64.encodeToString(message, Base64.NO_WRAP))
                .putBoolean("written_by_reader", false)
                .apply();
    }

    /**
     * Leaves kind, content and language alone, so the editor text can differ from the message a
     * reader wrote.
     */
    public void saveWrittenMessage(byte[] message) {
        preferences.edit()
                .putString("message", Base64.encodeToString(message, Base64.NO_WRAP))
                .putBoolean("written_by_reader", true)
                .apply();
    }

    public byte[] loadMessage() {
        String encoded = preferences.getString("message", null);
        if (encoded != null) {
            try {
                byte[] message = Base64.decode(encoded, Base64.NO_WRAP);
                // Stored messages over MAX_MESSAGE_SIZE (4094 bytes, the 4096-byte file minus the
                // NLEN prefix) are ignored. Otherwise the tag would reject SELECT with 6A 84.
                if (message.length <= Type4NdefTag.MAX_MESSAGE_SIZE) {
                    return message;
                }
            } catch (IllegalArgumentException ignored) {
                // Fall through to the message built from the saved content.
            }
        }
        // With no usable stored bytes, the message is rebuilt from the saved kind, content and
        // language.
        return NdefPayload.encode(getKind(), getContent(), getLanguage());
    }
}
