package unnamed;

/** A pair, equal to another with the same two values. */
public record KeyValue(Object first, Object second) {
}
