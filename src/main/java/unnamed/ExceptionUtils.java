/*
 * Forwards to Throwable.addSuppressed, which records the second throwable on the first.
 */
package unnamed;

public final class ExceptionUtils {
    public static void addSuppressed(Throwable target, Throwable suppressed) {
        target.addSuppressed(suppressed);
    }
}
