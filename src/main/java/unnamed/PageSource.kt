/*
 * load suspends and may throw; the tests show a throw becoming a FailureResult.
 */
package unnamed

/** The caller's source of pages for RetryCollector. */
interface PageSource {
    suspend fun load(prepend: Boolean): Any?

    fun loadCached(): Any?

    /** Gives the next attempt number. */
    fun attemptCounter(): Iterator<Int>
}
