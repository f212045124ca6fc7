package com.ixreno.debugger.nfc;

import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Minimal dynamic NDEF Tag Application (NFC Forum T4T) APDU responder.
 *
 * <p>A single SELECT of the T4T AID resets all APDU-visible file/session state. The emulated
 * application exposes CC file {@code E103} and NDEF file {@code E104}.
 * The stored message can also be changed over the air by
 * {@code SELECT E104 followed by UPDATE BINARY}. Reads longer than the available
 * data return the available bytes and SW={@code 62 82}.
 */
public final class Type4NdefTag {

    /**
     * Matches the 0x1000 maximum NDEF file size advertised in the normal CC.
     */
    public static final int FILE_SIZE = 4096;
    /** The file includes a two-byte NLEN prefix before the complete NDEF message. */
    public static final int MAX_MESSAGE_SIZE = FILE_SIZE - 2;

    private static final int CC_FILE = 0xE103;
    private static final int NDEF_FILE = 0xE104;
    /** Experimental HCE fault simulator for reader/app/firmware compatibility testing. */
    public enum FaultMode {
        NONE,
        /** Drop the command without RF response; reader must use its timeout path. */
        NO_RESPONSE,
        /** Return SW=6F 00 to every command, including SELECT. */
        ALL_COMMANDS_FAIL,
        /** Reject SELECT by AID with SW=6A 82. */
        SELECT_APPLICATION_DENIED,
        /** Keep the application selected but reject SELECT CC file. */
        SELECT_CC_DENIED,
        /** Keep the application selected but reject SELECT NDEF file. */
        SELECT_NDEF_DENIED,
        /** Reject READ BINARY with SW=69 86. */
        READ_DENIED,
        /** Return a deliberately invalid CC byte layout while keeping SELECT successful. */
        CORRUPT_CC,
        /** Return a CC that advertises a maximum NDEF file size of 8 bytes. */
        TINY_CAPACITY
    }

    private static final byte[] AID = new byte[] {
            (byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01
    };

    private final Supplier<byte[]> messageSupplier;
    private final BooleanSupplier writable;
    private final Consumer<byte[]> onWritten;
    private final Supplier<FaultMode> faultMode;

    /**
     * Built fresh on each successful application SELECT, and changed in place by UPDATE BINARY. It
     * is null until then.
     */
    private byte[] ndefFile;
    private byte[] cc;
    private boolean applicationSelected;
    private boolean fileWritable;
    /**
     * Latched at application SELECT. Later mode changes affect file SELECT and READ BINARY only
     * after the next application SELECT. NO_RESPONSE and ALL_COMMANDS_FAIL are read live on every
     * command.
     */
    private FaultMode sessionFault;
    private int selectedFile;

    public Type4NdefTag(Supplier<byte[]> messageSupplier) {
        this(messageSupplier, () -> false, null, () -> FaultMode.NONE);
    }

    public Type4NdefTag(Supplier<byte[]> messageSupplier, BooleanSupplier writable,
                        Consumer<byte[]> onWritten) {
        this(messageSupplier, writable, onWritten, () -> FaultMode.NONE);
    }

    public Type4NdefTag(Supplier<byte[]> messageSupplier, BooleanSupplier writable,
                        Consumer<byte[]> onWritten, Supplier<FaultMode> faultMode) {
        this.messageSupplier = messageSupplier;
        this.writable = writable;
        this.onWritten = onWritten;
        this.faultMode = faultMode;
    }

    /** Clears selected application/file and all APDU-visible session state. */
    public void reset() {
        applicationSelected = false;
        selectedFile = 0;
        ndefFile = null;
        cc = null;
        fileWritable = false;
        sessionFault = FaultMode.NONE;
    }

    /** Returns the response APDU for a command APDU, or null to send no response. */
    public byte[] respond(byte[] command) {
        FaultMode faults = faultMode.get();
        if (faults == FaultMode.NO_RESPONSE) {
            return null;
        }
        if (faults == FaultMode.ALL_COMMANDS_FAIL) {
            return status(0x6F00);
        }
        if (command == null || command.length < 4) {
            return status(0x6700);
        }
        if (command[0] != 0) {
            return status(0x6E00);
        }
        int ins = command[1] & 0xFF;
        int p1 = command[2] & 0xFF;
        int p2 = command[3] & 0xFF;

        if (ins == 0xA4) {
            if (command.length < 5) {
                return status(0x6700);
            }
            int lc = command[4] & 0xFF;
            // The length must be header plus Lc data bytes, with one optional Le byte. For
            // example, an AID SELECT with Lc=7 must be 12 or 13 bytes long.
            if (lc == 0 || command.length != 5 + lc && command.length != 6 + lc) {
                return status(0x6700);
            }
            if (p1 == 0x04) {
                // Any SELECT by name, even one rejected below, drops the previous application and
                // file selection.
                reset();
                if (p2 != 0x00 && p2 != 0x0C) {
                    return status(0x6A86);
                }
                if (!Arrays.equals(Arrays.copyOfRange(command, 5, 5 + lc), AID)) {
                    return status(0x6A82);
                }
                if (faults == FaultMode.SELECT_APPLICATION_DENIED) {
                    return status(0x6A82);
                }
                byte[] message = messageSupplier.get();
                if (message == null || message.length > MAX_MESSAGE_SIZE) {
                    return status(0x6A84);
                }
                // The file starts with NLEN, big-endian, followed by the message. A 20-byte
                // message gives 00 14, then the 20 bytes; the rest of the 4096 bytes stay zero.
                ndefFile = new byte[FILE_SIZE];
                ndefFile[0] = (byte) (message.length >>> 8);
                ndefFile[1] = (byte) message.length;
                System.arraycopy(message, 0, ndefFile, 2, message.length);
                sessionFault = faults;
                // The write permission is fixed for the session at SELECT time. This keeps the CC
                // write-access byte and UPDATE BINARY checks consistent.
                fileWritable = writable.getAsBoolean();
                cc = buildCc(fileWritable, sessionFault);
                applicationSelected = true;
                return status(0x9000);
            }

            if (!applicationSelected) {
                return status(0x6985);
            }
            // Cleared before validation, so a rejected file SELECT leaves no file selected.
            selectedFile = 0;
            if ((p1 != 0x00 && p1 != 0x02) || (p2 != 0x00 && p2 != 0x0C)) {
                return status(0x6A86);
            }
            if (lc != 2) {
                return status(0x6700);
            }
            // Safe because Lc==2 and the length check above guarantee bytes 5 and 6 exist.
            int file = ((command[5] & 0xFF) << 8) | (command[6] & 0xFF);
            // The fault checks come before the existence check, so the denied file answers exactly
            // like an unknown file.
            if (file == CC_FILE && sessionFault == FaultMode.SELECT_CC_DENIED) {
                return status(0x6A82);
            }
            if (file == NDEF_FILE && sessionFault == FaultMode.SELECT_NDEF_DENIED) {
                return status(0x6A82);
            }
            if (file != CC_FILE && file != NDEF_FILE) {
                return status(0x6A82);
            }
            selectedFile = file;
            return status(0x9000);
        }

        if (!applicationSelected) {
            return status(0x6985);
        }

        if (ins == 0xB0) {  // READ BINARY
            if (sessionFault == FaultMode.READ_DENIED) {
                return status(0x6986);
            }
            if (command.length != 5) {
                return status(0x6700);
            }
            // P1 bit 7 marks the short-file-identifier form, which is not supported. The offset is
            // therefore 15 bits, at most 32767.
            if ((p1 & 0x80) != 0) {
                return status(0x6A86);
            }
            if (selectedFile == 0) {
                return status(0x6986);
            }
            byte[] file = selectedFile == CC_FILE ? cc : ndefFile;
            int offset = (p1 << 8) | p2;
            int maxLength = command[4] & 0xFF;
            // Le=00 requests 256 bytes.
            if (maxLength == 0) {
                maxLength = 256;
            }
            if (offset >= file.length) {
                return status(0x6B00);
            }
            // A short read returns what remains with 62 82. For example, reading the 15-byte CC at
            // offset 0 with Le=00 gives 15 bytes and 62 82, while Le=0F gives 90 00.
            int available = Math.min(maxLength, file.length - offset);
            byte[] response = new byte[available + 2];
            System.arraycopy(file, offset, response, 0, available);
            System.arraycopy(status(available == maxLength ? 0x9000 : 0x6282), 0, response, available, 2);
            return response;
        }

        if (ins == 0xD6) {  // UPDATE BINARY
            return updateBinary(p1, p2, command);
        }

        return status(0x6D00);
    }

    private byte[] updateBinary(int p1, int p2, byte[] command) {
        // Writes are accepted only to the NDEF file, and only if the file was writable at
        // application SELECT.
        if (selectedFile != NDEF_FILE || !fileWritable) {
            return status(0x6986);
        }
        if ((p1 & 0x80) != 0) {
            return status(0x6A86);
        }
        if (command.length < 5) {
            return status(0x6700);
        }
        int lc = command[4] & 0xFF;
        if (lc == 0 || command.length != 5 + lc && command.length != 6 + lc) {
            return status(0x6700);
        }
        int offset = (p1 << 8) | p2;
        // The write must stay inside the 4096-byte file. For example, offset 4090 with Lc=10 is
        // rejected.
        if (offset + lc > FILE_SIZE) {
            return status(0x6B00);
        }
        System.arraycopy(command, 5, ndefFile, offset, lc);
        // NLEN is re-read after every chunk, so a multi-chunk write reports each intermediate
        // state, including NLEN=0. An NLEN above 4094 reports nothing, which also keeps 2+nlen
        // within the file.
        int nlen = ((ndefFile[0] & 0xFF) << 8) | (ndefFile[1] & 0xFF);
        if (onWritten != null && nlen <= MAX_MESSAGE_SIZE) {
            onWritten.accept(Arrays.copyOfRange(ndefFile, 2, 2 + nlen));
        }
        return status(0x9000);
    }

    /**
     * The normal CC is 15 bytes, matching CCLEN 0x0F. A write-access byte of 00 grants writes; FF
     * denies them.
     */
    private static byte[] buildCc(boolean writable, FaultMode faults) {
        if (faults == FaultMode.CORRUPT_CC) {
            // Deliberately invalid: CCLEN is 0 and the mapping version is 0x99.
            return new byte[] {
                    0x00, 0x00, (byte) 0x99, 0x01, 0x00, 0x00, (byte) 0xFF, 0x04,
                    0x06, (byte) 0xE1, 0x04, 0x10, 0x00, 0x00, (byte) (writable ? 0x00 : 0xFF)
            };
        }
        byte[] cc = new byte[] {
                0x00, 0x0F,  // CCLEN
                0x20,  // mapping version 2.0
                0x01, 0x00,  // MLe = 256
                0x00, (byte) 0xFF,  // MLc = 255
                0x04, 0x06,  // NDEF File Control TLV
                (byte) 0xE1, 0x04,  // NDEF file identifier
                0x10, 0x00,  // maximum NDEF file size
                0x00,  // read access
                (byte) (writable ? 0x00 : 0xFF)  // write access
        };
        if (faults == FaultMode.TINY_CAPACITY) {
            // Bytes 11 and 12 hold the maximum NDEF file size inside the File Control TLV.
            cc[11] = 0x00;
            cc[12] = 0x08;  // maximum NDEF file size = 8
        }
        return cc;
    }

    private static byte[] status(int sw) {
        // A status word is two bytes, high byte first. For example, 0x6A82 becomes 6A 82.
        return new byte[] { (byte) (sw >>> 8), (byte) sw };
    }

    /**
     * Produces uppercase, space-separated pairs; trim drops the last space. An empty array gives
     * an empty string.
     */
    public static String hex(byte[] data) {
        char[] out = new char[data.length * 3];
        char[] digits = "0123456789ABCDEF".toCharArray();
        for (int i = 0; i < data.length; i++) {
            int value = data[i] & 0xFF;
            out[i * 3] = digits[value >>> 4];
            out[i * 3 + 1] = digits[value & 0x0F];
            out[i * 3 + 2] = ' ';
        }
        return new String(out).trim();
    }
}
