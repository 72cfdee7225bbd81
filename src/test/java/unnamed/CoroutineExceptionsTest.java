/*
 * Checks CoroutineExceptions.handleException on three paths. A handler found under HANDLER_KEY
 * gets the exception with its WrappedThrowable removed. A context without a handler sends the
 * exception to the thread's uncaught handler. A handler that throws is reported to the thread
 * instead. Each test instance records what reaches the thread and puts the earlier handler back
 * afterwards.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class CoroutineExceptionsTest {
    /**
     * This field is read before the instance block below replaces the handler, because
     * initializers run in source order.
     */
    private final Thread.UncaughtExceptionHandler previous = Thread.currentThread().getUncaughtExceptionHandler();
    private final List<Throwable> uncaught = new ArrayList<>();
    private final IllegalStateException failure = new IllegalStateException("offline");

    {
        Thread.currentThread().setUncaughtExceptionHandler((thread, exception) -> uncaught.add(exception));
    }

    @After
    public void restoreUncaughtHandler() {
        Thread.currentThread().setUncaughtExceptionHandler(previous);
    }

    private static CoroutineContextMap with(ExceptionHandler handler) {
        // Keys are compared by identity, so only HANDLER_KEY finds the handler, and with(null)
        // gives a context that holds none.
        return key -> key == ContextKeys.HANDLER_KEY ? handler : null;
    }

    @Test
    public void theHandlerGetsTheUnwrappedException() {
        List<Throwable> handled = new ArrayList<>();
        CoroutineExceptions.handleException(with(handled::add), new WrappedThrowable(failure));
        assertEquals(List.of(failure), handled);
        assertTrue(uncaught.isEmpty());
    }

    @Test
    public void withoutAHandlerTheThreadGetsIt() {
        CoroutineExceptions.handleException(with(null), failure);
        assertEquals(List.of(failure), uncaught);
    }

    @Test
    public void aFailingHandlerIsReportedToTheThread() {
        RuntimeException handlerFailure = new RuntimeException("handler broke");
        CoroutineExceptions.handleException(with(exception -> { throw handlerFailure; }), failure);
        Throwable reported = uncaught.get(0);
        assertEquals("Exception while trying to handle coroutine exception", reported.getMessage());
        assertSame(handlerFailure, reported.getCause());
        assertArrayEquals(new Throwable[]{failure}, reported.getSuppressed());
        // A handler that rethrows the very exception it got makes the thread receive that same
        // exception, not a wrapper.
        CoroutineExceptions.handleException(with(exception -> { throw (RuntimeException) exception; }), failure);
        assertSame(failure, uncaught.get(1));
    }
}
