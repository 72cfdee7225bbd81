package unnamed;

/** A cached value with its hash and the attempt that read it. */
public record CacheEntry(Object value, int hash, int attempt) {
}
