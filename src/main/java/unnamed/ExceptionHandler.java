/*
 * It has a single method, so tests pass a lambda or method reference.
 */
package unnamed;

/** The caller's handler for exceptions of a coroutine. */
public interface ExceptionHandler {
    void handleException(Throwable exception);
}
