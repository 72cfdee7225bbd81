package unnamed;

/** A failed load and the attempt it failed on. */
public record FailureResult(Throwable error, int attempt) {
}
