/*
 * Keeps the wrapped throwable both as the standard cause and in originalCause; the tests expect a
 * handler to receive it unwrapped.
 */
package unnamed;

/** A throwable that wraps another; handleException unwraps it. */
public class WrappedThrowable extends RuntimeException {
    public final Throwable originalCause;

    public WrappedThrowable(Throwable originalCause) {
        super(originalCause);
        this.originalCause = originalCause;
    }
}
