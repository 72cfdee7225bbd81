/*
 * A key-to-element lookup; the tests build one that answers only HANDLER_KEY.
 */
package unnamed;

/** The caller's coroutine context: its element under a key, or null. */
public interface CoroutineContextMap {
    Object get(Object key);
}
