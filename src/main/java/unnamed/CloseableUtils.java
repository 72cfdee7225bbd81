/*
 * Closes a resource so that a failure to close never hides an exception that is already being
 * thrown.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;

public final class CloseableUtils {
    /** Closes; a failure to close is added to cause as suppressed, or thrown where cause is null. */
    public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            if (cause == null) {
                // Java's precise rethrow lets this Throwable leave a method that declares only
                // IOException.
                throw closeFailure;
            }
            cause.addSuppressed(closeFailure);
        }
    }
}
