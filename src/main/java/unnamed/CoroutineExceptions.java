/*
 * Sends a coroutine exception to the handler stored in the context under HANDLER_KEY, or to
 * UncaughtHandler when there is none. A WrappedThrowable is unwrapped first. If the handler
 * throws, its failure is wrapped, the original is attached as suppressed, and the result goes to
 * UncaughtHandler.
 */
package unnamed;

public abstract class CoroutineExceptions {
    public static final void handleException(CoroutineContextMap context, Throwable exception) {
        if (exception instanceof WrappedThrowable) {
            exception = ((WrappedThrowable) exception).originalCause;
        }
        try {
            ExceptionHandler handler = (ExceptionHandler) context.get(ContextKeys.HANDLER_KEY);
            if (handler != null) {
                handler.handleException(exception);
                return;
            }
        } catch (Throwable handlerFailure) {
            // The identity check stops the exception from being added as suppressed to itself when
            // the handler rethrows it.
            if (exception != handlerFailure) {
                RuntimeException wrapped = new RuntimeException("Exception while trying to handle coroutine exception", handlerFailure);
                ExceptionUtils.addSuppressed(wrapped, exception);
                exception = wrapped;
            }
            UncaughtHandler.handle(context, exception);
            return;
        }
        UncaughtHandler.handle(context, exception);
    }
}
