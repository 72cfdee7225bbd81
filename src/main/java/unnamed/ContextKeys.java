/*
 * Holds a key that the tests compare by identity when a context is asked for its handler.
 */
package unnamed;

public final class ContextKeys {
    /** The key of the exception handler in a coroutine context. */
    public static final Object HANDLER_KEY = new Object();
}
