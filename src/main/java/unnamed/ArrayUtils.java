/*
 * Joins a byte array into text, each byte written by the given ByteFormatter; a separator goes
 * only between bytes, so {0x0a, 0xff} with ":" gives "0a:ff" and an empty array gives "".
 */
package unnamed;

public final class ArrayUtils {
    /** Each byte formatted and joined by the separator; the caller's mask cuts nothing. */
    public static String joinToString(byte[] bytes, String separator, ByteFormatter formatter, int mask) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                joined.append(separator);
            }
            joined.append(formatter.format(bytes[i]));
        }
        return joined.toString();
    }
}
