// Stand-in for the Flutter engine's MethodCall, which no registry here serves.
package unnamed;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** A value of a map argument, or null. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Non-map arguments give null here; Flutter's MethodCall throws ClassCastException.
        return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
    }
}
