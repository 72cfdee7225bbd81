/*
 * Tests calling a RetryCollector, built from a kind, a source and an attempt, with a prepend flag.
 * Kind 0 pairs the loaded page, or a FailureResult, with the flag. Other kinds give a CacheEntry.
 */
package unnamed

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class RetryCollectorTest {
    private val failure = IllegalStateException("offline")

    /** A source whose counter gives 7, 8, ... */
    private fun source(loaded: () -> Any?, cached: Any? = null) = object : PageSource {
        private val counter = generateSequence(7) { it + 1 }.iterator()
        override suspend fun load(prepend: Boolean) = loaded()
        override fun loadCached() = cached
        override fun attemptCounter() = counter
    }

    @Test
    fun kindZeroPairsTheLoadWithPrepend() = runBlocking {
        assertEquals(KeyValue("page", true), RetryCollector(0, source({ "page" }), 2)(true))
    }

    @Test
    fun aFailedLoadCarriesItsAttempt() = runBlocking {
        val failing = source({ throw failure })
        // With prepend false the attempt is the constructor's 2; with prepend true it is the
        // counter's next value, 7.
        assertEquals(KeyValue(FailureResult(failure, 2), false), RetryCollector(0, failing, 2)(false))
        assertEquals(KeyValue(FailureResult(failure, 7), true), RetryCollector(0, failing, 2)(true))
    }

    @Test
    fun otherKindsReadTheCache() = runBlocking {
        assertEquals(CacheEntry("page", "page".hashCode(), 2), RetryCollector(1, source({ null }, "page"), 2)(false))
        // An empty cache gives a null value with hash 0; prepend true again takes attempt 7.
        assertEquals(CacheEntry(null, 0, 7), RetryCollector(1, source({ null }), 2)(true))
    }
}
