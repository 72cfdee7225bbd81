/*
 * Thread.getUncaughtExceptionHandler falls back to the thread group when the thread has no handler
 * of its own, so a live thread always yields one to report to.
 */
package unnamed;

public final class UncaughtHandler {
    /** Hands the exception to the current thread's uncaught exception handler. */
    public static void handle(CoroutineContextMap context, Throwable exception) {
        Thread thread = Thread.currentThread();
        thread.getUncaughtExceptionHandler().uncaughtException(thread, exception);
    }
}
