package unnamed

class RetryCollector(
    private val kind: Int,
    private val source: PageSource,
    private val attempt: Int
) {
    // Kind 0 loads a result and wraps any failure; other kinds read the cached value.
    // When prepending, the attempt number is taken from the source's counter.
    suspend operator fun invoke(prepend: Boolean): Any = when (kind) {
        0 -> KeyValue(
            try {
                // Catching Throwable also catches cancellation of this suspend call, so a
                // cancelled load returns as a FailureResult.
                source.load(prepend)
            } catch (error: Throwable) {
                // The counter advances only when a prepend load fails.
                FailureResult(error, if (prepend) source.attemptCounter().next() else attempt)
            },
            prepend
        )
        else -> source.loadCached().let { value ->
            CacheEntry(value, value?.hashCode() ?: 0, if (prepend) source.attemptCounter().next() else attempt)
        }
    }
}
