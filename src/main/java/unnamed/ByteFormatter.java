/*
 * Gives ArrayUtils.joinToString the text of each byte.
 */
package unnamed;

/** Formats a byte as two lowercase hex digits. */
public final class ByteFormatter {
    // The caller's number changes nothing in the format.
    public ByteFormatter(int arity) {
    }

    public String format(byte value) {
        // The 0xff mask makes byte -1 read as 255, so it prints "ff" and never a sign.
        return String.format("%02x", value & 0xff);
    }
}
